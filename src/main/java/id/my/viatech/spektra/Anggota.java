/*
 * Activity screen whose only work on creation is to inflate the activity_anggota layout, with
 * nothing else set up.
 */
package id.my.viatech.spektra;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Anggota extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anggota);
    }
}
