/*
 * Keeps a 300-slot table of draw entries (tiles, rectangles, rounded rectangles, arcs, lines,
 * text) in parallel static arrays, and loads the tile atlases and shape tables those entries use.
 * spawn and spawnParts drop entries outside the camera and write tile entries at ringIndex.
 * drawEntry later renders one slot by its kind, and drawTile cuts a tile out of an atlas image
 * with a clip rectangle and Nokia DirectGraphics transforms. loadMap, loadTiles and loadImages
 * read length-prefixed big-endian shorts in a fixed order into GameTables and tileImages.
 * loadImages reads preloadIds and lazyIds from picFile.bin before it walks mapedit.spg.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the slot arrays, caches and loaded tables are shared by all callers.
 */
public final class Sprites {

    static {
        // The returned fonts are not stored; these lookups only run once, when the class is
        // initialised.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Paths have no extension; loadImage appends ".png". Each position matches the same index in
     * imageCache and the id passed to loadImage and releaseImage.
     */
    private static final String[] imagePaths = new String[] {
                                                                "/images/logo",
                                                                "/images/menu",
                                                                "/images/life"
                                                                            };
    public static Image[]  imageCache    = new Image[imagePaths.length];

    /**
     * Next slot to write in the 300-entry arrays; pushHistory advances it and wraps it to 0, so
     * the 301st spawn overwrites slot 0.
     */
    public static int      ringIndex     = 0;
    /**
     * Slot indices in the order they were written, kept until 300 entries are recorded.
     */
    public static int[]    history       = new int[300];
    /**
     * Entries used in history; pushHistory never resets it, so recording stops once it reaches
     * 300.
     */
    public static short    historyCount  = 0;
    /**
     * Kind codes stored in kinds. drawEntry dispatches on them, and spawn only ever writes
     * KIND_TILE.
     */
    private static final byte KIND_BORDER = 0;
    private static final byte KIND_PLATE = 1;
    private static final byte KIND_ARC   = 2;
    private static final byte KIND_LINE  = 3;
    private static final byte KIND_TEXT  = 4;
    private static final byte KIND_FADE  = 5;
    private static final byte KIND_TILE  = 6;
    /**
     * spawn fills originX, originY, boxWidths and boxHeights from its clip arguments; drawEntry
     * never reads them.
     */
    public static short[] originX       = new short[300];
    public static short[] originY       = new short[300];
    public static short[] boxWidths     = new short[300];
    public static short[] boxHeights    = new short[300];
    /**
     * Draw position of each slot; for KIND_LINE it is the start point.
     */
    public static short[] xs        = new short[300];
    public static short[] ys        = new short[300];
    /**
     * Width and height for rectangle, round-rectangle and arc kinds; for KIND_LINE they are the
     * line's end point.
     */
    public static short[] drawWidths   = new short[300];
    public static short[] drawHeights  = new short[300];
    /**
     * For KIND_BORDER these are the corner arc sizes; for KIND_ARC they are the start angle and
     * arc angle passed to drawArc and fillArc.
     */
    public static short[] arcWidths    = new short[300];
    public static short[] arcHeights   = new short[300];
    /**
     * spawn stores the layer, but drawEntry does not use it.
     */
    public static short[] layers     = new short[300];
    /**
     * For tile slots this is the tile type, used by drawTile as a row index into GameTables.grid.
     */
    public static short[] imageIds   = new short[300];
    public static int[] anchors      = new int[300];
    /**
     * A value of 1 makes drawTile swap the tile's transform for its horizontally flipped one.
     */
    public static byte[] transforms    = new byte[300];
    public static boolean[] filled     = new boolean[300];
    public static int[] colors     = new int[300];
    public static String[] texts        = new String[300];
    public static byte[] kinds      = new byte[300];
    /**
     * Short counter increased by readShortMatrix for each element it reads while counting; past
     * 32767 it wraps to negative.
     */
    public static short loadedCount;
    /**
     * Atlas indices read from picFile.bin; loadImages decodes them from mapedit.spg while
     * preloadAll is true.
     */
    public static short[] preloadIds   = null;
    /**
     * Per-level atlas indices read from picFile.bin; loadImages decodes them whether or not
     * preloadAll is set.
     */
    public static short[] lazyIds      = null;
    public static boolean preloadAll   = true;
    /**
     * One slot per atlas in mapedit.spg: atlas i takes bytes atlasOffsets[i] up to
     * atlasOffsets[i+1], so there is one fewer slot than offsets.
     */
    public static Image[] tileImages   = new Image[GameTables.atlasOffsets.length - 1];
    
    
    

    /**
     * Loads on first request only. On failure it prints and leaves the slot null, so a later call
     * tries again.
     */
    public static final void loadImage(byte id) {
        if (imageCache[id] == null) {
            try {
                imageCache[id] = Image.createImage(imagePaths[id] + ".png");
            } catch (Exception e) {
                System.out.println("loadImage error ---  " + id);
            }
        }
    }

    /**
     * Dropping the only reference held here lets the image be collected; System.gc is only a
     * request.
     */
    public static final void releaseImage(byte id) {
        if (imageCache[id] != null) {
            imageCache[id] = null;
            System.gc();
        }
    }

    /**
     * Writes one tile entry at ringIndex if its box passes isInView for the given anchor, or if
     * forceVisible is set. Otherwise nothing is stored and ringIndex does not move. Coordinates
     * are cast to short, so values outside -32768..32767 wrap.
     */
    public static void spawn(int type, int x, int y, int clipX,
                           int clipY, int clipW, int clipH,
                           int anchor, byte flag, int layer,
                           boolean forceVisible) {
        if (isInView(x, y, clipW, clipH, anchor) || forceVisible) {
            imageIds[ringIndex]   = (short) type;
            Sprites.xs[ringIndex]        = (short) x;
            Sprites.ys[ringIndex]        = (short) y;
            originX[ringIndex]    = (short) clipX;
            originY[ringIndex]    = (short) clipY;
            boxWidths[ringIndex]  = (short) clipW;
            boxHeights[ringIndex] = (short) clipH;
            Sprites.anchors[ringIndex]      = anchor;
            transforms[ringIndex]    = flag;
            Sprites.layers[ringIndex]    = (short) layer;
            // Every spawned entry is a tile; shapes and text are drawn only from slots whose kinds
            // hold other codes.
            kinds[ringIndex]     = KIND_TILE;
            // Must run after all fields are written, because it moves ringIndex on to the next
            // slot.
            Sprites.pushHistory();
        }
    }

    /**
     * Spawns every part of one animation frame. GameTables.animations[groupA][groupB][animId] is a
     * flat list of (tile type, dx, dy) triples, and each part becomes its own tile entry at the
     * same layer.
     */
    public static void spawnParts(int groupA, int groupB,
                              int spawnX, int spawnY,
                              byte animId, boolean mirror,
                              int layer) {
        // A list shorter than three shorts still gives one pass, so a single-element list spawns
        // its only value as a tile type.
        int partCount = GameTables.animations[groupA][groupB][animId].length / 3;
        if (partCount == 0) {
            partCount = 1;
        }
        int offsetX     = 0;
        int offsetY     = 0;
        int clipW       = 0;
        int clipH       = 0;
        for (int i = 0; i < partCount; i++) {
            // A one-element list has no offsets, so the tile is placed at the spawn point with a
            // zero box.
            if (1 == GameTables.animations[groupA][groupB][animId].length) {
                offsetX = 0;
                offsetY = 0;
                clipW   = 0;
                clipH   = 0;
            } else {
                int type = GameTables.animations[groupA][groupB][animId][3 * i];
                if (!mirror) {
                    // Rows with six values carry a transform mode; modes 1 and 3 rotate the tile
                    // by 90 or 270 degrees, so its on-screen width is the stored height,
                    // grid[type][4].
                    if ((6 == GameTables.grid[type].length)
                        && ((1 == GameTables.grid[type][5]) || (3 == GameTables.grid[type][5]))) {
                        // Unmirrored parts are reflected around spawnX: with dx 5 and width 16,
                        // offsetX is -21, so the part covers spawnX-21 to spawnX-5 instead of
                        // spawnX+5 to spawnX+21.
                        offsetX = -GameTables.animations[groupA][groupB][animId][3 * i + 1]
                                - GameTables.grid[GameTables.animations[groupA][groupB][animId][3 * i]][4];
                    } else {
                        offsetX = -GameTables.animations[groupA][groupB][animId][3 * i + 1]
                                - GameTables.grid[GameTables.animations[groupA][groupB][animId][3 * i]][3];
                    }
                } else {
                    // In the mirror case dx is applied as stored, and the flag passed below is 0,
                    // so the tile is drawn without flipping.
                    offsetX = GameTables.animations[groupA][groupB][animId][3 * i + 1];
                }
                offsetY = GameTables.animations[groupA][groupB][animId][3 * i + 2];
                clipW   = GameTables.grid[GameTables.animations[groupA][groupB][animId][3 * i]][3];
                clipH   = GameTables.grid[GameTables.animations[groupA][groupB][animId][3 * i]][4];
            }
            // When mirror is false, flag 1 flips each tile in drawTile to match the reflected
            // offsets above. forceVisible is false, so parts off camera are dropped.
            Sprites.spawn(GameTables.animations[groupA][groupB][animId][3 * i],
                               spawnX + offsetX, spawnY + offsetY,
                               0, 0,
                               clipW, clipH,
                               Graphics.LEFT | Graphics.TOP,
                               mirror ? (byte) 0 : (byte) 1,
                               layer, false);
        }
    }

    /**
     * Draws one tile by drawing its whole atlas image, shifted so the tile lands at (screenX,
     * screenY), and clipped to the tile's size. For rotated or flipped modes the tile's rectangle
     * is first moved to where it sits in the transformed atlas.
     */
    private static void drawTile(Graphics g, short tileType, short screenX,
                              short screenY, byte transform) {
        short transformMode = 0;
        // Rows with only five values use mode 0, no transform.
        if (GameTables.grid[tileType].length > 5) {
            transformMode = GameTables.grid[tileType][5];
        }
        // Mirroring swaps each stored transform for its horizontally flipped counterpart
        if (1 == transform) {
            if (0 == transformMode) {
                transformMode = 4;
            } else if (1 == transformMode) {
                transformMode = 6;
            } else if (2 == transformMode) {
                transformMode = 5;
            } else if (3 == transformMode) {
                transformMode = 7;
            } else if (4 == transformMode) {
                transformMode = 0;
            } else if (5 == transformMode) {
                transformMode = 2;
            } else if (6 == transformMode) {
                transformMode = 1;
            } else if (7 == transformMode) {
                transformMode = 3;
            }
        }
        // Atlas sizes are needed because rotating or flipping the atlas moves the tile to a spot
        // measured from the opposite edge.
        int atlasW  = tileImages[GameTables.grid[tileType][0]].getWidth();
        int atlasH  = tileImages[GameTables.grid[tileType][0]].getHeight();
        int srcX    = GameTables.grid[tileType][1];
        int srcY    = GameTables.grid[tileType][2];
        int srcW    = GameTables.grid[tileType][3];
        int srcH    = GameTables.grid[tileType][4];
        int rotation = 0;
        // Rotating by 90 degrees swaps width and height: the tile's y becomes its x, and its x is
        // measured back from the atlas's right edge.
        if (1 == transformMode) {
            srcX = GameTables.grid[tileType][2];
            srcY = atlasW - GameTables.grid[tileType][1]
                 - GameTables.grid[tileType][3];
            srcW = GameTables.grid[tileType][4];
            srcH = GameTables.grid[tileType][3];
            rotation = 90;
        } else if (2 == transformMode) {
            srcX = atlasW - GameTables.grid[tileType][1]
                 - GameTables.grid[tileType][3];
            srcY = atlasH - GameTables.grid[tileType][2]
                 - GameTables.grid[tileType][4];
            rotation = 180;
        } else if (3 == transformMode) {
            srcX = atlasH - GameTables.grid[tileType][2]
                 - GameTables.grid[tileType][4];
            srcY = GameTables.grid[tileType][1];
            srcW = GameTables.grid[tileType][4];
            srcH = GameTables.grid[tileType][3];
            rotation = 270;
        } else if (4 == transformMode) {
            srcX = atlasW - GameTables.grid[tileType][1]
                 - GameTables.grid[tileType][3];
            rotation = DirectGraphics.FLIP_HORIZONTAL;
        } else if (5 == transformMode) {
            srcY = atlasH - GameTables.grid[tileType][2]
                 - GameTables.grid[tileType][4];
            rotation = DirectGraphics.FLIP_VERTICAL;
        } else if (6 == transformMode) {
            srcX = atlasH - GameTables.grid[tileType][2]
                 - GameTables.grid[tileType][4];
            srcY = atlasW - GameTables.grid[tileType][1]
                 - GameTables.grid[tileType][3];
            srcW = GameTables.grid[tileType][4];
            srcH = GameTables.grid[tileType][3];
            rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        } else if (7 == transformMode) {
            srcX = GameTables.grid[tileType][2];
            srcY = GameTables.grid[tileType][1];
            srcW = GameTables.grid[tileType][4];
            srcH = GameTables.grid[tileType][3];
            rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
        }
        // The clip is the tile's size after transform, so only the tile's part of the atlas
        // reaches the screen.
        g.setClip(screenX, screenY, srcW, srcH);
        // Untransformed tiles use plain Graphics; anchor 0 places the image's top-left corner at
        // the given point.
        if (0 == rotation) {
            g.drawImage(tileImages[GameTables.grid[tileType][0]],
                          screenX - srcX, screenY - srcY,
                          0);
        } else {
            DirectGraphics dg =
                DirectUtils.getDirectGraphics(g);
            dg.drawImage(tileImages[GameTables.grid[tileType][0]],
                           screenX - srcX, screenY - srcY,
                           0,
                           rotation);
        }
        // Resets the clip to a 128x128 area at the camera position, so later drawing is not
        // confined to this tile.
        g.setClip(TileMap.cameraX, TileMap.cameraY,
                    128, 128);
    }

    /**
     * Tests whether a w-by-h box overlaps the 128-wide, 160-tall view starting at
     * TileMap.cameraX/cameraY. How x and y map onto the box depends on the anchor.
     */
    private static boolean isInView(int x, int y, int w,
                                    int h, int anchor) {
        switch (anchor) {
        // Centre anchor: half sizes are added each way. With w=20, x must satisfy x+11 > cameraX
        // and x-10 < cameraX+128.
        case Graphics.HCENTER | Graphics.VCENTER:
            if ((x + (w >> 1) + 1 > TileMap.cameraX)
                && (x - (w >> 1) < TileMap.cameraX + 128)
                && (y + (h >> 1) + 1 > TileMap.cameraY)
                && (y - (h >> 1) < TileMap.cameraY + 160)) {
                return true;
            }
            break;
        // Top-left anchor: the box must start less than w to the left of the view and before its
        // right edge; the bottom test uses <=, so y exactly 160 below the camera still counts.
        case Graphics.LEFT | Graphics.TOP:
            if ((x - TileMap.cameraX > -w)
                && (x - TileMap.cameraX < 128)
                && (y - TileMap.cameraY > -h)
                && (y - TileMap.cameraY <= 160)) {
                return true;
            }
            break;
        // Bottom-left anchor: y is the box's bottom, so it must lie below the camera top and less
        // than 160+h below it.
        case Graphics.LEFT | Graphics.BOTTOM:
            if ((x - TileMap.cameraX > -w)
                && (x - TileMap.cameraX < 128)
                && (y - TileMap.cameraY > 0)
                && (y - TileMap.cameraY < 160 + h)) {
                return true;
            }
            break;
        }
        // Any other anchor is treated as off view, so spawn keeps it only when forceVisible is
        // set.
        return false;
    }

    /**
     * Treats each point as a box centre: boxes overlap when the centres are no farther apart on
     * each axis than half the summed sizes, rounded down. Boxes that only touch count; x 0 and 10
     * with widths 10 and 10 give 10 <= 10.
     */
    public static boolean overlaps(int xA,    int yA,   int wA,   int hA,
                                     int xB,    int yB,   int wB,   int hB) {
        return Math.abs(xA - xB)  <= (wA + wB) / 2
               && Math.abs(yA - yB) <= (hA + hB) / 2;
    }

    /**
     * Leaves the colour of g set to color after drawing.
     */
    public static void drawText(Graphics g,   String str,  int x, int y,
                              int      anchor, int     color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Logs the slot just written into history while there is room, then moves ringIndex to the
     * next slot.
     */
    private static void pushHistory() {
        if (historyCount < 300) {
            history[historyCount++] = ringIndex;
        }
        // When the ring wraps, later spawns overwrite the oldest slots, but entries already in
        // history still point at them.
        if (++ringIndex == 300) {
            ringIndex = 0;
        }
    }

    /**
     * Renders the slot at index according to kinds[index]; the slot fields each kind reads are
     * described at the field declarations.
     */
    public static final void drawEntry(Graphics g, int index) {
        int destY  = 0;
        switch (kinds[index]) {
        case KIND_TILE:
            drawTile(g, imageIds[index], xs[index],
                      ys[index], transforms[index]);
            break;
        case KIND_BORDER:
            destY   = ys[index];
            // Any anchor other than LEFT|TOP makes y the bottom edge: y 100 with height 20 draws
            // from y 80.
            if (anchors[index] != (Graphics.LEFT | Graphics.TOP)) {
                destY   = ys[index] - drawHeights[index];
            }
            g.setColor(colors[index]);
            if (filled[index]) {
                g.fillRoundRect(xs[index], destY, drawWidths[index],
                                  drawHeights[index], arcWidths[index], arcHeights[index]);
            } else {
                g.drawRoundRect(xs[index], destY, drawWidths[index],
                                  drawHeights[index], arcWidths[index], arcHeights[index]);
            }
            break;
        case KIND_TEXT:
            drawText(g, texts[index], xs[index],
                      ys[index], anchors[index], colors[index]);
            break;
        case KIND_PLATE:
            destY   = ys[index];
            if (anchors[index] != (Graphics.LEFT | Graphics.TOP)) {
                destY   = ys[index] - drawHeights[index];
            }
            g.setColor(colors[index]);
            if (filled[index]) {
                g.fillRect(xs[index], destY, drawWidths[index],
                             drawHeights[index]);
            } else {
                g.drawRect(xs[index], destY, drawWidths[index],
                             drawHeights[index]);
            }
            break;
        case KIND_ARC:
            destY   = ys[index];
            if (anchors[index] != (Graphics.LEFT | Graphics.TOP)) {
                destY   = ys[index] - drawHeights[index];
            }
            g.setColor(colors[index]);
            if (filled[index]) {
                g.fillArc(xs[index], destY, drawWidths[index],
                            drawHeights[index], arcWidths[index], arcHeights[index]);
            } else {
                g.drawArc(xs[index],    destY,   drawWidths[index],
                            drawHeights[index], arcWidths[index],
                            arcHeights[index]);
            }
            break;
        // drawLine receives drawWidths and drawHeights as the end point, not as a size.
        case KIND_LINE:
            g.setColor(colors[index]);
            g.drawLine(xs[index],      ys[index],
                         drawWidths[index],  drawHeights[index]);
            break;
        // KIND_FADE entries, and unknown kinds, draw nothing.
        case KIND_FADE:
            break;
        default:
            break;
        }
    }

    /**
     * Looks up the four hit-box values of the frame that animation step animId uses. hitBoxes
     * holds four shorts per frame, and a fifth value is added: the first plus the third. Each call
     * returns a new array.
     */
    public static short[] getFrame(int groupA, int groupB, int animId) {
        // An animation step past the end of the sequence falls back to step 0 rather than
        // throwing.
        if (animId >= GameTables.frameSequences[groupA][groupB].length) {
            animId = 0;
        }
        byte frameIdx    = GameTables.frameSequences[groupA][groupB][animId];
        // A frame index whose four values would run past the table falls back to frame 0; for
        // example, frame 3 needs at least 16 shorts.
        if (4 * frameIdx >= GameTables.hitBoxes[groupA][groupB].length) {
            frameIdx = 0;
        }
        short[] attrs = new short[5];
        attrs[0] = GameTables.hitBoxes[groupA][groupB][4 * frameIdx];
        attrs[1] = GameTables.hitBoxes[groupA][groupB][4 * frameIdx + 1];
        attrs[2] = GameTables.hitBoxes[groupA][groupB][4 * frameIdx + 2];
        attrs[3] = GameTables.hitBoxes[groupA][groupB][4 * frameIdx + 3];
        // For values {3, 5, 10, 12} this gives 3 + 10 = 13.
        attrs[4] = (short) (attrs[0] + attrs[2]);
        return attrs;
    }

    /**
     * Reads three tables in a fixed order from one resource: grid as rows of shorts, hitBoxes as a
     * cube, then animations as a four-level array. The order must match the file layout.
     */
    public static void loadMap(String name) {
        DataInputStream dis     = null;
        try {
            dis     =
                new DataInputStream("".getClass()
                                      .getResourceAsStream(name));
            GameTables.grid       = readShortMatrix(dis, false);
            GameTables.hitBoxes    = readShortCube(dis);
            GameTables.animations = readShortTensor(dis);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Drops the references to all four tables loaded by loadMap and loadTiles.
     */
    public static final void unload() {
        GameTables.grid       = null;
        GameTables.tileTypes   = null;
        GameTables.hitBoxes    = null;
        GameTables.animations = null;
    }

    /**
     * Skips to the level's section of the resource, sets GameTables.tileTypes from it, then reads
     * the matrix that follows and discards it.
     */
    public static void loadTiles(String name, byte lvl) {
        DataInputStream dis    = null;
        long skipOffset = 0;
        if (lvl == 0) {
            skipOffset = 0;
        } else {
            // Level 0 starts at the beginning; level n starts after levelOffsets[2n-1] bytes, so
            // level 2 uses levelOffsets[3].
            skipOffset = GameTables.levelOffsets[2 * lvl - 1];
        }
        try {
            dis = new DataInputStream("".getClass()
                                      .getResourceAsStream(name));
            // readFully either skips exactly skipOffset bytes or throws, which the catch below
            // prints.
            dis.readFully(new byte[(int) skipOffset]);
            GameTables.tileTypes = readShortArray(dis);
            readShortMatrix(dis, false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Format: a short row count, then for each row a short length followed by that many shorts,
     * all big-endian as DataInputStream reads them. isCounted adds one to loadedCount per element.
     */
    private static short[][] readShortMatrix(DataInputStream dis, boolean isCounted)
                                             throws IOException {
        short array[][] = new short [dis.readShort()][];
        for (int i = 0; i < array.length; i++) {
            array[i] = new short [dis.readShort()];
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = dis.readShort();
                if (isCounted) {
                    loadedCount++;
                }
            }
        }

        return array;
    }

    /**
     * Format: a short length followed by that many big-endian shorts; a length of 0 gives an empty
     * array.
     */
    private static short[] readShortArray(DataInputStream dis) throws IOException {
        short array[] = new short [dis.readShort()];
        for (int i = 0; i < array.length; i++) {
            array[i] = dis.readShort();
        }
        return array;
    }

    /**
     * Same layout as readShortMatrix, with a length prefix at each of the three levels.
     */
    private static short[][][] readShortCube(DataInputStream dis)
                                             throws IOException {
        short array[][][] = new short [dis.readShort()][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = new short [dis.readShort()][];
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = new short [dis.readShort()];
                for (int k = 0; k < array[i][j].length; k++) {
                    array[i][j][k] = dis.readShort();

                }
            }
        }
        return array;
    }

    /**
     * Four levels, each starting with its own short length prefix; the innermost arrays hold the
     * values.
     */
    private static short[][][][] readShortTensor(DataInputStream dis)
                                                 throws IOException {
        short array[][][][] = new short [dis.readShort()][][][];
        for (int i = 0; i < array.length; i++) {
            array[i] = new short [dis.readShort()][][];
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = new short [dis.readShort()][];
                for (int k = 0; k < array[i][j].length; k++) {
                    array[i][j][k] = new short [dis.readShort()];
                    for (int m = 0; m < array[i][j][k].length; m++) {
                        array[i][j][k][m] = dis.readShort();
                    }
                }
            }
        }
        return array;
    }

    /**
     * Clears every atlas slot so loadImages will decode them again on its next call.
     */
    public static void releaseAll() {

        for (int i = 0; i < tileImages.length; i++) {
            if (tileImages[i] != null) {
                tileImages[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Reads the preload and per-level atlas lists from picFile.bin, then walks mapedit.spg atlas
     * by atlas. It decodes each listed atlas that is not loaded yet and skips the bytes of every
     * other atlas.
     */
    public static void loadImages(byte lvl) {

        DataInputStream dis        = null;

        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/res/picFile.bin"));

            // Level 0's lazy list comes straight after the preload section, so no bytes are
            // skipped.
            if (lvl == 0) {
                preloadIds = readShortArray(dis);
                readShortMatrix(dis, true);
                lazyIds = readShortArray(dis);
                readShortMatrix(dis, true);
            }

            else {
                preloadIds = readShortArray(dis);
                readShortMatrix(dis, true);
				// Moves forward recordOffsets[2*lvl+1] - recordOffsets[1] bytes before the level's
				// list; level 1 skips recordOffsets[3] - recordOffsets[1].
				dis.readFully(new byte[(int) (GameTables.recordOffsets[2 * lvl + 1]
                                          - GameTables.recordOffsets[1])]);
                lazyIds = readShortArray(dis);
                readShortMatrix(dis, true);
            }
        } 
		catch (Exception e) 
		{
			e.printStackTrace();		
		} 
		finally 
		{
			try 
			{
				dis.close();
			} 
			catch (IOException e) 
			{
			}
		}

		// Set when the current atlas's bytes were read, so they are not skipped a second time.
		boolean isFind = false;
		try 
		{
			// The file is read in order, so each atlas's bytes must be read or skipped exactly
			// once for the next atlas to start at the right offset.
			dis = new DataInputStream("".getClass().getResourceAsStream("/res/mapedit.spg"));
			for (int idx = 0; idx < tileImages.length; idx++) 
			{
				// Size of atlas idx, taken from the gap between consecutive offsets.
				int imageSize = (int) (GameTables.atlasOffsets[idx + 1] - GameTables.atlasOffsets[idx]);

				if (preloadAll == true) 
				{
					for (int i = 0; i < preloadIds.length; i++) 
					{
						if (idx == preloadIds[i]) 
						{
							// Once an atlas is loaded, its bytes are read no more than once even
							// if idx appears twice in the lists or in both lists.
							if (tileImages[idx] == null) 
							{
								byte[] temp = new byte[imageSize];
								for (int j = 0; j < temp.length; j++) 
								{
									temp[j] = dis.readByte();
								}

								tileImages[idx] = Image.createImage(temp, 0,
										temp.length);
								isFind = true;
							}
						}
					}
				}

				if (lazyIds != null) 
				{
					for (int i = 0; i < lazyIds.length; i++) 
					{
						if (idx == lazyIds[i]) 
						{
							if (tileImages[idx] == null) 
							{
								byte[] temp = new byte[imageSize];
								for (int j = 0; j < temp.length; j++) 
								{
									temp[j] = dis.readByte();
								}

								tileImages[idx] = Image.createImage(temp, 0,
										temp.length);
								isFind = true;
							}
							// Stops searching lazyIds after the first match, whether or not the
							// atlas was already loaded.
							break;
						}
					}
				}

				// Images not requested for this level, or already loaded, are skipped in the packed file
				if (isFind == false) 
				{
					// readFully discards exactly imageSize bytes; a short stream throws and ends
					// the loop through the catch.
					dis.readFully(new byte[imageSize]);
				}
				isFind = false;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				dis.close();
			} 
			catch (IOException e) 
			{
			}
		}
	}
}
