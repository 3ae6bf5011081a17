/*
 * Drives the main menu, the records and help screens and the text helpers. It presses keys and
 * ticks by hand through Game, and reads private fields by name to check selection, stored settings
 * and wrapped text. Each test starts in the menu: @Before goes back through Game.toMenu when an
 * earlier test left another state. wrapText and the viewport functions are static and get called
 * directly, with no ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void atMenu() throws Exception
    {
        Game.start();

        if (Game.state() != Game.c("STATE_MENU"))
            Game.toMenu();
    }

    private static void select(int item)
    {
        // Only DOWN is pressed; the loop still reaches any enabled item because the selection
        // wraps from the last item to the first enabled one.
        while (WindGameCanvas.selectedItem != item)
            Game.key(Canvas.DOWN);

        Game.key(Canvas.FIRE);
    }

    private static String text() throws Exception
    {
        StringBuffer text = new StringBuffer();
        String[] lines = (String[])Game.get("textLines");

        for (int i=0;i<lines.length;i++)
            text.append(lines[i]).append('|');

        return text.toString();
    }

    @Test
    public void upAndDownSkipTheDisabledItemAndSoftLeftSelects() throws Exception
    {
        // Item 0 is disabled here: UP from 1 wraps to 5, and DOWN from 5 skips 0 and lands on 1.
        // Pad cells (1, 2) and (1, 0) act as DOWN and UP.
        assertEquals(1, WindGameCanvas.selectedItem);
        Game.key(Canvas.UP);
        assertEquals(5, WindGameCanvas.selectedItem);
        Game.key(Canvas.DOWN);
        assertEquals(1, WindGameCanvas.selectedItem);
        Game.pad(1, 2);
        assertEquals(2, WindGameCanvas.selectedItem);
        Game.pad(1, 0);
        assertEquals(1, WindGameCanvas.selectedItem);

        // Two DOWNs reach item 3, and the left soft button selects it just as FIRE would.
        Game.key(Canvas.DOWN);
        Game.key(Canvas.DOWN);
        Game.softLeft();
        assertEquals(Game.c("STATE_RECORDS"), Game.state());
    }

    @Test
    public void soundItemTogglesTheMusicAndSavesIt() throws Exception
    {
        // Each press flips the label of item 2 and byte 1 of record 1, 0 after the first press and
        // 1 after the second.
        select(2);
        assertEquals("声音：关", ((String[])Game.get("menuItems"))[2]);
        assertEquals(0, Game.record(1)[1]);

        select(2);
        assertEquals("声音：开", ((String[])Game.get("menuItems"))[2]);
        assertEquals(1, Game.record(1)[1]);
    }

    @Test
    public void highScoresShowEachLevelAndScroll() throws Exception
    {
        // A records row holds points, then time in tenths: 1234 shows as 123.4. The levels left
        // unset show the no-score line.
        int[][] records = (int[][])Game.get("records");
        records[1][0] = 13;
        records[1][1] = 1234;

        select(3);
        assertEquals(Game.c("STATE_RECORDS"), Game.state());
        assertEquals("中国长城|无成绩||金字塔群|总得分：13|总时间：123.4||南美雨林|无成绩||", text());

        // Slot 5 of a viewport is its vertical offset: DOWN makes it negative, and UP brings it
        // back to 0, where it stops.
        int[] view = WindGameCanvas.textViewport;
        Game.key(Canvas.DOWN);
        assertTrue(view[5] < 0);
        Game.key(Canvas.UP);
        assertEquals(0, view[5]);

        Game.softRight();
        assertEquals(Game.c("STATE_MENU"), Game.state());
    }

    @Test
    public void helpTextsAreWrappedScrolledAndLeftByTheSoftButtons() throws Exception
    {
        select(4);
        assertEquals(Game.c("STATE_HELP_MENU"), Game.state());
        assertEquals(4, ((String[])Game.get("menuItems")).length);
        assertEquals(1, Game.c("rightIcon"));

        select(2);
        assertEquals(Game.c("STATE_TEXT"), Game.state());
        String[] lines = (String[])Game.get("textLines");
        // Each wrapped line must fit the screen width less 30 px in the game's font.
        int width = WindGameCanvas.screenWidth - 30;
        assertEquals("菜单操作：", lines[0]);
        assertTrue(lines.length > 8);

        for (int i=0;i<lines.length;i++)
            assertTrue(lines[i], WindGameCanvas.font.stringWidth(lines[i]) <= width);

        // Joined again, the lines match the message with its slashes removed, so wrapping only
        // breaks lines and loses no other text here.
        assertEquals(((String)Game.get("OPERATION_MESSAGE")).replace("/", ""), text().replace("|", ""));

        int[] view = WindGameCanvas.textViewport;
        Game.key(Canvas.DOWN);
        assertTrue(view[5] < 0);

        Game.key(Canvas.FIRE);
        assertEquals(Game.c("STATE_HELP_MENU"), Game.state());
        Game.softRight();
        assertEquals(Game.c("STATE_MENU"), Game.state());
    }

    @Test
    public void wrapTextStartsALineAtEachSlashAndDropsLeadingSpaces()
    {
        // Each slash ends a line, so two in a row give an empty line. Spaces that open a line are
        // dropped, so a line of only spaces vanishes and "a/  /b" yields two lines.
        assertArrayEquals(new String[] {"a", "", "b"}, WindGameCanvas.wrapText("a//b", 100));
        assertArrayEquals(new String[] {"a", "b"}, WindGameCanvas.wrapText("a/  /b", 100));
    }

    @Test
    public void viewportClampsTheCameraToTheContent()
    {
        // A 100 by 50 view at (10, 20) over 300 by 200 content: offsets clamp to -200..0 across
        // and -150..0 down. So -500 becomes -200 and 30 becomes 0, and cameraX is 10 - 200 = -190.
        int[] view = WindGameCanvas.createViewport(10, 20, 100, 50, 300, 200);

        WindGameCanvas.setCameraOffset(-500, 30);
        assertEquals(-200, view[4]);
        assertEquals(0, view[5]);
        assertEquals(-190, WindGameCanvas.cameraX);
        assertEquals(20, WindGameCanvas.cameraY);

        // Centring on (150, 100) gives -(150 - 100 / 2) = -100 and -(100 - 50 / 2) = -75.
        WindGameCanvas.centerViewport(150, 100);
        assertEquals(-100, view[4]);
        assertEquals(-75, view[5]);

        // Content smaller than the view stays at its start
        view = WindGameCanvas.createViewport(0, 0, 100, 50, 40, 30);
        // Content of 40 by 30 inside a 100 by 50 view leaves no room to scroll, so both offsets
        // stay 0.
        WindGameCanvas.scrollViewport(-20, -20);
        assertEquals(0, view[4]);
        assertEquals(0, view[5]);
    }
}
