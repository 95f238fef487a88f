/*
 * Runs the game as a player would. One MIDlet is started for the class and its canvas is kept in a
 * static. Tests run in name order: the script tests first, then the walking tests, and the menu
 * test, whose name starts with z, last. Each test starts from the script position, player tile and
 * screen that the one before left, so a failure or a reordering upsets those after it. The sleeps
 * let the game's 100 ms tick end a step.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program as a user runs it: the MIDlet started in MicroEmulator, its stage's script, then
 * walking, then the menu. The tests run in name order, each going on from where the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    private static GameCanvas game;
    /**
     * Key codes are asked of the canvas, because which key maps to each game action is up to the
     * device.
     */
    private static int up, down, left, right, fire;

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        game = (GameCanvas) Emulator.start();
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        left = game.getKeyCode(Canvas.LEFT);
        right = game.getKeyCode(Canvas.RIGHT);
        fire = game.getKeyCode(Canvas.FIRE);
    }

    private static String text(int index) {
        // Uses the same inclusive end as advanceScript.
        return game.map.text.substring(game.map.stringStart[index], game.map.stringEnd[index] + 1);
    }

    /**
     * Scans the inclusive rectangle for any pixel of that colour.
     */
    private static boolean shows(Emulator screen, int left, int top, int right, int bottom, int color) {
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (screen.pixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void script1FullScreenTextHidesTheMapAndWrapsAtThePanel() throws Exception {
        // With no keys this only paints the first item of script frame 0.
        Emulator screen = Emulator.press(game);
        // The border colour that drawBox uses.
        assertEquals(0x580000, screen.pixel(88, 200));
        // The first string drawn stands before a line break, and the rest join with nothing
        // between them. The joined lines must give back text(0) with no character lost or added.
        StringBuffer shown = new StringBuffer(screen.texts.get(0));
        for (int i = 1; i < screen.texts.size(); i++) {
            String line = screen.texts.get(i);
            // Each wrapped line fits in 166 pixels and starts at x 5.
            assertTrue(line, GameCanvas.textFont.stringWidth(line) <= 166);
            assertEquals(5, screen.places.get(i)[0]);
            shown.append(i == 1 ? "\n" : "").append(line);
        }
        // More than two strings are drawn, so the text really wrapped.
        assertTrue(screen.texts.size() > 2);
        assertEquals(text(0), shown.toString());
    }

    @Test
    public void script2DialogsNameTheSpeakerAndTurnPages() throws Exception {
        // FIRE moves to step 1, a dialog from speaker 1.
        Emulator screen = Emulator.press(game, fire);
        String first = "吉尔：" + text(1);
        // The whole line is recorded in black, and the speaker's prefix is drawn again on its own
        // in another colour.
        assertEquals(0, screen.placeOf(first)[2]);
        assertEquals(9800176, screen.placeOf("吉尔：")[2]);
        assertEquals(0xF0E8D0, screen.pixel(88, 210));

        int lineChars = GameCanvas.lineChars;
        String second = "吉鲁：" + text(2);
        // The second dialog needs more than one page of two lines.
        assertTrue(second.length() > 2 * lineChars);
        screen = Emulator.press(game, fire);
        // The first page: two lines of lineChars characters each, then the speaker's prefix drawn
        // again.
        assertEquals(Arrays.asList(second.substring(0, lineChars), second.substring(lineChars, 2 * lineChars), "吉鲁："),
                screen.texts);
        assertEquals(9800176, screen.placeOf("吉鲁：")[2]);
        // Each further FIRE turns a page while page * 2 * lineChars is below the length. Later
        // pages show the next slice of the text and no speaker prefix.
        for (int page = 1; page * 2 * lineChars < second.length(); page++) {
            screen = Emulator.press(game, fire);
            assertEquals(page, GameCanvas.dialogPage);
            String rest = second.substring(page * 2 * lineChars, Math.min((page + 1) * 2 * lineChars, second.length()));
            assertEquals(rest.substring(0, Math.min(lineChars, rest.length())), screen.texts.get(0));
            assertNull(screen.placeOf("吉鲁："));
        }
        // Turning pages never changes the step.
        assertEquals(2, GameCanvas.frameStep);
    }

    @Test
    public void script3MessageShowsOverTheMapAndEndsTheScript() throws Exception {
        // With the last page already shown, this FIRE moves to step 3, the message, and resets the
        // page.
        Emulator screen = Emulator.press(game, fire);
        assertEquals(3, GameCanvas.frameStep);
        assertEquals(0, GameCanvas.dialogPage);
        assertEquals(Arrays.asList(text(3)), screen.texts);
        // (88, 93) lies inside the message box drawn from y 90, and the map's green still shows
        // below it.
        assertEquals(0xF0E8D0, screen.pixel(88, 93));
        assertTrue(shows(screen, 0, 150, 175, 219, 0x4A8A3A));

        // UP is swallowed while the frame runs. FIRE then passes the last item and ends the frame,
        // so the player is still on row 5.
        screen = Emulator.press(game, up, fire);
        assertEquals(-1, GameCanvas.scene.frameId);
        assertTrue(screen.texts.isEmpty());
        assertEquals(5, game.tileY);
    }

    @Test
    public void walk1PlayerStepsOnlyOntoWalkableTilesInsideTheMap() throws Exception {
        // Each step is a key and the tile expected after it; the trailing comments mark the moves
        // that stay put.
        int[][] steps = {{up, 5, 4}, {up, 5, 3}, {up, 5, 2}, {up, 5, 1}, {up, 5, 0}, {up, 5, 0}, // the map's edge
            {down, 5, 1}, {down, 5, 2}, {right, 6, 2}, {right, 7, 2}, {right, 7, 2}, // tile 7
            {down, 7, 3}, {down, 7, 4}, {down, 7, 5}, {left, 7, 5}, // tile 10, drawn but blocked
            {up, 7, 4}, {left, 6, 4}, {left, 5, 4}, {down, 5, 5}};
        for (int[] step : steps) {
            Emulator.press(game, step[0]);
            assertEquals(step[1] + "," + step[2], game.tileX + "," + game.tileY);
        }
    }

    @Test
    public void walk2StageIsDrawnWithActiveObjectsAndRedrawnFromTheCache() throws Exception {
        // Lets the tick end the last test's step so the player is standing.
        Thread.sleep(300);
        Emulator screen = Emulator.press(game);
        // The crate at (4, 7) is active, the one at (2, 2) is not.
        assertEquals(0xA0602A, screen.pixel(40, 100));
        assertFalse(shows(screen, 77, 34, 100, 57, 0xA0602A));
        assertTrue(Arrays.asList(0x4A8A3A, 0x5C9A44, 0x3F7A30).contains(screen.pixel(88, 180)));

        // Moves left and, after the ticks, paints from the shifted offset. The cache this leaves
        // must equal a full redraw, which resetting cachedStage forces.
        Emulator.press(game, left);
        Thread.sleep(300);
        Emulator.press(game);
        int[] shifted = new int[176 * 220];
        GameCanvas.mapCache.getRGB(shifted, 0, 176, 0, 0, 176, 220);
        GameCanvas.cachedStage = -1;
        Emulator.press(game);
        int[] whole = new int[176 * 220];
        GameCanvas.mapCache.getRGB(whole, 0, 176, 0, 0, 176, 220);
        assertArrayEquals(whole, shifted);
        // Back to (5, 5) for the next test.
        Emulator.press(game, right);
        Thread.sleep(300);

        // Up and back down within one tick: half a step off at the cached offset, every tile is
        // redrawn and the crate and the pillar over them.
        screen = Emulator.press(game, up, down);
        assertEquals(0xA0602A, screen.pixel(40, 100));
        assertEquals(0xC8C8C8, screen.pixel(105, 115));
        Thread.sleep(300);
    }

    @Test
    public void walk3PlayerShowsItsDirectionWalksHalfAStepAndStandsBehindObjects() throws Exception {
        List<Integer> standingRight = Arrays.asList(0x3050D0, 0x5070E0);
        List<Integer> walkingUp = Arrays.asList(0xB0A020, 0xF0E070, 0xE0D050);
        // (6, 5) holds tile 10, so the step is refused and the player only turns right.
        Emulator screen = Emulator.press(game, right);
        assertEquals(5, game.tileX);
        assertTrue(standingRight.contains(screen.pixel(85, 90)));
        // The pillar at (6, 5) stands in front of the player and is drawn over it.
        assertEquals(0xC8C8C8, screen.pixel(95, 90));

        // Mid-step, the walking frame shows and the pillar is still drawn at (105, 115).
        screen = Emulator.press(game, up);
        assertTrue(walkingUp.contains(screen.pixel(80, 100)));
        assertEquals(0xC8C8C8, screen.pixel(105, 115));
        // After the tick the step has ended, and that square shows no pillar grey.
        Thread.sleep(300);
        screen = Emulator.press(game);
        assertFalse(shows(screen, 101, 112, 108, 119, 0xC8C8C8));
        // Back to (5, 5), left standing for the menu test.
        Emulator.press(game, down);
        Thread.sleep(300);
    }

    @Test
    public void zMenuOpensAndItsTabsStopAtTheEnds() throws Exception {
        // Key 0 puts a GameScreen on the display, and current waits for it.
        Emulator.press(game, Canvas.KEY_NUM0);
        Canvas menu = Emulator.current(GameScreen.class);
        int[] icons = {0xE0A000, 0x00A0E0, 0xA0E000};
        String[] labels = {"物品", "状态", "系统"};
        // The moves add up over presses: two rights from tab 1 stop at tab 2, and two lefts from
        // tab 1 stop at tab 0.
        int[][] moves = {{}, {right}, {right, right}, {left}, {left, left}};
        int[] selected = {0, 1, 2, 1, 0};
        for (int i = 0; i < moves.length; i++) {
            Emulator screen = Emulator.press(menu, moves[i]);
            // Only the selected tab's label is drawn.
            assertEquals(Arrays.asList(labels[selected[i]]), screen.texts);
            for (int tab = 0; tab < 3; tab++) {
                // The selected tab's icon colour is absent from the bar, while the other two show.
                assertEquals(tab != selected[i], shows(screen, 0, 5, 175, 20, icons[tab]));
            }
        }
        Emulator.press(menu, Canvas.KEY_NUM0);
        // Key 0 gives back the very canvas the game was running, not a new one.
        assertTrue(Emulator.current(GameCanvas.class) == game);
    }
}
