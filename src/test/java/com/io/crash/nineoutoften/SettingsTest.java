/*
 * Checks the settings screen: auto accept warns when it is turned on, the match sound toggle plays
 * its sound, and a toggle survives a fresh TestApp, which resets the app's static state.
 */
package com.io.crash.nineoutoften;

import android.content.Intent;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void togglesAreSavedAutoAcceptWarnsAndMatchSoundPlays() throws Exception {
        TestApp app = new TestApp();
        Intent settings = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        app.host.start(SettingsActivity.class, settings);
        // Rows in order: screen lock 9000, skip welcome 9001, save ID 9002, auto accept 9003, ...
        SwitchButton autoAccept = app.host.activity().findViewById(9003);
        assertFalse(autoAccept.isChecked());
        autoAccept.performClick();
        assertTrue(app.host.screen().contains("The app must be open to auto-accept."));
        SwitchButton matchSound = app.host.activity().findViewById(9004);
        matchSound.performClick();
        // mp is the screen's media player; the test expects sound only after the second tap.
        assertFalse(((SettingsActivity) app.host.activity()).mp.isPlaying());
        matchSound.performClick();
        assertTrue(((SettingsActivity) app.host.activity()).mp.isPlaying());

        // A new TestApp swaps in a new BackgroundHelper, so the checked switch below must come
        // from the stored settings and not from the old helper object.
        new TestApp();
        app.host.start(SettingsActivity.class, settings);
        assertTrue(((SwitchButton) app.host.activity().findViewById(9003)).isChecked());
        assertEquals(true, BackgroundHelper.glob().getSetting(Setting.AutoAccept));
    }
}
