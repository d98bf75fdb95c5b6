package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void upToDateEnablesTheButtonsAndALaterStartSkipsToConnect() throws Exception {
        TestApp app = new TestApp();
        // Both 0.9 and the default 1.0 count as up to date here; the 1.0.1 used below does not.
        TestApp.standIn.latestVersion = "0.9";
        app.host.start(StartActivity.class, null);
        app.waitFor(() -> StartActivity.hasCheckedVersion);
        assertTrue(StartActivity.versionUpToDate);
        app.host.tap("Connect");
        app.waitForActivity(ConnectActivity.class);

        // "Skip welcome on start" is on by default.
        app.host.start(StartActivity.class, null);
        app.waitForActivity(ConnectActivity.class);
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        TestApp app = new TestApp();
        TestApp.standIn.latestVersion = "1.0.1";
        app.host.start(StartActivity.class, null);
        app.waitForScreen("Please update your app from the app store.");
        app.host.tap("Connect");
        // One step lets any started screen open, so the start screen staying means the update
        // prompt keeps Connect from leaving.
        app.host.step();
        assertTrue(app.host.activity() instanceof StartActivity);
    }

    @Test
    public void noAnswerShowsRetryUntilTheServerAnswers() throws Exception {
        TestApp app = new TestApp();
        TestApp.standIn.latestVersion = null;
        app.host.start(StartActivity.class, null);
        app.waitForScreen("Warning: Connection");
        assertFalse(StartActivity.versionUpToDate);
        TestApp.standIn.latestVersion = "1.0";
        // tap returns true only if a view showing Retry took the tap; the answer is set to 1.0
        // first so that the retry succeeds.
        assertTrue(app.host.tap("Retry"));
        app.waitFor(() -> StartActivity.versionUpToDate);
    }

    @Test
    public void getStartedOpensTheTutorialWhichLeadsToConnect() throws Exception {
        TestApp app = new TestApp();
        app.host.start(StartActivity.class, null);
        app.waitFor(() -> StartActivity.versionUpToDate);
        app.host.tap("Get Started");
        app.waitForActivity(TutorialActivity.class);
        app.host.tap("Continue");
        app.waitForActivity(ConnectActivity.class);
    }
}
