/*
 * Shows the main menu. It colours the status bar, shows the officer's name read from the shared
 * Keystore, and wires each menu card to its screen through buka. A card click finishes this menu
 * before starting the target, so the menu is no longer on the back stack and returning to it needs
 * a new start.
 */
package id.my.viatech.spektra;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

/**
 * Main menu shown after login. Each card finishes this screen and opens its feature, and the
 * logged-in name stored as "LoginNama" is shown on top.
 */
public class MainActivity extends AppCompatActivity {
    private Keystore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The getColor overload that takes a Theme needs API 23, and API 21 and 22 use the older
        // one. Below 21 the status bar colour is left as is, because setStatusBarColor does not
        // exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));
        }
        Toolbar toolbar = findViewById(R.id.tbarmain);
        setSupportActionBar(toolbar);

        store = Keystore.getInstance(this);
        TextView txNama = findViewById(R.id.txmainnama);
        txNama.setText(store.getString("LoginNama"));

        buka(R.id.cardPencatatan, Pencatatan.class);
        buka(R.id.cardMeterBaru, MeterBaru.class);
        buka(R.id.cardPembayaran, Pembayaran.class);
        buka(R.id.cardKoreksi, Koreksi.class);
        buka(R.id.cardProses, ProsesTagihan.class);
        buka(R.id.cardLain, Lain.class);
        buka(R.id.cardAnggota, Anggota.class);
    }

    private void buka(int idCard, final Class<?> tujuan) {
        CardView card = findViewById(idCard);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only marks this activity to close, so the start below still runs from
                // it.
                finish();
                Intent intent = new Intent(getApplicationContext(), tujuan);
                startActivity(intent);
            }
        });
    }
}
