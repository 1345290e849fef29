/*
 * Drives the start-up, account and menu screens through Robolectric against the test back end set
 * up by AppTestBase. It checks each screen the app moves to, the Keystore values it saves, the
 * uid.txt file in the app's external files directory, and the texts of toasts and dialogs. The
 * helpers fill form fields and press buttons, wait for a showing dialog and press its buttons, and
 * gather the text of a view tree so a dialog message can be searched.
 */
package id.my.viatech.spektra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Start-up (Splash), Register, Login, the main menu, the maintenance screen and Anggota. */
public class AkunTest extends AppTestBase {

    @Test
    public void splashFooterDanDialogIzin() throws Exception {
        // Both permissions are denied, so Splash finds missing permissions and shows its
        // permission dialog.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        Splash splash = buka(Splash.class);
        // The expected footer takes the current year at run time, so the assertion holds in any
        // year.
        assertEquals("©  2021 - " + Calendar.getInstance().get(Calendar.YEAR) + "  Examplesoft\nAll rights reserved.",
                ((TextView) splash.findViewById(R.id.txfoot)).getText().toString());
        AlertDialog izin = dialog();
        assertTrue(teks(izin.getWindow().getDecorView()).contains("izin Bluetooth"));
        tekan(izin, AlertDialog.BUTTON_POSITIVE);
        String[] diminta = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Pressing the positive button must request exactly the SDK-dependent list from
        // BaseActivity.
        assertArrayEquals(splash.permissionsNeededForPhotoTagging, diminta);
        // Robolectric shows no system prompt, so the denial is fed to the callback by hand, one
        // DENIED for each requested permission.
        splash.onRequestPermissionsResult(BaseActivity.MY_PHOTO_TAGGING_PERMISSIONS, diminta,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        tunggu(() -> teks(splash.findViewById(android.R.id.content)).contains("Permissions denied"));

        // A second start, with the permissions still denied, must show a new dialog, and its
        // negative button closes Splash.
        Splash kedua = buka(Splash.class);
        tunggu(() -> ShadowDialog.getLatestDialog() != izin);
        tekan(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(kedua.isFinishing());

        // left within its two seconds, Splash shows nothing afterwards
        ShadowDialog.reset();
        Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy();
        // Three seconds of looper time carry the main looper past Splash's two-second delay, after
        // the activity has been destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void splashMenulisMembacaUidDanMengarahkan() throws Exception {
        // uid.txt holds the device id that Splash reads, or creates when the file is missing.
        File file = new File(app.getExternalFilesDir(null), "uid.txt");
        buka(Splash.class);
        layar(Register.class);  // a fresh install writes a new uid, which is not registered
        assertEquals("https://server.example/spektra/", store.getString("UrlServer"));
        String baru = new String(Files.readAllBytes(file.toPath()));
        // Deleting the file makes the next start behave like a fresh install again.
        file.delete();
        buka(Splash.class);
        layar(Register.class);  // another fresh install gets an id of its own
        assertNotEquals(baru, new String(Files.readAllBytes(file.toPath())));

        tulisUid(UID);  // registered and logged in
        buka(Splash.class);
        layar(MainActivity.class);
        // Splash stores the uid it read under "imei", and for a logged-in device it stores the
        // officer's name under "LoginNama".
        assertEquals(UID, store.getString("imei"));
        assertEquals(NAMA_PETUGAS, store.getString("LoginNama"));
        tulisUid("tab002");  // registered, not logged in
        buka(Splash.class);
        layar(Login.class);
        assertEquals("tab002", store.getString("imei"));
    }

    @Test
    public void splashMaintenanceDanVersiBaru() throws Exception {
        server.maintenance = true;
        buka(Splash.class);
        MaintenanceActivity perbaikan = layar(MaintenanceActivity.class);
        assertEquals("Sistem sedang dalam perbaikan, silahkan coba kembali beberapa saat kemudian",
                ((TextView) perbaikan.findViewById(R.id.txpesan)).getText().toString());

        server.maintenance = false;
        server.versi("1.2.0");
        buka(Splash.class);
        AlertDialog update = dialog();
        assertTrue(teks(update.getWindow().getDecorView()).contains("Versi baru"));
        tekan(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=id.my.viatech.spektra", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void daftarLoginLaluMulaiLagi() throws Exception {
        tulisUid("belumada");
        buka(Splash.class);
        Register register = layar(Register.class);
        // Each row holds phone, verification code, user and password, followed by the expected
        // toast. These are asserted at once after the click, while the server-side rejection below
        // needs tunggu.
        String[][] salah = {
                {"", "A1B2C3D4E", "petugas9", "rahasia9", "Data belum lengkap"},
                {"62812345", "A1B2C3D4E", "petugas9", "rahasia9", "No Handphone salah"},
                {"081234567890", "A1B2C3D4E", "petugas9", "rahasia9", "Kode negara salah, harusnya 62"},
                {"6281234567890", "A1B2C3D4", "petugas9", "rahasia9", "Kode verifikasi salah"},
                {"6281234567890", "A1B2C3D4E", "petug", "rahasia9", "Panjang user minimal 6 karakter"},
                {"6281234567890", "A1B2C3D4E", "petugas9", "rahas", "Panjang password minimal 6 karakter"}};
        for (String[] k : salah) {
            isi(register, R.id.btndaftar, k[0], k[1], k[2], k[3]);
            assertEquals(k[4], toast());
        }
        // A complete form whose number the back end rejects. That toast appears only after the
        // reply, so the test waits for it.
        isi(register, R.id.btndaftar, "6285711112222", "A1B2C3D4E", "petugas9", "rahasia9");
        tunggu(() -> "Kode verifikasi salah untuk nomor 6285711112222".equals(toast()));
        isi(register, R.id.btndaftar, "6281234567890", "A1B2C3D4E", "petugas9", "rahasia9");
        Login login = layar(Login.class);
        String imei = store.getString("imei");
        // Registration replaces the unregistered uid with a new one and writes it both to the
        // Keystore and to uid.txt.
        assertNotEquals("belumada", imei);
        assertEquals(imei, new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "uid.txt").toPath())));

        isi(login, R.id.btnlogin, "petugas9", "rahasia9");
        layar(MainActivity.class);
        // A later start goes straight to the menu, so the login is remembered.
        buka(Splash.class);
        layar(MainActivity.class);
        assertEquals("petugas9", store.getString("LoginNama"));
    }

    @Test
    public void loginDitolakMaintenanceDanTanpaJaringan() throws Exception {
        tulisUid("tab002");
        buka(Splash.class);
        Login login = layar(Login.class);
        // An empty password is refused at once, while a wrong one is refused only after the back
        // end answers.
        isi(login, R.id.btnlogin, "kasir01", "");
        assertEquals("Data login belum lengkap", toast());
        isi(login, R.id.btnlogin, "kasir01", "salah123");
        tunggu(() -> "User atau password salah".equals(toast()));

        // A custom maintenance message from the back end is shown as given.
        server.maintenancePesan = "Server diperbarui sampai pukul 12.00";
        server.maintenance = true;
        isi(login, R.id.btnlogin, "kasir01", "kasir123");
        MaintenanceActivity perbaikan = layar(MaintenanceActivity.class);
        assertEquals("Server diperbarui sampai pukul 12.00", ((TextView) perbaikan.findViewById(R.id.txpesan)).getText().toString());

        // With the back end stopped, both Login and Register must show the network toast and close
        // the wait dialog.
        putus();
        isi(buka(Login.class), R.id.btnlogin, "kasir01", "kasir123");
        tanpaJaringan();
        isi(buka(Register.class), R.id.btndaftar, "6281234567890", "A1B2C3D4E", "petugas9", "rahasia9");
        tanpaJaringan();
    }

    @Test
    public void menuUtamaMembukaSetiapLayar() throws Exception {
        MainActivity menu = masuk();
        assertEquals(NAMA_PETUGAS, ((TextView) menu.findViewById(R.id.txmainnama)).getText().toString());
        int[] kartu = {R.id.cardPencatatan, R.id.cardMeterBaru, R.id.cardPembayaran, R.id.cardKoreksi,
                R.id.cardProses, R.id.cardLain, R.id.cardAnggota};
        Class<?>[] tujuan = {Pencatatan.class, MeterBaru.class, Pembayaran.class, Koreksi.class,
                ProsesTagihan.class, Lain.class, Anggota.class};
        // A fresh menu is opened for every card, because each click finishes the menu it came
        // from.
        for (int i = 0; i < kartu.length; i++) {
            klik(buka(MainActivity.class), kartu[i], tujuan[i].asSubclass(Activity.class));
        }
    }

    private void tulisUid(String uid) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "uid.txt"));
        // Writes the id with the platform default charset, replacing any earlier file.
        out.write(uid.getBytes());
        out.close();
    }

    /** Types the values into the screen's text fields, in layout order, and presses the button. */
    private void isi(Activity layar, int tombol, String... nilai) {
        // Register has four fields and Login two. nilai needs at least as many values as there are
        // fields, and extra values are ignored.
        int[] kolom = layar instanceof Register
                ? new int[]{R.id.txthp, R.id.txtotp, R.id.txtuser, R.id.txtpass} : new int[]{R.id.txtuser, R.id.txtpass};
        for (int i = 0; i < kolom.length; i++) ((TextView) layar.findViewById(kolom[i])).setText(nilai[i]);
        layar.findViewById(tombol).performClick();
    }

    private AlertDialog dialog() throws InterruptedException {
        // Waits until a dialog is showing, not merely created.
        tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tekan(AlertDialog dialog, int tombol) {
        dialog.getButton(tombol).performClick();
        // Idling the main looper runs the work that the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the text of every TextView under the view, depth first, one per line, for contains
     * checks. Other leaf views add nothing.
     */
    private static String teks(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(teks(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return sb.toString();
    }
}
