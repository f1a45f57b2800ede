/*
 * Holds the static state of an isometric tile map, and the code that loads it, draws it and runs
 * its unit scripts. Load order matters: loadFramesAndScripts fills argCounts, which each later
 * loadScripts call needs, and loadLevel reads cellStacks, cellHeights and cellData, so those must
 * be set first. A cell holding units is marked -2 in cellMap, and its real kind moves into a Cell
 * slot whose occupant list occupy keeps sorted by height. paintView walks the diamond grid in
 * half-cell rows and draws occupied cells after the rest of each row. runScript runs one script
 * per call and resumes at its saved pc.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Used only as the class whose getResourceAsStream opens the map file in loadLevel.
     */
    public static Resources canvas;

    // Runtime state
    public static Walker[] units;
    /**
     * Starts empty and grows one entry at a time through addScript. Units' pending lists hold
     * indices into this array, so any shrinking must also clear those lists, as resizeScripts
     * does.
     */
    public static Script[] scripts = new Script[0];
    /**
     * One image array per chapter, indexed by Resources.loadingChapter - 1. loadTerrain decodes a
     * chapter's images only while its slot is null, so later loads of the same chapter reuse them.
     */
    public static Image[][] chapterImages = new Image[4][];
    /**
     * The chapter array chosen by the latest loadTerrain call. paintView indexes it with byte 0 of
     * a cellData entry.
     */
    public static Image[] terrainImages;

    /**
     * 170 slots, allocated on the first loadSprites call and filled from index group upward.
     * paintView indexes it with unit frame codes, the same index used for spriteTable rows.
     */
    private static Image[] sheetImages;

    // Map state
    public static Image[] tileImages;
    /**
     * The largest number of 9-pixel half-rows any cell stack spans, set in loadLevel. paintView
     * adds it to its row count so tall stacks below the screen still get drawn.
     */
    private static int maxDepth;
    /**
     * Six bytes per layer entry, as read by paintView: byte 0 is the image index (negative draws
     * nothing), bytes 1 and 2 are signed x and y draw offsets, and byte 3 is the layer height read
     * unsigned.
     */
    public static byte[] cellData;
    /**
     * For each cell kind, the cellData entry numbers of its layers, bottom layer first. The
     * numbers are read unsigned.
     */
    public static byte[][] cellStacks;
    /**
     * Base height of each cell kind. Layer heights are added on top of it.
     */
    public static byte[] cellHeights;
    /**
     * Per-chapter copies filled by loadTerrain, each indexed by Resources.loadingChapter - 1, for
     * up to four chapters.
     */
    public static byte[][][] chapterStacks = new byte[4][][];
    public static byte[][] chapterHeights = new byte[4][];
    public static byte[][] chapterCellData = new byte[4][];

    // Occupied cell slots
    public static Cell[] cells;
    /**
     * Count of slots in use, from index 0 up. Freed slots below the top stay counted, carry
     * mapIndex -1 and are reused by occupy before the count grows.
     */
    public static int cellCount;
    static {
        // All 128 slots are created once here so occupy only resets an existing Cell and never
        // allocates.
        cells = new Cell[128];
        cellCount = 0;
        int i = cells.length;
        while (--i >= 0) {
            cells[i] = new Cell();
        }
    }

    // Camera and misc
    public static int width;
    public static int height;
    /**
     * Index change for one step along a drawn row, where x grows by one and y falls by one: for
     * width 20 that is 1 - 20 = -19.
     */
    private static int rowStride;
    /**
     * Index change from the end of one drawn row to the start of the next, 8 * width - 7. It is
     * the same for 7-cell and 8-cell rows: for width 20 it is 153.
     */
    private static int rowSkip;
    /**
     * One kind byte per cell, row by row. -1 (255 unsigned) is an empty cell, -2 marks a cell held
     * in a Cell slot, and unsigned values below 254 index cellStacks and cellHeights.
     */
    public static byte[] cellMap;
    /**
     * Set by script opcode 13. -1 means no unit receives input.
     */
    public static int inputUnit;

    /**
     * Three bytes per sprite row: the x draw offset, the part height, and a y shift that paintView
     * adds to every later part of the same unit.
     */
    private static byte[] spriteTable;
    /**
     * Free camera position in world pixels, 18 per cell. paintView uses it only while followedUnit
     * is negative.
     */
    public static int camX;
    public static int camY;
    public static int camZ;
    /**
     * Index of the unit the view centres on, or -1 when the camX, camY and camZ camera is used.
     */
    public static int followedUnit;
    /**
     * For each opcode, the number of argument bytes that follow it in a script line. loadScripts
     * needs it to split the byte stream into lines.
     */
    private static byte[] argCounts;

    /**
     * Scratch reference reassigned by occupy, loadLevel, paintView and runScript. No method relies
     * on its value from an earlier call.
     */
    private static Walker cursor;
    /**
     * The unit running the current script, returned by resolveOperand for operand 254.
     */
    private static int runningUnit;

    static {
        inputUnit = -1;
    }

    /**
     * A linear search from the top. It returns -1 if no live slot covers this map index. Freed
     * slots have mapIndex -1 and never match a real index.
     */
    protected static final int findCellIndex(final int location) {
        int i = cellCount;
        while (--i >= 0) {
            if (cells[i].mapIndex == location) {
                return i;
            }

        }

        return -1;
    }

    /**
     * Registers unitId as an occupant of map cell anchorCell and returns the slot index. It
     * returns -1 when the unit is already listed. A new slot reuses a freed slot (mapIndex < 0) if
     * there is one, or else grows cellCount. Growth is not checked against the 128 preallocated
     * slots.
     */
    protected static final int occupy(final int unitId, final int anchorCell) {
        // A cell already in a slot keeps that slot, and its cellMap entry is already -2.
        int slot = findCellIndex(anchorCell);
        if (slot < 0) {
            boolean reused = false;

            int i = cellCount;
            do {
                if (--i < 0) {
                    break;
                }

                // The first freed slot found from the top is reused.
                if (cells[i].mapIndex < 0) {
                    slot = i;
                    // The cell's current kind byte is saved in the slot, before the cell is
                    // overwritten with -2, so release can restore it.
                    cells[slot].reset(slot, anchorCell, cellMap[anchorCell]);
                    reused = true;
                    break;
                }
            } while (true);

            if (!reused) {
                ++cellCount;
                slot = cellCount - 1;
                cells[slot].reset(slot, anchorCell, cellMap[anchorCell]);
            }

            // From here on, readers of this cell must look up the slot to find its real kind.
            cellMap[anchorCell] = -2;
        }

        cursor = units[unitId];
        final int unitBase = cursor.pixelPos;
        // Byte 0 of a unit type's six stat bytes is its height, so base plus height is the unit's
        // top.
        final byte unitHeight = Walker.unitStats[cursor.typeIndex * 6 + 0];

        // By default the new unit goes after every current occupant.
        int slotIndex = cells[slot].occupants.size;

        // Keep the occupants ordered so that lower units come first
        for (int j = slotIndex; --j >= 0;) {
            // The scan runs down to 0 without breaking, so each occupant is checked for a
            // duplicate and slotIndex ends at the lowest qualifying position. For example, an
            // occupant at pixelPos 10 with height 12 has its top at 22, above a new unit at 0 with
            // height 15 (top 15), so the new unit goes before it.
            final int existingId = cells[slot].occupants.values[j];
            if (existingId == unitId) {
                return -1;
            }

            final int existingPos = units[existingId].pixelPos;
            // At equal base height, the new unit goes before an occupant without flag 8 that lies
            // further along x or y.
            if (existingPos == unitBase) {
                if ((units[existingId].flags & 8) == 0 && (units[existingId].cellX > cursor.cellX || units[existingId].cellY > cursor.cellY)) {
                    slotIndex = j;
                }
            } else if (existingPos + Walker.unitStats[units[existingId].typeIndex * 6 + 0] > unitBase + unitHeight) {
                slotIndex = j;
            }
        }

        cells[slot].occupants.insert(unitId, slotIndex);
        return slot;
    }

    /**
     * Restores the kind saved by occupy and marks the slot free. cellCount shrinks only when the
     * top slot is freed, so a lower slot stays as a hole for occupy to reuse.
     */
    protected static final void release(final int slot) {
        cellMap[cells[slot].mapIndex] = cells[slot].kind;
        cells[slot].mapIndex = -1;

        if (slot == cellCount - 1) {
            --cellCount;
        }
    }

    /**
     * Keeps the first size scripts. size must not exceed the current length, since every index
     * below size is read from the old array. Every unit's pending list is cleared because it may
     * hold indices of removed scripts.
     */
    protected static final void resizeScripts(final int size) {
        final Script[] source = scripts;
        scripts = new Script[size];

        int i = size;
        while (--i >= 0) {
            scripts[i] = source[i];
        }

        if (units != null) {
            int j = units.length;
            while (--j >= 0) {
                units[j].pending = new IntList(0);
            }
        }

        System.gc();
    }

    /**
     * Appends by copying into an array one longer, so the new script's index is the old length.
     * Opcode 2 relies on this when it queues scripts.length - 1.
     */
    private static final void addScript(final Script script) {
        final int size = scripts.length;
        final Script[] source = scripts;
        final int newSize = size + 1;
        scripts = new Script[newSize];

        for (int i = 0; i < size; ++i) {
            scripts[i] = source[i];
        }

        scripts[size] = script;
    }

    /**
     * Reads a table of four bytes per sprite into spriteTable rows group to group + count - 1,
     * then one image block per sprite. It returns the sprite count, and does nothing more when
     * sheetImages[group] is already set.
     */
    protected static final int loadSprites(final DataInputStream stream, final int group) throws IOException {
        // The leading int is the table's byte length, so four bytes per entry: 40 bytes gives 10
        // sprites.
        final int imageCount = stream.readInt() / 4;

        if (spriteTable == null) {
            spriteTable = new byte[510];
            sheetImages = new Image[170];
        }

        if (sheetImages[group] == null) {
            final boolean[] shared = new boolean[imageCount];

            for (int i = 0; i < imageCount; ++i) {
                spriteTable[(group + i) * 3] = stream.readByte();
                spriteTable[(group + i) * 3 + 1] = stream.readByte();

                // The third byte is a flag byte that is not stored. Its bit 0 marks a sprite that
                // has no image block of its own.
                final byte flags = stream.readByte();
                if ((flags & 0x1) != 0x0) {
                    shared[i] = true;
                }

                spriteTable[(group + i) * 3 + 2] = stream.readByte();
            }

            Resources.readHeader(stream);

            byte[] block = new byte[0];

            for (int i = 0; i < imageCount; ++i) {
                System.gc();

                if (shared[i]) {
                    // A flagged sprite is built by Resources.mirroredImage from the latest block
                    // read, and no stream data is consumed. A flagged first sprite gets the empty
                    // starting array.
                    sheetImages[group + i] = Resources.mirroredImage(block);
                } else {
                    block = Resources.readBlock(stream);
                    sheetImages[group + i] = Image.createImage(block, 0, block.length);
                }
            }
        }

        System.gc();
        return imageCount;
    }

    /**
     * The stats length is rounded down to whole six-byte records. For 40 bytes, 6 types and 36
     * bytes are read, and the other 4 bytes stay in the stream.
     */
    protected static final void loadUnitStats(final DataInputStream stream) throws IOException {

        final int statsLength = stream.readInt();
        final int typeCount = statsLength / 6;

        Walker.unitStats = new byte[typeCount * 6];
        stream.readFully(Walker.unitStats);
        System.gc();
    }

    /**
     * Cuts one strip image into tileCount tiles of 3 by 3 pixels. Tile i is drawn with the strip
     * shifted up by 3 * i, with anchor 0x14 (TOP | LEFT), so rows 3i to 3i + 2 land in the tile.
     */
    protected static final void loadTileImages(final DataInputStream stream, final int tileCount) throws IOException {

        tileImages = new Image[tileCount];

        final Image strip = Resources.readImage(stream);
        for (int i = 0; i < tileCount; ++i) {
            tileImages[i] = Image.createImage(3, 3);
            tileImages[i].getGraphics().drawImage(strip, 0, -i * 3, 0x14);
        }
    }

    /**
     * Reads the chapter's kind table, its layer entries and, unless already cached, its images. It
     * always points terrainImages at that chapter's array. The first int, a section length, is
     * skipped.
     */
    protected static final void loadTerrain(final DataInputStream stream, final boolean recolour) throws IOException {

        stream.readInt();

        // One unsigned byte gives the number of cell kinds. Each kind then has a height byte, a
        // layer-count byte and that many layer entry numbers.
        int i = stream.read();

        final int index = Resources.loadingChapter - 1;
        chapterStacks[index] = new byte[i][];
        chapterHeights[index] = new byte[i];

        for (int j = 0; j < i; ++j) {
            chapterHeights[index][j] = stream.readByte();
            // Heights are scaled by 3/2 into screen pixels. For example, 10 becomes 15 and -3
            // becomes -5, since the shift rounds down.
            chapterHeights[index][j] = (byte) (chapterHeights[index][j] * 3 >> 1);

            // The layer count is one unsigned byte, so a kind has at most 255 layers.
            final int k = stream.read();

            chapterStacks[index][j] = new byte[k];
            stream.readFully(chapterStacks[index][j]);
        }

        // Byte length of the layer entries, rounded down to whole six-byte entries as in
        // loadUnitStats.
        i = stream.readInt();

        i /= 6;
        chapterCellData[index] = new byte[i * 6];
        stream.readFully(chapterCellData[index]);

        if (chapterImages[index] == null) {
            Resources.readHeader(stream);

            // Starting at 0 means at least one image block is read even when every entry's image
            // index is negative.
            int maxImage = 0;

            int j = i;
            while (--j >= 0) {
                final byte image = chapterCellData[index][j * 6 + 0];

                if (image >= maxImage) {
                    maxImage = image;
                }

            }

            // The image count is the largest image index in the cell data plus one. Negative
            // indices are never counted.
            chapterImages[index] = new Image[maxImage + 1];

            // Called before and after each image is decoded, to return memory from the previous
            // block.
            System.gc();

            byte[] palette = new byte[0];

            for (int k = 0; k < maxImage + 1; ++k) {
                final byte[] block = Resources.readBlock(stream);

                if (recolour) {
                    // The first image's palette is written into every image. Any of its 24-bit
                    // values listed in the patch table are swapped for the replacement value next
                    // to them.
                    if (k == 0) {
                        // Taken only from image 0 and then written into every later image of the
                        // chapter as well.
                        palette = Resources.extractChunk(block, 8);
                        // Swap every 24-bit value listed in the patch table for its replacement
                        for (int pos = palette.length - 1; pos > 0; pos -= 3) {
                            // patchTable is read in pairs: an odd index holds the value to match
                            // and the index below it holds the replacement. Pairs are checked from
                            // the highest index down, so a value replaced by one pair can be
                            // matched again by a lower pair.
                            for (int entry = Resources.patchTable.length - 1; entry > 0; entry -= 2) {
                                // The three bytes are read as one big-endian 24-bit value: bytes
                                // 1, 2 and 3 give 0x010203.
                                if (((palette[pos] & 0xFF) + ((palette[pos - 1] & 0xFF) << 8) + ((palette[pos - 2] & 0xFF) << 16)) == Resources.patchTable[entry]) {
                                    final int patchValue = Resources.patchTable[entry - 1];
                                    palette[pos] = (byte) patchValue;
                                    palette[pos - 1] = (byte) (patchValue >> 8);
                                    palette[pos - 2] = (byte) (patchValue >> 16);
                                }
                            }
                        }
                    }

                    Resources.writeChunk(block, palette);
                }
                chapterImages[index][k] = Image.createImage(block, 0, block.length);

                System.gc();
            }
        }

        // Runs whether or not the images were just decoded.
        terrainImages = chapterImages[index];
    }

    /**
     * Reads the frame table, then argCounts, then the first scripts. This order is needed because
     * loadScripts looks up argCounts for every nonzero opcode.
     */
    protected static final void loadFramesAndScripts(final DataInputStream stream) throws IOException {
        stream.readInt();

        int i = stream.read();
        Walker.frameTable = new byte[i][];

        for (int j = 0; j < i; ++j) {
            // The count byte is shifted left by two, so each frame record is four bytes: a count
            // of 3 reads 12 bytes.
            Walker.frameTable[j] = new byte[stream.read() << 2];
            stream.readFully(Walker.frameTable[j]);
        }

        i = stream.readInt();
        argCounts = new byte[i];
        stream.readFully(argCounts);

        loadScripts(stream);
    }

    protected static final void loadScripts(final DataInputStream stream) throws IOException {
        // A byte count, not a line count. j advances over every byte consumed, including argument
        // and script-id bytes.
        final int length = stream.readInt();
        int scriptIndex = scripts.length - 1;

        for (int j = 0; j < length; ++j) {
            // A zero opcode starts a new script. Any other opcode reads as many argument bytes as
            // argCounts lists for it, and j counts those bytes so the stream length stays in
            // step. A nonzero opcode before the first zero writes into the last existing script.
            final int opcode = stream.readByte();

            if (opcode != 0) {
                // For example, if argCounts lists 2 for opcode 5, the line is {5, a, b} and j
                // moves three bytes ahead in all.
                final int argCount = argCounts[opcode] & 0xFF;
                final byte[] line = new byte[argCount + 1];
                line[0] = (byte) opcode;

                for (int k = 1; k < argCount + 1; ++k, ++j) {
                    line[k] = stream.readByte();
                }

                scripts[scriptIndex].addLine(line);
            } else {
                // A zero opcode starts a new script
                ++scriptIndex;

                // The byte after a zero opcode is the new script's id and is counted in j.
                final byte scriptId = stream.readByte();
                ++j;
                addScript(new Script(scriptId));
                scripts[scriptIndex].addLine(new byte[] { 0 });
            }
        }

        System.gc();
    }

    /**
     * Reads one level from the resource: skips the levels before it, then reads the cell map,
     * units, paths and scripts in that order. Scripts are appended to the existing scripts array,
     * not replacing it.
     */
    protected static final void loadLevel(final String mapFile, final int levelIndex) throws IOException {
        // Old level data is dropped and collected before the new arrays are allocated.
        cellMap = null;
        units = null;
        Walker.paths = null;

        System.gc();

        final DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(mapFile));

        // The file's leading int is not used.
        stream.readInt();
        int i = levelIndex;
        // Skip the levels stored before the requested one
        while (i > 0) {
            // Each stored level has a map section, a unit section and a path section, each behind
            // a length int, then a spare int and a length-prefixed script section. This is the
            // same layout the reads below follow.
            stream.skip(stream.readInt());
            stream.skip(stream.readInt());
            stream.skip(stream.readInt());
            stream.readInt();
            stream.skip(stream.readInt());
            --i;
        }

        stream.readInt();

        // Width and height are single unsigned bytes, so each is at most 255.
        width = stream.read();
        height = stream.read();

        rowStride = -width + 1;
        rowSkip = width * 7 + width - 7;

        final int cellTotal = width * height;

        cellMap = new byte[cellTotal];
        stream.readFully(cellMap);

        // A map with no cell of kind below 254 keeps this value, and paintView's row count 22 +
        // maxDepth is then negative, so nothing is drawn.
        maxDepth = -999;

        int j = cellMap.length;
        while (--j >= 0) {
            final int kind = cellMap[j] & 0xFF;

            if (kind < 254) {
                int stackHeight = cellHeights[kind];
                int layer = cellStacks[kind].length;

                while (--layer >= 0) {
                    stackHeight += cellData[(cellStacks[kind][layer] & 0xFF) * 6 + 3] & 0xFF;
                }

                // Half-rows of 9 pixels, plus two. A stack 30 high gives 29 / 9 + 2 = 5. A height
                // of 0 gives 2, since -1 / 9 is 0 in Java.
                final int rows = (stackHeight - 1) / 9 + 2;

                if (rows > maxDepth) {
                    maxDepth = rows;
                }
            }
        }

        // A byte length with four bytes per unit: type, x, y and a signed height.
        int numUnits = stream.readInt();
        numUnits /= 4;

        units = new Walker[numUnits];

        for (int unit = 0; unit < units.length; ++unit) {
            final int typeIndex = stream.read();
            final int cellX = stream.read();
            final int cellY = stream.read();
            final byte rawPos = stream.readByte();

            // Scaled by 3/2 like terrain heights, with a shift that rounds down: -3 becomes -5.
            final int pixelPos = rawPos * 3 >> 1;
            units[unit] = new Walker();
            units[unit].init(cellX, cellY, pixelPos, unit, typeIndex);
        }

        // Slots left over from the old level are dropped before the new units are placed.
        cellCount = 0;

        int index = units.length;
        do {
            if (--index < 0) {
                break;
            }

            cursor = units[index];
            // Units are entered from the last to the first. The slot index is stored as a byte and
            // becomes the unit's only entry in cellSlots.
            final byte slotIndex = (byte) occupy(index, cursor.cellX + cursor.cellY * width);

            if (slotIndex >= 0) {
                cursor.cellSlots = new byte[] { slotIndex };
            }
        } while (true);

        stream.readInt();
        // One unsigned byte gives the path count. Each path has a count byte followed by that many
        // (x, y) byte pairs.
        final int count = stream.read();

        Walker.paths = new byte[count][];

        for (int entry = 0; entry < count; ++entry) {
            final int length = stream.read();
            Walker.paths[entry] = new byte[length << 1];

            stream.readFully(Walker.paths[entry]);
        }

        // The spare int before the script section is not used. loadScripts then reads the
        // section's length itself.
        stream.readInt();

        loadScripts(stream);
        stream.close();

        System.gc();
    }

    /**
     * Ticks every unit once, from the last index to the first.
     */
    protected static final void updateUnits() {
        int i = units.length;

        do {
            if (--i < 0) {
                break;
            }

            units[i].tick();
        } while (true);
    }

    /**
     * Draws up to 70 by 70 top-left cells at 3 pixels each, centred in a 208 by 208 black square.
     * Terrain uses the first layer whose image maps to a tile.
     */
    protected static final void paintMinimap(final Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 208, 208);

        final int shownColumns = Math.min(70, width);
        final int shownRows = Math.min(70, height);
        // The shift binds after the subtraction. For width 50, (208 - 150) >> 1 gives 29. For 70
        // or more columns, (208 - 210) >> 1 gives -1.
        int startX = 208 - shownColumns * 3 >> 1;
        final int startY = 208 - shownRows * 3 >> 1;
        int px = startX;
        int py = startY;

        int index = 0;

        int row = shownRows;
        do {
            if (--row < 0) {
                return;
            }

            int col = shownColumns;

            do {
                if (--col < 0) {
                    break;
                }

                final int code = cellMap[index];

                // An occupied cell draws its saved kind from the slot, then its listed units.
                if (code == -2) {
                    final int slotIndex = findCellIndex(index);

                    if (slotIndex >= 0) {
                        final Cell cell = cells[slotIndex];

                        if (cell.kind != -1) {
                            int kind = cell.kind & 0xFF;
                            int length = cellStacks[kind].length;

                            for (int m = 0; m < length; ++m) {
                                final byte layerImage = cellData[(cellStacks[kind][m] & 0xFF) * 6 + 0];
                                final byte tileIndex;
                                // Layer images map to minimap tiles through Resources.imageIndex
                                // starting at 36. Entries below 36 serve unit types. A negative
                                // result means no tile, and the search goes on to the next layer.
                                if (layerImage >= 0 && (tileIndex = Resources.imageIndex[36 + layerImage]) >= 0) {
                                    graphics.drawImage(tileImages[tileIndex], px, py, 20);
                                    break;
                                }
                            }
                        }

                        for (int k = 0; k < cell.occupants.size; ++k) {
                            final int occupant;
                            final int typeIndex = units[occupant = cell.occupants.values[k]].typeIndex;
                            // Unless Resources.showAll is set, only unit types 0, 5 and 6 appear.
                            if (Resources.showAll || typeIndex == 0 || typeIndex == 6 || typeIndex == 5) {
                                final int offX = units[occupant].offsetX;
                                final int offY = units[occupant].offsetY;
                                if ((units[occupant].frameCodes[0] & 0xFF) != 0xFF) {
                                    // A unit is drawn only at its own anchor cell, with its
                                    // sub-cell offset scaled by 3 / 18 into minimap pixels: an
                                    // offset of 12 moves it 2 pixels.
                                    final int offset = index - units[occupant].cellY * width - units[occupant].cellX;
                                    if (offset == 0) {
                                        final byte tileIndex = Resources.imageIndex[typeIndex];
                                        if (tileIndex >= 0) {
                                            graphics.drawImage(tileImages[tileIndex], px + offX * 3 / 18, py + offY * 3 / 18, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (code != -1) {
                    int kind = code & 0xFF;
                    int length = cellStacks[kind].length;

                    for (int m = 0; m < length; ++m) {
                        final byte layerImage;
                        if ((layerImage = cellData[(cellStacks[kind][m] & 0xFF) * 6 + 0]) >= 0) {
                            final byte tileIndex;
                            if ((tileIndex = Resources.imageIndex[36 + layerImage]) >= 0) {
                                graphics.drawImage(tileImages[tileIndex], px, py, 20);
                                break;
                            }
                        }
                    }
                }

                ++index;
                px += 3;
            } while (true);

            // Skips the columns beyond the 70 shown, so index starts the next map row.
            index += width - shownColumns;
            py += 3;
            px = startX;
        } while (true);
    }

    /**
     * Clears the area from y 18 to 194, then draws rows of the diamond grid from back to front
     * around the focal point. Cells holding units are drawn after their row so each unit is drawn
     * among its cell's layers.
     */
    protected static final void paintView(final Graphics graphics) {
        graphics.setColor(-16777216);

        graphics.fillRect(-8, 18, 216, 176);

        int focalX;
        int focalY;
        int focalH;
        int focalOX;
        int focalOY;

        // The focus is the followed unit's cell, its sub-cell offset and the height of its top.
        // Otherwise camX, camY and camZ are split into a cell and an offset of 18 pixels per cell.
        if (followedUnit >= 0) {
            cursor = units[followedUnit];
            focalX = cursor.cellX;
            focalY = cursor.cellY;
            final byte focusHeight = Walker.unitStats[cursor.typeIndex * 6 + 0];
            focalH = cursor.pixelPos + focusHeight;
            focalOX = cursor.offsetX;
            focalOY = cursor.offsetY;
        } else {
            focalX = camX / 18;
            focalY = camY / 18;
            focalH = camZ;
            focalOX = camX % 18;
            focalOY = camY % 18;
        }

        // Projects the sub-cell offset the same way cells are projected: an x step moves right 18
        // and down 9, and a y step moves left 18 and down 9.
        final int sX = -focalOX + focalOY;
        final int sY = -focalOX - focalOY >> 1;
        // Rounds the focal height up to whole cells, plus one. For focalH 40 that is 57 / 18 + 1 =
        // 4. The start cell moves back by that much on both axes, so stacks rising toward the view
        // are included.
        final int raisedRows = (focalH + 18 - 1) / 18 + 1;
        int startXIso = focalX - 8 - raisedRows;
        int startYIso = focalY - 2 - raisedRows;
        int index = startYIso * width + startXIso;
        int rowCells = 7;
        int px = -26 + sX;
        // The last term lifts by the part of focalH above a whole cell: for focalH 40, 40 % 18 is
        // 4 and (18 - 4) % 18 is 14.
        int py = 16 + sY - (18 - focalH % 18) % 18 - 27;

        // The rows alternate between 7 and 8 cells (rowCells goes 7, 8, 7, ...), which steps
        // through the diamond grid half a cell at a time.
        for (int i = 22 + maxDepth; --i >= 0; py += 9) {
            // Room for one entry per cell of the row, which is the most that can be occupied.
            final int[] occupied = new int[rowCells];
            int occupiedCount = 0;

            final int rowX = startXIso;
            final int rowY = startYIso;
            final int rowPx = px;

            // Each step moves x up and y down by one, which is 36 pixels to the right on screen.
            for (int col = rowCells; --col >= 0; index += rowStride, px += 36, ++startXIso, --startYIso) {
                if (startYIso >= 0 && startYIso < height && startXIso >= 0 && startXIso < width) {
                    final byte code = cellMap[index];

                    if (code == -2) {
                        // Cells holding units are drawn after the row, packed with their coordinates
                        occupied[occupiedCount] = index + ((startXIso + 128) << 16) + ((startYIso + 128) << 24);
                        ++occupiedCount;
                    } else if (code != -1 && px > -44 && px < 208) {
                        final int kind = code & 0xFF;
                        final int length = cellStacks[kind].length;
                        // pz counts upward as a negative offset. Each layer's height is taken off
                        // before it is drawn, so a layer is placed by its top.
                        int pz = -cellHeights[kind];
                        for (int layer = 0; layer < length; ++layer) {
                            final int entry = (cellStacks[kind][layer] & 0xFF) * 6;
                            final int layerHeight = cellData[entry + 3] & 0xFF;
                            final byte imgIndex = cellData[entry + 0];
                            pz -= layerHeight;

                            final int drawY;
                            // Culls layers whose image would start below y 194 or end above the
                            // cleared area.
                            if (imgIndex >= 0 && (drawY = py + pz + cellData[entry + 2]) < 194 && drawY > 18 - layerHeight - 18) {
                                graphics.drawImage(terrainImages[imgIndex], px + cellData[entry + 1], drawY, 0x14);
                            }
                        }
                    }
                }
            }

            for (int m = 0; m < occupiedCount; ++m) {
                final int packed = occupied[m];
                final int cellX = (packed >> 16 & 0xFF) - 128;
                final int cellY = (packed >> 24 & 0xFF) - 128;
                final int cellPx;
                final int slot;
                // The screen x is recomputed from the row start, since the cell's position in the
                // row is not stored.
                if ((cellPx = rowPx + (cellX - rowX) * 36) > -44 && cellPx < 208 && (slot = findCellIndex(packed & 0xFFFF)) >= 0) {
                    final Cell cell = cells[slot];
                    final int kind = cell.kind & 0xFF;
                    int drawnLayers = 0;
                    final int layerCount = cellStacks[kind].length;
                    int stackTop = cellHeights[kind];

                    for (int k = 0; k < cell.occupants.size; ++k) {
                        cursor = units[cell.occupants.values[k]];
                        final int base = cursor.pixelPos;
                        final int offX = cursor.offsetX;
                        final int offY = cursor.offsetY;
                        final int frameIndex = cursor.frameCodes[0] & 0xFF;
                        final byte unitHeight = Walker.unitStats[cursor.typeIndex * 6 + 0];
                        // Layers already drawn for a lower occupant are not drawn again.
                        int layer = drawnLayers;

                        // Draw the stack layers lying below the top of this unit
                        while (layer < layerCount) {
                            final int entry = (cellStacks[kind][layer] & 0xFF) * 6;
                            final int layerHeight = cellData[entry + 3] & 0xFF;
                            final byte imgIndex = cellData[entry + 0];

                            // A layer whose top reaches the unit's top or above is left for the
                            // next occupant or for the loop after all occupants.
                            if (stackTop + layerHeight >= base + unitHeight) {
                                break;
                            }

                            stackTop += layerHeight;
                            final int drawY;
                            if (imgIndex >= 0 && (drawY = py - stackTop + cellData[entry + 2]) < 194 && drawY >= 18 - layerHeight - 18) {
                                graphics.drawImage(terrainImages[imgIndex], cellPx + cellData[entry + 1], drawY, 0x14);
                            }

                            ++drawnLayers;
                            ++layer;
                        }

                        // Frame code 255 hides the unit. Its layers are still drawn.
                        if (frameIndex != 255) {
                            int unitX = offX - offY;
                            // Equals (cellX + cellY) - (unit x + unit y), which is zero when the
                            // drawn cell lies on the unit's own anchor diagonal.
                            final int cellDelta = cellX - cursor.cellY + cellY - cursor.cellX;

                            int shiftX = 0;
                            int shiftY = 0;
                            int visible = 0;
                            // A unit with an offset is drawn only from a cell off its anchor
                            // diagonal, and a unit without one only from its anchor diagonal, so a
                            // unit listed in two cells is drawn once.
                            if (offY != 0) {
                                if (cellDelta != 0) {
                                    shiftY = 1;
                                    visible = 1;
                                }
                            } else if (offX != 0) {
                                if (cellDelta != 0) {
                                    shiftX = 1;
                                    visible = 1;
                                }
                            } else if (cellDelta == 0) {
                                visible = 1;
                            }

                            if (visible != 0) {
                                // Moves the sprite one cell step back along x (shiftX) or y
                                // (shiftY): 18 pixels across and 9 up.
                                unitX -= (shiftX - shiftY) * 18;

                                int partY = (offX + offY >> 1) - (shiftX + shiftY) * 9 - base;

                                int partShift = 0;

                                // Parts are drawn from the last frame code to the first. Each part
                                // is raised by its own height from spriteTable, so parts stack
                                // upward, and each part's y shift is added to every later part.
                                for (int part = cursor.frameCodes.length; --part >= 0;) {
                                    final int code = cursor.frameCodes[part] & 0xFF;
                                    final int entry = code * 3;
                                    final byte partHeight = spriteTable[entry + 1];
                                    partY -= partHeight;

                                    final int drawY;
                                    if ((drawY = py + partY) < 194 && drawY >= 18 - partHeight - 18) {
                                        graphics.drawImage(sheetImages[code], cellPx + unitX + spriteTable[entry], drawY + partShift, 0x14);
                                    }
                                    partShift += spriteTable[entry + 2];
                                }
                            }
                        }
                    }

                    // Layers still above the highest occupant's top are drawn last, over the
                    // units.
                    while (drawnLayers < layerCount) {
                        final int entry = (cellStacks[kind][drawnLayers] & 0xFF) * 6;
                        final int layerHeight = cellData[entry + 3] & 0xFF;
                        final byte imgIndex = cellData[entry + 0];
                        stackTop += layerHeight;

                        final int drawY;
                        if (imgIndex >= 0 && (drawY = py - stackTop + cellData[entry + 2]) < 194 && drawY >= 18 - layerHeight - 18) {
                            graphics.drawImage(terrainImages[imgIndex], cellPx + cellData[entry + 1], drawY, 0x14);
                        }

                        ++drawnLayers;
                    }
                }
            }

            // The next row starts half a cell aside: 7 * 36 - 270 = -18 after a 7-cell row and 8 *
            // 36 - 270 = 18 after an 8-cell row.
            px = rowPx + rowCells * 36 - 270;
            // After a 7-cell row the start cell moves one step in y. After an 8-cell row it moves
            // one step in x.
            startXIso = rowX + rowCells - 7;
            startYIso = rowY - rowCells + 7 + 1;
            rowCells = 15 - rowCells;
            index += rowSkip;
        }
    }

    /**
     * Runs lines from script.pc for as long as each line changes pc. A waiting opcode leaves pc
     * unchanged, which ends the call, and the next call resumes at that line.
     */
    protected static final void runScript(final int unitId, final Script script) {
        runningUnit = unitId;

        final int lineNo = script.lines.length;

        if (script.pc == 0) {
            script.depth = 0;
            script.counter = -1;
            script.state = 0;
            ++script.pc;
        }

        int lastPc = 0;

        // lastPc ends the loop once a line leaves pc where it was. pc -1, set by opcode 32, also
        // ends it.
        while (script.pc >= 0 && script.pc != lastPc && script.pc < lineNo) {
            lastPc = script.pc;
            final byte[] line = script.lines[lastPc];

            int opcode = line[0] & 0xFF;

            // While a condition failed only the block opcodes are evaluated
            if (script.state != 0 && opcode != 10 && opcode != 24 && opcode != 9) {
                // State 4 does not advance pc, so the loop ends and the script stays on this line
                // until another script's opcode 52 sets its state back to 0.
                if (script.state != 4) {
                    ++script.pc;
                }
            } else {
                switch (opcode) {
                    default:
                        // An unknown opcode leaves pc unchanged, so the script stays on it at
                        // every call.
                        continue;

                    case 71: {
                        final int target = resolveOperand(line[1]);
                        final int typeIndex = resolveOperand(line[2]);

                        // Keeps the unit's cell, height and id, and initialises it again with a
                        // new type.
                        units[target].init(units[target].cellX, units[target].cellY, units[target].pixelPos, units[target].unitId, typeIndex);
                        ++script.pc;
                        continue;
                    }

                    case 17: {
                        // Raw unsigned operands: every unit of this type gets frame slot line[2]
                        // set to line[3] and that slot's offset reset.
                        final int typeIndex = line[1] & 0xFF;

                        int k = units.length;
                        while (--k >= 0) {
                            if (units[k].typeIndex == typeIndex) {
                                units[k].frameIndex[line[2]] = line[3];
                                units[k].frameOffsets[line[2]] = 0;
                                units[k].updateFrames();
                            }
                        }

                        ++script.pc;
                        continue;
                    }

                    case 45: {
                        final int target = resolveOperand(line[1]);
                        final int frameVal = resolveOperand(line[3]);

                        units[target].frameIndex[line[2]] = (byte) frameVal;
                        units[target].frameOffsets[line[2]] = 0;

                        ++script.pc;
                        continue;
                    }

                    case 23: {
                        final int target = resolveOperand(line[1]);

                        // Each frame slot has two offset entries, picked by the unit's moving
                        // value. The stored value is the argument times four: 3 becomes 12.
                        units[target].frameOffsets[units[target].moving + (line[2] << 1)] = (byte) (line[3] << 2);
                        units[target].updateFrames();

                        ++script.pc;
                        continue;
                    }

                    case 58: {
                        final int target = resolveOperand(line[1]);
                        // Starts a move of line[3] steps in direction line[2] and goes on without
                        // waiting for it.
                        units[target].pendingSteps = line[3] & 0xFF;
                        units[target].tryMove(line[2]);
                        ++script.pc;
                        continue;
                    }

                    case 19: {
                        final int target = resolveOperand(line[1]);

                        // counter -1 marks the first call on this line. A new move is set up only
                        // if the unit has no steps pending.
                        if (script.counter == -1 && units[target].pendingSteps <= 0) {
                            script.counter = 0;
                            units[target].pendingSteps = line[3] & 0xFF;
                        }

                        if (units[target].pendingSteps > 0) {
                            units[target].tryMove(line[2]);
                        }

                        // When the steps run out the line finishes and pendingSteps becomes -1,
                        // the idle value that opcode 1 also checks.
                        if (units[target].pendingSteps == 0) {
                            ++script.pc;
                            script.counter = -1;
                            units[target].pendingSteps = -1;
                        }
                        continue;
                    }

                    case 1: {
                        final int pathNo = line[1] & 0xFF;
                        final int firstPoint = line[2] & 0xFF;

                        // First call on a path: an idle unit (negative steps) can start at once,
                        // and any other unit gets pendingSteps 1, so the path waits until that
                        // becomes 0.
                        if (script.counter == -1) {
                            if (units[unitId].pendingSteps < 0) {
                                units[unitId].pendingSteps = 0;
                            } else {
                                units[unitId].pendingSteps = 1;
                            }

                            script.counter = 0;
                        }

                        if (units[unitId].pendingSteps == 0) {
                            // Walk towards the next (x, y) pair of the path
                            final int step = (firstPoint + script.counter) % (Walker.paths[pathNo].length >> 1);
                            final byte targetX = Walker.paths[pathNo][step << 1];
                            final byte targetY = Walker.paths[pathNo][(step << 1) + 1];
                            final int dx = targetX - units[unitId].cellX;
                            final int dy = targetY - units[unitId].cellY;
                            // x is closed first, then y. Facings are 3 for -x, 1 for +x, 2 for -y
                            // and 0 for +y, and pendingSteps is the distance along that axis. A
                            // failed tryMove clears the steps, so the move is tried again on the
                            // next call.
                            if (dx < 0) {
                                units[unitId].facing = 3;
                                units[unitId].pendingSteps = units[unitId].cellX - targetX;
                                if (!units[unitId].tryMove(4)) {
                                    units[unitId].pendingSteps = 0;
                                }
                            } else if (dx > 0) {
                                units[unitId].facing = 1;
                                units[unitId].pendingSteps = targetX - units[unitId].cellX;
                                if (!units[unitId].tryMove(4)) {
                                    units[unitId].pendingSteps = 0;
                                }
                            } else if (dy < 0) {
                                units[unitId].facing = 2;
                                units[unitId].pendingSteps = units[unitId].cellY - targetY;
                                if (!units[unitId].tryMove(4)) {
                                    units[unitId].pendingSteps = 0;
                                }
                            } else if (dy > 0) {
                                units[unitId].facing = 0;
                                units[unitId].pendingSteps = targetY - units[unitId].cellY;
                                if (!units[unitId].tryMove(4)) {
                                    units[unitId].pendingSteps = 0;
                                }
                            } else {
                                // The unit stands on the point, so the next point becomes the
                                // target.
                                ++script.counter;
                            }

                            // The line finishes after as many points as the path holds, starting
                            // from firstPoint.
                            if (script.counter >= Walker.paths[pathNo].length >> 1) {
                                ++script.pc;
                                script.counter = -1;
                                units[unitId].pendingSteps = -1;
                            } else {
                                units[unitId].updateFrames();
                            }
                        }
                        continue;
                    }

                    case 39: {
                        final int scriptVarIndex = line[1] & 0xFF;
                        final int scriptVarIndex2 = line[2] & 0xFF;

                        // Source 254 stores the running unit's id instead of reading a variable.
                        if (scriptVarIndex == 254) {
                            Script.vars[scriptVarIndex2] = (byte) unitId;
                        } else {
                            Script.vars[scriptVarIndex2] = Script.vars[scriptVarIndex];
                        }

                        ++script.pc;
                        continue;
                    }

                    case 14: {
                        final byte value = line[2];
                        Script.vars[line[1] & 0xFF] = value;
                        ++script.pc;
                        continue;
                    }

                    case 15: {
                        final int amount = resolveOperand(line[2]);
                        final byte[] vars = Script.vars;
                        final int varIndex = line[1] & 0xFF;
                        // Byte arithmetic wraps: 120 + 10 stores -126.
                        vars[varIndex] += (byte) amount;
                        ++script.pc;
                        continue;
                    }

                    case 16: {
                        final int amount = resolveOperand(line[2]);
                        final byte[] vars = Script.vars;
                        final int varIndex = line[1] & 0xFF;
                        vars[varIndex] -= (byte) amount;
                        ++script.pc;
                        continue;
                    }

                    case 60: {
                        final int target = resolveOperand(line[1]);
                        Script.vars[line[2] & 0xFF] = (byte) units[target].cellY;
                        ++script.pc;
                        continue;
                    }

                    // Conditions set state 1 when the test fails, and while the state is not 0
                    // later non-block lines are skipped. This one fails unless the unit faces
                    // line[2].
                    case 36: {
                        final int target = resolveOperand(line[1]);

                        if (units[target].facing != line[2]) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 40: {
                        final int target = resolveOperand(line[1]);
                        final int direction = resolveOperand(line[2]);

                        if (units[target].facing != direction) {
                            units[target].facing = direction;
                            units[target].updateFrames();
                        }

                        ++script.pc;
                        continue;
                    }

                    case 12:
                        // Fails when findUnitAhead, searched with mode 2 from the running unit,
                        // finds nothing.
                        if (units[unitId].findUnitAhead(2, line[1] & 0xFF) < 0) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;

                    case 11: {
                        final int target = resolveOperand(line[1]);
                        final int ahead = units[target].findUnitAhead(1, line[2] & 0xFF);

                        if (ahead < 0) {
                            script.state = 1;
                        } else if (units[ahead].typeIndex == 27 && units[ahead].frameCodes[0] < 0) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    // The four comparisons below all compare signed bytes, and operand 255 reads
                    // variable 255. This one fails when the variable equals the operand, 22 when
                    // they differ, 25 when it is less or equal, and 26 when it is greater or
                    // equal.
                    case 69: {
                        final byte raw = line[2];
                        final byte operand = ((raw & 0xFF) == 255) ? Script.vars[255] : raw;

                        if (Script.vars[line[1] & 0xFF] == operand) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 22: {
                        final byte raw = line[2];
                        final byte operand = ((raw & 0xFF) == 255) ? Script.vars[255] : raw;

                        if (Script.vars[line[1] & 0xFF] != operand) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 25: {
                        final byte raw = line[2];
                        final byte operand = ((raw & 0xFF) == 255) ? Script.vars[255] : raw;

                        if (Script.vars[line[1] & 0xFF] <= operand) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 26: {
                        final byte raw = line[2];
                        final byte operand = ((raw & 0xFF) == 255) ? Script.vars[255] : raw;

                        if (Script.vars[line[1] & 0xFF] >= operand) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 43: {
                        // Targets are in whole cells, 18 pixels each. The height target is taken
                        // as given.
                        final int targetX = (line[1] & 0xFF) * 18;
                        final int targetY = (line[2] & 0xFF) * 18;
                        final int targetZ = line[3] & 0xFF;
                        final int speed = line[4] & 0xFF;

                        // The first call hands the camera over from the followed unit to free
                        // movement. It copies that unit's world position, so the pan starts from
                        // where the view already is.
                        if (script.counter == -1) {
                            script.counter = 0;

                            if (followedUnit >= 0) {
                                camX = units[followedUnit].cellX * 18 + units[followedUnit].offsetX;
                                camY = units[followedUnit].cellY * 18 + units[followedUnit].offsetY;
                                camZ = units[followedUnit].pixelPos;
                            }

                            followedUnit = -1;
                        }

                        boolean done = true;

                        if (camX < targetX) {
                            // Each call moves every axis by 18 * speed / 16 pixels: speed 16 moves
                            // 18 pixels and speed 8 moves 9. A step that passes the target is
                            // clamped to it.
                            camX += 18 * speed >> 4;
                            if (camX >= targetX) {
                                camX = targetX;
                            } else {
                                done = false;
                            }
                        } else if (camX > targetX) {
                            camX -= 18 * speed >> 4;
                            if (camX <= targetX) {
                                camX = targetX;
                            } else {
                                done = false;
                            }
                        }

                        if (camY < targetY) {
                            camY += 18 * speed >> 4;
                            if (camY >= targetY) {
                                camY = targetY;
                            } else {
                                done = false;
                            }
                        } else if (camY > targetY) {
                            camY -= 18 * speed >> 4;
                            if (camY <= targetY) {
                                camY = targetY;
                            } else {
                                done = false;
                            }
                        }

                        if (camZ < targetZ) {
                            camZ += 18 * speed >> 4;
                            if (camZ >= targetZ) {
                                camZ = targetZ;
                            } else {
                                done = false;
                            }
                        } else if (camZ > targetZ) {
                            camZ -= 18 * speed >> 4;
                            if (camZ <= targetZ) {
                                camZ = targetZ;
                            } else {
                                done = false;
                            }
                        }

                        // The line finishes only once all three axes sit on the target.
                        if (done) {
                            script.counter = -1;
                            ++script.pc;
                        }
                        continue;
                    }

                    case 68:
                        // Jumps the free camera to the given cell and height at once and stops
                        // following any unit.
                        camX = (line[1] & 0xFF) * 18;
                        camY = (line[2] & 0xFF) * 18;
                        camZ = line[3] & 0xFF;
                        followedUnit = -1;
                        ++script.pc;
                        continue;

                    case 41: {
                        final int target = resolveOperand(line[1]);

                        // After operand resolution, 253 stops following a unit. The camera takes
                        // over the unit's position so the view does not jump.
                        if (target == 253) {
                            if (followedUnit >= 0) {
                                camX = units[followedUnit].cellX * 18 + units[followedUnit].offsetX;
                                camY = units[followedUnit].cellY * 18 + units[followedUnit].offsetY;
                                camZ = units[followedUnit].pixelPos;
                            }

                            followedUnit = -1;
                        } else {
                            followedUnit = target;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 62: {
                        final int target = resolveOperand(line[1]);
                        // Only the low eight bits of the flags are stored.
                        Script.vars[line[2] & 0xFF] = (byte) units[target].flags;
                        ++script.pc;
                        continue;
                    }

                    case 72: {
                        final int target = resolveOperand(line[1]);
                        // Reads frame slot line[2] of the target into the shared result variable.
                        Script.vars[255] = units[target].frameIndex[line[2]];
                        ++script.pc;
                        continue;
                    }

                    case 76:
                        // Fails when findNeighbor, searched with mode 3 from the running unit,
                        // finds nothing.
                        if (units[unitId].findNeighbor(3, line[1] & 0xFF) < 0) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;

                    case 28: {
                        final int neighbor = units[unitId].findNeighbor(1, line[1] & 0xFF);

                        if (neighbor >= 0) {
                            // A found neighbour's id goes to variable 255, where operand 255 can
                            // read it back.
                            Script.vars[255] = (byte) neighbor;
                        } else {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 35: {
                        final int target = resolveOperand(line[1]);
                        final int neighbor = units[target].findNeighbor(2, line[2] & 0xFF);

                        if (neighbor >= 0) {
                            Script.vars[255] = (byte) neighbor;
                        } else {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 37: {
                        final int target = resolveOperand(line[1]);
                        // The x distance from the running unit to the target, truncated to a byte.
                        // Opcode 38 does the same for y.
                        Script.vars[line[2] & 0xFF] = (byte) (units[target].cellX - units[unitId].cellX);
                        ++script.pc;
                        continue;
                    }

                    case 38: {
                        final int target = resolveOperand(line[1]);
                        Script.vars[line[2] & 0xFF] = (byte) (units[target].cellY - units[unitId].cellY);
                        ++script.pc;
                        continue;
                    }

                    // Block end. With block opcodes 9 (open) and 24 (other branch), a failed
                    // condition gives: 9 takes state 1 to depth 1 and state 2, 24 then takes depth
                    // to 0 and state 0, so the other branch runs, and this opcode at depth 0 keeps
                    // state 0.
                    case 10:
                        if (script.state == 2 || script.state == 3) {
                            --script.depth;
                        }

                        if (script.depth == 0) {
                            script.state = 0;
                        } else {
                            script.state = 2;
                        }

                        ++script.pc;
                        continue;

                    case 24:
                        // In state 2 at depth 1 this closes the skipped branch and runs the other
                        // one. Reached while running, it opens a skipped block with state 3 until
                        // the matching end.
                        if (script.state == 2) {
                            --script.depth;
                        }

                        if (script.depth == 0 && script.state == 2) {
                            script.state = 0;
                        } else {
                            ++script.depth;
                            script.state = 3;
                        }

                        ++script.pc;
                        continue;

                    case 9:
                        // Opens a block only while lines are being skipped, so nested blocks are
                        // counted and their ends do not stop the skip too early.
                        if (script.state != 0) {
                            ++script.depth;
                            script.state = 2;
                        }

                        ++script.pc;
                        continue;

                    case 13:
                        // Argument 1 gives input to unit line[1]. Any other value clears it to -1.
                        if (line[2] == 1) {
                            inputUnit = line[1] & 0xFF;
                        } else {
                            inputUnit = -1;
                        }

                        ++script.pc;
                        continue;

                    case 31:
                        // pc is moved past this line before the command runs, so the script goes
                        // on after it whatever handleCommand does.
                        ++script.pc;
                        Resources.handleCommand(line[1] & 0xFF);
                        continue;

                    case 48: {
                        final int target = resolveOperand(line[1]);
                        units[target].pending = new IntList(0);
                        ++script.pc;
                        continue;
                    }

                    case 47: {
                        final int target = resolveOperand(line[1]);
                        final int scriptId = resolveOperand(line[2]);

                        int k = units[target].pending.size;

                        while (--k >= 0) {
                            // Removes the last matching entry found from the top, moving the
                            // entries after it down by one.
                            if (scripts[units[target].pending.values[k]].id != scriptId) {
                                continue;
                            }

                            --units[target].pending.size;
                            if (units[target].pending.size - k > 0) {
                                System.arraycopy(units[target].pending.values, k + 1, units[target].pending.values, k, units[target].pending.size - k);
                            }

                            break;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 2: {
                        // Queues script scriptId on the target unit. Each unit's pending list is
                        // searched for a script with that id, and the target gets nothing if it
                        // already holds one.
                        int target = resolveOperand(line[1]);
                        final int scriptId = resolveOperand(line[2]);
                        boolean conflict = false;

                        int unitIndex = units.length;

                        do {
                            if (--unitIndex < 0) {
                                break;
                            }

                            for (int k = units[unitIndex].pending.size; --k >= 0;) {
                                if (scripts[units[unitIndex].pending.values[k]].id == scriptId) {
                                    if (unitIndex == target) {
                                        target = -1;
                                    }

                                    conflict = true;
                                    break;
                                }
                            }
                        } while (true);

                        if (target >= 0) {
                            if (conflict) {
                                // The script already runs elsewhere, so queue a copy of it
                                final Script newScript = new Script(scriptId);
                                // The copy shares the template's line array but has its own pc and
                                // state, so two units can run the same script apart. Its index is
                                // the one addScript has just appended.
                                newScript.lines = scripts[scriptId].lines;
                                addScript(newScript);
                                units[target].pending.insert(scripts.length - 1, units[target].pending.size);
                            } else {
                                units[target].pending.insert(scriptId, units[target].pending.size);
                                scripts[scriptId].pc = 0;
                            }
                        }

                        ++script.pc;
                        continue;
                    }

                    case 8:
                        ++script.pc;
                        continue;

                    case 70: {
                        final int target = resolveOperand(line[1]);

                        // Reads the id of the target's pending script at position line[2] into
                        // variable 255, or -1 when the position is past the end.
                        if (line[2] < units[target].pending.size) {
                            Script.vars[255] = (byte) scripts[units[target].pending.values[line[2]]].id;
                        } else {
                            Script.vars[255] = -1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 30: {
                        final int target = resolveOperand(line[1]);

                        // Fails unless the target's first frame offset equals the argument times
                        // four.
                        if (units[target].frameOffsets[0] != (line[2] & 0xFF) << 2) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 52: {
                        final int target = resolveOperand(line[1]);
                        final int pendingIndex = resolveOperand(line[2]);

                        if (pendingIndex < units[target].pending.size) {
                            // Sets a queued script's state to 0, so it runs again. Opcode 51 sets
                            // state 4, which holds it on its current line.
                            scripts[units[target].pending.values[pendingIndex]].state = 0;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 51: {
                        final int target = resolveOperand(line[1]);
                        final int pendingIndex = resolveOperand(line[2]);

                        if (pendingIndex < units[target].pending.size) {
                            scripts[units[target].pending.values[pendingIndex]].state = 4;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 49: {
                        final int target = resolveOperand(line[1]);

                        // Cuts a longer move down to a single step.
                        if (units[target].pendingSteps > 1) {
                            units[target].pendingSteps = 1;
                        }

                        ++script.pc;
                        continue;
                    }

                    case 50: {
                        final int target = resolveOperand(line[1]);

                        // Adds the target to the cell at its anchor and replaces its cellSlots
                        // with that one slot. If the unit is already listed there, cellSlots is
                        // kept.
                        final byte slotIndex = (byte) occupy(target, units[target].cellX + units[target].cellY * width);
                        if (slotIndex >= 0) {
                            units[target].cellSlots = new byte[] { slotIndex };
                        }

                        ++script.pc;
                        continue;
                    }

                    case 3: {
                        final int target = resolveOperand(line[1]);
                        units[target].releaseCells();
                        ++script.pc;
                        continue;
                    }

                    case 21:
                        if (units[unitId].findUnitAhead(0, line[1] & 0xFF) < 0) {
                            script.state = 1;
                        }

                        ++script.pc;
                        continue;

                    case 77: {
                        final int target = resolveOperand(line[1]);

                        // Fails if any slot the target holds also lists another unit.
                        int k = units[target].cellSlots.length;
                        while (--k >= 0) {
                            final int cellIndex = units[target].cellSlots[k];

                            if (cells[cellIndex].occupants.size > 1) {
                                script.state = 1;
                                break;
                            }
                        }

                        ++script.pc;
                        continue;
                    }

                    case 67: {
                        final int fromId = resolveOperand(line[1]);
                        final int toId = resolveOperand(line[2]);
                        // Passes only when the target is within the range held in variable line[3]
                        // and no unit or stack along the line between the two cells rises above
                        // the line joining their tops.
                        final int range = Script.vars[line[3] & 0xFF];
                        cursor = units[fromId];
                        int x = cursor.cellX;
                        final int y = cursor.cellY;
                        final int z = cursor.pixelPos + Walker.unitStats[cursor.typeIndex * 6 + 0];

                        cursor = units[toId];
                        final int deltaX = cursor.cellX - x;
                        final int deltaY = cursor.cellY - y;

                        // Squared distances avoid a square root: deltas of 3 and 4 pass a range of
                        // 5 since 25 is not above 25.
                        if (deltaX * deltaX + deltaY * deltaY > range * range) {
                            script.state = 1;
                            ++script.pc;
                            continue;
                        }

                        final int z2 = cursor.pixelPos + Walker.unitStats[cursor.typeIndex * 6 + 0];
                        final int deltaZ = z2 - z;
                        int stepsX;
                        int stepX;
                        if (deltaX >= 0) {
                            stepsX = deltaX;
                            stepX = 1;
                        } else {
                            stepsX = -deltaX;
                            stepX = -1;
                        }

                        int stepsY;
                        int stepRow;
                        if (deltaY >= 0) {
                            stepsY = deltaY;
                            stepRow = width;
                        } else {
                            stepsY = -deltaY;
                            stepRow = -width;
                        }

                        int rowOffset = y * width;
                        int error = 0;
                        // Walk the line of sight and fail when a unit or a cell stack rises above it
                        lineOfSight: {
                            // A line step along the longer axis. The error term decides when the
                            // shorter axis also steps, and only cells strictly between the two
                            // ends are tested. Equal cells finish at once and pass.
                            if (stepsX >= stepsY) {
                                final int errorStep = stepsY << 1;
                                final int errorReset = stepsX << 1;
                                int remaining = stepsX;
                                int rayZ;
                                int groundZ;

                                do {
                                    if (--remaining <= 0) {
                                        break lineOfSight;
                                    }
                                    x += stepX;
                                    if ((error += errorStep) >= stepsX) {
                                        error -= errorReset;
                                        rowOffset += stepRow;
                                    }
                                    // Height of the line at this cell, interpolated from the
                                    // target's end. For z 10, z2 40 and 3 steps, the two inner
                                    // cells get 20 and 30.
                                    rayZ = z2 - remaining * deltaZ / stepsX;
                                    int kind = cellMap[x + rowOffset];

                                    if (kind == -2) {
                                        final int slotIndex = findCellIndex(x + rowOffset);
                                        final int occupants = cells[slotIndex].occupants.size;
                                        for (int k = 0; k < occupants; ++k) {
                                            cursor = units[cells[slotIndex].occupants.values[k]];
                                            // Units with flag 8 never block the line.
                                            if ((cursor.flags & 0x8) == 0x0 && cursor.pixelPos + Walker.unitStats[cursor.typeIndex * 6 + 0] > rayZ) {
                                                script.state = 1;
                                                break lineOfSight;
                                            }
                                        }

                                        kind = cells[slotIndex].kind;
                                    }

                                    // Kinds are read unsigned. An empty cell (-1, 255 once
                                    // masked) has no ground to rise above the ray.
                                    kind &= 0xFF;
                                    int layer = kind == 255 ? 0 : cellStacks[kind].length;
                                    groundZ = kind == 255 ? rayZ : cellHeights[kind];

                                    while (--layer >= 0) {
                                        groundZ += cellData[(cellStacks[kind][layer] & 0xFF) * 6 + 3] & 0xFF;
                                    }
                                } while (groundZ <= rayZ);

                                script.state = 1;
                            } else {
                                // The same test with y as the longer axis. Here each step moves
                                // one row, and x follows the error term.
                                final int errorStep = stepsX << 1;
                                final int errorReset = stepsY << 1;
                                int remaining = stepsY;

                                while (--remaining > 0) {
                                    rowOffset += stepRow;
                                    if ((error += errorStep) >= stepsY) {
                                        error -= errorReset;
                                        x += stepX;
                                    }
                                    final int rayZ = z2 - remaining * deltaZ / stepsY;
                                    int kind = cellMap[x + rowOffset];

                                    if (kind == -2) {
                                        final int slotIndex = findCellIndex(x + rowOffset);
                                        final int occupants = cells[slotIndex].occupants.size;
                                        for (int k = 0; k < occupants; ++k) {
                                            cursor = units[cells[slotIndex].occupants.values[k]];
                                            if ((cursor.flags & 0x8) == 0x0 && cursor.pixelPos + Walker.unitStats[cursor.typeIndex * 6 + 0] > rayZ) {
                                                script.state = 1;
                                                break lineOfSight;
                                            }
                                        }

                                        kind = cells[slotIndex].kind;
                                    }

                                    kind &= 0xFF;
                                    int layer = kind == 255 ? 0 : cellStacks[kind].length;
                                    int groundZ = kind == 255 ? rayZ : cellHeights[kind];

                                    while (--layer >= 0) {
                                        groundZ += cellData[(cellStacks[kind][layer] & 0xFF) * 6 + 3] & 0xFF;
                                    }

                                    if (groundZ > rayZ) {
                                        script.state = 1;
                                        break;
                                    }
                                }
                            }
                        }

                        ++script.pc;
                        continue;
                    }

                    case 64: {
                        final int target = resolveOperand(line[1]);
                        Script.vars[line[2] & 0xFF] = (byte) units[target].typeIndex;
                        ++script.pc;
                        continue;
                    }

                    case 65:
                        script.depth = 0;
                        script.counter = -1;
                        script.state = 0;
                        script.pc = 1;
                        lastPc = 0;
                        continue;

                    case 29: {
                        final int target = resolveOperand(line[1]);
                        final int flags = resolveOperand(line[2]);

                        units[target].flags = flags;
                        ++script.pc;
                        continue;
                    }

                    case 33:
                        if (script.counter == -1) {
                            // Waits for a number of calls. A count of 3 advances on the third
                            // call, and a count of 0 advances at once.
                            script.counter = resolveOperand(line[1]);
                        }

                        if (script.counter > 0) {
                            --script.counter;
                        }

                        if (script.counter == 0) {
                            ++script.pc;
                            script.counter = -1;
                        }
                        continue;

                    case 73: {
                        final int target = resolveOperand(line[1]);
                        units[target].baseSpeed = line[2];
                        ++script.pc;
                        continue;
                    }

                    case 66:
                        // A value from 0 to n - 1 for n = line[2] read unsigned. n must not be 0,
                        // since the remainder would divide by zero.
                        Script.vars[line[1] & 0xFF] = (byte) Math.abs(new Random().nextInt() % (line[2] & 0xFF));
                        ++script.pc;
                        continue;

                    case 32:
                        // Ends the script. pc is set to 0 after the loop, so the next call starts
                        // it over from a reset.
                        script.pc = -1;
                        continue;
                }
            }
        }

        // Turns an ended script back into a fresh one for the next call.
        if (script.pc < 0) {
            script.pc = 0;
        }
    }

    // 255 reads the result variable, 254 stands for the unit running the script
    private static final int resolveOperand(final int rawValue) {
        int resolved;
        // Any other byte is returned unsigned, from 0 to 253. Variable 255 is a signed byte and
        // can give a negative value.
        if ((resolved = (rawValue & 0xFF)) == 255) {
            resolved = Script.vars[255];
        } else if (resolved == 254) {
            resolved = runningUnit;
        }

        return resolved;
    }
}
