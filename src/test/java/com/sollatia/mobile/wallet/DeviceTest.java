/*
 * Exercises the device-facing modules through their promises. It covers copying the app's log
 * files to public Documents storage, toggling debug logging, reading the health checks, and
 * passing JavaScript log calls to the logger at the matching level. Before each call, storage
 * state, settings and build tags are set through Robolectric shadows, so both branches of each
 * module are reached.
 */
package com.sollatia.mobile.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;

import com.sollatia.mobile.wallet.api.DebugModule;
import com.sollatia.mobile.wallet.api.HealthModule;
import com.sollatia.mobile.wallet.api.LoggerModule;
import com.sollatia.mobile.wallet.utilities.LoggerUtility;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.LoggerFactory;

public class DeviceTest extends AppTest {

    /**
     * The app's private logs folder. Tests write files here and expect the copies to reproduce
     * them.
     */
    private static final File LOGS = new File("/data/data/com.sollatia.mobile.wallet/logs");

    /**
     * Builds the path where a copy is expected: under public Documents, in a folder named from a
     * fixed prefix and today's yyyy-MM-dd date, then logs/ and the file name.
     */
    private static File copied(String name) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        return new File(documents, "axiad." + day + "/logs/" + name);
    }

    @Test
    public void logsAreCopiedToDocuments() throws Exception {
        DebugModule debugger = module(DebugModule.class);
        LOGS.mkdirs();
        Files.writeString(new File(LOGS, "wallet.log").toPath(), "a line of the app's log");

        // Nothing has marked external storage mounted yet, so this call takes the rejection path.
        // A fresh Result is used for the success case, so no field carries over.
        Result unmounted = new Result();
        debugger.copyLogs(unmounted);
        assertEquals("9999", unmounted.code);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Result copy = new Result();
        debugger.copyLogs(copy);
        // The promise resolves with the Documents folder's absolute path, not with the path of the
        // copied file.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
            copy.value);
        assertEquals("a line of the app's log", Files.readString(copied("wallet.log").toPath()));
    }

    /**
     * Combines two promises into one value. If the toggle rejects, the result is "rejected <code>,
     * debug <value>", which shows isDebug still answered. Otherwise it is isDebug's Boolean.
     */
    private Object toggleThenIsDebug(DebugModule debugger) {
        Result toggled = new Result();
        debugger.toggleDebugging(toggled);
        Result debug = new Result();
        debugger.isDebug(debug);
        return toggled.code != null ? "rejected " + toggled.code + ", debug " + debug.value : debug.value;
    }

    @Test
    public void debuggingTogglesLevelsAndCopiesLogcatOut() {
        DebugModule debugger = module(DebugModule.class);
        LOGS.mkdirs();
        // Deleted first, so the later exists() check shows that this test's toggle made the copy,
        // not an earlier test.
        new File(LOGS, "main.log").delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The first toggle gives false, so debugging starts on in this setup. Switching it off is
        // the step expected to copy logcat's dump out as main.log.
        assertEquals(false, toggleThenIsDebug(debugger));
        assertTrue("logcat's dump was not copied out", copied("main.log").exists());
        assertEquals(true, toggleThenIsDebug(debugger));

        // With storage removed, the toggle rejects with 9999, yet isDebug still reports true, so
        // the failed toggle left the debug state unchanged.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("rejected 9999, debug true", toggleThenIsDebug(debugger));
    }

    @Test
    public void healthReadsAutoTimeAndRootSigns() {
        HealthModule health = module(HealthModule.class);
        Result result = new Result();
        // One Result serves all four calls. Every call resolves, so value is overwritten each time
        // and code stays null.
        Settings.Global.putInt(app.get().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        health.isAutoTimeOn(result);
        assertEquals(false, result.value);
        Settings.Global.putInt(app.get().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        health.isAutoTimeOn(result);
        assertEquals(true, result.value);

        // release-keys makes the tag check false. A false result here therefore also shows that
        // none of the su paths exists in Robolectric's file system.
        ShadowBuild.setTags("release-keys");
        health.isCompromised(result);
        assertEquals(false, result.value);
        ShadowBuild.setTags("test-keys");
        health.isCompromised(result);
        assertEquals(true, result.value);
    }

    @Test
    public void javaScriptLogsAtItsLevel() {
        // Captures the events on LoggerUtility's logback logger, which is where LoggerModule's
        // output is expected to appear.
        Logger logger = (Logger) LoggerFactory.getLogger(LoggerUtility.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        LoggerModule jsLogger = module(LoggerModule.class);

        Result result = new Result();
        // The arguments are joined with single spaces and null prints as the word null, so ["a",
        // null, 3.0] becomes "a null 3.0".
        jsLogger.log("warn", () -> new ArrayList<>(Arrays.asList("a", null, 3.0)), result);
        // A level name with no direct match, such as verbose, is expected to log at INFO.
        jsLogger.log("verbose", () -> new ArrayList<>(Arrays.asList("plain")), result);
        // Detached before the assertions, so the shared logger no longer feeds this appender when
        // the assertions run.
        logger.detachAppender(appender);

        // Both calls resolved into the same Result, so OK is the last resolved value.
        assertEquals("OK", result.value);
        assertEquals(Level.WARN, appender.list.get(0).getLevel());
        assertEquals("a null 3.0", appender.list.get(0).getFormattedMessage());
        assertEquals(Level.INFO, appender.list.get(1).getLevel());
    }
}
