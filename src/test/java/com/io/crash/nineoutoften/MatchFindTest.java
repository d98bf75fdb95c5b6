package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MatchFindTest {
    @Test
    public void queueMatchReadyInviteFailureAndDisconnect() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        app.host.tap("Ranked");
        app.host.tap("Find Ranked Match");
        assertEquals("101 1", app.received());
        app.send("101 1");
        // The queue timer reaching 0:01 shows that the 101 1 answer put the screen into its queued
        // state.
        app.waitForScreen("Queue Time: 0:01");
        app.host.tap("Cancel Search");
        assertEquals("101 2", app.received());
        app.send("101 0");
        app.waitForScreen("Find Ranked Match");

        app.send("101 3");
        app.waitForScreen("Your match is ready");
        app.host.tap("Accept");
        assertEquals("101 3", app.received());
        app.send("102 3 10");
        app.waitForScreen("3 / 10 accepted.");
        app.send("102 322 10");
        app.waitForScreen("A player has declined the match.");

        app.send("103 1 \"Ann invites you\"");
        app.waitForScreen("Ann invites you");
        app.host.tap("Decline");
        assertEquals("102 0", app.received());
        app.send("322 \"QueueState\" 1");
        app.waitForScreen("Failed to start queuing.");
        app.send("100 0");
        app.waitForScreen("Dota 2 is not open");
        app.host.tap("Start Dota 2");
        assertEquals("103", app.received());

        // Leaving by the up button disconnects: the connect screen must say so, and the status
        // must read 0.
        app.host.up();
        app.waitForActivity(ConnectActivity.class);
        assertTrue(app.host.screen().contains("You have disconnected yourself."));
        assertEquals(0, BackgroundHelper.glob().getConnectStatus());
    }

    @Test
    public void autoAcceptAnswersMatchReadyByItself() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        BackgroundHelper.glob().setSetting(Setting.AutoAccept, true);
        app.send("101 3");
        assertEquals("101 3", app.received());
        assertTrue(!app.host.screen().contains("Your match is ready"));
    }
}
