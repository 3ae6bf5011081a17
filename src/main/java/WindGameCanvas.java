/*
 * Runs a complete MIDP game on one full-screen canvas. A background thread ticks about every 100
 * ms: it hands buffered key and pointer input to the current state's handler, advances that state
 * and asks for a repaint. paint draws the state published in lastState, then a 72-pixel control
 * bar along the bottom. setState is the one path between screens: it tears down the old state,
 * runs the new state's entry step and only then publishes it. During a race the four racers are
 * int rows in racers, updated each tick in a fixed order of steering, pickups, speed, collisions,
 * movement, stamina and placement. Sprites come from two packed resource files read once by
 * loadResources, and settings, progress and records live in a three-record RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Nearly everything is static, so the one instance made by launch serves mainly as the Canvas and
 * as the target of the game thread; all game state lives in the static fields at the end of the
 * class.
 */
public final class WindGameCanvas extends Canvas implements Runnable
{
    /**
     * Set by any step that changes the picture. run clears it and calls repaint once, so several
     * changes in one tick cost a single paint.
     */
    public static boolean needsRepaint;
    /**
     * Tells drawHud to redraw the progress strip, clock and rank at the top of the race. It is set
     * on every fifth race tick and on each state change, and cleared after the redraw.
     */
    public static boolean hudDirty;
    /**
     * Assigned once by launch; later launch calls only resume the game.
     */
    private static WindGameCanvas instance = null;
    /**
     * Also refreshed on every paint, since the size after setFullScreenMode may differ from the
     * size seen in init.
     */
    public static int screenWidth;
    
    /**
     * The first call builds the canvas, loads resources, enters the first splash and starts the
     * game thread. Any later call only resets input and unpauses. A RuntimeException thrown during
     * setup is swallowed.
     */
    public static final void launch(GameMidlet game)
    {
        try
        {
            if (instance == null)
            {
            	midlet = game;
                // instance must be set before resetGame, because loadResources reaches the jar
                // resources through getInstance().getClass().
                instance = new WindGameCanvas();
                // Sizes the play area and the control bar from the canvas, and loads the bar
                // images.
                instance.init();
                // Parses the packed resources, then enters STATE_SPLASH1, whose entry step loads
                // the first splash image.
                resetGame();

                needsRepaint = true;
                hudDirty = true;
                
                // The font is read by painting and by layout steps such as enterLoading and
                // wrapText, which run only after the thread has started.
                font = Font.getDefaultFont();
                fontHeight = font.getHeight();
                
                // INPUT_NONE in all three input fields means no key is held and no event waits for
                // the next tick.
                pressedAction = INPUT_NONE;
                pendingPress = INPUT_NONE;
                pendingRelease = INPUT_NONE;
                actionHeld = false;

                Display.getDisplay(midlet).setCurrent(instance);

                // running is set before the thread starts, so run does not fall straight out of
                // its loop.
                running = true;
                paused = false;
                painting = false;

                new Thread(instance).start();
            }
            else 
            {
                resumeGame();
            }
        }
        catch(RuntimeException _ex){}
    }
    /**
     * Called from hideNotify. While paused, run only sleeps in 100 ms steps, so neither state
     * updates nor repaints happen.
     */
    public static final void pauseGame()
    {
        paused = true;
    }

    /**
     * Drops any half-seen input, because a release that arrived while the canvas was hidden would
     * otherwise leave a key counted as held. It also forces a full repaint that includes the race
     * HUD. painting is cleared so run does not wait for a paint that may never finish.
     */
    public static final void resumeGame()
    {
        needsRepaint = true;
        hudDirty = true;

        pressedAction = INPUT_NONE;
    	pendingPress = INPUT_NONE;
    	pendingRelease = INPUT_NONE;
        actionHeld = false;
    	
        paused = false;
        painting = false;
    }

    /**
     * run notices the flag at its next loop check, leaves the loop and destroys the midlet.
     */
    public static final void stopGame()
    {
        running = false;
    }
    /**
     * Each tick waits while paused, waits for a running paint at most four ticks in a row, hands
     * input to the state under the canvas lock, calls updateState, repaints when asked, then
     * sleeps 100 ms. Tick counts elsewhere therefore read as tenths of a second.
     */
    public final void run()
    {
        int paintWaitCount = 0;
        try
        {
            while (running)
            {
                if (paused)
                {
                    Thread.sleep(100L);
                    continue;
                }
                
                // With paintWaitCount at 0 to 3 the tick is skipped and the count rises. The fifth
                // check finds it at 4 and carries on, so a paint that never clears painting delays
                // updates by about 400 ms at most.
                if (painting && paintWaitCount <= 3)
                {
                    paintWaitCount++;
                    Thread.sleep(100L);
                    continue;
                }
                
                paintWaitCount = 0;

                // Clearing actionHeld on release means a new press has to last one quiet tick
                // before it starts to repeat.
                if (pressedAction == INPUT_NONE)
                	actionHeld = false;
                 
                // A key held for longer than one tick repeats its action
                if ( (pressedAction != INPUT_NONE && actionHeld) || pendingPress != INPUT_NONE || pendingRelease != INPUT_NONE )
                {
                    // Handlers read pendingPress, which is INPUT_NONE on the repeat calls made
                    // while a key is held. Only updateRaceInput reads pressedAction, so held keys
                    // repeat only in the race. A release also triggers a call here, which
                    // updateRaceInput uses to level the plane. The handlers wait for the lock, so a
                    // press made during the call is kept for the next tick.
                    synchronized (this)
                    {
                        // Input goes to the handler for the current state. A state change made
                        // here takes effect before updateState runs in the same tick.
                        updateInput();
                        
                        // Both fields are cleared after every call, so a press is handled exactly
                        // once, even when the handler moved to another screen.
                        pendingPress = INPUT_NONE;
                        pendingRelease = INPUT_NONE;
                    }
                }
                else if(pressedAction != INPUT_NONE)
                {
                	// On the tick after a press the key is only marked as held. The first repeat
                	// call therefore comes two ticks, about 200 ms, after the press.
                	actionHeld = true;
                }
                
                // Runs on every unpaused tick whether or not there was input. Timers, the race
                // physics and screen transitions advance here.
                updateState();
                
                if (needsRepaint)
                {
                    needsRepaint = false;
                    // repaint only queues a paint. paint then runs on the UI thread and sets
                    // painting while it draws.
                    repaint();
                }
                
                Thread.sleep(100L);
            }

            // Reached only after stopGame clears running. Nothing else sets running to false.
            midlet.notifyDestroyed();
        }
        catch(InterruptedException _ex){}
        catch(RuntimeException _ex){}
    }

    /**
     * Returns null until launch has run.
     */
    public static final WindGameCanvas getInstance()
    {
        return instance;
    }
    /**
     * Static front for setIcons. launch must have created the instance before any state calls
     * this.
     */
    public static final void updateIcons(int left, int right)
    {
    	instance.setIcons(left, right);
    }

    /**
     * The play area is the canvas minus the 72-pixel bar at the bottom, and the bar image is
     * centred horizontally. On a 240x320 screen this gives playHeight 248, hudX (240-72)/2 = 84
     * and hudY 248. If an image fails to load its field stays null.
     */
    public final void init()
    {
    	setFullScreenMode(true);
    	screenWidth = getWidth();
        playHeight = getHeight();
        playHeight -= HUD_HEIGHT;
        hudX = (screenWidth - HUD_WIDTH) / 2;

        hudY = playHeight;
        try {
        	hudImage = Image.createImage("/9.png");
        } catch (IOException _ex) {}

        try {
        	iconSheet = Image.createImage("/8.png");
        }
        catch(IOException _ex) {}
    }

    /**
     * Draws the current screen clipped to the play area, then the control bar. The bar is a black
     * band holding the central hud image and, for each icon slot in use, a 24x24 button background
     * plus an 8x6 glyph.
     */
    protected final void paint(Graphics g)
    {
        try
        {
        	// Sizes are read again on every paint. hudX and hudY keep the values computed in init.
        	screenWidth = getWidth();
            playHeight = getHeight();
            playHeight -= HUD_HEIGHT;

            // While this flag is set, run skips ticks so the state is not changed in the middle of
            // a draw. The finally block clears it even when drawing throws.
            painting = true;

            // State drawing is clipped so it cannot spill into the control bar.
            g.setClip(0, 0, screenWidth, playHeight);
            g.setFont(font);
            renderState(g);

            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            // The black band fills the parts of the bar wider than the 72-pixel hud image.
            g.fillRect(0, hudY, screenWidth, HUD_HEIGHT);
            drawImageClipped(g, hudImage, hudX, hudY, 0, 0, HUD_WIDTH, HUD_HEIGHT);

            // The right button sits against the right edge. Both buttons sit one ICON_SIZE below
            // the bar top, in the same boxes that pointerAction tests.
            int rightX = screenWidth - ICON_SIZE;
            int iconY = hudY + ICON_SIZE;

            if (leftIcon != -1)
            {
                // The button background is the 24x24 cell at (24, 24) of hudImage, drawn at the
                // left edge.
                drawImageClipped(g, hudImage, 0, iconY, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                // The glyph cell comes from the icon number: column 11 + 8*(icon/3), row
                // 6*(icon%3). Icon 4 reads the 8x6 cell at (19, 6). It is drawn at offset (8, 9)
                // inside the button.
                drawImageClipped(g, iconSheet, 8, iconY+9, 11+8*(leftIcon/3), 6*(leftIcon%3), 8, 6);
            }

            if (rightIcon != -1)
            {
                drawImageClipped(g, hudImage, rightX, iconY, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
                // Same glyph layout as the left slot, measured from rightX.
                drawImageClipped(g, iconSheet, rightX+8, iconY+9, 11+8*(rightIcon/3), 6*(rightIcon%3), 8, 6);
            }

        }
        catch(RuntimeException _ex){}
        finally
        {
            painting = false;
        }
    }
    protected final void hideNotify()
    {
        pauseGame();
    }

    protected final void showNotify()
    {
    	resumeGame();
    }
    
    /**
     * Synchronized on the canvas, the lock run holds while it dispatches input and clears
     * pendingPress, so a press can never land between those two steps. An unmapped key,
     * ACTION_NONE, registers only when no press is waiting, so it cannot overwrite a real press
     * not yet handled.
     */
    protected final synchronized void keyPressed(int key)
    {
        try
        {
            int action = mapKey(key);

            // Example: FIRE and then an unmapped key within one tick. The second call sees
            // pendingPress 7 and action 0, so it is dropped and FIRE is handled.
            if (pendingPress == INPUT_NONE || action != ACTION_NONE)
            {
            	pressedAction = action;
            	pendingPress = action;
            }
        }
        catch(RuntimeException _ex){}
    }

    /**
     * Same lock and rule as keyPressed. pressedAction is cleared only when the released action is
     * the one being held, so releasing some other key does not end a hold.
     */
    protected final synchronized void keyReleased(int key)
    {
        try
        {
            int action = mapKey(key);

            if (pendingRelease == INPUT_NONE || action != ACTION_NONE)
            {
	            if (pressedAction == action)
	            	pressedAction = INPUT_NONE;
	            
            	pendingRelease = action;
            }
        }
        catch(RuntimeException _ex){}
    }

    /**
     * Game actions are checked before raw key codes, so a digit key that the device maps to UP
     * gives ACTION_UP, not a digit. Digits map to ACTION_KEY_0 + n, which is 10 to 19. ACTION_LEFT
     * and ACTION_RIGHT are never returned here; only pointerAction produces them.
     */
    private final int mapKey(int key)
    {
        switch (getGameAction(key))
        {
        case Canvas.UP: 
        	return ACTION_UP;
        case Canvas.DOWN: 
        	return ACTION_DOWN;
        case Canvas.LEFT: 
        	return ACTION_DIRECTION_LEFT;
        case Canvas.RIGHT: 
        	return ACTION_DIRECTION_RIGHT;
        case Canvas.FIRE: 
        	return ACTION_FIRE;
        }
        
        switch (key)
        {
        case KEY_POUND: 
        	return ACTION_KEY_POUND;
        case KEY_STAR: 
        	return ACTION_KEY_STAR;
        }

        if (key >= KEY_NUM0 && key <= KEY_NUM9)
        	return ACTION_KEY_0 + (key - KEY_NUM0);
        
        return ACTION_NONE;
    }

    /**
     * Same buffering rule as keyPressed, with the action taken from the touched box of the control
     * bar.
     */
    protected final synchronized void pointerPressed(int x, int y)
    {
        try
        {
            int action = pointerAction(x, y);

            if (pendingPress == INPUT_NONE || action != ACTION_NONE)
            {
	            pressedAction = action;
            	pendingPress = action;
            }
        }
        catch(RuntimeException _ex){}
    }

    /**
     * Same release rule as keyReleased. A release outside the box that was pressed maps to another
     * action and does not clear the hold.
     */
    protected final synchronized void pointerReleased(int x, int y)
    {
        try
        {
            int action = pointerAction(x, y);

            if (pendingRelease == INPUT_NONE || action != ACTION_NONE)
            {
            	if (pressedAction == action)
	            	pressedAction = INPUT_NONE;
            	
            	pendingRelease = action;
            }
        }
        catch(RuntimeException _ex){}
    }

    /**
     * Maps a touch to one 24x24 box of the control bar. The two corner buttons give LEFT and
     * RIGHT. A plus-shaped pad in the 72x72 hud image gives the four directions, with FIRE in its
     * middle. The first box that matches wins. Example with hudX 84 and hudY 248: a touch at (120,
     * 260) falls in the box at (108, 248) and returns ACTION_UP.
     */
    private final int pointerAction(int x, int y)
    {
        if (inRect(x, y, 0, hudY + ICON_SIZE))
        	return ACTION_LEFT;
        
        if (inRect(x, y, screenWidth - ICON_SIZE, hudY + ICON_SIZE))
        	return ACTION_RIGHT;
        
        if (inRect(x, y, hudX + ICON_SIZE, hudY))
        	return ACTION_UP;
        
        if (inRect(x, y, hudX + ICON_SIZE, hudY + ICON_SIZE * 2))
        	return ACTION_DOWN;
        
        if (inRect(x, y, hudX, hudY + ICON_SIZE))
        	return ACTION_DIRECTION_LEFT;
        
        if (inRect(x, y, hudX + ICON_SIZE * 2, hudY + ICON_SIZE))
        	return ACTION_DIRECTION_RIGHT;
        
        if (inRect(x, y, hudX + ICON_SIZE, hudY + ICON_SIZE))
        	return ACTION_FIRE;
        
        return ACTION_NONE;
    }

    /**
     * Each box is half-open, from rectLeft up to rectLeft+24 and from rectTop up to rectTop+24, so
     * neighbouring pad boxes share no pixel.
     */
    private final boolean inRect(int x, int y, int rectLeft, int rectTop)
    {
        if (x >= rectLeft && x < rectLeft+ICON_SIZE && y >= rectTop && y < rectTop+ICON_SIZE)
        	return true;
        
        return false;
    }

    /**
     * -1 hides a slot. When swapped is set, the two arguments trade slots. This method does not
     * request a repaint; the new icons show on the next paint.
     */
    public final void setIcons(int left, int right)
    {
        int first = left;
        int second = right;

        if (swapped)
        {
        	first = right;
        	second = left;
        }

        if (leftIcon == first && rightIcon == second)
        	return;
        
        leftIcon = first;
        rightIcon = second;

    }

    /**
     * Loads "<fileName>.mid" from the jar as a MIDI Player, then realizes and prefetches it so a
     * later start does not have to load the sound first. Returns null when the media layer throws,
     * and every play and stop helper accepts null.
     */
    public static final Object loadMusic(String fileName)
    {
        try
        {
            Player p = Manager.createPlayer(getInstance().getClass().getResourceAsStream(fileName +".mid"), "audio/midi");
            
    		if ( p != null)
            {
                p.realize();
                p.prefetch();
            }
            
            return p;
        }
        catch(MediaException _ex) {}
        catch(IOException _ex) {}
        
        return null;
    }

    /**
     * A loop count of 1 plays the tune once from its current position.
     */
    public static final void playOnce(Object music)
    {
    	Player p = (Player)music;
    	
        try
        {
            if (p != null)
            {
            	p.setLoopCount(1);
            	p.start();
            }
        }
        catch(MediaException _ex){}
    }

    /**
     * In MMAPI a loop count of -1 repeats the tune until stopped.
     */
    public static final void playLoop(Object music)
    {
    	Player p = (Player)music;
    	
        try
        {
            if (p != null)
            {
            	p.setLoopCount(-1);
            	p.start();
            }
        }
        catch(MediaException _ex){}
    }

    /**
     * Stops a player but keeps it, so playLoop can start it again later.
     */
    public static final void stopMusic(Object music)
    {
    	Player p = (Player)music;
    	
        try
        {
            if (p != null)
            	p.stop();
        }
        catch(MediaException _ex){}
    }

    /**
     * The packed sprite data must be parsed before any state draws sprites, so it is loaded before
     * the first splash.
     */
    public static final void resetGame()
    {
        loadResources();
        setState(STATE_SPLASH1);
    }
    
    /**
     * Left icon 3 is the same icon updateRaceInput restores when a paused race resumes; icon 4
     * takes its place while paused.
     */
    private static final void enterIngame()
    {
        updateIcons(3, 2);
    }
    
    /**
     * Music runs only when the settings byte is 1, so it is stopped only then.
     */
    private static final void stopMusicIfOn()
    {
    	if (saveData[FILE_OFFSET_MUSIC] == 0x01)
    		stopMusic(music);
    }
    
    /**
     * While the race is paused only LEFT (resume) and RIGHT (save and quit) count. While racing,
     * the player's direction is reset to forward on every call. Steering therefore lasts only
     * while UP or DOWN is pressed or held, and the call run makes on release levels the plane.
     */
    private static final void updateRaceInput()
    {
        if (racePaused)
        {
            if (pendingPress == ACTION_LEFT)
            {
                // The race resumes on the next updateRace. The icons and the looping music are
                // restored to their racing form.
                racePaused = false;

                updateIcons(3, 2);
                
                if (saveData[FILE_OFFSET_MUSIC] == 0x01)
                	playLoop(music);
            }
            
            if (pendingPress == ACTION_RIGHT)
            {
            	// Quitting from the pause screen keeps the run, so Continue can pick it up later.
            	saveProgress();
            	setState(STATE_EXIT);
            }
            
            return;
        }

        // Holding up or down keeps steering
        if (pressedAction == ACTION_UP || pressedAction == ACTION_DOWN)
        	pendingPress = pressedAction;
        
        // Forward unless this call carries an UP or DOWN press or hold.
        racers[plane][OFFSET_DIRECTION] = DIRECTION_FORWARD;
        
        switch (pendingPress)
        {
        case ACTION_LEFT:
            // With racePaused set, updateRace only repaints, so positions, timers and wind all
            // freeze.
            racePaused = true;
            updateIcons(4, 2);
            
            stopMusic(music);
            break;

        case ACTION_RIGHT:
            // Saves level, stage, plane, points and total time and sets the saved flag. Continue
            // then loads this and restarts the same stage from its start line.
            saveProgress();
            setState(STATE_EXIT);
            break;
            
        case ACTION_UP:
        	racers[plane][OFFSET_DIRECTION] = DIRECTION_UP;
            break;
            
        case ACTION_DOWN:
        	racers[plane][OFFSET_DIRECTION] = DIRECTION_DOWN;
            break;
            
        default:
            break;
        }
    }
    
    /**
     * One race tick. The order matters: steering comes before speeds, collisions are resolved on
     * predicted positions before anyone moves, stamina is counted after the move, and placement
     * after everything else. The camera follows last.
     */
    private static final void updateRace()
    {
    	if (racePaused)
    	{
    		needsRepaint = true;
    		
    		return;
    	}
    	
    	// stateTimer keeps counting from the 18 the countdown ended on. It drives sprite
    	// animation, HUD refresh and wind changes.
    	stateTimer++;
    	
    	if (stateTimer % 5 == 0)
    		hudDirty = true;
    	
		// elapsed counts ticks until the player's plane finishes; after that penalties counts
		// them. The results open on the 31st tick after the player finishes, about 3 s later.
		if (racers[plane][OFFSET_FINISHED] == 0)
			elapsed++;
		else
			penalties++;
		
		if (penalties > 30)
		{
			setState(STATE_GAME_RESULT);
			return;
		}
		
		// The wind changes direction now and then
		if (stateTimer % 20 == 0)
		{
			// randomInt(3) gives 0, 1 or 2, and 2 leaves the wind alone. So every 20 ticks the
			// wind turns one step either way, each with chance 1/3, wrapping around the six
			// WIND_TABLE entries.
			int dir = randomInt(3);
			
			if (dir == 0)
			{
				windDirection--;
				
				// Stepping down from entry 0 wraps to the last entry, 5.
				if (windDirection < 0)
					windDirection = WIND_TABLE.length-1;
			}
			
			if (dir == 1)
			{
				windDirection++;
				
				// Stepping up from entry 5 wraps back to 0.
				if (windDirection > WIND_TABLE.length-1)
					windDirection = 0;
			}
		}

    	// The three computer racers choose a direction here. The player's direction comes from
    	// updateRaceInput.
    	for (int i=0;i<RACER_COUNT;i++)
    	{
    		if (i == plane)
    			continue;
    		
            updateSteering(i);
    	}
    	
    	// Must run before updatePlaneSpeed, which reads the cloud coefficients and buffs this
    	// sets.
    	updatePickups();
    	
    	for (int i=0;i<RACER_COUNT;i++)
            updatePlaneSpeed(i);

        // Adjusts the speeds just computed so that moving by them does not leave planes
        // overlapping.
        resolveCollisions();
        
    	// The only place positions change during a race.
    	for (int i=0;i<RACER_COUNT;i++)
    	{
            racers[i][OFFSET_X] += racers[i][OFFSET_SPEED_X];
            racers[i][OFFSET_Y] += racers[i][OFFSET_SPEED_Y];
        }
        
    	for (int i=0;i<RACER_COUNT;i++)
            updateStamina(i);
    	
    	// The finished flags set here also switch elapsed to penalties on the next tick.
    	updatePlacement();
    	
    	// Centres the camera a quarter screen ahead of the player, so more of the track ahead is
    	// visible. centerViewport clamps it to the track ends.
    	centerViewport(racers[plane][OFFSET_X]+screenWidth/4, racers[plane][OFFSET_Y]);
    	
    	needsRepaint = true;
    }
    /**
     * drawHud runs first with the full play clip, since drawBackdrop narrows the clip to the track
     * viewport, and racers and pickups are drawn inside that narrower clip. The clip is then
     * widened again for the player's picture in the ground band and for the overlays.
     */
    private static final void drawRace(Graphics g)
    {
    	drawHud(g);
    	drawBackdrop(g);
    	drawRacers(g);
    	drawPickups(g);
    	
    	g.setClip(0, 0, screenWidth, playHeight);
    	drawPlayerPlane(g);
    	
    	// Once the player has finished, sprite group 16 is shown in the centre, using the frame
    	// for the player's frozen rank.
    	if (penalties > 0)
    		drawSprite(g, 16, racers[plane][OFFSET_RANK]-1, screenWidth/2, playHeight/2);
    	
    	if (racePaused)
    	{
    		String str = PAUSE_STRING;
    		int w = font.stringWidth(str);
    		int h = fontHeight;
    		int px = (screenWidth-w)/2;
    		int py = (playHeight-h)/2;
    		
    		// The frame reaches 6 pixels beyond the text on each side.
    		drawFrame(g, px-6, py-6, w+12, h+12);
            g.setColor(16777215);
            g.drawString(str, px, py, Graphics.LEFT | Graphics.TOP);
    	}
    }
    
    /**
     * Adds 6, 3 and 1 points for first, second and third place in this stage; fourth place gets
     * nothing. It then builds ranking by insertion sort, and the results text uses '/' as a line
     * break. Example with points {6,3,6,1}: racer 2 ties with racer 0 and is put before it, so
     * ranking becomes {2,0,1,3}. A later index always goes ahead of an earlier one with equal
     * points.
     */
    private static final void computeResults()
    {
    	for (int i=0;i<RACER_COUNT;i++)
    	{
    		switch (racers[i][OFFSET_RANK])
    		{
    			case 1:
    				points[i] += 6;
    				break;
    				
    			case 2:
    				points[i] += 3;
    				break;
    				
    			case 3:
    				points[i] += 1;
    				break;
    		}
    	}
    	
    	// A fresh array each time. The loop fills ranking[0..i] as it goes, so only filled slots
    	// are read.
    	ranking = new int[RACER_COUNT];
    	
    	for (int i=0;i<RACER_COUNT;i++)
    	{
    		int j;
    		
    		for (j=0;j<i;j++)
    		{
    			// The first slot whose racer has no more points than racer i is where i belongs.
    			if (points[ranking[j]] <= points[i])
    			{
    				// Shifts the tail down one slot to open position j.
    				for (int k=i;k>j;k--)
    					ranking[k] = ranking[k-1];
    				
    				break;
    			}
    		}
    		
    		// When no slot qualified, j equals i and the racer goes at the end.
    		ranking[j] = i;
    	}
	
    	message = POINTS_STRING+"//";
    	
    	for (int i=0;i<RACER_COUNT;i++)
    		message += PLANE_NAMES[ranking[i]]+": "+points[ranking[i]]+"/";
    	
    	// totalTime adds up elapsed over the level's three stages and is shown with one decimal.
    	// 1234 ticks prints as "123.4".
    	totalTime += elapsed;
    	
    	message += TOTAL_TIME_STRING+totalTime/10+"."+totalTime%10;
    	
    	// The ending text is added only after the third stage, when the player leads on points and
    	// the level was not already cleared.
    	if (stage == 2 && ranking[0] == plane && saveData[FILE_OFFSET_PROGRESS] < level+1)
    		message += ENDING_STRINGS[level];
    	
    	// Lays out message in the text viewport and sets the icons; handleResults then scrolls it.
    	enterTextScreen();
    }
    /**
     * Keys other than LEFT, RIGHT and FIRE scroll the results; updateScroll's confirm branch is
     * never reached from here. After stages 0 and 1 the next stage starts with loadImages false.
     * After stage 2 the run is closed, the level may be unlocked, records are kept and the game
     * goes back to the menu.
     */
    private static final void handleResults()
    {
    	if (pendingPress != ACTION_LEFT && pendingPress != ACTION_RIGHT && pendingPress != ACTION_FIRE)
    	{
        	updateScroll();
        	
        	return;
    	}
    	
    	// Each level is raced in three stages
    	if (stage < 2)
    	{
    		stage++;
    		
    		loadImages = false;
    		
    		// STATE_RACE_INIT builds the next stage in startRace; finishRace then starts its
    		// countdown.
    		setState(STATE_RACE_INIT);
    	}
    	else
    	{
    		// A finished level can no longer be continued, so the saved flag is cleared.
    		saveData[FILE_OFFSET_SAVED] = 0x00;

    		// The progress byte counts cleared levels. Winning level 0 sets it to 1, which lets
    		// level select offer level 1.
    		if (ranking[0] == plane && saveData[FILE_OFFSET_PROGRESS] < level+1)
    			saveData[FILE_OFFSET_PROGRESS] = (byte)(level+1);
    		
    		saveSettings();
    		
    		// The best score is the highest points and the best time the lowest total. An empty
    		// record holds score -1 and time TIME_LIMIT, so the first finished run replaces both.
    		if (records[level][0] < points[plane])
    			records[level][0] = points[plane];
    		
    		if (records[level][1] > totalTime)
    			records[level][1] = totalTime;
    		
    		saveRecords();
    		
    		// The next race started from the menu loads its images again.
    		loadImages = true;
    		
    		// STATE_EXIT passes through finishRace to STATE_LOADING, which rebuilds the menu
    		// images.
    		setState(STATE_EXIT);
    	}
    }
    private static final void drawResults(Graphics g)
    {
    	drawTextPanel(g);
    }
    
    /**
     * At the start of each tick every racer's cloud coefficient goes back to 100, meaning no
     * slowdown, and each buff timer counts down; a buff ends when its timer reaches 0. Then each
     * active pickup is applied.
     */
    private static final void updatePickups()
    {
    	for (int i=0;i<RACER_COUNT;i++)
    	{
    		racers[i][OFFSET_CLOUD_COEFFICIENT] = 100;
    		
    		if (racers[i][OFFSET_BUFF_TIMER] > 0)
    		{
    			racers[i][OFFSET_BUFF_TIMER]--;
    			
    			if (racers[i][OFFSET_BUFF_TIMER] == 0)
    				racers[i][OFFSET_BUFF] = 0;
    		}
    	}
    	
    	for (int i=0;i<pickups.length;i++)
    	{
    		if (pickups[i][PICKUP_OFFSET_STATUS] != 1)
    			continue;
    		
    		if (pickups[i][PICKUP_OFFSET_TYPE] == PICKUP_TYPE_CLOUD)
            {
    			// Clouds slow down every racer inside them
    			for (int j=0;j<RACER_COUNT;j++)
    			{
                    int dx = pickups[i][PICKUP_OFFSET_X]-racers[j][OFFSET_X];
                    int dy = pickups[i][PICKUP_OFFSET_Y]-racers[j][OFFSET_Y];
                    
                    // A cloud acts within 32 pixels on x and 20 on y, and its pull grows towards
                    // the centre. Example: dx 16, dy 10 give px 16 and py 10, and 100 -
                    // (10*16/32)*(10*10/20) = 100 - 5*5 = 75. At the exact centre it is 100 -
                    // 10*10 = 0. With several clouds, the last one in the array sets the value.
                    int px = 32-Math.abs(dx);
                    int py = 20-Math.abs(dy);

                    if (px > 0 && py > 0)
                            racers[j][OFFSET_CLOUD_COEFFICIENT] = 100-10*px/32*(10*py/20);
    			}
            }
            else
            {
    			// A chest goes to the racer that overlaps it the most
    			int minDistance = 0;
    			int candidateIndex = -1;
    			
    			for (int j=0;j<RACER_COUNT;j++)
    			{
    				int absDx = Math.abs(pickups[i][PICKUP_OFFSET_X]-racers[j][OFFSET_X]);
    				int absDy = Math.abs(pickups[i][PICKUP_OFFSET_Y]-racers[j][OFFSET_Y]);
    				
    				// Each axis uses half of the plane's size plus 20. A racer qualifies only when
    				// both gaps are below the best penetration so far, and since minDistance
    				// starts at 0 only overlapping racers count. Example: width 30 gives radiusX
    				// 25, so a chest 10 pixels ahead gives dx = 10 - 25 = -15.
    				int radiusX = (planeStats[j][0]+20)/2;
    				int radiusY = (planeStats[j][1]+20)/2;

    				int dx = absDx-radiusX;
    				
    				if (dx>=minDistance)
    					continue;
    	                
    				int dy = absDy-radiusY;
    				
    				if (dy>=minDistance)
    					continue;
    				
    				// As in resolveCollisions, the larger and less negative gap scores the racer,
    				// and a deeper overlap takes the chest.
    				minDistance = (dx > dy)?dx:dy;
    				candidateIndex = j;
    			}
    			
    			if (candidateIndex != -1) 
    			{
    				// A random chest becomes type 1, 2 or 3 (energy boost, energy drain or speed
    				// boost), each with chance 1/3.
    				if (pickups[i][PICKUP_OFFSET_TYPE] == PICKUP_TYPE_RANDOM_BUFF)
    					racers[candidateIndex][OFFSET_BUFF] = randomInt(3)+1;
    				else
    					racers[candidateIndex][OFFSET_BUFF] = pickups[i][PICKUP_OFFSET_TYPE];
    				
    				// The buff lasts 20 ticks, about 2 s. A racer that already holds a buff gets
    				// the new one and a fresh timer. Status 0 hides the chest and takes it out of
    				// every later check.
    				racers[candidateIndex][OFFSET_BUFF_TIMER] = 20;
    				pickups[i][PICKUP_OFFSET_STATUS] = 0;
    			}
            }
    	}
    }

    /**
     * Sets both speeds of one racer for this tick from its plane's stats, its altitude, the wind
     * entry in WIND_TABLE and the cloud coefficient. y grows downward from 0 at the top to 120 at
     * the ground, so a smaller y means flying higher.
     */
    private static final void updatePlaneSpeed(int index)
    {
        // Below a third of maximum stamina the plane is tired: its x speed shrinks and it loses
        // climb control. Stamina 90 gives a threshold of 30.
        int lowEnergyThreshold = planeStats[index][3] / 3;			
        
        int baseSpeed = planeStats[index][4];
        
        // Flying higher is faster. Plane 0 with base speed 80 gets 80 at y 0 and 80 - 60 = 20 at y
        // 120.
        int altitudeSpeed = baseSpeed - racers[index][OFFSET_Y] / 2;
        // The wind's x percentage is scaled by the level's first factor. altitudeSpeed 60 with a
        // wind of 30 gives 60 + 1800/100 = 78 at factor 1 and 60 + 36 = 96 at factor 2.
        int windAdjustedSpeed = altitudeSpeed + (altitudeSpeed * WIND_TABLE[windDirection][0]) * levelFactors[level][0] / 100;
        // A coefficient of 100 leaves the speed unchanged and 0 stops it. Even at 0 the clamp
        // below still gives 2.
        int cloudAdjustedSpeed = windAdjustedSpeed * racers[index][OFFSET_CLOUD_COEFFICIENT] / 100;
        
        // Heavier planes go slower. 78*12/60 gives 15 pixels per tick.
        racers[index][OFFSET_SPEED_X] = cloudAdjustedSpeed * 12 / planeStats[index][2];
        
        if (racers[index][OFFSET_ENERGY] < lowEnergyThreshold)
        	racers[index][OFFSET_SPEED_X] = (racers[index][OFFSET_ENERGY] * racers[index][OFFSET_SPEED_X]) / lowEnergyThreshold;
        
        // The boost is added before the clamp, so it cannot push the speed past 16.
        if (racers[index][OFFSET_BUFF] == PICKUP_TYPE_SPEED_BOOST)
        	racers[index][OFFSET_SPEED_X] += 6;

        // x speed always ends between 2 and 16 pixels per tick, until the landing step below sets
        // it to 0.
        if (racers[index][OFFSET_SPEED_X] > 16)
        	racers[index][OFFSET_SPEED_X] = 16;
        
        if (racers[index][OFFSET_SPEED_X] < 2)
        	racers[index][OFFSET_SPEED_X] = 2;

        // A tired plane sinks by its weight value. Otherwise it climbs or dives by its climb
        // value, or holds level when flying forward.
        int baseYSpeed = 0;

        // Without enough stamina the plane sinks on its own
        if (racers[index][OFFSET_ENERGY] < lowEnergyThreshold)
            baseYSpeed = planeStats[index][2];
        else
        {
            if (racers[index][OFFSET_DIRECTION] == DIRECTION_UP)
                baseYSpeed = 0 - planeStats[index][5];
            
            if (racers[index][OFFSET_DIRECTION] == DIRECTION_DOWN)
                baseYSpeed += planeStats[index][5];
        }

        // Adds |base| times the wind's y percentage in the wind's own direction, scaled by the
        // level's second factor. A wind of 30 with factor 1 turns a climb of -90 into -63 and a
        // dive of 90 into 117. In level flight (base 0) the wind has no vertical effect.
        int verticalAdjustedSpeed = baseYSpeed + (Math.abs(baseYSpeed) * WIND_TABLE[windDirection][1]) * levelFactors[level][1] / 100;
        
        // Divides by weight and scales by 3. Plane 0 climbing at -90 gets 3*-90/60 = -4, since
        // integer division truncates toward zero.
        racers[index][OFFSET_SPEED_Y] = 3 * verticalAdjustedSpeed / planeStats[index][2];
        
        // The speed is clamped so y stays within 0 (the top) and 120 (the ground).
        if (racers[index][OFFSET_SPEED_Y] < 0 - racers[index][OFFSET_Y])
        	racers[index][OFFSET_SPEED_Y] = 0 - racers[index][OFFSET_Y];
        
        if (racers[index][OFFSET_SPEED_Y] > 120 - racers[index][OFFSET_Y])
        	racers[index][OFFSET_SPEED_Y] = 120 - racers[index][OFFSET_Y];
        
        // Past the finish line the plane lands
        if (racers[index][OFFSET_X] > trackLength-30)
        {
    		// A landing plane stops on x and sinks 1 pixel per tick until it reaches the ground.
    		racers[index][OFFSET_SPEED_X] = 0;
    		
            if (racers[index][OFFSET_Y] < 120)
            {
            	racers[index][OFFSET_SPEED_Y] = 1;
            }
            else
            {
            	racers[index][OFFSET_SPEED_Y] = 0;
            }
        }
    }
        
    /**
     * Makes up to six passes. Each pass finds the most overlapping pair by predicted positions and
     * pushes it apart by the shallower penetration, changing only speeds. If the pair already
     * overlaps in height now, it is split on x: the rear plane slows and the front one speeds up.
     * Otherwise it is split on y: the upper plane rises and the lower one sinks, within 0 to 120.
     */
    private static final void resolveCollisions()
    {
        int i = 0;
        int j = 0;
        int overlap = 0;
        int iterations = 0;

        do
        {
            overlap = 0;
            
            // Find the pair of planes that overlaps the most
            for (int m=0;m<RACER_COUNT-1;m++)
            {
            	for (int n=m+1;n<RACER_COUNT;n++)
            	{
            		// This is the x gap between predicted positions minus half the summed widths,
            		// and a negative value means the boxes overlap on x. A pair is only taken when
            		// both its x and y gaps are below the best overlap so far. overlap starts at 0, so
            		// only pairs that overlap on both axes qualify.
            		int dx = Math.abs(racers[m][OFFSET_X]+racers[m][OFFSET_SPEED_X]-(racers[n][OFFSET_X]+racers[n][OFFSET_SPEED_X]))-(planeStats[m][0]+planeStats[n][0])/2;
            		
            		if (dx>=overlap)
            			continue;
            		
                    int dy = Math.abs(racers[m][OFFSET_Y]+racers[m][OFFSET_SPEED_Y]-(racers[n][OFFSET_Y]+racers[n][OFFSET_SPEED_Y]))-(planeStats[m][1]+planeStats[n][1])/2;
                    
                    if (dy>=overlap)
                    	continue;
                    
                    // The larger, less negative gap is the shallower penetration, which is the
                    // distance needed to separate the pair. Example: dx = -4 and dy = -10 give
                    // overlap = -4.
                    overlap = (dx > dy)?dx:dy;
                    
                    i = m;
                    j = n;
            	}
            }

            // Only a pass that found an overlapping pair changes anything. Otherwise the loop ends
            // after this pass.
            if (overlap < 0)
            {
                int massSum = planeStats[i][2] + planeStats[j][2];
                
                // Uses current heights, not predicted ones, to choose between an x split and a y
                // split.
                int dyAbs = Math.abs(racers[i][OFFSET_Y]-racers[j][OFFSET_Y])-(planeStats[i][1]+planeStats[j][1])/2;

                if (dyAbs < 0)
                {
                    // After the swap, i is the rear plane, the one with the smaller x.
                    if (racers[i][OFFSET_X] > racers[j][OFFSET_X])
                    {
                        int temp = i;
                        i = j;
                        j = temp;
                    }

                    int delta = 0 - overlap;
                    // The rear plane takes weight_i / (weight_i + weight_j) of the needed
                    // distance. Example: weights 60 and 75 with overlap = -9 give delta 9,
                    // impulseI = 9*60/135 = 4 and impulseJ = 5. x speeds enter this method at 2 or more, and
                    // the cap keeps them from going below zero.
                    int impulseI = delta * planeStats[i][2] / massSum;

                    if (impulseI > racers[i][OFFSET_SPEED_X])
                    {
                    	impulseI = racers[i][OFFSET_SPEED_X];
                    }
                    
                    // The front plane takes the rest, so the pair still separates by delta when
                    // the cap moved more of it onto the front plane. Rear speed 2 with delta 9
                    // gives impulseI 2 and impulseJ 7.
                    int impulseJ = delta - impulseI;
                    
                    racers[i][OFFSET_SPEED_X] -= impulseI;
                    racers[j][OFFSET_SPEED_X] += impulseJ;
                }
                else
                {
                    // After the swap, i is the upper plane, the one with the smaller y.
                    if (racers[i][OFFSET_Y] > racers[j][OFFSET_Y])
                    {
                        int temp = i;
                        i = j;
                        j = temp;
                    }

                    int delta = 0 - overlap;
                    // Split by weight, as in the x case.
                    int impulseI = delta * planeStats[i][2] / massSum;
                    int impulseJ = delta - impulseI;

                    // The upper plane can rise at most to y 0, so its share is capped and the rest
                    // moves to the lower plane.
                    if (impulseI > racers[i][OFFSET_Y] + racers[i][OFFSET_SPEED_Y])
                    {
                        impulseI = racers[i][OFFSET_Y] + racers[i][OFFSET_SPEED_Y];
                    	impulseJ = delta - impulseI;
                    }
                    
                    // The lower plane can sink at most to y 120, and the remainder moves back to
                    // the upper plane.
                    if (impulseJ > 120 - racers[j][OFFSET_Y] - racers[j][OFFSET_SPEED_Y])
                    {
                        impulseJ = 120 - racers[j][OFFSET_Y] - racers[j][OFFSET_SPEED_Y];
                    	impulseI = delta - impulseJ;
                    }
                    
                    racers[i][OFFSET_SPEED_Y] -= impulseI;
                    racers[j][OFFSET_SPEED_Y] += impulseJ;
                }
            }
            iterations++;
            
            // Stops after six passes, so a cluster that cannot be separated does not hold up the
            // tick.
            if (iterations >= 6)
            	return;  
        }
        while (overlap < 0);
    }
        
    /**
     * Each tick drains stamina by altitude and restores a thirtieth of the maximum, and a buff
     * adds or removes 3. Every plane ahead counts toward crowding when it is less than twice its
     * width ahead on x and less than its height away on y, and crowding lowers the drain.
     */
    private static final void updateStamina(int index)
    {
    	// Flying behind other planes saves stamina
    	int crowding = 0;
        
    	for (int wing=0;wing<RACER_COUNT;wing++)
    	{
    		int dx = racers[wing][OFFSET_X]-racers[index][OFFSET_X];
    		
    		// Only planes strictly ahead count, so the plane never counts itself.
    		if (dx <= 0)
    			continue;
    		
            int dy = Math.abs(racers[wing][OFFSET_Y]-racers[index][OFFSET_Y]);

            int w = planeStats[wing][0];
            int h = planeStats[wing][1];

            int ax = w*2 - dx;
            int ay = h - dy;

            if (ax > 0 && ay > 0)
            	crowding += 10*ax/w*(10*ay/h);
    	}

        // 6 at the top (y 0), 3 at y 60, and 0 from y 101 down to the ground.
        int dampingMultiplier = (120-racers[index][OFFSET_Y])/20;
        // With no plane ahead at y 0 the drain is 6. Behind a plane 15 pixels ahead at the same
        // height, with width 30 and height 26: (10*45/30)*(10*26/26) = 150, so the drain is
        // (100-75)*6/100 = 1.
        int verticalDamping = (100-crowding/2)*dampingMultiplier/100;
        
        racers[index][OFFSET_ENERGY] = racers[index][OFFSET_ENERGY] - verticalDamping;
        // Plane 0 with stamina 70 regains 70/30 = 2 per tick, so undrafted at the top it loses 4
        // per tick.
        racers[index][OFFSET_ENERGY] = racers[index][OFFSET_ENERGY] + planeStats[index][3]/30;

        if (racers[index][OFFSET_BUFF] == PICKUP_TYPE_ENERGY_BOOST)
        {
        	racers[index][OFFSET_ENERGY] = racers[index][OFFSET_ENERGY] + 3;
        }
        else 
        {
            if (racers[index][OFFSET_BUFF] == PICKUP_TYPE_ENERGY_DRAIN)
            	racers[index][OFFSET_ENERGY] = racers[index][OFFSET_ENERGY] - 3;
        }

        // Stamina always ends between 0 and the plane's maximum.
        if (racers[index][OFFSET_ENERGY] < 0)
        	racers[index][OFFSET_ENERGY] = 0;
        
        if (racers[index][OFFSET_ENERGY] > planeStats[index][3])
            racers[index][OFFSET_ENERGY] = planeStats[index][3];
    }
    
    /**
     * A racer past trackLength - 50, where the goal sprite is drawn, is marked finished after this
     * tick's ranking, and its rank is no longer updated. Every other racer ranks behind all
     * finished racers and behind each unfinished racer with a larger x. Racers level on x share a
     * rank.
     */
    private static final void updatePlacement()
    {
    	for (int i=0;i<RACER_COUNT;i++)
    	{
    		if (racers[i][OFFSET_FINISHED] == 1)
    			continue;
    		
    		// Each racer starts at rank 1 and moves down one place for every finished racer and
    		// every unfinished racer further on x. The racer itself never counts, since it is
    		// unfinished and not ahead of itself.
    		racers[i][OFFSET_RANK] = 1;
    		
        	for (int j=0;j<RACER_COUNT;j++)
        	{
        		if (racers[j][OFFSET_FINISHED] == 1 || racers[j][OFFSET_X] > racers[i][OFFSET_X])
        			racers[i][OFFSET_RANK]++;
        	}
    	}
    
        // Marking comes after ranking, so on the tick it crosses a racer is still ranked by x, and
        // from then on its rank is frozen. Racers that finish later count every earlier finisher
        // ahead of them, so they rank behind.
        for (int i=0;i<RACER_COUNT;i++)
        {
    		if (racers[i][OFFSET_X] >= (trackLength-50))
    			racers[i][OFFSET_FINISHED] = 1;
        }
    }

    /**
     * Steering for the computer racers, in priority order. Below 70% stamina, follow the nearest
     * plane ahead to save stamina. Otherwise react to the first active pickup ahead within range.
     * Failing that, climb when fresh, dive when below 30%, or fly level.
     */
    private static final void updateSteering(int index)
    {
        // When tired, fall in behind the nearest plane ahead
        if (racers[index][OFFSET_ENERGY] < (planeStats[index][3] * 7) / 10)
        {
        	int targetIndex = -1;
        	// maxDistance shrinks to each plane found, so the loop ends with the nearest plane
        	// that is less than 60 ahead and less than 60 away in height.
        	int maxDistance = 60;
        	
        	for (int i=0;i<RACER_COUNT;i++)
        	{
        		int dx = racers[i][OFFSET_X]-racers[index][OFFSET_X]; 
        		int dy = racers[i][OFFSET_Y]-racers[index][OFFSET_Y];
        		
        		if (dx <= 0 || dx >= maxDistance || Math.abs(dy) >= 60)
        			continue;
        		
        		maxDistance = dx;
        		targetIndex = i;
        	}
        	
            if (targetIndex != -1)
            {
                // A target at the same height counts as below, so the plane dives.
                if (racers[targetIndex][OFFSET_Y] < racers[index][OFFSET_Y])
                {
                    racers[index][OFFSET_DIRECTION] = DIRECTION_UP;
                }
                else
                    racers[index][OFFSET_DIRECTION] = DIRECTION_DOWN;
                    
                return;
            }
        }
        
        // Avoid clouds and energy drains, head for the other chests
    	for (int i=0;i<pickups.length;i++)
    	{
    		int dx = pickups[i][PICKUP_OFFSET_X]-racers[index][OFFSET_X];
    			
    		if (dx <= 0)
    			continue;
    		
    		// break is valid because startRace places pickups in strictly increasing x order, so
    		// every later pickup is also more than 120 pixels ahead.
    		if (dx > 120)
    			break;
    		
            int dy = pickups[i][PICKUP_OFFSET_Y]-racers[index][OFFSET_Y];
    		
    		// Collected chests are skipped. Clouds never change status, so they stay active for
    		// the whole race.
    		if (pickups[i][PICKUP_OFFSET_STATUS] != 1)
    			continue;
    		
    		if (pickups[i][PICKUP_OFFSET_TYPE] == PICKUP_TYPE_CLOUD || pickups[i][PICKUP_OFFSET_TYPE] == PICKUP_TYPE_ENERGY_DRAIN)
            {
                // Hazards within 30 pixels of height are avoided. y grows downward, so a hazard
                // below (dy > 0) makes the plane climb, and one above or level makes it dive.
                if (Math.abs(dy) <= 30)
                {
                    if (dy > 0)
                    	racers[index][OFFSET_DIRECTION] = DIRECTION_UP;
                    else
                    	racers[index][OFFSET_DIRECTION] = DIRECTION_DOWN;
                    
                    return;
                }
            }
            else if (Math.abs(dy) <= 60)
            {
                if (dy < 0)
                    racers[index][OFFSET_DIRECTION] = DIRECTION_UP;
                else
                    racers[index][OFFSET_DIRECTION] = DIRECTION_DOWN;
                
                return;
            }
    	}

        // Stamina of exactly 70% fails both this test and the chase test above, so it falls
        // through to level flight.
        if (racers[index][OFFSET_ENERGY] > (planeStats[index][3] * 7) / 10)
        {
        	racers[index][OFFSET_DIRECTION] = DIRECTION_UP;
            
            return;
        }

        if (racers[index][OFFSET_ENERGY] < (planeStats[index][3] * 3) / 10)
        {
        	racers[index][OFFSET_DIRECTION] = DIRECTION_DOWN;
            
            return;
        }

        racers[index][OFFSET_DIRECTION] = DIRECTION_FORWARD;
    }
    
    /**
     * lastState is STATE_NONE during the switch, so a paint on the UI thread draws nothing while
     * the entry step is still building the new screen. It is published at the end.
     */
    private static final void setState(int newState)
    {
        lastState = STATE_NONE;
        
        switch (state)
        {
        // Leaving a splash or the title frees its background image.
        case STATE_SPLASH1:
        case STATE_SPLASH2:
        case STATE_INTRO:
            clearBackground();
            break;
            
        case STATE_INGAME:
        	// Leaving the race stops the music if it is on.
        	stopMusicIfOn();
        	break;
            
        }

        // Images of the old screen are now unreferenced, and gc gives the next state's loads that
        // memory back.
        System.gc();

        state = newState;

        switch (state)
        {
        // Entry steps. STATE_AIRCRAFT_SELECT, STATE_RACE_LOADING and STATE_EXIT have none, and
        // their work happens in updateState.
        case STATE_SPLASH1: 
        case STATE_SPLASH2: 
        case STATE_INTRO: 
        	enterIntro();
        	break;
        case STATE_LOADING: 
        	enterLoading();
        	break;
        case STATE_MENU: 
        case STATE_HELP_MENU: 
        	enterMenuItems();
        	break;
        case STATE_LEVEL_SELECT: 
        	enterLevelSelect();
        	break;
        case STATE_TEXT: 
        	enterTextScreen();
        	break;
        case STATE_RECORDS:
        	buildRecords();
        	break;
        case STATE_RACE_INIT: 
        	startRace();
        	break;
        case STATE_COUNTDOWN: 
        	beginRace();
        	break;
        case STATE_INGAME: 
        	enterIngame();
        	break;
        case STATE_GAME_RESULT:
        	computeResults();
        	break;
        }
        
        lastState = state;

        // Every state change repaints the whole screen, including the race HUD.
        needsRepaint = true;
        hudDirty = true;
    }

    /**
     * States not listed here, such as loading, race init, countdown and exit, ignore input.
     */
    public static final void updateInput()
    {
        switch (state)
        {
        case STATE_SPLASH1:
        case STATE_SPLASH2:
        case STATE_INTRO: 
            skipIntro();
            break;

        case STATE_MENU:
        case STATE_HELP_MENU:
            handleMenuAction();
            break;

        case STATE_LEVEL_SELECT:
            updateLevelSelect();
            break;

        case STATE_AIRCRAFT_SELECT:
            updateAircraftSelect();
            break;

        case STATE_TEXT:
            updateScroll();
            break;

        case STATE_RECORDS:
            updateRecords();
            break;
            
        case STATE_INGAME:
            updateRaceInput();
            break;
            
        case STATE_GAME_RESULT:
            handleResults();
            break;
            
        }
    }

    /**
     * STATE_LOADING and STATE_RACE_LOADING share finishLoading, which checks the state to pick its
     * next step. STATE_RACE_INIT and STATE_EXIT share finishRace in the same way. Menus, level
     * select, text and records have no per-tick logic.
     */
    public static final void updateState()
    {
        switch (state)
        {
        case STATE_SPLASH1:
        case STATE_SPLASH2:
        case STATE_INTRO: 
            tickIntro();
            break;

        case STATE_LOADING:
        case STATE_RACE_LOADING:
            finishLoading();
            break;

        case STATE_AIRCRAFT_SELECT:
            tickAircraftSelect();
            break;

        case STATE_RACE_INIT:
        case STATE_EXIT:
            finishRace();
            break;

        case STATE_COUNTDOWN:
            tickCountdown();
            break;
            
        case STATE_INGAME:
            updateRace();
            break;
            
        }
    }

    /**
     * Switches on lastState rather than state, so a screen is drawn only after its entry step has
     * finished. States not listed draw nothing in the play area.
     */
    public static final void renderState(Graphics g)
    {
        switch (lastState)
        {
        case STATE_SPLASH1:
        case STATE_SPLASH2:
        case STATE_INTRO: 
            drawIntro(g);
            break;

        case STATE_MENU:
        case STATE_HELP_MENU:
            drawMenu(g);
            break;

        case STATE_LEVEL_SELECT:
            drawLevelSelect(g);
            break;

        case STATE_AIRCRAFT_SELECT:
            drawAircraftSelect(g);
            break;

        case STATE_TEXT:
        	drawTextPanel(g);
        	break;
            
        case STATE_RECORDS:
            drawTextScreen(g);
            break;
            
        case STATE_COUNTDOWN:
            drawStartCountdown(g);
            break;
            
        case STATE_INGAME:
            drawRace(g);
            break;
            
        case STATE_GAME_RESULT:
            drawResults(g);
            break;
            
        }
    }
    
    /**
     * Each splash loads its own image. The second splash also loads the music and the settings, so
     * saveData exists before the title checks the music flag. The title loads sprite group 0's
     * images. stateTimer is reset even when an image fails to load.
     */
    private static final void enterIntro()
    {
        try
        {
            switch (state)
            {
            case STATE_SPLASH1:
                background = Image.createImage("/1.png");
                break;
                
            case STATE_SPLASH2:
                background = Image.createImage("/2.png");
                music = loadMusic("a");
                loadSettings();
                break;
                
            case STATE_INTRO:
                background = Image.createImage("/g.png");
                // Marks the images used by frame group 0, which drawGrid draws, before
                // loadSpriteGroupImages adds group 0's own list and decodes them all.
                markSpriteImages(0);
                loadSpriteGroupImages(0);
	        	if (saveData[FILE_OFFSET_MUSIC] == 0x01)
	                playOnce(music);
                break;
            }
        }
        catch(IOException _ex){}
        stateTimer = 0;
    }
    
    private static final void clearBackground()
    {
        background = null; 
    }
    
    /**
     * Any press pushes the timer to 60. On the title that ends it on the next tick. On a splash 60
     * is past its 20-tick limit too, and the next state's entry step resets the timer, so each
     * screen needs its own press.
     */
    private static final void skipIntro()
    {
        if (pendingPress != INPUT_NONE)
        	stateTimer = 60;
    }
    
    /**
     * Each splash lasts 20 ticks, about 2 s, and the title 60 ticks, about 6 s, before loading
     * starts.
     */
    private static final void tickIntro()
    {
        stateTimer++;

        if (state != STATE_INTRO)
        {
            if (stateTimer >= 20)
            {
                if (state == STATE_SPLASH1)
                {
            		setState(STATE_SPLASH2);
                    
                	return;
                }
                
            	setState(STATE_INTRO);
                
            	return;
            }
        }
        else
        {
            if (stateTimer >= 60)
                setState(STATE_LOADING);

            // The title repaints every tick because its princesses are animated.
            needsRepaint = true;
        }
    }
    
    private static final void drawIntro(Graphics g)
    {
        switch (state)
        {
        case STATE_SPLASH1:
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, playHeight);
            break;

        case STATE_SPLASH2:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, playHeight);
            break;

        case STATE_INTRO:
            drawGrid(g);
            break;
        }

        // The background image is centred in the play area.
        int x = (screenWidth-background.getWidth())/2;
        int y = (playHeight-background.getHeight())/2;
    
        g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT); 

        if (state == STATE_INTRO)
        {
            // The flying sprites sit a quarter of the height above 120 pixels in from the top and
            // bottom, at least 16. playHeight 248 gives 32.
            int bias = (playHeight-120)/4;

            if (bias < 16)
            	bias = 16;

            // The four princesses fly across the title screen
            drawAnimation(g, 0, 0, stateTimer, stateTimer*3+60, bias);
            drawAnimation(g, 1, 0, stateTimer, stateTimer*3-20, bias);
            drawAnimation(g, 2, 0, stateTimer, stateTimer*3+20, playHeight-bias);
            drawAnimation(g, 3, 0, stateTimer, stateTimer*3-60, playHeight-bias);
        }
    }
    
    /**
     * Fills the play area and tiles sprite group 0 in rows that alternate between frame 0 and
     * frame 1, with odd rows shifted half a cell and holding one sprite fewer. At 240x248:
     * halfCols 5 gives a cell width of 24, so even rows sit at x 24, 72, 120, 168, 216 and odd
     * rows at 48, 96, 144, 192. halfRows 6 gives row centres 20, 60, 100 and so on.
     */
    private static final void drawGrid(Graphics g)
    {
        g.setColor(7846911);
        g.fillRect(0, 0, screenWidth, playHeight);

        int halfCols = screenWidth / 40 - 1;
        int halfRows = playHeight / 40;

        for (int y=0;y<halfRows;y++)
        {
	        if (y % 2 == 0)
	        {
	            for (int x=0;x<halfCols;x++)
	                drawSprite(g, 0, 0, screenWidth/(halfCols*2)*(x*2+1), playHeight/(halfRows*2)*(y*2+1));
	        }
	        else 
	        {
	            for (int x=0;x<halfCols-1;x++)
	                drawSprite(g, 0, 1, screenWidth/(halfCols*2)*(x*2+2), playHeight/(halfRows*2)*(y*2+1));
	        }
        }
    }
    
    private static final void drawMenu(Graphics g)
    {
        drawGrid(g);
        drawMenuItems(g);
    }

    /**
     * LEFT and FIRE choose the item. RIGHT only backs out of the help menu. UP and DOWN move the
     * highlight with wrap-around, skipping disabled items.
     */
    private static final void handleMenuAction()
    {
        switch (pendingPress)
        {
        case ACTION_LEFT:
        case ACTION_FIRE:
        	selectMenuItem();
        	break;

        case ACTION_RIGHT:
            if (state == STATE_HELP_MENU)
                setState(STATE_MENU);
            break;

        case ACTION_UP:
            selectPrevItem();
            needsRepaint = true;
            break;
            
        case ACTION_DOWN:
            selectNextItem();
            needsRepaint = true;
            break;
        }
    }

    /**
     * Rebuilt on every entry, so the sound label follows the current setting. buttonHeight comes
     * from enterLoading, which runs in STATE_LOADING before the menu is first shown.
     */
    private static final void enterMenuItems()
    {
        switch (state)
        {
        case STATE_MENU:
            menuItems = new String[6];
            menuItems[0] = CONTINUE_GAME_ITEM;
            menuItems[1] = START_GAME_ITEM;
            
            if (saveData[FILE_OFFSET_MUSIC] == 0x01)
                menuItems[2] = "声音：开";
            else
                menuItems[2] = "声音：关";
            
            menuItems[3] = RECORDS_ITEM;
            menuItems[4] = HELP_ITEM;
            menuItems[5] = EXIT_ITEM;
            break;

        case STATE_HELP_MENU:
            menuItems = new String[4];
            menuItems[0] = INGAME_DESCRIPTION_ITEM;
            menuItems[1] = INGAME_RULE_ITEM;
            menuItems[2] = INGAME_OPERATION_ITEM;
            menuItems[3] = INGAME_SERVICE_ITEM;
            break;
        }

        // Every item is as tall as one button. Disabled items keep their slot but get no height in
        // setupMenu.
        int n = menuItems.length;
        
        itemEnabled = new boolean[n];
        itemHeights = new int[n];
        
        for (int i=0;i<n;i++)
        {
            itemEnabled[i] = true;
            itemHeights[i] = buttonHeight;
        }
        
        // "Continue" is only available when a race was saved
        if (state == STATE_MENU && saveData[FILE_OFFSET_SAVED] == 0x00)
            itemEnabled[0] = false;
        
        // The menu area is the play area inset by 6 pixels on each side.
        setupMenu(6, 6, screenWidth-12, playHeight-12);
        
        // The main menu shows only the left icon, while the help menu also shows a right icon for
        // going back.
        if (state == STATE_MENU)
            updateIcons(0, -1);
        else
            updateIcons(0, 1);
    }

    private static final void selectMenuItem()
    {
        switch (state)
        {
        case STATE_MENU:
            switch (selectedItem)
            {
            // 继续游戏
            case 0:
                // Loads the saved level, stage, plane, points and time. Race loading then stops
                // the music and starts that stage.
                loadProgress();
                loadImages = true;
                setState(STATE_RACE_LOADING);
                break;

            // 开始游戏
            case 1:
                loadImages = true;
                setState(STATE_LEVEL_SELECT);
                break;

            // 播放音乐
            case 2:
                // Flips the music byte and starts or stops the tune at once, then saves it.
                if (saveData[FILE_OFFSET_MUSIC] == 0x00)
                {
                    saveData[FILE_OFFSET_MUSIC] = 0x01;
                    
		        	playLoop(music);
                }
                else
                {
                    saveData[FILE_OFFSET_MUSIC] = 0x00;
                    
                    stopMusic(music);
                }
                
                saveSettings();
                // Re-entering the menu rebuilds the labels so the sound item shows the new
                // setting. It also moves the highlight back to the first enabled item.
                setState(STATE_MENU);
                break;
                
            // 记录
            case 3:
                setState(STATE_RECORDS);
                break;

            // 帮助
            case 4:
                setState(STATE_HELP_MENU);
                break;
                
            // 结束
            case 5:
                // run stops at its next loop check and destroys the midlet.
                stopGame();
                break;
                
            }
            break;
            
        case STATE_HELP_MENU:
            switch (selectedItem)
            {
            // 说明
            case 0:
                message = DESCRIPTION_MESSAGE;
                break;
            	
            // 基本规则
            case 1:
            	message = RULE_MESSAGE;
                break;
            	
            // 操作帮助
            case 2:
                message = OPERATION_MESSAGE;
                break;
                
            // 客服信息
            case 3:
                message = SERVICE_MESSAGE;
                break;
            }
            
            // Each help item shows its text in STATE_TEXT, where the confirm keys lead back to the
            // help menu.
            setState(STATE_TEXT);
            break;
        }
    }

    /**
     * Runs when the menu is about to be shown. It sizes buttons from the font, reads records on
     * first entry, and marks frame groups 0 to 6 as the images to keep. loadSpriteGroupImages then
     * decodes the marked images and frees every image not marked.
     */
    private static final void enterLoading()
    {
        buttonWidth = 100;
        buttonHeight = fontHeight+8;
        
        // Records are read from the store only once per run, and later changes go through
        // saveRecords.
        if (records == null)
        	loadRecords();
        
        clearImageFlags();
        markSpriteImages(0);
        markSpriteImages(1);
        markSpriteImages(2);
        markSpriteImages(3);
        markSpriteImages(4);
        markSpriteImages(5);
        markSpriteImages(6);
        loadSpriteGroupImages(0);
    }

    /**
     * Called one tick after the state was entered. From STATE_LOADING it goes straight to the
     * menu. From race loading it stops the menu music and enters STATE_RACE_INIT, whose entry step
     * builds the stage.
     */
    private static final void finishLoading()
    {
        if (state == STATE_LOADING)
        {
            setState(STATE_MENU);
            
            return;
        }
        
        if (saveData[FILE_OFFSET_MUSIC] == 0x01)
        	stopMusic(music);
        
        setState(STATE_RACE_INIT);
    }
    
    private static final void drawLevelSelect(Graphics g)
    {
        drawGrid(g);

        int panelHeight = fontHeight+6;
        // gap is a quarter of the height left after the name panel and 102 pixels of art, used
        // above the panel, between panel and picture, and at the bottom. playHeight 248 with
        // fontHeight 16 gives (248 - 22 - 102)/4 = 31.
        int gap = (playHeight-panelHeight-102)/4;
        
        drawPanel(g, (screenWidth-100)/2, gap, 100, panelHeight);
        
        g.setColor(17544);
        
        String str = LEVEL_NAMES[level];
        int px = (screenWidth-font.stringWidth(str))/2;
        int py = gap+3;
        g.drawString(str, px, py, Graphics.LEFT | Graphics.TOP);

        int centerX = screenWidth/2;
        int planeY = gap*2+panelHeight;
        
        drawSprite(g, 4, level, centerX, planeY);

        // This extra sprite appears only once at least one level has been cleared.
        if (saveData[FILE_OFFSET_PROGRESS] > 0)
        {
            planeY += 36;
            drawSprite(g, 2, 0, centerX, planeY);
        }
        
        planeY = playHeight-gap;
        
        drawSprite(g, 3, 0, centerX, planeY);
        
        g.setColor(0);
        
        // Each bar is (2 - factor)*20 pixels wide and right-aligned at centerX + 32, so factor 1
        // gives 20 pixels and factor 2 gives none. Level 1's wind bar and level 2's vertical bar
        // are therefore empty.
        int barScale = (2-levelFactors[level][0])*20;
    
        g.fillRect(centerX+32-barScale, planeY-22, barScale, 2);
        
        barScale = (2-levelFactors[level][1])*20;
        
        g.fillRect(centerX+32-barScale, planeY-10, barScale, 2);
    }
    /**
     * Fills the inside inset by 2 pixels, then tiles edge frames 4 to 7 of group 1 every 10 pixels
     * from 15 in. The corner frames 0 to 3 are drawn last so they cover the ends of the edges.
     */
    private static final void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(15654314);
        g.fillRect(x+2, y+2, width-4, height-4);
        
        for (int edgeX=x+15;edgeX<x+width-15;edgeX+=10)
        {
            drawSprite(g, 1, 4, edgeX, y);
            drawSprite(g, 1, 5, edgeX, y+height);
        }

        for (int edgeY=y+15;edgeY<y+height-15;edgeY+=10)
        {
            drawSprite(g, 1, 6, x, edgeY);
            drawSprite(g, 1, 7, x+width, edgeY);
        }

        drawSprite(g, 1, 0, x, y);
        drawSprite(g, 1, 1, x+width, y);
        drawSprite(g, 1, 2, x, y+height);
        drawSprite(g, 1, 3, x+width, y+height);
    }
    /**
     * level cycles only through unlocked levels, 0 up to the smaller of the progress byte and 2.
     * With progress 1, left from 0 gives 1 and right from 1 gives 0.
     */
    private static final void updateLevelSelect()
    {
        switch (pendingPress)
        {
        case ACTION_LEFT:
        case ACTION_FIRE:
            setState(STATE_AIRCRAFT_SELECT);
            break;

        case ACTION_RIGHT:
            setState(STATE_MENU);
            break;
            
        case ACTION_DIRECTION_LEFT:
            level--;

            if (level < 0)
            {
                level = 2;

                if (level > saveData[FILE_OFFSET_PROGRESS])
                    level = saveData[FILE_OFFSET_PROGRESS];
            }

            needsRepaint = true;
            break;
            
        case ACTION_DIRECTION_RIGHT:
            level++;

            if (level > saveData[FILE_OFFSET_PROGRESS] || level > 2)
                level = 0;

            needsRepaint = true;
            break;
        }
    }
    
    /**
     * Uses the same layout as level select, with the level's picture behind the princess's
     * animation. Each stat bar is (100 - stat)/2 pixels wide, so a higher stat draws a shorter
     * bar: speed 80 gives 10 pixels.
     */
    private static final void drawAircraftSelect(Graphics g)
    {
        drawGrid(g);

        int panelHeight = fontHeight+6;
        int gap = (playHeight-panelHeight-102)/4;
        
        drawPanel(g, (screenWidth-100)/2, gap, 100, panelHeight);
        
        g.setColor(17544);

        String str = PLANE_NAMES[plane];
        
        int px = (screenWidth-font.stringWidth(str))/2;
        int py = gap+3;
        g.drawString(str, px, py, Graphics.LEFT | Graphics.TOP);

        int centerX = screenWidth/2;
        int planeY = gap*2+panelHeight;
        
    	g.setColor(4491502);
        g.fillRect(centerX-20, planeY+6, 40, 40);
        drawSprite(g, 5, level, centerX, planeY);

        planeY += 26;
        drawSprite(g, 2, 0, centerX, planeY);
        
        planeY += 2;
        drawAnimation(g, plane, 0, stateTimer, centerX, planeY);

        planeY = playHeight-gap;
        
        drawSprite(g, 3, 1, centerX, planeY);
        
        g.setColor(0);
        
        int barSpeed = (100-planeStats[plane][4])/2;
    
        g.fillRect(centerX+32-barSpeed, planeY-40, barSpeed, 2);
        
        barSpeed = (100-planeStats[plane][3])/2;
        
        g.fillRect(centerX+32-barSpeed, planeY-26, barSpeed, 2);

        barSpeed = (100-planeStats[plane][5])/2;
        
        g.fillRect(centerX+32-barSpeed, planeY-12, barSpeed, 2);
    }
    /**
     * Confirming starts a fresh run of the chosen level: stage 0, time 0 and zero points for all
     * four racers. The race loading state then builds it.
     */
    private static final void updateAircraftSelect()
    {
        switch (pendingPress)
        {
        case ACTION_LEFT:
        case ACTION_FIRE:
        
            stage = 0;
            totalTime = 0;
            points = new int[RACER_COUNT];
        
            for (int i=0;i<RACER_COUNT;i++)
                points[i] = 0;

            setState(STATE_RACE_LOADING);
            break;

        case ACTION_RIGHT:
            setState(STATE_LEVEL_SELECT);
            break;

        case ACTION_DIRECTION_LEFT:
            // plane cycles through 0 to 3 in both directions, the four entries of planeStats and
            // PLANE_NAMES.
            plane--;

            if (plane < 0)
                plane = 3;

            needsRepaint = true;
            break;
            
        case ACTION_DIRECTION_RIGHT:
            plane++;

            if (plane > 3)
                plane = 0;

            needsRepaint = true;
            break;
        }
    }
    
    /**
     * Progress 3 means every level is cleared, so the choice starts at level 0. Otherwise it
     * starts at the newest unlocked level.
     */
    private static final void enterLevelSelect()
    {
        if (saveData[FILE_OFFSET_PROGRESS] == 3)
            level = 0;
        else
            level = saveData[FILE_OFFSET_PROGRESS];
        
        updateIcons(0, 1);
    }
    
    /**
     * Only advances the animation of the princess shown on the selection screen.
     */
    private static final void tickAircraftSelect()
    {
        stateTimer++;
    
        needsRepaint = true;
    }
    
    private static final void drawTextPanel(Graphics g)
    {
        g.setColor(15658615);
        g.fillRect(0, 0, screenWidth, playHeight);

        // The frame sits 3 pixels inside the play area. The text viewport from enterTextScreen
        // lies inside it.
        final int FRAME_MARGIN = 3;
        
        drawFrame(g, FRAME_MARGIN, FRAME_MARGIN, screenWidth-FRAME_MARGIN*2, playHeight-FRAME_MARGIN*2);
        
        drawText(g);
    }
    /**
     * Paints the border colour over the whole box and the inner colour inset by 3. It then tiles
     * edge frames 4 to 7 of group 6 every 16 pixels from 20 in, and draws the corner frames 0 to 3
     * last.
     */
    private static final void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        
        g.setColor(4491502);
        g.fillRect(x+3, y+3, width-6, height-6);
        
        for (int edgeX=x+20;edgeX<x+width-20;edgeX+=16)
        {
            drawSprite(g, 6, 4, edgeX, y);
            drawSprite(g, 6, 5, edgeX, y+height);
        }
        
        for (int edgeY=y+20;edgeY<y+height-20;edgeY+=16)
        {
            drawSprite(g, 6, 6, x, edgeY);
            drawSprite(g, 6, 7, x+width, edgeY);
        }
        
        drawSprite(g, 6, 0, x, y);
        drawSprite(g, 6, 1, x+width, y);
        drawSprite(g, 6, 2, x, y+height);
        drawSprite(g, 6, 3, x+width, y+height);
    }
    
    /**
     * Builds one block per level with '/' line breaks and a blank line after it. A score of -1
     * shows the no-record text. Time is stored in ticks, so 1234 prints as 123.4.
     */
    private static final void buildRecords()
    {
        message = "";

        for (int i=0;i<LEVEL_COUNT;i++)
        {
            message += LEVEL_NAMES[i];

            if (records[i][0] == -1)
                message += NO_RECORD_ITEM;
            else 
            {
                message += SCORE_LABEL+records[i][0];
                message += TIME_LABEL+records[i][1] / 10+"."+records[i][1] % 10;
            }

            message += "//";
        }

        enterTextScreen();
    }
    /**
     * Only UP and DOWN reach updateScroll here, so its branch back to the help menu is never taken
     * from records.
     */
    private static final void updateRecords()
    {
        switch (pendingPress)
        {
        case ACTION_LEFT:
        case ACTION_RIGHT:
        case ACTION_FIRE:
            setState(STATE_MENU);
            break;

        case ACTION_UP:
        case ACTION_DOWN:
            updateScroll();
            break;
        }
    }

    /**
     * UP moves the text down one line (fontHeight + 1 pixels) and DOWN moves it up.
     * setCameraOffset clamps the offset, so scrolling stops at either end of the text.
     */
    private static final void updateScroll()
    {
        switch (pendingPress)
        {
        case ACTION_LEFT:
        case ACTION_RIGHT:
        case ACTION_FIRE:
            setState(STATE_HELP_MENU);
            break;

        case ACTION_UP:
            scrollViewport(0, fontHeight+1);
            needsRepaint = true;
            break;

        case ACTION_DOWN:
            scrollViewport(0, -(fontHeight+1));
            needsRepaint = true;
            break;
        }
    }
    
    /**
     * The text box sits 6 pixels inside the play area, and the text another 9 pixels inside the
     * box to clear the frame. It is drawn in colour 16777215.
     */
    private static final void enterTextScreen()
    {
        msgX = 6;
        msgY = 6;
        msgWidth = screenWidth-12;
        msgHeight = playHeight-12;
        
        setupText(message, msgX+9, msgY+9, msgWidth-18, msgHeight-18, 16777215);
        updateIcons(0, 1);
    }
    private static final void drawTextScreen(Graphics g)
    {
        drawTextPanel(g);
    }

    /**
     * Builds one stage from levelConfig[level][stage]. The first part always runs. The image
     * part runs only when loadImages is set, so later stages of a level reuse what the first stage
     * built.
     */
    public static final void startRace()
    {
        // Every stage gets a newly seeded generator, so shuffles and pickup layout differ each
        // time.
        rng = new Random();

        trackLength = levelConfig[level][stage][0];
        windDirection = 0;
        elapsed = 0;
        penalties = 0;

        // The track view takes 4/5 of the play area, but at most 160 (the track's content height)
        // and at least 32 pixels less than the play area. What remains is split 3/8 to the sky
        // band above and the rest to the ground band below. playHeight 248 gives a view of 160, a
        // sky of 33 and a ground of 55.
        int visibleHeight = playHeight*4/5;
        
        if (visibleHeight > 160)
            visibleHeight = 160;
        
        if (visibleHeight > playHeight-32)
            visibleHeight = playHeight-32;

        groundHeight = playHeight-visibleHeight;
        skyHeight = groundHeight*3/8;
        groundHeight -= skyHeight;
        
        // The track viewport starts below the sky band. Its content is as long as the track and
        // 160 pixels tall.
        createViewport(0, skyHeight, screenWidth, visibleHeight, trackLength, 160);

        racers = new int[RACER_COUNT][RACER_RECORD_SIZE];
        
        // Ranks 1 to 4 are shuffled below and then only set the starting grid. updatePlacement
        // overwrites them on the first tick.
        for (int i=0;i<RACER_COUNT;i++)
            racers[i][OFFSET_RANK] = i+1;
        
        // Shuffle the starting order
        for (int i=0;i<10;i++)
        {
            // randomInt may pick the same racer twice, which leaves the order unchanged.
            int index1 = randomInt(RACER_COUNT);
            int index2 = randomInt(RACER_COUNT);
            
            int value = racers[index1][OFFSET_RANK];
            
            racers[index1][OFFSET_RANK] = racers[index2][OFFSET_RANK];
            racers[index2][OFFSET_RANK] = value;
        }
        
        for (int i=0;i<RACER_COUNT;i++)
        {
            // Rank 1 starts at x 160, y 120, on the ground. Rank 4 starts at x 40, y 0, at the
            // top. Each later rank is 40 pixels further back and higher.
            racers[i][OFFSET_X] = 40 * (5-racers[i][OFFSET_RANK]);
            racers[i][OFFSET_Y] = 40 * (4-racers[i][OFFSET_RANK]);
            racers[i][OFFSET_DIRECTION] = DIRECTION_FORWARD;
            racers[i][OFFSET_ENERGY] = planeStats[i][3];
            racers[i][OFFSET_SPEED_X] = 0;
            racers[i][OFFSET_SPEED_Y] = 0;
            // updatePickups sets the coefficient back to 100 before any speed is computed.
            racers[i][OFFSET_CLOUD_COEFFICIENT] = 0;
            racers[i][OFFSET_BUFF] = 0;
            racers[i][OFFSET_BUFF_TIMER] = 0;
            racers[i][OFFSET_FINISHED] = 0;
        }
        
        int totalBaseNum = levelConfig[level][stage][1];
        int totalSpecialNum = levelConfig[level][stage][2];
        int totalPickups = totalBaseNum+totalSpecialNum;
        
        pickups = new int[totalPickups][4];
        
        // Pickups start 200 pixels in. Each is at least 40 pixels past the last, plus a random
        // share of the track left divided by the pickups left. On a 3000 track with 25 pickups the
        // first gap is 40 plus up to 103. x therefore grows strictly, which updateSteering and
        // drawPickups rely on.
        int nextPosition = 200;
        
        for (int i=0;i<totalPickups;i++)
        {
            nextPosition = nextPosition + randomInt((trackLength-200-nextPosition)/(totalPickups-i))+40;
            pickups[i][PICKUP_OFFSET_X] = nextPosition;
            
            // The counts from levelConfig only set the odds. Each pickup is a cloud with chance
            // totalBaseNum/totalPickups, so the real numbers vary.
            if (randomInt(totalPickups) < totalBaseNum)
            {
                int propertyIndex = 0;
                // Cloud heights: y 0 with chance 14/50, 20 with 11/50, 40 with 9/50, 60 with 7/50,
                // 80 with 5/50 and 100 with 4/50. Clouds gather near the top.
                int randomValue = randomInt(50);
                
                if (randomValue >= 36)
                    propertyIndex = 0;
                else if (randomValue >= 25)
                    propertyIndex = 20;
                else if (randomValue >= 16)
                    propertyIndex = 40;
                else if (randomValue >= 9)
                    propertyIndex = 60;
                else if (randomValue >= 4)
                    propertyIndex = 80;
                else
                    propertyIndex = 100;
                
                pickups[i][PICKUP_OFFSET_Y] = propertyIndex;
                pickups[i][PICKUP_OFFSET_TYPE] = PICKUP_TYPE_CLOUD;
            }
            else 
            {
                int propertyIndex = 0;
                // Chest heights: y 0 (14/50), 120 (11/50), 20 (9/50), 100 (7/50), 40 (5/50) and 80
                // (4/50). Chests favour the top and the ground.
                int randomValue = randomInt(50);
                
                if (randomValue >= 36)
                    propertyIndex = 0;
                else if (randomValue >= 25)
                    propertyIndex = 120;
                else if (randomValue >= 16)
                    propertyIndex = 20;
                else if (randomValue >= 9)
                    propertyIndex = 100;
                else if (randomValue >= 4)
                    propertyIndex = 40;
                else
                    propertyIndex = 80;
                
                pickups[i][PICKUP_OFFSET_Y] = propertyIndex;
                // Chests are types 1 to 4, the four non-cloud PICKUP_TYPE values.
                pickups[i][PICKUP_OFFSET_TYPE] = randomInt(4)+1;
            }
            
            pickups[i][PICKUP_OFFSET_STATUS] = 1;
        }

        // No icons show during the countdown. enterIngame sets them when the race starts.
        updateIcons(-1, -1);

        // Stages after the first keep the images, sprites and strip built at the level's first
        // stage.
        if (!loadImages)
            return;

        try
        {
            // Level and plane images are cached for the whole run, so each file is loaded once.
            if (levelImages == null)
            {
                levelImages = new Image[LEVEL_COUNT];
                
                for (int i=0;i<LEVEL_COUNT;i++)
                    levelImages[i] = null;
            }

            if (levelImages[level] == null)
                levelImages[level] = Image.createImage("/s"+level+".png");

            cloudImage = levelImages[level];
            
            if (planeImages == null)
            {
                planeImages = new Image[RACER_COUNT];
                
                for (int i=0;i<RACER_COUNT;i++)
                    planeImages[i] = null;
            }

            if (planeImages[plane] == null)
                planeImages[plane] = Image.createImage("/p"+plane+".png");

            planeImage = planeImages[plane];
            
            if (digitImage == null)
                digitImage = Image.createImage("/n.png");
        }
        catch(IOException _ex){}

        // Clears the keep flags so that decoding frees menu images and keeps only the race frame
        // groups marked below plus the level's group.
        clearImageFlags();

        markSpriteImages(6);
        markSpriteImages(7);
        markSpriteImages(8);
        markSpriteImages(9);
        markSpriteImages(13);
        markSpriteImages(14);
        markSpriteImages(15);
        markSpriteImages(16);
        markSpriteImages(17);
        markSpriteImages(18);
        markSpriteImages(19);
        markSpriteImages(21);
        loadSpriteGroupImages(level+1);

        // Rebuilt at the level's first stage because it depends on screenWidth.
        buildTrackBackground();

        // The sky and ground images are built once and then reused by every later race.
        if (skyImage == null || groundImage == null)
            buildSkyImages();
    }

    /**
     * From STATE_RACE_INIT this moves on to the countdown. From STATE_EXIT it goes to
     * STATE_LOADING, whose entry step reloads the menu images before finishLoading shows the menu.
     */
    public static final void finishRace()
    {
        if (state == STATE_RACE_INIT)
        {
            setState(STATE_COUNTDOWN);
            
            return;
        }
        
        setState(STATE_LOADING);
    }

    /**
     * Returns a value from 0 to maxBound - 1. A bound of 0 returns 0 rather than dividing by zero.
     */
    private static final int randomInt(int maxBound)
    {
        if (maxBound == 0)
        	return 0;
        
        return Math.abs(rng.nextInt())%maxBound;
    }
    /**
     * A 48-pixel strip: an 8-pixel band, a row of sprite 7 tiles every 32 pixels, then another
     * 8-pixel band. drawBackdrop draws it at cameraY, so it stays at track y 0 and does not scroll
     * sideways.
     */
    private static final void buildTrackBackground()
    {
        stripImage = Image.createImage(screenWidth, 48);
        
        Graphics g = stripImage.getGraphics();
        
        g.setColor(39423);
        g.fillRect(0, 0, screenWidth, 8);
    
        for (int x=0;x<screenWidth;x+=32)
            drawSprite(g, 7, 0, x, 8);
        
        g.setColor(11193565);
        g.fillRect(0, 40, screenWidth, 8);
    }
    private static final void buildSkyImages()
    {
        // Both images are sized once, from the screen and band sizes of the race that first builds
        // them.
        skyImage = Image.createImage(screenWidth, skyHeight);
        groundImage = Image.createImage(screenWidth, groundHeight);
        
        Graphics g = skyImage.getGraphics();
        
        g.setColor(35054);
        g.fillRect(0, 0, screenWidth, skyHeight);
        
        // Race progress strip
        final int STRIP_START_X = 35;
        final int STRIP_WIDTH = screenWidth-70;
        
        // The 12-pixel progress strip is centred in the sky band. drawHud uses the same y for its
        // markers.
        int y = (skyHeight-12)/2;

        drawSprite(g, 17, 4, STRIP_START_X, y);
        drawSprite(g, 17, 4, STRIP_START_X+STRIP_WIDTH+5, y);

        g.setColor(16777079);
        g.drawLine(STRIP_START_X, y+7, STRIP_START_X+STRIP_WIDTH, y+7);
        g.setColor(16777215);
        g.drawLine(STRIP_START_X, y+8, STRIP_START_X+STRIP_WIDTH, y+8);
        g.setColor(13421619);
        g.drawLine(STRIP_START_X, y+9, STRIP_START_X+STRIP_WIDTH, y+9);
        
        // Placeholder frame of the rank sprite at the right edge; drawHud draws the current rank
        // over it.
        drawSprite(g, 18, 0, screenWidth-1, y+1);
    
        g = groundImage.getGraphics();
        
        g.setColor(16777164);
        g.fillRect(0, 0, screenWidth, groundHeight);

        // Frames of the speed and stamina bars
        int availableWidth = screenWidth-60;
        // cols is the number of 16-pixel segments that fit. At width 240: availableWidth 180, cols
        // (180-36)/16 = 9, startX 36 and endX 36 + 36 + 144 = 216. drawHud repeats this maths to
        // place its bars inside the frames.
        int cols = (availableWidth-36)/16;
        
        int startX = (availableWidth-36-16*cols)/2+36;
        int startY = (groundHeight-30)/2;
        int endX = startX+36+16*cols;
        int endY = startY+30;
        
        drawSprite(g, 19, 0, startX, startY);
        
        int x = startX+49;
        
        // The top frame runs from its left cap at startX to a right cap after cols - 2 middle
        // pieces. The bottom frame mirrors it from endX leftward.
        for (int col=0;col<cols-2;col++)
        {
            drawSprite(g, 19, 1, x, startY);
            
            x += 16;
        }
    
        // With fewer than two segments the end cap moves back 16 pixels to keep the frame short.
        if (cols < 2)
            x -= 16;
    
        drawSprite(g, 19, 2, x, startY);
        drawSprite(g, 20, 0, endX, endY);
    
        x = endX-49;
        
        for (int col=0;col<cols-2;col++)
        {
            drawSprite(g, 20, 1, x, endY);
            
            x -= 16;
        }
    
        if (cols < 2)
            x += 16;
    
        drawSprite(g, 20, 2, x, endY);
    }
    private static final void drawHud(Graphics g)
    {
        // The progress strip is only redrawn when marked dirty
        if (hudDirty)
        {
            g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            int stripY = (skyHeight-12)/2;
            int stripWidth = screenWidth-70;
            
            for (int i=0;i<RACER_COUNT;i++)
                drawSprite(g, 17, i, 35+racers[i][OFFSET_X]*stripWidth/trackLength, stripY);
            
            // elapsed counts tenths of a second, so this shows whole seconds, right-aligned to end
            // at x 27.
            drawNumber(g, digitImage, elapsed/10, 27, stripY+1);
            drawSprite(g, 18, racers[plane][OFFSET_RANK], screenWidth-1, stripY+1);
            
            hudDirty = false;
        }
        
        // The ground band is drawn on every call because the bars on it change every tick.
        g.drawImage(groundImage, 0, playHeight-groundHeight, Graphics.TOP | Graphics.LEFT);
        
        int availableWidth = screenWidth-60;
        int cols = (availableWidth-36)/16;
        int startX = (availableWidth-36-16*cols)/2+36;
        int startY = playHeight-groundHeight+(groundHeight-30)/2;
        int endX = startX+36+16*cols;
        int endY = startY+30;
        
        // Speed bar
        int speedWidth = racers[plane][OFFSET_SPEED_X]*cols;
        g.setColor(16711680);
        g.fillRect(startX+33, startY+3, speedWidth, 3);
        
        // Stamina bar
        int energyWidth = racers[plane][OFFSET_ENERGY]*16*cols/planeStats[plane][3];
        g.setColor(65280);
        g.fillRect(endX-33-energyWidth, endY-6, energyWidth, 3);
        
        // Wind direction
        drawSprite(g, 21, windDirection, screenWidth-12, playHeight-groundHeight/2);
    }
    /**
     * Draws inside the track viewport. The ground strip moves only with cameraY. Scenery scrolls
     * at half the camera's speed, upper clouds at a third and the lower cloud band at full speed.
     * Each cloud band is drawn only while it can be on screen.
     */
    private static final void drawBackdrop(Graphics g)
    {
        clipToViewport(g);
        g.drawImage(stripImage, 0, cameraY, Graphics.TOP | Graphics.LEFT);
        
        // Distant scenery scrolls at half speed
        int index = 0;
        // Scenery tiles are 64 pixels apart from cameraX/2. Even tiles use animation 0 and odd
        // tiles index%3 + 1, so tiles 1, 3 and 5 use 2, 1 and 3.
        int x = cameraX/2;
        int y = 64+cameraY;
        
        while (x < screenWidth)
        {
            if (x+64 > 0)
            {
                if (index%2 == 0)
                    drawAnimation(g, level+4, 0, 0, x, y);
                else
                    drawAnimation(g, level+4, index%3+1, 0, x, y);
            }
            
            x += 64;
            index++;
        }
        
        if (cameraY > -68)
        {
            int upperY = 32+cameraY;
            
            for (int upperX=cameraX/3;upperX<screenWidth;upperX+=200)
            {
                if (upperX+200 > 0)
                    drawImageClipped(g, cloudImage, upperX, upperY, 0, 0, 200, 36);
            }
        }
        
        if (cameraY < playHeight-groundHeight-112)
        {
            int lowerY = 112+cameraY;
            
            for (int lowerX=cameraX;lowerX<screenWidth;lowerX+=200)
            {
                if (lowerX+200 > 0)
                    drawImageClipped(g, cloudImage, lowerX, lowerY, 0, 36, 200, 48);
            }
        }
    }
    /**
     * Racers a screen width or more from the player are skipped. On screen, track y is shifted
     * down 20. The animation shows forward, up or down, and a buff sprite with frame buff - 1 is
     * drawn on top.
     */
    private static final void drawRacers(Graphics g)
    {
        for (int i=0;i<RACER_COUNT;i++)
        {
        	if (Math.abs(racers[i][OFFSET_X]-racers[plane][OFFSET_X]) >= screenWidth)
        		continue;
            
            int x = racers[i][OFFSET_X]+cameraX;
            int y = racers[i][OFFSET_Y]+20+cameraY;
            
            int direction = 0;

            if (racers[i][OFFSET_DIRECTION] == DIRECTION_UP)
            	direction = 1;
            
            if (racers[i][OFFSET_DIRECTION] == DIRECTION_DOWN)
                direction = 2;
            
            drawAnimation(g, i, direction, stateTimer, x, y);
            
            if (racers[i][OFFSET_BUFF] != 0)
            	drawSprite(g, 13, racers[i][OFFSET_BUFF]-1, x, y);
        }
    }
    /**
     * Relies on pickups being sorted by x. The loop stops at the first pickup beyond the right
     * edge and skips those left of the screen. Each type uses sprite group 8 + type. The goal is
     * drawn at trackLength - 50, where updatePlacement marks racers finished.
     */
    private static final void drawPickups(Graphics g)
    {
        for (int i=0;i<pickups.length;i++)
        {
            int x = pickups[i][PICKUP_OFFSET_X]+cameraX;
            
            if (x >= screenWidth+20)
            	break;
            
            if (x <= -20)
            	continue;
            
            if (pickups[i][PICKUP_OFFSET_STATUS] != 1)
            	continue;
            
            int y = pickups[i][PICKUP_OFFSET_Y]+20+cameraY;
            int frame = 8 + pickups[i][PICKUP_OFFSET_TYPE];

            drawSprite(g, frame, 0, x, y);
        }
        
        int goalX = trackLength-50+cameraX;
        int goalY = 80+cameraY;
        
        if (goalX < screenWidth+10)
            drawSprite(g, 14, stateTimer, goalX, goalY);
    }
    /**
     * planeImage holds three equal frames side by side. An energy drain shows the third frame and
     * any other buff the second. Without a buff, last place shows the third and first place the
     * second. The picture sits at the left edge of the ground band, centred, or at the bottom when
     * the band is shorter than it.
     */
    private static final void drawPlayerPlane(Graphics g)
    {
        int frameWidth = planeImage.getWidth() / 3;
        int frameHeight = planeImage.getHeight();
        int srcX = 0;
        
        if (racers[plane][OFFSET_BUFF] != 0)
        {
            if (racers[plane][OFFSET_BUFF] == PICKUP_TYPE_ENERGY_DRAIN)
                srcX = frameWidth*2;
            else
                srcX = frameWidth;
        }
        else 
        {
            if (racers[plane][OFFSET_RANK] == 4)
                srcX = frameWidth*2;
            
            if (racers[plane][OFFSET_RANK] == 1)
                srcX = frameWidth;
        }
        
        int dstY = 0;

        if (groundHeight <= frameHeight)
            dstY = playHeight-frameHeight;
        else 
            dstY = playHeight-groundHeight+(groundHeight-frameHeight)/2;

        drawImageClipped(g, planeImage, 0, dstY, srcX, 0, frameWidth, frameHeight);
    }
    /**
     * Entry step of the countdown. The camera starts on the player, and the music begins with the
     * countdown rather than the race.
     */
    private static final void beginRace()
    {
        racePaused = false;
        stateTimer = 0;
        centerViewport(racers[plane][OFFSET_X]+screenWidth/4, racers[plane][OFFSET_Y]);
        
        if (saveData[FILE_OFFSET_MUSIC] == 0x01)
        	playLoop(music);
    }
    private static final void tickCountdown()
    {
    	stateTimer++;
    	
    	// 18 ticks, about 1.8 s, then the race begins.
    	if (stateTimer >= 18)
    		setState(STATE_INGAME);
    	
    	needsRepaint = true;
    }
    private static final void drawStartCountdown(Graphics g)
    {
    	drawRace(g);
    	
    	// The sprite shows in the second half of each 6-tick period, and its frame steps with
    	// stateTimer/6. Frame 0 shows on ticks 3 to 5, frame 1 on 9 to 11 and frame 2 on 15 to 17.
    	if (stateTimer%6 >= 3)
    		drawSprite(g, 15, stateTimer/6, screenWidth/2, playHeight/2);
    }

    /**
     * Builds the three default records: settings (not saved, music on, progress 0), 11 zero bytes
     * of progress, and 15 bytes of -1 for records. It also replaces saveData with the fresh
     * settings array. Four -1 bytes read back as the int -1, and loadRecords turns a -1 score into
     * an empty record.
     */
    public static final byte[][] createDefaultSave()
    {
        byte[][] defaultData = new byte[3][];

        saveData = new byte[3];
        saveData[FILE_OFFSET_SAVED] = 0x00;
        saveData[FILE_OFFSET_MUSIC] = 0x01;
        saveData[FILE_OFFSET_PROGRESS] = 0x00;
        defaultData[FILE_OFFSET_SETTINGS] = saveData;

        byte[] progressData = new byte[PROGRESS_DATA_SIZE];

        for (int i=0;i<PROGRESS_DATA_SIZE;i++)
            progressData[i] = 0;

        defaultData[FILE_OFFSET_PROGRESS_DATA] = progressData;

        byte[] recordsData = new byte[RECORDS_STORE_SIZE];

        for (int i=0;i<RECORDS_STORE_SIZE;i++)
            recordsData[i] = -1;

        defaultData[FILE_OFFSET_RECORDS] = recordsData;

        return defaultData;
    }

    private static final void loadSettings()
    {
        byte[][] loadedData = new byte[1][];

        // Reads settings record 1, creating the store with defaults when it is missing.
        readStore(loadedData, FILE_OFFSET_SETTINGS);
        
        saveData = loadedData[0];
    }

    private static final void saveSettings()
    {
        byte[][] dataToSave = new byte[1][];

        dataToSave[0] = saveData;
        
        writeStore(dataToSave, FILE_OFFSET_SETTINGS);
    }
    /**
     * Progress layout: byte 0 level, 1 stage, 2 plane, 3 to 6 one signed byte of points per racer,
     * 7 to 10 total time as a big-endian int.
     */
    private static final void loadProgress()
    {
        byte[][] loadedData = new byte[1][];

        readStore(loadedData, FILE_OFFSET_PROGRESS_DATA);
        
        level = loadedData[0][0];
        stage = loadedData[0][1];
        plane = loadedData[0][2];
        points = new int[RACER_COUNT];

        for (int i=0;i<RACER_COUNT;i++)
            points[i] = loadedData[0][3+i];

        totalTime = readInt(loadedData[0], 7);
    }

    /**
     * Writes two records from group 0: the settings with the saved flag set, then the progress
     * record. Points fit in a byte, since a run gives at most 3*6 = 18.
     */
    private static final void saveProgress()
    {
        byte[][] dataToSave = new byte[2][];

        saveData[FILE_OFFSET_SAVED] = 0x01;
        dataToSave[0] = saveData;
        dataToSave[1] = new byte[PROGRESS_DATA_SIZE];
        dataToSave[1][0] = (byte)level;
        dataToSave[1][1] = (byte)stage;
        dataToSave[1][2] = (byte)plane;

        for (int i=0;i<RACER_COUNT;i++)
            dataToSave[1][3+i] = (byte)points[i];

        writeInt(totalTime, dataToSave[1], 7);
        
        writeStore(dataToSave, FILE_OFFSET_SETTINGS);
    }
    /**
     * Five bytes per level: a signed score byte, then the best time as a big-endian int. A score
     * of -1 means no record, and its time becomes TIME_LIMIT so any real time beats it.
     */
    private static final void loadRecords()
    {
        byte[][] loadedData = new byte[1][];

        readStore(loadedData, FILE_OFFSET_RECORDS);

        records = new int[LEVEL_COUNT][2];
        int offset = 0;

        for (int i=0;i<LEVEL_COUNT;i++)
        {
            records[i][0] = loadedData[0][offset++];
            records[i][1] = readInt(loadedData[0], offset);
            offset += 4;

            if (records[i][0] == -1)
                records[i][1] = TIME_LIMIT;
        }
    }

    /**
     * Uses the same 5-byte layout loadRecords reads, 15 bytes for three levels.
     */
    private static final void saveRecords()
    {
        byte[][] dataToSave = new byte[1][RECORDS_STORE_SIZE];
        int offset = 0;

        for (int i=0;i<LEVEL_COUNT;i++)
        {
            dataToSave[0][offset++] = (byte)records[i][0];
            writeInt(records[i][1], dataToSave[0], offset);
            offset += 4;
        }
        
        writeStore(dataToSave, FILE_OFFSET_RECORDS);
    }
    /**
     * The viewport array holds the screen box (left, top, width, height), the camera offset and
     * the content size. It also becomes the current viewport.
     */
    public static final int[] createViewport(int x, int y, int w, int h, int contentW, int contentH)
    {
    	int[] newViewport = new int[VIEWPORT_ARRAY_SIZE];
    	
    	newViewport[VIEWPORT_OFFSET_LEFT] = x;
    	newViewport[VIEWPORT_OFFSET_TOP] = y;
    	newViewport[VIEWPORT_OFFSET_WIDTH] = w;
    	newViewport[VIEWPORT_OFFSET_HEIGHT] = h;
    	newViewport[VIEWPORT_OFFSET_CAMERA_X] = 0;
    	newViewport[VIEWPORT_OFFSET_CAMERA_Y] = 0;
    	newViewport[VIEWPORT_OFFSET_CONTENT_WIDTH] = contentW;
    	newViewport[VIEWPORT_OFFSET_CONTENT_HEIGHT] = contentH;

    	setViewport(newViewport);
    	
    	return newViewport;
    }
    
    /**
     * cameraX and cameraY are where content point (0,0) lands on screen; drawing adds them to
     * content positions.
     */
    public static final void setViewport(int[] vp)
    {
        viewport = vp;
        cameraX = vp[VIEWPORT_OFFSET_LEFT] + vp[VIEWPORT_OFFSET_CAMERA_X];
        cameraY = vp[VIEWPORT_OFFSET_TOP] + vp[VIEWPORT_OFFSET_CAMERA_Y];
    }
    /**
     * The offset is held between view size minus content size and 0, so the view never shows past
     * either content edge. A 240 view of a 3000 track allows -2760 to 0. When the content is
     * smaller than the view, the upper bound is applied last and the offset ends at 0.
     */
    public static final void setCameraOffset(int offsetX, int offsetY)
    {
        viewport[VIEWPORT_OFFSET_CAMERA_X] = offsetX;
        viewport[VIEWPORT_OFFSET_CAMERA_Y] = offsetY;
        
        final int minX = viewport[VIEWPORT_OFFSET_WIDTH] - viewport[VIEWPORT_OFFSET_CONTENT_WIDTH];
        if (viewport[VIEWPORT_OFFSET_CAMERA_X] < minX)
        	viewport[VIEWPORT_OFFSET_CAMERA_X] = minX; 

        if (viewport[VIEWPORT_OFFSET_CAMERA_X] > 0)
        	viewport[VIEWPORT_OFFSET_CAMERA_X] = 0; 

        final int minY = viewport[VIEWPORT_OFFSET_HEIGHT] - viewport[VIEWPORT_OFFSET_CONTENT_HEIGHT];
        if (viewport[VIEWPORT_OFFSET_CAMERA_Y] < minY)
        	viewport[VIEWPORT_OFFSET_CAMERA_Y] = minY;
        
        if (viewport[VIEWPORT_OFFSET_CAMERA_Y] > 0)
        	viewport[VIEWPORT_OFFSET_CAMERA_Y] = 0; 

        cameraX = viewport[VIEWPORT_OFFSET_LEFT] + viewport[VIEWPORT_OFFSET_CAMERA_X];
        cameraY = viewport[VIEWPORT_OFFSET_TOP] + viewport[VIEWPORT_OFFSET_CAMERA_Y];
    }
    public static final void scrollViewport(int dx, int dy)
    {
        setCameraOffset(viewport[VIEWPORT_OFFSET_CAMERA_X] + dx, viewport[VIEWPORT_OFFSET_CAMERA_Y] + dy);
    }
    /**
     * Puts the content point at the middle of the view, subject to the clamp. A player at x 1000
     * with a target of 1060 in a 240-wide view gives offset 120 - 1060 = -940.
     */
    public static final void centerViewport(int centerX, int centerY)
    {
        setCameraOffset(viewport[VIEWPORT_OFFSET_WIDTH] / 2 - centerX, viewport[VIEWPORT_OFFSET_HEIGHT] / 2 - centerY);
    }
    public static final void clipToViewport(Graphics g)
    {
        g.setClip(viewport[VIEWPORT_OFFSET_LEFT], viewport[VIEWPORT_OFFSET_TOP], viewport[VIEWPORT_OFFSET_WIDTH], viewport[VIEWPORT_OFFSET_HEIGHT]);
    }
    /**
     * Disabled items add no height, so they share their offset with the next item. A menu shorter
     * than the area is centred and the area shrinks to fit, while a taller one scrolls. Starting
     * from -1, selectNextItem picks the first enabled item.
     */
    public static final void setupMenu(int x, int y, int w, int h)
    {
        int itemCount = itemEnabled.length;
        int currentHeight = 0;
        
        itemOffsets = new int[itemCount];
        
        for (int i=0;i<itemCount;i++)
        {
            itemOffsets[i] = currentHeight;
            
            if (itemEnabled[i])
            	currentHeight += itemHeights[i];
        }
        
        if (currentHeight < h)
        {
        	y += (h-currentHeight)/2;
        	h = currentHeight;
        }
        
        menuViewport = createViewport(x, y, w, h, w, currentHeight);
        
        selectedItem = -1;
        selectNextItem();
    }
    /**
     * Wraps past the last item, and needs at least one enabled item to stop. It then scrolls the
     * menu so the chosen item's centre sits mid-view, clamped at the ends.
     */
    public static final void selectNextItem()
    {
    	do
    	{
    		selectedItem++;
    		
    		if (selectedItem > itemEnabled.length-1)
    			selectedItem = 0;
    	}
    	while (!itemEnabled[selectedItem]);

        setViewport(menuViewport);
        centerViewport(0, itemOffsets[selectedItem]+itemHeights[selectedItem]/2);
    }
    /**
     * Mirror of selectNextItem, moving upward and wrapping to the last item.
     */
    public static final void selectPrevItem()
    {
    	do
    	{
    		selectedItem--;
    		
    		if (selectedItem < 0)
    			selectedItem = itemEnabled.length-1;
    	}
    	while (!itemEnabled[selectedItem]);
    	
        setViewport(menuViewport);
        centerViewport(0, itemOffsets[selectedItem]+itemHeights[selectedItem]/2);
    }
    /**
     * Switches to the menu viewport, draws each enabled button at its offset plus cameraY, and
     * restores the caller's clip.
     */
    public static final void drawMenuItems(Graphics g)
    {
        int previousClipX = g.getClipX();
        int previousClipY = g.getClipY();
        int previousClipWidth = g.getClipWidth();
        int previousClipHeight = g.getClipHeight();
        
        setViewport(menuViewport);
        clipToViewport(g);

        for (int i=0;i<itemEnabled.length;i++)
            if (itemEnabled[i])
                drawButton(g, itemOffsets[i]+cameraY, i, selectedItem == i);
        
        g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
    }
    /**
     * The white rectangle is covered by two inner fills that leave only the four corner pixels,
     * which softens the corners. A highlighted button gets lighter rings and yellow text; an
     * unhighlighted one gets darker rings and a filled centre.
     */
    public static final void drawButton(Graphics g, int y, int index, boolean highlighted)
    {
        int x = (screenWidth - buttonWidth) / 2;
        
        g.setColor(16777215);
        g.fillRect(x, y, buttonWidth, buttonHeight);
        
        g.setColor(4491502);
        g.fillRect(x+1, y, buttonWidth-2, buttonHeight);
        g.fillRect(x, y+1, buttonWidth, buttonHeight-2);

        if (highlighted)
        {
        	g.setColor(14540253);
        	g.drawRect(x+1, y+1, buttonWidth-3, buttonHeight-3);
        	
        	g.setColor(8961023);
        	g.drawRect(x+3, y+3, buttonWidth-7, buttonHeight-7);
        }
        else 
        {
        	g.setColor(8961023);
        	g.drawRect(x+1, y+1, buttonWidth-3, buttonHeight-3);
        	
    		g.setColor(2254540);
    		g.drawRect(x+3, y+3, buttonWidth-7, buttonHeight-7);

    		g.setColor(1136025);
    		g.fillRect(x+4, y+4, buttonWidth-8, buttonHeight-8);
        }
        
        int labelX = (screenWidth-font.stringWidth(menuItems[index]))/2;
        int labelY = y+(buttonHeight-fontHeight)/2;
        
        if (highlighted)
            g.setColor(16776960);
        else 
            g.setColor(16777215);
        
        g.drawString(menuItems[index], labelX, labelY, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Wraps the text to the box width and trims the box height to whole lines of fontHeight + 1,
     * moving it down by half the trimmed amount. With h 202 and fontHeight 16: 202 % 17 = 15, so
     * the view is 187 tall (11 lines) and starts 7 pixels lower.
     */
    public static final void setupText(String text, int x, int y, int w, int h, int color)
    {
        textLines = wrapText(text, w);
        textColor = color;
        
        int offset = h % (fontHeight+1);
        
        textViewport = createViewport(x, y+offset/2, w, h-offset, w, (fontHeight+1)*textLines.length);
    }
    /**
     * Draws the lines at fontHeight + 1 spacing, offset by the camera, inside the text viewport,
     * then restores the caller's clip. Empty lines are skipped but still take up their space.
     */
    public static final void drawText(Graphics g)
    {
        int previousClipX = g.getClipX();
        int previousClipY = g.getClipY();
        int previousClipWidth = g.getClipWidth();
        int previousClipHeight = g.getClipHeight();
        
        setViewport(textViewport);
        clipToViewport(g);
        
        g.setColor(textColor);
        
        for (int i=0;i<textLines.length;i++)
        {
        	if (textLines[i] == null || textLines[i].equals(""))
        		continue;
        	
            g.drawString(textLines[i], cameraX, (fontHeight+1)*i+cameraY, Graphics.LEFT | Graphics.TOP);
        }
        
        g.setClip(previousClipX, previousClipY, previousClipWidth, previousClipHeight);
    }
    // A '/' in the text starts a new line
    public static final String[] wrapText(String text, int width)
    {
    	Vector v = new Vector();
        
        int breakIndex = 0;
        int lineStart = 0;
        
        // Leading spaces are skipped, and so is a '/' right after one. A '/' at a break is
        // consumed, so "A//B" gives the lines "A", "" and "B".
        while (lineStart < text.length())
        {
        	int start = lineStart;
        	
        	while (text.charAt(start) == ' ')
        	{
        		start++;
        	
        		if (text.charAt(start) == '/')
        			start++;
        	}
        	
            breakIndex = findLineBreak(text, start, width);
        	
            v.addElement(text.substring(start, breakIndex));
            
            if (breakIndex < text.length() && text.charAt(breakIndex) == '/')
            	breakIndex++;
            
            lineStart = breakIndex;
        }
        
        String[] tokens = new String[v.size()];
    	
        for (int i=0;i<tokens.length;i++)
			tokens[i] = (String)v.elementAt(i);
        
        return tokens;
    }
    /**
     * Starts with a guess from how many CJK characters fit, grows the end until the text from
     * start reaches the width or runs past the end, then steps back one. An earlier '/' overrides
     * this. Width 200 with a 12-pixel character: 200/12 + 1 = 17 characters measure 204, so 16 are
     * kept.
     */
    private static final int findLineBreak(String text, int start, int width)
    {
    	int barIndex = text.indexOf('/', start);
    	int maxEnd = start+(width/font.stringWidth("中")+1);
    	
    	while (true)
    	{
    		if (maxEnd > text.length() || font.substringWidth(text, start, maxEnd-start) >= width)
    		{
    			maxEnd--;
    			
    			break;
    		}
    		
    		maxEnd++;
    	}
    	
		if (barIndex != -1 && barIndex < maxEnd)
		{
			maxEnd = barIndex;
		}
		else if (text.length() < maxEnd)
			maxEnd = text.length();
		
		return maxEnd;
    }
    /**
     * Group n of the store is record n + 1, because createStore added the three groups in order
     * and record IDs start at 1. A missing store is created from defaults and the buffers are
     * filled from them. Other store errors leave the buffers as they were.
     */
    public static final void readStore(byte[][] buffers, int recordOffset)
    {
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore("x", false);

            for (int i=0;i<buffers.length;i++)
                buffers[i] = store.getRecord(recordOffset+1+i);
        }
        catch(RecordStoreNotFoundException _ex)
        {  
            byte[][] defaultSaveData = createDefaultSave();

            for (int i=0;i<buffers.length;i++)
            	buffers[i] = defaultSaveData[recordOffset+i];
            
            createStore(defaultSaveData);
        }
        catch(RecordStoreException _ex){}
        finally
        {
        	try
        	{
        		if(store != null)
        			store.closeRecordStore();
        	}
        	catch(Exception _ex){}
        }
    }
    /**
     * Uses the same mapping as readStore. When the store is missing, the defaults are written with
     * the given groups replaced.
     */
    public static final void writeStore(byte[][] buffers, int recordOffset)
    {
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore("x", false);
            
            for (int i=0;i<buffers.length;i++)
            	store.setRecord(recordOffset+1+i, buffers[i], 0, buffers[i].length);
        }
        catch(RecordStoreNotFoundException _ex)
        {
            byte[][] defaultSaveData = createDefaultSave();
            
            for (int i=0;i<buffers.length;i++)
            	defaultSaveData[recordOffset+i] = buffers[i];
            
            createStore(defaultSaveData);
        }
        catch(RecordStoreException _ex){}
        finally
        {
        	try
        	{
        		if(store != null)
        			store.closeRecordStore();
        	}
        	catch(Exception _ex){}
        }
    }
    /**
     * Records are added in order, so their IDs 1, 2 and 3 match groups 0, 1 and 2.
     */
    private static final void createStore(byte[][] buffers)
    {
        RecordStore store = null;
        
        try
        {
            store = RecordStore.openRecordStore("x", true);
            
            for (int i=0;i<buffers.length;i++)
            	store.addRecord(buffers[i], 0, buffers[i].length);
        }
        catch(RecordStoreException _ex){}
        finally
        {
        	try
        	{
        		if(store != null)
        			store.closeRecordStore();
        	}
        	catch(Exception _ex){}
        }
    }
    /**
     * Big-endian: 00 00 04 D2 reads as 1234. Masking with 0xFF stops signed bytes from spreading
     * their sign.
     */
    public static final int readInt(byte[] array, int offset)
    {
        int b1 = 0xFF & array[offset];     
        int b2 = 0xFF & array[offset + 1]; 
        int b3 = 0xFF & array[offset + 2]; 
        int b4 = 0xFF & array[offset + 3]; 

        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }
    /**
     * Writes the same big-endian order readInt reads.
     */
    public static final void writeInt(int number, byte[] result, int offset)
    {
        result[offset + 0] = (byte)( 0xFF & ( number >> 24 ) );  
        result[offset + 1] = (byte)( 0xFF & ( number >> 16 ) );   
        result[offset + 2] = (byte)( 0xFF & ( number >> 8 ) );   
        result[offset + 3] = (byte)( 0xFF & number );
    }
    /**
     * Draws a sub-rectangle of an image. The clip is narrowed to the destination box intersected
     * with the current clip, and the whole image is drawn shifted so the source corner lands on
     * the destination. The old clip is then restored. Example: destination x -10, width 24 and
     * clip 0 to 240 give a clip from x 0 to 14 wide.
     */
    public static final void drawImageClipped(Graphics g, Image img, int dstX, int dstY, int srcX, int srcY, int srcWidth, int srcHeight)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (dstX + srcWidth <= clipX || dstX >= clipX + clipWidth || dstY + srcHeight <= clipY || dstY >= clipY + clipHeight)
        	return;
        
        int clampedDstX = dstX;
        int clampedDstY = dstY;
        
        if (clampedDstX < clipX)
        	clampedDstX = clipX;
        
        if (clampedDstY < clipY)
        	clampedDstY = clipY;
        
        int adjustedSrcWidth = dstX + srcWidth - clampedDstX;
        int adjustedSrcHeight = dstY + srcHeight - clampedDstY;

        if (clampedDstX + adjustedSrcWidth > clipX + clipWidth)
            adjustedSrcWidth = clipX + clipWidth - clampedDstX;

        if (clampedDstY + adjustedSrcHeight > clipY + clipHeight)
            adjustedSrcHeight = clipY + clipHeight - clampedDstY;

        g.setClip(clampedDstX, clampedDstY, adjustedSrcWidth, adjustedSrcHeight);
        g.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    /**
     * The digit image is ten equal cells for 0 to 9. Digits are drawn right to left, ending at x.
     * The do-while draws "0" for zero. 125 with 6-pixel digits at x 27 puts 5 at 21, 2 at 15 and 1
     * at 9.
     */
    public static final void drawNumber(Graphics g, Image img, int num, int x, int y)
    {
        int digitWidth = img.getWidth() / 10;
        int digitHeight = img.getHeight();
        int posX = x - digitWidth;
        
        do
        {
            drawImageClipped(g, img, posX, y, num % 10 * digitWidth, 0, digitWidth, digitHeight);
            
            num /= 10;
            posX -= digitWidth;
        }
        while (num > 0);
    }
    /**
     * Reads res.dat and img.dat whole into fixed 20480- and 40960-byte buffers, then parses
     * res.dat in order: the table count, the tables, some fields read only to move past them,
     * sprite cells, sprite groups and animations. Finally loadFrames reads the frame groups. An
     * IOException stops parsing where it happened.
     */
    public static final void loadResources()
    {
        DataInputStream dis = null;
        
        try
        {
            resourceBytes = new byte[2][];
            resourceSizes = new int[2];

            resourceBytes[0] = new byte[20480];
            resourceBytes[1] = new byte[40960];

            dis = new DataInputStream(getInstance().getClass().getResourceAsStream("/res.dat"));
            // Reads until the stream ends or the buffer is full, since a read asking for 0 bytes
            // returns 0.
            for (int n; (n = dis.read(resourceBytes[0], resourceSizes[0], resourceBytes[0].length - resourceSizes[0])) > 0; )
            	resourceSizes[0] += n;
            dis.close();
            
            dis = new DataInputStream(getInstance().getClass().getResourceAsStream("/img.dat"));
            for (int n; (n = dis.read(resourceBytes[1], resourceSizes[1], resourceBytes[1].length - resourceSizes[1])) > 0; )
            	resourceSizes[1] += n;
            dis.close();

            dis = new DataInputStream(new ByteArrayInputStream(resourceBytes[0], 0, resourceSizes[0]));

            int header = dis.readInt();
            
            // The top byte of the header holds the number of tables
            resourceTables = new int[header>>24][];
            
            for (int i=0;i<resourceTables.length;i++)
            	resourceTables[i] = (int[])readArray(dis, 0, TYPE_INT);
            
            // One image slot per entry of table 3, which holds each image's byte offset in
            // img.dat.
            images = new Image[resourceTables[DATA_IMAGE_BYTE_OFFSETS].length];
            imageLoaded = new boolean[images.length];
            
            clearImageFlags();

            // These fields must be read to reach the sprite cells but are not kept.
            dis.readUTF();
            readArray(dis, 0, TYPE_STRING);
            readArray(dis, 0, TYPE_INT);

            // Two ints per cell: source position and size
            int cellCount = dis.readShort()<<1;
            // Each cell's first int is its source image and position, and the second its size;
            // drawCell decodes them.
            spriteCells = (int[])readArray(dis, cellCount, TYPE_INT);
            
            spriteGroups = new int[dis.readShort()][];
            
            for (int i=0;i<spriteGroups.length;i++)
            	spriteGroups[i] = (int[])readArray(dis, 0, TYPE_INT);
            
            // Stored as animations[sheet][animation][frame], each frame a sprite value or a group
            // reference for drawSpriteGroup.
            animations = new int[dis.readByte()][][];
            
            for (int i=0;i<animations.length;i++)
            {
                // A per-sheet int read only to move past it.
                dis.readInt();
                animations[i] = new int[dis.readByte()][];
                
                for (int j=0;j<animations[i].length;j++)
                    animations[i][j] = (int[])readArray(dis, 0, TYPE_INT);
            }
        }
        catch(IOException _ex){}
        finally
        {
        	try
        	{
        		if(dis != null)
        			dis.close();
        	}
        	catch(Exception _ex){}
        }
        
        loadFrames();
    }
    /**
     * A size of 0 or less means the count is read first as a short. A count of 0 returns null, as
     * does an unknown type.
     */
    private static final Object readArray(DataInputStream in, int size, int elementType)
    throws IOException
    {
        if (size <= 0)
        	size = in.readShort();
        
        if (size > 0)
        	switch (elementType)
        	{
        	case TYPE_STRING:
        	{
        		String[] strings = new String[size];
        		
        		for (int i=0;i<size;i++)
        			strings[i] = in.readUTF();
        		
        		return strings;
        	}
        	
        	case TYPE_INT:
        	{
        		int[] ints = new int[size];
        		
        		for (int i=0;i<size;i++)
        			ints[i] = in.readInt();
        		
        		return ints;
        	}
        	
        	case TYPE_SHORT:
        	{
        		short[] shorts = new short[size];
        		
        		for (int i=0;i<size;i++)
        			shorts[i] = in.readShort();
        		
        		return shorts;
        	}
        	
        	case TYPE_BYTE:
        	{
        		byte[] bytes = new byte[size];
        		
        		in.read(bytes);
        		
        		return bytes;
        	}
        		
        	}
        
        return null;
    }
    /**
     * First frees every image whose keep flag is clear, then walks img.dat, where each image is a
     * short length followed by its bytes. Images flagged and not yet decoded are read; the rest
     * are skipped using the differences between consecutive offsets in table 3. Images already
     * decoded stay as they are.
     */
    public static final void decodeImages()
    {
        byte[][] imageData = new byte[images.length][];

        for (int i=0;i<images.length;i++)
        	imageData[i] = null;
        
        for (int i=0;i<images.length;i++)
            if (!imageLoaded[i])
            	images[i] = null;
        
        // Freed images become collectable before new ones are created.
        System.gc();
        
        DataInputStream dis = null;
        
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(resourceBytes[1], 0, resourceSizes[1]));

            // Table 3's first entry is where the first image record starts.
            dis.skipBytes(resourceTables[DATA_IMAGE_BYTE_OFFSETS][0]);

            for (int i=0;i<images.length;i++)
            {
                if (imageLoaded[i] && images[i] == null)
                {
                	imageData[i] = new byte[dis.readShort()];
            		dis.read(imageData[i]);
                }
                else if (i < images.length - 1)
                	dis.skipBytes(resourceTables[DATA_IMAGE_BYTE_OFFSETS][i+1] - resourceTables[DATA_IMAGE_BYTE_OFFSETS][i]);
            }
        }
        catch(IOException _ex){}
        finally
        {
        	try
        	{
	            if(dis != null)
	            	dis.close();
        	}
        	catch(Exception _ex){}
        }
        
        // Images are created after the stream is closed, from the bytes collected above.
        for (int i=0;i<images.length;i++)
            if (imageData[i] != null)
            	images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
    }
    /**
     * After this and before the next decode, only images marked again survive decodeImages.
     */
    public static final void clearImageFlags()
    {
        for (int i=0;i<images.length;i++)
        	imageLoaded[i] = false;
    }
    /**
     * imageIndices[frameIndex] lists the images that frame group frameIndex uses.
     */
    public static final void markSpriteImages(int frameIndex)
    {
    	for (int j=0;j<imageIndices[frameIndex].length;j++)
            imageLoaded[imageIndices[frameIndex][j]] = true;
    }
    /**
     * Table 4 gives where the frame groups start in res.dat. Each group is an image list followed
     * by its sprite values, read in pairs.
     */
    private static final void loadFrames()
    {
        frames = new int[resourceTables[DATA_FRAMES].length][];
        imageIndices = new short[resourceTables[DATA_FRAMES].length][];
        
        DataInputStream dis = null;
        
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(resourceBytes[0], 0, resourceSizes[0]));
            dis.skip(resourceTables[DATA_FRAMES][0]);

            for (int i=0;i<frames.length;i++)
            {
                imageIndices[i] = (short[])readArray(dis, 0, TYPE_SHORT);
                frames[i] = (int[])readArray(dis, 0, TYPE_INT);
            }
        }
        catch(IOException _ex){}
        finally
        {
        	try
        	{
	            if(dis != null)
	            	dis.close();
        	}
        	catch(Exception _ex){}
        }
    }
    /**
     * Table 5 gives where each group's image list starts. A name string comes first and is
     * skipped. The images are marked and then every marked image is decoded. The local
     * imageIndices hides the field of the same name.
     */
    public static final void loadSpriteGroupImages(int groupIndex)
    {
    	short[] imageIndices = null;
    	
        DataInputStream dis = null;
        
        try
        {
            dis = new DataInputStream(new ByteArrayInputStream(resourceBytes[0], 0, resourceSizes[0]));
            dis.skip(resourceTables[DATA_GROUP_IMAGE_LISTS][groupIndex]);
            dis.readUTF();
            
            imageIndices = (short[])readArray(dis, 0, TYPE_SHORT);
        }
        catch(IOException _ex){}
        finally
        {
        	try
        	{
	            if(dis != null)
	            	dis.close();
        	}
        	catch(Exception _ex){}
        }

        if (imageIndices != null)
            {
            for (int i=0;i<imageIndices.length;i++)
            	imageLoaded[imageIndices[i]] = true;
            
            decodeImages();
        }
    }
    /**
     * The frame wraps by the animation's length, so a timer can be passed in as it counts.
     * stateTimer 10 on a 4-frame animation shows frame 2.
     */
    public static final void drawAnimation(Graphics g, int spriteSheetIndex, int animationIndex, int frameIndex, int x, int y)
    {
        int currentFrame = frameIndex%animations[spriteSheetIndex][animationIndex].length;
        
        drawSpriteGroup(g, animations[spriteSheetIndex][animationIndex][currentFrame], x, y);
    }
    public static final void drawSprite(Graphics g, int groupIndex, int spriteIndex, int x, int y)
    {
        // Wraps the same way, so callers may pass counters or ranks larger than the group.
        int currentFrame = spriteIndex%frames[groupIndex].length;
        drawSpriteGroup(g, frames[groupIndex][currentFrame], x, y);
    }
    /**
     * A sprite value packs an 11-bit cell index in bits 20 to 30 and x and y offsets of 10 bits
     * each in bits 10 to 19 and 0 to 9. Each offset is stored plus 512, so it ranges from -512 to
     * 511; a stored 520 means +8.
     */
    private static final void drawSpriteGroup(Graphics g, int spriteIndex, int x, int y)
    {
        int[] sprites;
        
        // A set top bit refers to a group of cells instead of a single cell
        if ( (spriteIndex >> 31) == 0)
        {
            sprites = new int[1];
            sprites[0] = spriteIndex;
        }
        else 
            sprites = spriteGroups[spriteIndex&0x7FFFFFFF];
        
        for (int i=0;i<sprites.length;i++)
        {
            int imgCellIndex = sprites[i]>>20&0x7FF;
            int spriteX = (sprites[i]>>10&0x3FF)-512;
            int spriteY = (sprites[i]&0x3FF)-512;

            drawCell(g, imgCellIndex, spriteX+x, spriteY+y);
        }
    }
    /**
     * A cell's first int holds the image index in bits 24 to 31 and source x and y in 12 bits
     * each, stored plus 2048. The second holds width and height in 12 bits each. The cell is drawn
     * centred on (x, y).
     */
    private static final void drawCell(Graphics g, int cellIndex, int x, int y)
    {
        int src = spriteCells[cellIndex*2];
        int size = spriteCells[cellIndex*2+1];
        Image img = images[src>>24&0xFF];
        int srcX = (src>>12&0xFFF)-2048;
        int srcY = (src&0xFFF)-2048;
        int width = size>>12&0xFFF;
        int height = size&0xFFF;

        drawImageClipped(g, img, x-width/2, y-height/2, srcX, srcY, width, height);
    }

    private static final int HUD_WIDTH = 72;
    private static final int HUD_HEIGHT = 72;
    /**
     * A third of the 72-pixel bar, so the pad is a 3x3 grid of 24-pixel boxes.
     */
    private static final int ICON_SIZE = 24;

    // No key pressed or released
    private static final int INPUT_NONE = -1;

    /**
     * A key or touch that maps to nothing. This differs from INPUT_NONE, which means no event at
     * all.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_LEFT = 1;
    private static final int ACTION_RIGHT = 2;
    private static final int ACTION_UP = 3;
    private static final int ACTION_DOWN = 4;
    private static final int ACTION_DIRECTION_LEFT = 5;
    private static final int ACTION_DIRECTION_RIGHT = 6;
    private static final int ACTION_FIRE = 7;
    private static final int ACTION_KEY_STAR = 8;
    private static final int ACTION_KEY_POUND = 9;
    private static final int ACTION_KEY_0 = 10;

    /**
     * The value lastState holds during a switch, for which renderState draws nothing.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SPLASH1 = 1;
    private static final int STATE_SPLASH2 = 2;
    private static final int STATE_INTRO = 3;
    private static final int STATE_LOADING = 10;
    private static final int STATE_MENU = 11;
    private static final int STATE_HELP_MENU = 19;
    private static final int STATE_LEVEL_SELECT = 20;
    private static final int STATE_AIRCRAFT_SELECT = 21;
    private static final int STATE_TEXT = 22;
    private static final int STATE_RECORDS = 23;
    private static final int STATE_RACE_LOADING = 29;
    private static final int STATE_RACE_INIT = 60;
    private static final int STATE_COUNTDOWN = 61;
    private static final int STATE_INGAME = 62;
    private static final int STATE_GAME_RESULT = 63;
    private static final int STATE_EXIT = 99;

    // Offsets in the settings record
    private static final int FILE_OFFSET_SAVED = 0;
    private static final int FILE_OFFSET_MUSIC = 1;
    private static final int FILE_OFFSET_PROGRESS = 2;

    // Record groups in the store
    private static final int FILE_OFFSET_SETTINGS = 0;
    private static final int FILE_OFFSET_PROGRESS_DATA = 1;
    private static final int FILE_OFFSET_RECORDS = 2;

    /**
     * Level, stage and plane, one point byte for each of the 4 racers, and a 4-byte time.
     */
    private static final int PROGRESS_DATA_SIZE = 11;
    /**
     * Three levels of 1 score byte plus a 4-byte time.
     */
    private static final int RECORDS_STORE_SIZE = 15;
    private static final int TIME_LIMIT = 999999;
    private static final int LEVEL_COUNT = 3;

    private static final int RACER_COUNT = 4;
    /**
     * One slot per OFFSET_ constant below.
     */
    private static final int RACER_RECORD_SIZE = 11;

    private static final int OFFSET_X = 0;
    private static final int OFFSET_Y = 1;
    private static final int OFFSET_DIRECTION = 2;
    private static final int OFFSET_ENERGY = 3;
    private static final int OFFSET_SPEED_X = 4;
    private static final int OFFSET_SPEED_Y = 5;
    /**
     * A speed percentage from 0 to 100.
     */
    private static final int OFFSET_CLOUD_COEFFICIENT = 6;
    private static final int OFFSET_BUFF = 7;
    private static final int OFFSET_BUFF_TIMER = 8;
    private static final int OFFSET_RANK = 9;
    private static final int OFFSET_FINISHED = 10;

    private static final int DIRECTION_FORWARD = 0;
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_DOWN = 2;

    private static final int PICKUP_OFFSET_X = 0;
    private static final int PICKUP_OFFSET_Y = 1;
    private static final int PICKUP_OFFSET_TYPE = 2;
    private static final int PICKUP_OFFSET_STATUS = 3;

    /**
     * Types 1 to 3 are also buff values on a racer, and each type draws with sprite group 8 +
     * type.
     */
    private static final int PICKUP_TYPE_CLOUD = 0;
    private static final int PICKUP_TYPE_ENERGY_BOOST = 1;
    private static final int PICKUP_TYPE_ENERGY_DRAIN = 2;
    private static final int PICKUP_TYPE_SPEED_BOOST = 3;
    private static final int PICKUP_TYPE_RANDOM_BUFF = 4;

    private static final int VIEWPORT_OFFSET_LEFT = 0;
    private static final int VIEWPORT_OFFSET_TOP = 1;
    private static final int VIEWPORT_OFFSET_WIDTH = 2;
    private static final int VIEWPORT_OFFSET_HEIGHT = 3;
    private static final int VIEWPORT_OFFSET_CAMERA_X = 4;
    private static final int VIEWPORT_OFFSET_CAMERA_Y = 5;
    private static final int VIEWPORT_OFFSET_CONTENT_WIDTH = 6;
    private static final int VIEWPORT_OFFSET_CONTENT_HEIGHT = 7;
    private static final int VIEWPORT_ARRAY_SIZE = 8;

    // Element types for readArray
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INT = 1;
    private static final int TYPE_SHORT = 2;
    private static final int TYPE_BYTE = 3;

    // Tables in the resource header
    private static final int DATA_IMAGE_BYTE_OFFSETS = 3;
    private static final int DATA_FRAMES = 4;
    private static final int DATA_GROUP_IMAGE_LISTS = 5;

    private static final String CONTINUE_GAME_ITEM = "继续游戏";
    private static final String START_GAME_ITEM = "开始游戏";
    private static final String RECORDS_ITEM = "高分纪录";
    private static final String HELP_ITEM = "帮助";
    private static final String EXIT_ITEM = "退出";
    private static final String INGAME_DESCRIPTION_ITEM = "游戏描述";
    private static final String INGAME_RULE_ITEM = "游戏规则";
    private static final String INGAME_OPERATION_ITEM = "游戏操作";
    private static final String INGAME_SERVICE_ITEM = "客服信息";

    private static final String DESCRIPTION_MESSAGE = "为了获得“风之使者”的桂冠，来自世界各地的四位魔法公主即将展开一场环球飞行大赛。谁才是真正的“风之使者”？让我们拭目以待吧！";
    private static final String RULE_MESSAGE = "为了获得“风之使者”的桂冠，你必须在中国、埃及、和南美分别赢得飞行大赛的冠军。每一处的比赛分为三段，只有得到总分第一才能成为冠军并获得参加后面比赛的资格。//飞行时，你需要随时调整你的飞行高度；飞得越高速度越快，但是体力消耗也越大。当体力不足时，就会失去控制自动下降。//飞行中得到的宝箱会影响你的体力和速度，而云会阻碍你的前进。另外，跟随在别人后面飞行时比较节省体力。";
    private static final String OPERATION_MESSAGE = "菜单操作：/点击屏幕下方方向图标：移动光标/点击左侧功能图标：选择菜单选项/点击右侧功能图标：返回上级菜单//游戏操作：/点击方向图标：调整飞行高度/点击右侧功能图标：返回主菜单/点击左侧功能图标：暂停或继续游戏";
    private static final String SERVICE_MESSAGE = "示例工作室//客服电话：000-00000000//客服信箱：service@studio.example";

    private static final String PAUSE_STRING = "暂停";
    private static final String POINTS_STRING = "比赛积分";
    private static final String TOTAL_TIME_STRING = "/总时间: ";
    private static final String NO_RECORD_ITEM = "/无成绩";
    private static final String SCORE_LABEL = "/总得分：";
    private static final String TIME_LABEL = "/总时间：";

    private static final String[] LEVEL_NAMES = {"中国长城", "金字塔群", "南美雨林"};
    /**
     * Indexed by level. Shown when the player wins a level not yet cleared.
     */
    private static final String[] ENDING_STRINGS = {"//你赢得了中国飞行大赛的冠军！接下来去挑战埃及金字塔群吧！",
            "//你赢得了埃及飞行大赛的冠军！接下来去挑战南美雨林吧！",
            "//你赢得了南美飞行大赛的冠军！恭喜你，你就是真正的“风之使者”！"};
    /**
     * Indexed by plane, in the same order as planeStats. Racer i also draws with animation sheet
     * i.
     */
    private static final String[] PLANE_NAMES = {"中国公主", "法国公主", "印加公主", "埃及公主"};

    private static GameMidlet midlet = null;
    private static boolean running;
    private static boolean paused;
    public static boolean painting;
    /**
     * Canvas height minus the 72-pixel control bar.
     */
    public static int playHeight;
    public static Font font;
	public static int fontHeight;
    
    /**
     * The action currently held down, or INPUT_NONE.
     */
    public static int pressedAction;
    /**
     * pendingPress and pendingRelease wait for the next tick's dispatch and are INPUT_NONE
     * otherwise.
     */
    public static int pendingPress;
    public static int pendingRelease;
    private static boolean actionHeld;

    /**
     * Glyph numbers for the two bar slots; -1 hides a slot.
     */
    private static int leftIcon = -1;
    private static int rightIcon = -1;
    private static boolean swapped = false;
    
    private static Image iconSheet;
    private static int hudX;
    private static int hudY;
    private static Image hudImage;

    /**
     * state changes at once in setState, while lastState, which paint reads, follows only after
     * the entry step.
     */
    private static int state = STATE_NONE;
    private static int lastState = STATE_NONE;
    /**
     * Counts ticks in the current state. Intro entry and beginRace reset it, and the race keeps
     * counting from the countdown.
     */
    private static int stateTimer;
    private static Image background;
    private static Object music = null;
	
    private static String[] menuItems;
    
    private static int buttonWidth;
    private static int buttonHeight;
	private static String message;
	private static int msgX;    
	private static int msgY;
    private static int msgWidth;
    private static int msgHeight;
	
	// First dimension is the level number, second dimension is {best score, best time}
	private static int[][] records = null;
	
    /**
     * level is 0 to 2, stage 0 to 2 within a level, and plane 0 to 3.
     */
    private static int level = 0;
    private static int stage = 0;
	private static int plane = 0;
    
    private static int trackLength;
    /**
     * Ticks summed over the finished stages of the current level run.
     */
    private static int totalTime;
    /**
     * Points of each racer over the current level run.
     */
    private static int[] points;

    /**
     * Heights of the sky band above the track view and the ground band below it.
     */
    private static int skyHeight;
    private static int groundHeight;

    // First dimension is the aircraft number, second dimension is the offset
    private static int[][] racers;
    
    /**
     * Each entry is {x percent, y percent}, and windDirection steps through them one at a time.
     */
    private static final int[][] WIND_TABLE = {{30, 0}, {10, -30}, {-10, -30}, {-30, 0}, {-10, 30}, {10, 30}}; // 共6个方向
    private static int windDirection;

    /**
     * Ticks before and after the player's plane finishes the current stage.
     */
    private static int elapsed;
    private static int penalties;

    // First dimension is the index, second dimension is the offset
    private static int[][] pickups;
	
    private static Image stripImage;
    private static Image skyImage = null;
    private static Image groundImage = null;
    private static Image cloudImage = null;
    private static Image planeImage = null;
    private static Image digitImage = null;
    
    private static Image[] levelImages = null;
    private static Image[] planeImages = null;
	
    /**
     * Seeded anew by each startRace.
     */
    private static Random rng;
    
    private static boolean racePaused = false;

    // Sorted from first place to last place
    private static int[] ranking;
    
    /**
     * Cleared between the stages of a level so startRace reuses the images.
     */
    private static boolean loadImages = true;
    
	/**
	 * In updatePlaneSpeed the first value of each level multiplies the wind's x effect and the
	 * second its vertical effect; both values set the level-select bars.
	 */
	private static final int[][] levelFactors = {{1, 1}, {2, 1}, {1, 2}};

	// {width, height, weight, stamina, speed, climb}
    private static final int[][] planeStats = {{30, 26, 60, 70, 80, 90}, {30, 28, 60, 90, 70, 80}, {28, 30, 75, 80, 90, 70}, {28, 28, 60, 80, 80, 80}};

	// [level][stage] = {track length, cloud count, chest count}
	private static final int[][][] levelConfig = {{{3000, 15, 10}, {4500, 20, 15}, {6000, 25, 20}}, {{4500, 20, 15}, {4500, 20, 20}, {6000, 25, 25}}, {{3000, 25, 15}, {6000, 35, 20}, {6000, 35, 25}}};

    /**
     * The settings record: saved flag, music flag and progress byte. It is written back as it is.
     */
    private static byte[] saveData;

    /**
     * Screen position of the current viewport's content origin.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The viewport the camera helpers act on. Menu and text drawing switch it to their own.
     */
    private static int[] viewport;

    /**
     * Menu item state: enabled flags and heights; itemOffsets below is computed from both.
     */
    public static boolean[] itemEnabled;
    public static int[] itemHeights;
    public static int selectedItem;
    private static int[] itemOffsets;
    private static int[] menuViewport;

    /**
     * Set up by setupText and made current by drawText.
     */
    public static int[] textViewport;
    private static String[] textLines;    
    private static int textColor;

    /**
     * The tables from the res.dat header; only indices 3, 4 and 5 are used.
     */
    private static int[][] resourceTables;
    /**
     * Decoded images by index; imageLoaded marks which are to be kept and decoded.
     */
    private static Image[] images;
    private static boolean[] imageLoaded;

    /**
     * Two ints per cell, as drawCell reads them.
     */
    private static int[] spriteCells;
    private static int[][] spriteGroups;
    private static int[][][] animations;
    private static int[][] frames;
    
    private static short[][] imageIndices;

    /**
     * Index 0 holds res.dat and index 1 img.dat. resourceSizes holds the bytes actually read into
     * each.
     */
    private static byte[][] resourceBytes = null;
    private static int[] resourceSizes;
}
