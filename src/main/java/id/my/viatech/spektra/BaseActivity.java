/*
 * Gives its subclasses the list of Bluetooth permissions to hold, a check that every one is
 * granted, and a pass-through to the platform request. The check asks this activity about each
 * permission and collects the ones not granted, so an empty result means all are held. The answer
 * to a request comes back to the activity's onRequestPermissionsResult under
 * MY_PHOTO_TAGGING_PERMISSIONS.
 */
package id.my.viatech.spektra;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the runtime permissions the app needs (the Bluetooth receipt printer) and the helpers that
 * check and request them.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Request code that the permission result callback must match.
     */
    public static final int MY_PHOTO_TAGGING_PERMISSIONS = 100;

    /**
     * BLUETOOTH_CONNECT exists only from Android 12 (API 31, S), so older devices ask for
     * BLUETOOTH alone.
     */
    public String[] permissionsNeededForPhotoTagging = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.BLUETOOTH};

    public boolean checkWhetherAllPermissionsPresentForPhotoTagging() {
        return getDeniedPermissionsAmongPhototaggingPermissions().length == 0;
    }

    public void requestRunTimePermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public String[] getDeniedPermissionsAmongPhototaggingPermissions() {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissionsNeededForPhotoTagging) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied.toArray(new String[0]);
    }
}
