/*
 * Records a meter replacement for the customer whose details were saved in Keystore under "IDPEL",
 * "NAMA", "ALAMAT", "METER", "BULAN", "LALU" and "SEKARANG". onCreate shows those values and
 * prefills the before-replacement reading. The save button strips dots from four readings, treats
 * blanks as zero and checks two orderings before SimpanGanti posts them to simpanganti.php. On
 * "00" the seven keys are blanked and MeterBaru opens again; "999" opens MaintenanceActivity, and
 * other codes only toast pesan, leaving the form for another try.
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

public class GantiMeter extends AppCompatActivity  {

    /**
     * Periode is the "BULAN" value: shown in the label and sent to the server with its hyphens
     * removed.
     */
    String UrlServer,Url1,UidServer,IdPel,Periode;
    TextView txId,txNama,txAlamat,txLalu,txBulan,txtBulanLalu;
    EditText edMeterSebelum,edMeterAwal,edMeterSkrg;
    Button btnSimpan;
    private Keystore store;


    /**
     * Goes back by finishing and starting a new MeterBaru, the same as the toolbar's navigation
     * button.
     */
    public void onBackPressed() {
        this.finish();
        Intent intent = new Intent(this,MeterBaru.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ganti_meter);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(getResources().getColor (R.color.teal_700, getTheme()));
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor (R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarganti);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GantiMeter.this.finish();
                Intent intent = new Intent(GantiMeter.this,MeterBaru.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        Url1 = UrlServer+"simpanganti.php";
        IdPel = store.getString("IDPEL");
        Periode = store.getString("BULAN");

        txId = findViewById(R.id.txgantiid);
        txNama = findViewById(R.id.txgantinama);
        txAlamat = findViewById(R.id.txgantialamat);
        txLalu = findViewById(R.id.txgantilalu);
        txBulan = findViewById(R.id.txgantiskrg);
        txtBulanLalu = findViewById(R.id.txgantibulanlalu);

        txId.setText(IdPel);
        txNama.setText(store.getString("NAMA"));
        txAlamat.setText(store.getString("ALAMAT"));
        // txLalu shows last month's reading; it is read back from this view, not from Keystore,
        // when the form is saved.
        txLalu.setText(store.getString("METER"));
        txBulan.setText("Meter Saat Ini ("+Periode+")");
        txtBulanLalu.setText("Meter Bulan Lalu ("+store.getString("LALU")+")");

        edMeterSebelum = findViewById(R.id.edgantisebelum);
        edMeterAwal = findViewById(R.id.edgantiawal);
        edMeterSkrg = findViewById(R.id.edgantiskrg);
        btnSimpan = findViewById(R.id.btngantisimpan);
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dots are removed so that grouped input parses as an integer, for example "1.250"
                // becomes 1250. Any other non-digit, or a number beyond int range, is refused with
                // its own toast.
                String metersebelum = edMeterSebelum.getText().toString().replace(".", "");
                String meterlalu = txLalu.getText().toString().replace(".", "");
                String meterawal = edMeterAwal.getText().toString().replace(".", "");
                String meterskrg = edMeterSkrg.getText().toString().replace(".","");
                // A blank field counts as 0, so leaving both new-meter fields empty passes the
                // second check as 0 >= 0.
                if(metersebelum.equals("")){
                    metersebelum = "0";
                }

                if(meterlalu.equals("")){
                    meterlalu = "0";
                }

                if(meterawal.equals("")){
                    meterawal = "0";
                }

                if(meterskrg.equals("")){
                    meterskrg = "0";
                }

                try {
                    // Two rules, checked in order: the reading before replacement must not drop
                    // below last month's, and the new meter's current reading must not drop below
                    // its start. Example: lalu "1.200" becomes 1200, and sebelum 1250 passes; awal
                    // 0 and sekarang 15 pass; sebelum 1150 fails the first rule and nothing is
                    // sent.
                    if(Integer.parseInt(metersebelum) >= Integer.parseInt(meterlalu)){
                        if(Integer.parseInt(meterskrg) >= Integer.parseInt(meterawal)){
                            // The dialog is shown before SimpanGanti queues the request; one of
                            // its two callbacks hides it.
                            store.Showdialog(GantiMeter.this, "Catat meter sedang diproses..\nMohon ditunggu");
                            // The period goes with hyphens removed, so "12-34" is sent as "1234";
                            // the cleaned readings, not the raw text, are posted.
                            SimpanGanti(UidServer,IdPel,Periode.replace("-", ""),meterlalu,metersebelum,meterawal,meterskrg);
                        }else{
                            store.ShowToast(GantiMeter.this,"Data meter saat ini tidak boleh kurang data awal");
                        }
                    }else{
                        store.ShowToast(GantiMeter.this,"Data meter sebelum ganti tidak boleh kurang pencatatan bulan sebelumnya");
                    }
                } catch (NumberFormatException e) {
                    store.ShowToast(GantiMeter.this,"Data meter tidak valid");
                }
            }
        });

        // Prefills the before-replacement reading with the value saved under "SEKARANG" and puts
        // the cursor there.
        edMeterSebelum.setText(store.getString("SEKARANG"));
        edMeterSebelum.requestFocus();
    }

    /**
     * Posts the seven values as form fields uid, idpel, bulan, lalu, sebelum, awal and sekarang;
     * the mapping is fixed in getParams below.
     */
    private void SimpanGanti(final String uid, final String idpel, final String bulan, final String meterlalu, final String metersebelum, final String meterawal, final String meterskrg){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing, so the dialog also closes when the catch runs.
                        store.Hidedialog(GantiMeter.this);
                        try {
                            if(response != null){
                                JSONObject jObject = new JSONObject(response);
                                String errcode = jObject.getString("errcode");
                                String pesan = jObject.getString("pesan");

                                // Server maintenance: pesan is stored under "PesanMaintenance"
                                // before the switch to MaintenanceActivity.
                                if(errcode.equals("999")){
                                    store.saveString("PesanMaintenance", jObject.getString("pesan"));
                                    GantiMeter.this.finish();
                                    Intent intent = new Intent(GantiMeter.this,MaintenanceActivity.class);
                                    startActivity(intent);
                                }else{
                                    if(errcode.equals("00")){
                                        // Saved as empty strings rather than removed, so later
                                        // getString calls return "" instead of null for these
                                        // seven keys; the screen then returns to MeterBaru.
                                        store.saveString("IDPEL","");
                                        store.saveString("NAMA","");
                                        store.saveString("ALAMAT","");
                                        store.saveString("METER","");
                                        store.saveString("BULAN","");
                                        store.saveString("LALU","");
                                        store.saveString("SEKARANG","");
                                        // Every "|" in pesan becomes a line break in the toast.
                                        store.ShowToast(GantiMeter.this, pesan.replace("|","\n"));
                                        GantiMeter.this.finish();
                                        Intent intent = new Intent(GantiMeter.this,MeterBaru.class);
                                        startActivity(intent);
                                    }else{
                                        // A refused save keeps this screen and its inputs so the
                                        // user can correct and resubmit.
                                        store.ShowToast(GantiMeter.this, pesan);
                                    }

                                }
                            }else{
                                store.ShowToast(GantiMeter.this,"Please check your network connection");
                            }
                        } catch (JSONException e) {
                            // Malformed text or a missing "errcode" or "pesan" is shown as a
                            // network problem, like a transport error.
                            store.ShowToast(GantiMeter.this,"Please check your network connection");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures close the dialog and leave the form filled for
                        // another attempt.
                        store.Hidedialog(GantiMeter.this);
                        store.ShowToast(GantiMeter.this,"Please check your network connection");
                    }
                }){
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("uid",uid);
                params.put("idpel",idpel);
                params.put("bulan",bulan);
                params.put("lalu",meterlalu);
                params.put("sebelum",metersebelum);
                params.put("awal",meterawal);
                params.put("sekarang",meterskrg);
                return params;
            }
        };
        // Uses Keystore's single queue, created on the application context at first use.
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }

}
