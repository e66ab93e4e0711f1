/*
 * Sets supports.mixing and then calls GameDriver.start, which launches the game only on its first
 * call in a JVM, then checks audio during play and the pause menu with mixing on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The audio path with supports.mixing: preloaded clips, music during play, a five-item pause menu. */
public class MixingTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        System.setProperty("supports.mixing", "true");
        GameDriver.start();
    }

    @Test
    public void clipsPlayDuringMusicAndPauseHasAMusicToggle() throws Exception
    {
        // All five clips are expected to be prefetched before any of them is needed.
        Player clips[] = (Player[])GameDriver.get("soundPlayers");
        for(int i = 0; i < 5; i++)
            assertEquals(Player.PREFETCHED, clips[i].getState());
        GameDriver.open(0, 3);
        assertEquals("the music goes on during play", Player.STARTED, ((Player)GameDriver.get("musicPlayer")).getState());
        LevelObject circle = (LevelObject)((Vector)GameDriver.get("hitObjects")).elementAt(0);
        // A tap 5 pixels inside the corner of the first object, the right answer at level 0, moves
        // the game to level 1.
        GameDriver.tap(circle.x + 5, circle.y + 5);
        assertEquals(1, GameDriver.num("levelIndex"));
        assertEquals("the click clip", Player.STARTED, clips[0].getState());
        // The click plays on its preloaded clip, not through sfxPlayer.
        assertEquals(null, GameDriver.get("sfxPlayer"));
        GameDriver.key(-7);
        GameDriver.awaitScreen(9);
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse("with mixing item 1 is music", GameDriver.flag("musicOn"));
        GameDriver.key(53);
        assertTrue(GameDriver.flag("musicOn"));
        GameDriver.key(56);
        GameDriver.key(53);
        assertFalse("item 2 is sound", GameDriver.flag("sfxOn"));
        GameDriver.key(53);
        // Two more downs reach item 4, which quits to the menu.
        GameDriver.key(56);
        GameDriver.key(56);
        GameDriver.key(53);
        GameDriver.awaitScreen(2);
    }
}
