/*
 * Plays a single game from level 0 to the high-score entry with taps, keys and the cursor,
 * checking the objects buildLevel makes at chosen levels. The tests run in name order, t1 to t8,
 * and each continues from where the one before left the game, so none of them runs alone. A wrong
 * answer or a timeout sets levelIndex to 104, the retry screen, whose buttons lead back to a level
 * that depends on lives and checkpoints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3 to 8, one game played through in order: each test goes on from where the one before it
 * left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    private static Vector objects() throws Exception
    {
        return (Vector)GameDriver.get("hitObjects");
    }

    /**
     * Returns the first object in vector order whose correct flag matches, or null; find(true) is
     * null on levels with no right answer.
     */
    private static LevelObject find(boolean correct) throws Exception
    {
        Vector objects = objects();
        for(int i = 0; i < objects.size(); i++)
            if(((LevelObject)objects.elementAt(i)).correct == correct)
                return (LevelObject)objects.elementAt(i);
        return null;
    }

    /** Waits for the level, then for two more frames, so that its build has finished. */
    private static void awaitLevel(int level, long millis) throws Exception
    {
        GameDriver.await("level " + level, () -> GameDriver.num("levelIndex") == level, millis);
        // Requiring two ticks past the one seen with the new index means at least one full frame
        // has run with it.
        long tick = ((Long)GameDriver.get("tickCount")).longValue();
        GameDriver.await("two frames", () -> ((Long)GameDriver.get("tickCount")).longValue() > tick + 1, 2000);
    }

    private static void hit(LevelObject object, int next) throws Exception
    {
        // Taps the centre of the box; for the level-0 circle that is 75 + 60 / 2 = 105 and 204 +
        // 59 / 2 = 233.
        GameDriver.tap(object.x + object.width / 2, object.y + object.height / 2);
        awaitLevel(next, 2000);
    }

    /** Answers every level right up to the given one; levels with no right answer move on alone. */
    private static void playTo(int level) throws Exception
    {
        // Starts from the current level, so it picks up where the last test stopped.
        for(int i = GameDriver.num("levelIndex"); i < level; i++)
            if(find(true) != null)
                hit(find(true), i + 1);
            else
                awaitLevel(i + 1, 6000);
    }

    /** Holds a direction key until the cursor's coordinate lies within from and to. */
    private static void steer(String axis, int from, int to, int lessKey, int moreKey) throws Exception
    {
        // Presses moreKey when the value is below the range, otherwise lessKey; if it is already
        // in range, the key is released as soon as the wait checks.
        int key = GameDriver.num(axis) < from ? moreKey : lessKey;
        GameDriver.canvas.keyPressed(key);
        GameDriver.await("the cursor reaches the object", () -> GameDriver.num(axis) >= from && GameDriver.num(axis) <= to, 3000);
        GameDriver.canvas.keyReleased(key);
    }

    private static int pixelsOf(int color) throws Exception
    {
        Image background = (Image)GameDriver.get("levelBackground");
        int rgb[] = new int[360 * 100];
        // Reads the top 360 x 100 pixels and counts the rows that hold the colour at least once,
        // ignoring alpha; the break moves on to the next row after a match.
        background.getRGB(rgb, 0, 360, 0, 0, 360, 100);
        int rows = 0;
        for(int y = 0; y < 100; y++)
            for(int x = 0; x < 360; x++)
                if((rgb[y * 360 + x] & 0xffffff) == color)
                {
                    rows++;
                    break;
                }
        return rows;
    }

    @Test
    public void t1PlayBuildsLevelZeroAndARightAnswerBuildsTheNext() throws Exception
    {
        GameDriver.open(0, 3);
        awaitLevel(0, 2000);
        assertEquals(3, GameDriver.num("livesLeft"));
        assertEquals(3, objects().size());
        // The circle is stored at 36, 131, 48 x 57 in the 240x320 layout.
        LevelObject circle = (LevelObject)objects().elementAt(0);
        assertEquals(21, circle.type);
        assertEquals(75, circle.x);
        assertEquals(204, circle.y);
        assertEquals(60, circle.width);
        assertEquals(59, circle.height);
        assertEquals(225, ((LevelObject)objects().elementAt(2)).x);
        long time = GameDriver.num("levelTime");
        Thread.sleep(100);
        // The clock is sampled 100 ms apart to see it advance during play.
        assertTrue("the clock runs", GameDriver.num("levelTime") > time);
        // The cursor moves 8 pixels a frame while a direction key is down; fire taps there.
        steer("cursorX", circle.x + 8, circle.x + circle.width - 8, 52, 54);
        // The bounds sit 8 pixels inside the box, one frame's move, so a last step after the wait
        // still lands on the circle: x in 83 to 127 and y in 212 to 255.
        steer("cursorY", circle.y + 8, circle.y + circle.height - 8, 50, 56);
        // Only the log written after this point is searched, so an earlier click cannot pass the
        // check.
        String before = GameDriver.logged();
        GameDriver.key(53);
        awaitLevel(1, 2000);
        assertTrue("a circle clicks", GameDriver.logged().substring(before.length()).contains("Playing click"));
    }

    @Test
    public void t2AWrongAnswerShowsRetryWhoseButtonsCostALifeOrRewind() throws Exception
    {
        // In each round a wrong answer is followed by the red button at x 188, which costs a life
        // and restarts at level 0, so lives go 2, 1, 0.
        for(int lives = 2; lives >= 0; lives--)
        {
            hit(find(false), 104);
            assertEquals("rewind and the red button", 2, objects().size());
            assertEquals(49, ((LevelObject)objects().elementAt(0)).type);
            LevelObject red = (LevelObject)objects().elementAt(1);
            assertEquals(20, red.type);
            assertEquals(188, red.x);
            hit(red, 0);
            assertEquals(lives, GameDriver.num("livesLeft"));
        }
        // With no lives left, rewind shows alone at x 148 and restarts level 0 with three lives.
        hit(find(false), 104);
        assertEquals("with no lives left only rewind shows", 1, objects().size());
        LevelObject rewind = (LevelObject)objects().elementAt(0);
        assertEquals(49, rewind.type);
        assertEquals(148, rewind.x);
        hit(rewind, 0);
        assertEquals(3, GameDriver.num("livesLeft"));
    }

    @Test
    public void t3ALevelWithNoRightAnswerMovesOnAfterFourSeconds() throws Exception
    {
        playTo(12);
        // Level 12 has no right answer, and more than three seconds must pass before level 13
        // builds.
        assertEquals(null, find(true));
        long start = System.currentTimeMillis();
        awaitLevel(13, 6000);
        assertTrue(System.currentTimeMillis() - start > 3000);
    }

    @Test
    public void t4ACheckpointShowsOneContinueBoxAndBecomesTheRestartPoint() throws Exception
    {
        playTo(17);
        String before = GameDriver.logged();
        // Level 17's right answer is a checkpoint: cheering plays, checkpointLevel becomes 18 and
        // level 18 holds one continue box.
        hit(find(true), 18);
        assertTrue(GameDriver.logged().substring(before.length()).contains("Playing cheering"));
        assertEquals(18, GameDriver.num("checkpointLevel"));
        assertEquals(1, objects().size());
        // The box is stored at y 240, which maps to 320; it is moved to the right half, one line high.
        LevelObject box = find(true);
        // With font height h, the expected box is h + 2 high, with its bottom on the mapped y 320.
        int line = ((Font)GameDriver.get("font")).getHeight() + 2;
        assertEquals(1, box.type);
        assertEquals(180, box.x);
        assertEquals(180, box.width);
        assertEquals(line, box.height);
        assertEquals(320 - line, box.y);
        // After passing 19's box, a wrong answer and the red button go back to the checkpoint, 18,
        // not 0, and take lives from 3 to 2.
        hit(box, 19);
        hit(find(false), 104);
        hit((LevelObject)objects().elementAt(1), 18);
        assertEquals(2, GameDriver.num("livesLeft"));
    }

    @Test
    public void t5Level40TimesOutIntoTheRetryScreen() throws Exception
    {
        playTo(40);
        assertNotNull("level 40 has a right answer", find(true));
        // Pauses at level 40 and waits 4.5 s while paused; after resuming, the level must still be
        // 40.
        GameDriver.key(-7);
        GameDriver.awaitScreen(9);
        Thread.sleep(4500);
        GameDriver.key(-6);
        GameDriver.awaitScreen(3);
        Thread.sleep(500);
        assertEquals("a pause does not run the timer down", 40, GameDriver.num("levelIndex"));
        // Left unanswered, level 40 is expected to time out to the retry screen, whose red button
        // restarts at level 29.
        awaitLevel(104, 6000);
        hit((LevelObject)objects().elementAt(1), 29);
    }

    @Test
    public void t6SpecialLevelsDrawRedBlueSmallerLargeAndHideAnEgg() throws Exception
    {
        playTo(74);
        // Counts pure blue rows in the top 100 pixels: none before level 75, some at 75.
        assertEquals("no blue text before level 75", 0, pixelsOf(0x0000ff));
        playTo(75);
        assertTrue("RED is drawn in blue", pixelsOf(0x0000ff) > 0);
        playTo(89);
        // At level 89 the right answer is a type 36 object in the top 40 pixels, and hitting it
        // logs eggcrack.
        LevelObject egg = find(true);
        assertEquals(36, egg.type);
        assertTrue("the egg hides in the text", egg.y < 40);
        String before = GameDriver.logged();
        hit(egg, 90);
        assertTrue(GameDriver.logged().substring(before.length()).contains("Playing eggcrack"));
        playTo(102);
        // Level 102's green text must cover more rows than one bold-font line height.
        assertTrue("SMALLER is drawn twice as high", pixelsOf(0x00ff00) > ((Font)GameDriver.get("boldFont")).getHeight());
    }

    @Test
    public void t7FinishingAsksForInitialsAndSavesTheTable() throws Exception
    {
        playTo(103);
        int time = GameDriver.num("levelTime");
        Thread.sleep(100);
        // The clock stands still on level 103, so the time saved below equals the value read here.
        assertEquals("the clock stops on the last level", time, GameDriver.num("levelTime"));
        TextBox name = (TextBox)GameDriver.get("nameInput");
        // Taps 2 pixels below the top of the right answer at x 200, which is expected to show the
        // nameInput TextBox.
        GameDriver.tap(200, find(true).y + 2);
        GameDriver.await("the name box", () -> Display.getDisplay(GameDriver.main).getCurrent() == name, 2000);
        name.setString("ABC");
        // Sends an Ok command to the text box through the emulator's display access, as a press of
        // Ok would.
        MIDletBridge.getMIDletAccess(GameDriver.main).getDisplayAccess().commandAction(new Command("Ok", Command.OK, 1), name);
        GameDriver.await("the table is shown", () -> Display.getDisplay(GameDriver.main).getCurrent() == GameDriver.canvas, 2000);
        // run() saves, then rebuilds the rows for state 10.
        GameDriver.await("the new row", () -> {
            String rows[] = (String[])GameDriver.get("textLines");
            // A row ending " - ABC" in first place means the new time is the fastest in the table.
            return rows != null && rows.length == 10 && rows[0] != null && rows[0].endsWith(" - ABC");
        }, 2000);
        assertEquals(10, GameDriver.state());
        assertTrue(((String[])GameDriver.get("textLines"))[0].startsWith("1. "));
        DataInputStream in = GameDriver.record();
        assertEquals("ABC", in.readUTF());
        assertEquals(time, in.readInt());
    }

    @Test
    public void t8TheClockShowsMinutesSecondsAndHundredths() throws Exception
    {
        // 83450 ms is 1 minute, 23 seconds and 45 hundredths.
        assertEquals(1, GameDriver.call("getMinutes", Integer.valueOf(83450)));
        assertEquals(23, GameDriver.call("getSeconds", Integer.valueOf(83450)));
        assertEquals(45, GameDriver.call("getHundredths", Integer.valueOf(83450)));
        // 3723456 ms is 1 h 2 min 3.456 s, and only the 2 minutes remain.
        assertEquals("an hour wraps the minutes", 2, GameDriver.call("getMinutes", Integer.valueOf(3723456)));
        // Zeros pad the number to the given width, and a longer number stays whole.
        assertEquals("07", GameDriver.call("padNumber", Integer.valueOf(7), Integer.valueOf(2)));
        assertEquals("123", GameDriver.call("padNumber", Integer.valueOf(123), Integer.valueOf(2)));
    }
}
