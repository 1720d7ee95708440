/*
 * Loads the game's packaged resources and keeps them in static tables: init reads the config
 * stream first, then strings, sprite sheets and sound clips, and last binds each trigger record to
 * its level sheet. dispatchCommand walks a numbered sequence of loading steps that reset heroes,
 * load the images flagged for a map and then load that map. Sound playback keeps one current
 * player at a time. Record-store helpers save and restore the time labels and hero state, and text
 * helpers build a status line and break strings into lines that fit the screen width.
 */
package program;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import unnamed.GameData;
import unnamed.GameDataTables;

/**
 * 游戏资源加载器。
 * 负责加载和解析游戏数据，包括地图、精灵、触发器、声音等资源。
 */
public class GameLoader implements GameData
{
    /**
     * Public switches shared with the rest of the game; nothing in this class reads them.
     */
    public static boolean debugFlag = false;
    public static boolean runFlag = true;
    public static boolean cheatFlag = false;
    public static short[][] touchLayouts;
    private static int[][] keyAliases;
    /**
     * Text table filled by loadStrings, indexed in the order the strings appear in the resource.
     */
    static String[] strings;
    /**
     * Scratch space that holds one string at a time while it is read, so each stored string may
     * hold at most 512 characters or the read throws.
     */
    private static char[] charBuffer = new char[512];
    /**
     * Set from the config stream and used by loadSheets as the number of sheets to read.
     */
    private static int sheetCount;
    static SpriteSheet[] sheets;
    /**
     * Filled by loadTriggers; stays null when the config gives a trigger count of zero.
     */
    static TriggerData[] fonts;
    static int imageCount;
    /**
     * Lazily loaded image cache; a null slot means the image has not been loaded yet or was
     * released by unloadImage.
     */
    static Image[] images;
    /**
     * Bit table read from the config, tested by dispatchCommand to decide which images a map
     * needs.
     */
    static int[] imageFlags;
    static int imageCols;
    /**
     * Stays -1 until dispatchCommand loads a level, and code that indexes per-map tables with it
     * needs a level loaded first.
     */
    static int currentMap = -1;
    /**
     * Gates playSound; when false, play requests are ignored.
     */
    static boolean soundEnabled;
    /**
     * One player slot per clip. Only the slot at currentSound holds a live player; older slots
     * keep closed players.
     */
    private static Player[] players;
    private static byte[][] soundData;
    /**
     * Index of the clip that was last started, or -1 when none has been.
     */
    private static int currentSound;
    /**
     * Output of collectItems and collectSkills. Each call replaces it with an array of exactly the
     * matching size.
     */
    public int[] filteredIds;
    static int partyIndex;
    public static String[] savedTimes;
    public static int menuIndex;
    
    /**
     * Each step depends on the ones before it: touch layouts and view size are set first, then the
     * sprite pool is filled, key aliases are bound, and only then are resources read.
     */
    public final void init() {
        GameCanvas.setTouchLayouts(GameLoader.touchLayouts);
        TileMap.initView(GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The loop below fills exactly the 90 slots reserved here, each with its own Hero.
        Sprite.initPool(90, 10);
        for (int i = 0; i < 90; ++i) {
            Sprite.addSprite(i, new Hero());
        }
        // Alias k gets the pair at position k of keyAliases.
        for (int k = 0; k < GameLoader.keyAliases.length; ++k) {
            GameCanvas.setKeyAlias(k, GameLoader.keyAliases[k]);
        }
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/cfg"));
            // The config stream order is fixed: level count, image count, image columns, the flag
            // table, sprite data, a table, then fonts. Reordering these reads breaks every read
            // after it. Counts are read as signed bytes.
            GameLoader.sheets = new SpriteSheet[GameLoader.sheetCount = in.readByte()];
            GameLoader.images = new Image[GameLoader.imageCount = in.readByte()];
            GameLoader.imageCols = in.readByte();
            GameLoader.imageFlags = DataReader.readInts(in, GameLoader.imageCount * GameLoader.imageCols);
            Sprite.loadFrameTable(in);
            DataReader.skipTable(in);
            // loadTriggers receives sheets before loadSheets has filled it, so the array exists
            // but its slots are still null at this point.
            loadTriggers(in);
            in.close();
            // These three loaders each open their own resource, so they do not depend on the
            // config stream, which is already closed.
            this.loadStrings();
            this.loadSheets();
            this.loadSounds();
            // Runs only after the sheets are loaded, because setLevel needs the filled level
            // objects. If the trigger count was zero, fonts stays null and this loop throws;
            // the catch below then swallows the error.
            for (int j = 0; j < GameLoader.fonts.length; ++j) {
                GameLoader.fonts[j].setLevel(GameLoader.sheets[GameLoader.fonts[j].levelIds[0]]);
                loadImage(GameLoader.fonts[j].glyphSheet.image);
            }
        }
        catch (Exception err) {
            // A failure at any step skips every step after it, so those tables stay empty or null.
            err.printStackTrace();
        }
    }
    
    /**
     * Reads an unsigned 16-bit string count, then for each string an unsigned 16-bit length
     * followed by that many UTF-16 chars. For example, a count of 2 and lengths 3 and 5 consume 2
     * + 2 + 6 + 2 + 10 bytes.
     */
    private void loadStrings() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/t"));
        int count = in.readShort() & 0xFFFF;
        GameLoader.strings = new String[count];
        for (int i = 0; i < count; ++i) {
            int len = in.readShort() & 0xFFFF;
            for (int j = 0; j < len; ++j) {
                GameLoader.charBuffer[j] = in.readChar();
            }
            GameLoader.strings[i] = new String(GameLoader.charBuffer, 0, len);
        }
        in.close();
    }
    
    /**
     * All sheets are read back to back from one stream, so each SpriteSheet.load must consume
     * exactly its own bytes or every later sheet is read out of step.
     */
    private void loadSheets() throws IOException {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/a"));
        for (int i = 0; i < GameLoader.sheetCount; ++i) {
            GameLoader.sheets[i] = new SpriteSheet();
            GameLoader.sheets[i].load(in);
        }
        in.close();
    }
    
    /**
     * The count is unsigned, from 0 to 255. A zero count leaves fonts unassigned.
     */
    private static void loadTriggers(final DataInputStream in) throws IOException {
        final int count = in.readByte() & 0xFF;
        if (count <= 0) {
            return;
        }
        GameLoader.fonts = new TriggerData[count];
        for (int i = 0; i < count; ++i) {
            GameLoader.fonts[i] = TriggerData.read(in, GameLoader.sheets);
        }
    }
    
    /**
     * Loads the image only once; later calls reuse the cached one. For example, index 3 reads
     * "/res/i3.png".
     */
    public static void loadImage(final int idx) {
        if (GameLoader.images[idx] == null) {
            GameLoader.images[idx] = GameCanvas.loadImageFile("/res/i" + idx + ".png");
        }
    }
    
    public static void unloadImage(final int idx) {
        // Drops the cached image so that the next loadImage call reads the file again.
        GameLoader.images[idx] = null;
    }
    
    /**
     * Runs one loading step and returns the index to continue from. Code -1 runs every step from 0
     * up to 110 in order. Code 0 resets all heroes. Codes 10 and up, below 10 plus imageCount,
     * load image (code - 10) when its flag for mapId is set. Any code at or past that range loads
     * level mapId and ends the walk by returning 110. A step that throws returns its own code, so the
     * walk goes on past it.
     */
    public static int dispatchCommand(final int mapId, final int code) {
        try {
            if (code == -1) {
                // Trace: step 0 returns 9, so the loop resumes at 10 and skips codes 1 to 9. Each
                // image step returns its own code. The first code past the image range loads the
                // level and returns 110, which ends the loop. The level step is reached only if 10
                // plus imageCount is at most 110.
                for (int i = 0; i <= 110; ++i) {
                    // each step returns the command index to continue from
                    i = dispatchCommand(mapId, i);
                }
                return 110;
            }
            if (code == 0) {
                Hero.resetAll();
                return 9;
            }
            if (code >= 10 && code < 10 + GameLoader.imageCount) {
                final int iidx = code - 10;
                // imageFlags is a bit table with imageCols columns per image. For example, image 3
                // with mapId 2 and 5 columns tests bit 17.
                if (DataReader.isSet(GameLoader.imageFlags, iidx * GameLoader.imageCols + mapId)) {
                    loadImage(iidx);
                }
                return code;
            }
            // Codes 1 to 9, and negative codes other than -1, do nothing and come back unchanged.
            if (code < 10 + GameLoader.imageCount) {
                return code;
            }
            TileMap.loadLevel(mapId);
            // Set only after loadLevel returns. If it throws, the catch returns the same code, and
            // inside the -1 walk the next index lands past the image range again, so the level
            // load is tried again with each index up to 110.
            GameLoader.currentMap = mapId;
            return 110;
        }
        catch (Exception e) {
            return code;
        }
    }
    
    /**
     * The sound resource holds an unsigned 16-bit clip count, one int that is read and discarded,
     * and then the clip bytes back to back.
     */
    private void loadSounds() {
        try {
            GameLoader.currentSound = -1;
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/snd"));
            GameLoader.players = new Player[in.readShort() & 0xFFFF];
            GameLoader.soundData = new byte[GameLoader.players.length][];
            in.readInt();
            for (int i = 0; i < GameLoader.players.length; ++i) {
                // Each clip's length comes from the clipSizes table indexed by sound number, not
                // from the file. That table must hold at least as many entries as the count read
                // from the stream.
                GameLoader.soundData[i] = new byte[clipSizes[i]];
                in.readFully(GameLoader.soundData[i]);
            }
            in.close();
        }
        catch (Exception err) {
            // If the read fails, players and soundData may be left partly filled or null, and
            // playSound on such an index then throws inside its own catch.
            err.printStackTrace();
        }
    }
    
    /** Plays the given sound; it always loops indefinitely. */
    public static void playSound(final int idx, final int loop) {
        // The loop argument is not read; the loop count is set to -1 in both branches.
        if (GameLoader.soundEnabled) {
            try {
                // Reuses the existing player when the same index is requested; a new player is
                // created only when the index changes. start() is skipped while it is already
                // playing.
                if (idx == GameLoader.currentSound && GameLoader.players[idx] != null) {
                    if (GameLoader.players[idx].getState() != Player.STARTED) {
                        GameLoader.players[idx].setLoopCount(-1);
                        GameLoader.players[idx].start();
                    }
                }
                else {
                    // Stops the old clip and then closes its player before a new one is built, so
                    // only one player holds audio resources at a time.
                    stopSound();
                    if (GameLoader.currentSound >= 0 && GameLoader.players[GameLoader.currentSound] != null) {
                        GameLoader.players[GameLoader.currentSound].close();
                    }
                    final ByteArrayInputStream in = new ByteArrayInputStream(GameLoader.soundData[idx]);
                    // Clips 0 to 6 are opened as MIDI and every higher index as WMA.
                    GameLoader.players[idx] = Manager.createPlayer(in, (idx <= 6) ? "audio/midi" : "audio/wma");
                    GameLoader.players[idx].realize();
                    GameLoader.players[idx].setLoopCount(-1);
                    GameLoader.players[idx].start();
                    // Recorded only after start succeeds, so a failed creation leaves currentSound
                    // at the previous clip.
                    GameLoader.currentSound = idx;
                    in.close();
                }
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }
    }
    
    public static void playCurrentMapSound() {
        // A negative table entry means the map has no music. currentMap must already be 0 or more,
        // because -1 passes the length test and then indexes the array at -1.
        if (GameLoader.currentMap < GameData.mapMusic.length && GameData.mapMusic[GameLoader.currentMap] >= 0) {
            playSound(GameData.mapMusic[GameLoader.currentMap], -1);
        }
    }
    
    public static void stopSound() {
        // Does nothing before any clip has been started.
        if (GameLoader.currentSound < 0) {
            return;
        }
        try {
            // currentSound is kept, so a later playSound with the same index restarts this player
            // instead of building a new one. Errors from stop are ignored.
            GameLoader.players[GameLoader.currentSound].stop();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Codes 0 to 3 need an exact value, 4 accepts 0 or 2, 5 accepts 1 or 3, 6 accepts anything,
     * and any other code rejects everything. For example, matchesCondition(2, 4) is true and
     * matchesCondition(2, 5) is false.
     */
    public static boolean matchesCondition(final int val, final int cond) {
        switch (cond) {
            case 0:
                return val == 0;
            case 1:
                return val == 1;
            case 2:
                return val == 2;
            case 3:
                return val == 3;
            case 4:
                return val == 0 || val == 2;
            case 5:
                return val == 1 || val == 3;
            case 6:
                return true;
            default: {
                return false;
            }
        }
    }
    
    /**
     * Two passes over the items: the first counts the matches so that filteredIds can be sized
     * exactly, and the second fills it with item indices. Each item owns a 13-int record in
     * eventScripts, with its type at offset 6 and a class condition at offset 9. Item 4, for
     * example, is tested at 58 and 61. Index 0 is skipped, and a null hero leaves filteredIds
     * unchanged.
     */
    public final void collectItems(final Hero hero, final int type) {
        if (hero == null) {
            return;
        }
        final int heroKind = hero.classId;
        int count = 0;
        for (int i = 1; i < Hero.itemCounts.length; ++i) {
            if (Hero.itemCounts[i] > 0 && GameDataTables.eventScripts[i * 13 + 6] == type && matchesCondition(heroKind, GameDataTables.eventScripts[i * 13 + 9])) {
                ++count;
            }
        }
        this.filteredIds = new int[count];
        int k = 0;
        for (int j = 1; j < Hero.itemCounts.length; ++j) {
            if (Hero.itemCounts[j] > 0 && GameDataTables.eventScripts[j * 13 + 6] == type && matchesCondition(heroKind, GameDataTables.eventScripts[j * 13 + 9])) {
                this.filteredIds[k++] = j;
            }
        }
    }
    
    /**
     * learnedSkills[31] holds the number of learned skills, and their ids start at slot 32. Unlike
     * collectItems, this stores record offsets (id times 13), not ids: skill 5 is stored as 65.
     * Only skills whose record begins with a value above zero are kept.
     */
    public final void collectSkills(final Hero hero) {
        if (hero == null) {
            return;
        }
        int count = 0;
        for (int i = 0; i < hero.learnedSkills[31]; ++i) {
            if (GameDataTables.eventScripts[hero.learnedSkills[i + 32] * 13] > 0) {
                ++count;
            }
        }
        this.filteredIds = new int[count];
        int k = 0;
        for (int j = 0; j < hero.learnedSkills[31]; ++j) {
            final int idx = hero.learnedSkills[j + 32] * 13;
            if (GameDataTables.eventScripts[idx] > 0) {
                this.filteredIds[k++] = idx;
            }
        }
    }
    
    /**
     * All slots are written with writeUTF into a single record, which is added once and then
     * always overwritten as record 1.
     */
    public static void saveTimes() {
        try {
            final RecordStore record = RecordStore.openRecordStore("FENGMOJIE2TIMESAVE", true);
            final ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteout);
            try {
                for (int i = 0; i < GameLoader.savedTimes.length; ++i) {
                    out.writeUTF(GameLoader.savedTimes[i]);
                }
            }
            catch (Exception ex) {
                System.out.println("saveTime error");
            }
            final byte[] data = byteout.toByteArray();
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            }
            else {
                record.setRecord(1, data, 0, data.length);
            }
            record.closeRecordStore();
        }
        catch (Exception err) {
            System.out.println("saveTime error " + err.toString());
        }
    }
    
    /**
     * Reads the slots back in the order saveTimes wrote them. If the read stops early, the earlier
     * slots are already updated and the rest keep their old values. An empty store leaves the
     * defaults untouched.
     */
    public static void loadTimes() {
        try {
            final RecordStore record = RecordStore.openRecordStore("FENGMOJIE2TIMESAVE", true);
            if (record.getNumRecords() == 0) {
                record.closeRecordStore();
                return;
            }
            try {
                final byte[] data = record.getRecord(1);
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < GameLoader.savedTimes.length; ++i) {
                    GameLoader.savedTimes[i] = input.readUTF();
                }
            }
            catch (Exception ex) {}
            record.closeRecordStore();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Each save slot uses its own record store, named from the slot key. The byte layout read here
     * must match savePersonState field by field, or every later field shifts.
     */
    public static void loadPersonState(final String slotKey) {
        try {
            final RecordStore record = RecordStore.openRecordStore(slotKey + "personstate", true);
            if (record.getNumRecords() == 0) {
                record.closeRecordStore();
                return;
            }
            try {
                final byte[] data = record.getRecord(1);
                final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < Hero.actionIds.length; ++i) {
                    for (int j = 0; j < Hero.actionIds[i].length; ++j) {
                        Hero.actionIds[i][j] = input.readShort();
                    }
                    for (int j = 0; j < Hero.slotX.length; ++j) {
                        Hero.slotX[i][j] = input.readByte();
                        Hero.slotY[i][j] = input.readByte();
                    }
                    // One extra byte after the pairs fills slotY column 4.
                    Hero.slotY[i][4] = input.readByte();
                    Hero.unlocked[i] = input.readBoolean();
                }
                // These settings are shared by all heroes and come after the per-hero blocks.
                GameMenu.blurEnabled = input.readBoolean();
                Hero.sharedPoints = input.readInt();
            }
            catch (Exception ex) {
                System.out.println("loadPersonState error");
            }
            record.closeRecordStore();
        }
        catch (Exception err) {
            System.out.println("loadPersonState error");
            err.printStackTrace();
        }
    }
    
    /**
     * Writes in the same order that loadPersonState reads, so a change to one method needs the
     * same change in the other.
     */
    public static void savePersonState(final String slotKey) {
        try {
            final RecordStore record = RecordStore.openRecordStore(slotKey + "personstate", true);
            final ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteout);
            try {
                for (int i = 0; i < Hero.actionIds.length; ++i) {
                    for (int j = 0; j < Hero.actionIds[i].length; ++j) {
                        out.writeShort(Hero.actionIds[i][j]);
                    }
                    for (int j = 0; j < Hero.slotX.length; ++j) {
                        out.writeByte(Hero.slotX[i][j]);
                        out.writeByte(Hero.slotY[i][j]);
                    }
                    out.writeByte(Hero.slotY[i][4]);
                    out.writeBoolean(Hero.unlocked[i]);
                }
                out.writeBoolean(GameMenu.blurEnabled);
                out.writeInt(Hero.sharedPoints);
            }
            catch (Exception ex) {
                System.out.println("savepersonstate error");
            }
            // Even after a write error the partial buffer is stored, and loadPersonState then
            // stops where the data ends.
            final byte[] data = byteout.toByteArray();
            if (record.getNumRecords() == 0) {
                record.addRecord(data, 0, data.length);
            }
            else {
                record.setRecord(1, data, 0, data.length);
            }
            record.closeRecordStore();
        }
        catch (Exception err) {
            System.out.println("savepersonstate error " + err.toString());
        }
    }
    
    /**
     * Builds text such as "Lv:05  时间:03-07  09:04t场景:" followed by the map name, using hero 0's
     * stat 0 and the device's current local time. Every number is zero-padded to two digits, and a
     * level of 100 or more is printed in full.
     */
    public static String getStatusText() {
        String builtString = "";
        final Hero hero = Hero.getHero(0, 0);
        final int level = hero.getStat(0);
        String levelStr = null;
        if (level < 10) {
            levelStr = "0" + level;
        }
        else {
            levelStr = "" + level;
        }
        builtString = builtString + "Lv:" + levelStr;
        builtString += "  时间:";
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // MONTH is zero-based, hence the +1.
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        if (month.length() < 2) {
            month = "0" + month;
        }
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        if (day.length() < 2) {
            day = "0" + day;
        }
        String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        if (hour.length() < 2) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(cal.get(Calendar.MINUTE));
        if (minute.length() < 2) {
            minute = "0" + minute;
        }
        builtString = builtString + month + "-" + day + "  " + hour + ":" + minute;
        builtString += "t场景:";
        // Needs a level to be loaded; with currentMap still at -1 this index throws.
        builtString += GameData.locationNames[GameLoader.currentMap];
        return builtString;
    }
    
    /**
     * Splits only at '+' characters, then wraps each part to the screen width minus 10. For
     * example, "a++b" first gives "a", "" and "b". The empty part wraps to no lines, so it
     * disappears from the result. An empty string gives an empty array.
     */
    public static String[] splitByPlus(final String str, final char delim) {
        final Vector lines = new Vector();
        StringBuffer part = new StringBuffer();
        for (int pos = 0; pos < str.length(); ++pos) {
            if (str.charAt(pos) != '+') {
                part.append(str.charAt(pos));
            }
            // The last character closes the final part, so text after the last '+' is kept, and a
            // trailing '+' adds no empty part.
            if (str.charAt(pos) == '+' || pos == str.length() - 1) {
                lines.addElement(part.toString());
                part = new StringBuffer();
            }
        }
        final String[] parts = new String[lines.size()];
        for (int i = 0; i < parts.length; ++i) {
            parts[i] = (String)lines.elementAt(i);
        }
        lines.removeAllElements();
        for (int i = 0; i < parts.length; ++i) {
            final String[] wrapped = wrapText(parts[i], GameCanvas.screenWidth - 10, GameCanvas.font);
            for (int k = 0; k < wrapped.length; ++k) {
                lines.addElement(wrapped[k]);
            }
        }
        final String[] result = new String[lines.size()];
        for (int j = 0; j < result.length; ++j) {
            result[j] = (String)lines.elementAt(j);
        }
        return result;
    }
    
    /**
     * Makes two passes with the same rule: the first counts lines and the second records where
     * each line starts. The character that pushes the width past the limit begins the next line.
     * For example, with every glyph 10 wide, a limit of 25 and "abcdef", the width passes 25 at c
     * and at e, giving "ab", "cd" and "ef".
     */
    public static String[] wrapText(final String text, final int lineLimit, final Font font) {
        String[] lines = null;
        if (text == null || text.equals("")) {
            return new String[0];
        }
        int lineCount = 1;
        int charsWidthSum = 0;
        final int len = text.length();
        for (int j = 0; j < len; ++j) {
            charsWidthSum += font.charWidth(text.charAt(j));
            if (charsWidthSum > lineLimit) {
                ++lineCount;
                charsWidthSum = font.charWidth(text.charAt(j));
            }
        }
        if (lineCount == 1) {
            lines = new String[1];
            lines[0] = text;
            return lines;
        }
        lines = new String[lineCount];
        // Entry 0 stays 0 because new int arrays start zeroed, so the first line begins at the
        // start of the text.
        final int[] insertPositions = new int[lineCount];
        int lineIndex = 0;
        charsWidthSum = 0;
        for (int k = 0; k < len; ++k) {
            charsWidthSum += font.charWidth(text.charAt(k));
            if (charsWidthSum > lineLimit) {
                ++lineIndex;
                insertPositions[lineIndex] = k;
                charsWidthSum = font.charWidth(text.charAt(k));
            }
        }
        for (int l = 0; l < lineCount - 1; ++l) {
            lines[l] = text.substring(insertPositions[l], insertPositions[l + 1]);
        }
        lines[lineCount - 1] = text.substring(insertPositions[lineCount - 1]);
        return lines;
    }
    
    public static String[] splitByWidth(final String str) {
        // Uses the width of one sample glyph, so each line holds a fixed number of characters
        // whatever their real widths. For example, a 176-pixel screen and a 12-pixel glyph give
        // 166 / 12 = 13 per line, and 30 counted characters give 3 lines.
        final int glyphWidth = GameCanvas.font.stringWidth("\u6e38");
        int charsPerLine = GameCanvas.screenWidth - 10;
        charsPerLine /= glyphWidth;
        int lineCount = 0;
        int charCount = 0;
        for (int i = 0; i < str.length(); ++i) {
            // 'r' and 'g' are not counted as visible characters
            if (str.charAt(i) != 'r' && str.charAt(i) != 'g') {
                ++charCount;
            }
        }
        // Rounds up, so a partial last line still gets an entry. An empty string gives 0 lines. A
        // glyph wider than the screen minus 10 makes charsPerLine zero, and this division then
        // throws.
        if (charCount % charsPerLine == 0) {
            lineCount = charCount / charsPerLine;
        }
        else {
            lineCount = charCount / charsPerLine + 1;
        }
        final String[] lines = new String[lineCount];
        for (int j = 0; j < lines.length; ++j) {
            if (j < lines.length - 1) {
                // Cuts fall at raw indices, so the skipped characters still take up positions
                // inside each line. Only the line count is computed without them.
                lines[j] = str.substring(j * charsPerLine, (j + 1) * charsPerLine);
            }
            else {
                lines[j] = str.substring(j * charsPerLine, str.length());
            }
        }
        return lines;
    }
    
    static {
        GameLoader.touchLayouts = new short[][] { { 514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390 }, { 12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388 }, { 0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390 }, { 514, 0, -30, 30, 0, 16389 }, { 4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388 } };
        GameLoader.keyAliases = new int[][] { { 50, 16384 }, { 56, 16385 }, { 52, 16386 }, { 54, 16387 }, { 53, 16388 } };
        // Three save-time slots. Each holds the text "null" until loadTimes reads stored values.
        GameLoader.savedTimes = new String[] { "null", "null", "null" };
    }
}
