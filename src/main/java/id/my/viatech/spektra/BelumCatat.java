/*
 * Shows a list of records fetched from the server for the month stored under the Keystore key
 * CariBulan. onCreate reads the server address, uid and month from the Keystore and, only when a
 * month is set, shows a wait dialog and calls LihatLap. LihatLap posts uid and tanggal with Volley
 * and, on success, fills four parallel arrays that CatatAdapter turns into rows. Back and the
 * toolbar arrow both finish this screen and open LapCatat.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BelumCatat extends AppCompatActivity {
    String UidServer, UrlServer, Url1, TglLap;
    private Keystore store;
    ListView mListView;
    TextView txPeriode, txJumlah, txNominal;

    /**
     * finish runs before LapCatat is started, so this screen is not left on the back stack under
     * it.
     */
    public void onBackPressed (){
        finish();
        Intent intent = new Intent(BelumCatat.this, LapCatat.class);
        startActivity(intent);
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belum_catat);

        // setStatusBarColor exists only from Lollipop on; Marshmallow and later use the
        // theme-aware getColor overload, and older versions leave the status bar colour unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarlapcatat);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(BelumCatat.this, LapCatat.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(BelumCatat.this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // The script name is appended directly to the stored base address, with no separator
        // added.
        Url1 = UrlServer  + "getlapbelumcatat.php";

        TglLap = store.getString("CariBulan");
        txPeriode = findViewById(R.id.lapCatatTgl);
        mListView = findViewById(R.id.lapCatatList);

        // With no month chosen, no request is sent, no dialog is shown and the list stays empty;
        // CariBulan stores an empty string under this key when it is left without a pick.
        if (TglLap != null && !TglLap.equals("")) {
            txPeriode.setText(TglLap);
            store.Showdialog(BelumCatat.this, "Mohon ditunggu");
            LihatLap(UidServer);
        }
    }

    /**
     * Parallel arrays filled by index from one response and handed to CatatAdapter; each later
     * successful response replaces them.
     */
    String[] cId, cNoid, cNama, cAlamat;
    private void LihatLap(String imei) {
        StringRequest sq = new StringRequest(Request.Method.POST, Url1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The wait dialog is hidden on every response, and by the error listener below.
                store.Hidedialog(BelumCatat.this);
                try {
                    if (response != null) {
                        JSONObject result = new JSONObject(response);
                        // pesan is read before errcode is checked, so a reply without pesan throws
                        // JSONException and shows the network toast even when errcode is 00.
                        String errcode = result.getString("errcode");
                        String pesan = result.getString("pesan");
                        // errcode 999 saves the server's message under PesanMaintenance and leaves
                        // for MaintenanceActivity, 00 means success, and any other code clears the
                        // list and shows pesan.
                        if (errcode.equals("999")) {
                            store.saveString("PesanMaintenance", result.getString("pesan"));
                            finish();
                            Intent intent = new Intent(BelumCatat.this, MaintenanceActivity.class);
                            startActivity(intent);
                        } else if (errcode.equals("00")) {
                            JSONObject data = result.getJSONObject("data");
                            JSONArray jr=data.getJSONArray("rincian");
                            // All four arrays take the length of rincian, so three records give
                            // three rows and an empty rincian gives an empty list.
                            cId = new String[jr.length()];
                            cNoid = new String[jr.length()];
                            cNama = new String[jr.length()];
                            cAlamat = new String[jr.length()];
                            for (int i = 0; i < jr.length(); i++){
                                JSONObject rec=jr.getJSONObject(i);
                                cId[i] = rec.getString("id");
                                cNoid[i] = rec.getString("noid");
                                cNama[i] = rec.getString("nama");
                                cAlamat[i] = rec.getString("alamat");
                            }
                            CatatAdapter adapter = new CatatAdapter(BelumCatat.this, cId, cNoid, cNama, cAlamat);
                            mListView.setAdapter(adapter);
                        } else {
                            mListView.setAdapter(null);
                            store.ShowToast(BelumCatat.this, pesan);
                        }
                    } else {
                        store.ShowToast(BelumCatat.this, "Please check your network connection");
                    }
                } catch (JSONException e) {
                    store.ShowToast(BelumCatat.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(BelumCatat.this);
                store.ShowToast(BelumCatat.this, "Please check your network connection");
            }
        }) {
            // Volley calls this while building the form body, so tanggal carries the value of
            // TglLap at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", imei);
                params.put("tanggal", TglLap);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(sq);
    }
}
