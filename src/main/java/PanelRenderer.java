/**
 * Draws the frames, windows, numbers, labels and cursors of the menu and the dialogs. x and y are
 * the top left of the menu frame.
 */
final class PanelRenderer
{
    /**
     * Window and frame colours by style: fill, then border.
     */
    private static final int[][] STYLE_COLOURS = { { 0, 16312244 }, { 2171169, 16312244 }, { 2631720, 16494365 } };
    /**
     * Cursor boxes by kind, around the point passed: 0 tab, 1 attribute row, 2 equipment slot,
     * 3 icon cell.
     */
    private static final short[][] CURSOR_BOXES = { { -2, 4, 16, 16 }, { -9, -9, 18, 18 }, { -10, -10, 20, 19 }, { -8, -8, 16, 16 } };
    int x = 72;
    int y = 26;

    /**
     * Draws value right aligned so that its last digit ends at x.
     */
    final void drawNumber(final int value, final int x, final int y) {
        GameContext.fillColor(16777215);
        DrawUtil.drawStringAt(String.valueOf(value), x, y - 4, 24);
    }

    final void drawCursor(final int x, final int y, final int kind) {
        final short[] box = CURSOR_BOXES[kind];
        GameContext.fillColorRgb(251, 176, 29);
        GameContext.renderer.drawRect(x + box[0], y + box[1], box[2], box[3]);
        GameContext.renderer.drawRect(x + box[0] + 1, y + box[1] + 1, box[2] - 2, box[3] - 2);
    }

    /**
     * A window of (w + 16) by (h + 36) at x, y with its title on a bar at the top. With shaded
     * set, the screen behind it is darkened first.
     */
    final void drawWindow(final int x, final int y, final int w, final int h, final String title, final boolean shaded, final int style) {
        if (shaded) {
            GameContext.renderer.fillShade(0, 0, 320, 240, Integer.MIN_VALUE, 0);
        }
        drawFrame(x, y, w + 16, h + 36, style);
        GameContext.fillColorRgb(96, 78, 68);
        GameContext.renderer.fillRect(x + 4, y + 4, w + 8, 18);
        GameContext.renderer.drawString(x + (w + 16) / 2, y + 5, title, 17, 16777215);
    }

    static void drawFrame(final int x, final int y, final int w, final int h, final int style) {
        GameContext.fillColor(STYLE_COLOURS[style][0]);
        GameContext.renderer.fillRect(x, y, w, h);
        GameContext.fillColor(STYLE_COLOURS[style][1]);
        GameContext.renderer.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    static void drawLevel(final int level, final int x, final int y) {
        drawLabelAt(new StringBuffer("Lv.").append(level).toString(), x, y, 20);
    }

    /**
     * A label right aligned at x.
     */
    static void drawLabel(final String s, final int x, final int y) {
        drawLabelAt(s, x, y, 24);
    }

    /**
     * White text over a black shadow.
     */
    static void drawLabelAt(final String s, final int x, final int y, final int anchor) {
        GameContext.fillColor(0);
        DrawUtil.drawStringAt(s, x + 1, y + 1, anchor);
        GameContext.fillColor(16777215);
        DrawUtil.drawStringAt(s, x, y, anchor);
    }
}
