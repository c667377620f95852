import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Drives the running game as its host does: key codes through its event queue, the game thread's own frames. */
public final class Phone {

    /**
     * The key codes this host sends; FRAME is one game frame in ms, so frames(4) sleeps 580 ms.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int FRAME = 145;

    /** A condition polled between frames. */
    public interface Check {
        boolean holds();
    }

    public static void key(int code) throws InterruptedException {
        press(code);
        release(code);
    }

    public static void press(int code) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        // Waiting here lets the next check see the key's effect.
        settle(display.getDisplay());
    }

    public static void release(int code) throws InterruptedException {
        // A key that ended the MIDlet, as Exit does, is not released.
        if (GameMidlet.instance == null) {
            return;
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyReleased(code);
        settle(display.getDisplay());
    }

    /** Waits until the host has handed on the events queued so far (or the MIDlet has ended). */
    private static void settle(Display display) throws InterruptedException {
        // callSerially runs after the events already queued, so its mark shows they were handed
        // on; Vector's synchronized methods carry the mark across threads.
        final Vector done = new Vector();
        display.callSerially(new Runnable() {
            public void run() {
                done.addElement(this);
            }
        });
        await("the host's events", 5000, new Check() {
            public boolean holds() {
                return !done.isEmpty() || GameMidlet.instance == null;
            }
        });
    }

    public static void frames(int n) throws InterruptedException {
        // Wall-clock only, not tied to the game thread's frames.
        Thread.sleep(n * FRAME);
    }

    public static void await(String what, long millis, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void awaitState(final int state) throws InterruptedException {
        await("screen state " + state, 15000, new Check() {
            public boolean holds() {
                return MainScreen.state == state;
            }
        });
        if (state == 3) {
            frames(1); // the menu reads the save just after it shows
        }
    }

    /** Waits for the main menu, goes down to the item and chooses it. */
    public static void choose(int menuItem) throws InterruptedException {
        awaitState(3);
        // At most five downs cover the five items; an item that cannot be reached fails the
        // assertion.
        for (int i = 0; i < 5 && MainScreen.counter != menuItem; i++) {
            key(DOWN);
        }
        assertEquals(menuItem, MainScreen.counter);
        key(FIRE);
    }

    /** Chooses New game (0) or Continue (1) and waits until the hero has landed. */
    public static Player play(int menuItem) throws InterruptedException {
        choose(menuItem);
        awaitState(9);
        awaitHero(0, 10000);
        return GameWorld.game;
    }

    /** Waits for the hero's state: 0 standing, 4 jumping, 14 hit down. */
    public static void awaitHero(final int state, long millis) throws InterruptedException {
        await("the hero's state " + state, millis, new Check() {
            public boolean holds() {
                return GameWorld.game.state == state;
            }
        });
    }

    /** Opens the pause menu, where play is still. */
    public static void pause() throws InterruptedException {
        key(SOFT_LEFT);
        awaitState(11);
    }

    /** Returns to the game from the pause menu. */
    public static void resume() throws InterruptedException {
        // Item 0 of the pause menu returns to play.
        while (MainScreen.counter != 0) {
            key(UP);
        }
        key(FIRE);
        awaitState(9);
    }

    /** Drops the hero at (x, y) with the camera on it, from the pause menu. */
    public static void warp(int x, int y) throws InterruptedException {
        pause();
        Player hero = GameWorld.game;
        hero.posX = (short) x;
        hero.posY = (short) y;
        // The same bounds as moveCamera: 0 up to the map's width in px less 128, which is 1856 for
        // 124 tiles.
        TileMap.cameraX = Math.max(0, Math.min(x - TileMap.cameraOffsetX, GameWorld.mapView.mapSize[0] * 16 - 128));
        TileMap.cameraY = Math.max(0, Math.min(y - TileMap.cameraOffsetY, GameWorld.mapView.mapSize[1] * 16 - 128));
        hero.setAction(18, 0);
        resume();
    }

    /** Saves a game through MainScreen.saveGame; the menu reads it at the end of the splash. */
    public static void saveRecord(int lives, int health, int rank) {
        // The menu reads the save as the splash ends, so a record written later is not seen at
        // start.
        assertEquals("the splash is still on", 0, MainScreen.state);
        MainScreen.saveBuffer[5] = (byte) lives;
        MainScreen.saveBuffer[6] = (byte) health;
        MainScreen.saveBuffer[7] = (byte) rank;
        MainScreen.saveGame();
    }

    public static byte[] savedRecord() throws Exception {
        // With false, a store that does not exist yet throws RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
