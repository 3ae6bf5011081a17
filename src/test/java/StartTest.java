/*
 * Tests the game's start: the screens shown and skipped on the way to the menu, resources read in
 * short pieces by a second copy of the canvas class, and the record store's defaults and
 * read-back. Each test runs after Game.start, and most values are read from or set on the running
 * game through Game.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class StartTest
{
    @Before
    public void started() throws Exception
    {
        Game.start();
    }

    @Test
    public void splashesAndTitleLeadToTheMenuAndKeysSkipThem() throws Exception
    {
        assertEquals(Arrays.asList(new Integer[] {1, 2, 3, 10, 11}), Game.startStates);
        // Unskipped, the three screens last 100 ticks of 100 ms
        assertTrue("start took " + Game.startMillis + " ms", Game.startMillis < 6000);
        assertNotNull(Game.get("music"));

        String[] items = (String[])Game.get("menuItems");
        boolean[] enabled = (boolean[])Game.get("itemEnabled");
        assertEquals(6, items.length);
        assertEquals("继续游戏", items[0]);
        assertFalse(enabled[0]);
        // With item 0 disabled, the selection is expected on item 1.
        assertEquals(1, WindGameCanvas.selectedItem);

        int[] screen = Game.screen();
        assertTrue(Game.shows(screen, 0x77BBFF));   // the grid behind the menu
        assertTrue(Game.shows(screen, 0xDDDDDD));   // the highlighted button's border
    }

    /** A second copy of the canvas class, whose resource streams give at most 100 bytes a read. */
    private static final class PieceLoader extends ClassLoader
    {
        /**
         * The parent is the real canvas's loader, so every class other than WindGameCanvas is
         * shared with the running game.
         */
        PieceLoader()
        {
            super(WindGameCanvas.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            // Only WindGameCanvas is defined again from its own class file bytes, so the copy
            // keeps static fields apart from the real canvas and its resource lookups come through
            // this loader.
            if (!name.equals("WindGameCanvas"))
                return super.loadClass(name, resolve);

            try
            {
                // Paths.get needs a file URI, so a class packed in a jar fails here and surfaces
                // as ClassNotFoundException.
                byte[] b = Files.readAllBytes(Paths.get(getParent().getResource("WindGameCanvas.class").toURI()));
                return defineClass(name, b, 0, b.length);
            }
            catch (Exception e)
            {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name)
        {
            return new FilterInputStream(getParent().getResourceAsStream(name))
            {
                public int read(byte[] b, int off, int len) throws IOException
                {
                    // A read that asks for 4096 bytes gets at most 100, so the copy's loaders must
                    // keep reading until a resource is whole; single-byte reads are not capped.
                    return super.read(b, off, Math.min(len, 100));
                }
            };
        }
    }

    private static Object field(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Passing null to get means only static fields can be read.
        return f.get(null);
    }

    @Test
    public void resourcesGivenInPiecesLoadAsWhole() throws Exception
    {
        Class<?> copy = new PieceLoader().loadClass("WindGameCanvas");
        Field instance = copy.getDeclaredField("instance");
        instance.setAccessible(true);
        // The copy's static instance is filled with a new copy instance before its static
        // loadResources is invoked.
        instance.set(null, copy.getDeclaredConstructor().newInstance());
        copy.getMethod("loadResources").invoke(null);

        // Arrays equal to those of the normal start show the piecewise reads built the same
        // tables.
        assertArrayEquals((int[])Game.get("resourceSizes"), (int[])field(copy, "resourceSizes"));
        assertTrue(Arrays.deepEquals((Object[])Game.get("animations"), (Object[])field(copy, "animations")));
        assertTrue(Arrays.deepEquals((int[][])Game.get("frames"), (int[][])field(copy, "frames")));
    }

    @Test
    public void storeIsCreatedWithDefaultsAndReadBack() throws Exception
    {
        // Records 1 to 3 hold the defaults: three settings bytes, 11 zero bytes and 15 bytes of
        // -1.
        assertArrayEquals(new byte[] {0, 1, 0}, Game.record(1));
        assertArrayEquals(new byte[11], Game.record(2));
        byte[] noRecords = new byte[15];
        Arrays.fill(noRecords, (byte)-1);
        assertArrayEquals(noRecords, Game.record(3));

        int[][] records = (int[][])Game.get("records");
        assertEquals(-1, records[0][0]);
        assertEquals(999999, records[0][1]);

        // Written records are what the loaders of the next start read back
        records[1][0] = 9;
        records[1][1] = 1234;
        Game.call("saveRecords");
        // Clearing the field first proves loadRecords reads the store rather than keeping memory.
        Game.set("records", null);
        Game.call("loadRecords");
        records = (int[][])Game.get("records");
        assertEquals(9, records[1][0]);
        assertEquals(1234, records[1][1]);
        assertEquals(-1, records[2][0]);

        // A write to a missing store creates it: defaults, and the written group
        RecordStore.deleteRecordStore("x");
        ((byte[])Game.get("saveData"))[2] = 2;
        Game.call("saveSettings");
        // Only byte 2 changed, while record 3 still holds its defaults.
        assertArrayEquals(new byte[] {0, 1, 2}, Game.record(1));
        assertArrayEquals(noRecords, Game.record(3));
        Game.set("saveData", null);
        Game.call("loadSettings");
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[])Game.get("saveData"));
    }
}
