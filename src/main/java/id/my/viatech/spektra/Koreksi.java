/*
 * Looks up a customer id for correction. The id comes either from the text field (sent as jenis 1)
 * or from an idpel extra in the launching intent (sent as jenis 2), and cekID posts it with the
 * stored uid to cekkoreksi.php. Errcode 999 leads to MaintenanceActivity, and 00 saves the
 * returned idpel under IDPEL and opens KoreksiTagihan. Any other code shows the server's message.
 * Each hand-off finishes this activity before starting the next one.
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Koreksi extends AppCompatActivity {

    String UrlServer, UidServer, urlCek, KodeId, Jenis;
    Button btnCari, btnBarcode, btnNfc;
    EditText txId;
    private Keystore store;

    /**
     * Back always starts a fresh MainActivity after finishing this screen, the same as the
     * toolbar's navigation button below.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koreksi);

        // setStatusBarColor exists from API 21. API 23 and up resolve the colour with the theme,
        // API 21 and 22 use the older overload, and older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbarkoreksi);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");

        // The path is appended directly, so the stored UrlServer must already end with a separator
        // for the two to join into a valid address.
        urlCek = UrlServer+"cekkoreksi.php";

        btnCari = findViewById(R.id.btnkoreksicari);
        btnBarcode = findViewById(R.id.btnkoreksibarcode);
        btnNfc = findViewById(R.id.btnkoreksinfc);
        txId = findViewById(R.id.txtkoridpel);
        txId.setText("");

        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is sent as typed, with no trimming or emptiness check. An empty field
                // posts an empty idpel, and the server's reply decides what follows.
                String id = txId.getText().toString();

                // The wait dialog opened here is closed first thing in both the success and error
                // listeners of cekID.
                store.Showdialog(Koreksi.this, "Mohon ditunggu");
                cekID(UidServer, "1", id);
            }
        });

        btnNfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The NFCCEK value is saved before TagViewer starts, so it is already in the store
                // when that screen opens.
                store.saveString("NFCCEK", "KOREKSI");
                finish();
                Intent intent = new Intent(Koreksi.this, TagViewer.class);
                startActivity(intent);
            }
        });

        btnBarcode.setVisibility(View.GONE);
        // A non-null idpel extra starts a lookup straight away with jenis 2, which keeps an id
        // received through the intent apart from a typed one (jenis 1).
        String idNfc = getIntent().getStringExtra("idpel");
        if (idNfc != null) { store.Showdialog(Koreksi.this, "Mohon ditunggu"); cekID(UidServer, "2", idNfc); }

    }

    /**
     * Posts uid, jenis and idpel as form parameters through the store's shared Volley queue.
     * Volley delivers the listeners later on the main thread, so this method returns before any
     * result is known.
     */
    private void cekID(final String uid, final String jenis, final String idpel) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlCek,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        store.Hidedialog(Koreksi.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws JSONException when a key is missing. A reply
                                // without errcode or pesan, even a successful one, therefore falls
                                // to the catch and shows the network message.
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");
                                if (errcode.equals("999")) {
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                                    finish();
                                    Intent intent = new Intent(getApplicationContext(), MaintenanceActivity.class);
                                    startActivity(intent);
                                } else if (errcode.equals("00")) {
                                    // Only data.idpel is kept. It is saved as IDPEL because
                                    // KoreksiTagihan reads that key in its onCreate rather than
                                    // receiving an intent extra.
                                    JSONObject json = jsonObject.getJSONObject("data");

                                    store.saveString("IDPEL", json.getString("idpel"));
                                    finish();
                                    Intent intent = new Intent(getApplicationContext(), KoreksiTagihan.class);
                                    startActivity(intent);
                                } else {
                                    store.ShowToast(Koreksi.this, pesan);
                                }
                            } else {
                                store.ShowToast(Koreksi.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {
                            store.ShowToast(Koreksi.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(Koreksi.this);
                        store.ShowToast(Koreksi.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("jenis", jenis);
                params.put("idpel", idpel);
                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(Koreksi.this);
        requestQueue.add(stringRequest);

    }
}
