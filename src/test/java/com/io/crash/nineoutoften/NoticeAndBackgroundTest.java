/*
 * Checks push notices and what leaving the app does. Pushes are built by hand and handed to
 * NotificationReceiver, and the notice it posts is read back. One test follows a match-ready
 * notice's Accept action into match finding. The other sends the app home and back and checks the
 * disconnect and the fresh verify.
 */
package com.io.crash.nineoutoften;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeAndBackgroundTest {
    /** Delivers a push as the push service does, and returns the notice it posted. */
    private static Notification push(String sound) {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent(context, NotificationReceiver.class)
                .putExtra("from", context.getString(R.string.gcm_defaultSenderId))
                .putExtra("gcm.notification.body", "Your match is ready!");
        // A null sound leaves the extra out, and the first test expects such a notice to carry no
        // actions.
        if (sound != null) push.putExtra("gcm.notification.sound", sound);
        Robolectric.buildService(NotificationReceiver.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(9999);
    }

    @Test
    public void matchReadyNoticeAcceptOpensMatchFindingThatAccepts() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        assertNull(push(null).actions);
        Notification notice = push("matchready");
        assertEquals("Accept", notice.actions[0].title);

        Activity before = app.host.activity();
        app.host.open(shadowOf(notice.actions[0].actionIntent).getSavedIntent());
        // Waits for a new MatchFindActivity instance, not the one connect left open, so the
        // notice's intent must really have opened a screen.
        app.waitFor(() -> app.host.activity() instanceof MatchFindActivity && app.host.activity() != before);
        app.send("101 3");
        assertEquals("101 3", app.received());

        BackgroundHelper.glob().setSetting(Setting.AutoAccept, true);
        // With auto accept on, a match-ready push gets no Accept action.
        assertNull(push("matchready").actions);
    }

    @Test
    public void leavingTheAppDisconnectsAndComingBackReconnects() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        app.host.background();
        // Going home makes the app send 4, and then the status drops to 0.
        assertEquals("4", app.received());
        app.waitFor(() -> BackgroundHelper.glob().getConnectStatus() == 0);
        app.host.foreground();
        // Coming back reconnects with the same desktop ID, followed by the value that connect
        // strips.
        assertTrue(app.received().startsWith("verify 1 \"DESKTOP1\" 1 "));
        app.waitFor(() -> BackgroundHelper.glob().getConnectStatus() == 2);
    }
}
