/*
 * Wraps a Java KeyStore, normally the Android keystore, to create, look up, export and delete keys
 * and secrets by alias. The constructor loads the store once, and later methods all work on that
 * same instance. The type name is also passed as the provider when key pairs are generated.
 * generateKey picks an RSA or EC generator, while secrets are stored as HMAC keys. Work that spans
 * all aliases, such as listing and deleting, goes through cycle, which feeds each alias to a
 * callback. Failures surface as SecurityError, often with the underlying exception logged and a
 * new message put in its place.
 */
package com.sollatia.mobile.wallet.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;

import com.sollatia.mobile.wallet.errors.SecurityError;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtility {
    /**
     * Kept as given and used as the provider name for KeyPairGenerator in both generate methods.
     */
    private String keyStoreType;
    /**
     * Set only when the constructor is given AndroidKeyStore. It is loaded with null parameters
     * because the Android keystore takes no stream or password.
     */
    private KeyStore keyStore;

    private static final Logger log = LoggerFactory.getLogger(SecurityUtility.class);

    public SecurityUtility(String keyStoreType) throws SecurityError {
        this.keyStoreType = keyStoreType;

        try {
            // The name is compared ignoring case, but the store is always requested under the
            // exact name AndroidKeyStore.
            if (keyStoreType.equalsIgnoreCase("AndroidKeyStore")) {
                this.keyStore = KeyStore.getInstance("AndroidKeyStore");
                this.keyStore.load(null, null);
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new SecurityError("Unknown KeyStore Exception");
        }
    }

    /**
     * Collects every alias in the order the store enumerates them. An empty store gives an empty
     * list.
     */
    public ArrayList<String> listKeys() throws SecurityError {
        ArrayList<String> keys = new ArrayList<>();

        try {
            this.cycle(keys::add);
        } catch (SecurityError e) {
            throw e;
        }

        return keys;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void generateKey(String keyName, String keyType, Context context) throws SecurityError {
        try {
            if (keyType.equals("EC")) {
                this.generateECCKey(keyName);
            } else if (keyType.equals("RSA")) {
                this.generateRSAKey(keyName, context);
            } else {
                throw new SecurityError("Invalid Key Type");
            }
        } catch (SecurityError e) {
            throw new SecurityError("Unable to generate key");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void generateRSAKey(String keyName, Context context) throws SecurityError {
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            end.add(Calendar.YEAR, 1);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", this.keyStoreType);

            kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(keyName)
                    .setSubject(new X500Principal("CN=Android Wallet, O=Axiad IDs"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());

            kpg.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
            throw new SecurityError("Invalid Algorithm");
        } catch (NoSuchProviderException e) {
            log.error("Invalid Provider", e);
            throw new SecurityError("Invalid Provider");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void generateECCKey(String keyName) throws SecurityError {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", this.keyStoreType);

            kpg.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .build());

            kpg.generateKeyPair();
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
            throw new SecurityError("Invalid Algorithm");
        } catch (NoSuchProviderException e) {
            log.error("Invalid Provider", e);
            throw new SecurityError("Invalid Provider");
        }
    }

    public void deleteKey(String keyName) throws SecurityError {
        // The alias is matched ignoring case, and the matching entry is deleted under its stored
        // alias. When nothing matches, nothing happens and no error is raised.
        this.cycle((alias) -> {
            if (alias.equalsIgnoreCase(keyName)) {
                try {
                    this.keyStore.deleteEntry(alias);
                } catch (KeyStoreException e) {
                    log.error("Unable to delete key pair", e);
                    // SecurityError needs no throws clause inside AliasHandler.apply, so it is
                    // unchecked. Thrown here, it ends the loop in cycle and reaches the caller.
                    throw new SecurityError("Unable to delete key");
                }
            }
        });
    }

    /**
     * Reads the entry without a protection parameter. The public half comes from the entry's
     * certificate, not from a separately stored public key.
     */
    public KeyPair getKeyPair(String keyName) throws SecurityError {
        try {
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) this.keyStore.getEntry(keyName, null);

            // KeyStore.getEntry returns null for an unknown alias. This check turns a missing key
            // into a SecurityError instead of a NullPointerException on the next line.
            if (entry == null) {
                throw new SecurityError("Unknown Alias");
            }

            return new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
        } catch (NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
            throw new SecurityError("Invalid Algorithm");
        } catch (UnrecoverableEntryException e) {
            log.error("Invalid access to key", e);
            throw new SecurityError("Invalid Key Retrieval");
        } catch (KeyStoreException e) {
            log.error("Unknown Keystore Issue");
            throw new SecurityError("Unknown Keystore Issue");
        }
    }

    /**
     * Uses an exact alias match through containsAlias, unlike deleteKey, which ignores case.
     */
    public boolean doesKeyExists(String keyName) throws SecurityError {
        try {
            return this.keyStore.containsAlias(keyName);
        } catch (KeyStoreException e) {
            log.error("Unknown Keystore Issue", e);
            throw new SecurityError("Unable to determine key existence");
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void storeSecret(String name, byte[] secret, String algorithm) throws SecurityError {
        try {
            String secretAlgorithm = getAlgorithm(algorithm);

            SecretKeySpec key = new SecretKeySpec(secret, 0, secret.length, secretAlgorithm);

            KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(key);

            // The entry is restricted to the sign purpose, which for an HMAC key means computing
            // MACs.
            @SuppressLint("WrongConstant")
            KeyProtection protection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN).build();

            this.keyStore.setEntry(name, entry, protection);
        } catch (KeyStoreException e) {
            log.error("Unable to store secure element for {}", name, e);
            throw new SecurityError("Unable to store secure element");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void storeSecret(String name, SecretKey secret, KeyStore.ProtectionParameter protection) {
        try {
            KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secret);

            this.keyStore.setEntry(name, entry, protection);
        } catch (KeyStoreException e) {
            log.error("Unable to store secure element for {}", name, e);
            throw new SecurityError("Unable to store secure element");
        }
    }

    /**
     * Performs the same case-insensitive removal as deleteKey, and only the error message differs.
     */
    public void removeSecret(String keyName) {
        try {
            this.deleteKey(keyName);
        } catch (SecurityError e) {
            throw new SecurityError("Unable to remove secret");
        }
    }

    /**
     * Checks existence first so that an unknown alias raises a SecurityError before getKeyPair
     * runs. Every SecurityError becomes Unable to get public key. Base64.DEFAULT wraps long output
     * into lines and ends with a newline, so callers comparing strings must allow for that.
     */
    public String getBase64PublicKey(String alias) throws SecurityError {
        try {
            if (!this.doesKeyExists(alias)) {
                throw new SecurityError("Key does not exist");
            }

            return Base64.encodeToString(this.getKeyPair(alias).getPublic().getEncoded(), Base64.DEFAULT);
        } catch (SecurityError e) {
            throw new SecurityError("Unable to get public key");
        }
    }

    /**
     * Unlike getSecret, an unknown alias returns null here instead of raising an error.
     */
    public Key getKey(String keyName) throws SecurityError {
        try {
            return this.keyStore.getKey(keyName, null);
        } catch (NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
            throw new SecurityError("Invalid Algorithm");
        } catch (UnrecoverableEntryException e) {
            log.error("Invalid access to key", e);
            throw new SecurityError("Invalid Key Retrieval");
        } catch (KeyStoreException e) {
            log.error("Unknown Keystore Issue");
            throw new SecurityError("Unknown Keystore Issue");
        }
    }


    public String getSecret(String keyName) throws SecurityError {
        try {
            Key secret = this.keyStore.getKey(keyName, null);

            if (secret == null) {
                throw new SecurityError("Unknown Alias");
            }

            // getEncoded returns null when the store does not release the key material. Such
            // secrets exist but cannot be read back as text.
            if (secret.getEncoded() == null) {
                throw new SecurityError("Secret not readable");
            }

            return Base64.encodeToString(secret.getEncoded(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            log.error("Invalid Algorithm", e);
            throw new SecurityError("Invalid Algorithm");
        } catch (UnrecoverableEntryException e) {
            log.error("Invalid access to key", e);
            throw new SecurityError("Invalid Key Retrieval");
        } catch (KeyStoreException e) {
            log.error("Unknown Keystore Issue");
            throw new SecurityError("Unknown Keystore Issue");
        }
    }

    /**
     * Matching ignores case, so EC and ec both give KeyProperties.KEY_ALGORITHM_EC.
     */
    public String translateKey(String keyType) throws SecurityError {
        if (keyType.equalsIgnoreCase("ec")) {
            return KeyProperties.KEY_ALGORITHM_EC;
        } else if (keyType.equalsIgnoreCase("rsa")) {
            return KeyProperties.KEY_ALGORITHM_RSA;
        } else {
            throw new SecurityError("Invalid Key Type");
        }
    }

    /**
     * Callback for cycle, which calls apply once per alias.
     */
    public interface AliasHandler {
        void apply(String alias);
    }

    /**
     * Takes the alias enumeration once and calls the handler for each alias in order. An exception
     * from the handler stops the loop and propagates to the caller.
     */
    private void cycle(AliasHandler handler) throws SecurityError {
        Enumeration<String> aliases;

        try {
            aliases = this.keyStore.aliases();
        } catch (KeyStoreException e) {
            log.error("Unable to retrieve aliases", e);
            throw new SecurityError("Unable to retrieve aliases");
        }

        while (aliases.hasMoreElements()) {
            handler.apply(aliases.nextElement());
        }
    }

    /**
     * Matching is exact and lower case: sha256 gives HmacSHA256, but SHA256 or any other value
     * falls through to HmacSHA1. A null argument makes the switch throw NullPointerException.
     */
    public static String getAlgorithm(String algorithm) {
        switch (algorithm) {
            case "sha256":
                return "HmacSHA256";
            case "sha512":
                return "HmacSHA512";
            default:
                return "HmacSHA1";
        }
    }
}
