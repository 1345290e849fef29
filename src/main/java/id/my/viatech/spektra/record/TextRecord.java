/*
 * Splits an NDEF text record's payload into its language code and its text, and shows only the
 * text in the tag list. TagViewer takes that text as the customer id.
 */
package id.my.viatech.spektra.record;

import android.app.Activity;
import android.nfc.NdefRecord;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.my.viatech.spektra.R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * NDEF well-known "T" record: a status byte (bit 7 set = UTF-16, else UTF-8; bits 5..0 = length
 * of the language code), the language code in US-ASCII, then the text.
 */
public class TextRecord implements ParsedNdefRecord {
    private final String languageCode;
    private final String text;

    private TextRecord(String languageCode, String text) {
        this.languageCode = languageCode;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public View getView(Activity activity, LayoutInflater inflater, ViewGroup parent, int offset) {
        TextView view = (TextView) inflater.inflate(R.layout.tag_text, parent, false);
        view.setText(text);
        return view;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    public static TextRecord parse(NdefRecord record) {
        byte[] payload = record.getPayload();
        // UTF-16 is decoded with Java's UTF_16 charset, which follows a byte-order mark when
        // present and reads big-endian otherwise.
        Charset encoding = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
        int panjangBahasa = payload[0] & 0x3F;
        String bahasa = new String(payload, 1, panjangBahasa, StandardCharsets.US_ASCII);
        // Take the record TagViewer writes for id "P01". Its status byte 0x02 means UTF-8 and a
        // 2-byte language code, so bytes 1 and 2 give "id". The text is then read from offset 3
        // for 6 - 1 - 2 = 3 bytes, giving "P01".
        String isi = new String(payload, 1 + panjangBahasa, payload.length - 1 - panjangBahasa, encoding);
        return new TextRecord(bahasa, isi);
    }
}
