/*
 * Draws text as short line segments taken from the built-in GLYPH_STROKES table. A font resource
 * maps characters to glyph indices and, in mode 0, supplies metrics. drawString lays out plain
 * strings. RichText byte codes carry glyph indices, spaces, line breaks and color push and pop
 * codes. paginate wraps those codes into lines, and drawPages draws a visible range of lines with
 * an optional shadow pass. The Graphics target and the color stack are static and shared by every
 * instance. So setGraphics must come before drawing, and loadFont before measuring or drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static Graphics graphics;
    /**
     * This is true only during the shadow pass of drawPages. It makes color codes be skipped, so
     * the shadow stays in shadowColor.
     */
    public boolean skipDrawing = false;
    public boolean shadowEnabled = false;
    public int shadowOffsetX = 1;
    public int shadowOffsetY = 1;
    public int shadowColor = 0x000000;
    /**
     * drawTextBlock restores this clip rectangle after every line. The defaults are large enough
     * to leave drawing unclipped in practice.
     */
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = 200000;
    public int clipHeight = 200000;

    /**
     * Each row is one glyph made of segments x1, y1, x2, y2, relative to the glyph's top-left. A
     * segment with equal endpoints draws a single pixel. The row index is the glyph index used by
     * charIndices and by RichText codes below 248.
     */
    public static final byte[][] GLYPH_STROKES = {
        {0, 4, 0, 1, 1, 0, 2, 0, 3, 1, 3, 4, 1, 3, 2, 3},
        {0, 0, 2, 0, 0, 1, 0, 4, 1, 4, 2, 4, 3, 3, 3, 3, 1, 2, 2, 2},
        {0, 0, 0, 4, 1, 0, 2, 0, 1, 2, 2, 2, 1, 4, 2, 4, 3, 1, 3, 1, 3, 3, 3, 3},
        {0, 0, 0, 4, 1, 0, 3, 0},
        {1, 1, 1, 3, 2, 0, 4, 0, 4, 1, 4, 3, 0, 4, 5, 4},
        {0, 0, 2, 0, 0, 1, 0, 4, 1, 2, 2, 2, 1, 4, 2, 4},
        {0, 0, 0, 1, 0, 3, 0, 4, 2, 0, 2, 4, 4, 0, 4, 1, 4, 3, 4, 4, 1, 2, 3, 2},
        {0, 0, 2, 0, 3, 1, 3, 1, 1, 2, 2, 2, 3, 3, 3, 3, 0, 4, 2, 4},
        {0, 0, 0, 4, 3, 0, 3, 4, 1, 3, 2, 2},
        {0, 0, 0, 4, 3, 0, 3, 4, 1, 3, 2, 2, 1, 0, 1, 0},
        {0, 0, 0, 4, 1, 2, 3, 0, 2, 3, 3, 4},
        {0, 1, 0, 4, 1, 0, 3, 0, 3, 1, 3, 4},
        {0, 0, 0, 4, 1, 1, 2, 2, 3, 1, 4, 0, 4, 1, 4, 4},
        {0, 0, 0, 4, 1, 3, 2, 3, 3, 0, 3, 4},
        {1, 0, 3, 0, 4, 1, 4, 3, 1, 4, 3, 4, 0, 1, 0, 3},
        {0, 0, 0, 4, 1, 0, 3, 0, 3, 1, 3, 4},
        {0, 0, 0, 4, 1, 0, 2, 0, 3, 1, 3, 2, 1, 3, 2, 3},
        {1, 0, 3, 0, 0, 1, 0, 3, 1, 4, 3, 4},
        {0, 0, 4, 0, 2, 1, 2, 4},
        {0, 0, 0, 1, 1, 2, 2, 2, 3, 0, 3, 3, 0, 4, 2, 4},
        {1, 0, 3, 0, 0, 1, 0, 2, 4, 1, 4, 2, 1, 3, 3, 3, 2, 1, 2, 4},
        {0, 0, 0, 1, 0, 3, 0, 4, 3, 0, 3, 1, 3, 3, 3, 4, 1, 2, 2, 2},
        {0, 0, 0, 4, 3, 0, 3, 3, 1, 4, 4, 4, 4, 5, 4, 5},
        {0, 0, 0, 2, 1, 3, 2, 3, 3, 0, 3, 4},
        {0, 0, 0, 4, 4, 0, 4, 4, 1, 4, 3, 4, 2, 2, 2, 3},
        {0, 0, 0, 4, 4, 0, 4, 4, 1, 4, 3, 4, 2, 2, 2, 3, 5, 4, 5, 5},
        {0, 0, 1, 0, 1, 1, 3, 1, 4, 2, 4, 3, 1, 4, 3, 4, 1, 2, 1, 3},
        {0, 0, 0, 4, 1, 1, 1, 1, 1, 4, 1, 4, 2, 2, 2, 3, 4, 0, 4, 4},
        {0, 0, 0, 4, 1, 1, 2, 1, 3, 2, 3, 3, 1, 4, 2, 4},
        {0, 0, 2, 0, 3, 1, 3, 3, 1, 2, 2, 2, 0, 4, 2, 4},
        {0, 0, 0, 4, 1, 2, 1, 2, 2, 1, 2, 3, 3, 0, 4, 0, 5, 1, 5, 3, 3, 4, 4, 4},
        {1, 0, 3, 0, 3, 1, 3, 4, 2, 3, 2, 3, 0, 1, 1, 4},
        {0, 0, 0, 4, 1, 0, 2, 0, 3, 1, 3, 3, 1, 4, 2, 4},
        {0, 0, 0, 4, 1, 0, 3, 0, 1, 2, 1, 2},
        {1, 0, 3, 0, 0, 1, 0, 3, 1, 4, 3, 4, 3, 2, 3, 3, 2, 2, 2, 2},
        {0, 0, 0, 4},
        {3, 0, 3, 3, 1, 4, 2, 4, 0, 3, 0, 3},
        {0, 0, 0, 4, 1, 4, 3, 4},
        {0, 0, 0, 4, 3, 0, 3, 4, 1, 2, 2, 3},
        {1, 0, 3, 0, 4, 1, 4, 3, 1, 4, 3, 4, 0, 1, 0, 3, 3, 3, 4, 4},
        {0, 0, 0, 4, 1, 0, 2, 0, 3, 1, 3, 1, 1, 2, 2, 2, 2, 3, 3, 4},
        {1, 0, 3, 0, 0, 1, 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 0, 4, 2, 4},
        {0, 0, 0, 3, 3, 0, 3, 3, 1, 4, 2, 4},
        {0, 0, 2, 4, 4, 0, 2, 4},
        {0, 0, 0, 2, 1, 3, 1, 4, 2, 2, 2, 2, 3, 3, 3, 4, 4, 0, 4, 2},
        {0, 0, 2, 2, 4, 0, 3, 1, 2, 3, 2, 4},
        {0, 0, 3, 0, 0, 3, 3, 1, 0, 4, 3, 4},
        {1, 1, 1, 3, 0, 2, 2, 2},
        {0, 2, 2, 2},
        {1, 0, 1, 2, 1, 2, 1, 4},
        {2, 0, 0, 4},
        {0, 0, 2, 4},
        {0, 0, 0, 1},
        {0, 0, 0, 1, 2, 0, 2, 1},
        {1, 0, 1, 0, 0, 1, 0, 3, 1, 4, 1, 4},
        {0, 0, 0, 0, 1, 1, 1, 3, 0, 4, 0, 4},
        {5, 0, 0, 5, 1, 0, 5, 4, 0, 1, 4, 5},
        {1, 1, 1, 1, 1, 4, 1, 4},
        {1, 1, 1, 1, 1, 4, 0, 5},
        {1, 4, 1, 4},
        {1, 4, 0, 5},
        {1, 0, 2, 0, 3, 1, 3, 1, 1, 2, 2, 2, 1, 4, 1, 4},
        {1, 0, 1, 2, 1, 4, 1, 4},
        {1, 0, 3, 0, 0, 1, 0, 3, 1, 4, 3, 4, 4, 1, 4, 3},
        {0, 1, 0, 1, 1, 0, 1, 4},
        {0, 0, 2, 0, 3, 1, 0, 3, 0, 4, 3, 4},
        {0, 0, 2, 0, 3, 1, 3, 1, 1, 2, 2, 2, 3, 3, 3, 3, 0, 4, 2, 4},
        {0, 0, 0, 2, 1, 3, 2, 3, 3, 0, 3, 4},
        {0, 0, 3, 0, 0, 1, 0, 2, 1, 2, 2, 2, 3, 3, 3, 3, 0, 4, 2, 4},
        {1, 0, 3, 0, 0, 1, 0, 3, 1, 4, 3, 4, 4, 3, 4, 3, 1, 2, 3, 2},
        {0, 0, 3, 0, 3, 1, 0, 4},
        {1, 0, 3, 0, 1, 2, 3, 2, 1, 4, 3, 4, 0, 1, 0, 1, 0, 3, 0, 3, 4, 1, 4, 1, 4, 3, 4, 3},
        {1, 0, 3, 0, 1, 2, 4, 2, 1, 4, 3, 4, 0, 1, 0, 1, 4, 1, 4, 1, 4, 3, 4, 3},
        {4, 0, 0, 2, 4, 4, 0, 2},
        {0, 0, 4, 2, 0, 4, 4, 2}
    };

    /**
     * In mode 0 this comes from the font resource. Otherwise it is the largest y in GLYPH_STROKES
     * plus one.
     */
    public int lineHeight;
    public int baseline;
    public int charSpacing;
    public int charCount;
    /**
     * Pixel advance per glyph index. The last slot belongs to the space glyph, which starts at 3.
     */
    public int[] charAdvances;
    /**
     * The glyph index of the space. drawString skips its strokes and only advances the cursor.
     */
    public int spaceIndex;
    public int spaceWidth = 3;
    public String charSet;
    /**
     * One glyph index per charSet character, plus a final slot at charCount. Characters missing
     * from charSet fall back to that slot, which maps to the space glyph.
     */
    public int[] charIndices;
    /**
     * Mode 0 reads metrics from the font resource. Any other mode derives them from GLYPH_STROKES.
     */
    public int mode;

    /**
     * The current text color. Color code 251 pushes it, and drawPages restores it after the shadow
     * pass.
     */
    public int color;
    public int cursorX, cursorY;
    public int extraLeading;
    /**
     * Ten slots, so setPage accepts only indices 0 to 9.
     */
    public RichText[] pages;
    /**
     * Static, so nested colors are shared across all instances. Depth -1 means empty, and a push
     * first increments and then stores, so at most 50 colors fit.
     */
    public static final int[] colorStack = new int[50];
    public static int colorStackDepth = 0;

    /**
     * Any mode other than 0 or 1 falls back to 0.
     */
    public TextRenderer(int mode) {
        switch (mode) {
            case 0:
            case 1:
                this.mode = mode;
                break;
            default:
                this.mode = 0;
                break;
        }
        pages = new RichText[10];
    }

    public final void loadFont(String resourcePath) {
        DataInputStream inputStream = null;
        // The path needs a leading slash. A relative path
        // would resolve against this class's package.
        inputStream = new DataInputStream(TextRenderer.class.getResourceAsStream(resourcePath));
        // Read errors are printed inside readFontData. The fields read up to that point stay set.
        readFontData(inputStream);
        try {
            inputStream.close();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    private void readFontData(DataInputStream stream) {
        try {
            switch (mode) {
                default: {
                    // glyph sizes are derived from the built-in stroke table
                    int maxY = 0;
                    charSet = stream.readUTF();
                    charCount = charSet.length();
                    charIndices = new int[charCount + 1];
                    for (int i = 0; i < charCount; i++) {
                        charIndices[i] = stream.readShort();
                    }
                    int glyphCount = stream.readShort();
                    charAdvances = new int[glyphCount + 1];
                    // One advance is written per stroke row, so the glyph count read from the
                    // stream has to cover every row of the table.
                    for (int i = 0; i < GLYPH_STROKES.length; i++) {
                        int maxX = 0;
                        byte[] strokes = GLYPH_STROKES[i];
                        for (int j = 0; j < strokes.length; j++) {
                            if (j % 2 == 0) {
                                if (maxX < strokes[j]) {
                                    maxX = strokes[j];
                                }
                            } else if (maxY < strokes[j]) {
                                maxY = strokes[j];
                            }
                        }
                        // Advance is the widest x plus one. Row {0, 0, 0, 4} gives 1, and a row
                        // reaching x = 3 gives 4.
                        charAdvances[i] = maxX + 1;
                    }
                    lineHeight = maxY + 1;
                    charAdvances[glyphCount] = 3;
                    spaceIndex = glyphCount;
                    charIndices[charCount] = spaceIndex;
                    break;
                }
                case 0: {
                    int glyphCount;
                    charSet = stream.readUTF();
                    charCount = charSet.length();
                    charIndices = new int[charCount + 1];
                    for (int i = 0; i < charCount; i++) {
                        charIndices[i] = stream.readShort();
                    }
                    // Header layout: one ignored byte, line height, 16-bit glyph count, baseline,
                    // another ignored byte. Then comes one signed advance byte per glyph.
                    stream.readByte();
                    lineHeight = stream.readByte();
                    glyphCount = stream.readShort();
                    baseline = stream.readByte();
                    stream.readByte();
                    charAdvances = new int[glyphCount + 1];
                    for (int i = 0; i < glyphCount; i++) {
                        charAdvances[i] = stream.readByte();
                    }
                    charAdvances[glyphCount] = 3;
                    spaceIndex = glyphCount;
                    // The fallback slot points at the extra space glyph appended after the font's
                    // own glyphs.
                    charIndices[charCount] = glyphCount;
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final int getLineHeight() {
        // Every vertical anchor and line step in this class uses this sum, not lineHeight alone.
        return lineHeight + extraLeading;
    }
    public static final void setGraphics(Graphics graphics) {
        TextRenderer.graphics = graphics;
    }
    private int stringWidth(String str) {
        // Spacing is counted once per character, including after the last one. For "ab" with
        // advances 4 and 3 and spacing 1, the width is 2 + 4 + 3 = 9.
        int strLength = str.length();
        int width = strLength * charSpacing;
        for (int i = 0; i < strLength; i++) {
            char c = str.charAt(i);
            int charIndex = charSet.indexOf(c);
            if (charIndex < 0) {
                charIndex = charCount;
            }
            width += charAdvances[charIndices[charIndex]];
        }
        return width;
    }
    /**
     * Returns the first character whose glyph index equals glyphIndex, or '?' when none does.
     */
    public final char charForCode(int glyphIndex) {
        for (int index = 0; index < charCount; index++) {
            if (charIndices[index] == glyphIndex) {
                return charSet.charAt(index);
            }
        }
        return '?';
    }
    public final int indexOfCode(int charCode) {
        // charCode is looked up as a code point, and unknown characters return the space glyph
        // index.
        int charIndex = charSet.indexOf(charCode);
        if (charIndex < 0) {
            charIndex = charCount;
        }
        return charIndices[charIndex];
    }
    public final void drawString(String str, int x, int y, int anchor) {
        cursorX = x;
        cursorY = y;
        // Bits 32, 2, 1 and 8 match Graphics.BOTTOM, VCENTER, HCENTER and RIGHT. Top and left are
        // the default when none of them is set.
        if ((anchor & 32) != 0) {
            y -= getLineHeight();
        } else if ((anchor & 2) != 0) {
            y -= getLineHeight() >> 1;
        }
        cursorY = y;
        int strWidth = 0;
        if ((anchor & 1) != 0) {
            strWidth = stringWidth(str);
            // Example: a width of 9 with HCENTER at x = 50 starts drawing at 46, because 9 / 2
            // rounds down to 4.
            cursorX -= strWidth / 2;
        } else if ((anchor & 8) != 0) {
            strWidth = stringWidth(str);
            cursorX -= strWidth;
        }
        int strLength = str.length();
        int i = 0;
        while (i < strLength) {
            char c = str.charAt(i);
            int charIndex = charSet.indexOf(c);
            if (charIndex < 0) {
                charIndex = charCount;
            }
            int glyphIndex = charIndices[charIndex];
            if (glyphIndex != spaceIndex) {
                byte[] strokes = GLYPH_STROKES[glyphIndex];
                for (int strokeInd = 0; strokeInd < strokes.length; strokeInd += 4) {
                    graphics.drawLine(cursorX + strokes[strokeInd], y + strokes[strokeInd + 1], cursorX + strokes[strokeInd + 2], y + strokes[strokeInd + 3]);
                }
            }
            cursorX += charAdvances[glyphIndex] + charSpacing;
            i++;
        }
    }
    public final void setColor(int i) {
        // Also sets the Graphics color, so it takes effect immediately as well as being the value
        // later pushed and restored.
        color = i;
        graphics.setColor(i);
    }
    /**
     * Replays only the color codes of a line without drawing it. This lets lines scrolled above
     * the view leave the color stack as it would be after drawing them. The loop runs from start
     * up to the length field, which acts as an end offset, not a count.
     */
    private void applyColorCodes(RichText segment) {
        byte[] rawData = segment.codes;
        int code = 0;

        for (int ii = segment.start, end = segment.length; ii < end; ii++) {
            switch (code = rawData[ii] & 255) {

                case 249:
                    // Code 249 carries two operand bytes that are skipped here.
                    ii += 2;
                    break;

                // pop the previous color
                case 250:
                    if (!skipDrawing) {
                        // A pop restores the color at the current depth and then decrements, never
                        // below 0. After pushing blue over red, depth is 0 and stack[0] is red;
                        // the pop restores red and depth stays 0.
                        color = colorStack[colorStackDepth];
                        if (colorStackDepth > 0) {
                            colorStackDepth--;
                        }

                        graphics.setColor(color);
                    }
                    break;

                // push the current color and switch to the following RGB bytes
                case 251:
                    ii++;
                    if (!skipDrawing) {
                        // Three bytes after the code form the RGB value, so 251, 0xFF, 0x80, 0x00
                        // gives 0xFF8000.
                        int rgb = (rawData[ii] & 255) << 16 | (rawData[ii + 1] & 255) << 8 | rawData[ii + 2] & 255;
                        colorStackDepth++;
                        colorStack[colorStackDepth] = color;
                        color = rgb;
                        graphics.setColor(color);
                    }
                    // The operand bytes are skipped whether or not drawing is suppressed, so
                    // parsing stays aligned in both passes.
                    ii += 2;
                    break;
            }
        }
    }

    private void drawTextBlock(RichText segment, int x, int y, int anchor) {
        byte[] rawData = segment.codes;
        int code = 0;

        if ((anchor & 32) != 0) {
            y -= getLineHeight();
        } else if ((anchor & 2) != 0) {
            y -= getLineHeight() >> 1;
        }

        cursorY = y;
        // Horizontal anchoring uses the width reported by the segment itself, with the current
        // spacing and space width.
        int textWidth = segment.measureWidth(charSpacing, spaceWidth);
        if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        } else if ((anchor & 8) != 0) {
            x -= textWidth;
        }

        cursorX = x;

        for (int ii = segment.start, end = segment.length; ii < end; ii++) {
            switch (code = rawData[ii] & 255) {

                // Code 248 draws nothing here and is also ignored when wrapping.
                case 248:
                    break;

                case 249:
                    ii += 2;
                    break;

                case 250:
                    if (!skipDrawing) {
                        color = colorStack[colorStackDepth];
                        if (colorStackDepth > 0) {
                            colorStackDepth--;
                        }

                        graphics.setColor(color);
                    }
                    break;

                case 251:
                    ii++;
                    if (!skipDrawing) {
                        int rgb = (rawData[ii] & 255) << 16 | (rawData[ii + 1] & 255) << 8 | rawData[ii + 2] & 255;
                        colorStackDepth++;
                        colorStack[colorStackDepth] = color;
                        color = rgb;
                        graphics.setColor(color);
                    }
                    ii += 2;
                    break;

                // Codes 252 to 255 all act as a space of spaceWidth. splitBlock also treats 252
                // and 253 as forced line breaks.
                case 252:
                case 253:
                case 254:
                case 255:
                    cursorX += spaceWidth;
                    break;

                default:
                    // Any code below 248 is used directly as a glyph index into GLYPH_STROKES and
                    // charAdvances.
                    byte[] strokes = GLYPH_STROKES[code];

                    for (int strokeIndex = 0; strokeIndex < strokes.length; strokeIndex += 4) {
                        graphics.drawLine(cursorX + strokes[strokeIndex], cursorY + strokes[strokeIndex + 1], cursorX + strokes[strokeIndex + 2], cursorY + strokes[strokeIndex + 3]);
                    }

                    cursorX += charAdvances[code] + charSpacing;
                    break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * segments[1] holds the text still to wrap. On return, segments[0] holds one line and
     * segments[1] holds the rest, or null when nothing remains.
     */
    private void splitBlock(RichText[] segments, int maxWidth) {
        int width = 0;
        int breakPos = 0;
        RichText segment = segments[1];
        int end = segments[1].length;
        int start;

        //skip control characters
        skip:
        for (start = segments[1].start; start < end; start++) {
            // Leading markers, spaces and 249 codes with their operands are skipped, so a line
            // never starts with them. Color codes stop the skip.
            switch (segment.codes[start] & 0xff) {
                case 248:
                case 254:
                case 255:
                    break;
                case 249:
                    start += 2;
                    break;
                default:
                    break skip;
            }
        }

        boolean reached = false;
        int ii;

        scan:
        for (ii = start; ii < end; ii++) {
            int code = segment.codes[ii] & 0xff;
            switch (code) {
                case 248:
                case 250:
                    break;
                case 249:
                    ii += 2;
                    break;
                case 251:
                    // 251 plus its three RGB bytes add no width.
                    ii += 3;
                    break;
                // forced line break
                case 252:
                case 253:
                    breakPos = ii;
                    reached = true;
                    break scan;
                // spaces are possible break positions
                case 254:
                case 255:
                    // The last space seen before overflow becomes the break point. Its width still
                    // counts toward the running total.
                    breakPos = ii;
                    width += spaceWidth;
                    break;
                default:
                    width += charAdvances[code] + charSpacing;
                    // Example: with maxWidth 10, spacing 1, spaceWidth 3 and advance 4, "AB CD"
                    // reaches 5, 10, then 13 at the space, and overflows at C. The line becomes
                    // "AB" and the rest starts at "CD".
                    if (width > maxWidth) {
                        break scan;
                    }
                    break;
            }
        }

        if (ii >= end) {
            // When everything fits, the whole remaining segment becomes the last line, including
            // any leading codes skipped above.
            segments[0] = segment;
            segments[1] = null;
            return;
        }
        if (breakPos == 0 && !reached) {
            // With no space or forced break, the line is cut hard before the glyph that
            // overflowed, and that glyph starts the next line.
            segments[0] = segment.slice(start, ii);
            segments[1] = segment.slice(ii, end);
            return;
        }
        segments[0] = segment.slice(start, breakPos);
        // The byte at breakPos is dropped, so the space or break code between the two lines is not
        // carried into either.
        segments[1] = segment.slice(breakPos + 1, end);
    }

    public final RichText[] paginate(RichText segment, int maxWidth) {
        Vector pageVector = new Vector();
        RichText[] segmentPair = new RichText[2];
        segmentPair[1] = segment;

        // Wrapping repeats on the remainder until splitBlock reports nothing left. Each piece
        // becomes one line of the result.
        while (segmentPair[1] != null) {
            splitBlock(segmentPair, maxWidth);
            pageVector.addElement(segmentPair[0]);
        }

        RichText[] result = new RichText[pageVector.size()];

        for (int ii = 0; ii < result.length; ii++) {
            result[ii] = (RichText) pageVector.elementAt(ii);
        }

        return result;
    }
    /**
     * scrollY moves the text relative to y, while height bounds the visible area measured from y.
     * Only the line indices that fall inside the area are drawn.
     */
    public final void drawPages(RichText[] blocks, int x, int y, int height, int scrollY, int anchor, boolean fullLinesOnly) {
        // The color stack is emptied before and after, so color pushes from one call do not carry
        // over to the next.
        colorStackDepth = -1;
        int top = y + scrollY;
        int bottom = y + height;
        int lineStep = getLineHeight();
        int first;
        int last;
        if (fullLinesOnly) {
            // Example with lineStep 10, scrollY -15 and height 50: full lines only gives first 2
            // and last 6. Otherwise first is 1 and last is 7, so partly visible lines are
            // included.
            first = (-scrollY + lineStep - 1) / lineStep;
            last = (bottom - top) / lineStep;
        } else {
            first = -scrollY / lineStep;
            last = (bottom - top + lineStep - 1) / lineStep;
        }

        if (first < 0) {
            first = 0;
        }

        int lineY = top + lineStep * first;
        if (last > blocks.length) {
            last = blocks.length;
        }
        if (first > blocks.length) {
            first = blocks.length;
        }

        // lines scrolled out of view still carry their color changes
        for (int index = 0; index < first; index++) {
            applyColorCodes(blocks[index]);
        }

        // The shadow pass draws every visible line offset in shadowColor. Color codes are skipped
        // during this pass and parsed again in the main pass.
        if (shadowEnabled) {
            graphics.setColor(shadowColor);
            skipDrawing = true;
            int shadowX = x + shadowOffsetX;
            int shadowY = lineY + shadowOffsetY;

            for (int index = first; index < last; index++) {
                drawTextBlock(blocks[index], shadowX, shadowY, anchor);
                shadowY += lineStep;
            }

            // Restores the color left by replaying the hidden lines, so the main pass starts from
            // it.
            graphics.setColor(this.color);
        }

        skipDrawing = false;

        for (int index = first; index < last; index++) {
            drawTextBlock(blocks[index], x, lineY, anchor);
            lineY += lineStep;
        }

        colorStackDepth = -1;
    }
    public final void setPage(int number, RichText page) {
        pages[number] = page;
    }
    public final void setSpaceWidth(int i) {
        // Keeps the space glyph's advance in step with the rich-text space width. charAdvances
        // exists only after loadFont.
        spaceWidth = i;
        charAdvances[spaceIndex] = i;
    }
}
