/*
 * Turns the records of an NDEF message into displayable ParsedNdefRecord objects, one per record
 * and in the same order. Each record is tried as a URI, then as text, then as a smart poster;
 * anything else gets a plain text view of its raw payload.
 */
package id.my.viatech.spektra;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.my.viatech.spektra.record.ParsedNdefRecord;
import id.my.viatech.spektra.record.SmartPoster;
import id.my.viatech.spektra.record.TextRecord;
import id.my.viatech.spektra.record.UriRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for creating a list of {@link ParsedNdefRecord}s from a {@link android.nfc.NdefMessage}.
 */
public class NdefMessageParser {

    // Utility class
    private NdefMessageParser() {

    }

    /** Parse an NdefMessage */
    public static List<ParsedNdefRecord> parse(NdefMessage message) {
        return getRecords(message.getRecords());
    }

    /**
     * The first matching test wins, so a record that passes several checks is parsed by the
     * earliest. An empty array yields an empty list.
     */
    public static List<ParsedNdefRecord> getRecords(NdefRecord[] records) {
        List<ParsedNdefRecord> elements = new ArrayList<ParsedNdefRecord>();
        for (final NdefRecord record : records) {
            if (UriRecord.isUri(record)) {
                elements.add(UriRecord.parse(record));
            } else if (TextRecord.isText(record)) {
                elements.add(TextRecord.parse(record));
            } else if (SmartPoster.isPoster(record)) {
                elements.add(SmartPoster.parse(record));
            } else {
                elements.add(new ParsedNdefRecord() {
                    @Override
                    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent,
                                        int offset) {
                        TextView text = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
                        // The payload bytes are decoded with the platform default charset, and the
                        // offset argument is not used.
                        text.setText(new String(record.getPayload()));
                        return text;
                    }
                });
            }
        }
        return elements;
    }
}
