/*
 * Shows how many customers have a WhatsApp number, using the count stored under "JMLWA", and lets
 * the user trigger the server's kirimwa.php script. The button posts the device id to that script
 * under the saved base URL. On success the stored count is reset to "0" and the screen returns to
 * Lain. A wait dialog covers the request and is hidden first in both listeners. Back and the
 * toolbar arrow both finish and reopen Lain.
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

public class Wa extends AppCompatActivity {
    String UidServer,UrlServer,Url1;
    private Keystore store;
    @Override
    public void onBackPressed() {
        finish();
        // Opens Lain after finishing, so Back always lands there whatever the back stack holds.
        startActivity(new Intent(Wa.this, Lain.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wa);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.teal_700, this.getTheme()));
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarwa);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent i = new Intent(Wa.this, Lain.class);
                startActivity(i);
            }
        });

        store = Keystore.getInstance(Wa.this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        // The saved base must end with a slash for this join; for example ".../api/" gives
        // ".../api/kirimwa.php".
        Url1 = UrlServer + "kirimwa.php";

        TextView txWa = findViewById(R.id.txwajudul);
        Button btKirim = findViewById(R.id.btnwakirim);

        // The count is shown exactly as stored, so after a successful run the next visit reads
        // "Ada 0 ..." until the stored value changes.
        txWa.setText("Ada " + store.getString("JMLWA") + " pelanggan yang memiliki No Whatsapp");
        btKirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                store.Showdialog(Wa.this,"Mohon ditunggu");
                KirimWa(UidServer);
            }
        });
    }
    /**
     * The uid parameter is the id Splash saved as "imei". errcode "999" opens maintenance with the
     * server's message. "00" resets the count, toasts pesan and returns to Lain. Any other errcode
     * toasts pesan and stays on this screen. Network errors, null replies and non-JSON replies
     * give the network toast.
     */
    private void KirimWa(String uhp){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        store.Hidedialog(Wa.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");
                                if(errcode.equals("999")){
                                    store.saveString("PesanMaintenance" , jsonObject.getString("pesan"));
                                    finish();
                                    Intent intent = new Intent(Wa.this , MaintenanceActivity.class);
                                    startActivity(intent);
                                }
                                else if(errcode.equals("00")){
                                    JSONObject jobj  = jsonObject.getJSONObject("data");
                                    // Reset before leaving, so the next visit shows zero instead
                                    // of the old count.
                                    store.saveString("JMLWA","0");
                                    store.ShowToast(Wa.this,pesan);
                                    finish();
                                    Intent intent = new Intent(Wa.this , Lain.class);
                                    startActivity(intent);
                                }else{
                                    store.ShowToast(Wa.this,pesan);
                                }
                            }else {
                                store.ShowToast(Wa.this,"Please check your network connection");
                            }

                        } catch (JSONException ex) {
                            store.ShowToast(Wa.this,"Please check your network connection");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(Wa.this);
                        store.ShowToast(Wa.this,"Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uhp);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(Wa.this);
        requestQueue.add(stringRequest);
    }
}
