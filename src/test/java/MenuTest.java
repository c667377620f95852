/*
 * Checks the splash and the main menu by key presses. The splash loads the tables, DOWN and UP
 * move the counter, and Help, About and Exit behave as they should. The counter wraps over items 0
 * to 4 and skips item 1, Continue, unless a save exists. That save must be written by
 * Phone.saveRecord before the splash ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MenuTest {

    @Test
    public void splashLoadsTheTablesThenShowsTheMenu() throws Exception {
        // During the splash (state 0) only the first cached image is loaded and GameTables.grid is
        // still null; by the menu, 16 hit boxes, 16 animations and a second image are in place.
        assertEquals(0, MainScreen.state);
        assertNotNull(Sprites.imageCache[0]);
        assertNull(GameTables.grid);
        Phone.awaitState(3);
        assertEquals(16, GameTables.hitBoxes.length);
        assertEquals(16, GameTables.animations.length);
        assertNotNull(Sprites.imageCache[1]);
        assertEquals(0, MainScreen.counter);
    }

    @Test
    public void menuCyclesAndSkipsContinueWithoutASave() throws Exception {
        Phone.awaitState(3);
        // With no save, DOWN from New game skips Continue and lands on 2.
        Phone.key(Phone.DOWN);
        assertEquals(2, MainScreen.counter);
        // 56 is MIDP's '8' key code and moves down like DOWN: 2, 3, 4, then DOWN wraps to 0.
        Phone.key(56);
        Phone.key(56);
        assertEquals(4, MainScreen.counter);
        Phone.key(Phone.DOWN);
        assertEquals(0, MainScreen.counter);
        Phone.key(Phone.UP);
        assertEquals(4, MainScreen.counter);
        // 50, the '2' key, moves up: 4, 3, 2, then 0, skipping 1.
        Phone.key(50);
        Phone.key(50);
        Phone.key(50);
        assertEquals(0, MainScreen.counter);
    }

    @Test
    public void menuStopsOnContinueWithASave() throws Exception {
        Phone.saveRecord(5, 3, 0);
        Phone.awaitState(3);
        Phone.key(Phone.DOWN);
        assertEquals(1, MainScreen.counter);
        Phone.key(Phone.UP);
        assertEquals(0, MainScreen.counter);
    }

    @Test
    public void helpTurnsItsTwoPagesAndGoesBack() throws Exception {
        Phone.choose(2);
        assertEquals(5, MainScreen.state);
        Phone.frames(3); // the page count is set as the help is drawn
        Phone.key(Phone.RIGHT);
        assertEquals(1, MainScreen.counter);
        // The '6' and '4' keys (54, 52) turn the page forward and back like RIGHT and LEFT.
        Phone.key(54);
        assertEquals(0, MainScreen.counter);
        Phone.key(52);
        assertEquals(1, MainScreen.counter);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, MainScreen.state);
        // back on New game, as there is no save to continue
        assertEquals(0, MainScreen.counter);
    }

    @Test
    public void aboutGoesBack() throws Exception {
        Phone.choose(3);
        assertEquals(6, MainScreen.state);
        // FIRE leaves About open; SOFT_RIGHT goes back.
        Phone.key(Phone.FIRE);
        assertEquals(6, MainScreen.state);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, MainScreen.state);
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        // Phone.release returns early once GameMidlet.instance is null, so the FIRE that ends the
        // midlet does not wait on a host that has gone.
        Phone.choose(4);
        assertNull(GameMidlet.instance);
        assertEquals(-1, MainScreen.state);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, Phone.savedRecord());
    }
}
