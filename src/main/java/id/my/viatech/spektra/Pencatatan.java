/*
 * Looks up a customer ID on the server for meter recording, caches the returned customer and meter
 * fields in the shared Keystore, and opens CatatMeter. The ID comes from the text field on search,
 * sent with jenis "1", or from an "idpel" intent extra at startup, sent with jenis "2"; both paths
 * show the wait dialog before cekID. The NFC button records "CATAT" under "NFCCEK" and opens
 * TagViewer. The back button and the toolbar's navigation both finish this screen and open
 * MainActivity.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pencatatan extends AppCompatActivity {
    /**
     * Assigned in onCreate and shared by the listeners and the Volley callbacks.
     */
    private Keystore store;
    Button btnCari, btnBarcode, btnNfc;
    EditText txId;
    /**
     * Url1 is the same lookup endpoint the meter-replacement screen uses. UidServer is the value
     * stored under "imei", sent as "uid".
     */
    String Url1,UidServer, Jenis, KodeId,UrlServer;
    @Override
    public void onBackPressed(){
        // Finishing before starting MainActivity drops this screen from the back stack.
        finish();
        Intent j = new Intent(this, MainActivity.class);
        startActivity(j);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pencatatan);
        // API 23 and up use the theme-aware colour lookup, API 21 and 22 the older overload, and
        // below 21 nothing is changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar baru = findViewById(R.id.tbarcatat);
        setSupportActionBar(baru);
        baru.setSubtitleTextColor(getResources().getColor(R.color.white));
        baru.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent j = new Intent(Pencatatan.this, MainActivity.class);
                startActivity(j);
            }
        });
        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // Plain concatenation: the stored base must end with a separator, so that base +
        // "cekidpel.php" forms a valid path.
        Url1 = UrlServer+"cekidpel.php";

        btnCari = findViewById(R.id.btncatatcari);
        btnBarcode = findViewById(R.id.btncatatbarcode);
        btnNfc = findViewById(R.id.btncatatnfc);
        txId = findViewById(R.id.txtidpel);
        txId.setText("");
        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent as typed; an empty or padded ID is not rejected here, and the server's
                // reply decides the outcome.
                String mIDPel = txId.getText().toString();
                // A reply hides this dialog, and so does onErrorResponse.
                store.Showdialog(Pencatatan.this, "Mohon ditunggu");
                cekID(UidServer, "1", mIDPel);
            }
        });
        btnNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records that the scan belongs to the recording flow.
                store.saveString("NFCCEK","CATAT");
                finish();
                Intent h = new Intent(Pencatatan.this, TagViewer.class);
                startActivity(h);
            }
        });
        // The barcode button has no listener and stays hidden.
        btnBarcode.setVisibility(View.GONE);
        String idNfc = getIntent().getStringExtra("idpel");
        // A non-null "idpel" extra starts the lookup straight away with jenis "2".
        if (idNfc != null) { store.Showdialog(Pencatatan.this, "Mohon ditunggu"); cekID(UidServer, "2", idNfc); }

    }

    /**
     * Posts uid, jenis and idpel to Url1 through the store's Volley queue. Errcode "999" saves
     * pesan under "PesanMaintenance" and opens MaintenanceActivity, "00" caches seven data fields
     * and opens CatatMeter, and any other code toasts pesan.
     */
    private void cekID(final String uid, final String jenis, final String idpel) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Url1, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so no outcome leaves the dialog showing.
                store.Hidedialog(Pencatatan.this);
                try {
                    if(response != null){
                        JSONObject jObj = new JSONObject(response);
                        String errcode = jObj.getString("errcode");
                        // Read ahead of the branch, so a reply without "pesan" fails into the
                        // network toast even when errcode is "00".
                        String pesan = jObj.getString("pesan");
                        if (errcode.equals("999")) {
                            store.saveString("PesanMaintenance",jObj.getString("pesan"));
                            finish();
                            Intent j = new Intent(Pencatatan.this, MaintenanceActivity.class);
                            startActivity(j);
                        }else{
                            if (errcode.equals("00")) {
                                JSONObject user = jObj.getJSONObject("data");

                                // These keys overwrite the previous customer's values; "skrg" is
                                // stored as "SEKARANG". A missing later key leaves the earlier
                                // keys saved and skips opening CatatMeter.
                                store.saveString("IDPEL", user.getString("idpel"));
                                store.saveString("NAMA", user.getString("nama"));
                                store.saveString("ALAMAT", user.getString("alamat"));
                                store.saveString("METER", user.getString("meter"));
                                store.saveString("BULAN", user.getString("bulan"));
                                store.saveString("LALU", user.getString("lalu"));
                                store.saveString("SEKARANG", user.getString("skrg"));
                                finish();
                                Intent i = new Intent(Pencatatan.this, CatatMeter.class);
                                startActivity(i);
                            }else{
                                store.ShowToast(Pencatatan.this,pesan);
                            }
                        }


                    }else{
                        store.ShowToast(Pencatatan.this,"Please check your network connection");
                    }

                } catch (JSONException e) {
                    // JSON error
                    store.ShowToast(Pencatatan.this,"Please check your network connection");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(Pencatatan.this);
                store.ShowToast(Pencatatan.this,"Please check your network connection");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the lookup url
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("jenis", jenis);
                params.put("idpel", idpel);

                return params;
            }

        };

        // Adding request to request queue
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(strReq);
    }
}
