/*
 * Covers stage flow: the pause box, saving, continuing, per-stage results and the end of a level.
 * It reads the message text, the points and ranking arrays and the record store through Game. Some
 * tests play whole races, ticking up to 5000 times; others set racers, points, stage and time
 * directly, then call computeResults or jump to the results state to check scoring and unlocking.
 * Each test ends back in the menu because every test in the JVM shares one game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class StagesTest
{
    @Before
    public void atMenu() throws Exception
    {
        Game.start();

        if (Game.state() != Game.c("STATE_MENU"))
            Game.toMenu();
    }

    private static String message() throws Exception
    {
        return (String)Game.get("message");
    }

    @Test
    public void pauseHoldsTheRaceAndSavingLeadsToContinueInTheMenu() throws Exception
    {
        Game.toRace(1);
        int[] player = Game.racers()[1];
        Player music = (Player)Game.get("music");

        // The left soft button toggles the pause: icon 4 while paused, icon 3 in the race, with
        // the music stopped while paused.
        Game.softLeft();
        assertTrue(((Boolean)Game.get("racePaused")).booleanValue());
        assertEquals(4, Game.c("leftIcon"));
        assertTrue(music.getState() != Player.STARTED);
        assertTrue(Game.shows(Game.screen(), 0x4488EE));   // the pause box
        int x = player[0];
        // While paused, ticks leave the player's x where it was.
        Game.ticks(5);
        assertEquals(x, player[0]);

        Game.softLeft();
        assertEquals(3, Game.c("leftIcon"));
        assertEquals(Player.STARTED, music.getState());
        Game.tick();
        assertTrue(player[0] > x);

        // Pausing again, then the right soft button, saves and leaves; one more tick reaches the
        // menu.
        Game.softLeft();
        Game.softRight();
        Game.tick();
        assertEquals(Game.c("STATE_MENU"), Game.state());
        // Continue (item 0) is now enabled and selected. Record 1 byte 0 holds the saved flag, and
        // record 2 byte 2 holds 1, matching the plane chosen for this race.
        assertTrue(((boolean[])Game.get("itemEnabled"))[0]);
        assertEquals(0, WindGameCanvas.selectedItem);
        assertEquals(1, Game.record(1)[0]);
        assertEquals(1, Game.record(2)[2]);
    }

    @Test
    public void continueRestoresTheSavedStage() throws Exception
    {
        // Stage 2 of a run with princess 3, left through the menu
        Game.toRace(3);
        Game.until("STATE_GAME_RESULT", 5000);
        Game.key(Canvas.FIRE);
        Game.ticks(19);
        // Points and time are copied here, since the second run below changes the live values.
        int[] points = (int[])((int[])Game.get("points")).clone();
        int totalTime = Game.c("totalTime");
        assertTrue(totalTime > 0);
        Game.softRight();
        Game.tick();

        // A new run from princess 0, left without saving
        Game.toRace(0);
        // A new run starts from 0, so matching the copied time later shows it came from the save.
        assertEquals(0, Game.c("totalTime"));
        Game.toMenu();

        assertEquals(0, WindGameCanvas.selectedItem);
        // Continue restores level 0, stage 1, plane 3, the copied points and time, and stage 1's
        // track of 4500.
        Game.key(Canvas.FIRE);
        assertEquals(Game.c("STATE_RACE_INIT"), Game.state());
        assertEquals(0, Game.c("level"));
        assertEquals(1, Game.c("stage"));
        assertEquals(3, Game.c("plane"));
        assertArrayEquals(points, (int[])Game.get("points"));
        assertEquals(totalTime, Game.c("totalTime"));
        assertEquals(4500, Game.c("trackLength"));
        Game.toMenu();
    }

    @Test
    public void threeStagesAwardPointsAndEndTheLevelInTheMenu() throws Exception
    {
        // A saved race and no record yet for the level
        byte[] settings = (byte[])Game.get("saveData");
        // The saved flag must be cleared when the level ends, and a records row of -1 points and
        // 999999 time makes any result a new best.
        settings[0] = 1;
        int[][] records = (int[][])Game.get("records");
        records[0] = new int[] {-1, 999999};
        Game.toRace(0);

        int[] before = new int[4];

        for (int stage=0;stage<3;stage++)
        {
            Game.until("STATE_GAME_RESULT", 5000);
            int[] points = (int[])Game.get("points");
            int totalTime = Game.c("totalTime");

            for (int i=0;i<4;i++)
                assertEquals(new int[] {6, 3, 1, 0}[Game.racers()[i][9] - 1], points[i] - before[i]);

            before = (int[])points.clone();
            assertTrue(message().startsWith("比赛积分//"));
            assertTrue(message().indexOf("中国公主: " + points[0] + "/") > 0);
            // Time is kept in tenths, so totalTime 1234 reads 123.4.
            assertTrue(message().indexOf("总时间: " + totalTime / 10 + "." + totalTime % 10) > 0);

            // DOWN scrolls the results instead of leaving them.
            Game.key(Canvas.DOWN);
            assertEquals(Game.c("STATE_GAME_RESULT"), Game.state());
            assertTrue(WindGameCanvas.textViewport[5] < 0);

            Game.key(Canvas.FIRE);

            // After stages 0 and 1, FIRE starts the next stage's 18-tick countdown; after stage 2,
            // FIRE plus one tick reach the menu.
            if (stage < 2)
            {
                assertEquals(stage + 1, Game.c("stage"));
                assertEquals(Game.c("STATE_COUNTDOWN"), Game.state());
                Game.ticks(18);
            }
        }

        Game.tick();
        assertEquals(Game.c("STATE_MENU"), Game.state());

        int[] points = (int[])Game.get("points");
        // Only when racer 0 leads the ranking is the next level unlocked and the ending line
        // added.
        boolean first = ((int[])Game.get("ranking"))[0] == 0;
        assertEquals(0, settings[0]);
        assertEquals(first ? 1 : 0, settings[2]);
        assertEquals(first, message().endsWith("你赢得了中国飞行大赛的冠军！接下来去挑战埃及金字塔群吧！"));
        assertEquals(points[0], records[0][0]);
        assertEquals(Game.c("totalTime"), records[0][1]);
        assertEquals(points[0], Game.record(3)[0]);
        // Record 3 stores the points in byte 0 and the time as an int from byte 1.
        assertEquals(Game.c("totalTime"), WindGameCanvas.readInt(Game.record(3), 1));
        settings[2] = 0;
    }

    @Test
    public void pointsGoByRankAndStandingsPutTiesToTheHigherIndex() throws Exception
    {
        int[][] racers = new int[4][11];
        // Ranks 2, 1, 4, 3 earn 3, 6, 0, 1, added to 3, 0, 6, 0 to give 6, 6, 6, 1.
        int[] ranks = {2, 1, 4, 3};

        for (int i=0;i<4;i++)
            racers[i][9] = ranks[i];

        Game.set("racers", racers);
        Game.set("points", new int[] {3, 0, 6, 0});
        Game.set("stage", new Integer(0));
        Game.set("totalTime", new Integer(0));
        Game.set("elapsed", new Integer(100));
        Game.call("computeResults");

        assertArrayEquals(new int[] {6, 6, 6, 1}, (int[])Game.get("points"));
        // Sorted by points, ties go to the higher index first: 2, 1, 0, then 3.
        assertArrayEquals(new int[] {2, 1, 0, 3}, (int[])Game.get("ranking"));
        // elapsed 100 is added to totalTime 0 and shown as 10.0.
        assertEquals("比赛积分//印加公主: 6/法国公主: 6/中国公主: 6/埃及公主: 1//总时间: 10.0", message());
        Game.toMenu();
    }

    @Test
    public void lastStageUnlocksForTheLeaderOnlyAndKeepsEachBest() throws Exception
    {
        byte[] settings = (byte[])Game.get("saveData");
        int[][] records = (int[][])Game.get("records");
        records[0][0] = 20;
        records[0][1] = 900;

        // Plane 2 leads with 12, so level 1 unlocks. Points and time are kept apart: 12 loses to
        // 20, while 500 beats 900.
        finishLevel(2, new int[] {0, 0, 12, 0}, 500);
        assertTrue(message().endsWith("//你赢得了中国飞行大赛的冠军！接下来去挑战埃及金字塔群吧！"));
        assertEquals(1, settings[2]);
        assertEquals(20, records[0][0]);
        assertEquals(500, records[0][1]);

        settings[2] = 0;
        // Plane 0 has no points, so nothing unlocks, yet its time of 400 is still a new best.
        finishLevel(0, new int[] {0, 0, 12, 0}, 400);
        assertFalse(message().endsWith("吧！"));
        assertEquals(0, settings[2]);
        assertEquals(400, records[0][1]);

        // A level beaten before stays beaten and shows no ending
        settings[2] = 2;
        // Progress 2 already covers this level, so it stays 2; 30 beats 20 while 1000 loses to
        // 400.
        finishLevel(2, new int[] {0, 0, 30, 0}, 1000);
        assertFalse(message().endsWith("吧！"));
        assertEquals(2, settings[2]);
        assertEquals(30, records[0][0]);
        assertEquals(400, records[0][1]);

        settings[2] = 0;
        Game.toMenu();
    }

    /** The results of stage 3 of level 0, where no racer places, then fire. */
    private static void finishLevel(int plane, int[] points, int totalTime) throws Exception
    {
        // Empty racer records leave every rank 0, so the stage adds no points.
        Game.set("racers", new int[4][11]);
        Game.set("points", points);
        Game.set("plane", new Integer(plane));
        Game.set("level", new Integer(0));
        Game.set("stage", new Integer(2));
        Game.set("totalTime", new Integer(totalTime));
        Game.set("elapsed", new Integer(0));
        Game.call("setState", Game.c("STATE_GAME_RESULT"));
        Game.key(Canvas.FIRE);
        // FIRE on the last stage's results goes to loading rather than to another countdown.
        assertEquals(Game.c("STATE_LOADING"), Game.state());
    }
}
