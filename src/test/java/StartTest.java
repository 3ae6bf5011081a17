import static org.junit.Assert.*;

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
        assertEquals(1, WindGameCanvas.selectedItem);

        int[] screen = Game.screen();
        assertTrue(Game.shows(screen, 0x77BBFF));   // the grid behind the menu
        assertTrue(Game.shows(screen, 0xDDDDDD));   // the highlighted button's border
    }

    @Test
    public void storeIsCreatedWithDefaultsAndReadBack() throws Exception
    {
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
        assertArrayEquals(new byte[] {0, 1, 2}, Game.record(1));
        assertArrayEquals(noRecords, Game.record(3));
        Game.set("saveData", null);
        Game.call("loadSettings");
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[])Game.get("saveData"));
    }
}
