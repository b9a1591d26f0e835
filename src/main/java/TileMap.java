/*
 * Loads one map from map.bin and draws it for a 240 by 320 screen. loadMap reads the chosen map's
 * four cell layers, its animation set and object set, then reads only the image banks those sets
 * reference into the shared tileSets array. render draws visible tiles, the optional background,
 * then scans the state layer around the view to draw object cells and paint or queue the actors
 * tied to special cells, and finally the draw queue, the two sprite buffers and any overlays.
 * isBlocked answers collision from the block layer and the actors linked to special cells. Tile
 * size, screen spans, camera and the actor-per-cell tables are static, so loadMap must run before
 * render or any pixel lookup.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layer data is per instance, but the tile size, spans and cell-actor tables are static and
 * reflect the most recently loaded map.
 */
public final class TileMap
{
    /**
     * Map size in tiles; layers are stored row by row, so a cell sits at row * width + col.
     */
    private short width;
    private short height;
    /**
     * Tile graphics index.
     * byte per tile, 255 is empty
     * w*h size
     */
    private byte [] tileIdLayer;
    /**
     * Number of actors linked to each special cell
     */
    private static byte [] cellActorCounts;
    /**
     * Per-cell state: -1 is empty, 0 and up index objCells, and -2 down to -122 name a special
     * cell whose index is -state - 2 (for example -10 gives index 8, whose actor ids start at
     * cellActorIds[40]).
     */
    private byte [] stateLayer;
    /**
     * Actor ids of each special cell, five slots per cell.
     * Ids from 120 on index the secondary actor table.
     */
    private static short [] cellActorIds;
    /**
     * A value of 1 makes the cell blocked whatever the state layer holds.
     */
    private byte [] blockLayer;
    /**
     * Not read from map.bin; it starts zeroed and only changes through setTile or writeLayer with
     * layer 3.
     */
    private byte [] extraLayer;
    private byte animSet;
    private short [] animIds;
    private short [][] animFrames;
    /**
     * Pairs of bytes, bank id then frame, referenced by the first byte of each tileFrameRefs pair.
     */
    private byte [] tileRefs;
    /**
     * Pairs of bytes per tile id: an index into tileRefs pairs and a frame argument passed to
     * drawFrame.
     */
    private byte [] tileFrameRefs;
    private byte animCount;
    /**
     * Set ID
     */
    private byte objSet;
    private short [] objIds;
    private short [][] objFrames;
    /**
     * Pairs of bytes per part type: bank id then frame.
     */
    private byte [] objRefs;
    /**
     * Each object cell is a run of four-byte parts: type, frame argument, x offset, y offset.
     */
    private byte [][] objCells;
    /**
     * Objects count
     */
    private byte objCount;
    /**
     * Indexed by bank id; loadMap fills only the banks the map's animation and object sets
     * reference.
     */
    public static ImageBank [] tileSets;

    /**
     * Set by render and used by its later passes to turn map positions into screen positions.
     */
    private static int cameraX;
    private static int cameraY;
    private static int startCol;
    private static int startRow;
    private static int offsetX;
    private static int offsetY;
    private static int endCol;
    private static int endRow;

    private static byte tileWidth;
    private static byte tileHeight;
    private static short pixelWidth;
    private static short pixelHeight;
    
    /**
     * Number of columns and rows render draws: enough to cover 240 by 320 with a partial tile and
     * one spare.
     */
    private static byte colSpan;
    private static byte rowSpan;

    /**
     * Triples of actor id, screen x, screen y; 120 shorts hold 40 entries per frame.
     */
    private static short [] spriteBuf;
    private static short spriteBufLen;

    private static short [] backBuf;
    private static short backBufLen;

    public static Image bgImage;
    private static short bgY;
    public static int bgX;

    /**
     * 121 special cells with five actor slots each gives the 605 entries of cellActorIds.
     */
    static
    {
        cellActorCounts = new byte[121];
        cellActorIds = new short[605];

        backBuf = new short[120];
        spriteBuf = new short[120];
        // loadBackground indexes both bgYs and bgNames with the same index.
        bgYs = new short[] {
             144, 144, 144, 144, 144, 144, 144, 144,
             144, 144, 144, 560, 304, 0,   560, 400,
             0
        };
        bgNames = new String[] {
            "midbg1", "midbg1", "midbg2", "midbg3", "midbg1", "midbg1", "midbg1"
        };
    }

    /**
     * Loads map number index from map.bin together with the image banks it uses.
     * Returns null if loading fails.
     */
    public static TileMap loadMap(int index)
    {
        try
        {
            // Bit set of referenced banks, one long per 64 banks; bank 70 sets bit 6 of word 1.
            long [] usedBanks = new long[Game.tileSetCount / 64 + 1];
            DataInputStream stream;
            stream = Game.openResource("map.bin");
            // Leading offset table, read past
            int [] headerOffsets = new int[stream.readByte() + 1];
            for (int m = 0; m < headerOffsets.length; m++)
            {
                headerOffsets[m] = stream.readInt();
            }
            byte mapCount = stream.readByte();
            int [] mapOffsets = new int[mapCount + 1];
            for (int m = 0; m < mapOffsets.length; m++)
            {
                mapOffsets[m] = stream.readInt();
            }
            // Offsets are relative to the end of the map offset table; the last of the mapCount +
            // 1 entries marks the end of all maps, so the skip after the layers moves to the
            // animation sets. Example: offsets 0, 100, 250 and index 0 skip 0 before the map and
            // 150 after it.
            stream.skip(mapOffsets[index]);
            TileMap map;
            map = new TileMap();
            map.width = stream.readShort();
            map.height = stream.readShort();
            // Static, so loading a map changes the tile size every other map and render use.
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            pixelWidth = (short)(map.width * tileWidth);
            pixelHeight = (short)(map.height * tileHeight);
            map.animSet = stream.readByte();
            map.objSet = stream.readByte();
            map.tileIdLayer = new byte[map.width * map.height];
            stream.read(map.tileIdLayer);
            map.stateLayer = new byte[map.width * map.height];
            stream.read(map.stateLayer);
            map.blockLayer = new byte[map.width * map.height];
            stream.read(map.blockLayer);
            map.extraLayer = new byte[map.blockLayer.length];
            stream.skip(mapOffsets[mapCount] - mapOffsets[index + 1]);

            // Animation set
            int animSetCount = stream.readByte() & 0xFF;
            int [] animOffsets = new int[animSetCount + 1];
            for (int m = 0; m < animOffsets.length; m++)
            {
                animOffsets[m] = stream.readInt();
            }
            // Same layout as the map section: skip to the chosen set, read it, then skip to the
            // end of all sets.
            stream.skip(animOffsets[map.animSet]);
            map.animCount = stream.readByte();
            map.animIds = new short[map.animCount];
            map.animFrames = new short[map.animCount][];
            for (int m = 0; m < map.animCount; m++)
            {
                map.animIds[m] = stream.readShort();
                // Record the bank so it is loaded further down; the object ids are marked the same
                // way.
                usedBanks[map.animIds[m] / 64] |= 1L << map.animIds[m] % 64;
            }
            for (int m = 0; m < map.animCount; m++)
            {
                short frameCount = stream.readShort();
                map.animFrames[m] = new short[frameCount];
                for (int n = 0; n < frameCount; n++)
                {
                    map.animFrames[m][n] = stream.readShort();
                }
            }
            // The count byte is read unsigned and doubled, since each entry is two bytes.
            map.tileRefs = new byte[(stream.readByte() & 0xFF) << 1];
            stream.read(map.tileRefs);
            map.tileFrameRefs = new byte[(stream.readByte() & 0xFF) << 1];
            stream.read(map.tileFrameRefs);
            stream.skip(animOffsets[animSetCount] - animOffsets[map.animSet + 1]);

            // Object set
            byte objSetCount = stream.readByte();
            int [] objOffsets = new int[objSetCount + 1];
            for (int m = 0; m < objOffsets.length; m++)
            {
                objOffsets[m] = stream.readInt();
            }
            stream.skip(objOffsets[map.objSet]);
            map.objCount = stream.readByte();
            map.objIds = new short[map.objCount];
            map.objFrames = new short[map.objCount][];
            for (int m = 0; m < map.objCount; m++)
            {
                map.objIds[m] = stream.readShort();
                usedBanks[map.objIds[m] / 64] |= 1L << map.objIds[m] % 64;
            }
            for (int m = 0; m < map.objCount; m++)
            {
                short frameCount = stream.readShort();
                map.objFrames[m] = new short[frameCount];
                for (int n = 0; n < frameCount; n++)
                {
                    map.objFrames[m][n] = stream.readShort();
                }
            }
            map.objRefs = new byte[stream.readByte() << 1];
            stream.read(map.objRefs);
            byte cellCount = stream.readByte();
            map.objCells = new byte[cellCount][];
            for (int m = 0; m < cellCount; m++)
            {
                byte partCount = stream.readByte();
                // Four bytes per part, matching the layout drawCell reads.
                map.objCells[m] = new byte[partCount << 2];
                stream.read(map.objCells[m]);
            }
            stream.skip(objOffsets[objSetCount] - objOffsets[map.objSet + 1]);

            // Image banks, only the used ones are loaded
            int [] bankOffsets = new int[Game.tileSetCount + 1];
            for (int m = 0; m < bankOffsets.length; m++)
            {
                bankOffsets[m] = stream.readInt();
            }
            for (int m = 0; m < Game.tileSetCount; m++)
            {
                if ((usedBanks[m / 64] & 1L << m % 64) != 0L)
                {
                    tileSets[m] = ImageBank.read(stream);
                }
                else
                {
                    stream.skip(bankOffsets[m + 1] - bankOffsets[m]);
                }
            }
            stream.close();
            // Example: tile width 16 gives 15 columns with no remainder, plus one spare, 16; tile
            // height 24 gives 13 rows, 14 for the remainder of 8, then 15.
            colSpan = (byte)(240 / tileWidth);
            rowSpan = (byte)(320 / tileHeight);
            if (240 % tileWidth != 0)
            {
                colSpan++;
            }
            if (320 % tileHeight != 0)
            {
                rowSpan++;
            }
            colSpan++;
            rowSpan++;
            return map;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Takes pixel coordinates: with 16 by 16 tiles and width 50, x 40 and y 35 give row 2, column
     * 2, index 102. Layer 0 is returned unsigned, the others signed, and an unknown layer gives
     * -1.
     */
    public final int getLayerValue(byte layer, int x, int y)
    {
        int index;
        byte [] data;
        index = (y / tileHeight) * width + (x / tileWidth);
        switch (layer)
        {
        case 2:
            data = blockLayer;
            break;
        case 1:
            data = stateLayer;
            break;
        case 0:
            data = tileIdLayer;
            return data[index] & 0xFF;
        case 3:
            data = extraLayer;
            break;
        default:
            return -1;
        }
        return data[index];
    }
    /**
     * Writes value to the state layer at a pixel position.
     * The layer argument is not used.
     */
    public final short markTile(byte layer, int x, int y, byte value)
    {
        int index;
        index = (y / tileHeight) * width + (x / tileWidth);
        writeLayer((byte)1, value, index);
        return (short)index;
    }
    /**
     * Writes value to the given layer at a tile position.
     */
    public final short setTile(byte layer, int x, int y, byte value)
    {
        int index;
        index = y * width + x;
        writeLayer(layer, value, index);
        return (short)index;
    }

    /**
     * An unknown layer number writes nothing.
     */
    private void writeLayer(byte layer, byte value, int index)
    {
        switch (layer)
        {
        case 2:
            blockLayer[index] = value;
            break;
        case 1:
            stateLayer[index] = value;
            break;
        case 0:
            tileIdLayer[index] = value;
            break;
        case 3:
            extraLayer[index] = value;
            break;
        }
    }
    /**
     * Pixel coordinates. Checks run in order: outside the layer, block value 1, empty state,
     * special cell; any other state, including object cells, counts as blocked.
     */
    public final boolean isBlocked(int x, int y)
    {
        int index;
        index = (y / tileHeight) * width + (x / tileWidth);
        // Mem safety
        if (index < 0 || index >= tileIdLayer.length)
        {
            return true;
        }
        byte base;
        base = blockLayer[index];
        // Always blocked
        if (base == 1)
        {
            return true;
        }
        // Special fields
        if ((base = stateLayer[index]) == -1)
        {
            return false;
        }
        if (base <= -2 && base > -123)
        {
            byte off;
            off = (byte)(-base - 2);
            // A count equal to TILE_SPECIAL_TRIGGERED, which also equals the slot count, blocks
            // without looking at the actors.
            if (cellActorCounts[off] == TILE_SPECIAL_TRIGGERED)
            {
                return true;
            }
            int tileInfoOffset = off * TILE_SPECIAL_RECORD_LENGTH;
            for(int m = 0; m < cellActorCounts[off]; m++)
            {
                Actor actor;
                short refId;
                refId = cellActorIds[tileInfoOffset + m];
                if(refId < 120)
                {
                    actor = Game.actors[Game.actorIds[refId]];
                }
                else
                {
                    actor = Game.secondaryActors[refId
                            - 120];
                }
                // Missing actor: not blocked
                if (actor == null)
                {
                    return false;
                }
                // Actors whose attrs[4] is 0 or 100 do not block; the first linked actor with any
                // other value does.
                if (actor.attrs[4] == 0 || actor.attrs[4] == 100)
                {
                    continue;
                }
                return true;
            }
            return false;
        }
        // Block by default
        return true;
    }
    /**
     * Drops the layer and set arrays but keeps width, height and the static tile data, so render
     * and the layer lookups need a new loadMap after this.
     */
    public final void clearLayers()
    {
        tileIdLayer = null;
        stateLayer = null;
        blockLayer = null;
        extraLayer = null;
        animIds = null;
        animFrames = null;
        tileRefs = null;
        tileFrameRefs = null;
        objIds = null;
        objFrames = null;
        objRefs = null;
        objCells = null;
    }

    /**
     * x and y are the camera's top-left corner in map pixels. Example with 16-pixel tiles and x
     * 37: startCol is 2 and offsetX is -5, so column 2 is drawn starting at screen x -5.
     */
    public final void render(Graphics g, int x, int y)
    {
        cameraX = x;
        cameraY = y;
        startRow = (y / tileHeight);
        startCol = x / tileWidth;
        endRow = startRow + rowSpan;
        endCol = startCol + colSpan;
        offsetY = -(cameraY % tileHeight);
        offsetX = -(cameraX % tileWidth);
        for(int row =  startRow; row < endRow; row++)
        {
            if (row < 0)
            {
                continue;
            }
            if (row >= height)
            {
                break;
            }
            int rowOffset = row * width;
            for (int col = startCol; col < endCol; col++)
            {
                if (col < 0)
                {
                    continue;
                }
                if (col >= width)
                {
                    break;
                }
                int tileId;
                // Two lookups: the tile id picks a tileFrameRefs pair, whose first byte picks a
                // tileRefs pair giving the bank and frame. Tile 3 reads tileFrameRefs[6] and [7].
                tileId = tileIdLayer[rowOffset + col] & 0xFF;
                int drawX = (col - startCol) * tileWidth + offsetX;
                int drawY = (row - startRow) * tileHeight + offsetY;
                if(tileId == 255)
                {
                    continue;
                }
                // Tile id
                int tileSet;
                tileSet = tileFrameRefs[(tileId << 1)] & 0xFF;
                tileId = tileFrameRefs[(tileId << 1) + 1] & 0xFF;
                int idxTileSet = tileSet << 1;
                tileSet = tileRefs[idxTileSet++] & 0xFF;
                int tileFrame = tileRefs[idxTileSet] & 0xFF;
                tileSets[tileSet].drawFrame(g, tileFrame, drawX, drawY,
                     Graphics.LEFT|Graphics.TOP, tileId);
            }
        }
        // Background
        if (Game.hasMode((byte)1))
        {
            g.setClip(0, 0, 240, 320);
            int bgDiff;
            bgDiff = cameraY - 48;
            
            g.drawImage(bgImage, 0 + bgX, bgY - bgDiff,
                 Graphics.LEFT | Graphics.BOTTOM);
            // Second copy covers the side left open by the shift
            if (bgX < 0)
            {
                g.drawImage(bgImage, 0 + bgX + bgImage.getWidth(), bgY - bgDiff,
                    Graphics.LEFT | Graphics.BOTTOM);
            }
            else
            {
                g.drawImage(bgImage, 0 + bgX - bgImage.getWidth(), bgY - bgDiff,
                    Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        
        // Covers everything drawn so far in black; the object cells below are then skipped, while
        // actors are still drawn.
        if (Actor.optionN)
        {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
        // Draw sprites
        spriteBufLen = 0;
        backBufLen = 0;
        int rStartRow;
        int rStartCol;
        
        // Screen positions still use the visible start, while the scan below reaches 32 tiles up
        // and left and 4 tiles down and right of the view.
        rStartRow = startRow;
        rStartCol = startCol;

        /*
         * Scan a wider area for objects and actors
         */
        startRow -= 32;
        endRow += 4;
        startCol -= 32;
        endCol += 4;
 
        for(int row =  startRow; row < endRow; row++)
        {
            if (row < 0)
            {
                continue;
            }
            if (row >= height)
            {
                break;
            }
            int rowOffset = row * width;
            for (int col = startCol; col < endCol; col++)
            {
                if (col < 0)
                {
                    continue;
                }
                if (col >= width)
                {
                    break;
                }
                // Obtain state
                byte state = stateLayer[rowOffset + col];
                if (state == -1)
                {
                    // Empty cell
                    continue;
                }
                // Object cells are drawn right away at their screen position, before any queued
                // actor.
                if (state >= 0)
                {
                    if (!Actor.optionN)
                    {
                        drawCell(g, offsetX + (col - rStartCol) * tileWidth,
                                    offsetY + (row - rStartRow) * tileHeight, (int)state);
                    }
                    continue;
                }
                // Actor
                if (state <= -128)
                {
                    continue;
                }
                byte off;
                off = (byte)(-state - 2);
                int tileInfoOffset = off * TILE_SPECIAL_RECORD_LENGTH;
                for(int m = 0; m < cellActorCounts[off]; m++)
                {
                    Actor actor;
                    short refId;
                    refId = cellActorIds[tileInfoOffset + m];
                    if(refId < 120)
                    {
                        actor = Game.actors[Game.actorIds[refId]];
                    }
                    else
                    {
                        actor = Game.secondaryActors[refId
                                - 120];
                    }
                    if (actor == null)
                    {
                        continue;
                    }
                    int aX = actor.attrs[8] - cameraX;
                    int aY = actor.attrs[9] - cameraY;
                    // attrs[4] 0 paints at once in scan order, 100 goes to backBuf, anything else
                    // to spriteBuf, each entry being the actor id from attrs[1] and its screen
                    // position.
                    if (actor.attrs[4] == 0)
                    {
                        actor.paint(g, aX, aY);
                    }
                    else if (actor.attrs[4] == 100)
                    {
                        backBuf[backBufLen++] = actor.attrs[1];
                        backBuf[backBufLen++] = (short)aX;
                        backBuf[backBufLen++] = (short)aY;
                    }
                    else
                    {
                        spriteBuf[spriteBufLen++] = actor.attrs[1];
                        spriteBuf[spriteBufLen++] = (short)aX;
                        spriteBuf[spriteBufLen++] = (short)aY;
                    }
                }
            }
        }
        // Draw drawQueue
        for(int m = 0; m < Game.drawQueue.size(); m++)
        {
            Actor actor;
            actor = (Actor)Game.drawQueue.elementAt(m);
            actor.paint(g, actor.attrs[8] - cameraX,
                actor.attrs[9] - cameraY);
        }
        // Draw queued sprites; negative ids are object cells
        for(int m = 0; m < spriteBufLen; m+=3)
        {
            if (spriteBuf[m] < 0)
            {
                // Example: an id of -3 gives object cell 2.
                drawCell(g, spriteBuf[m + 1], spriteBuf[m + 2], -(spriteBuf[m] + 1));
            }
            else
            {
                Actor actor;
                actor = Game.getActor(spriteBuf[m]);
                if (actor == null)
                {
                    continue;
                }
                actor.paint(g, spriteBuf[m + 1], spriteBuf[m + 2]);
            }
        }
        // Sprites drawn last
        for(int m = 0; m < backBufLen; m+=3)
        {
            Actor actor;
            actor = Game.getActor(backBuf[m]);
            if (actor == null)
            {
                continue;
            }
            actor.paint(g, backBuf[m + 1], backBuf[m + 2]);
        }
        // On even frame ticks the whole screen is filled red, or white for optionP, so the flash
        // shows every other frame.
        if (Actor.optionO && Game.frameTick % 2 == 0)
        {
            g.setColor(0xff0000);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
        if (Actor.optionP && Game.frameTick % 2 == 0)
        {
            g.setColor(0xffffff);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
        }
        // Stages 8 and 9 return here without drawing the overlay. blinkTimer counts calls: 1 to 9
        // show image 1, 10 to 19 image 0, and 20 shows image 1 and resets to 0, a cycle of 20
        // calls.
        if (Game.hasModeB((byte)2))
        {
            if (Game.stage == 9 || Game.stage == 8)
                return;
            blinkTimer++;
            g.setClip(0, 0, 240, 320);
            if (blinkTimer < 10) g.drawImage(overlayImages[1],
                    overlayX, -32, Graphics.LEFT | Graphics.TOP);
            else if (blinkTimer < 20) g.drawImage(overlayImages[0],
                    overlayX, -32, Graphics.LEFT | Graphics.TOP);
            else
            {
                g.drawImage(overlayImages[1],
                    overlayX, -32, Graphics.LEFT | Graphics.TOP);
                blinkTimer = 0;
            }
            g.setClip(0, 0, 240, 320);
        }
    }
    private static String [] bgNames;
    private static short [] bgYs;
    public static Image [] overlayImages;
    
    private static int blinkTimer;
    public static int overlayX;

    /**
     * Draws the parts of an object cell; each part is type, frame, x, y.
     */
    private void drawCell(Graphics g,int x, int y, int cellIdx)
    {
        int off;
        byte type, cellFrame;
        int tileSet, tileFrame;
        for (int m = 0, len = objCells[cellIdx].length >> 2; m < len; m++)
        {
            off = m << 2;
            type = objCells[cellIdx][off++];
            cellFrame = objCells[cellIdx][off++];
            int finalX, finalY;
            finalX = objCells[cellIdx][off++];
            finalY = objCells[cellIdx][off];
            off = type << 1;
            tileSet = objRefs[off++];
            tileFrame = objRefs[off];
            tileSets[tileSet].drawFrame(g, tileFrame, x + finalX, y + finalY,
                Graphics.LEFT | Graphics.TOP, cellFrame);
        }
    }
    /**
     * These getters return the values set by the most recent loadMap.
     */
    public static final int getPixelWidth()
    {
        return pixelWidth;
    }
    public static final int getPixelHeight()
    {
        return pixelHeight;
    }
    public static final int getTileWidth()
    {
        return tileWidth;
    }
    public static final int getTileHeight()
    {
        return tileHeight;
    }
    /**
     * Without mode 1 the image is set to null; render draws the background only in mode 1.
     */
    public static void loadBackground(int index)
    {
        if (Game.hasMode((byte)1))
        {
            bgImage = Util.loadImage(bgNames[index]);
            bgY = bgYs[index];
        }
        else
        {
            bgImage = null;
        }
    }
    /**
     * Allocates the two-slot array only in mode B 2, the same mode render checks before drawing
     * the overlay.
     */
    public static void initOverlay()
    {
        if (!Game.hasModeB((byte)2))
        {
            return;
        }
    
        overlayImages = new Image[2];
    }

    public static short [] parallaxXs = {-64,  256,  688, 1152, 1408};

    /**
     * Five actor slots per special cell; a stored count of 5 marks the cell as blocked outright in
     * isBlocked.
     */
    static private final byte TILE_SPECIAL_RECORD_LENGTH = 5;
    static private final byte TILE_SPECIAL_TRIGGERED = 5;
}
