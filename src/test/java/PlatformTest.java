/*
 * Checks the lifecycle callbacks against the running loop by sampling the private stateTimer,
 * which counts ticks on the princess select screen. After pauseApp or hideNotify it must stay
 * still for 300 ms, even with a key pressed; after startApp or showNotify it must move again on
 * the same canvas, in the same state. After destroyApp it must stay still and the MIDlet must lose
 * its context.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PlatformTest
{
    private static int timerAfter(long millis) throws Exception
    {
        Thread.sleep(millis);
        return Game.c("stateTimer");
    }

    @Test
    public void platformPauseStopsTicksAndResumeKeepsTheGameWithoutStaleInput() throws Exception
    {
        WindGameCanvas canvas = Game.start();
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);

        // The princess select counts ticks for its animation
        Game.key(Canvas.FIRE);
        Game.key(Canvas.FIRE);
        WindGameCanvas.resumeGame();
        int timer = timerAfter(300);
        assertTrue(timerAfter(300) > timer);

        access.pauseApp();
        // The 250 ms wait lets any tick already under way finish before the reference sample is
        // taken.
        timer = timerAfter(250);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(timer, timerAfter(300));

        access.startApp();
        assertTrue(timerAfter(300) > timer);
        assertSame(canvas, WindGameCanvas.getInstance());
        // The FIRE pressed while paused did not move the game on from the princess select.
        assertEquals(Game.c("STATE_AIRCRAFT_SELECT"), Game.state());

        canvas.hideNotify();
        timer = timerAfter(250);
        assertEquals(timer, timerAfter(300));
        canvas.showNotify();
        assertTrue(timerAfter(300) > timer);

        // Destroying ends the loop, which then tells the host
        access.destroyApp(true);
        timer = timerAfter(250);
        assertEquals(timer, timerAfter(300));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
