package id.my.viatech.spektra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide singleton around the SharedPreferences file "Keys". It also holds one shared
 * progress dialog and one Volley request queue used by all screens.
 */
public class Keystore {
    private static String filename = "Keys";

    private SharedPreferences SP;
    public ProgressDialog progress;
    private RequestQueue queue;
    private static Keystore store;

    private Keystore(Context context) {
        // Using the application context keeps the first caller's Activity from being held by the
        // static instance.
        SP = context.getApplicationContext().getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    /**
     * Lazy creation with no synchronization, so it is meant to be called from the main thread.
     */
    public static Keystore getInstance(Context context) {
        if (store == null) {
            Log.v("Keystore", "NEW STORE");
            store = new Keystore(context);
        }
        return store;
    }

    public void saveString(String key, String val) {
        SharedPreferences.Editor editor = SP.edit();
        editor.putString(key, val);
        // commit writes synchronously on the calling thread, so the value is stored before a
        // following finish or startActivity.
        editor.commit();
    }

    public String getString(String key) {
        // Returns null, not an empty string, for a key that was never saved.
        return SP.getString(key, null);
    }

    public int getInt(String key) {
        return SP.getInt(key, 0);
    }

    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = SP.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void clear(){
        SharedPreferences.Editor e = SP.edit();
        e.clear();
        e.commit();
    }

    public void remove(){
        SharedPreferences.Editor e = SP.edit();
        // This removes the single entry whose key is the file name "Keys"; other entries stay,
        // unlike clear.
        e.remove(filename);
        e.commit();
    }

    /**
     * The one request queue, made on the application context at the first request, so its
     * dispatcher threads are started once and hold no Activity.
     */
    public RequestQueue getQueue(Context ctx) {
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return queue;
    }

    public void Showdialog(Context ctx, String pesan){
        // Only one dialog is tracked, so a second Showdialog before Hidedialog replaces the
        // reference and the first dialog can no longer be closed through this class.
        progress = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
        progress.setMessage(pesan);
        progress.setCancelable(false);
        progress.show();

        // The progress view is looked up only after show, because the dialog's views exist only
        // once it has been shown.
        ProgressBar loader = progress.findViewById(android.R.id.progress);
        loader.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FAEE8B"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Throws if Showdialog was never called, because progress is still null. The ctx argument is
     * not used.
     */
    public void Hidedialog(Context ctx){
        progress.cancel();
        progress.dismiss();
    }

    public void ShowToast(Context ctx, String mString){
        Toast toast = new Toast(ctx);
        View vToast = LayoutInflater.from(ctx).inflate(R.layout.custom_toast, null);
        TextView TVmessage = vToast.findViewById(R.id.custom_toast_layout_id);
        TVmessage.setText(mString);
        toast.setView(vToast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

}
