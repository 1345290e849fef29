/*
 * Offers a menu of cards that each lead to another screen: UbahNfc, LapBayar, CetakUlang,
 * LapBulanan, LapTunggakan, LapCatat or Wa. Most cards just finish this activity and start their
 * target, some after first writing a value to the store. Only the Wa card contacts the server
 * first. cekWa posts the uid to getdatawa.php and opens Wa only on errcode 00, after saving
 * data.jml under JMLWA.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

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

public class Lain extends AppCompatActivity {

    String UrlServer, UidServer, urlWa;
    /**
     * cardKartu and cardTag both open UbahNfc and differ only in the NFCID value saved beforehand.
     */
    CardView cardKartu, cardTag, cardWa, cardLapBayar, cardCetak, cardBulanan, cardTunggak,  cardCatat;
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
        setContentView(R.layout.activity_lain);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbarlain);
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

        // Built once from the stored base, which must already end with a separator for the path to
        // join correctly.
        urlWa = UrlServer+"getdatawa.php";

        cardKartu = findViewById(R.id.cardNFCCard);
        cardTag = findViewById(R.id.cardNFCTag);
        cardWa = findViewById(R.id.cardWa);
        cardCetak = findViewById(R.id.cardCetak);
        cardLapBayar = findViewById(R.id.cardLapBayar);
        cardBulanan = findViewById(R.id.cardBulanan);
        cardTunggak = findViewById(R.id.cardLapTunggak);
        cardCatat = findViewById(R.id.cardLapCatat);

        cardKartu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NFCID is saved before UbahNfc starts, so the value is in the store when that
                // screen opens. The tag card does the same with "Tag".
                store.saveString("NFCID","Kartu");
                finish();
                Intent intent = new Intent(getApplicationContext(), UbahNfc.class);
                startActivity(intent);
            }
        });

        cardTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.saveString("NFCID","Tag");
                finish();
                Intent intent = new Intent(getApplicationContext(), UbahNfc.class);
                startActivity(intent);
            }
        });

        cardWa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wait dialog is closed in cekWa's listeners. This activity stays open unless
                // the reply's errcode is 00 or 999.
                store.Showdialog(Lain.this, "Mohon ditunggu");
                cekWa(UidServer);
            }
        });

        cardLapBayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LapBayar and CetakUlang are opened without writing anything to the store first.
                finish();
                Intent intent = new Intent(getApplicationContext(), LapBayar.class);
                startActivity(intent);
            }
        });

        cardCetak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(getApplicationContext(), CetakUlang.class);
                startActivity(intent);
            }
        });

        cardBulanan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CariBulan is cleared to an empty string before each of LapBulanan, LapTunggakan
                // and LapCatat opens, so a value left by an earlier screen is not carried over.
                store.saveString("CariBulan", "");
                finish();
                Intent intent = new Intent(getApplicationContext(), LapBulanan.class);
                startActivity(intent);
            }
        });

        cardTunggak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.saveString("CariBulan", "");
                finish();
                Intent intent = new Intent(getApplicationContext(), LapTunggakan.class);
                startActivity(intent);
            }
        });

        cardCatat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.saveString("CariBulan", "");
                finish();
                Intent intent = new Intent(getApplicationContext(), LapCatat.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends only uid as a form parameter through the store's shared queue. The outcome arrives
     * later, in the listeners.
     */
    private void cekWa(final String uid) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlWa,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        store.Hidedialog(Lain.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                // A missing errcode or pesan throws JSONException and ends in the
                                // network message, even for a reply that would otherwise succeed.
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");
                                if (errcode.equals("999")) {
                                    // The maintenance message is saved under PesanMaintenance
                                    // before MaintenanceActivity starts, as Koreksi and
                                    // KoreksiTagihan also do.
                                    store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                                    finish();
                                    Intent intent = new Intent(getApplicationContext(), MaintenanceActivity.class);
                                    startActivity(intent);
                                } else if (errcode.equals("00")) {
                                    JSONObject json = jsonObject.getJSONObject("data");

                                    // Only data.jml is kept. If data or jml is missing, the catch
                                    // below runs and Wa is not opened.
                                    store.saveString("JMLWA", json.getString("jml"));

                                    finish();
                                    Intent intent = new Intent(getApplicationContext(), Wa.class);
                                    startActivity(intent);
                                } else {
                                    store.ShowToast(Lain.this, pesan);
                                }
                            } else {
                                store.ShowToast(Lain.this, "Please check your network connection");
                            }
                        } catch (JSONException e) {
                            store.ShowToast(Lain.this, "Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(Lain.this);
                        // Every Volley failure, whether no connection, a timeout or an error
                        // status, closes the dialog and shows the same message.
                        store.ShowToast(Lain.this, "Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(Lain.this);
        requestQueue.add(stringRequest);
    }
}
