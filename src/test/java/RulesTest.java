/*
 * Sets canvas fields and calls private methods by reflection to check high-score insertion, the
 * record layout, the key bit masks and text wrapping without playing. Each test sets the table and
 * flags it depends on itself, and saveRecords writes to the same record store that the other
 * classes read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: the high-score table, its record, the key masks, wrapping. */
public class RulesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    private static void table(int times[], String names[]) throws Exception
    {
        // Copies ten entries into the canvas's existing arrays.
        System.arraycopy(times, 0, (int[])GameDriver.get("highScoreTimes"), 0, 10);
        System.arraycopy(names, 0, (String[])GameDriver.get("highScoreNames"), 0, 10);
    }

    @Test
    public void aTimeQualifiesWhenFasterOrASlotIsFreeAndIsInsertedInOrder() throws Exception
    {
        String names[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};
        // A 0 time is a free slot, so 6000 qualifies and goes between 5000 and 7000; later entries
        // shift down and J falls off.
        table(new int[] {5000, 7000, 0, 0, 0, 0, 0, 0, 0, 0}, names);
        GameDriver.set("levelTime", Integer.valueOf(6000));
        ((TextBox)GameDriver.get("nameInput")).setString("NEW");
        assertTrue(GameDriver.canvas.qualifiesForHighScore());
        // With true, levelTime is inserted under the name in nameInput before the table is
        // written.
        GameDriver.call("saveRecords", Boolean.TRUE);
        assertArrayEquals(new int[] {5000, 6000, 7000, 0, 0, 0, 0, 0, 0, 0}, (int[])GameDriver.get("highScoreTimes"));
        assertArrayEquals(new String[] {"A", "NEW", "B", "C", "D", "E", "F", "G", "H", "I"}, (String[])GameDriver.get("highScoreNames"));

        int full[] = {1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000};
        table(full, names);
        GameDriver.set("levelTime", Integer.valueOf(10000));
        assertFalse("a tie with the slowest does not qualify", GameDriver.canvas.qualifiesForHighScore());
        GameDriver.set("levelTime", Integer.valueOf(500));
        assertTrue(GameDriver.canvas.qualifiesForHighScore());
        // 500 beats all ten entries: it goes first, every entry moves down one, and 10000 drops
        // out with J.
        GameDriver.call("saveRecords", Boolean.TRUE);
        assertArrayEquals(new int[] {500, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000}, (int[])GameDriver.get("highScoreTimes"));
        assertEquals("NEW", ((String[])GameDriver.get("highScoreNames"))[0]);
        assertEquals("the tenth drops out", "I", ((String[])GameDriver.get("highScoreNames"))[9]);
    }

    @Test
    public void theRecordKeepsNameTimeAndSettingsOrderAcrossSaveAndLoad() throws Exception
    {
        int times[] = {1100, 2200, 3300, 4400, 5500, 6600, 7700, 8800, 9900, 0};
        String names[] = {"N0", "N1", "N2", "N3", "N4", "N5", "N6", "N7", "N8", "N9"};
        table(times, names);
        GameDriver.set("musicOn", Boolean.FALSE);
        GameDriver.set("sfxOn", Boolean.TRUE);
        GameDriver.set("vibrateOn", Boolean.FALSE);
        // The record is read back as name and time pairs in table order.
        GameDriver.call("saveRecords", Boolean.FALSE);
        DataInputStream in = GameDriver.record();
        assertEquals("N0", in.readUTF());
        assertEquals(1100, in.readInt());
        assertEquals("N1", in.readUTF());
        // The table and flags are first overwritten with other values, so any match after
        // loadRecords can only come from the record.
        table(new int[10], new String[] {"x", "x", "x", "x", "x", "x", "x", "x", "x", "x"});
        GameDriver.set("musicOn", Boolean.TRUE);
        GameDriver.set("sfxOn", Boolean.FALSE);
        GameDriver.set("vibrateOn", Boolean.TRUE);
        GameDriver.call("loadRecords");
        assertArrayEquals(times, (int[])GameDriver.get("highScoreTimes"));
        assertArrayEquals(names, (String[])GameDriver.get("highScoreNames"));
        assertFalse(GameDriver.flag("musicOn"));
        assertTrue(GameDriver.flag("sfxOn"));
        assertFalse(GameDriver.flag("vibrateOn"));
    }

    @Test
    public void keysSetAndClearTheirBitsAndAHeldKeyActsOnce() throws Exception
    {
        GameDriver.awaitScreen(2);
        // Keys 50, 56, 52, 54 and codes -1 to -4 map in order to the bits 2, 4, 8 and 16, and a
        // release clears its bit.
        int codes[] = {50, 56, 52, 54, -1, -2, -3, -4};
        int bits[] = {2, 4, 8, 16, 2, 4, 8, 16};
        for(int i = 0; i < codes.length; i++)
        {
            GameDriver.canvas.keyPressed(codes[i]);
            assertEquals(bits[i], GameDriver.num("keyState"));
            GameDriver.canvas.keyReleased(codes[i]);
            assertEquals(0, GameDriver.num("keyState"));
        }
        // With both keys down the state is 2 | 4 = 6; releasing 50 clears only bit 2.
        GameDriver.canvas.keyPressed(50);
        GameDriver.canvas.keyPressed(56);
        GameDriver.canvas.keyReleased(50);
        assertEquals("releasing one key keeps the other", 4, GameDriver.num("keyState"));
        GameDriver.canvas.keyReleased(56);
        int item = GameDriver.num("mainMenuIndex");
        // Held for 400 ms, many frames, the highlight still moves once; modulo 7 covers the wrap
        // from 6 to 0.
        GameDriver.canvas.keyPressed(56);
        Thread.sleep(400);
        GameDriver.canvas.keyReleased(56);
        assertEquals("a key held for many frames moves once", (item + 1) % 7, GameDriver.num("mainMenuIndex"));
    }

    @Test
    public void wrappingBreaksAtSpacesAndNewlinesAndCutsLongChunks() throws Exception
    {
        Font font = (Font)GameDriver.get("font");
        // The width fits "The quick " exactly, so the line breaks at that space and drops it.
        String lines[] = (String[])GameDriver.call("wrapText", font, "The quick brown fox", Integer.valueOf(font.stringWidth("The quick ")), Integer.valueOf(100));
        assertArrayEquals(new String[] {"The quick", "brown fox"}, lines);
        // Each newline ends a line, so two in a row leave an empty line.
        lines = (String[])GameDriver.call("wrapText", font, "one\n\ntwo three", Integer.valueOf(300), Integer.valueOf(100));
        assertArrayEquals(new String[] {"one", "", "two three"}, lines);
        // "abcdefgh" is wider than "abcd", so it is cut into width-sized pieces before wrapping
        // resumes at the space.
        lines = (String[])GameDriver.call("wrapText", font, "abcdefgh ij", Integer.valueOf(font.stringWidth("abcd")), Integer.valueOf(100));
        assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, lines);
        // Empty text gives one empty line, not an empty array.
        lines = (String[])GameDriver.call("wrapText", font, "", Integer.valueOf(300), Integer.valueOf(100));
        assertArrayEquals(new String[] {""}, lines);
    }
}
