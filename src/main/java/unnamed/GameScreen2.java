/*
 * Runs the whole game on one canvas and one thread. run() loads the font, the record stores and
 * the packed images, then loops on a 50 ms tick that calls GameScreen.tick and drawStack and
 * flushes the off-screen buffer. The key callbacks build bit masks of actions; the tick reads them
 * and the loop clears them afterwards. During play updateFrame advances game time, health and
 * boost, moves and turns the player with collision-aware stepping, and runs the weapon state
 * machine and the trigger zones. paintBuffer and drawHud then redraw the 3D view and only the HUD
 * regions marked dirty. Most state is static and shared with GameScreen, LevelLoader and
 * RaycastRenderer, and the class also holds the grid path search, wall decals, cheat-key matching
 * and the two record stores.
 */
package unnamed;

import Container.GameMIDlet;
import Container.VservManager;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so that run() can be the game thread. The constructor publishes the single instance in
 * instance, and run() stores it in GameScreen.game and RaycastRenderer.game.
 */
public final class GameScreen2 extends GameCanvas implements Runnable
{
  /**
   * Also used as the row stride of RaycastRenderer.canvasPixels in updateScrollBuffer and
   * paintBuffer.
   */
  public static int viewWidth;

  public static int halfViewWidth;

  public static int viewHeight;

  /**
   * Parallel to viewSizePercents. optionsRecord[4] indexes both, and setViewSize wraps that index
   * at either end.
   */
  public static String[] viewSizeLabels;

  public static int[] viewSizePercents;

  public static int viewX;

  public static int viewY;

  /**
   * One list of texture indexes per level index. Entry 4 is empty.
   */
  public static final int[][] levelTextureSets;

  public static final int[][] segmentLayers;

  public static final int[] segmentParams;

  public static Graphics mainGraphics;

  public static GameScreen2 instance;

  public static boolean inMenu;

  public static boolean exitRequested;

  public static boolean adsDisabled;

  public static boolean hidden;

  /**
   * Action bits first pressed since the last tick. run() replaces them with the queued presses
   * after each tick, so each press is seen by exactly one tick.
   */
  public static int pressedKeys;

  /**
   * Action bits of keys currently down. keyPressed sets them and only keyReleased clears them,
   * apart from clearKeys.
   */
  public static int heldKeys;

  /**
   * Raw key code of the latest press, which checkCheatCodes compares with the code sequences.
   */
  public static int lastKey;

  /**
   * While a tick runs, presses wait here for the next tick, so the clear after a tick loses none.
   */
  public static boolean ticking;

  /**
   * Action bits and key code of presses that arrive while ticking is set. They become pressedKeys
   * and lastKey when the tick ends.
   */
  public static int queuedKeys;

  public static int queuedKey;

  public static Random random;

  public static ResourceLoader resourceLoader;

  public static byte gameSpeed;

  public static final TextRenderer textRenderer;

  public static RaycastRenderer worldView;

  public static String interfacePakPath;

  public static String texturePakPath;

  public static Image interfaceImage;

  public static Image mapImage;

  public static int[] skyPixels;

  public static Image hudBuffer;

  public static Image hudBackground;

  public static Image hudIcons;

  public Image ammoIcon;

  public Image ammoIconAlt;

  public Image ammoIconReloading;

  public Image fireButtonUp;

  public Image fireButtonDown;

  public Image weaponIconA;

  public Image weaponIconB;

  public Image weaponIconC;

  public Image weaponIconD;

  public Image tankIconA;

  public Image tankIconB;

  public Image tankIconC;

  public Image turretImage;

  public Image turretCap;

  public Image offlineIcon;

  public static Image minimapImage;

  public static Image minimapMarker;

  public static Image[] puzzleCellImages;

  /**
   * Sprint boost pool. A moving sprint tick drains it by moveSpeed, and any other tick refills it
   * by 12 * deltaMillis >> 7, up to this capacity.
   */
  public static int boostCapacity;

  public static int boostLevel;

  /**
   * Clip size per weapon. -1 means the weapon has no clip, so an empty clip never triggers a
   * reload for it.
   */
  public static final int[] clipSizes;

  public static int[] clipsFound;

  public static final String[] itemNames;

  /**
   * Base damage per weapon index. Index 4 is used while turretMode is on.
   */
  public static final int[] weaponDamage;

  /**
   * Only entry 1 is read here: moveTo compares it with a squared distance to decide when weapon 1
   * strikes on its own.
   */
  public static final int[] hitRanges;

  /**
   * Step durations of one firing sequence per weapon, with index 4 for the turret. advanceAnim
   * fires when it enters an odd step, so {100, 100, 400} shoots once and the seven-step entry
   * shoots three times.
   */
  public static final int[][] intervalTimings;

  /**
   * Milliseconds for each of the two halves of a reload, per weapon. The -1 entries belong to
   * weapons without clips.
   */
  public static final int[] cooldownTimes;

  /**
   * Spare clips per weapon. A negative count is never decremented and its number is not drawn, so
   * it acts as an unlimited supply.
   */
  public static int[] spareClips;

  public static int currentWeapon;

  public static int pendingWeapon;

  public static boolean timerDisabled;

  /**
   * Nonzero marks an owned weapon. findNextWeapon skips index 0 and any weapon that is not owned
   * or has no ammo.
   */
  public static int[] weaponUnlocked;

  /**
   * Rounds left in the loaded clip of each weapon. advanceAnim takes one per shot, but only while
   * the count is above zero.
   */
  public static int[] clipAmmo;

  public int turnInput;

  public static boolean playerAlive;

  public static boolean minimapVisible;

  public static boolean minimapUnlocked;

  /**
   * Nearest usable entity found by updateNearestTarget. Action 1 interacts with it, and drawHud
   * shows its name.
   */
  public static Unit nTarget;

  public static Unit tickStartTarget;

  public static int fireState;

  public static int triesLeft;

  public static int[] stepOrder;

  public static int nextStep;

  public static int loadProgress;

  public static Texture[] tileObjects;

  public static Image backgroundImage;

  public static Image overlayImage;

  public static int gfxWidth;

  public static int gfxHeight;

  /**
   * Counts only the ticks that run while inMenu is false.
   */
  public static int tickCount;

  public static long frameTime;

  /**
   * Game clock, advanced only in updateFrame and three times faster in fast forward. Weapon steps,
   * blink and timer deadlines are compared with it, not with wall-clock time.
   */
  public static long gameTimeMillis;

  public static long lastFrameTime;

  public static long frameDelta;

  /**
   * Triangle wave that rises from 0 to 16 and falls back, about once every two seconds, recomputed
   * in each updateFrame.
   */
  public static int pulseValue;

  public static long lastTickTime;

  public static boolean sprintMode;

  public static int sprintCooldown;

  public TrigTable trig;

  public int targetOffsetX;

  public int targetOffsetY;

  public static boolean canvasReady;

  /**
   * Horizontal rotation of the sky rows. It is set from the heading whenever the camera follows
   * the player, and updateScrollBuffer applies it.
   */
  public static int skyOffset;

  public static Unit puzzleUnit;

  public static boolean turretMode;

  /**
   * Missiles left in turret mode. onUnitKilled with kind 1 lowers it, and updateFrame leaves
   * turret mode when it reaches zero.
   */
  public static int turretAmmo;

  public static boolean bossActive;

  public static Unit boss;

  public static int enemiesKilled;

  public static int enemyCount;

  public static int secretsFound;

  public static int secretCount;

  public static int treasuresFound;

  public static int treasureCount;

  public static String appVersion;

  public static int deltaMillis;

  /**
   * Distance for each movement key this tick, from the tick length and sprint, clamped to 6..24
   * world units.
   */
  public int moveSpeed;

  public int pulseHalf;

  public int pulseSpan;

  public int pulseMask;

  public int pulsePhase;

  public static boolean fastForward;

  public static int playerHealth;

  public static int maxHealth;

  /**
   * Health value drawn by the HUD. updateFrame moves it toward playerHealth by 5 per tick, so the
   * bar can draw the difference as a trailing segment.
   */
  public static int displayedHealth;

  public static int targetX;

  public static int targetY;

  public static int targetHeading;

  /**
   * Trigger zones stored as int arrays. Element 4 gives the kind: 0 from addHitbox, 2 from
   * addEffect, and 1, which updateEffects treats as a player zone that can open intro texts.
   */
  public static final Vector effectQueue;

  /**
   * Event objects that kind 2 zones schedule, addressed by the indexes stored in each zone. This
   * class only appends to it, so those indexes stay valid.
   */
  public static final Vector zoneEvents;

  /**
   * State per switch. setButtonState writes it, and a one-shot kind 1 zone sets its switch entry
   * to 2 when it fires.
   */
  public static int[] buttonStates;

  /**
   * Scratch copies of the current zone's rectangle, used by updateEffects.
   */
  public int rectLeft;

  public int rectTop;

  public int rectRight;

  public int rectBottom;

  public int eventSlot;

  public int flagIndex;

  public int flagValue;

  public boolean effectSuppressed;

  public static int layerIndex;

  public static byte[] pendingBytes;

  public static Image loadedImage;

  public static int messageLifetime;

  public static int maxMessages;

  /**
   * Entries are Object[]{text, Long expiry time}, oldest first, capped at maxMessages.
   */
  public static final Vector messageLines;

  public int messageCount;

  public int messageX;

  public int messageY;

  public long messageExpiry;

  public int scrollOffset;

  public int scrollLeft;

  public int scrollRight;

  public int[] scrollTarget;

  public static boolean showWarning;

  public static String alarmText;

  /**
   * Each dirty flag asks drawHud to repaint one region of hudBuffer, and drawHud clears the flag
   * once that region is painted. setAllDirty sets six of them together.
   */
  public static boolean boostBarDirty;

  public static boolean healthBarDirty;

  public static boolean ammoDirty;

  public static boolean weaponIconDirty;

  public static boolean targetDirty;

  public static boolean missilesDirty;

  public static boolean fireButtonDirty;

  public static int blinkCounter;

  public static Graphics hudGraphics;

  public static int minimapX;

  public static int minimapY;

  public static int minimapScrollY;

  public static int minimapScrollX;

  public static int markerX;

  public static int markerY;

  public static int minimapBlink;

  public static String timerText;

  public static int timerSeconds;

  /**
   * Waypoint lists as x, y pairs in world units, which spawnWave passes to Unit.createWithFlags.
   */
  public static final int[] bigTankRouteA;

  public static final int[] smallTankRouteA;

  public static final int[] smallTankRouteB;

  public static final int[] bigTankRouteB;

  public static final int[] smallTankRouteC;

  public static final int[] sideRouteA;

  public static final int[] sideRouteB;

  public static final int[] sideRouteC;

  public static String spawnName;

  /**
   * Index into the current weapon's intervalTimings. It is -1 just before a sequence starts and
   * odd while a shot frame is shown.
   */
  public static int animStep;

  public static int animDuration;

  public static long animEndTime;

  public static long timerEnd;

  public static boolean targetLocked;

  public static long blinkTime;

  public static boolean blinkState;

  public static boolean timerEnabled;

  public static boolean lockedAtFire;

  /**
   * Scratch state of computeRayStep, kept in fields rather than locals.
   */
  public int cellX;

  public int cellY;

  public int marginSq;

  public int deltaX;

  public int deltaY;

  public int distSq;

  public int crossX;

  public int crossXY;

  public int crossXDist;

  public int crossYX;

  public int crossY;

  public int crossYDist;

  public int stepX;

  public int stepY;

  public int cellShift;

  /**
   * Per-cell arrays for findPath, indexed row * gridWidth + col and sized by initPathGrid.
   * pathCost 30000 marks a cell not yet reached.
   */
  public static short[] pathHeuristic;

  public static short[] pathCost;

  /**
   * Open list of findPath stored as (y, x) pairs. Its 1000 shorts hold at most 500 entries.
   */
  public static short[] openList;

  public static int gridWidth;

  public static int gridHeight;

  /**
   * dx, dy pairs of the four straight neighbours. diagonalDirs holds the four diagonals, and
   * allDirs holds both sets in that order.
   */
  public static final short[] straightDirs;

  public static final short[] diagonalDirs;

  /**
   * Index i matches bit i of blockedMask. 0..3 are x - 1, x + 1, y - 1 and y + 1, and 4..7 are the
   * diagonals (-1, +1), (+1, +1), (+1, -1) and (-1, -1).
   */
  public static final short[] neighbourDx;

  public static final short[] neighbourDy;

  public static final short[] allDirs;

  public static int blockedMask;

  /**
   * Collision bytes per cell, row first. Bit 0 marks a solid cell for movement and for the path
   * search.
   */
  public static byte[][] mapCollision;

  /**
   * Toggle state for each cheat code. Flag 0 enables matching of the other codes, flag 1 lets
   * moveTo ignore walls, and flag 4 makes takeDamage ignore damage.
   */
  public static byte[] cheatFlags;

  public static byte[] cheatProgress;

  /**
   * Key code sequences, matched one press at a time against lastKey.
   */
  public static final int[][] cheatCodes;

  public static final byte[] defaultOptions;

  /**
   * Index 0 names the options store and index 1 the progress store.
   */
  public static final String[] storeNames;

  /**
   * Bytes read in this class: 0 the validity marker, 2 halves damage when it is zero, 3 the screen
   * mode, 4 the view size index, 5 the hint bits.
   */
  public static byte[] optionsRecord;

  /**
   * Starting contents of the progress store, one array per record. Record ids are the index plus
   * one.
   */
  public static final byte[][] defaultProgress;

  public static byte[][] progress;

  public static byte[] levelItems;

  static Hashtable configHashTable;

  static MIDlet vservMidlet;

  /**
   * Set once the end screen has been started, so a second call to run() returns before showing it
   * again.
   */
  static boolean isEndInstanceRunning;

  static
  {
    viewSizeLabels = new String[]{"33%", "50%", "70%", "90%", "100%"};
    viewSizePercents = new int[]{33, 50, 70, 90, 100};
    levelTextureSets = new int[][]{{0, 1, 3, 2, 31, 45, 24, 5, 6},
            {0, 1, 7, 3, 2, 4, 21, 31, 34, 35, 36, 37, 38, 39, 9, 24, 25, 44, 22, 40, 33, 95, 47, 50, 51, 48, 49, 17,
            18, 41, 42, 43, 45, 46, 30, 31, 32, 5, 6, 23, 27, 26, 28, 79, 20, 19},
            {0, 57, 31, 24, 1, 7, 3, 2, 4, 21, 34, 35, 36, 37, 38, 39, 9, 95, 47, 50, 51, 48, 49, 25, 44, 22, 40, 33,
            52, 53, 17, 18, 41, 42, 46, 45, 31, 32, 88, 5, 6, 23, 59, 60, 62, 61, 58, 54, 70, 71, 29, 26, 28, 79, 20,
            54, 70, 56, 88, 71, 19, 55},
            {0, 1, 31, 45, 21, 5, 6, 68, 23, 30, 32, 31, 61, 62, 63, 64, 65, 66, 1, 95, 3, 2, 4, 47, 42, 54, 69, 59, 60,
            50, 51, 48, 49, 17, 18, 38, 39, 34, 35, 36, 37, 28, 79, 20, 70, 19, 80, 96, 97, 53, 22, 40, 7, 52},
            new int[0], {0, 1, 3, 2, 45, 5, 6, 32, 54, 21, 31, 28, 79, 20, 19, 67, 24},
            {0, 31, 45, 21, 5, 6, 68, 23, 30, 63, 64, 65, 66, 1, 95, 4, 47, 3, 2, 42, 69, 50, 51, 48, 49, 17, 18, 38,
            39, 57, 34, 35, 36, 37, 25, 40, 33, 7, 52, 28, 79, 20, 19, 67, 69, 53, 94, 40, 24},
            {0, 42, 46, 31, 43, 45, 4, 3, 2, 5, 6, 23, 31, 17, 18, 87, 88, 38, 39, 50, 51, 48, 49, 22, 40, 52, 25, 53,
            4, 47, 19}};
    segmentLayers = new int[][]{{0, 0}, {1}, {7}, {3, 2}, {3, 31}, {4}, {0, 21}, {0, 0}, {34, 35}, {36, 37},
            {39}, {1}, {9}, {47}, {50, 51}, {48, 49}, {57, 57}, {1}, {0, 0, 0, 0}, {61, 61}, {-1, -1, 0, 0},
            {64, 63, 65}, {57, 57, 57, 57}, {-1, -1, 57, 57}, {95}, {0, 0, 0, 0}};
    segmentParams = new int[]{0, 64, 0, 0, 0, 14, 64, 1, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0,
            -64, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 14, 24, 38, 0, 0, -36, 14,
            38, 0, 0, -23, 64, 0, 0, 0, -64, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, -36, 14, 1, 0,
            0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, 0, 64, 0, 0, 0, -64, 64,
            0, 0, 0, 0, 64, 0, 0, 0};
    mainGraphics = null;
    inMenu = false;
    exitRequested = false;
    adsDisabled = false;
    hidden = false;
    pressedKeys = 0;
    heldKeys = 0;
    lastKey = 0;
    random = new Random(System.currentTimeMillis());
    resourceLoader = new ResourceLoader();
    gameSpeed = 1;
    textRenderer = new TextRenderer(1);
    interfacePakPath = "/interface.pak";
    texturePakPath = "/tex.pak";
    minimapImage = null;
    minimapMarker = null;
    puzzleCellImages = new Image[4];
    boostCapacity = 200;
    boostLevel = boostCapacity;
    clipSizes = new int[]{-1, -1, 6, 12, -1};
    itemNames = new String[]{RichText.strings[106], RichText.strings[107], RichText.strings[108], RichText.strings[109], null, null, null, RichText.strings[110], RichText.strings[111], RichText.strings[112]};
    weaponDamage = new int[]{1, 35, 50, 75, 100, 30, 40, 200, 100};
    hitRanges = new int[]{1024, 7168, 65536, 102400, -1, -1, -1, -1};
    intervalTimings = new int[][]{
            {100, 400}, {100, 400}, {100, 100, 400}, {100, 100, 100, 100, 100, 100, 400}, {200, 50}, {100, 400}, {300, 800}, {300, 800}};
    cooldownTimes = new int[]{-1, -1, 500, 750, -1, 1500};
    playerAlive = true;
    minimapVisible = true;
    minimapUnlocked = false;
    nTarget = null;
    tickStartTarget = null;
    loadProgress = 0;
    tickCount = 0;
    frameTime = 0L;
    pulseValue = 0;
    lastTickTime = 0L;
    sprintMode = false;
    sprintCooldown = 0;
    canvasReady = false;
    skyOffset = 0;
    appVersion = "";
    fastForward = false;
    targetX = 0;
    targetY = 0;
    targetHeading = 0;
    effectQueue = new Vector();
    zoneEvents = new Vector();
    messageLifetime = 5000;
    maxMessages = 10;
    messageLines = new Vector();
    showWarning = false;
    alarmText = "ALARM";
    boostBarDirty = false;
    healthBarDirty = false;
    ammoDirty = false;
    weaponIconDirty = false;
    targetDirty = false;
    missilesDirty = false;
    fireButtonDirty = true;
    blinkCounter = 0;
    minimapBlink = 0;
    timerText = "";
    bigTankRouteA = new int[]{2624, 1088, 2624, 1472, 3136, 1472};
    smallTankRouteA = new int[]{2624, 1088, 3136, 1472};
    smallTankRouteB = new int[]{3136, 1088, 3136, 1472};
    bigTankRouteB = new int[]{3648, 1088, 3648, 1472, 3136, 1472};
    smallTankRouteC = new int[]{3648, 1088, 3136, 1472};
    sideRouteA = new int[]{2496, 1088, 1984, 1088};
    sideRouteB = new int[]{2496, 1216, 1984, 1216};
    sideRouteC = new int[]{2496, 1344, 1984, 1344};
    targetLocked = false;
    blinkState = false;
    straightDirs = new short[]{-1, 0, 1, 0, 0, -1, 0, 1};
    diagonalDirs = new short[]{-1, 1, 1, 1, 1, -1, -1, -1};
    neighbourDx = new short[]{-1, 1, 0, 0, -1, 1, 1, -1};
    neighbourDy = new short[]{0, 0, -1, 1, 1, 1, -1, -1};
    allDirs = new short[]{-1, 0, 1, 0, 0, -1, 0, 1, -1, 1, 1, 1, 1, -1, -1, -1};
    blockedMask = 0;
    cheatFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    cheatProgress = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    cheatCodes = new int[][]{
            {55, 54, 51, 55, 55, 52}, {52, 52, 54, 55, 56}, {57, 51, 50, 55, 54, 54}, {50, 54, 54, 54},
            {52, 54, 51, 53, 52, 53, 51}, {53, 54, 54, 57, 53, 51, 51, 52, 51}, {56, 52, 50, 56, 54, 55, 57},
            {53, 54, 50, 53, 55, 52, 50, 53}, {55, 52, 52, 54, 52, 52, 50, 54, 52}};
    // Byte 0 (25) marks a valid record. Byte 4 starts at the last view size entry.
    defaultOptions = new byte[]{25, 0, 1, 0, (byte) (viewSizePercents.length - 1), 1};
    storeNames = new String[]{"smersh3d_opt", "smersh3d_progress"};
    defaultProgress = new byte[][]{{1}, {5, 0, 6, 0, 46, 0}, {6, 0, 11, 0, 46, 0}, {11, 0, 46, 0, 46, 0}, {46, 0}, {7, 0, 46, 0, 46, 0}, {7, 0, 46, 0, 46, 0, 46, 0}, new byte[0]};
  }

  /**
   * GameCanvas(false) keeps the keyPressed and keyReleased callbacks active. The Graphics is
   * fetched once and shared statically, so every draw goes to the off-screen buffer that
   * flushGraphics shows.
   */
  public GameScreen2()
  {
    super(false);
    this.turnInput = 0;
    this.targetOffsetX = 384;
    this.targetOffsetY = 640;
    this.scrollOffset = 0;
    this.deltaX = this.rectLeft - this.targetOffsetX;
    this.deltaY = this.rectTop - this.targetOffsetY;
    this.crossX = 0;
    this.crossXY = 0;
    this.crossYX = 0;
    this.crossY = 0;
    this.stepX = 0;
    setFullScreenMode(true);
    mainGraphics = getGraphics();
    instance = this;
    random.setSeed(System.currentTimeMillis());

    try
    {
      // MIDlet-Version is read from the application properties. If reading fails, appVersion keeps
      // its earlier value.
      appVersion = GameMIDlet.instance.getAppProperty("MIDlet-Version");
    }
    catch (Exception ex)
    {
    }

  }

  /**
   * Level 0 keeps its current bundle. The old texts are dropped and collected before
   * /texts/texts<level>.bin is read, so two bundles are never held in memory at the same time.
   */
  public static void reloadTextBundle()
  {
    if (LevelLoader.levelIndex != 0)
    {
      GameScreen.introTexts = null;
      collectGarbage();
      GameScreen.introTexts = RichText.loadFromResource("/texts/texts" + LevelLoader.levelIndex + ".bin");
      collectGarbage();
    }
  }

  /**
   * Requests a collection and then sleeps 50 ms to give it time to run. An interruption is
   * ignored.
   */
  public static void collectGarbage()
  {
    try
    {
      System.gc();
      Thread.sleep(50L);
    }
    catch (Exception ex)
    {
    }

  }

  public final void run()
  {
    try
    {
      canvasReady = false;
      GameScreen.screenGraphics = mainGraphics;
      // Stage 4 puts GameScreen into its first loading screen before anything is loaded, and
      // runLoadingStep(0) draws it.
      GameScreen.loadStage = 4;
      GameScreen.fadeStage = 4;
      this.runLoadingStep(0);
      textRenderer.loadFont("/fn.ini");
      TextRenderer.setGraphics(mainGraphics);
      textRenderer.charSpacing = 1;
      textRenderer.setSpaceWidth(3);
      TextRenderer.setGraphics(mainGraphics);
      textRenderer.extraLeading = 2;
      RichText.font = textRenderer;
      GameScreen.textRenderer = textRenderer;
      // These defaults apply when the Hero-Nickname or Hero-Fullname property is missing. The two
      // strings become text pages 0 and 1 of the renderer.
      String nickname = "Bes";
      String fullName = "Major Bessonov";

      try
      {
        String property;
        if ((property = GameMIDlet.instance.getAppProperty("Hero-Nickname")) != null)
        {
          nickname = property;
        }

        String fullNameProperty;
        if ((fullNameProperty = GameMIDlet.instance.getAppProperty("Hero-Fullname")) != null)
        {
          fullName = fullNameProperty;
        }
      }
      catch (Exception ex)
      {
      }

      textRenderer.setPage(0, new RichText(nickname));
      textRenderer.setPage(1, new RichText(fullName));
      GameScreen.fadeDeadline = 2000L;
      GameScreen.fadeStage = 2;
      GameScreen.fadeDone = false;
      this.runLoadingStep(0);
      GameScreen.screenStack.removeAllElements();

      try
      {
        this.trig = new TrigTable();
        RaycastRenderer.game = this;
        RaycastRenderer.graphics = mainGraphics;
        worldView = new RaycastRenderer();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      // Frame-time and variant arrays are sized from RaycastRenderer.variantTable, so it must be
      // built before this point.
      worldView.decalTable = new int[100];
      RaycastRenderer.variantIndex = new int[RaycastRenderer.variantTable.length];
      RaycastRenderer.variantTicks = new int[RaycastRenderer.variantTable.length];
      RaycastRenderer.frameTimes = new long[RaycastRenderer.variantTable.length];
      gameTimeMillis = 0L;

      for (int i = 0; i < RaycastRenderer.frameTimes.length; ++i)
      {
        RaycastRenderer.frameTimes[0] = gameTimeMillis;
      }

      GameScreen.game = this;
      // The options store must be loaded before setScreenMode reads optionsRecord[3].
      // loadRecordStore rebuilds a store from defaults when it is missing or invalid.
      this.loadRecordStore(0);
      this.loadRecordStore(1);
      setScreenMode(optionsRecord[3]);
      // Returns only after the first level has loaded and its fade has finished.
      this.loadAssets();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    lastFrameTime = lastTickTime = System.currentTimeMillis();

    // The outer loop restarts the tick loop after any exception. It clears pressedKeys and lastKey
    // on the way, so the press that was being handled is not replayed.
    while (!exitRequested)
    {
      try
      {
        while (!exitRequested)
        {
          frameTime = System.currentTimeMillis();
          // lastTickTime holds when the next tick is due, and a tick runs once that time is
          // reached. Normally the due time then moves on 50 ms. A tick more than 50 ms late sets
          // the due time to now, so missed ticks are dropped. Example: due at 1050, a frame at
          // 1030 waits, and a frame at 1050 ticks and sets 1100. A frame at 1200 ticks and sets
          // 1200, so the very next frame ticks again and sets 1250.
          long sinceTick = frameTime - lastTickTime;
          if (!hidden && sinceTick >= 0L)
          {
            if (!inMenu)
            {
              ++tickCount;
            }

            if (sinceTick > 50L)
            {
              lastTickTime = frameTime;
            }
            else
            {
              lastTickTime += 50L;
            }

            synchronized (this)
            {
              ticking = true;
            }

            GameScreen.tick();
            // Press edges are cleared after tick(), so exactly one tick sees each press. Held keys
            // persist until release. Presses that came during the tick go to the next one.
            synchronized (this)
            {
              ticking = false;
              lastKey = queuedKey;
              pressedKeys = queuedKeys;
              queuedKey = queuedKeys = 0;
            }
            // Drawing happens after the key swap, so the frame shows the state left by the tick
            // that just ran.
            GameScreen.drawStack();
            flushGraphics();
            lastFrameTime = frameTime;
          }

          // A 1 ms sleep yields the CPU between checks of the tick time.
          Thread.sleep(1L);
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }

      pressedKeys = 0;
      lastKey = 0;
    }

    // On exit the flag is reset. Unless adsDisabled is set, a configuration table is built and
    // VservManager.showAtEnd is called a single time.
    exitRequested = false;
    if (!adsDisabled)
    {
      vservMidlet = GameMIDlet.instance;
      if (isEndInstanceRunning)
      {
        return;
      }

      isEndInstanceRunning = true;
      configHashTable = new Hashtable();
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("zoneId", "YOUR_ZONE_ID");
      configHashTable.put("viewMandatory", "true");
      configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("staticAdTemplate", "staticAd_end.txt");
      configHashTable.put("showAds", "true");
      (new VservManager(vservMidlet, configHashTable)).showAtEnd();
      return;
    }

  }

  /**
   * Maps a key code to a single action bit. Codes 48..57 are Canvas.KEY_NUM0..KEY_NUM9, 35 is
   * KEY_POUND, 42 is KEY_STAR, and the negative device codes are mapped directly. Other codes go
   * through getGameAction. An unknown key, or a getGameAction that throws, gives 0 and so changes
   * no mask.
   */
  private int keyCodeToAction(int keyCode)
  {
    switch (keyCode)
    {
      case -20:
      case -7:
        return 2;
      case -6:
        return 1;
      case 35:
        return 2;
      case 42:
        return 1;
      case 48:
        return 262144;
      case 49:
        return 512;
      case 50:
        return 1024;
      case 51:
        return 2048;
      case 52:
        return 4096;
      case 53:
        return 8192;
      case 54:
        return 16384;
      case 55:
        return 32768;
      case 56:
        return 65536;
      case 57:
        return 131072;
      default:
        try
        {
          switch (this.getGameAction(keyCode))
          {
            case UP:
              return 8;
            case LEFT:
              return 32;
            case RIGHT:
              return 64;
            case DOWN:
              return 16;
            case FIRE:
              return 4;
            default:
              return 0;
          }
        }
        catch (Exception exception)
        {
          return 0;
        }
    }
  }

  /**
   * queuedKeys and queuedKey are left alone, so presses queued during a tick still reach the next
   * one.
   */
  public static void clearKeys()
  {
    pressedKeys = heldKeys = lastKey = 0;
  }

  /**
   * Synchronized with the tick handoff in run(). A press during a tick is queued; otherwise the
   * next tick sees it at once. The held bit is set in both cases. Only one key code is kept, so
   * two presses before a tick leave lastKey at the second.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    int action = this.keyCodeToAction(keyCode);
    if (ticking)
    {
      queuedKey = keyCode;
      queuedKeys |= action;
    }
    else
    {
      lastKey = keyCode;
      pressedKeys |= action;
    }
    heldKeys |= action;
  }

  /**
   * Clears only the released key's held bit. Its pressedKeys edge stays until a tick consumes it,
   * so a tap shorter than one tick still counts once.
   */
  public final void keyReleased(int keyCode)
  {
    heldKeys = ~this.keyCodeToAction(keyCode) & heldKeys;
  }

  /**
   * Keys are dropped only when GameScreen has no fade running, so no key stays held from before
   * the canvas was hidden.
   */
  public final synchronized void showNotify()
  {
    hidden = false;
    if (GameScreen.fadeStage == 0)
    {
      clearKeys();
    }

  }

  /**
   * Going to the background during play opens gameMenuScreen once the canvas is ready. It also
   * drops all keys so none stays held across the switch.
   */
  public final synchronized void hideNotify()
  {
    if (GameScreen.fadeStage == 0)
    {
      if (canvasReady)
      {
        GameScreen.gameMenuScreen.enter();
      }

      clearKeys();
    }

    hidden = true;
  }

  /**
   * Drawing happens on the game thread; flushGraphics repaints through here, which shows the
   * off-screen buffer.
   */
  public final void paint(Graphics g)
  {
    super.paint(g);
  }

  /**
   * One game tick. Game time, deltaMillis and moveSpeed are worked out before input, LevelLoader
   * events and entity ticks run, so all of them use this tick's timing.
   */
  public final void updateFrame()
  {
    if (displayedHealth <= 0)
    {
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(1500, 9, -1));
    }

    tickStartTarget = nTarget;
    // A running timer that has reached zero seconds is ended through LevelLoader.endTimer.
    // timerSeconds itself is refreshed in drawHud.
    if (timerEnabled && timerSeconds <= 0)
    {
      LevelLoader.endTimer();
    }

    // displayedHealth moves 5 per tick toward playerHealth without overshooting. Example: shown 60
    // and real 48 gives 55, 50, then 48.
    if (displayedHealth > playerHealth)
    {
      displayedHealth -= 5;
      if (displayedHealth < playerHealth)
      {
        displayedHealth = playerHealth;
      }

      healthBarDirty = true;
    }
    else if (displayedHealth < playerHealth)
    {
      displayedHealth += 5;
      if (displayedHealth > playerHealth)
      {
        displayedHealth = playerHealth;
      }

      healthBarDirty = true;
    }

    // Flips blinkState every 600..699 ms of game time, with the length chosen at random each time.
    if (blinkTime - gameTimeMillis < 0L)
    {
      blinkTime = gameTimeMillis + randomInt(100) + 600L;
      blinkState = !blinkState;
    }

    frameDelta = frameTime - lastFrameTime;
    // time runs three times faster while the player is not in control
    if ((!playerAlive || !RaycastRenderer.followPlayer) && fastForward)
    {
      lastFrameTime -= frameDelta;
      frameDelta *= 3L;
    }

    gameTimeMillis += frameDelta;
    deltaMillis = (int) frameDelta;
    // Example at 50 ms ticks: 12 * 50 >> 7 = 4, which the clamp raises to 6; sprinting gives 24 *
    // 50 >> 7 = 9. At 200 ms, 18 walking, and 37 sprinting clamped to 24.
    this.moveSpeed = 12;
    if (sprintMode)
    {
      this.moveSpeed <<= 1;
    }

    this.moveSpeed = this.moveSpeed * deltaMillis >> 7;
    if (this.moveSpeed > 24)
    {
      this.moveSpeed = 24;
    }
    else if (this.moveSpeed < 6)
    {
      this.moveSpeed = 6;
    }

    // The phase grows by 31 every 2000 ms and wraps at 32. At game time 1000 the phase is 15, so
    // pulseValue is 15; at 1500 the phase is 23, so pulseValue is 32 - 23 = 9.
    this.pulseHalf = 16;
    this.pulseSpan = this.pulseHalf << 1;
    this.pulseMask = this.pulseSpan - 1;
    this.pulsePhase = (int) (gameTimeMillis * this.pulseMask / 2000L);
    this.pulsePhase &= this.pulseMask;
    if (this.pulsePhase < this.pulseHalf)
    {
      pulseValue = this.pulsePhase;
    }
    else
    {
      pulseValue = this.pulseSpan - this.pulsePhase;
    }

    // Scheduled events run first, then each entity ticks, so a death caused here is caught by the
    // health check just after.
    LevelLoader.drainEvents();
    tickEntities();
    if (playerHealth <= 0)
    {
      playerAlive = false;
    }

    if (playerAlive && RaycastRenderer.followPlayer)
    {
      // In turret mode the player only turns. Movement keys, weapon keys and handleFireState are
      // skipped, and the turret starts a new volley whenever the previous sequence ends.
      if (turretMode)
      {
        // Right or KEY_NUM6 raises turnInput and left or KEY_NUM4 lowers it. A reversal first
        // resets it to 0, and releasing both keys resets it, so steerByInput speeds up only while
        // one direction is held.
        if (((heldKeys | pressedKeys) & 64) != 0 || ((heldKeys | pressedKeys) & 16384) != 0)
        {
          if (turnInput < 0)
          {
            turnInput = 0;
          }

          ++turnInput;
        }
        else if (((heldKeys | pressedKeys) & 32) != 0 || ((heldKeys | pressedKeys) & 4096) != 0)
        {
          if (turnInput > 0)
          {
            turnInput = 0;
          }

          --turnInput;
        }
        else
        {
          turnInput = 0;
        }

        this.steerByInput();
        if (animEndTime - gameTimeMillis <= 0L && advanceAnim())
        {
          this.beginFire();
        }

        // When the missiles run out, turret mode ends: switch 5 is set to 1, the whole HUD is
        // redrawn, the player is placed at 3136, 1600, and an event of kind 3 is scheduled after
        // 1000 ms.
        if (turretAmmo <= 0)
        {
          animStep = 0;
          fireState = 0;
          turretMode = false;
          setButtonState(5, 1, false);
          setAllDirty();
          RaycastRenderer.player.posX = 3136;
          RaycastRenderer.player.posY = 1600;
          LevelLoader.scheduleEvent(LevelLoader.makeEvent3(1000, 3, 4));
        }
      }
      else
      {
        // handleInput moves the player first, so a melee strike that moveTo starts is already in
        // state 1 when handleFireState runs.
        this.handleInput();
        this.handleFireState();
        if (((heldKeys | pressedKeys) & 64) != 0 || ((heldKeys | pressedKeys) & 16384) != 0)
        {
          if (turnInput < 0)
          {
            turnInput = 0;
          }

          ++turnInput;
        }
        else if (((heldKeys | pressedKeys) & 32) != 0 || ((heldKeys | pressedKeys) & 4096) != 0)
        {
          if (turnInput > 0)
          {
            turnInput = 0;
          }

          --turnInput;
        }
        else
        {
          turnInput = 0;
        }

        this.steerByInput();
      }
    }
    else if (playerAlive && (pressedKeys & 1) != 0)
    {
      fastForward = true;
      targetDirty = true;
    }

    // Action 2 first hides the minimap. Only when the minimap is already hidden does it open
    // gameMenuScreen.
    if ((pressedKeys & 2) != 0)
    {
      if (minimapVisible)
      {
        minimapVisible = false;
      }
      else
      {
        GameScreen.gameMenuScreen.enter();
      }
    }

    // 0x10e18 covers up, down, KEY_NUM1, KEY_NUM2, KEY_NUM3 and KEY_NUM8, the keys that move the
    // player. Turning keys do not drain boost.
    boolean movementHeld = (heldKeys & 0x10e18) != 0;
    // When the pool empties during a sprint, it is set back to full, a 3-tick sprint cooldown
    // starts and units within 256 units (squared 65536) are alerted. Without sprinting, 50 ms
    // ticks refill 4 per tick, so an empty pool of 200 fills in 50 ticks.
    if (playerAlive && RaycastRenderer.followPlayer && sprintMode && movementHeld)
    {
      boostBarDirty = true;
      boostLevel -= this.moveSpeed;
      if (boostLevel <= 0)
      {
        boostLevel = boostCapacity;
        sprintCooldown = 3;
        fireButtonDirty = true;
        alertUnitsInRange(65536);
      }
    }
    else if (boostLevel < boostCapacity)
    {
      boostLevel += 12 * deltaMillis >> 7;
      if (boostLevel > boostCapacity)
      {
        boostLevel = boostCapacity;
      }

      boostBarDirty = true;
    }

    // The sprint icon shows a cooldown frame, so it is redrawn when the cooldown starts and again
    // when it ends.
    if (sprintCooldown > 0)
    {
      --sprintCooldown;
      if (sprintCooldown <= 0)
      {
        sprintCooldown = 0;
        fireButtonDirty = true;
      }
    }

    // Picking runs before the zones are updated, so RaycastRenderer.targetSprite is current for
    // the next frame's weapon logic.
    RaycastRenderer.updatePicking();
    this.updateEffects();
    // tickStartTarget holds the tick's starting nTarget, so a change during the tick redraws the
    // name.
    if (tickStartTarget != nTarget)
    {
      targetDirty = true;
    }

  }

  /**
   * Each movement key runs its own moveTo of moveSpeed units, so forward plus a strafe key moves
   * along both directions in one tick. Use and the sprint toggle follow the movement.
   */
  private void handleInput()
  {
    // KEY_NUM7 shows or hides the minimap, but only after it has been unlocked.
    if (minimapUnlocked && (pressedKeys & 32768) != 0)
    {
      minimapVisible = !minimapVisible;
    }

    // KEY_NUM1 and KEY_NUM3 strafe at heading -90 and +90. Up or KEY_NUM2 moves forward, and down
    // or KEY_NUM8 moves back at heading +180.
    if ((heldKeys & 512) != 0)
    {
      this.stepInDirection(-1, this.moveSpeed);
    }

    if ((heldKeys & 2048) != 0)
    {
      this.stepInDirection(1, this.moveSpeed);
    }

    if ((heldKeys & 8) != 0 || (heldKeys & 1024) != 0)
    {
      this.stepInDirection(0, this.moveSpeed);
    }

    if ((heldKeys & 16) != 0 || (heldKeys & 65536) != 0)
    {
      this.stepInDirection(2, this.moveSpeed);
    }

    // A successful interaction takes the unit out of both lists and marks it used before a new
    // nearest target is picked.
    if ((pressedKeys & 1) != 0 && nTarget != null)
    {
      if (LevelLoader.interact(nTarget))
      {
        LevelLoader.entities.removeElement(nTarget);
        LevelLoader.actors.removeElement(nTarget);
        nTarget.used = true;
        nTarget = null;
        targetDirty = true;
        updateNearestTarget();
      }

      // The target is kept only while it is highlightable or usable.
      if (nTarget != null && !nTarget.highlightable && !nTarget.usable)
      {
        nTarget = null;
      }
    }

    // KEY_NUM0 turns sprint on or off and redraws the sprint icon.
    if ((pressedKeys & 262144) != 0)
    {
      sprintMode = !sprintMode;
      fireButtonDirty = true;
      // The sprint hint shows once: bit 32 of optionsRecord[5] records it and is saved immediately.
      // Nothing shows while optionsRecord[5] is zero.
      if (optionsRecord[5] != 0 && (optionsRecord[5] & 32) == 0)
      {
        GameScreen.openMessage(LevelLoader.messages[4]);
        optionsRecord[5] |= 32;
        this.saveRecordStore(0, 0);
      }
    }

  }

  /**
   * Weapon state machine: 0 idle, 1 firing sequence, 3 reloading, 6 switching weapon. States 3 and
   * 6 run in two halves of animDuration each. LevelLoader.weaponOffset holds the weapon sprite's
   * vertical offset that drawHud adds.
   */
  private void handleFireState()
  {
    int remaining;
    switch (fireState)
    {
      case 0:
        // KEY_NUM9 starts a switch to the next weapon that has ammo, or to weapon 0 when none
        // does.
        if ((pressedKeys & 131072) != 0)
        {
          startWeaponSwitch(findNextWeapon());
          return;
        }

        // FIRE or KEY_NUM5 counts whether pressed or held, so holding it starts a new sequence
        // each time the state returns to 0.
        if (((pressedKeys | heldKeys) & 4) == 0 && ((pressedKeys | heldKeys) & 8192) == 0)
        {
          return;
        }

        // An empty clip on a weapon that has clips reloads instead of firing.
        if (clipAmmo[currentWeapon] == 0 && clipSizes[currentWeapon] != -1)
        {
          this.startCooldown();
          return;
        }

        this.beginFire();
        return;
      case 1:
        // Each passed step deadline advances the sequence. After the last step the weapon goes
        // idle, or starts a reload when the clip is empty.
        if (animEndTime - gameTimeMillis <= 0L && advanceAnim())
        {
          if (clipAmmo[currentWeapon] != 0)
          {
            fireState = 0;
            return;
          }

          this.startCooldown();
        }

        return;
      case 3:
        if ((remaining = (int) (animEndTime - gameTimeMillis)) <= 0)
        {
          // At the end of a half the offset snaps to its target. At the midpoint the clip refills
          // if a spare clip remains; an unlimited -1 also counts and is not decremented. Units
          // within 128 units (squared 16384) are then alerted.
          LevelLoader.weaponOffset = LevelLoader.weaponOffsetTarget;
          if (LevelLoader.weaponFirstHalf)
          {
            LevelLoader.weaponFirstHalf = false;
            if (spareClips[currentWeapon] != 0)
            {
              clipAmmo[currentWeapon] = clipSizes[currentWeapon];
              if (spareClips[currentWeapon] > 0)
              {
                --spareClips[currentWeapon];
              }

              ammoDirty = true;
              alertUnitsInRange(16384);
            }

            // The second half runs the offset from 50 back to 0. weaponOffsetSpan becomes 0 - 50, so the
            // formula yields 50 * remaining / 300. A false weaponFirstHalf marks this half.
            LevelLoader.weaponOffsetTarget = 0;
            LevelLoader.weaponOffsetSpan = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffset;
            animEndTime += animDuration;
            return;
          }

          // End of the second half: a message is added and the weapon goes idle.
          addMessage(RichText.strings[113]);
          fireState = 0;
          return;
        }

        // Slides the sprite. With weaponOffsetTarget 50, weaponOffsetSpan 50 and a 300 ms half, remaining 300
        // gives offset 0 and remaining 150 gives 25, so it moves down from 0 to 50 pixels.
        LevelLoader.weaponOffset = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffsetSpan * remaining / animDuration;
        return;
      case 6:
        // Pressing KEY_NUM9 again during a switch commits the pending weapon and moves on, so
        // repeated presses step through the weapons.
        if ((pressedKeys & 131072) != 0)
        {
          currentWeapon = pendingWeapon;
          startWeaponSwitch(findNextWeapon());
          return;
        }

        if ((remaining = (int) (animEndTime - gameTimeMillis)) <= 0)
        {
          // At the midpoint, with the sprite fully lowered, the current weapon changes and the
          // second half raises the new one. If the new weapon's clip is empty at the end,
          // startCooldown runs.
          LevelLoader.weaponOffset = LevelLoader.weaponOffsetTarget;
          if (LevelLoader.weaponFirstHalf)
          {
            LevelLoader.weaponFirstHalf = false;
            if (currentWeapon != pendingWeapon)
            {
              ammoDirty = true;
              weaponIconDirty = true;
              currentWeapon = pendingWeapon;
            }

            LevelLoader.weaponOffsetTarget = 0;
            LevelLoader.weaponOffsetSpan = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffset;
            animEndTime += animDuration;
            return;
          }

          if (clipAmmo[currentWeapon] != 0)
          {
            fireState = 0;
            return;
          }

          this.startCooldown();
          return;
        }

        LevelLoader.weaponOffset = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffsetSpan * remaining / animDuration;
        return;
      default:
        return;
    }
  }

  /**
   * Scans from the weapon after the current one, wrapping around. With four weapons and current 3
   * the order is 0 (always skipped), 1, 2, 3, so the current weapon is chosen last, and 0 is
   * returned when even it has no ammo.
   */
  private static int findNextWeapon()
  {
    int length = weaponUnlocked.length;
    int start = currentWeapon + 1;
    int end = start + length;

    for (int i = start; i < end; ++i)
    {
      int index = i % length;
      if (weaponUnlocked[index] != 0 && index != 0 && (clipAmmo[index] != 0 || spareClips[index] != 0))
      {
        return index;
      }
    }

    return 0;
  }

  /**
   * Walks backwards so that removing index i does not skip an entity. A true result from tick()
   * removes the unit from both entities and actors.
   */
  private static void tickEntities()
  {
    for (int i = LevelLoader.entities.size() - 1; i >= 0; --i)
    {
      Unit unit;
      if ((unit = (Unit) LevelLoader.entities.elementAt(i)).tick())
      {
        LevelLoader.entities.removeElementAt(i);
        LevelLoader.actors.removeElement(unit);
      }
    }

  }

  /**
   * With nearby set, each coordinate gets -127..127 added and is clamped to 448..960. Otherwise
   * each coordinate is 448..959. The unit has type 49.
   */
  public static Unit createRandomTarget(int x, int y, boolean nearby)
  {
    int spawnX;
    int spawnY;
    if (nearby)
    {
      spawnX = x + randomSigned(128);
      spawnY = y + randomSigned(128);
      if (spawnX < 448)
      {
        spawnX = 448;
      }

      if (spawnY < 448)
      {
        spawnY = 448;
      }

      if (spawnX > 960)
      {
        spawnX = 960;
      }

      if (spawnY > 960)
      {
        spawnY = 960;
      }
    }
    else
    {
      spawnX = randomInt(512) + 384 + 64;
      spawnY = randomInt(512) + 384 + 64;
    }

    return new Unit(spawnX, spawnY, 49, null, null);
  }

  public static Unit createTarget(int x, int y)
  {
    return new Unit(x, y, 50, null, null);
  }

  /**
   * A type 49 unit deals 2..5 damage, before takeDamage halves it, only while the player is inside
   * the square 384..1024.
   */
  public static void onTargetHit(Unit unit)
  {
    switch (unit.type)
    {
      case 49:
        if (isInsideRect(RaycastRenderer.player.posX, RaycastRenderer.player.posY, 384, 384, 1024, 1024))
        {
          takeDamage(2 + randomInt(4));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Wraps out-of-range values: -1 becomes the last entry (4) and 5 becomes 0. The strips are
   * rebuilt for the new size.
   */
  public static void setViewSize(int newSize)
  {
    int index = newSize;
    if (newSize < 0)
    {
      index = viewSizePercents.length - 1;
    }

    if (index >= viewSizePercents.length)
    {
      index = 0;
    }

    optionsRecord[4] = (byte) index;
    RaycastRenderer.computeLayout();
    worldView.initStrips();
  }

  /**
   * Mode 0 draws 2-pixel columns and any other mode 1-pixel columns. Both recompute the layout and
   * rebuild the strips.
   */
  public static void setScreenMode(int mode)
  {
    if (mode == 0)
    {
      RaycastRenderer.columnWidth = 2;
      RaycastRenderer.computeLayout();
      worldView.initStrips();
      return;
    }

    RaycastRenderer.columnWidth = 1;
    RaycastRenderer.computeLayout();
    worldView.initStrips();
  }

  /**
   * Each hit that lands tints the palette, schedules an event of kind 1 after 200 ms and redraws
   * the bar. Reaching zero clears pending events, clamps health to 0 and fixes the camera at the
   * player's position and heading.
   */
  public static void takeDamage(int dmg)
  {
    if (cheatFlags[4] != 0)
    {
      return;
    }

    if (playerHealth > 0)
    {
      // With optionsRecord[2] zero, damage is halved, rounding down: 5 becomes 2.
      if (optionsRecord[2] == 0)
      {
        dmg >>= 1;
      }

      playerHealth -= dmg;
      RaycastRenderer.selectPalette(1);
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(200, 1, -1));
      healthBarDirty = true;
      if (playerHealth <= 0)
      {
        LevelLoader.pendingEvents.removeAllElements();
        RaycastRenderer.selectPalette(1);
        playerHealth = 0;
        RaycastRenderer.placeCamera(RaycastRenderer.player.posX, RaycastRenderer.player.posY, RaycastRenderer.player.heading);
        playerAlive = false;
      }

    }
  }

  /**
   * Kind 0 or below does nothing. Kind 2 clears switch 4, if it was set, and moves the camera.
   * Kind 1 lowers turretAmmo. Kind 4 handles the boss.
   */
  public static void onUnitKilled(int kind)
  {
    if (kind <= 0)
    {
      return;
    }

    if (kind == 2)
    {
      if (buttonStates[4] != 0)
      {
        buttonStates[4] = 0;
        LevelLoader.setCameraTarget(1600, 1728);
      }

      return;
    }

    if (kind == 1)
    {
      turretAmmo--;
      missilesDirty = true;
    }

    if (kind == 4)
    {
      // A boss killed after the player has died starts no sequence.
      if (playerHealth <= 0)
      {
        return;
      }

      boss.stop();
      bossActive = false;
      LevelLoader.pendingEvents.removeAllElements();
      RaycastRenderer.selectPalette(0);
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(0, 0, 0));
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(0, 5, 0));
      boss.state = 0;
      // The camera is placed 96 units from the boss toward 704, 704, with a fixed heading for each
      // quadrant. Example: boss at 600, 800 gives 696, 704 and heading 135. On the 704 lines
      // several tests match and the last one wins.
      if (boss.posX <= 704 && boss.posY <= 704)
      {
        targetX = boss.posX + 96;
        targetY = boss.posY + 96;
        targetHeading = 225;
      }

      if (boss.posX <= 704 && boss.posY >= 704)
      {
        targetX = boss.posX + 96;
        targetY = boss.posY - 96;
        targetHeading = 135;
      }

      if (boss.posX >= 704 && boss.posY >= 704)
      {
        targetX = boss.posX - 96;
        targetY = boss.posY - 96;
        targetHeading = 45;
      }

      if (boss.posX >= 704 && boss.posY <= 704)
      {
        targetX = boss.posX - 96;
        targetY = boss.posY + 96;
        targetHeading = 315;
      }

      // Then the camera moves and turns over 1500 ms, an event of kind 3 fires at 3000, eight type
      // 50 targets appear 25 units around the boss every 250 ms from 3500 to 5250, and events 15,
      // 10 and 9 fire at 6200, 7000 and 9000.
      LevelLoader.scheduleEvent(LevelLoader.makeEvent5(0, 7, targetX, targetY, 1500));
      LevelLoader.scheduleEvent(LevelLoader.makeEvent5(0, 6, targetHeading, 0, 1500));
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(3000, 3, 1));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(3500, 12, createTarget(boss.posX - 25, boss.posY + 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(3750, 12, createTarget(boss.posX + 25, boss.posY - 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(4000, 12, createTarget(boss.posX + 25, boss.posY + 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(4250, 12, createTarget(boss.posX - 25, boss.posY - 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(4500, 12, createTarget(boss.posX - 25, boss.posY)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(4750, 12, createTarget(boss.posX + 25, boss.posY)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(5000, 12, createTarget(boss.posX, boss.posY - 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(5250, 12, createTarget(boss.posX, boss.posY + 25)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(6200, 15, null));
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(7000, 10, 1));
      LevelLoader.scheduleEvent(LevelLoader.makeEvent3(9000, 9, 1));
    }
  }

  /**
   * Corners are inclusive: x = 100 with w = 32 covers 100..131. The layout is x1, y1, x2, y2, kind
   * 0, switch, two state slots, enter and exit directions, and two layers.
   */
  public static void addHitbox(Vector zones, int x, int y, int w, int h, int switchIndex, int enterDirection, int exitDirection, int firstLayer, int secondLayer)
  {
    zones.addElement(new int[]{x, y, x + w - 1, y + h - 1, 0, switchIndex, 0, 0, enterDirection, exitDirection, firstLayer, secondLayer});
  }

  /**
   * Actions are appended to zoneEvents, and the zone keeps their indexes, -1 when absent. The
   * layout is x1, y1, x2, y2, kind 2, inside flag, two flag ids, enter and exit indexes, one-shot
   * marker.
   */
  public static void addEffect(int x, int y, int w, int h, Object enterAction, Object exitAction, int enterFlagId, int exitFlagId, boolean oneShot)
  {
    int enterIndex = -1;
    int exitIndex = -1;
    if (enterAction != null)
    {
      enterIndex = zoneEvents.size();
      zoneEvents.addElement(enterAction);
    }

    if (exitAction != null)
    {
      exitIndex = zoneEvents.size();
      zoneEvents.addElement(exitAction);
    }

    effectQueue.addElement(new int[]{x, y, x + w - 1, y + h - 1, 2, 0, enterFlagId, exitFlagId, enterIndex, exitIndex, oneShot ? 1 : 0});
  }

  /**
   * Checks each zone once per tick and fires an action only when its inside state, stored in the
   * zone, changes. Each removal decrements i and size, so the zone that moves into slot i is still
   * visited.
   */
  private void updateEffects()
  {
    int size = effectQueue.size();
    Vector actors;
    int actorCount = (actors = LevelLoader.actors).size();

    for (int i = 0; i < size; ++i)
    {
      int[] effect;
      if ((effect = (int[]) effectQueue.elementAt(i))[4] == 2)
      {
        // Kind 2 zones whose enter and exit flag values are both nonzero are skipped. Entering
        // fires the enter action only when its flag value is 0, and leaving fires the exit action
        // only when its flag value is 0.
        int enterFlag = LevelLoader.flagValue(effect[6]);
        int exitFlag = LevelLoader.flagValue(effect[7]);
        if (enterFlag * exitFlag == 0)
        {
          int eventIndex = -1;
          this.eventSlot = 0;
          if (isInsideRect(RaycastRenderer.player.posX, RaycastRenderer.player.posY, effect[0], effect[1], effect[2], effect[3]))
          {
            if (effect[5] == 0)
            {
              effect[5] = 1;
              if (enterFlag == 0)
              {
                eventIndex = effect[8];
              }

              this.eventSlot = 8;
            }
          }
          else if (effect[5] != 0)
          {
            effect[5] = 0;
            if (exitFlag == 0)
            {
              eventIndex = effect[9];
            }

            this.eventSlot = 9;
          }

          if (eventIndex >= 0)
          {
            LevelLoader.scheduleEvent((Object[]) zoneEvents.elementAt(eventIndex));
            // A one-shot zone sets the fired slot to -1. Once both slots are -1 the zone is
            // removed.
            if (effect[10] != 0)
            {
              effect[this.eventSlot] = -1;
              if (effect[8] == -1 && effect[9] == -1)
              {
                effectQueue.removeElementAt(i);
                --i;
                --size;
              }
            }
          }
        }
      }
      else
      {
        // Kinds 0 and 1 read their switch from element 5. A flag value of 2 removes the zone.
        this.flagIndex = effect[5];
        this.flagValue = LevelLoader.flagValue(this.flagIndex);
        if (this.flagValue == 2)
        {
          effectQueue.removeElementAt(i);
          --i;
          --size;
        }
        else
        {
          this.effectSuppressed = this.flagValue != 0 && effect[6] == 0;
          if (!this.effectSuppressed)
          {
            this.rectLeft = effect[0];
            this.rectTop = effect[1];
            this.rectRight = effect[2];
            this.rectBottom = effect[3];
            if (effect[4] == 0)
            {
              // A kind 0 zone counts as inside while any actor not in state 2 stands in it. Each
              // change runs applyLevelEffect with the stored enter or exit direction.
              boolean inside = false;
              if (!this.effectSuppressed)
              {
                for (int j = 0; j < actorCount; ++j)
                {
                  Unit unit;
                  if ((unit = (Unit) actors.elementAt(j)).state != 2 && isInsideRect(unit.posX, unit.posY, this.rectLeft, this.rectTop, this.rectRight, this.rectBottom))
                  {
                    inside = true;
                    break;
                  }
                }
              }
              else
              {
                inside = isInsideRect(RaycastRenderer.player.posX, RaycastRenderer.player.posY, this.rectLeft, this.rectTop, this.rectRight, this.rectBottom);
              }

              int eventIndex = -1;
              if (inside)
              {
                if (effect[7] == 0)
                {
                  effect[7] = 1;
                  eventIndex = effect[8];
                }
              }
              else if (effect[7] != 0)
              {
                effect[7] = 0;
                eventIndex = effect[9];
              }

              if (eventIndex >= 0)
              {
                applyLevelEffect(effect, eventIndex);
                if (this.effectSuppressed)
                {
                  effect[6] = 1;
                }
              }
            }

            if (effect[4] == 1)
            {
              int eventIndex = -1;
              // Kind 1 zones track the player. An action index of 100 or more opens intro text
              // index - 100. A one-shot zone is then removed and, when its switch index is above
              // 0, sets that switch to 2.
              if (isInsideRect(RaycastRenderer.player.posX, RaycastRenderer.player.posY, this.rectLeft, this.rectTop, this.rectRight, this.rectBottom))
              {
                if (effect[7] == 0)
                {
                  effect[7] = 1;
                  eventIndex = effect[8];
                }
              }
              else if (effect[7] != 0)
              {
                effect[7] = 0;
                eventIndex = effect[9];
              }

              if (eventIndex >= 0)
              {
                if (eventIndex >= 100)
                {
                  GameScreen.showIntro(eventIndex - 100);
                }

                if (this.effectSuppressed)
                {
                  effect[6] = 1;
                }

                if (effect[10] != 0)
                {
                  effectQueue.removeElementAt(i);
                  --i;
                  --size;
                  if (this.flagIndex > 0)
                  {
                    buttonStates[this.flagIndex] = 2;
                  }
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * All bounds are inclusive, matching the x + w - 1 corners stored by addHitbox and addEffect.
   */
  public static boolean isInsideRect(int tx, int ty, int x, int y, int x1, int y1)
  {
    return tx >= x && tx <= x1 && ty >= y && ty <= y1;
  }

  /**
   * For each of the zone's two layer slots that is not -1, the layer is unlocked and its tileValue
   * set to 4. Direction 0 starts transition 1 and direction 1 starts transition 2; other values
   * change only the lock and the tile value.
   */
  private static void applyLevelEffect(int[] effect, int direction)
  {
    for (int slot = 0; slot < 2; ++slot)
    {
      layerIndex = effect[10 + slot];
      if (layerIndex >= 0)
      {
        SpinSprite layer;
        (layer = RaycastRenderer.layers[layerIndex]).locked = false;
        layer.tileValue = 4;
        switch (direction)
        {
          case 0:
            layer.startTransition(1);
            break;
          case 1:
            layer.startTransition(2);
            break;
          default:
            break;
        }
      }

    }

  }

  /**
   * Each loadImage call takes the next pak entry, including the calls whose result is discarded,
   * so adding or moving one shifts every later image. An exception sets exitRequested and returns.
   */
  private void loadAssets()
  {
    try
    {
      InflateStream.loadResources();
      resourceLoader.load(interfacePakPath);
      interfaceImage = loadImage();
      GameScreen.loadStage = 2;
      this.runLoadingStep(0);
      mapImage = loadImage();
      GameScreen.loadStage = 1;
      this.runLoadingStep(0);
      overlayImage = loadImage();
      GameScreen.loadStage = 0;
      this.runLoadingStep(0);
      backgroundImage = loadImage();
      loadImage();
      this.runLoadingStep(5);
      hudBackground = loadImage();
      hudIcons = loadImage();
      // The HUD is composed in this buffer of the background's size and shown with a single
      // drawImage per frame.
      hudBuffer = Image.createImage(hudBackground.getWidth(), hudBackground.getHeight());
      this.runLoadingStep(10);
      this.ammoIcon = loadImage();
      this.ammoIconAlt = loadImage();
      this.ammoIconReloading = loadImage();
      this.runLoadingStep(15);
      this.fireButtonUp = loadImage();
      this.fireButtonDown = loadImage();
      this.weaponIconA = loadImage();
      this.weaponIconB = loadImage();
      this.weaponIconC = loadImage();
      this.weaponIconD = loadImage();

      for (int i = 0; i < 4; ++i)
      {
        puzzleCellImages[i] = loadImage();
      }

      loadImage();
      this.tankIconA = loadImage();
      this.tankIconB = loadImage();
      this.runLoadingStep(25);
      this.tankIconC = loadImage();
      this.turretImage = loadImage();
      loadImage();
      loadImage();
      loadImage();
      loadImage();
      minimapMarker = loadImage();
      // Five more pak entries are skipped without being decoded.
      resourceLoader.skip(5);
      this.turretCap = loadImage();
      this.offlineIcon = loadImage();
      Image skyImage;
      // The sky image is kept only as the pixels in skyPixels, and the image itself is not stored.
      gfxWidth = (skyImage = loadImage()).getWidth();
      gfxHeight = skyImage.getHeight();
      skyPixels = new int[gfxWidth * gfxHeight];
      // The sky is kept only as pixels in skyPixels, for updateScrollBuffer.
      skyImage.getRGB(skyPixels, 0, gfxWidth, 0, 0, gfxWidth, gfxHeight);
      resourceLoader.unload();
      this.runLoadingStep(30);
      this.runLoadingStep(40);
      // One Texture per index 0..97, built from the highest index down.
      tileObjects = new Texture[98];

      for (int i = 97; i >= 0; --i)
      {
        tileObjects[i] = new Texture(i);
      }

      collectGarbage();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      exitRequested = true;
      return;
    }

    // levelIndex is set to -1 before showLevel(0). Loading frames are then redrawn until the fade
    // ends, and GameScreen.resume() starts the game.
    LevelLoader.levelIndex = -1;
    LevelLoader.showLevel(0, loadProgress, 100);

    while (GameScreen.fadeStage > 0)
    {
      this.runLoadingStep(loadProgress);
    }

    GameScreen.resume();
  }

  /**
   * Reads the next pak entry. An empty entry returns null without decoding. pendingBytes is
   * cleared after decoding so the raw bytes can be collected.
   */
  public static Image loadImage()
  {
    loadedImage = null;
    pendingBytes = resourceLoader.readEntry();
    if (pendingBytes.length != 0)
    {
      loadedImage = ImageDecoder.decode(pendingBytes);
      pendingBytes = null;
    }

    return loadedImage;
  }

  /**
   * Stores the progress, draws one loading frame through GameScreen.drawFrame and flushes it. The
   * loading code calls it between steps so the screen keeps updating.
   */
  public final void runLoadingStep(int progress)
  {
    // deliberately throws to abort loading once an exit was requested
    if (exitRequested)
    {
      loadProgress = progress / (progress - progress);
    }

    loadProgress = progress;
    GameScreen.drawFrame();
    try
    {
      Thread.sleep(1L);
    }
    catch (Exception ex)
    {
    }

    flushGraphics();
  }

  private void drawMessages()
  {
    this.messageCount = messageLines.size();
    this.messageX = 2;
    this.messageY = 3;
    if (this.messageCount > 0)
    {
      for (int i = 0; i < this.messageCount; ++i)
      {
        mainGraphics.setColor(16777215);
        textRenderer.drawString(((Object[]) messageLines.elementAt(i))[0].toString(), this.messageX, this.messageY + 10 * i, 0);
      }

      this.messageExpiry = ((Long) ((Object[]) messageLines.elementAt(0))[1]).longValue();
      if (frameTime > this.messageExpiry)
      {
        messageLines.removeElementAt(0);
      }
    }

  }

  /**
   * When the list already holds maxMessages lines, the oldest is dropped before the new one is
   * added.
   */
  public static void addMessage(String text)
  {
    if (messageLines.size() >= maxMessages)
    {
      messageLines.removeElementAt(0);
    }

    messageLines.addElement(new Object[]{text, new Long(frameTime + messageLifetime)});
  }

  /**
   * Rotates each sky row by skyOffset as it copies the row into canvasPixels. Example with
   * gfxWidth 256 and skyOffset 40: source pixels 216..255 go to columns 0..39, then 0..215 to
   * columns 40..255. Target rows advance by viewWidth.
   */
  public final void updateScrollBuffer()
  {
    if (RaycastRenderer.overlayVisible)
    {
      this.scrollOffset = 0;
      this.scrollLeft = skyOffset;
      this.scrollRight = gfxWidth - this.scrollLeft;
      this.scrollTarget = RaycastRenderer.canvasPixels;
      int length = skyPixels.length;

      for (int i = 0; i < length; i += gfxWidth)
      {
        System.arraycopy(skyPixels, i + this.scrollRight, this.scrollTarget, this.scrollOffset, this.scrollLeft);
        System.arraycopy(skyPixels, i, this.scrollTarget, this.scrollOffset + this.scrollLeft, this.scrollRight);
        this.scrollOffset += viewWidth;
      }
    }

  }

  public final void paintBuffer()
  {
    // Fills the 128 by 128 view black, writes the sky rows, casts rays and draws the columns over
    // the sky. The buffer is copied from offset viewWidth, one row in, for viewHeight - 2 rows,
    // and the HUD is drawn on top.
    Graphics g;
    (g = mainGraphics).setClip(0, 0, 128, 128);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    this.updateScrollBuffer();
    worldView.castRays();
    worldView.renderColumns();
    g.drawRGB(RaycastRenderer.canvasPixels, viewWidth, viewWidth, viewX, viewY, viewWidth, viewHeight - 2, false);
    this.drawHud();
  }

  public static void setAllDirty()
  {
    boostBarDirty = true;
    healthBarDirty = true;
    ammoDirty = true;
    weaponIconDirty = true;
    targetDirty = true;
    missilesDirty = true;
  }

  /**
   * Draws the weapon, offline icon and alarm straight to the screen, repaints only the dirty
   * regions of hudBuffer, and draws hudBuffer with its bottom at y 128. It then adds the target
   * bar, minimap, timer and messages. Anchor 33 is HCENTER|BOTTOM, 17 HCENTER|TOP, 36 LEFT|BOTTOM,
   * 20 LEFT|TOP and 3 HCENTER|VCENTER.
   */
  public final void drawHud()
  {
    Graphics g = mainGraphics;
    int weapon = currentWeapon;
    if (turretMode)
    {
      // In turret mode the turret sprite and the missile counter replace the weapon's.
      weapon = 4;
    }

    Unit target = RaycastRenderer.targetSprite;
    if (RaycastRenderer.followPlayer && playerHealth > 0)
    {
      // The crosshair colour shows whether a target is locked.
      if (targetLocked)
      {
        g.setColor(16777215);
      }
      else
      {
        g.setColor(11579568);
      }

      // The weapon sprite drops by LevelLoader.weaponOffset during reloads and switches, and odd
      // animStep values draw the firing frame.
      switch (weapon)
      {
        case 0:
          g.drawImage(this.fireButtonUp, 39, 82 + LevelLoader.weaponOffset, 33);
          g.drawImage(this.fireButtonDown, 89, 82 + LevelLoader.weaponOffset, 33);
          break;
        case 1:
          if ((animStep & 1) != 0)
          {
            g.drawImage(this.fireButtonUp, 34, 87 + LevelLoader.weaponOffset, 33);
            g.drawImage(this.ammoIcon, 79, 82 - this.ammoIcon.getHeight() + LevelLoader.weaponOffset, 17);
            break;
          }
          g.drawImage(this.fireButtonUp, 39, 82 + LevelLoader.weaponOffset, 33);
          g.drawImage(this.ammoIcon, 89, 82 - this.ammoIcon.getHeight() + 10 + LevelLoader.weaponOffset, 17);
          break;
        case 2:
          g.drawLine(58, 49, 61, 49);
          g.drawLine(70, 49, 67, 49);
          g.drawLine(64, 43, 64, 46);
          g.drawLine(64, 55, 64, 52);
          if (fireState == 3)
          {
            g.drawImage(this.fireButtonUp, 73, 82 + LevelLoader.weaponOffset, 33);
          }

          if ((animStep & 1) != 0)
          {
            g.drawImage(this.ammoIconReloading, 86, 82 - this.ammoIconAlt.getHeight() + 3 + LevelLoader.weaponOffset, 17);
            break;
          }
          g.drawImage(this.ammoIconAlt, 83, 82 - this.ammoIconAlt.getHeight() + LevelLoader.weaponOffset, 17);
          break;
        case 3:
          g.drawLine(58, 49, 61, 49);
          g.drawLine(70, 49, 67, 49);
          g.drawLine(64, 43, 64, 46);
          g.drawLine(64, 55, 64, 52);
          if ((animStep & 1) != 0)
          {
            g.drawImage(this.tankIconB, 82, 82 - this.tankIconA.getHeight() + 3 + LevelLoader.weaponOffset, 17);
            break;
          }
          g.drawImage(this.tankIconA, 79, 82 - this.tankIconA.getHeight() + LevelLoader.weaponOffset, 17);
          break;
        case 4:
          mainGraphics.setColor(16777215);
          mainGraphics.drawLine(58, 49, 61, 49);
          mainGraphics.drawLine(70, 49, 67, 49);
          mainGraphics.drawLine(64, 43, 64, 46);
          mainGraphics.drawLine(64, 55, 64, 52);
          if ((animStep & 1) != 0)
          {
            g.drawImage(this.turretImage, 63, 128 - hudBackground.getHeight() + 3, 36);
            g.drawImage(this.turretCap, 61, 128 - hudBackground.getHeight() - this.turretImage.getHeight() + 3 - 1, 20);
            break;
          }
          g.drawImage(this.turretImage, 60, 128 - hudBackground.getHeight(), 36);
          break;
        default:
          break;
      }
    }

    if (!RaycastRenderer.followPlayer)
    {
      g.drawImage(this.offlineIcon, 98, 5, 0);
    }

    // showWarning is cleared once the alarm is drawn, so the alarm appears only on frames where
    // something set it again.
    if (showWarning)
    {
      g.setColor(16711680);
      g.fillTriangle(87, 52, 118, 52, 102, 25);
      g.drawLine(87, 52, 118, 52);
      g.drawLine(87, 52, 102, 25);
      g.drawLine(118, 52, 102, 25);
      g.setColor(16777215);
      g.drawLine(89, 50, 116, 50);
      g.drawLine(89, 50, 102, 26);
      g.drawLine(116, 50, 102, 26);
      g.fillRect(101, 46, 3, 2);
      g.fillRect(101, 31, 3, 8);
      drawOutlinedText(alarmText, 90, 40, 16777215, 16711680, 20);
      showWarning = false;
    }

    // Text now goes into hudBuffer until setGraphics(g) restores the screen further down.
    hudGraphics = hudBuffer.getGraphics();
    TextRenderer.setGraphics(hudGraphics);
    // Each dirty region is clipped and repainted from hudBackground at 0, 0, which erases only
    // that region's old content.
    if (missilesDirty && turretMode)
    {
      hudGraphics.setClip(7, 31, 64, 8);
      hudGraphics.drawImage(hudBackground, 0, 0, 0);
      drawOutlinedText(RichText.strings[114] + turretAmmo, 10, 32, 16095752, 0, 20);
      missilesDirty = false;
    }

    if (fireButtonDirty)
    {
      hudGraphics.setClip(8, 12, 15, 15);
      // Picks a 15-pixel frame from hudIcons: offset 0 while sprint is ready, 15 while sprint is
      // off, and 30 during the sprint cooldown.
      hudGraphics.drawImage(hudIcons, 8 - (sprintMode ? sprintCooldown > 0 ? 30 : 0 : 15), 12, 0);
      fireButtonDirty = false;
    }

    // In turret mode the ammo counter is drawn only through the weapon icon branch.
    if (weapon == 4)
    {
      ammoDirty = false;
    }

    if (ammoDirty)
    {
      this.drawWeaponCounter(weapon);
    }

    if (weaponIconDirty)
    {
      hudGraphics.setClip(66, 6, 47, 26);
      hudGraphics.drawImage(hudBackground, 0, 0, 0);
      switch (weapon)
      {
        case 1:
          drawOutlinedText(RichText.strings[117], 89, 8, 16095752, 0, 17);
          hudGraphics.drawImage(this.weaponIconA, 95, 22, 3);
          break;
        case 2:
          hudGraphics.drawImage(this.weaponIconB, 95, 23, 3);
          drawOutlinedText(RichText.strings[115], 89, 8, 16095752, 0, 17);
          break;
        case 3:
          hudGraphics.drawImage(this.tankIconC, 95, 23, 3);
          drawOutlinedText(RichText.strings[116], 89, 8, 16095752, 0, 17);
          break;
        case 4:
          this.drawWeaponCounter(weapon);
          hudGraphics.setClip(66, 6, 47, 44);
          hudGraphics.drawImage(this.weaponIconD, 95, 23, 3);
          break;
        default:
          break;
      }

      weaponIconDirty = false;
    }

    if (boostBarDirty)
    {
      hudGraphics.setClip(24, 16, 26, 5);
      hudGraphics.setColor(15177756);
      hudGraphics.drawLine(24, 16, 49, 16);
      hudGraphics.drawLine(24, 20, 49, 20);
      hudGraphics.drawLine(49, 16, 49, 20);
      // Dark blocks of fill + 1 pixels grow inward from both ends of the bar, and three lit lines
      // fill the gap. Example: boost 100 of 200 gives fill 11 * 100 / 200 = 5, dark 24..29 and
      // 43..48, lit 30..42.
      int fill = 22 * boostLevel / (2 * boostCapacity);
      hudGraphics.setColor(0, 17, 92);
      hudGraphics.fillRect(24, 17, fill + 1, 3);
      hudGraphics.fillRect(49 - fill - 1, 17, fill + 1, 3);
      hudGraphics.setColor(7770367);
      hudGraphics.drawLine(24 + fill + 1, 17, 48 - fill - 1, 17);
      hudGraphics.setColor(601287);
      hudGraphics.drawLine(24 + fill, 18, 48 - fill, 18);
      hudGraphics.setColor(467352);
      hudGraphics.drawLine(24 + fill + 1, 19, 48 - fill - 1, 19);
      boostBarDirty = false;
    }

    if (healthBarDirty)
    {
      // Example: maxHealth 100 gives a 25-pixel bar. With playerHealth 40 and displayedHealth 60
      // there are 10 solid pixels, a 5-pixel change segment in the damage colour, then 10 empty
      // pixels.
      int barWidth = 50 * maxHealth / 200;
      hudGraphics.setClip(24, 20, barWidth + 1, 8);
      hudGraphics.setColor(15177756);
      hudGraphics.drawLine(24, 20, 24 + barWidth + 1, 20);
      hudGraphics.drawLine(24, 27, 24 + barWidth, 27);
      hudGraphics.drawLine(24 + barWidth, 20, 24 + barWidth, 27);
      int lowHealth;
      int highHealth;
      int changeColor;
      if (displayedHealth > playerHealth)
      {
        lowHealth = playerHealth;
        highHealth = displayedHealth;
        changeColor = 11468817;
      }
      else
      {
        lowHealth = displayedHealth;
        highHealth = playerHealth;
        changeColor = 15417910;
      }

      int lowWidth = barWidth * lowHealth / maxHealth;
      hudGraphics.setColor(14549013);
      hudGraphics.fillRect(24, 23, lowWidth, 4);
      hudGraphics.setColor(15225440);
      hudGraphics.fillRect(24, 21, lowWidth, 2);
      int changeX = 24 + lowWidth;
      int highWidth;
      int changeWidth = (highWidth = barWidth * highHealth / maxHealth) - lowWidth;
      hudGraphics.setColor(changeColor);
      hudGraphics.fillRect(changeX, 21, changeWidth, 6);
      int emptyX = changeX + changeWidth;
      int emptyWidth = barWidth - highWidth;
      hudGraphics.setColor(103, 0, 10);
      hudGraphics.fillRect(emptyX, 21, emptyWidth, 6);
      healthBarDirty = false;
    }

    // With the camera detached and no fast forward a fixed string is shown; otherwise the name of
    // nTarget is shown, except in turret mode.
    if (targetDirty)
    {
      hudGraphics.setClip(7, 31, 64, 8);
      hudGraphics.drawImage(hudBackground, 0, 0, 0);
      if (!RaycastRenderer.followPlayer && !fastForward)
      {
        drawOutlinedText(RichText.strings[118], 15, 32, 16777215, 0, 20);
      }
      else if (targetDirty && !turretMode)
      {
        if (nTarget != null)
        {
          drawOutlinedText(nTarget.name, 15, 32, 16777215, 0, 20);
        }
      }

      targetDirty = false;
    }

    TextRenderer.setGraphics(g);
    g.drawImage(hudBuffer, 0, 128, 36);
    // While the camera is detached or a named target is selected, a small box is drawn when
    // blinkCounter is 2 or 3, so it shows on 2 frames in 4.
    if (!RaycastRenderer.followPlayer && !fastForward || nTarget != null && !nTarget.name.equals(""))
    {
      if (blinkCounter > 1)
      {
        g.setClip(7, 113, 6, 7);
        g.setColor(16777215);
        g.fillRect(7, 113, 6, 7);
      }

      ++blinkCounter;
      blinkCounter %= 4;
    }

    g.setClip(0, 0, 128, 128);
    if (RaycastRenderer.followPlayer)
    {
      if (target != null && !target.temporary)
      {
        g.setColor(103, 0, 10);
        g.fillRect(20, 8, 88, 9);
        g.setColor(231, 152, 28);
        g.drawRect(19, 7, 89, 10);
        g.setColor(222, 0, 21);
        // The bar is 88 pixels wide; e.g. health 30 of 120 gives 22 pixels. A displayHealth above
        // health adds the damage trail after it.
        int healthWidth = 88 * target.health / target.maxHealth;
        g.fillRect(20, 10, healthWidth, 7);
        g.setColor(232, 82, 96);
        g.fillRect(20, 8, healthWidth, 2);
        if (target.displayHealth > target.health)
        {
          g.setColor(11468817);
          g.fillRect(20 + healthWidth, 8, 88 * target.displayHealth / target.maxHealth - healthWidth, 9);
        }

        g.setColor(16777215);
        textRenderer.drawString(target.name, 64, 10, 17);
      }

      if (minimapVisible && minimapUnlocked && !turretMode)
      {
        drawMinimap();
      }

      if (timerEnabled)
      {
        // Whole seconds left, shown as 0:SS: 7 gives 0:07, 42 gives 0:42, and any negative value
        // gives 0:00.
        timerSeconds = (int) ((timerEnd - gameTimeMillis) / 1000L);
        if (timerSeconds < 0)
        {
          timerText = "0:00";
        }
        else if (timerSeconds < 10)
        {
          timerText = "0:0" + timerSeconds;
        }
        else
        {
          timerText = "0:" + timerSeconds;
        }

        TextRenderer.graphics.setColor(16777215);
        textRenderer.drawString(timerText, 49, 10, 20);
      }
    }

    this.drawMessages();
  }

  /**
   * Only weapons 2 and 3 show clip/size text and a spare clip icon; for other weapons both regions
   * are just cleared. It also sets healthBarDirty, and drawHud repaints the health bar later in
   * the same pass.
   */
  private void drawWeaponCounter(int weapon)
  {
    hudGraphics.setClip(77, 31, 36, 10);
    hudGraphics.drawImage(hudBackground, 0, 0, 0);
    if (weapon == 2 || weapon == 3)
    {
      drawOutlinedText("" + clipAmmo[currentWeapon] + "/" + clipSizes[weapon], 96, 34, 16095752, 0, 17);
    }

    hudGraphics.setClip(112, 9, 15, 32);
    hudGraphics.drawImage(hudBackground, 0, 0, 0);
    if (weapon == 2 || weapon == 3)
    {
      drawOutlinedText("" + clipAmmo[currentWeapon] + "/" + clipSizes[weapon], 96, 34, 16095752, 0, 17);
      int clips;
      if ((clips = spareClips[weapon]) != 0)
      {
        hudGraphics.drawImage(this.weaponIconC, 116, 22, 3);
        if (clips > 0)
        {
          // The number is drawn only for a positive count, so an unlimited -1 shows the icon
          // alone.
          drawOutlinedText("" + clips, 117, 34, 16095752, 0, 17);
        }
      }
    }

    ammoDirty = false;
    healthBarDirty = true;
  }

  /**
   * One minimap pixel stands for 32 world units (>> 5), offset by the scroll position. Live actors
   * are drawn only while minimapBlink, which cycles 0..4, is nonzero, so they vanish one frame in
   * five. Actors in state 2 are drawn every frame.
   */
  private static void drawMinimap()
  {
    mainGraphics.drawImage(minimapImage, minimapX, minimapY, 0);
    int originX = minimapX - minimapScrollX;
    int originY = minimapY - minimapScrollY;

    for (int i = 0; i < LevelLoader.actors.size(); ++i)
    {
      Unit unit;
      if ((unit = (Unit) LevelLoader.actors.elementAt(i)).state != 2)
      {
        if (minimapBlink != 0)
        {
          mainGraphics.setColor(16711680);
          mainGraphics.fillRect(originX + (unit.posX >> 5), originY + (unit.posY >> 5), 2, 2);
        }
      }
      else
      {
        mainGraphics.setColor(5520674);
        mainGraphics.fillRect(originX + (unit.posX >> 5), originY + (unit.posY >> 5), 2, 2);
      }
    }

    mainGraphics.setColor(16777215);
    mainGraphics.fillRect(originX + (RaycastRenderer.player.posX >> 5), originY + (RaycastRenderer.player.posY >> 5), 2, 2);
    mainGraphics.drawImage(minimapMarker, originX + markerX, originY + markerY, 3);
    ++minimapBlink;
    if (minimapBlink == 5)
    {
      minimapBlink = 0;
    }

  }

  /**
   * Eight shadow copies at every 1-pixel offset outline the text, and the final copy in the main
   * colour goes on top.
   */
  private static void drawOutlinedText(String text, int x, int y, int color, int shadowColor, int anchor)
  {
    TextRenderer.graphics.setColor(shadowColor);
    textRenderer.drawString(text, x - 1, y, anchor);
    textRenderer.drawString(text, x + 1, y, anchor);
    textRenderer.drawString(text, x, y + 1, anchor);
    textRenderer.drawString(text, x, y - 1, anchor);
    textRenderer.drawString(text, x - 1, y - 1, anchor);
    textRenderer.drawString(text, x + 1, y + 1, anchor);
    textRenderer.drawString(text, x - 1, y + 1, anchor);
    textRenderer.drawString(text, x + 1, y - 1, anchor);
    TextRenderer.graphics.setColor(color);
    textRenderer.drawString(text, x, y, anchor);
  }

  /**
   * Result lies in -(range - 1)..range - 1, since Java's % keeps the sign of nextInt().
   */
  private static int randomSigned(int range)
  {
    return random.nextInt() % range;
  }

  /**
   * Result lies in 0..range - 1.
   */
  public static int randomInt(int range)
  {
    return Math.abs(random.nextInt() % range);
  }

  /**
   * Sends every live unit of type 1, 45 or 47 within the squared radius to the player's position;
   * e.g. 65536 reaches 256 units and 230400 reaches 480.
   */
  private static void alertUnitsInRange(int radiusSq)
  {
    int count = LevelLoader.actors.size();

    for (int i = 0; i < count; ++i)
    {
      Unit unit;
      if ((unit = (Unit) LevelLoader.actors.elementAt(i)).state != 2)
      {
        switch (unit.type)
        {
          case 1:
          case 45:
          case 47:
          {
            int dx = unit.posX - RaycastRenderer.player.posX;
            int dy = unit.posY - RaycastRenderer.player.posY;
            if (dx * dx + dy * dy < radiusSq)
            {
              unit.setDestination(RaycastRenderer.player.posX, RaycastRenderer.player.posY);
            }
            break;
          }
          default:
            break;
        }
      }
    }

  }

  /**
   * Wave 0 queues three type 1 units at delay, delay + 1000 and delay + 4000. Wave 1 queues three
   * type 47 units at delay, +5000 and +10000. Each unit follows its route. Other wave values queue
   * nothing.
   */
  public static void spawnWave(int delay, int wave)
  {
    if (wave == 0)
    {
      spawnName = null;
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay, 12, Unit.createWithFlags(1, null, spawnName, bigTankRouteA, 1, true, 90)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay + 1000, 12, Unit.createWithFlags(1, null, spawnName, bigTankRouteB, 1, true, 90)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay + 4000, 12, Unit.createWithFlags(1, null, spawnName, smallTankRouteB, 1, true, 90)));
    }

    if (wave == 1)
    {
      spawnName = null;
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay, 12, Unit.createWithFlags(47, null, spawnName, smallTankRouteB, 1, true, 90)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay + 5000, 12, Unit.createWithFlags(47, null, spawnName, smallTankRouteA, 1, true, 90)));
      LevelLoader.scheduleEvent(LevelLoader.makeDataEvent(delay + 10000, 12, Unit.createWithFlags(47, null, spawnName, smallTankRouteC, 1, true, 90)));
    }

  }

  /**
   * dir -1, 0, 1 and 2 move at heading -90, 0, +90 and +180. The trig value times speed is shifted
   * right 10 bits to give the world offset. The nearest target is picked again after every step.
   */
  private void stepInDirection(int dir, int speed)
  {
    this.moveTo(RaycastRenderer.player.posX + (TrigTable.cos(RaycastRenderer.player.heading + dir * 90) * speed >> 10), RaycastRenderer.player.posY + (TrigTable.sin(RaycastRenderer.player.heading + dir * 90) * speed >> 10));
    updateNearestTarget();
  }

  /**
   * Weapon 0 cannot fire outside turret mode. Starting at animStep -1 with the deadline at now,
   * the first advanceAnim enters step 0, sets its deadline and records targetLocked.
   */
  public final void beginFire()
  {
    if (!turretMode && currentWeapon == 0)
    {
      return;
    }

    fireState = 1;
    animStep = -1;
    animEndTime = gameTimeMillis;
    lockedAtFire = targetLocked;
    advanceAnim();
  }

  /**
   * Two halves of 300 ms: the sprite slides down 50 pixels, the weapon changes at the midpoint,
   * then the sprite rises.
   */
  public static void startWeaponSwitch(int weapon)
  {
    pendingWeapon = weapon;
    fireState = 6;
    animDuration = 300;
    animEndTime = gameTimeMillis + animDuration;
    LevelLoader.weaponFirstHalf = true;
    LevelLoader.weaponOffsetTarget = 50;
    LevelLoader.weaponOffset = 0;
    LevelLoader.weaponOffsetSpan = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffset;
  }

  /**
   * With no spare clip left, a message is shown and the weapon switches to
   * LevelLoader.lastNonZeroIndex(). Otherwise a reload starts whose two halves each last
   * cooldownTimes; e.g. weapon 2 takes 500 + 500 ms.
   */
  private void startCooldown()
  {
    if (spareClips[currentWeapon] == 0)
    {
      addMessage(RichText.strings[121]);
      startWeaponSwitch(LevelLoader.lastNonZeroIndex());
      return;
    }

    addMessage(RichText.strings[122]);
    fireState = 3;
    animDuration = cooldownTimes[currentWeapon];
    animEndTime = gameTimeMillis + animDuration;
    LevelLoader.weaponFirstHalf = true;
    LevelLoader.weaponOffsetTarget = 50;
    LevelLoader.weaponOffset = 0;
    LevelLoader.weaponOffsetSpan = LevelLoader.weaponOffsetTarget - LevelLoader.weaponOffset;
  }

  /**
   * Advances the firing sequence by one step. It returns true only when the sequence has ended,
   * resetting animStep to 0. Entering an odd step fires a shot; entering an even step only records
   * lockedAtFire.
   */
  private static boolean advanceAnim()
  {
    int weapon = currentWeapon;
    if (turretMode)
    {
      weapon = 4;
    }

    int[] timings = intervalTimings[weapon];
    ++animStep;
    if (animStep >= timings.length)
    {
      animStep = 0;
      return true;
    }

    animDuration = timings[animStep];
    animEndTime = gameTimeMillis + animDuration;
    if ((animStep & 1) != 0)
    {
      // The per-weapon base damage comes from weaponDamage.
      int damage = weaponDamage[weapon];
      // Squared 230400 is 480 units. Weapon 1 and the turret set it to 0, so their shots alert no
      // units and leave the boost alone.
      int blastRadius = 230400;
      if (!turretMode)
      {
        int ammo;
        if ((ammo = clipAmmo[currentWeapon]) > 0)
        {
          clipAmmo[currentWeapon] = ammo - 1;
          ammoDirty = true;
        }

        if (weapon == 1)
        {
          blastRadius = 0;
        }
      }
      else
      {
        // randomInt(4) - 2 gives -2..1, and values of 0 or more are raised by one. The shift is
        // therefore -2, -1, 1 or 2, doubled to ±2 or ±4 degrees, and the heading is wrapped to
        // 0..359.
        int heading = RaycastRenderer.player.heading;
        int recoil;
        if ((recoil = randomInt(4) - 2) >= 0)
        {
          ++recoil;
        }

        int newHeading;
        if ((newHeading = heading + (recoil << 1)) < 0)
        {
          newHeading += 360;
        }
        else if (newHeading >= 360)
        {
          newHeading -= 360;
        }

        if (RaycastRenderer.followPlayer)
        {
          skyOffset = RaycastRenderer.scaleAngle(newHeading);
        }

        RaycastRenderer.player.heading = newHeading;
        blastRadius = 0;
      }

      if (blastRadius > 0)
      {
        alertUnitsInRange(blastRadius);
        boostLevel = 10;
        boostBarDirty = true;
      }

      if (RaycastRenderer.targetSprite != null)
      {
        Unit target = RaycastRenderer.targetSprite;
        // A shot whose step started without a lock deals no damage, except in turret mode.
        if (!lockedAtFire && !turretMode)
        {
          damage = 0;
        }
        else if (weapon == 1)
        {
          // Weapon 1 against type 48 deals 25 on the first hit and then 1 once the unit is
          // engaged. Against other units that are not engaged it deals full maxHealth, or half of
          // it for type 47; engaged units take the base 35.
          if (target.type == 48)
          {
            if (target.engaged)
            {
              damage = 1;
            }
            else
            {
              target.frame = 2;
              target.nextActionTime = gameTimeMillis + 750L;
              target.engaged = true;
              damage = 25;
            }
          }
          else if (!target.engaged)
          {
            if (target.type == 47)
            {
              damage = target.maxHealth >> 1;
            }
            else
            {
              damage = target.maxHealth;
            }
          }
        }
        else if (target.type == 48)
        {
          damage = 3;
        }

        if (damage > 0)
        {
          target.applyDamage(damage);
          // A living hit unit whose variant is not 1 reacts: types 1, 45 and 47 head for the
          // player, and type 48 becomes hurried.
          if (target.state != 2 && target.variant != 1)
          {
            if (target.type != 47 && target.type != 45 && target.type != 1)
            {
              if (target.type == 48)
              {
                target.hurried = true;
              }
            }
            else
            {
              target.setDestination(RaycastRenderer.player.posX, RaycastRenderer.player.posY);
            }
          }
        }
      }
    }
    else
    {
      lockedAtFire = targetLocked;
    }

    return false;
  }

  /**
   * Picks the nearest usable entity within 96 units (squared 9216, strictly below 9217). A
   * usable current target is dropped first. Any other stays unless a usable entity is in
   * range.
   */
  public static void updateNearestTarget()
  {
    if (nTarget != null && nTarget.usable)
    {
      nTarget = null;
    }

    int bestDistSq = 9217;

    for (int i = LevelLoader.entities.size() - 1; i >= 0; --i)
    {
      Unit unit;
      if ((unit = (Unit) LevelLoader.entities.elementAt(i)).usable)
      {
        int dx = RaycastRenderer.player.posX - unit.posX;
        int dy = RaycastRenderer.player.posY - unit.posY;
        int distSq;
        if ((distSq = dx * dx + dy * dy) < bestDistSq)
        {
          bestDistSq = distSq;
          nTarget = unit;
        }
      }
    }

  }

  /**
   * toggle ignores state and flips the stored value. Every kind 0 zone on this switch then updates
   * its layers: state 0 unlocks them, and any other state locks them only in zones whose element 6
   * is 0.
   */
  public static void setButtonState(int buttonIndex, int state, boolean toggle)
  {
    if (toggle)
    {
      state = buttonStates[buttonIndex] == 0 ? 1 : 0;
    }

    buttonStates[buttonIndex] = state;
    int size = effectQueue.size();

    for (int i = 0; i < size; ++i)
    {
      int[] effect;
      if ((effect = (int[]) effectQueue.elementAt(i))[4] == 0 && effect[5] == buttonIndex && (state == 0 || effect[6] == 0))
      {
        for (int slot = 0; slot < 2; ++slot)
        {
          int layer;
          if ((layer = effect[10 + slot]) >= 0)
          {
            RaycastRenderer.layers[layer].setLocked(state != 0);
          }
        }
      }
    }

  }

  /**
   * magnitude is taken before turnInput is capped at ±30. Holding for 1..9 ticks turns 5 degrees a
   * tick, 10..19 ticks turn 10, and 20 or more turn 15; e.g. the 12th tick of holding right turns
   * 10 degrees.
   */
  private void steerByInput()
  {
    if (turnInput != 0)
    {
      int sign;
      int magnitude;
      if ((magnitude = (sign = TrigTable.signum(turnInput)) * turnInput) > 30)
      {
        if (turnInput > 0)
        {
          turnInput = 30;
        }
        else
        {
          turnInput = -30;
        }
      }

      int heading = RaycastRenderer.player.heading;
      int newHeading;
      if (magnitude < 10)
      {
        newHeading = heading + 5 * sign;
      }
      else if (magnitude < 20)
      {
        newHeading = heading + 10 * sign;
      }
      else
      {
        newHeading = heading + 15 * sign;
      }

      if (newHeading < 0)
      {
        newHeading += 360;
      }
      else if (newHeading >= 360)
      {
        newHeading -= 360;
      }

      if (RaycastRenderer.followPlayer)
      {
        skyOffset = RaycastRenderer.scaleAngle(newHeading);
      }

      RaycastRenderer.player.heading = newHeading;
    }

  }

  /**
   * With cheat flag 1 the player is placed at the target directly, clamped to 1..gridSize * 32 - 1
   * on each axis. Otherwise computeRayStep splits the move into segments that stop at walls or
   * slide along them. Each segment end is checked against entities. Any exception leaves the
   * player where it was.
   */
  private void moveTo(int x, int y)
  {
    if (cheatFlags[1] != 0)
    {
      if (x <= 0)
      {
        x = 1;
      }

      if (x >= gridWidth << 5)
      {
        x = (gridWidth << 5) - 1;
      }

      if (y <= 0)
      {
        y = 1;
      }

      if (y >= gridHeight << 5)
      {
        y = (gridHeight << 5) - 1;
      }

      RaycastRenderer.player.posX = x;
      RaycastRenderer.player.posY = y;
      return;
    }

    try
    {
      int[] step = new int[5];
      int curX = RaycastRenderer.player.posX;
      int curY = RaycastRenderer.player.posY;
      int goalX = x;
      int goalY = y;

      while (curX != goalX || curY != goalY)
      {
        this.computeRayStep(curX, curY, goalX, goalY, step);
        int nextX = step[1];
        int nextY = step[2];
        int moveX = nextX - curX;
        int moveY = nextY - curY;
        // While weapon 1 is idle it strikes once per move when the next point is within squared
        // hitRanges[1] of the unit under the crosshair, unless that unit has type 54. targetLocked
        // is forced on so the strike deals damage.
        boolean meleeReady = fireState == 0 && currentWeapon == 1;
        int meleeRange = hitRanges[1];
        if (moveX != 0 || moveY != 0)
        {
          for (int i = LevelLoader.entities.size() - 1; i >= 0; --i)
          {
            Unit unit;
            int dx = (unit = (Unit) LevelLoader.entities.elementAt(i)).posX - nextX;
            int dy = unit.posY - nextY;
            int distSq = dx * dx + dy * dy;
            if (meleeReady && unit == RaycastRenderer.targetSprite && distSq < meleeRange && unit.type != 54)
            {
              targetLocked = true;
              meleeReady = false;
              this.beginFire();
            }

            // A blocking unit whose blockRadiusSq, compared here as a squared distance, covers the next
            // point stops the move where it is. Setting the goal to the current point ends the
            // loop.
            if (unit.blocksPlayer && distSq < unit.blockRadiusSq)
            {
              nextX = curX;
              nextY = curY;
              step[3] = nextX;
              step[4] = nextY;
              break;
            }
          }
        }

        curX = nextX;
        curY = nextY;
        goalX = step[3];
        goalY = step[4];
      }

      RaycastRenderer.player.posX = curX;
      RaycastRenderer.player.posY = curY;
    }
    catch (Exception exception)
    {
    }

  }

  /**
   * Cells are 32 units wide (cellShift 5). The crossing lines sit 10 units inside the next cell's
   * edge, so the player stays 10 units from walls: moving right from cell 3 tests x = 118, and
   * moving left tests x = 106.
   */
  private void computeRayStep(int startX, int startY, int endX, int endY, int[] result)
  {
    this.cellShift = 5;
    // (16 + 10) squared is 676, so a wall cell counts when the crossing point is within 26 units
    // of that cell's centre row or column.
    this.marginSq = (1 << this.cellShift - 1) + 10;
    this.marginSq *= this.marginSq;
    this.cellX = startX >> this.cellShift;
    this.cellY = startY >> this.cellShift;
    this.deltaX = endX - startX;
    this.deltaY = endY - startY;
    this.distSq = this.deltaX * this.deltaX + this.deltaY * this.deltaY;
    this.crossX = 0;
    this.crossXY = 0;
    this.crossYX = 0;
    this.crossY = 0;
    this.stepX = 0;
    this.stepY = 0;
    if (this.deltaX > 0)
    {
      this.stepX = 1;
      this.crossX = (this.cellX + 1 << this.cellShift) - 10;
    }

    if (this.deltaX < 0)
    {
      this.stepX = -1;
      this.crossX = (this.cellX << this.cellShift) + 10;
    }

    if (this.deltaX == 0)
    {
      this.stepX = 0;
      this.crossX = 0;
      this.crossXY = 0;
    }

    if (this.stepX != 0 && this.deltaX != 0)
    {
      // The crossing's other coordinate comes from the line's slope. A crossing line behind the
      // start, meaning the start is already within 10 units of the wall, gives no hit on this
      // axis.
      this.crossXY = (this.crossX - startX) * this.deltaY / this.deltaX + startY;
      int dx = this.crossX - startX;
      int dy = this.crossXY - startY;
      this.crossXDist = dx * dx + dy * dy;
      if (dx * this.deltaX < 0)
      {
        this.crossXDist = -1;
        this.stepX = 0;
      }
    }

    if (this.stepX == 0)
    {
      this.crossXDist = -1;
    }

    if (this.deltaY > 0)
    {
      this.stepY = 1;
      this.crossY = (this.cellY + 1 << this.cellShift) - 10;
    }

    if (this.deltaY < 0)
    {
      this.stepY = -1;
      this.crossY = (this.cellY << this.cellShift) + 10;
    }

    if (this.deltaY == 0)
    {
      this.stepY = 0;
      this.crossYX = 0;
      this.crossY = 0;
    }

    if (this.stepY != 0)
    {
      this.crossYX = (this.crossY - startY) * this.deltaX / this.deltaY + startX;
      int dx = this.crossYX - startX;
      int dy = this.crossY - startY;
      this.crossYDist = dx * dx + dy * dy;
      if (dy * this.deltaY < 0)
      {
        this.crossYDist = -1;
        this.stepY = 0;
      }
    }

    if (this.stepY == 0)
    {
      this.crossYDist = -1;
    }

    // a crossing only counts as a hit when a solid tile lies close enough to it
    if (this.stepX != 0)
    {
      int row = -1;
      while (true)
      {
        if (row > 1)
        {
          this.stepX = 0;
          this.crossXDist = -1;
          break;
        }

        int offset;
        // Rows cellY - 1, cellY and cellY + 1 are tried. The axis keeps its hit only when one of
        // these, with the crossing point near its centre, is solid in the next column; otherwise
        // the axis reports no hit.
        if ((offset = this.crossXY - (1 << this.cellShift - 1) - (this.cellY + row << this.cellShift)) * offset < this.marginSq && (getTile(this.cellX + this.stepX, this.cellY + row) & 1) != 0)
        {
          break;
        }

        ++row;
      }
    }

    if (this.stepY != 0)
    {
      int col = -1;
      while (true)
      {
        if (col > 1)
        {
          this.stepY = 0;
          this.crossYDist = -1;
          break;
        }

        int offset;
        if ((offset = this.crossYX - (1 << this.cellShift - 1) - (this.cellX + col << this.cellShift)) * offset < this.marginSq && (getTile(this.cellX + col, this.cellY + this.stepY) & 1) != 0)
        {
          break;
        }

        ++col;
      }
    }

    // The nearer crossing wins. On a tie the x crossing is used.
    int hitDist = 0;
    int hitKind;
    if (this.crossXDist == -1)
    {
      if (this.crossYDist == -1)
      {
        hitKind = 0;
      }
      else
      {
        hitDist = this.crossYDist;
        hitKind = 2;
      }
    }
    else if (this.crossYDist == -1 || this.crossYDist >= this.crossXDist)
    {
      hitDist = this.crossXDist;
      hitKind = 1;
    }
    else
    {
      hitDist = this.crossYDist;
      hitKind = 2;
    }

    // A crossing at or beyond the end point is not a hit.
    if (hitDist >= this.distSq)
    {
      hitKind = 0;
    }

    // result holds [0] the squared hit distance or -1, [1] and [2] the point to move to, and [3]
    // and [4] the new goal. On a hit, the goal slides along the wall on the other axis by the
    // square root of the leftover squared distance. With no motion on that axis the goal equals
    // the hit point, which ends moveTo's loop.
    switch (hitKind)
    {
      case 0:
        result[0] = -1;
        result[3] = endX;
        result[1] = endX;
        result[4] = endY;
        result[2] = endY;
        return;
      case 1:
      {
        result[0] = this.crossXDist;
        result[1] = this.crossX;
        result[2] = this.crossXY;
        int rest = this.distSq - this.crossXDist;
        if (this.deltaY < 0)
        {
          result[3] = this.crossX;
          result[4] = this.crossXY - TrigTable.isqrt(rest);
        }

        if (this.deltaY > 0)
        {
          result[3] = this.crossX;
          result[4] = this.crossXY + TrigTable.isqrt(rest);
        }

        if (this.deltaY == 0)
        {
          result[3] = this.crossX;
          result[4] = this.crossXY;
          return;
        }
        break;
      }
      case 2:
      {
        result[0] = this.crossYDist;
        result[1] = this.crossYX;
        result[2] = this.crossY;
        int rest = this.distSq - this.crossYDist;
        if (this.deltaX < 0)
        {
          result[3] = this.crossYX - TrigTable.isqrt(rest);
          result[4] = this.crossY;
        }

        if (this.deltaX > 0)
        {
          result[3] = this.crossYX + TrigTable.isqrt(rest);
          result[4] = this.crossY;
        }

        if (this.deltaX == 0)
        {
          result[3] = this.crossYX;
          result[4] = this.crossY;
        }
        break;
      }
      default:
        break;
    }

  }

  /**
   * Cells outside the grid count as solid.
   */
  public static int getTile(int x, int y)
  {
    return x < 0 || y < 0 || x >= gridWidth || y >= gridHeight ? 1 : mapCollision[y][x];
  }

  /**
   * Must run after mapCollision is loaded, because the search arrays are sized from it.
   */
  public static void initPathGrid()
  {
    gridHeight = mapCollision.length;
    gridWidth = mapCollision[0].length;
    pathHeuristic = new short[gridHeight * gridWidth];
    pathCost = new short[gridHeight * gridWidth];
    openList = new short[1000];
  }

  /**
   * A* search over collision cells. Straight moves cost 10 and diagonal moves 14, and moves toward
   * a side that computeBlockedMask marks cost 1000 more. Returns null when start equals goal, when
   * the open list fills, when an expanded node costs 1000 or more, or after 200 expansions.
   * Otherwise returns x, y byte pairs in travel order, with the start left out.
   */
  public static byte[] findPath(int startX, int startY, int goalX, int goalY)
  {
    if (startX == goalX && startY == goalY)
    {
      return null;
    }

    int iterations = 200;
    int openTop = 0;

    for (int row = 0; row < gridHeight; ++row)
    {
      for (int col = 0; col < gridWidth; ++col)
      {
        // Octile estimate with dx <= dy: (dy - dx) * 10 + dx * 14. Example: 3 cells down and 1
        // across gives 20 + 14 = 34.
        pathCost[row * gridWidth + col] = 30000;
        int dx = Math.abs(goalX - col);
        int dy = Math.abs(goalY - row);
        if (dx > dy)
        {
          int swap = dx;
          dx = dy;
          dy = swap;
        }

        pathHeuristic[row * gridWidth + col] = (short) ((dy - dx) * 10 + dx * 14);
      }
    }

    pathCost[startY * gridWidth + startX] = 0;
    openList[1] = (short) startX;
    openList[0] = (short) startY;

    while (iterations-- > 0)
    {
      // The entry with the lowest cost plus estimate is chosen, and a lower estimate breaks ties.
      // Cells are never closed, so a cell can be pushed again when a cheaper cost reaches it.
      int best = openTop;
      int bestCell = openList[best] * gridWidth + openList[best + 1];
      short bestHeuristic = pathHeuristic[bestCell];
      int bestScore = pathCost[bestCell] + bestHeuristic;

      for (int i = openTop - 2; i >= 0; i -= 2)
      {
        int cell = openList[i] * gridWidth + openList[i + 1];
        short heuristic = pathHeuristic[cell];
        int score;
        if ((score = pathCost[cell] + heuristic) <= bestScore && (score < bestScore || heuristic < bestHeuristic))
        {
          bestScore = score;
          bestHeuristic = heuristic;
          best = i;
        }
      }

      short nodeX = openList[best + 1];
      short nodeY = openList[best];
      // The top entry fills the chosen entry's slot, so removal takes constant time and leaves the
      // list unordered.
      if (best != openTop)
      {
        openList[best] = openList[openTop];
        openList[best + 1] = openList[openTop + 1];
      }

      openTop -= 2;
      if (nodeX == goalX && nodeY == goalY)
      {
        goalX = nodeX;
        goalY = nodeY;
        break;
      }

      int straightCost;
      // A node reached only through a blocked move has a cost of 1000 or more, and expanding it
      // ends the search with null. Such a node can still be popped as the goal, because the goal
      // test comes first.
      if ((straightCost = pathCost[nodeY * gridWidth + nodeX] + 10) >= 1000)
      {
        return null;
      }

      int blockedCost = straightCost + 1000;
      computeBlockedMask(nodeX, nodeY);
      int from = 0;
      int to = 4;

      // first the four straight neighbours, then the four diagonal ones
      do
      {
        for (int dir = from; dir < to; ++dir)
        {
          short nx = (short) (nodeX + neighbourDx[dir]);
          short ny = (short) (nodeY + neighbourDy[dir]);
          if (nx >= 0 && nx < gridWidth && ny >= 0 && ny < gridHeight)
          {
            int cost = (blockedMask & 1 << dir) == 0 ? straightCost : blockedCost;
            if (pathCost[ny * gridWidth + nx] > cost)
            {
              if (openTop + 3 >= openList.length)
              {
                return null;
              }

              pathCost[ny * gridWidth + nx] = (short) cost;
              openTop += 2;
              openList[openTop] = ny;
              openList[openTop + 1] = nx;
            }
          }
        }

        from = 4;
        to += 4;
        straightCost += 4;
        blockedCost += 4;
      }
      while (to <= 8);
    }

    // The search also gives up when all 200 expansions are used without reaching the goal.
    if (iterations < 0)
    {
      return null;
    }

    return tracePath(goalX, goalY);
  }

  /**
   * If the goal itself costs 1000 or more, the walk first steps to its cheapest neighbour until it
   * reaches a cell below 1000; a cell with no cheaper neighbour gives null. It then walks down to
   * the start, whose cost is 0.
   */
  private static byte[] tracePath(int goalX, int goalY)
  {
    int nextY = goalY;
    int curY = goalY;
    int nextX = goalX;
    int curX = goalX;

    for (short cost = pathCost[nextY * gridWidth + nextX]; cost >= 1000; cost = pathCost[nextY * gridWidth + nextX])
    {
      for (int i = 0; i < 8; i += 2)
      {
        int nx = curX + straightDirs[i];
        int ny = curY + straightDirs[i + 1];
        if (nx >= 0 && nx < gridWidth && ny >= 0 && ny < gridHeight)
        {
          short neighbourCost = pathCost[ny * gridWidth + nx];
          if (cost > neighbourCost)
          {
            cost = neighbourCost;
            nextX = nx;
            nextY = ny;
          }
        }
      }

      for (int i = 0; i < 8; i += 2)
      {
        int nx = curX + diagonalDirs[i];
        int ny = curY + diagonalDirs[i + 1];
        if (nx >= 0 && nx < gridWidth && ny >= 0 && ny < gridHeight)
        {
          short neighbourCost = pathCost[ny * gridWidth + nx];
          if (cost > neighbourCost)
          {
            cost = neighbourCost;
            nextX = nx;
            nextY = ny;
          }
        }
      }

      if (cost == pathCost[curY * gridWidth + curX])
      {
        return null;
      }

      curY = nextY;
      curX = nextX;
    }

    // The buffer holds cost / 10 pairs and is filled from its end. At each cell the walk takes the
    // last of the eight allDirs neighbours that costs less than the current one. The final steps *
    // 2 bytes are the path in travel order.
    int pos = pathCost[nextY * gridWidth + nextX] / 10 * 2;
    int steps = 0;
    byte[] path = new byte[pos];
    int stepY = 0;
    int stepX = 0;

    while (pathCost[curY * gridWidth + curX] != 0)
    {
      int fromY = curY;
      int fromX = curX;
      short cost = pathCost[curY * gridWidth + curX];

      for (int dir = 0; dir < 8; ++dir)
      {
        int index = dir << 1;
        int nx = curX + allDirs[index];
        int ny = curY + allDirs[index + 1];
        if (nx >= 0 && nx < gridWidth && ny >= 0 && ny < gridHeight && pathCost[ny * gridWidth + nx] < cost)
        {
          stepX = nx;
          stepY = ny;
        }
      }

      curY = stepY;
      curX = stepX;
      path[pos - 1] = (byte) fromY;
      path[pos - 2] = (byte) fromX;
      ++steps;
      pos -= 2;
    }

    byte[] result = new byte[steps << 1];
    System.arraycopy(path, path.length - steps * 2, result, 0, steps * 2);
    return result;
  }

  /**
   * Sets bit i of blockedMask for each direction i in neighbourDx and neighbourDy that touches a
   * solid cell or the grid edge. A solid or edge side blocks three directions: x - 1 sets 145
   * (bits 0, 4 and 7), x + 1 sets 98, y - 1 sets 196 and y + 1 sets 56.
   */
  private static void computeBlockedMask(int x, int y)
  {
    blockedMask = 0;
    if (x < 1 || (mapCollision[y][x - 1] & 1) != 0)
    {
      blockedMask |= 145;
    }

    if (x >= gridWidth - 1 || (mapCollision[y][x + 1] & 1) != 0)
    {
      blockedMask |= 98;
    }

    if (y < 1 || (mapCollision[y - 1][x] & 1) != 0)
    {
      blockedMask |= 196;
    }

    if (y >= gridHeight - 1 || (mapCollision[y + 1][x] & 1) != 0)
    {
      blockedMask |= 56;
    }

    // A corner is read only when its bit is still clear. At a grid edge the side tests have
    // already set the bits of the corners outside the grid, so those cells are never read.
    if ((blockedMask & 128) == 0 && (mapCollision[y - 1][x - 1] & 1) != 0)
    {
      blockedMask |= 128;
    }

    if ((blockedMask & 64) == 0 && (mapCollision[y - 1][x + 1] & 1) != 0)
    {
      blockedMask |= 64;
    }

    if ((blockedMask & 32) == 0 && (mapCollision[y + 1][x + 1] & 1) != 0)
    {
      blockedMask |= 32;
    }

    if ((blockedMask & 16) == 0 && (mapCollision[y + 1][x - 1] & 1) != 0)
    {
      blockedMask |= 16;
    }
  }

  /**
   * All or nothing: the four cells from startIndex take a decal only if none is zero, none has bit
   * 0x10000 set and none has a value in bits 24..27. forward picks the order of decalPatterns's four
   * entries.
   */
  private static boolean tryFillSlots(int[] grid, int startIndex, int anchorIndex, boolean forward)
  {
    int end = startIndex + 4;

    for (int i = startIndex; i < end; ++i)
    {
      int value;
      if ((value = grid[i]) == 0 || (value & 0x10000) != 0 || (value >> 24 & 15) > 0)
      {
        return false;
      }
    }

    for (int i = 0; i < 4; ++i)
    {
      int value = grid[i + startIndex];
      if (forward)
      {
        grid[i + startIndex] = value | RaycastRenderer.decalPatterns[anchorIndex][i];
      }
      else
      {
        grid[i + startIndex] = value | RaycastRenderer.decalPatterns[anchorIndex][3 - i];
      }
    }

    return true;
  }

  /**
   * First tries one band of the horizontal grid, chosen by the sign of dirY, then one of the
   * vertical grid, chosen by dirX. It stops at the first band that takes the decal. Positive
   * values use the band at the computed index; others use the band one row of four further on.
   */
  public static void addWallDecal(int cellX, int cellY, int patternIndex, int dirX, int dirY)
  {
    // In horizGrid each cell has four ints and a row holds horizCols cells. In vertGrid each
    // column spans vertRows * 4 ints, and the row is counted back from vertRows / 4 - 1.
    int horizIndex = cellX * 4 + cellY * RaycastRenderer.horizCols * 4;
    int vertIndex = (RaycastRenderer.vertRows / 4 - cellY - 1) * 4 + cellX * RaycastRenderer.vertRows * 4;
    if (dirY > 0)
    {
      if (tryFillSlots(RaycastRenderer.horizGrid, horizIndex, patternIndex, true))
      {
        return;
      }
    }
    else if (tryFillSlots(RaycastRenderer.horizGrid, horizIndex + 4 * RaycastRenderer.horizCols, patternIndex, false))
    {
      return;
    }

    if (dirX > 0)
    {
      if (tryFillSlots(RaycastRenderer.vertGrid, vertIndex, patternIndex, true))
      {
        return;
      }
    }
    else if (tryFillSlots(RaycastRenderer.vertGrid, vertIndex + 4 * RaycastRenderer.vertRows, patternIndex, false))
    {
      return;
    }
  }

  // matches the last pressed key against the cheat code sequences
  public static void checkCheatCodes()
  {
    if (lastKey == 0)
    {
      return;
    }

    int key = lastKey;
    int last = cheatProgress.length - 1;
    // Until cheat flag 0 is set, only code 0 is matched.
    if (cheatFlags[0] == 0)
    {
      last = 0;
    }

    // Each code keeps its own position. A matching press advances it and clears the key state, so
    // the press does not also act in the game. A mismatch resets the position to 0 without testing
    // that press as a first key.
    for (int code = last; code >= 0; --code)
    {
      int position = cheatProgress[code];
      if (cheatCodes[code][position] == key)
      {
        ++position;
        clearKeys();
        if (position >= cheatCodes[code].length)
        {
          cheatProgress[code] = 0;
          switch (code)
          {
            case 0:
              if (cheatFlags[code] == 0)
              {
                GameScreen.openMessage(RichText.strings[127]);
              }
              else
              {
                GameScreen.openMessage(RichText.strings[128]);
              }

              cheatFlags[code] = (byte) (cheatFlags[code] ^ 1);
              break;
            // Flag 1 makes moveTo skip collision.
            case 1:
              if (cheatFlags[code] == 0)
              {
                GameScreen.openMessage(RichText.strings[130]);
              }
              else
              {
                GameScreen.openMessage(RichText.strings[131]);
              }

              cheatFlags[code] = (byte) (cheatFlags[code] ^ 1);
              break;
            // -1 spare clips is the unlimited marker used by handleFireState and
            // drawWeaponCounter.
            case 2:
              GameScreen.openMessage(RichText.strings[132]);

              for (int i = weaponUnlocked.length - 1; i >= 0; --i)
              {
                weaponUnlocked[i] = 1;
                spareClips[i] = -1;
              }

              ammoDirty = true;
              missilesDirty = true;
              break;
            case 3:
              GameScreen.openMessage(RichText.strings[133]);

              for (int i = spareClips.length - 1; i >= 0; --i)
              {
                spareClips[i] = -1;
              }

              ammoDirty = true;
              break;
            // Flag 4 makes takeDamage return without any effect.
            case 4:
              if (cheatFlags[code] == 0)
              {
                GameScreen.openMessage(RichText.strings[134]);
              }
              else
              {
                GameScreen.openMessage(RichText.strings[135]);
              }

              cheatFlags[code] = (byte) (cheatFlags[code] ^ 1);
              break;
            // Unlocks the minimap only when the canvas is ready and the level index is not 7.
            case 5:
              if (canvasReady && LevelLoader.levelIndex != 7 && !minimapUnlocked)
              {
                GameScreen.openMessage(RichText.strings[100]);
                minimapUnlocked = true;
                minimapVisible = true;
              }
              break;
            case 6:
              GameScreen.gameMenuScreen.leave();
              RaycastRenderer.selectPalette(1);
              worldView.renderColumns();
              GameScreen.statsScreen.enter();
              break;
            case 7:
              if (cheatFlags[code] == 0)
              {
                GameScreen.openMessage(RichText.strings[136]);
              }
              else
              {
                GameScreen.openMessage(RichText.strings[137]);
              }

              cheatFlags[code] = (byte) (cheatFlags[code] ^ 1);
              break;
            // Sets flags 4 and 7 at once, unlocks every weapon with unlimited clips, and unlocks
            // the minimap outside level 7.
            case 8:
              cheatFlags[4] = 1;
              cheatFlags[7] = 1;

              for (int i = weaponUnlocked.length - 1; i >= 0; --i)
              {
                weaponUnlocked[i] = 1;
                spareClips[i] = -1;
              }

              ammoDirty = true;
              missilesDirty = true;
              if (LevelLoader.levelIndex != 7)
              {
                minimapVisible = true;
                minimapUnlocked = true;
              }

              GameScreen.openMessage(RichText.strings[129]);
              break;
            default:
              break;
          }
        }
        else
        {
          cheatProgress[code] = (byte) position;
        }
      }
      else
      {
        cheatProgress[code] = 0;
      }
    }

  }

  /**
   * Opens the store without creating it, and creates a missing store from defaults. A read error
   * is printed and the checks below decide: an options record that is not 6 bytes beginning with
   * 25, or a missing progress array, resets both stores. Missing progress records load as empty
   * arrays.
   */
  private void loadRecordStore(int storeIndex)
  {
    RecordStore store;
    try
    {
      store = RecordStore.openRecordStore(storeNames[storeIndex], false);
    }
    catch (Exception ex)
    {
      this.createRecordStore(storeIndex);
      return;
    }

    try
    {
      switch (storeIndex)
      {
        case 0:
          // Record store ids start at 1, so the options live in record 1 and progress record i in
          // id i + 1.
          optionsRecord = store.getRecord(1);
          break;
        case 1:
        {
          int length;
          progress = new byte[length = defaultProgress.length][];

          for (int i = 0; i < length; ++i)
          {
            byte[] record = store.getRecord(i + 1);
            progress[i] = record != null ? record : new byte[0];
          }
          break;
        }
        default:
          break;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    try
    {
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }

    try
    {
      switch (storeIndex)
      {
        case 0:
          if (optionsRecord.length == 6 && optionsRecord[0] == 25)
          {
            return;
          }

          this.resetAllStores();
          break;
        case 1:
          if (progress == null)
          {
            this.resetAllStores();
          }
          return;
        default:
          return;
      }
    }
    catch (Exception ex)
    {
      this.resetAllStores();
    }
  }

  /**
   * Opens the existing store without creating it. Any failure, including a missing store, is
   * ignored.
   */
  public final void saveRecordStore(int storeIndex, int recordIndex)
  {
    try
    {
      RecordStore store;
      writeRecord(store = RecordStore.openRecordStore(storeNames[storeIndex], false), storeIndex, recordIndex);
      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }

  }

  /**
   * For options, byte 0 is rewritten as 25 and the whole array stored as record 1. For progress,
   * -1 writes every record; a positive index writes that record and also record 1 (progress[0]);
   * index 0 writes record 1 alone. Returns false if any write throws.
   */
  private static boolean writeRecord(RecordStore store, int storeIndex, int recordIndex)
  {
    try
    {
      switch (storeIndex)
      {
        case 0:
        {
          optionsRecord[0] = 25;
          byte[] data = optionsRecord;
          store.setRecord(1, data, 0, data.length);
          break;
        }
        case 1:
        {
          if (recordIndex >= 0)
          {
            byte[] record = progress[recordIndex];
            store.setRecord(recordIndex + 1, record, 0, record.length);
            if (recordIndex > 0)
            {
              byte[] first = progress[0];
              store.setRecord(1, first, 0, first.length);
            }
            break;
          }

          int length = progress.length;
          for (int i = 0; i < length; ++i)
          {
            byte[] record = progress[i];
            store.setRecord(i + 1, record, 0, record.length);
          }
          break;
        }
        default:
          break;
      }

      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Rebuilds both stores from defaults, replacing optionsRecord and progress in memory as well.
   */
  public final void resetAllStores()
  {
    for (int i = 0; i < 2; ++i)
    {
      this.createRecordStore(i);
    }

  }

  /**
   * Deletes the store if it exists and recreates it. Empty records are added first so that ids 1
   * and up exist for setRecord. Defaults are copied into fresh arrays, so later edits leave the
   * default tables unchanged, and then written.
   */
  private void createRecordStore(int storeIndex)
  {
    try
    {
      RecordStore.deleteRecordStore(storeNames[storeIndex]);
    }
    catch (Exception ex)
    {
    }

    try
    {
      RecordStore store = RecordStore.openRecordStore(storeNames[storeIndex], true);
      switch (storeIndex)
      {
        case 0:
          store.addRecord(null, 0, 0);
          optionsRecord = new byte[defaultOptions.length];
          System.arraycopy(defaultOptions, 0, optionsRecord, 0, optionsRecord.length);
          writeRecord(store, storeIndex, 0);
          break;
        case 1:
        {
          int length;
          progress = new byte[length = defaultProgress.length][];

          for (int i = 0; i < length; ++i)
          {
            store.addRecord(null, 0, 0);
            byte[] defaults = defaultProgress[i];
            progress[i] = new byte[defaults.length];
            System.arraycopy(defaults, 0, progress[i], 0, defaults.length);
          }

          writeRecord(store, storeIndex, -1);
          break;
        }
        default:
          break;
      }

      store.closeRecordStore();
    }
    catch (Exception ex)
    {
    }

  }
}
