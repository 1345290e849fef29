/*
 * Shows a payment report for one date. onCreate reads the date stored under TglLapBayar, displays
 * it and calls LihatLap. LihatLap posts the uid and date to getlapbayar.php. A reply with code 00
 * sets the count and amount views and fills parallel arrays that BayarAdapter lists. Code 999
 * opens the maintenance screen, and other codes clear the list and show the server message.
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

public class DataBayar extends AppCompatActivity {

    private Keystore store;
    /**
     * TglLap is the report date from Keystore; it is both displayed and sent as the tanggal field.
     */
    String UrlServer, Url1, UidServer, TglLap;
    /**
     * Parallel arrays indexed by row of the reply's rincian array; each successful reply replaces
     * them together.
     */
    String[] cId, cNoid, cNama, cTotal, cPeriode;
    ListView mListView;
    TextView txPeriode, txJumlah, txNominal;

    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(DataBayar.this, LapBayar.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_bayar);
        // The theme-aware getColor overload needs API 23; below API 21 the status bar keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //noinspection deprecation
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarlapbayar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(DataBayar.this, LapBayar.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // The page name is appended directly, so the stored base has to end with the separator.
        Url1 = UrlServer + "getlapbayar.php";
        TglLap = store.getString("TglLapBayar");

        txPeriode = findViewById(R.id.lapBayarTgl);
        txJumlah = findViewById(R.id.lapBayarJml);
        txNominal = findViewById(R.id.lapBayarNom);
        mListView = findViewById(R.id.lapBayarList);

        // An empty date sends no request and leaves the list and totals blank.
        if (!TglLap.equals("")) {
            txPeriode.setText(TglLap);
            // Hidden in onResponse, and in onErrorResponse before its toast.
            store.Showdialog(DataBayar.this, "Mohon ditunggu");
            LihatLap(UidServer);
        }

    }

    private void LihatLap(final String uhp) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hiding the dialog first means it is gone whatever branch follows,
                        // including a parse failure.
                        store.Hidedialog(DataBayar.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errCode = jsonObject.getString("errcode");
                                // pesan is read before the code check, so a reply without it
                                // throws and ends in the network toast even on 00.
                                String pesan = jsonObject.getString("pesan");
                                if (errCode.equals("999")) {
                                    // Code 999 stores the message under PesanMaintenance for
                                    // MaintenanceActivity and closes this screen.
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));
                                    finish();
                                    startActivity(new Intent(DataBayar.this, MaintenanceActivity.class));
                                } else {
                                    if (errCode.equals("00")) {
                                        JSONObject jsonDetail = jsonObject.getJSONObject("data");
                                        // jumlah and nominal are shown as the server sends them,
                                        // with no parsing.
                                        txJumlah.setText(jsonDetail.getString("jumlah"));
                                        txNominal.setText(jsonDetail.getString("nominal"));
                                        // An empty rincian array yields zero-length arrays and an
                                        // empty list.
                                        JSONArray jsonArray = jsonDetail.getJSONArray("rincian");
                                        cId = new String[jsonArray.length()];
                                        cPeriode = new String[jsonArray.length()];
                                        cNoid = new String[jsonArray.length()];
                                        cNama = new String[jsonArray.length()];
                                        cTotal = new String[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonChild = jsonArray.getJSONObject(i);
                                            cId[i] = jsonChild.getString("id");
                                            cPeriode[i] = jsonChild.getString("periode");
                                            cNoid[i] = jsonChild.getString("noid");
                                            cNama[i] = jsonChild.getString("nama");
                                            cTotal[i] = jsonChild.getString("total");
                                        }
                                        // The arrays are passed in the order id, period, noid,
                                        // name, total.
                                        BayarAdapter bayaradapter = new BayarAdapter(DataBayar.this, cId, cPeriode, cNoid, cNama, cTotal);
                                        mListView.setAdapter(bayaradapter);
                                    } else {
                                        // Any other code empties the list; the totals from an
                                        // earlier reply stay on screen.
                                        mListView.setAdapter(null);
                                        store.ShowToast(DataBayar.this, pesan);
                                    }
                                }
                            } else {
                                store.ShowToast(DataBayar.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {
                            store.ShowToast(DataBayar.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures hide the dialog and show the toast without changing
                        // the views.
                        store.Hidedialog(DataBayar.this);
                        store.ShowToast(DataBayar.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", uhp);
                // Reads the TglLap field when the request is sent rather than taking it as a
                // parameter like the uid.
                map.put("tanggal", TglLap);
                return map;
            }
        };
        RequestQueue queue = store.getQueue(DataBayar.this);
        queue.add(stringRequest);
    }
}
