/*
 * Registers a device account. The button checks a phone number, a verification code, a user name
 * and a password locally, then daftarUser posts them to the register script. On errcode "00" the
 * server's data.imei is stored in Keystore under "imei", the uid the other screens send. It is
 * also written to uid.txt in the app's external files directory, and the app moves to Login. An
 * "Exit me" extra closes the activity right after its layout is set.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    private Keystore store;
    /**
     * After onCreate this holds the full register endpoint, not just the base, because the script
     * name is appended in place.
     */
    String UrlServer;

    TextView txHp, txOtp, txUser, txPass;

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back leaves the app rather than returning to an earlier screen.
        finishAffinity();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Intent intent = getIntent();
        boolean bExit = intent.getBooleanExtra("Exit me", false);
        // When the extra is true, the activity finishes right after setContentView. In that case
        // store, the views and the button listener are never set up.
        if (bExit) {
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.white, this.getTheme()));
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.white));
            }

            store = Keystore.getInstance(this);
            UrlServer = store.getString("UrlServer");
            UrlServer += "register.php";

            txHp = findViewById(R.id.txthp);
            txOtp = findViewById(R.id.txtotp);
            txUser = findViewById(R.id.txtuser);
            txPass = findViewById(R.id.txtpass);

            Button btnDaftar = findViewById(R.id.btndaftar);
            btnDaftar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String Hp = txHp.getText().toString();
                    String Otp = txOtp.getText().toString();
                    String User = txUser.getText().toString();
                    String Pass = txPass.getText().toString();

                    // The checks run in a fixed order and only the first failure is reported. All
                    // four fields must be non-empty before any other check applies.
                    if (!Hp.equals("") && !Otp.equals("") && !User.equals("") && !Pass.equals("")) {
                        // The length must be at least 9 before substring(0, 2) runs, so the
                        // substring always stays in range. For example, "628123456789" passes this
                        // check and the 62 prefix check. "08123456789" has length 11 but fails the
                        // prefix check.
                        if (!Hp.equals("0") && Hp.length() >= 9) {
                            String Kode = Hp.substring(0, 2);
                            if (Kode.equals("62")) {
                                // The verification code must be exactly 9 characters long; only
                                // its length is checked here.
                                if (Otp.length() == 9) {
                                    if (User.length() >= 6) {
                                        if (Pass.length() >= 6) {
                                            store.Showdialog(Register.this,"Pendaftaran sedang diproses, silahkan ditunggu . . .");
                                            daftarUser(Hp, Otp, User, Pass);
                                        } else {
                                            store.ShowToast(Register.this, "Panjang password minimal 6 karakter");
                                        }
                                    } else {
                                        store.ShowToast(Register.this, "Panjang user minimal 6 karakter");
                                    }
                                } else {
                                    store.ShowToast(Register.this, "Kode verifikasi salah");
                                }
                            } else {
                                store.ShowToast(Register.this, "Kode negara salah, harusnya 62");
                            }
                        } else {
                            store.ShowToast(Register.this, "No Handphone salah");
                        }
                    } else {
                        store.ShowToast(Register.this, "Data belum lengkap");
                    }
                }
            });
        }
    }

    private void daftarUser(final String hp, final String otp, final String user, final String pass) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlServer, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hiding first closes the progress dialog on every reply, including replies that
                // fail to parse.
                store.Hidedialog(Register.this);

                try{
                    if(response!=null){
                        JSONObject jsonObject = new JSONObject(response);
                        String Err = jsonObject.getString("errcode");
                        String Msg = jsonObject.getString("pesan");

                        if (Err.equals("999")) {
                            store.saveString("PesanMaintenance", jsonObject.getString("pesan"));

                            finish();
                            Intent intent = new Intent(Register.this, MaintenanceActivity.class);
                            startActivity(intent);
                        }else if(Err.equals("00")){
                            JSONObject jsonData = jsonObject.getJSONObject("data");
                            // The server-issued imei becomes the device uid. Saving it under
                            // "imei" is what ProsesKoreksi and ProsesTagihan later read as
                            // UidServer.
                            String uid = jsonData.getString("imei");

                            store.saveString("imei", uid);

                            File path = getExternalFilesDir(null);
                            File file = new File(path, "uid.txt");
                            try {
                                // FileOutputStream without append truncates the file, so uid.txt
                                // holds only the latest uid. A write failure is only printed, and
                                // registration still moves on to Login.
                                FileOutputStream outputStream = new FileOutputStream(file);
                                outputStream.write(uid.getBytes());
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            finish();
                            Intent intent = new Intent(Register.this, Login.class);
                            startActivity(intent);
                        }
                        else{
                            store.ShowToast(Register.this, Msg);
                        }
                    }
                    else{
                        store.ShowToast(Register.this, "Please check your network connection");
                    }
                }catch (JSONException e){
                    store.ShowToast(Register.this, "Please check your network connection");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                store.Hidedialog(Register.this);
                store.ShowToast(Register.this, "Please check your network connection");
            }
        }){
            // The fields nohp, otp, user and pass are sent as form-encoded POST parameters under
            // exactly these keys.
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("nohp",hp);
                params.put("otp",otp);
                params.put("user",user);
                params.put("pass",pass);

                return params;
            }
        };

        RequestQueue requestQueue = store.getQueue(this);
        requestQueue.add(stringRequest);
    }
}
