/*
 * Signs payloads as compact JWS and decrypts compact JWE strings with jose4j, using the private
 * key of a named Android Keystore entry. sign and decrypt each open the keystore through
 * SecurityUtility, reject unknown aliases and then fetch the key pair. translateAlgorithm maps a
 * short key-type name to the JWS algorithm identifier that sign places in its header. jose4j
 * failures are logged and rethrown as SecurityError.
 */
package com.sollatia.mobile.wallet.utilities;

import com.sollatia.mobile.wallet.errors.SecurityError;

import java.security.KeyPair;
import java.security.KeyStoreException;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtility {
    private static Logger logger = LoggerFactory.getLogger(JwtUtility.class);

    public String sign(String alias, String algorithm, String data)
            throws KeyStoreException, JoseException, SecurityError {
        SecurityUtility securityUtility;
        try {
            // Any keystore access failure is replaced by a generic SecurityError, so the original
            // message reaches only the printed stack trace.
            securityUtility = new SecurityUtility("AndroidKeyStore");
        } catch (SecurityError e) {
            e.printStackTrace();
            throw new SecurityError("Unable to access keystore");
        }

        if (!securityUtility.doesKeyExists(alias)) {
            throw new SecurityError("The alias used does not exist");
        }
        KeyPair keypair = securityUtility.getKeyPair(alias);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(data);
        jws.setAlgorithmHeaderValue(algorithm);
        // Only the private key is used. The result has the form header.payload.signature, with the
        // algorithm header as given, and that algorithm has to match the key type, for example
        // RS256 for an RSA key.
        jws.setKey(keypair.getPrivate());

        try {
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            logger.error("unable to sign data: {}", e.getMessage(), e);
            e.printStackTrace();
            throw new SecurityError("Unable to sign data");
        }
    }

    public String translateAlgorithm(String algorithm) {
        // Matching ignores case, so "RSA" and "rsa" both give RS256 and "EC" gives ES256 on P-256.
        // Any other value throws, so the empty initial value is never returned, and SecurityError
        // needs no throws clause here because it is unchecked.
        String signingAlgorithm = "";
        if (algorithm.equalsIgnoreCase("rsa")) {
            signingAlgorithm = AlgorithmIdentifiers.RSA_USING_SHA256;
        } else if (algorithm.equalsIgnoreCase("ec")) {
            signingAlgorithm = AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256;
        } else {
            throw new SecurityError("Unable to translate algorithm");
        }
        return signingAlgorithm;
    }

    public String decrypt(String alias, String data)
            throws KeyStoreException, JoseException, SecurityError {
        SecurityUtility securityUtility;
        try {
            securityUtility = new SecurityUtility("AndroidKeyStore");
        } catch (SecurityError e) {
            e.printStackTrace();
            throw new SecurityError("Unable to access keystore");
        }
        if (!securityUtility.doesKeyExists(alias)) {
            throw new SecurityError("The alias used does not exist");
        }
        KeyPair keypair = securityUtility.getKeyPair(alias);
        JsonWebEncryption jwe = new JsonWebEncryption();
        // Turns off jose4j's checks on the supplied key, so a key that jose4j would otherwise
        // reject is still used for decryption.
        jwe.setDoKeyValidation(false);
        jwe.setKey(keypair.getPrivate());
        try {
            // The five-part compact form is parsed here and decrypted with the private key in
            // getPayload; a failure in either step becomes SecurityError.
            jwe.setCompactSerialization(data);
            return jwe.getPayload();
        } catch (JoseException e) {
            logger.error("unable to get decrypted data: {}", e.getMessage(), e);
            e.printStackTrace();
            throw new SecurityError("Unable to decrypt data");
        }
    }
}
