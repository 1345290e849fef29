/*
 * Entry screen for the unrecorded-readings report. It displays the month stored under CariBulan,
 * or "Pilih Bulan" when that value is empty. Tapping the label writes CATAT under CariBulanPeriode
 * and hands over to CariBulan. The button moves on to BelumCatat only once a month exists. Both
 * back routes finish this activity and start Lain.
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

public class LapCatat extends AppCompatActivity {
    private Keystore store;
    Button btnLihat;
    String UrlServer,Url1,UidServer,TglLap;

    TextView txTgl;

    /**
     * Finishes this screen and starts Lain in place of the default back behaviour, matching the
     * toolbar navigation.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent=new Intent(LapCatat.this, Lain.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_catat);

        // The theme-aware getColor needs API 23. API 21 and 22 fall back to the one-argument call,
        // and older devices keep the default status bar.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700,getTheme()));
        }else if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }

        Toolbar toolbar = findViewById(R.id.tbarblmcatat);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Intent intent = new Intent(LapCatat.this, Lain.class);
                startActivity(intent);
            }
        });

        store = Keystore.getInstance(this);
        UrlServer=store.getString("UrlServer");
        UidServer=store.getString("imei");
        // Fetched once in onCreate. Picking a month finishes this screen, so the label updates
        // only when LapCatat is started again.
        TglLap=store.getString("CariBulan");

        txTgl=findViewById(R.id.txlapcatatperiode);
        btnLihat=findViewById(R.id.btnlapcatat);

        if(TglLap.equals("")){
            txTgl.setText("Pilih Bulan");
        }else{
            txTgl.setText(TglLap);
        }

        txTgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this screen as the one that opened the month picker. The other two report
                // screens store their own tag under the same key.
                store.saveString("CariBulanPeriode","CATAT");
                finish();
                Intent intent=new Intent(LapCatat.this, CariBulan.class);
                startActivity(intent);
            }
        });

        btnLihat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty month blocks navigation and shows a toast instead.
                if(TglLap.equals("")) {
                    store.ShowToast(LapCatat.this, "Tanggal tidak ditemukan");
                }else{
                    finish();
                    Intent intent=new Intent(LapCatat.this, BelumCatat.class);
                    startActivity(intent);
                }
            }
        });
    }
}
