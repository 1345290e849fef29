/*
 * Looks up a customer ID on the server and, on success, caches that customer's details in the
 * shared Keystore and opens GantiMeter. The ID comes either from the text field when the search
 * button is pressed, sent with jenis "1", or from an "idpel" intent extra at startup, sent with
 * jenis "2". Both paths show the wait dialog before calling cekID. The NFC button records "METER"
 * under "NFCCEK" and hands off to TagViewer. The back button and the toolbar's navigation both
 * close this screen and open MainActivity.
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

public class MeterBaru extends AppCompatActivity {
    /**
     * Supplies stored settings, the wait dialog, toasts and the Volley queue. It is assigned in
     * onCreate, so cekID and every listener rely on onCreate having run first.
     */
    private Keystore store;
    Button btnCari, btnBarcode, btnNfc;
    EditText txId;
    /**
     * Url1 is the lookup endpoint built in onCreate. UidServer holds the value stored under "imei"
     * and is posted as "uid".
     */
    String Url1,UidServer, Jenis, KodeId,UrlServer;
    @Override
    public void onBackPressed(){
        // Finishing before starting MainActivity removes this screen from the back stack, so
        // backing out of MainActivity does not return here.
        finish();
        Intent j = new Intent(this, MainActivity.class);
        startActivity(j);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_baru);
        // On API 23 and up the theme-aware getColor overload is used, on API 21 and 22 the older
        // overload, and below 21 the status bar colour is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar baru = findViewById(R.id.tbargantimeter);
        setSupportActionBar(baru);
        baru.setSubtitleTextColor(getResources().getColor(R.color.white));
        baru.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent j = new Intent(MeterBaru.this, MainActivity.class);
                startActivity(j);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // The URL is built by plain concatenation, so the stored base must already end with a
        // separator: a base ending in "/" yields base + "cekidpel.php".
        Url1 = UrlServer+"cekidpel.php";

        btnCari = findViewById(R.id.btnganticari);
        btnBarcode = findViewById(R.id.btngantibarcode);
        btnNfc = findViewById(R.id.btngantinfc);
        txId = findViewById(R.id.txgantiidpel);
        txId.setText("");
        txId.requestFocus();
        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, with no trimming or empty check; an empty field is
                // still posted, and any server message for it is shown as a toast.
                String mIDPel = txId.getText().toString();
                // The dialog is dismissed in onResponse, or in onErrorResponse on a network error.
                store.Showdialog(MeterBaru.this, "Mohon ditunggu");
                cekID(UidServer, "1", mIDPel);
            }
        });
        btnNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the next screen which flow started the scan; the sibling screens store
                // "BAYAR" and "CATAT" under the same key.
                store.saveString("NFCCEK","METER");
                finish();
                Intent h = new Intent(MeterBaru.this, TagViewer.class);
                startActivity(h);
            }
        });
        // The barcode button gets no listener and is hidden.
        btnBarcode.setVisibility(View.GONE);
        String idNfc = getIntent().getStringExtra("idpel");
        // A non-null "idpel" extra triggers the lookup at once with jenis "2" instead of waiting
        // for the search button.
        if (idNfc != null) { store.Showdialog(MeterBaru.this, "Mohon ditunggu"); cekID(UidServer, "2", idNfc); }

    }

    /**
     * Posts uid, jenis and idpel as form fields to Url1 through the store's Volley queue. Errcode
     * "999" saves pesan as "PesanMaintenance" and opens MaintenanceActivity, "00" caches the
     * customer fields and opens GantiMeter, and any other code shows pesan as a toast.
     */
    private void cekID(final String uid, final String jenis, final String idpel) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Url1, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so every outcome clears the dialog, including a malformed
                // reply.
                store.Hidedialog(MeterBaru.this);
                try {
                    if(response != null){
                        JSONObject jObj = new JSONObject(response);
                        String errcode = jObj.getString("errcode");
                        // Pesan is read before branching, so a reply missing "errcode" or "pesan"
                        // throws JSONException and ends in the network toast, even when errcode
                        // would have been "00".
                        String pesan = jObj.getString("pesan");
                        if (errcode.equals("999")) {
                            store.saveString("PesanMaintenance",jObj.getString("pesan"));
                            finish();
                            Intent j = new Intent(MeterBaru.this, MaintenanceActivity.class);
                            startActivity(j);
                        }else{
                            if (errcode.equals("00")) {
                                JSONObject user = jObj.getJSONObject("data");

                                // Each value overwrites the previous customer's entry under a
                                // fixed key; note that "skrg" is saved as "SEKARANG". If a later
                                // key is missing, the values already saved stay, and GantiMeter is
                                // not opened.
                                store.saveString("IDPEL", user.getString("idpel"));
                                store.saveString("NAMA", user.getString("nama"));
                                store.saveString("ALAMAT", user.getString("alamat"));
                                store.saveString("METER", user.getString("meter"));
                                store.saveString("BULAN", user.getString("bulan"));
                                store.saveString("LALU", user.getString("lalu"));
                                store.saveString("SEKARANG", user.getString("skrg"));
                                finish();
                                Intent i = new Intent(MeterBaru.this, GantiMeter.class);
                                startActivity(i);
                            }else{
                                store.ShowToast(MeterBaru.this,pesan);
                            }
                        }


                    }else{
                        store.ShowToast(MeterBaru.this,"Please check your network connection");
                    }

                } catch (JSONException e) {
                    // JSON error
                    store.ShowToast(MeterBaru.this,"Please check your network connection");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(MeterBaru.this);
                store.ShowToast(MeterBaru.this,"Please check your network connection");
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
