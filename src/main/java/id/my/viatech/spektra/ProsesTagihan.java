/*
 * Shows how many SR still have no bill formed and asks the server to form them. onCreate reads the
 * server base and device uid from Keystore, then getProses posts the uid and stores the server's
 * count in Jml and in the heading. The button sends SimpanProses only while that count is above
 * zero. The save reply carries a fresh count that replaces Jml and the heading, so pressing again
 * once nothing is pending shows the toast. Both replies follow the errcode convention: "999" leads
 * to MaintenanceActivity, "00" is success, and other codes show the server's pesan.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class ProsesTagihan extends AppCompatActivity {
    private Keystore store;
    /**
     * Jml holds the pending count as text from the server. It is shared by the button handler and
     * both response listeners, which Volley runs on the main thread.
     */
    String Url1, Url2, UrlServer, UidServer, Jml;

    TextView txJudul;
    Button btnProses;

    @Override
    public void onBackPressed() {
        // Back finishes this screen and opens a new MainActivity, so this screen is not left on
        // the stack.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proses_tagihan);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, this.getTheme()));
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarproses);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(ProsesTagihan.this, MainActivity.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // Both endpoints are the stored base plus a script name, with nothing inserted between.
        Url1 = UrlServer + "getproses.php";
        Url2 = UrlServer + "prosestagihan.php";

        txJudul = findViewById(R.id.txprosesjudul);
        btnProses = findViewById(R.id.btnprosessimpan);

        // Starting at "0" means that pressing the button before getProses answers, or after it
        // fails, shows the toast instead of sending a request.
        Jml = "0";
        store.Showdialog(ProsesTagihan.this, "Mohon ditunggu");
        getProses(UidServer);
        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jml is parsed on each press, so the check uses the latest reply from either
                // request. For example, "5" lets the request go, while "0" shows the toast.
                int jumlah = Integer.parseInt(Jml);
                if (jumlah > 0) {
                    store.Showdialog(ProsesTagihan.this, "Mohon ditunggu");
                    SimpanProses(UidServer);
                }
                else{
                    store.ShowToast(ProsesTagihan.this, "Tagihan telah terbentuk, tidak ada data SR Pending");
                }
            }
        });
    }

    /**
     * Posts only the uid. On errcode "00" the data object's jml becomes the new count and heading,
     * so "5" gives "5 SR belum terbentuk tagihan". On any other outcome Jml keeps its previous
     * value.
     */
    private void getProses(final String uid) {
        StringRequest getRequest = new StringRequest(Request.Method.POST, Url1, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden before parsing so it closes on every reply, even one that
                // fails to parse.
                store.Hidedialog(ProsesTagihan.this);

                try{
                    if(response!=null){
                        JSONObject jsonObject = new JSONObject(response);
                        String Err = jsonObject.getString("errcode");
                        String Msg = jsonObject.getString("pesan");

                        if (Err.equals("999")) {
                            store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                            finish();
                            Intent intent = new Intent(ProsesTagihan.this, MaintenanceActivity.class);
                            startActivity(intent);
                        }
                        else if(Err.equals("00")){
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            // If data or jml is missing, getJSONObject or getString throws and the
                            // catch shows the network toast, leaving Jml unchanged.
                            Jml = jsonData.getString("jml");

                            txJudul.setText(Jml + " SR belum terbentuk tagihan");
                        }
                        else{
                            store.ShowToast(ProsesTagihan.this, Msg);
                        }
                    }
                    else{
                        store.ShowToast(ProsesTagihan.this, "Please check your network connection");
                    }
                }catch (JSONException e){
                    store.ShowToast(ProsesTagihan.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(ProsesTagihan.this);
                store.ShowToast(ProsesTagihan.this, "Please check your network connection");
            }
        }){
            // Only the uid is sent, as a form-encoded POST field.
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);

                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(getRequest);
    }

    /**
     * Posts the uid to the processing script. Unlike SimpanKoreksi, it stays on this screen after
     * success: it shows pesan, then reads the remaining count from data so the heading shows what
     * is still pending.
     */
    private void SimpanProses(final String uid) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                store.Hidedialog(ProsesTagihan.this);

                try{
                    if(response!=null){
                        JSONObject jsonObject = new JSONObject(response);
                        String Err = jsonObject.getString("errcode");
                        String Msg = jsonObject.getString("pesan");

                        if (Err.equals("999")) {
                            store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                            finish();
                            Intent intent = new Intent(ProsesTagihan.this, MaintenanceActivity.class);
                            startActivity(intent);
                        }
                        else if(Err.equals("00")){
                            // The toast comes before data is read. A success reply without data
                            // still shows its message, then falls into the catch and also shows
                            // the network toast.
                            store.ShowToast(ProsesTagihan.this, Msg);
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            Jml = jsonData.getString("jml");

                            txJudul.setText(Jml + " SR belum terbentuk tagihan");
                        }
                        else{
                            store.ShowToast(ProsesTagihan.this, Msg);
                        }
                    }
                    else{
                        store.ShowToast(ProsesTagihan.this, "Please check your network connection");
                    }
                }catch (JSONException e){
                    store.ShowToast(ProsesTagihan.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(ProsesTagihan.this);
                store.ShowToast(ProsesTagihan.this, "Please check your network connection");
            }
        }){
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid",uid);

                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }
}
