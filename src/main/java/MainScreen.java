/*
 * Runs the game's screens from one full-screen canvas. A game thread ticks about every 145 ms: it
 * calls updateState for per-state work, then repaints. Key events route by the byte state to
 * per-screen handlers. All screens share the static state, previousState and counter fields, and
 * counter means a tick count, a menu selection or a help page depending on the state. setState is
 * the usual way to switch state, and it also loads or frees images. The nine-byte saveBuffer is
 * kept in the "game" record store by saveGame and loadGame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainScreen extends FullCanvas implements Runnable {

    /**
     * Loop flag for run; cleared only when the exit item is chosen, which ends the game thread.
     */
    private boolean running = true;
    private Thread gameThread;
    /**
     * Set while keyPressed runs. While it is set, the game thread skips the update and repaint for
     * that tick but still sleeps out the frame.
     */
    private boolean inputBusy = false;
    /**
     * Current screen id. paint, keyPressed and updateState each switch on it.
     */
    public static byte state = (byte)0;
    /**
     * State before the last setState call. The help screen uses it to return to the pause menu
     * (11) rather than the main menu.
     */
    public static byte previousState = (byte)0;
    /**
     * Shared per-state value: splash ticks in state 0, highlighted item in states 3 and 11, page
     * index in state 5, frame count in state 16. setState resets it.
     */
    public static int counter = 0;
    /**
     * Fade progress used by drawTransition; the overlay alpha is ten times its absolute value, and
     * zero means no fade is running.
     */
    public static byte fadeStep = 0;
    /**
     * Sub-phase of the two-way fade (n == 0): 0 while darkening, 1 while brightening.
     */
    public static byte fadePhase = 0;
    public String[] mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
    public String[] pauseMenuItems = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u5e2e\u52a9\u83dc\u5355", "\u56de\u4e3b\u83dc\u5355"};
    public static GameWorld engine;
    public static boolean newGame;
    public Font font;
    public static boolean noSaveData;
    /**
     * Nine persisted bytes. loadGame fills it from record 1 or with defaults (index 0 = 1, 5 = 5,
     * 6 = 3, the rest 0), and saveGame writes it back unchanged.
     */
    public static byte[] saveBuffer = new byte[9];
    /**
     * Read in paint with rank 4 to start the in-play fade.
     */
    public static boolean stageCleared;
    /**
     * Set when the two-way fade reaches full darkness; transitionDone is set when it has faded
     * back out.
     */
    public static boolean fadeDone;
    public static boolean transitionDone;
    private static final String[] aboutLines = new String[]{"\u793a\u4f8b-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546", "\u7f51\u5740\uff1a", "www.publisher.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000-000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@publisher.example"};
    public static final String[] helpLines = new String[]{"\u5e2e\u52a9", "\u5de6\u53f3\u65b9\u5411\u952e\u62164,6\uff1a", "\u5de6\u53f3\u8fd0\u52a8", "\u6570\u5b57\u952e5\uff1a", "\u8df3\u8dc3", "\u4e0b\u65b9\u5411\u952e\u62168\uff1a", "\u5367\u5012", "\u4e0a\u65b9\u5411\u952e\u62162\uff1a", "\u5411\u4e0a\u5c04\u51fb", "\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u83dc\u5355"};
    /**
     * Computed in drawHelp as (helpLines.length - 1) / 6 + 1. With the ten help lines that is 9 /
     * 6 + 1 = 2 pages. It stays 0 until the help screen is first drawn.
     */
    private int helpPageCount;

    /**
     * Enters state 0 and loads the splash image before the thread starts, so the first repaint
     * already has an image to draw.
     */
    public MainScreen() {
        setState((byte)0);
        gameThread = new Thread(this);
        gameThread.start();
        font = Font.getFont(0, 1, 0);
        font.charWidth('\u5bbd');
    }

    /**
     * Frame loop. Example: a tick taking 40 ms is followed by a 105 ms sleep, while a tick taking
     * 145 ms or more runs the next one at once.
     */
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            if (!inputBusy) {
                updateState();
                repaint();
                serviceRepaints();
            }
            long endTime;
            // Keep each frame at roughly 145 ms
            if ((endTime = System.currentTimeMillis()) - startTime < 145L) {
                try {
                    Thread.sleep(145L - (endTime - startTime));
                }
                catch (InterruptedException ex) {}
            }
        }
    }

    /**
     * Does per-state setup, then records the old state in previousState. counter starts at 1 for
     * the pause menu (11) and at 0 for every other state. Image slot 0 holds the splash and slot 1
     * the menu art.
     */
    private static void setState(final byte newState) {
        switch (newState) {
            case 0: {
                Sprites.loadImage((byte)0);
                break;
            }
            case 3: {
                Sprites.releaseImage((byte)0);
                Sprites.loadImage((byte)1);
                break;
            }
            case 7: {
                TileMap.frameCount = 1;
                break;
            }
            case 10: {
                TileMap.frameCount = 0;
                break;
            }
        }
        // The pause menu opens with item 1 highlighted, not item 0.
        if (newState == 11) {
            counter = 1;
        }
        else {
            counter = 0;
        }
        previousState = state;
        state = newState;
    }

    /**
     * Runs once per tick on the game thread, before repaint. States not listed here do all their
     * work in paint or key handlers.
     */
    private void updateState() {
        switch (state) {
            case 0: {
                // The splash stays for 11 ticks, about 1.6 s at 145 ms each. Then the map and
                // images load, the menu opens and the save is read, so noSaveData is known before
                // any menu key.
                ++counter;
                if (counter > 10) {
                    Sprites.loadMap("/res/mapedit.init.bin");
                    Sprites.loadImage((byte)1);
                    Sprites.loadImage((byte)2);
                    setState((byte)3);
                    loadGame();
                    break;
                }
                break;
            }
            case 7: {
                repaint();
                // The world object is built once and reused. Each entry to state 7 only calls
                // restoreState on it.
                if (engine == null) {
                    engine = new GameWorld(this);
                }
                engine.restoreState();
                setState((byte)9);
                // Clears the Sprites load count before play starts.
                Sprites.loadedCount = 0;
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                break;
            }
            case 11: {
                break;
            }
            case 10: {
                // Runs every tick while the state stays 10. The fade drawn in paint is what moves
                // the game on to the menu.
                engine.reset();
                Sprites.releaseAll();
                saveGame();
                break;
            }
            case 14: {
                // Stage advance: rank goes up by one. Once it reaches GameTables.stageLimit, the
                // world saves with true, rank goes back to 0, and the menu opens with "continue"
                // (index 1) selected. Otherwise it saves with false and loads the next stage
                // through state 7.
                newGame = false;
                ++engine.rank;
                if (engine.rank >= GameTables.stageLimit) {
                    engine.reset();
                    engine.saveState(true);
                    Sprites.releaseAll();
                    setState((byte)3);
                    counter = 1;
                    engine.rank = 0;
                    break;
                }
                engine.reset();
                engine.saveState(false);
                Sprites.releaseAll();
                setState((byte)7);
                break;
            }
        }
    }

    /**
     * Called on the UI thread. Only states with a handler react to keys, so key presses during
     * splash, loading and fades are dropped.
     */
    public final void keyPressed(final int n) {
        inputBusy = true;
        switch (state) {
            case 3: {
                handleMenuKey(n);
                break;
            }
            case 5: {
                handleHelpKey(n);
                break;
            }
            case 6: {
                handleAboutKey(n);
                break;
            }
            case 9: {
                handlePlayKey(n);
                break;
            }
            case 11: {
                handlePauseMenuKey(n);
                break;
            }
            case 19: {
                handleDialogKey(n);
                break;
            }
        }
        inputBusy = false;
    }

    /**
     * Overwrite prompt: the right soft key (-7) cancels back to the menu, and the left soft key
     * (-6) starts a new game.
     */
    private void handleDialogKey(final int n) {
        switch (n) {
            case -7: {
                setState((byte)3);
                break;
            }
            case -6: {
                newGame = true;
                Sprites.releaseImage((byte)1);
                setState((byte)7);
                break;
            }
        }
    }

    /**
     * Codes -1, -2, -5 and -6 are the FullCanvas up, down, fire and left soft key; keypad 2, 8 and
     * 5 do the same. counter is the highlighted index into mainMenuItems.
     */
    private void handleMenuKey(final int n) {
        switch (n) {
            case -6:
            case -5:
            case KEY_NUM5: {
                switch (counter) {
                    case 0: {
                        // With no save, "new game" starts at once. With a save, the overwrite
                        // prompt (state 19) is shown first.
                        if (noSaveData) {
                            newGame = true;
                            Sprites.releaseImage((byte)1);
                            setState((byte)7);
                            break;
                        }
                        setState((byte)19);
                        break;
                    }
                    case 1: {
                        newGame = false;
                        Sprites.releaseImage((byte)1);
                        // Reloads saveBuffer so "continue" uses the record as stored now, not the
                        // copy read at start-up.
                        loadGame();
                        setState((byte)7);
                        break;
                    }
                    case 2: {
                        setState((byte)5);
                        break;
                    }
                    case 3: {
                        setState((byte)6);
                        break;
                    }
                    case 4: {
                        // Exit: frees sprites, stops the loop via running, then calls
                        // GameMidlet.quit.
                        Sprites.unload();
                        setState((byte)(-1));
                        running = false;
                        GameMidlet.quit();
                        break;
                    }
                }
                break;
            }
            case -2:
            case KEY_NUM8: {
                // Down wraps from the last item to 0. With no save, index 1 is skipped, for
                // example 0 → 1 → 2.
                counter = ((counter >= mainMenuItems.length - 1) ? 0 : (counter + 1));
                if (noSaveData && counter == 1) {
                    counter = 2;
                    break;
                }
                break;
            }
            case -1:
            case KEY_NUM2: {
                // Up wraps from 0 to the last item (4). With no save it skips index 1 the other
                // way, for example 2 → 1 → 0.
                counter = ((counter <= 0) ? (mainMenuItems.length - 1) : (counter - 1));
                if (noSaveData && counter == 1) {
                    counter = 0;
                    break;
                }
                break;
            }
        }
    }

    private void handleHelpKey(final int n) {
        switch (n) {
            case -7: {
                // The right soft key goes back to wherever help was opened from. It then
                // highlights "continue" (1) when a save exists, else item 0, which overrides the
                // value setState chose.
                setState((byte)((previousState != 11) ? 3 : 11));
                if (!noSaveData) {
                    counter = 1;
                    break;
                }
                counter = 0;
                break;
            }
            case -4:
            case KEY_NUM6: {
                // Page forward with wrap-around: with 2 pages, page 1 goes back to 0.
                counter = ((counter < helpPageCount - 1) ? (counter + 1) : 0);
                break;
            }
            case -3:
            case KEY_NUM4: {
                // Page back with wrap-around: page 0 goes to the last page.
                counter = ((counter > 0) ? (counter - 1) : (helpPageCount - 1));
                break;
            }
        }
    }

    /**
     * Only the right soft key is handled; it returns to the menu with the same highlight rule as
     * help.
     */
    private void handleAboutKey(final int n) {
        switch (n) {
            case -7: {
                setState((byte)3);
                if (!noSaveData) {
                    counter = 1;
                    break;
                }
                counter = 0;
                break;
            }
        }
    }

    private void handlePlayKey(final int n) {
        // Every key goes to the game world first, so the pause key is also seen by GameWorld
        // before the state changes.
        GameWorld.pressKey(n);
        switch (n) {
            case -6: {
                setState((byte)11);
                // Clearing the player's held keys on pause stops a key that was down from staying
                // pressed after the game resumes.
                Player.bonusEnabled = true;
                Player.clearKeys();
                break;
            }
        }
    }

    private void handlePauseMenuKey(final int n) {
        switch (n) {
            case -6:
            case -5:
            case KEY_NUM5: {
                switch (counter) {
                    case 0: {
                        setState((byte)9);
                        break;
                    }
                    case 1: {
                        setState((byte)5);
                        break;
                    }
                    case 2: {
                        // "Main menu" from pause: the world resets, sprites are freed and
                        // saveBuffer is saved. noSaveData is cleared so "continue" can be chosen,
                        // and that item is highlighted.
                        engine.reset();
                        Sprites.releaseAll();
                        saveGame();
                        noSaveData = false;
                        setState((byte)3);
                        counter = 1;
                        break;
                    }
                }
                break;
            }
            case -2:
            case KEY_NUM8: {
                // Same wrap rules as the main menu, over the three pause items and with no skipped
                // index.
                counter = ((counter >= pauseMenuItems.length - 1) ? 0 : (counter + 1));
                break;
            }
            case -1:
            case KEY_NUM2: {
                counter = ((counter <= 0) ? (pauseMenuItems.length - 1) : (counter - 1));
                break;
            }
        }
    }

    /**
     * Releases matter only during play; in any other state they are ignored.
     */
    public final void keyReleased(final int n) {
        if (state == 9) {
            GameWorld.releaseKey(n);
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        switch (state) {
            case 0: {
                // Centres the splash in a 128×128 area: an image 100 px wide is drawn at x = (128
                // - 100) / 2 = 14.
                graphics.drawImage(Sprites.imageCache[0], (128 - Sprites.imageCache[0].getWidth()) / 2, (128 - Sprites.imageCache[0].getHeight()) / 2, 0);
                break;
            }
            case 3: {
                drawMainMenu(graphics);
                break;
            }
            case 5: {
                drawHelp(graphics);
                break;
            }
            case 6: {
                drawAbout(graphics);
                break;
            }
            case 7: {
                drawLoading(graphics);
                break;
            }
            case 8: {
                fillScreen(graphics, 16777215);
                if (newGame) {
                    drawTransition(graphics, 1, (byte)9);
                }
                else {
                    drawTransition(graphics, 1, (byte)9);
                }
                break;
            }
            case 9: {
                // World logic advances here on the paint path, once per frame, and only while
                // GameWorld.game.isActive is false. render then draws the world whatever that flag
                // is.
                if (!GameWorld.game.isActive) {
                    engine.update();
                }
                engine.render(graphics, true);
                drawSprites(graphics, false);
                // At rank 4, once stageCleared is set, a dark-then-light fade plays over the
                // level. The graphics are translated by the camera offset so the overlay covers
                // the visible view. Target -1 means the fade itself never changes state.
                if (engine.rank == 4 && stageCleared && !transitionDone) {
                    graphics.translate(TileMap.cameraX, TileMap.cameraY);
                    drawTransition(graphics, 0, (byte)(-1));
                }
                break;
            }
            case 10: {
                // Fade to black, then the menu. counter is set after drawTransition because
                // setState(3) resets it to 0, and this keeps "continue" highlighted.
                drawTransition(graphics, -1, (byte)3);
                counter = 1;
                break;
            }
            case 11: {
                drawPauseMenu(graphics);
                break;
            }
            case 14: {
                fillScreen(graphics, 0);
                break;
            }
            case 16: {
                drawVictory(graphics);
                break;
            }
            case 19: {
                drawOverwriteConfirm(graphics);
                break;
            }
        }
    }

    /**
     * Fills the 128×128 play area with a 0xRRGGBB colour.
     */
    private static void fillScreen(final Graphics graphics, final int n) {
        graphics.setColor(n);
        graphics.fillRect(0, 0, 128, 128);
    }

    private void drawOverwriteConfirm(final Graphics graphics) {
        drawMainMenu(graphics);
        drawConfirmButtons(graphics, true, true);
        graphics.setColor(255, 255, 255);
        graphics.drawString("\u662f\u5426\u8986\u76d6", 64, 54, 33);
        graphics.drawString("\u539f\u6765\u7684\u5b58\u6863\uff1f", 64, 80, 33);
    }

    /**
     * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the two labels to the bottom
     * corners of the 128×128 area.
     */
    private static void drawConfirmButtons(final Graphics graphics, final boolean b, final boolean b2) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(255, 255, 255);
        if (b) {
            graphics.drawString("\u786e\u5b9a", 0, 128, 36);
        }
        if (b2) {
            graphics.drawString("\u53d6\u6d88", 128, 128, 40);
        }
    }

    /**
     * Shows three rows: the previous item above, the highlighted item in the middle and the next
     * item below, each wrapping around. With counter 0 the row above shows item 4.
     */
    private void drawMainMenu(final Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(Sprites.imageCache[1], 4, 2, 20);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(2, 36, 91);
        graphics.drawString(mainMenuItems[counter - 1 < 0 ? mainMenuItems.length - 1 : counter - 1], 64, 85, 33);
        graphics.drawString(mainMenuItems[counter + 1 > mainMenuItems.length - 1 ? 0 : counter + 1], 64, 123, 33);
        // A dark copy one pixel up and left, then the bright copy, gives the highlighted label a
        // drop shadow.
        graphics.setColor(53, 53, 45);
        graphics.drawString(mainMenuItems[counter], 63, 103, 33);
        graphics.setColor(255, 242, 0);
        graphics.drawString(mainMenuItems[counter], 64, 104, 33);
    }

    private void drawLoading(final Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0, 0, 255);
        graphics.drawString("\u8bfb\u53d6\u4e2d", 64, 84, 17);
    }

    /**
     * n > 0 fades in: fadeStep starts at 18 (alpha 180) and counts down to 0, then switches to
     * state b. n < 0 fades out: fadeStep starts at 1 and counts up to 18, then fills black and
     * switches. n == 0 darkens to 20 and brightens back to 0 in two phases. A target of -1 never
     * switches state.
     */
    private void drawTransition(final Graphics graphics, final int n, final byte b) {
        if (fadeStep == 0) {
            if (n > 0) {
                fadeStep = 18;
            }
            else if (n < 0 || n == 0) {
                fadeStep = 1;
            }
        }
        if (n > 0) {
            --fadeStep;
            if (fadeStep <= 0) {
                if (b != -1) {
                    setState(b);
                }
                fadeStep = 0;
                return;
            }
        }
        else if (n < 0) {
            ++fadeStep;
            if (fadeStep >= 18) {
                fadeStep = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                if (b != -1) {
                    setState(b);
                }
                return;
            }
        }
        else if (n == 0) {
            // Darkening phase: at step 20 (alpha 200) it marks fadeDone, paints full black for
            // that frame and switches to brightening.
            if (fadePhase == 0) {
                ++fadeStep;
                if (fadeStep >= 20) {
                    fadeStep = 20;
                    fadePhase = 1;
                    fadeDone = true;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                }
            }
            else if (fadePhase == 1) {
                --fadeStep;
                if (fadeStep <= 0) {
                    fadeStep = 0;
                    transitionDone = true;
                    if (b != -1) {
                        setState(b);
                    }
                    return;
                }
            }
        }
        // Translucent black overlay whose alpha grows with fadeStep
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // The alpha byte is (|fadeStep| * 10) << 24 with black RGB, so fadeStep 18 gives
        // 0xB4000000. This needs DirectGraphics because plain MIDP Graphics cannot fill with
        // alpha.
        directGraphics.fillPolygon(new int[] {0, 128, 128, 0}, 0, new int[] {0, 0, 128, 128}, 0, 4, Math.abs(fadeStep) * 10 << 24);
    }

    /**
     * Shown for 20 frames, about 2.9 s, and then set to state 14 directly rather than through
     * setState.
     */
    private void drawVictory(final Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawString("\u606d\u559c\u901a\u5173\uff01", 64, 64, 33);
        ++counter;
        if (counter == 20) {
            counter = 0;
            state = 14;
        }
    }

    // Insertion sort of the draw list by layer
    private static void sortSprites() {
        // Orders Sprites.history by Sprites.layers, lowest layer first, so higher layers draw on
        // top. Because the compare is strict, entries with equal layers keep their order. For
        // example, layers [2, 1] become [1, 2].
        int n = -1;
        for (int i = 1; i < Sprites.historyCount; ++i) {
            if (Sprites.layers[Sprites.history[i]] < Sprites.layers[Sprites.history[i - 1]]) {
                n = Sprites.history[i];
                int n2 = i - 1;
                do {
                    Sprites.history[n2 + 1] = Sprites.history[n2];
                } while (--n2 >= 0 && Sprites.layers[n] < Sprites.layers[Sprites.history[n2]]);
                Sprites.history[n2 + 1] = n;
            }
        }
    }

    /**
     * Passing true skips sorting. history is emptied after drawing, so sprites have to be queued
     * again every frame.
     */
    private void drawSprites(final Graphics graphics, final boolean b) {
        if (!b) {
            sortSprites();
        }
        for (int i = 0; i < Sprites.historyCount; ++i) {
            Sprites.drawEntry(graphics, Sprites.history[i]);
        }
        Sprites.historyCount = 0;
        // The HUD is placed relative to the camera because the graphics are in world coordinates
        // here. Health bars are 10×5 px every 13 px, so a health of 3 draws bars at x offsets 55,
        // 68 and 81.
        graphics.drawImage(Sprites.imageCache[2], TileMap.cameraX + 5, TileMap.cameraY + 5, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawString(String.valueOf(GameWorld.savedLives), TileMap.cameraX + 27, TileMap.cameraY + 2, 0);
        for (int j = 0; j < GameWorld.savedHealth; ++j) {
            graphics.fillRect(TileMap.cameraX + 55 + j * 13, TileMap.cameraY + 5, 10, 5);
        }
    }

    private void drawAbout(final Graphics graphics) {
        fillScreen(graphics, 0);
        Sprites.drawText(graphics, "\u5173        \u4e8e", 64, 5, 17, 16777215);
        for (int i = 0; i < aboutLines.length; ++i) {
            Sprites.drawText(graphics, aboutLines[i], 64, 20 + i * 15, 17, 16777215);
        }
    }

    private void drawHelp(final Graphics graphics) {
        fillScreen(graphics, 0);
        helpPageCount = (helpLines.length - 1) / 6 + 1;
        // Brings an out-of-range page back into range. A page of -1 with 2 pages becomes (-1 + 2)
        // % 2 = 1.
        if (counter >= helpPageCount || counter < 0) {
            counter = (counter + helpPageCount) % helpPageCount;
        }
        final int n = counter * 6;
        for (int i = 0; i < 6 && n + i < helpLines.length; ++i) {
            Sprites.drawText(graphics, helpLines[n + i], 64, 5 + i * 17, 17, 16777215);
        }
        graphics.drawString("<<", 54, 128, 33);
        graphics.drawString(">>", 74, 128, 33);
    }

    private void drawPauseMenu(final Graphics graphics) {
        // Draws the frozen world under the menu. Unlike state 9, engine.update is not called, so
        // play does not advance.
        engine.render(graphics, true);
        drawSprites(graphics, false);
        graphics.translate(TileMap.cameraX, TileMap.cameraY);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Fixed half-dark overlay with alpha 120. Items sit at y = 30, 50 and 70, and the
        // highlighted one is drawn again one pixel up and left in a brighter colour.
        directGraphics.fillPolygon(new int[] {0, 128, 128, 0}, 0, new int[] {0, 0, 128, 128}, 0, 4, 120 << 24);
        for (int i = 0; i < pauseMenuItems.length; ++i) {
            graphics.setColor(0, 101, 159);
            graphics.drawString(pauseMenuItems[i], 64, 20 * (i + 1) + 10, 17);
        }
        graphics.setColor(0, 255, 222);
        graphics.drawString(pauseMenuItems[counter], 63, 20 * (counter + 1) + 10 - 1, 17);
    }

    public final void showNotify() {
    }

    /**
     * When the canvas is hidden during play, held keys are cleared and the game pauses. state is
     * set directly, so counter and previousState stay as they were.
     */
    public final void hideNotify() {
        Player.clearKeys();
        if (state == 9) {
            state = 11;
        }
    }

    /**
     * Writes the nine saveBuffer bytes to the "game" store, creating the store if needed. The
     * first save adds a record and later saves overwrite record 1. Errors are printed and the
     * store is always closed.
     */
    public static void saveGame() {
        RecordStore recordStore = null;
        try {
            try {
                recordStore = RecordStore.openRecordStore("game", true);
            }
            catch (Exception ex) {}
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < saveBuffer.length; ++i) {
                dataOutputStream.writeByte(saveBuffer[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (recordStore != null) {
                if (recordStore.getNumRecords() <= 0) {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    System.out.println("save OKKKKKK22222 the ID is " + recordStore.getNextRecordID());
                    recordStore.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
        }
        catch (Exception ex2) {
            System.err.println(ex2);
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex3) {}
            }
        }
        System.gc();
    }

    /**
     * Opening with create set to false means a missing store leaves recordStore null. That case
     * sets noSaveData and writes the defaults. Exceptions while reading are swallowed, and
     * noSaveData has already been cleared by then.
     */
    private void loadGame() {
        RecordStore recordStore = null;
        int n = 0;
        try {
            recordStore = RecordStore.openRecordStore("game", false);
        }
        catch (RecordStoreFullException ex) {}
        catch (RecordStoreNotFoundException ex2) {}
        catch (RecordStoreException ex3) {}
        try {
            if (recordStore != null) {
                noSaveData = false;
                final byte[] record = recordStore.getRecord(1);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Copies at most nine bytes and skips any extra bytes one at a time. A shorter
                // record leaves the rest of saveBuffer as it was.
                while (dataInputStream.available() != 0) {
                    if (n < saveBuffer.length) {
                        saveBuffer[n++] = dataInputStream.readByte();
                    }
                    else {
                        System.out.println("There are too many bytes");
                        dataInputStream.skipBytes(1);
                    }
                }
            }
            else {
                // No record store yet: fill in the default values
                noSaveData = true;
                for (int i = 0; i < saveBuffer.length; ++i) {
                    if (i == 5) {
                        saveBuffer[i] = 5;
                    }
                    else if (i == 6) {
                        saveBuffer[i] = 3;
                    }
                    else if (i == 0) {
                        saveBuffer[i] = 1;
                    }
                    else {
                        saveBuffer[i] = 0;
                    }
                }
            }
        }
        catch (Exception ex4) {}
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception ex5) {}
            }
        }
    }
}
