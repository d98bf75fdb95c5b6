package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void upToDateEnablesButtons() throws Exception {
        TestServer.start();
        Host host = new Host();
        host.start(StartActivity.class, null);
        assertTrue(host.waitFor(() -> StartActivity.hasCheckedVersion, 10000));
        System.out.println(host.screen());
        host.tap("Get Started");
        assertTrue(host.waitFor(() -> host.activity() instanceof TutorialActivity, 5000));
        System.out.println(host.screen());
    }
}
