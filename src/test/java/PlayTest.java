/*
 * Checks play on level 1 through Phone. It covers walking, jumping, crouching and the hero's own
 * fire, shots wounding an enemy, and the costs of shots, traps, contact and falls. It also checks
 * that shooters aim at the hero. GameWorld.playerShots and GameWorld.hazards hold int arrays that
 * the game thread adds and removes, so each scan here locks the Vector first. Enemies are taken by
 * index from MainScreen.engine.sprites, with their type asserted before use.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PlayTest {

    private static final int GROUND = 12 * 16 + 4; // the hero's feet on level 1's ground row

    /**
     * Returns the newest shot of the hero, or null when none is in flight; the lock stops the game
     * thread from changing the Vector between isEmpty and lastElement.
     */
    private static int[] lastShot() {
        synchronized (GameWorld.playerShots) {
            return GameWorld.playerShots.isEmpty() ? null : (int[]) GameWorld.playerShots.lastElement();
        }
    }

    @Test
    public void heroWalksJumpsLandsCrouchesAndFires() throws Exception {
        final Player hero = Phone.play(0);
        assertEquals(0, MainScreen.engine.rank);
        assertEquals(GROUND, hero.posY);
        assertEquals(5, GameWorld.savedLives);
        assertEquals(3, GameWorld.savedHealth);
        int[] shot = lastShot();
        assertNotNull("fires by itself", shot);
        // A shot fired by itself gives 17 as the product of its entries 3 and 4; the upward shot
        // later shows -17 in entry 5.
        assertEquals(17, shot[4] * shot[3]);

        Phone.press(Phone.RIGHT);
        Phone.await("a walk", 8000, new Phone.Check() {
            public boolean holds() {
                return hero.posX > 80;
            }
        });
        // Hero state 1 while RIGHT is held; after release it is 0 at once, since release waits for
        // the host to pass the event on.
        assertEquals(1, hero.state);
        Phone.release(Phone.RIGHT);
        assertEquals(0, hero.state);
        Phone.frames(1);
        // One frame later the camera sits cameraOffsetX to the hero's left.
        assertEquals("the camera follows", hero.posX - TileMap.cameraOffsetX, TileMap.cameraX);

        Phone.key(Phone.FIRE);
        Phone.await("a jump", 5000, new Phone.Check() {
            public boolean holds() {
                // State 4 alone is not enough; the feet must also rise more than 30 pixels above
                // GROUND.
                return hero.state == 4 && hero.posY < GROUND - 30;
            }
        });
        Phone.awaitHero(0, 5000);
        assertEquals(GROUND, hero.posY);

        // The '8' key (56) puts the hero in state 24 while held.
        Phone.press(56);
        assertEquals(24, hero.state);
        Phone.release(56);
        Phone.awaitHero(0, 5000);
        Phone.press(Phone.UP);
        Phone.await("a shot upwards", 5000, new Phone.Check() {
            public boolean holds() {
                return lastShot()[5] == -17;
            }
        });
        Phone.release(Phone.UP);
    }

    @Test
    public void shotsWoundAnEnemyByTheirPowerUntilItDies() throws Exception {
        Phone.play(0);
        // sprites[1] is a type 9 enemy with 70 health; from x 330 the hero's own fire reaches it.
        final Enemy walker = MainScreen.engine.sprites[1];
        assertEquals(9, walker.type);
        assertEquals(70, walker.health);
        Phone.warp(330, GROUND - 8);
        Phone.await("a hit", 10000, new Phone.Check() {
            public boolean holds() {
                return walker.health < 70;
            }
        });
        // The first hit takes 70 to 58, 12 off.
        assertEquals(58, walker.health);
        Phone.await("its death", 20000, new Phone.Check() {
            public boolean holds() {
                return walker.state == 15;
            }
        });
        assertTrue(walker.health <= 0);
        // Health is read again after eight frames, so shots still landing must leave a dead enemy
        // alone.
        int health = walker.health;
        Phone.frames(8);
        assertEquals("the dead are not hit", health, walker.health);
    }

    private static void awaitHealth(final Player hero, final int health) throws InterruptedException {
        Phone.await("health " + health, 5000, new Phone.Check() {
            public boolean holds() {
                return hero.health == health;
            }
        });
    }

    private static void awaitBlinkEnd(final Player hero) throws InterruptedException {
        Phone.await("the blink to end", 8000, new Phone.Check() {
            public boolean holds() {
                return !hero.stunned;
            }
        });
    }

    @Test
    public void shotsGroundFireAndContactCostHealthOnceABlinkThenALife() throws Exception {
        final Player hero = Phone.play(0);
        // an enemy's shot standing on the hero
        GameWorld.addEntity(hero.posX, hero.posY - 12, 15, false, 0, 0, 3, 3, 0, 4, 0, GameWorld.hazards, 1);
        // The first shot takes health from 3 to 2 and starts the blink, shown by stunned.
        awaitHealth(hero, 2);
        assertTrue(hero.stunned);
        // A second shot during the blink is used up, leaving hazards empty, yet health stays 2.
        GameWorld.addEntity(hero.posX, hero.posY - 12, 15, false, 0, 0, 3, 3, 0, 4, 0, GameWorld.hazards, 1);
        Phone.await("the shot to go", 5000, new Phone.Check() {
            public boolean holds() {
                return GameWorld.hazards.isEmpty();
            }
        });
        assertEquals("the blink guards", 2, hero.health);
        awaitBlinkEnd(hero);

        // A trap at the hero's feet costs the next point, 2 to 1.
        GameWorld.addTrap(hero.posX, hero.posY, (byte) 0, (byte) 3, (byte) 8, (byte) 0, (byte) 0);
        awaitHealth(hero, 1);
        awaitBlinkEnd(hero);

        Enemy walker = MainScreen.engine.sprites[1];
        // Touching the walker at health 1 costs a life, 5 to 4, and puts the hero in state 14, hit
        // down.
        Phone.warp(walker.posX, walker.posY - 8);
        Phone.await("the life lost", 3000, new Phone.Check() {
            public boolean holds() {
                return hero.lives == 4;
            }
        });
        assertEquals(14, hero.state);
        Phone.awaitHero(0, 8000);
        // The hero gets up with health refilled to 3 and blinking again.
        assertEquals(3, hero.health);
        assertTrue(hero.stunned);
    }

    @Test
    public void fallingBelowTheFloorCostsALifeAndTheHeroComesBackOnNearbyGround() throws Exception {
        final Player hero = Phone.play(0);
        Phone.warp(65 * 16, GROUND - 40); // over the pit of level 1
        // After the fall the hero is in state 14 with 4 lives and its feet at 15 * 16, the map's
        // bottom, which the camera test also clamps against.
        Phone.awaitHero(14, 5000);
        assertEquals(4, hero.lives);
        assertEquals(15 * 16, hero.posY);
        Phone.awaitHero(0, 8000);
        assertEquals(GROUND, hero.posY);
        // It lands back on GROUND within 48 pixels of where it fell.
        assertTrue(Math.abs(hero.posX - 65 * 16) < 48);
        assertTrue(hero.stunned);
    }

    /**
     * Polls hazards until a shot whose entry 2 equals the group exists and returns the last such
     * match; the one-element array carries it out of the anonymous Check.
     */
    private static int[] awaitShot(final int group) throws InterruptedException {
        final int[][] shot = new int[1][];
        Phone.await("a shot of group " + group, 8000, new Phone.Check() {
            public boolean holds() {
                synchronized (GameWorld.hazards) {
                    for (int i = 0; i < GameWorld.hazards.size(); i++) {
                        if (((int[]) GameWorld.hazards.elementAt(i))[2] == group) {
                            shot[0] = (int[]) GameWorld.hazards.elementAt(i);
                        }
                    }
                }
                return shot[0] != null;
            }
        });
        return shot[0];
    }

    @Test
    public void shootersAimAtTheHero() throws Exception {
        Phone.play(0);
        // sprites[18] is a type 15 shooter; 50 pixels to its left the hero draws a group 12 shot
        // with entry 4 negative and entry 5 positive.
        Enemy shooter = MainScreen.engine.sprites[18];
        assertEquals(15, shooter.type);
        Phone.warp(shooter.posX - 50, GROUND - 8);
        int[] shot = awaitShot(12);
        assertTrue("down and to the left", shot[4] < 0 && shot[5] > 0);
        Phone.warp(shooter.posX + 50, GROUND - 8);
        // Clearing hazards after the warp makes awaitShot wait for a shot fired at the new place
        // rather than return the earlier one.
        synchronized (GameWorld.hazards) {
            GameWorld.hazards.removeAllElements();
        }
        shot = awaitShot(12);
        assertTrue("down and to the right", shot[4] > 0 && shot[5] > 0);
    }
}
