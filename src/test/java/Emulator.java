/*
 * Drives the game in MicroEmulator for the tests. start() runs the MIDlet headless once, and
 * current() waits until a screen of a given type is shown. press() runs key presses and a paint as
 * one task on the display's event thread, waits for it, then copies the painted image into pixels.
 * As a Graphics subclass, it forwards the drawing calls it overrides to an offscreen 176x220 image
 * and records each drawString's text, place and current colour in parallel lists.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator once, and drives the current canvas on the emulator's
 * event thread, as the emulator itself does. A paint goes to an image, and the strings drawn are
 * noted with their place and colour.
 */
final class Emulator extends Graphics {

    static Display display;

    final int[] pixels = new int[176 * 220];
    /**
     * texts and places share indexes: entry i of each belongs to the i-th string drawn.
     */
    final List<String> texts = new ArrayList<String>();
    final List<int[]> places = new ArrayList<int[]>();
    private final Image image = Image.createImage(176, 220);
    private final Graphics target = this.image.getGraphics();
    /**
     * The last colour set, which is stored with each string drawn after it.
     */
    private int color;

    /** A blank 176x220 screen to paint on; read() takes its pixels. */
    Emulator() {
    }

    Emulator read() {
        // This copies the image as it is at that moment; later drawing is not seen until read() is
        // called again.
        this.image.getRGB(this.pixels, 0, 176, 0, 0, 176, 220);
        return this;
    }

    /**
     * synchronized together with the null check, so every test class can call start() and the
     * MIDlet is launched only once.
     */
    static synchronized Canvas start() throws Exception {
        if (display == null) {
            // The tests cast the shown canvas to GameCanvas and read its statics, which works only
            // when the MIDlet's classes come from the same class loader as the tests'.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        }
        return current(GameCanvas.class);
    }

    /** The current screen, once a setCurrent to that type has taken effect. */
    static Canvas current(Class<?> type) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds. If the type never shows, cast throws
        // ClassCastException, or returns null when nothing is shown.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return (Canvas) type.cast(display.getCurrent());
    }

    static void onEventThread(final Runnable task) throws Exception {
        // The latch holds the test thread until the task has run.
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    // The countdown is in finally so that a task which throws does not leave await
                    // blocked; the exception itself stays on the event thread.
                    done.countDown();
                }
            }
        });
        done.await();
    }

    /** Presses the keys on the canvas, then paints it as the screen shows it. */
    static Emulator press(final Canvas canvas, final int... keyCodes) throws Exception {
        final Emulator screen = new Emulator();
        onEventThread(new Runnable() {
            public void run() {
                // keyPressed and paint are protected. Calling them through the concrete classes of
                // this package is allowed, where a call through a Canvas reference would not be.
                if (canvas instanceof GameCanvas) {
                    for (int keyCode : keyCodes) {
                        ((GameCanvas) canvas).keyPressed(keyCode);
                    }
                    ((GameCanvas) canvas).paint(screen);
                } else {
                    for (int keyCode : keyCodes) {
                        ((GameScreen) canvas).keyPressed(keyCode);
                    }
                    ((GameScreen) canvas).paint(screen);
                }
            }
        });
        // This is read after the event-thread task has finished, so the image holds the whole
        // paint.
        return screen.read();
    }

    int pixel(int x, int y) {
        // Drops the alpha byte; the pixel (88, 200) sits at index 200 * 176 + 88.
        return this.pixels[y * 176 + x] & 0xFFFFFF;
    }

    /** Place and colour {x, y, color} of the first string drawn that equals text, or null. */
    int[] placeOf(String text) {
        int i = this.texts.indexOf(text);
        return i < 0 ? null : this.places.get(i);
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.texts.add(text);
        this.places.add(new int[] {x, y, this.color});
        this.target.drawString(text, x, y, anchor);
    }

    public void setColor(int color) {
        this.color = color;
        this.target.setColor(color);
    }

    public void setFont(Font font) {
        this.target.setFont(font);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        this.target.drawImage(image, x, y, anchor);
    }

    public void drawRegion(Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
        this.target.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.target.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        this.target.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.target.drawLine(x1, y1, x2, y2);
    }
}
