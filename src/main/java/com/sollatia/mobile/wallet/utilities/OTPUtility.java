/*
 * Generates one-time passwords with the otp library: time-based codes for one instant or for a run
 * of consecutive periods, and counter-based codes. The algorithm name passes through
 * SecurityUtility.getAlgorithm before it reaches the generators. Every code is returned
 * zero-padded and wrapped in literal double quotes.
 */
package com.sollatia.mobile.wallet.utilities;

import com.eatthepath.otp.HmacOneTimePasswordGenerator;
import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;

public class OTPUtility {

    public Queue<String> generateTOTPs(
            Key key,
            int numberOfCodes,
            int periodSeconds,
            String algorithm,
            int digits
    ) {
        Queue<String> codes = new LinkedList<>();
        // One clock read anchors the whole run, so codes fall on consecutive periods even if
        // generation is slow; for example, 3 codes with a 30-second period use now, now+30s and
        // now+60s.
        Instant now = Instant.now();
        for (int i = 0; i < numberOfCodes; i++) {
            try {
                codes.add(
                        generateTOTP(
                                key,
                                now,
                                periodSeconds,
                                algorithm,
                                digits
                        )
                );
                now = now.plus(Duration.ofSeconds(periodSeconds));
            } catch (InvalidKeyException | NoSuchAlgorithmException e) {
                // Any failure discards the codes already made and returns an empty queue, so
                // callers get all requested codes or none; a zero or negative numberOfCodes also
                // yields an empty queue.
                return new LinkedList<>();
            }
        }
        return codes;
    }

    /**
     * algorithm is mapped through SecurityUtility.getAlgorithm.
     */
    public String generateTOTP(
            Key key,
            Instant now,
            int periodSeconds,
            String algorithm,
            int digits
    ) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            String alg = SecurityUtility.getAlgorithm(algorithm);
            final TimeBasedOneTimePasswordGenerator totp =
                    new TimeBasedOneTimePasswordGenerator(
                            Duration.ofSeconds(periodSeconds),
                            digits,
                            alg);
            int otp = totp.generateOneTimePassword(key, now);
            // Pads to the digit count and adds a quote character at each end: with digits 6 and
            // otp 4821 the result is 004821 wrapped in quotes, eight characters long.
            return String.format("\"%0" + digits + "d\"", otp);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * Counter-based code, formatted the same way as generateTOTP.
     */
    public String generateHOTP(
            Key key,
            int counter,
            String algorithm,
            int digits
    ) throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            String alg = SecurityUtility.getAlgorithm(algorithm);
            final HmacOneTimePasswordGenerator hotp =
                    new HOTPCode(
                            digits,
                            alg);
            // The int counter widens to the long that the generator takes, so counters above
            // Integer.MAX_VALUE cannot be requested here.
            int otp = hotp.generateOneTimePassword(key, counter);
            return String.format("\"%0" + digits + "d\"", otp);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw e;
        }
    }

    /**
     * An inner non-static class, so each instance is tied to an OTPUtility, and generateHOTP
     * creates it through this; it only forwards the digit count and algorithm to the superclass
     * constructor.
     */
    public class HOTPCode extends HmacOneTimePasswordGenerator {
        public HOTPCode(int codeDigits, String algorithm) throws NoSuchAlgorithmException {
            super(codeDigits, algorithm);
        }
    }
}
