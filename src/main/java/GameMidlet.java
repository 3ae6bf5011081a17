/*
 * Forwards each MIDlet lifecycle callback to WindGameCanvas, passing this MIDlet at start, then
 * pausing or stopping the game.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    protected final void startApp() {
        WindGameCanvas.launch(this);
    }

    protected final void pauseApp() {
        WindGameCanvas.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) {
        WindGameCanvas.stopGame();
    }
}
