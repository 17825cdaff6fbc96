import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program the phone starts: it shows the game's screen and runs its frames while active.
 */
public final class GameMIDlet extends MIDlet
{
    private GameContext canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameContext();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    protected void pauseApp() {
        this.canvas.stop();
    }

    protected void destroyApp(final boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }
}
