package id.my.viatech.spektra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackEnd;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a fresh back-end replacement for each test, points the app's URLs at it through the
 * JVM's HTTPS proxy setting and trusts its certificate, clears the Keystore, and runs the main
 * looper until a reply arrives.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's own TLS talks to the back end's replacement
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The device registered in stubs/backend/data.txt, and its account's name. */
    static final String UID = "tab001";
    static final String NAMA_PETUGAS = "Budi Santoso";

    protected BackEnd server;
    protected Keystore store;
    protected Application app;

    @Before
    public void mulai() throws Exception {
        // Port 0 lets the back end take a free port, read back through port().
        server = BackEnd.start(0);
        // JVM-wide proxy settings, cleared again in selesai so they do not outlive the test.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(BackEnd.ssl().getSocketFactory());
        app = RuntimeEnvironment.getApplication();
        store = Keystore.getInstance(app);
        // The Keystore is shared, so values from an earlier test are cleared.
        store.clear();
        // Granted by default; a test that needs the permission dialog denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void selesai() throws Exception {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Runs the main looper (and Splash's timer) until the condition holds, 10 s at most. */
    protected void tunggu(BooleanSupplier kondisi) throws InterruptedException {
        long batas = System.currentTimeMillis() + 10_000;
        // Each round advances looper time by 100 ms and sleeps 20 ms of real time so network
        // threads can answer; the 10 s limit is wall-clock.
        while (!kondisi.getAsBoolean() && System.currentTimeMillis() < batas) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails with "timed out" instead of letting the test go on.
        assertTrue("timed out", kondisi.getAsBoolean());
    }

    /** Waits for the next screen the app starts, checks it is the expected one and opens it. */
    protected <T extends Activity> T layar(Class<T> tujuan) throws InterruptedException {
        // peek waits without consuming; get then takes this start so the next call sees the
        // following one.
        tunggu(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(tujuan.getName(), intent.getComponent().getClassName());
        // Built with the recorded intent so its extras reach the screen.
        return Robolectric.buildActivity(tujuan, intent).setup().get();
    }

    protected <T extends Activity> T buka(Class<T> kelas) {
        return Robolectric.buildActivity(kelas).setup().get();
    }

    /** The text of the app's last custom toast, or null. */
    protected String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        // Reads the custom layout's TextView, not the toast's own text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_layout_id)).getText().toString();
    }

    protected String tungguToast() throws InterruptedException {
        tunggu(() -> toast() != null);
        return toast();
    }

    /** Stops the back end, as a lost network would. */
    protected void putus() throws Exception {
        server.stop();
        // Cleared so tanpaJaringan only sees toasts raised afterwards.
        ShadowToast.reset();
    }

    /** After a request made with the back end down: the network toast, and no wait dialog left. */
    protected void tanpaJaringan() throws InterruptedException {
        assertEquals("Please check your network connection", tungguToast());
        assertFalse(store.progress.isShowing());
        ShadowToast.reset();
    }

    /** Starts the app as the registered, logged-in device and returns its main menu. */
    protected MainActivity masuk() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "uid.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(UID.getBytes());
        out.close();
        buka(Splash.class);
        return layar(MainActivity.class);
    }

    /** Opens a screen from a card or button of the current one. */
    protected <T extends Activity> T klik(Activity dari, int id, Class<T> tujuan) throws InterruptedException {
        dari.findViewById(id).performClick();
        return layar(tujuan);
    }
}
