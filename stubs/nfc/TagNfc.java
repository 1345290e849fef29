// Stand-in for the NFC tag device (a card or meter tag) under Robolectric: shadows of
// android.nfc.tech.Ndef (and of its base class, which Robolectric shadows too) that keep the
// NdefMessage written to each tag, by the tag's id, and hand it back when that tag is read.
// A tag never written reads as empty (null message). Register both in @Config(shadows = ...).
package nfc;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

public final class TagNfc {
    private static final Map<String, NdefMessage> ISI = new HashMap<>();

    private TagNfc() {
    }

    /** BasicTagTechnology: connecting to the tag always succeeds. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowTeknologi {
        @Implementation
        protected void connect() {
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowTeknologi {
        @RealObject private Ndef ndef;

        private String kunci() {
            return Arrays.toString(ndef.getTag().getId());
        }

        /**
         * Reading or writing without calling connect() first works in this stub, unlike Android,
         * which throws IllegalStateException.
         */
        @Implementation
        protected NdefMessage getNdefMessage() {
            return ISI.get(kunci());
        }

        @Implementation
        protected void writeNdefMessage(NdefMessage msg) {
            ISI.put(kunci(), msg);
        }

        @Resetter
        public static void reset() {
            ISI.clear();
        }
    }
}
