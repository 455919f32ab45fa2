/*
 * Models a rectangle that slides along one axis between closed and open and draws itself into the
 * raycast renderer's per-column slots. The constructor sets the four corners and fills its grid
 * cells with tileValue; startTransition and update animate progress between 0 and 924,
 * updateVertices shifts the corners by that amount into transformed, and update rewrites the grid
 * cells when a move finishes. renderColumns projects the transformed corners to screen columns in
 * the shared static arrays, and drawEdge then casts one ray per column against each selected edge.
 */
package unnamed;

public final class SpinSprite
{
    public int[] vertices;
    public int[] transformed;
    /**
     * Scratch results of renderColumns for the four corners, read by drawEdge; being static, they
     * are overwritten by every instance on each call.
     */
    public static int[] cornerColumns = new int[4];
    public static boolean[] cornerInFront = new boolean[4];
    public int direction;
    public int state;
    public int progress;
    public int stepX;
    public int stepY;
    public int originX;
    public int originY;
    public int gridEndX;
    public int gridEndY;
    public int duration = 1;
    public long startTime;
    public boolean locked;
    public int shiftX;
    public int shiftY;
    public int[] textureIds;
    public int tileValue = 4;

    public SpinSprite(int x, int y, int shiftX, int shiftY, int direction, int gridX, int gridY, int gridW, int gridH, int[] textureIds)
    {
        this.direction = direction;
        this.textureIds = textureIds;
        this.originX = gridX;
        this.originY = gridY;
        this.gridEndX = originX + gridW;
        this.gridEndY = originY + gridH;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.stepX = 1 << this.shiftX;
        this.stepY = 1 << this.shiftY;
        vertices = new int[8];
        transformed = new int[8];
        // Corners run (x,y), (x+stepX,y), (x+stepX,y+stepY), (x,y+stepY), so the edge from an even
        // corner back to its predecessor is vertical and the edge from an odd corner is
        // horizontal.
        vertices[0] = x;
        vertices[1] = y;
        vertices[2] = x + stepX;
        vertices[3] = y;
        vertices[4] = x + stepX;
        vertices[5] = y + stepY;
        vertices[6] = x;
        vertices[7] = y + stepY;
        markTiles(true);
        updateVertices();
    }

    private void markTiles(boolean closed)
    {
        LevelLoader.fillTiles(originX, originY, gridEndX, gridEndY, closed ? tileValue : 0);
    }

    public final void renderColumns(int x, int y, int angle)
    {
        int numColumns = cornerColumns.length;
        // The angle is scaled by 8 and negated to index TrigTable; adding QUART turns the sine
        // lookup into a cosine.
        int angleIdx = -angle << 3;
        int sin = TrigTable.tableSin(angleIdx);
        int cos = TrigTable.tableSin(angleIdx + TrigTable.QUART);

        int dx0 = transformed[0] - x;
        int dy0 = transformed[1] - y;
        int distSq = dx0 * dx0 + dy0 * dy0;

        // skip sprites farther away than 1792 units
        if (distSq > 3211264)
        {
            return;
        }

        for (int col = 0; col < numColumns; col++)
        {
            int vIdx = col << 1;
            int dx = transformed[vIdx] - x;
            int dy = transformed[vIdx + 1] - y;

            // rotX is the distance along the view direction and rotY the sideways offset, both
            // back in world units after the >> 15 removes the table scale.
            int rotX = (cos * dx - sin * dy) >> 15;
            int rotY = (sin * dx + cos * dy) >> 15;

            // A corner at or behind the viewer is pinned just off the left (-1) or right
            // (rayCount) side, so an edge crossing the view plane still spans the screen.
            if (rotX <= 0)
            {
                if (rotY < 0)
                {
                    cornerColumns[col] = -1;
                }
                else
                {
                    cornerColumns[col] = RaycastRenderer.rayCount;
                }
                cornerInFront[col] = false;
            }
            else
            {
                // Perspective projection: a corner whose rotY is half its rotX lands focalLength/2
                // columns right of the centre column.
                cornerColumns[col] = RaycastRenderer.halfRayCount + rotY * RaycastRenderer.focalLength / rotX;
                cornerInFront[col] = true;
            }
        }

        // prev starts at the last corner, so the (prev, cur) pairs visited are (3,0), (0,1),
        // (1,2), (2,3), closing the rectangle.
        int prev = cornerColumns.length - 1;
        int baseAngle = -angleIdx;

        for (int cur = 0; cur < cornerColumns.length; prev = cur++)
        {
            if (cornerInFront[cur] || cornerInFront[prev])
            {
                // An edge is drawn only when its columns do not increase from prev to cur, so only
                // edges running one way across the screen are cast; drawEdge gets cur as start and
                // prev as end.
                if (cornerColumns[cur] <= cornerColumns[prev])
                {
                    drawEdge(cur, prev, x, y, baseAngle);
                }
            }
        }
    }

    // Casts one ray per screen strip against the edge between two corners and queues the hits.
    private void drawEdge(int startCol, int endCol, int x, int y, int baseAngle)
    {
        int textureId = textureIds[startCol];
        // Vertical edges are stepY long and horizontal ones stepX long, so the matching shift maps
        // the hit offset onto the 64 texture columns.
        int shift = (startCol & 1) == 0 ? shiftY : shiftX;
        int firstStrip = cornerColumns[startCol];
        int lastStrip = cornerColumns[endCol];
        // The column range is widened by two on each side and clamped to the screen so strips at
        // rounded ends are still tried; misses are rejected by the range tests below.
        firstStrip -= 2;
        lastStrip += 2;
        startCol <<= 1;
        endCol <<= 1;
        int x0 = transformed[startCol];
        int y0 = transformed[startCol + 1];
        int x1 = transformed[endCol];
        int y1 = transformed[endCol + 1];
        if (firstStrip < 0)
        {
            firstStrip = 0;
        }

        if (lastStrip >= RaycastRenderer.rayCount)
        {
            lastStrip = RaycastRenderer.rayCount - 1;
        }

        int edgeDx = x1 - x0;
        int vertical = edgeDx == 0 ? 1 : 0;

        for (int strip = firstStrip; strip <= lastStrip; ++strip)
        {
            int rayAngle = baseAngle + RaycastRenderer.rayAngles[strip];
            int sin = TrigTable.tableSin(rayAngle);
            int cos = TrigTable.tableSin(rayAngle + TrigTable.QUART);
            int rayX = x + (cos * 1000 >> 15);
            int rayY = y + (sin * 1000 >> 15);
            // ray as line: lineA * px + lineB * py + lineC = 0
            int lineA = y - rayY;
            int lineB = rayX - x;
            int lineC = x * rayY - rayX * y;
            int texOffset;
            int depth;
            if (vertical != 0)
            {
                // lineB is cos*1000>>15, so a non-zero lineB also guarantees cos is non-zero for
                // the depth division below.
                if (lineB == 0)
                {
                    continue;
                }

                int hit = -(lineA * x0 + lineC) / lineB;
                // The ray's x direction picks the lower endpoint: with lineB > 0 the hit must lie
                // in [y0, y1) and is measured from y0, otherwise in [y1, y0) from y1.
                if (lineB > 0)
                {
                    if (hit < y0 || hit >= y1)
                    {
                        continue;
                    }

                    texOffset = hit - y0;
                }
                else
                {
                    if (hit >= y0 || hit < y1)
                    {
                        continue;
                    }

                    texOffset = hit - y1;
                }

                depth = x0 - x;
                // The perpendicular distance divided by cos gives the distance along the ray. cos
                // carries 2^15, so depth ends up with depthShift-5 fraction bits.
                depth = (depth << (15 + RaycastRenderer.depthShift - 5)) / cos;
            }
            else
            {
                // As with lineB above, a non-zero lineA guarantees sin is non-zero for the
                // division below.
                if (lineA == 0)
                {
                    continue;
                }

                int hit = -(lineB * y0 + lineC) / lineA;
                if (lineA < 0)
                {
                    if (hit >= x0 || hit < x1)
                    {
                        continue;
                    }

                    texOffset = hit - x1;
                }
                else
                {
                    if (hit < x0 || hit >= x1)
                    {
                        continue;
                    }

                    texOffset = hit - x0;
                }

                depth = y0 - y;
                depth = (depth << (15 + RaycastRenderer.depthShift - 5)) / sin;
            }

            // Hits closer than depth 20 are dropped; others take the next free slot of the strip,
            // counted by primaryHitCounts.
            if (depth >= 20)
            {
                int slotIndex = RaycastRenderer.primaryHitCounts[strip]++;
                RenderSlot slot;
                (slot = RaycastRenderer.columnSlots[strip][slotIndex]).hidden = false;
                slot.depth = depth;
                slot.flags = textureId;
                // texOffset is scaled to 0..63: with shift 7 (a 128-unit edge), offset 64 gives
                // 64<<6>>7 = 32, the texture's middle column.
                slot.textureX = (texOffset << 6 >> shift) & 63;
            }
        }

    }

    public final void startTransition(int state)
    {
        startTime = GameScreen2.gameTimeMillis;
        // startTime is backdated so the animation resumes at the current progress: closing from
        // 462 gives startProgress 562, 500*462/924 = 250 ms counted as elapsed, and update then
        // computes 924 - 250*924/500 = 462; opening from 0 gives 1024, so nothing has elapsed.
        int startProgress = state == 1 ? 1024 - progress : progress + 100;
        duration = 500;
        startTime = GameScreen2.gameTimeMillis - (500 - 500 * (startProgress - 100) / 924);
        this.state = state;
    }

    public final void setLocked(boolean locked)
    {
        this.locked = locked;
        // tileValue is 5 when locked and 4 otherwise. Tiles are repainted now only when closed
        // and idle; otherwise the new mode shows when a close finishes.
        tileValue = this.locked ? 5 : 4;
        if (isIdle())
        {
            markTiles(true);
        }

    }

    public final void update()
    {
        switch (state)
        {
            case 0:
                return;
            case 1:
            case 2:
                // State 1 opens toward 924 and state 2 closes toward 0; on completion the grid
                // cells are set to 0 when open and to tileValue when closed.
                boolean opening = state == 1;
                int elapsed = (int) (GameScreen2.gameTimeMillis - startTime);
                if (elapsed >= duration)
                {
                    progress = opening ? 924 : 0;
                    state = 0;
                    markTiles(!opening);
                }
                else
                {
                    progress = opening ? elapsed * 924 / duration : 924 - elapsed * 924 / duration;
                }

                updateVertices();
            default:
                return;
        }
    }

    private boolean isIdle()
    {
        return state == 0 && progress == 0;
    }

    private void updateVertices()
    {
        int length = vertices.length;
        int dx = 0;
        int dy = 0;
        switch (direction)
        {
            // progress is on a 1024 scale, so the full 924 shifts the corners by 924/1024 of a
            // cell, e.g. stepX 64 gives 924*64>>10 = 57 units; direction 0 moves +x, 2 moves -x, 3
            // moves -y and any other value +y.
            default:
                dx = 0;
                dy = progress * stepY >> 10;
                break;
            case 2:
                dy = 0;
                dx = -(progress * stepX >> 10);
                break;
            case 3:
                dx = 0;
                dy = -(progress * stepY >> 10);
                break;
            case 0:
                dy = 0;
                dx = progress * stepX >> 10;
        }
        for (int i = 0; i < length; i += 2)
        {
            transformed[i] = vertices[i] + dx;
            transformed[i + 1] = vertices[i + 1] + dy;
        }
    }
}
