/*
 * Checks one-time codes and JWT operations against values produced independently of the modules.
 * TOTP codes are recomputed from the known key with javax.crypto's HMAC. HOTP codes are compared
 * with fixed strings. Signatures and encryptions are checked with jose4j, using public keys
 * exported by SecurityModule. Every test starts with a cleared auth context and the shared secret
 * stored under otp. Tests that set a secure lock screen must answer the credential screen before
 * the pending promise settles.
 */
package com.sollatia.mobile.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;

import com.sollatia.mobile.wallet.api.JwtModule;
import com.sollatia.mobile.wallet.api.OTPModule;
import com.sollatia.mobile.wallet.api.SecurityModule;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class OtpJwtTest extends AppTest {

    /** The test key of RFC 4226 and RFC 6238 (SHA-1), Base32 as JavaScript stores it. */
    private static final byte[] KEY = "12345678901234567890".getBytes();
    private static final String KEY_BASE32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private SecurityModule security;
    private OTPModule otp;
    private JwtModule jwt;

    @Before
    public void takeModules() {
        security = module(SecurityModule.class);
        otp = module(OTPModule.class);
        jwt = module(JwtModule.class);
        // Cleared before storing, so no authentication granted in an earlier test carries over and
        // a call that needs the credential has to ask again.
        security.invalidateAuthContext();
        // Stored with a throwaway Result; the outcome of storing is not checked here.
        security.storeSecret("otp", KEY_BASE32, "sha1", new Result());
    }

    private void secureLockScreen() {
        // Marks the lock screen as secure, which is what makes key use wait for the device
        // credential in the tests below.
        shadowOf(app.get().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** Answers the device-credential screen that the app started, which must have been started. */
    private void answerCredentialScreen(int resultCode) {
        // Answers through the activity's result path, which the ReactActivity stub forwards to the
        // React context and from there to the waiting module.
        ShadowActivity activity = shadowOf(app.get());
        // getNextStartedActivityForResult removes the request it returns, so each call answers
        // exactly one started screen.
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertNotNull("the device-credential screen was not started", started);
        activity.receiveResult(started.intent, resultCode, null);
    }

    /** RFC 6238 codes, computed here from the key: 8 digits, 4 periods of 60 s from the given step. */
    private static String totps(long step) throws Exception {
        // Dynamic truncation: the low 4 bits of the last hash byte choose an offset, the 4 bytes
        // at that offset are read big-endian, and the sign bit is cleared. For example, a last
        // byte of 0x5a gives offset 10 and reads hash[10..13].
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
        List<String> codes = new ArrayList<>();
        // Uses four consecutive counters from step, matching the 4 codes requested from
        // generateTOTP. The list's toString puts the quoted codes inside brackets separated by ",
        // ", which is the form the module's result is compared with.
        for (long counter = step; counter < step + 4; counter++) {
            // ByteBuffer writes the counter big-endian as the 8-byte HMAC message.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int binary = ByteBuffer.wrap(hash, hash[hash.length - 1] & 0xf, 4).getInt() & 0x7fffffff;
            // The remainder modulo 10^8 gives 8 digits. %08d keeps leading zeros, so 1234567
            // becomes "01234567", and the quotes match the module's quoted strings.
            codes.add(String.format("\"%08d\"", binary % 100_000_000));
        }
        return codes.toString();
    }

    private Result totp() throws Exception {
        Result result = new Result();
        // Requests secret otp, 4 codes, a 60-second period, SHA-1 and 8 digits, the same values
        // totps uses.
        otp.generateTOTP("otp", 4, 60, "sha1", 8, result);
        return result;
    }

    private void assertTotps(Result result, long before) throws Exception {
        // Accepts codes from the step read before the call or the step read after it, so a run
        // that crosses a 60-second boundary still passes. For example, before 100 and after 101
        // accepts steps 100 to 103 or steps 101 to 104.
        long after = Instant.now().getEpochSecond() / 60;
        assertTrue(String.valueOf(result.value), result.value.equals(totps(before)) || result.value.equals(totps(after)));
    }

    @Test
    public void totpCodesFollowRfc6238() throws Exception {
        long before = Instant.now().getEpochSecond() / 60;
        assertTotps(totp(), before);
    }

    @Test
    public void totpOnSecureDeviceAsksForCredentialFirst() throws Exception {
        // With a secure lock screen, the call waits for the credential screen, and its promise
        // holds nothing until the screen is answered.
        secureLockScreen();
        long before = Instant.now().getEpochSecond() / 60;
        Result granted = totp();
        assertNull(granted.value);
        answerCredentialScreen(Activity.RESULT_OK);
        assertTotps(granted, before);

        // Clearing the context makes the next call ask for the credential again instead of reusing
        // the grant just given.
        security.invalidateAuthContext();
        Result cancelled = totp();
        answerCredentialScreen(Activity.RESULT_CANCELED);
        // Cancelling the credential screen rejects the pending call with E_CANCELLED.
        assertEquals("E_CANCELLED", cancelled.code);
    }

    @Test
    public void hotpCodesFollowRfc4226() {
        Result first = new Result();
        // Counters 0 and 1 with 6 digits. These expected strings are fixed, unlike the TOTP codes,
        // which are computed in the test.
        otp.generateHOTP("otp", 0, "sha1", 6, first);
        Result second = new Result();
        otp.generateHOTP("otp", 1, "sha1", 6, second);
        assertEquals("\"755224\"", first.value);
        assertEquals("\"287082\"", second.value);
    }

    /**
     * getKey is expected to resolve the public key as Base64 of its X.509 encoding. The MIME
     * decoder also accepts line breaks in that text.
     */
    private PublicKey publicKey(String alias, String algorithm) throws Exception {
        Result key = new Result();
        security.getKey(alias, null, key);
        return KeyFactory.getInstance(algorithm)
            .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode((String) key.value)));
    }

    private void assertSigned(Result signed, String alias, String algorithm, String alg) throws Exception {
        // Verifying with the exported public key shows that the module signed with the private
        // half under the same alias, using the expected alg header and leaving the payload
        // unchanged.
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization((String) signed.value);
        jws.setKey(publicKey(alias, algorithm));
        assertEquals(alg, jws.getAlgorithmHeaderValue());
        assertTrue(jws.verifySignature());
        assertEquals("to be signed", jws.getPayload());
    }

    @Test
    public void jwtSignsWithStoredKeys() throws Exception {
        // The RSA pair is used while the lock screen is not yet secure, so signing resolves at
        // once.
        security.createKeyPair("jwt-rsa", "rsa", null, new Result());
        Result rsa = new Result();
        jwt.sign("jwt-rsa", "rsa", "to be signed", rsa);
        assertSigned(rsa, "jwt-rsa", "RSA", "RS256");

        // From here on the lock screen is secure, so signing with the EC pair waits for the
        // credential screen before resolving.
        secureLockScreen();
        security.createKeyPair("jwt-ec", "ec", null, new Result());
        Result ec = new Result();
        jwt.sign("jwt-ec", "ec", "to be signed", ec);
        assertNull(ec.value);
        answerCredentialScreen(Activity.RESULT_OK);
        assertSigned(ec, "jwt-ec", "EC", "ES256");

        // An alias with no key rejects with 0109. decrypt uses a different code, 0106, for the
        // same case.
        Result unknown = new Result();
        jwt.sign("jwt-none", "rsa", "to be signed", unknown);
        assertEquals("0109", unknown.code);
    }

    @Test
    public void jweForStoredKeyDecrypts() throws Exception {
        security.createKeyPair("jwe-rsa", "rsa", null, new Result());
        // The JWE is built in the test with the exported public key. RSA-OAEP-256 wraps a content
        // key, which is used with AES-128-CBC and HMAC-SHA-256, so decrypting needs the module's
        // private key.
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        jwe.setKey(publicKey("jwe-rsa", "RSA"));
        jwe.setPayload("secret message");

        Result plain = new Result();
        jwt.decrypt("jwe-rsa", "rsa", jwe.getCompactSerialization(), plain);
        assertEquals("secret message", plain.value);
        Result unknown = new Result();
        jwt.decrypt("jwe-none", "rsa", jwe.getCompactSerialization(), unknown);
        // On decrypt, a missing alias rejects with 0106.
        assertEquals("0106", unknown.code);
    }
}
