package program;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameDataTables;

public final class GameMenu extends GameLoader {
    private static String[] commandLabels;
    private static Sprite bannerSprite;
    private static Sprite iconSprite;
    private static Sprite portraits;
    private static Sprite mageSprite;
    private static Sprite knightSprite;
    private static Sprite frameImages;
    private static Sprite banner;
    private static Sprite dotSprite;
    private static SpriteSheet arrows;
    private static SpriteSheet borderTiles;
    static SpriteSheet cursorFrame;
    private static SpriteSheet iconSword;
    private static SpriteSheet buttonTiles;
    private static SpriteSheet barTiles;
    private static SpriteSheet iconRing;
    private static SpriteSheet iconScroll;
    private static SpriteSheet battleState;
    private static SpriteSheet iconGem;
    private static Image backgroundImage;
    static Image loadingBack;
    static Image loadingBar;
    private static Image overlayImage;
    private static int[] panelBounds = new int[4];
    private static int[] rectBuffer = new int[6];
    private static Item dialogBox;
    private static TextRenderer font;
    static boolean dialogPending;
    private static String currentMapName;
    public static boolean inResult = false;
    private static String lastMessage;
    /**
     * Same length as actionCodes, which suggests one action code for each dialog line.
     */
    private static String[] dialogLines = new String[8];
    private static byte[] actionCodes = new byte[8];
    private static int scrollOffset;
    private static int hoverIndex;
    private static int mode;
    private static int[] bounds = new int[6];
    static int cursor;
    private static int battleMode;
    private static boolean inDialog;
    private static int dialogIndex;
    private static int cursorX;
    private static boolean hasLink;
    static boolean loaded;
    private static int scrollPos;
    static int counter;
    static int frameCounter2;
    static boolean isDirty;
    private static int battleTurn;
    private static Hero focusUnit;
    static int goldAmount;
    static int expPoints;
    static int levelCap;
    private static int animTimer;
    static int dayCount;
    private static int pendingRoll;
    private static int actionChoice;
    private static int focusIndex;
    private static boolean actionPending;
    private static boolean actionDone;
    private static int optionCursor;
    private static String[] mainMenuItems = {"新游戏", "继续游戏", "声音", "帮助", "关于", "退出"};
    public static boolean debugMode = false;
    static boolean isNightMode = false;
    static boolean isWeatherOn = false;
    static boolean creditsActive = false;
    static byte selectedSlot = -1;
    static int anchorX = 60;
    static int anchorY = 120;
    static int overlayColor;
    static int arrowTick;
    static int arrowFrame = 0;
    static int rowIndex = 0;
    static int menuCursor = 0;
    static int menuState = 1;
    private static boolean firstRun = true;
    public static Image splashImage;
    public static String[] textLines;
    public static int textLineCount;
    public static int textScroll = 0;
    public static boolean textVisible = false;
    private static int lastTick = Integer.MIN_VALUE;
    private static int randomSeed = 1774;
    /**
     * Holds 100 effects with four short fields each.
     */
    private static short[][] effectSlots = new short[100][4];
    static boolean effectsActive = false;
    private Image bufferImage = null;
    private int frameIndex = 0;
    private int frameStep = 1;
    private int offsetX;
    private int offsetY;
    public static boolean menuOpen = false;
    static int[] savedValues;
    private static String[] statTitles = {"角色", "内功", "装备", "物品", "任务", "系统"};
    private static boolean equipMode = false;
    private static String[] equipTabNames = {"装备", "技能"};
    private static int blinkFrame;
    private int listTop = 0;
    private int[] slotIndices = new int[5];
    private int selectedSlotIndex;
    private boolean confirming = false;
    private int confirmChoice;
    private boolean detailShown = false;
    private static String[] menuLabels = {"保存游戏", "读取游戏", "声音", "游戏帮助", "回主菜单"};
    private static int systemCursor;
    /**
     * These four tables are indexed together by direction. directionFrames gives the frame and
     * dirDx and dirDy give the matching offset.
     */
    private static int[] directionFrames = {40, 39, 41, 38};
    private static int[] dirDx = {-2, 61, 0, -61};
    private static int[] dirDy = {-60, 0, 61, -1};
    private static int directionIndex = 0;
    /**
     * Pairs of x and y offsets, ten points in all.
     */
    private static int[] pointOffsets = {-1, -27, 14, -22, 24, -9, 25, 8, 16, 21, -1, 26, -17, 21, -26, 8, -25, -9, -15, -22};
    private static String[] statNames = {"天运", "添加人物暴击率", "阳极", "添加人物攻击力", "地阁", "添加人物暴击力",
            "阴聚", "添加人物防御力"};
    private static int statCursor;
    private static String[] combatStatNames = {"暴击率", "攻击力", "暴击力", "防御力"};
    /**
     * Each entry lines up with the stat at the same index in combatStatNames.
     */
    private static int[] statGains = {1, 3, 3, 2};
    private static Hero activeCharacter = null;
    private static int shopCursor;
    private static boolean isShopOpen = false;
    private static int rowsPerPage = 10;
    private static boolean inItemSelect;
    private static boolean inTargetSelect;
    private static int heroIndex;
    private static int buttonIndex;
    private int listCursor;
    private Hero partyLeader = null;
    private static boolean hasBuffDouble = false;
    private static boolean gridFocused = false;
    private static boolean hasUnlockCap = false;
    private static int activeTab = 1;
    private static boolean menuActive = true;
    private String[] itemTypeNames = {"获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "获取飞行", "获取打折卡"};
    public static int expMultiplier = 1;
    public static byte cameraMode = -1;
    public static boolean doubleExp = false;
    private static int[] rankTable;
    private static int nextSlotIndex;
    private static String[] shopActions;
    private static String[] itemActions;
    private static short[][] entryTable;
    private static boolean initDone;
    private static int[] facingTable;
    private static int[] ownedCounts;
    private static boolean isAnimating;
    private static short[] sineTable;
    static boolean hintShown;
    static boolean battleOver;
    private static int introTimer;
    private static int outroTimer;
    private static boolean autoSave;
    private static int stageTimer;
    private static int resetCounter;
    private static int[] levelScores;
    private static String[][] attributeNames;
    static int layoutCursor;
    private static int idleTimer;

    static {
        String[] shopDescriptions = {"获取潜能点", "获取10000两金钱", "获取后张君宝等级提升三级", "获取后经验掉落2倍",
                "获取后可解除等级上限", "获取后,实现不遇敌", "获取后,支付金币时打七折"};
        nextSlotIndex = 0;
        shopActions = new String[]{"买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于"};
        itemActions = new String[]{"购买", "卖出", "使用", "技能", "取消", "攻击", "逃跑", "防御"};
        // Rows differ in length, so any reader of entryTable must check each row's length on its
        // own.
        entryTable = new short[][]{{0, 4, 4, 0}, {1, 5, 4, 0}, {5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11}};
        initDone = true;
        facingTable = new int[4];
        ownedCounts = new int[4];
        isAnimating = false;
        hintShown = false;
        battleOver = false;
        introTimer = 0;
        outroTimer = 0;
        autoSave = false;
        levelScores = new int[]{0, 18, 18, 24, 24, 18, 30, 16, 0};
        attributeNames = new String[][]{{"[ ", "] ", "{ ", "} "}, {"武器", "盔甲", "坐骑"}};
        layoutCursor = -1;
    }

    /**
     * 功能:生成每度一项、放大1024倍的正弦表
     */
    public GameMenu() {
        // Builds a sine table scaled by 1024, one entry per degree, so angle lookups need no
        // floating point. The table is static, so every new GameMenu rebuilds it in place.
        sineTable = new short[360];
        // 57 approximates degrees per radian. Cosine starts at 1024 and is held multiplied by 57
        // so the integer steps keep some precision.
        int cos = 1024 * 57;
        int sin = 0;
        // Each step uses the new sine to update cosine, then the new cosine to update sine. This
        // small-angle rotation keeps the values on a circle without calling Math.
        for (int angle = 0; angle < 360; angle++) {
            int value = sin / 57;
            sineTable[angle] = (short) value;
            cos -= value;
            sin += cos / 57;
        }
        // The integer recurrence drifts over half a turn, so the points where sine must be exactly
        // 0 and -1024 are set outright.
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    /**
     * 功能:方框
     *
     * @param graphics
     * @param x
     * @param y
     * @param width
     * @param height
     * @param color
     */
    public static void fillArea(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * 功能:绘制边框
     *
     * @param graphics
     * @param x
     * @param y
     * @param width
     * @param height
     * @param bool
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean bool) {
        int[] rect = new int[6];
        arrows.getFrameRect(rect, 4);
        graphics.setColor(0xfff6c6);
        graphics.fillRect(x + rect[2], y + rect[3], width - 2 * rect[2], height - (rect[3] << 1));
        int borderHeight;
        // Counts tiles as the inner width divided by the tile width, rounded up, so a partly
        // filled last tile is still drawn. For example, an inner width of 50 with 8-pixel tiles
        // gives 7 tiles.
        for (int i = 0; (width - 2 * rect[2]) % rect[2] == 0 ? i < (width - 2 * rect[2]) / rect[2] : i < (width - 2 * rect[2]) / rect[2] + 1; ++i) {
            arrows.drawFrame(graphics, 0, x + rect[2] + i * rect[2], y + rect[2], false);
            arrows.drawFrame(graphics, 1, x + rect[2] + i * rect[2], y + height, false);
        }
        // Same rounded-up count for the left and right edges, using tile height against the inner
        // height.
        for (int i = 0; (height - (rect[3] << 1)) % rect[3] == 0 ? i < (height - (rect[3] << 1)) / rect[3] : i < (height - (rect[3] << 1)) / rect[3] + 1; ++i) {
            arrows.drawFrame(graphics, 2, x, y + (rect[3] << 1) + rect[3] * i, false);
            arrows.drawFrame(graphics, 3, x + width - rect[2], y + (rect[3] << 1) + rect[3] * i, false);
        }
        // Corners are drawn after the edges so they cover any overhang from the rounded-up edge
        // tiles.
        arrows.drawFrame(graphics, 4, x, y + rect[3], false);
        arrows.drawFrame(graphics, 5, x + width - rect[2], y + rect[3], false);
        arrows.drawFrame(graphics, 6, x, y + height, false);
        arrows.drawFrame(graphics, 7, x + width - rect[2], y + height, false);
        // Saves the border height before rect is overwritten with frame 8's size below.
        borderHeight = rect[3];
        arrows.getFrameRect(rect, 8);
        // The marker is drawn only when the caller asks for it and the space inside the top and
        // bottom borders is at least as tall as the marker.
        if (bool && height - (borderHeight << 1) >= rect[3]) {
            arrows.drawFrame(graphics, 8, x + width - rect[2] - 5, y + height - 5, false);
        }
    }

    /**
     * 功能:绘制tabs
     */
    private static void drawTabs(Graphics graphics) {
        // Six tabs spaced 35 pixels apart, one for each entry in statTitles. Frame 17 highlights
        // only the tab at focusIndex.
        for (int i = 0; i < 6; ++i) {
            if (i == focusIndex) {
                arrows.drawFrame(graphics, 17, 14 + i * 35, 29, false);
            }
            // Anchor 20 is LEFT | TOP in MIDP Graphics.
            triggers[0].drawString(statTitles[i], graphics, 20 + i * 35, 25, 20);
        }
    }

    /**
     * 功能:绘制人物属性
     */
    private static void drawCharacterInfo(Graphics graphics, int x, int y, boolean isLeader, Hero hero, int side) {
        // The leader always uses knightSprite. Other heroes use portraits or mageSprite depending
        // on side, and any other side value draws no figure.
        if (isLeader) {
            knightSprite.setAction(hero.faceId + 4, 0x40f);
            knightSprite.setPosition(34, y + 50, false);
            knightSprite.paint(graphics, 0, 0);
        } else if (side == 0) {
            portraits.setAction(hero.faceId, 0x40f);
            portraits.setPosition(34, y + 50, false);
            portraits.paint(graphics, 0, 0);
        } else if (side == 1) {
            mageSprite.setAction(hero.faceId, 0x40f);
            mageSprite.setPosition(34, y + 50, false);
            mageSprite.paint(graphics, 0, 0);
        }
        // Anchor 17 is HCENTER | TOP, centring the name under the portrait.
        triggers[0].drawString(strings[hero.getStat(8)], graphics, 33, y + 55 + triggers[0].getTopOffset(), 17);
        triggers[0].drawString(new StringBuffer().append("等级").append(hero.getStat(0)).append("级").toString(), graphics, 58, y + 10 + triggers[0].getTopOffset(), 20);
        triggers[1].drawString(new StringBuffer().append("").append(hero.getStat(0)).toString(), graphics, 86, y + 12 + triggers[1].getTopOffset(), 20);
        triggers[0].drawString("体力", graphics, 58, y + 10 + 18 + triggers[0].getTopOffset(), 20);
        triggers[1].drawString(new StringBuffer().append(hero.getStat(10)).append("/").append(hero.getStat(11)).toString(), graphics, 86, y + 12 + 18 + triggers[1].getTopOffset(), 20);
        // Bar length is 62 pixels times current over maximum. For example, 30 of 120 fills 15
        // pixels.
        for (int i = 0; i < 62; ++i) {
            if (i < 62 * hero.getStat(10) / hero.getStat(11)) {
                arrows.drawFrame(graphics, 33, 86 + i * 1, y + 12 + 18 + triggers[1].getTopOffset() + 3, false);
            }
        }

        triggers[0].drawString("真气", graphics, 58, y + 10 + 36 + triggers[0].getTopOffset(), 20);
        triggers[1].drawString(new StringBuffer().append(hero.getStat(15)).append("/").append(hero.getStat(16)).toString(), graphics, 86, y + 12 + 36 + triggers[1].getTopOffset(), 20);
        for (int i = 0; i < 62; ++i) {
            if (i < 62 * hero.getStat(15) / hero.getStat(16)) {
                arrows.drawFrame(graphics, 32, 86 + i * 1, y + 12 + 36 + triggers[1].getTopOffset() + 3, false);
            }
        }
        triggers[0].drawString("经验", graphics, 58, y + 10 + 54 + triggers[0].getTopOffset(), 20);
        // At or past the last table level there is no next threshold, so the target is shown as 0
        // instead of indexing past the array.
        triggers[1].drawString(new StringBuffer().append(hero.getStat(1)).append("/").append(hero.getStat(0) >= GameDataTables.levelExpThresholds.length ? 0 : (int)GameDataTables.levelExpThresholds[hero.getStat(0)]).toString(), graphics, 86, y + 12 + 54 + triggers[1].getTopOffset(), 20);
        for (int i = 0; i < 62; ++i) {
            // 满级时没有下一级经验值, 不画经验条
            if (hero.getStat(0) < GameDataTables.levelExpThresholds.length
                    && i < 62 * hero.getStat(1) / GameDataTables.levelExpThresholds[hero.getStat(0)]) {
                arrows.drawFrame(graphics, 31, 86 + i * 1, y + 12 + 54 + triggers[1].getTopOffset() + 3, false);
            }
        }

        triggers[0].drawString("暴击", graphics, 154, y + 10 + triggers[0].getTopOffset(), 20);
        // Critical rate is the sum of column 11 of three 13-wide rows picked by stats 2, 4 and 6,
        // plus 3 for each bonus point in slot 2.
        triggers[1].drawString(new StringBuffer().append("").append(GameDataTables.eventScripts[hero.getStat(2) * 13 + 11] + GameDataTables.eventScripts[hero.getStat(4) * 13 + 11] + GameDataTables.eventScripts[hero.getStat(6) * 13 + 11] + hero.bonusPoints[2] * 3).toString(), graphics, 189, y + 13 + triggers[1].getTopOffset(), 20);
        triggers[0].drawString("攻击", graphics, 154, y + 28 + triggers[0].getTopOffset(), 20);
        triggers[1].drawString(new StringBuffer().append("").append(hero.getStat(20)).toString(), graphics, 189, y + 31 + triggers[1].getTopOffset(), 20);
        triggers[0].drawString("防御", graphics, 154, y + 46 + triggers[0].getTopOffset(), 20);
        triggers[1].drawString(new StringBuffer().append("").append(hero.getStat(25)).toString(), graphics, 189, y + 49 + triggers[1].getTopOffset(), 20);
        drawFooter(graphics);
    }

    /**
     * 功能:绘制文本框
     *
     * @param graphics
     * @param x
     * @param y
     * @param width
     * @param height
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Saves the caller's colour and restores it at the end, so drawing a frame leaves Graphics
        // state unchanged.
        int color = graphics.getColor();
        graphics.setColor(8802321);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xfff6c6);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(0xeedf94);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        graphics.setColor(color);
    }

    /**
     * 功能:绘制闪动的四角箭头
     */
    private static void drawBlinkArrows(Graphics graphics, int x, int y, int w, int h) {
        int[] rect = new int[6];
        // Comparing before the increment makes the counter run 1 to 8, then 0, a nine-frame cycle.
        if (blinkFrame++ == 8) {
            blinkFrame = 0;
        }
        arrows.getFrameRect(rect, 42);
        // blinkFrame % 8 == 0 holds for 8 and for 0. The corner arrows therefore spread 3 pixels
        // outward on two consecutive frames out of every nine.
        arrows.drawFrame(graphics, 42, x + ((blinkFrame % 8 == 0) ? -3 : 0), y + rect[3], false);
        arrows.drawFrame(graphics, 44, x + ((blinkFrame % 8 == 0) ? -3 : 0), y + h, false);
        arrows.drawFrame(graphics, 43, x + w - rect[2] + ((blinkFrame % 8 == 0) ? 3 : 0), y + rect[3], false);
        arrows.drawFrame(graphics, 45, x + w - rect[2] + ((blinkFrame % 8 == 0) ? 3 : 0), y + h, false);
    }

    /**
     * 功能:绘制底部图标和金钱数
     */
    private static void drawFooter(Graphics graphics) {
        // Drawn 4 pixels above the screen bottom. The amount of money follows 20 pixels to the
        // right.
        arrows.drawFrame(graphics, 20, 80, Screen.height - 4, false);
        triggers[1].drawString(new StringBuffer().append("").append(Hero.money).toString(), graphics, 100, Screen.height - 5, 20);
    }

    private static void drawButtonBar(Graphics graphics, String left, String right, int w, int h) {
        int[] rect = new int[6];
        arrows.getFrameRect(rect, 17);
        // The shift binds looser than the subtraction, so this is (screen width - w) / 2, which
        // centres the bar. For example, a 240-pixel screen with w = 200 gives x = 20.
        int x = Screen.width - w >> 1;
        // This is the bottom edge of an h-high box centred vertically.
        int y = Screen.height - (Screen.height - h >> 1);
        int x1 = x + w;
        // Null and empty labels both hide their button, so either side can be left out.
        if (left != null && !"".equals(left)) {
            arrows.drawFrame(graphics, 17, x, y, false);
            triggers[0].drawString(left, graphics, x + 6, y - 4, 20);
        }
        if (right != null && !"".equals(right)) {
            arrows.drawFrame(graphics, 17, x1 - rect[2], y, false);
            // Anchor 24 is RIGHT | TOP, so the right label ends 6 pixels inside the bar's right
            // edge.
            triggers[0].drawString(right, graphics, x1 - 6, y - 4, 24);
        }
    }


}
