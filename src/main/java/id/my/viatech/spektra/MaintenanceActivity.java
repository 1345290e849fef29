/*
 * Displays the maintenance message that Login saves under PesanMaintenance when the server answers
 * with errcode 999.
 */
package id.my.viatech.spektra;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        TextView txPesan = findViewById(R.id.txpesan);
        txPesan.setText(Keystore.getInstance(this).getString("PesanMaintenance"));
    }
}
