/*
 * Exercises the NFC paths: UbahNfc writes a looked-up id to a tag through TagViewer, and each
 * lookup flow's scan button opens TagViewer, whose read id is used as if typed. Tags are built by
 * kartu and handed over by tempel through the intent that foreground dispatch would deliver, and
 * the tests rely on a tag rebuilt with the same number still holding what was written to it. The
 * last test feeds NdefMessageParser hand-built records and checks the line each parsed record's
 * view shows. NFC is switched on before every test, and one test switches it off to check the
 * refusal.
 */
package id.my.viatech.spektra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.my.viatech.spektra.record.ParsedNdefRecord;
import id.my.viatech.spektra.record.TextRecord;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import nfc.TagNfc;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Writing a customer's id on an NFC card or meter tag (Lain -> UbahNfc -> TagViewer) and
 * scanning one in each lookup flow, against stubs/backend/data.txt, with the tag stand-in
 * stubs/nfc/TagNfc; then the NDEF parsing rules.
 */
@Config(shadows = {TagNfc.ShadowTeknologi.class, TagNfc.ShadowNdef.class})
public class NfcTest extends AppTestBase {

    @Before
    public void nfcAktif() {
        // Both the NFC feature and an enabled adapter are set; tagTanpaIdAtauTanpaNfcDiberitahukan
        // later switches each off to reach the refusal toast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    private static Tag kartu(int no) {
        // The tag id bytes differ only by no, so each number is a separate tag, with NDEF as its
        // one technology and an empty extras bundle for it.
        return Tag.createMockTag(new byte[] {4, (byte) no}, new int[] {TagTechnology.NDEF}, new Bundle[] {new Bundle()}, 0L);
    }

    /** Presents the tag as the foreground dispatch TagViewer asked for delivers it. */
    private static void tempel(TagViewer viewer, Tag tag) {
        // TagViewer's foreground dispatch leaves a PendingIntent with the adapter, so this works
        // only after TagViewer has enabled dispatch; the intent saved in it is copied with the tag
        // added.
        Intent dispatch = shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(viewer)).getIntent()).getSavedIntent();
        // onNewIntent is called directly, as the system does for an activity already in the
        // foreground.
        viewer.onNewIntent(new Intent(dispatch).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private static String teks(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The records TagViewer shows, one line each, joined with "|". */
    private static String daftar(LinearLayout list) {
        StringBuilder sb = new StringBuilder();
        // Each child is taken to be a TextView with one record's text.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(i == 0 ? "" : "|").append(((TextView) list.getChildAt(i)).getText());
        return sb.toString();
    }

    private static byte[] gabung(byte[]... bagian) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : bagian) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    @Test
    public void ubahNfcMenulisIdLaluKartuDibacaSaatCatat() throws Exception {
        UbahNfc ubah = klik(klik(masuk(), R.id.cardLain, Lain.class), R.id.cardNFCCard, UbahNfc.class);
        ((EditText) ubah.findViewById(R.id.ednfcidpel)).setText("9999");
        ubah.findViewById(R.id.btnnfccari).performClick();
        assertEquals("ID Pelanggan 9999 tidak ditemukan", tungguToast());
        ((EditText) ubah.findViewById(R.id.ednfcidpel)).setText("1001");
        ubah.findViewById(R.id.btnnfccari).performClick();
        // The result block becomes visible only once the lookup reply has filled it.
        tunggu(() -> ubah.findViewById(R.id.laynfchasil).getVisibility() == View.VISIBLE);
        assertEquals("Ahmad Fauzi|Jl. Mawar No. 1", teks(ubah, R.id.txnfcnama) + "|" + teks(ubah, R.id.txnfcalamat));
        // Writing to card 1 finishes in TagViewer, which reports success and returns to Lain.
        tempel(klik(ubah, R.id.btnnfctulis, TagViewer.class), kartu(1));
        assertEquals("ID 1001 berhasil ditulis ke Kartu NFC", toast());
        layar(Lain.class).onBackPressed();
        // The card just written, scanned in the reading flow, opens the reading form for 1001.
        TagViewer viewer = klik(klik(layar(MainActivity.class), R.id.cardPencatatan, Pencatatan.class), R.id.btncatatnfc, TagViewer.class);
        tempel(viewer, kartu(1));
        // The card holds only the id record written above, so the list has one line.
        assertEquals("1001", daftar(viewer.findViewById(R.id.laytaglist)));
        layar(Pencatatan.class);
        assertEquals("Ahmad Fauzi", teks(layar(CatatMeter.class), R.id.txcatatnama));

        putus();
        buka(UbahNfc.class).findViewById(R.id.btnnfccari).performClick();
        tanpaJaringan();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pindaiDiSetiapAlurSepertiIdDiketik() throws Exception {
        // Card 2 has a URI record before the text record, so the id must be found past a record
        // that is not text.
        Ndef.get(kartu(2)).writeNdefMessage(new NdefMessage(NdefRecord.createUri("https://pdam.example/"), NdefRecord.createTextRecord("id", "1002")));
        // Each row lists the menu card, the lookup screen, its scan button, the screen a found id
        // opens, and the name field checked there.
        Object[][] alur = {
                {R.id.cardPencatatan, Pencatatan.class, R.id.btncatatnfc, CatatMeter.class, R.id.txcatatnama},
                {R.id.cardMeterBaru, MeterBaru.class, R.id.btngantinfc, GantiMeter.class, R.id.txgantinama},
                {R.id.cardPembayaran, Pembayaran.class, R.id.btnbayarnfc, BayarTagihan.class, R.id.txbayarnama},
                {R.id.cardKoreksi, Koreksi.class, R.id.btnkoreksinfc, KoreksiTagihan.class, R.id.txkoreksinama}};
        masuk();
        for (Object[] a : alur) {
            // Every pass starts again from the main menu, so the flows do not depend on each
            // other.
            TagViewer viewer = klik(klik(buka(MainActivity.class), (int) a[0], (Class<Activity>) a[1]), (int) a[2], TagViewer.class);
            tempel(viewer, kartu(2));
            // Both records are listed in order, and only the text record's 1002 is used as the id.
            assertEquals("https://pdam.example/|1002", daftar(viewer.findViewById(R.id.laytaglist)));
            layar((Class<Activity>) a[1]);
            Activity berikut = layar((Class<Activity>) a[3]);
            tunggu(() -> teks(berikut, (int) a[4]).equals("Siti Aminah"));
        }
    }

    @Test
    public void tagTanpaIdAtauTanpaNfcDiberitahukan() throws Exception {
        Ndef.get(kartu(3)).writeNdefMessage(new NdefMessage(NdefRecord.createUri("https://pdam.example/")));
        TagViewer viewer = klik(klik(masuk(), R.id.cardPembayaran, Pembayaran.class), R.id.btnbayarnfc, TagViewer.class);
        for (Tag tag : new Tag[] {kartu(3), kartu(4)}) {   // a URI only, then a blank tag
            ShadowToast.reset();
            tempel(viewer, tag);
            // Neither tag has a text record, so each is refused with the same toast.
            assertEquals("Tag NFC tidak berisi ID pelanggan", toast());
        }
        // No screen was started by either refused tag.
        assertNull(shadowOf(app).peekNextStartedActivity());
        viewer.onBackPressed();
        Pembayaran bayar = layar(Pembayaran.class);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        // With the adapter switched off, TagViewer shows the refusal instead of waiting for a tag.
        klik(bayar, R.id.btnbayarnfc, TagViewer.class).onBackPressed();
        assertEquals("NFC tidak tersedia atau belum diaktifkan", toast());
        ShadowToast.reset();
        // Without NFC hardware the same message is shown.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        klik(layar(Pembayaran.class), R.id.btnbayarnfc, TagViewer.class);
        assertEquals("NFC tidak tersedia atau belum diaktifkan", toast());
    }

    @Test
    public void aturanRekamanNdef() {
        // A text record with a status byte, then the five bytes of "en-US", then text written with
        // Java's UTF-16 encoder, which starts with a byte order mark.
        NdefRecord teks16 = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0],
                gabung(new byte[] {(byte) 0x85}, "en-US".getBytes(StandardCharsets.US_ASCII), "Meteran Ä".getBytes(StandardCharsets.UTF_16)));
        // URI payloads start with a prefix code, and the expected line shows code 5 read as
        // "tel:".
        NdefRecord tel = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], gabung(new byte[] {5}, "+62812".getBytes()));
        // The expected line keeps "x:y" unchanged after prefix code 0x30.
        NdefRecord cadangan = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], gabung(new byte[] {0x30}, "x:y".getBytes()));
        // An absolute URI record carries the URI in its type field and has an empty payload.
        NdefRecord absolut = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "urn:pdam:1002".getBytes(), new byte[0], new byte[0]);
        // The smart poster's payload is a whole NDEF message, and its records show in one entry,
        // one per line.
        NdefRecord poster = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
                new NdefMessage(NdefRecord.createTextRecord("id", "PDAM Desa"), NdefRecord.createUri("https://www.pdam.example/")).toByteArray());
        List<ParsedNdefRecord> r = NdefMessageParser.getRecords(new NdefRecord[] {NdefRecord.createTextRecord("id", "1001 Ä"), teks16,
                NdefRecord.createUri("http://www.pdam.example/a"), tel, cadangan, absolut, poster, NdefRecord.createMime("text/plain", "ID 1003".getBytes())});
        LinearLayout list = new LinearLayout(app);
        // Each parsed record builds its own view and is passed its index.
        for (int i = 0; i < r.size(); i++) list.addView(r.get(i).getView(null, LayoutInflater.from(app), list, i));
        assertEquals("1001 Ä|Meteran Ä|http://www.pdam.example/a|tel:+62812|x:y|urn:pdam:1002|PDAM Desa\nhttps://www.pdam.example/|ID 1003",
                daftar(list));
        // Text records keep their language codes: "id" from createTextRecord and "en-US" from the
        // status byte's length.
        assertEquals("id|en-US", ((TextRecord) r.get(0)).getLanguageCode() + "|" + ((TextRecord) r.get(1)).getLanguageCode());
    }
}
