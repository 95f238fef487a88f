/*
 * Draws a row of tabs and tracks which one is selected, all through static state. setup must run
 * before paint or moveSelection, because it stores the label and icon arrays and works out the
 * horizontal layout that paint reads.
 */
import javax.microedition.lcdui.Graphics;

public class TabBar {

    private static String[] labels;
    private static int[] icons;
    public static int selected;
    
    private static int mode;
    private static int spacing;
    private static int offset;
    
    public static void setup(int type, String[] texts, int[] iconIds, int defaultIdx) {
        mode = type;
        labels = texts;
        icons = iconIds;
        selected = defaultIdx;
        
        // Spread the tabs evenly across the screen width
        int width = GameScreen.font.stringWidth(texts[0]);
        int totalWidth = GameScreen.screenWidth - 6;
        // Only the first label's width is used for every tab. For example, a screen width of 176
        // with 3 labels of width 30 gives margin (170 - 90) / 4 = 20, so offset is 23 and spacing
        // is 50.
        int margin = (totalWidth - (width * texts.length)) / (texts.length + 1);
        offset = margin + 3;
        spacing = margin + width;
    }
    
    public static void paint(Graphics g, boolean attached) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        // These values overwrite the fields computed by setup, so later non-attached paints keep
        // the 15/60 layout until setup runs again.
        if (attached) {
            w = 176;
            h = 220;
            offset = 15;
            spacing = 60;
        }
        GameCanvas.drawBox(g, 0, 0, w, h, true);
        
        g.setColor(0x580000);
        g.drawLine(1, GameScreen.fontHeight + 8, w - 2, GameScreen.fontHeight + 8);
        
        for (int i = 0; i < labels.length; i++) {
            if (mode == 0) {
                int y = 6;
                int col = 0x66686D;
                // The selected tab is drawn 2 pixels higher and in a different color.
                if (selected == i) {
                    y = 4;
                    col = 0x9589F0;
                }
                g.setColor(col);
                g.drawString(labels[i], offset + i * spacing, y, Graphics.TOP | Graphics.LEFT);
            } else {
                // Icon mode: only the selected tab shows its label
                if (selected == i) {
                    g.drawString(labels[i], offset + i * spacing, 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Icons are looked up by tab index, so in this mode the icon array must be at
                    // least as long as the label array.
                    GameScreen.iconSheet.drawFrame(g, icons[i], offset + i * spacing, 5);
                }
            }
        }
    }
    
    /**
     * A direction of 2 steps the index down and 5 steps it up. It returns true only when the index
     * changed, so it returns false at either end and for any other direction.
     */
    public static boolean moveSelection(int dir) {
        if (dir == 2 && selected > 0) {
            selected--;
            return true;
        }
        if (dir == 5 && selected < labels.length - 1) {
            selected++;
            return true;
        }
        return false;
    }
}
