/*
 * Resolves a payment ID on the server from a customer ID, stores the returned ID in the shared
 * Keystore, and opens BayarTagihan. The customer ID is either typed and sent with jenis "1" when
 * search is pressed, or taken from an "idpel" intent extra at startup and sent with jenis "2"; the
 * wait dialog is shown before each cekID call. The NFC button records "BAYAR" under "NFCCEK" and
 * opens TagViewer. The back button and the toolbar's navigation close this screen and open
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

public class Pembayaran extends AppCompatActivity {
    /**
     * Assigned in onCreate; cekID and the listeners all use it afterwards.
     */
    private Keystore store;
    Button btnCari, btnBarcode, btnNfc;
    EditText txId;
    /**
     * Url1 is the payment lookup endpoint, and UidServer holds the value stored under "imei",
     * posted as "uid".
     */
    String Url1,UidServer, Jenis, KodeId,UrlServer;
    @Override
    public void onBackPressed(){
        // Finishing first keeps this screen off the back stack behind MainActivity.
        finish();
        Intent j = new Intent(this, MainActivity.class);
        startActivity(j);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran);
        // API 23 and up use the theme-aware colour lookup, API 21 and 22 the older one, and older
        // devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar baru = findViewById(R.id.tbarbayar);
        setSupportActionBar(baru);
        baru.setSubtitleTextColor(getResources().getColor(R.color.white));
        baru.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent j = new Intent(Pembayaran.this, MainActivity.class);
                startActivity(j);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // Concatenated as is, so the stored base must end with a separator for the path to be
        // valid.
        Url1 = UrlServer+"cekidbayar.php";

        btnCari = findViewById(R.id.btnbayarcari);
        btnBarcode = findViewById(R.id.btnbayarbarcode);
        btnNfc = findViewById(R.id.btnbayarnfc);
        txId = findViewById(R.id.txbayaridpel);
        txId.setText("");
        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted exactly as typed; an empty field is still sent to the server.
                String mIDPel = txId.getText().toString();
                // The progress dialog is hidden in onResponse, or by the error listener.
                store.Showdialog(Pembayaran.this, "Mohon ditunggu");
                cekID(UidServer, "1", mIDPel);
            }
        });
        btnNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the NFC scan as started from the payment flow.
                store.saveString("NFCCEK","BAYAR");
                finish();
                Intent h = new Intent(Pembayaran.this, TagViewer.class);
                startActivity(h);
            }
        });
        // Focus is requested only after the barcode button is hidden, so the ID field receives it.
        btnBarcode.setVisibility(View.GONE);
        txId.requestFocus();
        String idNfc = getIntent().getStringExtra("idpel");
        // With a non-null "idpel" extra the lookup starts immediately as jenis "2".
        if (idNfc != null) { store.Showdialog(Pembayaran.this, "Mohon ditunggu"); cekID(UidServer, "2", idNfc); }
    }

    /**
     * Posts uid, jenis and idpel to Url1 on the store's Volley queue. Errcode "999" saves pesan
     * under "PesanMaintenance" and opens MaintenanceActivity, "00" saves data.id under "IDBAYAR"
     * and opens BayarTagihan, and any other code shows pesan.
     */
    private void cekID(final String uid, final String jenis, final String idpel) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Url1, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Hiding the dialog before parsing means it is cleared on success, on a server
                // message, and on malformed JSON alike.
                store.Hidedialog(Pembayaran.this);
                try {
                    if(response != null){
                        JSONObject jObj = new JSONObject(response);
                        String errcode = jObj.getString("errcode");
                        // A reply missing either "errcode" or "pesan" throws JSONException and
                        // ends in the network toast.
                        String pesan = jObj.getString("pesan");
                        if (errcode.equals("999")) {
                            store.saveString("PesanMaintenance",jObj.getString("pesan"));
                            finish();
                            Intent j = new Intent(Pembayaran.this, MaintenanceActivity.class);
                            startActivity(j);
                        }else{
                            if (errcode.equals("00")) {
                                JSONObject user = jObj.getJSONObject("data");

                                // Only the "id" field of data is kept; if it is missing, the
                                // exception skips the navigation and nothing is saved.
                                store.saveString("IDBAYAR", user.getString("id"));
                                finish();
                                Intent i = new Intent(Pembayaran.this, BayarTagihan.class);
                                startActivity(i);
                            }else{
                                store.ShowToast(Pembayaran.this,pesan);
                            }
                        }


                    }else{
                        store.ShowToast(Pembayaran.this,"Please check your network connection");
                    }

                } catch (JSONException e) {
                    // JSON error
                    store.ShowToast(Pembayaran.this,"Please check your network connection");
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(Pembayaran.this);
                store.ShowToast(Pembayaran.this,"Please check your network connection");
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
