/*
 * Runs the per-frame game world: it holds the shared tile map and player, the level's enemies and
 * four static vectors of int-array records for player shots, hazards, traps and decorations.
 * update moves the player and then the camera, resolves shot and hazard collisions, lets enemies
 * act, moves the records, tests the level exit and copies health and lives into statics. render
 * paints the map, the player, traps (which can also hurt the player) and the visible enemies, then
 * animates hazards and shots. saveState and restoreState move progress through
 * MainScreen.saveBuffer, and reset clears per-level data between levels.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

	
	/**
	 * Static and shared by every GameWorld; the constructor creates it only once, at 128 by 128,
	 * so later worlds reuse the same map.
	 */
	public static TileMap mapView;

	
	/**
	 * Static player created by the first world constructed and reused afterwards; collision,
	 * camera and save code all read it directly.
	 */
	public static Player game;
	/**
	 * Level index taken from saveBuffer[7] in restoreState; it selects the map size, the enemy
	 * table and the exit rule.
	 */
	public byte rank;
	
	/**
	 * One Enemy per row of the level's object table; null after reset or when the table has no
	 * entry for the rank.
	 */
	public Enemy[] sprites;
	
	public short[][] levelData;
	public static Random random = new Random();

	
	/**
	 * When set, moveCamera leaves that axis alone; cameraMinX and cameraMaxX are passed to it as
	 * the horizontal clamp bounds.
	 */
	public boolean cameraFixedX;
	public boolean cameraFixedY;
	public short cameraMinX;
	public short cameraMaxX;
	
	public MainScreen main;
	public static byte savedHealth;
	public static byte savedLives;

	
	public GameWorld(MainScreen main) {
		if (mapView == null) {
			mapView = new TileMap(128, 128);
		}
		if (game == null) {
			game = new Player(this, -1);
		}
		this.main = main;
	}

	
	public static void releaseKey(int key) {
		game.handleKeyRelease(key);
	}

	
	public static void pressKey(int key) {
		game.handleKey(key);
	}

	
	/**
	 * The camera follows the player's new position before collisions run, and collisions test
	 * shots and hazards at last frame's positions because moveEntities runs after them.
	 */
	public final void update() {
		game.update();
		mapView.moveCamera(game.posX, game.posY, cameraFixedX, cameraFixedY, cameraMinX, cameraMaxX, game.state);
		checkCollisions();
		tickSprites();
		moveEntities(hazards);
		moveEntities(playerShots);
		
		checkLevelExit();
		savedHealth = (byte)game.health;
		savedLives = game.lives;
		
	}

	
	/**
	 * The exit is reached within 10 pixels of the map's right edge; a 100-tile-wide map gives
	 * 100*16-10 = 1590. Ranks 1 to 3 also need the boss defeated, rank 3 sets screen state 16
	 * instead of 14, and any other rank never exits here.
	 */
	private final void checkLevelExit() {
		switch (rank) {
			case 0:
				if (game.posX >= GameTables.mapSizes[2*rank]*16 - 10) {
					MainScreen.state = 14;
					Player.bonusEnabled = true;
				}
				break;
			case 1:
			case 2:
				if (game.posX >= GameTables.mapSizes[2*rank]*16 - 10 && Enemy.bossDefeated) {
					MainScreen.state = 14;
					Player.bonusEnabled = true;
				}
				break;
			case 3:
				if (game.posX >= GameTables.mapSizes[2*rank]*16 - 10 && Enemy.bossDefeated) {
					MainScreen.state = 16;
					Player.bonusEnabled = true;
				}
				break;
			default:
				break;
		}
	}

	
	/**
	 * Traps are drawn and tested against the player before enemies, and hazard and shot frames
	 * advance here, so they step once per render rather than once per update.
	 */
	public final void render(Graphics graphics1, boolean translate) {
		if (translate) {
			graphics1.translate(-TileMap.cameraX, -TileMap.cameraY);
		}
		mapView.paint(graphics1, this);
		game.draw();
		drawEffects();
		updateSprites();
		animateEffects();
	}

	/**
	 * Walks backwards so removing shot i leaves the unvisited indices intact. Only shots whose
	 * anchor lies in the 128-pixel camera square are tested, and each shot hits at most one enemy
	 * before it is removed.
	 */
	private void collideShotsWithEnemies() {
		for (int i = playerShots.size() - 1; i >= 0; i--) {
				int[] data = (int[])playerShots.elementAt(i);
				if (data[0] >= TileMap.cameraX && data[0] <= TileMap.cameraX + 128) {
				if (data[1] >= TileMap.cameraY && data[1] <= TileMap.cameraY + 128) {
				    short[] frame1 = Sprites.getFrame(data[2], data[8], data[10]);
					// Type 3 shots shift their hit box: facing backwards it is centred half a
					// width right of x, otherwise it is also moved left by the frame's value at
					// index 4; other types test from x.
					int collideX = (data[9]==3) ? ((data[3]==-1) ? data[0] + data[6]/2 : data[0] - frame1[4] + data[6]/2) : data[0];
					int collideY = data[1] - data[7]/2 + frame1[1];
					for (int j = sprites.length - 1; j >= 0; j--) {
					    // Enemies in any of these six states cannot be hit.
					    if (!(sprites[j].state == 15) && 
					    		!(sprites[j].state == 14) && 
					    		!(sprites[j].state == 26) &&
					    		!(sprites[j].state == 28) && 
					    		!(sprites[j].state == 66) && 
					    		!(sprites[j].state == 70) &&
					    		Sprites.overlaps(sprites[j].posX + sprites[j].hitOffsets[2] + sprites[j].hitWidth/2, sprites[j].posY + sprites[j].spanY - sprites[j].hitHeight/2, sprites[j].hitWidth, sprites[j].hitHeight, collideX, collideY, data[6], data[7])) {
					    	// Hit effect: tile 13, effect type 0, at the shot's position; the
					    	// shot's power (index 11) is then subtracted from the enemy.
					    	addTrap(data[0], data[1], (byte)0, (byte)0, (byte)13, (byte)0, (byte)0);
					    	sprites[j].health -= data[11];
					    	// A dead enemy gets action 14 with a second argument chosen by its
					    	// type; type 21 also spawns three tile-8 effects above itself.
					    	if(sprites[j].health <= 0) {
					    		if(sprites[j].type == 17) {
					    			sprites[j].setAction(14, 3);
						    	} else if(sprites[j].type == 12) {
						    		sprites[j].setAction(14, 1);
						    	} else if(sprites[j].type == 5) {
						    		sprites[j].setAction(14, 3);
						    	} else if(sprites[j].type == 9) {
						    		sprites[j].setAction(14, 7);
						    	} else if(sprites[j].type == 21) {
							    	sprites[j].setAction(14, 0);
							    	addTrap(sprites[j].posX+10, sprites[j].posY-20, (byte)0, (byte)2, (byte)8, (byte)0, (byte)0);
					    			addTrap(sprites[j].posX-10, sprites[j].posY-25, (byte)0, (byte)2, (byte)8, (byte)0, (byte)0);
			    					addTrap(sprites[j].posX, sprites[j].posY-35, (byte)0, (byte)2, (byte)8, (byte)0, (byte)0);
					    		} else {
					    			sprites[j].setAction(14, 3);
					    		}
					    		if(sprites[j].type == 15 || sprites[j].type == 16) {
					    			sprites[j].sparkPending = true;
					    		}
					    	}
					    	sprites[j].inRange = true;
							playerShots.removeElementAt(i);
							break;
					    }
					}
				}
				
			}
		}
	}

	/**
	 * A hazard overlapping the player is always removed, but deals damage only if the player is
	 * neither stunned nor knocked down. Type 6 hazards are centred vertically on y, and the
	 * player's box is shrunk by 1 and 5 pixels.
	 */
	private void collideHazardsWithPlayer() {
		for (int i = hazards.size() - 1; i >= 0; i--) {
				int[] data = (int[])hazards.elementAt(i);
				if (data[0] >= TileMap.cameraX && data[0] <= TileMap.cameraX + 128) {
				if (data[1] >= TileMap.cameraY && data[1] <= TileMap.cameraY + 128) {
					if(Sprites.overlaps(game.posX + game.hitOffsets[2] + game.hitWidth/2, game.posY - game.hitHeight/2, game.hitWidth-1, game.hitHeight -5, data[0], 
						data[1] - ((data[9] == 6)? data[7]/2 : 0), data[6], data[7])) {
						if (!game.stunned && !(game.state == Player.KNOCKED_DOWN_) && !(game.state == Player.KNOCKED_DOWN_IN_AIR_)) {
							game.health--;
					         // With health left the player is stunned for 20 ticks; at zero a life
					         // is lost and the knockdown is the ground or the in-air version
					         // depending on the current state.
					         if(game.health > 0) {
					            game.stunned = true;
					            game.stunTimer = 20;
					         } else if (game.health <= 0) {
		    					 game.lives--;
								 if (game.state != Player.FALLING_ && game.state != Player.JUMPING_ && game.state != Player.DROPPING_) {
		    						 game.setAction(Player.KNOCKED_DOWN_, 10);
		    					 } else {
									 game.setAction(Player.KNOCKED_DOWN_IN_AIR_, 6);
								 }
								 
								 
					         }
						}
						hazards.removeElementAt(i);
					}
				}
				
			}
		}
	}

	
	private void checkCollisions() {
		collideShotsWithEnemies();
		collideHazardsWithPlayer();
	}

	
	/**
	 * Drops all per-level records and enemies before System.gc so their memory can be reclaimed.
	 */
	public final void reset() {
		MainScreen.noSaveData = false;
		playerShots.removeAllElements();
		hazards.removeAllElements();
		traps.removeAllElements();
		decorations.removeAllElements();
		sprites = null;
		levelData = null;
		this.cameraMinX = (short)0;
		// Right limit uses the map still loaded; with a 100-tile map and a 128 view it is
		// 1600-128-8 = 1464.
		this.cameraMaxX = (short)(this.mapView.mapSize[0]*16 - TileMap.viewWidth -8);
		this.cameraFixedY = false;
		this.cameraFixedX = false;
		TileMap.cameraOffsetX = 44;
		TileMap.cameraOffsetY = 84;
		Player.bonusEnabled = true;
		Player.clearKeys();
		System.gc();
		Player.walkingAim = 0;
		Player.standingAim = 0;
		Player.jumpingAim = 0;
	}

	
	/**
	 * Rank comes from the buffer, so a new game first rewrites it with defaults, which puts 0 at
	 * index 7. Rank must be set before loadLevel, spawn and loadSprites, since each is indexed by
	 * it.
	 */
	public final void restoreState() {
		System.out.println("gameRank = " + rank);
		if(MainScreen.newGame) {
		   this.saveState(true);	
		}
		rank = MainScreen.saveBuffer[7];
		mapView.loadLevel(rank);
		game.spawn(rank);
		TileMap.repaintFrame();
		loadSprites(game);
		// Slots, lives and health come from the same buffer indices that saveState writes.
		for (int i = 0; i < game.slots.length; i++) {
			game.slots[i] = MainScreen.saveBuffer[i];
		}
		game.lives = MainScreen.saveBuffer[5];
		game.health = (short)MainScreen.saveBuffer[6];
		// Enemy-wide statics are reset so boss and timer state from the previous level does not
		// carry over.
		Enemy.countdown = 0;
		Enemy.toggleFlag = true;
		Enemy.shotsLeft = 0;
		Enemy.offsetX = 0;
		Enemy.tickCount = 0;
		Enemy.bossDefeated = false;
		Player.clearKeys();
	    MainScreen.fadeDone = false;
	    MainScreen.stageCleared = false;
	    MainScreen.fadePhase = 0;
	    MainScreen.transitionDone = false;
		this.cameraMinX = (short)0;
		// Unlike reset, the right limit here is the full map width in pixels.
		this.cameraMaxX =(short)(this.mapView.mapSize[0]*16);
		TileMap.cameraOffsetX = 54;
	}

	
	/**
	 * Builds one Enemy per object row and configures it with applyType from that row; levelData
	 * serves only as a temporary and is cleared afterwards.
	 */
	private void loadSprites(Player game) {
		sprites = null;
		levelData = null;
		levelData = GameTables.objectTable[rank];
		if (levelData != null) {
			this.sprites = new Enemy[levelData.length];
			for (int i = 0; i < levelData.length; i++) {
			    sprites[i] = new Enemy(this, game);
			    sprites[i].applyType(levelData[i]);
			}
		}
		levelData = null;
	}

	
	/**
	 * An enemy is drawn when its vertical span overlaps the view and, by which side of the player
	 * it is on, either its right edge is past the camera's left side or its left edge minus
	 * fallSpeed is before the camera's right side.
	 */
	private void updateSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if ((sprites[i].posY - sprites[i].hitHeight < TileMap.cameraY + TileMap.viewHeight)
						&& (sprites[i].posY > TileMap.cameraY)
						&& ( (sprites[i].posX <= game.posX && sprites[i].posX + sprites[i].hitOffsets[2] + sprites[i].hitWidth > TileMap.cameraX) || 
						      (sprites[i].posX > game.posX && sprites[i].posX + sprites[i].hitOffsets[2] - sprites[i].fallSpeed < TileMap.cameraX + TileMap.viewWidth))) {
					    sprites[i].render();
				}
			}
		}
	}

	
	/**
	 * Every enemy interacts with the player on each update, visible or not.
	 */
	private void tickSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i].interact(game);
			}
		}
	}

	
	/**
	 * Both vectors hold addEntity records. Shot types 0, 2 and 3 and hazard types 0, 3, 4 and 8
	 * move by speed times direction; hazard types 1, 2, 5 and 6 add the raw speed, so its own sign
	 * sets the direction. Any other type stays still.
	 */
	private static void moveEntities(Vector vector) {
		for (int i = vector.size() - 1; i >= 0; i--) {
			int[] data = (int[])vector.elementAt(i);
			if (vector.equals(playerShots)) {
				switch (data[9]) {
					case 0:
					case 2:{
						data[0] = data[0] + data[4]*data[3];
						data[1] = data[1] + data[5];
						break;
					}
					case 3: {
						data[0] = data[0] + data[4]*data[3];
						data[1] = data[1] + data[5];
						break;
					}
					default: {
						break;
					}
				}
			} else {
				switch(data[9]) {
					case 0: 
					case 3:
					case 4:
					case 8: {
						data[0] = data[0] + data[4]*data[3];
						data[1] = data[1] + data[5];
					    break;
					}
					case 1: 
					case 2: 
					case 5:
					case 6:
					{
						data[0] = data[0] + data[4];
						data[1] = data[1] + data[5];
					    break;
					}
				}
			}
			// entities that leave the visible area (plus a margin) are dropped
			if ((data[0] <= TileMap.cameraX + 128 + 10 || data[9] == 8) && data[0] >= TileMap.cameraX - 10) {
				if (data[1] <= TileMap.cameraY + 128 + 10 && data[1] >= TileMap.cameraY - 10) {
				} else {
					vector.removeElementAt(i);
				}
			} else {
				vector.removeElementAt(i);
			}
		}
	}
	
    /**
     * Hazard types 0 to 6 and 8 are drawn at their current frame, and type 7 is neither drawn nor
     * animated. Frames advance except while MainScreen.state is 11, and type 4 never advances.
     */
    private static void animateEffects() {
	  	for(int i = hazards.size()-1; i >= 0; i--) {
			int[] data = ((int[])hazards.elementAt(i));
			switch(data[9]) {
				case 0: 
				case 1: 
				case 2: 
				case 3: 
				case 4:
				case 5:
				case 6: 
				case 8: {

					Sprites.spawnParts(data[2], data[8], data[0], data[1], (byte)data[10], (data[2] == 37) ? (data[3]==-1) : true, GameTables.drawLayers[4]);
      
			        	if (MainScreen.state != 11 && data[9] != 4) {
			            	data[10]++;
			            }
				  		// At the end of its sequence a type 6 hazard is removed as a one-shot;
				  		// other types loop back to frame 0.
				  		if(data[10] >= GameTables.frameSequences[data[2]][data[8]].length) {
				  			if (data[9] == 6) {
				  			    hazards.removeElementAt(i);
				  			} else {
				  			    data[10] = 0;
				  			}
				  		}
				  		break;
				   }
			     }
		    }
	  	// Shot types 0 and 3 always draw frame 0, type 1 loops over 4 frames and type 2 is removed
	  	// after 6 frames; the spawnParts flag is true when the shot faces backwards.
	  	for(int i = playerShots.size()-1; i >= 0; i--) {
			int[] data = (int[])playerShots.elementAt(i);
			Sprites.getFrame(data[2], data[8], data[10]);
			switch(data[9]) {
				case 0: 
				case 3:
				    Sprites.spawnParts(data[2], data[8], data[0], data[1], (byte)0, (data[3]==1) ? false : true, GameTables.drawLayers[4]);
				    break;
				case 1: 
					Sprites.spawnParts(data[2], data[8], data[0], data[1], (byte)data[10], (data[3]==1) ? false : true, GameTables.drawLayers[4]);
					if (MainScreen.state != 11) {
				        data[10]++;
				    }
				    if(data[10] >= 4) {
				        data[10] = 0;
				    }
				    break;
				case 2: 
	               Sprites.spawnParts(data[2], data[8], data[0], data[1], (byte)data[10], (data[3]==1) ? false : true, GameTables.drawLayers[4]);
				   if (MainScreen.state != 11) {
				        data[10]++;
				   }
				   if(data[10] >= 6) {
				       playerShots.removeElementAt(i);
				   }
				   break;
				}
		    }
		}

	
	/**
	 * Record layout: 0 x, 1 y, 2 tile id, 3 direction (-1 backward, 1 forward), 4 and 5 speeds, 6
	 * and 7 hit size, 8 animation, 9 type, 10 frame, 11 damage dealt to enemies.
	 */
	public static void addEntity(int startX, int startY, int tileId, boolean backward, int horizontalSpeed, int verticalSpeed, int hitWidth, int hitHeight, int animIndex, int entityType, int frameIndex, Vector vector, int power) {
		int[] data = new int[12];
		data[0] = startX;
		data[1] = startY;
		data[2] = tileId;
		data[3] = (backward)?-1:1;
		data[4] = horizontalSpeed;
		data[5] = verticalSpeed;
		data[6] = hitWidth;
		data[7] = hitHeight;
		data[8] = animIndex;
		data[9] = entityType;
		data[10] = frameIndex;
		data[11] = power;
		vector.addElement(data);
	}
	
	/**
	 * Each trap plays its frame sequence once and is then removed, advancing on every call even
	 * while the screen state is 11. Tile 22 with animation 1 still ticks but is not drawn.
	 */
	private void drawEffects() {
		if(traps.size() > 0) {
			for (int i = traps.size() - 1; i >= 0; i--) {
					int[] data = ((int[])traps.elementAt(i));
					if(!(data[4] == 22 && data[5] == 1)) {
					  Sprites.spawnParts(data[4], data[5], data[0], data[1], (byte)data[2], (data[6] == 0) ? true : false, GameTables.drawLayers[4]);
					}
					// Effect types 3 to 5 hurt the player as hazards do, using the current frame's
					// size as the box and widening type 5 by 12 pixels; unlike hazards the trap
					// stays after contact.
					if(data[3] == 3 || data[3] == 4 || data[3] == 5){
						short[] frame1 = Sprites.getFrame(data[4], data[5], data[2]);
					    if(Sprites.overlaps(game.posX + game.hitOffsets[2] + game.hitWidth/2, game.posY - game.hitHeight/2, game.hitWidth-5, game.hitHeight -5, data[0], 
					    	data[1] - frame1[3]/2, ((data[3] == 5)?frame1[2]+12:frame1[2]), frame1[3])) {
							if (!game.stunned && !(game.state == Player.KNOCKED_DOWN_) && !(game.state == Player.KNOCKED_DOWN_IN_AIR_)) {
								game.health--;
								if(game.health > 0) {
									game.stunned = true;
									game.stunTimer = 20;
								} else if (game.health <= 0) {
									game.lives--;
									if (game.state != Player.FALLING_ && game.state != Player.JUMPING_ && game.state != Player.DROPPING_) {
										game.setAction(Player.KNOCKED_DOWN_, 10);
									} else {
										game.setAction(Player.KNOCKED_DOWN_IN_AIR_, 6);
									}
								}
							}
					    }
					}
					data[2] = data[2]+1;
					if(data[2] >= GameTables.frameSequences[data[4]][data[5]].length) {
						traps.removeElementAt(i);
					}
			}
		}
	}
	
	/**
	 * Trap record: x, y, frame, effect type, tile id, animation, flip; a flip of 0 passes true to
	 * spawnParts.
	 */
	public static void addTrap(int startX, int startY, byte frameIndex, byte effectType, byte tileId, byte animIndex, byte flip) {
		traps.addElement(new int[]{startX, startY, frameIndex, effectType, tileId, animIndex, flip});
	}

	
	/**
	 * Static and shared by all worlds, emptied only by reset; shots and hazards use 12-int
	 * records, traps 7-int records.
	 */
	public static Vector playerShots = new Vector(20);
	public static Vector hazards = new Vector(20);
	public static Vector decorations = new Vector(2);
	public static Vector traps = new Vector(10);

		/**
		 * A fresh buffer gets 1 at index 0, 5 lives at index 5, 3 health at index 6 and 0
		 * elsewhere, leaving index 8 untouched; otherwise slots, lives, health and rank go to the
		 * indices restoreState reads.
		 */
		public final void saveState(boolean isInitial) {
			if(isInitial) {
				for (int i = 0; i < MainScreen.saveBuffer.length; i++) {
					if (i == 5) {
						MainScreen.saveBuffer[i] = 5;
					} else if (i == 6) {
						MainScreen.saveBuffer[i] = 3;
					} else if (i == 0) {
						MainScreen.saveBuffer[i] = 1;
					} else if (i != 8) {
					    MainScreen.saveBuffer[i] = (byte)0;
					}
				}
			} else {
				for (int i = 0; i < game.slots.length; i++) {
					MainScreen.saveBuffer[i] = game.slots[i];
				}
				MainScreen.saveBuffer[5] = game.lives;
				MainScreen.saveBuffer[6] = (byte)game.health;
				MainScreen.saveBuffer[7] = rank;
			}
		}
}
