/*
 * Drives a running game through the pause screen, the hide and show callbacks, size changes and a
 * hidden key sequence, reading canvas fields by reflection. Each test starts on the main menu,
 * state 2, and any test that enters play leaves through quitFromPause, so the next test finds the
 * menu again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15 to 18: pause, standby, orientation and the FPS counter, without mixing. */
public class ControlsTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    /**
     * Opens main-menu item 0 and waits for state 3, play, expecting a fresh game at level 0.
     */
    private static void play() throws Exception
    {
        GameDriver.open(0, 3);
        assertEquals(0, GameDriver.num("levelIndex"));
    }

    private static void quitFromPause() throws Exception
    {
        GameDriver.awaitScreen(9);
        // Key 50 then fire on the pause screen is expected to quit to the menu.
        GameDriver.key(50);
        GameDriver.key(53);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void pauseMenuTogglesResumesAndQuits() throws Exception
    {
        play();
        long played = System.currentTimeMillis();
        GameDriver.tap(350, 630);
        GameDriver.awaitScreen(9);
        // The clock is read at the pause; the two-second sleep then opens a gap that a running
        // clock would have counted.
        int paused = GameDriver.num("levelTime");
        Thread.sleep(2000);
        // Hiding and showing while paused must leave state 9 up, since the keys below rely on it.
        GameDriver.canvas.hideNotify();
        GameDriver.canvas.showNotify();
        // Down then fire toggles item 1, and a second fire undoes each toggle, so the settings end
        // as they began.
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse("without mixing item 1 is sound", GameDriver.flag("sfxOn"));
        GameDriver.key(53);
        assertTrue(GameDriver.flag("sfxOn"));
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse("item 2 is vibration", GameDriver.flag("vibrateOn"));
        GameDriver.key(53);
        // Key -6 is expected to resume play, state 3, with menuIndex back at 0.
        GameDriver.key(-6);
        GameDriver.awaitScreen(3);
        assertEquals(0, GameDriver.num("menuIndex"));
        GameDriver.await("the clock runs again", () -> GameDriver.num("levelTime") > paused, 2000);
        // Wall time since play began includes the two paused seconds, so levelTime must trail it
        // by more than 1500 ms.
        assertTrue("the time spent paused is not counted", GameDriver.num("levelTime") + 1500 < System.currentTimeMillis() - played);
        GameDriver.key(-7);
        quitFromPause();
        assertEquals("the music stopped for the game restarts", Player.STARTED, ((Player)GameDriver.get("musicPlayer")).getState());
    }

    @Test
    public void hidingPausesTheGameAndShowingRestartsMusic() throws Exception
    {
        play();
        assertNull("without mixing the music stops during play", GameDriver.get("musicPlayer"));
        // Hiding during play is expected to switch to state 9 at once, and showing then starts a
        // music player.
        GameDriver.canvas.hideNotify();
        assertEquals(9, GameDriver.state());
        GameDriver.canvas.showNotify();
        assertEquals(Player.STARTED, ((Player)GameDriver.get("musicPlayer")).getState());
        quitFromPause();
        GameDriver.canvas.hideNotify();
        assertEquals("in the menu hiding only stops audio", 2, GameDriver.state());
        assertNull(GameDriver.get("musicPlayer"));
        GameDriver.canvas.showNotify();
    }

    @Test
    public void landscapeWarnsAndPortraitReturns() throws Exception
    {
        GameDriver.awaitScreen(2);
        // A width greater than the height is expected to bring up state 18, the landscape warning,
        // both from the menu and from play.
        GameDriver.canvas.sizeChanged(640, 360);
        GameDriver.await("the warning", () -> GameDriver.state() == 18, 2000);
        GameDriver.canvas.sizeChanged(360, 640);
        GameDriver.await("the menu is back", () -> GameDriver.state() == 2, 2000);
        play();
        GameDriver.canvas.sizeChanged(640, 360);
        GameDriver.await("the warning", () -> GameDriver.state() == 18, 2000);
        GameDriver.canvas.sizeChanged(360, 640);
        // From play, going back to portrait is expected to land on the pause screen, which
        // quitFromPause waits for.
        quitFromPause();
    }

    @Test
    public void keySequenceTogglesFps() throws Exception
    {
        GameDriver.awaitScreen(2);
        // Up, up, down, down, left, right, left, right, using the key bits that RulesTest checks.
        int sequence[] = {50, 50, 56, 56, 52, 54, 52, 54};
        // Left then down brings the sequence back to its start, whatever keys came before.
        GameDriver.key(52);
        GameDriver.key(56);
        for(int i = 0; i < sequence.length; i++)
            GameDriver.key(sequence[i]);
        assertTrue(GameDriver.flag("showFps"));
        // A lone down, then the full sequence again, turns the flag back off.
        GameDriver.key(56);
        for(int i = 0; i < sequence.length; i++)
            GameDriver.key(sequence[i]);
        assertFalse(GameDriver.flag("showFps"));
        // Seven keys of the sequence, then a stray down, so the final right must not complete it.
        for(int i = 0; i < sequence.length - 1; i++)
            GameDriver.key(sequence[i]);
        GameDriver.key(56);
        GameDriver.key(54);
        assertFalse("a wrong key resets the sequence", GameDriver.flag("showFps"));
    }
}
