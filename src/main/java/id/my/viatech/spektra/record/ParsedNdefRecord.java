package id.my.viatech.spektra.record;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One decoded record of an NDEF message, able to show itself in TagViewer's list.
 */
public interface ParsedNdefRecord {

    /**
     * offset is the record's index in the message; the caller adds the returned view to parent.
     */
    View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset);
}
