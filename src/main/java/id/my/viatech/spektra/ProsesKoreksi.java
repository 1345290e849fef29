/*
 * Shows one meter-reading correction record fetched from the server and sends corrected start and
 * end readings back. onCreate reads the server base, the device uid ("imei") and the record id
 * ("IDKOREKSI") from Keystore and builds two endpoint URLs. It then calls GetKoreksi to fill the
 * read-only text views. The save button checks the two edited readings and calls SimpanKoreksi,
 * which returns to MainActivity on success. Both requests share one reply convention: errcode
 * "999" stores the message and switches to MaintenanceActivity, "00" is success, and any other
 * code shows the server's pesan as a toast.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class ProsesKoreksi extends AppCompatActivity {

    private Keystore store;
    /**
     * Url1 fetches the record and Url2 saves it; both are set in onCreate before any request is
     * queued. IdKor is the record key, sent as "id" in both requests.
     */
    String Url1, Url2, UrlServer, UidServer, IdKor;

    TextView txId, txNama, txAlamat, txPeriode, txTagihan;
    TextView txMeterLalu, txMeterIni, txJudulLalu1, txJudulLalu2, txJudulIni1, txJudulIni2;
    EditText edLalu, edIni;
    Button btnKoreksi;

    @Override
    public void onBackPressed() {
        // Finishing before starting Koreksi opens a fresh Koreksi screen instead of returning to
        // the previous stack entry, and this activity is not kept behind it.
        finish();
        Intent intent = new Intent(this, Koreksi.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proses_koreksi);

        // getColor with a Theme argument exists only from API 23. API 21 and 22 use the
        // one-argument form, and below API 21 the status bar colour is left unchanged because
        // setStatusBarColor is not available there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, this.getTheme()));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarkorproses);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        // The toolbar's navigation icon does the same as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(ProsesKoreksi.this, Koreksi.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // The base URL is joined with nothing inserted between, so the stored UrlServer must
        // already end with whatever separator the script names need.
        Url1 = UrlServer + "getdatakoreksi.php";
        Url2 = UrlServer + "simpankoreksi.php";
        // IDKOREKSI comes from Keystore rather than from the Intent, so whichever screen opens
        // this one must store it first.
        IdKor = store.getString("IDKOREKSI");

        txId = findViewById(R.id.txkortagid);
        txNama = findViewById(R.id.txkortagnama);
        txAlamat = findViewById(R.id.txkortagalamat);
        txPeriode = findViewById(R.id.txkortagperiode);
        txTagihan = findViewById(R.id.txkortagtagihan);
        txMeterLalu = findViewById(R.id.txkortaglalu);
        txJudulLalu1 = findViewById(R.id.txkortaglalu1);
        txJudulLalu2 = findViewById(R.id.txkortaglalu2);
        txMeterIni = findViewById(R.id.txkortagini);
        txJudulIni1 = findViewById(R.id.txkortagini1);
        txJudulIni2 = findViewById(R.id.txkortagini2);
        edLalu = findViewById(R.id.edkortaglalu);
        edIni = findViewById(R.id.edkortagini);

        btnKoreksi = findViewById(R.id.btnkortagsimpan);

        // The wait dialog is shown before the request is sent. Every success and error path in
        // GetKoreksi hides it.
        store.Showdialog(ProsesKoreksi.this, "Mohon ditunggu");
        GetKoreksi(UidServer, IdKor);

        btnKoreksi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String MLlalu = edLalu.getText().toString();
                String MLini = edIni.getText().toString();
                // An empty field counts as zero. Leaving both fields blank sends 0 and 0, which
                // passes the check below. Leaving only the end reading blank with a start of 120
                // compares 0 >= 120, which is rejected.
                if (MLlalu.equals("")) MLlalu = "0";
                if (MLini.equals("")) MLini = "0";
                // parseInt throws NumberFormatException on non-numeric text or on values beyond
                // int range, for example "3000000000", which gets its own toast. An equal pair
                // such as 120 and 120 is accepted.
                try {
                    // Only the comparison uses the parsed integers; the text as typed is what gets
                    // sent, so "0120" is sent as "0120".
                    if (Integer.parseInt(MLini) >= Integer.parseInt(MLlalu)) {
                        store.Showdialog(ProsesKoreksi.this, "Mohon ditunggu");
                        SimpanKoreksi(UidServer, IdKor, MLlalu, MLini);
                    }
                    else{
                        store.ShowToast(ProsesKoreksi.this, "Meter akhir harus >= meter awal");
                    }
                } catch (NumberFormatException e) {
                    store.ShowToast(ProsesKoreksi.this, "Data meter tidak valid");
                }
            }
        });
    }

    /**
     * Posts uid and id to Url1. On errcode "00" it copies the seven fields of the data object into
     * the text views; the editable fields edLalu and edIni are not prefilled.
     */
    private void GetKoreksi(final String uid, final String idkor) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden before parsing, so it closes on every reply path, including
                // the parse failure caught below.
                store.Hidedialog(ProsesKoreksi.this);

                try{
                    if(response!=null) {
                        // JSONObject and getString throw JSONException on malformed text or a
                        // missing key. A reply lacking errcode or pesan therefore lands in the
                        // catch and shows the network toast. An errcode 00 reply lacking any data
                        // field does the same, and because every getString runs before any
                        // setText, no view is changed.
                        JSONObject jsonObject = new JSONObject(response);
                        String Err = jsonObject.getString("errcode");
                        String Msg = jsonObject.getString("pesan");
                        if (Err.equals("999")) {
                            store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                            // finish comes before startActivity so that MaintenanceActivity
                            // replaces this screen, and the message is already saved under
                            // PesanMaintenance before leaving.
                            finish();
                            Intent intent = new Intent(ProsesKoreksi.this, MaintenanceActivity.class);
                            startActivity(intent);
                        } else if (Err.equals("00")) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            String idPel = jsonData.getString("idpel");
                            String Nama = jsonData.getString("nama");
                            String Alamat = jsonData.getString("alamat");
                            String Tagihan = jsonData.getString("tagihan");
                            String Periode = jsonData.getString("periode");
                            String MLalu = jsonData.getString("awal");
                            String MIni = jsonData.getString("akhir");

                            txId.setText(idPel);
                            txNama.setText(Nama);
                            txAlamat.setText(Alamat);
                            txTagihan.setText(Tagihan);
                            txPeriode.setText(Periode);
                            txMeterLalu.setText(MLalu);
                            txMeterIni.setText(MIni);
                        } else {
                            store.ShowToast(ProsesKoreksi.this, Msg);
                        }
                    }else{
                        store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
                    }
                }catch (JSONException e){
                    store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(ProsesKoreksi.this);
                store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
            }
        }){
            // For a POST, Volley sends this map as a form-encoded body. It uses the captured final
            // arguments, so the values are those passed when the request was built.
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);
                params.put("id",idkor);

                return params;
            }
        };

        // The queue is obtained through Keystore, the same getQueue call used by every request in
        // these screens.
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Posts uid, id, awal and akhir to Url2. On errcode "00" it shows the server message and goes
     * to MainActivity, not back to Koreksi. On any other code the screen stays open, so the
     * readings can be edited and sent again.
     */
    private void SimpanKoreksi(final String uid, final String idkor, final String awal, final String akhir) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hiding first closes the dialog opened by the button handler, whatever the reply
                // turns out to be.
                store.Hidedialog(ProsesKoreksi.this);

                try{
                    if(response!=null) {
                        JSONObject jsonObject = new JSONObject(response);
                        String Err = jsonObject.getString("errcode");
                        String Msg = jsonObject.getString("pesan");
                        if (Err.equals("999")) {
                            store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                            finish();
                            Intent intent = new Intent(ProsesKoreksi.this, MaintenanceActivity.class);
                            startActivity(intent);
                        } else if (Err.equals("00")) {
                            store.ShowToast(ProsesKoreksi.this, Msg);
                            finish();
                            Intent intent = new Intent(ProsesKoreksi.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            store.ShowToast(ProsesKoreksi.this, Msg);
                        }
                    }else{
                        store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
                    }
                }catch (JSONException e){
                    store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(ProsesKoreksi.this);
                store.ShowToast(ProsesKoreksi.this, "Please check your network connection");
            }
        }){
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);
                params.put("id",idkor);
                params.put("awal",awal);
                params.put("akhir",akhir);

                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }
}
