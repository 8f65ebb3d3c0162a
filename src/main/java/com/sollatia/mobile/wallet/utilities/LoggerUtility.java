/*
 * Forwards a message to SLF4J at the level named by a string.
 */
package com.sollatia.mobile.wallet.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerUtility {
    private static final Logger logger = LoggerFactory.getLogger(LoggerUtility.class);

    public static void log(String message, String type) {
        // Matching is exact and case-sensitive, so "DEBUG" or any unknown type logs at info; a
        // null type throws NullPointerException from the string switch.
        switch (type) {
            case "debug":
                logger.debug(message);
                break;
            case "warn":
                logger.warn(message);
                break;
            case "error":
                logger.error(message);
                break;
            default:
                logger.info(message);
                break;
        }
    }
}
