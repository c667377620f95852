/*
 * Holds a level's three byte layers (tiles, overlay, collisions) as static column-major arrays
 * indexed column*mapHeight+row, plus the shared camera position. loadLevel reads the layers from a
 * packed resource, loads the level graphics and places the starting camera. Each frame moveCamera
 * follows a target within clamp bounds, and paint fills the view black and then queues the visible
 * tiles through Sprites. Collision queries turn pixel coordinates into the same column-major
 * index.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

	
	/**
	 * Set by the constructor; GameWorld passes 128 for both.
	 */
	public static int viewWidth, viewHeight;
	public int[] mapSize = {0, 0};

	
	public static int cameraX, cameraY;
	public static byte[] tiles, overlay, collisions;

	
	public byte currentLevel;

	
	/**
	 * Tile types drawn on drawLayers[2] instead of the default layer 10.
	 */
	public short[] solidIds = {15, 16, 17, 18, 19, 20};
	
	public TileMap(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}
	
	public final void loadLevel(int level) {
		currentLevel = (byte)level;
		loadMap("/res/mapedit.map", currentLevel);
		repaintFrame();
		setLevel(currentLevel);
		repaintFrame();
	}
	
	private void paintBackground(Graphics graphics, GameWorld gameWorld) {
		fillBlack(graphics, cameraX, cameraY);
	}
	
	/**
	 * Queues (viewWidth/16+2) columns and rows from the camera's cell, one extra each way for
	 * partly visible tiles; cameraX 40, cameraY 20 and mapHeight 30 give first cell 2*30+1 = 61.
	 * Empty cells hold -1 and are skipped.
	 */
	private void drawTiles() {
		int firstCell = cameraX / 16 * this.mapHeight + cameraY / 16;
		int columns = viewWidth / 16 + 2;
		int rows = viewHeight / 16 + 2;
		for (int i = 0; i < columns; i++) {
			for (int start = firstCell + i * this.mapHeight; start < firstCell + i * this.mapHeight + rows; start++) {
				if (start < tiles.length) {
					if (start >= 0 && tiles[start] >= 0) {
						
						short gridEntry = GameTables.tileTypes[2 * tiles[start]];
						
							short layer = 10;
							for (int i1 = 0; i1 < this.solidIds.length; i1++) {
								if (this.solidIds[i1] == gridEntry) {
									layer = GameTables.drawLayers[2];
								}
							}
							
							int x = start / this.mapHeight * 16;
							int y = 16 * (start % this.mapHeight);
							// Types 21 and 22 go on layer 15 even if listed as solid.
							if(gridEntry == 21 || gridEntry == 22) {
								layer = 15;
							}
							Sprites.spawn(gridEntry, x, y, 0, 0, 16, 16, 20, (byte)0, layer, false);
								
						
						
					}
				}
			}
		}
	}

	
	public final void paint(Graphics graphics, GameWorld gameWorld) {
		paintBackground(graphics, gameWorld);
		if (tiles != null) {
			drawTiles();
		} 
	}

	
	/**
	 * The camera starts 35 pixels left of the start column and one view height above the start row
	 * plus 10, 60 or 30 pixels by level; a start column of 5 gives cameraX 45.
	 */
	private void setLevel(byte levelNo) {
		Sprites.loadTiles("/res/mapedit.level.bin", levelNo);
		Sprites.loadImages(levelNo);
		if(currentLevel == 0){
			cameraX = (short)(GameTables.startPoints[2*currentLevel]*16 - 35);
			cameraY = (short)(GameTables.startPoints[2*currentLevel + 1]*16 - viewHeight + 10);
		}else if((currentLevel == 1) || (currentLevel == 2)){
			cameraX = (short)(GameTables.startPoints[2*currentLevel]*16 - 35);
			cameraY = (short)(GameTables.startPoints[2*currentLevel + 1]*16 - viewHeight + 60);
		}else{
			cameraX = (short)(GameTables.startPoints[2*currentLevel]*16 - 35);
			cameraY = (short)(GameTables.startPoints[2*currentLevel + 1]*16 - viewHeight + 30);
		}
		
	}

	
	public final void moveCamera(int targetX, int targetY, boolean noScrollFrontX, boolean noScrollFrontY, short regionOffsetX, short regionWidth, byte playerState) {
		int cameraPrevX = TileMap.cameraX;
		if (!noScrollFrontX) {
			int newX = 0;
			// in player state 14 the camera does not follow the target
			if(playerState != Player.KNOCKED_DOWN_){
				newX = targetX - TileMap.cameraOffsetX;
			}else{
				newX = TileMap.cameraX;
			}
			TileMap.cameraX = newX;
			// Max is applied before min, so when the region is narrower than a view the upper
			// bound wins.
			TileMap.cameraX = (short)Math.max(TileMap.cameraX, regionOffsetX);
			TileMap.cameraX = (short)Math.min(TileMap.cameraX, regionWidth - TileMap.viewWidth);
			// shake adds each camera step and is pulled 2 toward zero on every move, so a 3-pixel
			// step adds 1; it resets once it reaches 128 either way.
			TileMap.shake += TileMap.cameraX - cameraPrevX;
			if (TileMap.cameraX - cameraPrevX != 0) {
				if (TileMap.cameraX - cameraPrevX > 0) {
					TileMap.shake = TileMap.shake - 2;
				} else {
					TileMap.shake = TileMap.shake + 2;
				}
			}
			if (TileMap.shake >= 128 || TileMap.shake <= -128) {
				TileMap.shake = 0;
			}
		}
		int newY = 0;
		if (!noScrollFrontY) {
			if(playerState != Player.KNOCKED_DOWN_){
				newY = targetY - TileMap.cameraOffsetY;
			}else{
				newY = TileMap.cameraY;
			}
			TileMap.cameraY = newY;
			TileMap.cameraY = (short)Math.max(TileMap.cameraY, 0);
			// Vertical bounds come from the map itself: 0 up to map height in pixels minus one
			// view.
			TileMap.cameraY = (short)Math.min(TileMap.cameraY, this.mapSize[1] * 16 - TileMap.viewHeight);
		}
	}

	public static boolean isLoaded() {
		return true;
	}

	/**
	 * Collision values 1 and 2 block walking and 1 and 3 block the air check; cells outside the
	 * map read -1 and pass.
	 */
	public final boolean isWalkable(int x, int y) {
		if (tiles == null) {
			return false;
		}
		if (getTile(x, y) != 1 && getTile(x, y) != 2) {
			return true;
		}
		return false;
	}

	public final boolean isAirPassable(int x, int y) {
		if (tiles == null) {
			return false;
		}
		if (getTile(x, y) != 1 && getTile(x, y) != 3){
			return true;
		}
		return false;
	}

	private byte getTile(int x, int y) {
		int cell = x / 16 * this.mapSize[1] + y / 16;
		byte value = -1;
		if (cell >= 0 && cell < collisions.length) {
			value = collisions[cell];
		}
		return value;
	}

	/**
	 * Clips to the 128-pixel square at the camera's map position, which matches the screen once
	 * render has translated by the camera.
	 */
	private static void fillBlack(Graphics graphics1, int x, int y) {
		graphics1.setClip(x, y, 128, 128);
		graphics1.setColor(0);
		graphics1.fillRect(x, y, 128, 128);
	}

	/**
	 * The resource holds a header of 1 + mapSizes.length bytes, then three width*height layers per
	 * level; level 2 skips the header plus 3*(w0*h0 + w1*h1) bytes by reading them into a
	 * discarded buffer.
	 */
	private void loadMap(String filename, int level) {
		InputStream inputStream = filename.getClass().getResourceAsStream(filename);
		this.mapWidth = GameTables.mapSizes[2 * level];
		this.mapHeight = GameTables.mapSizes[2 * level + 1];
		this.mapSize[0] = this.mapWidth;
		this.mapSize[1] = this.mapHeight;
		tiles = new byte[this.mapSize[0] * this.mapSize[1]];
		overlay = new byte[this.mapSize[0] * this.mapSize[1]];
		collisions = new byte[this.mapSize[0] * this.mapSize[1]];
		// each level stores three layers (tiles, overlay, collisions) after a header
		long offset=0;
		for (int j =1; j <= level; j++) {
			offset += 3*(GameTables.mapSizes[2*(j-1)]*GameTables.mapSizes[2*(j-1)+1]);
		}
		offset += 1 + GameTables.mapSizes.length;
		try{
			new DataInputStream(inputStream).readFully(new byte[(int) offset]);
		} catch (IOException ex) {
			System.out.println("loadMap-1" + ex.toString());
		}
		for (int j = 0; j < 3 * tiles.length; j++) {
			try {
				byte byte1 = (byte)inputStream.read();
				if (j < tiles.length) {
					// Tile and overlay bytes are stored plus one, with 0 for empty; any byte below
					// 1 after the cast, including values above 127 and the -1 returned at end of
					// stream, becomes -1. Collision bytes keep their value.
					tiles[j] = (byte1<1) ? -1 : (byte)(byte1 - 1);
				} else if (j < 2 * tiles.length) {
					overlay[j - tiles.length] = (byte1<1) ? -1 : (byte)(byte1 - 1);
				} else {
					collisions[j-2*tiles.length] = (byte1<1) ? -1 : byte1;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			inputStream.close();
		} catch (IOException ex) {
		}
	}
	
	/**
	 * serviceRepaints blocks until the queued paint has run, so a frame is drawn while loading.
	 */
	public static final void repaintFrame() {
		frameCount++;
		GameMidlet.screen.repaint();
		GameMidlet.screen.serviceRepaints();
	}
	
	public int mapWidth;
	public int mapHeight;

	public static short frameCount;

	

	/**
	 * Distance kept between the camera's top-left and the target; reset sets 44 and 84, and
	 * restoreState changes X to 54.
	 */
	public static int cameraOffsetX = 44;
	public static int cameraOffsetY = 84;

	
	public static int shake;
}
