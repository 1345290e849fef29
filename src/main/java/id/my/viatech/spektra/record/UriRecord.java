package id.my.viatech.spektra.record;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.my.viatech.spektra.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * NDEF well-known "U" record (first payload byte picks a prefix from the URI identifier code
 * table, the rest is UTF-8), or an absolute-URI record (TNF 3, the URI is the type field).
 */
public class UriRecord implements ParsedNdefRecord {
    /**
     * Indexed by the identifier code, so order matters; code 0 adds nothing. Example: code 5 and
     * payload text "123" give "tel:123".
     */
    private static final String[] AWALAN = {
            "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
            "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://",
            "ftp://", "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:",
            "sips:", "tftp:", "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://",
            "file://", "urn:epc:id:", "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:",
            "urn:nfc:"
    };
    private final Uri uri;

    private UriRecord(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView view = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        view.setText(uri.toString());
        return view;
    }

    public static boolean isUri(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                || (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_URI));
    }

    public static UriRecord parse(NdefRecord record) {
        // Here the URI is the type field and the payload is not read.
        if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
            return new UriRecord(Uri.parse(new String(record.getType(), StandardCharsets.UTF_8)));
        }
        byte[] payload = record.getPayload();
        // & 0xFF makes codes 128 to 255 positive, so they fall past the table instead of indexing
        // it negatively.
        int kode = payload[0] & 0xFF;
        // Codes past the table are reserved; the rest of the payload is then taken as is.
        String awalan = kode < AWALAN.length ? AWALAN[kode] : "";
        // The URI text starts at payload byte 1, after the code.
        return new UriRecord(Uri.parse(awalan
                + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8)));
    }
}
