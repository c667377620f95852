/*
 * Checks the save through the menu. New game over a save asks first (state 19), and Continue takes
 * the saved rank, lives and health. saveGame keeps a single record in the store named "game". Each
 * save is written before the splash ends, as Phone.saveRecord requires.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class SaveTest {

    @Test
    public void newGameOverASaveAsksBeforeStartingAfresh() throws Exception {
        Phone.saveRecord(2, 1, 2);
        Phone.choose(0);
        assertEquals(19, MainScreen.state);
        // SOFT_RIGHT declines and returns to the menu; SOFT_LEFT accepts and starts rank 0 with 5
        // lives and 3 health.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, MainScreen.state);
        Phone.choose(0);
        assertEquals(19, MainScreen.state);
        Phone.key(Phone.SOFT_LEFT);
        Phone.awaitState(9);
        assertEquals(0, MainScreen.engine.rank);
        assertEquals(5, GameWorld.game.lives);
        assertEquals(3, GameWorld.game.health);
    }

    @Test
    public void continueStartsTheSavedLevelWithItsLivesAndHealth() throws Exception {
        Phone.saveRecord(2, 1, 2);
        Player hero = Phone.play(1);
        assertEquals(2, MainScreen.engine.rank);
        assertEquals(2, hero.lives);
        assertEquals(1, hero.health);
        // At rank 2 the last sprite sits in tile column 47.
        assertEquals(47, MainScreen.engine.sprites[MainScreen.engine.sprites.length - 1].posX / 16);
    }

    @Test
    public void savingTwiceKeepsOneRecordThatReadsBack() throws Exception {
        Phone.awaitState(3);
        assertArrayEquals("the defaults without a save", new byte[] {1, 0, 0, 0, 0, 5, 3, 0, 0}, MainScreen.saveBuffer);
        // Saving twice, the second time with rank 3, leaves one record that equals the buffer.
        MainScreen.saveGame();
        MainScreen.saveBuffer[7] = 3;
        MainScreen.saveGame();
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("game", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertArrayEquals(MainScreen.saveBuffer, Phone.savedRecord());
    }
}
