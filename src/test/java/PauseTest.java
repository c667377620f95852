import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PauseTest {

    @Test
    public void pauseMenuReturnsOpensHelpAndSavesToTheMainMenu() throws Exception {
        Player hero = Phone.play(0);
        Phone.press(Phone.RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(11, MainScreen.state);
        int x = hero.posX;
        Phone.frames(4);
        assertEquals("play is still", x, hero.posX);
        Phone.release(Phone.RIGHT);

        assertEquals(1, MainScreen.counter);
        Phone.key(Phone.FIRE);
        assertEquals(5, MainScreen.state);
        Phone.frames(3);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("help goes back to the pause menu", 11, MainScreen.state);

        assertEquals(0, MainScreen.counter);
        Phone.key(53);
        assertEquals(9, MainScreen.state);
        Phone.frames(2);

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
}
