/*
 * Checks level changes in the running game through Phone. The cases are walking off level 1's
 * right edge, loading the next level's atlases, a boss that blocks the right edge until it dies,
 * the last boss returning to the menu, and losing the last life. Each test waits on the game's
 * statics rather than on time. Saved bytes are read back through Phone.savedRecord: lives at index
 * 5, health at 6, rank at 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class LevelTest {

    /**
     * Waits up to 20 s for play (state 9) at the given zero-based rank with the hero standing; the
     * message counts from one, so rank 1 reads "level 2".
     */
    private static void awaitRank(final int rank) throws InterruptedException {
        Phone.await("level " + (rank + 1), 20000, new Phone.Check() {
            public boolean holds() {
                return MainScreen.state == 9 && MainScreen.engine.rank == rank && GameWorld.game.state == 0;
            }
        });
    }

    /** Wears the level's boss down to its last shot, turns the hero to it and waits for the end of its death. */
    private static void killBoss(int bossType) throws InterruptedException {
        // The boss is the engine's last sprite; the type assertion fails plainly if a level puts
        // something else there.
        Enemy[] enemies = MainScreen.engine.sprites;
        final Enemy boss = enemies[enemies.length - 1];
        assertEquals(bossType, boss.type);
        // Health is changed between pause and resume so the game thread does not act on the boss
        // mid-change.
        Phone.pause();
        boss.health = 12;
        Phone.resume();
        Phone.key(Phone.LEFT);
        Phone.await("the boss's death", 30000, new Phone.Check() {
            public boolean holds() {
                return Enemy.bossDefeated;
            }
        });
        // Ties the flag to this boss's own health reaching zero or below.
        assertTrue(boss.health <= 0);
    }

    @Test
    public void rightEdgeLoadsTheNextLevelKeepingLivesAndHealthAndTheSaveContinuesThere() throws Exception {
        Player hero = Phone.play(0);
        // Drops one enemy shot into GameWorld.hazards 12 pixels above the hero's feet, with the
        // arguments PlayTest uses for a hit, so health goes from 3 to 2.
        GameWorld.addEntity(hero.posX, hero.posY - 12, 15, false, 0, 0, 3, 3, 0, 4, 0, GameWorld.hazards, 1);
        Phone.await("a hit", 5000, new Phone.Check() {
            public boolean holds() {
                return GameWorld.game.health == 2;
            }
        });
        // 124 * 16 is the level's width in pixels (the camera test clamps to 124 * 16 - 128), so
        // the hero starts 40 pixels short of the edge.
        Phone.warp(124 * 16 - 40, hero.posY - 8);
        Phone.press(Phone.RIGHT);
        Phone.awaitState(7);
        Phone.release(Phone.RIGHT);
        awaitRank(1);
        // Lives keep the starting 5 and health keeps the 2 left by the hit, so the level change
        // carries both over.
        assertEquals(5, GameWorld.game.lives);
        assertEquals(2, GameWorld.game.health);

        // DOWN then FIRE in the pause menu saves and leaves for the main menu, as in PauseTest;
        // the record then holds rank 1 with health 2.
        Phone.pause();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 5, 2, 1, 0}, Phone.savedRecord());
        Phone.play(1);
        assertEquals(1, MainScreen.engine.rank);
        assertEquals(2, GameWorld.game.health);
    }

    @Test
    public void aLevelsAtlasesLoadBesideThoseOfTheLevelBeforeStillLoaded() throws Exception {
        Phone.play(0);
        Phone.pause();
        Sprites.loadImages((byte) 1);
        // Every atlas in lazyIds must be loaded while level 1's images are still held.
        for (int i = 0; i < Sprites.lazyIds.length; i++) {
            assertNotNull("atlas " + Sprites.lazyIds[i], Sprites.tileImages[Sprites.lazyIds[i]]);
        }
    }

    @Test
    public void theBossGatesTheRightEdge() throws Exception {
        // Written while the splash is on, so the menu offers Continue into rank 1.
        Phone.saveRecord(5, 3, 1);
        final Player hero = Phone.play(1);
        Phone.warp(1944, 7 * 16 - 20); // the boss's ledge
        Phone.press(Phone.RIGHT);
        Phone.await("the right edge", 5000, new Phone.Check() {
            public boolean holds() {
                return hero.posX == 124 * 16 - 10;
            }
        });
        // Four more frames, about 580 ms at Phone.FRAME 145, of pushing right; state 9 still
        // holding shows the edge does not change the level.
        Phone.frames(4);
        Phone.release(Phone.RIGHT);
        assertEquals(9, MainScreen.state);
        killBoss(17);
        Phone.press(Phone.RIGHT);
        awaitRank(2);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void theLastBossLeadsToTheVictoryLineThenTheMenu() throws Exception {
        // Rank 3 saved: after boss type 21 dies, walking right reaches state 16 and then the menu.
        Phone.saveRecord(5, 3, 3);
        Phone.play(1);
        Phone.warp(1960, 8 * 16);
        killBoss(21);
        Phone.press(Phone.RIGHT);
        Phone.awaitState(16);
        Phone.release(Phone.RIGHT);
        Phone.awaitState(3);
        // Back on counter 1, Continue, with the saved rank reset to 0.
        assertEquals(1, MainScreen.counter);
        assertEquals(0, MainScreen.engine.rank);
        assertEquals(0, MainScreen.saveBuffer[7]);
    }

    @Test
    public void theLastLifeLostFadesToTheMenuAndIsSaved() throws Exception {
        Phone.saveRecord(1, 3, 0);
        final Player hero = Phone.play(1);
        MainScreen.saveBuffer[8] = 7; // a mark, in the byte that the game leaves alone, of what it saves now
        Phone.warp(65 * 16, hero.posY - 40); // over the pit of level 1
        // Lives reach 0 by state 10, before the game goes to the menu.
        Phone.awaitState(10);
        assertEquals(0, hero.lives);
        Phone.awaitState(3);
        assertEquals(1, MainScreen.counter);
        // Index 8 still holds the 7 written into saveBuffer, so the save writes the buffer's
        // bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 1, 3, 0, 7}, Phone.savedRecord());
    }
}
