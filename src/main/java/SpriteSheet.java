/*
 * Loads one image and turns its text table into six shorts per frame. Drawing and both bounds
 * tests then read the same offsets from that table.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One PNG cut into frames. The frame table is a text resource beside the PNG, one line a frame:
 * its rectangle in the PNG (x y width height) and its offset from the anchor (dx dy).
 */
public final class SpriteSheet {

    private Image image;
    /**
     * Six values per frame, starting at index frame * 6: x, y, width, height, dx, dy.
     */
    private short[] table;

    /**
     * Loads name + ".png" and its frame table name + ".txt".
     */
    public SpriteSheet(String name) throws IOException {
        this.image = Image.createImage(name + ".png");
        InputStream stream = getClass().getResourceAsStream(name + ".txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The resource is read into memory one byte at a time before it is parsed.
        for (int c = stream.read(); c != -1; c = stream.read()) {
            bytes.write(c);
        }
        stream.close();
        // The added space closes a number that ends the file, which would otherwise not be
        // counted.
        bytes.write(' ');
        byte[] text = bytes.toByteArray();
        // Every number needs at least one digit byte, so the count never exceeds this length.
        short[] numbers = new short[text.length];
        int count = 0;
        boolean inNumber = false;
        int sign = 1;
        for (int i = 0; i < text.length; i++) {
            int c = text[i];
            // A '-' makes the digits after it negative: "-12" gives -1, then -12. Any other
            // non-digit after digits ends the number, so spaces and line breaks both act as
            // separators.
            if (c == '-') {
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                numbers[count] = (short) (numbers[count] * 10 + sign * (c - '0'));
                inNumber = true;
            } else if (inNumber) {
                count++;
                inNumber = false;
                sign = 1;
            }
        }
        this.table = new short[count];
        System.arraycopy(numbers, 0, this.table, 0, count);
    }

    /**
     * Draws one frame with its anchor at (x, y).
     */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        // A frame past the end of the table throws ArrayIndexOutOfBoundsException.
        int i = frame * 6;
        g.drawRegion(this.image, this.table[i], this.table[i + 1], this.table[i + 2], this.table[i + 3], Sprite.TRANS_NONE,
                x + this.table[i + 4], y + this.table[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * True when the frame drawn at (x, y) lies wholly within left..right by top..bottom, bounds
     * included.
     */
    public boolean isInside(int frame, int x, int y, int left, int top, int right, int bottom) {
        int i = frame * 6;
        int frameLeft = x + this.table[i + 4];
        int frameTop = y + this.table[i + 5];
        // The right and bottom edges are inclusive. Frame 7 of the tiles drawn at (0, 0) spans
        // 4..27 across and -12..11 down.
        return frameLeft >= left && frameTop >= top && frameLeft + this.table[i + 2] - 1 <= right
                && frameTop + this.table[i + 3] - 1 <= bottom;
    }

    /**
     * True when the frame drawn at (x, y) shares any pixel with left..right by top..bottom.
     */
    public boolean overlaps(int frame, int x, int y, int left, int top, int right, int bottom) {
        int i = frame * 6;
        int frameLeft = x + this.table[i + 4];
        int frameTop = y + this.table[i + 5];
        // True when the inclusive spans cross on both axes, so touching at a single corner pixel
        // counts.
        return frameLeft <= right && frameTop <= bottom && frameLeft + this.table[i + 2] - 1 >= left
                && frameTop + this.table[i + 3] - 1 >= top;
    }
}
