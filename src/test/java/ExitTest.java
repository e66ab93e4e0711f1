/*
 * Toggles a setting, picks Exit, and checks both the record and a new GameCanvas built on the same
 * MIDlet; HostExitTest reuses both helpers.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: the Exit item saves the settings and ends the MIDlet, and the next start loads them. */
public class ExitTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    /** The three settings as the record store holds them: music, sound, vibration. */
    static boolean[] storedSettings() throws Exception
    {
        DataInputStream in = GameDriver.record();
        // The record starts with ten name and time pairs, the high-score table, which are skipped
        // to reach the flags.
        for(int i = 0; i < 10; i++)
        {
            in.readUTF();
            in.readInt();
        }
        return new boolean[] {in.readBoolean(), in.readBoolean(), in.readBoolean()};
    }

    static void toggleOption(int item) throws Exception
    {
        // Options is item 2, state 5; down reaches the item, fire toggles it and -6 returns to the
        // menu.
        GameDriver.open(2, 5);
        while(GameDriver.num("menuIndex") != item)
            GameDriver.key(56);
        GameDriver.key(53);
        GameDriver.key(-6);
        GameDriver.awaitScreen(2);
    }

    @Test
    public void exitItemSavesSettingsForTheNextStart() throws Exception
    {
        toggleOption(1);
        // Item 6, the last, is Exit.
        while(GameDriver.num("mainMenuIndex") != 6)
            GameDriver.key(56);
        GameDriver.key(53);
        GameDriver.await("Exit destroys the MIDlet", () -> MIDletBridge.getMIDletContext(GameDriver.main) == null, 5000);
        boolean settings[] = storedSettings();
        assertTrue(settings[0]);
        assertFalse("sound off is saved", settings[1]);
        // A new canvas is expected to load the saved flags, so sound, item 1, stays off.
        GameDriver.canvas = new GameCanvas(GameDriver.main);
        assertFalse("the next start loads it", GameDriver.flag("sfxOn"));
        assertTrue(GameDriver.flag("vibrateOn"));
    }
}
