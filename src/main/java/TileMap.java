/*
 * Loads one stage from a binary stream into public byte arrays, answers whether a tile can be
 * walked on, and renders the stage isometrically with the player and any active scene text. load
 * must run before isWalkable or draw; it fills the tile grid, objects, entities, items, scene
 * frames, a '|'-separated string table and optional extra pairs, while offsetX and offsetY are not
 * set by load. draw renders the map through drawMapTiles into GameCanvas.screenBuffer, reusing
 * GameCanvas.mapCache when the stage is unchanged and the view moved at most one tile step, then
 * overlays the dialog, message or full-screen text item chosen by GameCanvas.scene.frameId and
 * GameCanvas.frameStep. Cache state, the previous player tile and the dialog page are static
 * fields of GameCanvas shared with this class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TileMap {

	/**
	 * Compared with GameCanvas.cachedStage in drawMapTiles; a mismatch forces a full redraw, and
	 * the cached stage number is replaced once the player stands still.
	 */
	private byte stage;
	/**
	 * Map size in tiles, each read as one signed byte; they bound every tile loop in load and
	 * drawMapTiles.
	 */
	public byte width, height;
		/**
		 * Indexed [x][y], each entry a 4-bit value 0..15. The low three bits pick the sprite
		 * frame, with 7 meaning nothing is drawn, while isWalkable compares the whole value
		 * against 7, so tile 9 draws frame 1 yet blocks movement.
		 */
		public byte[][] tiles;
	/**
	 * Objects are kept as four parallel arrays indexed 0..objectCount-1 in file order; that order
	 * is also the draw order, so a later object paints over an earlier one.
	 */
	public byte objectCount;
	/**
	 * Tile coordinates, projected the same way as tiles.
	 */
	public byte[] objectX;
		public byte[] objectY;
		/**
		 * Frame index passed to spriteSheet for drawing and for the isInside and overlaps tests.
		 */
		public byte[] objectSprite;
		/**
		 * Only entries greater than zero are drawn; zero or a negative value hides the object
		 * while it stays in the arrays.
		 */
		public byte[] objectActive;
	/**
	 * Tile coordinates that land on the screen anchor (73, 94); load does not set them. Every
	 * tile, object and player position is drawn relative to them, and their change since the
	 * cached frame decides how much of the cache can be reused.
	 */
	public byte offsetX, offsetY;
	//以上是地图数据
	
	
	public byte frameCount;
		/**
		 * Ragged arrays whose row lengths come from the file. frameItems[f][s] is the item index
		 * shown at step s of scene frame f; draw reads it with GameCanvas.scene.frameId and
		 * GameCanvas.frameStep.
		 */
		public byte[][] frameData;
		public byte[][] frameItems;
	public byte[] frameKinds;
	
	/**
	 * Element counts from the file; stringCount sizes the start and end tables to one more than
	 * itself.
	 */
	private byte entityCount, itemCount, stringCount;
	/**
	 * entityKind and entityParam run parallel; entityParam stays 0 for kind 1 because no byte is
	 * stored for that kind. itemKind selects what draw shows: 6 a dialog box, 7 a message, 8
	 * full-screen text.
	 */
	public byte[] entityKind, itemKind, entityParam;
		/**
		 * Sized by their own counts in the file, which may differ from entityCount; entity i gets
		 * a value only where i is below that count, and slots at or past entityCount stay zero.
		 */
		public byte[] entityExtraA, entityExtraB, entityExtraC;
	/**
	 * Stays 0 for item kinds 1 and 16. In draw, kind 6 reads it as a speaker selector (1 or 2 adds
	 * a name prefix) and kinds 7 and 8 read it as a string index.
	 */
	public byte[] itemParam;
		/**
		 * String index for kind 6 dialog items; like the two arrays below it, it is sized by its
		 * own count and filled only for items below that count.
		 */
		public byte[] itemTextIndex;
		public byte[] itemExtraA, itemExtraB;

	/**
	 * Every string of the stage decoded as one text with '|' between the strings.
	 */
	public String text;
		/**
		 * Inclusive character bounds of each string in text, so string k is
		 * text.substring(stringStart[k], stringEnd[k] + 1).
		 */
		public short[] stringStart, stringEnd;
	
	/**
	 * extraFlag is the high four bits of the byte read into extraCount, which then keeps only the
	 * low four; when that byte is zero or negative, extraCount keeps it as read and extraFlag and
	 * the arrays are left unchanged.
	 */
	public byte extraCount, extraFlag;
		/**
		 * Key and value pairs, read alternately from the stream.
		 */
		public byte[] extraKeys, extraValues;
	
	/**
	 * Player animation counter, advanced once per map draw while the player is on the map and
	 * reset to 0 by the frame chooser, so it stays within 0..6.
	 */
	public byte animTick;
	


	/**
	 * Shared by all instances; it draws tile and object frames and supplies the isInside and
	 * overlaps tests that decide redraws, so it has to be assigned before drawMapTiles runs.
	 */
	public static SpriteSheet spriteSheet;
    /**
     * Reads the sections in a fixed order: size, packed tiles, objects, entities, items, scene
     * frames, string table, then the optional extra pairs. Each count is one signed byte and every
     * read goes through DataInputStream big-endian; a short stream ends in an EOFException,
     * leaving fields already assigned in place. load never closes the stream.
     */
    public void load(InputStream stream, byte stage) throws IOException {
//////////////////////////////////////////////////读取地图数据开始///////////////////////////////////////////////////////////////////////////////////////////////////////////
        this.stage = stage;
        DataInputStream data = new DataInputStream(stream);

        this.width = data.readByte();
        this.height = data.readByte();

        this.tiles = new byte[this.width][this.height];

        // Two tiles per byte, rounded up: a 3x3 map needs (9 + 1) >> 1 = 5 bytes, and the low
        // nibble of the last byte goes unused.
        byte[] tileData = new byte[(this.width * this.height + 1) >> 1];

        data.readFully(tileData);

        // Tiles are stored row by row (y outer, x inner), high nibble first; tileIndex moves to
        // the next byte after each low nibble, and the nibble flag carries across rows, so with an
        // odd width one byte holds a row's last tile and the next row's first tile.
        int tileIndex = 0;
        //半字节计数
        boolean highNibble = true;
        //highNibble进位就往后推
        for (byte y = 0; y < this.height; y++) {
            for (byte x = 0; x < this.width; x++) {

                // The & 0xF clears the sign bits that the shift of a negative byte brings in, so
                // each tile lands in 0..15.
                this.tiles[x][y] = highNibble ? (byte) ((tileData[tileIndex] >>> 4) & 0xF) : (byte) (tileData[tileIndex] & 0xF);
                highNibble = !highNibble;
                if (highNibble) {
                    tileIndex++;
                }
            }
        }

        // Each object takes four bytes: x, y, sprite frame, active flag.
        this.objectCount = data.readByte();

        this.objectX = new byte[this.objectCount];
        this.objectY = new byte[this.objectCount];
        this.objectSprite = new byte[this.objectCount];
        this.objectActive = new byte[this.objectCount];

        for (int i = 0; i < this.objectCount; i++) {
            this.objectX[i] = data.readByte();
            this.objectY[i] = data.readByte();
            this.objectSprite[i] = data.readByte();
            this.objectActive[i] = data.readByte();
        }

        // Entity section header: the count, then the lengths of the three optional extra arrays.
        this.entityCount = data.readByte();
        byte extraACount = data.readByte();
        byte extraBCount = data.readByte();
        byte extraCCount = data.readByte();

        this.entityKind = new byte[this.entityCount];
        this.entityParam = new byte[this.entityCount];
        this.entityExtraA = new byte[extraACount];
        this.entityExtraB = new byte[extraBCount];
        this.entityExtraC = new byte[extraCCount];

        for (byte i = 0; i < this.entityCount; i++) {

            this.entityKind[i] = data.readByte();
            // Kind 1 carries no parameter byte, so its entityParam stays 0 and the next byte read
            // belongs to the extras.
            if (this.entityKind[i] != 1) {
                this.entityParam[i] = data.readByte();
            }

            // Extras are interleaved per entity: entity i reads an A, B and C byte only while i is
            // below each count, so the byte layout depends on all four counts.
            if (i < extraACount) {
                this.entityExtraA[i] = data.readByte();
            }

            if (i < extraBCount) {
                this.entityExtraB[i] = data.readByte();
            }

            if (i < extraCCount) {
                this.entityExtraC[i] = data.readByte();
            }

        }
        // Item section header, laid out like the entity one: the count, then lengths of the
        // text-index and two extra arrays.
        this.itemCount = data.readByte();
        byte textIndexCount = data.readByte();
        byte itemACount = data.readByte();
        byte itemBCount = data.readByte();

        this.itemKind = new byte[this.itemCount];
        this.itemParam = new byte[this.itemCount];
        this.itemTextIndex = new byte[textIndexCount];
        this.itemExtraA = new byte[itemACount];
        this.itemExtraB = new byte[itemBCount];

        for (byte i = 0; i < this.itemCount; i++) {

            this.itemKind[i] = data.readByte();

            // Kinds 1 and 16 omit the parameter byte.
            if (this.itemKind[i] != 1 && this.itemKind[i] != 16) {
                this.itemParam[i] = data.readByte();
            }

            if (i < textIndexCount) {
                this.itemTextIndex[i] = data.readByte();
            }

            if (i < itemACount) {
                this.itemExtraA[i] = data.readByte();
            }

            if (i < itemBCount) {
                this.itemExtraB[i] = data.readByte();
            }

        }

        // Each scene frame holds a kind byte, a length-prefixed run of data bytes, then a
        // length-prefixed list of item indices.
        this.frameCount = data.readByte();

        this.frameData = new byte[this.frameCount][];
        this.frameItems = new byte[this.frameCount][];
        this.frameKinds = new byte[this.frameCount];

        for (byte i = 0; i < this.frameCount; i++) {
            this.frameKinds[i] = data.readByte();

            byte frameBlockCount = data.readByte();
            this.frameData[i] = new byte[frameBlockCount];

            for (byte j = 0; j < frameBlockCount; j++) {
                this.frameData[i][j] = data.readByte();
            }

            byte frameItemCount = data.readByte();
            this.frameItems[i] = new byte[frameItemCount];

            for (byte j = 0; j < frameItemCount; j++) {
                this.frameItems[i][j] = data.readByte();
            }

        }
        this.stringCount = data.readByte();

        // Text length in bytes as an unsigned big-endian 16-bit value, so up to 65535, two bytes
        // per character.
        int size = (data.readUnsignedByte() << 8) + data.readUnsignedByte();

        this.stringStart = new short[this.stringCount + 1];
        this.stringEnd = new short[this.stringCount + 1];

        byte[] textBytes = new byte[size];

        data.readFully(textBytes);

        StringBuffer buffer = new StringBuffer();

        // Each pair of bytes is one UTF-16 code unit, high byte first; the char cast keeps only
        // the low 16 bits of the shifted high byte, and the low byte is masked so it is not
        // sign-extended.
        for (int i = 0; i < size; i += 2) {
            buffer.append((char) ((textBytes[i] << 8) + (0xFF & textBytes[i + 1])));
        }

        this.text = new String(buffer);

        //下面是用来解析字串的
        byte stringCounter = 0;
        // Position of the previous '|', starting at -1 so the first string begins at 0.
        int lastSeparator = -1;

        // Each '|' closes the string just before it. For the text "ab|cd", the '|' at 2 gives
        // string 0 the bounds 0..1, and the tail after the loop gives string 1 the bounds 3..4.
        // Two '|' in a row give an end one below the start, which substring turns into an empty
        // string.
        for (short i = 0; i < (size >> 1); i++) {
        	//用'|'来分段
            if (buffer.charAt(i) == '|') {
                this.stringStart[stringCounter] = (short) (lastSeparator + 1);
                this.stringEnd[stringCounter] = (short) (i - 1);

                stringCounter++;
                lastSeparator = i;
            }

        }

        // The last string runs from after the last '|' to the final character, so one entry is
        // written even when the text has no '|'.
        this.stringStart[stringCounter] = (short) (lastSeparator + 1);
        this.stringEnd[stringCounter] = (short) ((size >> 1) - 1);

        this.extraCount = data.readByte();

        // A zero or negative byte means there is no extra section.
        if (this.extraCount <= 0) {
            return;
        }

        //高4位是标志，低4位是数量
        this.extraFlag = (byte) (this.extraCount >> 4);
        this.extraCount &= 15;

        this.extraKeys = new byte[this.extraCount];
        this.extraValues = new byte[this.extraCount];

        for (byte i = 0; i < this.extraCount; i++) {
            this.extraKeys[i] = data.readByte();
            this.extraValues[i] = data.readByte();
        }
//////////////////////////////////////////////////读取地图数据终///////////////////////////////////////////////////////////////////////////////////////////////////////////
    }
//////////////////////////////////////////////////判断能不能走开始///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //用来判断是否可以走的，参数为x,y
    public boolean isWalkable(int x, int y) {
        // Outside the map counts as blocked. Inside, the full 0..15 tile value must be below 7, so
        // values 7 to 15 block, including those whose low bits still draw a sprite.
        return x < 0 || y < 0 || x >= this.width || y >= this.height ? false : this.tiles[x][y] < 7;
    }
//////////////////////////////////////////////////判断能不能走终///////////////////////////////////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////画游戏地图-核心开始///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //direction为方向，tileX和tileY为人物所在格子
    private void drawMapTiles(Graphics graphics, int direction, int tileX, int tileY) {
        // Renders one frame into GameCanvas.screenBuffer and copies it to graphics. Tile (x, y)
        // maps to screen (originX + (dx - dy) * 16, originY + (dx + dy) * 8), where dx and dy are
        // x and y minus the view offset. The background comes from a full pass or from the shifted
        // GameCanvas.mapCache with uncovered edges patched; the player and any objects in front of
        // the player follow.
        byte originX;
        byte originY;

        boolean standing;
/////////////////////////////////////////////////////取画图原点开始///////////////////////////////////////////////////////////////////////////////////
        if (GameCanvas.prevTileX == tileX && GameCanvas.prevTileY == tileY) {
            originX = 73;
            originY = 94;
            standing = true;
        } else {
            //移动中，按方向偏移半格
            originX = (byte) (73 + (direction != 1 && direction != 7 ? 0 : -8) + (direction != 3 && direction != 5 ? 0 : 8));
            originY = (byte) (94 + (direction != 1 && direction != 3 ? 0 : -4) + (direction != 7 && direction != 5 ? 0 : 4));
            standing = false;
        }
////////////////////////////////////////////////////取画图原点终///////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////画地图开始///////////////////////////////////////////////////////////////////////////////////
        long startTime = System.currentTimeMillis();
        Graphics bufferGraphics = GameCanvas.screenBuffer.getGraphics();
        bufferGraphics.setColor(0);
        // Clears the whole 176x220 buffer so gaps between diamond tiles and areas outside the map
        // stay black.
        bufferGraphics.fillRect(0, 0, 176, 220);
        // The cache is reused only for the same stage and a view offset at most one step
        // (Manhattan distance 1) from the cached one; a diagonal change of (1, 1) or any larger
        // jump takes the full pass.
        if (GameCanvas.mapCache == null || GameCanvas.cachedStage != this.stage
                || Math.abs(GameCanvas.cachedOffsetX - this.offsetX) + Math.abs(GameCanvas.cachedOffsetY - this.offsetY) > 1) {
            //没有可用的缓存，整张重画(等角投影：每格横向16像素，纵向8像素)
            for (byte px = 0; px < this.width; px++) {
                for (byte py = 0; py < this.height; py++) {
                    // Low bits 7 mark an empty cell; the frame drawn is the low three bits, so
                    // values 8..14 reuse frames 0..6.
                    if ((this.tiles[px][py] & 7) != 7) {
                        spriteSheet.drawFrame(bufferGraphics, this.tiles[px][py] & 7,
                                originX + ((px - this.offsetX) << 4) - ((py - this.offsetY) << 4),
                                originY + ((px - this.offsetX) << 3) + ((py - this.offsetY) << 3));
                    }
                }
            }
            // Objects follow all tiles, in index order, so they cover the ground under them.
            for (byte i = 0; i < this.objectCount; i++) {
                if (this.objectActive[i] > 0) {
                    spriteSheet.drawFrame(bufferGraphics, this.objectSprite[i],
                            originX + ((this.objectX[i] - this.offsetX) << 4) - ((this.objectY[i] - this.offsetY) << 4),
                            originY + ((this.objectX[i] - this.offsetX) << 3) + ((this.objectY[i] - this.offsetY) << 3));
                }
            }
        } else {
            //用缓存图平移，只补画露出来的边
            int startX = 0;
            int startY = 0;
            // Shift of the cached image by the offset change, using the same projection. For an
            // offset moving from (5, 5) to (6, 5), cacheX = -16 and cacheY = -8, so the old image
            // moves up and left by one tile step; a one-step change plus a half step stays within
            // a byte.
            byte cacheX = (byte) (((GameCanvas.cachedOffsetX - this.offsetX) << 4) - ((GameCanvas.cachedOffsetY - this.offsetY) << 4));
            byte cacheY = (byte) (((GameCanvas.cachedOffsetX - this.offsetX) << 3) + ((GameCanvas.cachedOffsetY - this.offsetY) << 3));

            if (!standing) {
                // While moving, the same half-step shift as the origin is added, so the cached
                // image lines up with tiles drawn from originX and originY.
                cacheX = (byte) (cacheX - (direction == 1 ? 8 : 0) - (direction == 7 ? 8 : 0) + (direction == 3 ? 8 : 0) + (direction == 5 ? 8 : 0));
                cacheY = (byte) (cacheY - (direction == 1 ? 4 : 0) + (direction == 7 ? 4 : 0) - (direction == 3 ? 4 : 0) + (direction == 5 ? 4 : 0));
            }
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            bufferGraphics.drawImage(GameCanvas.mapCache, cacheX, cacheY, Graphics.TOP | Graphics.LEFT);
            drawBufTimes = "drawBufG: " + (System.currentTimeMillis() - startTime);
            long stepTime = System.currentTimeMillis();
            // A zero shift means the cached image already matches, so no tile is redrawn.
            if (cacheX != 0 || cacheY != 0) {
                for (byte px = 0; px < this.width; px++) {
                    for (byte py = 0; py < this.height; py++) {
                        if ((this.tiles[px][py] & 7) != 7) {
                            short tileScreenX = (short) (originX + ((px - this.offsetX) << 4) - ((py - this.offsetY) << 4));
                            short tileScreenY = (short) (originY + ((px - this.offsetX) << 3) + ((py - this.offsetY) << 3));
                            // Each clause covers one direction of offset change: it holds when the
                            // offset did not change that way, or when the tile lies in the strip
                            // the shift uncovered. For cachedOffsetX > offsetX the image moved
                            // right and down by (16, 8), so only tiles with screen x below 16 or y
                            // below 8 are drawn.
                            if ((GameCanvas.cachedOffsetX <= this.offsetX || tileScreenX < 16 || tileScreenY < 8)
                                    && (GameCanvas.cachedOffsetY >= this.offsetY || tileScreenX < 16 || tileScreenY >= 194)
                                    && (GameCanvas.cachedOffsetX >= this.offsetX || tileScreenX >= 137 || tileScreenY >= 194)
                                    && (GameCanvas.cachedOffsetY <= this.offsetY || tileScreenX >= 137 || tileScreenY < 8)) {
                                spriteSheet.drawFrame(bufferGraphics, this.tiles[px][py] & 7, tileScreenX, tileScreenY);
                            }
                        }
                    }
                }
            }
            drawTiledTimes = "drawTiled: " + (System.currentTimeMillis() - stepTime);
            startTime = System.currentTimeMillis();
            // Once one object is redrawn, every later one is too, so objects drawn after it stay
            // on top as in a full pass. A half-step shift alone redraws every tile, and so every
            // object.
            boolean drawRest = false;
            // Objects are reconsidered only when something moved; with identical offsets and no
            // shift the cached image already holds them.
            if (GameCanvas.cachedOffsetX != this.offsetX || GameCanvas.cachedOffsetY != this.offsetY || GameCanvas.cachedStage != this.stage
                    || cacheX != 0 || cacheY != 0) {
                for (byte i = 0; i < this.objectCount; i++) {
                    if (this.objectActive[i] > 0) {
                        short objectScreenX = (short) (originX + (this.objectX[i] - this.offsetX) * 16 - (this.objectY[i] - this.offsetY) * 16);
                        short objectScreenY = (short) (originY + (this.objectX[i] - this.offsetX) * 8 + (this.objectY[i] - this.offsetY) * 8);
                        // Mirrors the tile strips: for each direction the offset moved,
                        // spriteSheet.isInside must return false for that direction's bounds
                        // before the object is drawn, unless drawRest is already set.
                        if (drawRest
                                || (GameCanvas.cachedOffsetX <= this.offsetX
                                        || !spriteSheet.isInside(this.objectSprite[i], objectScreenX, objectScreenY, 16, 8, 175, 219))
                                && (GameCanvas.cachedOffsetY >= this.offsetY
                                        || !spriteSheet.isInside(this.objectSprite[i], objectScreenX, objectScreenY, 16, 0, 175, 203))
                                && (GameCanvas.cachedOffsetX >= this.offsetX
                                        || !spriteSheet.isInside(this.objectSprite[i], objectScreenX, objectScreenY, 0, 0, 145, 203))
                                && (GameCanvas.cachedOffsetY <= this.offsetY
                                        || !spriteSheet.isInside(this.objectSprite[i], objectScreenX, objectScreenY, 0, 8, 145, 219))) {

                            spriteSheet.drawFrame(bufferGraphics, this.objectSprite[i], objectScreenX, objectScreenY);

                            drawRest = true;
                        }
                    }
                }
            }
        }
        // The cache is saved only while standing and only when its stage or offset is out of date,
        // so it always holds a whole-step view. The copy happens before the player is drawn, so
        // the cache holds map and objects only.
        if (standing && (GameCanvas.cachedOffsetX != this.offsetX || GameCanvas.cachedOffsetY != this.offsetY || GameCanvas.cachedStage != this.stage)) {
            GameCanvas.cachedStage = this.stage;
            GameCanvas.cachedOffsetX = this.offsetX;
            GameCanvas.cachedOffsetY = this.offsetY;
            // The frame goes to the screen here before being copied into mapCache; the last
            // drawImage of the method shows it again with the player added.
            graphics.drawImage(GameCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawObjectTimes = "drawObject: " + (System.currentTimeMillis() - startTime);
            long stepTime = System.currentTimeMillis();
            GameCanvas.mapCache.getGraphics().drawImage(GameCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            saveBufTimes = "Save SB: " + (System.currentTimeMillis() - stepTime);
            startTime = System.currentTimeMillis();
        }
/////////////////////////////////////////////////////画地图终///////////////////////////////////////////////////////////////////////////////////
        if (tileX >= 0 && tileY >= 0 && tileX < this.width && tileY < this.height) {
            this.animTick++;
/////////////////////////////////////////////////////画人物动画开始///////////////////////////////////////////////////////////////////////////////////
            //以下人物动画帧根据方向设置
            if (direction < 2) {
                if (standing) {
                    if (this.animTick < 2) {
                        // The player's position uses the fixed anchor (73, 94) instead of originX
                        // and originY, so during a move the map shifts by half a step while the
                        // player stays put.
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 0, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else if (this.animTick < 4) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 1, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else {
                        this.animTick = 0;
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 0, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    }

                } else if (this.animTick < 2) {
                    // Walking frame base+2 in the first and last direction rows is drawn at y 96,
                    // two pixels below the other frames.
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 2, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            96 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 4) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 3, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 6) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 1, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 2, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            96 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    this.animTick = 0;
                }

            } else if (direction < 4) {
                if (standing) {
                    if (this.animTick < 2) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 4, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else if (this.animTick < 4) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 5, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else {
                        this.animTick = 0;
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 4, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    }

                } else if (this.animTick < 2) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 6, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 4) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 7, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 6) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 5, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 6, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    this.animTick = 0;
                }

            } else if (direction < 6) {
                if (standing) {
                    if (this.animTick < 2) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 8, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else if (this.animTick < 4) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 9, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else {
                        this.animTick = 0;
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 8, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    }

                } else if (this.animTick < 2) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 10, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 4) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 11, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 6) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 9, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 10, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    this.animTick = 0;
                }

            } else if (direction < 8) {
                if (standing) {
                    if (this.animTick < 2) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 12, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else if (this.animTick < 4) {
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 13, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    } else {
                        this.animTick = 0;
                        GameCanvas.playerSprite.drawFrame(bufferGraphics, 12, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    }

                } else if (this.animTick < 2) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 14, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            96 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 4) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 15, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else if (this.animTick < 6) {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 13, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            94 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                } else {
                    GameCanvas.playerSprite.drawFrame(bufferGraphics, 14, 73 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                            96 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3));
                    this.animTick = 0;
                }

            }
            //人物区域：把挡在人物前面的物件重画一次
            bufferGraphics.setClip(77 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                    77 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3), 22, 30);
            // The clip is the 22x30 box at (77, 77) plus the player's projected position, and the
            // overlaps test uses the same box with inclusive corners at +21 and +29 (98 - 77, 106
            // - 77). An object is redrawn over the player only when it is active, lies at or past
            // the current or previous player tile in both x and y, sits on neither of those tiles,
            // and its sprite overlaps the box.
            for (byte i = 0; i < this.objectCount; i++) {
                if (this.objectActive[i] > 0
                        && (tileX <= this.objectX[i] && tileY <= this.objectY[i]
                                || GameCanvas.prevTileX <= this.objectX[i] && GameCanvas.prevTileY <= this.objectY[i])
                        && (tileX != this.objectX[i] || tileY != this.objectY[i])
                        && (GameCanvas.prevTileX != this.objectX[i] || GameCanvas.prevTileY != this.objectY[i])
                        && spriteSheet.overlaps(this.objectSprite[i],
                                originX + ((this.objectX[i] - this.offsetX) << 4) - ((this.objectY[i] - this.offsetY) << 4),
                                originY + ((this.objectX[i] - this.offsetX) << 3) + ((this.objectY[i] - this.offsetY) << 3),
                                77 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                77 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3),
                                98 + ((tileX - this.offsetX) << 4) - ((tileY - this.offsetY) << 4),
                                106 + ((tileX - this.offsetX) << 3) + ((tileY - this.offsetY) << 3))) {

                    spriteSheet.drawFrame(bufferGraphics, this.objectSprite[i],
                            originX + ((this.objectX[i] - this.offsetX) << 4) - ((this.objectY[i] - this.offsetY) << 4),
                            originY + ((this.objectX[i] - this.offsetX) << 3) + ((this.objectY[i] - this.offsetY) << 3));
                }
            }
            // Restores the full-screen clip so later drawing into the buffer is not cut to the
            // player box.
            bufferGraphics.setClip(0, 0, 176, 220);
        }
        drawPeopleTimes = "draw People: " + (System.currentTimeMillis() - startTime);
        long stepTime = System.currentTimeMillis();
        // Shows the finished frame, player included.
        graphics.drawImage(GameCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawScreenTimes = "draw Screen: " + (System.currentTimeMillis() - stepTime);
    }

    //Debug:: 各段绘制耗时
    public static String drawBufTimes = "0";
    /**
     * Each holds a label and the milliseconds of the latest measurement; drawBufTimes and
     * drawTiledTimes change only on the cache path, drawObjectTimes and saveBufTimes only when the
     * cache is saved.
     */
    public static String drawTiledTimes = "0";
    public static String drawObjectTimes = "0";
    public static String saveBufTimes = "0";
    public static String drawPeopleTimes = "0";
    public static String drawScreenTimes = "0";

    /**
     * Draws the map unless the current scene step shows full-screen text, then overlays the item
     * at that step. A GameCanvas.scene.frameId of -1 means no scene is running and only the map is
     * drawn.
     */
    public void draw(Graphics graphics, int direction, int tileX, int tileY) {

        // The || stops before the frameItems lookup when frameId is -1.
        if (GameCanvas.scene.frameId == -1 || this.itemKind[this.frameItems[GameCanvas.scene.frameId][GameCanvas.frameStep]] != 8) {
        	drawMapTiles(graphics, direction, tileX, tileY);
        }

        if (GameCanvas.scene.frameId == -1) {
            return;
        }
        byte itemIndex = this.frameItems[GameCanvas.scene.frameId][GameCanvas.frameStep];

        String txt;
        switch (this.itemKind[itemIndex]) {
///////////////////////////////////////////////////对话框开始///////////////////////////////////////////////////////////
        case 6:
            // The dialog area starts at y 150 and runs to the bottom of the 220-pixel screen.
            int textTop = 150;
            byte stringIndex = this.itemTextIndex[itemIndex];
            txt = this.text.substring(this.stringStart[stringIndex], this.stringEnd[stringIndex] + 1);
            // Speakers 1 and 2 prepend a name ending in a full-width colon, which the name
            // colouring below searches for.
            if (this.itemParam[itemIndex] == 1) {
                txt = new StringBuffer(txt).insert(0, "吉尔：").toString();
            }
            if (this.itemParam[itemIndex] == 2) {
                txt = new StringBuffer(txt).insert(0, "吉鲁：").toString();
            }
            GameCanvas.drawBox(graphics, 0, 1 + textTop, 174, 218, true);
            // Each page holds two lines of lineChars characters. With lineChars 10, page 1 shows
            // characters 20 up to 39, cut at the text length.
            int pageStart = GameCanvas.dialogPage * GameCanvas.lineChars * 2;
            txt = txt.substring(pageStart, (pageStart + (GameCanvas.lineChars << 1)) < txt.length() ? pageStart + (GameCanvas.lineChars << 1) : txt.length());
            graphics.setColor(0);
            if (txt.length() <= GameCanvas.lineChars) {
                // x = (176 - lineChars * width of one full-width character) >> 1, since >> binds
                // after the subtraction: lineChars 10 at 12 pixels gives 28.
                graphics.drawString(txt, 176 - GameCanvas.lineChars * GameCanvas.textFont.charWidth('中') >> 1,
                        ((220 - textTop - (2 * GameCanvas.textFont.getHeight())) - (GameCanvas.textFont.getHeight() >> 2) >> 1) + textTop, Graphics.TOP | Graphics.LEFT);
            } else {
                // y centres two lines plus a quarter-line gap in the 70 pixels below textTop: with
                // a 16-pixel font, ((70 - 32) - 4) >> 1 = 17, so the first line sits at 167.
                graphics.drawString(txt.substring(0, GameCanvas.lineChars), 176 - GameCanvas.lineChars * GameCanvas.textFont.charWidth('中') >> 1,
                        ((220 - textTop - (2 * GameCanvas.textFont.getHeight())) - (GameCanvas.textFont.getHeight() >> 2) >> 1) + textTop, Graphics.TOP | Graphics.LEFT);
                // The second line sits one font height plus a quarter below the first, 187 for a
                // 16-pixel font.
                graphics.drawString(txt.substring(GameCanvas.lineChars, txt.length()), 176 - GameCanvas.lineChars * GameCanvas.textFont.charWidth('中') >> 1,
                        ((((220 - textTop) - (2 * GameCanvas.textFont.getHeight())) - (GameCanvas.textFont.getHeight() >> 2)) >> 1) + textTop + GameCanvas.textFont.getHeight() + (GameCanvas.textFont.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
            }
            if (GameCanvas.dialogPage == 0) {
                //说话人名字换色
                graphics.setColor(0x9589F0);
                // Page 0 redraws everything up to and including the first full-width colon in the
                // name colour over the black text; with no colon, indexOf gives -1 and the
                // substring is empty, so nothing changes.
                graphics.drawString(txt.substring(0, txt.indexOf("：") + 1), 176 - GameCanvas.lineChars * GameCanvas.textFont.charWidth('中') >> 1,
                        ((220 - textTop - (2 * GameCanvas.textFont.getHeight())) - (GameCanvas.textFont.getHeight() >> 2) >> 1) + textTop, Graphics.TOP | Graphics.LEFT);
            }
            break;
///////////////////////////////////////////////////对话框终///////////////////////////////////////////////////////////
        case 7:
            // Message items take their string index from itemParam, not itemTextIndex.
            stringIndex = this.itemParam[itemIndex];
            GameCanvas.drawMessage(graphics, this.text.substring(this.stringStart[stringIndex], this.stringEnd[stringIndex] + 1));
            break;
/////////////////////////////////////////////////全屏文本开始///////////////////////////////////////////////////////////
        case 8:
            // Kind 8 covers the whole screen, which is why draw skipped the map for it.
            stringIndex = this.itemParam[itemIndex];
            txt = this.text.substring(this.stringStart[stringIndex], this.stringEnd[stringIndex] + 1);

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 176, 220);

            // A 4-pixel white border around a dark red panel of 168x212.
            graphics.setColor(0x580000);
            graphics.fillRect(4, 4, 168, 212);

            graphics.setColor(0xFFFFFF);

            // Wrapped to 166 pixels with '\n' as the break; the same small proportional font is
            // fetched again for the line height, so spacing matches the measured widths.
            String[] lines = wrapText(txt, 166, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), '\n');

            for (int y = 0; y < lines.length; y++) {
                // Lines start at (5, 6) and step down by one font height each.
                graphics.drawString(lines[y], 5, 6 + (y * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()), Graphics.TOP | Graphics.LEFT);
            }
            break;
/////////////////////////////////////////////////全屏文本终///////////////////////////////////////////////////////////
        default:
            // Other item kinds draw nothing beyond the map.
            break;
        }
    }
/////////////////////////////////////////////////画游戏地图-核心终///////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////画文本换行部份。开始///////////////////////////////////////////////////////////
    //按换行符和最大宽度把文本切成多行
    private static String[] wrapText(String txt, int maxWidth, Font font, char breakLine) {
        // Splits txt into lines no wider than maxWidth in font, breaking at each breakLine
        // character, which is dropped. Every line gets at least one character, so a single
        // character wider than maxWidth becomes its own line instead of stalling the loop.
        Vector wrappedText = new Vector();
        int start = 0;
        int len = txt.length();
        while (start < len) {
            // A break at the start of a line yields an empty line, which covers leading breaks and
            // two in a row; text ending in one break gets no trailing empty line, since the loop
            // stops at len.
            if (txt.charAt(start) == breakLine) {
                wrappedText.addElement("");
                start++;
                continue;
            }
            boolean split = false;
            // end counts characters after start; the width test measures end + 1 characters, start
            // through start + end, and on overflow the line keeps only the first end, so the
            // overflowing character begins the next line. With 10-pixel characters and maxWidth
            // 25, end 2 measures 30 and emits two characters.
            for (int end = 1; start + end < len; end++) {
                if (txt.charAt(start + end) == breakLine) {
                    wrappedText.addElement(txt.substring(start, start + end));
                    start += end + 1;
                    split = true;
                    break;
                }
                if (font.charsWidth(txt.toCharArray(), start, end + 1) > maxWidth) {
                    wrappedText.addElement(txt.substring(start, start + end));
                    start += end;
                    split = true;
                    break;
                }
            }
            // Reaching the end of the text with no break or overflow makes the rest the final
            // line; an empty txt returns an empty array.
            if (!split) {
                wrappedText.addElement(txt.substring(start));
                break;
            }
        }

        // Copies the Vector into a String array of the same length.
        int size = wrappedText.size();
        String[] wrappedStr = new String[size];

        for (int i = 0; i < size; i++) {
            wrappedStr[i] = (String) wrappedText.elementAt(i);
        }

        return wrappedStr;
    }
/////////////////////////////////////////////////画文本换行部份。终///////////////////////////////////////////////////////////
}
