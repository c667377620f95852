/*
 * Checks the pause menu, state 11, reached by SOFT_LEFT or by another screen taking the display.
 * While it is up the hero stays still. Its items lead to help, back to play, and to a saving
 * return to the main menu. Movement is judged by comparing posX before and after a few frames of
 * Phone.FRAME each.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(MidletRunner.class)
public class PauseTest {

    @Test
    public void pauseMenuReturnsOpensHelpAndSavesToTheMainMenu() throws Exception {
        Player hero = Phone.play(0);
        Phone.press(Phone.RIGHT);
        // RIGHT is still held, so an unchanged posX over four frames shows play stopped, not an
        // idle hero.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(11, MainScreen.state);
        int x = hero.posX;
        Phone.frames(4);
        assertEquals("play is still", x, hero.posX);
        Phone.release(Phone.RIGHT);

        // The pause menu opens on item 1, and FIRE there opens help (state 5).
        assertEquals(1, MainScreen.counter);
        Phone.key(Phone.FIRE);
        assertEquals(5, MainScreen.state);
        Phone.frames(3);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("help goes back to the pause menu", 11, MainScreen.state);

        assertEquals(0, MainScreen.counter);
        // On item 0 the '5' key (code 53) returns to play.
        Phone.key(53);
        assertEquals(9, MainScreen.state);
        Phone.frames(2);

        // Reopens the pause menu and chooses the item below, which saves and shows the main menu
        // on Continue.
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(3, MainScreen.state);
        assertEquals("on Continue", 1, MainScreen.counter);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, Phone.savedRecord());
        Phone.key(Phone.FIRE);
        Phone.awaitState(9);
        assertEquals(0, MainScreen.engine.rank);
    }

    @Test
    public void anotherScreenDuringPlayOpensThePauseMenu() throws Exception {
        Player hero = Phone.play(0);
        Phone.press(Phone.RIGHT);
        Display display = Display.getDisplay(GameMidlet.instance);
        // Putting a Form on the display hides the canvas and brings up the pause menu; pauseApp is
        // then called as the host would.
        display.setCurrent(new Form("Incoming call"));
        Phone.awaitState(11);
        MIDletBridge.getMIDletAccess().pauseApp();
        int x = hero.posX;
        Phone.frames(4);
        assertEquals("play is still", x, hero.posX);

        // Showing the canvas again leaves the pause menu up, so resume is needed before play
        // moves.
        display.setCurrent(GameMidlet.screen);
        Phone.resume();
        Phone.press(Phone.RIGHT);
        Phone.frames(4);
        assertTrue("play goes on", hero.posX > x);
    }
}
