/*
 * Robolectric tests of the ban and pick screens, driven by raw messages through TestApp. The first
 * checks that a tap nominates, that a ban notice removes a hero, and that the later game-state
 * message opens the pick screen without the listed bans. The second checks a pick, the draft text,
 * the timer and turn, and the move to the finish screen.
 */
package com.io.crash.nineoutoften;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    @Test
    public void banNominatesThenOpensPickWithoutTheBannedHeroes() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        // Arg 5 is 0 here, so BanActivity stays on the ban screen.
        app.send("100 5 2 2 0 0");
        app.waitForActivity(BanActivity.class);
        app.host.tap("Axe");
        assertEquals("207 2", app.received());
        assertTrue(app.host.screen().contains("Nominated: Axe"));
        app.send("203 3 2 3");
        app.send("202 30");
        // formatTime(30) gives 0:30.
        app.waitForScreen("0:30");
        assertFalse(app.host.screen().contains("\nBane\n"));

        // Arg 5 is now 1, so the ban screen hands over to the pick screen.
        app.send("100 5 2 2 0 1 b:3,12");
        app.waitForActivity(PickActivity.class);
        assertEquals(2, app.host.activity().getIntent().getIntExtra("team", 0));
        String heroes = app.host.screen();
        assertTrue(heroes.contains("\nAxe\n"));
        assertFalse(heroes.contains("\nBane\n") || heroes.contains("\nPhantom Lancer\n"));
    }

    @Test
    public void pickSendsTheHeroAndFollowsTheDraft() throws Exception {
        TestApp app = new TestApp();
        app.connect();
        app.send("100 5 22 3 0 1 b:3");
        app.waitForActivity(PickActivity.class);
        assertFalse(app.host.screen().contains("\nBane\n"));
        app.host.tap("Axe");
        assertEquals("204 2", app.received());

        app.send("203 2 1 2");
        app.send("202 75");
        app.send("206 3");
        app.send("205 1 \"All heroes picked soon.\"");
        app.waitForScreen("All heroes picked soon.");
        String screen = app.host.screen();
        assertTrue(screen.contains("Axe picked by Radiant"));
        assertFalse(screen.contains("\nAxe\n"));
        // 75 seconds format as 1:15, and turn 3 equals the team extra, so the line reads as this
        // team's turn.
        assertTrue(screen.contains("1:15\nYour team's turn to pick."));

        app.send("100 6");
        app.waitForActivity(FinishActivity.class);
    }
}
