/*
 * Shows the menu. The constructor sets up TabBar's static state with three labels and icons 0 to
 * 2, and paint draws the bar in the menu font. Key 0 puts back the game canvas this screen was
 * given; other keys move the selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screen: a full-screen canvas that shows the tab bar.
 */
public final class GameScreen extends Canvas {

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    public static int screenWidth = 176, screenHeight = 220;
    public static SpriteSheet iconSheet;

    private Display display;
    private Canvas game;

    public GameScreen(Display display, Canvas game) {
        this.display = display;
        this.game = game;
        setFullScreenMode(true);
        // This runs on each opening, so the selection starts again at the last argument, tab 0.
        TabBar.setup(1, new String[] {"物品", "状态", "系统"}, new int[] {0, 1, 2}, 0);
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        TabBar.paint(g, false);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM0) {
            this.display.setCurrent(this.game);
        } else if (TabBar.moveSelection(getGameAction(keyCode))) {
            repaint();
        }
    }
}
