/*
 * Draws a first-person view into the int buffer canvasPixels by casting one ray per screen column
 * against two wall grids, adding sprites, and filling floor and ceiling by inverting the
 * projection. castRays walks each ray through horizGrid and, in coordinates turned by 90 degrees,
 * through vertGrid, storing hits as RenderSlot entries per column; projectSprites then appends
 * sprite slots to the same columns. renderColumns sorts each column up to its first solid hit and
 * paints it from far to near with drawSlot, drawFloorColumn and drawSegmentFloor, taking colors
 * from the shade blocks that buildPalettes makes. updatePicking reads the trimmed slot lists of
 * the centre columns, so it runs after renderColumns, and computeLayout must run before
 * initStrips, which sizes the per-ray tables from rayCount.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most state is static and shared across frames; the instance fields mostly hold scratch values
 * for castRay and drawSlot, so one frame's casting and drawing must not overlap another's.
 */
public final class RaycastRenderer {
    /**
     * Rows below HORIZON_Y where floor drawing starts when a column has no wall bottom;
     * computeLayout picks 6 for fields wider than 60 degrees and 12 otherwise.
     */
    public static int floorStartDefault = 6;
    /**
     * Clamp limit for the shade level that drawSlot, drawFloorColumn and drawSegmentFloor compute.
     */
    public static int shadeLevelCount;
    /**
     * Target of every draw method: one opaque color per pixel, rowStride ints per row. Its 10752
     * entries are 128 by 84, the view size computeLayout gives at 100 percent.
     */
    public static int[] canvasPixels;
    public TrigTable trig;
    /**
     * Screen pixels per ray column; doubleWidth follows columnWidth > 1 and makes each write also
     * fill the pixel to its right.
     */
    public static int columnWidth = 2;
    public static boolean doubleWidth = true;
    public static int rowStride = GameScreen2.viewWidth;
    /**
     * viewWidth / columnWidth; halfRayCount is both the centre column and the half width of the
     * projection.
     */
    public static int rayCount;
    public static int halfRayCount;
    public static int viewHeight = GameScreen2.viewHeight;
    /**
     * Screen row of eye level; projected heights are offsets from it, positive downward.
     */
    public static int HORIZON_Y = RaycastRenderer.viewHeight >> 1;
    public static boolean DISTANCE_SHADING = true;
    public static boolean FLOOR_ACTIVE = true;
    /**
     * Horizontal field in degrees; scaleAngle uses it as pixels per degree and initStrips halves
     * it.
     */
    public static int fieldOfView = 72;
    public static Vector pendingEntities = new Vector<>();
    /**
     * Units projected each frame by projectSprites; those flagged invisible are skipped.
     */
    public static Vector spriteEntities = new Vector<>();
    /**
     * Camera source when followPlayer is set and the reference point for the distance checks in
     * updatePicking.
     */
    public static Unit player;
    /**
     * Angle offset of each column in the fine unit, negated for the lower half of the columns.
     */
    public static int[] rayAngles;
    /**
     * Cosine of each column's offset; multiplying a ray length by it gives distance along the view
     * axis, so walls stay straight across the screen.
     */
    public static int[] fisheyeCorrection;
    /**
     * focalLength times columnWidth; projScaleFixed is the same shifted by 15 to pair with
     * distances scaled by 1 << 15, and floorScale is it times the floor level 64.
     */
    public static int projScale;
    public static int projScaleFixed;
    public static int floorScale;
    /**
     * Added to every shade level, so positive values darken the whole view and negative ones
     * lighten it.
     */
    public static int shadeOffset;
    public static boolean alternatePalette;
    /**
     * Results of updatePicking: the first attackable sprite and the first selectable sprite met in
     * the centre columns.
     */
    public static Unit targetSprite;
    public static Unit focusedEntity;
    /**
     * Corrected distance of the last wall slot handled; renderColumns reads the value left from
     * the slot behind before drawSlot overwrites it.
     */
    public static int wallDistance;
    /**
     * Clipped top row of the last layer drawSlot drew; renderColumns hands it to drawSegmentFloor
     * as the end of the top surface.
     */
    public static int wallTop;
    /**
     * Row below which drawFloorColumn paints; reset per column and moved to the unclipped bottom
     * of a wall's first layer by drawSlot.
     */
    public static int floorStart;
    /**
     * Holds wallDistance from before drawSlot, then the screen row where the segment's top edge
     * appears at that farther distance.
     */
    public static int segmentEdge;
    /**
     * Top value of the segment last drawn, from segmentParams; also the height drawSegmentFloor
     * projects.
     */
    public static int segmentHeight;
    /**
     * Texture and origin of that segment's top surface, read by drawSegmentFloor.
     */
    public static int floorTextureIndex;
    public static int floorOriginX;
    public static int floorOriginY;
    public static GameScreen2 game;
    /**
     * Sine and cosine of each column's ray from the last castRays, reused by the floor drawing
     * without new trig calls.
     */
    public static int[] raySines;
    public static int[] rayCosines;
    /**
     * Map size in units of 128 world units; resetGrids makes the wall grids four times larger, one
     * edge per 32-unit tile.
     */
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Bounds for ceilingMap and floorMap, both indexed [x][y] by world position >> 7; positions
     * outside draw texture 5.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int floorMapWidth;
    public static int floorMapHeight;
    public static byte[][] mainMap;
    public static byte[][] ceilingMap;
    public static byte[][] floorMap;
    /**
     * Wall tile edge in world units with its log2; castRay and drawSlot use the literals 5 and
     * 0x1f for the same size.
     */
    public static int tileSize = 32;
    public static int tileShift = 5;
    /**
     * Coefficients of A x + B y + C = 0 for the line through the two points of the last
     * isLineClear call.
     */
    public static int lineA;
    public static int lineB;
    public static int lineC;
    public static int paletteIndex = 0;
    /**
     * Colors indexed by shade block start plus texel; each block is colorTableNext long, so texel
     * values are colorTable indices.
     */
    public static int[] activePalette;
    /**
     * Bank 0 holds eight shade blocks, bank 1 the same blocks turned red, bank 2 one tinted block
     * built only for level 5, and bank 3 one grey block.
     */
    public static int[][] palettes;
    /**
     * Used colorTable entries and so the length of one palette block; entry 0 stays for
     * transparent texels.
     */
    public static int colorTableNext;
    public static int COLOR_TABLE_CAPACITY = 1500;
    /**
     * Brightness per shade level out of 255, each step about a tenth darker; buildPalettes reads
     * the first eight.
     */
    public static final int[] shadeTable = {255, 230, 207, 186, 168, 151, 136, 123, 111, 100, 90, 81, 73, 66, 59, 53,
            48, 43, 39, 35, 32, 28, 26, 23, 21, 19, 17, 15, 14, 12, 11, 10};
    public static int[] colorTable;
    /**
     * Distance from eye to screen in ray columns, so side * focalLength / depth is a column offset
     * from the centre.
     */
    public static int focalLength;
    public static int fovTangent;
    /**
     * When set, castRays copies the player's position and heading; otherwise it interpolates
     * toward targetX, targetY and targetAngle.
     */
    public static boolean followPlayer;
    /**
     * Camera heading in degrees; viewAngle << 3 is the fine unit that rayAngles and TrigTable use.
     */
    public static int viewAngle;
    public static int viewX;
    public static int viewY;
    /**
     * Destination and start of a camera move, which castRays blends between until moveEndTime.
     */
    public static int targetX;
    public static int targetY;
    public static int previousX;
    public static int previousY;
    /**
     * Game clock end times and lengths of the camera move and turn; turnAmount is the rotation
     * still to be unwound as turnEndTime nears.
     */
    public static long moveEndTime;
    public static int turnDuration;
    public static int moveDuration;
    public static long turnEndTime;
    public static int turnAmount;
    public static int targetAngle;
    /**
     * Depth scale: depth >> (depthShift - 5) is a length in world units, the value shading
     * compares with 100.
     */
    public static int depthShift;
    /**
     * Up to 20 reusable slots for each of up to 128 columns, filled by castRays and sorted in
     * place by renderColumns.
     */
    public static RenderSlot[][] columnSlots;
    /**
     * Slots in use per column: castRays stores the wall hits, projectSprites appends,
     * renderColumns trims to the hits up to the nearest solid one.
     */
    public static int[] primaryHitCounts;
    public static int hitCount;
    /**
     * Column being cast or drawn, read by the helpers in place of a parameter.
     */
    public static int currentColumn;
    public static RenderSlot[] currentColumnSlots;
    public static RenderSlot currentSlot;
    /**
     * Flags of the tile or sprite in hand; castRay ORs 0x20000 into it before storing a hit.
     */
    public int tileValue;
    public int gridMaxX;
    public int gridMaxY;
    /**
     * Direction of the current walk; it picks which one-sided wall bit blocks a hit.
     */
    public boolean increasingY;
    public int cellX;
    public int cellY;
    /**
     * World x where the ray crosses lineY, solved from the ray's line equation.
     */
    public int hitX;
    public int lineY;
    public int lineStep;
    public int cellStep;
    /**
     * Line coefficients of the ray inside castRay, built like lineA to lineC.
     */
    public int rayA;
    public int rayB;
    public int rayC;
    public static Graphics graphics;
    /**
     * Ray ends in the coordinates of the grid being walked; for vertGrid these are the turned
     * coordinates.
     */
    public int rayStartX;
    public int rayStartY;
    public int rayEndX;
    public int rayEndY;
    public int viewAngleFine;
    /**
     * Sine of the ray in the walked grid's frame; castRays stores the cosine here for vertGrid,
     * whose y axis is world x.
     */
    public int raySin;
    public int rayCos;
    /**
     * Grid castRay walks: one int of tile flags per 32-unit edge, activeGridWidth entries per
     * line.
     */
    public int[] activeGrid;
    /**
     * Five ints per decal row: texture index, left edge and width in the 64-wide wall texture
     * span, then top and height in segment height units. resetGrids fills rows 0 to 12.
     */
    public int[] decalTable;
    public static int[][] variantTable;
    public static int[][] decalPatterns;
    public static int[][] decalCodes;
    public static int[] variantIndex;
    public static int[] variantTicks;
    public static long[] frameTimes;
    public int activeGridWidth;
    public int activeGridHeight;
    /**
     * Camera position for this frame and the same point in vertGrid's turned frame.
     */
    public int originX;
    public int mirroredOriginX;
    public int originY;
    public int mirroredOriginY;
    /**
     * Point 32000 units along the current ray, the far end of the segment castRay walks.
     */
    public int rayFarX;
    public int rayFarY;
    /**
     * Set while the current column's floor is still to be drawn, so renderColumns draws it once,
     * behind the nearer slots.
     */
    public boolean floorPending;
    /**
     * Centre columns updatePicking searches in this order, starting just left of the middle and
     * moving outward.
     */
    public static int[] pickColumns;
    /**
     * Textures for the layers of the slot being drawn, index 0 for a sprite; a decal takes the
     * entry after the segment's layers.
     */
    public static Texture[] segmentTextures;
    public RenderSlot activeSlot;
    public static boolean overlayVisible;
    /**
     * Edges along lines of constant world y: horizontalGridRows lines of horizCols edges.
     */
    public static int[] horizGrid;
    /**
     * Edges along lines of constant world x, stored turned by 90 degrees so castRay walks it like
     * horizGrid: verticalGridRows lines of vertRows edges.
     */
    public static int[] vertGrid;
    public static int horizCols;
    public static int horizontalGridRows;
    public static int vertRows;
    public static int verticalGridRows;
    /**
     * Objects that castRays hands the camera position to after the sprites are projected.
     */
    public static SpinSprite[] layers;

    static {
        colorTable = new int[COLOR_TABLE_CAPACITY];
        // The timers and lengths start at 1, keeping the divisions in castRays away from zero
        // until a real move is stored.
        moveEndTime = 1L;
        turnDuration = 1;
        moveDuration = 1;
        depthShift = 10;
        primaryHitCounts = new int[rayCount];
        // Seven rows that each offer variants 3 and 2; resetGrids sets every variantIndex to 1, so
        // each row starts at variant 2.
        variantTable = new int[][]{{3, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 2}, {3, 2}};
        decalPatterns = new int[][]{{67108864, 67108864, 83886080, 83886080}, {100663296, 100663296, 0, 0},
                {117440512, 117440512, 0, 0}, {134217728, 134217728, 150994944, 150994944},
                {167772160, 167772160, 184549376, 184549376}, {201326592, 201326592, 0, 0},
                {83886080, 83886080, 67108864, 67108864}};
        decalCodes = new int[][]{{553648128, 553648128, 0, 0}, {570425344, 570425344, 0, 0},
                {587202560, 587202560, 0, 0}, {603979776, 603979776, 0, 0}, {620756992, 620756992, 0, 0},
                {637534208, 637534208, 0, 0}};
        segmentTextures = new Texture[7];
        overlayVisible = false;
    }

    public static void selectPalette(int bankIndex) {
        // Wraps the index onto the bank count, so with four banks 5 selects bank 1.
        paletteIndex = bankIndex % palettes.length;
        activePalette = palettes[paletteIndex];
        // Shaded palettes hold 8 blocks and the others hold one, so shadeLevelCount is 8 or 1 and
        // caps the shade level in the draw code.
        shadeLevelCount = activePalette.length / colorTableNext;
    }

    /**
     * Allocates fixed buffers for at most 128 rays of 20 slots each and takes the shared TrigTable
     * from GameScreen2.instance.
     */
    public RaycastRenderer() {
        tileValue = 0;
        player = new Unit(0, 0, 0, null, null);
        trig = GameScreen2.instance.trig;
        canvasPixels = new int[10752];
        columnSlots = new RenderSlot[128][20];
        for (int i = 0; i < 128; i++) {
            for (int j = 0; j < 20; j++) {
                columnSlots[i][j] = new RenderSlot();
            }
        }
        raySines = new int[128];
        rayCosines = new int[128];
        primaryHitCounts = new int[128];
    }

    public static boolean isLineClear(int fromX, int fromY, int toX, int toY, int collisionMask) {
        // The three values describe the line through both points; its y at a given x is -(A x + C)
        // / B.
        lineA = fromY - toY;
        lineB = toX - fromX;
        lineC = fromX * toY - toX * fromY;
        if (lineB != 0) {
            int startX;
            int stopX;
            if (fromX < toX) {
                startX = fromX;
                stopX = toX - tileSize;
            } else {
                startX = toX;
                stopX = fromX - tileSize;
            }
            int divisor = lineB * tileSize;
            // Samples one x per tile width from the smaller x, stopping a tile short of the larger
            // one; the row is the line's y there divided by tileSize.
            for (int x = startX; x < stopX; x += tileSize) {
                // For a line from (0,0) to (96,32), A is -32, B is 96 and C is 0; at x = 32 the
                // row is 1024 / 3072 = 0, so tile (1,0) is tested.
                int tileY = -(lineA * x + lineC) / divisor;
                if ((GameScreen2.getTile(x >> tileShift, tileY) & collisionMask) != 0) {
                    return false;
                }
            }
        }
        // Same test for the other axis, stepping y and solving for the tile column.
        if (lineA != 0) {
            int startY;
            int stopY;
            if (fromY < toY) {
                startY = fromY;
                stopY = toY - tileSize;
            } else {
                startY = toY;
                stopY = fromY - tileSize;
            }
            int divisor = lineA * tileSize;
            for (int y = startY; y < stopY; y += tileSize) {
                int tileX = -(lineB * y + lineC) / divisor;
                if ((GameScreen2.getTile(tileX, y >> tileShift) & collisionMask) != 0) {
                    return false;
                }
            }
        }
        // When both points coincide, A and B are 0, both loops are skipped and the line counts as
        // clear.
        return true;
    }

    /**
     * Leaves only the transparent entry 0 in colorTable; it belongs before colorIndex collects a
     * level's colors and before buildPalettes.
     */
    public static void resetColorTable() {
        colorTableNext = 0;
        colorTable[colorTableNext] = 0;
        colorTableNext++;
    }

    // Returns the palette index of a color, adding it when new; fully transparent colors map to 0.
    public static int colorIndex(int color) {
        if ((color & ~0xffffff) == 0) {
            return 0;
        }
        // Stored colors are forced opaque, so inputs differing only in a non-zero alpha share one
        // index.
        int opaque = color | 0xff000000;
        // Linear search from index 1; a new color is appended at colorTableNext and its index
        // returned.
        for (int i = 1; i < colorTableNext; i++) {
            if (colorTable[i] == opaque) {
                return i;
            }
        }
        colorTable[colorTableNext] = opaque;
        return colorTableNext++;
    }

    /**
     * Builds the banks from colorTable: shade blocks for every level but 0, a tinted block for
     * level 5 and a grey block for all levels; with shade blocks built, activePalette points at
     * bank 0.
     */
    public static void buildPalettes() {
        palettes = new int[4][];
        palettes[3] = new int[colorTableNext];
        if (LevelLoader.levelIndex != 0) {
            palettes[0] = activePalette = new int[8 * colorTableNext];
            palettes[1] = new int[8 * colorTableNext];
            if (LevelLoader.levelIndex == 5) {
                palettes[2] = new int[colorTableNext];
            }
        }
        if (LevelLoader.levelIndex != 0) {
            int offset = 0;
            int[] shaded = palettes[0];
            int[] shadedDisplay = palettes[1];
            // Block level starts at level * colorTableNext and scales each color to
            // shadeTable[level] / 255; index 0 of each block stays 0.
            for (int level = 0; level < 8; level++) {
                int shade = shadeTable[level];
                for (int i = 1; i < colorTableNext; i++) {
                    int color = colorTable[i];
                    // With shade 230, 0xff8040 becomes channels 230, 115 and 57, each channel
                    // times 230 / 255 in integer division.
                    int dimmed = 0xff000000 | ((color & 0xff0000) >> 16) * shade / 255 << 16 & 0xff0000
                            | ((color & 0xff00) >> 8) * shade / 255 << 8 & 0xff00 | (color & 0xff) * shade / 255 & 0xff;
                    shaded[offset + i] = dimmed;
                    shadedDisplay[offset + i] = transformColor(dimmed, 3);
                }
                offset += colorTableNext;
            }
        }
        int[] grey = palettes[3];
        for (int i = 1; i < colorTableNext; i++) {
            int color = colorTable[i];
            grey[i] = transformColor(color, 1);
        }
        if (LevelLoader.levelIndex == 5) {
            int[] tinted = palettes[2];
            for (int i = 1; i < colorTableNext; i++) {
                int color = colorTable[i];
                tinted[i] = transformColor(color, 7);
            }
        }
    }

    /**
     * Bank 2 when alternatePalette is set, otherwise the shaded bank 0.
     */
    public static void selectDefaultPalette() {
        if (alternatePalette) {
            selectPalette(2);
            return;
        }
        selectPalette(0);
    }

    /**
     * Maps a heading in degrees to a horizontal sky offset in pixels, moving against the angle and
     * wrapping at gfxWidth.
     */
    public static int scaleAngle(int angle) {
        // + 720 keeps the modulo positive for angles down to -720. For example, angle 90 with
        // width 128 and fov 72 gives 270 * 128 / 72 = 480 before wrapping to gfxWidth.
        return (-angle + 720) % 360 * GameScreen2.viewWidth / fieldOfView % GameScreen2.gfxWidth;
    }

    /**
     * Derives view size, position and ray counts from the chosen scale; initStrips and castRays
     * depend on the rayCount set here.
     */
    public static void computeLayout() {
        // Percentage picked by entry 4 of optionsRecord.
        int scale = GameScreen2.viewSizePercents[GameScreen2.optionsRecord[4]];
        GameScreen2.viewHeight = 84 * scale / 100;
        // At scale 90 width is 128 * 90 / 100 = 115, / 4 = 28, doubled to a half width of 56, so
        // viewWidth is 112 and viewX is 8; viewHeight is 75 and viewY is (82 - 73) >> 1 = 4.
        GameScreen2.halfViewWidth = 128 * scale / 100 / 4 << 1;
        GameScreen2.viewWidth = GameScreen2.halfViewWidth << 1;
        GameScreen2.viewX = 128 - GameScreen2.viewWidth >> 1;
        GameScreen2.viewY = 82 - (GameScreen2.viewHeight - 2) >> 1;
        doubleWidth = columnWidth > 1;
        rowStride = GameScreen2.viewWidth;
        // With viewWidth 112 and columnWidth 2 this gives 56 rays and a centre of 28.
        rayCount = GameScreen2.viewWidth / columnWidth;
        halfRayCount = rayCount >> 1;
        viewHeight = GameScreen2.viewHeight;
        HORIZON_Y = viewHeight >> 1;
        floorStartDefault = fieldOfView > 60 ? 6 : 12;
        pickColumns = new int[]{halfRayCount - 1, halfRayCount - 2, halfRayCount, halfRayCount - 3, halfRayCount + 1};
    }

    /**
     * Rebuilds the per-column angle tables and projection constants for the current rayCount and
     * fieldOfView; run it after computeLayout.
     */
    public final void initStrips() {
        // Old tables are dropped before collectGarbage so they are not held while the new ones are
        // allocated.
        rayAngles = null;
        fisheyeCorrection = null;
        GameScreen2.collectGarbage();
        rayAngles = new int[rayCount];
        fisheyeCorrection = new int[rayCount];
        // fieldOfView << 2 is half the field in the unit of eight per degree: 72 gives 288.
        fovTangent = TrigTable.tan(fieldOfView << 2);
        // With halfRayCount 32 and a fovTangent of 23808, focalLength is 1048576 / 23808 = 44
        // columns.
        focalLength = (halfRayCount << 15) / fovTangent;
        projScale = focalLength * columnWidth;
        projScaleFixed = projScale << 15;
        floorScale = 64 * projScale;
        // Each tangent is taken at a column centre, (i + 0.5) / halfRayCount of the half-field
        // tangent, so columns are evenly spaced on a flat screen rather than in angle; the lower
        // half gets the negated angles.
        for (int i = 0; i < halfRayCount; i++) {
            int tangent = (fovTangent * i + (fovTangent >> 1)) / halfRayCount;
            rayAngles[halfRayCount - 1 - i] = -(rayAngles[halfRayCount + i] = TrigTable.atan(tangent));
        }
        for (int i = 0; i < rayCount; i++) {
            fisheyeCorrection[i] = TrigTable.tableCos(rayAngles[i]);
        }
    }

    public static void setViewAngle(int angle) {
        viewAngle = angle;
        // Brings any heading into 0 to 359 and sets targetAngle to match, so castRays holds this
        // angle once no turn is running.
        while (viewAngle < 0) {
            viewAngle += 360;
        }
        while (viewAngle >= 360) {
            viewAngle -= 360;
        }
        targetAngle = viewAngle;
        GameScreen2.skyOffset = scaleAngle(viewAngle);
    }

    // Walks the ray across the grid lines of the active grid and records wall hits for the current column.
    private void castRay() {
        gridMaxX = activeGridWidth - 1;
        gridMaxY = activeGridHeight - 1;
        // >> 5 divides by the 32-unit tile size.
        cellX = rayStartX >> 5;
        cellY = rayStartY >> 5;
        rayA = rayStartY - rayEndY;
        rayB = rayEndX - rayStartX;
        rayC = rayStartX * rayEndY - rayEndX * rayStartY;
        // A ray parallel to the grid lines crosses none of them.
        if (rayA == 0) {
            return;
        }
        // Moving toward larger y, the first line crossed is the one above the start cell; moving
        // toward smaller y, it is the start cell's own line. Starts outside the grid clamp to its
        // first or last line.
        if (rayA < 0) {
            increasingY = true;
            cellY++;
            cellStep = 1;
            if (cellY < 0) {
                cellY = 0;
            }
        } else {
            increasingY = false;
            cellStep = -1;
            if (cellY > gridMaxY) {
                cellY = gridMaxY;
            }
        }
        lineStep = cellStep << 5;
        lineY = cellY << 5;
        while (cellY >= 0 && cellY <= gridMaxY) {
            // Solves the line equation for x at lineY; crossings outside the grid are skipped but
            // the walk goes on.
            hitX = -(rayB * lineY + rayC) / rayA;
            cellX = hitX >> 5;
            cell: {
                if (cellX >= 0 && cellX <= gridMaxX) {
                    tileValue = activeGrid[cellY * activeGridWidth + cellX];
                    if (tileValue != 0) {
                        boolean hidden = false;
                        // The side bit for this direction, 0x80000 when y grows and 0x100000 when
                        // it shrinks, makes the wall ignored, unless 0x40000000 keeps it as a
                        // hidden slot that only supplies a distance.
                        if ((tileValue & (increasingY ? 524288 : 1048576)) != 0) {
                            if ((tileValue & 0x40000000) == 0) {
                                break cell;
                            }
                            hidden = true;
                        }
                        int offsetY = lineY - rayStartY;
                        // Length along the ray is offsetY / sin; raySin carries 1 << 15, so the
                        // shift of 20 leaves the length times 32. depth > 0 drops a crossing at
                        // the start point.
                        int depth = (offsetY << 15 + depthShift - 5) / raySin;
                        if (depth > 0) {
                            currentSlot = currentColumnSlots[hitCount++];
                            currentSlot.hidden = hidden;
                            currentSlot.depth = depth;
                            // Marks hits seen from the side the 0x40000 bit does not pick, so
                            // drawSlot mirrors their texture column.
                            if (increasingY != ((tileValue & 0x40000) != 0)) {
                                tileValue |= 0x20000;
                            }
                            currentSlot.flags = tileValue;
                            currentSlot.textureX = hitX;
                            // A hit without 0x10000 ends the walk. With it, the ray continues and
                            // further hits stack in this column, to be depth-sorted in
                            // renderColumns.
                            if ((tileValue & 0x10000) == 0) {
                                return;
                            }
                        }
                    }
                }
            }
            cellY += cellStep;
            lineY += lineStep;
        }
    }

    /**
     * Stores the destination and ends both timers now, so the next castRays puts the camera at
     * targetX and targetY without interpolating.
     */
    public static void placeCamera(int x, int y, int angle) {
        targetX = x;
        targetY = y;
        viewAngle = angle;
        moveEndTime = turnEndTime = GameScreen2.gameTimeMillis;
    }

    /**
     * Sets the camera for this frame, casts every column against both grids, then adds the sprites
     * and updates the layers.
     */
    public final void castRays() {
        if (followPlayer) {
            viewX = player.posX;
            viewY = player.posY;
            viewAngle = player.heading;
        } else {
            int moveRemaining = (int) (moveEndTime - GameScreen2.gameTimeMillis);
            if (moveRemaining <= 0) {
                viewX = targetX;
                viewY = targetY;
            } else {
                // Moving from 0 to 64 over 200 ms with 50 ms left gives 64 - 64 * 50 / 200 = 48.
                viewX = targetX - (targetX - previousX) * moveRemaining / moveDuration;
                viewY = targetY - (targetY - previousY) * moveRemaining / moveDuration;
            }
            int turnRemaining = (int) (turnEndTime - GameScreen2.gameTimeMillis);
            if (turnRemaining <= 0) {
                viewAngle = targetAngle;
            } else {
                // The pending turn is subtracted in proportion to the time left, then the result
                // is wrapped back into range.
                viewAngle = targetAngle - turnAmount * turnRemaining / turnDuration;
                while (viewAngle > 360) {
                    viewAngle -= 360;
                }
                while (viewAngle < 0) {
                    viewAngle += 360;
                }
            }
            GameScreen2.skyOffset = scaleAngle(viewAngle);
        }
        viewAngleFine = viewAngle << 3;
        originX = viewX;
        originY = viewY;
        // The second grid is the map turned by 90 degrees, so its walls are found with the same walk.
        int mirrorExtent = vertRows << 5;
        // A world point (x, y) becomes (mirrorExtent - y, x); with vertRows 8, mirrorExtent is 256
        // and (40, 10) becomes (246, 40).
        mirroredOriginX = mirrorExtent - originY;
        mirroredOriginY = originX;
        currentColumn = 0;
        while (currentColumn < rayCount) {
            currentColumnSlots = columnSlots[currentColumn];
            // Each column starts empty; both walks add to the same list.
            hitCount = 0;
            int angle = viewAngleFine + rayAngles[currentColumn];
            raySines[currentColumn] = raySin = TrigTable.tableSin(angle);
            rayCosines[currentColumn] = rayCos = TrigTable.tableSin(angle + TrigTable.QUART);
            // The cosine and sine carry 1 << 15, so >> 15 gives world units for a point 32000
            // units out.
            rayFarY = (32000 * raySin >> 15) + originY;
            rayFarX = (32000 * rayCos >> 15) + originX;
            rayStartX = originX;
            rayStartY = originY;
            rayEndX = rayFarX;
            rayEndY = rayFarY;
            activeGrid = horizGrid;
            activeGridWidth = horizCols;
            activeGridHeight = horizontalGridRows;
            castRay();
            // In the turned frame y is world x, so the cosine takes the sine's place in castRay's
            // depth formula and both walks store comparable depths.
            raySin = rayCos;
            rayStartX = mirroredOriginX;
            rayStartY = mirroredOriginY;
            rayEndX = mirrorExtent - rayFarY;
            rayEndY = rayFarX;
            activeGrid = vertGrid;
            activeGridWidth = vertRows;
            activeGridHeight = verticalGridRows;
            castRay();
            // Wall hits only; projectSprites appends sprite slots after these.
            primaryHitCounts[currentColumn] = hitCount;
            currentColumn++;
        }
        projectSprites();
        updateLayers();
    }

    /**
     * Projects each visible unit into camera space and, when it lies ahead and in range, writes
     * one sprite slot into every column it covers.
     */
    private void projectSprites() {
        // Rotating by minus the heading turns a world offset into depth along the view and side
        // across it.
        int angle = -(viewAngle << 3);
        int sin = TrigTable.tableSin(angle);
        int cos = TrigTable.tableSin(angle + TrigTable.QUART);
        int direction = 0;
        for (int i = 0; i < spriteEntities.size(); i++) {
            Unit entity = (Unit) spriteEntities.elementAt(i);
            if (!entity.invisible) {
                int directions = entity.directionCount;
                if (directions > 0) {
                    int relative = TrigTable.atan2(entity.posX - viewX, entity.posY - viewY) - entity.heading >> 3;
                    int sector = 360 / directions;
                    // The relative angle is rounded to the nearest of the sectors: with 8
                    // directions a sector is 45, and 100 gives (100 + 22) mod 360 / 45 = 2.
                    direction = TrigTable.positiveMod(relative + (sector >> 1), 360) / sector;
                }
                int textureIndex = entity.getFrameIndex(direction);
                Texture texture = GameScreen2.tileObjects[textureIndex - 1];
                int frameWidth = texture.frameWidth;
                // Frames sit side by side in the texture, frameWidth apart; phase picks one.
                int frameOffset = entity.phase % texture.frameCount * frameWidth;
                int dx = entity.posX - viewX;
                int dy = entity.posY - viewY;
                int depth = cos * dx - sin * dy >> 15;
                if (depth > 0) {
                    int side = sin * dx + cos * dy >> 15;
                    int distanceSq = depth * depth + side * side;
                    // Keeps distances between 20 and 1792 units: 400 is 20 squared and 3211264 is
                    // 1792 squared.
                    if (distanceSq <= 3211264 && distanceSq >= 400) {
                        int distance = TrigTable.isqrt(distanceSq);
                        int centerColumn = halfRayCount + side * focalLength / depth;
                        // spriteScale is out of 1024, so 1024 keeps baseHeight.
                        int spriteHeight = texture.baseHeight * entity.spriteScale >> 10;
                        // Width in columns keeps the frame's aspect ratio at the projected height.
                        int spriteWidth = spriteHeight * focalLength * frameWidth / depth / texture.height;
                        if (spriteWidth > 0) {
                            int baseline;
                            // Placement 16 hangs the sprite from height -64, the ceiling level;
                            // otherwise its bottom rests on the floor level 64.
                            if (entity.placement == 16) {
                                baseline = -64;
                            } else {
                                baseline = 64 - spriteHeight;
                            }
                            int top = baseline - entity.zOffset;
                            if (entity.bobbing) {
                                top -= GameScreen2.pulseValue;
                            }
                            // Same projection as walls: height offset times projScale over depth,
                            // plus the horizon.
                            int screenTop = top * projScale / depth + HORIZON_Y;
                            int screenBottom = screenTop + (spriteHeight - 1) * projScale / depth;
                            entity.screenTop = screenTop;
                            entity.screenBottom = screenBottom;
                            entity.texture = texture;
                            int left = centerColumn - (spriteWidth >> 1);
                            int right = left + (spriteWidth - 1);
                            int firstColumn = left;
                            int lastColumn = right;
                            if (firstColumn < 0) {
                                firstColumn = 0;
                            }
                            if (lastColumn >= rayCount) {
                                lastColumn = rayCount - 1;
                            }
                            // 0x200000 marks a sprite for drawSlot and updatePicking; 0x10000
                            // makes it see-through for the column sort.
                            tileValue = textureIndex | 0x200000 | 0x10000;
                            // distance << 5 puts sprites on the wall depth scale, so the sort
                            // mixes both correctly.
                            int slotDepth = distance << depthShift - 5;
                            int span = right - left + 1;
                            // Samples each column at its centre: with frameWidth 16 and span 8,
                            // the fourth column reads (48 + 8) / 8 = 7. Mirrored, the span is -8
                            // and the start moves to 15, giving 15 - 7 = 8.
                            int texAccumulator = frameWidth * (firstColumn - left) + (frameWidth >> 1);
                            if (entity.mirrored) {
                                frameOffset += frameWidth - 1;
                                span = -span;
                            }
                            int column = firstColumn;
                            while (column <= lastColumn) {
                                currentColumnSlots = columnSlots[column];
                                // Appends after the column's hits, so several sprites can stack in
                                // one column.
                                currentSlot = currentColumnSlots[primaryHitCounts[column]++];
                                currentSlot.hidden = false;
                                currentSlot.depth = slotDepth;
                                currentSlot.flags = tileValue;
                                currentSlot.textureX = texAccumulator / span + frameOffset;
                                currentSlot.entity = entity;
                                column++;
                                texAccumulator += frameWidth;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateLayers() {
        int length = layers.length;
        for (int i = 0; i < length; i++) {
            SpinSprite layer = layers[i];
            layer.renderColumns(viewX, viewY, viewAngle);
            layer.update();
        }
    }

    /**
     * For each column, sorts the hits up to the nearest solid one, trims the count to them and
     * paints from the farthest to the nearest, drawing the floor once behind them.
     */
    public final void renderColumns() {
        currentColumn = 0;
        while (currentColumn < rayCount) {
            hitCount = primaryHitCounts[currentColumn];
            // floorStartDefault counts rows below the horizon; floorStart is a screen row.
            floorStart = HORIZON_Y + floorStartDefault;
            if (hitCount > 0) {
                currentColumnSlots = columnSlots[currentColumn];
                int last = hitCount - 1;
                int nearest;
                // Sort hits by depth until the first solid one is in place.
                for (nearest = 0; nearest < last; nearest++) {
                    for (int j = last; j > nearest; j--) {
                        activeSlot = currentColumnSlots[j];
                        // Each pass bubbles the nearest remaining slot down to index nearest.
                        if (currentColumnSlots[j - 1].depth > activeSlot.depth) {
                            currentColumnSlots[j] = currentColumnSlots[j - 1];
                            currentColumnSlots[j - 1] = activeSlot;
                        }
                    }
                    tileValue = currentColumnSlots[nearest].flags;
                    if ((tileValue & 0x10000) == 0) {
                        break;
                    }
                }
                // If even the nearest slot is see-through there is no solid wall, so the floor
                // goes in first and all slots cover it; otherwise it follows the first non-hidden
                // slot painted, whose bottom sets floorStart.
                floorPending = FLOOR_ACTIVE;
                if (floorPending && (currentColumnSlots[nearest].flags & 0x10000) != 0) {
                    floorPending = false;
                    drawFloorColumn();
                }
                // Slots behind the first solid hit are dropped here, so updatePicking sees only
                // sorted, reachable slots.
                primaryHitCounts[currentColumn] = nearest + 1;
                for (int j = nearest; j >= 0; j--) {
                    activeSlot = currentColumnSlots[j];
                    int flags = activeSlot.flags;
                    // A hidden slot draws nothing; its distance becomes the far edge of the next
                    // segment's top surface.
                    if (activeSlot.hidden) {
                        wallDistance = activeSlot.depth * fisheyeCorrection[currentColumn] >> depthShift - 5;
                    } else {
                        segmentEdge = wallDistance;
                        drawSlot();
                        if ((flags & 0x40000000) != 0) {
                            // With HORIZON_Y 42, segmentHeight 32, projScale 88 and a previous
                            // wallDistance of 256 << 15, the row is 42 + 32 * 88 / 256 = 53.
                            segmentEdge = HORIZON_Y + segmentHeight * projScaleFixed / segmentEdge;
                            drawSegmentFloor(currentColumn, wallTop, segmentEdge, segmentHeight);
                        }
                        if (floorPending) {
                            floorPending = false;
                            drawFloorColumn();
                        }
                    }
                }
            } else if (FLOOR_ACTIVE) {
                drawFloorColumn();
            }
            currentColumn++;
        }
    }

    /**
     * Finds the target and the focused unit in the centre columns of the last rendered frame and
     * updates the lock state in GameScreen2.
     */
    public static void updatePicking() {
        // A highlight left from the previous focus is cleared before searching again.
        if (GameScreen2.nTarget == focusedEntity) {
            GameScreen2.nTarget = null;
        }
        targetSprite = null;
        focusedEntity = null;
        boolean firstColumn = true;
        // Each column is read nearest first; the first attackable sprite ends the whole search.
        search: for (int i = 0; i < pickColumns.length; i++) {
            int column = pickColumns[i];
            int count = primaryHitCounts[column];
            if (count > 0) {
                RenderSlot[] slots = columnSlots[column];
                for (int j = 0; j < count; j++) {
                    RenderSlot slot = slots[j];
                    int flags = slot.flags;
                    if ((flags & 0x200000) != 0) {
                        Unit entity = slot.entity;
                        if (focusedEntity == null && entity.selectable) {
                            focusedEntity = entity;
                        }
                        if (entity.attackable) {
                            targetSprite = entity;
                            break search;
                        }
                    } else if ((flags & 0x10000) == 0) {
                        break;
                    }
                }
            }
            // Stays true only if the search ended in the first column, the one just left of
            // centre; only that case can lock the target.
            firstColumn = false;
        }
        if (GameScreen2.nTarget == null && focusedEntity != null && focusedEntity.highlightable) {
            int dx = player.posX - focusedEntity.posX;
            int dy = player.posY - focusedEntity.posY;
            // 9216 is 96 squared, so the focus is highlighted within 96 units of the player.
            if (dx * dx + dy * dy <= 9216) {
                GameScreen2.nTarget = focusedEntity;
            }
        }
        if (firstColumn && targetSprite != null) {
            int dx = targetSprite.posX - player.posX;
            int dy = targetSprite.posY - player.posY;
            int distanceSq = dx * dx + dy * dy;
            int range = GameScreen2.hitRanges[GameScreen2.currentWeapon];
            // hitRanges holds squared distances; 0 means no limit.
            boolean outOfRange = range > 0 && distanceSq > range;
            GameScreen2.targetLocked = !outOfRange;
            // Up to twice the range (range << 2 squared), weapons other than 1 fall back to
            // timerDisabled. For example, range 9216 (96 units) extends to 192 units.
            if (outOfRange && GameScreen2.currentWeapon != 1 && distanceSq < range << 2) {
                GameScreen2.targetLocked = GameScreen2.timerDisabled;
            }
            return;
        }
        GameScreen2.targetLocked = false;
    }

    /**
     * Paints one slot into the current column: a sprite from its projected rows, or a wall segment
     * layer by layer, each shaded by distance.
     */
    private void drawSlot() {
        int texColumn = 0;
        int decalBase = 0;
        int depth = activeSlot.depth;
        tileValue = activeSlot.flags;
        int textureX = activeSlot.textureX;
        boolean sprite = (tileValue & 0x200000) != 0;
        int top = 0;
        int bottom = 0;
        int clippedTop = 0;
        int clippedBottom = 0;
        int segmentTop = 0;
        int segmentBottom = 0;
        int distance = 0;
        int decalLayer = -1;
        int layerCount;
        if (sprite) {
            Unit entity = activeSlot.entity;
            Texture texture = entity.texture;
            clippedTop = top = entity.screenTop;
            clippedBottom = bottom = entity.screenBottom;
            texColumn = textureX;
            layerCount = 1;
            segmentTextures[0] = texture;
        } else {
            // Low byte of the flags is the segment number plus one.
            int segment = (tileValue & 0xff) - 1;
            int[] layers = GameScreen2.segmentLayers[segment];
            int length = layers.length;
            // Layers stack textures up the wall; negative entries leave a gap.
            int base = segment * 5;
            // segmentParams holds five values per segment: top, bottom, floor texture, floor origin
            // x and floor origin y.
            segmentHeight = segmentTop = GameScreen2.segmentParams[base];
            segmentBottom = GameScreen2.segmentParams[base + 1];
            floorTextureIndex = GameScreen2.segmentParams[base + 2];
            floorOriginX = GameScreen2.segmentParams[base + 3];
            floorOriginY = GameScreen2.segmentParams[base + 4];
            layerCount = length;
            for (int i = 0; i < length; i++) {
                int textureIndex = layers[i];
                if (textureIndex >= 0) {
                    segmentTextures[i] = GameScreen2.tileObjects[textureIndex];
                } else {
                    segmentTextures[i] = null;
                }
            }
            if ((tileValue & 0x800000) == 0) {
                if ((tileValue & 0x20000) != 0) {
                    // With 0x100 set the cell offset is 32: a hit 5 units into the tile gives 37,
                    // or 64 - 32 - 1 - 5 = 26 when mirrored.
                    textureX = 64 - ((tileValue & 0xff00) >> 3) - 1 - (textureX & 0x1f);
                } else {
                    textureX = ((tileValue & 0xff00) >> 3) + (textureX & 0x1f);
                }
            } else {
                // With 0x800000 set, the raw hit position is kept without the cell offset, wrapped
                // to 0..63.
                textureX &= 0x3f;
            }
            // A wall at zero or negative distance is not drawn, which also keeps the divisions
            // below away from zero.
            wallDistance = distance = depth * fisheyeCorrection[currentColumn] >> depthShift - 5;
            if (distance <= 0) {
                return;
            }
            // Bits 24 to 27 name a decal row, 0 meaning none; a decal adds one layer after the
            // segment's own.
            int variant = tileValue >> 24 & 0xf;
            if (variant > 0) {
                decalLayer = layerCount;
                layerCount++;
                if ((tileValue & 0x20000000) != 0) {
                    int slot = variant - 1;
                    // Tiles with 0x20000000 take the row from variantTable at the current
                    // variantIndex.
                    variant = variantTable[slot][variantIndex[slot]];
                }
                decalBase = variant * 5;
                segmentTextures[length] = GameScreen2.tileObjects[decalTable[decalBase]];
            }
        }
        int shadeBase = 0;
        if (DISTANCE_SHADING) {
            // With depthShift 10, a depth worth 260 units and shadeOffset 0 give (160 >> 5) - 4 =
            // 1, the second block; walls nearer than 228 units use block 0.
            int level = ((depth >> depthShift - 5) - 100 >> 5) + shadeOffset - 4;
            if (level < 0) {
                level = 0;
            }
            if (level >= shadeLevelCount) {
                level = shadeLevelCount - 1;
            }
            shadeBase = level * colorTableNext;
        }
        int stride = rowStride;
        for (int layer = 0; layer < layerCount; layer++) {
            Texture texture = segmentTextures[layer];
            if (texture != null) {
                int horizon = HORIZON_Y;
                short[] pixels = texture.pixels;
                int width = texture.width;
                int height = texture.height;
                if (!sprite) {
                    int from;
                    int to;
                    if (layer == decalLayer) {
                        // With row 1 (left 4, width 32, top 10, height 32), textureX 20 gives
                        // column 16 of 32, scaled to the decal's width, over heights 10 to 42.
                        texColumn = textureX - decalTable[decalBase + 1];
                        int decalWidth = decalTable[decalBase + 3];
                        if (texColumn < 0 || texColumn >= decalWidth) {
                            continue;
                        }
                        texColumn = texColumn * width / decalWidth;
                        from = decalTable[decalBase + 2];
                        to = from + decalTable[decalBase + 4];
                    } else {
                        // Wall textures span 64 units of textureX, so a 32-wide texture at
                        // textureX 37 reads column 18.
                        texColumn = textureX * width >> 6;
                        from = segmentTop;
                        to = segmentBottom;
                        // Layers 1 to 3 sit 64, 128 and 192 units above layer 0.
                        switch (layer) {
                            case 1:
                                from -= 64;
                                to -= 64;
                                break;
                            case 2:
                                from -= 128;
                                to -= 128;
                                break;
                            case 3:
                                from -= 192;
                                to -= 192;
                                break;
                            default:
                                break;
                        }
                    }
                    // Height offsets times projScaleFixed over the corrected distance give rows
                    // from the horizon.
                    clippedTop = top = from * projScaleFixed / distance + horizon;
                    clippedBottom = bottom = to * projScaleFixed / distance + horizon;
                    // The first layer's bottom is where the floor below this wall starts.
                    if (layer == 0) {
                        floorStart = bottom;
                    }
                }
                if (clippedTop < 0) {
                    clippedTop = 0;
                }
                if (clippedBottom >= viewHeight) {
                    clippedBottom = viewHeight - 1;
                }
                wallTop = clippedTop;
                int pixel = currentColumn * columnWidth + clippedTop * rowStride;
                // Texture rows per screen row carrying 1 << 14: a 64-row texture from row -10 to
                // 53 gets one texel per row, and clipping at row 0 starts 10 rows in.
                int step = (height << 14) / (bottom - top + 1);
                int texRow = step * (clippedTop - top);
                boolean showsSky = texture.showsSky;
                int skyPixel = 0;
                int skyLength = 0;
                int skyLast = 0;
                if (showsSky) {
                    // The sky column runs against skyOffset and wraps once at gfxWidth; each
                    // screen row moves one sky row, gfxWidth pixels on.
                    int skyColumn = GameScreen2.gfxWidth - GameScreen2.skyOffset - 1 + currentColumn * columnWidth;
                    if (skyColumn >= GameScreen2.gfxWidth) {
                        skyColumn -= GameScreen2.gfxWidth;
                    }
                    skyPixel = skyColumn + clippedTop * GameScreen2.gfxWidth;
                    skyLength = GameScreen2.skyPixels.length;
                    skyLast = GameScreen2.skyPixels[GameScreen2.skyPixels.length - 1];
                }
                int row = clippedTop;
                while (row <= clippedBottom) {
                    // Each texel is a palette index; 0 is transparent.
                    short texel = pixels[texColumn + (texRow >> 14) * width];
                    draw: {
                        int color;
                        if (showsSky) {
                            // Transparent texels let the sky show through.
                            if (texel == 0) {
                                if (skyPixel < skyLength) {
                                    color = GameScreen2.skyPixels[skyPixel];
                                    skyPixel += GameScreen2.gfxWidth;
                                } else {
                                    color = skyLast;
                                }
                            } else {
                                // Opaque texels still move down the sky so later transparent ones
                                // stay aligned.
                                skyPixel += GameScreen2.gfxWidth;
                                color = activePalette[shadeBase + texel];
                            }
                        } else {
                            // Transparent texels leave what farther slots already painted.
                            if (texel == 0) {
                                break draw;
                            }
                            color = activePalette[shadeBase + texel];
                        }
                        canvasPixels[pixel] = color;
                        if (doubleWidth) {
                            canvasPixels[pixel + 1] = color;
                        }
                    }
                    row++;
                    pixel += stride;
                    texRow += step;
                }
            }
        }
    }

    // Draws floor below and ceiling above the horizon for the current column.
    private static void drawFloorColumn() {
        // Starts one row below floorStart, measured from the horizon; each floor row has a mirror
        // ceiling row above the horizon.
        int startOffset = floorStart + 1 - HORIZON_Y;
        int sin = raySines[currentColumn];
        int cos = rayCosines[currentColumn];
        int floorPixel = currentColumn * columnWidth + (startOffset + HORIZON_Y) * rowStride;
        int ceilingPixel = currentColumn * columnWidth + (HORIZON_Y - startOffset) * rowStride;
        int stride = rowStride;
        int correction = fisheyeCorrection[currentColumn];
        int row = startOffset;
        while (row < HORIZON_Y) {
            // Inverts the floor projection: row r sees the floor at floorScale / r along the view
            // axis, and dividing by the column's cosine gives the length along the ray, times 32.
            int distance = ((floorScale << 5) / row << 15) / correction;
            // >> 20 removes that 32 and the 1 << 15 of the sine and cosine, giving world offsets.
            int worldX = viewX + (distance * cos >> 20);
            int worldY = viewY + (distance * sin >> 20);
            int depth = distance >> 5;
            // World position >> 7 picks the map cell, so each floorMap and ceilingMap cell covers
            // 128 units and its texture repeats once per cell.
            int texX = worldX >> 1;
            int texY = worldY >> 1;
            int mapX = texX >> 6;
            int mapY = texY >> 6;
            byte floorTexture;
            byte ceilingTexture;
            if (mapX >= 0 && mapY >= 0 && mapX < mapWidth && mapY < mapHeight) {
                ceilingTexture = ceilingMap[mapX][mapY];
                floorTexture = floorMap[mapX][mapY];
            } else {
                floorTexture = 5;
                ceilingTexture = 5;
            }
            // Same shading formula as drawSlot, applied to the ray length.
            int level = (depth - 100 >> 5) + shadeOffset - 4;
            if (level < 0) {
                level = 0;
            }
            if (level >= shadeLevelCount) {
                level = shadeLevelCount - 1;
            }
            int shadeBase = level * colorTableNext;
            if (floorTexture >= 0) {
                Texture texture = GameScreen2.tileObjects[floorTexture];
                int shift = texture.widthShift;
                // A 32-wide texture (shift 5) at texX 100 gives 100 << 5 >> 6 = 50, masked to 18.
                int u = texX << shift >> 6 & texture.widthMask;
                int v = texY << texture.heightShift >> 6 & texture.heightMask;
                int color = activePalette[shadeBase + texture.pixels[(v << shift) + u]];
                canvasPixels[floorPixel] = color;
                if (doubleWidth) {
                    canvasPixels[floorPixel + 1] = color;
                }
            }
            if (ceilingTexture >= 0) {
                Texture texture = GameScreen2.tileObjects[ceilingTexture];
                int shift = texture.widthShift;
                int u = texX << shift >> 6 & texture.widthMask;
                int v = texY << texture.heightShift >> 6 & texture.heightMask;
                short texel = texture.pixels[(v << shift) + u];
                // Ceiling texels of 0 are left unpainted; floor texels are written whatever their
                // value.
                if (texel != 0) {
                    int color = activePalette[shadeBase + texel];
                    canvasPixels[ceilingPixel] = color;
                    if (doubleWidth) {
                        canvasPixels[ceilingPixel + 1] = color;
                    }
                }
            }
            row++;
            floorPixel += stride;
            ceilingPixel -= stride;
        }
    }

    // Draws the floor on top of a raised wall segment.
    private static void drawSegmentFloor(int column, int endRow, int startRow, int height) {
        int sin = raySines[column];
        int cos = rayCosines[column];
        // startRow is inclusive and endRow exclusive; both are clipped to the view.
        if (endRow > viewHeight) {
            endRow = viewHeight;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        int pixel = column * columnWidth + startRow * rowStride;
        int firstRow = startRow;
        int lastRow = endRow;
        int stride = rowStride;
        int correction = fisheyeCorrection[column];
        // Rows at or above the horizon cannot show a surface below eye level, and row - HORIZON_Y
        // must stay positive for the division.
        if (firstRow <= HORIZON_Y) {
            firstRow = HORIZON_Y + 1;
            pixel = column * columnWidth + firstRow * rowStride;
        }
        Texture texture = GameScreen2.tileObjects[floorTextureIndex];
        int shift = texture.widthShift;
        int mask = texture.widthMask;
        int wrapOffset = 200 << shift;
        int row = firstRow;
        while (row < lastRow) {
            // Same inversion as drawFloorColumn, with the segment height in place of the floor
            // level 64.
            int distance = (height * projScaleFixed / (row - HORIZON_Y) << 5) / correction;
            int worldX = viewX + (distance * cos >> 20);
            int worldY = viewY + (distance * sin >> 20);
            int level = ((distance >> 5) - 100 >> 5) + shadeOffset - 4;
            if (level < 0) {
                level = 0;
            }
            if (level >= shadeLevelCount) {
                level = shadeLevelCount - 1;
            }
            int shadeBase = level * colorTableNext;
            // The surface texture repeats every 64 units from floorOriginX and floorOriginY: 80
            // units past the origin with shift 5 gives 40, masked to 8 with a mask of 31.
            int u = (worldX - floorOriginX << shift >> 6) + wrapOffset & mask;
            int v = (worldY - floorOriginY << shift >> 6) + wrapOffset & mask;
            int color = activePalette[shadeBase + texture.pixels[(v << shift) + u]];
            canvasPixels[pixel] = color;
            if (doubleWidth) {
                canvasPixels[pixel + 1] = color;
            }
            row++;
            pixel += stride;
        }
    }

    /**
     * Resets decal variants and rows, then allocates empty wall grids sized from gridWidth and
     * gridHeight with closed borders.
     */
    public final void resetGrids() {
        int columns = gridWidth * 4;
        int rows = gridHeight * 4;
        for (int i = variantTable.length - 1; i >= 0; i--) {
            variantIndex[i] = 1;
            variantTicks[i] = 0;
        }
        // Row 0 stays empty, so tiles with no decal bits have nothing to point at.
        for (int i = 0; i < 5; i++) {
            decalTable[i] = 0;
        }
        // The three branches differ only in rows 4 and 5, indices 20 to 29; every other row is the
        // same in each.
        if (LevelLoader.levelIndex == 7) {
            decalTable[5] = 17;
            decalTable[6] = 4;
            decalTable[7] = 10;
            decalTable[8] = 32;
            decalTable[9] = 32;
            decalTable[10] = 17;
            decalTable[11] = 0;
            decalTable[12] = 0;
            decalTable[13] = 48;
            decalTable[14] = 48;
            decalTable[15] = 18;
            decalTable[16] = 0;
            decalTable[17] = 0;
            decalTable[18] = 48;
            decalTable[19] = 48;
            // Rows 4 and 5 share a texture 100 wide: row 4 starts 14 into the wall span and row 5
            // starts 50 before it, so one shows decal columns 0 to 49 and the other 50 to 99.
            decalTable[20] = 46;
            decalTable[21] = 14;
            decalTable[22] = -50;
            decalTable[23] = 100;
            decalTable[24] = 100;
            decalTable[25] = 46;
            decalTable[26] = -50;
            decalTable[27] = -50;
            decalTable[28] = 100;
            decalTable[29] = 100;
            decalTable[30] = 42;
            decalTable[31] = 8;
            decalTable[32] = -50;
            decalTable[33] = 48;
            decalTable[34] = 72;
            decalTable[35] = 43;
            decalTable[36] = 0;
            decalTable[37] = -50;
            decalTable[38] = 64;
            decalTable[39] = 50;
            decalTable[40] = 45;
            decalTable[41] = 14;
            decalTable[42] = -30;
            decalTable[43] = 100;
            decalTable[44] = 100;
            decalTable[45] = 45;
            decalTable[46] = -50;
            decalTable[47] = -30;
            decalTable[48] = 100;
            decalTable[49] = 100;
            decalTable[50] = 46;
            decalTable[51] = 14;
            decalTable[52] = -50;
            decalTable[53] = 100;
            decalTable[54] = 100;
            decalTable[55] = 46;
            decalTable[56] = -50;
            decalTable[57] = -50;
            decalTable[58] = 100;
            decalTable[59] = 100;
            decalTable[60] = 58;
            decalTable[61] = 16;
            decalTable[62] = -50;
            decalTable[63] = 48;
            decalTable[64] = 72;
        } else if (LevelLoader.levelIndex != 6 && LevelLoader.levelIndex != 3) {
            decalTable[5] = 17;
            decalTable[6] = 4;
            decalTable[7] = 10;
            decalTable[8] = 32;
            decalTable[9] = 32;
            decalTable[10] = 17;
            decalTable[11] = 0;
            decalTable[12] = 0;
            decalTable[13] = 48;
            decalTable[14] = 48;
            decalTable[15] = 18;
            decalTable[16] = 0;
            decalTable[17] = 0;
            decalTable[18] = 48;
            decalTable[19] = 48;
            decalTable[20] = 41;
            decalTable[21] = 14;
            decalTable[22] = -60;
            decalTable[23] = 100;
            decalTable[24] = 100;
            decalTable[25] = 41;
            decalTable[26] = -50;
            decalTable[27] = -60;
            decalTable[28] = 100;
            decalTable[29] = 100;
            decalTable[30] = 42;
            decalTable[31] = 8;
            decalTable[32] = -50;
            decalTable[33] = 48;
            decalTable[34] = 72;
            decalTable[35] = 43;
            decalTable[36] = 0;
            decalTable[37] = -50;
            decalTable[38] = 64;
            decalTable[39] = 50;
            decalTable[40] = 45;
            decalTable[41] = 14;
            decalTable[42] = -30;
            decalTable[43] = 100;
            decalTable[44] = 100;
            decalTable[45] = 45;
            decalTable[46] = -50;
            decalTable[47] = -30;
            decalTable[48] = 100;
            decalTable[49] = 100;
            decalTable[50] = 46;
            decalTable[51] = 14;
            decalTable[52] = -50;
            decalTable[53] = 100;
            decalTable[54] = 100;
            decalTable[55] = 46;
            decalTable[56] = -50;
            decalTable[57] = -50;
            decalTable[58] = 100;
            decalTable[59] = 100;
            decalTable[60] = 58;
            decalTable[61] = 16;
            decalTable[62] = -50;
            decalTable[63] = 48;
            decalTable[64] = 72;
        } else {
            decalTable[5] = 17;
            decalTable[6] = 4;
            decalTable[7] = 10;
            decalTable[8] = 32;
            decalTable[9] = 32;
            decalTable[10] = 17;
            decalTable[11] = 0;
            decalTable[12] = 0;
            decalTable[13] = 48;
            decalTable[14] = 48;
            decalTable[15] = 18;
            decalTable[16] = 0;
            decalTable[17] = 0;
            decalTable[18] = 48;
            decalTable[19] = 48;
            decalTable[20] = 66;
            decalTable[21] = 22;
            decalTable[22] = -170;
            decalTable[23] = 80;
            decalTable[24] = 92;
            decalTable[25] = 66;
            decalTable[26] = -42;
            decalTable[27] = -170;
            decalTable[28] = 80;
            decalTable[29] = 92;
            decalTable[30] = 42;
            decalTable[31] = 8;
            decalTable[32] = -50;
            decalTable[33] = 48;
            decalTable[34] = 72;
            decalTable[35] = 43;
            decalTable[36] = 0;
            decalTable[37] = -50;
            decalTable[38] = 64;
            decalTable[39] = 50;
            decalTable[40] = 45;
            decalTable[41] = 14;
            decalTable[42] = -30;
            decalTable[43] = 100;
            decalTable[44] = 100;
            decalTable[45] = 45;
            decalTable[46] = -50;
            decalTable[47] = -30;
            decalTable[48] = 100;
            decalTable[49] = 100;
            decalTable[50] = 46;
            decalTable[51] = 14;
            decalTable[52] = -50;
            decalTable[53] = 100;
            decalTable[54] = 100;
            decalTable[55] = 46;
            decalTable[56] = -50;
            decalTable[57] = -50;
            decalTable[58] = 100;
            decalTable[59] = 100;
            decalTable[60] = 58;
            decalTable[61] = 16;
            decalTable[62] = -50;
            decalTable[63] = 48;
            decalTable[64] = 72;
        }
        // A tile grid of rows by columns has rows + 1 lines of constant y and columns + 1 lines of
        // constant x.
        horizCols = columns;
        horizontalGridRows = rows + 1;
        horizGrid = new int[horizontalGridRows * horizCols];
        vertRows = rows;
        verticalGridRows = columns + 1;
        vertGrid = new int[verticalGridRows * vertRows];
        // Close the outer border of both grids.
        int lastRow = (horizontalGridRows - 1) * horizCols;
        for (int i = 0; i < horizCols; i++) {
            // Border edges are tile 1; odd edges add 0x100, which drawSlot turns into a 32-unit
            // texture offset, so one 64-wide texture spans two edges.
            horizGrid[i] = 1 | (i & 1) << 8;
            horizGrid[lastRow + i] = 1 | (i & 1) << 8;
        }
        int lastVerticalRow = (verticalGridRows - 1) * vertRows;
        for (int i = 0; i < vertRows; i++) {
            vertGrid[i] = 1 | (i & 1) << 8;
            vertGrid[lastVerticalRow + i] = 1 | (i & 1) << 8;
        }
    }

    /**
     * Returns an opaque color from a channel mix chosen by mode; any other mode keeps the
     * channels, and every result is clamped to 0 to 255.
     */
    private static int transformColor(int color, int mode) {
        int r = (color & 0xff0000) >> 16;
        int g = (color & 0xff00) >> 8;
        int b = color & 0xff;
        switch (mode) {
            case 1:
                {
                    // Mode 1 sets each channel to the plain average.
                    int grey = (r + g + b) / 3;
                    b = grey;
                    g = grey;
                    r = grey;
                    break;
                }
            case 2:
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
                break;
            case 3:
                {
                    // Mode 3 keeps only red at twice the rounded average: (100, 50, 30) gives
                    // average 60 and red 120.
                    int grey = (r + g + b + 2) / 3;
                    r = grey << 1;
                    b = 0;
                    g = 0;
                    break;
                }
            case 4:
                {
                    int grey = (r + g + b) / 3;
                    // Mode 4 mirrors each channel around the average, reversing its saturation.
                    r = grey - (r - grey);
                    g = grey - (g - grey);
                    b = grey - (b - grey);
                    break;
                }
            case 5:
                {
                    int grey = (r + g + b) / 3;
                    r = grey + (r - grey) * 1 / 2;
                    g = grey + (g - grey) * 1 / 2;
                    b = grey + (b - grey) * 1 / 2;
                    break;
                }
            case 6:
                {
                    int grey = (r + g + b) / 3;
                    // Mode 6 stretches saturation by half again: (200, 100, 0) gives 250, 100 and
                    // -50, clamped to 0.
                    r = grey + (r - grey) * 3 / 2;
                    g = grey + (g - grey) * 3 / 2;
                    b = grey + (b - grey) * 3 / 2;
                    break;
                }
            case 7:
                {
                    int grey = (r + g + b + 2) / 3;
                    // Mode 7 raises green toward 255 from the brightest channel and halves the
                    // average into red and blue: (100, 50, 30) gives (30, 178, 30).
                    g = 255 - (255 - Math.max(Math.max(r, g), b)) / 2;
                    r = b = grey >> 1;
                    break;
                }
            default:
                break;
        }
        return 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /**
     * Limits a channel to 0 to 255; modes 4 and 6 can push values past either end.
     */
    private static int clamp(int value) {
        if (value > 255) {
            value = 255;
        } else if (value < 0) {
            value = 0;
        }
        return value;
    }
}
