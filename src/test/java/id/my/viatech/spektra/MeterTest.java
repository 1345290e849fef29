/*
 * Runs the meter and billing screens end to end under Robolectric, comparing screen text and
 * toasts with numbers derived from the seeded tariff. Each flow enters a customer id (cari), fills
 * fields (isi, isiGanti) and presses a button. The result is then read with tekan, which waits for
 * a reply's toast, or with lokal, which takes the toast shown at once and checks that no screen
 * started. teks joins several TextViews into one '|' string, and daftar lays out the Koreksi list
 * so that its rows exist as children.
 */
package id.my.viatech.spektra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import java.time.YearMonth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Meter reading, meter replacement, bill generation and corrections, each from the main
 * menu against the back end's replacement seeded from stubs/backend/data.txt (tariff: 2500 a m3
 * plus 5000 a month).
 */
public class MeterTest extends AppTestBase {

    @Test
    public void catatMeter() throws Exception {
        CatatMeter catat = cari(klik(masuk(), R.id.cardPencatatan, Pencatatan.class), R.id.txtidpel, "1001", R.id.btncatatcari,
                CatatMeter.class);
        // The form shows last month's reading 140, labels both months as yyyy-MM and leaves the
        // new reading field empty, which gives the trailing '|'.
        assertEquals("1001|Ahmad Fauzi|Jl. Mawar No. 1|140|Meter Bulan Lalu (" + YearMonth.now().minusMonths(1) + ")|Meter Saat Ini ("
                + YearMonth.now() + ")|", teks(catat, R.id.txcatatid, R.id.txcatatnama, R.id.txcatatalamat, R.id.txcatatlalu,
                R.id.txcatatbulanlalu, R.id.txcatatbulan, R.id.edcatatmeter));
        isi(catat, R.id.edcatatmeter, "152");
        String pesan = tekan(catat, R.id.btncatatsimpan);
        // Usage is the new reading minus the last one, 152 - 140 = 12 m3; the middle line of the
        // message is not checked.
        assertTrue(pesan, pesan.startsWith("Catat meter berhasil disimpan\n1001 - Ahmad Fauzi\n")
                && pesan.endsWith("\nMeter 140 - 152, pemakaian 12 m3"));
        // After the save, every customer key the form kept in the store is emptied.
        for (String k : new String[] {"IDPEL", "NAMA", "ALAMAT", "METER", "BULAN", "LALU", "SEKARANG"}) {
            assertEquals("", store.getString(k));
        }
        // Searching 1001 again shows the saved 152 filled in, while the previous reading stays
        // 140.
        catat = cari(layar(Pencatatan.class), R.id.txtidpel, "1001", R.id.btncatatcari, CatatMeter.class);
        assertEquals("140|152", teks(catat, R.id.txcatatlalu, R.id.edcatatmeter));
    }

    @Test
    public void gantiMeter() throws Exception {
        GantiMeter ganti = cari(klik(masuk(), R.id.cardMeterBaru, MeterBaru.class), R.id.txgantiidpel, "1004", R.id.btnganticari,
                GantiMeter.class);
        // Customer 1004's last reading is 322, the floor for the old meter's final reading.
        assertEquals("1004|Dewi Lestari|322", teks(ganti, R.id.txgantiid, R.id.txgantinama, R.id.txgantilalu));
        isiGanti(ganti, "330", "10", "17");
        String pesan = tekan(ganti, R.id.btngantisimpan);
        // The old meter used 330 - 322 = 8 m3 and the new meter 17 - 10 = 7 m3.
        assertTrue(pesan, pesan.startsWith("Ganti meter berhasil disimpan\n1004 - Dewi Lestari\n")
                && pesan.endsWith("\nMeter lama 322 - 330 (8 m3)\nMeter baru 10 - 17 (7 m3)"));
        assertEquals("", store.getString("IDPEL"));
        layar(MeterBaru.class);
    }

    @Test
    public void prosesTagihan() throws Exception {
        ProsesTagihan proses = klik(masuk(), R.id.cardProses, ProsesTagihan.class);
        // The heading is filled only after the reply, so the test waits until it shows the five
        // pending customers.
        tunggu(() -> teks(proses, R.id.txprosesjudul).equals("5 SR belum terbentuk tagihan"));
        assertEquals("5 tagihan berhasil dibentuk", tekan(proses, R.id.btnprosessimpan));
        // Once the bills are formed none are pending, and another press is refused locally without
        // a request.
        assertEquals("0 SR belum terbentuk tagihan", teks(proses, R.id.txprosesjudul));
        assertEquals("Tagihan telah terbentuk, tidak ada data SR Pending", lokal(proses, R.id.btnprosessimpan));
        // 1006 read 0 -> 14 last month: 14 x 2500 + 5000.
        proses.onBackPressed();
        ListView list = daftar(klik(layar(MainActivity.class), R.id.cardKoreksi, Koreksi.class), "1006");
        assertEquals("0|14|Rp. 40.000", teks(list.getChildAt(0), R.id.txkorawal, R.id.txkorakhir, R.id.txkortagihan));
    }

    @Test
    public void koreksi() throws Exception {
        ListView list = daftar(klik(masuk(), R.id.cardKoreksi, Koreksi.class), "1002");
        // The header holds the id and name, and the list has two unpaid bills for 1002.
        assertEquals("1002|Siti Aminah|2", teks(list.getRootView(), R.id.txkoreksiid, R.id.txkoreksinama) + "|" + list.getChildCount());
        String periode = teks(list.getChildAt(1), R.id.txkorperiode);
        list.getChildAt(1).findViewById(R.id.cardKoreksiTag).performClick();
        ProsesKoreksi koreksi = layar(ProsesKoreksi.class);
        tunggu(() -> !teks(koreksi, R.id.txkortagid).isEmpty());
        // The bill's readings are 218 to 230, which gives 12 m3 x 2500 + 5000 = 35.000.
        assertEquals("1002|" + periode + "|218|230|Rp. 35.000", teks(koreksi, R.id.txkortagid, R.id.txkortagperiode, R.id.txkortaglalu,
                R.id.txkortagini, R.id.txkortagtagihan));
        isi(koreksi, R.id.edkortaglalu, "218");
        isi(koreksi, R.id.edkortagini, "226");
        // The correction to 218 -> 226 gives 8 m3 x 2500 + 5000 = 25.000.
        assertEquals("Koreksi tagihan " + periode + " berhasil, tagihan menjadi Rp. 25.000", tekan(koreksi, R.id.btnkortagsimpan));
        list = daftar(klik(layar(MainActivity.class), R.id.cardKoreksi, Koreksi.class), "1002");
        assertEquals("218|226|Rp. 25.000", teks(list.getChildAt(1), R.id.txkorawal, R.id.txkorakhir, R.id.txkortagihan));
        // The first row is opened by item click instead of its card; its 200 -> 218 gives 18 x
        // 2500 + 5000 = 50.000.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProsesKoreksi lain = layar(ProsesKoreksi.class);
        tunggu(() -> !teks(lain, R.id.txkortagid).isEmpty());
        assertEquals("200|218|Rp. 50.000", teks(lain, R.id.txkortaglalu, R.id.txkortagini, R.id.txkortagtagihan));
        // every lookup went through the app's one request queue and its four network threads
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }

    /** Unknown ids get the server's message; the local checks refuse at once, sending nothing. */
    @Test
    public void ditolak() throws Exception {
        Pencatatan pencatatan = klik(masuk(), R.id.cardPencatatan, Pencatatan.class);
        isi(pencatatan, R.id.txtidpel, "9999");
        // An unknown id is refused by the server, and its message comes back as the toast.
        assertEquals("ID Pelanggan 9999 tidak ditemukan", tekan(pencatatan, R.id.btncatatcari));
        CatatMeter catat = cari(pencatatan, R.id.txtidpel, "1001", R.id.btncatatcari, CatatMeter.class);
        isi(catat, R.id.edcatatmeter, "139");
        // 139 is below last month's reading of 140.
        assertEquals("Data meter tidak boleh kurang pencatatan bulan sebelumnya", lokal(catat, R.id.btncatatsimpan));
        // 3000000000 is above Integer.MAX_VALUE (2147483647).
        isi(catat, R.id.edcatatmeter, "3000000000");
        assertEquals("Data meter tidak valid", lokal(catat, R.id.btncatatsimpan));
        catat.onBackPressed();
        layar(Pencatatan.class).onBackPressed();
        GantiMeter ganti = cari(klik(layar(MainActivity.class), R.id.cardMeterBaru, MeterBaru.class), R.id.txgantiidpel, "1004",
                R.id.btnganticari, GantiMeter.class);
        isiGanti(ganti, "321", "10", "17");
        // 321 is below 1004's last reading of 322.
        assertEquals("Data meter sebelum ganti tidak boleh kurang pencatatan bulan sebelumnya", lokal(ganti, R.id.btngantisimpan));
        isiGanti(ganti, "330", "10", "9");
        // The new meter's reading 9 is below its starting value 10.
        assertEquals("Data meter saat ini tidak boleh kurang data awal", lokal(ganti, R.id.btngantisimpan));
        isiGanti(ganti, "3000000000", "10", "17");
        assertEquals("Data meter tidak valid", lokal(ganti, R.id.btngantisimpan));
        ganti.onBackPressed();
        layar(MeterBaru.class).onBackPressed();
        Koreksi koreksi = klik(layar(MainActivity.class), R.id.cardKoreksi, Koreksi.class);
        isi(koreksi, R.id.txtkoridpel, "1001");
        // Customer 1001 has no unpaid bill, so the search is refused.
        assertEquals("Tidak ada tagihan belum lunas untuk dikoreksi pada ID 1001", tekan(koreksi, R.id.btnkoreksicari));
        ListView list = daftar(koreksi, "1004");
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProsesKoreksi proses = layar(ProsesKoreksi.class);
        isi(proses, R.id.edkortaglalu, "310");
        isi(proses, R.id.edkortagini, "309");
        // The final reading 309 is below the starting reading 310.
        assertEquals("Meter akhir harus >= meter awal", lokal(proses, R.id.btnkortagsimpan));
        isi(proses, R.id.edkortagini, "3000000000");
        assertEquals("Data meter tidak valid", lokal(proses, R.id.btnkortagsimpan));
    }

    /** With the back end down, each screen's request ends in the network toast with no wait dialog left. */
    @Test
    public void tanpaJaringanDialogTunggunyaDitutup() throws Exception {
        ProsesTagihan proses = klik(masuk(), R.id.cardProses, ProsesTagihan.class);
        tunggu(() -> teks(proses, R.id.txprosesjudul).equals("5 SR belum terbentuk tagihan"));
        putus();
        proses.findViewById(R.id.btnprosessimpan).performClick();
        tanpaJaringan();
        buka(ProsesTagihan.class);
        tanpaJaringan();
        buka(Pencatatan.class).findViewById(R.id.btncatatcari).performClick();
        tanpaJaringan();
        buka(MeterBaru.class).findViewById(R.id.btnganticari).performClick();
        tanpaJaringan();
        // The store gets a previous reading and a month, so that 152 passes the local check and
        // the save goes out to the network.
        store.saveString("METER", "140");
        store.saveString("BULAN", YearMonth.now().toString());
        CatatMeter catat = buka(CatatMeter.class);
        isi(catat, R.id.edcatatmeter, "152");
        catat.findViewById(R.id.btncatatsimpan).performClick();
        tanpaJaringan();
        ProsesKoreksi koreksi = buka(ProsesKoreksi.class);
        tanpaJaringan();
        koreksi.findViewById(R.id.btnkortagsimpan).performClick();
        tanpaJaringan();
    }

    private static String teks(Activity a, int... ids) {
        // Searching from the decor view finds ids anywhere in the window.
        return teks(a.getWindow().getDecorView(), ids);
    }

    private static String teks(View v, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Texts are joined with '|', so an empty last field leaves a trailing '|'.
        for (int id : ids) sb.append(sb.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    private static void isi(Activity a, int id, String nilai) {
        ((EditText) a.findViewById(id)).setText(nilai);
    }

    private static void isiGanti(GantiMeter ganti, String sebelum, String awal, String sekarang) {
        isi(ganti, R.id.edgantisebelum, sebelum);
        isi(ganti, R.id.edgantiawal, awal);
        isi(ganti, R.id.edgantiskrg, sekarang);
    }

    /** Types an id on a lookup screen and searches; returns the screen it leads to. */
    private <T extends Activity> T cari(Activity a, int kolom, String idpel, int tombol, Class<T> tujuan) throws InterruptedException {
        isi(a, kolom, idpel);
        return klik(a, tombol, tujuan);
    }

    /** Clicks and returns the toast that follows (a server reply's, when one is awaited). */
    private String tekan(Activity a, int id) throws InterruptedException {
        // The reset comes first so that an earlier toast cannot be returned.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return tungguToast();
    }

    /** Clicks and returns the toast shown at once, before any reply could arrive; no screen follows. */
    private String lokal(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // No next started activity shows that the click stayed on the same screen.
        assertNull(shadowOf(app).peekNextStartedActivity());
        return toast();
    }

    /** Koreksi -> the id -> KoreksiTagihan's list once getkoreksi.php has filled it, laid out tall enough for every row. */
    private ListView daftar(Koreksi koreksi, String idpel) throws InterruptedException {
        ListView list = cari(koreksi, R.id.txtkoridpel, idpel, R.id.btnkoreksicari, KoreksiTagihan.class).findViewById(R.id.listkoreksi);
        // The list gets its adapter only after the reply fills it.
        tunggu(() -> list.getAdapter() != null);
        // A ListView creates child views only during layout; a 480 by 4000 pixel size leaves room
        // for every row, so getChildAt(i) returns row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }
}
