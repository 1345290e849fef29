/*
 * Signs the user in. The button checks that both fields are filled, shows a wait dialog and POSTs
 * the stored device id, user name and password. The request goes to UrlServer with "login.php"
 * appended, through the Keystore's Volley queue. The JSON reply's errcode decides the route: "999"
 * saves pesan under PesanMaintenance and opens MaintenanceActivity, "00" opens MainActivity, and
 * any other code shows pesan as a toast. Volley errors, a null body and unparsable JSON all end in
 * the same connection toast.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private Keystore store;
    String UrlServer,Url,Imei;
    TextView txUser,txPass;
    @Override
    public void onBackPressed() {
        finishAffinity();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // When started with the boolean extra "Exit me" set to true, the activity finishes at
        // once. No store, field or listener is set up in that case.
        boolean EXIT = getIntent().getBooleanExtra("Exit me", false);
        if(EXIT){
            finish();
        }else {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.white, getTheme()));
            } else if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.white));
            }
            store = Keystore.getInstance(this);
            UrlServer = store.getString("UrlServer");
            // Url keeps the bare base address before UrlServer gets the script name appended. The
            // base must end in its own separator, because "login.php" is joined on directly.
            Url=UrlServer;
            Imei = store.getString("imei");
            UrlServer = UrlServer + "login.php";
            txUser = findViewById(R.id.txtuser);
            txPass = findViewById(R.id.txtpass);
            Button btnLogin = findViewById(R.id.btnlogin);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uuser = txUser.getText().toString();
                    String upass = txPass.getText().toString();
                    // Empty fields stop here with a toast; no request is sent and no dialog is
                    // shown.
                    if (uuser.equals("") || upass.equals("")) {
                        store.ShowToast(Login.this, "Data login belum lengkap");
                    } else {
                        // The dialog stays up until one of the two Volley callbacks hides it.
                        store.Showdialog(Login.this, "silahkan ditunggu . . .");
                        LoginUser(Imei, uuser, upass);
                    }
                }
            });
        }
    }


    private void LoginUser(final String uimei, final String uuser, final String upass) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlServer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The wait dialog is hidden on any response, and on a Volley error as well.
                store.Hidedialog(Login.this);
                try {
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws JSONException when errcode or pesan is missing. That is
                        // caught below and reported as a connection problem.
                        String errcode = jsonObject.getString("errcode");
                        String pesan = jsonObject.getString("pesan");
                        // The maintenance code is checked first. In both navigation branches this
                        // screen finishes before the next one starts, so going back from there
                        // does not return here.
                        if(errcode.equals("999")) {
                            store.saveString("PesanMaintenance",jsonObject.getString("pesan"));
                            finish();
                            Intent intent=new Intent(Login.this, MaintenanceActivity.class);
                            startActivity(intent);
                        }else {
                            if (errcode.equals("00")) {
                                finish();
                                Intent intent=new Intent(Login.this, MainActivity.class);
                                startActivity(intent);
                            } else {
                                store.ShowToast(Login.this, pesan);
                            }
                        }
                    } else {
                        store.ShowToast(Login.this, "Please check your network connection");
                    }

                } catch (JSONException e) {
                    store.ShowToast(Login.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(Login.this);
                store.ShowToast(Login.this, "Please check your network connection");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parms = new HashMap<>();
                parms.put("imei", uimei);
                parms.put("user", uuser);
                parms.put("pass", upass);
                return parms;
            }
        };
        // The request queue is taken from Keystore instead of being created here.
        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);

    }
}
