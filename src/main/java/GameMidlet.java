/*
 * Runs the MIDlet lifecycle: it shows one shared MainScreen, clears player keys on pause, and
 * saves the game on destroy or quit().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static MainScreen  screen;

    public GameMidlet() {
        GameMidlet.instance = this;
    }

    public final void startApp() {
        // startApp runs again after a pause, so the existing screen is reused rather than rebuilt.
        if (GameMidlet.screen == null) {
            GameMidlet.screen = new MainScreen();
        }
        Display.getDisplay(this).setCurrent(GameMidlet.screen);
    }

    public final void pauseApp() {
    	Player.clearKeys();
    }

    public final void destroyApp(boolean unconditional) {
        MainScreen.saveGame();
    }
    
    
    public static void quit() {
        // The platform does not call destroyApp after notifyDestroyed, so quit calls it directly
        // to save.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
