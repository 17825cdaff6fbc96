import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import java.util.Random;

/**
 * Draws on the Graphics of the frame being painted: images by group and id, layout arrays,
 * strings, rectangles and wrapped text. The image groups are 2 people, 8 effects, 9 faces,
 * 10 interface and 11 items.
 */
final class Renderer
{
    /**
     * File name stem of each image group; a null stem is a group that no file belongs to.
     */
    static final String[] GROUP_FILES = { null, null, "ImgNpc", null, null, null, null, null, "ImgEtcEffect", "ImgFace", "ImgUI", "ImgItem" };
    final int centerX = 160;
    final int centerY = 120;
    final Image[][] images = new Image[GROUP_FILES.length][300];
    final TextBlock textBlock = new TextBlock();
    final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Graphics g;
    /**
     * The colour that wrapped text is drawn in; GameContext.textColor sets it.
     */
    int textRgb = 16777215;
    Random rng = new Random();

    /**
     * Groups 2, 10 and 11 are loaded whole here. Effects and faces are loaded by the pages that
     * draw them, when first needed.
     */
    Renderer() {
        final int[] preloaded = { 2, 10, 11 };
        for (int i = 0; i < preloaded.length; ++i) {
            for (int id = 0; id < this.images[preloaded[i]].length; ++id) {
                this.images[preloaded[i]][id] = GameContext.loadImage("/img/" + GROUP_FILES[preloaded[i]] + "[" + id + "].png");
            }
        }
    }

    /**
     * The frame of an image: x and y offsets of its pivot, then width and height. The pivot is
     * the middle of the picture, so a cell's centre is passed to place an icon in it.
     */
    final short[] imageInfo(final int group, final int id) {
        final Image image = this.images[group][id];
        if (image == null) {
            return new short[4];
        }
        return new short[] { (short)(-image.getWidth() / 2), (short)(-image.getHeight() / 2), (short)image.getWidth(), (short)image.getHeight() };
    }

    final void drawImage(final Image image, final int x, final int y, final int anchor, final short[] frame) {
        this.drawImageTransformed(image, x, y, anchor, 0, frame);
    }

    /**
     * Transform 1 mirrors the image left to right; 0 draws it as it is.
     */
    final void drawImageTransformed(final Image image, final int x, final int y, final int anchor, final int transform, final short[] frame) {
        if (image != null) {
            this.g.drawRegion(image, 0, 0, frame[2], frame[3], (transform == 1) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + frame[0], y + frame[1], anchor);
        }
    }

    /**
     * Runs the commands of a layout array up to 255, at coordinates relative to x and y.
     */
    final void drawLayout(final short[] layout, final int x, final int y) {
        int i = 0;
        while (layout[i] != 255) {
            switch (layout[i]) {
                case 2: {
                    this.g.setColor(layout[i + 1]);
                    i += 2;
                    break;
                }
                case 3: {
                    this.g.setColor(layout[i + 1], layout[i + 2], layout[i + 3]);
                    i += 4;
                    break;
                }
                case 5: {
                    this.drawHLine(x + layout[i + 1], x + layout[i + 2], y + layout[i + 3]);
                    i += 4;
                    break;
                }
                case 8: {
                    this.drawRect(x + layout[i + 1], y + layout[i + 2], layout[i + 3], layout[i + 4]);
                    i += 5;
                    break;
                }
                case 9: {
                    this.fillRect(x + layout[i + 1], y + layout[i + 2], layout[i + 3], layout[i + 4]);
                    i += 5;
                    break;
                }
                case 10: {
                    this.drawImage(this.images[layout[i + 1]][layout[i + 2]], x + layout[i + 3], y + layout[i + 4], layout[i + 5], this.imageInfo(layout[i + 1], layout[i + 2]));
                    i += 6;
                    break;
                }
                case 11: {
                    this.drawImageTransformed(this.images[layout[i + 1]][layout[i + 2]], x + layout[i + 3], y + layout[i + 4], layout[i + 5], layout[i + 6], this.imageInfo(layout[i + 1], layout[i + 2]));
                    i += 7;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("layout command " + layout[i]);
                }
            }
        }
    }

    final void drawString(final int x, final int y, final String s, final int anchor, final int rgb) {
        this.g.setColor(rgb);
        DrawUtil.drawStringAt(s, x, y, anchor);
    }

    /**
     * A caption: the text in the text colour over a black shadow one pixel lower.
     */
    final void drawCaption(final int x, final int y, final String s, final int anchor) {
        this.g.setColor(0);
        DrawUtil.drawStringAt(s, x, y + 1, anchor);
        this.g.setColor(this.textRgb);
        DrawUtil.drawStringAt(s, x, y, anchor);
    }

    final void fillRect(final int x, final int y, final int w, final int h) {
        this.g.fillRect(x, y, w, h);
    }

    final void drawRect(final int x, final int y, final int w, final int h) {
        this.g.drawRect(x, y, w, h);
    }

    final void drawHLine(final int x1, final int x2, final int y) {
        this.g.drawLine(x1, y, x2, y);
    }

    /**
     * Covers the box from (x1, y1) to (x2, y2) with a translucent colour: the alpha of argb over
     * the colour rgb.
     */
    final void fillShade(final int x1, final int y1, final int x2, final int y2, final int argb, final int rgb) {
        final int w = x2 - x1;
        final int h = y2 - y1;
        if (w <= 0 || h <= 0) {
            return;
        }
        final int[] pixels = new int[w * h];
        final int colour = (argb & 0xFF000000) | (rgb & 0xFFFFFF);
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = colour;
        }
        this.g.drawRGB(pixels, 0, w, x1, y1, w, h, true);
    }

    /**
     * Wraps s into lines no wider than the 150 px window less margin on each side, lineGap pixels
     * apart. With oneLine the text stays on one line. extraLines counts the lines below the
     * window's visible ones.
     */
    final void setText(final String s, final short lineGap, final int margin, final boolean oneLine) {
        final TextBlock block = this.textBlock;
        final int width = 150 - 2 * margin;
        block.lineCount = 0;
        block.firstLine = 0;
        block.lineHeight = this.font.getHeight() + lineGap;
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            final boolean end = i == s.length() || s.charAt(i) == '\n';
            if (end || (!oneLine && i > start && this.font.substringWidth(s, start, i - start + 1) > width)) {
                if (block.lineCount == block.lines.length) {
                    final String[] grown = new String[block.lines.length * 2];
                    System.arraycopy(block.lines, 0, grown, 0, block.lines.length);
                    block.lines = grown;
                }
                block.lines[block.lineCount++] = s.substring(start, i);
                start = (end) ? i + 1 : i;
            }
        }
        block.extraLines = DrawUtil.max(0, block.lineCount - TextBlock.VISIBLE_HEIGHT / block.lineHeight);
    }

    /**
     * Draws the visible lines of the last setText from firstLine on, in the text colour.
     */
    final void drawText(final int x, final int y, final int firstLine, final int anchor) {
        final TextBlock block = this.textBlock;
        block.firstLine = firstLine;
        this.g.setColor(this.textRgb);
        final int last = DrawUtil.min(block.lineCount, firstLine + TextBlock.VISIBLE_HEIGHT / block.lineHeight);
        for (int i = firstLine; i < last; ++i) {
            DrawUtil.drawStringAt(block.lines[i], x, y + (i - firstLine) * block.lineHeight, anchor);
        }
    }

    final int valueAt(final short[] array, final int index) {
        return array[index];
    }

    /**
     * A random whole number with lo <= r < hi.
     */
    final int random(final int lo, final int hi) {
        return lo + this.rng.nextInt(hi - lo);
    }

    final int codeAt(final String s, final int index) {
        return s.charAt(index);
    }

    final String concat(final String a, final String b) {
        return a + b;
    }

    /**
     * The lines of the text that setText wrapped last.
     */
    static final class TextBlock
    {
        /**
         * The height in pixels that a text window shows.
         */
        static final int VISIBLE_HEIGHT = 112;
        String[] lines = new String[8];
        int lineCount;
        int lineHeight = 1;
        int firstLine;
        int extraLines;
    }
}
