/*
 * Switches the app's logback loggers between INFO and DEBUG and, around each switch, dumps the
 * device log buffer through logcat into the app's private logs directory. toggleDebugging reads
 * the package logger's level and then calls generateLogs. When it leaves debug mode it also calls
 * copyLogs, which uses FileUtility.copyFiles to copy that directory into a dated folder under the
 * public Documents directory. Levels change only after these steps succeed, so a failed dump or
 * copy leaves logging as it was. isDebug reads the same package logger that toggleDebugging tests.
 */
package com.sollatia.mobile.wallet.utilities;

import android.os.Environment;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.sollatia.mobile.wallet.errors.BasicError;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugUtility {
    private static Logger logger = LoggerFactory.getLogger(DebugUtility.class);

    public DebugUtility() {}

    /**
     * Runs "logcat -d -f" to dump the current log buffer into logs/main.log, waits for logcat to
     * finish writing and then releases the process.
     */
    public static void generateLogs() throws BasicError {
        File logFile = new File("/data/data/com.sollatia.mobile.wallet/logs", "main.log");
        // The -d flag makes logcat dump the current buffer and exit instead of streaming, and -f
        // names the output file; without -d the process would keep running and waitFor would not
        // return.
        String command = String.format("logcat -df %s", logFile.getAbsolutePath());
        try {
            Process process = Runtime.getRuntime().exec(command);
            // Blocks until logcat exits, so the file is complete before a caller such as copyLogs
            // reads it; an interrupt lands in the catch and is reported as BasicError.
            process.waitFor();
            process.destroy();
        } catch (IOException | InterruptedException e) {
            logger.error("Unable to generate client logs");
            throw new BasicError("Unable to generate client logs");
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static void copyLogs() throws BasicError {
        // The folder name is a fixed prefix plus the current local date, so repeated copies on the
        // same day go into the same folder and overwrite files with the same name.
        String targetFolderDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String targetFolderName = String.format("axiad.%s", targetFolderDate);
        File externalWritableDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File targetDestination = new File(externalWritableDirectory, targetFolderName);
        if (!isExternalStorageWritable()) {
            throw new BasicError("External Storage is not writable, please allow the permission");
        }
        // mkdirs also returns false when the folder already exists, as on a second copy the same
        // day, so this only logs and continues; copyFile creates any missing parent directories
        // itself.
        if (!targetDestination.mkdirs()) {
            logger.error("Log Destination not Created");
        }
        try {
            // copyFiles appends the source's own name to the destination, so the log file main.log
            // ends up at <dated folder>/logs/main.log.
            FileUtility.copyFiles("/data/data/com.sollatia.mobile.wallet/logs/", targetDestination.getAbsolutePath());
        } catch (IOException e) {
            logger.error("Unable to copy log files: {}", e.getMessage(), e);
            throw new BasicError("Unable to copy logs");
        }
    }

    public static void toggleDebugging() throws BasicError {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        Level appLevel;
        Level currentLevel;
        // The package-level logger's explicitly set level decides the direction; anything other
        // than INFO, including DEBUG or no level set on that logger, falls to the else branch and
        // switches to INFO.
        currentLevel = loggerContext.getLogger("com.sollatia.mobile.wallet").getLevel();
        if (currentLevel == Level.INFO) {
            appLevel = Level.DEBUG;
            try {
                generateLogs();
                logger.info("generate client logs");
            } catch (BasicError e) {
                logger.error("Unable to generate client logs .. enabling remaining debug");
                throw e;
            }
        } else {
            appLevel = Level.INFO;
            try {
                logger.info("generate client logs");
                generateLogs();
            } catch (BasicError e) {
                throw e;
            }

            // Leaving debug mode also exports the logs, so the output captured by generateLogs
            // just above is what gets copied.
            try {
                logger.info("copying logs to public directory");
                copyLogs();
            } catch (BasicError e) {
                logger.error("Unable to purge logs: {}", e.getMessage(), e);
                throw e;
            }
        }

        // Applied to every logger in the context, not just the package one; the loop variable
        // shadows the static logger field, and the loop is reached only if no BasicError was
        // thrown above.
        for (ch.qos.logback.classic.Logger logger : loggerContext.getLoggerList()) {
            logger.setLevel(appLevel);
        }
    }

    /**
     * True only for an explicit DEBUG level on the package logger, which is the level
     * toggleDebugging sets when it starts from INFO.
     */
    public static boolean isDebug() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        return loggerContext.getLogger("com.sollatia.mobile.wallet").getLevel() == Level.DEBUG;
    }
}
