/*
 * Loads a bitmap font from the /font.bin resource and draws strings by turning their glyphs into
 * an ARGB int buffer, which is then shown as an image. loadFont must run first: it fills fontSize,
 * rowBytes, the code table charCodes and the packed glyphData that drawText reads. drawText
 * measures the string and shifts the position by the anchor. It then looks each character up with
 * findCharIndex, sets buffer cells according to one of four styles, and hands the buffer to
 * drawPixels. The buffer, colours and text metrics are static fields overwritten on every call, so
 * calls must not overlap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
    /**
     * Glyph height in pixels and the advance of a full-width character; characters below 0x7F
     * advance half of it, so a fontSize of 12 gives advances of 6 and 12.
     */
    public static byte fontSize;
    private static byte rowBytes;
    /**
     * Character codes in the same order as their glyphs; findCharIndex binary-searches this array,
     * so the file must list codes in ascending signed short order.
     */
    private static short[] charCodes;
    private static byte[] glyphData;
    private static String fontPath = "/font.bin";

    /**
     * Scratch ARGB buffer, row-major with textWidth entries per row; cells left at 0 are fully
     * transparent in the image.
     */
    private static int[] pixels;
    private static int opaqueColor;
    private static int fallbackColor;
    private static int textLength;
    /**
     * Width of the current string in pixels, also used as the row stride of pixels.
     */
    private static int textWidth;
    /**
     * One colour per glyph row, indexed by the row number in style 2, so that style needs a
     * fontSize of at most 12.
     */
    private static final int[] shadeColors = {
        -4456704, -5570799, -6684894, -7798989, -8913084, -10027179,
        -11141274, -12255369, -13369464, -14483559, -15597654, -16711749
    };

    public static void loadFont() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(fontPath));
        // The stream holds one byte fontSize, a short count, count short codes, then count glyph
        // bitmaps of fontSize * rowBytes bytes each, rows top to bottom with the leftmost pixel in
        // the high bit.
        try {
            fontSize = in.readByte();
            // Rounds up to whole bytes: fontSize 12 gives ((11 >> 3) + 1) = 2 bytes per row, so
            // each glyph takes 24 bytes.
            rowBytes = (byte)(((fontSize - 1) >> 3) + 1);
            int count = in.readShort();
            charCodes = new short[count];
            for (int i = 0; i < count; i++) {
                charCodes[i] = in.readShort();
            }
            int glyphBytes = fontSize * (((fontSize - 1) >> 3) + 1);
            glyphData = new byte[count * glyphBytes];
            for (int i = 0; i < count; i++) {
                in.readFully(glyphData, i * glyphBytes, glyphBytes);
            }
        } catch (Exception e) {
            // A read failure, including a file that ends early, is only printed; the fields keep
            // whatever was assigned before the failure.
            System.out.println("字库初始化失败！");
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private static final void initBuffers(int width, int opaqueClr, int fallbackClr) {
        pixels = null;
        // A fresh array on each call, so every cell starts at 0 (transparent) and no earlier text
        // carries over.
        pixels = new int[width];
        // withAlpha makes a colour with a zero alpha byte opaque, so callers may pass 0xRRGGBB
        // values; -1 stays opaque white.
        opaqueColor = withAlpha(opaqueClr);
        fallbackColor = withAlpha(fallbackClr);
    }

    protected static final void drawText(Graphics g, String text, int x, int y, int anchor, int colorMap, int extra1, byte style) {
        textLength = text.length();
        if (textLength == 0) return;

        // Measures with the same rule used when drawing: half of fontSize below 0x7F, full
        // fontSize otherwise; "A中" at fontSize 12 is 6 + 12 = 18.
        int totalWidth = 0;
        int i = text.length() - 1;
        while (i >= 0) {
            char ch = text.charAt(i);
            if (ch < 0x7f) {
                totalWidth += fontSize >> 1;
            } else {
                totalWidth += fontSize;
            }
            i--;
        }
        textWidth = totalWidth;

        // anchor uses the MIDP Graphics bits: HCENTER (1) moves left by half the width, RIGHT (8)
        // by the whole width, and otherwise x is the left edge.
        int drawX = x - ((anchor & 1) != 0 ? textWidth >> 1 : ((anchor & 8) != 0 ? textWidth : 0));
        // VCENTER (2) and BASELINE (64) both move up by half the font height, BOTTOM (32) by the
        // full height, and otherwise y is the top.
        int drawY = y - ((anchor & 2) != 0 ? fontSize >> 1 : ((anchor & 32) != 0 ? fontSize : ((anchor & 64) != 0 ? fontSize >> 1 : 0)));

        int charOffset;
        int charIdx;
        int charW;
        int py;
        int px;
        int bitIdx;

        switch (style) {
            // Plain style: set bits get colorMap, and everything else stays transparent.
            case 0: {
                initBuffers(textWidth * fontSize, colorMap, -1);
                charOffset = 0;
                for (int si = 0; si < textLength; si++) {
                    char ch = text.charAt(si);
                    charIdx = findCharIndex((short)ch);
                    charW = (ch < 0x7f) ? (fontSize >> 1) : fontSize;
                    for (py = fontSize - 1; py >= 0; py--) {
                        for (px = charW - 1; px >= 0; px--) {
                            // Offset of the byte holding pixel (px, py): glyph start charIdx *
                            // fontSize * 2, plus the row, plus px / 8. The glyph start equals
                            // charIdx * fontSize * rowBytes when rowBytes is 2, which is fontSize
                            // 9 to 16.
                            bitIdx = charIdx * (fontSize << 1) + py * rowBytes + (px >> 3);
                            // The && short-circuits for characters missing from the font (charIdx
                            // -1), so glyphData is not read for them; their cell stays empty but
                            // still advances by its width.
                            if (charIdx >= 0 && (glyphData[bitIdx] & (0x80 >> (px & 7))) != 0) {
                                pixels[charOffset + px + py * textWidth] = opaqueColor;
                            }
                        }
                    }
                    charOffset += charW;
                }
                drawPixels(g, pixels, 0, textWidth, drawX, drawY, textWidth, fontSize);
                break;
            }

            // Outlined style: the buffer is two rows taller and glyphs start one row down
            // (charOffset = textWidth), so every lit pixel has a row above and a row below for its
            // outline.
            case 1: {
                initBuffers(textWidth * (fontSize + 2), colorMap, -1);
                charOffset = textWidth;
                for (int si = 0; si < textLength; si++) {
                    char ch = text.charAt(si);
                    charIdx = findCharIndex((short)ch);
                    charW = (ch < 0x7f) ? (fontSize >> 1) : fontSize;
                    for (py = fontSize - 1; py >= 0; py--) {
                        for (px = charW - 1; px >= 0; px--) {
                            bitIdx = charIdx * (fontSize << 1) + py * rowBytes + (px >> 3);
                            if (charIdx >= 0 && (glyphData[bitIdx] & (0x80 >> (px & 7))) != 0) {
                                int pos = charOffset + px + py * textWidth;
                                pixels[pos] = opaqueColor;
                                // Empty left, right, upper and lower neighbours get fallbackColor.
                                // The px bounds keep horizontal outline pixels inside the
                                // character cell, and the == 0 tests stop glyph pixels from being
                                // overwritten. Glyph pixels drawn later can still cover an outline
                                // pixel.
                                if (px > 0 && pixels[pos - 1] == 0) pixels[pos - 1] = fallbackColor;
                                if (px < charW - 1 && pixels[pos + 1] == 0) pixels[pos + 1] = fallbackColor;
                                if (pixels[pos - textWidth] == 0) pixels[pos - textWidth] = fallbackColor;
                                if (pixels[pos + textWidth] == 0) pixels[pos + textWidth] = fallbackColor;
                            }
                        }
                    }
                    charOffset += charW;
                }
                drawPixels(g, pixels, 0, textWidth, drawX, drawY, textWidth, fontSize + 2);
                break;
            }

            // Gradient style: colorMap is ignored, and each lit pixel takes shadeColors[py].
            case 2: {
                initBuffers(textWidth * fontSize, -1, -1);
                charOffset = 0;
                for (int si = 0; si < textLength; si++) {
                    char ch = text.charAt(si);
                    charIdx = findCharIndex((short)ch);
                    charW = (ch < 0x7f) ? (fontSize >> 1) : fontSize;
                    for (py = fontSize - 1; py >= 0; py--) {
                        for (px = charW - 1; px >= 0; px--) {
                            bitIdx = charIdx * (fontSize << 1) + py * rowBytes + (px >> 3);
                            if (charIdx >= 0 && (glyphData[bitIdx] & (0x80 >> (px & 7))) != 0) {
                                pixels[charOffset + px + py * textWidth] = shadeColors[py];
                            }
                        }
                    }
                    charOffset += charW;
                }
                drawPixels(g, pixels, 0, textWidth, drawX, drawY, textWidth, fontSize);
                break;
            }

            // Boxed style: unset pixels in each character cell are filled with fallbackColor,
            // which is opaque white (-1), so the text sits on a solid block.
            case 3: {
                initBuffers(textWidth * fontSize, colorMap, -1);
                charOffset = 0;
                for (int si = 0; si < textLength; si++) {
                    char ch = text.charAt(si);
                    charIdx = findCharIndex((short)ch);
                    charW = (ch < 0x7f) ? (fontSize >> 1) : fontSize;
                    for (py = fontSize - 1; py >= 0; py--) {
                        for (px = charW - 1; px >= 0; px--) {
                            bitIdx = charIdx * (fontSize << 1) + py * rowBytes + (px >> 3);
                            if (charIdx >= 0 && (glyphData[bitIdx] & (0x80 >> (px & 7))) != 0) {
                                pixels[charOffset + px + py * textWidth] = opaqueColor;
                            } else {
                                pixels[charOffset + px + py * textWidth] = fallbackColor;
                            }
                        }
                    }
                    charOffset += charW;
                }
                drawPixels(g, pixels, 0, textWidth, drawX, drawY, textWidth, fontSize);
                break;
            }
        }
    }

    /**
     * Binary search of charCodes that returns the glyph index, or -1 when the code is absent; lo +
     * hi >> 1 parses as (lo + hi) >> 1. The short cast makes codes above 0x7FFF negative, and the
     * table is compared the same signed way.
     */
    private static final int findCharIndex(short code) {
        int lo = 0;
        int mid = -1;
        int hi = charCodes.length - 1;

        while (lo <= hi) {
            mid = lo + hi >> 1;
            if (charCodes[mid] == code) {
                return mid;
            } else if (charCodes[mid] > code) {
                hi = mid - 1;
            } else if (charCodes[mid] < code) {
                lo = mid + 1;
            }
        }
        return -1;
    }

    /**
     * offset and scanlength are unused; the image is built from rgb as width by height pixels with
     * alpha processing on, so zero cells stay transparent.
     */
    private static final void drawPixels(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        // 经 Image 绘制：宿主的 drawRGB 不做裁剪和透明处理
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 0x123456 has a zero alpha byte and becomes 0xFF123456; a colour with any alpha bits set is
     * returned unchanged.
     */
    private static final int withAlpha(int color) {
        return (color & 0xFF000000) == 0 ? (color | 0xFF000000) : color;
    }
}
