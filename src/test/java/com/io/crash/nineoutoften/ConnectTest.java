/*
 * Robolectric tests of the connect screen, driven through TestApp. They cover a known ID that
 * connects and is saved, local-server settings with and without the router, an unknown ID and an
 * empty ID, an interrupted lock wait, and the disconnect warning with the bar buttons.
 */
package com.io.crash.nineoutoften;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private Intent connect() {
        return new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class);
    }

    @Test
    public void knownIdReachesMatchFindingAndIsSaved() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        assertEquals(2, BackgroundHelper.glob().getConnectStatus());
        BackgroundHelper.glob().disconnect();
        app.host.open(connect());
        // The ID that connect used must be back in the field when the screen opens again.
        assertEquals("DESKTOP1", ((EditText) app.host.activity().findViewById(R.id.idTextField)).getText().toString());
    }

    @Test
    public void localServerIsReachedThroughItsRouterAndDirectly() throws Exception {
        // Runs the whole connect once with the router setting on and once with it off; the
        // settings are written after the start screen opens and before connecting.
        for (boolean router : new boolean[] {true, false}) {
            TestApp app = new TestApp();
            app.host.start(StartActivity.class, null);
            BackgroundHelper.glob().setSetting(Setting.UseLocalhost, true);
            BackgroundHelper.glob().setSetting(Setting.LocalServer, "127.0.0.1");
            BackgroundHelper.glob().setSetting(Setting.UseRouter, router);
            app.connect();
        }
    }

    @Test
    public void unknownIdShowsTheRelaysReason() throws Exception {
        TestApp app = new TestApp();
        app.host.start(ConnectActivity.class, connect());
        app.host.type("NOBODY");
        app.host.tap("Connect");
        // Waits for the reason text on screen; the button must then become enabled again for
        // another try.
        app.waitForScreen("No desktop app with the ID NOBODY is connected.");
        assertTrue(app.host.screen().contains("Failed"));
        app.waitFor(() -> app.host.activity().findViewById(R.id.connectBtn).isEnabled());
    }

    @Test
    public void emptyIdAsksForIt() throws Exception {
        TestApp app = new TestApp();
        app.host.start(ConnectActivity.class, connect());
        app.host.tap("Connect");
        app.waitForScreen("Please enter the desktop app's ID.");
        // No message may reach TestApp.standIn within the wait given to nextReceived.
        assertEquals(null, TestApp.standIn.nextReceived(300));
    }

    @Test
    public void anInterruptedWaitForTheHandlerLeavesTheLockFree() throws Exception {
        new TestApp();
        // The second waiter only ends, interrupted in its await, if the first let go of the lock.
        for (int i = 0; i < 2; i++) {
            Thread reader = new Thread(() -> {
                try {
                    BackgroundHelper.glob().waitForLock();
                } catch (InterruptedException expected) {
                }
            });
            // A daemon thread cannot keep the test JVM running if it stays blocked.
            reader.setDaemon(true);
            reader.start();
            // Interrupted at once, the reader must finish within the two-second join, or
            // assertFalse fails.
            reader.interrupt();
            reader.join(2000);
            assertFalse(reader.isAlive());
        }
    }

    @Test
    public void disconnectMessageShowsTheWarningAndBarButtonsNavigate() throws Exception {
        TestApp app = new TestApp();
        // The dcm extra carries the reason a screen's onSelfDisconnect passes to the connect
        // screen, as the ban and pick screens do.
        app.host.start(ConnectActivity.class, connect().putExtra("dcm", "The desktop app closed."));
        assertTrue(app.host.screen().contains("Warning: Disconnected"));
        app.host.tap("Close");
        app.host.tap("Settings");
        app.waitForActivity(SettingsActivity.class);
        app.host.tap("Back");
        app.waitForActivity(ConnectActivity.class);
        app.host.tap("Back");
        app.waitForActivity(StartActivity.class);
    }
}
