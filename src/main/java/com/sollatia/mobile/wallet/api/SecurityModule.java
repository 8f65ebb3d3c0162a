/*
 * Exposes Android keystore operations to JavaScript as a React Native native module: creating,
 * deleting and listing keys, storing and reading secrets, deriving an AES key from a password with
 * PBKDF2, and AES-CBC encryption and decryption. Each bridge method builds its own SecurityUtility
 * over the "AndroidKeyStore" provider, does one operation and settles the promise, resolving on
 * success and rejecting with a code from Codes on failure. aesencrypt and aesdecrypt use the same
 * CBC/PKCS7 transformation that createPbkdf2 permits for the key it stores. The module itself
 * keeps only the application context between calls.
 */
package com.sollatia.mobile.wallet.api;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.sollatia.mobile.wallet.constants.GenericConstants;
import com.sollatia.mobile.wallet.errors.Codes;
import com.sollatia.mobile.wallet.errors.SecurityError;
import com.sollatia.mobile.wallet.utilities.Keyguard;
import com.sollatia.mobile.wallet.utilities.SecurityUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(SecurityModule.class);
    /**
     * Field initializers run after the superclass constructor, so the React application context is
     * already set when this runs; createKeyPair and getEnrollmentPsk use it.
     */
    private Context mContext = getReactApplicationContext();

    public SecurityModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this name, so renaming it breaks
        // every JavaScript caller.
        return "Security";
    }

    @ReactMethod
    public void createKeyPair(String alias, String keyType, String options, Promise promise) {
        // Only SecurityError is caught here, so any other throwable leaves the method instead of
        // rejecting the promise.
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            // translateKey maps the JavaScript-side keyType string to the form generateKey takes,
            // and the context is passed through for generation.
            securityUtility.generateKey(alias, securityUtility.translateKey(keyType), this.mContext);
            promise.resolve(GenericConstants.OK);
        } catch (SecurityError e) {
            log.error("Unable to create key pair", e);
            promise.reject(Codes.BAD_KEY_CREATE, e);
        }
    }

    @ReactMethod
    public void deleteKeyPair(String alias, String options, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            securityUtility.deleteKey(alias);
            promise.resolve(GenericConstants.OK);
        } catch (SecurityError e) {
            log.error("Unable to delete key pair", e);
            promise.reject(Codes.BAD_KEY_DELETE, e);
        }
    }

    @ReactMethod
    public void getKey(String alias, String options, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            // Resolves with the Base64 text that getBase64PublicKey produces for the alias.
            promise.resolve(securityUtility.getBase64PublicKey(alias));
        } catch (SecurityError e) {
            log.error("Unable to get key", e);
            promise.reject(Codes.BAD_KEY_GET, e);
        }
    }

    @ReactMethod
    public void storeSecret(String alias, String content, String options, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            // The incoming content is Base32 text decoded to raw bytes before storing, so callers
            // must encode the secret with Base32, not Base64.
            securityUtility.storeSecret(alias, new Base32().decode(content), options);
            promise.resolve(GenericConstants.OK);
        } catch (SecurityError e) {
            log.error("Unable to store secure element", e);
            promise.reject(Codes.BAD_KEY_PUT, e);
        }
    }

    @ReactMethod
    public void getSecret(String alias, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            // Whatever getSecret returns goes to JavaScript unchanged.
            promise.resolve(securityUtility.getSecret(alias));
        } catch (SecurityError e) {
            log.error("Unable to get secure element");
            promise.reject(Codes.BAD_KEY_GET, e);
        }
    }

    @ReactMethod
    public void  removeSecret(String alias, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            securityUtility.removeSecret(alias);
            promise.resolve(GenericConstants.OK);
        } catch (SecurityError e) {
            log.error("Unable to remove secret");
            promise.reject(Codes.BAD_KEY_DELETE, e);
        }
    }

    @ReactMethod
    public void doesSecretExists(String alias, Promise promise) {
        // Answers through the same keystore alias check as doesKeyExists, passing null for
        // options.
        doesKeyExists(alias, null, promise);
    }

    @ReactMethod
    public void doesKeyExists(String alias, String options, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            promise.resolve(securityUtility.doesKeyExists(alias));
        } catch (SecurityError e) {
            log.error("Unable to get secure element");
            promise.reject(Codes.BAD_KEY_GET, e);
        }
    }

    @ReactMethod
    public void listKeys(Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            // Resolves the toString() of listKeys's result, so JavaScript receives a single string
            // rather than a structured value.
            promise.resolve(securityUtility.listKeys().toString());
        } catch (SecurityError e) {
            promise.reject(Codes.BAD_KEY_GET, e);
        }
    }

    @ReactMethod
    public void createPbkdf2(String alias, String key, String salt, String hash, int kdfIter, int kdfLength, Promise promise) {
        // Created outside the try; the hash name is mapped to a JCA PBKDF2 algorithm name, and any
        // unrecognized value takes the default branch.
        SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
        String instance;
        switch (hash) {
            case "sha1": instance = "PBKDF2WithHmacSHA1"; break;
            case "sha256": instance = "PBKDF2WithHmacSHA256"; break;
            case "sha384": instance = "PBKDF2WithHmacSHA384"; break;
            case "sha512": instance = "PBKDF2WithHmacSHA512"; break;
            default: instance = "PBKDF2WithHmacSha256";
        }
        try {
            // An existing alias short-circuits: the promise resolves, not rejects, with "Key
            // Already Exists" and the stored key is left as it is even if the password differs.
            if (securityUtility.doesKeyExists(alias)) {
                promise.resolve("Key Already Exists");
                return;
            }
            SecretKeyFactory skf = SecretKeyFactory.getInstance(instance);
            // kdfLength is in bytes while PBEKeySpec wants bits, so 32 becomes 256 and yields a
            // 256-bit key; salt.getBytes() uses the platform default charset.
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt.getBytes(), kdfIter, kdfLength * 8);
            SecretKey secret = skf.generateSecret(keySpec);
            // The stored key may only encrypt and decrypt with CBC and PKCS7 padding, matching the
            // "AES/CBC/PKCS7Padding" transformation in aesencrypt and aesdecrypt.
            KeyProtection keyProtection = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            // The derived bytes are rewrapped with the algorithm name "AES" so the keystore
            // receives them as an AES key rather than under the PBKDF2 algorithm name.
            SecretKey finalKey = new SecretKeySpec(secret.getEncoded(), "AES");
            securityUtility.storeSecret(alias, finalKey, keyProtection);
            promise.resolve("Key Created");
        } catch (Exception e) {
            log.error("Unable to create key from password", e);
            promise.reject(Codes.BAD_KEY_CREATE, e);
        }
    }

    @ReactMethod
    public void aesencrypt(String alias, String content, Promise promise) {
        SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
        try {
            Key key = securityUtility.getKey(alias);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is supplied, so the cipher generates a fresh one on each call; getIV reads it
            // back so it can travel with the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] IV = c.getIV();
            // content.getBytes() uses the platform default charset, while aesdecrypt decodes the
            // plaintext as UTF-8.
            byte[] message = c.doFinal(content.getBytes());
            // Output is the IV followed by the ciphertext, then Base64; for example, a 2-byte
            // message pads to one 16-byte block, giving 16 + 16 = 32 bytes and 44 Base64
            // characters.
            ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[IV.length + message.length]);
            byteBuffer.put(IV).put(message);
            promise.resolve(Base64.getEncoder().encodeToString(byteBuffer.array()));
        } catch (Exception e) {
            log.error("Unable to AES Encrypt", e);
            promise.reject(Codes.BAD_ENC_OP, e);
        }
    }

    @ReactMethod
    public void aesdecrypt(String alias, String content, Promise promise) {
        try {
            SecurityUtility securityUtility = new SecurityUtility("AndroidKeyStore");
            Key key = securityUtility.getKey(alias);

            byte[] contentBytes = Base64.getDecoder().decode(content);

            // The first 16 bytes hold the IV, the rest is the ciphertext
            byte[] IV = Arrays.copyOfRange(contentBytes, 0, 16);
            // If the decoded input is shorter than 16 bytes, this range has a start past its end
            // and throws, which ends in a BAD_DEC_OP rejection.
            byte[] enc = Arrays.copyOfRange(contentBytes, 16, contentBytes.length);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV);
            c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] res = c.doFinal(enc);
            promise.resolve(new String(res, "UTF8"));
        } catch (Exception | SecurityError e) {
            log.error("Unable to AES Decrypt", e);
            promise.reject(Codes.BAD_DEC_OP, e);
        }
    }

    @ReactMethod
    public void invalidateAuthContext() {
        // Clears the shared Keyguard authentication flag; there is no promise, so JavaScript gets
        // no result or error back.
        Keyguard.getInstance().setAuthenticated(false);
    }

    @ReactMethod
    public void getEnrollmentPsk(Promise promise) {
        // Reads the managed configuration that device policy sets for this app.
        RestrictionsManager restrictionsManager = (RestrictionsManager) mContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle bundle = restrictionsManager.getApplicationRestrictions();
        // A missing entry resolves to an empty string rather than rejecting, so callers must treat
        // an empty result as absent.
        if (!bundle.containsKey("sollatia.enrollment.psk")) {
            promise.resolve("");
            return;
        }
        promise.resolve(bundle.getString("sollatia.enrollment.psk"));
    }
}
