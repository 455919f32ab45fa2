/*
 * Models one rectangular grid cell that can slide up to almost one cell in a direction chosen by
 * mode, and emits per-column wall slices for it as seen from a viewer. Corners are kept twice:
 * points is the rest position and screenPoints is that position shifted by the current animation
 * progress. startMove and update drive progress over time and call layoutPoints, so update must
 * run before drawSegments for the drawn position to be current. drawSegments projects the four
 * corners into columns using the shared static xCoords and visible arrays, then drawSpan fills the
 * column slots for each edge.
 */
package unnamed;

public final class PerspectiveRoad {

	private static final int MAX_POINTS = 4;

	/**
	 * Shared scratch filled by drawSegments for whichever instance is being drawn, so drawing must
	 * not interleave between instances.
	 */
	public static int[] xCoords = new int[MAX_POINTS];

	public static boolean[] visible = new boolean[MAX_POINTS];

	public int points[], screenPoints[];

	public int mode;

	public int state;

	public int progress;

	public int cellW, cellH;

	public int originX, originY;

	public int endX, endY;

	/**
	 * Starts at 1 so a divide in update cannot hit zero before startMove sets it.
	 */
	public int duration = 1;

	public long startTime;

	public boolean alternate;

	public int shiftX, shiftY;

	public int indices[];

	public int offsetAmount = 4;

	public PerspectiveRoad(int startX, int startY, int shiftX, int shiftY, int mode, int minX, int minY, int maxX, int maxY, int idx[]) {
		this.mode = mode;
		this.indices = idx;
		this.originX = minX;
		this.originY = minY;
		endX = this.originX + maxX;
		endY = this.originY + maxY;
		this.shiftX = shiftX;
		this.shiftY = shiftY;
		// Cell sizes are powers of two, e.g. shiftX 6 gives cellW 64, which lets drawSpan scale
		// offsets with shifts.
		cellW = 1 << this.shiftX;
		cellH = 1 << this.shiftY;
		points = new int[MAX_POINTS * 2];
		screenPoints = new int[MAX_POINTS * 2];
		// Corners go start, +x, +x+y, +y, so edge ending at an odd corner runs along x and one
		// ending at an even corner runs along y.
		points[0] = startX;
		points[1] = startY;
		points[2] = startX + cellW;
		points[3] = startY;
		points[4] = startX + cellW;
		points[5] = startY + cellH;
		points[6] = startX;
		points[7] = startY + cellH;
		applyOffset(true);
		layoutPoints();
	}

	private void applyOffset(boolean value) {
		Renderer.setViewport(originX, originY, endX, endY, value ? offsetAmount : 0);
	}

	public final void drawSegments(int cx, int cy, int angle) {
		int i;
		int n = xCoords.length;
		int a = (-angle) << 3;
		int sn = Trig.lookup(a);
		int cs = Trig.lookup(a + 640 + 80);
		int dx = screenPoints[0] - cx;
		int dy = screenPoints[1] - cy;
		int distSq = dx * dx + dy * dy;
		// too far from the viewer to be drawn
		if (distSq > 3211264) {
			return;
		}
		// project each corner to a screen column in camera space
		for (i = 0; i < n; i++) {
			int i2 = i << 1;
			dx = screenPoints[i2] - cx;
			dy = screenPoints[i2 + 1] - cy;
			int yy = cs * dx - sn * dy >> 15;
			int xx = sn * dx + cs * dy >> 15;

			// Corners at or behind the viewer plane are clamped to just past the left edge or to
			// RenderConfig.height by the sign of xx, and flagged not visible.
			if (yy <= 0) {
				if (xx < 0) {
					xCoords[i] = -1;
				} else {
					xCoords[i] = RenderConfig.height;
				}
				visible[i] = false;
			} else {
				xCoords[i] = RenderConfig.centerX + xx * RenderConfig.focal / yy;
				visible[i] = true;
			}
		}
		n = xCoords.length;
		i = n - 1;
		a = -a;
		// Each corner j is paired with the previous one, wrapping 0 to 3; an edge is drawn only if
		// an end is visible and j's column is not right of i's column.
		for (int j = 0; j < n; j++) {
			if (!(visible[j] || visible[i]) || xCoords[j] > xCoords[i]) {
				i = j;
				continue;
			}
			drawSpan(j, i, cx, cy, a);
			i = j;
		}
	}

	private void drawSpan(int a, int b, int cx, int cy, int a2) {
		int i = indices[a];
		// Matches the corner layout: a even is an edge along y, so its length is cellH and uses
		// shiftY.
		int shiftBits = (a & 1) == 0 ? shiftY : shiftX;
		int maxx = xCoords[a];
		int minx = xCoords[b];
		// The column range is widened by two on each side, then clamped to the column bounds.
		maxx -= 2;
		minx += 2;
		if (maxx < 0) {
			maxx = 0;
		}
		if (minx >= RenderConfig.height) {
			minx = RenderConfig.height - 1;
		}
		int dx = screenPoints[b << 1] - screenPoints[a << 1];
		boolean lineIsHor = dx == 0;
		for (int x = maxx; x <= minx; x++) {
			// ray through this screen column, intersected with the edge a-b
			int i2 = a2 + RenderConfig.laneAngles[x];
			int sn = Trig.lookup(i2);
			int cs = Trig.lookup(i2 + 640 + 80);
			int x2 = cx + (cs * 1000 >> 15);
			int y2 = cy + (sn * 1000 >> 15);
			int dx3 = cy - y2;
			int dy = x2 - cx;
			int dyx3 = cx * y2 - x2 * cy;
			int l;
			int offset;
			// For an edge of constant x, the ray is solved for its y at that x; hits outside the
			// edge's y range are skipped, and offset is measured from the edge's lower y.
			if (lineIsHor) {
				if (dy == 0) {
					continue;
				}
				int width_a = (-(dx3 * screenPoints[a << 1] + dyx3)) / dy;
				if (dy > 0) {
					if (width_a < screenPoints[(a << 1) + 1] || width_a >= screenPoints[(b << 1) + 1]) {
						continue;
					}
					offset = width_a - screenPoints[(a << 1) + 1];
				} else {
					if (width_a >= screenPoints[(a << 1) + 1] || width_a < screenPoints[(b << 1) + 1]) {
						continue;
					}
					offset = width_a - screenPoints[(b << 1) + 1];
				}
				// Shift binds looser than addition, so the shift amount is 15 +
				// RenderConfig.scaleBits - 5; dividing by cs gives the distance along the ray.
				l = (screenPoints[a << 1] - cx) << 15 + RenderConfig.scaleBits - 5;
				l /= cs;
			} else {
				if (dx3 == 0) {
					continue;
				}
				int height_a = (-(dy * screenPoints[(a << 1) + 1] + dyx3)) / dx3;
				if (dx3 < 0) {
					if (height_a >= screenPoints[a << 1] || height_a < screenPoints[b << 1]) {
						continue;
					}
					offset = height_a - screenPoints[b << 1];
				} else {
					if (height_a < screenPoints[a << 1] || height_a >= screenPoints[b << 1]) {
						continue;
					}
					offset = height_a - screenPoints[a << 1];
				}
				l = (screenPoints[(a << 1) + 1] - cy) << 15 + RenderConfig.scaleBits - 5;
				l /= sn;
			}
			// Very close hits are dropped.
			if (l < 20) {
				continue;
			}
			// Claims the next free slot of column x by post-incrementing its count.
			int slotIdx = RenderConfig.slotCounts[x]++;
			Slot slot = RenderConfig.slots[x][slotIdx];
			slot.active = false;
			slot.distance = l;
			slot.index = i;
			// Shifts apply before the mask, scaling the hit position into 0..63 along the edge:
			// offset 100 on a 128-wide edge (shiftBits 7) gives 6400 >> 7 = 50.
			slot.offset = offset << 6 >> shiftBits & 0x3f;
		}
	}

	public final void startMove(int finalState) {
		startTime = GameClock.now;
		int p = finalState == 1 ? 1024 - progress : progress + 100;

		duration = 500;
		// Backdates startTime so the animation resumes from the current progress: forward from 462
		// gives p 562, 500 * 462 / 924 = 250, so startTime is now minus 250 and the next update
		// yields 462 again. From 0 forward it starts fresh; from 924 forward it finishes at once.
		startTime = GameClock.now - (duration - duration * (p - 100) / 924);
		state = finalState;
	}

	public final void setAlternate(boolean value) {
		alternate = value;
		offsetAmount = alternate ? 5 : 4;
		// Only a cell at rest in its original spot reapplies the offset now; otherwise update
		// applies it when a backward move ends.
		if (isIdle()) {
			applyOffset(true);
		}
	}

	public final void update() {
		switch (state) {
			case 0:
				return;
			case 1:
			case 2:
				boolean forward = state == 1;
				int passed = (int) (GameClock.now - startTime);
				if (passed >= duration) {
					// Forward ends at 924 with no offset applied; backward ends at 0 with
					// offsetAmount restored.
					progress = forward ? 1024 - 100 : 100 - 100;
					state = 0;
					applyOffset(!forward);
				} else {
					if (forward) {
						// Linear in time, e.g. 250 of 500 ms forward gives 924 * 250 / 500 = 462.
						progress = passed * (1024 - 100) / duration;
					} else {
						progress = (1024 - 100) - (passed * (1024 - 100) / duration);
					}
				}
				layoutPoints();
				return;
		}
	}

	private boolean isIdle() {
		return state == 0 && progress == 0;
	}

	private void layoutPoints() {
		int dx = 0;
		int dy = 0;
		int count = points.length;
		switch (mode) {
			case 0:
				// Progress is in 1024ths of a cell, so the maximum 924 with cellW 64 shifts 57
				// pixels, never a full cell.
				dx = progress * cellW >> 10;
				break;
			case 2:
				dx = -(progress * cellW >> 10);
				break;
			case 3:
				dy = -(progress * cellH >> 10);
				break;
			default:
				dy = progress * cellH >> 10;
				break;
		}
		for (int i = 0; i < count; i += 2) {
			screenPoints[i] = points[i] + dx;
			screenPoints[i + 1] = points[i + 1] + dy;
		}
	}
}
