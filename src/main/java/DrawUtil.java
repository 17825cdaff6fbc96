import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Small static helpers shared by every page: numbers, arrays, strings, the clip and sound.
 */
final class DrawUtil
{
    static int abs(final int n) {
        return (n < 0) ? -n : n;
    }

    static int min(final int a, final int b) {
        return (a < b) ? a : b;
    }

    static int max(final int a, final int b) {
        return (a > b) ? a : b;
    }

    static String concatText(final String a, final String b) {
        return new StringBuffer(a).append(b).toString();
    }

    static String formatPair(final String separator, final int a, final int b) {
        return new StringBuffer().append(a).append(separator).append(b).toString();
    }

    /**
     * The first length values of array, padded with 0 when the array is shorter.
     */
    static int[] copyOf(final int[] array, final int length) {
        final int[] copy = new int[length];
        System.arraycopy(array, 0, copy, 0, min(length, array.length));
        return copy;
    }

    static int[] filledArray(final int value, final int length) {
        final int[] array = new int[length];
        for (int i = 0; i < length; ++i) {
            array[i] = value;
        }
        return array;
    }

    /**
     * Reads an index kept in a record: -1 when the position lies outside the record.
     */
    static int resolveIndex(final short[] array, final int index) {
        if (index < 0 || index >= array.length) {
            return -1;
        }
        return array[index];
    }

    /**
     * Draws s in the current colour of the frame's Graphics.
     */
    static void drawStringAt(final String s, final int x, final int y, final int anchor) {
        final Graphics g = GameContext.renderer.g;
        g.setFont(GameContext.renderer.font);
        g.drawString(s, x, y, anchor);
    }

    static void setClip(final int x, final int y, final int w, final int h) {
        GameContext.renderer.g.setClip(x, y, w, h);
    }

    static void resetClip() {
        GameContext.renderer.g.setClip(0, 0, 320, 240);
    }

    /**
     * Plays the given tone as a short beep, only while sound is on in the settings.
     */
    static void playSound(final int tone) {
        if (GameContext.systemMenu.soundOn) {
            try {
                Manager.playTone(60 + tone, 60, 60);
            }
            catch (final MediaException e) {
                // a device that has no tone generator stays silent
            }
        }
    }
}
