/*
 * Lets the user enter the current meter reading for one customer whose details are read from
 * Keystore, then sends it to the server. The save button strips dots from the new and previous
 * readings and compares them as integers. Only a reading at least as large as the previous one is
 * posted by SimpanCatat. The server's errcode picks what happens next: "999" opens
 * MaintenanceActivity, "00" clears the stored customer keys and returns to Pencatatan, and any
 * other code shows the server's message and leaves the screen open. Back and the toolbar arrow
 * both close this screen and start Pencatatan.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CatatMeter extends AppCompatActivity {
    TextView txId, txNama, txAlamat, txLalu, txBulan, txtBulanLalu;
    EditText edMeter;
    Button btnSimpan;
    /**
     * Url1 is only built in onCreate, so SimpanCatat relies on onCreate having run first.
     */
    String IdPel, Periode, UrlServer, Url1, UidServer;
    private Keystore store;

    @Override
    public void onBackPressed() {
        // Finishing before starting Pencatatan replaces this screen instead of leaving it under
        // the new one.
        finish();
        Intent intent = new Intent(this, Pencatatan.class);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catat_meter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)         //StatusBar
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, this.getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbarmeter);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(CatatMeter.this, Pencatatan.class);
                startActivity(intent);
            }
        });
        store = Keystore.getInstance(this);                         //Keystore
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");                        //Device id

        // This is plain concatenation, so the stored base must already end with its separator; a
        // base ending in "/" gives base + "/simpancatat.php".
        Url1 = UrlServer + "simpancatat.php";

        IdPel = store.getString("IDPEL");
        Periode = store.getString("BULAN");
        txId = findViewById(R.id.txcatatid);
        txNama = findViewById(R.id.txcatatnama);
        txAlamat = findViewById(R.id.txcatatalamat);
        txLalu = findViewById(R.id.txcatatlalu);
        txBulan = findViewById(R.id.txcatatbulan);
        txtBulanLalu = findViewById(R.id.txcatatbulanlalu);
        txId.setText(IdPel);
        txNama.setText(store.getString("NAMA"));
        txAlamat.setText(store.getString("ALAMAT"));
        txLalu.setText(store.getString("METER"));
        // Periode is shown here as stored, but it is sent to the server with its dashes removed.
        txBulan.setText("Meter Saat Ini (" + Periode + ")");
        txtBulanLalu.setText("Meter Bulan Lalu (" + store.getString("LALU") + ")");
        edMeter = findViewById(R.id.edcatatmeter);
        btnSimpan = findViewById(R.id.btncatatsimpan);
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing dots lets grouped input such as "1.250" parse as 1250; the previous
                // reading in txLalu is cleaned the same way.
                String Mini = edMeter.getText().toString().replace(".","");
                String Lalu = txLalu.getText().toString().replace(".","");
                // An empty field counts as zero, so it passes the check only when the previous
                // reading is also zero. Any other non-numeric text, or a number beyond int range,
                // is refused with its own toast.
                if(Mini.equals("")) Mini = "0";
                try {
                    // For example, a previous "1.200" (1200) with a new "1.250" (1250) is posted,
                    // while a new "1.190" (1190) is refused. An empty previous reading throws here
                    // and gets the invalid-data toast.
                    if(Integer.parseInt(Mini) >= Integer.parseInt(Lalu)){
                        store.Showdialog(CatatMeter.this, "Catat meter sedang diproses..\nMohon ditunggu");
                        // The dot-stripped strings are sent, not the parsed ints, so the text the
                        // user typed reaches the server unchanged apart from dots.
                        SimpanCatat(UidServer, IdPel, Periode.replace("-",""), Lalu, Mini);
                    }else  {
                        store.ShowToast(CatatMeter.this, "Data meter tidak boleh kurang pencatatan bulan sebelumnya");
                    }
                } catch (NumberFormatException e) {
                    store.ShowToast(CatatMeter.this, "Data meter tidak valid");
                }
            }
        });
        // Prefills any reading saved earlier under SEKARANG; a successful save empties that key.
        edMeter.setText(store.getString("SEKARANG"));
        edMeter.requestFocus();
    }

    /**
     * Builds a form POST with five fields and queues it; Volley calls one of the two listeners
     * later on the main thread.
     */
    private void SimpanCatat(final String uid, final String idpel, final String bulan, final String lalu, final String sekarang) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is hidden before the JSON is parsed, so it also
                        // closes on a parse failure. The error listener hides it as well.
                        store.Hidedialog(CatatMeter.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws JSONException when a key is missing, so a reply
                                // without errcode or pesan ends in the network-error toast.
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");
                                if(errcode.equals("999")) {             //Maintenance
                                    // The maintenance message is saved before the switch so it
                                    // stays available after this screen is finished.
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));
                                    finish();
                                    Intent i = new Intent(CatatMeter.this, MaintenanceActivity.class);
                                    startActivity(i);
                                } else if(errcode.equals("00")){       //Catat Meter Berhasil
                                    // Seven customer keys are overwritten with empty strings once
                                    // the server accepts the reading.
                                    store.saveString("IDPEL", "");
                                    store.saveString("NAMA", "");
                                    store.saveString("ALAMAT", "");
                                    store.saveString("METER", "");
                                    store.saveString("BULAN", "");
                                    store.saveString("LALU", "");
                                    store.saveString("SEKARANG", "");
                                    // Each "|" in the server message becomes a line break in the
                                    // toast.
                                    store.ShowToast(CatatMeter.this, pesan.replace("|","\n"));
                                    finish();
                                    Intent i = new Intent(CatatMeter.this, Pencatatan.class);
                                    startActivity(i);
                                } else {                                //Catat Meter Gagal
                                    // On any other code the screen stays open, so the user can
                                    // correct the reading and save again.
                                    store.ShowToast(CatatMeter.this, pesan);
                                }
                            } else {                //Error response is null
                                store.ShowToast(CatatMeter.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {             //Parsing JSON error
                            store.ShowToast(CatatMeter.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The dialog is hidden here too; otherwise it would stay up after a failed
                        // request.
                        store.Hidedialog(CatatMeter.this);
                        store.ShowToast(CatatMeter.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("idpel", idpel);
                params.put("bulan", bulan);
                params.put("lalu", lalu);
                params.put("meter", sekarang);
                return params;
            }
        };
        // The request goes on the queue that Keystore hands out for this context.
        store.getQueue(this).add(stringRequest);
    }
}
