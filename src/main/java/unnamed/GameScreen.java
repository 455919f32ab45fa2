/*
 * Runs a 128×128 MIDP game's screens as a stack of fixed instances, each told apart by its kind.
 * enter pushes a screen that is not already on the stack and makes it current, and leave pops it.
 * tick routes input and then per-tick updates to the current screen. updateScreen first runs any
 * pendingAction that a dialog or the puzzle queued, so that action fires in the same tick. Text
 * screens wrap RichText into lines, scroll them, and redraw only when dirty. The puzzle keeps two
 * static 5×5 grids. drawFrame paints the loading and staged splash frames from loadStage and
 * fadeStage, and most state is static and shared with GameScreen2, LevelLoader and
 * RaycastRenderer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Picks the branch taken in the constructor, enter, paint, handleInput and updateScreen. Each
     * static screen below is built with one fixed kind.
     */
    public int kind;
    /**
     * Only kind 3 sets this. drawStack then paints the screen just below it on the stack before
     * painting it.
     */
    public boolean overlay = false;
    public static boolean running = true;
    /**
     * Stamped by the stats screen's enter. drawStats and updateStats measure elapsed time from it,
     * and updateStats zeroes it to cut the reveal short.
     */
    public static long startedAt = 0L;
    /**
     * Vertical offset at which the intro image is blitted. -62 places the 62-px image fully above
     * the top edge, and 0 shows it fully.
     */
    public int slideOffset = 0;
    /**
     * A value above 0 makes slideIntro slide the intro in. Any other value slides it out and then
     * leaves the screen. handleInput sets -1 once the last intro text is paged past, and ignores
     * keys from then on.
     */
    public int slideState = 0;
    /**
     * The row is LevelLoader.levelIndex, and each (first, count) pair read by showIntro names a run
     * of introTexts. Runs are consecutive: in row 1, pair 6 is {7, 3}, covering texts 7 to 9, and
     * the next pair starts at 10. Row 0 is empty, so showIntro with levelIndex 0 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[][] levelData = {new byte[0],
            {0, 2, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 3, 10, 3, 13, 1, 14, 1, 15, 1, 16, 2, 18, 2},
            {0, 1, 1, 2, 3, 1, 4, 1, 5, 1, 6, 1, 7, 3, 10, 1, 11, 1, 12, 1, 13, 2, 15, 2, 17, 2},
            {0, 1, 1, 1, 2, 1, 3, 4, 7, 2, 9, 2, 11, 1, 12, 2},
            {0, 2, 2, 1, 3, 2, 5, 1, 6, 1, 7, 2, 9, 1, 10, 1},
            {0, 3},
            {0, 7, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12, 2, 14, 2},
            {0, 6, 6, 3}};
    /**
     * Shown as the info text by menu id 6.
     */
    public static String defaultTitle = RichText.strings[0];
    /**
     * Indexed from levelFirst to levelLast by showIntro and by intro paging in handleInput.
     */
    public static RichText[] introTexts = null;
    /**
     * Wrapped text of a text screen, filled by setText and dropped by leave. Any screen that
     * paints it needs setText first.
     */
    public RichText[] lines = null;
    /**
     * Target for every paint. drawDialog temporarily points TextRenderer at other Graphics and
     * then restores it to this one.
     */
    public static Graphics screenGraphics;
    /**
     * Both grids are indexed [x][y] with x and y in 0..4. 0 is empty and 1 to 4 are cell states.
     * playerGrid holds what the player built, and targetGrid holds what must be matched.
     */
    public static byte[][] playerGrid = null;
    public static byte[][] targetGrid = null;
    /**
     * Counts cells placed into targetGrid during generatePuzzle. placeCell uses 0 to detect the
     * first cell.
     */
    public static int placedCount = 0;
    /**
     * Puzzle cursor, clamped to 0..4 on both axes by handleInput and reset to the centre (2, 2) by
     * generatePuzzle.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * 1 once every cell of playerGrid equals targetGrid, and 0 otherwise. It switches the puzzle
     * between play and solved drawing and decides what key bits 0x1 and 0x2 queue.
     */
    public static int solvedState = 0;
    /**
     * Current and last index into introTexts for the running intro. paint and handleInput compare
     * them to tell whether more texts follow.
     */
    public static int levelFirst = 0;
    public static int levelLast = 0;
    public static Image spareImage = null;
    /**
     * A 128×62 offscreen image, made on the first intro entry and kept for later ones. The intro
     * text panel is drawn into it and then slid onto the screen.
     */
    public static Image introImage = null;
    /**
     * drawDialog draws only while this is set and clears it afterwards. Changes that must show
     * again, such as scrolling or new text, set it back.
     */
    public boolean dirty = false;
    /**
     * Built in the constructor for kinds 1, 7 and 8. enter rebuilds it for kinds 7 and 10 so the
     * items match the current game state.
     */
    public CycleList menu = null;
    /**
     * All screens are created during class initialisation, and their constructors read
     * RichText.strings at that point.
     */
    public static final GameScreen mainMenuScreen = new GameScreen(1);
    public static final GameScreen infoScreen = new GameScreen(2);
    public static final GameScreen statsScreen = new GameScreen(4);
    public static final GameScreen introScreen = new GameScreen(3);
    public static final GameScreen playScreen = new GameScreen(5);
    public static final GameScreen puzzleScreen = new GameScreen(6);
    public static final GameScreen settingsScreen = new GameScreen(7);
    public static final GameScreen gameMenuScreen = new GameScreen(8);
    public static final GameScreen levelListScreen = new GameScreen(10);
    public static final GameScreen endScreen = new GameScreen(9);
    public static final GameScreen dialogScreen = new GameScreen(11);
    /**
     * Vector of GameScreen with the bottom at index 0. Entries are unique because enter checks
     * contains before adding.
     */
    public static Vector screenStack = new Vector();
    /**
     * Usually the top of screenStack. leave leaves it unchanged when the stack becomes empty, so
     * callers that clear the stack enter a screen right afterwards.
     */
    public static GameScreen current;
    public static TextRenderer textRenderer;
    public static GameScreen2 game;
    /**
     * When set, drawInfo leaves out its left footer label.
     */
    public static boolean hideLeftLabel = false;
    /**
     * Seven entries, one for each row the level list builds in enter.
     */
    public static final String[] levelNames = {RichText.strings[10], RichText.strings[11], RichText.strings[12],
            RichText.strings[13], RichText.strings[14], RichText.strings[15], RichText.strings[16]};
    /**
     * Dialog geometry, computed by setText for kind 11 and read by paint.
     */
    public static int dialogHeight;
    public static int dialogX;
    public static int dialogY;
    /**
     * Horizontal offsets for the two lines drawBoardFrame draws over the menu view, re-rolled on
     * every main-menu tick.
     */
    public static int jitterNear;
    public static int jitterFar;
    /**
     * Screen rectangle used by the info, settings and dialog layouts. The main menu and play
     * screen reset it to the full 128×128 area.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Footer labels for the dialog screen, set by openMessage and openChoice. A null label is not
     * drawn.
     */
    public static String leftLabel;
    public static String rightLabel;
    /**
     * pendingAction values stored when the dialog closes with key bit 0x1 (confirm) or 0x2
     * (cancel). runPendingAction reads them: 1 requests exit, 2 returns to the main menu, 3 resets
     * the stores, 4 clears the puzzle, 6 closes the puzzle, and 0 does nothing.
     */
    public static int confirmAction;
    public static int cancelAction;
    /**
     * Footer labels for the info screen, set by the menu actions that open it.
     */
    public static String infoLeftLabel;
    public static String infoRightLabel;
    /**
     * Number of wrapped lines that fit in textHeight.
     */
    public int visibleLines;
    public int scrollTrackLength;
    /**
     * Scroll thumb movement per hidden line, in hundredths of a pixel. This keeps the thumb
     * position in integer arithmetic.
     */
    public int scrollStep;
    /**
     * Index of the first wrapped line shown. setText resets it, and the scroll keys keep it
     * between 0 and lines.length - visibleLines.
     */
    public int scrollLine = 0;
    /**
     * Pixel height left for text after the 8-px top margin and the 11-px footer.
     */
    public int textHeight;
    /**
     * Level number that playScreen.enter passes to LevelLoader.showLevel. selectLevel sets it.
     */
    public static int pendingLevel;
    /**
     * puzzleCells is the number of target cells. cellsLeft counts down with each player toggle and
     * is restored from puzzleCells when the grid is reset.
     */
    public static int puzzleCells;
    public static int cellsLeft;
    public static StringBuffer labelBuffer = new StringBuffer(30);
    /**
     * Action queued by input for the next runPendingAction. It is reset to 0 after each run, so an
     * action fires once.
     */
    public static int pendingAction;
    /**
     * Splash and loading stages painted by drawFrame. The higher of the two is drawn, and
     * fadeStage counts down as frames pass.
     */
    public static int fadeStage;
    public static int loadStage;
    /**
     * Holds a duration until the current fade stage first draws, then an absolute time. drawFrame
     * adds the current time when it sets fadeDone.
     */
    public static long fadeDeadline;
    /**
     * Set once fadeDeadline has been turned into an absolute time for the current stage, and
     * cleared when the stage steps down.
     */
    public static boolean fadeDone;

    /**
     * Builds the fixed menus. The main menu uses a non-wrapping list, the game and settings menus
     * use wrapping lists, and the intro is marked as an overlay. Menu item ids are the action
     * numbers that onMenuItem handles.
     */
    private GameScreen(final int kind) {
        this.kind = kind;
        switch (kind) {
            case 1: {
                // Main menu ids lead to the level list (4), settings (3), the info text (6), the
                // version text (5) and an exit choice (10) whose confirm queues action 1.
                this.menu = new CycleList(false);
                this.menu.addItem(RichText.strings[5], 4);
                this.menu.addItem(RichText.strings[3], 3);
                this.menu.addItem(RichText.strings[7], 6);
                this.menu.addItem(RichText.strings[8], 5);
                this.menu.addItemAndSelect(RichText.strings[9], 10, false, true);
                break;
            }
            // Returns without further setup. The intro gets its text from setText and its slide
            // position from enter.
            case 3: {
                this.overlay = true;
                return;
            }
            // selected is the id that key bit 0x2 runs in handleMenuKeys. 8 makes that key close
            // the screen through onMenuItem, though enter replaces both the list and this id for
            // settings.
            case 7: {
                this.menu = new CycleList(true);
                this.menu.selected = 8;
                return;
            }
            // Game menu ids 19 close it, 6 shows the info text, 3 opens settings, and 12 opens a
            // choice whose confirm queues action 2 (return to the main menu).
            case 8: {
                this.menu = new CycleList(true);
                this.menu.addItemAndSelect(RichText.strings[1], 19, false, true);
                this.menu.addItem(RichText.strings[2], 6);
                this.menu.addItem(RichText.strings[3], 3);
                this.menu.addItem(RichText.strings[4], 12);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reads current twice. If handleInput left or entered a screen, updateScreen runs on the new
     * current screen, and a queued action runs in this same tick.
     */
    public static void tick() {
        GameScreen.current.handleInput();
        GameScreen.current.updateScreen();
    }

    /**
     * An overlay screen must have a screen beneath it on the stack, because size() - 2 is read
     * without a check. The screen below is painted first so the overlay lands on top.
     */
    public static void drawStack() {
        if (GameScreen.current.overlay) {
            ((GameScreen) GameScreen.screenStack.elementAt(GameScreen.screenStack.size() - 2)).paint();
        }
        GameScreen.current.paint();
    }

    /**
     * Sets up the screen for its kind and then pushes it. A screen already on the stack is neither
     * moved nor made current, so setText can call this again safely while a dialog is open.
     */
    public final void enter() {
        switch (this.kind) {
            // Entering the main menu empties the whole stack, so it becomes the only screen.
            case 1: {
                GameScreen.panelY = 0;
                GameScreen.panelX = 0;
                GameScreen.panelWidth = 128;
                GameScreen.panelHeight = 128;
                clearStack();
                this.menu.cursor = 0;
                if (LevelLoader.levelIndex != 0) {
                    RaycastRenderer.selectPalette(0);
                }
                // Adds 15 on every entry to the main menu, so the offset grows with each return.
                RaycastRenderer.shadeOffset += 15;
                LevelLoader.dispatchEvent(LevelLoader.makeEvent3(0, 5, 0));
                break;
            }
            // These screens draw only when dirty, so entering forces one redraw.
            case 2:
            case 9:
            case 11: {
                this.dirty = true;
                break;
            }
            // The intro starts hidden above the screen, and slideIntro moves it down 10 px per
            // tick.
            case 3: {
                this.slideOffset = -62;
                this.slideState = 1;
                if (GameScreen.introImage == null) {
                    GameScreen.introImage = Image.createImage(128, 62);
                    GameScreen.introImage.getGraphics();
                }
                this.dirty = true;
                break;
            }
            case 4: {
                GameScreen.startedAt = System.currentTimeMillis();
                GameScreen2.clearKeys();
                break;
            }
            // Loads pendingLevel first, then restores the full-screen panel for in-game dialogs.
            case 5: {
                LevelLoader.showLevel(GameScreen.pendingLevel, GameScreen2.loadProgress, 100);
                GameScreen.panelY = 0;
                GameScreen.panelX = 0;
                GameScreen.panelWidth = 128;
                GameScreen.panelHeight = 128;
                // Read when settings are entered and cleared by resume. While set, the puzzle-size
                // item (16) and the reset item (17) are left out of settings.
                GameScreen2.canvasReady = true;
                break;
            }
            case 6: {
                generatePuzzle();
                break;
            }
            // Rebuilt on each entry so items follow canvasReady. selected 18 makes key bit 0x2
            // close settings and save the options record.
            case 7: {
                this.menu = new CycleList(true);
                if (!GameScreen2.canvasReady) {
                    this.menu.addItem(RichText.strings[17], 16);
                }
                this.menu.addItem(RichText.strings[18], 15);
                this.menu.addItem(RichText.strings[19], 20);
                this.menu.addItem(RichText.strings[20], 21);
                if (!GameScreen2.canvasReady) {
                    this.menu.addItem(RichText.strings[21], 17);
                }
                this.menu.selected = 18;
                break;
            }
            case 8: {
                this.menu.cursor = 0;
                break;
            }
            // Lists all seven levels. The first progress[0][0] entries open with id 13, and the
            // rest use the locked label with id -1, which onMenuItem ignores.
            case 10: {
                this.menu = new CycleList(true);
                final byte unlocked = GameScreen2.progress[0][0];
                for (int i = 0; i < 7; ++i) {
                    if (i < unlocked) {
                        this.menu.addItem(GameScreen.levelNames[i], 13);
                    }
                    else {
                        this.menu.addItem(RichText.strings[22], -1);
                    }
                }
                // Starts on the last unlocked level. For example, with 3 unlocked the cursor is 2,
                // and id 13 then calls selectLevel(3), because level numbers are one-based.
                this.menu.cursor = unlocked - 1;
                this.menu.selected = 8;
                break;
            }
            default: {
                break;
            }
        }
        // Pushes only screens not yet on the stack, which keeps screenStack free of duplicates.
        if (!GameScreen.screenStack.contains(this)) {
            GameScreen.screenStack.addElement(this);
            GameScreen.current = this;
        }
    }

    /**
     * Removes the bottom screen until none remain, through leave so each screen drops its text.
     * current may still point at a removed screen afterwards, which is why callers enter a screen
     * next.
     */
    private static void clearStack() {
        while (GameScreen.screenStack.size() != 0) {
            ((GameScreen) GameScreen.screenStack.elementAt(0)).leave();
        }
    }

    /**
     * Pops this screen wherever it sits on the stack. current moves to the new top only if this
     * screen was current and something remains.
     */
    public final void leave() {
        this.lines = null;
        GameScreen.screenStack.removeElement(this);
        int top;
        if (this == GameScreen.current && (top = GameScreen.screenStack.size() - 1) >= 0) {
            GameScreen.current = (GameScreen) GameScreen.screenStack.elementAt(top);
        }
    }

    /**
     * Screens 2, 11 and the intro draw through drawDialog, so they change on screen only after
     * dirty is set. The intro draws into introImage and then blits it at slideOffset.
     */
    public final void paint() {
        switch (this.kind) {
            case 1: {
                this.drawPicker();
                return;
            }
            case 2: {
                GameScreen.screenGraphics.setClip(0, 0, 128, 128);
                this.drawDialog(GameScreen.screenGraphics, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight, GameScreen.infoLeftLabel, GameScreen.infoRightLabel, 0);
                return;
            }
            case 3: {
                // The footer label depends on the scroll page. On the last page (scrollLine >=
                // lines.length - visibleLines, for example scrollLine 2 with 5 lines and 3
                // visible) it shows strings[23] when another intro text follows and strings[24]
                // for the final one; earlier pages show strings[25].
                this.drawDialog(GameScreen.introImage.getGraphics(), 0, 0, 128, 62, (this.scrollLine >= this.lines.length - this.visibleLines) ? ((GameScreen.levelFirst < GameScreen.levelLast) ? RichText.strings[23] : RichText.strings[24]) : RichText.strings[25], null, 0);
                GameScreen.screenGraphics.setClip(0, 0, 128, 62);
                GameScreen.screenGraphics.drawImage(GameScreen.introImage, 0, this.slideOffset, 0);
                return;
            }
            case 4: {
                drawStats();
                return;
            }
            case 5: {
                GameScreen.game.paintBuffer();
                return;
            }
            case 6: {
                drawPuzzle();
                return;
            }
            case 7: {
                this.drawSettings();
                break;
            }
            case 8: {
                this.drawGameMenu();
                return;
            }
            case 9: {
                this.drawInfo();
                return;
            }
            case 10: {
                this.drawLevelList();
                return;
            }
            case 11: {
                GameScreen.screenGraphics.setClip(0, 0, 128, 128);
                this.drawDialog(GameScreen.screenGraphics, GameScreen.dialogX, GameScreen.dialogY, 110, GameScreen.dialogHeight, GameScreen.leftLabel, GameScreen.rightLabel, 17);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the menu backdrop: background, HUD buffer, and the freshly rendered view, centred in
     * the 82-px band that starts at y 47.
     */
    private static void drawBoardFrame() {
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
        GameScreen.screenGraphics.drawImage(GameScreen2.backgroundImage, 0, 0, 0);
        GameScreen.screenGraphics.drawImage(GameScreen2.hudBuffer, 6, 6, 0);
        GameScreen2.instance.updateScrollBuffer();
        GameScreen2.worldView.renderColumns();
        final int width = GameScreen2.viewWidth;
        final int height = GameScreen2.viewHeight - 2;
        // Shift binds looser than minus, so this is (128 - width) / 2. For width 96 and viewHeight
        // 62, height is 60, left is 16 and top is (22 >> 1) + 47 = 58.
        final int left = 128 - width >> 1;
        final int top = (82 - height >> 1) + 47;
        GameScreen.screenGraphics.setClip(left, top, width, height);
        // An offset of width skips the first pixel row of canvasPixels. With height viewHeight -
        // 2, the rows copied are 1 through viewHeight - 2.
        GameScreen.screenGraphics.drawRGB(RaycastRenderer.canvasPixels, width, width, left, top, width, height, false);
        GameScreen.screenGraphics.setColor(200, 200, 200);
        // The two lines sit 26 and 56 px left of the view's right edge. They are shifted by the
        // jitter values that turnMenuView re-rolls on every main-menu tick.
        GameScreen.screenGraphics.drawLine(width - 26 + GameScreen.jitterNear + left, top, width - 26 + GameScreen.jitterNear + left, top + height - 1);
        GameScreen.screenGraphics.setColor(150, 150, 150);
        GameScreen.screenGraphics.drawLine(width - 56 + GameScreen.jitterFar + left, top, width - 56 + GameScreen.jitterFar + left, top + height - 1);
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
    }

    /**
     * Casts the rays before drawBoardFrame renders columns from them, and labels the current item
     * between arrows near the bottom.
     */
    private void drawPicker() {
        GameScreen2.worldView.castRays();
        drawBoardFrame();
        final CycleList.Item menuItem = (CycleList.Item) this.menu.items.elementAt(this.menu.cursor);
        // Anchor 17 is Graphics.HCENTER | TOP, so the label is centred on x 64.
        drawShadowedText(new StringBuffer().append(" < ").append(describeItem(menuItem)).append(" > ").toString(), 64, 114, 16095752, 0, 17);
    }

    /**
     * Draws the string eight times at the one-pixel offsets around the position in the shadow
     * colour, then once in the main colour on top. The result is a one-pixel outline.
     */
    private static void drawShadowedText(final String s, final int x, final int y, final int color, final int shadowColor, final int anchor) {
        // Colours are set on TextRenderer.graphics, which is whatever Graphics drawDialog last
        // pointed TextRenderer at. Other callers therefore draw to the screen.
        TextRenderer.graphics.setColor(shadowColor);
        GameScreen.textRenderer.drawString(s, x - 1, y, anchor);
        GameScreen.textRenderer.drawString(s, x + 1, y, anchor);
        GameScreen.textRenderer.drawString(s, x, y + 1, anchor);
        GameScreen.textRenderer.drawString(s, x, y - 1, anchor);
        GameScreen.textRenderer.drawString(s, x - 1, y - 1, anchor);
        GameScreen.textRenderer.drawString(s, x + 1, y + 1, anchor);
        GameScreen.textRenderer.drawString(s, x - 1, y + 1, anchor);
        GameScreen.textRenderer.drawString(s, x + 1, y - 1, anchor);
        TextRenderer.graphics.setColor(color);
        GameScreen.textRenderer.drawString(s, x, y, anchor);
    }

    /**
     * Leaves the clip set to the panel rectangle. Callers that draw outside it reset the clip
     * themselves.
     */
    private static void drawPanel(final Graphics graphics, final String title, final int x, final int y, final int width, int height, final boolean withFooter) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(12108458);
        if (title != null) {
            GameScreen.textRenderer.drawString(title, x + (width >> 1), y + 2, 17);
        }
        graphics.setColor(8096104);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(5853743);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        // With a footer, the grid stops 11 px above the bottom and the footer bar fills the gap.
        if (withFooter) {
            height -= 11;
        }
        graphics.setColor(6182709);
        // Grid lines are 12 px apart and centred. For width 128, columns is 9, so 10 lines are
        // drawn from x + 10 to x + 118; the 20 px that remain are split evenly.
        final int columns = width / 12 - 1;
        final int startX = x + (width - columns * 12) / 2;
        for (int i = 0; i < columns + 1; ++i) {
            graphics.drawLine(startX + i * 12, y + 1, startX + i * 12, y + height - 2);
        }
        // For a 128-px panel with footer, height is 117 here. rows is 8, and the lines run from y
        // + 10 in 12-px steps.
        final int rows = height / 12 - 1;
        final int startY = y + (height - rows * 12) / 2;
        for (int i = 0; i < rows + 1; ++i) {
            graphics.drawLine(x + 1, startY + i * 12, x + width - 2, startY + i * 12);
        }
        // Divider line, a darker line under it, and a 7-px filled strip where the footer labels
        // are drawn.
        if (withFooter) {
            graphics.setColor(8096104);
            graphics.drawLine(x + 1, y + height, x + width - 2, y + height);
            graphics.setColor(5853743);
            graphics.drawLine(x + 1, y + height + 1, x + width - 2, y + height + 1);
            graphics.setColor(7366982);
            graphics.fillRect(x + 1, y + height + 2, width - 2, 7);
        }
    }

    /**
     * Used for dialogs and info screens. The height is ignored for the dialog kind, which sizes
     * itself.
     */
    public final void showText(final String s, final int width, final int height) {
        this.setText(new RichText(s), width, height);
    }

    /**
     * Wraps the text, works out how many lines fit and the scroll bar scale, then enters the
     * screen. The text width is the panel width less 15 px.
     */
    private void setText(final RichText text, final int width, int height) {
        this.dirty = true;
        final int lineHeight = GameScreen.textRenderer.getLineHeight();
        // Wrapping width for a 110-px dialog is 95 px.
        this.lines = GameScreen.textRenderer.paginate(text, width - 5 - 10);
        if (this.kind == 11) {
            // dialogs size themselves to their text, limited to the panel height
            GameScreen.dialogHeight = this.lines.length * lineHeight + 8 + 11 + 4;
            if (GameScreen.dialogHeight > GameScreen.panelHeight) {
                GameScreen.dialogHeight = (GameScreen.panelHeight - 8 - 11 - 4) / lineHeight * lineHeight + 8 + 11 + 4;
            }
            height = GameScreen.dialogHeight;
            GameScreen.dialogX = (128 - width) / 2;
            GameScreen.dialogY = (GameScreen.panelHeight - GameScreen.dialogHeight) / 2 + GameScreen.panelY;
        }
        // textHeight subtracts the 8-px top margin and the 11-px footer. For the 62-px intro this
        // leaves 43 px.
        this.textHeight = height - 8 - 11;
        // Integer division drops any partial line. For example, a 43-px text area with a 10-px
        // line height shows 4 lines.
        this.visibleLines = this.textHeight / lineHeight;
        // The track is one pixel shorter than the visible lines' total height. With 10 visible
        // lines of 10 px it is 99 px.
        this.scrollTrackLength = this.visibleLines * lineHeight + 2 - 3;
        // scrollStep is set only when text overflows, and drawDialog draws the bar only in that
        // case. For example, 15 lines with 10 visible hide 5, so the step is 99 * 100 / 5 = 1980,
        // and scrollLine 5 puts the thumb 99 px down.
        if (this.lines.length > this.visibleLines) {
            this.scrollStep = this.scrollTrackLength * 100 / (this.lines.length - this.visibleLines);
        }
        // New text always opens at its first line.
        this.scrollLine = 0;
        // Pushes the screen if it is not already shown. For the intro while paging, it is already
        // on the stack and stays in place.
        this.enter();
    }

    /**
     * Draws a footer panel, the visible slice of lines, a scroll bar when text overflows, and the
     * footer labels. All of this happens only when dirty is set.
     */
    private void drawDialog(final Graphics graphics, final int x, final int y, final int width, final int height, final String leftText, final String rightText, final int align) {
        if (this.dirty) {
            final int left = x;
            final int top = y;
            this.dirty = false;
            // Text for this draw goes to the given Graphics, which is the intro's offscreen image
            // for kind 3. It is switched back to the screen at the end.
            TextRenderer.setGraphics(graphics);
            drawPanel(graphics, null, left, top, width, height, true);
            graphics.setColor(12108458);
            GameScreen.textRenderer.setColor(12108458);
            // Bit 0x1 of the anchor is Graphics.HCENTER. Centred dialogs pass 17, so lines are
            // centred on the panel middle; anchor 0 starts them 5 px from the left.
            final int linesX = ((align & 0x1) != 0x0) ? (left + width / 2) : (left + 5);
            // The negative offset scrolls the text up by whole lines. For example, scrollLine 2
            // with a 10-px line height draws from -20, clipped to textHeight.
            GameScreen.textRenderer.drawPages(this.lines, linesX, top + 8, this.textHeight, -this.scrollLine * GameScreen.textRenderer.getLineHeight(), align, true);
            int hidden;
            // hidden is the number of lines that do not fit. The bar is drawn only when it is
            // positive.
            if ((hidden = this.lines.length - this.visibleLines) > 0) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.drawLine(left + width - 5, top + 8 - 2, left + width - 5, top + 8 - 2 + this.scrollTrackLength + 1);
                graphics.setColor(12108458);
                // Caps the thumb at the last scroll position, so it cannot pass the end of the
                // track.
                if (hidden > this.scrollLine) {
                    hidden = this.scrollLine;
                }
                graphics.fillRect(left + width - 7, top + 8 - 2 + hidden * this.scrollStep / 100, 5, 3);
            }
            if (rightText != null) {
                drawShadowedText(rightText, left + width - 5, top + height - 8, 16095752, 0, 24);
            }
            if (leftText != null) {
                drawShadowedText(leftText, left + 5, top + height - 8, 16095752, 0, 20);
            }
            // Restores text output to the screen so later text drawing does not go to an offscreen
            // image.
            TextRenderer.setGraphics(GameScreen.screenGraphics);
        }
    }

    /**
     * The queued action runs first for every kind. Per-kind updates then animate the menu view,
     * slide the intro or advance the stats.
     */
    private void updateScreen() {
        runPendingAction();
        switch (this.kind) {
            case 1: {
                turnMenuView();
                return;
            }
            case 3: {
                this.slideIntro();
                return;
            }
            case 4: {
                this.updateStats();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Menu kinds 1, 7, 10 and 8 fall through to handleMenuKeys; kind 8 first checks cheat codes.
     * Every other kind handles its own keys and returns.
     */
    private void handleInput() {
        switch (this.kind) {
            case 1:
            case 7:
            case 10: {
                break;
            }
            // Key bit 0x2 closes the info screen. Bits 0x10 and 0x8 scroll one line down or up
            // when the text overflows.
            case 2: {
                if ((0x2 & GameScreen2.pressedKeys) != 0x0) {
                    this.leave();
                    return;
                }
                if (this.visibleLines < this.lines.length) {
                    // When scrolling down, dirty is set only if the new position is in range. At
                    // the end the value is clamped back and no redraw happens.
                    if ((0x10 & GameScreen2.pressedKeys) != 0x0) {
                        ++this.scrollLine;
                        if (this.scrollLine + this.visibleLines > this.lines.length) {
                            this.scrollLine = this.lines.length - this.visibleLines;
                        }
                        else {
                            this.dirty = true;
                        }
                    }
                    // At the top, scrolling up clamps to 0 and returns without a redraw.
                    if ((0x8 & GameScreen2.pressedKeys) != 0x0) {
                        --this.scrollLine;
                        if (this.scrollLine < 0) {
                            this.scrollLine = 0;
                            return;
                        }
                        this.dirty = true;
                        return;
                    }
                }
                return;
            }
            // Intro: 0x10 and 0x8 scroll one line within the current text. 0x5 pages forward a
            // full screen and moves to the next intro text after the last page.
            case 3: {
                // While sliding out, keys are ignored so the text cannot change under the
                // animation.
                if (this.slideState == -1) {
                    return;
                }
                boolean finished = false;
                if (this.visibleLines < this.lines.length) {
                    if ((0x10 & GameScreen2.pressedKeys) != 0x0 && this.scrollLine + this.visibleLines < this.lines.length) {
                        ++this.scrollLine;
                        this.dirty = true;
                    }
                    if ((0x8 & GameScreen2.pressedKeys) != 0x0 && this.scrollLine > 0) {
                        --this.scrollLine;
                        this.dirty = true;
                    }
                }
                // For example, with 7 lines and 3 visible, presses take scrollLine to 3, then 6,
                // then 9. At 9 the next text loads, or the intro starts to close.
                if ((0x5 & GameScreen2.pressedKeys) != 0x0) {
                    this.dirty = true;
                    this.scrollLine += this.visibleLines;
                    if (this.scrollLine >= this.lines.length) {
                        // The next text replaces the current one in place. slideOffset 0 keeps it
                        // fully shown instead of sliding in again.
                        if (GameScreen.levelFirst < GameScreen.levelLast) {
                            ++GameScreen.levelFirst;
                            GameScreen.introScreen.setText(GameScreen.introTexts[GameScreen.levelFirst], 128, 62);
                            GameScreen.introScreen.slideOffset = 0;
                        }
                        else {
                            // The last text was paged past. No redraw is needed, and the slide-out
                            // begins.
                            this.dirty = false;
                            finished = true;
                        }
                    }
                }
                if (finished) {
                    this.slideState = -1;
                }
                return;
            }
            case 5: {
                GameScreen.game.updateFrame();
                return;
            }
            // Puzzle: 0x1020 and 0x4040 move the cursor in x, and 0x408 and 0x10010 move it in y,
            // each clamped to 0..4.
            case 6: {
                if ((0x1020 & GameScreen2.pressedKeys) != 0x0) {
                    --GameScreen.cursorX;
                    if (GameScreen.cursorX < 0) {
                        GameScreen.cursorX = 0;
                    }
                }
                if ((0x4040 & GameScreen2.pressedKeys) != 0x0) {
                    ++GameScreen.cursorX;
                    if (GameScreen.cursorX == 5) {
                        GameScreen.cursorX = 4;
                    }
                }
                if ((0x408 & GameScreen2.pressedKeys) != 0x0) {
                    --GameScreen.cursorY;
                    if (GameScreen.cursorY < 0) {
                        GameScreen.cursorY = 0;
                    }
                }
                if ((0x10010 & GameScreen2.pressedKeys) != 0x0) {
                    ++GameScreen.cursorY;
                    if (GameScreen.cursorY == 5) {
                        GameScreen.cursorY = 4;
                    }
                }
                // Confirm queues action 5 when solved, which collects and closes. Otherwise it
                // queues action 7, which asks whether to clear the grid.
                if ((0x1 & GameScreen2.pressedKeys) != 0x0) {
                    if (GameScreen.solvedState == 1) {
                        GameScreen.pendingAction = 5;
                    }
                    else {
                        GameScreen.pendingAction = 7;
                    }
                }
                // Back queues action 5. runPendingAction closes a solved puzzle and asks before
                // closing an unsolved one. This check comes after confirm, so when both bits are
                // set, back's action wins.
                if ((0x2 & GameScreen2.pressedKeys) != 0x0) {
                    GameScreen.pendingAction = 5;
                    return;
                }
                // Toggle runs after the action keys, so a toggle that completes the grid is judged
                // in this same tick.
                if ((0x2004 & GameScreen2.pressedKeys) != 0x0) {
                    toggleCell();
                }
                // With cheatFlags[7] set, key bit 0x40000 marks the puzzle solved without checking
                // the grids.
                if (GameScreen2.cheatFlags[7] != 0 && (0x40000 & GameScreen2.pressedKeys) != 0x0) {
                    GameScreen.solvedState = 1;
                    return;
                }
                return;
            }
            // Falls through to handleMenuKeys after the cheat check.
            case 8: {
                GameScreen2.checkCheatCodes();
                break;
            }
            // Confirm reloads the current level from the start, except at level index 7. Back
            // returns to the main menu.
            case 9: {
                if ((0x1 & GameScreen2.pressedKeys) != 0x0 && LevelLoader.levelIndex != 7) {
                    this.leave();
                    LevelLoader.showLevel(LevelLoader.levelIndex, 0, 100);
                }
                if ((0x2 & GameScreen2.pressedKeys) != 0x0) {
                    this.leave();
                    resume();
                    return;
                }
                return;
            }
            // Confirm or back copies the matching action into pendingAction and closes the dialog.
            // The action runs in this tick's updateScreen.
            case 11: {
                if ((0x1 & GameScreen2.pressedKeys) != 0x0) {
                    GameScreen.pendingAction = GameScreen.confirmAction;
                    this.leave();
                    return;
                }
                if ((0x2 & GameScreen2.pressedKeys) != 0x0) {
                    GameScreen.pendingAction = GameScreen.cancelAction;
                    this.leave();
                    return;
                }
                if (this.visibleLines < this.lines.length) {
                    if ((0x10 & GameScreen2.pressedKeys) != 0x0) {
                        ++this.scrollLine;
                        if (this.scrollLine + this.visibleLines > this.lines.length) {
                            this.scrollLine = this.lines.length - this.visibleLines;
                        }
                        else {
                            this.dirty = true;
                        }
                    }
                    if ((0x8 & GameScreen2.pressedKeys) != 0x0) {
                        --this.scrollLine;
                        if (this.scrollLine < 0) {
                            this.scrollLine = 0;
                            return;
                        }
                        this.dirty = true;
                        return;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        this.handleMenuKeys();
    }

    private static void selectLevel(final int level) {
        // Clears the stack and resets failureCount before the play screen loads pendingLevel.
        clearStack();
        LevelLoader.failureCount = 0;
        GameScreen.pendingLevel = level;
        GameScreen.playScreen.enter();
    }

    /**
     * Runs every main-menu tick: it turns the view 2 units and re-rolls both line offsets for
     * drawBoardFrame.
     */
    private static void turnMenuView() {
        RaycastRenderer.setViewAngle(RaycastRenderer.viewAngle + 2);
        GameScreen.jitterNear = GameScreen2.randomInt(10);
        GameScreen.jitterFar = GameScreen2.randomInt(20);
    }

    /**
     * Entering the main menu clears the stack. Clearing canvasReady brings back the settings items
     * that are hidden in-game.
     */
    public static void resume() {
        GameScreen.mainMenuScreen.enter();
        GameScreen2.canvasReady = false;
    }

    /**
     * Pair n of the current level's row names the run of texts. For example, levelIndex 1 with n 0
     * reads {0, 2}, so levelFirst is 0 and levelLast is 1. setText then shows text 0 and pushes
     * the intro over the current screen.
     */
    public static void showIntro(final int n) {
        GameScreen.levelFirst = GameScreen.levelData[LevelLoader.levelIndex][n * 2];
        GameScreen.levelLast = GameScreen.levelFirst + GameScreen.levelData[LevelLoader.levelIndex][n * 2 + 1] - 1;
        GameScreen.introScreen.setText(GameScreen.introTexts[GameScreen.levelFirst], 128, 62);
    }

    /**
     * Sliding in from -62 in 10-px steps gives -52, -42 and so on to -2; the next +8 is clamped to
     * 0, taking 7 ticks. Sliding out from 0 reaches -70 after 7 ticks, and the following tick
     * leaves.
     */
    private void slideIntro() {
        if (this.slideState > 0) {
            if (this.slideOffset < 0) {
                this.slideOffset += 10;
                if (this.slideOffset > 0) {
                    this.slideOffset = 0;
                    return;
                }
            }
        }
        else {
            if (this.slideOffset > -62) {
                this.slideOffset -= 10;
                return;
            }
            this.leave();
        }
    }

    /**
     * Redraws the HUD and the 3D view under the dialog every frame. The HUD background is anchored
     * LEFT | BOTTOM (36) at the bottom edge.
     */
    private void drawInfo() {
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen2.instance.drawHud();
        GameScreen.screenGraphics.drawImage(GameScreen2.hudBackground, 0, 128, 36);
        final int viewX = GameScreen2.viewX;
        final int viewY = GameScreen2.viewY;
        final int width = GameScreen2.viewWidth;
        final int height = GameScreen2.viewHeight - 2;
        GameScreen.screenGraphics.drawRGB(RaycastRenderer.canvasPixels, width, width, viewX, viewY, width, height, false);
        // Setting dirty on every call makes drawDialog repaint its panel over the freshly drawn
        // view each frame.
        this.dirty = true;
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        // Uses the shared panel rectangle. The left label is omitted when hideLeftLabel is set.
        this.drawDialog(GameScreen.screenGraphics, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight, GameScreen.hideLeftLabel ? null : RichText.strings[26], RichText.strings[27], 0);
    }

    /**
     * Draws the view as a backdrop, a full-screen panel, the headings and up to three count lines.
     */
    private static void drawStats() {
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen2.instance.drawHud();
        GameScreen.screenGraphics.drawImage(GameScreen2.hudBackground, 0, 128, 36);
        final int viewX = GameScreen2.viewX;
        final int viewY = GameScreen2.viewY;
        final int width = GameScreen2.viewWidth;
        final int height = GameScreen2.viewHeight - 2;
        GameScreen.screenGraphics.drawRGB(RaycastRenderer.canvasPixels, width, width, viewX, viewY, width, height, false);
        // The panel covers the whole screen, so only its drawn grid and footer remain visible over
        // the view.
        drawPanel(GameScreen.screenGraphics, null, 0, 0, 128, 128, true);
        drawShadowedText(RichText.strings[30], 5, 120, 16095752, 0, 20);
        drawShadowedText(RichText.strings[31], 123, 120, 16095752, 0, 24);
        GameScreen.textRenderer.drawString(RichText.strings[32], 64, 8, 17);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen.textRenderer.drawString(RichText.strings[33], 64, 30, 17);
        GameScreen.screenGraphics.setColor(12108458);
        // the stat lines appear one after another, a second apart
        if (GameScreen2.frameTime - GameScreen.startedAt > 1000L) {
            GameScreen.textRenderer.drawString(new StringBuffer().append(RichText.strings[34]).append(GameScreen2.enemiesKilled).append(RichText.strings[37]).append(GameScreen2.enemyCount).toString(), 64, 60, 17);
        }
        if (GameScreen2.frameTime - GameScreen.startedAt > 2000L) {
            GameScreen.textRenderer.drawString(new StringBuffer().append(RichText.strings[35]).append(GameScreen2.secretsFound).append(RichText.strings[37]).append(GameScreen2.secretCount).toString(), 64, 80, 17);
        }
        if (GameScreen2.frameTime - GameScreen.startedAt > 3000L) {
            GameScreen.textRenderer.drawString(new StringBuffer().append(RichText.strings[36]).append(GameScreen2.treasuresFound).append(RichText.strings[37]).append(GameScreen2.treasureCount).toString(), 64, 100, 17);
        }
    }

    /**
     * Lists items in 13-px rows, centred in the 108 px below y 20. The cursor item is drawn
     * shadowed in white.
     */
    private void drawGameMenu() {
        drawPanel(GameScreen.screenGraphics, null, 0, 0, 128, 128, true);
        drawShadowedText(RichText.strings[38], GameScreen.panelX + GameScreen.panelWidth - 5, GameScreen.panelY + GameScreen.panelHeight - 8, 16095752, 0, 24);
        drawShadowedText(RichText.strings[39], 64, 10, 16095752, 0, 17);
        final int size = this.menu.items.size();
        // For 4 items, top is (108 - 52) / 2 + 20 = 48, so rows sit at 48, 61, 74 and 87.
        final int top = (108 - 13 * size >> 1) + 20;
        for (int i = 0; i < size; ++i) {
            final CycleList.Item menuItem = (CycleList.Item) this.menu.items.elementAt(i);
            if (i == this.menu.cursor) {
                drawShadowedText(describeItem(menuItem), 64, top + 13 * i, 16777215, 0, 17);
            }
            else {
                GameScreen.screenGraphics.setColor(12108458);
                GameScreen.textRenderer.drawString(describeItem(menuItem), 64, top + 13 * i, 17);
            }
        }
    }

    /**
     * Rows start 25 px below panelY and are 13 px apart, so the seventh row is at panelY + 103.
     */
    private void drawLevelList() {
        drawPanel(GameScreen.screenGraphics, null, 0, 0, 128, 128, true);
        drawShadowedText(RichText.strings[40], 64, 10, 16095752, 0, 17);
        for (int i = 0; i < this.menu.items.size(); ++i) {
            final CycleList.Item menuItem = (CycleList.Item) this.menu.items.elementAt(i);
            if (i == this.menu.cursor) {
                drawShadowedText(describeItem(menuItem), 64, GameScreen.panelY + 25 + 13 * i, 16777215, 0, 17);
            }
            else {
                GameScreen.screenGraphics.setColor(12108458);
                GameScreen.textRenderer.drawString(describeItem(menuItem), 64, GameScreen.panelY + 25 + 13 * i, 17);
            }
        }
        drawShadowedText(RichText.strings[38], 123, 120, 16095752, 0, 24);
        // The left footer label shows only when the cursor is on an unlocked level. Locked rows
        // carry id -1 and do nothing.
        if (this.menu.cursor < GameScreen2.progress[0][0]) {
            drawShadowedText(RichText.strings[42], 5, 120, 16095752, 0, 20);
        }
    }

    /**
     * Confirm (0x5) continues only after all three lines have been revealed. It saves progress,
     * leaves, and loads the next level index.
     */
    private void updateStats() {
        if ((GameScreen2.pressedKeys & 0x5) != 0x0) {
            if (GameScreen2.frameTime - GameScreen.startedAt > 3000L) {
                LevelLoader.saveProgress();
                this.leave();
                LevelLoader.showLevel(LevelLoader.levelIndex + 1, 0, 100);
                return;
            }
            // An early confirm skips the staged reveal. With startedAt 0, the elapsed value is
            // frameTime itself.
            GameScreen.startedAt = 0L;
        }
        // Back saves progress and returns to the main menu, which also clears the stack.
        if ((GameScreen2.pressedKeys & 0x2) != 0x0) {
            LevelLoader.saveProgress();
            resume();
        }
    }

    /**
     * Draws the player grid at the top (y 10) and the target grid below it (y 67). Cell images sit
     * 1 px inside the grid lines.
     */
    private static void drawPuzzle() {
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        drawPanel(GameScreen.screenGraphics, null, 0, 0, 128, 128, true);
        // While unsolved, the cursor row and column are shaded in full across the 45-px grid, and
        // a white frame marks the cursor cell.
        if (GameScreen.solvedState == 0) {
            GameScreen.screenGraphics.setColor(60, 60, 60);
            GameScreen.screenGraphics.fillRect(41, 10 + GameScreen.cursorY * 9, 45, 9);
            GameScreen.screenGraphics.fillRect(41 + GameScreen.cursorX * 9, 10, 9, 45);
        }
        drawGridLines(41, 10);
        drawGridLines(41, 67);
        GameScreen.screenGraphics.setColor(16777215);
        if (GameScreen.solvedState == 0) {
            GameScreen.screenGraphics.drawRect(41 + GameScreen.cursorX * 9, 10 + GameScreen.cursorY * 9, 9, 9);
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                if (GameScreen.targetGrid[i][j] != 0) {
                    // Cell values 1 to 4 pick puzzleCellImages[value - 1]. The first index is x, so cell
                    // (i, j) sits at x 42 + 9i. The target grid is drawn 57 px below the player
                    // grid.
                    GameScreen.screenGraphics.drawImage(GameScreen2.puzzleCellImages[GameScreen.targetGrid[i][j] - 1], 42 + i * 9, 68 + j * 9, 0);
                }
            }
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                if (GameScreen.playerGrid[i][j] != 0) {
                    // Player cells use the same image table as target cells, so equal values look
                    // the same in both grids.
                    GameScreen.screenGraphics.drawImage(GameScreen2.puzzleCellImages[GameScreen.playerGrid[i][j] - 1], 42 + i * 9, 11 + j * 9, 0);
                }
            }
        }
        GameScreen.screenGraphics.setColor(16777215);
        // A solved puzzle gets a centred panel with two messages and no footer labels. The key
        // handler then treats confirm and back as collect.
        if (GameScreen.solvedState == 1) {
            drawPanel(GameScreen.screenGraphics, null, 10, 39, 108, 50, true);
            drawShadowedText(RichText.strings[43], 64, 59, 16095752, 0, 17);
            drawShadowedText(RichText.strings[44], 15, 81, 16777215, 0, 20);
            return;
        }
        drawShadowedText(RichText.strings[45], 5, 120, 16777215, 0, 20);
        drawShadowedText(RichText.strings[46], 123, 120, 16777215, 0, 24);
        GameScreen.textRenderer.drawString(RichText.strings[47], 64, 11, 33);
        GameScreen.textRenderer.drawString(RichText.strings[48], 64, 68, 33);
    }

    /**
     * Outer 45-px square plus lines every 9 px, giving 5×5 cells. The i = 0 lines fall on the
     * square's own edges.
     */
    private static void drawGridLines(final int x, final int y) {
        GameScreen.screenGraphics.setColor(150, 150, 150);
        GameScreen.screenGraphics.drawRect(x, y, 45, 45);
        for (int i = 0; i < 5; ++i) {
            GameScreen.screenGraphics.drawLine(x, y + i * 9, x + 45, y + i * 9);
            GameScreen.screenGraphics.drawLine(x + i * 9, y, x + i * 9, y + 45);
        }
    }

    /**
     * Builds a fresh target and an empty player grid. Both counters and the cursor are reset to
     * match.
     */
    private static void generatePuzzle() {
        GameScreen.targetGrid = new byte[5][5];
        GameScreen.playerGrid = new byte[5][5];
        GameScreen.placedCount = 0;
        GameScreen.solvedState = 0;
        // For example, levelIndex 3 gives 8 cells, or 7 when optionsRecord[2] is 0. The count must
        // stay below 25, or placeCell's search for an empty neighbour never ends.
        int cells = 2 + LevelLoader.levelIndex * 2;
        if (GameScreen2.optionsRecord[2] == 0) {
            --cells;
        }
        // Each placement follows the same rule as a player toggle. Toggling the same cells in the
        // order they were placed therefore reproduces the target exactly.
        for (int i = 0; i < cells; ++i) {
            placeCell();
        }
        GameScreen.puzzleCells = cells;
        GameScreen.cellsLeft = cells;
        // The cursor starts at the centre cell.
        GameScreen.cursorX = 2;
        GameScreen.cursorY = 2;
    }

    /**
     * True only for an empty cell with at least one filled orthogonal neighbour. New cells
     * therefore always join the shape built so far.
     */
    private static boolean hasFilledNeighbor(final int x, final int y) {
        // A filled cell is never picked again.
        if (GameScreen.targetGrid[x][y] != 0) {
            return false;
        }
        int count = 0;
        if (x > 0 && GameScreen.targetGrid[x - 1][y] != 0) {
            ++count;
        }
        if (y > 0 && GameScreen.targetGrid[x][y - 1] != 0) {
            ++count;
        }
        if (x < 4 && GameScreen.targetGrid[x + 1][y] != 0) {
            ++count;
        }
        if (y < 4 && GameScreen.targetGrid[x][y + 1] != 0) {
            ++count;
        }
        if (count == 0) {
            return false;
        }
        return true;
    }

    /**
     * The first cell goes in the inner 3×3 block. Later cells are drawn at random until one
     * touches the shape. The new cell gets value 1, and each filled neighbour advances one step.
     */
    private static void placeCell() {
        int startX = 0;
        int startY = 0;
        int x;
        int y;
        // placedCount is 0 only for the first call after generatePuzzle, which clears it.
        if (GameScreen.placedCount == 0) {
            x = GameScreen2.randomInt(3) + 1;
            y = GameScreen2.randomInt(3) + 1;
        }
        else {
            do {
                x = GameScreen2.randomInt(5);
                y = GameScreen2.randomInt(5);
            } while (!hasFilledNeighbor(x, y));
        }
        // Placement order matters. Placing A at (2, 2) and then B at (3, 2) gives A = 2 and B = 1.
        // Toggling B first and then A gives B = 2 and A = 1.
        GameScreen.targetGrid[x][y] = 1;
        ++GameScreen.placedCount;
        // Out-of-range neighbours are filtered inside bumpNeighbors, so edge cells need no checks
        // here.
        bumpNeighbors(x - 1, y);
        bumpNeighbors(x + 1, y);
        bumpNeighbors(x, y - 1);
        bumpNeighbors(x, y + 1);
    }

    /**
     * Cycles a filled cell through 1 to 4, and leaves empty and off-grid cells alone.
     */
    private static void bumpNeighbors(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < 5 && y < 5) {
            byte b;
            if ((b = GameScreen.targetGrid[x][y]) != 0) {
                // (b & 3) + 1 maps 1 to 2, 2 to 3, 3 to 4 and 4 to 1. This matches the ++b with 5
                // reset to 1 in toggleCell.
                GameScreen.targetGrid[x][y] = (byte) ((b & 0x3) + 1);
            }
            return;
        }
    }

    /**
     * Fills the empty cell under the cursor with 1 and advances each filled orthogonal neighbour.
     * Filled cells and solved puzzles ignore the key.
     */
    private static void toggleCell() {
        if (GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY] == 0 && GameScreen.solvedState == 0) {
            GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY] = 1;
            // Each toggle uses one of the puzzleCells moves. A full grid always takes exactly that
            // many toggles.
            --GameScreen.cellsLeft;
            // neighbouring cells cycle through the values 1..4
            if (GameScreen.cursorX > 0) {
                byte b;
                if ((b = GameScreen.playerGrid[GameScreen.cursorX - 1][GameScreen.cursorY]) != 0 && ++b == 5) {
                    b = 1;
                }
                GameScreen.playerGrid[GameScreen.cursorX - 1][GameScreen.cursorY] = b;
            }
            if (GameScreen.cursorY > 0) {
                byte b;
                if ((b = GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY - 1]) != 0 && ++b == 5) {
                    b = 1;
                }
                GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY - 1] = b;
            }
            if (GameScreen.cursorX < 4) {
                byte b;
                if ((b = GameScreen.playerGrid[GameScreen.cursorX + 1][GameScreen.cursorY]) != 0 && ++b == 5) {
                    b = 1;
                }
                GameScreen.playerGrid[GameScreen.cursorX + 1][GameScreen.cursorY] = b;
            }
            if (GameScreen.cursorY < 4) {
                byte b;
                if ((b = GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY + 1]) != 0 && ++b == 5) {
                    b = 1;
                }
                GameScreen.playerGrid[GameScreen.cursorX][GameScreen.cursorY + 1] = b;
            }
            // Checked after every toggle, so solvedState updates in the same tick.
            checkSolved();
            // Out of moves without a match, the puzzle repaints once so the final grid stays
            // visible under the dialog. The dialog then offers action 4 (clear the grid) or 6
            // (close the puzzle).
            if (GameScreen.cellsLeft == 0 && GameScreen.solvedState != 1) {
                GameScreen.current.paint();
                openChoice(RichText.strings[49], 4, 6, RichText.strings[50], RichText.strings[51]);
            }
            return;
        }
    }

    /**
     * Compares all 25 cells, empty ones included. A match needs exactly the target's cells with
     * equal values.
     */
    private static void checkSolved() {
        GameScreen.solvedState = 1;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                if (GameScreen.targetGrid[i][j] != GameScreen.playerGrid[i][j]) {
                    GameScreen.solvedState = 0;
                }
            }
        }
    }

    /**
     * Centres the rows in the panel, 5 px lower than the exact centre. Each item's label includes
     * its current setting.
     */
    private void drawSettings() {
        drawPanel(GameScreen.screenGraphics, null, GameScreen.panelX, GameScreen.panelY, GameScreen.panelWidth, GameScreen.panelHeight, true);
        drawShadowedText(RichText.strings[3], 64, GameScreen.panelY + 10, 16095752, 0, 17);
        CycleList cycleList;
        final int listHeight = (cycleList = this.menu).items.size() * 13;
        // For example, with 5 items in a 128-px panel at y 0, listHeight is 65 and top is 64 - 32
        // + 5 = 37.
        final int top = GameScreen.panelY + GameScreen.panelHeight / 2 - listHeight / 2 + 5;
        for (int i = 0; i < cycleList.items.size(); ++i) {
            final CycleList.Item menuItem = (CycleList.Item) cycleList.items.elementAt(i);
            if (i == cycleList.cursor) {
                drawShadowedText(describeItem(menuItem), 64, top + 13 * i, 16777215, 0, 17);
            }
            else {
                GameScreen.screenGraphics.setColor(12108458);
                GameScreen.textRenderer.drawString(describeItem(menuItem), 64, top + 13 * i, 17);
            }
        }
        drawShadowedText(RichText.strings[38], GameScreen.panelX + GameScreen.panelWidth - 5, GameScreen.panelY + GameScreen.panelHeight - 8, 16095752, 0, 24);
    }

    /**
     * Both keys queue action 0, which does nothing, so the dialog simply closes. Only the right
     * label is shown.
     */
    public static void openMessage(final String s) {
        GameScreen.cancelAction = 0;
        GameScreen.confirmAction = 0;
        GameScreen.leftLabel = null;
        GameScreen.rightLabel = RichText.strings[46];
        GameScreen.dialogScreen.showText(s, 110, 0);
    }

    /**
     * The confirm and cancel values are action ids that runPendingAction handles once the dialog
     * closes.
     */
    private static void openChoice(final String s, final int confirm, final int cancel, final String left, final String right) {
        GameScreen.confirmAction = confirm;
        GameScreen.cancelAction = cancel;
        GameScreen.leftLabel = left;
        GameScreen.rightLabel = right;
        GameScreen.dialogScreen.showText(s, 110, 0);
    }

    /**
     * Carries out a menu item id. Some ids open a screen directly, others open a confirmation
     * dialog whose action runs later through pendingAction, and toggles flip an optionsRecord
     * entry.
     */
    private void onMenuItem(final int id) {
        switch (id) {
            // Locked level rows use this id and do nothing.
            case -1: {
                return;
            }
            case 3: {
                GameScreen.settingsScreen.enter();
                return;
            }
            case 4: {
                GameScreen.levelListScreen.enter();
                return;
            }
            case 5: {
                GameScreen.infoLeftLabel = null;
                GameScreen.infoRightLabel = RichText.strings[38];
                GameScreen.infoScreen.showText(new StringBuffer().append(RichText.strings[54]).append(GameScreen2.appVersion).append(RichText.strings[55]).toString(), GameScreen.panelWidth, GameScreen.panelHeight);
                return;
            }
            case 6: {
                GameScreen.infoLeftLabel = null;
                GameScreen.infoRightLabel = RichText.strings[38];
                GameScreen.infoScreen.showText(GameScreen.defaultTitle, GameScreen.panelWidth, GameScreen.panelHeight);
                return;
            }
            // Closes the menu and clears key state.
            case 8:
            case 19: {
                this.leave();
                GameScreen2.clearKeys();
                return;
            }
            case 10: {
                openChoice(RichText.strings[53], 1, 0, RichText.strings[50], RichText.strings[51]);
                return;
            }
            case 12: {
                openChoice(RichText.strings[52], 2, 0, RichText.strings[50], RichText.strings[51]);
                return;
            }
            // Rows map to levels one-based, so row 0 selects level 1.
            case 13: {
                selectLevel(this.menu.cursor + 1);
                return;
            }
            case 15: {
                // Any value other than 0 becomes 0, so the entry stays 0 or 1. setScreenMode
                // applies it at once.
                if (GameScreen2.optionsRecord[3] == 0) {
                    GameScreen2.optionsRecord[3] = 1;
                }
                else {
                    GameScreen2.optionsRecord[3] = 0;
                }
                GameScreen2.setScreenMode(GameScreen2.optionsRecord[3]);
                return;
            }
            // Flips the puzzle-size flag and shows a text confirming the new setting.
            case 16: {
                GameScreen.infoLeftLabel = null;
                GameScreen.infoRightLabel = RichText.strings[46];
                // generatePuzzle reads this flag, and 0 means one fewer puzzle cell.
                if (GameScreen2.optionsRecord[2] == 0) {
                    GameScreen2.optionsRecord[2] = 1;
                    GameScreen.infoScreen.showText(RichText.strings[56], GameScreen.panelWidth, GameScreen.panelHeight);
                    return;
                }
                GameScreen2.optionsRecord[2] = 0;
                GameScreen.infoScreen.showText(RichText.strings[57], GameScreen.panelWidth, GameScreen.panelHeight);
                return;
            }
            case 17: {
                openChoice(RichText.strings[58], 3, 0, RichText.strings[50], RichText.strings[51]);
                break;
            }
            // Settings' selected id: closes settings and writes the record store.
            case 18: {
                this.leave();
                GameScreen2.clearKeys();
                GameScreen2.instance.saveRecordStore(0, 0);
                return;
            }
            // Keeps only bit 0 and then flips it. For example, 3 becomes 0, and 0 becomes 1.
            case 21: {
                GameScreen2.optionsRecord[5] &= 0x1;
                GameScreen2.optionsRecord[5] ^= 0x1;
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On wrapping lists, up and down move the cursor and left and right change the current item's
     * value. Non-wrapping lists swap these roles. Several bits can act in one tick.
     */
    private void handleMenuKeys() {
        // Bit masks are shared with the puzzle cursor, where 0x408 and 0x10010 move y and 0x1020
        // and 0x4040 move x.
        if ((0x408 & GameScreen2.pressedKeys) != 0x0) {
            if (this.menu.wrap) {
                this.menu.previous();
            }
            else {
                dispatchAction(this.menu.getCurrentId(), -1);
            }
        }
        if ((0x10010 & GameScreen2.pressedKeys) != 0x0) {
            if (this.menu.wrap) {
                this.menu.next();
            }
            else {
                dispatchAction(this.menu.getCurrentId(), 1);
            }
        }
        if ((0x1020 & GameScreen2.pressedKeys) != 0x0) {
            if (!this.menu.wrap) {
                this.menu.previous();
            }
            else {
                dispatchAction(this.menu.getCurrentId(), -1);
            }
        }
        if ((0x4040 & GameScreen2.pressedKeys) != 0x0) {
            if (!this.menu.wrap) {
                this.menu.next();
            }
            else {
                dispatchAction(this.menu.getCurrentId(), 1);
            }
        }
        // Back runs the list's selected id and returns before confirm is checked.
        if ((0x2 & GameScreen2.pressedKeys) != 0x0) {
            this.onMenuItem(this.menu.selected);
            return;
        }
        // Confirm bits 0x1, 0x4 and 0x2000 run the highlighted item.
        if ((0x2005 & GameScreen2.pressedKeys) != 0x0) {
            this.onMenuItem(this.menu.getCurrentId());
        }
    }

    private static void dispatchAction(final int id, final int delta) {
        // Only the view size item, id 20, reacts to the value keys, with delta -1 or 1.
        switch (id) {
            case 20: {
                GameScreen2.setViewSize(GameScreen2.optionsRecord[4] + delta);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Adds the current state to toggle and view size items, and other ids keep their label as is.
     */
    private static String describeItem(final CycleList.Item menuItem) {
        String label = menuItem.text;
        switch (menuItem.id) {
            // Any value other than 1 shows the strings[64] suffix.
            case 15: {
                if (GameScreen2.optionsRecord[3] == 1) {
                    label = new StringBuffer().append(label).append(RichText.strings[63]).toString();
                    break;
                }
                label = new StringBuffer().append(label).append(RichText.strings[64]).toString();
                break;
            }
            case 16: {
                if (GameScreen2.optionsRecord[2] == 1) {
                    label = new StringBuffer().append(label).append(RichText.strings[59]).toString();
                    break;
                }
                label = new StringBuffer().append(label).append(RichText.strings[60]).toString();
                break;
            }
            case 20: {
                GameScreen.labelBuffer.setLength(0);
                final String space = " ";
                // labelBuffer is shared and cleared first. toString copies the text out, so reuse
                // on the next call is harmless. viewSizeLabels is indexed by optionsRecord[4], which
                // must stay in range.
                GameScreen.labelBuffer.append('<').append(space).append(label).append(GameScreen2.viewSizeLabels[GameScreen2.optionsRecord[4]]).append(space).append('>');
                label = GameScreen.labelBuffer.toString();
                break;
            }
            case 21: {
                if ((GameScreen2.optionsRecord[5] & 0x1) != 0x0) {
                    label = new StringBuffer().append(label).append(RichText.strings[61]).toString();
                    break;
                }
                label = new StringBuffer().append(label).append(RichText.strings[62]).toString();
                break;
            }
            default: {
                break;
            }
        }
        return label;
    }

    /**
     * Runs the queued action once per tick. Dialogs set the action and then close, so it runs
     * after the dialog has left the stack.
     */
    private static void runPendingAction() {
        switch (GameScreen.pendingAction) {
            case 1: {
                GameScreen2.exitRequested = true;
                break;
            }
            case 2: {
                resume();
                break;
            }
            case 3: {
                GameScreen2.instance.resetAllStores();
                break;
            }
            case 4: {
                // A fresh empty grid restores every move. The cursor and target stay as they were.
                GameScreen.playerGrid = new byte[5][5];
                GameScreen.cellsLeft = GameScreen.puzzleCells;
                break;
            }
            case 5: {
                // A solved puzzle removes puzzleUnit from the sprites, resets its button state,
                // clears the nearest target and closes the puzzle. An unsolved one asks first,
                // with action 6 on confirm.
                if (GameScreen.solvedState == 1) {
                    RaycastRenderer.spriteEntities.removeElement(GameScreen2.puzzleUnit);
                    GameScreen2.buttonStates[GameScreen2.puzzleUnit.variant] = 0;
                    if (GameScreen2.puzzleUnit.name.equals("")) {
                        GameScreen2.secretsFound++;
                    }
                    GameScreen2.nTarget = null;
                    GameScreen2.targetDirty = true;
                    GameScreen2.addMessage(RichText.strings[65]);
                    GameScreen.puzzleScreen.leave();
                    break;
                }
                openChoice(RichText.strings[66], 6, 0, RichText.strings[50], RichText.strings[51]);
                break;
            }
            case 6: {
                GameScreen.puzzleScreen.leave();
                break;
            }
            case 7: {
                openChoice(RichText.strings[66], 4, 0, RichText.strings[50], RichText.strings[51]);
                break;
            }
            default: {
                break;
            }
        }
        // Reset after every run, so no action repeats on the next tick.
        GameScreen.pendingAction = 0;
    }

    /**
     * Draws one loading or splash frame for the higher of loadStage and fadeStage. When the fade
     * stage governs, it then steps fadeStage down after a key press or its deadline. Does nothing
     * until screenGraphics is set.
     */
    public static void drawFrame() {
        if (GameScreen.screenGraphics == null) {
            return;
        }
        // For example, loadStage 4 over fadeStage 2 draws the loading text, and fade stepping
        // waits.
        final int state = (GameScreen.loadStage > GameScreen.fadeStage) ? GameScreen.loadStage : GameScreen.fadeStage;
        GameScreen.screenGraphics.setClip(0, 0, 128, 128);
        // On the first frame of a fade stage, the stored duration becomes an absolute time. For
        // example, 2000 becomes now + 2000.
        if (GameScreen.loadStage <= GameScreen.fadeStage && !GameScreen.fadeDone) {
            GameScreen.fadeDone = true;
            GameScreen.fadeDeadline += System.currentTimeMillis();
        }
        // Stages count down, so each image is dropped once its stage is passed. Stage 1 drops
        // interfaceImage, which stage 2 used, and the default frame drops mapImage, which stage 1
        // used.
        switch (state) {
            case 1: {
                GameScreen2.interfaceImage = null;
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
                GameScreen.screenGraphics.drawImage(GameScreen2.mapImage, 64, 64, 3);
                GameScreen2.interfaceImage = null;
                break;
            }
            case 2: {
                GameScreen.screenGraphics.setColor(16777215);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
                GameScreen.screenGraphics.drawImage(GameScreen2.interfaceImage, 64, 64, 3);
                break;
            }
            case 3: {
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
                drawPanel(GameScreen.screenGraphics, null, 9, 39, 110, 50, true);
                GameScreen.screenGraphics.setClip(9, 39, 110, 50);
                GameScreen.screenGraphics.setColor(16777215);
                GameScreen.textRenderer.drawString(RichText.strings[67], 64, 49, 17);
                GameScreen.screenGraphics.setColor(16095752);
                GameScreen.textRenderer.drawString(RichText.strings[50], 11, 81, 20);
                GameScreen.textRenderer.drawString(RichText.strings[51], 117, 81, 24);
                break;
            }
            // A plain loading frame using the Graphics font instead of TextRenderer.
            case 4: {
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
                GameScreen.screenGraphics.setColor(7348479);
                GameScreen.screenGraphics.drawString("Loading...", 64, 64, 17);
                break;
            }
            // Covers stage 0 and any stage above 4: a progress frame with version, memory use and
            // a bar.
            default: {
                GameScreen2.mapImage = null;
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.setClip(0, 0, 128, 128);
                GameScreen.screenGraphics.fillRect(0, 0, 128, 128);
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(0, 170, 128, 128);
                GameScreen.screenGraphics.setColor(16095752);
                // The bar is loadProgress / 2 px wide, so 100 fills 50 px inside the 53-px frame.
                GameScreen.screenGraphics.fillRect(39, 118, GameScreen2.loadProgress / 2, 5);
                GameScreen.screenGraphics.drawRect(37, 116, 53, 8);
                GameScreen.textRenderer.drawString(new StringBuffer().append("v ").append(GameScreen2.appVersion).toString(), 64, 5, 17);
                // Heap in use is total minus free memory, divided by 1024 to give KB.
                GameScreen.textRenderer.drawString(new StringBuffer().append("Mem: ").append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).append(" K").toString(), 64, 15, 17);
                GameScreen.screenGraphics.drawImage(GameScreen2.overlayImage, 65, 66, 3);
                GameScreen.screenGraphics.setColor(16095752);
                GameScreen.screenGraphics.drawRect((128 - GameScreen2.overlayImage.getWidth()) / 2 - 1, (128 - GameScreen2.overlayImage.getHeight()) / 2 + 1, GameScreen2.overlayImage.getWidth() + 3, GameScreen2.overlayImage.getHeight() + 3);
                GameScreen2.mapImage = null;
                break;
            }
        }
        // Fade stepping runs only when fadeStage is what is being drawn.
        if (GameScreen.fadeStage > 0 && GameScreen.loadStage <= GameScreen.fadeStage) {
            switch (GameScreen.fadeStage) {
                // Stage 3 is drawn for one frame. It arms a 2000 ms deadline, clears keys and
                // steps straight to stage 2.
                case 3: {
                    GameScreen.fadeDeadline = 2000L;
                    GameScreen2.clearKeys();
                    --GameScreen.fadeStage;
                    GameScreen.fadeDone = false;
                    return;
                }
                // Stage 4 never steps down here, so it stays until something else changes
                // fadeStage or loadStage.
                case 4: {
                    return;
                }
                default: {
                    // advance on a key press or once the deadline has passed
                    final long currentTimeMillis = System.currentTimeMillis();
                    // fadeDone was set above for this stage, so a stage without a key press waits
                    // out its 2 s. For example, stage 2 shows for 2 s, then stage 1 for 2 s, and
                    // stage 0 ends the stepping.
                    if (GameScreen2.lastKey == 0 && (!GameScreen.fadeDone || currentTimeMillis <= GameScreen.fadeDeadline)) {
                        break;
                    }
                    GameScreen2.clearKeys();
                    --GameScreen.fadeStage;
                    GameScreen.fadeDeadline = 2000L;
                    GameScreen.fadeDone = false;
                    break;
                }
            }
        }
    }
}
