/*
 * Loads one map level from a binary stream and draws it each frame, along with the script-driven
 * screens that run on top of it. load fills the tile grid, the per-row layer sprites, the
 * condition tables and the named entries, then appends actors and monsters to GameCore.actors.
 * render calls drawWorld unless the script is on opcode 8. drawWorld runs updateCamera, refreshes
 * a wrapping tile buffer only where the view has moved, copies the visible part to the screen and
 * paints actors, hero and layer sprites row by row. render then switches on the running opcode to
 * walk the hero, pan, show text, flash or wait, and calls GameCore.resumeScript when a step ends.
 * Many fields are static, so the camera, the buffer range and the text lines are shared across
 * instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    /**
     * Tile sheets, chosen by the low five bits of a tile's flag byte in drawTileRange.
     */
    public static SpriteSheet[] sprites;
    /**
     * Sheets for the per-row layer sprites, chosen by the low five bits of a sprite's flag byte.
     */
    public static SpriteSheet[] animations;
    public byte width;
    public byte height;
    /**
     * Set from load's second argument; drawWorld compares it with GameCore.lastLevelId to choose
     * between a full and an incremental buffer redraw.
     */
    private byte levelId;
    /**
     * Indexed by column first; row r uses entries 2r and 2r+1, so tiles.length is the width and
     * tiles[0].length is twice the height, which drawTileRange uses as its bounds.
     */
    public byte[][] tiles;
    public byte focusX;
    public byte focusY;
    public byte nameCount;
    private byte conditionCount;
    public byte[][] entryData;
    public String[] entryNames;
    public byte[] conditionTypes;
    public byte[] conditionArg1;
    public byte[] conditionArg2;
    public byte[] conditionArg3;
    public byte[] conditionArg4;
    static byte[] tileSheetIds;
    static byte[] objectSheetIds;
    /**
     * One array per map row: element 0 is the sprite count, followed by three bytes per sprite.
     */
    static byte[][] layerSprites;
    static String counterText = "0", labelText = "0", hudText = "0", titleText = "0", footerText = "0", statusText = "0";
    byte tileOriginX;
    byte tileOriginY;
    /**
     * Top-left pixel of the view inside the map, clamped by updateCamera.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Pixel position of the hero; the camera centres on it and the walk steps move it 2 pixels at
     * a time.
     */
    static int targetX, targetY;
    boolean autoScroll = true;
    /**
     * cameraX and cameraY modulo the tile size, subtracted from layer sprite positions so they
     * scroll smoothly between whole tiles.
     */
    byte pixelOffsetX, pixelOffsetY;
    boolean spriteActive, flipX, flipY;
    byte spriteIndex;
    byte tileIndex;
    public static byte visibleLeft;
    public static byte visibleTop;
    public static byte visibleRight;
    public static byte visibleBottom;
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int viewX;
    public static int viewY;
    /**
     * Inclusive tile column and row range currently painted into the buffer; drawVisibleTiles
     * compares the new view against it so that only newly exposed bands are painted.
     */
    private static int cachedColStart, cachedRowStart, cachedColEnd, cachedRowEnd;
    public static Image tileImage;
    public static Graphics screenGraphics;
    /**
     * The screen size rounded up to whole tiles; with 320x240 and 16-pixel tiles both divide
     * evenly, giving 320 and 240.
     */
    public static int viewPixelWidth = screenWidth % tileWidth == 0 ? screenWidth : (screenWidth / tileWidth) * tileWidth + tileWidth;
    public static int viewPixelHeight = screenHeight % tileHeight == 0 ? screenHeight : (screenHeight / tileHeight) * tileHeight + tileHeight;
    /**
     * One spare tile beyond the view: 320 >> 4 plus 1 is 21 columns and 240 >> 4 plus 1 is 16
     * rows, so the buffer is 336 by 256 pixels.
     */
    public static final int chunkCols = (viewPixelWidth >> 4) + 1;
    public static final int chunkRows = (viewPixelHeight >> 4) + 1;
    public static final int chunkPixelWidth = chunkCols * tileWidth;
    public static final int chunkPixelHeight = chunkRows * tileHeight;
    /**
     * Added to each destination in drawTileImage, shifting the whole tile layer on screen.
     */
    public int offsetX, offsetY;
    static byte delayCounter = 0;
    static short panelHeight = 60;
    static short bannerHeight = 39;
    /**
     * 240 - 60 - 39 = 141, the top of the speaker name box.
     */
    static short panelY = (short)(240 - panelHeight - bannerHeight);
    byte pendingX = 0;
    byte pendingY = 0;
    byte scrollSpeed = 0;
    byte scrollDelay = 0;
    byte stepX;
    byte stepY;
    /**
     * extentX and extentY are the current heights of the top and bottom black bars; the step and
     * target fields drive them toward the values given to startTransition.
     */
    short extentX;
    short extentY;
    short targetExtentX;
    short targetExtentY;
    byte durationFrames;
    boolean transitionActive;
    byte transitionMode;
    boolean transitionInstant;
    /**
     * Wrapped lines shared by the text screens; render sets it to null once a scrolling text
     * finishes.
     */
    static String[] lines;
    short textAreaHeight;
    byte textBottomMargin; 
    boolean useSmallFont;
    /**
     * Pixel position of the scrolling text, changed once per frame by the scroll methods.
     */
    int scrollY;
    int scrollX;
    short blinkTimer = 0;
    short blinkStep = 0;
    byte pulseCounter = 0;
    byte pulseStep = 0;
    static byte hasBackground;
    static Image backgroundImage;
    static byte hasOverlay;
    static Image overlayImage;
    static short overlayX, overlayY;
    static byte hasForeground;
    static Image foregroundImage;

    /**
     * Reads the level in a fixed order: tile sheet ids, object sheet ids, width and height, tiles,
     * layer sprites per row, condition tables, named entries, then actors and monsters. Each count
     * is a signed byte, so a list holds at most 127 entries. The static arrays written here are
     * shared, so loading replaces them for every instance.
     */
    public void load(InputStream inputStream, byte forceInit)
        throws IOException
    {
        levelId = forceInit;
        DataInputStream input = new DataInputStream(inputStream);
        byte count = input.readByte();
        tileSheetIds = new byte[count];
        for(byte i = 0; i < count; i++)
            tileSheetIds[i] = input.readByte();

        count = input.readByte();
        objectSheetIds = new byte[count];
        for(byte i = 0; i < count; i++)
            objectSheetIds[i] = input.readByte();

        width = input.readByte();
        height = input.readByte();
        // two bytes per tile: flags and sheet index, then frame
        tiles = new byte[width][height * 2];
        // The stream gives tiles row by row while the array is column-major, so j is the column
        // index.
        for(byte i = 0; i < height; i++)
        {
            for(byte j = 0; j < width; j++)
            {
                tiles[j][i * 2] = input.readByte();
                tiles[j][i * 2 + 1] = input.readByte();
            }

        }

        // per row: count, then three bytes per sprite (flags and sheet, frame, column)
        layerSprites = new byte[height][];
        for(byte i = 0; i < height; i++)
        {
            byte subCount = input.readByte();
            // Example: a row with two sprites reads 6 bytes and is stored as the 7-element array
            // [2, f0, n0, c0, f1, n1, c1].
            layerSprites[i] = new byte[1 + subCount * 3];
            layerSprites[i][0] = subCount;
            for(byte j = 0; j < subCount; j++)
            {
                layerSprites[i][1 + j * 3] = input.readByte();
                layerSprites[i][1 + j * 3 + 1] = input.readByte();
                layerSprites[i][1 + j * 3 + 2] = input.readByte();
            }

        }

        conditionCount = input.readByte();
        // The three extra counts size the argument arrays separately, so those arrays may be
        // shorter than conditionTypes.
        byte arg2Count = input.readByte();
        byte arg3Count = input.readByte();
        byte arg4Count = input.readByte();
        conditionTypes = new byte[conditionCount];
        conditionArg1 = new byte[conditionCount];
        conditionArg2 = new byte[arg2Count];
        conditionArg3 = new byte[arg3Count];
        conditionArg4 = new byte[arg4Count];
        for(byte i = 0; i < conditionCount; i++)
        {
            conditionTypes[i] = input.readByte();
            // Type 1 has no parameter byte in the stream, so its conditionArg1 entry stays 0.
            if(conditionTypes[i] != 1)
                conditionArg1[i] = input.readByte();
            // Arguments 2, 3 and 4 exist only for the first arg2Count, arg3Count and arg4Count
            // conditions.
            if(i < arg2Count)
                conditionArg2[i] = input.readByte();
            if(i < arg3Count)
                conditionArg3[i] = input.readByte();
            if(i < arg4Count)
                conditionArg4[i] = input.readByte();
        }

        // Each entry is a length-prefixed byte block followed by a string that readUTF reads in
        // modified UTF-8 with its own two-byte length.
        nameCount = input.readByte();
        entryData = new byte[nameCount][];
        entryNames = new String[nameCount];
        for(byte i = 0; i < nameCount; i++)
        {
            byte len = input.readByte();
            System.out.println(len);
            entryData[i] = new byte[len];
            for(byte j = 0; j < len; j++)
                entryData[i][j] = input.readByte();

            entryNames[i] = input.readUTF();
            System.out.println(entryNames[i]);
        }

        // Actor.load and Monster.load read their own fields from the same stream, so these loops
        // must come last and in this order.
        byte entityCount = input.readByte();
        if(entityCount > 0)
        {
            for(byte i = 0; i < entityCount; i++)
            {
                // Actors and monsters are appended to GameCore.actors. Nothing here empties that
                // list first.
                Actor entryActor = new Actor();
                entryActor.load(input);
                GameCore.actors.addElement(entryActor);
            }

        }
        byte monsterCount = input.readByte();
        if(monsterCount > 0)
        {
            for(byte i = 0; i < monsterCount; i++)
            {
                Monster monsterActor = new Monster();
                monsterActor.load(input);
                GameCore.actors.addElement(monsterActor);
            }

        }
    }

    static void log(String str)
    {
        System.out.println(str);
    }

    public boolean isWalkable(int tileX, int tileY)
    {
        // Coordinates outside the map count as blocked, so callers need no range check of their
        // own.
        if(tileX < 0 || tileY < 0 || tileX >= width || tileY >= height) return false;
        // the high bit of the flag byte marks a blocked tile
        return (tiles[tileX][tileY << 1] & 0x80) == 0;
    }

    /**
     * Converts both pixel coordinates to tiles first: pixel (40, 70) is tile (2, 4).
     */
    public boolean isPixelWalkable(int pixelX, int pixelY)
    {
        if(isWalkable(toTile(pixelX), toTile(pixelY))) return true;
        return false;
    }

    /**
     * Divides by 16 by shifting, which rounds toward negative infinity, so pixel -1 gives tile -1
     * and isWalkable rejects it; the byte result limits tile numbers to -128..127.
     */
    public byte toTile(int pixel)
    {
        return (byte)(pixel >> 4);
    }

    /**
     * Paints the map in layers: camera update, an optional flash, the tile buffer, the background
     * image, then the hero, that row's actors and its layer sprites for each visible row, and
     * finally the overlay, the weather tiles and the foreground. Because rows are drawn in order,
     * things lower on the map cover those above them.
     */
    private void drawWorld(Graphics gfx, int dir, int tileX, int tileY)
    {
        updateCamera();
        if(GameCore.flashTimer >= 0)
        {
            // On the dark half of the flash cycle, or whenever darkness is positive, only black,
            // the optional white highlight box, the hero and the actors are drawn, and the method
            // returns before the tile buffer or the level tracking is touched.
            if(GameCore.flashTimer % 8 >= 4 || GameCore.darkness > 0)
            {
                gfx.setColor(0);
                gfx.setClip(0, 0, 320, 240);
                gfx.fillRect(0, 0, 320, 240);
                if(GameCore.highlight > 0)
                {
                    gfx.setColor(0xffffff);
                    gfx.fillRect(GameCore.highlightX, GameCore.highlightY, GameCore.highlightWidth, GameCore.highlightHeight);
                }
                for(byte j = visibleTop; j < visibleBottom; j++)
                {
                    // The hero counts as being on row (targetY + 8) >> 4: targetY 100 gives 108 >>
                    // 4 = 6.
                    if(GameCore.playerHidden == 0 && j == (targetY + 8 >> 4))
                        GameCore.hero.paint(gfx, targetX - cameraX, targetY - cameraY);
                    for(int i = 0; i < GameCore.actors.size(); i++)
                    {
                        Actor entityActor = (Actor)GameCore.actors.elementAt(i);
                        if(entityActor.getRow() == j)
                            entityActor.paint(gfx, cameraX, cameraY);
                    }

                }

                // flashTimer cycles 0..7 and stays non-negative here, so the flash keeps running
                // until other code makes it negative.
                GameCore.flashTimer++;
                GameCore.flashTimer %= 8;
                return;
            }
            GameCore.flashTimer++;
            GameCore.flashTimer %= 8;
        }
        // An incremental refresh is used only on the same level when the focus moved at most one
        // tile in total: from (5, 5) to (5, 6) the distance is 1; to (6, 6) it is 2, and the
        // buffer is repainted in full.
        if(GameCore.lastLevelId == levelId && (Math.abs(GameCore.lastFocusX - focusX) + Math.abs(GameCore.lastFocusY - focusY)) <= 1) drawVisibleTiles(gfx);
        else
        {
            // A full redraw sets the cached range to the current view first, so drawVisibleTiles
            // then finds no new band and only copies.
            cachedColStart = viewX >> 4;
            cachedRowStart = viewY >> 4;
            cachedColEnd = (viewX + viewPixelWidth) >> 4;
            cachedRowEnd = (viewY + viewPixelHeight) >> 4;
            drawTileRange(cachedColStart, cachedRowStart, cachedColEnd, cachedRowEnd);
            drawVisibleTiles(gfx);
        }
        // Recorded after drawing so the next frame compares against this one.
        GameCore.lastLevelId = levelId;
        GameCore.lastFocusX = focusX;
        GameCore.lastFocusY = focusY;
        // The background is drawn after the tiles, so it covers them wherever it is opaque.
        if(hasBackground > 0)
            gfx.drawImage(backgroundImage, 0, 0, 0);
        for(byte i = visibleTop; i < visibleBottom; i++)
        {
            if(GameCore.playerHidden == 0 && i == (targetY + 8 >> 4))
                GameCore.hero.paint(gfx, targetX - cameraX, targetY - cameraY);
            for(int j = 0; j < GameCore.actors.size(); j++)
            {
                Actor entityActor = (Actor)GameCore.actors.elementAt(j);
                if(entityActor.getRow() == i)
                    entityActor.paint(gfx, cameraX, cameraY);
            }

            // A layer sprite's screen position comes from the tile origin: column 25 with
            // tileOriginX 20 and pixelOffsetX 8 lands at ((25 - 20) << 4) - 8 = 72. A sprite whose
            // flag byte has bit 7 clear draws nothing.
            for(int s = 0; s < layerSprites[i][0]; s++)
            {
                spriteActive = (layerSprites[i][1 + s * 3] & 0x80) > 0;
                if(spriteActive)
                {
                    flipX = (layerSprites[i][1 + s * 3] & 0x40) > 0;
                    flipY = (layerSprites[i][1 + s * 3] & 0x20) > 0;
                    spriteIndex = (byte)(layerSprites[i][1 + s * 3] & 0x1f);
                    // The combined flip is tested first, so the single-flip branches run only when
                    // exactly one flip bit is set.
                    if(flipX && flipY)
                    {
                        animations[spriteIndex].drawFrameTransformed(gfx, layerSprites[i][1 + s * 3 + 1], (layerSprites[i][1 + s * 3 + 2] - tileOriginX << 4) - pixelOffsetX, (i - tileOriginY << 4) - pixelOffsetY, 3);
                        continue;
                    }
                    if(flipX)
                    {
                        animations[spriteIndex].drawFrameTransformed(gfx, layerSprites[i][1 + s * 3 + 1], (layerSprites[i][1 + s * 3 + 2] - tileOriginX << 4) - pixelOffsetX, (i - tileOriginY << 4) - pixelOffsetY, 2);
                        continue;
                    }
                    if(flipY)
                    {
                        animations[spriteIndex].drawFrameTransformed(gfx, layerSprites[i][1 + s * 3 + 1], (layerSprites[i][1 + s * 3 + 2] - tileOriginX << 4) - pixelOffsetX, (i - tileOriginY << 4) - pixelOffsetY, 1);
                        continue;
                    }
                    animations[spriteIndex].drawFrame(gfx, layerSprites[i][1 + s * 3 + 1], (layerSprites[i][1 + s * 3 + 2] - tileOriginX << 4) - pixelOffsetX, (i - tileOriginY << 4) - pixelOffsetY);
                }
            }

        }

        if(hasOverlay > 0)
        {
            gfx.drawImage(overlayImage, overlayX, overlayY, 24);
            gfx.drawImage(overlayImage, overlayX, overlayY, 20);
            // The overlay moves right 2 pixels a frame; once its x passes 320, it jumps back to
            // 320 minus its width.
            if(overlayX > 320) overlayX = (short)(320 - overlayImage.getWidth());
            overlayX += 2;
        }
        if(GameCore.weatherMode == 1)
        {
            // Enough copies to cover the screen plus one: a 64-pixel-wide image gives 320 / 64 + 1
            // = 6 columns.
            int i = 320 / GameCore.weatherImage.getWidth() + 1;
            int j = 240 / GameCore.weatherImage.getHeight() + 1;
            for(int a = 0; a < i; a++)
            {
                for(int b = 0; b < j; b++)
                    gfx.drawImage(GameCore.weatherImage, a * GameCore.weatherImage.getWidth(), b * GameCore.weatherImage.getHeight(), 0);

            }

        }
        if(hasForeground == 1) gfx.drawImage(foregroundImage, 0, 0, 0);
    }

    /**
     * Clamps the hero position to the map and centres the camera on it unless the camera is
     * locked. It then applies the shake and clamps the camera. From the result it derives the tile
     * origin, the pixel offset, the player tile and the row and column range that the rest of
     * drawWorld uses.
     */
    void updateCamera()
    {
        // The target stays within the first pixel of the last tile: width 40 allows targetX up to
        // 39 << 4 = 624.
        if(targetX < 0) targetX = 0;
        else if(targetX > width - 1 << 4) targetX = width - 1 << 4;
        if(targetY < 0) targetY = 0;
        else if(targetY > height - 1 << 4) targetY = height - 1 << 4;
        if(GameCore.cameraLocked != 1)
        {
            // 160 and 120 are half of 320x240, which puts the hero in the middle of the screen.
            cameraX = targetX - 160;
            cameraY = targetY - 120;
        }
        if(GameCore.shakeTimer >= 0)
        {
            // shakeTimer values 0 and 1 push the camera 4 pixels one way, 2 and 3 the other; the
            // counter wraps at 4 and, like the flash, keeps running while it is non-negative.
            if(GameCore.shakeAxis == 0)
                if(GameCore.shakeTimer % 4 >= 2) cameraX -= 4;
                else cameraX += 4;
            if(GameCore.shakeAxis == 1)
                if(GameCore.shakeTimer % 4 >= 2) cameraY -= 4;
                else cameraY += 4;
            GameCore.shakeTimer++;
            GameCore.shakeTimer %= 4;
        }
        // Keeps the view inside the map: width 40 is 640 pixels, so cameraX may reach 640 - 320 =
        // 320.
        if(cameraX < 0) cameraX = 0;
        else if(cameraX > (width << 4) - screenWidth) cameraX = (width << 4) - screenWidth;
        if(cameraY < 0) cameraY = 0;
        else if(cameraY > (height << 4) - screenHeight) cameraY = (height << 4) - screenHeight;
        viewX = cameraX;
        viewY = cameraY;
        // cameraX 100 gives tile origin 6 and pixel offset 4.
        tileOriginX = (byte)(cameraX >> 4);
        tileOriginY = (byte)(cameraY >> 4);
        pixelOffsetX = (byte)(cameraX % tileWidth);
        pixelOffsetY = (byte)(cameraY % tileHeight);
        // Adding 7 before dividing makes a position 9 or more pixels into a tile count as the next
        // tile: targetX 25 gives 32 >> 4 = 2, and targetX 24 gives 1.
        GameCore.playerX = (byte)(targetX + 7 >> 4);
        GameCore.playerY = (byte)(targetY + 7 >> 4);
        // The range reaches past the screen, 4 columns each side, 1 row above and 6 below, so
        // things whose row is just off-screen are still painted; the result is then cut to the
        // map.
        visibleLeft = (byte)(tileOriginX - 4);
        visibleTop = (byte)(tileOriginY - 1);
        visibleRight = (byte)(tileOriginX + chunkCols + 4);
        visibleBottom = (byte)(tileOriginY + chunkRows + 6);
        if(visibleLeft < 0) visibleLeft = 0;
        if(visibleTop < 0) visibleTop = 0;
        if(visibleRight > width) visibleRight = width;
        if(visibleBottom > height) visibleBottom = height;
    }

    /**
     * Brings the tile buffer up to date by painting only the columns and rows that came into view,
     * then copies the view out of tileImage, splitting the copy where the buffer wraps. It needs
     * viewX and viewY from updateCamera first.
     */
    public void drawVisibleTiles(Graphics gfx)
    {
        int t1 = viewX >> 4;
        int t2 = viewY >> 4;
        int t3 = (viewX + viewPixelWidth) >> 4;
        int t4 = (viewY + viewPixelHeight) >> 4;
        // Example: viewX moving from 100 to 116 moves t1 from 6 to 7 and t3 from 26 to 27, so only
        // column 27 is painted. It lands at buffer x (27 % 21) << 4 = 96, over column 6, which has
        // just left the view, because the 21 columns t1..t3 exactly fill the buffer.
        if(t1 != cachedColStart || t3 != cachedColEnd)
        {
            if(t3 > cachedColEnd) drawTileRange(cachedColEnd + 1, t2, t3, t4);
            else if(t1 < cachedColStart) drawTileRange(t1, t2, cachedColStart - 1, t4);
            cachedColStart = t1;
            cachedColEnd = t3;
        }
        // The column band covers the new rows and this row band covers the new columns, so a
        // diagonal move also fills the corner tile.
        if(t2 != cachedRowStart || t4 != cachedRowEnd)
        {
            if(t4 > cachedRowEnd) drawTileRange(t1, cachedRowEnd + 1, t3, t4);
            else if(t2 < cachedRowStart) drawTileRange(t1, t2, t3, cachedRowStart - 1);
            cachedRowStart = t2;
            cachedRowEnd = t4;
        }
        // the tile buffer wraps around, so the view may need up to four pieces
        int srcX = viewX % chunkPixelWidth;
        int srcY = viewY % chunkPixelHeight;
        int endX = (viewX + viewPixelWidth) % chunkPixelWidth;
        int endY = (viewY + viewPixelHeight) % chunkPixelHeight;
        // Example with viewX 100: srcX is 100 and endX is (100 + 320) % 336 = 84. srcX > endX,
        // so the view wraps: 236 pixels come from buffer x 100, then 84 pixels from buffer x 0,
        // drawn at screen x 236. With viewX 0, srcX is 0 and endX is 320, so one piece is enough.
        boolean seg1 = srcX < endX;
        boolean seg2 = srcY < endY;
        if(seg1 && seg2) drawTileImage(gfx, srcX, srcY, viewPixelWidth, viewPixelHeight, 0, 0);
        else if(seg2)
        {
            int firstW = chunkPixelWidth - srcX;
            drawTileImage(gfx, srcX, srcY, firstW, viewPixelHeight, 0, 0);
            drawTileImage(gfx, 0, srcY, endX, viewPixelHeight, firstW, 0);
        }
        else if(seg1)
        {
            int firstH = chunkPixelHeight - srcY;
            drawTileImage(gfx, srcX, srcY, viewPixelWidth, firstH, 0, 0);
            drawTileImage(gfx, srcX, 0, viewPixelWidth, endY, 0, firstH);
        }
        else
        {
            int firstW = chunkPixelWidth - srcX;
            int firstH = chunkPixelHeight - srcY;
            drawTileImage(gfx, srcX, srcY, firstW, firstH, 0, 0);
            drawTileImage(gfx, 0, srcY, endX, firstH, firstW, 0);
            drawTileImage(gfx, srcX, 0, firstW, endY, 0, firstH);
            drawTileImage(gfx, 0, 0, endX, endY, firstW, firstH);
        }
        // Leaves the clip at the full screen for the sprites painted next.
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints the tiles in the inclusive range into screenGraphics at wrapped buffer positions. The
     * upper bounds are cut to the map size. An exception on a tile is logged with its coordinates,
     * and the loop goes on with the next tile.
     */
    public void drawTileRange(int minX, int minY, int maxX, int maxY)
    {
        screenGraphics.setColor(0);
        for(int x = minX; x <= maxX && x < tiles.length; x++)
            for(int y = minY; y <= maxY && y < tiles[0].length / 2; y++) try
            {
                // Column 23 goes to (23 % 21) << 4 = 32 and row 17 to (17 % 16) << 4 = 16,
                // matching the modulo that drawVisibleTiles uses when it copies.
                int px = x % chunkCols << 4;
                int py = y % chunkRows << 4;
                // bits 6 and 5 are flip flags, the low five bits pick the sheet
                flipX = (tiles[x][y * 2] & 0x40) > 0;
                flipY = (tiles[x][y * 2] & 0x20) > 0;
                tileIndex = (byte)(tiles[x][y * 2] & 0x1f);
                // The frame number is masked to 0..31.
                if(flipX && flipY) sprites[tileIndex].drawTileTransformed(screenGraphics, tiles[x][y * 2 + 1] & 0x1f, px, py, 0, 3);
                else if(flipX) sprites[tileIndex].drawTileTransformed(screenGraphics, tiles[x][y * 2 + 1] & 0x1f, px, py, 0, 2);
                else if(flipY) sprites[tileIndex].drawTileTransformed(screenGraphics, tiles[x][y * 2 + 1] & 0x1f, px, py, 0, 1);
                else sprites[tileIndex].drawTile(screenGraphics, tiles[x][y * 2 + 1] & 0x1f, px, py);
            }
            catch(Exception ex)
            {
                log(new StringBuffer().append(x).append(",").append(y).toString());
                ex.printStackTrace();
            }

    }

    /**
     * Copies one rectangle of the buffer image by clipping to the destination and drawing the
     * whole image shifted by the source offset, so only the source part shows. Anchor 20 is
     * TOP|LEFT. Returns without drawing when gfx is null.
     */
    private void drawTileImage(Graphics gfx, int srcX, int srcY, int width, int height, int dstX, int dstY)
    {
        if(gfx == null) return;
        dstX += offsetX;
        dstY += offsetY;
        gfx.setColor(0);
        gfx.setClip(dstX, dstY, width, height);
        gfx.drawImage(tileImage, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Draws one frame and advances the running script step. The world, the transition bars and the
     * scene holder are skipped while the script is on opcode 8, whose case fills the whole screen
     * itself.
     */
    public void render(Graphics gfx, int dir, int tileX, int tileY)
    {
        if(!GameCore.scriptRunner.running || GameCore.scriptRunner.currentOpcode() != 8)
        {
            drawWorld(gfx, dir, tileX, tileY);
            if(transitionActive) updateTransition(gfx);
            GameCore.sceneHolder.update();
            GameCore.sceneHolder.paint(gfx);
        }
        if(GameCore.confirmPopup.visible) GameCore.confirmPopup.paint(gfx);
        // Without a running script, only the map name is added, and the walk block at the end is
        // not reached either.
        if(!GameCore.scriptRunner.running)
        {
            GameCore.drawMapName(gfx);
            return;
        }
        switch(GameCore.scriptRunner.currentOpcode())
        {
        default:
            break;

        // Moves the hero 2 pixels per frame on each axis toward the walk target and resumes the
        // script once both coordinates match. When both axes move, the vertical branch runs last,
        // so its direction and action decide which way the hero faces.
        case 4:
        case 66:
        case 81:
            if(targetX == GameCore.walkTargetX && targetY == GameCore.walkTargetY)
            {
                GameCore.scriptWait = 0;
                GameCore.resumeScript(0, true);
                break;
            }
            if(targetX < GameCore.walkTargetX)
            {
                GameCore.playerDir = 6;
                if(GameCore.hero.sprite.getAction() != 3)
                {
                    GameCore.hero.sprite.setAction(3, true, true);
                }
                targetX += 2;
            } else
            if(targetX > GameCore.walkTargetX)
            {
                GameCore.playerDir = 4;
                if(GameCore.hero.sprite.getAction() != 1)
                {
                    GameCore.hero.sprite.setAction(1, true, true);
                }
                targetX -= 2;
            }
            if(targetY < GameCore.walkTargetY)
            {
                GameCore.playerDir = 2;
                if(GameCore.hero.sprite.getAction() != 0)
                {
                    GameCore.hero.sprite.setAction(0, true, true);
                }
                targetY += 2;
            } else
            if(targetY > GameCore.walkTargetY)
            {
                GameCore.playerDir = 0;
                if(GameCore.hero.sprite.getAction() != 2)
                {
                    GameCore.hero.sprite.setAction(2, true, true);
                }
                targetY -= 2;
            }
            break;

        case 5:
            // updateCamera at the start of drawWorld resets the camera from the target unless
            // GameCore.cameraLocked is 1, so this pan only builds up while the camera is locked.
            // Targets here are tile coordinates, 16 pixels each.
            if(cameraX == (GameCore.walkTargetX << 4) && cameraY == (GameCore.walkTargetY << 4))
            {
                GameCore.resumeScript(0, true);
            } else
            {
                // Each axis moves 2 pixels per frame on its own, so a diagonal pan finishes one
                // axis before the other.
                if(cameraX < GameCore.walkTargetX << 4) cameraX += 2;
                else if(cameraX > GameCore.walkTargetX << 4) cameraX -= 2;
                if(cameraY < GameCore.walkTargetY << 4) cameraY += 2;
                else if(cameraY > GameCore.walkTargetY << 4) cameraY -= 2;
            }
            break;

        case 7:
        case 43:
        case 44:
        case 53:
        case 82:
        case 83:
        case 208:
            // These opcodes share one display, a banner with GameCore.errorMessage; nothing here
            // resumes the script.
            GameCore.drawBanner(gfx, GameCore.errorMessage);
            break;

        // Draws the message on black in rows of 10 characters, centred at x 160 with anchor 65
        // (HCENTER|BASELINE), and resumes once frameCounter reaches 99.
        case 8:
            String s0 = GameCore.errorMessage;
            gfx.setColor(0);
            gfx.fillRect(0, 0, 320, 240);
            gfx.setColor(0xffffff);
            int length = s0.length();
            // Length 25 gives 3 rows: 0-10, 10-20 and the rest from 20; length 20 also gives 3
            // rows, the last being the empty substring(20).
            int rows = length / 10 + 1;
            int start = 0;
            int end = 10;
            int y = 88;
            for(int row = 0; row < rows; row++)
            {
                y += GameCore.lineHeight;
                String s1;
                if(0 <= length - end)
                {
                    s1 = s0.substring(start, end);
                } else
                {
                    s1 = s0.substring(start);
                }
                gfx.drawString(s1, 160, y, 65);
                start += 10;
                end += 10;
            }

            if(GameCore.frameCounter >= 99) GameCore.resumeScript(0, true);
            break;

        // Alternates the whole screen between two palette colours every 4 frames while counting
        // flashFrames down; a start value of N resumes after N + 1 frames.
        case 200:
            if(GameCore.frameCounter % 8 < 4) gfx.setColor(GameCore.flashColors[GameCore.flashColorA]);
            else gfx.setColor(GameCore.flashColors[GameCore.flashColorB]);
            gfx.setClip(0, 0, 320, 240);
            gfx.fillRect(0, 0, 320, 240);
            GameCore.flashFrames--;
            if(GameCore.flashFrames < 0) GameCore.resumeScript(0, true);
            break;

        case 27:
            // Resumes on the frame when delayCounter reads 0; the counter is decremented on that
            // frame too.
            if(delayCounter == 0) GameCore.resumeScript(0, true);
            delayCounter--;
            break;

        case 70:
            // Holding the key adds 5 pixels on top of drawCaptionScroll's own 1 pixel per frame.
            if(GameCore.isKeyDown(131136)) scrollX += 5;
            // Lines are cleared and the script resumed only once the scroll reports that it has
            // finished.
            if(drawCaptionScroll(gfx))
            {
                lines = null;
                GameCore.resumeScript(0, true);
            }
            break;

        case 26:
            if(drawWrappedTextScroll(gfx))
            {
                lines = null;
                GameCore.resumeScript(0, true);
            }
            break;

        // Redraws the static text every frame; nothing here resumes the script.
        case 97:
            drawWrappedText(gfx);
            break;

        // Draws the panel and the speaker name, reveals one more character per frame and draws
        // every revealed character with a one-pixel outline.
        case 6:
        {
            short x0 = 0;
            short y0 = (short)(screenHeight - 50);
            drawHud(gfx);
            // With panelSide set to 1 here, drawHud skips its translate and the name is centred by
            // the else branch.
            GameCore.panelSide = 1;
            if(GameCore.speakerName != null) if(GameCore.panelSide == 0)
            {
                gfx.setColor(0xff7754);
                drawOutlinedString(gfx, GameCore.speakerName, screenWidth - (GameCore.speakerName.length() * GameCore.font.charWidth('\u4E2D') >> 1) - 47, panelY + 8, 20);
                gfx.setColor(0xffffff);
                gfx.drawString(GameCore.speakerName, screenWidth - (GameCore.speakerName.length() * GameCore.font.charWidth('\u4E2D') >> 1) - 47, panelY + 8, 20);
            } else
            {
                gfx.setColor(0xff7754);
                // Subtraction binds before the shift: a 3-character name with a 12-pixel glyph
                // gives (95 - 36) >> 1 = 29.
                drawOutlinedString(gfx, GameCore.speakerName, 95 - GameCore.speakerName.length() * GameCore.font.charWidth('\u4E2D') >> 1, panelY + 8, 20);
                gfx.setColor(0xffffff);
                gfx.drawString(GameCore.speakerName, 95 - GameCore.speakerName.length() * GameCore.font.charWidth('\u4E2D') >> 1, panelY + 8, 20);
            }
            // reveal one more character of the last visible line
            int lineEnd = Math.min(GameCore.firstLine + GameCore.extraLines, GameCore.lineCount);
            GameCore.lineProgress[lineEnd - 1]++;
            if(GameCore.lineProgress[lineEnd - 1] >= GameCore.charsPerLine)
            {
                GameCore.lineProgress[lineEnd - 1] = GameCore.charsPerLine;
                GameCore.extraLines++;
                // Two lines fit on the panel: when the second fills, extraLines would become 3, so
                // it is held at 2 and pageFull is set.
                if(GameCore.extraLines > 2)
                {
                    GameCore.pageFull = 1;
                    GameCore.extraLines = 2;
                }
            }
            gfx.setClip(0, 0, screenWidth, screenHeight);
            int shownEnd = Math.min(GameCore.firstLine + GameCore.extraLines, GameCore.lineCount);
            int color = 0;
            int i = GameCore.firstLine;
            // i is the line index in the whole text and j the row on the panel, drawn at y0 + j *
            // lineSpacing with y0 = 240 - 50 = 190.
            for(int j = 0; i < shownEnd; j++)
            {
                for(int col = 0; col < GameCore.lineProgress[i]; col++)
                {
                    // A character past the end of charColors keeps the colour of the last one
                    // looked up, or 0 if none was.
                    if((i * GameCore.charsPerLine) + col < GameCore.charColors.length)
                    {
                        color = GameStrings.colorPalette[GameCore.charColors[(i * GameCore.charsPerLine) + col]];
                    }
                    gfx.setColor(0xe1be77);
                    drawOutlinedString(gfx, new StringBuffer().append("").append(GameCore.captionChars[(i * GameCore.charsPerLine) + col]).toString(), x0 + 8 + (col * GameCore.charWidth), y0 + (j * GameCore.lineSpacing), 20);
                    gfx.setColor(color);
                    gfx.drawString(new StringBuffer().append("").append(GameCore.captionChars[(i * GameCore.charsPerLine) + col]).toString(), x0 + 8 + (col * GameCore.charWidth), y0 + (j * GameCore.lineSpacing), 20);
                    // Reaching the last character sets textFinished and returns at once, which
                    // also skips the walk block below.
                    if((i * GameCore.charsPerLine) + col >= GameCore.charCount - 1)
                    {
                        GameCore.textFinished = 1;
                        return;
                    }
                }

                i++;
            }

            break;
        }
        }
        // Runs after the opcode case while a running script has GameCore.walking set. On arrival
        // it clears walking and scriptWait but, unlike the opcode walk, does not resume the
        // script; in that frame the moves below do nothing because both axes already match.
        if(GameCore.walking)
        {
            if(targetX == GameCore.walkTargetX && targetY == GameCore.walkTargetY)
            {
                GameCore.scriptWait = 0;
                GameCore.walking = false;
            }
            if(targetX < GameCore.walkTargetX)
            {
                GameCore.playerDir = 6;
                if(GameCore.hero.sprite.getAction() != 3)
                {
                    GameCore.hero.sprite.setAction(3, true, true);
                }
                targetX += 2;
            } else
            if(targetX > GameCore.walkTargetX)
            {
                GameCore.playerDir = 4;
                if(GameCore.hero.sprite.getAction() != 1)
                {
                    GameCore.hero.sprite.setAction(1, true, true);
                }
                targetX -= 2;
            }
            if(targetY < GameCore.walkTargetY)
            {
                GameCore.playerDir = 2;
                if(GameCore.hero.sprite.getAction() != 0)
                {
                    GameCore.hero.sprite.setAction(0, true, true);
                }
                targetY += 2;
            } else
            if(targetY > GameCore.walkTargetY)
            {
                GameCore.playerDir = 0;
                if(GameCore.hero.sprite.getAction() != 2)
                {
                    GameCore.hero.sprite.setAction(2, true, true);
                }
                targetY -= 2;
            }
        }
    }

    /**
     * Fills the 88x36 name box at y 141, moved 225 pixels right when panelSide is 0, then frames a
     * full-width panel over the bottom 60 pixels; the translate is undone before the frame is
     * drawn.
     */
    static void drawHud(Graphics g0)
    {
        if(GameCore.panelSide == 0) g0.translate(225, 0);
        Screen.fillBox(g0, 4, panelY, 88, 36);
        if(GameCore.panelSide == 0) g0.translate(-225, 0);
        Screen.drawPanelFrame(g0, 0, 240 - panelHeight, 320, panelHeight);
    }

    /**
     * Draws the text four times, one pixel left, right, up and down, in the current colour;
     * callers then draw it again at the centre in another colour, which leaves an outline.
     */
    public static void drawOutlinedString(Graphics g0, String text, int x, int y, int anchor)
    {
        g0.drawString(text, x - 1, y, anchor);
        g0.drawString(text, x + 1, y, anchor);
        g0.drawString(text, x, y - 1, anchor);
        g0.drawString(text, x, y + 1, anchor);
    }

    /**
     * Sets up the black top and bottom bars. A frame count of 0 or less sets the bars at once, and
     * mode 2 turns them off. Otherwise mode 1 grows them from 0 and mode 2 shrinks them from the
     * given heights, one step per frame. transitionInstant is true only for exactly 0 frames, and
     * updateTransition resumes the script only when it is false.
     */
    void startTransition(short topHeight, short bottomHeight, byte frames, byte mode)
    {
        durationFrames = frames;
        targetExtentX = topHeight;
        targetExtentY = bottomHeight;
        if(frames == 0) transitionInstant = true;
        else transitionInstant = false;
        if(frames <= 0)
        {
            extentX = topHeight;
            extentY = bottomHeight;
            transitionActive = true;
            if(mode == 2) transitionActive = false;
            return;
        } else
        {
            // Integer division: 40 pixels over 8 frames is 5 per frame; 60 over 7 is 8, and
            // updateTransition snaps the bars to the target when the count reaches 0.
            stepX = (byte)(topHeight / frames);
            stepY = (byte)(bottomHeight / frames);
            transitionActive = true;
            transitionMode = mode;
            if(mode == 1)
            {
                extentX = 0;
                extentY = 0;
                return;
            }
            if(mode == 2)
            {
                stepX = (byte)(-stepX);
                stepY = (byte)(-stepY);
                extentX = topHeight;
                extentY = bottomHeight;
                return;
            }
            return;
        }
    }

    /**
     * While durationFrames is not negative, moves the bars one step and counts down, setting them
     * to their final value when the count hits 0 (0 for mode 2). On the next call the count goes
     * below 0: mode 2 switches the transition off, and the script resumes unless the transition
     * was instant. The bars are drawn on every call.
     */
    void updateTransition(Graphics g0)
    {
        if(durationFrames >= 0)
        {
            extentX += stepX;
            extentY += stepY;
            durationFrames--;
            if(durationFrames == 0)
                if(transitionMode == 2)
                {
                    extentX = 0;
                    extentY = 0;
                } else
                {
                    extentX = targetExtentX;
                    extentY = targetExtentY;
                }
            if(durationFrames < 0)
            {
                if(transitionMode == 2) transitionActive = false;
                if(!transitionInstant) GameCore.resumeScript(0, true);
            }
        }
        g0.setColor(0);
        g0.fillRect(0, 0, screenWidth, extentX);
        g0.fillRect(0, screenHeight - extentY, screenWidth, screenHeight);
    }

    /**
     * Splits the text into lines and starts them just below the screen for drawWrappedTextScroll.
     * An areaHeight of -1 means screenHeight - 20 = 220.
     */
    void setWrappedText(String s0, byte areaHeight, byte bottomMargin)
    {
        if(areaHeight == -1) textAreaHeight = (short)(screenHeight - 20);
        else textAreaHeight = areaHeight;
        textBottomMargin = bottomMargin;
        boolean flag0 = false, flag1 = false;
        int i = 0, j = 0, k = 0;
        // '^' forces a line break; lines are also broken when wider than 305 pixels
        s0 = new StringBuffer().append(s0).append("^").toString();
        Vector vector = new Vector();
        // Breaks at single characters, not words. With '^' at j, the line is i..j-1 and the next
        // starts after the '^'; when i..j grows wider than 305 pixels, the line ends before j and
        // character j starts the next one. The appended '^' flushes the last line, so "AB^CD"
        // gives "AB" and "CD", and an empty string gives one empty line.
        while(j < s0.length()) 
        {
            flag0 = s0.charAt(j) == '^';
            if(flag0) k = j;
            flag1 = GameCore.font.stringWidth(s0.substring(i, j + 1)) > 305;
            if(flag1 || flag0)
            {
                if(flag1) k = j;
                vector.addElement(s0.substring(i, k));
                if(flag0) i = k + 1;
                else i = k;
            }
            j++;
        }
        lines = new String[vector.size()];
        vector.copyInto(lines);
        scrollY = screenHeight;
    }

    /**
     * Draws the lines clipped to the text area minus its bottom margin and moves them up one pixel
     * per call. A line less than one lineHeight below the area's top darkens by 0x111111 per
     * pixel, up to 15 steps: 5 pixels gives 0xaaaaaa and 15 or more gives black. Returns true once
     * the last line is more than lineHeight + 10 pixels above the area's top.
     */
    boolean drawWrappedTextScroll(Graphics g0)
    {
        g0.setClip(0, screenHeight - textAreaHeight, screenWidth, textAreaHeight - textBottomMargin);
        for(int i = 0; i < lines.length; i++)
        {
            // lines fade out as they reach the top of the text area
            if(scrollY + i * GameCore.lineHeight < (screenHeight - textAreaHeight) + GameCore.lineHeight * 1)
                g0.setColor(0xffffff - 0x111111 * Math.min((screenHeight - textAreaHeight) + GameCore.lineHeight * 1 - (scrollY + i * GameCore.lineHeight), 15));
            else
                g0.setColor(0xffffff);
            g0.drawString(lines[i], 160, scrollY + i * GameCore.lineHeight, 17);
        }

        scrollY--;
        if(scrollY + (lines.length - 1) * GameCore.lineHeight < (screenHeight - textAreaHeight) - GameCore.lineHeight - 10) return true;
        else return false;
    }

    /**
     * Uses the same line breaking as setWrappedText, measured with GameCore.font; font 0 selects
     * GameCore.font for drawing, and any other value selects GameCore.largeFont.
     */
    void setWrappedTextArea(String s0, short areaHeight, byte font)
    {
        textAreaHeight = areaHeight;
        if(font == 0) useSmallFont = true;
        else useSmallFont = false;
        boolean flag0 = false, flag1 = false;
        int i = 0, j = 0, k = 0;
        s0 = new StringBuffer().append(s0).append("^").toString();
        Vector vector = new Vector();
        while(j < s0.length())
        {
            flag0 = s0.charAt(j) == '^';
            if(flag0) k = j;
            flag1 = GameCore.font.stringWidth(s0.substring(i, j + 1)) > 305;
            if(flag1 || flag0)
            {
                if(flag1) k = j;
                vector.addElement(s0.substring(i, k));
                if(flag0) i = k + 1;
                else i = k;
            }
            j++;
        }
        lines = new String[vector.size()];
        vector.copyInto(lines);
        scrollY = screenHeight;
    }

    /**
     * Draws every line from the top of the area down without scrolling, then restores
     * GameCore.font so later text uses the default.
     */
    void drawWrappedText(Graphics g0)
    {
        g0.setClip(0, screenHeight - textAreaHeight, screenWidth, textAreaHeight);
        g0.setColor(0xffffff);
        if(useSmallFont) g0.setFont(GameCore.font);
        else g0.setFont(GameCore.largeFont);
        for(int i = 0; i < lines.length; i++)
            g0.drawString(lines[i], 160, screenHeight - textAreaHeight + i * GameCore.lineHeight, 17);

        g0.setFont(GameCore.font);
    }

    /**
     * lineCount counts '^' separators. bottomOffset is how far above the bottom the first row of
     * characters starts.
     */
    void setCaptionText(String s0, short bottomOffset)
    {
        // The characters go to GameCore.captionChars, which both drawCaptionScroll and render's
        // dialogue case read. charWidth is one CJK glyph plus 5 pixels, and lineSpacing is the
        // font height plus 1.
        GameCore.captionChars = new StringBuffer(s0).toString().toCharArray();
        GameCore.lineCount = 0;
        for(int i = 0; i < GameCore.captionChars.length; i++)
            if(GameCore.captionChars[i] == '^') GameCore.lineCount++;
        GameCore.charWidth = (byte)(GameCore.font.charWidth('\u4E2D') + 5);
        GameCore.lineSpacing = (byte)(GameCore.font.getHeight() + 1);
        scrollX = 0;
        scrollY = screenHeight - bottomOffset;
    }

    /**
     * Each character goes one lineSpacing below the previous one. A '^' resets the row and starts
     * a column charWidth further left, so the first column is the rightmost. Returns true once
     * scrollX minus lineCount * lineHeight passes the screen width. The hint string is centred at
     * the bottom with anchor 33 (HCENTER|BOTTOM).
     */
    boolean drawCaptionScroll(Graphics g0)
    {
        g0.setClip(0, 0, screenWidth, screenHeight);
        g0.setColor(0xffffff);
        g0.drawString("按5键加快滚动速度", screenWidth >> 1, screenHeight - 5, 33);
        // vertical columns that move right, each '^' starts a new column
        byte column = 0, row = 0;
        for(int i = 0; i < GameCore.captionChars.length; i++)
            if(GameCore.captionChars[i] != '^')
            {
                g0.setColor(0xffedfa);
                drawOutlinedString(g0, new StringBuffer().append("").append(GameCore.captionChars[i]).toString(), scrollX - column * GameCore.charWidth, scrollY + row * GameCore.lineSpacing, 20);
                g0.setColor(0x9f00a5);
                g0.drawString(new StringBuffer().append("").append(GameCore.captionChars[i]).toString(), scrollX - column * GameCore.charWidth, scrollY + row * GameCore.lineSpacing, 20);
                row++;
            } else
            {
                row = 0;
                column++;
            }

        scrollX++;
        if(scrollX - GameCore.lineCount * GameCore.lineHeight > screenWidth) return true;
        else return false;
    }

    /**
     * Based on the hero position targetX, not on cameraX: targetX 100 gives tile 6.
     */
    static byte getCameraTileX()
    {
        return (byte)(targetX >> 4);
    }

    static byte getCameraTileY()
    {
        return (byte)(targetY >> 4);
    }

}
