/*
 * Runs the launch screen. After a two-second delay it makes sure the photo-tagging permissions are
 * granted. It then asks a fixed server for the working base URL, settles a per-device id kept in
 * uid.txt, and posts that id to the base URL's access check. The replies decide the next screen:
 * maintenance, an update prompt, Register, Login or MainActivity. The base URL and id are saved in
 * Keystore under "UrlServer" and "imei", where UbahNfc and Wa read them. cekUrl must complete
 * before loginUser, because it sets both URLstring and uid.
 */
package id.my.viatech.spektra;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends BaseActivity {
    /**
     * URLstring is set only by cekUrl and is the target of loginUser. uid starts as a fresh random
     * UUID on each launch and is replaced by the stored value when uid.txt already exists.
     */
    String URLstring,uid;
    /**
     * Fixed first endpoint; the base URL used by every later request comes from its reply, not
     * from here.
     */
    String UrlServer = "https://server.example/endpoint.php";
    private Keystore store;
    /**
     * Kept so onDestroy can cancel it. It stays null when the activity exits early on the shutdown
     * extra, which is why onDestroy checks for null.
     */
    private CountDownTimer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // if we want toshut off
        Intent shutDownIntent = getIntent();
        // An intent carrying this extra as true closes Splash at once; the early return skips the
        // timer, so no dialog or request follows.
        boolean shutMe = shutDownIntent.getBooleanExtra("Exit me", false);
        if( shutMe == true ){
            finish();
            return;
        }
        // API 23 and up resolves the colour against the theme; API 21–22 uses the older getColor;
        // below 21 the status bar is left alone, since setStatusBarColor exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.white, this.getTheme()));
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.white));
        }
        uid = UUID.randomUUID().toString();
        store = Keystore.getInstance(Splash.this);
        TextView textView = findViewById(R.id.txfoot);

        // When the current year equals the fixed first year, the footer shows the version and that
        // single year. In any later year it shows a range ending at the current year.
        String current = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        if(current.equals("2021")){
            textView.setText("Version 1.1.0\n©  2021  Examplesoft. All rights reserved.");
        }else{
            textView.setText("©  2021 - " + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + "  Examplesoft\nAll rights reserved." );
        }

        // Fires once after 2000 ms, and the 1000 ms ticks do nothing, so the splash layout stays
        // visible for at least two seconds before any permission or network step.
        timer = new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                    // With every photo-tagging permission already held, the server check starts
                    // straight away. Otherwise a consent dialog comes first: its positive button
                    // requests the permissions and its negative button closes Splash.
                    if(checkWhetherAllPermissionsPresentForPhotoTagging())
                        cekUrl();
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Splash.this);
                        View mView = LayoutInflater.from(Splash.this).inflate(R.layout.dialog_granted, null);

                        dialog.setView(mView);
                        dialog.setPositiveButton("SETUJU", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer arrives in onRequestPermissionsResult, which starts
                                // cekUrl only if everything was granted.
                                requestRunTimePermissions(Splash.this, permissionsNeededForPhotoTagging, MY_PHOTO_TAGGING_PERMISSIONS);
                            }
                        });
                        dialog.setNegativeButton("BATAL", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        final AlertDialog alertDialog = dialog.create();
                        // Button colours are set in the show listener because the dialog's buttons
                        // are only available from getButton once it has been shown.
                        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorBiru3));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorBiru3));
                            }
                        });
                        alertDialog.show();
                    }

            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A Splash left within the two seconds shows no dialog and makes no request.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == MY_PHOTO_TAGGING_PERMISSIONS) {
            if (checkWhetherAllPermissionsPresentForPhotoTagging()) {
                cekUrl();
            } else {
                // The wording follows the denied count: one denied permission gives "Permission
                // denied, ...", two or more give "Permissions denied, ...". The bar stays until
                // acted on, and its action re-requests only the still-denied permissions, which
                // brings the result back into this method.
                String multiple =  (getDeniedPermissionsAmongPhototaggingPermissions().length == 1) ? "Permission" : "Permissions";
                Snackbar.make(findViewById(android.R.id.content), multiple + " denied, photo tagging will not work. To enable now click here", Snackbar.LENGTH_INDEFINITE)
                        .setAction("ENABLE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(Splash.this, getDeniedPermissionsAmongPhototaggingPermissions(), MY_PHOTO_TAGGING_PERMISSIONS);
                            }
                        }).show();
            }
        }
    }
    /**
     * First startup step. It POSTs to the fixed endpoint and expects
     * {"response":{"errcode","urlserver"}}. A network error, null body, non-JSON body or missing
     * key all end in the same network toast and leave Splash on screen.
     */
    private void cekUrl(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlServer,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);

                                JSONObject jobj  = jsonObject.getJSONObject("response");
                                String errcode = jobj.getString("errcode");
                                if(errcode.equals("00")){
                                    // The join requires urlserver to end with a slash; for example
                                    // ".../api/" gives ".../api/cekakses.php". The bare base is
                                    // saved for later screens, which append their own script
                                    // names.
                                    URLstring = jobj.getString("urlserver") + "cekakses.php";
                                    store.saveString("UrlServer",jobj.getString("urlserver"));

                                    // reuse the uid stored on this device, or store the current one
                                    File path = getExternalFilesDir(null);
                                    // The file sits in the app-specific external files folder, so
                                    // the id is read back on later launches.
                                    File file = new File(path, "uid.txt");
                                    if (file.exists()) {
                                        String text = "";
                                        try {
                                            FileReader fr = new FileReader(file);
                                            BufferedReader br=new BufferedReader(fr);
                                            String line;

                                            StringBuilder build = new StringBuilder();
                                            line = br.readLine();

                                            // All lines are joined, then quotes and line breaks
                                            // are stripped, so a file holding "abc" on one line
                                            // yields abc.
                                            while(line != null) {
                                                build.append(line);
                                                build.append("\n");
                                                line = br.readLine();
                                            }
                                            br.close();
                                            text = build.toString();
                                            text = text.replace("\"", "");
                                            text = text.replace("\n", "");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The stored id replaces the random one from onCreate, so
                                        // the device id stays the same across launches.
                                        uid = text;

                                    } else {
                                        FileOutputStream fos = null;
                                        try {
                                            fos = new FileOutputStream(file);
                                            // First run: the random UUID from onCreate is written
                                            // as plain bytes, so later launches read this same
                                            // value back.
                                            fos.write(uid.getBytes());
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Called only after uid is settled, because loginUser's
                                    // request parameters read the uid field.
                                    loginUser();
                                }
                                else{
                                    // Any errcode other than "00" is handled as maintenance: a
                                    // fixed message is saved under "PesanMaintenance" before
                                    // MaintenanceActivity opens.
                                    store.saveString("PesanMaintenance","Sistem sedang dalam perbaikan, silahkan coba kembali beberapa saat kemudian");
                                    // finish() before startActivity still starts the new screen;
                                    // it only drops Splash from the back stack so Back cannot
                                    // return here.
                                    finish();
                                    Intent intent = new Intent(Splash.this , MaintenanceActivity.class);
                                    startActivity(intent);
                                }
                            }else {
                                store.ShowToast(Splash.this,"Please check your network connection");
                            }

                        } catch (JSONException ex) {
                            store.ShowToast(Splash.this,"Please check your network connection");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.ShowToast(Splash.this,"Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", "YOUR_ACCESS_KEY");

                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(Splash.this);
        requestQueue.add(stringRequest);
    }
    /**
     * Second startup step. It POSTs the settled uid to cekakses.php and routes on the reply.
     * errcode "999" means maintenance with the server's own message. Otherwise data.versi must
     * equal "1.1.0" or an update dialog appears. With a matching version, errcode "00" leads to
     * MainActivity (status "1", after saving the name) or to Login (any other status), and any
     * other errcode opens Register.
     */
    private void loginUser() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URLstring,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errcode = jsonObject.getString("errcode");
                                // pesan is read even where it is unused, so a reply without it
                                // raises JSONException and ends in the network toast.
                                String pesan = jsonObject.getString("pesan");
                                if(errcode.equals("999")){
                                    store.saveString("PesanMaintenance" , jsonObject.getString("pesan"));
                                    finish();
                                    Intent intent = new Intent(Splash.this , MaintenanceActivity.class);
                                    startActivity(intent);
                                }
                                else{
                                    JSONObject jobj  = jsonObject.getJSONObject("data");
                                    String versi = jobj.getString("versi");
                                    if(versi.equals("1.1.0")){
                                        if(errcode.equals("00")){
                                            String status = jobj.getString("status");
                                            // The id is saved as "imei" only on this errcode "00"
                                            // branch; UbahNfc and Wa send that saved value as
                                            // their uid parameter.
                                            store.saveString("imei",uid);
                                            if(status.equals("1")){
                                                store.saveString("LoginNama",jobj.getString("nama"));
                                                finish();
                                                Intent intent = new Intent(Splash.this , MainActivity.class);
                                                startActivity(intent);
                                            }else{
                                                finish();
                                                Intent intent = new Intent(Splash.this , Login.class);
                                                startActivity(intent);
                                            }
                                        }else{
                                            finish();
                                            Intent intent = new Intent(Splash.this , Register.class);
                                            startActivity(intent);
                                        }

                                    }else{
                                        // Splash is not finished on this branch. After the store
                                        // opens it remains underneath, and only "Batal" closes it.
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(Splash.this);
                                        View mView = LayoutInflater.from(Splash.this).inflate(R.layout.dialog_update, null);
                                        dialog.setView(mView);
                                        dialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String appPackageName = getPackageName();
                                                try {
                                                    // The market: URI opens a store app. If no app
                                                    // handles it, the ActivityNotFoundException is
                                                    // caught and the store's web page opens instead.
                                                    Splash.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    Splash.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }
                                            }
                                        });
                                        dialog.setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                        dialog.create().show();
                                    }
                                }
                            }else {
                                store.ShowToast(Splash.this,"Please check your network connection");
                            }

                        } catch (JSONException ex) {
                            store.ShowToast(Splash.this,"Please check your network connection");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.ShowToast(Splash.this,"Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so this sends uid as it
                // stands then, after cekUrl has settled it.
                params.put("uid", uid);

                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(Splash.this);
        requestQueue.add(stringRequest);
    }

}
