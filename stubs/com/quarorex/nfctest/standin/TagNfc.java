/*
 * Stand-in for the device's NFC side: shadows of the tag technologies the app calls (connect,
 * close, NfcA READ through transceive, NDEF write) that reach the EpaperTag stand-in instead of
 * the phone's NFC service. A tag that is not held to the phone fails as a real one does.
 */
package com.quarorex.nfctest.standin;

import android.nfc.NdefMessage;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

public final class TagNfc {
    private TagNfc() {}

    static EpaperTag held() throws IOException {
        EpaperTag tag = EpaperTag.current;
        if (tag == null || !tag.present) throw new TagLostException("Tag was lost.");
        return tag;
    }

    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Technology {
        private boolean connected;

        @Implementation
        protected void connect() throws IOException {
            held();
            connected = true;
        }

        @Implementation
        protected void close() {
            connected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return connected && EpaperTag.current != null && EpaperTag.current.present;
        }

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) throws IOException {
            if (!connected) throw new IllegalStateException("Call connect() first!");
            if (data.length != 2 || data[0] != 0x30) throw new IOException("Transceive failed");
            return held().read(data[1] & 0xff);
        }
    }

    @Implements(Ndef.class)
    public static class NdefWriter extends Technology {
        @Implementation
        protected void writeNdefMessage(NdefMessage message) throws IOException {
            held().write(message);
        }
    }
}
