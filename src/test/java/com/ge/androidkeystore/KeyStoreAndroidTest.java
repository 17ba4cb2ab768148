/*
 * Round-trips text through KeyStoreAndroid's static encrypt, decrypt, exists and remove calls,
 * after registering AndroidKeyStoreProvider from the stubs package. Each alias holds one key. The
 * tests check the encrypted text's shape, that a removed or replaced key no longer decrypts the
 * old text, and that bad input yields null.
 */
package com.ge.androidkeystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.androidkeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreAndroidTest {
    @Before
    public void installKeyStore() {
        // The phone's platform provides the key store; here the host installs the stand-in.
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    @Test
    public void textComesBackUnderItsAlias() throws Exception {
        String pin = KeyStoreAndroid.encryptKey("pin", "1234");
        String note = KeyStoreAndroid.encryptKey("note", "Größe 超声 ✓");
        // Base64 of the 16-byte IV with its newline, then Base64 of one AES block.
        assertEquals(16, Base64.decode(pin.substring(0, 24), Base64.DEFAULT).length);
        // Base64 of 16 bytes is 24 characters, and with its newline that makes 25. The four bytes
        // of "1234" fit in one 16-byte block, which adds another 25, so 50 in all.
        assertEquals(50, pin.length());

        assertEquals("1234", KeyStoreAndroid.decryptKey("pin", pin));
        // Non-ASCII text survives the round trip, so encryption and decryption use the same
        // character set.
        assertEquals("Größe 超声 ✓", KeyStoreAndroid.decryptKey("note", note));
        assertTrue(KeyStoreAndroid.isKeyExists("pin"));
    }

    @Test
    public void removedKeyDecryptsNothing() throws Exception {
        String secret = KeyStoreAndroid.encryptKey("session", "token");
        assertTrue(KeyStoreAndroid.removeKey("session"));
        assertFalse(KeyStoreAndroid.isKeyExists("session"));
        // With its key removed, decryption returns null rather than throwing.
        assertNull(KeyStoreAndroid.decryptKey("session", secret));
    }

    @Test
    public void newEncryptionReplacesTheAliasKey() throws Exception {
        String first = KeyStoreAndroid.encryptKey("pin", "1111");
        String second = KeyStoreAndroid.encryptKey("pin", "2222");
        assertEquals("2222", KeyStoreAndroid.decryptKey("pin", second));
        // After the second encryption the alias holds a new key. The first text either fails or
        // decrypts to other bytes, and assertNotEquals accepts both outcomes.
        assertNotEquals("1111", KeyStoreAndroid.decryptKey("pin", first));
    }

    @Test
    public void badInputGivesNull() throws Exception {
        KeyStoreAndroid.encryptKey("pin", "1234");
        // A Base64 string that encryptKey did not produce gives null.
        assertNull(KeyStoreAndroid.decryptKey("pin", "c2hvcnQ="));
        assertNull(KeyStoreAndroid.decryptKey("pin", null));
        // Text encrypted under another alias's key gives null under an alias that has no key.
        assertNull(KeyStoreAndroid.decryptKey("unknown", KeyStoreAndroid.encryptKey("other", "1234")));
        // A null plain text gives null rather than an exception.
        assertNull(KeyStoreAndroid.encryptKey("pin", null));
    }
}
