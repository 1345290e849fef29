/*
 * Decodes a smart-poster record into its first URI record and its first title, and shows them in
 * one text view, with the title line first when there is one. parse throws
 * IllegalArgumentException for a payload that is not a valid NDEF message or that holds no URI
 * record.
 */
package id.my.viatech.spektra.record;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.my.viatech.spektra.R;

import java.util.Arrays;

/**
 * NDEF well-known "Sp" record: its payload is a whole NDEF message holding one URI record and
 * optional title text records (the first title is shown above the URI).
 */
public class SmartPoster implements ParsedNdefRecord {
    private final UriRecord uriRecord;
    private final TextRecord title;

    private SmartPoster(UriRecord uriRecord, TextRecord title) {
        this.uriRecord = uriRecord;
        this.title = title;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView view = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        String uri = uriRecord.getUri().toString();
        view.setText(title == null ? uri : title.getText() + "\n" + uri);
        return view;
    }

    public static boolean isPoster(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
    }

    public static SmartPoster parse(NdefRecord record) {
        NdefRecord[] isi;
        try {
            isi = new NdefMessage(record.getPayload()).getRecords();
        } catch (FormatException e) {
            // Wrapping the checked FormatException keeps parse free of a throws clause. Callers
            // see one unchecked type for both a bad payload and a missing URI.
            throw new IllegalArgumentException(e);
        }
        UriRecord uri = null;
        TextRecord judul = null;
        for (NdefRecord r : isi) {
            // After the first URI, further URI records are tested as text and skipped. Record
            // types other than URI and text, and any text record after the first, are ignored.
            if (uri == null && UriRecord.isUri(r)) uri = UriRecord.parse(r);
            else if (judul == null && TextRecord.isText(r)) judul = TextRecord.parse(r);
        }
        if (uri == null) throw new IllegalArgumentException("Smart poster tanpa URI");
        return new SmartPoster(uri, judul);
    }
}
