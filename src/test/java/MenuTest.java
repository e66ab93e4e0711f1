/*
 * Checks the start-up load, menu navigation by keys and taps, and each screen the main menu opens.
 * Each test ends back on the main menu, state 2, where the next one expects to start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2 and 9 to 13: the start and the screens the main menu opens. */
public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    @Test
    public void startRunsTheSplashIntoTheMenuWithMusic() throws Exception
    {
        // The splash is expected to have run through load step 6, with the title image, the
        // strings and the level table ready.
        assertEquals(6, GameDriver.num("loadStep"));
        assertEquals(2, GameDriver.state());
        assertNotNull("title", ((Image[])GameDriver.get("images"))[6]);
        assertEquals("Play", ((String[])GameDriver.get("localStrings"))[2]);
        // One byte array per level, 0 to 103.
        assertEquals(104, ((byte[][])GameDriver.get("levelData")).length);
        assertEquals(Player.STARTED, ((Player)GameDriver.get("musicPlayer")).getState());
    }

    @Test
    public void menuKeysWrapAndTapsSelectThenOpen() throws Exception
    {
        GameDriver.awaitScreen(2);
        // Cycles down to item 0, since another test may have left a different item highlighted.
        while(GameDriver.num("mainMenuIndex") != 0)
            GameDriver.key(56);
        GameDriver.key(50);
        assertEquals("up from the first item wraps to the last", 6, GameDriver.num("mainMenuIndex"));
        GameDriver.key(56);
        assertEquals("down from the last item wraps to the first", 0, GameDriver.num("mainMenuIndex"));
        // Key -2 steps down, like 56.
        GameDriver.key(-2);
        assertEquals(1, GameDriver.num("mainMenuIndex"));
        // Options is item 2: its button stands at y 160 + 2 * 46.
        GameDriver.tap(180, 160 + 2 * 46 + 20);
        assertEquals(2, GameDriver.num("mainMenuIndex"));
        assertEquals("a tap on another item only selects it", 2, GameDriver.state());
        // The same tap on the now highlighted item opens Options, state 5; -6 then goes back.
        GameDriver.tap(180, 160 + 2 * 46 + 20);
        GameDriver.awaitScreen(5);
        GameDriver.key(-6);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void highScoresShowTenRowsAndGoBack() throws Exception
    {
        GameDriver.open(1, 10);
        // Rows are expected preformatted as rank, time as mm:ss.hh, and name.
        String rows[] = (String[])GameDriver.get("textLines");
        assertEquals(10, rows.length);
        assertEquals("1. 00:00.00 - NAME1", rows[0]);
        assertEquals("10. 00:00.00 - NAME10", rows[9]);
        GameDriver.key(-6);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void optionsToggleAtOnceAndTheLastItemGoesBack() throws Exception
    {
        GameDriver.open(2, 5);
        // Item 0 is music: turning it off must drop the player to null, and turning it on must
        // start a new one.
        GameDriver.key(53);
        assertFalse(GameDriver.flag("musicOn"));
        assertEquals(null, GameDriver.get("musicPlayer"));
        GameDriver.key(53);
        assertTrue(GameDriver.flag("musicOn"));
        assertEquals(Player.STARTED, ((Player)GameDriver.get("musicPlayer")).getState());
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse(GameDriver.flag("sfxOn"));
        // Counts the log pieces split at "Playing click"; one new click adds exactly one piece.
        int clicks = GameDriver.logged().split("Playing click").length;
        GameDriver.key(53);
        assertTrue(GameDriver.flag("sfxOn"));
        assertEquals("turning sound on plays a click", clicks + 1, GameDriver.logged().split("Playing click").length);
        assertEquals(Player.STARTED, ((Player)GameDriver.get("sfxPlayer")).getState());
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse(GameDriver.flag("vibrateOn"));
        GameDriver.key(53);
        assertTrue(GameDriver.flag("vibrateOn"));
        // The item after vibration, index 3, returns to the menu.
        GameDriver.key(56);
        GameDriver.key(53);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void helpWrapsAndScrollsByKeysAndDrags() throws Exception
    {
        GameDriver.open(3, 8);
        String lines[] = (String[])GameDriver.get("textLines");
        // 512 / 15 is 34, so with more lines than that the text cannot all show and must scroll.
        assertTrue("the help text overflows 512 pixels of 15-pixel lines", lines.length > 512 / 15);
        assertEquals(0, GameDriver.num("menuIndex"));
        GameDriver.canvas.keyPressed(56);
        GameDriver.await("held down scrolls", () -> GameDriver.num("menuIndex") >= 3, 2000);
        GameDriver.canvas.keyReleased(56);
        Thread.sleep(100);
        int line = GameDriver.num("menuIndex");
        // A 10-pixel drag up, from y 300 to 290, should scroll one line down; dragging back to 300
        // scrolls one line up.
        GameDriver.canvas.pointerPressed(180, 300);
        GameDriver.canvas.pointerDragged(180, 290);
        GameDriver.await("a drag up scrolls down one line", () -> GameDriver.num("menuIndex") == line + 1, 2000);
        GameDriver.canvas.pointerDragged(180, 300);
        GameDriver.await("a drag down scrolls up one line", () -> GameDriver.num("menuIndex") == line, 2000);
        GameDriver.canvas.pointerReleased(180, 300);
        GameDriver.key(-6);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void aboutShowsTheScaledLogoAndText() throws Exception
    {
        GameDriver.open(4, 7);
        // Image 0 holds the logo, expected to be scaled to 176 x 176.
        Image logo = ((Image[])GameDriver.get("images"))[0];
        assertEquals(176, logo.getWidth());
        assertEquals(176, logo.getHeight());
        assertEquals("A quiz of 104 short levels.", ((String[])GameDriver.get("textLines"))[0]);
        // A tap at the bottom left corner is expected to go back.
        GameDriver.tap(10, 630);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void moreGamesShowsThreeTilesAndGoesBack() throws Exception
    {
        GameDriver.open(5, 19);
        Image images[] = (Image[])GameDriver.get("images");
        // Images 62 to 64 are expected to be loaded once state 19 is up.
        for(int i = 62; i < 65; i++)
            assertNotNull(images[i]);
        GameDriver.key(-6);
        GameDriver.awaitScreen(2);
    }
}
