import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Main in MicroEmulator's headless mode, once per JVM, and drives its GameCanvas
 * through the canvas's own callbacks. Fields and private methods are read by reflection.
 */
final class GameDriver
{
    static Main main;
    static GameCanvas canvas;
    /** Everything the game has logged since start. */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static GameCanvas start() throws Exception
    {
        if(canvas == null)
        {
            PrintStream out = System.out;
            System.setOut(new PrintStream(new java.io.OutputStream() {
                public void write(int b)
                {
                    synchronized(log)
                    {
                        log.write(b);
                    }
                    out.write(b);
                }
            }, true));
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "360", "640", "--appclassloader", "system", "Main"});
            await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof Main && ((Main)MIDletBridge.getCurrentMIDlet()).canvas != null, 10000);
            main = (Main)MIDletBridge.getCurrentMIDlet();
            canvas = main.canvas;
            awaitScreen(2);
        }
        return canvas;
    }

    static Object get(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static int num(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    static boolean flag(String name) throws Exception
    {
        return ((Boolean)get(name)).booleanValue();
    }

    static Object call(String name, Object... args) throws Exception
    {
        for(Method m : GameCanvas.class.getDeclaredMethods())
            if(m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception
    {
        return num("state");
    }

    static String logged()
    {
        synchronized(log)
        {
            return log.toString();
        }
    }

    /** The game's one record in the store "gamedata", for reading field by field. */
    static DataInputStream record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return in;
    }

    static void await(String what, Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.call())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting until " + what);
            Thread.sleep(5);
        }
    }

    /** Waits until the given state is on screen and its slide-in has finished. */
    static void awaitScreen(int s) throws Exception
    {
        await("state " + s + " settles", () -> state() == s && num("slideOffset") == 0 && !flag("slideActive"), 30000);
    }

    /** A press held for a few frames, then the release. */
    static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(100);
        canvas.keyReleased(code);
        Thread.sleep(50);
    }

    static void tap(int x, int y) throws Exception
    {
        canvas.pointerPressed(x, y);
        Thread.sleep(100);
        canvas.pointerReleased(x, y);
        Thread.sleep(50);
    }

    /** Moves the main-menu highlight to an item with the down key and opens it with fire. */
    static void open(int item, int screen) throws Exception
    {
        awaitScreen(2);
        while(num("mainMenuIndex") != item)
            key(56);
        key(53);
        awaitScreen(screen);
    }
}
