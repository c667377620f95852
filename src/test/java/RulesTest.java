/*
 * Checks TileMap's rules on level 1 while the game is paused, so the game thread leaves the map
 * and camera alone. It covers which points hold the hero up, which can be jumped through, and how
 * moveCamera clamps to the map or holds still. isWalkable false means the point can be stood on,
 * and isAirPassable true means a rising hero passes through it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class RulesTest {

    @Test
    public void groundIsStoodOnPlatformsAreJumpedThroughWallsBlockSideways() throws Exception {
        Phone.play(0);
        Phone.pause();
        TileMap map = GameWorld.mapView;
        assertFalse("ground", map.isWalkable(5 * 16, 12 * 16 + 4));
        assertFalse(map.isAirPassable(5 * 16, 12 * 16 + 4));
        // A platform can be stood on, yet it is passable from below, so jumps go through it.
        assertFalse("platform", map.isWalkable(20 * 16, 9 * 16 + 4));
        assertTrue(map.isAirPassable(20 * 16, 9 * 16 + 4));
        assertTrue("air", map.isWalkable(5 * 16, 5 * 16));
        assertTrue(map.isAirPassable(5 * 16, 5 * 16));
        // Cell 5 * 15 + 5 set to 3 makes the point at tile (5, 5) a wall, which blocks sideways
        // while staying walkable; setting it back to -1 restores air for later checks.
        int cell = 5 * 15 + 5;
        TileMap.collisions[cell] = 3;
        assertTrue("wall", map.isWalkable(5 * 16, 5 * 16));
        assertFalse(map.isAirPassable(5 * 16, 5 * 16));
        TileMap.collisions[cell] = -1;
    }

    @Test
    public void theCameraKeepsToTheLevelAndStaysWhenFixedOrTheHeroIsHit() throws Exception {
        Phone.play(0);
        Phone.pause();
        TileMap map = GameWorld.mapView;
        // moveCamera clamps to 0 and to the map less the 128-pixel view: 124 * 16 - 128 = 1856
        // across, 15 * 16 - 128 = 112 down.
        map.moveCamera(-500, -500, false, false, (short) 0, (short) (124 * 16), (byte) 0);
        assertEquals(0, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        map.moveCamera(5000, 5000, false, false, (short) 0, (short) (124 * 16), (byte) 0);
        assertEquals(124 * 16 - 128, TileMap.cameraX);
        assertEquals(15 * 16 - 128, TileMap.cameraY);
        // A lock of 800 keeps cameraX at 800 when 700 is asked, while y takes 100 less
        // cameraOffsetY.
        map.moveCamera(700, 100, false, false, (short) 800, (short) (124 * 16), (byte) 0);
        assertEquals("the boss's lock", 800, TileMap.cameraX);
        assertEquals(100 - TileMap.cameraOffsetY, TileMap.cameraY);
        // With both fixed flags set, or with hero state 14, the camera stays at (800, 16).
        map.moveCamera(300, 200, true, true, (short) 0, (short) (124 * 16), (byte) 0);
        assertEquals(800, TileMap.cameraX);
        assertEquals(16, TileMap.cameraY);
        map.moveCamera(300, 200, false, false, (short) 0, (short) (124 * 16), (byte) 14);
        assertEquals(800, TileMap.cameraX);
        assertEquals(16, TileMap.cameraY);
    }
}
