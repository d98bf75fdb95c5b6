package com.io.crash.nineoutoften;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * Reads the text of the child at this index in the load layout, so each player slot's state
     * can be checked by its position.
     */
    private static String slot(TestApp app, int child) {
        LinearLayout states = app.host.activity().findViewById(R.id.loadLayout);
        return ((TextView) states.getChildAt(child)).getText().toString();
    }

    @Test
    public void playersLoadingChatAndOnToFinish() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        app.send("100 4 0 0 0 2 \"Ann\" 3 \"Bob\"");
        app.waitForActivity(LoadingActivity.class);
        app.waitForScreen("Bob");
        assertTrue(app.host.screen().contains("Ann"));
        app.send("201 1 0 0 3");
        app.send("201 1 0 5 2");
        app.send("201 1 0 9 0");
        app.send("200 75");
        // The test expects the 75 sent here to appear on screen as 1:15.
        app.waitForScreen("1:15");
        assertEquals("Ready", slot(app, 3));
        assertEquals("Loading", slot(app, 9));
        assertTrue(app.host.screen().contains("1/9"));

        app.send("205 0 5 1 \"Bob\" \"hi there\"");
        app.send("205 1 \"The game is starting.\"");
        app.waitForScreen("The game is starting.");
        assertTrue(app.host.screen().contains("[ALLIES] Bob:\nhi there"));
        app.host.type("gl hf");
        app.host.tap("Send");
        // A plain chat line goes out as 205 with the typed text quoted.
        assertEquals("205 \"gl hf\"", app.received());
        BackgroundHelper.glob().setSetting(Setting.ChatSignature, true);
        app.host.type("gg");
        app.host.tap("Send");
        // With the signature setting on, the same send appends the signature to the text inside
        // the quotes.
        assertEquals("205 \"gg Sent from NineOuttaTen\"", app.received());

        app.send("100 6");
        app.waitForActivity(FinishActivity.class);
    }

    @Test
    public void finishDisconnectsAndStartsAgainAtConnect() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        app.send("100 6");
        app.waitForActivity(FinishActivity.class);
        assertEquals(0, BackgroundHelper.glob().getConnectStatus());
        app.host.tap("Start again");
        app.waitForActivity(ConnectActivity.class);
    }
}
