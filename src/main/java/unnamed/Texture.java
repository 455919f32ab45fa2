package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One /tex entry as palette indices, for walls, floors, ceilings and sprites.
 *
 * An entry is a 4-byte header followed by a PNG image:
 * byte 0 is the frame count (unsigned), bytes 1 and 2 the base height (big-endian signed, the
 * world height at scale 1024), byte 3 the sky flag (1 when transparent texels show the sky).
 * Frames lie side by side, so each is width / frameCount texels wide. Width and height are
 * powers of two.
 *
 * pixels is row-major, texel (x, y) at y * width + x, which is (y << widthShift) + x. Each
 * texel is a RaycastRenderer colour table index; 0 is transparent.
 */
public final class Texture {
    public boolean needed;
    public short[] pixels;
    public int width;
    public int height;
    public int widthShift;
    public int widthMask;
    public int heightShift;
    public int heightMask;
    public int frameWidth;
    public int frameCount;
    public int baseHeight;
    public boolean showsSky;

    // index is the texture's slot in /tex; its entry arrives through load.
    public Texture(int index) {
    }

    public void load(byte[] entry) {
        frameCount = entry[0] & 0xff;
        baseHeight = (short) ((entry[1] & 0xff) << 8 | entry[2] & 0xff);
        showsSky = entry[3] != 0;
        Image image = Image.createImage(entry, 4, entry.length - 4);
        width = image.getWidth();
        height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        image = null;
        pixels = new short[argb.length];
        // colorIndex maps fully transparent texels to 0.
        for (int i = 0; i < argb.length; i++) {
            pixels[i] = (short) RaycastRenderer.colorIndex(argb[i]);
        }
        frameWidth = width / frameCount;
        widthShift = 0;
        while (1 << widthShift < width) {
            widthShift++;
        }
        heightShift = 0;
        while (1 << heightShift < height) {
            heightShift++;
        }
        widthMask = width - 1;
        heightMask = height - 1;
    }
}
