/*
 * Lets the user look up a customer by id on the server and, once the lookup succeeds, hand that id
 * to TagViewer. The server base URL and device id come from Keystore, where Splash saved them, and
 * the NFC kind comes from "NFCID". The screen starts with the search panel visible; a successful
 * lookup hides it and shows the result panel. The write button passes the data on through
 * Keystore. Back and the toolbar arrow both finish and reopen Lain.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class UbahNfc extends AppCompatActivity {
    String UidServer,UrlServer,Url1,JenisNFC;
    LinearLayout layCari,layHasil;
    EditText edId;
    TextView txId,txNama,txAlamat;
    private Keystore store;
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(UbahNfc.this, Lain.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubah_nfc);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.teal_700, this.getTheme()));
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(getResources().
                    getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarubahnfc);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent i = new Intent(UbahNfc.this, Lain.class);
                startActivity(i);
            }
        });

        store = Keystore.getInstance(UbahNfc.this);
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");
        JenisNFC = store.getString("NFCID");
        // The saved base must end with a slash for this join; for example ".../api/" gives
        // ".../api/cekid.php".
        Url1 = UrlServer + "cekid.php";

        // Only the exact values "Kartu" and "Tag" pick a specific title; any other value gets the
        // generic one.
        if(JenisNFC.equals("Kartu")) toolbar.setTitle("Ubah NFC Kartu Pelanggan");
        else if(JenisNFC.equals("Tag")) toolbar.setTitle("Ubah NFC Tag Meter");
        else toolbar.setTitle("Ubah NFC");

        layCari = findViewById(R.id.laynfccari);
        layHasil = findViewById(R.id.laynfchasil);
        // Initial state: search panel shown, result panel hidden. Only a successful lookup swaps
        // them.
        layCari.setVisibility(View.VISIBLE);
        layHasil.setVisibility(View.GONE);

        edId = findViewById(R.id.ednfcidpel);
        txId = findViewById(R.id.txnfcid);
        txNama = findViewById(R.id.txnfcnama);
        txAlamat = findViewById(R.id.txnfcalamat);

        Button btCari = findViewById(R.id.btnnfccari);
        btCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Id = edId.getText().toString();
                // The wait dialog shown here is hidden as the first step of both the success and
                // error listeners in cekID.
                store.Showdialog(UbahNfc.this,"Mohon ditunggu");
                cekID(UidServer,Id);
            }
        });

        Button btTulis = findViewById(R.id.btnnfctulis);
        btTulis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id comes from the result text, which holds the server's idpel, not from the
                // search field.
                String Id = txId.getText().toString();
                // The NFC kind and the id are handed over through Keystore under "NFCCEK" and
                // "NFCTULIS" before TagViewer opens.
                store.saveString("NFCCEK" , JenisNFC);
                store.saveString("NFCTULIS" , Id);
                finish();
                Intent intent = new Intent(UbahNfc.this , TagViewer.class);
                startActivity(intent);
            }
        });


    }
    /**
     * POSTs the device id and the typed customer id to cekid.php. "999" switches to maintenance
     * with the server message. "00" fills id, name and address from data and swaps the panels. Any
     * other errcode shows the server's pesan as a toast. Network failures, null replies and
     * malformed replies show the network toast, and the search panel stays in place.
     */
    private void cekID(String uhp,String id){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        store.Hidedialog(UbahNfc.this);
                        try {
                            if (response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                String errcode = jsonObject.getString("errcode");
                                String pesan = jsonObject.getString("pesan");

                                if(errcode.equals("999")){
                                    store.saveString("PesanMaintenance" , jsonObject.getString("pesan"));
                                    finish();
                                    Intent intent = new Intent(UbahNfc.this , MaintenanceActivity.class);
                                    startActivity(intent);
                                }
                                else if(errcode.equals("00")){
                                    JSONObject jobj  = jsonObject.getJSONObject("data");
                                    txId.setText(jobj.getString("idpel"));
                                    txNama.setText(jobj.getString("nama"));
                                    txAlamat.setText(jobj.getString("alamat"));
                                    layCari.setVisibility(View.GONE);
                                    layHasil.setVisibility(View.VISIBLE);
                                }else{
                                    store.ShowToast(UbahNfc.this,pesan);
                                }
                            }else {
                                store.ShowToast(UbahNfc.this,"Please check your network connection");
                            }

                        } catch (JSONException ex) {
                            store.ShowToast(UbahNfc.this,"Please check your network connection");
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        store.Hidedialog(UbahNfc.this);
                        store.ShowToast(UbahNfc.this,"Please check your network connection");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uhp);
                params.put("idpel", id);
                return params;
            }
        };
        RequestQueue requestQueue = store.getQueue(UbahNfc.this);
        requestQueue.add(stringRequest);
    }
}
