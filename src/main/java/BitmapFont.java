import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font for drawing text images made up one character at a time from a bitmap image resource.
 * Each glyph has a dimension and a display offset from the pen position to the top-left corner of the
 * corresponding bounding rectangle. All glyphs are of the same height; the width may vary.
 *
 */
public final class BitmapFont {
    /**
     * Types of bitmap font.
     */
    private static final int TYPE_FIXED = 0,   // all glyphs are of fixed width
            TYPE_TABLE = 1;   // glyph widths are specified in a table

    /**
     * The type of bitmap font.
     */
    private int type;


    /**
     * The sheet containing the bitmaps of the glyphs.
     */
    private Image sheet;

    /**
     * Height of a glyph.
     */
    public int cellHeight;

    /**
     * Spacing between glyphs.
     */
    public int spacing;

    /**
     * Fallback font.
     */
    public BitmapFont fallback;


    /**
     * The character code of the first glyph images
     * contained in this font.
     */
    private char firstChar;


    /**
     * Number of glyphs starting at firstChar that glyphIndex accepts.
     */
    private int charCount;


    /**
     * Width of every glyph cell in a fixed font; set to -1 for table fonts.
     */
    private int cellWidth;


    /**
     * Glyphs per row on the sheet of a fixed font; set to -1 for table fonts.
     */
    private int columns;


    /**
     * For table fonts, one row per glyph holding the sheet x, sheet y and advance width.
     */
    private int[][] glyphMetrics;


    /**
     * Only consulted for table fonts; kerning() always returns 0 for fixed fonts.
     */
    private boolean kerningEnabled;


    /**
     * Creates a bitmap font with fixed width glyphs.
     */
    public static final BitmapFont createFixed(Image sheet,
                                               int cellHeight,
                                               int spacing,
                                               char firstChar,
                                               int charCount,
                                               int cellWidth,
                                               int columns) {
        return new BitmapFont(TYPE_FIXED, sheet, cellHeight, spacing,
                firstChar, charCount, cellWidth, columns, null, false);
    }

    /**
     * Creates a bitmap font with a table of glyph positions and kerning.
     */
    public static final BitmapFont createTable(Image sheet,
                                               int cellHeight,
                                               int spacing,
                                               char firstChar,
                                               int charCount,
                                               int[][] glyphMetrics,
                                               boolean kerningEnabled) {
        return new BitmapFont(TYPE_TABLE, sheet, cellHeight, spacing,
                firstChar, charCount, -1, -1, glyphMetrics, kerningEnabled);
    }

    /**
     * Creates a new bitmap image font.
     **/
    private BitmapFont(int type,
                       Image sheet,
                       int cellHeight,
                       int spacing,
                       char firstChar,
                       int charCount,
                       int cellWidth,
                       int columns,
                       int[][] glyphMetrics,
                       boolean kerningEnabled) {
        this.type = type;
        this.sheet = sheet;
        this.cellHeight = cellHeight;
        this.spacing = spacing;
        // Both known types set these; any other type leaves firstChar and charCount at zero.
        if (this.type == TYPE_FIXED || this.type == TYPE_TABLE) {
            this.firstChar = firstChar;
            this.charCount = charCount;
        }
        switch (this.type) {
            case TYPE_FIXED:
                this.cellWidth = cellWidth;
                this.columns = columns;
            // The fixed case falls through, so fixed fonts also store the metrics and kerning
            // flag, which are null and false from createFixed.
            case TYPE_TABLE:
                this.glyphMetrics = glyphMetrics;
                this.kerningEnabled = kerningEnabled;
                break;
        }
    }

    /**
     * Draws a string using a specified bitmap font.
     *
     * @param g      graphic to draw text on.
     * @param str    the string of characters to draw.
     * @param x      the x-position of the text origin.
     * @param y      the y-position of the text origin.
     * @param anchor the combination of anchor points which controls the alignment of the text relative to its origin.
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {

        // Check for an empty string.

        int len;
        // An empty string returns before the clip is read, so nothing needs restoring.
        if ((len = str.length()) == 0) return;

        // Temporarily change clip - it will need to be restored.

        int clipX = g.getClipX();
        // The clip is saved because each glyph narrows it with clipRect, and it is reset before
        // every glyph and once at the end.
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Perform horizontal alignment.

        x = alignX(str, x, anchor);

        // Perform vertical alignment.

        if ((anchor & Graphics.VCENTER) != 0)
            y -= cellHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            // Top-left corner assumed on the top of the string.
            y -= cellHeight;

        // chK keeps its last value across glyphs and is only recomputed from the second character
        // on, so the first glyph is never kerned.
        int i, chW, chK = 0;

        char prevCh, ch;

        switch (type) {
            case TYPE_FIXED:
                // Fixed fonts advance by a constant step, so glyph i sits at x + i * (cellWidth +
                // spacing) regardless of missing glyphs.
                chW = cellWidth + spacing;
                for (i = 0; i < len; i++) {
                    if ((charWidth(this, str.charAt(i)) > 0)
                            && (cellHeight > 0)) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        // Vertical anchoring was already applied to y above; drawGlyphClipped does
                        // not apply it again.
                        drawGlyphClipped(this, g, str.charAt(i), x + i * chW, y);
                    }
                }
                break;
            case TYPE_TABLE:
                for (i = 0; i < len; i++) {
                    ch = str.charAt(i);
                    if (i > 0) {
                        prevCh = str.charAt(i - 1);
                        chK = (kerningEnabled) ? kerning(prevCh, ch) : 0;
                    }
                    if ((charWidth(this, ch) > 0) && (cellHeight > 0)) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        // Kerning shifts only this glyph's drawing position here, while the
                        // advance below also adds chK, so the offset accumulates along the string.
                        drawGlyphAligned(this, g, ch, x + chK, y, 0);
                    }
                    // Advancing happens even when the glyph is skipped, so missing characters
                    // still take their width (zero if no font has them) plus spacing.
                    x += charWidth(this, ch) + chK + spacing;
                }
                break;
        }

        // Restore clip.

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws a subarray of an array of characters using a specified bitmap font.
     *
     * @param g      graphic to draw text on.
     * @param data   the array of characters to draw.
     * @param offset the start offset of the string of characters to draw.
     * @param length the number of characters to draw.
     * @param x      the x-position of the text origin.
     * @param y      the y-position of the text origin.
     * @param anchor the combination of anchor points which controls the alignment of the text relative to its origin.
     */
    public final void drawChars(Graphics g, char[] data, int offset, int length, int x, int y, int anchor) {

        // Temporarily change clip - it will need to be restored.

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Check whether the specified subarray exceeds the bounds of the array.

        int i, n, len, chW, chK;

        // Stops at the first '\0' or at the array end, so a NUL-terminated buffer draws only up to
        // the terminator.
        len = clampLength(data, offset, length);

        // Perform horizontal alignment.
        if (offset < 0) offset = 0;
        // A negative offset is moved to 0 after the length was clamped, so the length was measured
        // from the original offset.
        x = alignX(data, offset, len, x, anchor);

        // Perform vertical alignment.

        if ((anchor & Graphics.VCENTER) != 0)
            y -= cellHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            // Top-left corner assumed on the top of the string.
            y -= cellHeight;

        switch (type) {
            case TYPE_FIXED:
                chW = cellWidth + spacing;
                for (i = 0, n = offset; i < len; i++, n++) {
                    // Unlike drawString, data[n] is read per character, so the clamped length must
                    // keep n within the array.
                    if ((charWidth(this, data[n]) > 0)
                            && (cellHeight > 0)) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        drawGlyphClipped(this, g, data[n], x + i * chW, y);
                    }
                }
                break;
            case TYPE_TABLE:
                chK = 0;
                for (i = 0, n = offset; i < len; i++, n++) {
                    char ch = data[n];
                    if (i > 0) {
                        char prevCh = data[n - 1];
                        chK = (kerningEnabled) ? kerning(prevCh, ch) : 0;
                    }
                    if ((charWidth(this, ch) > 0) && (cellHeight > 0)) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        // The vertical anchor was applied to y above, so none is passed on.
                        drawGlyphAligned(this, g, data[n], x + chK, y, 0);
                    }
                    x += (charWidth(this, ch) + chK + spacing);
                }
                break;
        }

        // Restore clip.

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the glyph for a specified character using a specified bitmap font.
     *
     * @param g  graphic to draw the glyph on.
     * @param ch the character whose glyph will be drawn.
     * @param x  the x position of the upper-left corner of the glyph.
     * @param y  the y position of the upper-left corner of the glyph.
     */
    public static final void drawGlyph(BitmapFont f,
                                       Graphics g,
                                       char ch,
                                       int x, int y) {
        switch (f.type) {
            case TYPE_TABLE: {
                int i = glyphIndex(f, ch);
                if (i < 0) return;
                // The whole sheet is drawn shifted so the glyph's sheet position lands at (x, y);
                // the caller's clip rectangle must limit it to one glyph.
                g.drawImage(f.sheet,
                        x - (f.glyphMetrics[i][0]),
                        y - (f.glyphMetrics[i][1]),
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
            case TYPE_FIXED: {
                int i = glyphIndex(f, ch);
                if (i < 0) return;
                // Fixed sheets are laid out row by row: with 16 columns, glyph 35 is at column 3,
                // row 2.
                int col = i % f.columns;
                int row = i / f.columns;
                g.drawImage(f.sheet,
                        x - col * f.cellWidth,
                        y - row * f.cellHeight,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }

    /**
     * Returns the logical width of a character in a bitmap font.
     *
     * @param ch the character of interest.
     * @return the logical width of the character in the bitmap font, or 0 if neither this font nor its fallback contains it.
     */
    public static final int charWidth(BitmapFont f, char ch) {
        // A character absent here is looked up in the fallback chain; a chain that loops back on
        // itself recurses without end.
        if (glyphIndex(f, ch) != -1) {
            switch (f.type) {
                case TYPE_FIXED: {
                    return f.cellWidth;
                }
                case TYPE_TABLE: {
                    return f.glyphMetrics[glyphIndex(f, ch)][2];
                }
                default:
                    return 0;
            }
        } else if (f.fallback != null) {
            return charWidth(f.fallback, ch);
        } else {
            return 0;
        }
    }

    /**
     * Returns the index of the glyph for the specified character.
     *
     * @param f  the bitmap font of interest.
     * @param ch the character whose glyph index will be returned.
     * @return the index of the glyph corresponding to the specified character, -1 if the character is not contained in this font.
     */
    private static final int glyphIndex(BitmapFont f, char ch) {
        char fc = f.firstChar;
        int chars = f.charCount;
        int index = ch - fc;
        // Lowercase letters map onto uppercase glyphs only when the font begins at or before 'A'
        // and ends before 'z'; for example firstChar ' ' with 64 glyphs turns 'b' into the 'B'
        // glyph.
        if (fc <= 'A' && fc + chars < 'z' && (ch >= 'a' && ch <= 'z'))
            index += ('A' - 'a');

        // Indices 0 to charCount - 1 are this font's glyphs; any other goes to the fallback.
        if ((index < 0) || (index >= chars)) index = -1;
        return index;
    }

    /**
     * Returns the logical advance of a string rendered with this bitmap font.
     */
    public final int stringWidth(String str) {

        int width = 0, len, i, chK = 0;

        char prevCh, ch;

        switch (type) {
            case TYPE_FIXED:
                // Fixed width ignores missing glyphs and kerning; an empty string yields -spacing
                // rather than 0.
                width = str.length() * (cellWidth + spacing) - spacing;
                break;
            case TYPE_TABLE:
                if ((len = str.length()) == 0) return 0;
                chK = 0;
                for (i = 0; i < len; i++) {
                    ch = str.charAt(i);
                    if (i > 0) {
                        prevCh = str.charAt(i - 1);
                        chK = (kerningEnabled) ? kerning(prevCh, ch) : 0;
                    }
                    // Mirrors the advance used in drawString so alignment matches what is drawn.
                    width += charWidth(this, ch) + chK + spacing;
                }
                width -= spacing;
                break;
        }
        return width;
    }

    /**
     * Returns the logical advance of a string rendered with this bitmap font.
     */
    public final int stringWidth(char[] data, int offset, int length) {

        int width = 0, i, chK = 0;

        char ch, prevCh;

        switch (type) {
            case TYPE_FIXED:
                width = length * (cellWidth + spacing) - spacing;
                break;
            case TYPE_TABLE:
                // Returns 0 for empty input so the trailing spacing subtraction does not make it
                // negative.
                if (length == 0) return 0;
                chK = 0;
                for (i = 0; i < length; i++, offset++) {
                    ch = data[offset];
                    if (i > 0) {
                        prevCh = data[offset - 1];
                        chK = (kerningEnabled) ? kerning(prevCh, ch) : 0;
                    }
                    width += charWidth(this, ch) + chK + spacing;
                }
                width -= spacing;
                break;
        }
        return width;
    }

    /**
     * Aligns X coordinate of the string.
     */
    public final int alignX(String str,
                            int xPos,
                            int anchor) {
        // Perform horizontal alignment.
        if ((anchor & Graphics.RIGHT) != 0) {
            // String drawn at left side of its origin.
            xPos -= stringWidth(str);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // String centered on its origin.
            xPos -= (stringWidth(str) >> 1);
        }
        return xPos;
    }

    /**
     * Aligns X coordinate of the subarray of array of the characters.
     */
    public final int alignX(char[] data,
                            int offset,
                            int length,
                            int xPos,
                            int anchor) {
        // Perform horizontal alignment.
        if ((anchor & Graphics.RIGHT) != 0) {
            // String drawn at left side of its origin.
            xPos -= stringWidth(data, offset, length);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // String centered on its origin.
            xPos -= (stringWidth(data, offset, length) >> 1);
        }
        return xPos;
    }

    /**
     * Returns kerning value for two glyphs.
     */
    public final int kerning(char firstChar, char secondChar) {

        // Do not bother kerning a fixed width font.

        if (type == TYPE_FIXED)
            return 0;

        int kern = 0;
        switch (firstChar) {
            case 'A':
            case 'a':
            case 'l':
            case 'L':
                switch (secondChar) {
                    case 'T':
                    case 't':
                    case 'V':
                    case 'v':
                    case 'Y':
                    case 'y':
                        kern = -2;
                        break;
                    case 'W':
                    case 'w':
                        kern = -1;
                        break;
                }
                break;

            case 'T':
            case 't':
            case 'V':
            case 'v':
            case 'W':
            case 'w':
            case 'Y':
            case 'y':
                switch (secondChar) {
                    case 'J':
                    case 'j':
                    case 'A':
                    case 'a':
                    case '.':
                    case ',':
                        kern = -1;
                        break;
                }
                break;
        }
        return kern;
    }

    public final int clampLength(char[] data, int offset, int length) {
        int len;

        // The length is first shortened at the first NUL or at the array end.
        for (len = 0; len < length; len++)
            if ((offset + len >= data.length) || (data[offset + len] == '\0'))
                break;

        if (len < length) length = len;

        // Uses >= so that reaching the array end exactly also resets the length to data.length -
        // offset, which gives the same value.
        if (offset + length >= data.length)
            length = data.length - offset;

        return length;

    }

    /**
     * Draws the glyph for a specified character using a specified bitmap font.
     *
     * @param g  graphic to draw the glyph on.
     * @param ch the character whose glyph will be drawn.
     * @param x  the x position for drawing.
     * @param y  the y position for drawing.
     * @param anchor the anchor point indicating how the glyph will be aligned relative to (x, y).
     */
    private static final void drawGlyphAligned(BitmapFont f, Graphics g, char ch, int x, int y, int anchor) {

        if (glyphIndex(f, ch) != -1) {
            // Perform vertical alignment.

            if ((anchor & Graphics.VCENTER) != 0)
                y -= f.cellHeight >> 1;
            else if ((anchor & Graphics.BOTTOM) != 0)
                // Top-left corner assumed on the top of the string.
                y -= f.cellHeight;

            // Narrows the clip to one glyph cell so drawGlyph's full-sheet draw shows only that
            // glyph.
            g.clipRect(x, y, charWidth(f, ch), f.cellHeight);
            drawGlyph(f, g, ch, x, y);
        } else if (f.fallback != null) {
            // The fallback receives the y before adjustment, so it applies the vertical anchor
            // with its own cellHeight.
            drawGlyphAligned(f.fallback, g, ch, x, y, anchor);
        }
    }

    /**
     * Draws the glyph for a specified character using a specified bitmap font.
     *
     * @param f  the bitmap font to draw.
     * @param g  graphic to draw the glyph on.
     * @param ch the character whose glyph will be drawn.
     * @param x  the x position for drawing.
     * @param y  the y position for drawing.
     */
    private static final void drawGlyphClipped(BitmapFont f, Graphics g, char ch, int x, int y) {

        if (glyphIndex(f, ch) != -1) {
            g.clipRect(x, y, charWidth(f, ch), f.cellHeight);
            drawGlyph(f, g, ch, x, y);
        } else {
            if (f.fallback != null) {
                drawGlyphClipped(f.fallback, g, ch, x, y);
            } else {
                return;
            }
        }

    }

    /**
     * Loads a bitmap font given the resource ID of the data, without kerning.
     *
     * @param loader  The resource loader.
     * @param id      The resource ID.
     * @param spacing Spacing between glyphs.
     * @return The BitmapFont object loaded from the ResourceLoader, or null on failure.
     */
    public static final BitmapFont loadFont(ResourceLoader loader, int id, int spacing) {
        // The borders array is passed along but never read by loadFont.
        return loadFont(loader, id, spacing, new int[]{0, 0, 0, 0}, false);
    }

    /**
     * Loads a bitmap font given the resource ID of the data.
     *
     * @param loader  The resource loader.
     * @param id      The resource ID.
     * @param spacing Spacing between glyphs.
     * @param kern    If true, kerning is applied for table fonts.
     * @return The BitmapFont object loaded from the ResourceLoader, or null on failure.
     */
    public static final BitmapFont loadFont(ResourceLoader loader, int id, int spacing, boolean kern) {
        return loadFont(loader, id, spacing, new int[]{0, 0, 0, 0}, kern);
    }

    public static final BitmapFont loadFont(ResourceLoader loader, int id, int spacing, int[] borders, boolean kern) {

        InputStream r = null;
        try {
            // Values are stored as little-endian unsigned shorts.
            r = loader.openResourceStream(id);

            // Each header field is two bytes, low byte first: bytes 0x19 0x04 give 0x0419, which
            // is 1049. At end of stream read() returns -1, which the masks turn into 0xFF instead
            // of reporting an error.
            int imgId = r.read() & 0xff | (r.read() & 0xff) << 8;
            int type = r.read() & 0xff | (r.read() & 0xff) << 8;
            int cellHeight = r.read() & 0xff | (r.read() & 0xff) << 8;
            // The glyph sheet is another resource whose ID is stored in the font data; a failed
            // image load yields a font with a null sheet.
            Image image = loader.loadImage(imgId);
            BitmapFont f = null;
            if (type == TYPE_FIXED || type == TYPE_TABLE) {
                // The first character takes a single byte, so fonts can only start within the
                // range 0 to 255.
                char firstChar = (char) (r.read() & 0xff);
                int charCount = r.read() & 0xff | (r.read() & 0xff) << 8;

                switch (type) {
                    case TYPE_FIXED: {
                        int cellWidth = r.read() & 0xff | (r.read() & 0xff) << 8;
                        int columns = r.read() & 0xff | (r.read() & 0xff) << 8;
                        f = BitmapFont.createFixed(image, cellHeight, spacing, firstChar, charCount, cellWidth, columns);
                        break;
                    }
                    case TYPE_TABLE: {
                        // Each glyph has three little-endian shorts: sheet x, sheet y and advance
                        // width.
                        int[][] glyphMetrics = new int[charCount][3];
                        for (int i = 0; i < charCount; i++) {
                            for (int m = 0; m < 3; m++) {
                                glyphMetrics[i][m] = r.read() & 0xff | (r.read() & 0xff) << 8;
                            }
                        }
                        f = BitmapFont.createTable(image, cellHeight, spacing, firstChar, charCount, glyphMetrics, kern);
                        break;
                    }
                }
            }
            // An unknown type gives null; a missing resource makes r null, which throws
            // NullPointerException rather than IOException.
            return f;

        } catch (IOException e) {
            System.err.println(e);
        } finally {
            // The stream is closed whether or not the font was read.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

}
