/*
 * Checks TabBar's layout: setup with a default tab, then paints in text mode, unattached and
 * attached, each on the emulator's event thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TabBarTest {

    private static final String[] LABELS = {"One", "Two", "Six"};

    private static Emulator paint(final boolean attached) throws Exception {
        final Emulator screen = new Emulator();
        Emulator.onEventThread(new Runnable() {
            public void run() {
                // TabBar keeps static state, so setup must run before these paints.
                TabBar.paint(screen, attached);
            }
        });
        return screen.read();
    }

    @Test
    public void textModeSelectsTheDefaultTabRaisedAndRecoloured() throws Exception {
        Emulator.start();
        // The last argument becomes the selection.
        TabBar.setup(0, LABELS, new int[] {0, 1, 2}, 1);
        assertEquals(1, TabBar.selected);
        Emulator screen = paint(false);
        int width = GameScreen.font.stringWidth(LABELS[0]);
        // The test takes all three labels to be as wide as "One". They share the width less 6 in
        // four equal gaps: with width 20 the gap is (170 - 60) / 4 = 27, and the labels start at
        // 30, 77 and 124.
        int margin = (GameScreen.screenWidth - 6 - 3 * width) / 4;
        assertArrayEquals(new int[] {margin + 3, 6, 0x66686D}, screen.placeOf("One"));
        // The selected label stands 2 pixels higher and in its own colour.
        assertArrayEquals(new int[] {2 * margin + width + 3, 4, 0x9589F0}, screen.placeOf("Two"));
        assertArrayEquals(new int[] {3 * margin + 2 * width + 3, 6, 0x66686D}, screen.placeOf("Six"));
        // Action 1 does not move the selection, so it returns false.
        assertFalse(TabBar.moveSelection(1));

        // Attached to a 176x220 screen, the tabs stand at 15, 75 and 135.
        screen = paint(true);
        assertEquals(135, screen.placeOf("Six")[0]);
        assertEquals(0xF0E8D0, screen.pixel(100, 100));
    }
}
