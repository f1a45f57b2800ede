/*
 * Runs the game's full-screen canvas. It unpacks resources from length-prefixed data files, keeps
 * held keys as a bitmask, lays text out into lines and pages, and drives a state machine on
 * gameState. The worker thread from start wakes about every 100 ms: updateInput turns keyState
 * into state changes, then render draws the current state into a 208x208 back buffer that paint
 * copies to the screen. Loading comes in stages: the constructor reads the font, first texts and
 * menus; loadGameData reads saved progress and the main data after the splash screens; enterLevel
 * calls loadStage and loadLevel for a chosen level. Text drawing needs setText to have filled
 * lineBreaks, pageStarts and the page counters first, and menus, boxes and dialogs all share that
 * one layout. All fields but workerThread are static, and several are public for use by other
 * classes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Resources extends FullCanvas implements Runnable {
    /**
     * Set by loadStage to the chapter being loaded just before TileMap.loadTerrain is called, so
     * it names that chapter during the terrain load.
     */
    public static int loadingChapter;
    /**
     * Fixed parts cached once by readHeader and copied by readPacked into every rebuilt image;
     * headerStart fills bytes 0..7 of each image.
     */
    private static final byte[] headerStart = new byte[8];
    /**
     * Sized at the stored unsigned 16-bit length plus 13, and copied to byte 33 of each rebuilt
     * image; a stored 768 gives 781 bytes.
     */
    private static byte[] headerBody;
    /**
     * The last 12 bytes of each rebuilt image, placed right after the data chunk's CRC.
     */
    private static final byte[] trailerData = new byte[12];
    /**
     * Fills bytes 11..25 of each rebuilt image, of which bytes 18, 19, 22 and 23 are then replaced
     * by per-image values.
     */
    private static final byte[] headerMid = new byte[15];
    /**
     * Four type bytes written before the packed data; the data chunk's CRC covers them together
     * with the data.
     */
    private static final byte[] dataChunkType = new byte[4];
    private static int[] crcTable = new int[256]; // CRC table
    /**
     * Lets crc32Append build the table lazily; the constructor also builds it up front.
     */
    private static boolean crcTableReady = false;
    /**
     * Set to false by the static block; while it is false, sounds are played and stopped through
     * the sounds array.
     */
    private static final boolean externalAudio;
    /**
     * Filled by loadSounds; entries stay null if reading fails partway.
     */
    private static Sound[] sounds;
    /**
     * Index of the sound last started by playSound, or -1 once stopSound has stopped it.
     */
    private static int currentSound = -1;
    private static final int[] keyCodes; // bit n of keyState belongs to keyCodes[n]
    /**
     * Bit n is set while keyCodes[n] is held. Input handlers usually clear the whole mask after
     * acting, so a press acts once even if the key stays down; the movement keys are not cleared
     * and repeat every frame.
     */
    private static int keyState;

    // Text state
    private static int lineHeight;
    /**
     * Half of the font's image-width byte, used as the advance of a space, which is byte 255 in
     * text.
     */
    private static int spaceWidth;
    /**
     * Indexed by glyph number, which is a character's position in the font's character string;
     * text bytes below 254 are glyph numbers.
     */
    private static Image[] glyphImages;
    private static byte[] glyphWidths;
    /**
     * Vertical offset added to y whenever a glyph is drawn.
     */
    private static byte[] glyphOffsets;
    /**
     * Sixteen buckets keyed by a character's low four bits, each a flat list of (character, glyph
     * number) pairs. findGlyph searches one bucket; wrapText searches all of them backwards to map
     * a glyph back to its character.
     */
    private static int[][] charLookup;
    /**
     * Width given to the last setText, used by drawText to centre lines.
     */
    private static int wrapWidth;
    /**
     * Page height limit for computePages; getTextHeight overwrites it with totalHeight, so it
     * holds the limit only between setText and that call.
     */
    private static int textHeight;
    /**
     * Tallest page height found by computePages, measured at each break or at the last line.
     */
    private static int totalHeight;
    /**
     * Widest line found by the last wrapText, in pixels; drawBox sizes its frame from it.
     */
    private static int maxLineWidth;
    /**
     * Byte offsets into the current text: line i spans lineBreaks[i] to lineBreaks[i+1], and the
     * last entry is the text's end. They are shorts, so offsets above 32767 do not fit.
     */
    private static short[] lineBreaks;
    /**
     * Page drawn by drawText, from 0 to pageCount; setText resets it to 0.
     */
    private static int shownPage;
    /**
     * Line index at which each page after the first begins; the entry after the last break holds
     * the line count, which stops drawText's page loop.
     */
    private static int[] pageStarts;
    /**
     * Number of page breaks, so pages run from 0 to pageCount.
     */
    private static int pageCount;

    // Display
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Application object, used to read resources and app properties and to exit.
     */
    private static HitmanA midlet;
    /**
     * Set by stopWorker so the running worker loop ends at its next check.
     */
    private static boolean stopped;

    // Sprites and tile resources
    private static Image logo;
    /**
     * Frame image drawn over the play view by drawHud.
     */
    private static Image hud;
    private static final int[] tints; // hud tint colors
    /**
     * Drawn over the aim markers while the aim level is above 0.
     */
    private static Image badge;
    /**
     * Image shown by the splash and title states; freed before the main data loads.
     */
    private static Image overlay;
    private static Image titleImage;
    /**
     * Tint flashed in the HUD; handleCommand sets it from tints and loadLevel clears it to 0.
     */
    private static int tintColor;
    /**
     * Six item icons; byte 7 of an item's itemInfo record picks one.
     */
    private static final Image[] icons;
    /**
     * Width then height of each icon, cast to byte when stored.
     */
    private static final byte[] iconSizes;
    /**
     * Item list as it stood when the level intro was confirmed; it is put back when the level is
     * quit or failed, which drops items gained in the level.
     */
    private static byte[] savedItemList;
    /**
     * Icon choice and placement computed by loadItem for the HUD.
     */
    private static int iconIndex;
    private static int iconX;
    private static int iconY;
    private static int iconWidth;
    private static int iconHeight;
    private static final byte[] itemInfo;
    /**
     * Current count of each of the nine items; the selected item's live count sits in
     * Script.vars[12] and is copied back here when another item is selected.
     */
    private static final byte[] itemCounts;
    /**
     * Read from s.dat; enterLevel adds it to the level menu cursor and buildLevelLabels to the
     * label text indexes.
     */
    private static int levelBase;

    // VM state
    private static int titleIndex;
    /**
     * Index into menuData of the menu shown in state 4.
     */
    private static int menuId;
    /**
     * Highlighted entry of the current menu; in menu 7 it becomes the level number once enterLevel
     * adds levelBase.
     */
    private static int menuCursor;
    private static final byte[][] menuData; // menu data for menuId
    /**
     * Language letter chosen in the language menu, used to build the names of the per-language
     * text files.
     */
    private static String levelTag;
    /**
     * Current language text: string i spans textOffsets[i] to textOffsets[i+1].
     */
    private static byte[] textData;
    private static short[] textOffsets;
    private static byte[] levelData; // level text resource
    private static short[] levelIndexes; // level string offsets
    /**
     * Text assembled at run time, such as the credits with the version, the level intro with its
     * rating and the result screen; it uses the same glyph and control codes as textData.
     */
    private static byte[] dynamicText;
    /**
     * Glyph number of '0'. Digits are drawn as digitBase minus the digit, so digit 7 is glyph
     * digitBase - 7 and the digit glyphs are expected to run downward from '0'.
     */
    private static int digitBase;
    /**
     * Raw chapter data read by loadStage right before the terrain.
     */
    public static byte[] levelChunk;

    // Runtime state
    private static int timer;
    /**
     * Byte range in levelData of the popup line sliding along the bottom bar.
     */
    private static int popupStart;
    private static int popupEnd;
    /**
     * Horizontal slide position of the popup, lowered by 6 each frame in the play states; the
     * popup is drawn while it is above 0.
     */
    private static int popupOffset;
    /**
     * Pixel width of the popup line, from measureText.
     */
    private static int popupWidth;
    /**
     * Four 21x21 button icons cut from one vertical sheet; drawButtons picks them by index.
     */
    private static final Image[] keyIcons;
    /**
     * Two images, each followed by its mirrored copy at indexes 1 and 3, drawn at the four screen
     * corners in state 28.
     */
    private static final Image[] cornerImages;
    /**
     * Read only by loadStage for even chapters, each value kept to its low 24 bits.
     */
    public static int[] chunkOffsets;
    /**
     * Set when state 28 is left through opcode 252; cleared when a level intro is confirmed.
     */
    public static boolean pendingClear;
    /**
     * Number of bytes hidden at the end of the current text. Run lowers it by 2 each frame in
     * states 15 to 17, so the text types out.
     */
    private static int scrollOffset;
    /**
     * Sound setting; saved with progress and shown by menu entries 1/1 and 4/4.
     */
    private static boolean soundOn;
    /**
     * True once progress was loaded or the first-time controls screen was passed; a progress reset
     * clears it.
     */
    private static boolean introSeen;
    /**
     * Set true once play starts from the intro screen; after that, state 17 shows the level text
     * and returns to the menu instead of starting play.
     */
    private static boolean levelCleared;
    /**
     * Unit that receives the scripts queued by input; set to unit 0 in every gameplay input pass.
     */
    private static Walker currentActor;
    /**
     * Level within the chapter pair (0..3) while a level runs; after quitting, failing or
     * finishing it becomes a global level index 0..7 used as the level menu cursor.
     */
    public static int levelSlot;
    /**
     * Chapter whose data loadStage loaded, -1 before any; chapters 2k-1 and 2k share files and
     * four levels.
     */
    public static int chapter;
    /**
     * Count of levels open in the level menu; -1 until progress is known, and saveProgress writes
     * nothing while it is negative.
     */
    public static int unlockedLevels;
    /**
     * Lowest of the eight ratings, kept to notice when the overall rank changes.
     */
    public static int minRating;
    /**
     * One rating per level, indexed by ((chapter - 1) / 2) * 4 + levelSlot; a value is the
     * textOffsets index of the rating's text, 0 for none.
     */
    private static final byte[] ratings;
    /**
     * Current state of the main state machine; run, updateInput and render each switch on it.
     */
    private static int gameState;
    /**
     * State to return to after a text or help page, and also half of the level entry marker that
     * hideNotify checks.
     */
    private static int previousState;
    /**
     * Opcode limit below which handleCommand starts a popup, one limit per chapter pair.
     */
    private static final int[] popupLimits;
    /**
     * Script count after the main data loaded; loadLevel cuts TileMap's scripts back to it before
     * a level adds its own.
     */
    private static int globalScriptCount;
    /**
     * Asks the next render to repaint the menu backdrop, and asks run to render at all in the
     * states that redraw only on demand.
     */
    private static boolean needsRedraw;
    /**
     * Pairs of 24-bit colours, the replacement before the original, that recolour the terrain
     * palette in chapters 2 and 4 (see TileMap.loadTerrain).
     */
    public static final int[] patchTable = {0x4F6A8A, 0x6E7B5A, 0xA8957A, 0x8C8C96};
    /**
     * The minimap tile of each unit type 0..35, then of each terrain image from 36 on. -1 draws
     * nothing.
     */
    public static final byte[] imageIndex = {
            0, -1, -1, 3, -1, 1, 2, -1, -1, 3, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            4, 5, 6, 7};
    /**
     * When set, the minimap shows every unit, not only types 0, 5 and 6.
     */
    public static boolean showAll;
    /**
     * Current worker thread; run exits when it no longer matches the thread running it.
     */
    private Thread workerThread = null;

    /**
     * Time the last pass started, used to space passes about 100 ms apart.
     */
    private static long lastFrameTime;

    static {
        // Any exception from creating the player is ignored.
        try {
            new MidiPlayer();
        } catch (Exception ignored) {}
        externalAudio = false;
        // The order fixes the key bits: KEY_NUM0..KEY_NUM9 are bits 0..9, codes -1, -2, -3, -4,
        // -6, -7 are bits 10..15, star is 16, pound 17 and -5 bit 18. A mask such as 1028 (bits 2
        // and 10) thus means KEY_NUM2 or code -1.
        keyCodes = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
                KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -6, -7, KEY_STAR, KEY_POUND, -5};
        keyState = 0;
        charLookup = new int[16][];
        tints = new int[3];
        icons = new Image[6];
        iconSizes = new byte[12];
        itemInfo = new byte[72];
        itemCounts = new byte[9];
        // Nine menus, filled from s.dat in the constructor.
        menuData = new byte[9][];
        keyIcons = new Image[4];
        cornerImages = new Image[4];
        soundOn = true;
        introSeen = false;
        levelCleared = false;
        chapter = -1;
        unlockedLevels = -1;
        ratings = new byte[8];
        popupLimits = new int[]{18, 14};
        needsRedraw = true;
    }

    /**
     * Reads a big-endian int length, then exactly that many bytes; readFully throws on a short
     * stream and a negative length throws when the array is made.
     */
    protected static final byte[] readBlock(DataInputStream stream) throws IOException {
        final byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        return data;

    }

    /**
     * Decodes one length-prefixed block as an image; failures from readBlock propagate to the
     * caller.
     */
    protected static final Image readImage(DataInputStream stream) throws IOException {
        final byte[] data = readBlock(stream);
        return Image.createImage(data, 0, data.length);
    }

    // Caches the PNG signature, header and trailer parts shared by the packed images.
    protected static final void readHeader(DataInputStream stream) throws IOException {
        stream.readFully(headerStart);
        stream.readFully(headerMid);
        stream.readFully(dataChunkType);
        // The short is read as unsigned, so lengths up to 65535 work before the 13 extra bytes are
        // added.
        headerBody = new byte[(stream.readShort() & 65535) + 13];
        stream.readFully(headerBody);
        stream.readFully(trailerData);
    }

    // Rebuilds complete PNG bytes from the cached header and the packed image data.
    protected static final byte[] readPacked(DataInputStream stream) throws IOException {
        // Needs readHeader to have run, since its cached parts supply all but the per-image bytes.
        // The rebuilt image is bytes 0..32 (first chunk with its CRC at 29..32), then headerBody,
        // then a data chunk of length, type, filterLength bytes and CRC, then the 12 trailer
        // bytes.
        final int filterLength = stream.readShort() & 65535;
        int offset = 33 + headerBody.length;
        // Total size is 33 bytes, headerBody, 8 bytes of chunk length and type, the data, 4 CRC
        // bytes and 12 trailer bytes; the two 12s add up to those last 24.
        final byte[] data = new byte[offset + filterLength + 12 + 12];
        // Skips the chunk length field, which is written last.
        offset += 4;
        // Copies in the data chunk's type, which the CRC below also covers.
        System.arraycopy(dataChunkType, 0, data, offset, dataChunkType.length);
        offset += 4;
        int read = 0;
        int totalRead = 0;
        // InputStream.read may return fewer bytes than asked, so it loops until filterLength bytes
        // are in or the stream ends.
        do {
            read = stream.read(data, offset, filterLength - totalRead);
            totalRead += read;
            offset += read;
        } while (totalRead < filterLength && read >= 0);
        // Bytes 8..10 and 26..28 are left at the zero the new array starts with.
        System.arraycopy(headerStart, 0, data, 0, 8);
        System.arraycopy(headerMid, 0, data, 11, 15);
        // Four per-image bytes replace bytes 18, 19, 22 and 23; mirrorRows reads bytes 16..19 as
        // width and 20..23 as height, so these are the low 16 bits of both.
        data[18] = stream.readByte();
        data[19] = stream.readByte();
        data[22] = stream.readByte();
        data[23] = stream.readByte();
        // The CRC over bytes 12..28 goes to 29..32, and must come after the four bytes above,
        // which it covers.
        crc32Append(data, 12, 17);
        System.arraycopy(headerBody, 0, data, 33, headerBody.length);
        // Only the low two bytes of the data chunk's length are written; the top two stay zero,
        // matching the 16-bit filterLength.
        offset = 33 + headerBody.length + 2;
        data[offset++] = (byte) (filterLength >> 8);
        data[offset++] = (byte) filterLength;
        // offset now points at the type bytes, so the CRC covers type and data and lands right
        // after the data.
        crc32Append(data, offset, filterLength + 4);
        System.arraycopy(trailerData, 0, data, offset + 8 + filterLength, trailerData.length);
        return data;
    }

    /**
     * Works on a copy so the caller's bytes stay usable for the unmirrored image; loadGameData
     * builds both images from the same bytes.
     */
    protected static final Image mirroredImage(byte[] bytes) {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, copy.length);
        mirrorRows(copy);
        return Image.createImage(copy, 0, copy.length);
    }

    // Mirrors the uncompressed image rows horizontally, then refreshes the Adler-32 and CRC values.
    private static final void mirrorRows(byte[] data) {
        // The first chunk of this type, searched from byte 8 past the signature, holds width and
        // height as big-endian ints at the start of its data.
        int index = findChunk(data, 1229472850, 8) + 8;
        final int width = ((data[index]&255)<<24) + ((data[index+1]&255)<<16) + ((data[index+2]&255)<<8) + (data[index+3]&255);
        final int height = ((data[index+4]&255)<<24) + ((data[index+5]&255)<<16) + ((data[index+6]&255)<<8) + (data[index+7]&255);

        // For the second chunk type, 15 skips the chunk's 8-byte length and type and 7 more bytes
        // before the rows begin.
        index = findChunk(data, 1229209940, 8) + 15;
        // Rows are width + 1 bytes each, a leading byte then one byte per pixel, so this layout
        // requires uncompressed one-byte pixels; left starts at the first pixel of row 0 and right
        // at its last.
        int left = index + 1;
        int right = left + width - 1;
        int rowLength = width + 1;
        int rowBytes = rowLength * height;
        // Each pass swaps one column pair in every row, then steps both columns inward; for width
        // 5 it swaps columns 0 and 4, then 1 and 3, and leaves column 2.
        for (int count = width >> 1; --count >= 0;) {
            int i = height;
            while (--i >= 0) {
                final byte tmp = data[left];
                data[left] = data[right];
                data[right] = tmp;
                left += rowLength;
                right += rowLength;
            }
            // After height rows both indexes are rowBytes further on, so this takes them back to
            // row 0.
            left -= rowBytes;
            right -= rowBytes;
            ++left;
            --right;
        }

        // The Adler-32 covers the rows, which end 4 bytes before the chunk data ends, and is
        // written into those 4 bytes; the chunk CRC is then recomputed from the type through the
        // new Adler value.
        int chunkLen = chunkLength(data, 1229209940, 8);
        adler32Append(data, index, chunkLen - 11);
        crc32Append(data, index - 11, 11 + (chunkLen - 11) + 4);
    }

    /**
     * Copies the data of the chunk with this type found from startIndex; a missing chunk makes the
     * length -1 and the array allocation throws.
     */
    protected static final byte[] extractChunk(byte[] data, int startIndex) {
        final byte[] result = new byte[chunkLength(data, 1347179589, startIndex)];
        System.arraycopy(data, findChunk(data, 1347179589, startIndex) + 8, result, 0, result.length);
        return result;
    }

    /**
     * Overwrites the start of that chunk's data in place. The CRC is recomputed over the chunk's
     * stored length, not the payload's, so bytes past a shorter payload stay and are covered; the
     * payload must be no longer than the chunk.
     */
    protected static final void writeChunk(byte[] data, byte[] payload) {
        int index = findChunk(data, 1347179589, 8);
        int oldLen = chunkLength(data, 1347179589, 8);
        System.arraycopy(payload, 0, data, index + 8, payload.length);
        crc32Append(data, index + 4, oldLen + 4);
    }

    // Returns the offset of the PNG chunk of the given type, or -1.
    private static final int findChunk(byte[] data, int wantedType, int startIndex) {
        // Chunks are walked by their length field: each takes 12 bytes of length, type and CRC
        // plus its data.
        int index = startIndex;
        boolean found = false;
        do {
            final int size = ((data[index]&255)<<24) + ((data[index+1]&255)<<16) + ((data[index+2]&255)<<8) + (data[index+3]&255);
            final int type = ((data[index+4]&255)<<24) + ((data[index+5]&255)<<16) + ((data[index+6]&255)<<8) + (data[index+7]&255);
            if (type == wantedType) {
                found = true;
            }
            else {
                index += 12 + size;
            }
        } while(!found && index < data.length);
        // A search that steps past the end yields -1.
        return index < data.length ? index : -1;
    }

    // Returns the data length of the PNG chunk of the given type, or -1.
    private static final int chunkLength(byte[] data, int wantedType, int startIndex) {
        int index = startIndex;
        boolean found = false;
        int size;
        do {
            size = ((data[index]&255)<<24) + ((data[index+1]&255)<<16) + ((data[index+2]&255)<<8) + (data[index+3]&255);
            final int type = ((data[index+4]&255)<<24) + ((data[index+5]&255)<<16) + ((data[index+6]&255)<<8) + (data[index+7]&255);
            if (type == wantedType) {
                found = true;
            }
            else {
                index += 12 + size;
            }
        } while(!found && index < data.length);
        // Returns the length field of the matching chunk, found by the same walk as findChunk, or
        // -1 when the walk passes the end.
        return index < data.length ? size : -1;
    }

    /**
     * Builds the table for the reflected CRC-32 used by the PNG format, one entry per byte value.
     */
    private static final void initCrcTable() {
        for (int i = 256; --i >= 0;) {
            long value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value&1) != 0) {
                    value = 3988292384L ^ value >> 1;
                }
                else {
                    value >>= 1;
                }
            }
            crcTable[i] = (int) value;
        }
        crcTableReady = true;
    }

    private static final void crc32Append(byte[] data, int offset, int length) {
        // Starts from all ones and inverts at the end, as CRC-32 requires; a long keeps the value
        // unsigned.
        long value = 4294967295L;
        if (!crcTableReady) {
            initCrcTable();
        }
        for (int i = 0; i < length; i++) {
            value = (value >> 8)^crcTable[(int) ((value^(data[offset + i]&255))&255)]&4294967295L;
        }
        value ^= 4294967295L;
        // The result is written big-endian into the 4 bytes right after the covered range, so data
        // must have room there.
        final int target = offset + length;
        data[target] = (byte) (value >> 24);
        data[target+1] = (byte) (value >> 16);
        data[target+2] = (byte) (value >> 8);
        data[target+3] = (byte) value;
    }

    /**
     * Computes the Adler-32 of the range and writes it big-endian right after it. Both sums stay
     * below 65521; for bytes {1, 2}, a runs 2 then 4 and b runs 2 then 6, giving 0x00060004.
     */
    private static final void adler32Append(byte[]data, int offset, int length) {
        int  a32 = 1;
        int b32 = 0;

        for (int i = 0; i < length; i++) {
            a32 = (a32+(data[offset + i]&255))%65521;
            b32 = (b32+a32)%65521;
        }

        final int checksum = (b32 << 16) + a32;
        final int target = offset + length;
        data[target] = (byte) (checksum >> 24);
        data[target+1] = (byte) (checksum >> 16);
        data[target+2] = (byte) (checksum >> 8);
        data[target+3] = (byte) checksum;
    }

    /**
     * Reads a count, then for each sound an int length and its bytes. Any failure ends the loop
     * silently, leaving later entries null and the stream partway through.
     */
    private static final void loadSounds(DataInputStream stream) {
        try {
            sounds = new Sound[stream.readInt()];
            for (int index = 0; index < sounds.length; index++) {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                sounds[index] = new Sound(data, 1);
                // A collection after each decoded sound keeps peak memory low.
                System.gc();
            }
        } catch (Exception ignored) {}
        if (externalAudio) {
            MidiPlayer.load(stream);
            return;
        }
        // Skips the data that only the external player uses.
        try {
            int count = stream.readInt();
            for (int index = 0; index < count; index++) {
                stream.readFully(new byte[stream.readInt()]);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stops any current sound first, so at most one sound from the array plays. A volume of 0 or
     * less means 254. Exceptions, such as an index with no loaded sound, are ignored.
     */
    protected static final void playSound(int index, int volume) {
        if (!soundOn) {
            return;
        }
        stopSound();
        try {
            if (externalAudio) {
                MidiPlayer.stopCurrent();
            }
            stopSound();
            if (volume <= 0) {
                volume = 254;
            }
            if (externalAudio) {
                MidiPlayer.play(index, volume);
            }
            else {
                // Recorded before play so stopSound can stop it later.
                currentSound = index;
                sounds[currentSound].play(volume);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stops the current sound only while it reports state 0; otherwise currentSound keeps its
     * index.
     */
    protected static final void stopSound() {
        if (externalAudio) {
            MidiPlayer.stopCurrent();
        }
        if (currentSound >= 0 && sounds[currentSound].getState() == 0) {
            sounds[currentSound].stop();
            currentSound = -1;
        }
    }

    /**
     * Searches from the end and returns the bit of the matching entry, or 0 for a code not in
     * keyCodes, which keyPressed and keyReleased then ignore.
     */
    private static final int keyMask(int keyCode) {
        for (int index = keyCodes.length; --index >= 0;) {
            if (keyCode == keyCodes[index]) {
                return 1 << index;
            }
        }
        return 0;
    }

    /**
     * Sets the key's bit; it stays set until the key is released or an input handler clears the
     * mask.
     */
    protected final void keyPressed(int keyCode) {
        final int mask = keyMask(keyCode);
        if (mask == 0) {
            return;
        }
        keyState |= mask;
    }

    /**
     * Clears only the released key's bit, leaving other held keys set.
     */
    protected final void keyReleased(int keyCode) {
        final int mask = keyMask(keyCode);
        if (mask == 0) {
            return;
        }
        keyState &= ~mask;
    }

    /**
     * Reads the font file: one ignored byte, the image-width and line-height bytes, the character
     * string, then the widths, the y offsets and one length-prefixed image per glyph. A failure
     * anywhere leaves the font partly loaded.
     */
    private static final void loadFont(String path) {
        try {
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            stream.read();
            final int imageWidth = stream.readByte();
            lineHeight = stream.readByte();
            // A width byte of 10 gives a 5-pixel space.
            spaceWidth = imageWidth >> 1;

            int[] bucketCounts;

            final char[] characters = stream.readUTF().toCharArray();
            final int charCount = characters.length;
            bucketCounts = new int[16];
            // Counts characters per bucket first so each bucket array can be sized exactly, two
            // ints per character.
            for (int index = 0; index < charCount; index++) {
                // 'A' (65) has low bits 1 and so lands in bucket 1.
                final int bucket = characters[index]&15;
                bucketCounts[bucket]++;
            }

            for (int bucket = 16; --bucket >= 0;) {
                charLookup[bucket] = new int[bucketCounts[bucket] << 1];
            }

            // Each bucket holds pairs of (character, glyph index).
            int[] writeIndexes = new int[16];
            for (int index = 0; index < charCount; index++) {
                final char value = characters[index];
                final int bucket = value&15;
                final int[] target = charLookup[bucket];
                final int offset = writeIndexes[bucket];
                target[offset] = value;
                target[offset + 1] = index;
                writeIndexes[bucket] += 2;
            }


            // Widths and offsets are indexed by glyph number, in the order of the character
            // string.
            glyphWidths = new byte[charCount];
            stream.readFully(glyphWidths);
            glyphOffsets = new byte[charCount];
            stream.readFully(glyphOffsets);
            glyphImages = new Image[charCount];
            for (int index = 0; index < charCount; index++) {
                byte[] data = new byte[stream.readInt()];
                stream.readFully(data);
                glyphImages[index] = Image.createImage(data, 0, data.length);
            }
            stream.close();
        } catch (Exception ignored) {}
    }

    /**
     * Splits bytes start..end into lines no wider than width and returns the line start offsets
     * with the end as the last entry; maxLineWidth gets the widest line. Lines break after a space
     * or '-', after a 254 'n' pair, and before any other control pair, which then opens its own
     * line so drawText and computePages can see it.
     */
    private static final short[] wrapText(byte[] data, int start, int end, int width) {
        short[] lines = new short[10];
        int count = 0;
        int lineCapacity = 10;
        int index = start;
        int splitIndex = start;
        int lineStart = start;
        int lineWidth = 0;
        int segmentWidth = 0;
        boolean done = false;
        boolean split = false;
        boolean keepWord = false;
        // '-' is handled like a space: a break point that adds spaceWidth instead of its own
        // width.
        int dashGlyph = findGlyph('-');
        maxLineWidth = 0;
        while (!done) {
            step: {
                // Reaching the end forces a final split at end; lines[count] becomes end + 1 and
                // is lowered by one after the loop.
                if (index == end) {
                    splitIndex = index;
                    split = true;
                    done = true;
                    // If the last break already moved lineStart past the end, no further line is
                    // added.
                    if (lineStart > index) {
                        break step;
                    }
                }
                else {
                    int glyph = data[index]&255;
                    char character = ' ';
                    if (glyph == 254) {
                        char control;
                        // The byte after 254 names the control code and is consumed here.
                        control = (char) data[++index];
                        if (control == 'n') {
                            split = true;
                            // For 'n' the break falls on the code's second byte, so the pair ends
                            // the current line.
                            splitIndex = index;
                            segmentWidth = 0;
                        }
                        else {
                            split = true;
                            keepWord = true;
                            // For other codes the break falls just before the 254, and keepWord
                            // makes the new line start at the code itself.
                            splitIndex = index - 2;
                            segmentWidth = 0;
                        }
                    }
                    else if (glyph != 255 && glyph != dashGlyph) {
                        // Maps the glyph back to its character by scanning every bucket, so
                        // charWidth can look up its width.
                        search:
                        for (int bucket = 16; --bucket >= 0;) {
                            final int[]entries = charLookup[bucket];
                            for (int cursor = entries.length - 2; cursor >= 0; cursor -= 2) {
                                if (glyph == entries[cursor + 1]) {
                                    character = (char) entries[cursor];
                                    break search;
                                }
                            }
                        }
                        // Each glyph advances by its width plus a 1-pixel gap.
                        final int glyphWidth = charWidth(character) + 1;
                        segmentWidth += glyphWidth;
                        lineWidth += glyphWidth;
                        // On overflow the line ends at the last break point. With glyphs of width
                        // 4, spaceWidth 3 and width 20, 'ab ' reaches 13, 'c' 18 and 'd' 23 > 20,
                        // so the line becomes 23 - (10 + 3 + 1) = 9 and 'cd' (10) carries over.
                        if (lineWidth > width) {
                            split = true;
                            lineWidth -= segmentWidth + spaceWidth + 1;
                        }
                    }
                    else {
                        // A break point: the line may end right after this byte.
                        lineWidth += spaceWidth;
                        splitIndex = index;
                        segmentWidth = 0;
                    }
                }
                if (split) {
                    // The array grows by 5 entries at a time.
                    if (count >= lineCapacity) {
                        lineCapacity += 5;
                        short[]expanded = new short[lineCapacity];
                        for (int cursor = lines.length; --cursor >= 0;) {
                            expanded[cursor] = lines[cursor];
                        }

                        lines = expanded;
                    }
                    // No break point since the line started, as with a word longer than the line,
                    // so the line is cut at the current byte.
                    final boolean noSplit = splitIndex <= lineStart;
                    if (noSplit) {
                        splitIndex = index;
                    }
                    // The first split also records where the first line starts.
                    if (count == 0) {
                        lines[count++] = (short) lineStart;
                    }
                    lines[count] = (short) (splitIndex + 1);
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    // A cut word or a code line starts the next line at splitIndex with width 0;
                    // otherwise the next line starts after the break and carries the width of the
                    // word already read.
                    if (noSplit || keepWord) {
                        lineStart = splitIndex;
                        lineWidth = 0;
                    }
                    else {
                        lineStart = splitIndex + 1;
                        lineWidth = segmentWidth;
                    }
                    split = false;
                    keepWord = false;
                    ++count;
                }
            }
            ++index;
        }

        // Turns the final end + 1 into end.
        --lines[count - 1];
        // A final split right after another leaves a duplicate entry, an empty last line, which is
        // dropped.
        if (count > 1 && lines[count - 1] == lines[count - 2]) {
            --count;
        }

        // Trimmed to the entries in use.
        short[] result = new short[count];
        for (int cursor = count; --cursor >= 0;) {
            result[cursor] = lines[cursor];
        }
        return result;
    }

    // 255 is a space, 254 starts a two-byte control code.
    private static final int measureText(byte[] data, int start, int stop) {
        // Sums advances as drawTextLine does and drops the last 1-pixel gap; two 4-wide glyphs
        // measure 4 + 1 + 4 + 1 - 1 = 9, and an empty range gives -1.
        int width = 0;
        for (int index = start; index < stop; index++) {
            final int raw = data[index]&255;
            if (raw == 255) {
                width += spaceWidth;
            }
            else if (raw != 254) {
                width += glyphWidths[raw] + 1;
            }
            else {
                ++index;
            }
        }
        return width - 1;
    }

    /**
     * A character the font lacks counts as width 0.
     */
    private static final int charWidth(char character) {
        if (character == ' ') {
            return spaceWidth;
        }
        final int glyphIndex = findGlyph(character);
        if (glyphIndex == -1) {
            return 0;
        }
        return glyphWidths[glyphIndex];
    }

    /**
     * Returns the glyph number of the character, or -1 if the font lacks it; only the bucket for
     * its low four bits is searched.
     */
    private static final int findGlyph(int character) {
        int result = -1;
        final int[]entries = charLookup[character&15];
        for (int cursor = entries.length - 2; cursor >= 0; cursor -= 2) {
            if (entries[cursor] == character) {
                result = entries[cursor + 1];
                break;
            }
        }
        return result;
    }

    /**
     * Draws glyphs left to right from x, skipping each two-byte control code; anchor 20 is TOP |
     * LEFT.
     */
    private static final void drawTextLine(Graphics graphics, byte[] data, int start, int stop, int x, int y) {
        for (int index = start; index < stop; index++) {
            final int raw = data[index]&255;
            if (raw == 255) {
                x += spaceWidth;
            }
            else if (raw != 254) {
                graphics.drawImage(glyphImages[raw], x, y + glyphOffsets[raw], 20);
                x += glyphWidths[raw] + 1;
            }
            else {
                ++index;
            }
        }
    }

    /**
     * Glyph 255, the space code, draws nothing; callers pass digitBase minus a digit here.
     */
    private static final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyph != 255) {
            graphics.drawImage(glyphImages[glyph], x, y + glyphOffsets[glyph], 20);
        }
    }

    /**
     * Must run before drawText: it resets to the first page, wraps the range into lineBreaks and
     * builds pageStarts, pageCount and totalHeight.
     */
    private static final void setText(byte[] data, int start, int end, int width, int height) {
        shownPage = 0;
        wrapWidth = width;
        textHeight = height;
        lineBreaks = wrapText(data, start, end, wrapWidth);
        computePages(data);
    }

    /**
     * Returns the laid-out height and stores it in textHeight, replacing the page limit that
     * setText stored.
     */
    private static final int getTextHeight() {
        textHeight = totalHeight;
        return textHeight;
    }

    /**
     * Draws only page shownPage. Text stops scrollOffset bytes before its end, which gives the
     * type-out effect as the run loop lowers scrollOffset to 0.
     */
    private static final void drawText(Graphics graphics, byte[] data, int x, int y) {
        // Alignment persists: after a 'c' line, all later lines drawn in this call are centred.
        int alignment = 0;
        // limit is the byte typing has reached; a scrollOffset of 0 shows all the text.
        final int limit = lineBreaks[lineBreaks.length - 1] - scrollOffset;
        int index = 0;
        int page = 0;
        while (true) {
            // Page counting stops once past shownPage; the final pageStarts entry equals the line
            // count, so shownPage must not exceed pageCount or reads run past lineBreaks.
            if (index == pageStarts[page]) {
                if (++page > shownPage) {
                    break;
                }
            }

            int lineStart = lineBreaks[index];
            int lineEnd = lineBreaks[index + 1];
            // A trailing space is not drawn, so it does not shift centred lines.
            if ((data[lineEnd - 1]&255) == 255) {
                --lineEnd;
            }
            char command = 0;
            // A line opening with 254 is a command line: 'n' adds a blank line on the shown page,
            // 'c' turns on centring, and 'p' marks a help section whose text after the code is
            // still drawn; for all other codes the line's own text is not drawn.
            if ((data[lineStart]&255) == 254) {
                command = (char) data[lineStart + 1];
                if (command == 'n' && page == shownPage) {
                    y += lineHeight;
                }
                else if (command == 'c') {
                    alignment = 1;
                }
                else if (command == 'p') {
                    command = 0;
                }

                lineStart += 2;
            }
            // Lines of earlier pages are counted but not drawn.
            if (command == 0 && page == shownPage) {
                // Drawing stops at the first line that typing has not reached, and the line in
                // progress is cut at limit.
                if (lineStart >= limit) {
                    break;
                }
                if (lineEnd >= limit) {
                    lineEnd = limit;
                }
                final int width = measureText(data, lineStart, lineEnd);
                // Centring places the line at half the wrap width minus half the line width; for x
                // 15, wrapWidth 178 and a 100-pixel line it starts at 15 + 89 - 50 = 54.
                switch (alignment) {
                    case 1:
                        drawTextLine(graphics, data, lineStart, lineEnd, (x + (wrapWidth >> 1)) - (width >> 1), y);
                        break;
                    case 2:
                        drawTextLine(graphics, data, lineStart, lineEnd, (x + wrapWidth) - measureText(data, lineStart, lineEnd), y);
                        break;
                    default:
                        drawTextLine(graphics, data, lineStart, lineEnd, x, y);
                        break;
                }
                y += lineHeight;
            }
            ++index;
        }
    }

    // Builds pageStarts and totalHeight from lineBreaks.
    private static final void computePages(byte[] data) {
        // limit is the number of lines.
        final int limit = lineBreaks.length - 1;
        // Room for 24 breaks plus the closing entry.
        pageStarts = new int[25];
        int page = 0;
        int y = 0;
        boolean pageBreak = false;
        totalHeight = 0;
        for (int index = 0; index < limit; index++) {
            final short lineStart = lineBreaks[index];
            final short lineEnd = lineBreaks[index + 1];
            char command = 0;
            if (lineEnd - lineStart > 0 && (data[lineStart]&255) == 254) {
                command = (char) data[lineStart + 1];
            }
            int delta = 0;
            if (command == 0) {
                delta = lineHeight;
                if (delta + y > textHeight) {
                    pageBreak = true;
                }
                y += delta;
            }
            else if (command == 'n') {
                // 'n' adds a blank line without checking the height, so a page can run past
                // textHeight.
                y += lineHeight;
            }
            else if (command == 'p') {
                // 'p' adds a line and always starts a new page at it; other codes such as 'c' take
                // no height.
                delta = lineHeight;
                y += delta;
                pageBreak = true;
            }
            // totalHeight keeps the largest y seen at a break or at the last line.
            if ((pageBreak || index == limit - 1) && y > totalHeight) {
                totalHeight = y;
            }

            if (pageBreak) {
                pageStarts[page++] = index;
                // The breaking line belongs to the new page, so y restarts at its height.
                y = delta;
                pageBreak = false;
            }
        }

        pageCount = page;
        // The closing entry equals the line count, which ends drawText's page loop.
        pageStarts[page] = limit;
    }

    /**
     * Sets up the back buffer and CRC table, loads the font, the startup text from lm.dat, and the
     * logo, button icons, nine menus and levelBase from s.dat, lays out string 5 and enters state
     * 1. Any exception stops loading silently, leaving later fields unset.
     */
    protected Resources(HitmanA app) {
        midlet = app;
        // enterLevel redraws through TileMap.canvas, so it is set first.
        TileMap.canvas = this;
        backBuffer = Image.createImage(208, 208);
        backGraphics = backBuffer.getGraphics();
        initCrcTable();
        try {
            loadFont("/f.dat");
            // Cached because digits are drawn as offsets from this glyph.
            digitBase = findGlyph('0');

            DataInputStream stream;

            stream = new DataInputStream(this.getClass().getResourceAsStream("/lm.dat"));
            // Same layout as the language files: length-prefixed bytes, then a count and that many
            // big-endian short offsets.
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            textOffsets = new short[stream.readInt()];
            for (int index = 0; index < textOffsets.length; index++) {
                textOffsets[index] = stream.readShort();
            }
            stream.close();

            stream = new DataInputStream(this.getClass().getResourceAsStream("/s.dat"));
            logo = readImage(stream);
            final Image keySheet = readImage(stream);
            // Icon i is cut from the sheet by drawing the sheet shifted up by i * 21 into a 21x21
            // image.
            for (int index = 4; --index >= 0;) {
                keyIcons[index] = Image.createImage(21, 21);
                final Graphics graphics = keyIcons[index].getGraphics();
                graphics.drawImage(keySheet, 0, -index * 21, 20);
            }

            // An int is read and dropped here and again before levelBase; the reads must keep the
            // file's order.
            stream.readInt();
            for (int index = 0; index < menuData.length; index++) {
                // Each menu is one unsigned length byte followed by its entries. Most menus hold
                // textOffsets indexes; menu 5 holds list values that index itemInfo.
                menuData[index] = new byte[stream.read()];
                stream.readFully(menuData[index]);
            }

            stream.readInt();
            levelBase = stream.read();
            stream.close();
            System.gc();
            // The first screen shows string 5 with the whole buffer as page size; getTextHeight
            // then sets textHeight to the text's real height, which render uses to centre it
            // vertically.
            setText(textData, textOffsets[5], textOffsets[6], backBuffer.getWidth(), backBuffer.getHeight());
            getTextHeight();
            // State 1 holds this text for one timer run of the loop, then moves to state 2.
            gameState = 1;
            timer = 20;
        } catch (Exception ignored) {}
    }

    /**
     * Replaces textData and textOffsets with the file for the tag; the old arrays are dropped and
     * collected first so both are never held at once. On failure the text stays null.
     */
    private static final void loadLanguage(String tag) {
        levelTag = tag;
        try {
            textData = null;
            textOffsets = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/m" + levelTag + ".dat"));
            textData = new byte[stream.readInt()];
            stream.readFully(textData);
            textOffsets = new short[stream.readInt()];
            for (int index = 0; index < textOffsets.length; index++) {
                textOffsets[index] = stream.readShort();
            }

            stream.close();
            System.gc();
        } catch (Exception ignored) {}
    }

    /**
     * Writes one record: the unlockedLevels byte, the sound flag, eight ratings, then the item
     * list as a length byte and its bytes; loadGameData reads the same order. Returns false when
     * nothing is known yet or on any failure.
     */
    protected static final boolean saveProgress() {
        if (unlockedLevels < 0) {
            return false;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("hitmana_data", true);
            // unlockedLevels and the list length go through write(int), which keeps only the low
            // byte, so both must stay below 256.
            ByteArrayOutputStream output;
            DataOutputStream stream;
            (stream = new DataOutputStream(output = new ByteArrayOutputStream())).write(unlockedLevels);
            stream.writeBoolean(soundOn);
            stream.write(ratings, 0, 8);
            stream.write(menuData[5].length);
            stream.write(menuData[5], 0, menuData[5].length);
            byte[] chunk = output.toByteArray();
            // The store holds one record, added on the first save and replaced after that.
            if (store.getNumRecords() == 0) {
                store.addRecord(chunk, 0, chunk.length);
            }
            else {
                store.setRecord(1, chunk, 0, chunk.length);
            }

            stream.close();
            output.close();
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // The store is still closed when writing fails.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }
            return false;
        }
    }

    private static final void enterLevel() {
        // previousState 27 together with gameState 3 marks a level entry in progress, which
        // hideNotify restarts if the app is hidden during loading while no worker runs.
        previousState = 27;
        gameState = 3;
        // Shows the state 3 loading screen before the slow loads.
        TileMap.canvas.redraw();
        stopSound();
        // Turns the menu position into a global level number n; levelSlot is n % 4 and the chapter
        // n / 2 + 1, so n = 5 gives slot 1 of chapter 3, and each chapter holds two levels.
        menuCursor += levelBase;
        levelSlot = menuCursor % 4;
        final int requestedChapter = (menuCursor / 2) + 1;
        // Chapter data is reloaded only when the chapter changes; hideNotify sets chapter to -1 to
        // force a reload.
        if (requestedChapter != chapter) {
            loadStage(requestedChapter);
            chapter = requestedChapter;
        }

        TileMap.canvas.redraw();
        loadLevel(levelSlot);
        // The briefing is levelIndexes pair levelSlot; scrollOffset hides all of it so it types
        // out from nothing.
        setText(levelData, levelIndexes[levelSlot << 1], levelIndexes[(levelSlot << 1) + 1], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
        scrollOffset = levelIndexes[(levelSlot << 1) + 1] - levelIndexes[levelSlot << 1];
        // A one-page briefing counts as read at once; otherwise the -1 that loadLevel left in
        // timer waits for the last page.
        if (pageCount == 0) {
            timer = 0;
        }
        // Counts units by type into script variables: type 3 into vars[38], types 9 and 28 into
        // vars[39].
        Script.vars[38] = 0;
        Script.vars[39] = 0;
        for (int index = TileMap.units.length; --index >= 0;) {
            switch (TileMap.units[index].typeIndex) {
                case 3:
                    ++Script.vars[38];
                    break;
                case 9:
                case 28:
                    ++Script.vars[39];
            }
        }

        levelCleared = false;
        // Opens the briefing screen with its title.
        gameState = 15;
        titleIndex = 23;
    }

    /**
     * Loads a chapter's data, dropping the previous chapter's first so both are not held at once.
     * Chapters 2k-1 and 2k share the files t{k} and h{tag}{k}; sprites come from g{chapter}.
     * Exceptions are ignored and leave whatever was not yet loaded null.
     */
    private static final void loadStage(int requestedChapter) {
        try {
            levelData = null;
            levelIndexes = null;
            TileMap.cellMap = null;
            TileMap.units = null;
            Walker.paths = null;
            TileMap.cellStacks = null;
            TileMap.cellHeights = null;
            TileMap.cellData = null;
            TileMap.terrainImages = null;
            levelChunk = null;
            System.gc();
            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/t" + ((requestedChapter + 1) >> 1) + ".dat"));

            // Even chapters read count * 2 offsets masked to 24 bits; odd chapters skip a table of
            // count * 8 bytes instead.
            if ((requestedChapter & 1) == 0) {
                chunkOffsets = new int[stream.read() << 1];
                for (int index = chunkOffsets.length; --index >= 0;) {
                    chunkOffsets[index] = stream.readInt()&16777215;
                }
            }
            else {
                stream.readFully(new byte[stream.read() << 3]);
            }
            levelChunk = new byte[stream.readInt()];
            stream.readFully(levelChunk);
            loadingChapter = requestedChapter;
            // The flag passed is true for even chapters.
            TileMap.loadTerrain(stream, (requestedChapter & 1) == 0);
            // TileMap keeps its arrays per chapter, indexed by chapter - 1.
            TileMap.terrainImages = TileMap.chapterImages[requestedChapter - 1];
            TileMap.cellStacks = TileMap.chapterStacks[requestedChapter - 1];
            TileMap.cellHeights = TileMap.chapterHeights[requestedChapter - 1];
            TileMap.cellData = TileMap.chapterCellData[requestedChapter - 1];
            stream.close();
            // Nothing else reads chunkOffsets, so it is freed here.
            chunkOffsets = null;
            System.gc();
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/h" + levelTag + ((requestedChapter + 1) >> 1) + ".dat"));
            levelData = new byte[stream.readInt()];
            stream.readFully(levelData);
            levelIndexes = new short[stream.readInt()];
            for (int index = 0; index < levelIndexes.length; index++) {
                levelIndexes[index] = stream.readShort();
            }
            stream.close();
            System.gc();
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g" + requestedChapter + ".dat"));
            // The second argument differs per chapter; chapter 4 also loads g3 with chapter 3's
            // value.
            switch (requestedChapter) {
                case 1:
                    TileMap.loadSprites(stream, 94);
                    break;
                case 2:
                    TileMap.loadSprites(stream, 104);
                    break;
                case 3:
                    TileMap.loadSprites(stream, 121);
                    break;
                case 4:
                    TileMap.loadSprites(stream, 145);
                    stream.close();
                    System.gc();
                    stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g3.dat"));
                    TileMap.loadSprites(stream, 121);
                    break;
            }

            stream.close();
            System.gc();
        } catch (Exception ignored) {}
    }

    /**
     * Reads saved progress, then the main data file in a fixed order: sounds, HUD, tints, badge,
     * two corner images, tile images, six icons, item info, sprites, unit stats, frame tables and
     * scripts. The reads must match the file's order.
     */
    private static final void loadGameData() {
        DataInputStream stream;
        try {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/g.dat"));
            RecordStore store = null;
            try {
                // Opened without creating it, so on a first run this throws and the defaults below
                // apply.
                store = RecordStore.openRecordStore("hitmana_data", false);
                final byte[] data = new byte[store.getRecordSize(1)];
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream loadStream = new DataInputStream(input);
                store.getRecord(1, data, 0);
                unlockedLevels = loadStream.read();
                soundOn = loadStream.readBoolean();
                // minRating starts at 40 and ends as the lowest of the eight stored ratings.
                minRating = 40;
                for (int index = 0; index < 8; index++) {
                    ratings[index] = loadStream.readByte();
                    if (ratings[index] < minRating) {
                        minRating = ratings[index];
                    }
                }

                menuData[5] = new byte[loadStream.read()];
                loadStream.readFully(menuData[5]);
                introSeen = true;
                // With saved progress the first main menu entry shows string 24; choosing that
                // entry on a first run sets the same value.
                menuData[0][0] = 24;
                loadStream.close();
                input.close();
            } catch (Exception ignored) {
                // Defaults to one open level; if even the first save fails, state 8 shows the
                // currently laid-out text instead of the menu.
                unlockedLevels = 1;
                if (!saveProgress()) {
                    gameState = 8;
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {}
            }

            // Puts the level menu cursor on the last open level.
            levelSlot = unlockedLevels - 1;
            buildLevelLabels();
            if (!soundOn) {
                // Entries 1/1 and 4/4 are the sound toggles, showing string 2 when on and 3 when
                // off.
                menuData[1][1] = 3;
                menuData[4][4] = 3;
            }
            // Item 1 starts selected.
            Script.vars[11] = 1;
            System.gc();
            loadSounds(stream);
            hud = readImage(stream);
            for (int index = tints.length; --index >= 0;) {
                // Subtracting 16777216 turns a 24-bit colour v into v with 0xFF as its top byte.
                tints[index] = stream.readInt() - 16777216;
            }

            badge = readImage(stream);
            byte[] bytes = readBlock(stream);
            cornerImages[0] = Image.createImage(bytes, 0, bytes.length);
            // Each corner image gets a mirrored copy for the opposite corner.
            cornerImages[1] = mirroredImage(bytes);
            bytes = readBlock(stream);
            cornerImages[2] = Image.createImage(bytes, 0, bytes.length);
            cornerImages[3] = mirroredImage(bytes);
            TileMap.loadTileImages(stream, stream.read());
            for (int index = 0; index < 6; index++) {
                icons[index] = readImage(stream);
                // Sizes are cached for the HUD icon box and the item list, stored as bytes.
                iconSizes[index << 1] = (byte) icons[index].getWidth();
                iconSizes[(index << 1) + 1] = (byte) icons[index].getHeight();
            }

            stream.readInt();
            // Nine items of 8 bytes each. Byte 0 of each item is its starting count, copied into
            // itemCounts.
            stream.readFully(itemInfo);
            for (int index = 9; --index >= 0;) {
                itemCounts[index] = itemInfo[index << 3];
            }

            System.gc();
            TileMap.loadSprites(stream, 0);
            TileMap.loadUnitStats(stream);
            TileMap.loadFramesAndScripts(stream);
            // Recorded so loadLevel can drop the scripts a level added.
            globalScriptCount = TileMap.scripts.length;
            stream.close();
            System.gc();
        } catch (Exception ignored) {}
        // Reached even after a failure; unless the save failed, the main menu opens and sound 0
        // starts.
        timer = -1;
        if (gameState != 8) {
            menuId = 0;
            menuCursor = 0;
            gameState = 4;
            playSound(0, 0);
        }
    }

    /**
     * Loads the values for item Script.vars[11] from itemInfo, 8 bytes per item, and centers
     * that item's icon on (110, 8).
     */
    private static final void loadItem() {
        final byte item = Script.vars[11];
        Script.vars[12] = itemCounts[item];
        // For item 2, bytes 17, 18 and 19 of itemInfo go to vars 10, 14 and 27, and byte 23 picks
        // the icon.
        Script.vars[10] = itemInfo[(item << 3) + 1];
        Script.vars[14] = itemInfo[(item << 3) + 2];
        Script.vars[27] = itemInfo[(item << 3) + 3];
        iconIndex = itemInfo[(item << 3) + 7];
        iconWidth = iconSizes[iconIndex << 1];
        iconHeight = iconSizes[(iconIndex << 1) + 1];
        // A 20x10 icon is placed at (100, 3), centred on (110, 8).
        iconX = 110 - (iconWidth >> 1);
        iconY = 8 - (iconHeight >> 1);
    }

    /**
     * Rebuilds menu 7 with one entry per open level; entry i is the textOffsets index levelBase +
     * i + 65, so levelBase 0 with three open levels gives 65, 66 and 67.
     */
    private static final void buildLevelLabels() {
        menuData[7] = new byte[unlockedLevels];
        for (int index = unlockedLevels; --index >= 0;) {
            menuData[7][index] = (byte) (levelBase + index + 65);
        }

    }

    protected final void start() {
        // Only one worker thread runs at a time. stopWorker clears the reference so that start can
        // create a new one; an old thread still asleep then ends, as it is no longer workerThread.
        if (workerThread == null) {
            workerThread = new Thread(this);
            stopped = false;
            workerThread.start();
        }
    }

    public final void run() {
        // Loops until stopWorker sets stopped or a newer worker replaces this one.
        while (!stopped && workerThread == Thread.currentThread()) {
            // An exception during a pass is ignored and the loop goes on with the next pass.
            try {
                // lastFrameTime is taken after the sleep, so the wait is 100 ms minus the previous
                // pass's work, e.g. 70 ms after 30 ms of work, but never under 5 ms.
                long wait = 100L - (System.currentTimeMillis() - lastFrameTime);
                if (wait <= 5L) {
                    Thread.sleep(5L);
                }
                else {
                    Thread.sleep(wait);
                }

                lastFrameTime = System.currentTimeMillis();
                // Input is handled before drawing, so a frame shows the state it produced.
                updateInput();
                switch (gameState) {
                    case 1:
                    case 2:
                        // Timed text screens draw once when timer is 20, then count down to -1,
                        // about 22 passes, before moving on.
                        if (timer == 20) {
                            render();
                            repaint();
                            serviceRepaints();
                        }

                        if (timer >= 0) {
                            --timer;
                            break;
                        }

                        timer = 20;
                        // State 1 leads to state 2 with string 6, and state 2 to the language
                        // menu, menu 6.
                        if (gameState == 1) {
                            setText(textData, textOffsets[6], textOffsets[7], backBuffer.getWidth(), backBuffer.getHeight());
                            getTextHeight();
                            gameState = 2;
                            break;
                        }

                        menuId = 6;
                        gameState = 4;
                        break;
                    case 3:
                    case 4:
                    case 9:
                    case 10:
                    case 11:
                        // Menus, the level loading screen and the result screens redraw every
                        // pass.
                        render();
                        repaint();
                        serviceRepaints();
                        break;
                    case 5:
                    case 13:
                    case 28:
                        if (timer > 0) {
                            --timer;
                        }
                        // The popup slides 6 pixels per pass until its offset reaches 0 or below.
                        if (popupOffset > 0) {
                            popupOffset -= 6;
                        }
                        render();
                        // Units are updated after drawing, so the shown frame is one update
                        // behind.
                        TileMap.updateUnits();
                        repaint();
                        serviceRepaints();
                        break;
                    case 7:
                    case 8:
                    case 12:
                    case 18:
                    case 19:
                    case 20:
                    case 24:
                    case 26:
                    case 31:
                        // These screens repaint only when input has set needsRedraw.
                        if (needsRedraw) {
                            render();
                            needsRedraw = false;
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    case 15:
                    case 16:
                    case 17:
                        // Typing reveals 2 more bytes per pass, so a 50-byte text takes 25 passes,
                        // about 2.5 s.
                        if (scrollOffset > 0) {
                            scrollOffset -= 2;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                        render();
                        repaint();
                        serviceRepaints();
                        break;
                    case 21:
                    case 22:
                    case 23:
                        if (timer == 20) {
                            render();
                            repaint();
                            serviceRepaints();
                        }

                        if (timer >= 0) {
                            --timer;
                            break;
                        }

                        timer = 20;
                        // Each splash image is held for one timer run, then the next one is
                        // loaded; the third step also loads the title image.
                        switch (gameState) {
                            case 21:
                                overlay = Image.createImage("/io.png");
                                gameState = 22;
                                break;
                            case 22:
                                overlay = Image.createImage("/morpheme.png");
                                gameState = 23;
                                break;
                            case 23:
                                overlay = Image.createImage("/splash.png");
                                titleImage = Image.createImage("/title.png");
                                gameState = 25;
                                break;
                        }
                        break;
                    case 25:
                        if (timer == 20) {
                            render();
                            repaint();
                            serviceRepaints();
                        }

                        if (timer >= 0) {
                            --timer;
                        }
                        else {
                            // The splash images are freed before the big load; state 32 draws the
                            // loading box, then loadGameData runs on this thread.
                            titleImage = null;
                            overlay = null;
                            System.gc();
                            gameState = 32;
                            render();
                            repaint();
                            serviceRepaints();
                            loadGameData();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Turns keyState into actions for the current state, usually clearing the whole mask once a
     * key has acted. Masks name keyCodes bits: 1028 is KEY_NUM2 or code -1.
     */
    private static final void updateInput() {
        switch (gameState) {
            case 4:
                // Bits 2 and 10 (KEY_NUM2, code -1) move the cursor back with wrap-around: in a
                // 5-entry menu cursor 0 goes to (0 + 5 - 1) % 5 = 4.
                if ((keyState & 1028) != 0) {
                    keyState = 0;
                    menuCursor = (menuCursor + menuData[menuId].length - 1)%menuData[menuId].length;
                    break;
                }
                // Bits 8 and 11 (KEY_NUM8, code -2) move the cursor on, wrapping to 0.
                if ((keyState & 2304) != 0) {
                    keyState = 0;
                    menuCursor = (menuCursor + 1)%menuData[menuId].length;
                    break;
                }
                // Bits 5, 14 and 18 (KEY_NUM5, codes -6 and -5) choose the highlighted entry.
                if ((keyState & 278560) != 0) {
                    keyState = 0;
                    needsRedraw = true;
                    switch (menuId) {
                        case 0:
                            switch (menuCursor) {
                                case 0:
                                    // The first start shows the help text in state 24 and relabels
                                    // the entry; later starts open the level menu on the last open
                                    // level.
                                    if (!introSeen) {
                                        menuData[0][0] = 24;
                                        setText(textData, textOffsets[30], textOffsets[31], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                        gameState = 24;
                                        titleIndex = 29;
                                    }
                                    else {
                                        menuCursor = levelSlot;
                                        menuId = 7;
                                        titleIndex = 22;
                                    }
                                    break;
                                case 1:
                                    setText(textData, textOffsets[30], textOffsets[31], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    gameState = 7;
                                    titleIndex = 29;
                                    break;
                                case 2:
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuCursor = 0;
                                    break;
                                case 3:
                                    // The credits get the MIDlet-Version property appended, each
                                    // character mapped to its glyph; a missing glyph gives -1,
                                    // which as a byte is 255 and draws as a space.
                                    final String version = midlet.getAppProperty("MIDlet-Version");
                                    final int creditsLength = textOffsets[47] - textOffsets[46];
                                    final int versionLength = version.length();
                                    dynamicText = new byte[creditsLength + versionLength];
                                    System.arraycopy(textData, textOffsets[46], dynamicText, 0, creditsLength);
                                    for (int index = 0; index < versionLength; index++) {
                                        dynamicText[creditsLength + index] = (byte) findGlyph(version.charAt(index));
                                    }

                                    setText(dynamicText, 0, creditsLength + versionLength, backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    gameState = 20;
                                    titleIndex = 45;
                                    break;

                                // Opens the quit confirmation, menu 2, with the cursor on its
                                // second entry.
                                case 4:
                                    menuId = 2;
                                    titleIndex = 7;
                                    menuCursor = 1;
                            }
                            break;
                        case 1:
                            switch (menuCursor) {
                                case 0:
                                    menuId = 0;
                                    menuCursor = 2;
                                    break;
                                case 1:
                                    // Toggling sound updates both sound labels, starts or stops
                                    // sound 0 and saves at once.
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menuData[1][1] = 2;
                                        menuData[4][4] = 2;
                                        playSound(0, 0);
                                    }
                                    else {
                                        menuData[1][1] = 3;
                                        menuData[4][4] = 3;
                                        stopSound();
                                    }
                                    saveProgress();
                                    break;
                                case 2:
                                    menuId = 3;
                                    titleIndex = 17;
                                    menuCursor = 1;
                            }
                            break;
                        case 2:
                            switch (menuCursor) {
                                case 0:
                                    // Confirmed quit ends the application.
                                    midlet.destroyApp(true);
                                    break;
                                case 1:
                                    menuId = 0;
                                    menuCursor = 4;
                            }
                            break;
                        case 3:
                            switch (menuCursor) {
                                case 0:
                                    // Resetting clears all progress: one open level, no ratings,
                                    // the first-time intro again and the item list back to items 0
                                    // and 1; the save writes this state.
                                    unlockedLevels = 1;
                                    levelSlot = 0;
                                    for (int index = 8; --index >= 0;) {
                                        ratings[index] = 0;
                                    }

                                    minRating = 0;
                                    buildLevelLabels();
                                    introSeen = false;
                                    menuData[0][0] = 0;
                                    menuData[5] = new byte[]{0, 1};
                                    gameState = 4;
                                    menuId = 0;
                                    menuCursor = 0;
                                    break;
                                case 1:
                                    gameState = 4;
                                    menuId = 1;
                                    titleIndex = 1;
                                    menuCursor = 2;
                            }
                            break;
                        case 4:
                            switch (menuCursor) {
                                case 0:
                                    // Opens the item list with the cursor on the selected item,
                                    // found by searching the list from its end.
                                    menuId = 5;
                                    titleIndex = 8;
                                    for (int index = menuData[5].length; --index >= 0;) {
                                        if (menuData[5][index] != Script.vars[11]) {
                                            continue;
                                        }

                                        menuCursor = index;
                                        break;
                                    }
                                    break;
                                case 1:
                                    // Resumes play and restarts sound Script.vars[0] + 1.
                                    gameState = 5;
                                    playSound(Script.vars[0] + 1, 0);
                                    break;
                                case 2:
                                    // Shows the level's second text, from levelIndexes entry slot
                                    // * 2 + 1 to (slot + 1) * 2; since levelCleared is set during
                                    // play, state 17 returns to the menu when closed.
                                    setText(levelData, levelIndexes[(levelSlot << 1) + 1], levelIndexes[(levelSlot + 1) << 1], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    titleIndex = 28;
                                    gameState = 17;
                                    break;
                                case 3:
                                    setText(textData, textOffsets[30], textOffsets[31], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    gameState = 7;
                                    titleIndex = 29;
                                    break;
                                case 4:
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        menuData[1][1] = 2;
                                        menuData[4][4] = 2;
                                        playSound(Script.vars[0] + 1, 0);
                                    }
                                    else {
                                        menuData[1][1] = 3;
                                        menuData[4][4] = 3;
                                        stopSound();
                                    }
                                    saveProgress();
                                    break;
                                case 5:
                                    titleIndex = 16;
                                    // Opens the leave-level confirmation, menu 8.
                                    menuId = 8;
                                    menuCursor = 1;
                            }
                            break;
                        case 5:
                            // Switching entries stores Script.vars[12] for the old entry in
                            // itemCounts, then loads the new entry's values.
                            if (Script.vars[11] != menuData[5][menuCursor]) {
                                // Changing the item queues script 10 on the actor first.
                                currentActor.queueScript(10);
                                itemCounts[Script.vars[11]] = Script.vars[12];
                                Script.vars[11] = menuData[5][menuCursor];
                                loadItem();
                            }
                            gameState = 5;
                            titleIndex = 27;
                            playSound(Script.vars[0] + 1, 0);
                            break;
                        case 6:
                            switch (menuCursor) {
                                case 0:
                                    // Each language entry loads its text file, then the splash
                                    // sequence starts from state 21 with its first image.
                                    loadLanguage("e");
                                    break;
                                case 1:
                                    loadLanguage("f");
                                    break;
                                case 2:
                                    loadLanguage("i");
                                    break;
                                case 3:
                                    loadLanguage("g");
                                    break;
                                case 4:
                                    loadLanguage("s");
                                    break;
                            }
                            try {
                                overlay = Image.createImage("/eidos.png");
                            } catch (Exception ignored) {}
                            gameState = 21;
                            break;
                        case 7:
                            // gameState 27 is set before enterLevel, which sets the level entry
                            // markers and loads the level.
                            gameState = 27;
                            enterLevel();
                            break;
                        case 8:
                            switch (menuCursor) {
                                case 0:
                                    // Leaving a level restores the item list saved at its intro
                                    // and turns levelSlot into the global level index for the
                                    // level menu.
                                    menuData[5] = savedItemList;
                                    levelSlot += ((chapter - 1) / 2) * 4;
                                    levelCleared = false;
                                    menuId = 0;
                                    menuCursor = 0;
                                    playSound(0, 0);
                                    break;
                                case 1:
                                    titleIndex = 27;
                                    menuId = 4;
                            }
                            break;
                    }
                    break;
                }
                else if ((keyState & 32768) != 0) {
                    // Bit 15 (code -7) backs out of the level, item and pause menus; other menus
                    // ignore it.
                    keyState = 0;
                    needsRedraw = true;
                    if (menuId == 7) {
                        menuId = 0;
                        menuCursor = 0;
                        break;
                    }
                    else if (menuId == 4) {
                        gameState = 5;
                        playSound(Script.vars[0] + 1, 0);
                        break;
                    }
                    else if (menuId == 5) {
                        titleIndex = 27;
                        menuCursor = 0;
                        menuId = 4;
                        break;
                    }
                }
                break;
            case 5: {
                // Gameplay input goes to unit 0; nothing is queued while TileMap.inputUnit is
                // negative, but the pause and minimap keys below still work.
                currentActor = TileMap.units[0];
                final byte aimLevel = Script.vars[8];
                if (TileMap.inputUnit >= 0) {
                    if (aimLevel == 0) {
                        // Without aiming, bits 5 and 18 (KEY_NUM5, code -5) use the selected item
                        // if its count in vars[12] is above 0, setting vars[6] to 2 and queueing
                        // script 3; otherwise they queue script 1.
                        if ((keyState & 262176) != 0) {
                            keyState = 0;
                            if (Script.vars[12] > 0) {
                                Script.vars[6] = 2;
                                currentActor.queueScript(3);
                            }
                            else {
                                currentActor.queueScript(1);
                            }
                        }
                        else if ((keyState & 65536) != 0) {
                            // Star queues script 2 then script 23, in that order.
                            keyState = 0;
                            currentActor.queueScript(2);
                            currentActor.queueScript(23);
                        }

                        // Direction keys act only while the unit is not moving. The first press
                        // turns the unit and later ones step once; the mask is not cleared, so a
                        // held key keeps stepping. Groups are checked in order and the first match
                        // wins.
                        if (currentActor.moving == 0) {
                            // KEY_NUM0 queues script 12.
                            if ((keyState & 1) != 0) {
                                keyState = 0;
                                currentActor.queueScript(12);
                            }
                            else if ((keyState & 1036) != 0) {
                                // Code -1, KEY_NUM3 or KEY_NUM2 face 2; below, -4, 9 or 6 face 1,
                                // -2, 8 or 7 face 0, and -3, 4 or 1 face 3.
                                if (currentActor.facing != 2) {
                                    currentActor.facing = 2;
                                    currentActor.updateFrames();
                                }
                                else {
                                    currentActor.pendingSteps = 1;
                                    currentActor.tryMove(2);
                                }
                            }
                            else if ((keyState & 8768) != 0) {
                                if (currentActor.facing != 1) {
                                    currentActor.facing = 1;
                                    currentActor.updateFrames();
                                }
                                else {
                                    currentActor.pendingSteps = 1;
                                    currentActor.tryMove(1);
                                }
                            }
                            else if ((keyState & 2432) != 0) {
                                if (currentActor.facing != 0) {
                                    currentActor.facing = 0;
                                    currentActor.updateFrames();
                                }
                                else {
                                    currentActor.pendingSteps = 1;
                                    currentActor.tryMove(0);
                                }
                            }
                            else if ((keyState & 4114) != 0) {
                                if (currentActor.facing != 3) {
                                    currentActor.facing = 3;
                                    currentActor.updateFrames();
                                }
                                else {
                                    currentActor.pendingSteps = 1;
                                    currentActor.tryMove(3);
                                }
                            }
                        }
                    }
                    else if ((keyState & 262176) != 0) {
                        // While aiming, the fire keys roll for a hit against the chance of the
                        // current aim level.
                        keyState = 0;
                        int threshold = 0;
                        // Level 5 always hits and level 1 keeps threshold 0.
                        if (aimLevel == 5) {
                            threshold = 100;
                        } else if (aimLevel > 1) {
                            // Bytes 4..6 of the item's 8-byte record are its chances at aim
                            // levels 2..4.
                            threshold = itemInfo[4 + (Script.vars[11] << 3) + aimLevel - 2];
                        }
                        // The roll is 0..99 and hits when at most threshold, so threshold 40 hits
                        // 41 times in 100 and threshold 0 still hits once in 100; a hit queues
                        // script 4 and a miss script 9.
                        if (Math.abs(new Random().nextInt() % 100) <= threshold) {
                            currentActor.queueScript(4);
                        }
                        else {
                            currentActor.queueScript(9);
                        }
                    }
                    else if ((keyState & 3332) != 0) {
                        // Bits 2, 8, 10 and 11 queue script 11; code -7 queues script 10.
                        keyState = 0;
                        currentActor.queueScript(11);
                    }
                    else if ((keyState & 32768) != 0) {
                        keyState = 0;
                        currentActor.queueScript(10);
                    }
                }
                // Code -6 stops sound and opens the pause menu, menu 4, with its cursor on the
                // first entry.
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    stopSound();
                    titleIndex = 27;
                    menuId = 4;
                    menuCursor = 0;
                    needsRedraw = true;
                    gameState = 4;
                    return;

                }
                else if ((keyState & 131072) != 0) {
                    // Pound opens the minimap, state 13.
                    keyState = 0;
                    gameState = 13;
                    return;
                }

                break;
            }
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                // Next page: KEY_NUM8 or code -2.
                if ((keyState & 2304) != 0) {
                    keyState = 0;
                    // While a briefing, result or intro is still typing, the first press sets
                    // scrollOffset so the visible end falls at the start of the shown page; if
                    // typing had not yet reached that page, nothing more happens.
                    if (gameState == 15 || gameState == 16
                            || gameState == 17 && !levelCleared) {
                        int visibleEnd = lineBreaks[lineBreaks.length - 1] - scrollOffset;
                        short textStart = lineBreaks[pageStarts[shownPage]];
                        if (scrollOffset > 0) {
                            scrollOffset = lineBreaks[lineBreaks.length - 1] - textStart;
                        }
                        if (visibleEnd < textStart) {
                            break;
                        }

                    }
                    if (shownPage < pageCount) {
                        // In help text (state 26) a page turn is refused when the next page is one
                        // that findPageStart reports for a section marker, keeping the view inside
                        // one section.
                        if (gameState == 26) {
                            for (int i = lineBreaks.length; --i >= 0;) {
                                if (findPageStart(i) != shownPage + 1) {
                                    continue;
                                }
                                return;
                            }
                        }
                        ++shownPage;
                        needsRedraw = true;
                    }
                    // Reaching the last briefing page sets timer to 0, which lets the confirm key
                    // continue.
                    if (gameState == 15 && shownPage == pageCount) {
                        timer = 0;
                    }
                    break;
                }
                else if ((keyState&1028) != 0) {
                    // Previous page (KEY_NUM2 or code -1), refused in help text at a section's
                    // first page.
                    keyState = 0;
                    if (shownPage > 0) {
                        if (gameState == 26) {
                            for (int i = 0; i < lineBreaks.length; i++) {
                                if (findPageStart(i) != shownPage) {
                                    continue;
                                }
                                return;
                            }
                        }
                        --shownPage;
                        needsRedraw = true;
                        break;
                    }
                }
                else if ((keyState & 16384) != 0) {
                    // Confirm (code -6) closes the screen in the way the state needs.
                    keyState = 0;
                    needsRedraw = true;
                    switch (gameState) {
                        case 7:
                        case 20:
                            gameState = 4;
                            titleIndex = 27;
                            break;
                        case 9:
                        case 26:
                            // Text and help pages opened by handleCommand return to the state they
                            // interrupted.
                            gameState = previousState;
                            break;
                        case 15:
                            // The briefing continues only once its last page was shown. Starting
                            // the level saves the item list, resets the counts to their starting
                            // values and selects item 1.
                            if (timer == 0) {
                                savedItemList = menuData[5];
                                for (int index = 9; --index >= 0;) {
                                    itemCounts[index] = itemInfo[index << 3];
                                }

                                Script.vars[11] = 1;
                                loadItem();

                                popupOffset = 0;
                                pendingClear = false;
                                final int intro = (levelSlot << 1) + 1;
                                final int introLength = levelIndexes[intro + 1] - levelIndexes[intro];
                                byte rating;
                                // A level with a stored rating gets its rating text appended after
                                // two 254 'n' pairs (110 is 'n'), which leaves a blank line
                                // between them.
                                if ((rating = ratings[((chapter - 1) / 2) * 4 + levelSlot]) > 0) {
                                    final int ratingLength = textOffsets[rating + 1] - textOffsets[rating];
                                    dynamicText = new byte[introLength + 4 + ratingLength];
                                    System.arraycopy(levelData, levelIndexes[intro], dynamicText, 0, introLength);
                                    dynamicText[introLength] = (byte) 254;
                                    dynamicText[introLength + 1] = (byte) 110;
                                    dynamicText[introLength + 2] = (byte) 254;
                                    dynamicText[introLength + 3] = (byte) 110;
                                    System.arraycopy(textData, textOffsets[rating], dynamicText, introLength + 4, ratingLength);
                                    setText(dynamicText, 0, introLength + 4 + ratingLength, backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    // scrollOffset hides the whole text so it types out.
                                    scrollOffset = introLength + ratingLength + 4;
                                }
                                else {
                                    dynamicText = new byte[introLength];
                                    System.arraycopy(levelData, levelIndexes[intro], dynamicText, 0, introLength);
                                    setText(dynamicText, 0, introLength, backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    scrollOffset = introLength;
                                }
                                gameState = 17;
                                titleIndex = 28;
                            }
                            break;
                        case 16:
                            // After the result screen item 5 leaves the list.
                            removeItem(5);
                            // Once all eight levels are open the lowest rating is recomputed,
                            // starting from 44; when it changed and is not 0, string 4 + minRating
                            // is shown in state 19, e.g. string 41 for a minimum of 37.
                            if (unlockedLevels >= 8) {
                                int oldMinRating = minRating;
                                minRating = 44;
                                for (int index = 8; --index >= 0;) {
                                    if (ratings[index] < minRating) {
                                        minRating = ratings[index];
                                    }
                                }

                                if (minRating != oldMinRating && minRating != 0) {
                                    setText(textData, textOffsets[4 + minRating], textOffsets[4 + minRating + 1], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                    gameState = 19;
                                }
                                else {
                                    menuId = 0;
                                    menuCursor = 0;
                                    gameState = 4;
                                }
                            }
                            else {
                                menuId = 0;
                                menuCursor = 0;
                                gameState = 4;
                            }
                            scrollOffset = 0;
                            break;
                        case 17:
                            // The very first level start shows the controls screen, state 12,
                            // before play.
                            if (!introSeen) {
                                introSeen = true;
                                gameState = 12;
                                timer = 10;
                            }
                            else if (!levelCleared) {
                                gameState = 5;
                                timer = 10;
                            }
                            else {
                                gameState = 4;
                                titleIndex = 27;
                            }

                            // Set in all three cases, so later visits to state 17 show the level
                            // text and go back to the menu.
                            levelCleared = true;
                            scrollOffset = 0;
                            break;
                        case 19:
                            needsRedraw = true;
                            setText(textData, textOffsets[48], textOffsets[49], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                            gameState = 31;
                            break;
                        case 24:
                            menuCursor = levelSlot;
                            menuId = 7;
                            titleIndex = 22;
                            gameState = 4;
                            break;
                        case 31:
                            menuId = 0;
                            menuCursor = 0;
                            gameState = 4;
                            break;
                    }
                    break;
                }
                else if ((keyState & 32768) != 0) {
                    // Back (code -7): from the briefing to the level menu, or from the intro back
                    // to the briefing, which types out again.
                    keyState = 0;
                    needsRedraw = true;
                    switch (gameState) {
                        case 15:
                            gameState = 4;
                            titleIndex = 22;
                            scrollOffset = 0;
                            break;
                        case 17:
                            if (!levelCleared) {
                                setText(levelData, levelIndexes[levelSlot << 1], levelIndexes[(levelSlot << 1) + 1], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                                gameState = 15;
                                scrollOffset = levelIndexes[(levelSlot << 1) + 1] - levelIndexes[levelSlot << 1];
                                titleIndex = 23;
                            }
                    }
                    break;
                }
                break;
            case 10:
                // Confirming the level result picks a rating string from script counters, stores
                // it for this level, builds the result text with four counters, unlocks the next
                // level and saves.
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    int countRatingLength = textOffsets[33] - textOffsets[32];
                    countRatingLength += textOffsets[34] - textOffsets[33];
                    countRatingLength += textOffsets[35] - textOffsets[34];
                    countRatingLength += textOffsets[36] - textOffsets[35];
                    countRatingLength += textOffsets[37] - textOffsets[36];
                    int mappedRating;
                    // With vars[36] at 0 the rating is 39 if vars[43] < vars[35] or vars[37] is
                    // not 0, else 40; with vars[36] above 0 it is 37 if vars[39] / vars[36] is
                    // below 2, else 38.
                    if (Script.vars[36] == 0) {
                        if (Script.vars[43] < Script.vars[35] || Script.vars[37] != 0) {
                            mappedRating = 39;
                        }
                        else {
                            mappedRating = 40;
                        }
                    }
                    else if (Script.vars[36] > 0 && Script.vars[39] / Script.vars[36] < 2) {
                        mappedRating = 37;
                    }
                    else {
                        mappedRating = 38;
                    }

                    ratings[(((chapter - 1) / 2) * 4) + levelSlot] = (byte) mappedRating;
                    final short ratingStart = textOffsets[mappedRating];
                    final short ratingStop = textOffsets[mappedRating + 1];
                    final int ratingTextLength = ratingStop - ratingStart;
                    countRatingLength += ratingTextLength;
                    // Each counter takes one digit below 10 and two otherwise, so the length is
                    // known before the array is made.
                    if (Script.vars[36] < 10) {
                        ++countRatingLength;
                    }
                    else {
                        countRatingLength += 2;
                    }
                    if (Script.vars[35] < 10) {
                        ++countRatingLength;
                    }
                    else {
                        countRatingLength += 2;
                    }
                    if (Script.vars[43] < 10) {
                        ++countRatingLength;
                    }
                    else {
                        countRatingLength += 2;
                    }
                    if (Script.vars[37] < 10) {
                        ++countRatingLength;
                    }
                    else {
                        countRatingLength += 2;
                    }
                    // The result text interleaves strings 32..36 with vars 36, 35, 43 and 37, then
                    // adds the rating text; vars[36] = 12 becomes glyphs digitBase - 1 and
                    // digitBase - 2.
                    dynamicText = new byte[countRatingLength];
                    int offset = textOffsets[33] - textOffsets[32];
                    System.arraycopy(textData, textOffsets[32], dynamicText, 0, offset);
                    if (Script.vars[36] < 10) {
                        dynamicText[offset++] = (byte) (digitBase - Script.vars[36]);
                    }
                    else {
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[36] / 10));
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[36] % 10));
                    }

                    int temp = textOffsets[34] - textOffsets[33];
                    System.arraycopy(textData, textOffsets[33], dynamicText, offset, temp);
                    offset += temp;
                    if (Script.vars[35] < 10) {
                        dynamicText[offset++] = (byte) (digitBase - Script.vars[35]);
                    }
                    else {
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[35] / 10));
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[35] % 10));
                    }

                    temp = textOffsets[35] - textOffsets[34];
                    System.arraycopy(textData, textOffsets[34], dynamicText, offset, temp);
                    offset += temp;
                    if (Script.vars[43] < 10) {
                        dynamicText[offset++] = (byte) (digitBase - Script.vars[43]);
                    }
                    else {
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[43] / 10));
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[43] % 10));
                    }

                    temp = textOffsets[36] - textOffsets[35];
                    System.arraycopy(textData, textOffsets[35], dynamicText, offset, temp);
                    offset += temp;
                    if (Script.vars[37] < 10) {
                        dynamicText[offset++] = (byte) (digitBase - Script.vars[37]);
                    }
                    else {
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[37] / 10));
                        dynamicText[offset++] = (byte) (digitBase - (Script.vars[37] % 10));
                    }

                    temp = textOffsets[37] - textOffsets[36];
                    System.arraycopy(textData, textOffsets[36], dynamicText, offset, temp);
                    System.arraycopy(textData, ratingStart, dynamicText, offset + temp, ratingTextLength);
                    scrollOffset = countRatingLength;
                    setText(dynamicText, 0, countRatingLength, backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
                    // levelSlot becomes the global index plus 2, which is the count of open levels
                    // once this one is done: finishing global level 0 gives 2.
                    levelSlot += 2;
                    levelSlot = ((chapter - 1) / 2) * 4 + levelSlot;
                    // Only a higher count of at most 8 unlocks more levels.
                    if (levelSlot > unlockedLevels && levelSlot <= 8) {
                        unlockedLevels = levelSlot;
                        buildLevelLabels();
                    }
                    // levelSlot ends as the next level's global index, or as 7 after the last
                    // level; the level menu uses it as cursor.
                    if (levelSlot <= 8) {
                        --levelSlot;
                    }
                    else {
                        levelSlot -= 2;
                    }
                    saveProgress();
                    gameState = 16;
                    needsRedraw = true;
                    playSound(0, 0);
                    titleIndex = 31;
                }
                break;
            case 11:
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    // A failed level restores the saved item list and returns to the main menu.
                    menuData[5] = savedItemList;
                    levelSlot += ((chapter - 1) / 2) * 4;
                    menuId = 0;
                    menuCursor = 0;
                    gameState = 4;
                    playSound(0, 0);
                    break;
                }
                else {
                    break;
                }
            case 12:
                // Confirm on the controls screen starts play.
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 5;
                    break;
                }
                else {
                    break;
                }
            case 13:
                // From the minimap, KEY_NUM5, code -7 or pound resume play; code -6 opens the
                // legend, state 18.
                if ((keyState & 163872) != 0) {
                    keyState = 0;
                    gameState = 5;
                    break;
                }
                else if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 18;
                    needsRedraw = true;
                    break;
                }
                break;
            case 18:
                // Code -6 returns from the legend to the minimap.
                if ((keyState & 16384) != 0) {
                    keyState = 0;
                    gameState = 13;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the worker thread, which draws with these images, and frees the images the canvas
     * holds.
     */
    protected final void freeImages() {
        stopWorker();
        logo = null;
        hud = null;
        badge = null;
        overlay = null;
        titleImage = null;
        glyphImages = null;
        for (int index = 6; --index >= 0;) {
            icons[index] = null;
        }
        for (int index = 4; --index >= 0;) {
            keyIcons[index] = null;
            cornerImages[index] = null;
        }
        System.gc();
    }

    /**
     * Does not wait for the thread; it ends after its current pass once it sees stopped or that it
     * is no longer workerThread.
     */
    protected final void stopWorker() {
        if (workerThread != null) {
            stopped = true;
            workerThread = null;
        }
    }

    /**
     * Paints the menu backdrop: a striped border, a black panel with a framed outline, and the
     * screen title.
     */
    private static final void drawBackground(Graphics graphics) {
        graphics.setColor(-12824496);
        graphics.fillRect(0, 0, 208, 208);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 30, 208, 127);
        for (int index = 0; index <= 60; index += 3) {
            graphics.fillRect(0, index, 208, 2);
            graphics.fillRect(0, 208 - index - 1, 208, 2);
        }

        for (int index = 207; index > 0; index -= 3) {
            graphics.fillRect(index, 0, 2, 208);
        }

        graphics.setColor(-16777216);
        graphics.fillRect(11, 13, 186, 161);
        graphics.setColor(-8219757);
        graphics.drawLine(12, 13, 195, 13);
        graphics.drawLine(13, 12, 20, 12);
        graphics.drawLine(194, 12, 187, 12);
        graphics.fillRect(12, 14, 2, 7);
        graphics.fillRect(194, 14, 2, 7);
        graphics.drawLine(12, 172, 195, 172);
        graphics.drawLine(13, 173, 20, 173);
        graphics.drawLine(194, 173, 187, 173);
        graphics.fillRect(12, 165, 2, 7);
        graphics.fillRect(194, 165, 2, 7);
        // The main menu shows the logo and string 26; states 9, 19 and 31 and the language menu
        // show no title.
        if (gameState == 4 && menuId == 0) {
            final short titleStart = textOffsets[26];
            final short titleEnd = textOffsets[27];
            graphics.drawImage(logo, 64, 16, 20);
            // Subtraction binds tighter than >>, so x is (208 - width) / 2, centring the title; a
            // 100-pixel title starts at 54.
            drawTextLine(graphics, textData, titleStart, titleEnd, backBuffer.getWidth() - measureText(textData, titleStart, titleEnd) >> 1, 25);
        }
        else if (gameState != 9 && gameState != 19 && gameState != 31 && menuId != 6) {
            // titleIndex is the textOffsets index of the screen title.
            final short titleStart = textOffsets[titleIndex];
            final short titleEnd = textOffsets[titleIndex + 1];
            drawTextLine(graphics, textData, titleStart, titleEnd, backBuffer.getWidth() - measureText(textData, titleStart, titleEnd) + 1 >> 1, lineHeight);
        }
    }

    /**
     * Draws the play HUD: a bar of 12 pixels per point of Script.vars[1], blacked out up to 36,
     * the bottom bar with the sliding popup, the frame, the blinking tint, the selected item's
     * icon and its count.
     */
    private static final void drawHud(Graphics graphics) {
        final int livesWidth = Script.vars[1] * 12;
        graphics.setColor(-80639);
        graphics.fillRect(31, 5, livesWidth, 8);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 194, 208, 14);
        graphics.fillRect(livesWidth + 31, 5, 36 - livesWidth, 8);
        graphics.setColor(-13153718);
        graphics.fillRect(21, 195, 187, 12);
        if (popupOffset > 0) {
            // The popup starts at x = 21 - width + offset, which is 187 for the starting offset;
            // as the offset falls by 6 per pass the line slides left.
            drawTextLine(graphics, levelData, popupStart, popupEnd, (21 - popupWidth) + popupOffset, 194);
        }
        graphics.drawImage(hud, 0, 0, 20);
        // The tint square shows on even timer values, so it blinks while timer counts down.
        if ((timer&1) == 0) {
            graphics.setColor(tintColor);
            graphics.fillRect(6, 5, 10, 8);
        }
        graphics.setColor(-7691613);
        graphics.fillRect(iconX, iconY, iconWidth, iconHeight);
        graphics.drawImage(icons[iconIndex], iconX, iconY, 20);
        final byte itemCount = Script.vars[12];
        // Counts above 9 use two glyphs, the tens glyph placed spaceWidth + 2 pixels further left.
        if (itemCount <= 9) {
            drawGlyph(graphics, digitBase - itemCount, 190, 3);
        }
        else {
            drawGlyph(graphics, digitBase - (itemCount / 10), 190 - spaceWidth - 2, 3);
            drawGlyph(graphics, digitBase - (itemCount % 10), 190, 3);
        }
    }

    /**
     * Copies the back buffer; all drawing happens in render.
     */
    protected final void paint(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Draws the current state into the back buffer; run and redraw call it before repainting.
     */
    private static final void render() {
        final Graphics gfx = backGraphics;
        switch (gameState) {
            case 1:
            case 2:
                // States 1 and 2 centre their text vertically using the height getTextHeight
                // stored.
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 208, 208);
                drawText(gfx, textData, 0, backBuffer.getHeight() - textHeight >> 1);
                break;
            case 3:
                // The loading screen needs the logo, which freeImages may have dropped.
                if (logo != null) {
                    gfx.setColor(-16777216);
                    gfx.fillRect(0, 0, 208, 208);
                    gfx.drawImage(logo, 64, 16, 20);
                    final short loadingStart = textOffsets[5];
                    final short loadingEnd = textOffsets[6];
                    drawTextLine(gfx, textData, loadingStart, loadingEnd, backBuffer.getWidth() - measureText(textData, loadingStart, loadingEnd) >> 1, 104);
                    break;
                }
                break;
            case 4:
                final int menuLength = menuData[menuId].length;
                if (needsRedraw) {
                    drawBackground(gfx);
                    needsRedraw = false;
                }
                int visibleCount;
                int menuBoxY;
                int drawCount = 0;
                // The item list uses rows two line heights tall; the main menu and the other menus
                // use one and a half.
                if (menuId == 5) {
                    visibleCount = Math.min((backBuffer.getHeight() - 66) / (lineHeight << 1), menuLength);
                    menuBoxY = ((backBuffer.getHeight() - 66) - ((lineHeight * visibleCount) << 1) >> 1) + 30;
                    gfx.setColor(-16777216);
                    gfx.fillRect(0, menuBoxY - 2, 208, (visibleCount * lineHeight << 1) + 3);
                    gfx.setColor(-15064028);
                    gfx.fillRect(15, menuBoxY - 2, 178, (visibleCount * lineHeight << 1) + 3);
                }
                else if (menuId == 0) {
                    visibleCount = Math.min(127 / ((lineHeight * 3) >> 1), menuLength);
                    menuBoxY = (157 - ((3 * lineHeight * visibleCount) >> 1) >> 1) + 30;
                    gfx.setColor(-15064028);
                    gfx.fillRect(15, menuBoxY - 2, 178, (visibleCount * lineHeight * 3 >> 1) + 1);
                }
                else {
                    visibleCount = Math.min((157 - lineHeight) / ((3 * lineHeight) >> 1), menuLength);
                    menuBoxY = ((backBuffer.getHeight() - 66) - (((3 * lineHeight) * visibleCount) >> 1) >> 1) + 30;
                    gfx.setColor(-15064028);
                    gfx.fillRect(15, menuBoxY, 178, (visibleCount * lineHeight * 3 >> 1) - 4);
                }
                // When not all entries fit, a scroll mark is drawn and the window is centred on
                // the cursor, clamped to the list: 9 entries, 5 visible and cursor 7 give 7 - 2 =
                // 5, clamped to 4, so rows 4..8 show.
                if (visibleCount < menuLength) {
                    gfx.setColor(-1);
                    gfx.drawLine(backBuffer.getWidth() - 104, backBuffer.getHeight() - 21, backBuffer.getWidth() - 104, backBuffer.getHeight() - 21);
                    gfx.drawLine(backBuffer.getWidth() - 105, backBuffer.getHeight() - 20, backBuffer.getWidth() - 103, backBuffer.getHeight() - 20);
                    gfx.drawLine(backBuffer.getWidth() - 106, backBuffer.getHeight() - 19, backBuffer.getWidth() - 102, backBuffer.getHeight() - 19);
                    gfx.drawLine(backBuffer.getWidth() - 106, backBuffer.getHeight() - 17, backBuffer.getWidth() - 102, backBuffer.getHeight() - 17);
                    gfx.drawLine(backBuffer.getWidth() - 105, backBuffer.getHeight() - 16, backBuffer.getWidth() - 103, backBuffer.getHeight() - 16);
                    gfx.drawLine(backBuffer.getWidth() - 104, backBuffer.getHeight() - 16, backBuffer.getWidth() - 104, backBuffer.getHeight() - 15);
                    drawCount = menuCursor - (visibleCount >> 1);
                    if (drawCount < 0) {
                        drawCount = 0;
                    }
                    else if (drawCount + visibleCount >= menuLength) {
                        drawCount = menuLength - visibleCount;
                    }
                }
                if (menuId == 5) {
                    for (int index = visibleCount; --index >= 0;) {
                        if (index + drawCount == menuCursor) {
                            gfx.setColor(-5898241);
                        }
                        else {
                            gfx.setColor(-7691613);
                        }

                        final byte listItem = menuData[menuId][index + drawCount];
                        final int listIconIndex = itemInfo[(listItem << 3) + 7];
                        final byte labelWidth = iconSizes[listIconIndex << 1];
                        final byte labelHeight = iconSizes[(listIconIndex << 1) + 1];
                        gfx.fillRect(34 - (labelWidth >> 1), menuBoxY + ((index * lineHeight) << 1) + lineHeight - (labelHeight >> 1), labelWidth, labelHeight);
                        gfx.drawImage(icons[listIconIndex], 34 - (labelWidth >> 1), menuBoxY + ((index * lineHeight) << 1) + lineHeight - (labelHeight >> 1), 20);
                        // Each item row lays out its own text, replacing the shared text layout on
                        // every draw.
                        setText(textData, textOffsets[56 + listItem], textOffsets[56 + listItem + 1], 140, lineHeight << 1);
                        final int textLayoutHeight = getTextHeight();
                        // The text is centred on the row using the height getTextHeight returns.
                        drawText(gfx, textData, 53, menuBoxY + ((index * lineHeight) << 1) + lineHeight - (textLayoutHeight >> 1));
                    }
                }
                else {
                    for (int index = visibleCount; --index >= 0;) {
                        final byte menuChoice = menuData[menuId][index + drawCount];
                        final short choiceStart = textOffsets[menuChoice];
                        final short choiceEnd = textOffsets[menuChoice + 1];
                        drawTextLine(gfx, textData, choiceStart, choiceEnd, backBuffer.getWidth() - measureText(textData, choiceStart, choiceEnd) + 1 >> 1, menuBoxY + (index * lineHeight * 3 >> 1));
                    }
                }
                gfx.setColor(-10962246);
                int selectionY;
                // The highlighted row is marked by lines above and below it.
                if (menuId == 5) {
                    selectionY = menuBoxY + ((menuCursor - drawCount) * lineHeight << 1);
                    gfx.drawLine(16, selectionY + (lineHeight << 1), 191, selectionY + (lineHeight << 1));
                }
                else {
                    selectionY = menuBoxY + ((menuCursor - drawCount) * lineHeight * 3 >> 1);
                    gfx.drawLine(16, selectionY + lineHeight, 191, selectionY + lineHeight);
                }
                gfx.drawLine(16, selectionY, 191, selectionY);
                // The right button shows only in the level, item and pause menus, where code -7
                // goes back.
                if (menuId != 7 && menuId != 5 && menuId != 4) {
                    drawButtons(gfx, 0, -1);
                    break;
                }
                drawButtons(gfx, 0, 1);
                break;
            case 5:
                TileMap.paintView(gfx);
                drawHud(gfx);
                final byte aimLevel = Script.vars[8];
                // While aiming, the four markers around the centre switch to the second colour as
                // aimLevel passes 1, 2, 3 and 4, and the badge is drawn over them.
                if (aimLevel > 0) {
                    if (aimLevel == 1) {
                        gfx.setColor(-11579569);
                    }
                    else {
                        gfx.setColor(-5898241);
                    }
                    gfx.fillRect(112 - 10, 90, 5, 5);
                    if (aimLevel < 3) {
                        gfx.setColor(-11579569);
                    }
                    else {
                        gfx.setColor(-5898241);
                    }
                    gfx.fillRect(124 - 10, 102, 5, 5);
                    if (aimLevel < 4) {
                        gfx.setColor(-11579569);
                    }
                    else {
                        gfx.setColor(-5898241);
                    }
                    gfx.fillRect(112 - 10, 114, 5, 5);
                    if (aimLevel < 5) {
                        gfx.setColor(-11579569);
                    }
                    else {
                        gfx.setColor(-5898241);
                    }
                    gfx.fillRect(100 - 10, 102, 5, 5);
                    gfx.drawImage(badge, 116 - 27, 116 - 27, 20);
                    // The left button icon is 3 while a popup slides and 2 otherwise; the right
                    // one shows only while aiming.
                    if (popupOffset > 0) {
                        drawButtons(gfx, 3, 1);
                        break;
                    }
                    
                        drawButtons(gfx, 2, 1);
                    
                }
                else if (popupOffset > 0) {
                    drawButtons(gfx, 3, -1);
                }
                else {
                    drawButtons(gfx, 2, -1);
                }
                break;
            case 7:
            case 9:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 24:
            case 26:
            case 31:
                drawBackground(gfx);
                gfx.setColor(-1);
                // Paging marks: the upper one when an earlier page can be reached, the lower one
                // when a later one can, with help text limited at section bounds as in
                // updateInput.
                if (shownPage > 0) {
                    boolean allowPrevious = true;
                    if (gameState == 26) {
                        for (int i = 0; i < lineBreaks.length; i++) {
                            if (findPageStart(i) != shownPage) {
                                continue;
                            }
                            allowPrevious = false;
                            break;
                        }
                    }
                    if (allowPrevious) {
                        gfx.drawLine(backBuffer.getWidth() - 104, backBuffer.getHeight() - 21, backBuffer.getWidth() - 104, backBuffer.getHeight() - 21);
                        gfx.drawLine(backBuffer.getWidth() - 105, backBuffer.getHeight() - 20, backBuffer.getWidth() - 103, backBuffer.getHeight() - 20);
                        gfx.drawLine(backBuffer.getWidth() - 106, backBuffer.getHeight() - 19, backBuffer.getWidth() - 102, backBuffer.getHeight() - 19);
                    }

                }
                if (shownPage < pageCount) {
                    boolean allowNext = true;
                    if (gameState == 26) {
                        for (int i = lineBreaks.length; --i >= 0;) {
                            if (findPageStart(i) != shownPage + 1) {
                                continue;
                            }
                            allowNext = false;
                            break;
                        }
                    }

                    if (allowNext) {
                        gfx.drawLine(backBuffer.getWidth() - 106, backBuffer.getHeight() - 17, backBuffer.getWidth() - 102, backBuffer.getHeight() - 17);
                        gfx.drawLine(backBuffer.getWidth() - 105, backBuffer.getHeight() - 16, backBuffer.getWidth() - 103, backBuffer.getHeight() - 16);
                        gfx.drawLine(backBuffer.getWidth() - 104, backBuffer.getHeight() - 16, backBuffer.getWidth() - 104, backBuffer.getHeight() - 15);
                    }

                }
                switch (gameState) {
                    case 7:
                    case 19:
                    case 24:
                    case 26:
                    case 31:
                        drawText(gfx, textData, 15, 30);
                        drawButtons(gfx, 0, -1);
                        break;
                    case 9:
                        drawText(gfx, levelData, 15, 30);
                        drawButtons(gfx, 0, -1);
                        break;
                    case 15:
                        drawText(gfx, levelData, 15, 30);
                        // The briefing's left button appears once timer is 0 or above, that is,
                        // after its last page.
                        if (timer >= 0) {
                            drawButtons(gfx, 0, 1);
                            break;
                        }
                        drawButtons(gfx, -1, 1);
                        break;
                    case 16:
                    case 20:
                        drawText(gfx, dynamicText, 15, 30);
                        drawButtons(gfx, 0, -1);
                        break;
                    case 17:
                        if (levelCleared) {
                            drawText(gfx, levelData, 15, 30);
                            drawButtons(gfx, 0, -1);
                        }
                        else {
                            drawText(gfx, dynamicText, 15, 30);
                            if (timer >= 0) {
                                drawButtons(gfx, 0, 1);
                            }
                            else {
                                drawButtons(gfx, -1, 1);
                            }
                        }
                        break;
                }
                break;
            case 8:
                drawText(gfx, textData, 15, 30);
                break;
            case 10:
            case 11:
                TileMap.paintView(gfx);
                drawHud(gfx);
                if (gameState == 10) {
                    // The result and failure boxes show strings 21 and 25, centred on the view.
                    drawBox(gfx, 21, 104, 104, 17);
                }
                else {
                    drawBox(gfx, 25, 104, 104, 17);
                }
                gfx.setColor(-13153718);
                gfx.fillRect(21, 195, 187, 12);
                drawButtons(gfx, 0, -1);
                break;
            case 12:
                TileMap.paintView(gfx);
                drawHud(gfx);
                // The controls screen places six strings at the corners by anchor: 20 is TOP|LEFT,
                // 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
                drawBox(gfx, 12, 0, 19, 20);
                drawBox(gfx, 13, 0, 18 + lineHeight + 5, 20);
                drawBox(gfx, 15, 208, 19, 24);
                drawBox(gfx, 14, 208, 18 + lineHeight + 5, 24);
                drawBox(gfx, 10, 0, 186, 36);
                drawBox(gfx, 11, 208, 186, 40);
                drawButtons(gfx, 0, -1);
                break;
            case 13:
                TileMap.paintMinimap(gfx);
                drawButtons(gfx, 2, 0);
                break;
            case 18:
                // The legend lists one row per tile image after the first four, pairing image 4 +
                // i with string 49 + i; the widest string sets the column width.
                final int legendRows = TileMap.tileImages.length - 4;
                int legendWidth = 0;
                int lineWidth;
                for (int index = legendRows; --index >= 0;) {
                    if ((lineWidth = measureText(textData, textOffsets[49 + index], textOffsets[50 + index])) > legendWidth) {
                        legendWidth = lineWidth;
                    }
                }

                legendWidth += 6;
                final int legendX = backBuffer.getWidth() - legendWidth >> 1;
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 208, 208);
                int legendY = backBuffer.getHeight() - (legendRows * lineHeight) >> 1;
                for (int index = 0; index < legendRows; index++) {
                    gfx.drawImage(TileMap.tileImages[4 + index], legendX, legendY + ((lineHeight - 3) >> 1), 20);
                    drawTextLine(gfx, textData, textOffsets[49 + index], textOffsets[50 + index], legendX + 6, legendY);
                    legendY += lineHeight;
                }
                drawButtons(gfx, 0, -1);
                break;
            case 21:
            case 22:
            case 23:
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 208, 208);
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                gfx.drawImage(overlay, 104, 104, 3);
                break;
            case 25:
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 208, 208);
                // logoGap spreads what is left of 39 - lineHeight over the title screen's gaps.
                final int logoGap = (39 - lineHeight) >> 2;
                final short titleLineStart = textOffsets[47];
                final short titleLineEnd = textOffsets[48];
                gfx.drawImage(titleImage, 104, logoGap, 17);
                gfx.drawImage(overlay, 104, (38 + (logoGap << 1)), 17);
                drawTextLine(gfx, textData, titleLineStart, titleLineEnd, backBuffer.getWidth() - measureText(textData, titleLineStart, titleLineEnd) >> 1, 169 + (logoGap * 3));
                break;
            case 28:
                TileMap.paintView(gfx);
                gfx.setColor(-12303292);
                gfx.fillRect(0, 0, 208, 21);
                gfx.fillRect(0, 208 - 20 - 1, 208, 21);
                gfx.setColor(-16777216);
                // Draws dark lines every 4 pixels between the top and bottom bars.
                for (int index = 208 - 20 - 2; (index -= 4) >= 21;) {
                    gfx.fillRect(0, index, 208, 1);
                }

                gfx.drawImage(cornerImages[0], 0, 21, 20);
                gfx.drawImage(cornerImages[1], 208, 21, 24);
                gfx.drawImage(cornerImages[2], 0, 208 - 20 - 1, 36);
                gfx.drawImage(cornerImages[3], 208, 208 - 20 - 1, 40);
                break;
            case 32:
                final short loadingStart = textOffsets[5];
                final short loadingEnd = textOffsets[6];
                final int loadingWidth = measureText(textData, loadingStart, loadingEnd);
                gfx.setColor(-16777216);
                gfx.fillRect((backBuffer.getWidth() - loadingWidth >> 1) - 2, 104 - 2, loadingWidth + 4, lineHeight + 4);
                gfx.setColor(-1);
                gfx.drawRect((backBuffer.getWidth() - loadingWidth >> 1) - 2, 104 - 2, loadingWidth + 3, lineHeight + 3);
                drawTextLine(gfx, textData, loadingStart, loadingEnd, backBuffer.getWidth() - loadingWidth >> 1, 104);
                // Lowers timer by one modulo 4 on each draw, e.g. -1, 2, 1, 0, 3.
                timer = (timer + 3)%4;
                break;
        }
    }

    /**
     * Lays out string index at full screen width, shifts the box for HCENTER, RIGHT or BOTTOM
     * anchors, then draws a black box with a white frame and the text inside. It replaces the
     * shared text layout and returns the text height.
     */
    private static final int drawBox(Graphics graphics, int index, int x, int y, int anchor) {
        setText(textData, textOffsets[index], textOffsets[index + 1], backBuffer.getWidth(), backBuffer.getHeight());
        int textHeight = getTextHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring moves left by half the widest line plus 2 pixels of padding.
            x -= (maxLineWidth >> 1) + 1 + 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= maxLineWidth + 2 + 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight + 2 + 2;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(x, y, maxLineWidth + 2, textHeight + 2);
        graphics.setColor(-1);
        graphics.drawRect(x, y, maxLineWidth + 2, textHeight + 2);
        drawText(graphics, textData, x + 1 + 1, y + 1);
        return textHeight;
    }

    /**
     * A negative index leaves that side empty; otherwise the key icon is drawn over a filled
     * square in the bottom corner.
     */
    private static final void drawButtons(Graphics graphics, int leftKey, int rightKey) {
        graphics.setColor(-13153718);
        if (leftKey >= 0) {
            graphics.fillRect(1, backBuffer.getHeight() - 20, 19, 19);
            graphics.drawImage(keyIcons[leftKey], 0, backBuffer.getHeight() - 20 - 1, 20);
        }

        if (rightKey >= 0) {
            graphics.fillRect(backBuffer.getWidth() - 20, backBuffer.getHeight() - 20, 19, 19);
            graphics.drawImage(keyIcons[rightKey], backBuffer.getWidth() - 21, backBuffer.getHeight() - 20 - 1, 20);
        }
    }

    /**
     * Adds item to the item list unless it is already there.
     */
    private static final void addItem(int item) {
        byte[] list = menuData[5];
        for (int index = list.length; --index >= 0;) {
            if (list[index] == item) {
                return;
            }
        }

        // The list grows by one and keeps its order; saveProgress stores it with a length byte.
        menuData[5] = new byte[list.length + 1];
        System.arraycopy(list, 0, menuData[5], 0, list.length);
        menuData[5][list.length] = (byte) item;
    }

    /**
     * Removes the last match and then selects item 1, whichever item was selected before; an
     * absent item changes nothing.
     */
    private static final void removeItem(int item) {
        byte[] list = menuData[5];
        for (int index = list.length; --index >= 0;) {
            if (list[index] != item) {
                continue;
            }

            menuData[5] = new byte[list.length - 1];
            System.arraycopy(list, 0, menuData[5], 0, index);
            System.arraycopy(list, index + 1, menuData[5], index, list.length - 1 - index);
            Script.vars[11] = 1;
            loadItem();
            break;
        }
    }

    /**
     * Opcode ranges: 255 goes to state 11, 254 to state 10, 253 changes the tint, 252 toggles
     * state 28, 244 removes item 5, and 245..251 add items 8..2. Below the chapter
     * threshold an opcode starts a sliding popup, below 128 it opens a text page, and from 128 up
     * it opens a help section.
     */
    protected static final void handleCommand(int opcode) {
        if (opcode == 255) {
            // Opcode 255 clears TileMap.followedUnit and opens the failure screen, state 11.
            TileMap.followedUnit = 0;
            gameState = 11;
            return;
        }
        if (opcode == 254) {
            gameState = 10;
            return;
        }
        if (opcode == 253) {
            final byte tintIndex = Script.vars[0];
            final int previousTint = tintColor;
            // For tint 2 vars[37] counts up to 99 and vars[9] becomes 4; otherwise vars[9] is 3 or
            // 2 by vars[20]. Script 15 on unit 0 follows, and the sound plays only when the tint
            // changed.
            if (tintIndex == 2 && Script.vars[37] < 99) {
                ++Script.vars[37];
            }
            tintColor = tints[tintIndex];
            // From 10 the play states count timer down, blinking the tint square, which stays
            // shown once timer rests at 0.
            timer = 10;
            if (tintColor != previousTint) {
                playSound(tintIndex + 1, 0);
            }
            if (tintIndex == 2) {
                Script.vars[9] = 4;
            }
            else if (Script.vars[20] == 0) {
                Script.vars[9] = 3;
            }
            else {
                Script.vars[9] = 2;
            }
            TileMap.units[0].queueScript(15);
            return;
        }
        if (opcode == 252) {
            // Opcode 252 toggles state 28; leaving it sets pendingClear and resumes play.
            if (gameState == 28) {
                pendingClear = true;
                gameState = 5;
                return;
            }
            gameState = 28;
            return;
        }
        if (opcode == 244) {
            removeItem(5);
            return;
        }
        if (opcode > 244) {
            addItem(251 - opcode + 2);
            return;
        }
        // popupLimits[0] applies to chapters 1-2 and popupLimits[1] to chapters 3-4.
        if (opcode < popupLimits[(chapter - 1) >> 1]) {
            // Popup strings start at levelIndexes entry 8: opcode 3 shows entries 11 to 12. The
            // same popup still sliding is not restarted.
            final short line = levelIndexes[opcode + 8];
            if (popupOffset > 0 && line == popupStart) {
                return;
            }

            popupStart = line;
            popupEnd = levelIndexes[opcode + 8 + 1];
            popupWidth = measureText(levelData, popupStart, popupEnd);
            // The slide starts so the line's left edge begins at x 187, near the bar's right end.
            popupOffset = popupWidth + backBuffer.getWidth() - 42;
            return;
        }
        if (opcode < 128) {
            // Keys are cleared so the press that led to the command does not also act on the new
            // screen.
            keyState = 0;
            setText(levelData, levelIndexes[opcode + 8], levelIndexes[opcode + 8 + 1], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
            previousState = gameState;
            gameState = 9;
            return;
        }
        keyState = 0;
        setText(textData, textOffsets[30], textOffsets[31], backBuffer.getWidth() - 30, backBuffer.getHeight() - 66);
        // Help opens on the page of section opcode - 128.
        shownPage = findPageStart(opcode - 128);
        previousState = gameState;
        gameState = 26;
        needsRedraw = true;
        titleIndex = 29;
    }

    // Returns the page that holds the target-th page break marker of the current text.
    private static final int findPageStart(int target) {
        // Counts 'p' command lines in textData and returns the page holding the target-th one;
        // target 0 is page 0, and with fewer markers the last page is returned.
        if (target == 0) {
            return 0;
        }
        int index = 0;
        int page = 0;
        for (int i = 0; i < lineBreaks.length - 1; i++) {
            if (i == pageStarts[page]) {
                ++page;
            }

            final short startIndex = lineBreaks[i];
            if ((textData[startIndex]&255) == 254) {
                if (textData[startIndex + 1] == 'p' && ++index == target) {
                    break;
                }
            }
        }
        return page;
    }

    /**
     * Renders and repaints at once, so a load on the calling thread can show its loading screen
     * first.
     */
    private void redraw() {
        render();
        repaint();
        serviceRepaints();
    }

    private static final void loadLevel(int level) {
        // Cuts scripts back to the global set, loads level levelSlot % 2 from the chapter's s
        // file, resets every script's phase and runs script 0 before the first unit update; load
        // exceptions are ignored.
        levelSlot = level;
        TileMap.resizeScripts(globalScriptCount);
        try {
            TileMap.loadLevel("/s" + chapter + ".dat", levelSlot % 2);
        } catch (Exception ignored) {}
        for (int index = TileMap.scripts.length; --index >= 0;) {
            TileMap.scripts[index].phase = 0;
        }
        tintColor = 0;
        TileMap.runScript(-1, TileMap.scripts[0]);
        // timer -1 keeps the briefing from continuing until its last page is reached.
        timer = -1;
        TileMap.updateUnits();
        // enterLevel replaces this with the briefing state right after.
        gameState = 5;
        // The unit count is cast to a byte, so more than 127 units would wrap negative.
        Script.vars[44] = (byte) TileMap.units.length;
        // vars[5] becomes one more than the highest unit index above 2 with one of the listed
        // types, and vars[45] the same with type 12 added; both stay unchanged when no unit
        // matches, and currentActor is left on the last unit checked.
        for (int index = TileMap.units.length; --index > 2;) {
            currentActor = TileMap.units[index];
            if (currentActor.typeIndex == 3 || currentActor.typeIndex == 9 || currentActor.typeIndex == 17 || currentActor.typeIndex == 13 || currentActor.typeIndex == 15 || currentActor.typeIndex
                    == 28 || currentActor.typeIndex == 25) {
                Script.vars[5] = (byte) (index + 1);
                break;
            }
        }
        for (int index = TileMap.units.length; --index > 2;) {
            currentActor = TileMap.units[index];
            if (currentActor.typeIndex == 3 || currentActor.typeIndex == 9 || currentActor.typeIndex == 17 || currentActor.typeIndex == 13 || currentActor.typeIndex == 15 || currentActor.typeIndex
                    == 28 || currentActor.typeIndex == 25 || currentActor.typeIndex == 12) {
                Script.vars[45] = (byte) (index + 1);
                break;
            }
        }
    }

    protected final void hideNotify() {
        // Keys are cleared because releases may be missed while hidden. Play drops to the pause
        // menu. A load in state 32 or a level entry in state 3 is left to the worker thread that
        // runs it, and is restarted here only when no worker runs.
        keyState = 0;
        stopSound();
        if (gameState == 5) {
            menuId = 4;
            menuCursor = 1;
            gameState = 4;
            titleIndex = 27;
        }

        else if (gameState == 32 && workerThread == null) {
            loadGameData();
        }

        else if (gameState == 3 && previousState == 27 && workerThread == null) {
            chapter = -1;
            gameState = 27;
            enterLevel();
        }
        // Makes the next render repaint the backdrop when the app is shown again.
        needsRedraw = true;
    }
}
