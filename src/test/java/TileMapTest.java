/*
 * Checks TileMap.load against the shipped stage and a hand-built stage, and checks isWalkable
 * against the map's bounds and tile numbers. The map is built directly, without the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class TileMapTest {

    /**
     * A fresh map from the stage resource, loaded as stage 0 just as GameCanvas loads it.
     */
    private static TileMap shippedStage() throws Exception {
        TileMap map = new TileMap();
        map.load(TileMapTest.class.getResourceAsStream("/stage0.bin"), (byte) 0);
        return map;
    }

    private static String text(TileMap map, int index) {
        // The end is inclusive, so an empty text has its end one before its start.
        return map.text.substring(map.stringStart[index], map.stringEnd[index] + 1);
    }

    @Test
    public void loadReadsEveryPartOfTheShippedStage() throws Exception {
        TileMap map = shippedStage();
        // 11x11 tiles, two a byte, high nibble first; the last byte's low nibble is unused.
        assertEquals(11, map.width);
        assertEquals(11, map.height);
        // tiles is indexed [x][y]: (8, 2) holds tile 7, the tile that stops the walk test's step
        // to the right.
        assertEquals(0, map.tiles[0][0]);
        assertEquals(1, map.tiles[1][0]);
        assertEquals(10, map.tiles[6][5]);
        assertEquals(7, map.tiles[8][2]);
        assertEquals(2, map.tiles[10][10]);

        // Parallel arrays for three objects. The third, at x 2, is inactive, matching the crate
        // the walk test does not see.
        assertArrayEquals(new byte[] {6, 4, 2}, map.objectX);
        assertArrayEquals(new byte[] {8, 7, 7}, map.objectSprite);
        assertArrayEquals(new byte[] {1, 1, 0}, map.objectActive);

        // Entity kind 1 and item kind 16 carry no parameter byte.
        assertArrayEquals(new byte[] {1, 3}, map.entityKind);
        assertArrayEquals(new byte[] {0, 9}, map.entityParam);
        assertArrayEquals(new byte[] {5}, map.entityExtraA);
        assertArrayEquals(new byte[] {6}, map.entityExtraB);
        // Items 1 and 2 are kind 6, the dialogs that advanceScript pages through, and item 3 is
        // the message.
        assertArrayEquals(new byte[] {8, 6, 6, 7, 16}, map.itemKind);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 0}, map.itemParam);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, map.itemTextIndex);

        assertEquals(1, map.frameCount);
        assertArrayEquals(new byte[] {0, 0}, map.frameData[0]);
        // Frame 0 runs items 0 to 3, so the script has four steps.
        assertArrayEquals(new byte[] {0, 1, 2, 3}, map.frameItems[0]);

        assertEquals("我们终于到了这座城。", text(map, 1));
        assertEquals("获得了城门的钥匙。", text(map, 3));

        assertEquals(1, map.extraFlag);
        assertEquals(2, map.extraCount);
        assertArrayEquals(new byte[] {1, 2}, map.extraKeys);
        assertArrayEquals(new byte[] {10, 20}, map.extraValues);
    }

    @Test
    public void loadCutsEmptyTextsAndStopsAtANonPositiveExtraCount() throws Exception {
        // A 1x1 stage: 0x30 puts 3 in the tile's high nibble. The texts "a", an empty one and "b"
        // are split at '|', and the final -1 is a non-positive extra count.
        byte[] stage = {1, 1, 0x30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 8, 0, 'a', 0, '|', 0, '|', 0, 'b', -1};
        TileMap map = new TileMap();
        map.load(new ByteArrayInputStream(stage), (byte) 1);
        assertEquals(3, map.tiles[0][0]);
        assertEquals("a", text(map, 0));
        assertEquals("", text(map, 1));
        assertEquals("b", text(map, 2));
        // A non-positive extra count leaves the extra arrays unset.
        assertNull(map.extraKeys);
    }

    @Test
    public void isWalkableAllowsTilesBelowSevenInsideTheMap() throws Exception {
        TileMap map = shippedStage();
        // Inside the bounds, tiles below 7 are walkable; a tile outside 0..10 on either axis is
        // not.
        assertTrue(map.isWalkable(5, 5));
        assertTrue(map.isWalkable(3, 3)); // tile 6
        assertTrue(map.isWalkable(0, 10));
        assertFalse(map.isWalkable(8, 2)); // tile 7
        assertFalse(map.isWalkable(1, 9)); // tile 14
        assertFalse(map.isWalkable(-1, 0));
        assertFalse(map.isWalkable(0, -1));
        assertFalse(map.isWalkable(11, 0));
        assertFalse(map.isWalkable(0, 11));
    }
}
