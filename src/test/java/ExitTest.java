/*
 * Runs the real loop, fires the menu item picked by one UP, and polls up to 50 times, 50 ms apart,
 * until the MIDlet has no context. Then checks that the loop's running flag reads false.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitItemEndsTheLoopAndTheMidletIsDestroyed() throws Exception
    {
        WindGameCanvas canvas = Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // UP from the starting item wraps round to the last item.
        Game.key(Canvas.UP);
        assertEquals("退出", ((String[])Game.get("menuItems"))[WindGameCanvas.selectedItem]);

        WindGameCanvas.resumeGame();
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));

        for (int i=0;i<50 && MIDletBridge.getMIDletContext(midlet) != null;i++)
            Thread.sleep(50);

        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertFalse(((Boolean)Game.get("running")).booleanValue());
    }
}
