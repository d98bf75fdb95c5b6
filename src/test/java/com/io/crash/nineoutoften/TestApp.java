package com.io.crash.nineoutoften;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.Host;
import server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server stand-in (started once) and a fresh app process for each test. */
class TestApp {
    static ServerStandIn standIn;
    final Host host = new Host();

    TestApp() throws Exception {
        if (standIn == null) {
            standIn = new ServerStandIn("1.0", "DESKTOP1");
            standIn.start("stubs/server.p12");
        }
        standIn.latestVersion = "1.0";
        // A new process: the app's static state starts anew, with no connection left over.
        if (BackgroundHelper.glob().getCurrentActivity() != null) {
            BackgroundHelper.glob().disconnect();
            shadowOf(Looper.getMainLooper()).idle();
        }
        set(BackgroundHelper.class, "singleton", new BackgroundHelper());
        set(Foreground.class, "instance", null);
        // Clears the start screen's static flags, which would otherwise carry over between tests
        // in the same process.
        StartActivity.versionUpToDate = StartActivity.hasSkipped = StartActivity.hasCheckedVersion = false;
        while (standIn.nextReceived(0) != null) ;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The next message the phone sends, heartbeats left out; the app runs meanwhile. */
    String received() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            host.step();
            String line = standIn.nextReceived(20);
            // Lines reading 420 are skipped as heartbeats; null means nothing else arrived within
            // ten seconds.
            if (line != null && !line.equals("420")) return line;
        }
        return null;
    }

    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(host.waitFor(condition, 10000));
    }

    void waitForScreen(String text) throws InterruptedException {
        assertTrue(host.screen(), host.waitFor(() -> host.screen().contains(text), 10000));
    }

    void waitForActivity(Class<?> screen) throws InterruptedException {
        assertTrue(host.activity().getClass().getSimpleName(), host.waitFor(() -> screen.isInstance(host.activity()), 10000));
    }

    /** Connects as a user does, with the known desktop ID, up to match finding. */
    void connect() throws Exception {
        host.start(ConnectActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class));
        host.type("DESKTOP1");
        assertTrue(host.tap("Connect"));
        // The trailing quoted 32-digit hex value varies, so it is stripped before the comparison.
        assertEquals("verify 1 \"DESKTOP1\" 1", received().replaceAll(" \"[0-9a-f]{32}\"$", ""));
        waitForActivity(MatchFindActivity.class);
    }

    void send(String line) throws Exception {
        standIn.sendLine(line);
    }
}
