/*
 * Loads a bitmap font from a PNG resource, makes recoloured copies of its glyph sheet by rewriting
 * the palette chunk, and draws text either through Graphics or straight into an ARGB pixel array.
 * The constructor copies the PNG chunk by chunk into a buffer and takes glyph metrics from a foNt
 * chunk, or else from a matching .fnt resource. It then decodes page 0 and one extra page per
 * palette triple. Each draw method maps characters through glyphIndex, shifts the position by the
 * anchor relative to the baseline, and uses the page chosen by setPage. drawString keeps the
 * Graphics clip in shared instance fields between saveClip and restoreClip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {

    /**
     * Decoded glyph sheets, one per page; index 0 is the PNG as stored, and higher indices are
     * palette-recoloured copies.
     */
    private Image[] pages = null;
    /**
     * ARGB copies of page pixels, filled only for extra pages whose palette triple has a nonzero
     * third value; all other entries stay null.
     */
    private int[][] pagePixels = null;
    private int[] pageWidths = null;
    private int[] pageHeights = null;
    /**
     * Inclusive character code range covered by the glyph arrays; glyph i describes character
     * firstChar + i.
     */
    private int firstChar;
    private int lastChar;
    private int charCount;
    private int lineHeight;
    /**
     * Added to y for TOP anchors so that y becomes the baseline; descent is subtracted for BOTTOM
     * anchors.
     */
    private int ascent;
    private int descent;
    private int pageCount = 0;
    private int currentPage = 0;
    /**
     * Per-glyph metrics, each array charCount long: position and size on the sheet, offsets from
     * the pen to the glyph's top-left corner (Y counts upward from the baseline), and the pen
     * advance.
     */
    private short[] glyphX;
    private short[] glyphY;
    private short[] glyphWidth;
    private short[] glyphHeight;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private short[] glyphAdvance;
    /**
     * Clip rectangle saved for the length of a drawString call, with the right and bottom edges
     * precomputed for its early-out tests.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;
    private int maxGlyphHeight;
    private int maxGlyphWidth;
    /**
     * Holds the last CRC computed by recolorPalette and also serves as its running register.
     */
    protected long crc;
    private static long[] crcTable = new long[256];

    // CRC-32 lookup table (polynomial 0xEDB88320) used to re-sign modified PNG chunks
    static {
        for (int i = 0; i < 256; i++) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                // Shifting right and XORing the polynomial when the low bit was set gives the
                // bit-reversed form of CRC-32 used by PNG, so the table is indexed by the low byte
                // of the running value.
                value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
            }
            crcTable[i] = value;
        }
    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * pagePalettes[0] is the number of extra pages. Extra page p (counting from 0) takes
     * pagePalettes[3p+1] and [3p+2] as its start and end colours, and [3p+3] as a flag for
     * capturing a pixel copy. Example: {1, 0x000000, 0xFFFFFF, 0} gives two pages and no pixel
     * copy.
     */
    public BitmapFont(String basePath, int[] pagePalettes) {
        ByteArrayOutputStream output;
        DataOutputStream dataOut;
        InputStream inStream;
        DataInputStream dataIn;
        boolean metricsInPng = false;
        // Position in the output buffer of the PLTE chunk's length field, plus the chunk's data
        // length; recolorPalette uses both to patch the copied PNG in place.
        int paletteDataOffset = 0;
        int paletteDataSize = 0;
        byte[] paletteData = null;
        byte[] pngBuffer = null;

        try {
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            inStream = basePath.getClass().getResourceAsStream("/" + basePath + ".png");
            dataIn = new DataInputStream(inStream);

            // Copies the 8-byte PNG signature unchanged so that the rebuilt buffer still decodes
            // as a PNG.
            for (int i = 0; i < 8; i++) {
                byte b = dataIn.readByte();
                dataOut.writeByte(b);
            }

            boolean readComplete = false;
            // Each chunk is length, type, data and CRC. Every chunk except PLTE and foNt is copied
            // verbatim, IEND included, and the loop ends right after IEND.
            while (!readComplete) {
                int chunkLength = dataIn.readInt();
                int chunkType = dataIn.readInt();
                boolean copyChunk = true;

                switch (chunkType) {
                    case 0x49454E44: // IEND
                        readComplete = true;
                        break;

                    case 0x504C5445: // PLTE
                        // Recorded before the length is written, so offset+4 is the chunk type and
                        // offset+8 is the first palette byte.
                        paletteDataOffset = output.size();
                        paletteDataSize = chunkLength;
                        dataOut.writeInt(chunkLength);
                        dataOut.writeInt(chunkType);
                        // Keeps a separate copy of the original palette; recolorPalette reads
                        // intensities from it, so each page starts from the original colours and
                        // not from the previous page's.
                        paletteData = new byte[chunkLength];
                        dataIn.readFully(paletteData, 0, chunkLength);
                        dataOut.write(paletteData, 0, chunkLength);
                        int chunkCrc = dataIn.readInt();
                        dataOut.writeInt(chunkCrc);
                        copyChunk = false;
                        break;

                    case 0x666F4E74: // foNt
                        // Metrics are read straight from the chunk data. The data must be exactly
                        // 16 header bytes plus 8 bytes per glyph, because only the 4 CRC bytes are
                        // skipped afterwards, and the chunk is left out of the rebuilt PNG.
                        this.readFontMetrics(dataIn);
                        metricsInPng = true;
                        dataIn.skipBytes(4);
                        copyChunk = false;
                        break;
                }

                if (copyChunk) {
                    dataOut.writeInt(chunkLength);
                    dataOut.writeInt(chunkType);
                    byte[] chunkData = new byte[chunkLength];
                    dataIn.readFully(chunkData, 0, chunkLength);
                    dataOut.write(chunkData, 0, chunkLength);
                    int crc = dataIn.readInt();
                    dataOut.writeInt(crc);
                }
            }

            dataIn.close();
            pngBuffer = output.toByteArray();
            output = null;
            dataOut = null;
            inStream = null;
            dataIn = null;
            this.pageCount = pagePalettes[0] + 1;
            this.pages = new Image[this.pageCount];
            this.pagePixels = new int[this.pageCount][];
            this.pageWidths = new int[this.pageCount];
            this.pageHeights = new int[this.pageCount];
            this.pages[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);

            // recolorPalette patches pngBuffer in place, so each extra image is decoded right
            // after its own palette is written; extra pages need the PNG to carry a PLTE chunk.
            for (int page = 0; page < this.pageCount - 1; page++) {
                this.recolorPalette(pngBuffer, paletteData, paletteDataOffset, paletteDataSize, pagePalettes[3 * page + 1], pagePalettes[3 * page + 2]);
                this.pages[page + 1] = Image.createImage(pngBuffer, 0, pngBuffer.length);

                if (pagePalettes[3 * page + 3] != 0) {
                    this.pageWidths[page + 1] = this.pages[page + 1].getWidth();
                    int w = this.pageWidths[page + 1];
                    this.pageHeights[page + 1] = this.pages[page + 1].getHeight();
                    int h = this.pageHeights[page + 1];
                    this.pagePixels[page + 1] = new int[w * h];
                    // Drawing over an opaque magenta fill makes transparent glyph pixels read back
                    // as 0xFFFF00FF, the value that drawStringToPixels skips.
                    Image tempImage = Image.createImage(w, h);
                    Graphics g = tempImage.getGraphics();
                    g.setColor(0xFF00FF);
                    g.fillRect(0, 0, w, h);
                    g.drawImage(this.pages[page + 1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.getPixels(this.pagePixels[page + 1], 0, w, 0, 0, w, h, 8888);
                    tempImage = null;
                }
            }

            // Without a foNt chunk, the metrics come from basePath.fnt in the same binary layout
            // that readFontMetrics parses.
            if (!metricsInPng) {
                InputStream fntStream = basePath.getClass().getResourceAsStream("/" + basePath + ".fnt");
                DataInputStream fntData = new DataInputStream(fntStream);
                this.readFontMetrics(fntData);
                fntData.close();
                fntData = null;
                fntStream = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * currentPage is not changed here, so a later draw must first select a page that is still
     * loaded.
     */
    public void unloadPage(int page) {
        this.pages[page] = null;
        this.pagePixels[page] = null;
    }

    // Recolours the palette chunk as a gradient from startColor to endColor and rewrites its CRC
    private void recolorPalette(byte[] pngData, byte[] paletteData, int offset, int paletteSize, int startColor, int endColor) {
        // The original red byte of each palette entry serves as an intensity from 0 to 255, mapped
        // linearly between the two colours. Example: start red 0, end red 200 and intensity 128
        // give 0 + (128 × 200 >> 8) = 100.
        int[] startRGB = new int[3];
        int[] deltaRGB = new int[3];
        startRGB[0] = startColor >> 16 & 255;
        startRGB[1] = startColor >> 8 & 255;
        startRGB[2] = startColor & 255;
        deltaRGB[0] = (endColor >> 16 & 255) - startRGB[0];
        deltaRGB[1] = (endColor >> 8 & 255) - startRGB[1];
        deltaRGB[2] = (endColor & 255) - startRGB[2];

        // Starts at entry 1, so palette entry 0 keeps its colour on every page.
        for (int i = 1; i < paletteSize / 3; i++) {
            int intensity = paletteData[i * 3];
            // Java bytes are signed, so adding 256 restores the values 128 to 255.
            if (intensity < 0) {
                intensity += 256;
            }

            int pixelPos = offset + 8 + i * 3;

            for (int ch = 0; ch < 3; ch++) {
                pngData[pixelPos + ch] = (byte) (startRGB[ch] + (intensity * deltaRGB[ch] >> 8));
            }
        }

        // CRC-32 over the chunk type and data (offset+4 up to the CRC field), started at all ones
        // and inverted at the end, then written big-endian straight after the data.
        this.crc = 0xFFFFFFFFL;

        for (int i = offset + 4; i < offset + 8 + paletteSize; i++) {
            byte b = pngData[i];
            this.crc = crcTable[(int) (this.crc ^ b) & 255] ^ this.crc >> 8;
        }

        this.crc ^= 0xFFFFFFFFL;
        pngData[offset + 8 + paletteSize] = (byte) (this.crc >> 24);
        pngData[offset + 9 + paletteSize] = (byte) (this.crc >> 16);
        pngData[offset + 10 + paletteSize] = (byte) (this.crc >> 8);
        pngData[offset + 11 + paletteSize] = (byte) this.crc;
    }

    /**
     * Reads a 16-byte header (first and last code, line height, ascent, descent, then 6 skipped
     * bytes), followed by 8 bytes per glyph. Example: codes 32 to 126 give 95 glyphs.
     */
    private void readFontMetrics(DataInputStream dis) throws IOException {
        this.firstChar = dis.readShort();
        this.lastChar = dis.readShort();
        this.charCount = this.lastChar - this.firstChar + 1;
        this.lineHeight = dis.readShort();
        this.ascent = dis.readShort();
        this.descent = dis.readShort();
        dis.skipBytes(6);
        this.glyphX = new short[this.charCount];
        this.glyphY = new short[this.charCount];
        this.glyphWidth = new short[this.charCount];
        this.glyphHeight = new short[this.charCount];
        this.glyphOffsetX = new short[this.charCount];
        this.glyphOffsetY = new short[this.charCount];
        this.glyphAdvance = new short[this.charCount];
        this.maxGlyphHeight = 0;
        this.maxGlyphWidth = 0;

        for (int i = 0; i < this.charCount; i++) {
            // Y is an unsigned short so the sheet can be taller than 255 pixels; X, height, width
            // and advance are unsigned bytes, and the two offsets are signed.
            this.glyphY[i] = (short) dis.readUnsignedShort();
            this.glyphX[i] = (short) dis.readUnsignedByte();
            this.glyphHeight[i] = (short) dis.readUnsignedByte();
            this.glyphWidth[i] = (short) dis.readUnsignedByte();
            this.glyphOffsetY[i] = (short) dis.readByte();
            this.glyphOffsetX[i] = (short) dis.readByte();
            this.glyphAdvance[i] = (short) dis.readUnsignedByte();

            if (this.glyphHeight[i] > this.maxGlyphHeight) {
                this.maxGlyphHeight = this.glyphHeight[i];
            }

            if (this.glyphWidth[i] > this.maxGlyphWidth) {
                this.maxGlyphWidth = this.glyphWidth[i];
            }
        }
    }

    /**
     * Values at or above pageCount are ignored, and the current page stays selected.
     */
    public void setPage(int page) {
        if (page < this.pageCount) {
            this.currentPage = page;
        }
    }

    /**
     * Returns the glyph's bitmap width, or 0 outside the font's range, without the '?'
     * substitution that glyphIndex applies.
     */
    public int charWidth(char ch) {
        int index = ch - this.firstChar;
        return index >= 0 && index < this.charCount ? this.glyphWidth[index] : 0;
    }

    /**
     * Sums the advances of all characters except the last, then adds the last glyph's bitmap
     * width. Example: advances 6 and 7 followed by a last glyph 5 wide give 18; an empty string
     * gives 0.
     */
    public int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length() - 1; i++) {
            char ch = text.charAt(i);
            int index = this.glyphIndex(ch);
            width += this.glyphAdvance[index];
        }

        if (text.length() > 0) {
            char lastChar = text.charAt(text.length() - 1);
            int index = this.glyphIndex(lastChar);
            width += this.glyphWidth[index];
        }

        return width;
    }

    /**
     * Unlike the one-argument form, every character adds its advance, the last one included. A
     * length that runs past the end is clamped: "Hello" with start 3 and length 10 measures "lo".
     */
    public int stringWidth(String text, int start, int length) {
        int width = 0;
        if (start + length > text.length()) {
            length = text.length() - start;
        }

        for (int i = start; i < start + length; i++) {
            char ch = text.charAt(i);
            int index = this.glyphIndex(ch);
            width += this.glyphAdvance[index];
        }

        return width;
    }

    /**
     * Characters outside the range, and characters other than space whose width is zero, are drawn
     * as '?', so '?' must lie between firstChar and lastChar.
     */
    int glyphIndex(int charCode) {
        int index = charCode - this.firstChar;
        if (index < 0 || index >= this.charCount) {
            index = '?' - this.firstChar;
        }

        if (this.glyphWidth[index] == 0 && charCode != ' ') {
            index = '?' - this.firstChar;
        }

        return index;
    }

    /**
     * Anchors shift x by the glyph width and move y to the baseline: TOP adds ascent, BOTTOM
     * subtracts descent, and VCENTER adds half the line height and subtracts the descent. Example:
     * TOP at y 10 with ascent 14 puts the baseline at 24, so a glyph with offsetY 12 is drawn from
     * y 12.
     */
    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.charWidth(ch) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.charWidth(ch);
        }

        if ((anchor & Graphics.TOP) != 0) {
            y += this.ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.descent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.descent - this.lineHeight / 2;
        }

        int index = this.glyphIndex(ch);
        g.drawRegion(this.pages[this.currentPage], this.glyphX[index], this.glyphY[index], this.glyphWidth[index], this.glyphHeight[index], 0, x + this.glyphOffsetX[index], y - this.glyphOffsetY[index], Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        this.saveClip(g);
        // Skips text whose line starts below the clip; the test uses the y passed in, before any
        // anchor shift.
        if (y - this.lineHeight > this.clipBottom) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(text);
        }

        if ((anchor & Graphics.TOP) != 0) {
            y += this.ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.descent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.descent - this.lineHeight / 2;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = this.glyphIndex(ch);

            // Glyphs with no height, such as a blank space, draw nothing but still move the pen
            // on.
            if (this.glyphHeight[index] > 0) {
                g.drawRegion(this.pages[this.currentPage],
                        this.glyphX[index],
                        this.glyphY[index],
                        this.glyphWidth[index],
                        this.glyphHeight[index], 0,
                        x + this.glyphOffsetX[index],
                        y - this.glyphOffsetY[index], Graphics.TOP | Graphics.LEFT);
            }

            x += this.glyphAdvance[index];
            // Stops once the pen reaches the clip's right edge.
            if (x >= this.clipRight) {
                break;
            }
        }

        this.restoreClip(g);
    }

    /**
     * Copies glyph pixels in software into a row-major ARGB array whose rows are targetWidth long,
     * reading from the current page's captured pixels, so that page must have been built with its
     * capture flag set. Positions are not clipped, so every glyph row must fall inside
     * targetPixels.
     */
    public void drawStringToPixels(int[] targetPixels, int targetWidth, int targetHeight, String text, int x, int y, int anchor) {
        int[] sourcePixels = this.pagePixels[this.currentPage];
        int sourceWidth = this.pageWidths[this.currentPage];

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(text);
        }

        if ((anchor & Graphics.TOP) != 0) {
            y += this.ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.descent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.descent - this.lineHeight / 2;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int index = this.glyphIndex(ch);

            if (this.glyphHeight[index] > 0) {
                for (int row = 0; row < this.glyphHeight[index]; ++row) {
                    // Source row glyphY+row of the sheet and target row (baseline − offsetY +
                    // row), each shifted along by the glyph's x position.
                    int srcOffset = (this.glyphY[index] + row) * sourceWidth + this.glyphX[index];
                    int dstOffset = (y - this.glyphOffsetY[index] + row) * targetWidth + x + this.glyphOffsetX[index];

                    for (int col = 0; col < this.glyphWidth[index]; ++col) {
                        int pixel = sourcePixels[srcOffset + col];
                        // Skips the magenta key left wherever the page was transparent.
                        if (pixel != 0xFFFF00FF) {
                            targetPixels[dstOffset + col] = pixel;
                        }
                    }
                }
            }

            x += this.glyphAdvance[index];
        }
    }

    /**
     * Caches the clip and its right and bottom edges for drawString's early-out checks.
     */
    private void saveClip(Graphics g) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipWidth = g.getClipWidth();
        this.clipHeight = g.getClipHeight();
        this.clipRight = this.clipX + this.clipWidth;
        this.clipBottom = this.clipY + this.clipHeight;
    }

    private void restoreClip(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }
}
