import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: the host's own exit, through Main.destroyApp, saves the settings as Exit does. */
public class HostExitTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        GameDriver.start();
    }

    @Test
    public void hostExitSavesSettings() throws Exception
    {
        ExitTest.toggleOption(2);
        MIDletBridge.getMIDletAccess(GameDriver.main).destroyApp(true);
        assertFalse(ExitTest.storedSettings()[2]);
    }
}
