/*
 * Drives the Lain menu and its report screens under Robolectric, checking labels, totals and list
 * rows against the seeded back end data. Helpers turn views into strings: teks reads one TextView,
 * baris joins every adapter row, and label, bulan and namaBulan build the date text the screens
 * should show. The month reports share one path in laporan: open the report, pick a month on
 * CariBulan by list position, return with the label set, then press Lihat to reach the data
 * screen. The store keys CariBulan, NFCID and TglLapBayar carry choices between screens, so tests
 * set or read them around navigation.
 */
package id.my.viatech.spektra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The Lain menu, WhatsApp notices, the month picker and the four reports. */
public class LaporanTest extends AppTestBase {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from 1 for Sunday to 7
     * for Saturday.
     */
    private static final String[] HARI = {"Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jum'at", "Sabtu"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so the first month is BLN[0].
     */
    private static final String[] BLN = {"Jan", "Peb", "Mar", "Apr", "Mei", "Jun", "Jul", "Ags", "Sep", "Okt", "Nov", "Des"};

    private Lain lain() throws Exception {
        // Opens Lain from the main menu that masuk returns, so each test starts from that menu.
        return klik(masuk(), R.id.cardLain, Lain.class);
    }

    private static String teks(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void panah(Activity a, int idToolbar) {
        Toolbar t = a.findViewById(idToolbar);
        // A Toolbar's navigation arrow is an ImageButton among its children, so clicking every
        // such child works like tapping the arrow.
        for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
    }

    /** A list's rows as "text|text|..." of the row views' given text ids. */
    private String baris(ListView list, int... ids) {
        ListAdapter a = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // A list with no adapter gives an empty string instead of failing, so an empty report
        // reads as "".
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // A null convert view makes the adapter build a fresh row, so rows are read without
            // the list being laid out.
            View v = a.getView(i, null, list);
            // Fields in a row are split by '|' and each row ends with ';', so two rows of two ids
            // give "a|b;c|d;".
            for (int id : ids) sb.append(((TextView) v.findViewById(id)).getText()).append(id == ids[ids.length - 1] ? ";" : "|");
        }
        return sb.toString();
    }

    private static String label(Calendar c) {
        // Rebuilds the date line that LapBayar shows: a day name, the day padded to two digits,
        // the short month and the year, so a Sunday the 5th of the first month starts "Minggu, 05
        // Jan ".
        return HARI[c.get(Calendar.DAY_OF_WEEK) - 1] + ", " + String.format("%02d", c.get(Calendar.DATE)) + " "
                + BLN[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    private static String bulan(int geser) {
        // YearMonth prints as yyyy-MM; a geser of -1 in the first month of a year rolls back to
        // the last month of the year before.
        return YearMonth.now().plusMonths(geser).toString();
    }

    private static String namaBulan(int geser) {
        // Full Indonesian month name and year, the form that report rows and the CariBulan list
        // use for a period.
        return YearMonth.now().plusMonths(geser).format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("id")));
    }

    /** From Lain, opens a month report, picks the month geser months from now on CariBulan and asks Lihat. */
    private <T extends Activity> T laporan(int kartu, Class<? extends Activity> lap, int idLabel, int idLihat,
                                           Class<T> data, int geser) throws Exception {
        Activity l = klik(lain(), kartu, lap);
        CariBulan cari = klik(l, idLabel, CariBulan.class);
        ListView list = cari.findViewById(R.id.listcaribulan);
        // CariBulan fills its list only after a reply, so the click must wait for an adapter.
        tunggu(() -> list.getAdapter() != null);
        // Rows run from the current month backwards, so position -geser is the month geser months
        // back; a geser of -2 clicks row 2.
        list.performItemClick(null, -geser, 0);
        // Picking a row closes CariBulan and returns to the report, whose label then shows that
        // month as yyyy-MM.
        l = layar(lap);
        assertEquals(bulan(geser), teks(l, idLabel));
        return klik(l, idLihat, data);
    }

    @Test
    public void kartuLainMembukaLayarnyaDenganFlagDanKembaliKeMenu() throws Exception {
        Lain lain = lain();
        int[] kartu = {R.id.cardNFCCard, R.id.cardNFCTag, R.id.cardCetak, R.id.cardLapBayar, R.id.cardBulanan, R.id.cardLapTunggak, R.id.cardLapCatat};
        // kartu and tujuan are parallel arrays: card i opens screen i, and the first two both open
        // UbahNfc, one for cards and one for tags.
        Class<?>[] tujuan = {UbahNfc.class, UbahNfc.class, CetakUlang.class, LapBayar.class, LapBulanan.class, LapTunggakan.class, LapCatat.class};
        String[] nfc = {"Kartu", "Tag"};
        for (int i = 0; i < kartu.length; i++) {
            // Both keys are reset before each card, so the checks below show only what that card's
            // click wrote.
            store.saveString("NFCID", "-");
            store.saveString("CariBulan", "2020-01");
            Activity layar = klik(lain, kartu[i], tujuan[i].asSubclass(Activity.class));
            // The two NFC cards store "Kartu" or "Tag"; every other card leaves the marker "-"
            // unchanged.
            assertEquals(i < 2 ? nfc[i] : "-", store.getString("NFCID"));
            // The first four screens keep a stored month, while the three month reports (i from 4
            // to 6) clear it so they open with no month picked.
            assertEquals(i > 3 ? "" : "2020-01", store.getString("CariBulan"));
            layar.onBackPressed();
            lain = layar(Lain.class);
        }
        lain.onBackPressed();
        // The toolbar arrow must lead back to the main menu, just as the back press above did.
        panah(klik(layar(MainActivity.class), R.id.cardLain, Lain.class), R.id.tbarlain);
        layar(MainActivity.class);
    }

    @Test
    public void waMengirimPemberitahuanLewatGateway() throws Exception {
        Wa wa = klik(lain(), R.id.cardWa, Wa.class);
        // The heading counts the seeded customers who have a number for the gateway, and the send
        // posts one message to each.
        assertEquals("Ada 4 pelanggan yang memiliki No Whatsapp", teks(wa, R.id.txwajudul));
        klik(wa, R.id.btnwakirim, Lain.class);
        assertEquals("Pemberitahuan tagihan terkirim ke 4 pelanggan", toast());
        assertEquals(4, server.waTerkirim.size());
        // Sent messages are recorded in order, and index 1 is the second customer's message, which
        // begins with the phone number.
        assertTrue(server.waTerkirim.get(1).startsWith("6281211110002: Yth. Siti Aminah"));
        assertTrue(server.waTerkirim.get(1).contains("total Rp. 85.000"));
    }

    @Test
    public void lapBayarMenunjukkanPembayaranHariItu() throws Exception {
        // pay 1004's bill in cash (30.000 + fine 5.000) through Pembayaran
        Pembayaran bayar = klik(masuk(), R.id.cardPembayaran, Pembayaran.class);
        ((EditText) bayar.findViewById(R.id.txbayaridpel)).setText("1004");
        BayarTagihan tagihan = klik(bayar, R.id.btnbayarcari, BayarTagihan.class);
        // The total appears only after the bill reply, so saving waits for it.
        tunggu(() -> teks(tagihan, R.id.txbayartotal).equals("Rp. 35.000"));
        klik(tagihan, R.id.btnbayarsimpan, Pembayaran.class).onBackPressed();

        LapBayar lap = klik(klik(layar(MainActivity.class), R.id.cardLain, Lain.class), R.id.cardLapBayar, LapBayar.class);
        Calendar hariIni = Calendar.getInstance();
        SimpleDateFormat hari = new SimpleDateFormat("yyyy-MM-dd");
        // LapBayar opens on today's date.
        assertEquals(label(hariIni), teks(lap, R.id.txlapbayartgl));
        DataBayar data = klik(lap, R.id.btnlapbayar, DataBayar.class);
        ListView list = data.findViewById(R.id.lapBayarList);
        tunggu(() -> list.getAdapter() != null);
        assertEquals(hari.format(hariIni.getTime()), teks(data, R.id.lapBayarTgl));
        assertEquals("1", teks(data, R.id.lapBayarJml));
        assertEquals("Rp. 35.000", teks(data, R.id.lapBayarNom));
        // The one payment shows up under its bill period, which is two months back.
        assertEquals(namaBulan(-2) + "|1004|Dewi Lestari|Rp. 35.000;",
                baris(list, R.id.laybayarperiode, R.id.laybayarnoid, R.id.laybayarnama, R.id.laybayartotal));

        // the picker allows the last month only; a picked day relabels and shows that day
        data.onBackPressed();
        LapBayar pilih = layar(LapBayar.class);
        pilih.findViewById(R.id.txlapbayartgl).performClick();
        // getLatestDialog returns the DatePickerDialog that the label click has just shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        Calendar bulanLalu = Calendar.getInstance();
        bulanLalu.add(Calendar.MONTH, -1);
        // The picker allows dates from one month back up to today, compared as yyyy-MM-dd so the
        // time of day is ignored.
        assertEquals(hari.format(hariIni.getTime()), hari.format(picker.getMaxDate()));
        assertEquals(hari.format(bulanLalu.getTime()), hari.format(picker.getMinDate()));
        Calendar kemarin = Calendar.getInstance();
        kemarin.add(Calendar.DATE, -1);
        // Yesterday always lies inside that range, so setting it and pressing OK must relabel the
        // screen.
        dialog.updateDate(kemarin.get(Calendar.YEAR), kemarin.get(Calendar.MONTH), kemarin.get(Calendar.DATE));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        tunggu(() -> teks(pilih, R.id.txlapbayartgl).equals(label(kemarin)));
        DataBayar kosong = klik(pilih, R.id.btnlapbayar, DataBayar.class);
        // The count is filled only after the reply, so the test waits for it before checking the
        // empty result.
        tunggu(() -> teks(kosong, R.id.lapBayarJml).length() > 0);
        assertEquals(hari.format(kemarin.getTime()), teks(kosong, R.id.lapBayarTgl));
        assertEquals("0", teks(kosong, R.id.lapBayarJml));
        // With no payments the list has no rows, and baris gives "".
        assertEquals("", baris(kosong.findViewById(R.id.lapBayarList), R.id.laybayarnoid));
    }

    @Test
    public void cariBulanKembaliKeLaporanPembukanya() throws Exception {
        Lain lain = lain();
        int[] kartu = {R.id.cardBulanan, R.id.cardLapTunggak, R.id.cardLapCatat};
        Class<?>[] lap = {LapBulanan.class, LapTunggakan.class, LapCatat.class};
        int[] label = {R.id.txlapbulanperiode, R.id.txlaptunggaktgl, R.id.txlapcatatperiode};
        int[] lihat = {R.id.btnlapbulanan, R.id.btnlaptunggak, R.id.btnlapcatat};
        String[] bulan = new String[4];
        // The expected CariBulan rows are this month and the three before it, newest first, each
        // ending with ';' as baris writes them.
        for (int i = 0; i < 4; i++) bulan[i] = namaBulan(-i) + ";";
        for (int i = 0; i < 3; i++) {
            Class<? extends Activity> kelas = lap[i].asSubclass(Activity.class);
            Activity l = klik(lain, kartu[i], kelas);
            assertEquals("Pilih Bulan", teks(l, label[i]));
            // With no month picked, Lihat is refused with a toast and the report stays open.
            l.findViewById(lihat[i]).performClick();
            assertEquals("Tanggal tidak ditemukan", toast());

            CariBulan cari = klik(l, label[i], CariBulan.class);
            ListView list = cari.findViewById(R.id.listcaribulan);
            tunggu(() -> list.getAdapter() != null);
            assertEquals(String.join("", bulan), baris(list, R.id.laybulanperiode));
            // Position 1 is last month, so the label becomes bulan(-1).
            list.performItemClick(null, 1, 0);
            l = layar(kelas);
            assertEquals(bulan(-1), teks(l, label[i]));

            // back, then the toolbar arrow: each leaves without a pick
            klik(l, label[i], CariBulan.class).onBackPressed();
            l = layar(kelas);
            assertEquals("Pilih Bulan", teks(l, label[i]));
            // A month left in the store must be cleared when CariBulan is left by its arrow, as
            // the empty value checked below shows.
            store.saveString("CariBulan", bulan(-1));
            panah(klik(l, label[i], CariBulan.class), R.id.tbarcaribulan);
            l = layar(kelas);
            assertEquals("Pilih Bulan", teks(l, label[i]));
            assertEquals("", store.getString("CariBulan"));
            l.onBackPressed();
            lain = layar(Lain.class);
        }
    }

    @Test
    public void lapBulananMenunjukkanPembayaranBulanItu() throws Exception {
        // A geser of -1 picks last month, whose two payments add up as 37.500 + 30.000 = 67.500.
        DataBulanan data = laporan(R.id.cardBulanan, LapBulanan.class, R.id.txlapbulanperiode, R.id.btnlapbulanan, DataBulanan.class, -1);
        ListView list = data.findViewById(R.id.lapBulanList);
        tunggu(() -> list.getAdapter() != null);
        assertEquals(bulan(-1), teks(data, R.id.lapBulanTgl));
        assertEquals("2", teks(data, R.id.lapBulanJml));
        assertEquals("Rp. 67.500", teks(data, R.id.lapBulanNom));
        assertEquals("1001|Rp. 37.500;1003|Rp. 30.000;", baris(list, R.id.laybayarnoid, R.id.laybayartotal));
    }

    @Test
    public void lapTunggakanMenunjukkanTagihanBelumLunas() throws Exception {
        // Two months back, the unpaid bills of 1002 (40.000) and 1004 (35.000) add up to 75.000.
        DataTunggakan data = laporan(R.id.cardLapTunggak, LapTunggakan.class, R.id.txlaptunggaktgl, R.id.btnlaptunggak, DataTunggakan.class, -2);
        ListView list = data.findViewById(R.id.lapTunggakList);
        tunggu(() -> list.getAdapter() != null);
        assertEquals("2", teks(data, R.id.lapTunggakJml));
        assertEquals("Rp. 75.000", teks(data, R.id.lapTunggakNom));
        assertEquals(namaBulan(-2) + "|1002|Siti Aminah|Rp. 40.000;" + namaBulan(-2) + "|1004|Dewi Lestari|Rp. 35.000;",
                baris(list, R.id.laybayarperiode, R.id.laybayarnoid, R.id.laybayarnama, R.id.laybayartotal));
    }

    @Test
    public void lapCatatMenunjukkanPelangganBelumDicatat() throws Exception {
        // Customers 1005 and 1006 have no meter reading for the month two months back.
        BelumCatat data = laporan(R.id.cardLapCatat, LapCatat.class, R.id.txlapcatatperiode, R.id.btnlapcatat, BelumCatat.class, -2);
        ListView list = data.findViewById(R.id.lapCatatList);
        tunggu(() -> list.getAdapter() != null);
        assertEquals(bulan(-2), teks(data, R.id.lapCatatTgl));
        assertEquals("1005|Eko Prasetyo|Jl. Cempaka No. 5;1006|Fajar Nugroho|Jl. Dahlia No. 6;",
                baris(list, R.id.laycatatnoid, R.id.laycatatnama, R.id.laycatatalamat));
    }

    /** Month reports opened before any month was picked fetch nothing; with the back end down, no wait dialog is left. */
    @Test
    public void tanpaBulanAtauTanpaJaringan() throws Exception {
        masuk();
        // Each data screen is opened directly with no month in the store, so it sends no request
        // and must show no wait dialog.
        buka(DataBulanan.class);
        buka(DataTunggakan.class);
        buka(BelumCatat.class);
        assertNull(ShadowDialog.getLatestDialog());

        // From here on the back end cannot be reached, so each screen opened or button pressed
        // must pass tanpaJaringan's check.
        putus();
        buka(CariBulan.class);
        tanpaJaringan();
        // BelumCatat needs a month in the store before it sends its request, so one is set first.
        store.saveString("CariBulan", bulan(-1));
        buka(BelumCatat.class);
        tanpaJaringan();
        // DataBayar gets its day through TglLapBayar, here the first day of the current month
        // written as yyyy-MM-01.
        store.saveString("TglLapBayar", bulan(0) + "-01");
        buka(DataBayar.class);
        tanpaJaringan();
        buka(Wa.class).findViewById(R.id.btnwakirim).performClick();
        tanpaJaringan();
    }
}
