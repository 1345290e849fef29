/*
 * Shows the monthly report for the month saved under "CariBulan". onCreate reads the server base,
 * the "imei" value and that month from Keystore, and only when the month is non-empty shows a
 * blocking dialog and calls LihatLap. LihatLap posts uid and tanggal to getlapbulanan.php on the
 * shared Volley queue. The reply either fills the count and amount labels and a BayarAdapter list,
 * opens MaintenanceActivity, or toasts pesan.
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

public class DataBulanan extends AppCompatActivity{

    String UrlServer, Url1, UidServer, TglLap;
    TextView txPeriode, txJumlah, txNominal;
    private Keystore store;
    /**
     * Parallel arrays rebuilt on each successful reply: index i of every array holds one row of
     * "rincian", so all five always share the same length.
     */
    String cId[], cPeriode[], cNoid[], cNama[], cTotal[];
    ListView mListView;


    /**
     * Finishes and starts a new LapBulanan rather than returning through the back stack; the
     * toolbar's navigation button does the same.
     */
    public void onBackPressed() {
        this.finish();
        Intent intent = new Intent(this, LapBulanan.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_bulanan);

        // setStatusBarColor exists from API 21. API 23 and up use the theme-aware getColor, 21–22
        // use the one-argument form, and older devices keep the default bar.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(getResources().getColor (R.color.teal_700, getTheme()));
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor (R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarlapbulanan);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataBulanan.this.finish();
                Intent intent = new Intent(DataBulanan.this, LapBulanan.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        Url1 = UrlServer+"getlapbulanan.php";
        TglLap = store.getString("CariBulan");

        txPeriode = findViewById(R.id.lapBulanTgl);
        txJumlah = findViewById(R.id.lapBulanJml);
        txNominal = findViewById(R.id.lapBulanNom);
        mListView = findViewById(R.id.lapBulanList);

        // TglLap comes from Keystore.getString, which returns null for a missing key, so a
        // "CariBulan" never saved counts as empty.
        if(TglLap != null && !TglLap.equals("")){
            txPeriode.setText(TglLap);
            // The dialog is non-cancelable and lives in Keystore's single progress field; only
            // Hidedialog in one of LihatLap's two callbacks closes it.
            store.Showdialog(DataBulanan.this, "Mohon ditunggu");
            LihatLap(UidServer);
        }

    }

    private void LihatLap(final String uid){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closed before parsing so the dialog goes away even when the catch below
                        // runs.
                        store.Hidedialog(DataBulanan.this);
                        try {
                            if(response != null){
                                JSONObject jObject = new JSONObject(response);
                                String errcode = jObject.getString("errcode");
                                String pesan = jObject.getString("pesan");

                                // Checked before "00": pesan is saved under "PesanMaintenance"
                                // first, then this screen finishes and MaintenanceActivity opens.
                                if(errcode.equals("999")){
                                    store.saveString("PesanMaintenance", jObject.getString("pesan"));
                                    DataBulanan.this.finish();
                                    Intent intent = new Intent(DataBulanan.this,MaintenanceActivity.class);
                                    startActivity(intent);
                                }else{
                                    if(errcode.equals("00")){

                                        // Expected shape: data holds "jumlah", "nominal" and a
                                        // "rincian" array of objects with id, periode, noid, nama
                                        // and total. Three objects give five arrays of length 3;
                                        // an empty array gives length 0 and a list with no rows.
                                        JSONObject jObj = jObject.getJSONObject("data");
                                        txJumlah.setText(jObj.getString("jumlah"));
                                        txNominal.setText(jObj.getString("nominal"));

                                        // A missing "rincian" or row key throws here or in the
                                        // loop, after jumlah and nominal are already set; the list
                                        // then keeps its previous adapter and the network toast
                                        // shows.
                                        JSONArray jArray = jObj.getJSONArray("rincian");
                                        cId = new String[jArray.length()];
                                        cPeriode = new String[jArray.length()];
                                        cNoid = new String[jArray.length()];
                                        cNama = new String[jArray.length()];
                                        cTotal = new String[jArray.length()];

                                        for(int i = 0; i < jArray.length();i++){
                                            JSONObject jData = jArray.getJSONObject(i);

                                            cId[i] = jData.getString("id");
                                            cPeriode[i] = jData.getString("periode");
                                            cNoid[i] = jData.getString("noid");
                                            cNama[i] = jData.getString("nama");
                                            cTotal[i] = jData.getString("total");
                                        }


                                        BayarAdapter mAdapter = new BayarAdapter(DataBulanan.this,cId,cPeriode,cNoid,cNama,cTotal);
                                        mListView.setAdapter(mAdapter);

                                    }else{
                                        // Any other errcode empties the list and shows pesan as
                                        // sent.
                                        mListView.setAdapter(null);
                                        store.ShowToast(DataBulanan.this, pesan);
                                    }

                                }
                            }else{
                                store.ShowToast(DataBulanan.this,"Please check your network connection");
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing "errcode", "pesan" or "data" ends here
                            // with the same toast as a transport failure.
                            store.ShowToast(DataBulanan.this,"Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(DataBulanan.this);
                        store.ShowToast(DataBulanan.this,"Please check your network connection");
                    }
                }){
            // Volley calls this when it builds the form body, so "tanggal" is read from the TglLap
            // field at send time, while uid was captured when LihatLap was called.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("uid",uid);
                params.put("tanggal",TglLap);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }

}
