/*
 * Reads or writes an NFC tag while this screen is in front. onResume turns on foreground dispatch
 * with a pending intent back to this activity. A tapped tag then arrives through onNewIntent, or
 * through getIntent when the tap started a new instance. bacaIntent sends it to tulis or baca,
 * depending on the mode taken from the Keystore. A successful write goes to Lain, and a read that
 * yields an id goes back to the origin screen with the id in the "idpel" extra. Failures show a
 * toast and keep waiting for the next tap.
 */
package id.my.viatech.spektra;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import id.my.viatech.spektra.record.ParsedNdefRecord;
import id.my.viatech.spektra.record.TextRecord;

import java.io.IOException;
import java.util.List;

/**
 * Waits for an NFC card or meter tag. "NFCCEK" names the screen that opened it: "Kartu"/"Tag"
 * (UbahNfc) writes the id stored in "NFCTULIS" as an NDEF text record; "CATAT", "METER", "BAYAR"
 * and "KOREKSI" read the tag, show its records and reopen their screen with the id read, which
 * that screen looks up as an NFC id.
 */
public class TagViewer extends AppCompatActivity {
    private Keystore store;
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    LinearLayout layList;
    TextView txJudul;
    String JenisNFC, IdTulis;

    @Override
    public void onBackPressed() {
        kembali();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_viewer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700, getTheme()));
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(getResources().getColor(R.color.teal_700));

        Toolbar toolbar = findViewById(R.id.tbartagviewer);
        setSupportActionBar(toolbar);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kembali();
            }
        });

        store = Keystore.getInstance(this);
        JenisNFC = store.getString("NFCCEK");
        IdTulis = store.getString("NFCTULIS");

        txJudul = findViewById(R.id.txtagjudul);
        layList = findViewById(R.id.laytaglist);
        if (menulis()) {
            toolbar.setTitle("Tulis NFC " + JenisNFC);
            txJudul.setText("Tempelkan " + JenisNFC + " NFC untuk menulis ID " + IdTulis);
        } else {
            toolbar.setTitle("Baca NFC");
            txJudul.setText("Tempelkan kartu atau tag NFC pelanggan");
        }

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter, or with NFC off, the screen still opens and only shows this toast.
        // With no adapter at all, onResume and onPause skip foreground dispatch.
        if (mAdapter == null || !mAdapter.isEnabled()) {
            store.ShowToast(TagViewer.this, "NFC tidak tersedia atau belum diaktifkan");
        }
        // Mutable so that the NFC service can add the tag to this intent.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, TagViewer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // When the screen is opened from a menu the intent holds no tag, and bacaIntent returns at
        // once.
        bacaIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null filters and null tech lists act as a wildcard, so every tag seen while resumed is
        // sent to this activity instead of to other apps.
        if (mAdapter != null) mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch may stay on only while the activity is resumed, so it is turned off
        // here.
        if (mAdapter != null) mAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bacaIntent(intent);
    }

    private boolean menulis() {
        return "Kartu".equals(JenisNFC) || "Tag".equals(JenisNFC);
    }

    private void bacaIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) return;
        // Ndef.get gives null for a tag that does not support NDEF, and both tulis and baca handle
        // that case.
        Ndef ndef = Ndef.get(tag);
        if (menulis()) tulis(ndef);
        else baca(ndef);
    }

    private void tulis(Ndef ndef) {
        // One text record with language code "id" and the id as its text, which a later baca takes
        // as the customer id.
        NdefMessage pesan = new NdefMessage(new NdefRecord[]{NdefRecord.createTextRecord("id", IdTulis)});
        try {
            // Throwing here reuses the catch's failure toast, so a non-NDEF tag is treated like a
            // failed write.
            if (ndef == null) throw new IOException("Bukan tag NDEF");
            ndef.connect();
            ndef.writeNdefMessage(pesan);
            ndef.close();
        } catch (IOException | FormatException e) {
            store.ShowToast(TagViewer.this, "Gagal menulis NFC, tempelkan lagi");
            return;
        }
        store.ShowToast(TagViewer.this, "ID " + IdTulis + " berhasil ditulis ke " + JenisNFC + " NFC");
        // On success the screen goes to Lain, not to UbahNfc, which kembali uses in write mode.
        finish();
        startActivity(new Intent(TagViewer.this, Lain.class));
    }

    private void baca(Ndef ndef) {
        NdefMessage pesan = null;
        try {
            if (ndef != null) {
                ndef.connect();
                // getNdefMessage returns null for an empty tag, which ends in the no-id toast
                // below.
                pesan = ndef.getNdefMessage();
                ndef.close();
            }
        } catch (IOException | FormatException e) {
            pesan = null;
        }
        String id = null;
        layList.removeAllViews();
        if (pesan != null) {
            List<ParsedNdefRecord> records = NdefMessageParser.parse(pesan);
            LayoutInflater inflater = LayoutInflater.from(this);
            for (int i = 0; i < records.size(); i++) {
                layList.addView(records.get(i).getView(this, inflater, layList, i));
                // Every record is shown, but only the first text record gives the id; later text
                // records are ignored.
                if (id == null && records.get(i) instanceof TextRecord) {
                    id = ((TextRecord) records.get(i)).getText();
                }
            }
        }
        // A tag without NDEF, an unreadable tag, a tag with no text record or one with empty text
        // all end here. The screen stays open and shows whatever records were read.
        if (id == null || id.isEmpty()) {
            store.ShowToast(TagViewer.this, "Tag NFC tidak berisi ID pelanggan");
            return;
        }
        finish();
        Intent intent = new Intent(TagViewer.this, layarAsal());
        intent.putExtra("idpel", id);
        startActivity(intent);
    }

    /** The screen that opened this one, from "NFCCEK". */
    private Class<?> layarAsal() {
        if ("CATAT".equals(JenisNFC)) return Pencatatan.class;
        if ("METER".equals(JenisNFC)) return MeterBaru.class;
        if ("BAYAR".equals(JenisNFC)) return Pembayaran.class;
        if ("KOREKSI".equals(JenisNFC)) return Koreksi.class;
        // Any other value, including the write modes "Kartu" and "Tag" or a missing key, leads to
        // UbahNfc.
        return UbahNfc.class;
    }

    private void kembali() {
        finish();
        // The origin screen is started anew, without the "idpel" extra.
        startActivity(new Intent(TagViewer.this, layarAsal()));
    }
}
