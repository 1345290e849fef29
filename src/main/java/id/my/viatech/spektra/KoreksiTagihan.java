/*
 * Shows the correctable bills for the customer id saved under IDPEL. onCreate posts uid and idpel
 * to getkoreksi.php, and a 00 reply fills the header fields and five parallel arrays that feed a
 * KoreksiAdapter. Picking a bill, through the list's item click or the PilihMenu broadcast sent by
 * a card, saves its id under IDKOREKSI and replaces this screen with ProsesKoreksi. The receiver
 * is built in onCreate and registered only between onStart and onStop. Errcode 999 leads to
 * MaintenanceActivity, and any other code shows the server's message.
 */
package id.my.viatech.spektra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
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

public class KoreksiTagihan extends AppCompatActivity {

    String UrlServer, UidServer, Idpel, urlKoreksi;
    TextView txId, txNama, txAlamat;
    ListView mListView;
    /**
     * Index i of each array holds the fields of the i-th entry of data.tagihan. The arrays stay
     * null until a successful reply arrives.
     */
    String[] cId, cPeriode, cAwal, cAkhir, cTagihan;
    private BroadcastReceiver receiver;
    private Keystore store;

    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_koreksi_tagihan);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbarkoreksitag);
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
        // Koreksi writes IDPEL just before starting this activity. The value is read once here and
        // not refreshed.
        Idpel = store.getString("IDPEL");

        urlKoreksi = UrlServer+"getkoreksi.php";

        txId = findViewById(R.id.txkoreksiid);
        txNama = findViewById(R.id.txkoreksinama);
        txAlamat = findViewById(R.id.txkoreksialamat);
        mListView = findViewById(R.id.listkoreksi);

        // The request is issued from onCreate, so it runs again whenever the activity is
        // recreated, for example after a rotation.
        store.Showdialog(KoreksiTagihan.this, "Mohon ditunggu");
        GetKoreksi(UidServer, Idpel);
        txId.requestFocus();

        // Cards in KoreksiAdapter broadcast PilihMenu with the row id under pilih. This receiver
        // handles that id exactly as the list's item click handles cId[position].
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pilih = intent.getStringExtra("pilih");

                store.saveString("IDKOREKSI", pilih);
                finish();
                Intent intent1 = new Intent(KoreksiTagihan.this, ProsesKoreksi.class);
                startActivity(intent1);
            }
        };
    }

    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop means card taps are only acted on while the
        // screen is visible. The receiver is already built, because onCreate always runs before
        // onStart.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("PilihMenu")
        );
        super.onStart();
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private void GetKoreksi(final String uid, final String idpel) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlKoreksi,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is hidden before any parsing, so the one opened in onCreate
                        // closes whether the reply is handled, rejected or unparseable.
                        store.Hidedialog(KoreksiTagihan.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");
                                if (errcode.equals("999")) {
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                                    finish();
                                    KoreksiTagihan.this.startActivity(new Intent(KoreksiTagihan.this, MaintenanceActivity.class));
                                } else if (errcode.equals("00")) {
                                    JSONObject json = jsonObject.getJSONObject("data");

                                    // The header is filled before tagihan is parsed. A reply whose
                                    // tagihan is missing or malformed therefore still shows the
                                    // customer, but leaves the list without an adapter and shows
                                    // the network message.
                                    txId.setText(json.getString("idpel"));
                                    txNama.setText(json.getString("nama"));
                                    txAlamat.setText(json.getString("alamat"));

                                    JSONArray jsonArray = json.getJSONArray("tagihan");
                                    // All five arrays take the tagihan length. For example, 3
                                    // entries give arrays of length 3 and a list of 3 rows, while
                                    // an empty array gives an empty list with no error.
                                    cId = new String[jsonArray.length()];
                                    cPeriode = new String[jsonArray.length()];
                                    cAwal = new String[jsonArray.length()];
                                    cAkhir = new String[jsonArray.length()];
                                    cTagihan = new String[jsonArray.length()];
                                    for (int i=0; i<jsonArray.length(); i++) {
                                        JSONObject objVal = jsonArray.getJSONObject(i);
                                        cId[i] = objVal.getString("id");
                                        cPeriode[i] = objVal.getString("periode");
                                        cAwal[i] = objVal.getString("awal");
                                        cAkhir[i] = objVal.getString("akhir");
                                        cTagihan[i] = objVal.getString("tagihan");
                                    }

                                    // A new adapter is created on each successful reply, over
                                    // these same arrays. cId[position] below and Id[position] in
                                    // the adapter therefore name the same bill.
                                    KoreksiAdapter adapter = new KoreksiAdapter(KoreksiTagihan.this, cId, cPeriode, cAwal, cAkhir, cTagihan);
                                    mListView.setAdapter(adapter);
                                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                            store.saveString("IDKOREKSI", cId[position]);
                                            finish();
                                            Intent intent = new Intent(KoreksiTagihan.this, ProsesKoreksi.class);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    store.ShowToast(KoreksiTagihan.this, pesan);
                                }
                            } else {
                                store.ShowToast(KoreksiTagihan.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {
                            store.ShowToast(KoreksiTagihan.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(KoreksiTagihan.this);
                        store.ShowToast(KoreksiTagihan.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Unlike the request in Koreksi, no jenis is sent; the server receives only uid
                // and idpel.
                params.put("uid", uid);
                params.put("idpel", idpel);
                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(KoreksiTagihan.this);
        requestQueue.add(stringRequest);
    }
}
