/*
 * Lets the user pick a month for one of several report screens and then returns to the screen
 * named by the Keystore key CariBulanPeriode. onCreate always shows a wait dialog and calls
 * LihatBulan, which posts the uid with Volley and lists the returned months through
 * CariBulanAdapter. Picking a row stores its id under CariBulan; leaving with back or the toolbar
 * arrow stores an empty string there instead. The route is the same in all three places: BULANAN
 * to LapBulanan, TUNGGAKAN to LapTunggakan, CATAT to LapCatat, and any other value to Lain.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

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

public class CariBulan extends AppCompatActivity {
    String UidServer, UrlServer, Url1, TglLap;
    private Keystore store;
    ListView mListView;

    /**
     * Clearing CariBulan first tells the next screen that no month was picked; BelumCatat, for
     * one, then skips its request.
     */
    public void onBackPressed (){
        store.saveString("CariBulan", "");
        // The key is read again for each test, and a value that matches none of the three, such as
        // an empty string, falls through to Lain.
        if (store.getString("CariBulanPeriode").equals("BULANAN")) {
            finish();
            Intent intent = new Intent(CariBulan.this, LapBulanan.class);
            startActivity(intent);
        } else if (store.getString("CariBulanPeriode").equals("TUNGGAKAN")) {
            finish();
            Intent intent = new Intent(CariBulan.this, LapTunggakan.class);
            startActivity(intent);
        } else if (store.getString("CariBulanPeriode").equals("CATAT")) {
            finish();
            Intent intent = new Intent(CariBulan.this, LapCatat.class);
            startActivity(intent);
        } else {
            finish();
            Intent intent = new Intent(CariBulan.this, Lain.class);
            startActivity(intent);
        }
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cari_bulan);

        // Only Lollipop and later can colour the status bar, and Marshmallow onward resolves the
        // colour against the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarcaribulan);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        // The toolbar arrow repeats onBackPressed exactly: clear the pick, then route by
        // CariBulanPeriode.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                store.saveString("CariBulan", "");
                if (store.getString("CariBulanPeriode").equals("BULANAN")) {
                    finish();
                    Intent intent = new Intent(CariBulan.this, LapBulanan.class);
                    startActivity(intent);
                } else if (store.getString("CariBulanPeriode").equals("TUNGGAKAN")) {
                    finish();
                    Intent intent = new Intent(CariBulan.this, LapTunggakan.class);
                    startActivity(intent);
                } else if (store.getString("CariBulanPeriode").equals("CATAT")) {
                    finish();
                    Intent intent = new Intent(CariBulan.this, LapCatat.class);
                    startActivity(intent);
                } else {
                    finish();
                    Intent intent = new Intent(CariBulan.this, Lain.class);
                    startActivity(intent);
                }
            }
        });

        // The listeners registered above only run later, so assigning store after them still gives
        // them the Keystore.
        store = Keystore.getInstance(CariBulan.this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        Url1 = UrlServer  + "getdatabulan.php";

        mListView = findViewById(R.id.listcaribulan);
        // Unlike BelumCatat, this screen requests the month list on every start, with no
        // precondition.
        store.Showdialog(CariBulan.this, "Mohon ditunggu");
        LihatBulan(UidServer);
    }

    /**
     * cId and cPeriode are parallel by index; the click listener reads cId when a row is tapped,
     * so it sees the arrays from the latest successful response.
     */
    String[] cId, cPeriode;
    private void LihatBulan(String imei) {
        StringRequest sq = new StringRequest(Request.Method.POST, Url1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                store.Hidedialog(CariBulan.this);
                try {
                    if (response != null) {
                        JSONObject result = new JSONObject(response);
                        String errcode = result.getString("errcode");
                        // Reading pesan up front means a reply that lacks it lands in the
                        // JSONException branch.
                        String pesan = result.getString("pesan");
                        // 999 switches to MaintenanceActivity with the message saved under
                        // PesanMaintenance, 00 lists the months, and other codes clear the list
                        // and show pesan.
                        if (errcode.equals("999")) {
                            store.saveString("PesanMaintenance", result.getString("pesan"));
                            finish();
                            Intent intent = new Intent(CariBulan.this, MaintenanceActivity.class);
                            startActivity(intent);
                        } else if (errcode.equals("00")) {
                            JSONObject data = result.getJSONObject("data");
                            // Each element of data.bulan needs id and periode; two elements give
                            // two-entry arrays and two rows.
                            JSONArray jr=data.getJSONArray("bulan");
                            cId = new String[jr.length()];
                            cPeriode = new String[jr.length()];
                            for (int i = 0; i < jr.length(); i++){
                                JSONObject rec=jr.getJSONObject(i);
                                cId[i] = rec.getString("id");
                                cPeriode[i] = rec.getString("periode");
                            }
                            CariBulanAdapter adapter = new CariBulanAdapter(CariBulan.this, cId, cPeriode);
                            mListView.setAdapter(adapter);
                            // The click listener is attached only after a successful load; before
                            // that, or after a failed one, the list has no rows to tap.
                            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The row's id, not its displayed periode text, is what gets
                                    // stored, and BelumCatat later shows this value and posts it
                                    // as tanggal. Saving before finish and startActivity lets the
                                    // next screen read it in its onCreate.
                                    store.saveString("CariBulan", cId[position]);
                                    if (store.getString("CariBulanPeriode").equals("BULANAN")) {
                                        finish();
                                        Intent intent = new Intent(CariBulan.this, LapBulanan.class);
                                        startActivity(intent);
                                    } else if (store.getString("CariBulanPeriode").equals("TUNGGAKAN")) {
                                        finish();
                                        Intent intent = new Intent(CariBulan.this, LapTunggakan.class);
                                        startActivity(intent);
                                    } else if (store.getString("CariBulanPeriode").equals("CATAT")) {
                                        finish();
                                        Intent intent = new Intent(CariBulan.this, LapCatat.class);
                                        startActivity(intent);
                                    } else {
                                        finish();
                                        Intent intent = new Intent(CariBulan.this, Lain.class);
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            mListView.setAdapter(null);
                            store.ShowToast(CariBulan.this, pesan);
                        }
                    } else {
                        store.ShowToast(CariBulan.this, "Please check your network connection");
                    }
                } catch (JSONException e) {
                    store.ShowToast(CariBulan.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            // A failed request hides the wait dialog too.
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(CariBulan.this);
                store.ShowToast(CariBulan.this, "Please check your network connection");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Only uid is posted; no earlier month pick is sent with this request.
                Map<String, String> params = new HashMap<>();
                params.put("uid", imei);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(sq);
    }
}
