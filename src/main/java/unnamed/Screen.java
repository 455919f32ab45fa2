/*
 * Runs the game's whole menu and dialog layer on a 128x160 display as a stack of screens: main and
 * option menus, scrolling message, alert and sliding text-page boxes, a results screen, a 5x5 tile
 * puzzle and the staged startup and loading display. Eleven singleton instances differ only by
 * their integer type, and every switch on that type picks their behaviour. show pushes a screen
 * onto screenStack and makes it current; hide removes it and hands current to the new top. Each
 * frame tick runs handleInput and then updateState on the current screen, and paintCurrent draws
 * it. Key presses act either at once through handleCommand or by setting pendingCommand, which
 * processPending runs at the start of that same tick's updateState.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen
{
    /**
     * Selects the behaviour in every switch: 1 main menu, 2 message, 3 text page, 4 results, 5
     * level, 6 puzzle grid, 7 and 8 and 10 list menus, 9 retry prompt, 11 alert.
     */
    public int type;
    /**
     * Only the text-page screen sets this, so paintCurrent draws the screen below it on the stack
     * first.
     */
    public boolean overlay = false;
    public static boolean enabled = true;
    public static long startTime = 0L;
    /**
     * Vertical pixel offset of the page image; -62 hides the 62-pixel-high image fully above the
     * top edge and 0 shows it fully.
     */
    public int slideOffset = 0;
    /**
     * Positive while the page slides in; set to -1 when the reader has gone past the last page,
     * which makes animateSlide slide it out and hide it.
     */
    public int slideState = 0;
    /**
     * One row per chapter, read as pairs of (first index into textPages, number of pages).
     * Example: chapter 1, pair 1 is {2,1}, so showLevelPage(1) shows page 2 alone.
     */
    public static byte[][] levelRanges = { new byte[0], {0,2,2,1,3,1,4,1,5,1,6,1,7,3,10,3,13,1,14,1,15,1,16,2,18,2}, {0,1,1,2,3,1,4,1,5,1,6,1,7,3,10,1,11,1,12,1,13,2,15,2,17,2}, {0,1,1,1,2,1,3,4,7,2,9,2,11,1,12,2}, {0,2,2,1,3,2,5,1,6,1,7,2,9,1,10,1}, {0,3}, {0,7,7,1,8,1,9,1,10,1,11,1,12,2,14,2}, {0,6,6,3} };
    public static String title = Text.strings[0];
    public static Text[] textPages = null;
    /**
     * The current text wrapped into lines by layoutText; hide drops it, so a scrollable screen
     * must get setText or layoutText again before it is painted.
     */
    public Text[] wrappedLines = null;
    public static Graphics graphics;
    /**
     * The board the player edits, indexed [column][row]; 0 is empty and 1 to 4 select a tile
     * image.
     */
    public static byte[][] playerGrid = (byte[][])null;
    /**
     * The target board built by placeRandomCell; the puzzle is solved when playerGrid matches it
     * cell for cell.
     */
    public static byte[][] solutionGrid = (byte[][])null;
    /**
     * Cells placed into solutionGrid so far; 0 tells placeRandomCell to pick a free starting cell
     * instead of one next to an earlier cell.
     */
    public static int placedCount = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * 1 once checkSolved found the two grids equal, else 0; the grid drawing and the grid's keys
     * branch on it.
     */
    public static int solved = 0;
    /**
     * Index into textPages of the page now shown; pageEnd is the last index of the running range,
     * so pageStart < pageEnd means more pages follow.
     */
    public static int pageStart = 0;
    public static int pageEnd = 0;
    public static Image backImage = null;
    public static Image slideImage = null;
    /**
     * Set whenever text, scroll position or layout changes; drawScrollable redraws only while it
     * is set and clears it, so a screen that never sets it keeps its last frame.
     */
    public boolean dirty = false;
    public Menu menu = null;
    /**
     * The screens are created during class initialisation, after title, so the main menu
     * constructor can already read Text.strings.
     */
    public static final Screen mainScreen = new Screen(1);
    public static final Screen messageScreen = new Screen(2);
    public static final Screen statsScreen = new Screen(4);
    public static final Screen pageScreen = new Screen(3);
    public static final Screen levelScreen = new Screen(5);
    public static final Screen gridScreen = new Screen(6);
    public static final Screen optionsScreen = new Screen(7);
    public static final Screen soundScreen = new Screen(8);
    public static final Screen difficultyScreen = new Screen(10);
    public static final Screen confirmScreen = new Screen(9);
    public static final Screen alertScreen = new Screen(11);
    /**
     * The screen stack, top element last; show adds a screen only if it is absent, so one screen
     * never appears twice.
     */
    public static Vector screenStack = new Vector();
    public static Screen current;
    public static TextRenderer textRenderer;
    public static GameState game;
    public static boolean hintShown = false;
    /**
     * Labels for the seven entries of the level choice menu; entries past the unlocked count show
     * a different label instead.
     */
    public static final String[] menuLabels = { Text.strings[10], Text.strings[11], Text.strings[12], Text.strings[13], Text.strings[14], Text.strings[15], Text.strings[16] };
    public static int alertHeight;
    public static int alertX;
    public static int alertY;
    public static int sliderOffsetX;
    public static int sliderOffsetY;
    public static int originX;
    public static int originY;
    public static int width;
    public static int height;
    public static String alertTitle;
    public static String alertButton;
    /**
     * Pending command codes the alert posts when its confirm key (yesAction) or back key
     * (noAction) is pressed; 0 makes processPending do nothing.
     */
    public static int yesAction;
    public static int noAction;
    public static String messageTitle;
    public static String messageButton;
    /**
     * Whole lines that fit in textAreaHeight; scrolling and the scroll bar appear only when
     * wrappedLines is longer.
     */
    public int visibleLines;
    /**
     * Pixel length of the scroll bar track, computed as visibleLines * lineHeight - 1.
     */
    public int scrollHeight;
    /**
     * Pixels the scroll marker moves per line of scroll, times 100; only set when the text
     * overflows.
     */
    public int scrollStep;
    public int scrollPos = 0;
    /**
     * Height of the text area: the box height less an 8-pixel top margin and the 11-pixel button
     * bar.
     */
    public int textAreaHeight;
    public static int selectedLevel;
    public static int initialMoves;
    /**
     * Placements left on the puzzle; initGrid sets it equal to the number of cells the solution
     * was built from.
     */
    public static int movesLeft;
    /**
     * Shared buffer for describeItem; it is cleared before each use, so the text is only valid
     * until the next call.
     */
    public static StringBuffer textBuilder = new StringBuffer(30);
    /**
     * Command code handled by processPending on the next updateState and then reset to 0.
     */
    public static int pendingCommand;
    /**
     * pendingTransition is the startup stage that is waiting for a key or its timer;
     * drawTransition counts it down and draws the larger of it and transitionTarget.
     */
    public static int pendingTransition;
    public static int transitionTarget;
    /**
     * Holds a delay until the stage starts; drawTransition then adds the current time, making it
     * an absolute deadline.
     */
    public static long transitionTimer;
    public static boolean finishRequested;
    /**
     * Set once the startup prompt is answered; together with finishRequested it lets
     * drawTransition call GameState.onLoaded exactly once.
     */
    public static boolean timerArmed;
    public static boolean timerRunning;
    
    /**
     * Builds the fixed menus: the main menu's entries, the sound menu's entries and the back
     * command for menu type 7, and marks the text-page screen as an overlay; other types build
     * their menu in show or have none.
     */
    private Screen(final int type) {
        this.type = type;
        switch (type) {
            case 1: {
                (this.menu = new Menu(false)).add(Text.strings[5], 4);
                this.menu.add(Text.strings[3], 3);
                this.menu.add(Text.strings[7], 6);
                this.menu.add(Text.strings[8], 5);
                this.menu.add(Text.strings[9], 10, false, true);
                break;
            }
            case 7: {
                (this.menu = new Menu(true)).backCommand = 8;
                break;
            }
            case 8: {
                (this.menu = new Menu(true)).add(Text.strings[1], 19, false, true);
                this.menu.add(Text.strings[2], 6);
                this.menu.add(Text.strings[3], 3);
                this.menu.add(Text.strings[4], 12);
                break;
            }
            case 3:
                this.overlay = true;
                break;
        }
    }
    
    /**
     * Input comes before the update, so a pendingCommand set by a key this tick is acted on by
     * processPending in the same tick.
     */
    public static void tick() {
        Screen.current.handleInput();
        Screen.current.updateState();
    }
    
    /**
     * An overlay assumes at least one screen below it on the stack, because it reads the element
     * second from the top.
     */
    public static void paintCurrent() {
        if (Screen.current.overlay) {
            ((Screen)Screen.screenStack.elementAt(Screen.screenStack.size() - 2)).paint();
        }
        Screen.current.paint();
    }
    
    /**
     * Prepares the screen for its type and then puts it on top of the stack. If the screen is
     * already on the stack it is set up again but stays where it is and current does not change,
     * which is how layoutText refreshes a visible box.
     */
    public final void show() {
        switch (this.type) {
            case 1: {
                // The main menu resets the layout area to the upper 128x136 region and empties the
                // stack before being pushed back as its only screen.
                Screen.originY = 0;
                Screen.originX = 0;
                Screen.width = 128;
                Screen.height = 136;
                clearStack();
                this.menu.selected = 0;
                if (LevelManager.chapter != 0) {
                    Storage.reset(0);
                }
                Storage.timer += 15;
                LevelManager.run(LevelManager.create(0, 5, 0));
                break;
            }
            case 3: {
                // Starts the text page hidden above the screen and sliding down; the 128x62
                // offscreen image is made once and reused for every page.
                this.slideOffset = -62;
                this.slideState = 1;
                if (Screen.slideImage == null) {
                    Screen.slideImage = Image.createImage(128, 62);
                    Screen.slideImage.getGraphics();
                }
                this.dirty = true;
                break;
            }
            case 4: {
                Screen.startTime = System.currentTimeMillis();
                GameState.advance();
                break;
            }
            case 5: {
                // Starts the chosen level and gives the level the whole 128x160 screen.
                LevelManager.start(Screen.selectedLevel, GameState.loadProgress, 100);
                Screen.originY = 0;
                Screen.originX = 0;
                Screen.width = 128;
                Screen.height = 160;
                GameState.inGame = true;
                break;
            }
            case 6: {
                initGrid();
                break;
            }
            // This menu is rebuilt on every show, so entries 16 and 17 appear only while no game
            // is running.
            case 7: {
                (this.menu = new Menu(true)).add("\u0417\u0412\u0423\u041a: ", 14);
                if (!GameState.inGame) {
                    this.menu.add(Text.strings[17], 16);
                }
                this.menu.add(Text.strings[18], 15);
                this.menu.add(Text.strings[19], 20);
                this.menu.add(Text.strings[20], 21);
                if (!GameState.inGame) {
                    this.menu.add(Text.strings[21], 17);
                }
                this.menu.backCommand = 18;
                break;
            }
            case 8: {
                this.menu.selected = 0;
                break;
            }
            case 10: {
                // Lists seven levels; the first progress[0][0] entries carry command 13 and the
                // rest carry -1, which handleCommand ignores. The last unlocked entry starts
                // selected; with 3 unlocked, entry 2 is chosen.
                this.menu = new Menu(true);
                final byte count = GameState.progress[0][0];
                for (int i = 0; i < 7; ++i) {
                    if (i < count) {
                        this.menu.add(Screen.menuLabels[i], 13);
                    }
                    else {
                        this.menu.add(Text.strings[22], -1);
                    }
                }
                this.menu.selected = count - 1;
                this.menu.backCommand = 8;
                break;
            }
            case 9: 
            case 2:
            case 11: {
                this.dirty = true;
                break;
            }
        }
        // Only a newly pushed screen becomes current.
        if (!Screen.screenStack.contains(this)) {
            Screen.screenStack.addElement(this);
            Screen.current = this;
        }
    }
    
    /**
     * Hides element 0 until the stack is empty; each hide removes that element, so the loop ends.
     */
    private static void clearStack() {
        while (Screen.screenStack.size() != 0) {
            ((Screen)Screen.screenStack.elementAt(0)).hide();
        }
    }
    
    /**
     * Removes the screen and frees its wrapped text; if it was current, the new top becomes
     * current. With an empty stack current keeps pointing at this screen.
     */
    public final void hide() {
        this.wrappedLines = null;
        Screen.screenStack.removeElement(this);
        if (this == Screen.current) {
            int size;
            // size is the index of the new top, or -1 when nothing is left.
            if ((size = Screen.screenStack.size() - 1) >= 0) {
                Screen.current = (Screen)Screen.screenStack.elementAt(size);
            }
        }
    }
    
    /**
     * Draws by type; the text boxes go through drawScrollable, which does nothing unless dirty is
     * set.
     */
    public final void paint() {
        switch (this.type) {
            case 1: {
                drawSelectedItem();
                break;
            }
            case 2: {
                Screen.graphics.setClip(0, 0, 128, 160);
                drawScrollable(Screen.graphics, Screen.originX, Screen.originY, Screen.width, Screen.height, Screen.messageTitle, Screen.messageButton, 0);
                break;
            }
            case 3: {
                // The page is drawn into the offscreen image with a bottom label chosen by
                // position: one label while more lines remain, and at the last lines a second if
                // more pages follow or a third if this is the last page. The image is then drawn
                // shifted by slideOffset and clipped to the top 62 rows.
                drawScrollable(Screen.slideImage.getGraphics(), 0, 0, 128, 62, (this.scrollPos >= this.wrappedLines.length - this.visibleLines) ? ((Screen.pageStart < Screen.pageEnd) ? Text.strings[23] : Text.strings[24]) : Text.strings[25], null, 0);
                Screen.graphics.setClip(0, 0, 128, 62);
                Screen.graphics.drawImage(Screen.slideImage, 0, 0 + this.slideOffset, 0);
                break;
            }
            case 4: {
                drawStats();
                break;
            }
            case 5: {
                Screen.game.paint();
                break;
            }
            case 6: {
                drawGrid();
                break;
            }
            case 7: {
                drawItemList();
                break;
            }
            case 8: {
                drawListMenu();
                break;
            }
            case 9: {
                drawMenu();
                break;
            }
            case 10: {
                drawOptionsMenu();
                break;
            }
            case 11: {
                Screen.graphics.setClip(0, 0, 128, 160);
                drawScrollable(Screen.graphics, Screen.alertX, Screen.alertY, 110, Screen.alertHeight, Screen.alertTitle, Screen.alertButton, 17);
                break;
            }
        }
    }
    
    /**
     * Draws the main menu backdrop and then copies Storage.pixels, one row per viewWidth pixels,
     * centred across the screen and inside a 90-pixel band that starts at y 47. Example: viewWidth
     * 100 and viewHeight 62 give a 100x60 block at x 14, y 62.
     */
    private static void drawPreview() {
        Screen.graphics.setClip(0, 0, 128, 160);
        Screen.graphics.setColor(0);
        Screen.graphics.fillRect(0, 0, 128, 160);
        Screen.graphics.drawImage(GameState.background, 0, 0, 0);
        Screen.graphics.drawImage(GameState.previewFrame, 6, 6, 0);
        GameState.world.render();
        GameState.effects.draw();
        final int a2 = GameState.viewWidth;
        final int n2 = GameState.viewHeight - 2;
        final int n3 = 128 - a2 >> 1;
        final int n4 = (90 - n2 >> 1) + 47;
        Screen.graphics.setClip(n3, n4, a2, n2);
        Screen.graphics.drawRGB(Storage.pixels, a2, a2, n3, n4, a2, n2, false);
        Screen.graphics.setColor(200, 200, 200);
        // Two vertical lines across the preview, moved each tick by the random offsets from
        // randomizeOffsets.
        Screen.graphics.drawLine(a2 - 26 + Screen.sliderOffsetX + n3, n4, a2 - 26 + Screen.sliderOffsetX + n3, n4 + n2 - 1);
        Screen.graphics.setColor(150, 150, 150);
        Screen.graphics.drawLine(a2 - 56 + Screen.sliderOffsetY + n3, n4, a2 - 56 + Screen.sliderOffsetY + n3, n4 + n2 - 1);
        Screen.graphics.setClip(0, 0, 128, 160);
        // Anchor 36 is LEFT|BOTTOM, so the bar image sits on the bottom edge.
        Screen.graphics.drawImage(GameState.barImage, 0, 160, 36);
    }
    
    /**
     * Advances the effects, draws the preview and puts the selected main menu entry between arrows
     * at the bottom, since this menu shows one entry at a time.
     */
    private void drawSelectedItem() {
        GameState.effects.update();
        drawPreview();
        final MenuItem menuItem = (MenuItem)this.menu.items.elementAt(this.menu.selected);
        drawOutlinedText(" < " + describeItem(menuItem) + " > ", 64, 146, 16095752, 0, 17);
    }
    
    /**
     * Draws the text eight times, shifted one pixel in each direction, in the outline colour, then
     * once in the middle in the main colour, giving a one-pixel outline.
     */
    private static void drawOutlinedText(final String s, final int n, final int n2, final int argb, final int argb2, final int alignment) {
        TextRenderer.target.setColor(argb2);
        Screen.textRenderer.drawString(s, n - 1, n2, alignment);
        Screen.textRenderer.drawString(s, n + 1, n2, alignment);
        Screen.textRenderer.drawString(s, n, n2 + 1, alignment);
        Screen.textRenderer.drawString(s, n, n2 - 1, alignment);
        Screen.textRenderer.drawString(s, n - 1, n2 - 1, alignment);
        Screen.textRenderer.drawString(s, n + 1, n2 + 1, alignment);
        Screen.textRenderer.drawString(s, n - 1, n2 + 1, alignment);
        Screen.textRenderer.drawString(s, n + 1, n2 - 1, alignment);
        TextRenderer.target.setColor(argb);
        Screen.textRenderer.drawString(s, n, n2, alignment);
    }
    
    /**
     * Draws a bordered, filled box with a 12-pixel grid centred inside it; when b is set the
     * lowest 11 pixels become a button bar that the grid stops above. The clip stays on the box,
     * so callers reset it before drawing outside.
     */
    private static void drawPanel(final Graphics graphics, final String s, final int n, final int n2, final int width, int height, final boolean b) {
        graphics.setClip(n, n2, width, height);
        graphics.setColor(12108458);
        if (s != null) {
            Screen.textRenderer.drawString(s, n + (width >> 1), n2 + 2, 17);
        }
        graphics.setColor(8096104);
        graphics.drawRect(n, n2, width - 1, height - 1);
        graphics.setColor(5853743);
        graphics.fillRect(n + 1, n2 + 1, width - 2, height - 2);
        if (b) {
            height -= 11;
        }
        graphics.setColor(6182709);
        // Example for width 128: n3 is 9, so ten lines are drawn 12 pixels apart from n+10 to
        // n+118, leaving 10 pixels on each side.
        final int n3 = width / 12 - 1;
        for (int n4 = n + (width - n3 * 12) / 2, n5 = 0; n5 < n3 + 1; ++n5) {
            graphics.drawLine(n4 + n5 * 12, n2 + 1, n4 + n5 * 12, n2 + height - 2);
        }
        // The reduced height is used, so with height 160 and a bar the 12 horizontal lines run
        // from n2+8 to n2+140 and the vertical ones also end above the bar.
        final int n6 = height / 12 - 1;
        for (int n7 = n2 + (height - n6 * 12) / 2, i = 0; i < n6 + 1; ++i) {
            graphics.drawLine(n + 1, n7 + i * 12, n + width - 2, n7 + i * 12);
        }
        // Separator lines and a 7-pixel strip mark off the button bar.
        if (b) {
            graphics.setColor(8096104);
            graphics.drawLine(n + 1, n2 + height, n + width - 2, n2 + height);
            graphics.setColor(5853743);
            graphics.drawLine(n + 1, n2 + height + 1, n + width - 2, n2 + height + 1);
            graphics.setColor(7366982);
            graphics.fillRect(n + 1, n2 + height + 2, width - 2, 7);
        }
    }
    
    public final void setText(final String s, final int n, final int n2) {
        layoutText(new Text(s), n, n2);
    }
    
    /**
     * Wraps the text to the box width and works out how many lines fit, the scroll bar size and
     * its step, then restarts at the top and shows the screen. For the alert the height argument
     * is ignored and the box is sized to its text.
     */
    private void layoutText(final Text text, final int n, int n2) {
        this.dirty = true;
        final int a = Screen.textRenderer.lineHeight();
        // 15 pixels of the width are kept out of the wrap width, leaving room for the left margin
        // and the scroll bar.
        this.wrappedLines = Screen.textRenderer.wrap(text, n - 5 - 10);
        if (this.type == 11) {
            // The alert box grows with its text, up to the available height.
            Screen.alertHeight = this.wrappedLines.length * a + 8 + 11 + 4;
            // Too tall a box is cut to the whole lines that fit. Example: line height 10 and 20
            // lines give 223; with height 160 this becomes 13 lines, 153 pixels.
            if (Screen.alertHeight > Screen.height) {
                Screen.alertHeight = (Screen.height - 8 - 11 - 4) / a * a + 8 + 11 + 4;
            }
            n2 = Screen.alertHeight;
            // Centres the alert; the width of 110 used by the alert helpers puts it at x 9.
            Screen.alertX = (128 - n) / 2;
            Screen.alertY = (Screen.height - Screen.alertHeight) / 2 + Screen.originY;
        }
        this.textAreaHeight = n2 - 8 - 11;
        this.visibleLines = this.textAreaHeight / a;
        this.scrollHeight = this.visibleLines * a + 2 - 3;
        // Example: 10 visible lines of 10 pixels make scrollHeight 99; with 15 lines the overflow
        // is 5, scrollStep is 1980, and scrollPos 5 puts the marker 99 pixels down, at the end of
        // the track.
        if (this.wrappedLines.length > this.visibleLines) {
            this.scrollStep = this.scrollHeight * 100 / (this.wrappedLines.length - this.visibleLines);
        }
        this.scrollPos = 0;
        show();
    }
    
    /**
     * Draws a text box: panel, the visible slice of wrappedLines, a scroll bar when the text
     * overflows, and the left and right labels in the button bar. Text is drawn through the
     * renderer's target, which is set to the given graphics and set back to the screen afterwards,
     * so the page screen can draw into its image.
     */
    private void drawScrollable(final Graphics graphics, final int n, final int n2, final int width, final int height, final String s, final String s2, final int n3) {
        if (!this.dirty) {
            return;
        }
        this.dirty = false;
        TextRenderer.setTarget(graphics);
        drawPanel(graphics, null, n, n2, width, height, true);
        graphics.setColor(12108458);
        Screen.textRenderer.setColor(12108458);
        // Bit 0x1 of the alignment centres the text on the box, as the alert's value 17 does;
        // otherwise it starts 5 pixels in from the left.
        final int textX = ((n3 & 0x1) != 0x0) ? n + width / 2 : n + 5;
        // Lines are shifted up by scrollPos whole lines and limited to the text area height.
        Screen.textRenderer.drawLines(this.wrappedLines, textX, n2 + 8, this.textAreaHeight, -this.scrollPos * Screen.textRenderer.lineHeight(), n3, true);
        int i;
        if ((i = this.wrappedLines.length - this.visibleLines) > 0) {
            // Scroll bar with its position marker.
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.drawLine(n + width - 5, n2 + 8 - 2, n + width - 5, n2 + 8 - 2 + this.scrollHeight + 1);
            graphics.setColor(12108458);
            // The marker position is limited to the largest valid scroll, so a page-screen scroll
            // past the end still puts it at the track's end.
            if (i > this.scrollPos) {
                i = this.scrollPos;
            }
            graphics.fillRect(n + width - 7, n2 + 8 - 2 + i * this.scrollStep / 100, 5, 3);
        }
        if (s2 != null) {
            drawOutlinedText(s2, n + width - 5, n2 + height - 8, 16095752, 0, 24);
        }
        if (s != null) {
            drawOutlinedText(s, n + 5, n2 + height - 8, 16095752, 0, 20);
        }
        TextRenderer.setTarget(Screen.graphics);
    }
    
    /**
     * Runs any pending command first, then the per-frame work of the main menu, text page and
     * results screens.
     */
    private void updateState() {
        processPending();
        switch (this.type) {
            case 1: {
                randomizeOffsets();
                break;
            }
            case 3: {
                animateSlide();
                break;
            }
            case 4: {
                updateLoading();
                break;
            }
        }
    }
    
    /**
     * Reads GameState.keys for the current screen; only the menu types (1, 7, 8 and 10) fall
     * through to handleSoftKeys, while every other case returns first.
     */
    private void handleInput() {
        switch (this.type) {
            case 10:
            case 1:
            case 7: {
                break;
            }
            // The sound menu runs GameState.updateMenu before the shared menu keys.
            case 8: {
                GameState.updateMenu();
                break;
            }
            // Key 0x1 restarts the current chapter except in chapter 7; key 0x2 goes to the main
            // menu.
            case 9: {
                if ((0x1 & GameState.keys) != 0x0 && LevelManager.chapter != 7) {
                    hide();
                    LevelManager.start(LevelManager.chapter, 0, 100);
                }
                if ((0x2 & GameState.keys) != 0x0) {
                    hide();
                    showMainMenu();
                }
                return;
            }
            // Key 0x2 closes the message; keys 0x10 and 0x8 scroll one line down and up when the
            // text overflows.
            case 2: {
                if ((0x2 & GameState.keys) != 0x0) {
                    hide();
                    return;
                }
                if (this.visibleLines < this.wrappedLines.length) {
                    if ((0x10 & GameState.keys) != 0x0) {
                        ++this.scrollPos;
                        // At the last line the scroll is put back and nothing is redrawn.
                        if (this.scrollPos + this.visibleLines > this.wrappedLines.length) {
                            this.scrollPos = this.wrappedLines.length - this.visibleLines;
                        }
                        else {
                            this.dirty = true;
                        }
                    }
                    if ((0x8 & GameState.keys) != 0x0) {
                        --this.scrollPos;
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                            return;
                        }
                        this.dirty = true;
                    }
                }
                return;
            }
            // Ignores keys while the page slides out. Keys 0x10 and 0x8 scroll one line within the
            // page, and the confirm keys jump a whole box of lines.
            case 3: {
                if (this.slideState == -1) {
                    return;
                }
                boolean finished = false;
                if (this.visibleLines < this.wrappedLines.length) {
                    if ((0x10 & GameState.keys) != 0x0 && this.scrollPos + this.visibleLines < this.wrappedLines.length) {
                        ++this.scrollPos;
                        this.dirty = true;
                    }
                    if ((0x8 & GameState.keys) != 0x0 && this.scrollPos > 0) {
                        --this.scrollPos;
                        this.dirty = true;
                    }
                }
                // A jump past the last line loads the next page of the range into the box without
                // sliding again, or starts the slide out after the last page.
                if ((0x5 & GameState.keys) != 0x0) {
                    this.dirty = true;
                    this.scrollPos += this.visibleLines;
                    if (this.scrollPos >= this.wrappedLines.length) {
                        if (Screen.pageStart < Screen.pageEnd) {
                            ++Screen.pageStart;
                            Screen.pageScreen.layoutText(Screen.textPages[Screen.pageStart], 128, 62);
                            Screen.pageScreen.slideOffset = 0;
                        }
                        else {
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
                Screen.game.handleInput();
                return;
            }
            case 6: {
                // Each direction uses a mask of two key bits; the cursor stays within columns and
                // rows 0 to 4.
                if ((0x1020 & GameState.keys) != 0x0) {
                    Screen.cursorX--;
                    if (Screen.cursorX < 0) {
                        Screen.cursorX = 0;
                    }
                }
                if ((0x4040 & GameState.keys) != 0x0) {
                    Screen.cursorX++;
                    if (Screen.cursorX == 5) {
                        Screen.cursorX = 4;
                    }
                }
                if ((0x408 & GameState.keys) != 0x0) {
                    Screen.cursorY--;
                    if (Screen.cursorY < 0) {
                        Screen.cursorY = 0;
                    }
                }
                if ((0x10010 & GameState.keys) != 0x0) {
                    Screen.cursorY++;
                    if (Screen.cursorY == 5) {
                        Screen.cursorY = 4;
                    }
                }
                // Confirm on a solved board posts command 5 to collect the reward; on an unsolved
                // one command 7 asks whether to start over.
                if ((0x1 & GameState.keys) != 0x0) {
                    if (Screen.solved == 1) {
                        Screen.pendingCommand = 5;
                    }
                    else {
                        Screen.pendingCommand = 7;
                    }
                }
                // Back posts command 5, which on an unsolved board asks whether to leave.
                if ((0x2 & GameState.keys) != 0x0) {
                    Screen.pendingCommand = 5;
                    return;
                }
                if ((0x2004 & GameState.keys) != 0x0) {
                    applyMove();
                }
                // With cheatFlags[7] nonzero, key 0x40000 marks the puzzle solved without checking
                // the grids.
                if (GameState.cheatFlags[7] != 0 && (0x40000 & GameState.keys) != 0x0) {
                    Screen.solved = 1;
                    return;
                }
                return;
            }
            case 11: {
                // The alert's keys post yesAction or noAction and close it; processPending acts on
                // them later in the same tick.
                if ((0x1 & GameState.keys) != 0x0) {
                    Screen.pendingCommand = Screen.yesAction;
                    hide();
                    return;
                }
                if ((0x2 & GameState.keys) != 0x0) {
                    Screen.pendingCommand = Screen.noAction;
                    hide();
                    return;
                }
                if (this.visibleLines < this.wrappedLines.length) {
                    if ((0x10 & GameState.keys) != 0x0) {
                        ++this.scrollPos;
                        if (this.scrollPos + this.visibleLines > this.wrappedLines.length) {
                            this.scrollPos = this.wrappedLines.length - this.visibleLines;
                        }
                        else {
                            this.dirty = true;
                        }
                    }
                    if ((0x8 & GameState.keys) != 0x0) {
                        --this.scrollPos;
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                            return;
                        }
                        this.dirty = true;
                    }
                }
                return;
            }
            default: {
                return;
            }
        }
        // Reached only by the menu types listed above.
        handleSoftKeys();
    }
    
    /**
     * Empties the stack and starts a level through the level screen's show, which reads
     * selectedLevel.
     */
    private static void startLevel(final int selectedLevel) {
        clearStack();
        LevelManager.state = 0;
        Screen.selectedLevel = selectedLevel;
        Screen.levelScreen.show();
    }
    
    /**
     * Steps Storage ahead and picks new offsets for the preview's two lines on every main menu
     * tick.
     */
    private static void randomizeOffsets() {
        Storage.step(Storage.tick + 2);
        Screen.sliderOffsetX = GameState.random(10);
        Screen.sliderOffsetY = GameState.random(20);
    }
    
    /**
     * inGame is cleared after show, so the next options menu built lists the entries that are
     * hidden during play.
     */
    public static void showMainMenu() {
        Screen.mainScreen.show();
        GameState.inGame = false;
    }
    
    /**
     * Takes pair n of the current chapter's range list: the page range is [start, start + count -
     * 1]. Example: chapter 2, n 3 gives pages 3 to 6.
     */
    public static void showLevelPage(final int n) {
        Screen.pageStart = Screen.levelRanges[LevelManager.chapter][n * 2];
        Screen.pageEnd = Screen.pageStart + Screen.levelRanges[LevelManager.chapter][n * 2 + 1] - 1;
        Screen.pageScreen.layoutText(Screen.textPages[Screen.pageStart], 128, 62);
    }
    
    /**
     * Slides in by 10 pixels a tick and stops at 0, for example -62, -52, ... -2, then 0. When
     * sliding out it moves up 10 a tick until the offset is at or below -62 and then hides the
     * screen.
     */
    private void animateSlide() {
        if (this.slideState > 0) {
            if (this.slideOffset < 0) {
                this.slideOffset += 10;
                if (this.slideOffset > 0) {
                    this.slideOffset = 0;
                }
            }
        }
        else if (this.slideOffset > -62) {
            this.slideOffset -= 10;
        }
        else {
            this.hide();
        }
    }
    
    /**
     * Draws the retry prompt over the level view; the heading and the left label depend on
     * hintShown.
     */
    private void drawMenu() {
        Screen.graphics.setClip(0, 0, 128, 160);
        Screen.graphics.setColor(0);
        Screen.graphics.fillRect(0, 0, 128, 160);
        Screen.graphics.setColor(16777215);
        GameState.world.renderBackground();
        Screen.graphics.drawImage(GameState.barImage, 0, 0, 0);
        Screen.graphics.drawImage(GameState.footerImage, 0, 160, 36);
        final int d = GameState.viewX;
        final int e = GameState.viewY;
        final int a = GameState.viewWidth;
        final int n = GameState.viewHeight - 2;
        Screen.graphics.drawRGB(Storage.pixels, a, a, d, e, a, n, false);
        // The box is marked dirty every frame, because the whole screen was just cleared and
        // drawScrollable would otherwise skip the box.
        this.dirty = true;
        Screen.graphics.setClip(0, 0, 128, 160);
        drawScrollable(Screen.graphics, Screen.originX, Screen.originY + 24, Screen.width, Screen.height - 24, Screen.hintShown ? null : Text.strings[26], Text.strings[27], 0);
        if (Screen.hintShown) {
            drawOutlinedText(Text.strings[28], 64, 10, 16095752, 0, 17);
            return;
        }
        drawOutlinedText(Text.strings[29], 64, 10, 16095752, 0, 17);
    }
    
    /**
     * Draws the results over the level view; the three found/total lines show up 1, 2 and 3
     * seconds after show set startTime.
     */
    private static void drawStats() {
        Screen.graphics.setClip(0, 0, 128, 160);
        Screen.graphics.setColor(0);
        Screen.graphics.fillRect(0, 0, 128, 160);
        Screen.graphics.setColor(16777215);
        Screen.graphics.drawImage(GameState.barImage, 0, 0, 0);
        GameState.world.renderBackground();
        Screen.graphics.drawImage(GameState.footerImage, 0, 160, 36);
        final int d = GameState.viewX;
        final int e = GameState.viewY;
        final int a = GameState.viewWidth;
        final int n = GameState.viewHeight - 2;
        Screen.graphics.drawRGB(Storage.pixels, a, a, d, e, a, n, false);
        drawPanel(Screen.graphics, null, 0, 0, 128, 160, true);
        drawOutlinedText(Text.strings[30], 5, 152, 16095752, 0, 20);
        drawOutlinedText(Text.strings[31], 123, 152, 16095752, 0, 24);
        Screen.textRenderer.drawString(Text.strings[32], 64, 8, 17);
        Screen.graphics.setColor(16777215);
        Screen.textRenderer.drawString(Text.strings[33], 64, 40, 17);
        Screen.graphics.setColor(12108458);
        // The result lines appear one per second.
        if (GameState.now - Screen.startTime > 1000L) {
            Screen.textRenderer.drawString(Text.strings[34] + GameState.firstFound + Text.strings[37] + GameState.firstTotal, 64, 70, 17);
        }
        if (GameState.now - Screen.startTime > 2000L) {
            Screen.textRenderer.drawString(Text.strings[35] + GameState.secondFound + Text.strings[37] + GameState.secondTotal, 64, 90, 17);
        }
        if (GameState.now - Screen.startTime > 3000L) {
            Screen.textRenderer.drawString(Text.strings[36] + GameState.thirdFound + Text.strings[37] + GameState.thirdTotal, 64, 110, 17);
        }
    }
    
    /**
     * Centres the entries below a 20-pixel top: with 4 entries the first is at y 60 and the rest
     * follow 15 pixels apart.
     */
    private void drawListMenu() {
        drawPanel(Screen.graphics, null, 0, 0, 128, 160, true);
        drawOutlinedText(Text.strings[38], Screen.originX + Screen.width - 5, Screen.originY + Screen.height - 8, 16095752, 0, 24);
        drawOutlinedText(Text.strings[39], 64, 10, 16095752, 0, 17);
        final int size = this.menu.items.size();
        final int n = 20 + (140 - 15 * size >> 1);
        for (int i = 0; i < size; ++i) {
            final MenuItem menuItem = (MenuItem)this.menu.items.elementAt(i);
            if (i == this.menu.selected) {
                drawOutlinedText(describeItem(menuItem), 64, n + 15 * i, 16777215, 0, 17);
            }
            else {
                Screen.graphics.setColor(12108458);
                Screen.textRenderer.drawString(describeItem(menuItem), 64, n + 15 * i, 17);
            }
        }
    }
    
    /**
     * Draws the level choice menu; entries sit 15 pixels apart from originY + 25.
     */
    private void drawOptionsMenu() {
        drawPanel(Screen.graphics, null, 0, 0, 128, 136, true);
        drawOutlinedText(Text.strings[40], 64, 10, 16095752, 0, 17);
        for (int i = 0; i < this.menu.items.size(); ++i) {
            final MenuItem menuItem = (MenuItem)this.menu.items.elementAt(i);
            if (i == this.menu.selected) {
                drawOutlinedText(describeItem(menuItem), 64, Screen.originY + 25 + 15 * i, 16777215, 0, 17);
            }
            else {
                Screen.graphics.setColor(12108458);
                Screen.textRenderer.drawString(describeItem(menuItem), 64, Screen.originY + 25 + 15 * i, 17);
            }
        }
        Screen.graphics.setClip(0, 0, 128, 160);
        Screen.graphics.drawImage(GameState.barImage, 0, 160, 36);
        drawOutlinedText(Text.strings[38], 123, 128, 16095752, 0, 24);
        // The left label is shown only when the selected level is unlocked, matching the -1
        // command on locked entries.
        if (this.menu.selected < GameState.progress[0][0]) {
            drawOutlinedText(Text.strings[42], 5, 128, 16095752, 0, 20);
        }
    }
    
    /**
     * A confirm key after 3 seconds stops this chapter and starts the next one; an earlier press
     * sets startTime to 0, which shows all result lines at once and lets the next press go on.
     * Back stops the level and goes to the main menu.
     */
    private void updateLoading() {
        if ((GameState.keys & 0x5) != 0x0) {
            if (GameState.now - Screen.startTime > 3000L) {
                LevelManager.stop();
                hide();
                LevelManager.start(LevelManager.chapter + 1, 0, 100);
                return;
            }
            Screen.startTime = 0L;
        }
        if ((GameState.keys & 0x2) != 0x0) {
            LevelManager.stop();
            showMainMenu();
        }
    }
    
    /**
     * Draws the player board at y 15 and the solution board at y 91, with 11-pixel cells and tiles
     * drawn one pixel inside each cell; value v uses tileImages[v - 1]. When solved, a box with
     * the result replaces the hints.
     */
    private static void drawGrid() {
        Screen.graphics.setClip(0, 0, 128, 160);
        drawPanel(Screen.graphics, null, 0, 0, 128, 160, true);
        // Shades the cursor's row and column while the puzzle is open.
        if (Screen.solved == 0) {
            Screen.graphics.setColor(60, 60, 60);
            Screen.graphics.fillRect(36, 15 + Screen.cursorY * 11, 55, 11);
            Screen.graphics.fillRect(36 + Screen.cursorX * 11, 15, 11, 55);
        }
        drawGridLines(36, 15);
        drawGridLines(36, 91);
        Screen.graphics.setColor(16777215);
        if (Screen.solved == 0) {
            Screen.graphics.drawRect(36 + Screen.cursorX * 11, 15 + Screen.cursorY * 11, 11, 11);
        }
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                if (Screen.solutionGrid[i][j] != 0) {
                    Screen.graphics.drawImage(GameState.tileImages[Screen.solutionGrid[i][j] - 1], 37 + i * 11, 92 + j * 11, 0);
                }
            }
        }
        for (int k = 0; k < 5; ++k) {
            for (int l = 0; l < 5; ++l) {
                if (Screen.playerGrid[k][l] != 0) {
                    Screen.graphics.drawImage(GameState.tileImages[Screen.playerGrid[k][l] - 1], 37 + k * 11, 16 + l * 11, 0);
                }
            }
        }
        Screen.graphics.setColor(16777215);
        if (Screen.solved == 1) {
            drawPanel(Screen.graphics, null, 10, 55, 108, 50, true);
            drawOutlinedText(Text.strings[43], 64, 75, 16095752, 0, 17);
            drawOutlinedText(Text.strings[44], 15, 97, 16777215, 0, 20);
            return;
        }
        drawOutlinedText(Text.strings[45], 5, 152, 16777215, 0, 20);
        drawOutlinedText(Text.strings[46], 123, 152, 16777215, 0, 24);
        Screen.textRenderer.drawString(Text.strings[47], 64, 10, 33);
        Screen.textRenderer.drawString(Text.strings[48], 64, 86, 33);
    }
    
    /**
     * Draws a 55-pixel square with lines every 11 pixels; the line for i 0 overlaps the border.
     */
    private static void drawGridLines(final int n, final int n2) {
        Screen.graphics.setColor(150, 150, 150);
        Screen.graphics.drawRect(n, n2, 55, 55);
        for (int i = 0; i < 5; ++i) {
            Screen.graphics.drawLine(n, n2 + i * 11, n + 55, n2 + i * 11);
            Screen.graphics.drawLine(n + i * 11, n2, n + i * 11, n2 + 55);
        }
    }
    
    /**
     * Builds a new puzzle: empties both boards, places n cells into the solution and gives the
     * player exactly n moves, with the cursor in the centre cell.
     */
    private static void initGrid() {
        Screen.solutionGrid = new byte[5][5];
        Screen.playerGrid = new byte[5][5];
        Screen.placedCount = 0;
        Screen.solved = 0;
        // Two cells per chapter plus two, one fewer when settings[2] is 0; chapter 3 gives 8, or
        // 7.
        int n = 2 + LevelManager.chapter * 2;
        if (GameState.settings[2] == 0) {
            --n;
        }
        for (int i = 0; i < n; ++i) {
            placeRandomCell();
        }
        Screen.initialMoves = n;
        Screen.movesLeft = n;
        Screen.cursorX = 2;
        Screen.cursorY = 2;
    }
    
    /**
     * A cell is valid when it is empty and touches at least one filled cell to its left, right,
     * top or bottom.
     */
    private static boolean isValidPlacement(final int n, final int n2) {
        if (Screen.solutionGrid[n][n2] != 0) {
            return false;
        }
        int n3 = 0;
        if (n > 0 && Screen.solutionGrid[n - 1][n2] != 0) {
            ++n3;
        }
        if (n2 > 0 && Screen.solutionGrid[n][n2 - 1] != 0) {
            ++n3;
        }
        if (n < 4 && Screen.solutionGrid[n + 1][n2] != 0) {
            ++n3;
        }
        if (n2 < 4 && Screen.solutionGrid[n][n2 + 1] != 0) {
            ++n3;
        }
        return n3 != 0;
    }
    
    /**
     * Puts a 1 in the chosen cell and steps every filled neighbour. Each step cycles a value 1, 2,
     * 3, 4 and back to 1, the same cycle applyMove uses, so repeating these placements in the same
     * order on the player board gives the solution.
     */
    private static void placeRandomCell() {
        int n;
        int n2;
        // The first cell has no neighbour to touch, so it is picked without the adjacency test.
        if (Screen.placedCount == 0) {
            n = GameState.random(3) + 1;
            n2 = GameState.random(3) + 1;
        }
        else {
            // Later cells must touch an already placed one.
            do {
                n = GameState.random(5);
                n2 = GameState.random(5);
            } while (!isValidPlacement(n, n2));
        }
        Screen.solutionGrid[n][n2] = 1;
        ++Screen.placedCount;
        bumpNeighbor(n - 1, n2);
        bumpNeighbor(n + 1, n2);
        bumpNeighbor(n, n2 - 1);
        bumpNeighbor(n, n2 + 1);
    }
    
    /**
     * Steps a filled cell inside the board; positions off the board and empty cells are left
     * alone.
     */
    private static void bumpNeighbor(final int n, final int n2) {
        if (n < 0 || n2 < 0 || n >= 5 || n2 >= 5) {
            return;
        }
        byte b;
        if ((b = Screen.solutionGrid[n][n2]) != 0) {
            // (b & 3) + 1 maps 1 to 2, 2 to 3, 3 to 4 and 4 to 1.
            b = (byte)((b & 0x3) + 1);
        }
        Screen.solutionGrid[n][n2] = b;
    }
    
    /**
     * Places a 1 under the cursor, uses a move and steps each filled neighbour. A filled cell or a
     * solved board ignores the key.
     */
    private static void applyMove() {
        if (Screen.playerGrid[Screen.cursorX][Screen.cursorY] != 0 || Screen.solved != 0) {
            return;
        }
        Screen.playerGrid[Screen.cursorX][Screen.cursorY] = 1;
        --Screen.movesLeft;
        if (Screen.cursorX > 0) {
            byte b;
            // An empty neighbour stays 0; a filled one goes up by one and 5 becomes 1, so 4 steps
            // to 1.
            if ((b = Screen.playerGrid[Screen.cursorX - 1][Screen.cursorY]) != 0 && ++b == 5) {
                b = 1;
            }
            Screen.playerGrid[Screen.cursorX - 1][Screen.cursorY] = b;
        }
        if (Screen.cursorY > 0) {
            byte b2;
            if ((b2 = Screen.playerGrid[Screen.cursorX][Screen.cursorY - 1]) != 0 && ++b2 == 5) {
                b2 = 1;
            }
            Screen.playerGrid[Screen.cursorX][Screen.cursorY - 1] = b2;
        }
        if (Screen.cursorX < 4) {
            byte b3;
            if ((b3 = Screen.playerGrid[Screen.cursorX + 1][Screen.cursorY]) != 0 && ++b3 == 5) {
                b3 = 1;
            }
            Screen.playerGrid[Screen.cursorX + 1][Screen.cursorY] = b3;
        }
        if (Screen.cursorY < 4) {
            byte b4;
            if ((b4 = Screen.playerGrid[Screen.cursorX][Screen.cursorY + 1]) != 0 && ++b4 == 5) {
                b4 = 1;
            }
            Screen.playerGrid[Screen.cursorX][Screen.cursorY + 1] = b4;
        }
        // When the last move leaves the board unsolved, the board is painted first so it stays
        // visible behind the alert, which offers command 4 to start over or 6 to leave.
        checkSolved();
        if (Screen.movesLeft == 0 && Screen.solved != 1) {
            Screen.current.paint();
            showAlertWith(Text.strings[49], 4, 6, Text.strings[50], Text.strings[51]);
        }
    }
    
    /**
     * Starts from solved and clears it on any cell that differs.
     */
    private static void checkSolved() {
        Screen.solved = 1;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                if (Screen.solutionGrid[i][j] != Screen.playerGrid[i][j]) {
                    Screen.solved = 0;
                }
            }
        }
    }
    
    /**
     * Draws the options menu centred in the layout area; each entry takes 15 pixels.
     */
    private void drawItemList() {
        drawPanel(Screen.graphics, null, Screen.originX, Screen.originY, Screen.width, Screen.height, true);
        drawOutlinedText(Text.strings[3], 64, Screen.originY + 10, 16095752, 0, 17);
        final Menu menu;
        final int size = (menu = this.menu).items.size() * 15;
        // Centres the list in the layout area: with originY 0, height 136 and 4 entries the first
        // is at y 43.
        final int n = Screen.originY + Screen.height / 2 - size / 2 + 5;
        for (int i = 0; i < menu.items.size(); ++i) {
            final MenuItem menuItem = (MenuItem)menu.items.elementAt(i);
            if (i == menu.selected) {
                drawOutlinedText(describeItem(menuItem), 64, n + 15 * i, 16777215, 0, 17);
            }
            else {
                Screen.graphics.setColor(12108458);
                Screen.textRenderer.drawString(describeItem(menuItem), 64, n + 15 * i, 17);
            }
        }
        drawOutlinedText(Text.strings[38], Screen.originX + Screen.width - 5, Screen.originY + Screen.height - 8, 16095752, 0, 24);
    }
    
    /**
     * A plain alert: both keys post 0 and the only label is on the right.
     */
    public static void showAlert(final String s) {
        Screen.noAction = 0;
        Screen.yesAction = 0;
        Screen.alertTitle = null;
        Screen.alertButton = Text.strings[46];
        Screen.alertScreen.setText(s, 110, 0);
    }
    
    /**
     * A yes/no alert: n and n2 become the commands its keys post, s2 and s3 the left and right
     * labels.
     */
    private static void showAlertWith(final String s, final int n, final int n2, final String s2, final String s3) {
        Screen.yesAction = n;
        Screen.noAction = n2;
        Screen.alertTitle = s2;
        Screen.alertButton = s3;
        Screen.alertScreen.setText(s, 110, 0);
    }
    
    /**
     * Runs a menu command: closing menus, opening other screens, showing message text, toggling
     * settings and asking yes/no questions whose answers come back as pending commands.
     */
    private void handleCommand(final int n) {
        switch (n) {
            // Closes the menu and moves GameState on.
            case 8:
            case 19: {
                hide();
                GameState.advance();
                return;
            }
            case 18: {
                hide();
                GameState.advance();
                GameState.world.moveTo(0, 0);
                return;
            }
            case 4: {
                Screen.difficultyScreen.show();
                return;
            }
            case 6: {
                Screen.messageTitle = null;
                Screen.messageButton = Text.strings[38];
                Screen.messageScreen.setText(Screen.title, Screen.width, Screen.height);
                return;
            }
            case 5: {
                Screen.messageTitle = null;
                Screen.messageButton = Text.strings[38];
                Screen.messageScreen.setText(Text.strings[54] + GameState.version + Text.strings[55], Screen.width, Screen.height);
                return;
            }
            case 3: {
                Screen.optionsScreen.show();
                return;
            }
            case 16: {
                Screen.messageTitle = null;
                Screen.messageButton = Text.strings[46];
                // Toggles settings[2], which also decides whether initGrid puts one cell fewer
                // into each puzzle, and reports the new state.
                if (GameState.settings[2] == 0) {
                    GameState.settings[2] = 1;
                    Screen.messageScreen.setText(Text.strings[56], Screen.width, Screen.height);
                    return;
                }
                GameState.settings[2] = 0;
                Screen.messageScreen.setText(Text.strings[57], Screen.width, Screen.height);
                return;
            }
            // Toggles settings[3] between 0 and 1 and passes the new value to
            // GameState.applySetting.
            case 15: {
                if (GameState.settings[3] == 0) {
                    GameState.settings[3] = 1;
                }
                else {
                    GameState.settings[3] = 0;
                }
                GameState.applySetting(GameState.settings[3]);
                return;
            }
            case 17: {
                showAlertWith(Text.strings[58], 3, 0, Text.strings[50], Text.strings[51]);
                break;
            }
            case 21: {
                // Clearing every bit but bit 0 and then flipping it turns any value into 0 or 1;
                // for example 3 becomes 1 and then 0.
                GameState.settings[5] &= 1;
                GameState.settings[5] ^= 1;
                return;
            }
            case 13: {
                // Menu entries are 0-based and levels 1-based.
                startLevel(this.menu.selected + 1);
                return;
            }
            case 10: {
                showAlertWith(Text.strings[53], 1, 0, Text.strings[50], Text.strings[51]);
                return;
            }
            case 12: {
                showAlertWith(Text.strings[52], 2, 0, Text.strings[50], Text.strings[51]);
                return;
            }
            // Locked level entries do nothing.
            case -1: {
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * In a vertical menu the up and down masks move the selection and left and right change the
     * selected value; a horizontal menu swaps the two roles. Back runs backCommand and returns, so
     * one tick never also runs the select command.
     */
    private void handleSoftKeys() {
        if ((0x408 & GameState.keys) != 0x0) {
            if (this.menu.vertical) {
                this.menu.selectPrevious();
            }
            else {
                changeValue(this.menu.selectedCommand(), -1);
            }
        }
        if ((0x10010 & GameState.keys) != 0x0) {
            if (this.menu.vertical) {
                this.menu.selectNext();
            }
            else {
                changeValue(this.menu.selectedCommand(), 1);
            }
        }
        if ((0x1020 & GameState.keys) != 0x0) {
            if (!this.menu.vertical) {
                this.menu.selectPrevious();
            }
            else {
                changeValue(this.menu.selectedCommand(), -1);
            }
        }
        if ((0x4040 & GameState.keys) != 0x0) {
            if (!this.menu.vertical) {
                this.menu.selectNext();
            }
            else {
                changeValue(this.menu.selectedCommand(), 1);
            }
        }
        if ((0x2 & GameState.keys) != 0x0) {
            handleCommand(this.menu.backCommand);
            return;
        }
        // Any bit of 0x2005 runs the selected entry's command.
        if ((0x2005 & GameState.keys) != 0x0) {
            handleCommand(this.menu.selectedCommand());
        }
    }
    
    /**
     * Changes the value of the selected entry; only commands 14 and 20 have one.
     */
    private static void changeValue(final int command, final int delta) {
        switch (command) {
            case 14: {
                GameState.soundIndex += delta;
                // The sound index wraps at both ends: with four sounds, 0 minus 1 gives 3.
                if (GameState.soundIndex < 0) {
                    GameState.soundIndex = GameState.sounds.length - 1;
                }
                if (GameState.soundIndex >= GameState.sounds.length) {
                    GameState.soundIndex = 0;
                }
                GameState.settings[1] = (byte)GameState.soundIndex;
                // The chosen sound is loaded and played at once as a preview.
                LevelLoader.load(GameState.sounds[GameState.settings[1]]);
                GameState.player.play();
                break;
            }
            case 20: {
                // The range check for settings[4] is left to GameState.setOption.
                GameState.setOption(GameState.settings[4] + delta);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Adds the current setting to an entry's label; for commands 14 and 20 the text is framed in
     * angle brackets, and other entries keep their plain label.
     */
    private static String describeItem(final MenuItem menuItem) {
        String s = menuItem.label;
        switch (menuItem.command) {
            case 21: {
                if ((GameState.settings[5] & 0x1) != 0x0) {
                    s = s + Text.strings[61];
                    break;
                }
                s = s + Text.strings[62];
                break;
            }
            case 20: {
                Screen.textBuilder.setLength(0);
                final String s2 = " ";
                Screen.textBuilder.append('<').append(s2).append(s).append(GameState.optionNames[GameState.settings[4]]).append(s2).append('>');
                s = Screen.textBuilder.toString();
                break;
            }
            case 15: {
                if (GameState.settings[3] == 1) {
                    s = s + Text.strings[63];
                    break;
                }
                s = s + Text.strings[64];
                break;
            }
            case 16: {
                if (GameState.settings[2] == 1) {
                    s = s + Text.strings[59];
                    break;
                }
                s = s + Text.strings[60];
                break;
            }
            case 14: {
                Screen.textBuilder.setLength(0);
                final String s3 = " ";
                Screen.textBuilder.append('<').append(s3).append(GameState.soundNames[GameState.settings[1]]).append(s3).append('>');
                s = Screen.textBuilder.toString();
                break;
            }
        }
        return s;
    }
    
    /**
     * Acts on pendingCommand: 1 exits, 2 goes to the main menu, 3 restarts the world, 4 clears the
     * player board and restores the moves, 5 collects a solved puzzle or asks whether to leave, 6
     * closes the puzzle, 7 asks whether to start over.
     */
    private static void processPending() {
        switch (Screen.pendingCommand) {
            case 1: {
                GameState.exitRequested = true;
                break;
            }
            case 6: {
                Screen.gridScreen.hide();
                break;
            }
            // A solved puzzle removes its object from the level, clears its state slot, lets the
            // game clear its interaction, shows a message and closes the grid.
            case 5: {
                if (Screen.solved == 1) {
                    Storage.objects.removeElement(GameState.puzzleObject);
                    GameState.objectStates[GameState.puzzleObject.slot] = 0;
                    if (GameState.puzzleObject.tag.equals("")) {
                        GameState.secondFound++;
                    }
                    GameState.interaction = null;
                    GameState.stateChanged = true;
                    GameState.showMessage(Text.strings[65]);
                    Screen.gridScreen.hide();
                    break;
                }
                showAlertWith(Text.strings[66], 6, 0, Text.strings[50], Text.strings[51]);
                break;
            }
            case 4: {
                Screen.playerGrid = new byte[5][5];
                Screen.movesLeft = Screen.initialMoves;
                break;
            }
            case 3: {
                GameState.world.restart();
                break;
            }
            case 2: {
                showMainMenu();
                break;
            }
            case 7: {
                showAlertWith(Text.strings[66], 4, 0, Text.strings[50], Text.strings[51]);
                break;
            }
        }
        // Always cleared, so a command runs once; an alert opened here posts its own command
        // later.
        Screen.pendingCommand = 0;
    }
    
    /**
     * Draws the startup sequence one stage at a time and moves it on: each stage waits for a key
     * or its timer, except stage 3, which waits for a yes or no answer, and stage 4, which waits
     * without end.
     */
    public static void drawTransition() {
        if (Screen.graphics == null) {
            return;
        }
        // The stage shown is the larger of the target and the pending stage.
        final int stage = (Screen.transitionTarget > Screen.pendingTransition) ? Screen.transitionTarget : Screen.pendingTransition;
        Screen.graphics.setClip(0, 0, 128, 160);
        if (Screen.transitionTarget <= Screen.pendingTransition && !Screen.timerRunning) {
            // The stored delay becomes a deadline once the stage starts.
            Screen.timerRunning = true;
            Screen.transitionTimer += System.currentTimeMillis();
        }
        // Stage 1 shows the logo on black, 2 the splash image on white, 3 a yes/no prompt in a
        // panel, 4 a loading line; any other value draws the loading bar with the version and used
        // memory.
        switch (stage) {
            case 1: {
                GameState.splashImage = null;
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 128, 160);
                Screen.graphics.drawImage(GameState.splashLogo, 64, 80, 3);
                GameState.splashImage = null;
                break;
            }
            case 2: {
                Screen.graphics.setColor(16777215);
                Screen.graphics.fillRect(0, 0, 128, 160);
                Screen.graphics.drawImage(GameState.splashImage, 64, 80, 3);
                break;
            }
            case 3: {
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 128, 160);
                drawPanel(Screen.graphics, null, 9, 55, 110, 50, true);
                Screen.graphics.setClip(9, 55, 110, 50);
                Screen.graphics.setColor(16777215);
                Screen.textRenderer.drawString(Text.strings[67], 64, 65, 17);
                Screen.graphics.setColor(16095752);
                Screen.textRenderer.drawString(Text.strings[50], 11, 97, 20);
                Screen.textRenderer.drawString(Text.strings[51], 117, 97, 24);
                break;
            }
            case 4: {
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 0, 128, 160);
                Screen.graphics.setColor(7348479);
                Screen.graphics.drawString("Loading...", 64, 80, 17);
                break;
            }
            default: {
                GameState.splashLogo = null;
                Screen.graphics.setColor(0);
                Screen.graphics.setClip(0, 0, 128, 160);
                Screen.graphics.fillRect(0, 0, 128, 160);
                Screen.graphics.setColor(0);
                Screen.graphics.fillRect(0, 170, 128, 160);
                Screen.graphics.setColor(16095752);
                // The bar is loadProgress / 2 pixels wide, so 100 fills 50 pixels inside the
                // 53-pixel frame.
                Screen.graphics.fillRect(39, 150, GameState.loadProgress / 2, 5);
                Screen.graphics.drawRect(37, 148, 53, 8);
                Screen.textRenderer.drawString("v " + GameState.version, 64, 5, 17);
                // Used memory is total minus free heap, shown in kilobytes.
                Screen.textRenderer.drawString("Mem: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L + " K", 64, 15, 17);
                Screen.graphics.drawImage(GameState.loadingImage, 65, 82, 3);
                Screen.graphics.setColor(16095752);
                Screen.graphics.drawRect((128 - GameState.loadingImage.getWidth()) / 2 - 1, (160 - GameState.loadingImage.getHeight()) / 2 + 1, GameState.loadingImage.getWidth() + 3, GameState.loadingImage.getHeight() + 3);
                GameState.splashLogo = null;
                break;
            }
        }
        // Moves the stage on only when the pending stage has been reached.
        if (Screen.pendingTransition > 0 && Screen.transitionTarget <= Screen.pendingTransition) {
            switch (Screen.pendingTransition) {
                // The prompt stores the answer from key 0x1 or 0x2, arms the finish step and
                // starts the next stage with a 2000 ms delay.
                case 3: {
                    boolean answered = false;
                    if ((0x1 & GameState.keys) != 0x0) {
                        GameState.promptAnswer = true;
                        answered = true;
                    }
                    else if ((0x2 & GameState.keys) != 0x0) {
                        GameState.promptAnswer = false;
                        answered = true;
                    }
                    if (answered) {
                        Screen.timerArmed = true;
                        Screen.transitionTimer = 2000L;
                        GameState.advance();
                        Screen.pendingTransition--;
                        Screen.timerRunning = false;
                    }
                    break;
                }
                case 4: {
                    break;
                }
                default: {
                    // Other stages move on when any key is pressed or when the deadline has passed
                    // on a running timer; the next stage gets a new 2000 ms delay.
                    final long n3 = System.currentTimeMillis();
                    if (GameState.pressedKey == 0 && (!Screen.timerRunning || n3 <= Screen.transitionTimer)) {
                        break;
                    }
                    GameState.advance();
                    Screen.pendingTransition--;
                    Screen.transitionTimer = 2000L;
                    Screen.timerRunning = false;
                    break;
                }
            }
        }
        // Runs GameState.onLoaded once finishing was asked for and the prompt was answered; both
        // flags are cleared first.
        if (Screen.finishRequested && Screen.timerArmed) {
            Screen.timerArmed = false;
            Screen.finishRequested = false;
            GameState.onLoaded();
        }
    }
}
