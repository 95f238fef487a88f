/*
 * Creates the game canvas on the first startApp and shows it on every start.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // Resuming after pauseApp reuses the canvas, so its thread and stage are not started
        // again.
        if (this.canvas == null) {
            try {
                this.canvas = new GameCanvas(Display.getDisplay(this));
            } catch (IOException e) {
                // A load failure ends startApp with an unchecked exception that carries the
                // IOException's text.
                throw new RuntimeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
