/*
 * Entry screen for the arrears report. Its label shows the CariBulan value, or "Pilih Bulan" if
 * that value is empty. A tap on the label stores TUNGGAKAN under CariBulanPeriode, finishes this
 * activity and launches CariBulan. The button continues to DataTunggakan only when a month is
 * present. The back key and the toolbar icon both return to a new Lain.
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

public class LapTunggakan extends AppCompatActivity {
    private Keystore store;
    Button btnLihat;
    String UrlServer,Url1,UidServer,TglLap;

    TextView txTgl;

    /**
     * Overrides back so this screen closes and Lain is started again, as the toolbar icon does.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent=new Intent(LapTunggakan.this, Lain.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_tunggakan);

        // getColor with a theme is available from API 23. API 21 and 22 use the single-argument
        // version, and below API 21 no colour is set.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700,getTheme()));
        }else if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbartunggak);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LapTunggakan.this, Lain.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer=store.getString("UrlServer");
        UidServer=store.getString("imei");
        // Taken once at creation. Because choosing a month finishes this activity, a fresh value
        // appears only after the screen is recreated.
        TglLap=store.getString("CariBulan");

        txTgl=findViewById(R.id.txlaptunggaktgl);
        btnLihat=findViewById(R.id.btnlaptunggak);

        if(TglLap.equals("")){
            txTgl.setText("Pilih Bulan");
        }else{
            txTgl.setText(TglLap);
        }

        txTgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags the picker request as coming from the arrears screen, using the same key
                // that BULANAN and CATAT use.
                store.saveString("CariBulanPeriode","TUNGGAKAN");
                finish();
                Intent intent=new Intent(LapTunggakan.this, CariBulan.class);
                startActivity(intent);
            }
        });

        btnLihat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a stored month a toast is shown and the user remains here.
                if(TglLap.equals("")) {
                    store.ShowToast(LapTunggakan.this, "Tanggal tidak ditemukan");
                }else{
                    finish();
                    Intent intent=new Intent(LapTunggakan.this, DataTunggakan.class);
                    startActivity(intent);
                }
            }
        });
    }

}
