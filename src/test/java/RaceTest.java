/*
 * Covers the race: the way from the menu through level and princess select, which levels the
 * select offers, a full race ticked to its results, and the per-racer steps called one at a time
 * by reflection. A racer is an int record of eleven slots, indexed by the offsets below. field()
 * installs four racers with no pickups and a trackLength of 6000, so each step can be checked with
 * worked numbers. Calling a step directly skips the state machine, so a test sets only the fields
 * that step reads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class RaceTest
{
    // Racer record offsets
    private static final int X = 0, Y = 1, DIRECTION = 2, ENERGY = 3, SPEED_X = 4, SPEED_Y = 5,
        COEFFICIENT = 6, BUFF = 7, BUFF_TIMER = 8, RANK = 9, FINISHED = 10;

    @Before
    public void atMenu() throws Exception
    {
        Game.start();

        if (Game.state() != Game.c("STATE_MENU"))
            Game.toMenu();
    }

    /** Four racers far apart, level flight at y 60, full stamina, on a 3000 track. */
    private static int[][] field() throws Exception
    {
        int[][] racers = new int[4][11];

        for (int i=0;i<4;i++)
        {
            // Racers sit 1000 apart, so no two overlap, and their ranks 4 down to 1 match that
            // order, racer 3 leading.
            racers[i][X] = 1000 * (i + 1);
            racers[i][Y] = 60;
            // Slot 3 of planeStats is the plane's starting stamina.
            racers[i][ENERGY] = ((int[][])Game.get("planeStats"))[i][3];
            racers[i][COEFFICIENT] = 100;
            racers[i][RANK] = 4 - i;
        }

        Game.set("racers", racers);
        Game.set("pickups", new int[0][4]);
        // With this length the placement test finds x 5960 finished and x 5945 not, and the speed
        // test stops a plane at x 5990.
        Game.set("trackLength", new Integer(6000));
        Game.set("level", new Integer(0));
        Game.set("windDirection", new Integer(0));
        return racers;
    }

    @Test
    public void newGameLeadsThroughLevelAndPrincessSelectToTheRace() throws Exception
    {
        Game.key(Canvas.FIRE);
        assertEquals(Game.c("STATE_LEVEL_SELECT"), Game.state());
        Game.softRight();
        assertEquals(Game.c("STATE_MENU"), Game.state());
        Game.softLeft();
        assertEquals(Game.c("STATE_LEVEL_SELECT"), Game.state());

        Game.key(Canvas.FIRE);
        assertEquals(Game.c("STATE_AIRCRAFT_SELECT"), Game.state());
        int plane = Game.c("plane");
        // Pad cell (2, 1) acts as RIGHT and moves to the next of four planes; the two LEFTs then
        // land on (plane + 1 - 2) mod 4 = (plane + 3) mod 4.
        Game.pad(2, 1);
        assertEquals((plane + 1) % 4, Game.c("plane"));
        Game.key(Canvas.LEFT);
        Game.key(Canvas.LEFT);
        plane = (plane + 3) % 4;
        assertEquals(plane, Game.c("plane"));
        Game.softRight();
        assertEquals(Game.c("STATE_LEVEL_SELECT"), Game.state());
        Game.key(Canvas.FIRE);
        assertEquals(plane, Game.c("plane"));

        // Loading runs on the same tick, then the race is built
        Game.softLeft();
        assertEquals(Game.c("STATE_RACE_INIT"), Game.state());
        Game.tick();
        assertEquals(Game.c("STATE_COUNTDOWN"), Game.state());
        assertEquals(-1, Game.c("leftIcon"));
        // The countdown lasts 18 ticks: still running after 17, in the race on the 18th, where the
        // left icon 3 appears.
        Game.ticks(17);
        assertEquals(Game.c("STATE_COUNTDOWN"), Game.state());
        Game.tick();
        assertEquals(Game.c("STATE_INGAME"), Game.state());
        assertEquals(3, Game.c("leftIcon"));
        assertEquals(4, Game.racers().length);
        Game.toMenu();
        assertEquals(3000, Game.c("trackLength"));
    }

    /** The levels the select shows with the given progress: at entry, then after each key. */
    private static int[] levelsSeen(int progress, int first, int second) throws Exception
    {
        // Byte 2 of saveData counts the levels beaten. The finally block sets it back to 0 and
        // leaves to the menu, so later tests see only the first level unlocked.
        byte[] settings = (byte[])Game.get("saveData");
        settings[2] = (byte)progress;

        try
        {
            Game.key(Canvas.FIRE);
            int entry = Game.c("level");
            Game.key(first);
            int afterFirst = Game.c("level");
            Game.key(second);
            return new int[] {entry, afterFirst, Game.c("level")};
        }
        finally
        {
            settings[2] = 0;
            Game.softRight();
        }
    }

    @Test
    public void levelSelectCyclesTheUnlockedLevelsOnly() throws Exception
    {
        assertArrayEquals(new int[] {0, 0, 0}, levelsSeen(0, Canvas.RIGHT, Canvas.LEFT));
        // With one level beaten the select opens on level 1, RIGHT wraps to 0 and LEFT goes back
        // to 1.
        assertArrayEquals(new int[] {1, 0, 1}, levelsSeen(1, Canvas.RIGHT, Canvas.LEFT));
        // All beaten: the select starts at the first level and wraps over all three
        assertArrayEquals(new int[] {0, 2, 0}, levelsSeen(3, Canvas.LEFT, Canvas.RIGHT));
    }

    @Test
    public void raceRunsWithWindSteeringAndStaminaToTheResults() throws Exception
    {
        Game.toRace(2);
        int[][] racers = Game.racers();
        int windDirection = Game.c("windDirection");
        boolean windTurned = false, computerSteered = false, staminaChanged = false;

        int y = racers[2][Y];
        // At y 0 a climb could not move the plane, so DOWN (direction 2) is used there and UP
        // (direction 1) otherwise. One tick already changes its height.
        Game.key(y > 0 ? Canvas.UP : Canvas.DOWN);
        assertEquals(y > 0 ? 1 : 2, racers[2][DIRECTION]);
        assertTrue(racers[2][Y] != y);

        int[] screen = Game.screen();
        assertTrue(Game.shows(screen, 0xFF0000));   // speed bar
        assertTrue(Game.shows(screen, 0x00FF00));   // stamina bar

        int ticks = 0, finishedAt = -1;

        // 5000 ticks bound the loop in case the race never ends.
        while (Game.state() == Game.c("STATE_INGAME") && ticks < 5000)
        {
            Game.tick();
            ticks++;
            windTurned |= Game.c("windDirection") != windDirection;
            staminaChanged |= racers[2][ENERGY] != ((int[][])Game.get("planeStats"))[2][3];

            for (int i=0;i<4;i++)
            {
                computerSteered |= i != 2 && racers[i][DIRECTION] != 0;
                assertTrue(racers[i][RANK] >= 1 && racers[i][RANK] <= 4);
            }

            // After the player finishes, one more tick draws its rank overlay, whose colour
            // 0xFFDD00 is checked at the centre of the play area.
            if (finishedAt < 0 && racers[2][FINISHED] == 1)
            {
                finishedAt = ticks;
                Game.tick();
                ticks++;
                // The final rank shows in the middle of the screen
                screen = Game.screen();
                assertEquals(0xFFDD00, Game.pixel(screen, WindGameCanvas.screenWidth / 2, WindGameCanvas.playHeight / 2));
            }
        }

        assertEquals(Game.c("STATE_GAME_RESULT"), Game.state());
        // The results come 31 ticks after the tick on which the player finished.
        assertEquals(31, ticks - finishedAt);
        assertTrue(windTurned);
        assertTrue(computerSteered);
        assertTrue(staminaChanged);
        Game.toMenu();
    }

    @Test
    public void planeSpeedKeepsXIn2To16AndYIn0To120() throws Exception
    {
        int[][] racers = field();

        // Top height, tail wind and the speed chest: 104 * 12 / 60 + 6 = 26, cut to 16
        racers[0][Y] = 0;
        racers[0][BUFF] = 3;
        // updatePlaneSpeed writes both speeds of one racer from its height, direction, stamina,
        // buff, cloud factor and the level's wind.
        Game.call("updatePlaneSpeed", 0);
        assertEquals(16, racers[0][SPEED_X]);

        // Dead centre of a cloud: 0 %, lifted to 2
        racers[1][COEFFICIENT] = 0;
        Game.call("updatePlaneSpeed", 1);
        assertEquals(2, racers[1][SPEED_X]);

        // A climb of -4 from y 2 stops at 0, a dive of 4 from y 119 at 120
        racers[0][Y] = 2;
        racers[0][DIRECTION] = 1;
        Game.call("updatePlaneSpeed", 0);
        // The climb is cut to -2 so y ends at exactly 0, and the dive to 1 so y ends at 120.
        assertEquals(-2, racers[0][SPEED_Y]);
        racers[0][Y] = 119;
        racers[0][DIRECTION] = 2;
        Game.call("updatePlaneSpeed", 0);
        assertEquals(1, racers[0][SPEED_Y]);

        // Below a third of its stamina the plane slows, 10 * 12 / 26, and sinks at its weight
        racers[2][ENERGY] = 10;
        racers[2][DIRECTION] = 1;
        Game.call("updatePlaneSpeed", 2);
        assertEquals(4, racers[2][SPEED_X]);
        // Although the plane is climbing, low stamina makes it sink at 3.
        assertEquals(3, racers[2][SPEED_Y]);

        // Past the finish it stops and lands
        racers[3][X] = 5990;
        Game.call("updatePlaneSpeed", 3);
        // It stops across and comes down at 1 per tick.
        assertEquals(0, racers[3][SPEED_X]);
        assertEquals(1, racers[3][SPEED_Y]);
    }

    @Test
    public void levelsSecondFactorScalesTheWindsVerticalEffect() throws Exception
    {
        int[][] racers = field();
        // Wind {10, -30} lifts; a climb of -90 at weight 60
        Game.set("windDirection", new Integer(1));
        racers[0][DIRECTION] = 1;

        Game.call("updatePlaneSpeed", 0);
        int speedX = racers[0][SPEED_X];
        // Integer division cuts toward zero: 3 * -117 / 60 = -5, and with the doubled wind 3 *
        // -144 / 60 = -7.
        assertEquals(3 * (-90 - 27) / 60, racers[0][SPEED_Y]);

        // 南美雨林 has factors {1, 2}
        Game.set("level", new Integer(2));
        Game.call("updatePlaneSpeed", 0);
        assertEquals(3 * (-90 - 54) / 60, racers[0][SPEED_Y]);
        // The horizontal speed stays the same, so the factor acts on the vertical effect only.
        assertEquals(speedX, racers[0][SPEED_X]);
    }

    @Test
    public void staminaDrainsWithHeightRecoversLowAndStaysWithinItsRange() throws Exception
    {
        int[][] racers = field();

        // At y 0 one call drains 6 and recovers 2: 50 becomes 46.
        racers[0][Y] = 0;
        racers[0][ENERGY] = 50;
        Game.call("updateStamina", 0);
        assertEquals(50 - 6 + 2, racers[0][ENERGY]);

        // One plane just ahead at the same height halves the drain
        racers[1][X] = racers[0][X] + 30;
        racers[1][Y] = 0;
        Game.call("updateStamina", 0);
        // 46 - 3 + 2 = 45.
        assertEquals(46 - 3 + 2, racers[0][ENERGY]);

        racers[2][Y] = 120;
        racers[2][BUFF] = 1;
        Game.call("updateStamina", 2);
        // At y 120 with buff 1 stamina ends at 80, its upper bound here.
        assertEquals(80, racers[2][ENERGY]);

        racers[3][Y] = 0;
        racers[3][ENERGY] = 2;
        racers[3][BUFF] = 2;
        Game.call("updateStamina", 3);
        // A drain larger than what is left stops at 0 and never goes below it.
        assertEquals(0, racers[3][ENERGY]);
    }

    @Test
    public void collisionsPushOverlappingPlanesApart() throws Exception
    {
        int[][] racers = field();

        // Level with each other: the rear plane gives way, the front one is pushed on
        racers[0][X] = 100;
        racers[1][X] = 110;
        racers[0][SPEED_X] = 10;
        racers[1][SPEED_X] = 10;
        Game.call("resolveCollisions");
        // The rear plane's speed of 10 goes to the front plane: 0 and 20.
        assertEquals(0, racers[0][SPEED_X]);
        assertEquals(20, racers[1][SPEED_X]);

        // Closing in from above and below: pushed apart in height
        racers[2][X] = 3000;
        racers[2][Y] = 20;
        racers[2][SPEED_Y] = 20;
        racers[3][X] = 3000;
        racers[3][Y] = 60;
        racers[3][SPEED_Y] = -10;
        Game.call("resolveCollisions");
        // Before the push their next positions would be 40 and 50, only 10 apart; afterwards they
        // must be at least 27 apart.
        int gap = racers[3][Y] + racers[3][SPEED_Y] - racers[2][Y] - racers[2][SPEED_Y];
        assertTrue("gap " + gap, gap >= 27);
        assertTrue(racers[2][SPEED_Y] < 20);
        assertTrue(racers[3][SPEED_Y] > -10);
    }

    @Test
    public void cloudsSlowAndAChestGoesToTheDeepestRacerOnly() throws Exception
    {
        int[][] racers = field();
        // Each pickup is {x, y, type, active}: a cloud (type 0) 16 ahead and 10 below racer 0, and
        // a chest (type 1) right on racer 1.
        int[][] pickups = {{racers[0][X] + 16, 70, 0, 1}, {racers[1][X], 60, 1, 1}};
        Game.set("pickups", pickups);
        racers[2][X] = racers[1][X] + 6;

        Game.call("updatePickups");
        // Being off the cloud's centre leaves racer 0 at 75 % rather than 0 %.
        assertEquals(75, racers[0][COEFFICIENT]);
        assertEquals(1, racers[1][BUFF]);
        assertEquals(20, racers[1][BUFF_TIMER]);
        assertEquals(0, racers[2][BUFF]);
        // Only racer 1, sitting right on the chest, gets its buff for 20 calls; racer 2, 6 px off,
        // gets nothing, and the chest is used up.
        assertEquals(0, pickups[1][3]);

        for (int i=0;i<20;i++)
            Game.call("updatePickups");

        assertEquals(0, racers[1][BUFF]);
        // The cloud stays active after being flown through.
        assertEquals(1, pickups[0][3]);
    }

    @Test
    public void placementRanksByDistanceAndKeepsTheRankAtTheFinish() throws Exception
    {
        int[][] racers = field();
        // A rank is 1 plus the number of racers strictly ahead, so the two at 300 share rank 1,
        // 200 gets 3 and 100 gets 4.
        racers[0][X] = 100;
        racers[1][X] = 300;
        racers[2][X] = 200;
        racers[3][X] = 300;

        Game.call("updatePlacement");
        assertEquals(4, racers[0][RANK]);
        assertEquals(1, racers[1][RANK]);
        assertEquals(3, racers[2][RANK]);
        assertEquals(1, racers[3][RANK]);

        // Crossing the line from third place: ranked on this tick's positions, then kept
        racers[1][X] = 5945;
        racers[2][X] = 5960;
        Game.call("updatePlacement");
        assertEquals(1, racers[2][FINISHED]);
        assertEquals(1, racers[2][RANK]);
        assertEquals(2, racers[1][RANK]);
        assertEquals(3, racers[3][RANK]);

        // A finished racer keeps its rank even when its x drops back, and still counts ahead of
        // racer 0.
        racers[2][X] = 100;
        Game.call("updatePlacement");
        assertEquals(1, racers[2][RANK]);
        assertEquals(4, racers[0][RANK]);
    }
}
