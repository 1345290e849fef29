/*
 * Asks for a customer id whose bill should be printed again and hands it to CetakUlangTagihan
 * through Keystore under "CetakUlangID". Back and the toolbar arrow both finish this screen and
 * start Lain.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class CetakUlang extends AppCompatActivity {
    EditText txId;
    Button btnCek;
    String UrlServer, Url1, UidServer, TglLap;
    private Keystore store;
    @Override
    public void onBackPressed() {
        // Finishing first replaces this screen with Lain rather than keeping it underneath.
        finish();
        Intent intent = new Intent(this, Lain.class);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_ulang);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)         //StatusBar
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, this.getTheme()));
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbarcetak);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                Intent intent = new Intent(CetakUlang.this, Lain.class);
                startActivity(intent);
            }
        });
        store = Keystore.getInstance(this);                         //Keystore
        UrlServer = store.getString("UrlServer");
        UidServer = store.getString("imei");                        //Device id
        txId = findViewById(R.id.cetakid);
        btnCek = findViewById(R.id.btncetak);
        btnCek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is not trimmed, so only an exactly empty field is refused; a field of
                // spaces passes.
                String idpel = txId.getText().toString();
                if (idpel.equals("")) {
                    store.ShowToast(CetakUlang.this, "Id Pelanggan tidak boleh kosong");
                } else {
                    // The id is saved before the switch because CetakUlangTagihan is started with
                    // a bare intent that carries no extras.
                    store.saveString("CetakUlangID", idpel);
                    finish();
                    Intent intent = new Intent(CetakUlang.this, CetakUlangTagihan.class);
                    startActivity(intent);
                }
            }
        });
    }
}
