package id.my.viatech.spektra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.BackEnd;

import java.time.Duration;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README), not one of the tests: starts the back-end replacement on this
 * machine, launches the launcher activity Splash under Robolectric as Android would, grants the
 * permissions it asks for as the phone's user would, and prints the screen Splash leads to.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)   // the JDK's own TLS talks to the back end's replacement
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackEnd server = BackEnd.start(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(BackEnd.ssl().getSocketFactory());
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && !splash.checkWhetherAllPermissionsPresentForPhotoTagging()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                String[] diminta = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(diminta);
                int[] hasil = new int[diminta.length];
                Arrays.fill(hasil, PackageManager.PERMISSION_GRANTED);
                splash.onRequestPermissionsResult(BaseActivity.MY_PHOTO_TAGGING_PERMISSIONS, diminta, hasil);
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) next = null; // the system's permission screen
        }
        Class<?> layar = Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(layar.asSubclass(Activity.class), next).setup().get();
        System.out.println("== " + layar.getSimpleName() + " ==");
        cetak(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void cetak(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cetak(((ViewGroup) view).getChildAt(i));
        }
    }
}
