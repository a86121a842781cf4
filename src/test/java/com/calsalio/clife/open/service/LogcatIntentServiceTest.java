/*
 * Tests LogcatIntentService end to end. setUp writes known log lines to the file named by
 * LOGCAT_FILE and starts a cloud server that stores uploads in a temporary folder. collect starts
 * the service as the host would, runs it in Robolectric, waits for the server to store an upload
 * under a folder named for the current hour, and returns that file. One test expects the upload to
 * hold exactly the written lines; the other stops the service first and expects an empty upload
 * and no live child process.
 */
package com.calsalio.clife.open.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.calsalio.clife.open.AppInfo;
import com.calsalio.clife.open.MainLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LogcatIntentServiceTest {

    private static final List<String> LINES = Arrays.asList(
            "12-15 10:00:00.000 I/Device( 101): booted", "12-15 10:00:01.000 E/Device( 101): no network");

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        // LOGCAT_FILE must be set in the environment, or Paths.get throws; the test compares the
        // uploaded log with what is written here.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), LINES);
        server = new CloudServer(0, uploads.getRoot());
        AppInfo.host = server.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the service as the host starts it; returns the one file the server received. */
    private File collect(boolean stopFirst) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // startService only records the intent. Robolectric runs nothing until the service is
        // built from getNextStartedService below.
        LogcatIntentService.startService(app);
        if (stopFirst) {
            // Stopping before the service is created is what makes the second test expect an
            // upload with no lines.
            LogcatIntentService.stopService(app);
        }
        Robolectric.buildService(LogcatIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        MainLooper.idleUntil(() -> uploads.getRoot().list().length > 0, 20000);
        File[] clientIds = uploads.getRoot().listFiles();
        // The server names the top folder by date and hour in the yyyy.MM.dd#HH pattern, so the
        // test expects exactly that name for the current hour.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd#HH").format(new Date()), clientIds[0].getName());
        // The folder can exist before its file is written, so a second wait covers the file.
        MainLooper.idleUntil(() -> clientIds[0].list().length > 0, 5000);
        return clientIds[0].listFiles()[0];
    }

    @Test
    public void collectsTheDeviceLogAndUploadsIt() throws Exception {
        assertEquals(LINES, Files.readAllLines(collect(false).toPath()));
    }

    @Test
    public void stopBeforeReadingWritesNoLineAndEndsLogcat() throws Exception {
        // Writes 5000 lines instead of two; the test expects none of them in the upload because
        // the service was stopped first.
        Files.write(Paths.get(System.getenv("LOGCAT_FILE")), Collections.nCopies(5000, LINES.get(0)));
        assertTrue(Files.readAllLines(collect(true).toPath()).isEmpty());
        // Waits up to 5 seconds for every child process of the test JVM to end, then asserts that
        // none is still alive.
        MainLooper.idleUntil(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive), 5000);
        assertTrue(ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }
}
