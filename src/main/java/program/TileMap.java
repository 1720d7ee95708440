/*
 * Holds one tile-based level in static state and draws it through a wrapping off-screen buffer.
 * initView must run before loadLevel, because loadLevel derives maxScrollX and maxScrollY from the
 * view size. loadLevel reads tile layers, attribute bits and sprite nodes from a resource stream,
 * and it can add an overlay layer taken from a second level file. reset then prepares the bounds
 * and the sprite list. Each frame, renderWorld or renderFull advances the sprite list, steers the
 * camera toward focus, repaints only the tile strips that scrolled into view, blits the buffer and
 * then draws the sprites on top. The camera fields feed overlaps, which decides when sprites are
 * detached.
 */
package program;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameData;

public final class TileMap {

    private static int   layerCount;
    private static byte[][]  tileLayers;   // tile data for each layer
    private static byte[]  layerTilesets;    // tileset id per layer
    /**
     * Two shorts per layer, both in tiles: the width at index 2i and the height at 2i+1.
     */
    private static short[]    layerDims;// width/height per layer
    /**
     * Per-layer attribute words, read through DataReader.isSet at bit index 2*(row*width+col);
     * that bit is the horizontal-flip flag for the cell.
     */
    private static int[][]   tileAttrs;  // tile attribute bitmaps
    private static int         pixelWidth;
    private static int         pixelHeight;
    /**
     * These are the largest width and height over the level file's layers; they set the pixel size
     * of the map and clamp drawBuffer's tile range.
     */
    private static int      tilesWide;
    private static int     tilesHigh;

    /**
     * While false, neither render pass calls move on sprites, but animation updates still run.
     */
    static boolean updateFlag;

    private static byte[] extraTiles;
    private static int[]     extraAttrs;
    private static int   extraAttrCount;
    private static int   extraWidth;
    private static int     extraHeight;

    static int camX;
    static int    camY;
    static int     viewWidth;
    static int    viewHeight;
    private static int     viewRight;
    private static int   viewBottom;
    private static int    maxScrollX;
    private static int   maxScrollY;

    /**
     * This is the inclusive rectangle of world tiles that the buffer currently holds; -100 marks
     * it invalid so that the next drawBuffer repaints everything.
     */
    private static int  cacheX0;
    private static int  cacheY0;
    private static int    cacheX1;
    private static int      cacheY1;

    /**
     * These are the clamp limits for the camera's top-left corner in pixels, set by setBounds.
     */
    static int minX;
    static int    maxX;
    static int       minY;
    static int      maxY;
    /**
     * scrollSteps counts the frames left in a glide of scrollTotal frames; when it is zero, the
     * camera jumps straight to its target.
     */
    static int     scrollSteps;
    static int scrollTotal;
    private static boolean   scrollLocked;
    static Sprite  focus;
    /**
     * This is a shake offset for a single frame: moveCamera adds it and then clears it.
     */
    private static int     pendingDx;
    private static int      pendingDy;

    private static Image    buffer;
    private static Graphics bufferGraphics;
    /**
     * The buffer sizes are whole tiles; bufTilesW and bufTilesH are the wrap moduli that drawTile
     * uses.
     */
    private static int   bufWidth;
    private static int    bufHeight;
    private static int       bufTilesW;
    private static int    bufTilesH;

    /**
     * getTile sets this as a side result, and drawTile reads it right after each call.
     */
    private static boolean tileFlipped;
    static boolean paused;
    static int pauseReason;


    private static boolean      shakingX;
    private static boolean     shakingY;
    private static boolean    flashing;
    private static int shakeXPhase;
    private static int      shakeYPhase;
    private static int          flashPhase;
    private static int         flashTimer;
    public  static int    flashColor   = 0xFFFFFF;
    
    /**
     * Mode 0 draws every layer above 0 except layer 3; mode 1 draws only layer 3 and also limits
     * which sprites move and draw.
     */
    private static int       renderMode   = 0;
    /**
     * The particles are created lazily on weather maps and released again when weather is off.
     */
    private static Particle[] particles   = null;

    public static void pause(int reason)
    {
      // renderFull returns early while this is set, before it moves the camera or draws anything;
      // renderWorld clears the flag after one pass.
      paused = true;
      pauseReason = reason;
    }
    
    
    // ===== View / Camera Setup =====

    public static void initView(int width, int height) {
        // The buffer is rounded up to whole tiles plus one spare tile. For example, width 180
        // gives (11+2)*16 = 208 and width 176 gives 192, which is exactly as many tile columns as
        // a scrolled view can touch, so no two visible tiles share a buffer slot.
        bufWidth = (width & 15) == 0 ? width + 16 : ((width >> 4) + 2 << 4);
        bufHeight = (height & 15) == 0 ? height + 16 : ((height >> 4) + 2 << 4);
        bufTilesW = bufWidth >> 4;
        bufTilesH = bufHeight >> 4;

        // The buffer is mutable so that drawTile can paint into it through bufferGraphics.
        buffer = Image.createImage(bufWidth, bufHeight);
        bufferGraphics = buffer.getGraphics();

        viewHeight = height;
        viewWidth = width;
    }

    /**
     * With all four values at -100, drawBuffer sees a changed start tile. Its downward-row branch
     * then runs from startY to the last visible row across all columns, so the whole view is
     * repainted.
     */
    private static void resetCache() {
        cacheY1 = -100;
        cacheX0 = -100;
        cacheY0 = -100;
        cacheX1 = -100;
    }

    /**
     * The target is the point to center on. It is turned into a top-left corner and clamped to the
     * bounds, and during a glide it moves only part of the way. viewRight and viewBottom are
     * refreshed for overlaps.
     */
    public static void moveCamera(int targetX, int targetY) {
        targetX -= viewWidth >> 1;
        targetY -= viewHeight >> 1;

        // The shake offset is added before clamping, so at a bound any shake toward that bound is
        // absorbed.
        targetX += pendingDx;
        targetY += pendingDy;

        // The offset is cleared even when scrolling is locked, so a shake never piles up.
        pendingDx = (pendingDy = 0);

        if (scrollLocked) {
            return;
        }

        // Clamp to bounds
        if (targetX < minX) targetX = minX;
        else if (targetX > maxX) targetX = maxX;

        if (targetY < minY) targetY = minY;
        else if (targetY > maxY) targetY = maxY;

        // Smooth scroll
        if (scrollSteps > 0) {
            // The steps count down. remaining grows from 1 to scrollTotal, so the last step lands
            // exactly on the target.
            scrollSteps--;
            int remaining = scrollTotal - scrollSteps;
            // Each step covers a fraction of the current distance. For example, with scrollTotal
            // 4, camX 0 and a target of 80, the first step gives 0 + 80*1/4 = 20.
            targetX = camX + (targetX - camX) * remaining / scrollTotal;
            targetY = camY + (targetY - camY) * remaining / scrollTotal;

            // The glide is clamped again to the whole map, 0..maxScrollX and 0..maxScrollY. If
            // both axes hit a limit, the glide ends at once.
            int axesInside = 0;
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > maxScrollX) {
                targetX = maxScrollX;
            } else {
                axesInside++;
            }

            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > maxScrollY) {
                targetY = maxScrollY;
            } else {
                axesInside++;
            }

            if (axesInside == 0) {
                scrollSteps = 0; // stop scrolling if at limits
            }
        }

        camX = targetX;
        camY = targetY;
        // overlaps compares sprite boxes against these right and bottom edges.
        viewRight = camX + viewWidth;
        viewBottom = camY + viewHeight;
    }

    // ===== Bounds Management =====

    public static void setBounds(int x1, int y1, int x2, int y2, int unused) {
        // The minimum is kept within 0..maxScrollX. The maximum is the far edge minus the view
        // size, capped at maxScrollX but not floored, so a region narrower than the view gives
        // maxX below minX.
        minX = Math.min(maxScrollX, Math.max(x1, 0));
        minY = Math.min(maxScrollY, Math.max(y1, 0));

        maxX = Math.min(x2 - viewWidth, maxScrollX);
        maxY = Math.min(y2 - viewHeight, maxScrollY);

        // Changing the bounds cancels any glide in progress. The fifth argument is not read.
        scrollSteps = 0;
    }

    public static void resetBounds() {
        // This makes the whole map the clamp range: minX 0 and maxX maxScrollX.
        setBounds(0, 0, maxScrollX + viewWidth, maxScrollY + viewHeight, 0);
    }

    // ===== Level Loading =====

    public static void loadLevel(int levelIndex) throws IOException {
        // Read through a class of the game: String's loader (bootstrap) does not see the game's resources.
        DataInputStream in = new DataInputStream(
            TileMap.class.getResourceAsStream("/res/l" + levelIndex));

        // The stream layout is a signed layer count, then for each layer a tileset byte, a width
        // short, a height short, width*height tile bytes, an int count and that many attribute
        // ints; sprite nodes follow.
        layerCount = in.readByte();

        // A value of -1 means no overlay. Otherwise every array gets one extra slot for the
        // overlay read later.
        if (GameData.battleBackgrounds[levelIndex] == -1) {
            layerTilesets = new byte[layerCount];
            layerDims = new short[layerCount << 1];
            tileLayers = new byte[layerCount][];
            tileAttrs = new int[layerCount][];

            // The world size starts at zero and grows to the largest layer; the overlay does not
            // take part in it.
            tilesWide = (tilesHigh = 0);

            for (int i = 0; i < layerCount; i++) {
                layerTilesets[i] = in.readByte();
                // Each layer's tileset image is loaded as soon as its id is known; unloadLevel
                // frees it later by the same id.
                GameMenu.loadImage(layerTilesets[i] & 0xFF);

                int width = in.readShort();
                int height = in.readShort();

                if (width > tilesWide) tilesWide = width;
                if (height > tilesHigh) tilesHigh = height;

                layerDims[i << 1] = (short) width;
                layerDims[(i << 1) + 1] = (short) height;

                // Tiles are one byte each, row-major. readFully fails with an exception if the
                // file is shorter than width*height.
                tileLayers[i] = new byte[width * height];
                in.readFully(tileLayers[i]);

                int attrCount = in.readInt();
                tileAttrs[i] = new int[attrCount];

                for (int j = 0; j < attrCount; j++) {
                    tileAttrs[i][j] = in.readInt();
                }
            }
        } 
        else {
            layerTilesets = new byte[layerCount + 1];
            layerDims = new short[(layerCount + 1) << 1];
            tileLayers = new byte[layerCount + 1][];
            tileAttrs = new int[layerCount + 1][];

            tilesWide = (tilesHigh = 0);

            for (int i = 0; i < layerCount; i++) {
                layerTilesets[i] = in.readByte();
                GameMenu.loadImage(layerTilesets[i] & 0xFF);

                int width = in.readShort();
                int height = in.readShort();

                if (width > tilesWide) tilesWide = width;
                if (height > tilesHigh) tilesHigh = height;

                layerDims[i << 1] = (short) width;
                layerDims[(i << 1) + 1] = (short) height;

                tileLayers[i] = new byte[width * height];
                in.readFully(tileLayers[i]);

                int attrCount = in.readInt();
                tileAttrs[i] = new int[attrCount];

                for (int j = 0; j < attrCount; j++) {
                    tileAttrs[i][j] = in.readInt();
                }
            }
        }

        // Setup scrolling bounds
        pixelWidth  = tilesWide << 4;
        // Tiles are 16 pixels square. maxScrollX is negative when the map is narrower than the
        // view.
        pixelHeight = tilesHigh << 4;
        maxScrollX  = pixelWidth - viewWidth;
        maxScrollY  = pixelHeight - viewHeight;

        // The sprite nodes are read from the same stream, after the last layer, so the layer data
        // has to be consumed in full first.
        Sprite.loadNodes(in);
        in.close();

        // Load overlay map if present
        if (GameData.battleBackgrounds[levelIndex] != -1) {
            // The count grows to take in the overlay slot, so drawTile and unloadLevel loop over
            // it too.
            layerCount++;
            DataInputStream overlayIn = new DataInputStream(
                TileMap.class.getResourceAsStream("/res/l" + GameData.battleBackgrounds[levelIndex]));

            loadExtraLayer(overlayIn);
            overlayIn.close();

            // Copy the overlay into layer 3
            tileLayers[3] = new byte[extraWidth * extraHeight];
            // The overlay always goes into slot 3. That is the extra slot when the level file
            // holds three layers.
            System.arraycopy(extraTiles, 0, tileLayers[3], 0, extraHeight * extraWidth);

            // Entries 6 and 7 are the width and height of layer 3 (2*3 and 2*3+1).
            layerDims[6] = (short) extraWidth;
            layerDims[7] = (short) extraHeight;

            tileAttrs[3] = new int[extraAttrCount];
            System.arraycopy(extraAttrs, 0, tileAttrs[3], 0, extraAttrCount);
        }
    }

    /**
     * This reads a single overlay layer in the same per-layer format, preceded by a flag byte, and
     * writes its tileset id directly into layerTilesets[3].
     */
    private static void loadExtraLayer(DataInputStream in) throws IOException {
        int overlayFlag = in.readByte();
        if (overlayFlag != 1) {
            // When the flag is anything other than 1, the overlay is empty. Layer 3 then gets zero
            // dimensions, so getTile treats every cell as outside and returns 10.
            extraWidth = extraHeight = extraAttrCount = 0;
            extraTiles = new byte[0];
            extraAttrs = new int[0];
            return;
        }

        extraWidth = (extraHeight = 0);

        layerTilesets[3] = in.readByte();
        GameMenu.loadImage(layerTilesets[3] & 0xFF);

        int width = in.readShort();
        int height = in.readShort();

        // Because the sizes start at zero, these tests only copy a non-negative width and height.
        if (width > extraWidth)  extraWidth = width;
        if (height > extraHeight) extraHeight = height;

        extraTiles = new byte[width * height];
        in.readFully(extraTiles);

        int attrCount = in.readInt();
        extraAttrs = new int[attrCount];

        for (int i = 0; i < attrCount; i++) {
            extraAttrs[i] = in.readInt();
        }

        extraAttrCount = attrCount;
    }

    public static void setRenderMode(boolean inBattle) {
        if (inBattle) renderMode = 1;
        else renderMode = 0;
        // Buffer contents depend on the mode because the two modes draw different layers, so the
        // buffer must be repainted in full.
        resetCache();
    }

    // ===== Cleanup =====

    public static void reset() {
        // Dropping these references releases the loading images before play starts.
        if (GameMenu.loadingBack != null) {
            GameMenu.loadingBar = GameMenu.loadingBack = null;
        }

        shakingY = (shakingX = (flashing = false));

        scrollLocked = false;

        // This restores the full-map bounds and cancels any glide; it relies on maxScrollX from
        // loadLevel.
        resetBounds();
        Hero.dialogOpen = false;

        // The sprite list is rebuilt in this order: recycle every sprite, relink the nodes, then
        // spawn the special nodes.
        Sprite.recycleAll();
        Sprite.linkNodes();
        Sprite.spawnSpecialNodes();

        paused = false;
        scrollSteps = 0;
        updateFlag = true;

        Hero.resetState();
        // Invalidating the cache forces a full buffer repaint on the next frame.
        resetCache();
    }

    public static void unloadLevel() {
        // layerCount already includes the overlay slot, so its tileset is released here as well.
        for (int i = 0; i < layerCount; i++) {
            GameMenu.unloadImage(layerTilesets[i] & 0xFF);
            tileLayers[i] = null;
            tileAttrs[i] = null;
        }

        layerTilesets = null;
        layerDims = null;
        tileLayers = null;
        tileAttrs = null;

        for (int i = 0; i < GameMenu.imageCount; i++) {

            
            // A bit in imageFlags at i*imageCols+currentMap marks image i for release when this
            // map is left.
            if (DataReader.isSet(GameMenu.imageFlags, i * GameMenu.imageCols + GameMenu.currentMap)) {
                GameMenu.unloadImage(i);
            }

        }
        // System.gc only asks the VM to collect the freed images and arrays.
        System.gc();
    }

    /**
     * The result is the tile index 0..255 at (col,row) in tiles for one layer. As a side effect it
     * sets tileFlipped.
     */
    public static int getTile(int layer, int col, int row) {
        if (col < 0 || row < 0 || col >= layerDims[layer << 1] || row >= layerDims[(layer << 1) + 1]) {
            tileFlipped = false;
            // Cells outside this layer's own size, for instance on a layer smaller than the world,
            // read as tile 10 without a flip.
            return 10;
        } else {
            // Example: for width 20, row 2 and col 3, the cell is 43 and the flip bit is 86.
            int bitIndex = (layerDims[layer << 1] * row + col) << 1;
            tileFlipped = DataReader.isSet(tileAttrs[layer], bitIndex);
            return tileLayers[layer][layerDims[layer << 1] * row + col] & 255;
        }
    }

    /**
     * This paints every layer's tile for one world cell into its wrapped slot in the buffer,
     * bottom layer first.
     */
    private static void drawTile(int worldTileX, int worldTileY) {
        // World tiles wrap into the buffer. With bufTilesW 13, tile 15 goes to slot 2, which is
        // pixel x 32.
        int bufX = (worldTileX % bufTilesW) << 4;
        int bufY = (worldTileY % bufTilesH) << 4;

        // Layer 0 is never painted here.
        for (int layer = 1; layer < layerCount; layer++) {
            int tileIndex = getTile(layer, worldTileX, worldTileY);
            // Tile index 255 paints nothing, so the lower layer already drawn in that slot shows
            // through.
            if (tileIndex == 255) {
                continue;
            }

            if (renderMode == 0) {
                if (layer != 3) {
                    Image tileSet = GameMenu.images[layerTilesets[layer] & 255];
                    // Tilesets are 16 tiles wide. Index 0x23 comes from row 2, column 3, which is
                    // srcX 48 and srcY 32.
                    int srcY = (tileIndex >> 4) << 4;
                    int srcX = (tileIndex & 15) << 4;
                    int flipType = 0;
                    if (tileFlipped) {
                        // Transform 2 is Sprite.TRANS_MIRROR, a horizontal flip.
                        flipType = 2;
                    }
                    // Anchor 20 is Graphics.TOP|LEFT.
                    bufferGraphics.drawRegion(tileSet, srcX, srcY, 16, 16, flipType, bufX, bufY, 20);
                }
            } else if (layer == 3) {
                // The battle mode paints only the overlay layer.
                Image tileSet = GameMenu.images[layerTilesets[layer] & 255];
                int srcY = (tileIndex >> 4) << 4;
                int srcX = (tileIndex & 15) << 4;
                int flipType = 0;
                if (tileFlipped) {
                    flipType = 2;
                }
                bufferGraphics.drawRegion(tileSet, srcX, srcY, 16, 16, flipType, bufX, bufY, 20);
            }
        }
    }

    /**
     * This keeps the buffer in step with the camera by repainting only the newly visible strips,
     * then copies the view out of the wrapped buffer.
     */
    private static void drawBuffer(Graphics screenGfx) {
        int startX = camX >> 4;
        // The last tile is start + ceil(viewWidth/16). For example, camX 40 and width 176 give
        // tiles 2..13, which covers pixels 40..215.
        int lastVisibleTileX = startX + (viewWidth + 16 - 1 >> 4);
        int startY = camY >> 4;
        int lastVisibleTileY = startY + (viewHeight + 16 - 1 >> 4);
        if (lastVisibleTileX >= tilesWide) {
            lastVisibleTileX = tilesWide - 1;
        }

        if (lastVisibleTileY >= tilesHigh) {
            lastVisibleTileY = tilesHigh - 1;
        }

        // The buffer is untouched while the camera moves within the same start tile.
        if (startX != cacheX0 || startY != cacheY0) {
            // Rows that came into view
            boolean drawRows = true;
            int from;
            int to;
            int rowFrom;
            int rowTo;

            // When the camera moved up, it repaints full-width rows from startY through the old
            // top row. The remaining lower rows are left for the column pass.
            if (startY < cacheY0) {
                from = startY;
                to = lastVisibleTileY < cacheY0 ? lastVisibleTileY : cacheY0;
                rowFrom = to + 1;
                rowTo = lastVisibleTileY;
            } else if (lastVisibleTileY > cacheY1) {
                // When the camera moved down, it repaints rows from the old bottom row (or startY)
                // to the last row, and the rows above go to the column pass.
                to = lastVisibleTileY;
                from = startY > cacheY1 ? startY : cacheY1;
                rowFrom = startY;
                rowTo = from - 1;
            } else {
                // With no vertical change, every visible row goes to the column pass.
                drawRows = false;
                from = 0;
                to = 0;
                rowFrom = startY;
                rowTo = lastVisibleTileY;
            }

            if (drawRows) {
                for (int row = from; row <= to; row++) {
                    for (int col = startX; col <= lastVisibleTileX; col++) {
                        drawTile(col, row);
                    }
                }
            }

            // Columns that came into view, over the remaining rows
            if (rowTo >= rowFrom) {
                boolean drawCols = true;
                // The column pass repaints the left or right strip only over rows the row pass
                // skipped, so no tile is drawn twice in one call. The edge column of the old
                // rectangle is repainted as well.
                if (startX < cacheX0) {
                    from = startX;
                    to = lastVisibleTileX < cacheX0 ? lastVisibleTileX : cacheX0;
                } else if (lastVisibleTileX > cacheX1) {
                    to = lastVisibleTileX;
                    from = startX > cacheX1 ? startX : cacheX1;
                } else {
                    drawCols = false;
                }

                if (drawCols) {
                    for (int col = from; col <= to; col++) {
                        for (int row = rowFrom; row <= rowTo; row++) {
                            drawTile(col, row);
                        }
                    }
                }
            }

            // This records the rectangle now held in the buffer.
            cacheX0 = startX;
            cacheY0 = startY;
            cacheX1 = lastVisibleTileX;
            cacheY1 = lastVisibleTileY;
        }


        // The view's start and end are taken modulo the buffer size. An end at or before the start
        // means the view wraps past the buffer edge.
        int bufViewX = camX % bufWidth;
        int bufViewY = camY % bufHeight;
        int endViewX = (camX + viewWidth) % bufWidth;
        int endViewY = (camY + viewHeight) % bufHeight;

        // Example: bufWidth 192, width 176 and camX 100 give start 100 and end 84. The first piece
        // is 92 pixels wide from x 100, and the second is 84 wide from x 0, drawn at screen x 92.
        if (endViewX <= bufViewX) {
            if (endViewY <= bufViewY) {
                // When both axes wrap, the view is copied as four corner pieces.
                screenGfx.drawRegion(buffer, bufViewX, bufViewY, viewWidth - endViewX, viewHeight - endViewY, 0, 0, 0, 20);
                screenGfx.drawRegion(buffer, bufViewX, 0, viewWidth - endViewX, endViewY, 0, 0, viewHeight - endViewY, 20);
                screenGfx.drawRegion(buffer, 0, bufViewY, endViewX, viewHeight - endViewY, 0, viewWidth - endViewX, 0, 20);
                screenGfx.drawRegion(buffer, 0, 0, endViewX, endViewY, 0, viewWidth - endViewX, viewHeight - endViewY, 20);
            } else {
                screenGfx.drawRegion(buffer, bufViewX, bufViewY, viewWidth - endViewX, viewHeight, 0, 0, 0, 20);
                screenGfx.drawRegion(buffer, 0, bufViewY, endViewX, viewHeight, 0, viewWidth - endViewX, 0, 20);
            }
        } else if (endViewY <= bufViewY) {
            screenGfx.drawRegion(buffer, bufViewX, bufViewY, viewWidth, viewHeight - endViewY, 0, 0, 0, 20);
            screenGfx.drawRegion(buffer, bufViewX, 0, viewWidth, endViewY, 0, 0, viewHeight - endViewY, 20);
        } else {
            screenGfx.drawRegion(buffer, bufViewX, bufViewY, viewWidth, viewHeight, 0, 0, 0, 20);
        }
    }

    /** Checks whether a sprite of type 164 has bounds equal to the given ones */
    public static boolean hasTrigger(short[] bounds) {
        // The walk over the sprite list returns on the first sprite of type 164 whose hitbox
        // matches, and returns false at the end of the list.
        Sprite current = Sprite.head;
        while (true) {
            if (current == null) return false;

            if (current.typeId == 164 && DataReader.sameArray(current.hitbox, bounds)) {
                break;
            }

            current = current.next;
        }
        return true;
    }

    /**
     * 降落点检查: box {左, 上, 右, 下} (世界像素) 压到的地块有阻挡标志 (8 或 16, 取自 focus 的
     * getTileFlags), 或与一个挡住 focus 的角色 (getContactFlags, 与 Sprite.move 相同) 相交, 即为阻挡.
     * focus 自己不算.
     */
    public static boolean isBlocked(short[] box) {
        // The right and bottom edges are exclusive: (edge-1)>>4. For example, box {16,0,32,16}
        // checks only column 1, row 0. focus must be non-null.
        for (int row = box[1] >> 4; row <= (box[3] - 1) >> 4; row++) {
            for (int col = box[0] >> 4; col <= (box[2] - 1) >> 4; col++) {
                if ((focus.getTileFlags(col, row) & 24) != 0) {
                    return true;
                }
            }
        }
        // Sprites whose hitbox has zero width or height are never counted as blocking.
        for (Sprite s = Sprite.head; s != null; s = s.next) {
            if (s != focus && (focus.getContactFlags(s) & 1536) != 0
                    && s.hitbox[0] != s.hitbox[2] && s.hitbox[1] != s.hitbox[3]
                    && DataReader.overlapsBox(s.hitbox, box)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each sprite moves on by its own rule: an active sprite (state 1) that is hidden or off-view
     * is passed to detach(true). An idle one with a node (nodeIndex zero or more) whose area is
     * off-view is passed to detach(false). The returned value is the next sprite to look at.
     */
    public static void renderWorld(Graphics gfx)
    {
        Sprite current = Sprite.head;
        while (current != null)
        {
            // Sprites move only while updateFlag is set; animation updates happen regardless.
            if ((updateFlag == true) && (current.stepping))
                current.move();
            if (current.animated)
                current.update();
            if (current.state == 1)
            {
                if ((!current.visible) || (!overlaps(current.hitbox, 0)))
                    current = current.detach(true);
                else
                    current = current.next;
            }
            else if ((current.state != 0) || (current.nodeIndex < 0) || (overlaps(current.box, 0))) {
                current = current.next;
            }
            else
            {
                current = current.detach(false);
            }
        }
        // A pause lasts one renderWorld call.
        if (paused == true) {
            paused = !paused;
        }
        // The camera follows focus after the sprites have moved, so it uses this frame's position.
        if (focus != null) {
            moveCamera(focus.pixelX, focus.pixelY);
        }

        // Spawning runs after the camera has moved.
        Sprite.spawnMatching();

        // The tiles go down first so that the sprites draw over them.
        drawBuffer(gfx);

        for (current = Sprite.head; current != null; current = current.next)
        {
            // No sprites are drawn while a flash runs.
            if (flashing) {
                break;
            }
            if (current.visible)
            {
                if (current.typeId != 165)
                    current.draw(gfx, -camX, -camY);
                if (current.bodyPending) {
                    current.drawBody(gfx, -camX, -camY);
                }
                if (current.effectPending) {
                    current.drawEffect(gfx);
                }
                // Type 165 skips draw and gets an aura only on even frames while not hidden, so it
                // blinks.
                if ((current.typeId == 165) && (Hero.isHidden(current.extra) == false) && (Hero.getFrame(current.extra) % 2 == 0))
                {
                    current.drawAura(gfx);
                }
            }
        }
    }



    /**
     * This is the full frame pass: sprite update, pause exit, shake, camera, tiles or flash,
     * sprites, then weather particles.
     */
    public static void renderFull(Graphics g) {

        Sprite current = Sprite.head;

        while (current != null) {

            if ((updateFlag == true) && (current.stepping == true)) {
                // In mode 1, only sprites outside types 164 and 165 and outside 4..29, with a type
                // below 102, move.
                if (renderMode != 0)
                {
                    if ((current.typeId != 164) && (current.typeId != 165) && 
                      (((current.typeId < 4) || (current.typeId > 29)) && (current.typeId < 102)))
                        current.move();
                }
                else {
                    current.move();
                }
            }

            if (current.animated == true) {
                current.update();
            }

            if (current.state == 1) {
                if (current.visible == false) {
                    current = current.detach(true);
                }
                else if (overlaps(current.hitbox, 0) == false) {
                    current = current.detach(true);
                }
                else {
                    current = current.next;
                }
            }
            else {
                if ((current.state == 0) && (current.nodeIndex >= 0) && 
                  (overlaps(current.box, 0) == false)) {
                    current = current.detach(false);
                } else
                    current = current.next;
            }

        }

        // A paused frame returns before any drawing, and the flag stays set here.
        if (paused) {

            return;
        }

        // The shake cycles through offsets +3, +4, -3, -4 on successive frames, applied on this
        // frame's moveCamera.
        if (shakingX) {
            switch (shakeXPhase) {
                case 0:
                    setOffset(3, 0);
                    break;
                case 1:
                    setOffset(4, 0);
                    break;
                case 2:
                    setOffset(-3, 0);
                    break;
                case 3:
                    setOffset(-4, 0);
                    break;
                default:
                    break;
            }

            // After phase 3, the post-increment makes it 4 and the check returns it to 0, giving a
            // four-frame cycle.
            if (shakeXPhase++ >= 3) {
                shakeXPhase = 0;
            }
        }

        if (shakingY) {
            switch (shakeYPhase) {
                case 0:
                    setOffset(0, 3);
                    break;
                case 1:
                    setOffset(0, 4);
                    break;
                case 2:
                    setOffset(0, -3);
                    break;
                case 3:
                    setOffset(0, -4);
                    break;
                default:
                    break;
            }

            if (shakeYPhase++ >= 3) {
                shakeYPhase = 0;
            }
        }

        if (focus != null) {
            if (GameMenu.loaded) {
                // While GameMenu.loaded is set, the camera centers on the cursor, measured from
                // the bounds origin.
                moveCamera(minX + GameCanvas.cursorX, minY + GameCanvas.cursorY);
            } else {
                moveCamera(focus.pixelX, focus.pixelY);
            }
        }

        Sprite.spawnMatching();

        // The phase flips every second frame, alternating a full screen of flashColor with black,
        // and the tile buffer is not drawn.
        if (flashing) {
            if (--flashTimer <= 0) {
                flashTimer = 2;
                flashPhase = 1 - flashPhase;
            }

            GameMenu.fillArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                flashPhase == 0 ? flashColor : 0);
                
        } else {
            drawBuffer(g);
        }

        // In debug mode the screen is cleared to black and no sprites are drawn.
        if (!GameMenu.debugMode) {
            current = Sprite.head;

            while (current != null) {
                if (renderMode == 0) {
                    if (flashing) {
                        // During a flash in mode 0, only visible sprites with a type below 190 are
                        // drawn.
                        if (current.visible && current.typeId < 190) {
                            if (current.typeId != 165)
                                current.draw(g, -camX, -camY);
                            if (current.bodyPending) {
                                current.drawBody(g, -camX, -camY);
                            }
                            if (current.effectPending) {
                                current.drawEffect(g);
                            }

                            if ((current.typeId == 165) && (Hero.isHidden(current.extra) == false)
                                && (Hero.getFrame(current.extra) % 2 == 0))

                                current.drawAura(g);

                        }

                        current = current.next;
                    }

                    else {
                        if(current.visible) {
                            if(current.typeId != 165)
                                current.draw(g, -camX, -camY);
                            if(current.bodyPending) {
                                current.drawBody(g, -camX, -camY);
                            }

                            if(current.effectPending) {
                                current.drawEffect(g);
                            }
                            if((current.typeId == 165) && (Hero.isHidden(current.extra) == false)
                                && (Hero.getFrame(current.extra) % 2 == 0))
                                current.drawAura(g);
                        }

                        current = current.next;
                    }
                } else {
                    // Mode 1 draws a narrower set: types below 100, outside 4..29, and not 164 or
                    // 165. The effect methods are called without checking effectPending.
                    if (current.visible && current.typeId != 164 && current.typeId != 165 &&
                        ((current.typeId < 4 || current.typeId > 29) && current.typeId < 100)) {
                        current.draw(g, -camX, -camY);
                        if (current.bodyPending) {
                            current.drawBody(g, -camX, -camY);
                        }

                        current.drawEffect(g);
                        current.drawEffectType(g);
                    }
                    current = current.next;
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Particles run only on maps with weather and while GameMenu.loaded is false; otherwise
        // they are released.
        if (GameData.mapWeather[GameMenu.currentMap] == false || GameMenu.loaded) {
            if (particles != null) {
                if (Particle.image != null) {
                    Particle.image = null;
                }
                particles = null;
            }
            return;
        }

        int i;
        if (particles == null) {
            // Five particles are made, each given the map's pixel size.
            particles = new  Particle[5];
            for (i = 0; i < particles.length; i++) {
                particles[i] = new Particle(pixelWidth, pixelHeight);
            }
        }
        if (particles == null) {
            return;
        }

        for (i = 0; i < particles.length; ++i) {

            Particle particle = particles[i];
            if (Particle.image != null) {
                // Frames are 15x18 cells in one horizontal strip, placed in world coordinates
                // shifted by the camera.
                g.drawRegion(Particle.image, particle.frame * 15, 0, 15, 18, 0, -camX + particle.x, -camY + particle.y, 20);
            }

            // Advance the animation frame and drift the particle
            if (particle.tick++ >= particle.tickDelay) {
                particle.tick = 0;
                particle.frame++;
                if (particle.frame == particle.frameCount) {
                    particle.frame = 0;
                }
                // The particle sways left for leftTime+2 advances, then right for rightTime+2,
                // falling by dy on each advance. Advances come once every tickDelay+1 frames.
                if (particle.movingLeft) {
                    if (particle.swayTimer++ > particle.leftTime) {
                        particle.swayTimer = 0;
                        particle.movingLeft = false;
                    }
                    particle.x -= particle.dx;
                } else {
                    if (particle.swayTimer++ > particle.rightTime) {
                        particle.swayTimer = 0;
                        particle.movingLeft = true;
                    }
                    particle.x += particle.dx;
                }
                particle.y += particle.dy;
            }

            int px = particles[i].x;
            int py = particles[i].y;

            // Visibility is strict on the left and top edges.
            boolean visible = (px - camX > 0 && px - camX < viewWidth) && (py > camY && py - camY < viewHeight);

            // A particle that leaves the view is placed again near the top of the view with a
            // fresh random speed, sway times and frame, so the five keep falling on screen.
            if (visible == false) {
                (particles[i]).x = camX + Hero.randomInt(viewWidth);
                (particles[i]).y = camY + Hero.randomInt(viewHeight >> 3);
                (particles[i]).dy = (5 + Hero.randomInt(10));
                (particles[i]).dx = (5 + Hero.randomInt(10));
                (particles[i]).leftTime = (3 + Hero.randomInt(3));
                (particles[i]).rightTime = (2 + Hero.randomInt(2));
                (particles[i]).frame = Hero.randomInt(3);
            }

        }
    }

    /**
     * The offset is consumed and cleared by the next moveCamera.
     */
    private static void setOffset(int dx, int dy) {
        pendingDx = dx;
        pendingDy = dy;
    }

    /**
     * bounds holds {left, top, right, bottom} in pixels starting at offset. Edges count as
     * inclusive, so a box whose right edge equals camX still overlaps.
     */
    public static boolean overlaps(short[] bounds, int offset) {
        return (camX <= bounds[offset + 2]) && (viewRight >= bounds[offset]) &&
               (camY <= bounds[offset + 3]) && (viewBottom >= bounds[offset + 1]);
    }
    
    /**
     * Resetting the phase makes each shake start with the +3 offset.
     */
    public static void startShakeX() {
        shakingX = true;
        shakeXPhase = 0;
    }

    public static void stopShakeX() {
        shakingX = false;
    }

    public static void startShakeY() {
        shakingY = true;
        shakeYPhase = 0;
    }

    public static void stopShakeY() {
        shakingY = false;
    }

    /**
     * Phase 0 shows the color first, for two frames, before the first switch to black.
     */
    public static void startFlash(int color) {
        flashing = true;
        flashColor = color;
        flashPhase = 0;
        flashTimer = 2;
    }

    public static void stopFlash() {
        flashing = false;
    }
}
