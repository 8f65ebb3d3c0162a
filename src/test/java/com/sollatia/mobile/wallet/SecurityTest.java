/*
 * Covers SecurityModule's storage of key pairs, OTP secrets and a password-derived AES key, and
 * its reading of managed restrictions. Every call goes through call, which turns the promise into
 * one comparable value, so a single assertEquals checks either a result or a rejection code.
 * Public keys are checked by parsing their exported X.509 form with the platform KeyFactory.
 */
package com.sollatia.mobile.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.RestrictionsManager;
import android.os.Bundle;

import com.sollatia.mobile.wallet.api.SecurityModule;

import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.codec.binary.Base32;
import org.junit.Before;
import org.junit.Test;

public class SecurityTest extends AppTest {

    private SecurityModule security;

    @Before
    public void takeModule() {
        security = module(SecurityModule.class);
    }

    /**
     * Returns "rejected <code>" when the promise was rejected and the resolved value otherwise.
     * For example, getKey on a deleted alias gives "rejected 0103".
     */
    private Object call(java.util.function.Consumer<Result> method) {
        Result result = new Result();
        method.accept(result);
        return result.code != null ? "rejected " + result.code : result.value;
    }

    /**
     * The MIME decoder skips line breaks, so Base64 that is split over several lines still
     * decodes.
     */
    private static byte[] decode(Object base64) {
        return Base64.getMimeDecoder().decode((String) base64);
    }

    @Test
    public void keyPairsAreMadeListedAndDeleted() throws Exception {
        assertEquals("OK", call(p -> security.createKeyPair("pairs-ec", "ec", null, p)));
        // Both ec and RSA are accepted, so the type name is matched regardless of case. An
        // unsupported type such as dsa rejects with 0101.
        assertEquals("OK", call(p -> security.createKeyPair("pairs-rsa", "RSA", null, p)));
        assertEquals("rejected 0101", call(p -> security.createKeyPair("pairs-dsa", "dsa", null, p)));

        byte[] ec = decode(call(p -> security.getKey("pairs-ec", null, p)));
        // A 256-bit group order shows a 256-bit curve; below, 2048 is the RSA modulus length the
        // module is expected to use.
        assertEquals(256, ((ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ec)))
            .getParams().getOrder().bitLength());
        byte[] rsa = decode(call(p -> security.getKey("pairs-rsa", null, p)));
        assertEquals(2048, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa)))
            .getModulus().bitLength());
        // listKeys resolves one string, and only the presence of both aliases in it is checked,
        // not its format.
        String keys = (String) call(security::listKeys);
        assertTrue(keys, keys.contains("pairs-ec") && keys.contains("pairs-rsa"));

        // Deleting one pair leaves the other pair in place.
        assertEquals("OK", call(p -> security.deleteKeyPair("pairs-rsa", null, p)));
        assertEquals(false, call(p -> security.doesKeyExists("pairs-rsa", null, p)));
        assertEquals(true, call(p -> security.doesKeyExists("pairs-ec", null, p)));
        assertEquals("rejected 0103", call(p -> security.getKey("pairs-rsa", null, p)));
    }

    @Test
    public void secretsAreStoredReadAndRemoved() {
        byte[] secret = "12345678901234567890".getBytes();
        // The secret is stored as Base32 but read back as Base64 of the raw bytes, so getSecret
        // returns the decoded secret, not the string that was given.
        assertEquals("OK", call(p -> security.storeSecret("secret", new Base32().encodeAsString(secret), "sha1", p)));
        assertArrayEquals(secret, decode(call(p -> security.getSecret("secret", p))));
        assertEquals(true, call(p -> security.doesSecretExists("secret", p)));

        // getSecret on a removed name rejects with 0103, the same code as a missing key pair.
        assertEquals("OK", call(p -> security.removeSecret("secret", p)));
        assertEquals(false, call(p -> security.doesSecretExists("secret", p)));
        assertEquals("rejected 0103", call(p -> security.getSecret("secret", p)));
    }

    @Test
    public void passwordKeyEncryptsAndDecrypts() {
        // The second call, with another password, resolves Key Already Exists instead of
        // rejecting.
        assertEquals("Key Created", call(p -> security.createPbkdf2("aes", "password", "salt", "sha256", 1000, 32, p)));
        assertEquals("Key Already Exists", call(p -> security.createPbkdf2("aes", "other", "salt", "sha256", 1000, 32, p)));

        for (String text : new String[] {"hello", "a text longer than one AES block"}) {
            String sealed = (String) call(p -> security.aesencrypt("aes", text, p));
            byte[] bytes = Base64.getDecoder().decode(sealed);
            // The expected length is 16 bytes plus the text padded to whole 16-byte blocks, with a
            // full extra block when the text already fills its blocks. "hello" (5 bytes) gives 16
            // + 16 = 32. The 32-character text gives 16 + 3 × 16 = 64.
            assertEquals(16 + (text.length() / 16 + 1) * 16, bytes.length);
            assertEquals(text, call(p -> security.aesdecrypt("aes", sealed, p)));
        }
        // Keeping 21 bytes leaves the 16 leading bytes and only 5 bytes of the first block, which
        // is not a whole block. Decrypting it rejects with 0106, as does text that is not Base64.
        String cut = Base64.getEncoder().encodeToString(Arrays.copyOf(decode(call(p -> security.aesencrypt("aes", "hello", p))), 21));
        assertEquals("rejected 0106", call(p -> security.aesdecrypt("aes", cut, p)));
        assertEquals("rejected 0106", call(p -> security.aesdecrypt("aes", "not base64!", p)));
    }

    @Test
    public void enrollmentPskComesFromManagedRestrictions() {
        RestrictionsManager restrictions = app.get().getSystemService(RestrictionsManager.class);
        Bundle bundle = new Bundle();
        shadowOf(restrictions).setApplicationRestrictions(bundle);
        // An empty restrictions bundle resolves an empty string rather than rejecting.
        assertEquals("", call(security::getEnrollmentPsk));

        bundle.putString("sollatia.enrollment.psk", "psk-value");
        shadowOf(restrictions).setApplicationRestrictions(bundle);
        assertEquals("psk-value", call(security::getEnrollmentPsk));
    }
}
