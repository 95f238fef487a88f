/*
 * Runs the walking scene. The constructor loads the sprite sheets and stage 0, puts the player on
 * tile (5, 5), starts script frame 0 and then starts the game thread. Every 100 ms the thread sets
 * the previous tile to the current one and repaints, so a step taken in keyPressed shows as under
 * way until the next tick. paint hands the facing, the tile and the Graphics to TileMap.draw.
 * While scene.frameId is not -1 the direction keys are ignored and FIRE advances the frame's items
 * through frameStep and dialogPage, which the tests also read; key 0 opens the menu screen at any
 * time.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: it holds the stage, the player and the running script, walks the
 * player on direction keys and repaints from its game loop.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Image screenBuffer, mapCache;
    // The cache starts at no stage, so the first draw redraws the whole map.
    public static byte cachedStage = -1;
    public static byte cachedOffsetX, cachedOffsetY;
    // The tile the player is leaving; equal to the player's tile while it stands.
    public static int prevTileX, prevTileY;
    public static SpriteSheet playerSprite;

    public static Scene scene = new Scene();
    /**
     * frameStep indexes the running frame's item list and dialogPage the page of that item's text;
     * advanceScript resets both to 0 when a step or the frame ends.
     */
    public static int frameStep, dialogPage;

    // The dialog font, set on the screen's Graphics; TileMap wraps full-screen text in the same font.
    public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Full-width characters a dialog line holds, with a margin of 8 pixels each side.
    public static int lineChars = (176 - 16) / textFont.charWidth('中');

    private Display display;
    TileMap map = new TileMap();
    // Direction numbers follow TileMap: 1 is x-1, 3 is y-1, 5 is x+1, 7 is y+1.
    private int direction = 7;
    /**
     * The player's tile, with x across and y down, as in the map's tiles[x][y].
     */
    int tileX = 5, tileY = 5;

    /**
     * Everything the first paint needs is loaded before the thread starts, so run() never repaints
     * a half-built canvas. A missing resource throws IOException out of the constructor.
     */
    public GameCanvas(Display display) throws IOException {
        this.display = display;
        setFullScreenMode(true);
        screenBuffer = Image.createImage(176, 220);
        mapCache = Image.createImage(176, 220);
        TileMap.spriteSheet = new SpriteSheet("/tiles");
        playerSprite = new SpriteSheet("/player");
        GameScreen.iconSheet = new SpriteSheet("/icons");
        this.map.load(getClass().getResourceAsStream("/stage0.bin"), (byte) 0);
        // moveTo also sets the map offset, so the stage opens on the player's tile.
        moveTo(this.tileX, this.tileY);
        prevTileX = this.tileX;
        prevTileY = this.tileY;
        // The stage's script frame 0 runs when the stage is entered.
        scene.frameId = 0;
        frameStep = 0;
        dialogPage = 0;
        new Thread(this).start();
    }

    /**
     * Keeps the map's offset equal to the player's tile; the byte casts keep the value only for
     * tiles from -128 to 127.
     */
    private void moveTo(int x, int y) {
        this.tileX = x;
        this.tileY = y;
        this.map.offsetX = (byte) x;
        this.map.offsetY = (byte) y;
    }

    public void run() {
        while (true) {
            // The tick after a step ends it.
            prevTileX = this.tileX;
            prevTileY = this.tileY;
            // repaint queues a paint rather than drawing on this thread.
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and with it the repainting.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        // The font is set before the map draws, so text drawn during this paint uses textFont.
        g.setFont(textFont);
        this.map.draw(g, this.direction, this.tileX, this.tileY);
    }

    protected void keyPressed(int keyCode) {
        // This is checked before the script test, so key 0 opens the menu even mid-script; the
        // menu is given this canvas to return to.
        if (keyCode == KEY_NUM0) {
            this.display.setCurrent(new GameScreen(this.display, this));
            return;
        }
        int action = getGameAction(keyCode);
        // A running frame keeps the player still: other keys are swallowed and FIRE steps the
        // script.
        if (scene.frameId != -1) {
            if (action == FIRE) {
                advanceScript();
                repaint();
            }
            return;
        }
        // A game action is a single value, so at most one of dx and dy is nonzero.
        int dx = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
        int dy = action == UP ? -1 : action == DOWN ? 1 : 0;
        if (dx == 0 && dy == 0) {
            return;
        }
        // The facing changes even when the step is blocked, so the player turns toward a wall.
        // LEFT gives dx -1 and so direction 1.
        this.direction = dx < 0 ? 1 : dy < 0 ? 3 : dx > 0 ? 5 : 7;
        if (this.map.isWalkable(this.tileX + dx, this.tileY + dy)) {
            // The old tile is kept until the next tick, so any paint before then shows the step
            // under way.
            prevTileX = this.tileX;
            prevTileY = this.tileY;
            moveTo(this.tileX + dx, this.tileY + dy);
        }
        repaint();
    }

    /**
     * A dialog turns to its next page while text remains past the page, else the next step
     * starts; after the last step no frame runs.
     */
    private void advanceScript() {
        // The current step's item; its kind decides how it is advanced.
        byte item = this.map.frameItems[scene.frameId][frameStep];
        if (this.map.itemKind[item] == 6) {
            byte stringIndex = this.map.itemTextIndex[item];
            // stringEnd is inclusive, so a text running from 10 to 19 has 10 characters.
            int length = this.map.stringEnd[stringIndex] + 1 - this.map.stringStart[stringIndex];
            // The speaker's name, 3 characters, stands before the text of speakers 1 and 2.
            if (this.map.itemParam[item] == 1 || this.map.itemParam[item] == 2) {
                length += 3;
            }
            // A page holds two lines of lineChars characters. With lineChars 10 and a length of
            // 45, pages 0 and 1 turn (20 < 45, 40 < 45), and the third FIRE, at 60, moves on to
            // the next step.
            if ((dialogPage + 1) * lineChars * 2 < length) {
                dialogPage++;
                return;
            }
        }
        dialogPage = 0;
        frameStep++;
        // After the last item the frame ends, and frameId -1 lets the direction keys walk again.
        if (frameStep >= this.map.frameItems[scene.frameId].length) {
            frameStep = 0;
            scene.frameId = -1;
        }
    }

    /**
     * The framed panel from (left, top) to (right, bottom), filled when fill is true.
     */
    public static void drawBox(Graphics g, int left, int top, int right, int bottom, boolean fill) {
        if (fill) {
            // The fill goes first so the frame lines are drawn over its edges.
            g.setColor(0xF0E8D0);
            g.fillRect(left, top, right - left, bottom - top);
        }
        g.setColor(0x580000);
        // drawRect covers width + 1 pixels, so the outer line runs over left..right and
        // top..bottom inclusive; the inner line is inset 2 pixels on each side.
        g.drawRect(left, top, right - left, bottom - top);
        g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
    }

    /**
     * A script message: its text in a box over the map.
     */
    public static void drawMessage(Graphics g, String text) {
        int width = textFont.stringWidth(text) + 16;
        // This parses as (176 - width) >> 1, which centres the box: a text 100 pixels wide gives
        // width 116 and left 30.
        int left = 176 - width >> 1;
        drawBox(g, left, 90, left + width, 100 + textFont.getHeight(), true);
        g.setColor(0);
        // The text sits 8 pixels in from the box's left edge and 5 pixels below its top at y 90.
        g.drawString(text, left + 8, 95, Graphics.TOP | Graphics.LEFT);
    }
}
