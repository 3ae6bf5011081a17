/*
 * Checks how the canvas turns key codes and touch points into numbered actions, read back from the
 * static pendingPress, pressedAction and pendingRelease fields that the input callbacks fill. Each
 * probe clears those fields first, so a result reflects one event alone. Touch points come from a
 * 72 px pad of three by three cells, centred across the screen just below playHeight, with a soft
 * button at each edge. The last test lets the real loop run to see that a held key keeps steering.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ControlsTest
{
    /**
     * Game.start returns the same canvas once the game has started, so every test here works on
     * one shared game.
     */
    private WindGameCanvas canvas;

    @Before
    public void started() throws Exception
    {
        canvas = Game.start();
        // The fields are static and outlive a test, so without this a probe could read an action
        // left by an earlier one.
        clear();
    }

    private static void clear()
    {
        // -1 means no action; 0 is a real result, the one that unmapped input gives.
        WindGameCanvas.pressedAction = -1;
        WindGameCanvas.pendingPress = -1;
        WindGameCanvas.pendingRelease = -1;
    }

    private int keyAction(int keyCode)
    {
        clear();
        canvas.keyPressed(keyCode);
        // Read before any tick: Game.tick resets pendingPress to -1 after updateInput has used it.
        return WindGameCanvas.pendingPress;
    }

    private int touchAction(int x, int y)
    {
        clear();
        canvas.pointerPressed(x, y);
        return WindGameCanvas.pendingPress;
    }

    @Test
    public void keysMapToActions()
    {
        // UP, DOWN, LEFT, RIGHT and FIRE give 3 to 7, star 8, pound 9 and the digits 10 upward, so
        // NUM9 gives 10 + 9 = 19.
        assertEquals(3, keyAction(canvas.getKeyCode(Canvas.UP)));
        assertEquals(4, keyAction(canvas.getKeyCode(Canvas.DOWN)));
        assertEquals(5, keyAction(canvas.getKeyCode(Canvas.LEFT)));
        assertEquals(6, keyAction(canvas.getKeyCode(Canvas.RIGHT)));
        assertEquals(7, keyAction(canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(8, keyAction(Canvas.KEY_STAR));
        assertEquals(9, keyAction(Canvas.KEY_POUND));
        assertEquals(10, keyAction(Canvas.KEY_NUM0));
        assertEquals(19, keyAction(Canvas.KEY_NUM9));

        // An unmapped key counts as a press, but does not replace one that waits
        assertEquals(0, keyAction('a'));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed('a');
        assertEquals(3, WindGameCanvas.pendingPress);

        // Releasing another key leaves the held one held
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        // DOWN was never the held key, so its release leaves action 3 in place.
        assertEquals(3, WindGameCanvas.pressedAction);
        canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
        assertEquals(-1, WindGameCanvas.pressedAction);
        assertEquals(3, WindGameCanvas.pendingRelease);
        clear();
    }

    @Test
    public void touchMapsPadCellsAndSoftButtons() throws Exception
    {
        // Three cells of 24 px make the 72 px pad, so cell centres sit at offsets 12, 36 and 60
        // from its corner.
        int padX = (WindGameCanvas.screenWidth - 72) / 2;
        int padY = WindGameCanvas.playHeight;

        assertEquals(3, touchAction(padX + 36, padY + 12));
        assertEquals(4, touchAction(padX + 36, padY + 60));
        assertEquals(5, touchAction(padX + 12, padY + 36));
        assertEquals(6, touchAction(padX + 60, padY + 36));
        assertEquals(7, touchAction(padX + 36, padY + 36));
        // x 12 hits the left soft button (1) and screenWidth - 12 the right one (2), both level
        // with the pad's middle row.
        assertEquals(1, touchAction(12, padY + 36));
        assertEquals(2, touchAction(WindGameCanvas.screenWidth - 12, padY + 36));
        // Column 0, row 0 is a corner cell with no action, so the press reports 0.
        assertEquals(0, touchAction(padX + 12, padY + 12));

        // Cells are half-open: the right and bottom edges belong to the next cell
        assertEquals(5, touchAction(padX + 23, padY + 47));
        assertEquals(7, touchAction(padX + 24, padY + 24));
        assertEquals(4, touchAction(padX + 47, padY + 48));
        assertEquals(0, touchAction(padX + 72, padY + 36));

        // On a screen narrower than 120 px the soft buttons overlap the pad and win
        int width = WindGameCanvas.screenWidth;
        // hudX gives the pad's left edge here, so at 12 on a 96 px screen the pad spans x 12 to
        // 83. x 20 then lies in its left column and x 76 in its right, yet both report soft
        // buttons, while x 48 stays in the middle cell and gives FIRE.
        Game.set("hudX", new Integer(12));
        WindGameCanvas.screenWidth = 96;

        try
        {
            assertEquals(1, touchAction(20, padY + 36));
            assertEquals(2, touchAction(76, padY + 36));
            assertEquals(7, touchAction(48, padY + 36));
        }
        finally
        {
            // screenWidth and hudX are static and shared with later tests, so both go back to
            // their earlier values even if an assertion fails.
            Game.set("hudX", new Integer(padX));
            WindGameCanvas.screenWidth = width;
            clear();
        }
    }

    @Test
    public void softButtonIconsFollowTheScreen() throws Exception
    {
        int right = WindGameCanvas.screenWidth - 12;
        // playHeight + 30 lies inside the soft button strip below the play area.
        int buttonY = WindGameCanvas.playHeight + 30;

        // In the menu there is a left icon (0) and no right one (-1), so the right button's pixel
        // stays black.
        assertEquals(0, Game.c("leftIcon"));
        assertEquals(-1, Game.c("rightIcon"));
        assertEquals(0, Game.pixel(Game.screen(), right, buttonY));

        // In the level select the right icon 1 appears, drawn in 0x555577 at the same point.
        Game.key(Canvas.FIRE);
        assertEquals(Game.c("STATE_LEVEL_SELECT"), Game.state());
        assertEquals(1, Game.c("rightIcon"));
        assertEquals(0x555577, Game.pixel(Game.screen(), right, buttonY));

        Game.softRight();
        assertEquals(Game.c("STATE_MENU"), Game.state());
    }

    @Test
    public void heldUpOrDownKeepsSteeringInTheRace() throws Exception
    {
        Game.toRace(0);
        assertEquals(Game.c("STATE_INGAME"), Game.state());

        int[] player = Game.racers()[0];
        // Direction 1 climbs and is chosen at y 60 or more, otherwise 2 descends, so the plane
        // steers toward the middle of its 0 to 120 height range.
        int direction = player[1] >= 60 ? 1 : 2;
        int code = canvas.getKeyCode(direction == 1 ? Canvas.UP : Canvas.DOWN);

        try
        {
            // Game.start paused the loop; resuming lets its own thread tick while the sleeps below
            // wait for it.
            WindGameCanvas.resumeGame();
            canvas.keyPressed(code);

            // Each tick sets the direction anew: while the key is held it stays
            for (int i=0;i<5;i++)
            {
                Thread.sleep(200);
                assertEquals(direction, player[2]);
            }

            canvas.keyReleased(code);
            // After release the next tick sets the direction back to 0.
            Thread.sleep(300);
            assertEquals(0, player[2]);
        }
        finally
        {
            // Pauses the loop again so the next tests can tick by hand.
            Game.stopLoop();
            Game.toMenu();
        }
    }
}
