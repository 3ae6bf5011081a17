import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The one game of a test JVM (each test class runs in its own), started by MicroEmulator's
 * Headless as the host starts it. Once it shows the menu its loop is paused, and tests tick it by
 * hand as run() does; private state and steps are reached by name.
 */
final class Game
{
    static WindGameCanvas canvas;
    static final Vector startStates = new Vector();
    static long startMillis;

    /**
     * Starts the MIDlet and skips each intro screen as it shows: a key on the splashes and the
     * title, a touch on splash 2.
     */
    static WindGameCanvas start() throws Exception
    {
        if (canvas != null)
            return canvas;

        long begin = System.currentTimeMillis();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});

        while (state() != c("STATE_MENU"))
        {
            if (System.currentTimeMillis() - begin > 30000)
                throw new AssertionError("no menu; states " + startStates);

            Integer s = new Integer(state());
            WindGameCanvas game = WindGameCanvas.getInstance();

            if (s.intValue() != 0 && !startStates.contains(s))
            {
                startStates.addElement(s);

                if (s.intValue() == c("STATE_SPLASH2"))
                {
                    game.pointerPressed(1, 1);
                    game.pointerReleased(1, 1);
                }
                else if (s.intValue() < c("STATE_LOADING"))
                {
                    game.keyPressed(Canvas.KEY_NUM1);
                    game.keyReleased(Canvas.KEY_NUM1);
                }
            }

            Thread.sleep(2);
        }

        startMillis = System.currentTimeMillis() - begin;
        startStates.addElement(new Integer(state()));
        canvas = WindGameCanvas.getInstance();
        stopLoop();
        return canvas;
    }

    static void stopLoop() throws InterruptedException
    {
        WindGameCanvas.pauseGame();
        Thread.sleep(250);
    }

    /** One tick, as run() makes it for input that is not held. */
    static void tick()
    {
        if (WindGameCanvas.pendingPress != -1 || WindGameCanvas.pendingRelease != -1)
        {
            WindGameCanvas.updateInput();
            WindGameCanvas.pendingPress = -1;
            WindGameCanvas.pendingRelease = -1;
        }

        WindGameCanvas.updateState();
    }

    static void ticks(int n)
    {
        for (int i=0;i<n;i++)
            tick();
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...), then ticks. */
    static void key(int gameAction)
    {
        int code = canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        tick();
    }

    static void touch(int x, int y)
    {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        tick();
    }

    static void softLeft()
    {
        touch(12, WindGameCanvas.playHeight + 36);
    }

    static void softRight()
    {
        touch(WindGameCanvas.screenWidth - 12, WindGameCanvas.playHeight + 36);
    }

    /** A cell of the control pad: column and row 0..2. */
    static void pad(int col, int row)
    {
        touch((WindGameCanvas.screenWidth - 72) / 2 + 24 * col + 12, WindGameCanvas.playHeight + 24 * row + 12);
    }

    /** Back to the main menu the way a finished or left race goes: STATE_EXIT, then loading. */
    static void toMenu() throws Exception
    {
        call("setState", c("STATE_EXIT"));
        ticks(2);
    }

    /** From the main menu: new game, first unlocked level, the given princess, up to the race. */
    static void toRace(int plane) throws Exception
    {
        while (c("selectedItem") != 1)
            key(Canvas.DOWN);

        key(Canvas.FIRE);
        key(Canvas.FIRE);

        while (c("plane") != plane)
            key(Canvas.RIGHT);

        key(Canvas.FIRE);
        ticks(20);
    }

    /** Ticks until the state is the one named, at most max ticks; returns the ticks taken. */
    static int until(String state, int max)
    {
        int n = 0;

        while (state() != c(state) && n < max)
        {
            tick();
            n++;
        }

        return n;
    }

    static int[][] racers() throws Exception
    {
        return (int[][])get("racers");
    }

    static int[] screen()
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Image img = Image.createImage(w, h);
        canvas.paint(img.getGraphics());

        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);

        for (int i=0;i<rgb.length;i++)
            rgb[i] &= 0xFFFFFF;

        return rgb;
    }

    static int pixel(int[] screen, int x, int y)
    {
        return screen[y * canvas.getWidth() + x];
    }

    static boolean shows(int[] screen, int colour)
    {
        for (int i=0;i<screen.length;i++)
            if (screen[i] == colour)
                return true;

        return false;
    }

    static byte[] record(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("x", false);

        try
        {
            return store.getRecord(id);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    static Object get(String name) throws Exception
    {
        Field f = WindGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = WindGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int c(String name)
    {
        try
        {
            return ((Integer)get(name)).intValue();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(name, e);
        }
    }

    static int state()
    {
        return c("state");
    }

    static Object call(String name, Object... args) throws Exception
    {
        for (Method m : WindGameCanvas.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }

        throw new NoSuchMethodException(name);
    }
}
