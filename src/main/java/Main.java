import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas, which runs the whole game, and shows it. The host's
 * own exit saves settings and scores as the Exit item does.
 */
public final class Main extends MIDlet
{

    GameCanvas canvas;

    protected final void startApp()
    {
        if(canvas == null)
            canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        canvas.releaseMedia();
    }
}
