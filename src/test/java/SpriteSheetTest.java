/*
 * Checks that isInside and overlaps count a frame's edge pixels, using frame 7 of the tile sheet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteSheetTest {

    @Test
    public void boundsAreIncludedInBothTests() throws Exception {
        // Starting the MIDlet builds GameCanvas, which loads TileMap.spriteSheet.
        Emulator.start();
        // Frame 7 of the tiles is 24x24, drawn 4 right of and 12 above its anchor.
        SpriteSheet tiles = TileMap.spriteSheet;
        // The frame spans 4..27 across and -12..11 down: the exact bounds pass, and moving one
        // edge inward fails.
        assertTrue(tiles.isInside(7, 0, 0, 4, -12, 27, 11));
        assertFalse(tiles.isInside(7, 0, 0, 5, -12, 27, 11));
        assertFalse(tiles.isInside(7, 0, 0, 4, -12, 27, 10));
        // Touching at the corner pixel (27, 11) or (4, -12) counts as an overlap; one pixel past
        // the edge does not.
        assertTrue(tiles.overlaps(7, 0, 0, 27, 11, 40, 40));
        assertTrue(tiles.overlaps(7, 0, 0, -9, -20, 4, -12));
        assertFalse(tiles.overlaps(7, 0, 0, 28, 0, 40, 40));
        assertFalse(tiles.overlaps(7, 0, 0, 0, -20, 40, -13));
    }
}
