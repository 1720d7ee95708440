/*
 * Runs every menu-like screen of the game through one per-frame entry point, drawScreen, which
 * switches on screenState to draw and handle input for the splash, option, loading, map, shop,
 * save and battle screens. setScreen does the entry work for each screen and stores the new state
 * only at the end, so each case still sees the screen being left. On the map screen, paintPage
 * draws the six-tab in-game menu, and drawBattleScene runs a turn-based battle driven by
 * commandPhase. Pop-ups go through openDialog into shared static fields that paintDialog draws and
 * closeDialog dismisses, with applyAction carrying out the chosen command. Item and skill data
 * come from GameDataTables.eventScripts, read as records of 13 shorts.
 */
package program;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameData;
import unnamed.GameDataTables;

/**
 * 游戏菜单类
 * 负责处理游戏中的菜单系统，包括物品、存档、声音、帮助、消息列表等功能
 * 继承自GameLoader类
 */
public final class GameMenu extends GameLoader {
    /**
     * Filled on entry to screen 5 by splitting one random entry of GameData.loadingTips, then
     * drawn by state 5 one entry per 25 pixels down from mid-screen through drawColoredText.
     */
    private static String[] commandLabels; // 加载界面的提示文字
    /**
     * Splash sprite created in state 0 and switched to frame sets 3 and then 1 as each animation
     * finishes; state 2 detaches it and sets it to null. setScreen(4) treats null as "shared
     * sheets not loaded yet" and reuses the field for the menu sprite whose sheet becomes arrows.
     */
    private static Sprite bannerSprite;
    /**
     * Second splash sprite, created in state 1 near the bottom edge and detached in state 2
     * together with bannerSprite.
     */
    private static Sprite iconSprite;
    /**
     * The portraits, knightSprite and mageSprite fields are created together in setScreen(4) from
     * sprite type 163, once knightSprite is still null; drawCharacterInfo chooses among them per
     * hero row.
     */
    private static Sprite portraits;
    private static Sprite mageSprite;
    private static Sprite knightSprite;
    /**
     * Effect sprite for battle command 11, created on demand, drawn three times per frame in phase
     * 11 and detached once that phase ends.
     */
    private static Sprite frameImages;
    /**
     * Both banner and dotSprite come from sprite type 189; banner's sheet becomes borderTiles, and
     * dotSprite marks the chosen slot on the battle command wheel.
     */
    private static Sprite banner;
    private static Sprite dotSprite;
    // 箭头图
    private static SpriteSheet arrows;
    /**
     * Sheet of banner, drawn as frame 1 behind the battle command wheel in paintDialog.
     */
    private static SpriteSheet borderTiles;
    /**
     * Item icon sheet; the frame drawn for an item is field 8 of its record. Its image is loaded
     * again on every pass through the setScreen(4) setup block.
     */
    static SpriteSheet cursorFrame;
    /**
     * iconSword through iconGem are seven portrait sheets loaded together from frame types 173 to
     * 179. Dialog pages pick one by the low byte of their first value, and the battle status bar
     * picks one of the first four by classId.
     */
    private static SpriteSheet iconSword;
    private static SpriteSheet buttonTiles;
    private static SpriteSheet barTiles;
    private static SpriteSheet iconRing;
    private static SpriteSheet iconScroll;
    private static SpriteSheet battleState;
    private static SpriteSheet iconGem;
    /**
     * Loaded when screen 4 is entered and released when the loading screen (5) is entered, so the
     * option screen image is not kept during play.
     */
    private static Image backgroundImage;
    /**
     * loadingBack and loadingBar are cut from one image on the first entry to screen 5: the back
     * is 185 by 53 from (1, 0) and the bar is 106 by 9 from (0, 53).
     */
    static Image loadingBack;
    static Image loadingBar;
    private static Image overlayImage;
    /**
     * x, y, width and height of the list area, recomputed by drawListScreen every frame from the
     * full screen and then handed to buildList.
     */
    private static int[] panelBounds = new int[4];
    /**
     * Holds a copy of the first four bounds values, the pop-up rectangle that paintDialog lays its
     * lines out against.
     */
    private static int[] rectBuffer = new int[6];
    /**
     * Text box for story dialog pages and for the confirm screens; drawConfirm creates it when
     * setScreen(4) has not.
     */
    private static Item dialogBox;
    /**
     * Scrollable list shared by the shop, battle list, help and about screens. Its lineHeight also
     * sets the line pitch of every pop-up.
     */
    private static Item choiceMenu;
    /**
     * Set by setScreen for screens 11, 12, 13 and 16 so that drawConfirm lays out its message once
     * on the next frame and then clears the flag.
     */
    static boolean dialogPending;
    /**
     * Holds the tooltip line for the selected list entry, built by buildItemTip and drawn by
     * drawTip; it becomes empty when nothing is selected.
     */
    private static String currentMapName;
    /**
     * True while a pop-up opened by openDialog is on screen; closeDialog clears it. While it is
     * set, many screens draw paintDialog and skip their own input.
     */
    public static boolean inResult = false;
    /**
     * Title line of the pop-up, drawn outlined above the body lines; null means no title row,
     * which also makes the pop-up one row shorter.
     */
    private static String lastMessage;
    /**
     * dialogLines and actionCodes hold up to eight pop-up rows and the action code of each row;
     * openMenu fills both from entryTable, and the text pop-ups fill only the lines.
     */
    private static String[] dialogLines = new String[8];
    private static byte[] actionCodes = new byte[8];
    /**
     * Value passed to openMenu: a record offset for the buy and sell menus, whose price
     * applyAction reads, or a party index for the battle wheel.
     */
    private static int dialogTarget;
    /**
     * Number of dialogLines rows the pop-up shows and the upper bound of its cursor.
     */
    private static int lineTotal;
    /**
     * Kind of pop-up: the menu id 0, 1 or 2 from openMenu, -1 for text and choices, -2 for battle
     * results. Type 2 is drawn as the battle wheel, and only types 0 to 2 apply an action on
     * confirm.
     */
    private static int dialogType;
    /**
     * Pop-up rectangle in entries 0 to 3. startEvent reuses the array for the story dialog layout,
     * where entry 5 holds the text box height.
     */
    private static int[] bounds = new int[6];
    /**
     * Highlighted pop-up row; a negative value means the pop-up offers no choice and only closes
     * on confirm.
     */
    static int cursor;
    /**
     * Action code of the last pop-up choice, used by drawBattleScene. openDialog sets it to -1
     * until applyAction stores the chosen code.
     */
    private static int battleCommand;
    /**
     * inDialog, dialogEvent and pageStart describe the running story dialog: whether it is open,
     * which entry list it reads through getEntry, and the offset of the current five-value page.
     */
    private static boolean inDialog;
    private static int dialogEvent;
    private static int pageStart;
    /**
     * True draws the dialog portrait at the left edge; false draws it flipped at the right edge.
     * It comes from bit 0x400 of the page's first value.
     */
    private static boolean portraitLeft;
    /**
     * True while a battle runs, set by setRenderMode; it makes state 6 draw drawBattleScene over
     * the map and blocks the map menu keys.
     */
    static boolean loaded;
    /**
     * In the battle result phase, the index of the last hero whose experience has been shown; it
     * is also set to 2 before the item drop line.
     */
    private static int scrollPos;
    /**
     * Battle phase: 0 waits for the command key, 1 waits for the wheel choice, 2 picks a target, 3
     * and 4 apply and show the action, 5 and 6 run an enemy action, 7 shows results, 8 is the
     * escape, 11 and 17 are timed phases, and 100 sets up the next enemy.
     */
    static int commandPhase;
    /**
     * Record offset of the chosen skill or item during a battle action. Phases 7 and 8 reuse it as
     * a frame counter.
     */
    static int frameCounter2;
    /**
     * Chooses the side a battle action aims at: true for team 1, false for team 0.
     */
    static boolean targetsEnemy;
    /**
     * Index of the targeted unit within its side during target choice; phase 7 reuses it as the
     * step of the result sequence.
     */
    private static int battleTurn;
    /**
     * Unit shown by the target pointer and stored as the actor's attackTarget in phase 3.
     */
    private static Hero focusUnit;
    /**
     * Row of GameData.startMaps that picks the starting map; a successful load copies it from the
     * save header.
     */
    static int storyRow;
    /**
     * Last value passed to updateState; -3 and -2 are replaced by -1 after a reset.
     */
    static int startRequest;
    static int screenState; // 当前画面状态
    /**
     * Loading progress of screen 5. drawScreen adds one each frame before its switch, and
     * setScreen(5) sets it to -1 so the first dispatchCommand call receives 0.
     */
    private static int loadStep;
    /**
     * Screen to go back to from the help, about, purchase and save screens, recorded by setScreen
     * before the new state is stored.
     */
    static int returnScreen;
    /**
     * Index of the enemy whose turn is running in phases 100, 5 and 6.
     */
    private static int actingEnemy;
    /**
     * Page shown by shop screen 14 and battle list screen 15: 0 buy, 1 sell, 2 skills, 3 medicine,
     * 4 battle shop, and also an index into shopActions for titles.
     */
    private static int actionChoice;
    /**
     * Selected tab of the in-game menu, 0 to 5; it indexes statTitles and is the page number given
     * to paintPage.
     */
    private static int focusIndex;
    /**
     * Asks drawListScreen to rebuild the list once on its next frame; it clears itself after
     * buildList runs.
     */
    private static boolean actionPending;
    /**
     * When true the rebuilt list jumps to its first row, or for the skill page to the row saved
     * for the hero's role; applyAction clears it so a list rebuilt after a buy or sell keeps its
     * position.
     */
    private static boolean actionDone;
    /**
     * Index into optionLabels for the option screen (4).
     */
    private static int optionCursor;
    private static String[] optionLabels = {"新游戏", "继续游戏", "声音", "帮助", "关于", "退出"};
    /**
     * Cleared when a paused map returns to screen 4.
     */
    public static boolean debugMode = false;
    /**
     * narrationActive switches state 6 from the map to the scrolling text view; narrationSkippable
     * adds the skip button; creditsActive scrolls creditLines inside the bottom letterbox band.
     */
    static boolean narrationActive = false;
    static boolean narrationSkippable = false;
    static boolean creditsActive = false;
    /**
     * -1 draws no bars. 0 grows the bars by their step values until the top bar reaches
     * letterboxTopHeight, and 1 moves them the other way until it falls to that height.
     */
    static byte letterboxMode = -1;
    /**
     * Final heights of the top and bottom bars. Once reached, map drawing is clipped to the band
     * between them.
     */
    static int letterboxTopHeight = 60;
    static int letterboxBottomHeight = 120;
    /**
     * Pixels the top and bottom bars change by each frame while moving; the sign must match
     * letterboxMode.
     */
    static int letterboxTopStep;
    static int letterboxBottomStep;
    /**
     * Current bar heights while they are moving.
     */
    static int letterboxTop = 0;
    static int letterboxBottom = 0;
    /**
     * Frames since the map credits started; each line is drawn at screenHeight + 25 * index -
     * creditsTime * creditsSpeed.
     */
    static int creditsTime = 0;
    static int creditsSpeed = 1;
    /**
     * Set when a new game starts so that the first map frame is painted over in black.
     */
    private static boolean firstFrame = true;
    /**
     * Header image of the narration view, drawn at the top with random noise lines.
     */
    public static Image creditsImage;
    /**
     * Lines of the narration or credits text, 25 pixels apart.
     */
    public static String[] creditLines;
    /**
     * Vertical position of the first narration line; it falls by 2 every frame until the stop
     * point chosen by creditMode.
     */
    public static int creditScrollY;
    /**
     * Stop rule of the narration scroll: 0 stops when the last line reaches the bottom, 1 stops at
     * the top when the text is short, 2 centres short text.
     */
    public static int creditMode = 0;
    /**
     * Draws a screen-sized translucent overlay built from overlayColor over the map and the flight
     * screen.
     */
    public static boolean blurEnabled = false;
    /**
     * Fill value of the blur overlay. Integer.MIN_VALUE has the bit pattern 0x80000000, an ARGB
     * value with alpha 0x80 and a zero colour.
     */
    private static int overlayColor = Integer.MIN_VALUE;
    /**
     * Divisor of the rain streak slant: a drop of length L leans (L << 10) / 1774 pixels to the
     * left, so length 10 leans 10240 / 1774 = 5 pixels.
     */
    private static int rainSpeedScale = 1774;
    private static short[][] rainDrops = new short[100][4]; // 雨滴：x, y, 长度, 速度
    /**
     * Turns on the rain overlay and drops in state 6. It is cleared when the map is paused.
     */
    static boolean rainEnabled = false;
    /**
     * Image of the sweep animation, loaded when menuOpen is first seen and released when it turns
     * off. Its width holds four equal frames.
     */
    private Image sweepImage = null;
    /**
     * Rows of the current sweep frame revealed so far; it grows by 3 per frame.
     */
    private int sweepHeight = 0;
    /**
     * Current sweep frame, from 1 to 4, and 5 or more for the closing phase.
     */
    private int sweepFrame = 1;
    private int sweepFrameWidth;
    private int sweepFrameHeight;
    /**
     * While true, state 6 plays the sweep animation over the map.
     */
    public static boolean menuOpen = false;
    /**
     * Shared ARGB buffer of one int per screen pixel, used by both the blur and the rain overlays
     * and released when neither is on.
     */
    static int[] overlayPixels;
    /**
     * Labels of the six in-game menu tabs, drawn 35 pixels apart by drawTabs.
     */
    private static String[] statTitles = {"角色", "内功", "装备", "物品", "任务", "系统"};
    /**
     * True while the in-game menu replaces the map view in state 6.
     */
    private static boolean inGameMenu = false;
    /**
     * Labels of the two sub-tabs on the character page, equipment and skills.
     */
    private static String[] equipTabs = {"装备", "技能"};
    /**
     * Frame counter of drawBlinkArrows, cycling 0 to 8.
     */
    private static int blinkFrame;
    /**
     * Category row of the equipment grid with the cursor, 0 to 4; empty categories are skipped
     * when it moves.
     */
    private int rowIndex = 0;
    /** The selected column in each of the five item categories, one entry per row. */
    private int[] selectedColumns = new int[5];
    /**
     * Item id under the equipment grid cursor, written while the grid is drawn and read by equip
     * mode.
     */
    private int selectedItemId;
    /**
     * True while the equipment screen asks which hero should wear selectedItemId.
     */
    private boolean equipMode = false;
    /** 当前选中的物品索引 */
    private int selectedRow;
    /** 是否正在选择物品的使用对象 */
    private boolean choosingTarget = false;
    /** 主菜单选项 */
    private static String[] menuLabels = {"保存游戏", "读取游戏", "声音", "游戏帮助", "回主菜单"};
    /** 菜单光标索引 */
    private static int menuCursor;
    /**
     * directionFrames, dirDx and dirDy give, per tier 0 to 3, the arrow frame and its offset from
     * the emblem centre on the upgrade screen.
     */
    private static int[] directionFrames = {40, 39, 41, 38};
    private static int[] dirDx = {-2, 61, 0, -61};
    private static int[] dirDy = {-60, 0, 61, -1};
    /**
     * State of the upgrade screen: 0 picks a hero, 1 picks a tier, 2 spends points.
     */
    private static int menuState = 0;
    /**
     * Pairs of x and y offsets, ten points in all.
     * x/y pairs of the ten level dots placed around the skill emblem
     */
    private static int[] pointOffsets = {-1, -27, 14, -22, 24, -9, 25, 8, 16, 21, -1, 26, -17, 21, -26, 8, -25, -9, -15, -22};
    /**
     * Pairs of tier name and effect text; the name of tier t is at t << 1.
     */
    private static String[] statNames = {"天运", "添加人物暴击率", "阳极", "添加人物攻击力", "地阁", "添加人物暴击力",
            "阴聚", "添加人物防御力"};
    /**
     * Upgrade button under the blinking corners: 0 adds one point, 1 fills the level, 2 opens a
     * purchase.
     */
    private static int buttonIndex;
    /**
     * combatStatNames and statGains give, per tier, the stat raised and the percent added per
     * level.
     */
    private static String[] combatStatNames = {"暴击率", "攻击力", "暴击力", "防御力"};
    private static int[] statGains = {1, 3, 3, 2};
    /**
     * Hero shown on the upgrade screen, refreshed from heroIndex every frame.
     */
    private static Hero activeCharacter = null;
    /**
     * Party index chosen on the upgrade screen.
     */
    private static int heroIndex;
    /**
     * True after a tier's progress reaches its cost; the upgrade screen then waits for key code
     * 16388 before raising the level.
     */
    private static boolean levelUpNotice = false;
    /**
     * Used as the x offset of drawScrollingText: lowered by one each frame, and set back to 10
     * when the hero, tier or state changes so the hint starts again.
     */
    private static int rowsPerPage = 10;
    /**
     * inItemSelect shows the equipment list for one slot and inTargetSelect the healing target
     * chooser; either one stops tab switching on the character page.
     */
    private static boolean inItemSelect;
    private static boolean inTargetSelect;
    /** 消息列表首行索引 */
    private static int eventIndex;
    /** 光标行数 */
    private static int cursorRow;
    /** 物品使用对象的队员索引 */
    private int targetIndex;
    /**
     * Hero under the cursor on the character page overview; the equipment and skill tabs read and
     * change this hero.
     */
    private Hero partyLeader = null;
    /**
     * True while the item tab grid has the cursor; tab switching waits until it is false again.
     */
    private static boolean itemListFocused = false;
    /**
     * True while the equipment grid has the cursor.
     */
    private static boolean gridFocused = false;
    /**
     * True once a hero is chosen on the character page, which leaves the overview for the
     * equipment and skill tabs.
     */
    private static boolean heroSelected = false;
    /**
     * Sub-tab of the character page, 1 for equipment and 2 for skills.
     */
    private static int activeTab = 1;
    /**
     * True while the tab row of the in-game menu takes left and right keys; pages clear it when
     * they take the focus.
     */
    private static boolean menuActive = true;
    /**
     * Labels of the mall screen (21); mallItems gives the purchase id for each one.
     */
    private String[] itemTypeNames = {"获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "获取飞行", "获取打折卡"};
    /**
     * Multiplier applied to battle experience in showOutcome; the result line shows the "*2" form
     * when it is 2.
     */
    public static int expMultiplier = 1;
    /**
     * Only the value 1 is tested, which lets key code 42 start the landing screen (20).
     */
    public static byte cameraMode = -1;
    /**
     * When true, shop prices are (price << 3) / 10, eight tenths; a price of 250 becomes 2000 / 10
     * = 200.
     */
    public static boolean doubleExp = false;
    /**
     * Order in which the mall rows list itemTypeNames, set to the identity order whenever a menu
     * is opened from the map.
     */
    private static int[] rankTable;
    /** 商城(画面21): 光标, 及 itemTypeNames 各项对应的短信计费项 */
    private static int mallCursor;
    private static final byte[] mallItems = {0, 1, 3, 10, 5, 6};
    /**
     * Colour in effect before each character of drawColoredText, used as the fill colour of its
     * outlined text.
     */
    private static int savedColor;
    /**
     * Titles of the list pages, indexed by page number.
     */
    private static String[] shopActions;
    /**
     * Labels of pop-up menu rows, chosen through entryTable.
     */
    private static String[] itemActions;
    /**
     * Per menu id, pairs of itemActions index and action code. Menu 0 is buy (code 4) and cancel
     * (0), menu 1 sell (5) and cancel, and menu 2 is the battle wheel with codes 6, 7, 8, 12, 10,
     * 9 and 11 in slot order.
     */
    private static short[][] entryTable;
    /**
     * Lets the level cap pop-up open purchase screen 18 only the first time; showOutcome clears it
     * then.
     */
    private static boolean initDone;
    /**
     * Battle wheel slot last chosen, kept per hero role so each hero's wheel reopens on the same
     * slot.
     */
    private static int[] wheelSlots;
    /**
     * Skill list row last selected, kept per hero role and restored when the skill page is rebuilt
     * with actionDone set.
     */
    private static int[] savedListRows;
    /**
     * Turns on the scrolling skill description at the top of the battle screen during target
     * choice.
     */
    private static boolean isAnimating;
    /**
     * sin(angle) * 1024 for whole degrees 0 to 359, built by the constructor.
     */
    private static short[] sineTable;
    /**
     * While set, battle command 11 is refused and a lost battle restarts instead of ending.
     */
    static boolean hintShown;
    static boolean battleOver;
    /**
     * Frames spent in phase 17; after 8 the pop-up closes and the turn moves on.
     */
    private static int introTimer;
    /**
     * Frames spent in phase 11, which ends after 11 frames.
     */
    private static int outroTimer;
    /**
     * Result of chooseSkillAttack for the acting enemy: true acts on all of team 0 in place, false
     * walks to one target.
     */
    private static boolean enemyCanAct;
    /**
     * descriptionWidth and tickerX hold the pixel width of the skill description and its current
     * scroll offset.
     */
    private static int descriptionWidth;
    private static int tickerX;
    // Vertical offsets for the floating hp/mp numbers, indexed by animation step
    private static int[] numberLift;
    /**
     * Row 0 labels the four values read by describeAttributes.
     */
    private static String[][] attributeNames;
    /**
     * Progress of the bar transition in pixels, -1 when none is running.
     */
    static int transitionX;
    /**
     * Pixels the transition bars move each frame, a sixteenth of the screen width.
     */
    private static int transitionStep;
    /** 飞行模式降落点无效(屏幕20按*键落在不可降落处) */
    static boolean invalidLanding;
    /** 飞行模式已降落 */
    static boolean landed;
    /** 为true时Sprite.move不把类型0的精灵限制在其范围内 */
    static boolean noClamp;

    static {
        String[] shopDescriptions = {"获取潜能点", "获取10000两金钱", "获取后张君宝等级提升三级", "获取后经验掉落2倍",
                "获取后可解除等级上限", "获取后,实现不遇敌", "获取后,支付金币时打七折"};
        // The remaining defaults are set in this block rather than at the declarations.
        savedColor = 0;
        shopActions = new String[]{"买入", "卖出", "技能", "使用", "战斗商店", "帮助", "关于"};
        itemActions = new String[]{"购买", "卖出", "使用", "技能", "取消", "攻击", "逃跑", "防御"};
        // Three pop-up menus of action pairs, read by openMenu.
        entryTable = new short[][]{{0, 4, 4, 0}, {1, 5, 4, 0}, {5, 6, 3, 7, 2, 8, 0, 12, 6, 10, 7, 9, 0, 11}};
        initDone = true;
        wheelSlots = new int[4];
        savedListRows = new int[4];
        isAnimating = false;
        hintShown = false;
        battleOver = false;
        introTimer = 0;
        outroTimer = 0;
        enemyCanAct = false;
        // Nine lifts for the floating numbers, indexed by a position value of 0 to 8 in
        // drawHpMpChanges.
        numberLift = new int[]{0, 18, 18, 24, 24, 18, 30, 16, 0};
        attributeNames = new String[][]{{"[ ", "] ", "{ ", "} "}, {"武器", "盔甲", "坐骑"}};
        // -1 means no bar transition is running.
        transitionX = -1;
    }

    /**
     * 功能:生成每度一项、放大1024倍的正弦表
     */
    public GameMenu() {
        sineTable = new short[360];
        // The table is built with an incremental rotation: cos starts at 1024 scaled by 57, and
        // each step turns the pair by 1/57 radian, about one degree since a radian is about 57.3
        // degrees.
        int cos = 1024 * 57;
        int sin = 0;
        for (int angle = 0; angle < 360; angle++) {
            int value = sin / 57;
            sineTable[angle] = (short) value;
            cos -= value;
            sin += cos / 57;
        }
        // The recurrence drifts slightly, so the entries for 180 and 270 degrees are set to the
        // exact values 0 and -1024.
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
        // Sets the colour and leaves it set for the caller's later drawing.
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * 功能:绘制边框
     *
     * @param graphics
     * @param x
     * @param y
     * @param width
     * @param height
     * @param showMarker
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean showMarker) {
        // Frame 4 of arrows is a corner tile; its width (entry 2) and height (entry 3) set the
        // border tile size for the whole panel.
        int[] rect = new int[6];
        arrows.getFrameRect(rect, 4);
        graphics.setColor(0xfff6c6);
        // The inner area is filled first, inset by one tile on each side, so the border tiles
        // drawn next lie on top of it.
        graphics.fillRect(x + rect[2], y + rect[3], width - 2 * rect[2], height - (rect[3] << 1));
        int borderHeight;
        // Tile count is the inner width divided by the tile width, rounded up; 154 pixels with
        // 8-pixel tiles gives 20 tiles, and the extra pixels run under the corner tiles, which are
        // drawn last.
        for (int i = 0; (width - 2 * rect[2]) % rect[2] == 0 ? i < (width - 2 * rect[2]) / rect[2] : i < (width - 2 * rect[2]) / rect[2] + 1; ++i) {
            arrows.drawFrame(graphics, 0, x + rect[2] + i * rect[2], y + rect[2], false);
            arrows.drawFrame(graphics, 1, x + rect[2] + i * rect[2], y + height, false);
        }
        for (int i = 0; (height - (rect[3] << 1)) % rect[3] == 0 ? i < (height - (rect[3] << 1)) / rect[3] : i < (height - (rect[3] << 1)) / rect[3] + 1; ++i) {
            arrows.drawFrame(graphics, 2, x, y + (rect[3] << 1) + rect[3] * i, false);
            arrows.drawFrame(graphics, 3, x + width - rect[2], y + (rect[3] << 1) + rect[3] * i, false);
        }
        // The four corners are drawn after the edges so they cover any edge tile that ran past the
        // inner area.
        arrows.drawFrame(graphics, 4, x, y + rect[3], false);
        arrows.drawFrame(graphics, 5, x + width - rect[2], y + rect[3], false);
        arrows.drawFrame(graphics, 6, x, y + height, false);
        arrows.drawFrame(graphics, 7, x + width - rect[2], y + height, false);
        borderHeight = rect[3];
        arrows.getFrameRect(rect, 8);
        // The marker frame 8 is drawn only when the inner height between the borders is at least
        // the marker's height.
        if (showMarker && height - (borderHeight << 1) >= rect[3]) {
            arrows.drawFrame(graphics, 8, x + width - rect[2] - 5, y + height - 5, false);
        }
    }

    /**
     * 功能:绘制tabs
     */
    private static void drawTabs(Graphics graphics) {
        // Tabs are 35 pixels apart, and the highlight frame 17 sits under the tab whose index
        // equals focusIndex.
        for (int i = 0; i < statTitles.length; ++i) {
            if (i == focusIndex) {
                arrows.drawFrame(graphics, 17, 14 + i * 35, 29, false);
            }
            fonts[0].drawText(statTitles[i], graphics, 20 + i * 35, 25, 20);
        }
    }

    /**
     * 功能:绘制人物属性
     */
    private static void drawCharacterInfo(Graphics graphics, int x, int y, boolean isSelected, Hero hero, int otherIndex) {
        // The selected hero always uses knightSprite. Other heroes use portraits or mageSprite
        // depending on otherIndex, and any other otherIndex value draws no figure.
        if (isSelected) {
            knightSprite.setFrame(hero.faceId + 4, 0x40f);
            knightSprite.setPosition(34, y + 50, false);
            knightSprite.draw(graphics, 0, 0);
        } else if (otherIndex == 0) {
            portraits.setFrame(hero.faceId, 0x40f);
            portraits.setPosition(34, y + 50, false);
            portraits.draw(graphics, 0, 0);
        } else if (otherIndex == 1) {
            mageSprite.setFrame(hero.faceId, 0x40f);
            mageSprite.setPosition(34, y + 50, false);
            mageSprite.draw(graphics, 0, 0);
        }
        // Name from string index stat 8, centred under the portrait with anchor 17.
        fonts[0].drawText(strings[hero.getStat(8)], graphics, 33, y + 55 + fonts[0].getTopOffset(), 17);
        fonts[0].drawText(new StringBuffer().append("等级").append(hero.getStat(0)).append("级").toString(), graphics, 58, y + 10 + fonts[0].getTopOffset(), 20);
        fonts[1].drawText(new StringBuffer().append("").append(hero.getStat(0)).toString(), graphics, 86, y + 12 + fonts[1].getTopOffset(), 20);
        fonts[0].drawText("体力", graphics, 58, y + 10 + 18 + fonts[0].getTopOffset(), 20);
        fonts[1].drawText(new StringBuffer().append(hero.getStat(10)).append("/").append(hero.getStat(11)).toString(), graphics, 86, y + 12 + 18 + fonts[1].getTopOffset(), 20);
        // Each bar is 62 one-pixel frames, filled up to 62 * current / max; 50 of 200 health
        // lights 15 pixels.
        for (int i = 0; i < 62; ++i) {
            if (i < 62 * hero.getStat(10) / hero.getStat(11)) {
                arrows.drawFrame(graphics, 33, 86 + i, y + 12 + 18 + fonts[1].getTopOffset() + 3, false);
            }
        }

        fonts[0].drawText("真气", graphics, 58, y + 10 + 36 + fonts[0].getTopOffset(), 20);
        fonts[1].drawText(new StringBuffer().append(hero.getStat(15)).append("/").append(hero.getStat(16)).toString(), graphics, 86, y + 12 + 36 + fonts[1].getTopOffset(), 20);
        for (int i = 0; i < 62; ++i) {
            if (i < 62 * hero.getStat(15) / hero.getStat(16)) {
                arrows.drawFrame(graphics, 32, 86 + i, y + 12 + 36 + fonts[1].getTopOffset() + 3, false);
            }
        }
        fonts[0].drawText("经验", graphics, 58, y + 10 + 54 + fonts[0].getTopOffset(), 20);
        // At the last level there is no next threshold, so 0 is shown as the target.
        fonts[1].drawText(new StringBuffer().append(hero.getStat(1)).append("/").append(hero.getStat(0) >= GameDataTables.levelExpThresholds.length ? 0 : GameDataTables.levelExpThresholds[hero.getStat(0)]).toString(), graphics, 86, y + 12 + 54 + fonts[1].getTopOffset(), 20);
        for (int i = 0; i < 62; ++i) {
            // 满级时没有下一级经验值, 不画经验条
            if (hero.getStat(0) < GameDataTables.levelExpThresholds.length
                    && i < 62 * hero.getStat(1) / GameDataTables.levelExpThresholds[hero.getStat(0)]) {
                arrows.drawFrame(graphics, 31, 86 + i, y + 12 + 54 + fonts[1].getTopOffset() + 3, false);
            }
        }

        fonts[0].drawText("暴击", graphics, 154, y + 10 + fonts[0].getTopOffset(), 20);
        // Crit is the sum of field 11 of the items in stat slots 2, 4 and 6, plus 3 per level of
        // tier 2, matching statGains[2].
        fonts[1].drawText(new StringBuffer().append("").append(GameDataTables.eventScripts[hero.getStat(2) * 13 + 11] + GameDataTables.eventScripts[hero.getStat(4) * 13 + 11] + GameDataTables.eventScripts[hero.getStat(6) * 13 + 11] + hero.levels[2] * 3).toString(), graphics, 189, y + 13 + fonts[1].getTopOffset(), 20);
        fonts[0].drawText("攻击", graphics, 154, y + 28 + fonts[0].getTopOffset(), 20);
        fonts[1].drawText(new StringBuffer().append("").append(hero.getStat(20)).toString(), graphics, 189, y + 31 + fonts[1].getTopOffset(), 20);
        fonts[0].drawText("防御", graphics, 154, y + 46 + fonts[0].getTopOffset(), 20);
        fonts[1].drawText(new StringBuffer().append("").append(hero.getStat(25)).toString(), graphics, 189, y + 49 + fonts[1].getTopOffset(), 20);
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
        // The caller's colour is saved and restored so this frame leaves the graphics state as it
        // found it.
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
        // Comparing before the increment makes blinkFrame run 1 to 8, then 0, a nine-frame cycle.
        if (blinkFrame++ == 8) {
            blinkFrame = 0;
        }
        arrows.getFrameRect(rect, 42);
        // On the two frames where blinkFrame % 8 is 0 (values 0 and 8), each corner moves 3 pixels
        // outward, which makes the corners twitch once per nine-frame cycle.
        arrows.drawFrame(graphics, 42, x + ((blinkFrame % 8 == 0) ? -3 : 0), y + rect[3], false);
        arrows.drawFrame(graphics, 44, x + ((blinkFrame % 8 == 0) ? -3 : 0), y + h, false);
        arrows.drawFrame(graphics, 43, x + w - rect[2] + ((blinkFrame % 8 == 0) ? 3 : 0), y + rect[3], false);
        arrows.drawFrame(graphics, 45, x + w - rect[2] + ((blinkFrame % 8 == 0) ? 3 : 0), y + h, false);
    }

    /**
     * 功能:绘制底部图标和金钱数
     */
    private static void drawFooter(Graphics graphics) {
        // Money icon and Hero.money, four and five pixels above the bottom edge.
        arrows.drawFrame(graphics, 20, 80, GameCanvas.screenHeight - 4, false);
        fonts[1].drawText(new StringBuffer().append("").append(Hero.money).toString(), graphics, 100, GameCanvas.screenHeight - 5, 20);
    }

    /**
     * Draws the left and right soft key labels on frame 17 backdrops at the bottom corners of a
     * w-wide area.
     */
    private static void drawButtonBar(Graphics graphics, String left, String right, int w, int h) {
        int[] rect = new int[6];
        arrows.getFrameRect(rect, 17);
        // x centres a w-wide area, and y is the bottom of an h-high area centred vertically:
        // screenHeight 320 with h 220 gives 320 - 50 = 270; h equal to screenHeight puts it at the
        // screen bottom.
        int x = GameCanvas.screenWidth - w >> 1;
        int y = GameCanvas.screenHeight - (GameCanvas.screenHeight - h >> 1);
        int x1 = x + w;
        // A null or empty label skips that side; the right label uses anchor 24, TOP | RIGHT, so
        // it ends 6 pixels inside the right edge.
        if (left != null && !"".equals(left)) {
            arrows.drawFrame(graphics, 17, x, y, false);
            fonts[0].drawText(left, graphics, x + 6, y - 4, 20);
        }
        if (right != null && !"".equals(right)) {
            arrows.drawFrame(graphics, 17, x1 - rect[2], y, false);
            fonts[0].drawText(right, graphics, x1 - 6, y - 4, 24);
        }
    }

/**
 * 检查物品是否显示在物品栏中
 * 物品类型为7(技能书)、6(特殊物品)或5(药品)时显示
 * 
 * @param itemId 物品ID
 * 
 * @return boolean 物品是否显示在物品栏中
 */
 private static boolean isItemTabItem(int itemId) {
       if (GameDataTables.eventScripts[(itemId * 13) + 6] == 7 || // 物品类型为7(技能书)
                    GameDataTables.eventScripts[(itemId * 13) + 6] == 6 || // 物品类型为6(特殊物品)
                    GameDataTables.eventScripts[(itemId * 13) + 6] == 5) { // 物品类型为5(药品)
               return true;
       }
       return false;
}
/**
 * 计算物品栏中显示的物品数量
 * 遍历物品列表，统计数量大于0且类型符合要求的物品
 * 
 * @return int 物品栏中显示的物品数量
 */
private int countItemTabItems() {
       int nItemCount = 0;
       // Starts at 1, so slot 0 is never listed; drawItemMenu uses the same test so its id array
       // fills exactly.
       for (int i = 1; i < Hero.itemCounts.length; i++) {
               if (Hero.itemCounts[i] > 0 && isItemTabItem( i )) {
                       nItemCount++;
               }
       }
       return nItemCount;
}
/**
 * 绘制物品菜单
 * 显示背包中的物品列表，处理物品使用逻辑
 * 包括物品描述显示、使用物品等操作
 * 
 * @param graphics 图形对象
 */
private void drawItemMenu(Graphics graphics) {
	int nCurShowNum = 0;
	// The array is sized by the same filter the loop below uses, so nIds[k] is the item id shown
	// in grid cell k.
	int[] nIds = new int[ countItemTabItems()];
	for (int i = 1; i < Hero.itemCounts.length; i++) {
		if (Hero.itemCounts[i] > 0 && isItemTabItem( i )) {
			nIds[nCurShowNum] = i;
			nCurShowNum++;
		}
	}
	// While choosingTarget is set the grid is replaced by the target chooser, and the rest of the
	// screen waits.
	if (choosingTarget ) {
		int w = 170;
		int h = 180;

		int x = GameCanvas.centerX - (w >> 1);
		int y = GameCanvas.centerY - (h >> 1);

		fillArea( graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x304b30 );
		
		drawPanel( graphics, x, y, w, h, true );
		drawButtonBar(graphics,  "确定", "返回", 170,  220);
		// A record whose field 6 is -2 marks every hero row instead of only the chosen one.
		int useAll = GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == -2 ? 1 : 0;
		// Party rows are 26 pixels apart, each with a name and two 50-pixel bars.
		for (int i = 0; i < Hero.partySizes[0]; i++) {
                       Hero hero=null;
		if((hero = Hero.getHero( 0, i )) != null){
			if (i == targetIndex || useAll != 0) {
				arrows.drawFrame( graphics,27, x + 10, y + 72 + i * 26, false  );
			}

			fonts[0].drawText( strings[hero.getStat(8)], graphics, x + 24, y + 72 + i * 26, 0 );
			drawBarOutline( graphics, x + 85, y + 63 + 9 + i * 26, 0x32 );
			drawBarOutline( graphics, x + 85, y + 62 + i * 26, 0x32 );
			for (int j = 0; j < 0x32; j++) {
				// Bars fill up to current * 50 / max; 30 of 120 health lights 12 pixels.
				if (j < hero.getStat(10) * 0x32 /  hero.getStat(11)) {
					arrows.drawFrame( graphics, 33, ((x + 85 + 3) + j ), ((y + 59) + i * 26), false);
				}
				if (j < hero.getStat(15) * 0x32 / hero.getStat(16)) {
					arrows.drawFrame( graphics,32, ((x + 85 + 3) + j), ((y + 60 + 9) + i * 26), false);
				}
			}
			}
		}
		for (int i = 0; i < 3; i++) {
			graphics.setColor( 0x865011 );
			graphics.drawLine( x + 24, (y + 73) + i * 26, (x + 170) - 24, (y + 73) + i * 26 );
		}
		fonts[0].drawText( "给谁使用：", graphics, x + 24, y + 32, 0 );
		// Key code 16390 leaves the chooser without using anything.
		if (GameCanvas.isPressed( 16390)) {
			choosingTarget = false;
		}
		// Key codes 16384 and 16385 move the target up and down, wrapping round the party.
		if (GameCanvas.isPressed( 16384)) {
			targetIndex--;
			if (targetIndex < 0) {
				targetIndex = Hero.partySizes[0] - 1;
			}
		}
		if (GameCanvas.isPressed( 16385)) {
			targetIndex++;
			if (targetIndex > Hero.partySizes[0] - 1) {
				targetIndex = 0;
			}
		}
		if (GameCanvas.isPressed( 16389) || GameCanvas.isPressed( 16388) || GameCanvas.isPressed( 53)) {
			// selectedRow indexes the filtered nIds list, not the item id itself.
			int nId = nIds[selectedRow];
			Hero.itemCounts[nId]--;
			// Stat 11 is the target's maximum health and stat 16 its maximum energy; the gains are
			// computed from these maxima.
			int hpGain = Hero.getHero( 0, targetIndex ).getStat(11);
			// The gain is max * percent / 100 plus a flat amount, e.g. max 200, percent 50, flat
			// 10 gives 110; it is added to the current value and capped at max.
			hpGain = hpGain * GameDataTables.eventScripts[nId * 13] / 100 + GameDataTables.eventScripts[nId * 13 + 2];
			int spGain = Hero.getHero( 0, targetIndex ).getStat(16);
			spGain = spGain * GameDataTables.eventScripts[nId * 13 + 1] / 100 + GameDataTables.eventScripts[nId * 13 + 3];
			Hero.getHero( 0, targetIndex ).addStat(10,hpGain);
			Hero.getHero( 0, targetIndex ).addStat(15,spGain);
			// When the last one is used the item drops out of the list. If the cursor was on the
			// final row it moves up one, and if no row is left the grid gives the focus back to
			// the tabs.
			if (Hero.itemCounts[nId] <= 0 ) {
				if (selectedRow == countItemTabItems()) {
					selectedRow--;
					if (selectedRow < 0) {
						choosingTarget = false;
						itemListFocused = false;
						menuActive = true;
					}
				}
			}
			// The chooser closes after every use, so each use needs a new confirm.
			choosingTarget = false;
		}
		
	} else {
		// Grid mode: the background, the tab row and 39 empty cells, 13 per row in three rows.
		drawMenuBackground( graphics, true );
		drawTabs( graphics );
		for (int i = 0; i < 39; i++) {
			graphics.setColor( 0x865011 );
			graphics.fillRect(10 + (i % 13) * 17, 50 + (i / 13) * 21, 16, 16 );
			graphics.setColor( 0xeedf94 );
			graphics.fillRect(11 + (i % 13) * 17, 51 + (i / 13) * 21, 14, 14 );
		}

		// Cell k of the grid shows item nIds[k]; cells are 17 pixels apart across and 21 down.
		for (int i = 0; i < nIds.length; i++) {
			// Description is shown only while the grid has focus (itemListFocused); otherwise items
			// are drawn without a highlight.
			if (i == selectedRow && itemListFocused  ) {
				graphics.setColor( 0 );
				graphics.drawRect(9 + (selectedRow % 13) * 17, 50 + (selectedRow / 13) * 21 - 1, 17, 17 );
				// Name from field 4 of the record, drawn just below the divider at y 123.
				graphics.drawString(strings[(GameDataTables.eventScripts[nIds[selectedRow] * 13 + 4])], 12, 123,20);
				String toPrint = "";
				// Type 5 records show their price and recovery; every other listed type shows its
				// description string from field 5.
				if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == 5) {
					short status = GameDataTables.eventScripts[nIds[selectedRow] * 13 + 10];
					if (status != 0) {
						if (status == 1) {
							toPrint = toPrint + " 解除人物死亡状态";
						} else if (status == 2) {
							toPrint = toPrint + " 解除人物中毒状态";
						} else if (status == 3) {
							toPrint = toPrint + " 解除人物昏睡状态";
						}
					} else {
						// Field 0 is the percent of maximum health restored and field 2 the flat
						// part; flat 20 and 30 percent reads "恢复血气20+30%". Fields 1 and 3 do the
						// same for energy.
						if (GameDataTables.eventScripts[nIds[selectedRow] * 13] > 0) {
							toPrint = toPrint + " 恢复血气";
							if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 2] > 0) {
								toPrint = toPrint + GameDataTables.eventScripts[nIds[selectedRow] * 13 + 2] + "+";
							}
							toPrint = toPrint + GameDataTables.eventScripts[nIds[selectedRow] * 13] + "%";
						}
						if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 1] > 0) {
							toPrint = toPrint + " 恢复真气";
							if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 3] > 0) {
								toPrint = toPrint + GameDataTables.eventScripts[nIds[selectedRow] * 13 + 3] + "+";
							}
							toPrint = toPrint + GameDataTables.eventScripts[nIds[selectedRow] * 13 + 1] + "%";
						}
					}
					toPrint = "价格:" + GameDataTables.eventScripts[nIds[selectedRow] * 13 + 7] + toPrint;
				} else {
					toPrint = toPrint + strings[(GameDataTables.eventScripts[nIds[selectedRow] * 13 + 5])];
				}
				// The text wraps to the screen width less 12 pixels each side, starting one line
				// below the name.
				String lines[] = wrapText( toPrint, GameCanvas.screenWidth - 12 * 2, GameCanvas.font );
				for (int i2 = 0; i2 < lines.length; i2++) {
					graphics.drawString(lines[i2], 12,
							123 + GameCanvas.font.getHeight() * (1 + i2), 20);
				}
			}
			// Icon frame is field 8 of the record; the count is drawn with anchor 24,
			// right-aligned at the cell's corner.
			cursorFrame.drawFrame( graphics,GameDataTables.eventScripts[nIds[i] * 13 + 8], 12 + ((i % 13) * 17), 52 + ((i / 13) * 21),false);
			fonts[1].drawText( "" + Hero.itemCounts[nIds[i]], graphics, 24 + (i % 13) * 17, 64 + (i / 13) * 21, 0x18 );
		}
		graphics.setColor( 0x865011 );
		graphics.fillRect(5, 118, GameCanvas.screenWidth - 10, 2 );
		if (itemListFocused ) {
			// The cursor is a single index over all cells, so key codes 16386 and 16387 step
			// through the list and wrap at either end.
			if (GameCanvas.isPressed( 16386)) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = countItemTabItems() - 1;
				}
			}
			if (GameCanvas.isPressed( 16387)) {
				selectedRow++;
				if (selectedRow > countItemTabItems() - 1) {
					selectedRow = 0;
				}
			}
			// Key codes 16384 and 16390 give the focus back to the tab row.
			if (GameCanvas.isPressed( 16384) || GameCanvas.isPressed( 16390)) {
				itemListFocused = false;
				menuActive = true;
			}
			if (GameCanvas.isPressed( 16389) || GameCanvas.isPressed( 16388)) {
				// Use rules in order: type 6 is never usable, a nonzero field 10 marks a
				// battle-only item, type 7 is a skill book, and anything else asks for a target.
				if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == 6) {
					showText( "特殊物品,不能使用" );
				} else if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 10] != 0) {
					showText( "战斗中使用的物品" );
				} else {
					// For skill books, when hasCleared returns true for field 12 a message is
					// shown naming statNames[field 12 << 1], and nothing is used.
					if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == 7 && Hero.getHero(0,0).hasCleared(GameDataTables.eventScripts[nIds[selectedRow] * 13 + 12])) 
					{
						showText("需打通天眼" + statNames[GameDataTables.eventScripts[nIds[selectedRow] * 13+ 12] << 1] + "功能");
					} else if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == 7 && Hero.getHero(0,0).knowsSkill( GameDataTables.eventScripts[nIds[selectedRow] * 13 + 9] ) != false) {
						showText( "主角已经习得此技能" );
					} else if (GameDataTables.eventScripts[nIds[selectedRow] * 13 + 6] == 7) {
						// Learning consumes one book and always applies to the first hero of the
						// party.
						Hero.itemCounts[nIds[selectedRow]]--;
						Hero.getHero(0,0).learnSkill( GameDataTables.eventScripts[nIds[selectedRow] * 13 + 9] );
						showText( "主角习得" + strings[GameDataTables.eventScripts[nIds[selectedRow] * 13 + 4]] );
						if (Hero.itemCounts[nIds[selectedRow]] <= 0) {
							if (selectedRow == countItemTabItems()) {
								selectedRow--;
								if (selectedRow < 0) {
									itemListFocused = false;
									menuActive = true;
								}
							}
						}
					} else {
						// Medicine opens the chooser with the first party member selected.
						choosingTarget = true;
						targetIndex = 0;
					}
				}
			}
		}
		
		// Money footer, drawn only in grid mode.
		drawFooter( graphics );
	}
}
/**
   * 绘制系统菜单
   * 显示游戏内菜单的"系统"页，包括菜单项
   * 处理菜单选择逻辑
   * 
   * @param graphics 图形对象
   */
private static void drawSystemMenu(Graphics graphics) {
       drawMenuBackground(graphics,true);
       drawTabs( graphics );
       // Five rows 25 pixels apart; the sound row also shows its current on or off state.
       for (int i = 0; i < menuLabels.length; i++) {
               String s = menuLabels[i];
               if (i == 2 ) {
                       s = s + (soundEnabled ? "开启" : "关闭");
               }
               fonts[0].drawText( s, graphics, GameCanvas.centerX, 80 + i * 25, Graphics.TOP | Graphics.HCENTER );
               if (i == menuCursor ) {
                       int[] arrowRect = new int[6];
                       arrows.getFrameRect( arrowRect, 26 );
                       arrows.drawFrame(graphics, 26, GameCanvas.centerX - 30 - arrowRect[2], 80 + i * 25,false);
                       arrows.drawFrame( graphics, 27,GameCanvas.centerX + 30, 80 + i * 25,false  );
               }
       }

       drawFooter( graphics );
       // Key code 16390 closes the in-game menu and asks the map to redraw.
       if (GameCanvas.isPressed( 16390)) {
               inGameMenu = false;
               TileMap.updateFlag = true;
       }
       if (GameCanvas.isPressed( 16389) || GameCanvas.isPressed( 16388)) {
               // Save and load both open screen 19; it saves when menuCursor is 0 and loads when
               // it is 1, so the cursor value decides the mode.
               switch (menuCursor) {
					case 0: // 保存游戏
					case 1: // 读取游戏
							setScreen( 19 );
               				break;
					case 2: // 声音
							soundEnabled = !soundEnabled;
							// Turning sound on restarts the map music only outside a battle;
							// turning it off stops whatever is playing.
							if (soundEnabled == false) {
								stopSound();
							} else if (loaded == false) {
							playCurrentMapSound();
							}
								break;
					case 3: // 游戏帮助

							setScreen( 8 );
							break;
					case 4: // 回主菜单

							setScreen( 16 );
							break;
	
				}
			}
			// The cursor wraps at both ends of menuLabels.
			if (GameCanvas.isPressed( 16385) && ++menuCursor >= menuLabels.length ) {
				menuCursor = 0;
			}
			if (GameCanvas.isPressed( 16384) && --menuCursor < 0) {
				menuCursor = menuLabels.length - 1;
			}
	}

/**
 * 绘制滚动条
 * 
 * @param sprite 精灵表对象
 * @param graphics 图形对象
 * @param x x坐标
 * @param y y坐标
 * @param totalHeight 滚动条总高度
 * @param itemCount 项目总数
 * @param currentPos 当前位置
 */
private static void drawScrollBar(SpriteSheet sprite, Graphics graphics, int x, int y, int totalHeight, int itemCount, int currentPos) {
	// Frames 21 and 23 are the top and bottom caps, and frame 22 is repeated once per pixel of the
	// track between them.
	int[] xs = new int[6];
	sprite.getFrameRect( xs, 21 );
	sprite.drawFrame( graphics, 21, x, y + xs[3], false );
	sprite.drawFrame( graphics, 23, x, y + totalHeight, false );
	int[] xs2 = new int[6];
	sprite.getFrameRect( xs2, 22 );
	for (int i = 0; i < totalHeight - 2 * xs[3]; i++) {
		sprite.drawFrame( graphics, 22, x, y + xs[3] + xs2[3] + i, false );
	}
	int curBase = currentPos;
	// Position is clamped to the last index; itemCount of 1 divides by zero below.
	if (currentPos >= itemCount ) {
		curBase = itemCount - 1;
	}
	sprite.getFrameRect( xs2, 24 );
	// The thumb offset is proportional to the position: a track of 100 with 5-pixel caps and a
	// 10-pixel thumb leaves 80 pixels, so item 3 of 9 sits 3 * 80 / 8 = 30 pixels down.
	sprite.drawFrame( graphics, 24, x, y + xs2[3] + xs[3] + curBase * (totalHeight - 2 * xs[3] - xs2[3]) / (itemCount - 1),false  );
}
/**
 * 绘制任务列表
 * 显示任务标题列表及选中任务的内容
 * 支持滚动浏览
 * 
 * @param graphics 图形对象
 */
private static void drawQuestList(Graphics graphics) {
	drawMenuBackground( graphics, true );
	drawTabs( graphics );
	// Three rows 23 pixels apart; the highlight sits behind the row at cursorRow.
	for (int i = 0; i < 3; i++) {
		if (i == cursorRow) {
			graphics.setColor( 0xeedf94 );
			graphics.fillRect( 30, 66 + i * 23 - GameCanvas.font.getHeight(), GameCanvas.screenWidth - 30 * 2,GameCanvas.font.getHeight() + 2 );
		}
		graphics.setColor( 0x865011 );
		graphics.drawLine( 30, 66 + i * 23, GameCanvas.screenWidth - 31, 66 + i * 23 );
	}
	graphics.setColor( 0 );

	int num = 0;

	// eventIndex is the first visible quest. Quest titles are strings 221 + 2 * id and their texts
	// the following string, so the two alternate in the string table.
	for (int i2 = eventIndex; i2 < eventIndex + 3; i2++) {
		if (i2 < Hero.questIds.size()) {
			graphics.drawString(strings[221 + Integer.parseInt(Hero.questIds.elementAt(i2).toString()) * 2],
					33, 66 + num * 23, Graphics.LEFT | Graphics.BASELINE);
		}
		num++;
	}

	graphics.setColor( 0x865011 );
	graphics.fillRect(5, 125, GameCanvas.screenWidth - 10, 2 );
	graphics.setColor( 0 );

	if (Hero.questIds.size() > 0 ) {
		// The text of the highlighted quest at eventIndex + cursorRow fills the area below the
		// divider.
		String toPrint = strings[222 + Integer.parseInt(Hero.questIds.elementAt(eventIndex + cursorRow).toString())	* 2];
		int line = 0;
		// Wrapping assumes every character is as wide as one CJK glyph: width 240 less 30, with
		// 12-pixel glyphs, gives 17 characters a line.
		int maxCharNum = (GameCanvas.screenWidth - 15 * 2) / GameCanvas.font.charWidth('情');
		for (int i = 0; i < toPrint.length(); i++) {
			if (i % maxCharNum == 0 && i != 0) {
				line++;
			}
			graphics.drawChar(toPrint.charAt(i), 15 + i % maxCharNum * GameCanvas.font.charWidth('情'), 135 + line * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	// Moving up from the top row scrolls the window up one quest, never below 0.
	if (GameCanvas.isPressed( 16384)) {
		if (cursorRow == 0 && --eventIndex < 0) {
			eventIndex = 0;
		}
		if (--cursorRow < 0) {
			cursorRow = 0;
		}
	}
	if (GameCanvas.isPressed( 16385)) {
		// Moving down from the bottom row scrolls the window, clamped so the last quest stays on
		// the bottom row and the start never drops below 0.
		if (cursorRow == 2 && ++eventIndex > Hero.questIds.size() - 3) { // 每页显示3条
			eventIndex = Hero.questIds.size() - 3;
			if (eventIndex < 0) {
				eventIndex = 0;
			}
		}
		if (++cursorRow > 2) {
			cursorRow = 2;
		}
		// The cursor also stays within the number of quests, so a list of two never highlights the
		// empty third row.
		if (cursorRow > Hero.questIds.size() - 1) {
			cursorRow = Hero.questIds.size() - 1;
			if (cursorRow < 0) {
				cursorRow = 0;
			}
		}
	}
	drawFooter( graphics );
}

  // Screen states: 0 = choose hero, 1 = choose skill type, 2 = spend points on the chosen type
  private static void drawUpgradeScreen(Graphics graphics) {
    drawMenuBackground(graphics, false);
    drawTabs(graphics);
    int[] emblemRect = new int[6];
    arrows.getFrameRect(emblemRect, 37);
    // Centre of the emblem frame 37, used as the origin of every level dot and tier arrow.
    int emblemX = GameCanvas.centerX + 20 + 5;
    int emblemY = 50 + 5 + (emblemRect[3] >> 1);
    int emblemBottom = 50 + 5 + emblemRect[3];
    arrows.drawFrame(graphics, 37, emblemX, emblemY, false);
    graphics.setColor(8802321);
    graphics.fillRect(5, emblemBottom + 5, GameCanvas.screenWidth - 10, 2);
    drawFooter(graphics);
    // The shown hero is taken again from heroIndex every frame.
    activeCharacter = Hero.getHero(0, heroIndex);
    String heroName = strings[activeCharacter.getStat(8)];
    // Column of party portraits down the left side, each hero 52 or 53 pixels apart.
    drawFrame(graphics, 10, 40 + 8, 50, 160 + 10);

    for (int b = 0; b < Hero.partySizes[0]; b++) {
      if (b == heroIndex) {
        drawBlinkArrows(graphics, 10, 55 + b * 53, 50, 50);
      }
      fonts[0].drawText(strings[Hero.getHero(0, b).getStat(8)], graphics, 15, 100 + b * 52, 20);
      portraits.sheet.drawFrame(graphics, 8 + Hero.getHero(0, b).faceId, 33, 80 + b * 52, false);
    }
    Hero hero = activeCharacter;
    // One lit dot per level reached in the current tier, at the positions in pointOffsets; a level
    // above 10 lights no dots.
    for (int b = 0; b < hero.levels[hero.tier] && hero.levels[hero.tier] <= 10; b++) {
      arrows.drawFrame(graphics, 36, emblemX + pointOffsets[b << 1], emblemY + pointOffsets[(b << 1) + 1], false);
    }
    // Below level 10 the next dot position is marked with frame 34.
    if (hero.levels[hero.tier] < 10) {
      arrows.drawFrame(graphics, 34, emblemX + pointOffsets[hero.levels[hero.tier] << 1], emblemY + pointOffsets[(hero.levels[hero.tier] << 1) + 1], false);
    }
    if (menuState == 0) {
      graphics.setColor(0);
      String summary = heroName + ":天运" + hero.levels[0] + "层, 地阁" + hero.levels[2] + "层, 阳极" + hero.levels[1] + "层, 阴聚" + hero.levels[3] + "层";
      String[] lines = wrapText(summary, GameCanvas.screenWidth - 20, GameCanvas.font);

      for (int b = 0; b < lines.length; b++) {
        graphics.drawString(lines[b], 10, emblemBottom + 10 + b * GameCanvas.font.getHeight(), 20);
      }
      // The hint shows the hero's own points plus the shared pool, the total that can be spent.
      drawScrollingText(graphics, "可分配" + (hero.points + Hero.sharedPoints) + "上下键可选择主角,确定键可查看内功系统", 10, GameCanvas.screenHeight - 48, GameCanvas.screenWidth - 20, 20);
      // Confirm moves to tier choice and takes the focus from the tab row so left and right now
      // change the tier.
      if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
        menuState = 1; menuActive = false; rowsPerPage = 10;
      }
      if (GameCanvas.isPressed(16385)) {
        heroIndex++;
        if (heroIndex >= Hero.partySizes[0]) heroIndex = 0;
        rowsPerPage = 10;
      }
      if (GameCanvas.isPressed(16384)) {
        heroIndex--;
        if (heroIndex < 0) heroIndex = Hero.partySizes[0] - 1;
        rowsPerPage = 10;
      }
    } else if (menuState == 1) {

      // hero.tier picks one of four frame and offset entries from directionFrames, dirDx and dirDy, so
      // tier must stay in 0 to 3.
      arrows.drawFrame(graphics, directionFrames[hero.tier], emblemX + dirDx[hero.tier], emblemY + dirDy[hero.tier], false);
      graphics.setColor(0);
      // Summary of the tier, such as level 3 at 3 percent a level, which adds "共提升了9%".
      String summary = heroName + ":" + statNames[hero.tier << 1] + "->" + hero.levels[hero.tier] + "层,每层能提升" + combatStatNames[hero.tier] + statGains[hero.tier] + "%";
      if (hero.levels[hero.tier] > 0) {
        summary = summary + "共提升了" + (hero.levels[hero.tier] * statGains[hero.tier]) + "%";
      }
      String[] lines = wrapText(summary, GameCanvas.screenWidth - 20, GameCanvas.font);
      for (int b = 0; b < lines.length; b++) {
        graphics.drawString(lines[b], 10, emblemBottom + 10 + b * GameCanvas.font.getHeight(), 20);
      }
      drawScrollingText(graphics, "可分配" + (hero.points + Hero.sharedPoints) + "左右键可选择类型,确定键可分配点数", 10, GameCanvas.screenHeight - 48, GameCanvas.screenWidth - 20, 20);
      // Back returns to hero choice, gives the focus back to the tabs and resets the tier to 0.
      if (GameCanvas.isPressed(16390)) { menuState = 0; menuActive = true; hero.tier = 0; rowsPerPage = 10; }
      if (GameCanvas.isPressed(16388)) {
        menuState = 2;
      }
      // Left and right wrap tier around the directionFrames length, keeping it a valid index into all the
      // per-tier tables.
      if (GameCanvas.isPressed(16386)) { hero.tier--; if (hero.tier < 0) hero.tier = directionFrames.length - 1;

      }  if (GameCanvas.isPressed(16387)) { hero.tier++; if (hero.tier > directionFrames.length - 1) hero.tier = 0;

      } } else if (menuState == 2) {

      // State 2 covers the screen with a full-width dialog for spending points on the chosen tier.
      int panelWidth = GameCanvas.screenWidth;
      int panelX = GameCanvas.centerX - (panelWidth >> 1);
      int panelY = GameCanvas.centerY - 90;
      fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
      drawPanel(graphics, panelX, panelY, panelWidth, 180, true);
      drawButtonBar(graphics, "确定", "返回", GameCanvas.screenWidth, 220);
      arrows.drawFrame(graphics, directionFrames[hero.tier], panelX + 30, panelY + 25, false);

      fonts[0].drawText("" + hero.levels[hero.tier] + "层", graphics, panelX + 50, panelY + 33, 20);

      fonts[1].drawText("" + hero.levels[hero.tier], graphics, panelX + 50, panelY + 30, 20);

      // Ten level boxes 16 pixels apart, lit (frame 36) up to the current level and empty (frame
      // 35) after it.
      for (int b = 0; b < 10; b++) {
        if (hero.levels[hero.tier] > b) {
          arrows.drawFrame(graphics, 36, panelX + 40 + (b << 4), panelY + 50 + 8, false);
        } else {
          arrows.drawFrame(graphics, 35, panelX + 40 + (b << 4), panelY + 50 + 8, false);
        }
      }

      graphics.setColor(8802321);
      graphics.drawLine(panelX + 30, panelY + 50 + 20, panelWidth + panelX - 30, panelY + 50 + 20);
      fonts[0].drawText("当前点数", graphics, panelX + 30, panelY + 90, 20);
      // tierCosts is read at the current level, so it needs an entry for each level from 0 to 9.
      fonts[1].drawText("" + hero.progress[hero.tier] + "/" + GameData.tierCosts[hero.levels[hero.tier]], graphics, panelX + 92, panelY + 88, 20);

      graphics.drawLine(panelX + 30, panelY + 92, panelWidth + panelX - 30, panelY + 92);
      fonts[0].drawText("剩余点数", graphics, panelX + 30, panelY + 110, 20);
      // The hero's own points and the shared pool, both spendable here.
      fonts[1].drawText("" + hero.points + "n" + Hero.sharedPoints, graphics, panelX + 92, panelY + 108, 20);

      graphics.drawLine(panelX + 30, panelY + 112, panelWidth + panelX - 30, panelY + 112);

      // The blinking corners sit on the button at buttonIndex, 50 pixels apart.
      if (buttonIndex == 2) {
        drawBlinkArrows(graphics, panelX + 30 + 2 + 50 + 70, panelY + 124, 58, 22);
      } else {
        drawBlinkArrows(graphics, panelX + 30 + 2 + 50 * buttonIndex, panelY + 124, 58, 22);
      }  fonts[0].drawText("加一点", graphics, panelX + 30 + 2 + 10, panelY + 140, 20);

      fonts[0].drawText("加满点", graphics, panelX + 30 + 2 + 10 + 50, panelY + 140, 20);

      // While the level-up notice is shown only key code 16388 is read; it clears progress, adds
      // one level and recomputes the hero's stats.
      if (levelUpNotice) {
        graphics.fillRect(GameCanvas.centerX - 60, GameCanvas.centerY - 15, 120, 50);
        graphics.setColor(0);
        graphics.drawString("恭喜您已升级", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1), 17);
        graphics.drawString(combatStatNames[hero.tier] + ",提升" + statGains[hero.tier] + "%", GameCanvas.centerX, GameCanvas.centerY - (GameCanvas.font.getHeight() >> 1) + GameCanvas.font.getHeight(), 17);
        if (GameCanvas.isPressed(16388)) {
          hero.progress[hero.tier] = 0;
          hero.levels[hero.tier] = hero.levels[hero.tier] + 1;
          hero.refresh(true);
          levelUpNotice = false;
        }
      } else {
        // A message from showText is drawn and answered before this screen takes input again.
        if (inResult) {
          paintDialog(graphics);
          return;
        }
        if (GameCanvas.isPressed(16386)) {
          buttonIndex--;
          if (buttonIndex < 0) buttonIndex = 1;
        }
        if (GameCanvas.isPressed(16387)) {
          buttonIndex++;
          if (buttonIndex > 1) buttonIndex = 0;

        }  if (GameCanvas.isPressed(16390)) { menuState = 1; rowsPerPage = 10; }
        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {

          // Checked before spending, since tierCosts is indexed by the current level and the
          // level dots only go up to ten.
          if (hero.levels[hero.tier] >= 10) {
            showText("已经满级");
            return;
          }
          switch (buttonIndex) {
            case 0:
              // Adding one point: with 0 own points and 3 shared, the shared pool drops to 2 and
              // progress rises by 1; reaching the tier cost raises the notice.
              if (hero.points + Hero.sharedPoints >= 1) {
                // the hero's own points are spent before the shared pool
                if (hero.points >= 1)
                { hero.points--; }
                else
                { Hero.sharedPoints--; }

                hero.progress[hero.tier] = hero.progress[hero.tier] + 1;
                if (hero.progress[hero.tier] >= GameData.tierCosts[hero.levels[hero.tier]]) {
                  levelUpNotice = true;
                }
              } else {
                showText("点数不够"); return;
              }
              break;
            case 1:
              // Filling the level needs cost - progress points, own points first. Cost 10 with
              // progress 4 needs 6; with 2 own and 5 shared, the pool becomes 5 - 10 + 4 + 2 = 1
              // and own points become 0.
              if (hero.points + Hero.sharedPoints >= GameData.tierCosts[hero.levels[hero.tier]] - hero.progress[hero.tier]) {
                if (hero.points >= GameData.tierCosts[hero.levels[hero.tier]] - hero.progress[hero.tier])
                { hero.points = hero.points - GameData.tierCosts[hero.levels[hero.tier]] + hero.progress[hero.tier]; }
                else
                { Hero.sharedPoints = Hero.sharedPoints - GameData.tierCosts[hero.levels[hero.tier]] + hero.progress[hero.tier] + hero.points;
                  hero.points = 0; }

                hero.progress[hero.tier] = GameData.tierCosts[hero.levels[hero.tier]];
                levelUpNotice = true;
                return;
              } else {
                showText("点数不够");
                return;
              }
            // Button 2 opens purchase screen 18 for item 11.
            case 2:
              setScreen(18);
              PurchaseMenu.purchaseItem = 11;
          }
        }  }
    }
  }

  // Draws text scrolling right to left inside a one-line clip
  private static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, int height) {
    // The clip always starts at x = 10 whatever the x argument is, and it is 20 pixels high.
    graphics.setClip(10, y, width, 20);
    int oldColor = graphics.getColor();
    graphics.setColor(0);
    int textWidth = GameCanvas.font.stringWidth(text);
    // The x offset moves one pixel left each frame; once the text has fully passed the left edge
    // it restarts at the right: a 300-pixel text restarts when the offset goes below -300.
    rowsPerPage--; if (rowsPerPage + textWidth < 0) rowsPerPage = width;
    graphics.drawString(text, 10 + rowsPerPage, y, 20);
    graphics.setColor(oldColor);
    // setupGraphics drops the one-line clip set above.
    GameCanvas.setupGraphics(graphics);
  }

  /**
   * Draws a 3-pixel-high black outline 6 pixels above y, offset 2 to the right, so bars drawn from
   * x + 3 sit inside it.
   */
  private static void drawBarOutline(Graphics graphics, int x, int y, int width) {
    int oldColor = graphics.getColor();
    graphics.setColor(0);
    graphics.drawRect(x + 2, y - 6, width + 1, 3);

    graphics.setColor(oldColor);
  }

  /**
   * Maps record field 6 to an equipment slot: types 0 to 4 return themselves and any other type
   * returns -1, which marks a non-equipment item.
   */
  private static int getEquipSlot(int itemId) {
    if (GameDataTables.eventScripts[itemId * 13 + 6] == 0) return 0;

    if (GameDataTables.eventScripts[itemId * 13 + 6] == 1) return 1;

    if (GameDataTables.eventScripts[itemId * 13 + 6] == 2) return 2;

    if (GameDataTables.eventScripts[itemId * 13 + 6] == 3) return 3;

    if (GameDataTables.eventScripts[itemId * 13 + 6] == 4) return 4;

    return -1;
  }

    // Item records in GameDataTables.eventScripts are 13 shorts long:
    // +2 attack, +3 defense, +4 name, +6 slot, +10 crit rate, +11 crit, +12 required level.
    private void paintPage(Graphics graphics, int page) {
        switch (page) {
            case 0:
                // A pending message takes the whole page until it is closed.
                if (inResult) {
                    paintDialog(graphics);
                    return;
                }
                if (!heroSelected) {
                    // party overview: pick the hero whose equipment and skills are shown
                    drawMenuBackground(graphics, true);
                    drawTabs(graphics);
                    int otherIndex = 0;
                    // Each member gets a 78-pixel frame, 80 pixels apart.
                    for (int member = 0; member < Hero.partySizes[0]; member++) {
                        drawFrame(graphics, 10, 50 + (member * 80), GameCanvas.screenWidth - 20, 78);
                        Hero hero = Hero.getHero(0, member);
                        // In this overview, partyIndex serves as the selected party index. Only
                        // the selected hero is recorded as partyLeader, and the later tabs read
                        // that field.
                        if (member == partyIndex) {
                            drawCharacterInfo(graphics, 1, 45 + (member * 80), true, hero, -1);
                            drawBlinkArrows(graphics, 10, 50 + (member * 80), GameCanvas.screenWidth - 20, 78);
                            this.partyLeader = hero;
                        } else {
                            // otherIndex counts the heroes not selected, so the first of them is
                            // drawn with portraits and the second with mageSprite.
                            drawCharacterInfo(graphics, 1, 45 + (member * 80), false, hero, otherIndex);
                            otherIndex++;
                        }
                    }
                    // Changing the hero also resets the list cursor so the next tab opens at its
                    // first row.
                    if (GameCanvas.isPressed(16384)) {
                        partyIndex--;
                        if (partyIndex < 0) {
                            partyIndex = Hero.partySizes[0] - 1;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    if (GameCanvas.isPressed(16385)) {
                        partyIndex++;
                        if (partyIndex >= Hero.partySizes[0]) {
                            partyIndex = 0;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    // Choosing a hero returns at once, so the key is not read again by the tab
                    // code in the same frame.
                    if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
                        heroSelected = true;
                        return;
                    }
                    return;
                }
                // Captured before either sub-tab handles this frame's keys.
                boolean inList = inItemSelect || inTargetSelect;
                if (activeTab == 1) {
                    drawMenuBackground(graphics, true);
                    // Equipment sub-tab: the five worn items of partyLeader.
                    if (!inItemSelect) {
                        // equipment tab: the five equipment slots of the selected hero
                        for (int tab = 1; tab <= 2; tab++) {
                            if (tab == activeTab) {
                                arrows.drawFrame(graphics, 17, 14 + (35 * (tab - 1)), 29, false);
                            }
                            fonts[0].drawText(equipTabs[tab - 1], graphics, 20 + (35 * (tab - 1)), 25, 20);
                        }
                        fonts[0].drawText(strings[this.partyLeader.getStat(8)], graphics, GameCanvas.centerX, 45 + fonts[0].getTopOffset(), 17);
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 50 + fonts[0].getTopOffset(), GameCanvas.screenWidth - 10, 2);
                        // Five slot rows 23 pixels apart, with the highlight behind the row at
                        // cursorRow.
                        for (int slot = 0; slot < 5; slot++) {
                            if (slot == cursorRow) {
                                graphics.setColor(15654804);
                                graphics.fillRect(67, 75 + (slot * 23), (GameCanvas.screenWidth - 134) + 30, GameCanvas.font.getHeight() + 2);
                            }
                            graphics.setColor(8802321);
                            graphics.drawLine(67, 94 + (slot * 23), (GameCanvas.screenWidth - 68) + 30, 94 + (slot * 23));
                        }
                        for (int slot = 0; slot < 5; slot++) {
                            graphics.setColor(8802321);
                            graphics.fillRect(33, 76 + (slot * 23), 20, 20);
                            graphics.setColor(15654804);
                            graphics.fillRect(34, 77 + (slot * 23), 18, 18);
                        }
                        // A fixed icon per slot row, since the slots themselves are not tied to an
                        // item.
                        cursorFrame.drawFrame(graphics, 15, 37, 80, false);
                        cursorFrame.drawFrame(graphics, 44, 37, 103, false);
                        cursorFrame.drawFrame(graphics, 45, 37, 126, false);
                        cursorFrame.drawFrame(graphics, 81, 37, 149, false);
                        cursorFrame.drawFrame(graphics, 82, 37, 172, false);
                        graphics.setColor(0);
                        for (int slot = 0; slot < 5; slot++) {
                            // Stats 2 to 6 hold the worn item ids; a name index of -1 draws an
                            // empty slot.
                            short nameId = GameDataTables.eventScripts[(this.partyLeader.getStat(slot + 2) * 13) + 4];
                            graphics.drawString(nameId == -1 ? "" : strings[nameId], 67, 94 + (slot * 23), 36);
                        }
                        short selectedName = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 4];
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 191 + fonts[0].getTopOffset(), GameCanvas.screenWidth - 10, 2);
                        if (selectedName != -1) {
                            graphics.setColor(0);
                            // Each slot shows only the bonuses that apply to its type, and only
                            // nonzero ones.
                            switch (cursorRow) {
                                case 0:
                                    short attack = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 2];
                                    if (attack != 0) {
                                        graphics.drawString("\u653b\u51fb+" + attack, 20, 206, 0);
                                    }
                                    short crit = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 11];
                                    if (crit != 0) {
                                        graphics.drawString("\u66b4\u51fb+" + crit, 20, 206 + GameCanvas.font.getHeight(), 0);
                                    }
                                    short critRate = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 10];
                                    if (critRate != 0) {
                                        graphics.drawString("\u66b4\u51fb\u7387\uff1a" + critRate, 20, 206 + (GameCanvas.font.getHeight() * 2), 0);
                                        break;
                                    }
                                    break;
                                case 1:
                                case 3:
                                    short defense = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 3];
                                    if (defense != 0) {
                                        graphics.drawString("\u9632\u5fa1+" + defense, 20, 206, 0);
                                        break;
                                    }
                                    break;
                                case 2:
                                case 4:
                                    short slotAttack = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 2];
                                    if (slotAttack != 0) {
                                        graphics.drawString("\u653b\u51fb+" + slotAttack, 20, 206, 0);
                                    }
                                    short slotDefense = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 3];
                                    if (slotDefense != 0) {
                                        graphics.drawString("\u9632\u5fa1+" + slotDefense, 20, 206 + GameCanvas.font.getHeight(), 0);
                                    }
                                    short slotCrit = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 11];
                                    if (slotCrit != 0) {
                                        graphics.drawString("\u66b4\u51fb+" + slotCrit, 20, 206 + (GameCanvas.font.getHeight() * 2), 0);
                                    }
                                    short slotCritRate = GameDataTables.eventScripts[(this.partyLeader.getStat(cursorRow + 2) * 13) + 10];
                                    if (slotCritRate != 0) {
                                        graphics.drawString("\u66b4\u51fb\u7387\uff1a" + slotCritRate, 20, 206 + (GameCanvas.font.getHeight() * 3), 0);
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The slot cursor stops at 0 and 4 instead of wrapping.
                        if (GameCanvas.isPressed(16384)) {
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        if (GameCanvas.isPressed(16385)) {
                            cursorRow++;
                            if (cursorRow > 4) {
                                cursorRow = 4;
                            }
                        }
                        // Opening a slot fills filteredIds with the matching items through
                        // collectItems and starts the list at its top.
                        if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
                            inItemSelect = true;
                            this.collectItems(this.partyLeader, cursorRow);
                            eventIndex = 0;
                            cursorRow = 0;
                        }
                    } else {
                        // list of items that fit the chosen slot
                        int rows = (GameCanvas.screenHeight - 160) / (GameCanvas.font.getHeight() + 4);
                        drawOutlinedText(graphics, "\u88c5\u5907\u5217\u8868", GameCanvas.centerX, 25 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                        if (this.filteredIds != null && this.filteredIds.length > 0) {
                            for (int row = eventIndex; row < eventIndex + rows + 1; row++) {
                                if (row < this.filteredIds.length) {
                                    // The highlighted row is eventIndex + cursorRow, so the cursor
                                    // is relative to the window.
                                    if ((eventIndex + cursorRow) == row) {
                                        graphics.setColor(15654804);
                                        graphics.fillRect(10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)), GameCanvas.screenWidth - 20, GameCanvas.font.getHeight() + 4);
                                    }
                                    graphics.setColor(0);
                                    String itemName = strings[GameDataTables.eventScripts[(this.filteredIds[row] * 13) + 4]];
                                    byte count = Hero.itemCounts[this.filteredIds[row]];
                                    if (count > 0) {
                                        graphics.drawString("x " + count + " ", GameCanvas.screenWidth - 10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)) + 3, 24);
                                    }
                                    graphics.drawString(itemName, 10, 50 + ((GameCanvas.font.getHeight() + 4) * (row - eventIndex)) + 2, 0);
                                    graphics.setColor(8802321);
                                    graphics.drawLine(10, (50 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1))) - 2, (GameCanvas.screenWidth - 10) - 1, (50 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1))) - 2);
                                }
                            }
                        }
                        // Unlike the loop above, this one reads filteredIds.length without a null
                        // check, so it relies on collectItems having set filteredIds to a
                        // non-null array.
                        for (int row = eventIndex; row < eventIndex + rows + 1; row++) {
                            if (row < this.filteredIds.length && (eventIndex + cursorRow) == row) {
                                // stat panel below the highlighted item
                                int panelY = 60 + ((GameCanvas.font.getHeight() + 4) * ((row - eventIndex) + 1));
                                int itemId = this.filteredIds[row];
                                drawPanel(graphics, 10, panelY, GameCanvas.screenWidth - 20, (GameCanvas.font.getHeight() * 2) + 10, false);
                                graphics.setColor(0);
                                short attack = GameDataTables.eventScripts[(itemId * 13) + 2];
                                if (attack != 0) {
                                    graphics.drawString("\u653b\u51fb+" + attack, 15, panelY + 5, 0);
                                }
                                short defense = GameDataTables.eventScripts[(itemId * 13) + 3];
                                // Defence moves to the second line only when attack took the
                                // first; crit rate goes to the right column when defence is shown,
                                // otherwise to the left.
                                if (defense != 0 && attack != 0) {
                                    graphics.drawString("\u9632\u5fa1+" + defense, 15, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                } else if (defense != 0) {
                                    graphics.drawString("\u9632\u5fa1+" + defense, 15, panelY + 5, 0);
                                }
                                short crit = GameDataTables.eventScripts[(itemId * 13) + 11];
                                if (crit != 0) {
                                    graphics.drawString("\u66b4\u51fb\u529b+" + crit, GameCanvas.centerX, panelY + 5, 0);
                                }
                                short critRate = GameDataTables.eventScripts[(itemId * 13) + 10];
                                if (critRate != 0 && defense != 0) {
                                    graphics.drawString("\u66b4\u51fb\u7387+" + critRate, GameCanvas.centerX, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                } else if (critRate != 0) {
                                    graphics.drawString("\u66b4\u51fb\u7387+" + critRate, 15, panelY + 5 + GameCanvas.font.getHeight(), 0);
                                }
                            }
                        }
                        if ((GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) && this.filteredIds != null && this.filteredIds.length > 0) {
                            // Field 12 is the level required to wear the item.
                            if (this.partyLeader.getStat(0) < GameDataTables.eventScripts[(this.filteredIds[cursorRow + eventIndex] * 13) + 12]) {
                                showText("\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907");
                                return;
                            }
                            // put the worn item back into the bag and equip the chosen one
                            int oldItem = this.partyLeader.getStat(2 + GameDataTables.eventScripts[(this.filteredIds[cursorRow + eventIndex] * 13) + 6]);
                            Hero.applyReward(oldItem, 1);
                            int newItem = this.filteredIds[cursorRow + eventIndex];
                            Hero.applyReward(newItem, -1);
                            this.partyLeader.setStat(2 + GameDataTables.eventScripts[(this.filteredIds[cursorRow + eventIndex] * 13) + 6], newItem);
                            this.partyLeader.refresh(true);
                            // The list is rebuilt for the same type, and the cursor is pulled back
                            // if the list has shrunk.
                            this.collectItems(this.partyLeader, GameDataTables.eventScripts[(this.filteredIds[cursorRow + eventIndex] * 13) + 6]);
                            if (cursorRow + eventIndex > this.filteredIds.length - 1) {
                                cursorRow = (this.filteredIds.length - 1) - eventIndex;
                            }
                        }
                        if (GameCanvas.isPressed(16390)) {
                            inItemSelect = false;
                            eventIndex = 0;
                            cursorRow = 0;
                        }
                        // Moving up at row 0 scrolls the window first; the cursor itself stops at
                        // 0.
                        if (GameCanvas.isPressed(16384)) {
                            if (cursorRow == 0) {
                                eventIndex--;
                                if (eventIndex < 0) {
                                    eventIndex = 0;
                                }
                            }
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        if (GameCanvas.isPressed(16385)) {
                            // Moving down from the bottom visible row scrolls the window, clamped
                            // so it ends at the last item: 12 items with 8 rows stop at eventIndex
                            // 12 - 8 - 1 = 3.
                            if (cursorRow != this.filteredIds.length - 1 && cursorRow == rows) {
                                eventIndex++;
                                if (eventIndex + rows >= this.filteredIds.length - 1) {
                                    eventIndex = (this.filteredIds.length - rows) - 1;
                                }
                            }
                            cursorRow++;
                            if (cursorRow > rows) {
                                cursorRow = rows;
                            }
                            if (cursorRow > this.filteredIds.length - 1) {
                                cursorRow = this.filteredIds.length - 1;
                            }
                        }
                    }
                }
                // Skill sub-tab: filteredIds entries are used directly as record offsets here,
                // while the equipment list multiplies its entries by 13.
                if (activeTab == 2) {
                    if (inTargetSelect) {
                        // choose the hero the healing skill is used on
                        int panelX = GameCanvas.centerX - 85;
                        int panelY = GameCanvas.centerY - 90;
                        fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 3164976);
                        drawPanel(graphics, panelX, panelY, 170, 180, true);
                        drawButtonBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", 170, 220);
                        // A skill whose field 6 is -2 heals the whole party, so every row is
                        // marked.
                        boolean healAll = GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 6] == -2;
                        for (int member = 0; member < Hero.partySizes[0]; member++) {
                            Hero hero = Hero.getHero(0, member);
                            if (hero != null) {
                                if (member == this.targetIndex || healAll) {
                                    arrows.drawFrame(graphics, 27, panelX + 10, panelY + 72 + (member * 26), false);
                                }
                                fonts[0].drawText(strings[hero.getStat(8)], graphics, panelX + 24, panelY + 72 + (member * 26), 0);
                                drawBarOutline(graphics, panelX + 85, panelY + 63 + 9 + (member * 26), 50);
                                drawBarOutline(graphics, panelX + 85, panelY + 62 + (member * 26), 50);
                                for (int step = 0; step < 50; step++) {
                                    if (step < ((hero.getStat(10) * 50) / hero.getStat(11))) {
                                        arrows.drawFrame(graphics, 33, panelX + 85 + 3 + step, panelY + 59 + (member * 26), false);
                                    }
                                    if (step < ((hero.getStat(15) * 50) / hero.getStat(16))) {
                                        arrows.drawFrame(graphics, 32, panelX + 85 + 3 + step, panelY + 60 + 9 + (member * 26), false);
                                    }
                                }
                            }
                        }
                        for (int line = 0; line < 3; line++) {
                            graphics.setColor(8802321);
                            graphics.drawLine(panelX + 24, panelY + 73 + (line * 26), panelX + 170 - 24, panelY + 73 + (line * 26));
                        }
                        fonts[0].drawText("\u7ed9\u8c01\u4f7f\u7528:", graphics, panelX + 24, panelY + 32, 0);
                        if (GameCanvas.isPressed(16390)) {
                            inTargetSelect = false;
                        }
                        if (GameCanvas.isPressed(16384)) {
                            this.targetIndex--;
                            if (this.targetIndex < 0) {
                                this.targetIndex = Hero.partySizes[0] - 1;
                            }
                        }
                        if (GameCanvas.isPressed(16385)) {
                            this.targetIndex++;
                            if (this.targetIndex > Hero.partySizes[0] - 1) {
                                this.targetIndex = 0;
                            }
                        }
                        if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388) || GameCanvas.isPressed(53)) {
                            // Field 7 is the energy cost, paid by partyLeader. A cost of 0 or an
                            // unaffordable cost leaves the chooser open with nothing done.
                            short energyCost = GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 7];
                            if (this.partyLeader.getStat(15) >= energyCost && energyCost > 0) {
                                this.partyLeader.addStat(15, -energyCost);
                                int maxHealth = Hero.getHero(0, this.targetIndex).getStat(11);
                                // Heal is maxHealth * field 0 / 100, measured on the chosen
                                // target: 300 health at 20 percent heals 60. The all-party case
                                // gives every member that same amount.
                                int healAmount = (maxHealth * GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex]]) / 100;
                                if (!healAll) {
                                    Hero.getHero(0, this.targetIndex).addStat(10, healAmount);
                                } else {
                                    for (int member = 0; member < Hero.partySizes[0]; member++) {
                                        Hero.getHero(0, member).addStat(10, healAmount);
                                    }
                                }
                                inTargetSelect = false;
                            }
                        }
                    } else {
                        // skill tab: energy bar, skill list and description
                        drawMenuBackground(graphics, true);
                        for (int tab = 1; tab <= 2; tab++) {
                            if (tab == activeTab) {
                                arrows.drawFrame(graphics, 17, 14 + (35 * (tab - 1)), 29, false);
                            }
                            fonts[0].drawText(equipTabs[tab - 1], graphics, 20 + (35 * (tab - 1)), 25, 20);
                        }
                        // The skill list is rebuilt every frame from partyLeader.
                        this.collectSkills(this.partyLeader);
                        String energyText = this.partyLeader.getStat(15) + "/" + this.partyLeader.getStat(16);
                        fonts[1].drawText(energyText, graphics, GameCanvas.screenWidth - 10, 59, 24);
                        fonts[0].drawText("\u771f\u6c14\uff1a", graphics, 22, 62, 0);
                        drawBarOutline(graphics, 60, 60, 90);
                        for (int step = 0; step < 90; step++) {
                            // A 90-pixel energy bar filled up to 90 * current / max.
                            if (step < ((90 * this.partyLeader.getStat(15)) / this.partyLeader.getStat(16))) {
                                arrows.drawFrame(graphics, 32, (60 + 3) + step, 60 - 3, false);
                            }
                        }
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 50 + fonts[0].getTopOffset(), GameCanvas.screenWidth - 10, 2);
                        for (int row = 0; row < 3; row++) {
                            graphics.setColor(8802321);
                            graphics.fillRect(33, 81 + (row * 23), 20, 20);
                            graphics.setColor(15654804);
                            graphics.fillRect(34, 82 + (row * 23), 18, 18);
                        }
                        cursorFrame.drawFrame(graphics, 78, 37, 85, false);
                        cursorFrame.drawFrame(graphics, 78, 37, 108, false);
                        cursorFrame.drawFrame(graphics, 78, 37, 131, false);
                        for (int row = 0; row < 3; row++) {
                            if (row == cursorRow) {
                                graphics.setColor(15654804);
                                graphics.fillRect(67, (99 + (row * 23)) - GameCanvas.font.getHeight(), (GameCanvas.screenWidth - 134) + 30, GameCanvas.font.getHeight() + 2);
                            }
                            graphics.setColor(8802321);
                            graphics.drawLine(67, 100 + (row * 23), (GameCanvas.screenWidth - 68) + 30, 100 + (row * 23));
                        }
                        graphics.setColor(0);
                        int line = 0;
                        // Three visible skill names 24 pixels apart, starting at eventIndex.
                        for (int skill = eventIndex; skill < eventIndex + 3; skill++) {
                            if (skill < this.filteredIds.length) {
                                graphics.drawString(strings[GameDataTables.eventScripts[this.filteredIds[skill] + 4]], 67, 99 + (line * 24), 36);
                            }
                            line++;
                        }
                        graphics.setColor(8802321);
                        graphics.fillRect(5, 150 + fonts[0].getTopOffset(), GameCanvas.screenWidth - 10, 2);
                        graphics.setColor(0);
                        // Description of the highlighted skill: cost, single or all targets, then
                        // the optional flat part from field 9 and the percent from field 0.
                        String costText = "\u8017\u771f\u6c14:" + GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 7];
                        String targetText = costText + (GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 6] == -1 ? "\u5355\u4f53\u52a0\u8840\u6c14" : "\u5168\u4f53\u52a0\u8840\u6c14");
                        String description = targetText + (GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 9] > 0 ? "" + GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex] + 9] + "+" : "") + GameDataTables.eventScripts[this.filteredIds[cursorRow + eventIndex]] + "%";
                        // draw the description character by character, wrapping at the panel width
                        int textLine = 0;
                        int offset = 0;
                        // offset is the total advance so far; a new line starts when adding a
                        // character crosses a multiple of the width W. With W 194, offset 190 plus
                        // a 12-pixel glyph gives 202 % 194 = 8, below 12, so the line breaks.
                        for (int k = 0; k < description.length(); k++) {
                            graphics.drawString(String.valueOf(description.charAt(k)), 23 + offset % (GameCanvas.screenWidth - 46), 170 + (textLine * GameCanvas.font.getHeight()), 20);
                            if ((offset = offset + GameCanvas.font.charWidth(description.charAt(k))) % (GameCanvas.screenWidth - 46) < GameCanvas.font.charWidth(description.charAt(k))) {
                                textLine++;
                            }
                        }
                        // Confirm opens the target chooser with the first party member selected.
                        if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
                            inTargetSelect = true;
                            this.targetIndex = 0;
                        }
                        if (GameCanvas.isPressed(16384)) {
                            if (cursorRow == 0) {
                                eventIndex--;
                                if (eventIndex < 0) {
                                    eventIndex = 0;
                                }
                            }
                            cursorRow--;
                            if (cursorRow < 0) {
                                cursorRow = 0;
                            }
                        }
                        // Moving down from the third row scrolls the window, clamped so the last
                        // skill ends on the bottom row.
                        if (GameCanvas.isPressed(16385)) {
                            if (cursorRow == 2) {
                                eventIndex++;
                                if (eventIndex > this.filteredIds.length - 3) {
                                    eventIndex = this.filteredIds.length - 3;
                                }
                            }
                            cursorRow++;
                            if (cursorRow > 2) {
                                cursorRow = 2;
                            }
                            if (cursorRow > this.filteredIds.length - 1) {
                                cursorRow = this.filteredIds.length - 1;
                            }
                        }
                    }
                }
                // Switching tabs and backing out only work while no sub-list or chooser was open
                // at the start of this frame, so one back press leaves one level; tab changes
                // wrap between 1 and 2.
                if (!inList) {
                    // Key codes 16386 and 16387 switch between the two sub-tabs, wrapping, and
                    // reset the cursor.
                    if (GameCanvas.isPressed(16386)) {
                        activeTab--;
                        if (activeTab < 1) {
                            activeTab = 2;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    if (GameCanvas.isPressed(16387)) {
                        activeTab++;
                        if (activeTab > 2) {
                            activeTab = 1;
                        }
                        eventIndex = 0;
                        cursorRow = 0;
                    }
                    // Back returns to the party overview.
                    if (GameCanvas.isPressed(16390)) {
                        eventIndex = 0;
                        cursorRow = 0;
                        heroSelected = false;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Pages 1 to 5 each draw through their own method, with pages 2 and 3 first
                // showing any pending message.
                drawUpgradeScreen(graphics);
                return;
            case 2:
                if (inResult) {
                    paintDialog(graphics);
                    return;
                } else {
                    drawEquipScreen(graphics);
                    return;
                }
            case 3:
                if (inResult) {
                    paintDialog(graphics);
                    return;
                } else {
                    drawItemMenu(graphics);
                    return;
                }
            case 4:
                drawQuestList(graphics);
                return;
            case 5:
                drawSystemMenu(graphics);
                return;
            default:
                return;
        }
    }


  /**
   * Draws one frame of the current screen and handles its input; it always returns true.
   */
  public final boolean drawScreen(Graphics drawingContext) {
    drawingContext.setFont(GameCanvas.font);
    // loadStep rises every frame in every state, so screen 5 must set it from dispatchCommand
    // before it is read.
    loadStep++;
    // Screen state machine; each case draws one frame and may switch screens via setScreen or by
    // writing screenState directly. Splash runs 0 -> 22 -> 1 -> 2, then the sound prompt (13).
    switch (screenState) {
      case 0:
        // State 0 only builds the splash sprite from type 188 and moves on at once.
        bannerSprite = Sprite.create(188, 0, GameCanvas.centerX, GameCanvas.centerY);
        bannerSprite.setPosition(GameCanvas.centerX, GameCanvas.centerY);
        screenState = 22;
        break;
      case 1:
        fillArea(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
        bannerSprite.draw(drawingContext, 0, 0);
        // Each splash step waits for its animation to finish before switching frame set and state.
        if (bannerSprite.finished) {
          bannerSprite.setFrame(1, 15);
          bannerSprite.setPosition(GameCanvas.centerX, GameCanvas.centerY);
          iconSprite = Sprite.create(188, 2, 0, 0);
          iconSprite.setPosition(GameCanvas.centerX, GameCanvas.screenHeight - 10);
          screenState = 2;
        }
        break;
      case 2:
        fillArea(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        bannerSprite.draw(drawingContext, 0, 0);
        iconSprite.draw(drawingContext, 0, 0);
        // When the last splash animation ends, its image and both sprites are released before the
        // sound prompt.
        if (bannerSprite.finished) {
          unloadImage(bannerSprite.sheet.image);
          bannerSprite.detach(true);
          bannerSprite = null;
          iconSprite.detach(true);
          iconSprite = null;
          System.gc();
          setScreen(13);
        }
        break;
      case 4:
        // The cursor cycles over the six entries of optionLabels; the fourth argument passed to
        // moveSelection is 3.
        optionCursor = moveSelection(optionCursor, 0, optionLabels.length, 3);
        // The background is centred at the top with anchor 17.
        drawingContext.drawImage(backgroundImage, GameCanvas.centerX, 0, 17);
        GameCanvas.setupGraphics(drawingContext);
        String label = optionLabels[optionCursor];
        if (optionCursor == 2) {
          label = label + (soundEnabled ? "开启" : "关闭");
        }
        fonts[0].drawText(label, drawingContext, GameCanvas.centerX, GameCanvas.screenHeight - 10, 17);
        arrows.drawFrame(drawingContext, 26, GameCanvas.centerX - 35, GameCanvas.screenHeight - 10, false);
        arrows.drawFrame(drawingContext, 27, GameCanvas.centerX + 35, GameCanvas.screenHeight - 10, false);
        // Key code 32772 runs the option under the cursor.
        if (GameCanvas.isPressed(32772)) {
          switch (optionCursor) {
            case 0:
              // New game: updateState(-3) clears the saved state and opens the loading screen for
              // the first map.
              updateState(-3, 0);
              PurchaseMenu.loadGame();
              Hero.needsSave = true;
              blurEnabled = false;
              firstFrame = true;
              break;
            case 1:
              // Continue opens the save list in load mode.
              setScreen(19);
              menuCursor = 1;
              break;
            case 2:
              soundEnabled = !soundEnabled;
              if (soundEnabled) {
                playSound(5, -1);
              } else {
                stopSound();
              }
              break;
            case 3:
              setScreen(8);
              break;
            case 4:
              setScreen(9);
              break;
            case 5:
              setScreen(12);
              break;
          }
        }
        break;
      case 5:
        // dispatchCommand moves the progress on; the bar and the exit check both depend on the value it
        // returns.
        loadStep = dispatchCommand(currentMap, loadStep);
        fillArea(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        drawingContext.drawImage(loadingBack, GameCanvas.centerX, (GameCanvas.screenHeight << 1) / 3, 17);
        // The clip width grows in proportion to loadStep: at 50, a 100-pixel-wide bar shows 50
        // pixels. The clip is reset by setupGraphics below.
        drawingContext.setClip(GameCanvas.centerX - 35, 22 + (GameCanvas.screenHeight << 1) / 3, loadStep * loadingBar.getWidth() / 100, 9);
        drawingContext.drawImage(loadingBar, GameCanvas.centerX + 27, 22 + (GameCanvas.screenHeight << 1) / 3, 17);
        GameCanvas.setupGraphics(drawingContext);
        drawingContext.setColor(0);
        // Tip lines are drawn 25 pixels apart from the middle of the screen.
        for (int _i = 0; _i < commandLabels.length; _i++) {
          drawColoredText(drawingContext, commandLabels[_i], GameCanvas.screenHeight / 2 + 25 * _i);
        }
        // The exact test against 110 relies on dispatchCommand reaching 110 exactly. If it overshoots,
        // this state never leaves.
        if (loadStep == 110) {
          // Loading ends by resetting the map and opening the map screen.
          TileMap.reset();
          setScreen(6);
        }
        break;
      case 6:
        // State 6 has three modes. With inGameMenu false and narrationActive false the map is drawn. With
        // narrationActive true the scrolling text is drawn. With inGameMenu true the in-game menu is
        // drawn.
        if (!inGameMenu) {
          if (!narrationActive) {
            // While a bar transition is running (transitionX >= 0), input is cleared every frame
            // so the player cannot act during it.
            if (transitionX >= 0) {
              GameCanvas.clearKeys();
            }
            // Map first, then the hero effects, so every overlay below is drawn above them.
            TileMap.renderFull(drawingContext);
            Hero.tickEffects();
            if (menuOpen) {
              // The sweep image is loaded once per opening; its width holds four frames of equal
              // width.
              if (sweepImage == null) {
                sweepImage = GameCanvas.loadImageFile("/res/ci.png");
                sweepHeight = 0;
                sweepFrame = 1;
                sweepFrameWidth = sweepImage.getWidth() >> 2;
                sweepFrameHeight = sweepImage.getHeight();
              }
              if (sweepImage != null) {
                // During frames 1 to 4 columns are revealed right to left. The first clip shows
                // the sweepFrame - 1 finished columns at the right, and the second reveals the
                // current column from the top, 3 pixels a frame. At frame 2 the rightmost column
                // is complete and the next one is growing.
                if (sweepFrame <= 4) {
                  drawingContext.setClip(GameCanvas.centerX + 50 - (sweepFrameWidth << 1) + (5 - sweepFrame) * sweepFrameWidth,
                      GameCanvas.centerY - 80 - (sweepFrameHeight >> 1), sweepFrameWidth * (sweepFrame - 1), sweepFrameHeight);
                  drawingContext.drawImage(sweepImage, GameCanvas.centerX + 50, GameCanvas.centerY - 80, 3);
                  drawingContext.setClip(GameCanvas.centerX + 50 - (sweepFrameWidth << 1) + (4 - sweepFrame) * sweepFrameWidth,
                      GameCanvas.centerY - 80 - (sweepFrameHeight >> 1), sweepFrameWidth, sweepHeight);
                  drawingContext.drawImage(sweepImage, GameCanvas.centerX + 50, GameCanvas.centerY - 80, 3);
                  sweepHeight += 3;
                  if (sweepHeight >= sweepFrameHeight) {
                    sweepHeight = 0;
                    sweepFrame++;
                  }
                  drawingContext.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                  sweepHeight += 3;
                  drawingContext.setClip(GameCanvas.centerX + 50 - (sweepFrameWidth << 1), GameCanvas.centerY - 80 - (sweepFrameHeight >> 1),
                      (sweepFrameWidth << 2) - sweepHeight, sweepFrameHeight);
                  drawingContext.drawImage(sweepImage, GameCanvas.centerX + 50, GameCanvas.centerY - 80, 3);
                  GameCanvas.setupGraphics(drawingContext);
                }
              }
            } else if (sweepImage != null) {
              // Releasing the image once menuOpen is off means the sweep loads again next time,
              // and sweepHeight and sweepFrame start over when it does.
              sweepImage = null;
            }
            // 上下黑边
            if (letterboxMode != -1) {
              // Letterbox bars. Mode 0 grows the top bar toward letterboxTopHeight, mode 1 shrinks it
              // toward letterboxTopHeight. Each branch adds the scroll steps every frame, so the signs of
              // letterboxTopStep and letterboxBottomStep must suit the mode.
              switch (letterboxMode) {
                case 0:
                  if (letterboxTop < letterboxTopHeight) {
                    letterboxTop += letterboxTopStep;
                    letterboxBottom += letterboxBottomStep;
                    drawingContext.setColor(0);
                    // While moving, the bars are drawn at their current heights.
                    drawingContext.fillRect(0, 0, GameCanvas.screenWidth, letterboxTop);
                    drawingContext.fillRect(0, GameCanvas.screenHeight - letterboxBottom, GameCanvas.screenWidth, letterboxBottom);
                  } else {
                    drawingContext.setColor(0);
                    // Once in place the bars keep their final heights, and the clip keeps every
                    // later overlay between them.
                    drawingContext.fillRect(0, 0, GameCanvas.screenWidth, letterboxTopHeight);
                    drawingContext.fillRect(0, GameCanvas.screenHeight - letterboxBottomHeight, GameCanvas.screenWidth, letterboxBottomHeight);
                    drawingContext.setClip(0, letterboxTopHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - letterboxTopHeight - letterboxBottomHeight);
                  }
                  break;
                case 1:
                  if (letterboxTop > letterboxTopHeight) {
                    letterboxTop += letterboxTopStep;
                    letterboxBottom += letterboxBottomStep;
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, GameCanvas.screenWidth, letterboxTop);
                    drawingContext.fillRect(0, GameCanvas.screenHeight - letterboxBottom, GameCanvas.screenWidth, letterboxBottom);
                  } else {
                    drawingContext.setColor(0);
                    drawingContext.fillRect(0, 0, GameCanvas.screenWidth, letterboxTopHeight);
                    drawingContext.fillRect(0, GameCanvas.screenHeight - letterboxBottomHeight, GameCanvas.screenWidth, letterboxBottomHeight);
                    drawingContext.setClip(0, letterboxTopHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - letterboxTopHeight - letterboxBottomHeight);
                  }
                  break;
                default:
                  break;
              }
            }
            if (creditsActive) {
              creditsTime++;
              drawingContext.setClip(0, GameCanvas.screenHeight - letterboxBottomHeight + 5, GameCanvas.screenWidth, letterboxBottomHeight - 5);
              drawingContext.setColor(10462616);
              if (creditLines != null) {
                for (int _i = 0; _i < creditLines.length; _i++) {
                  if ((GameCanvas.screenHeight + _i * 25 - creditsTime * creditsSpeed > GameCanvas.centerY)
                      && (GameCanvas.screenHeight + _i * 25 - creditsTime * creditsSpeed < GameCanvas.screenHeight)) {
                    drawOutlinedText(drawingContext, creditLines[_i], GameCanvas.centerX, GameCanvas.screenHeight + _i * 25
                        - creditsTime * creditsSpeed, 14794359, 3674113, 17);
                  }
                }
              }
              // The clip goes back to the band between the bars.
              drawingContext.setClip(0, letterboxTopHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - letterboxTopHeight - letterboxBottomHeight);
            }
            if (blurEnabled) {
              // The overlay buffer holds one ARGB pixel per screen pixel, built once and reused.
              // The blur and rain overlays share overlayPixels, so a buffer filled for one is reused by
              // the other until both are off. It is drawn as an RGB image, because MicroEmulator's
              // drawRGB copies the pixels without blending their alpha.
              if (overlayPixels == null) {
                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                for (int _i = 0; _i < GameCanvas.screenWidth * GameCanvas.screenHeight; _i++) {
                  overlayPixels[_i] = overlayColor;
                }
              }
              drawingContext.drawImage(Image.createRGBImage(overlayPixels, GameCanvas.screenWidth, GameCanvas.screenHeight, true), 0, 0, 20);
            } else {
              // The shared buffer is released only when neither blur nor rain needs it.
              if (!rainEnabled) {
                if (overlayPixels != null) {
                  overlayPixels = null;
                }
              }
            }
            // 雨天效果
            if (rainEnabled) {
              // The rain overlay uses its own fixed ARGB fill. It reuses a buffer already filled
              // for blur.
              if (overlayPixels == null) {
                overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
                for (int _i = 0; _i < GameCanvas.screenWidth * GameCanvas.screenHeight; _i++) {
                  overlayPixels[_i] = 1429209088;
                }
              }
              drawingContext.drawImage(Image.createRGBImage(overlayPixels, GameCanvas.screenWidth, GameCanvas.screenHeight, true), 0, 0, 20);
              int _flash;
              if ((_flash = DataReader.randomRange(0, 100)) > 97 && _flash < 4) {
                drawingContext.setColor(13104378);
                drawingContext.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
              }
              // Drops are rebuilt after rain has been off, with random positions across the
              // screen.
              if (rainDrops == null) {
                rainDrops = new short[100][4];
                for (int _i = 0; _i < rainDrops.length; _i++) {
                  rainDrops[_i][0] = (short) DataReader.randomRange(20, GameCanvas.screenWidth + 50);
                  rainDrops[_i][1] = (short) DataReader.randomRange(0, GameCanvas.screenHeight);
                  rainDrops[_i][2] = (short) DataReader.randomRange(1, 10);
                  rainDrops[_i][3] = (short) DataReader.randomRange(1, 8);
                }
              }
              for (int _i = 0; _i < rainDrops.length; _i++) {
                // A drop that leaves the bottom or the left edge restarts above the screen with a
                // new x, length 1 to 15 and speed 3 to 10; every frame it falls by its speed and
                // moves 3 pixels left.
                if ((rainDrops[_i][1] > GameCanvas.screenHeight) || (rainDrops[_i][0] < 0)) {
                  rainDrops[_i][0] = (short) DataReader.randomRange(20, GameCanvas.screenWidth + 50);
                  rainDrops[_i][1] = -10;
                  rainDrops[_i][2] = (short) DataReader.randomRange(1, 15);
                  rainDrops[_i][3] = (short) DataReader.randomRange(3, 10);
                }
                rainDrops[_i][1] += rainDrops[_i][3];
                rainDrops[_i][0] -= 3;
                drawingContext.setColor(16777215);
                // Each drop is a white streak from its head down and left, its slant set by
                // rainSpeedScale.
                drawingContext.drawLine(rainDrops[_i][0], rainDrops[_i][1], rainDrops[_i][0]
                    - (rainDrops[_i][2] << 10) / rainSpeedScale, rainDrops[_i][1] + rainDrops[_i][2]);
              }
            } else {
              if (rainDrops != null) {
                rainDrops = null;
              }
              if (!blurEnabled) {
                if (overlayPixels != null) {
                  overlayPixels = null;
                }
              }
            }
            // 对话
            if (inDialog) {
              GameCanvas.setupGraphics(drawingContext);
              // A dialog entry is a run of five values per page: portrait sheet and side flags,
              // frame, string index, actor id and animation. pageStart points to the start of the
              // current page. A negative first value means no portrait.
              if (getEntry(dialogEvent)[pageStart] >= 0) {
                SpriteSheet portraitSheet;
                // The low byte of the page's first value picks the portrait sheet; 4 and any value
                // without a case fall back to iconSword.
                switch (getEntry(dialogEvent)[pageStart] & 0x0ff) {
                  case 0:
                    portraitSheet = iconSword;
                    break;
                  case 1:
                    portraitSheet = buttonTiles;
                    break;
                  case 2:
                    portraitSheet = barTiles;
                    break;
                  case 3:
                    portraitSheet = iconRing;
                    break;
                  case 5:
                    portraitSheet = iconScroll;
                    break;
                  case 6:
                    portraitSheet = battleState;
                    break;
                  case 7:
                    portraitSheet = iconGem;
                    break;
                  default:
                    portraitSheet = iconSword;
                    break;
                }
                // portraitLeft puts the portrait at the left edge. Otherwise it is drawn at the right
                // edge, flipped.
                if (portraitLeft) {
                  portraitSheet.drawFrame(drawingContext, getEntry(dialogEvent)[pageStart + 1], 0, GameCanvas.screenHeight - 80, false);
                } else {
                  portraitSheet.drawFrame(drawingContext, getEntry(dialogEvent)[pageStart + 1], GameCanvas.screenWidth, GameCanvas.screenHeight - 80,
                      true);
                }
              }
              drawPanel(
                  drawingContext,
                  0,
                  GameCanvas.screenHeight - 80,
                  GameCanvas.screenWidth,
                  80,
                  true);
              drawingContext.setColor(0);
              dialogBox.draw(drawingContext, true);
              GameCanvas.setupGraphics(drawingContext);
              // The continue arrow shows while the text is still typing or more pages remain.
              // pageStart equal to length - 5 marks the last page.
              if (!dialogBox.isDone() || (pageStart < getEntry(dialogEvent).length - 5)) {
                arrows.drawFrame(drawingContext, 25, GameCanvas.centerX, GameCanvas.screenHeight - 3, false);
              }
              // Key codes 32769 and 32772 first finish the typing; when the page is done they go
              // to the next page or end the dialog.
              if (GameCanvas.isPressed(32769) || GameCanvas.isPressed(32772)) {
                if (dialogBox.isDone()) {
                  // On the last page the dialog closes, the touch layout saved by startEvent comes
                  // back, and the entry's event script runs.
                  if (pageStart == getEntry(dialogEvent).length - 5) {
                    inDialog = false;
                    TileMap.updateFlag = true;
                    GameCanvas.currentScreen = GameCanvas.previousScreen;
                    Hero.runEvent(dialogEvent);
                  } else {
                    // The next page starts five values further on; the box is cleared and laid out
                    // again before its text is set.
                    pageStart += 5;
                    dialogBox.clear();
                    dialogBox.lineSpacing = (dialogBox.lineHeight << 1);
                    dialogBox.autoScroll = false;
                    portraitLeft = (getEntry(dialogEvent)[pageStart] & 0x0400) == 0;
                    bounds[0] = 6;
                    bounds[2] = GameCanvas.screenWidth - 6;
                    // The box top is bounds[3] - bounds[5] + 10: with screenHeight 320 and line
                    // height 17, that is 317 - 64 + 10 = 263.
                    dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 10, bounds[2] - 16, choiceMenu.lineHeight << 1, 0);
                    dialogBox.setText(strings[getEntry(dialogEvent)[pageStart + 2]], false);
                    Hero actor;
                    if (getEntry(dialogEvent)[pageStart + 3] != -1
                        && (actor = Hero.findById(getEntry(dialogEvent)[pageStart + 3])) != null) {
                      // Field 3 names an actor and field 4 its animation; -1 or an unknown actor
                      // plays nothing.
                      actor.play(167, getEntry(dialogEvent)[pageStart + 4], false, true);
                    }
                  }
                } else {
                  dialogBox.advance(1);
                }
              }
            }
            // The battle layer is drawn over the map only while a battle is on.
            if (loaded) {
              drawBattleScene(drawingContext);
            }
            // Pending messages are drawn above the map and the battle, but not during narration.
            if (inResult && !narrationActive) {
              paintDialog(drawingContext);
            }
            // 横条转场
            if (transitionX >= 0) {
              // Bar transition: even rows slide in from the left and odd rows from the right,
              // transitionStep pixels per frame. The screen is fully covered when transitionX reaches
              // screenWidth.
              transitionX += transitionStep;
              GameCanvas.setupGraphics(drawingContext);
              drawingContext.setColor(0);
              // Rows are 8 pixels high, and one extra row covers any remainder: height 320 gives
              // 41 rows.
              int _rows = (GameCanvas.screenHeight + 8) / 8;
              for (int _i = 0; _i < _rows; _i++) {
                if ((_i & 1) == 0) {
                  drawingContext.fillRect(transitionX - GameCanvas.screenWidth, _i << 3,
                      GameCanvas.screenWidth + transitionStep, 8);
                } else {
                  drawingContext.fillRect(GameCanvas.screenWidth - transitionX, _i << 3, GameCanvas.screenWidth + transitionStep, 8);
                }
              }
              // On the first frame at full cover the fader starts. The bars then keep moving and
              // uncover the screen, and the transition ends when transitionX reaches twice the
              // screen width.
              if (transitionX >= GameCanvas.screenWidth) {
                if (transitionX < GameCanvas.screenWidth + transitionStep) {
                  Hero.fader.start();
                } else {
                  if (transitionX >= (GameCanvas.screenWidth << 1)) {
                    transitionX = -1;
                    TileMap.updateFlag = true;
                  }
                }
              }
            }
            // A paused map is unloaded and pauseReason picks what comes next: a valid index loads
            // that map, -2 opens screen 11, and any other value returns to screen 4.
            if (TileMap.paused) {
              rainEnabled = false;
              TileMap.unloadLevel();
              if ((TileMap.pauseReason >= 0) && (TileMap.pauseReason < imageCols - 1)) {
                currentMap = TileMap.pauseReason;
                setScreen(5);
              } else if (TileMap.pauseReason == -2) {
                setScreen(11);
              } else {
                debugMode = false;
                setScreen(4);
              }
            } else if (!loaded && !inResult && !Hero.busy && !rainEnabled) {
              // Each menu key builds the identity rankTable before opening the menu.
              if (GameCanvas.isPressed(16389)) {
                setScreen(7);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
              } else if (GameCanvas.isPressed(55)) {
                setScreen(7);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
                eventIndex = 0;
                cursorRow = 0;
                focusIndex = 4;
              } else if (GameCanvas.isPressed(49)) {
                setScreen(7);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
                eventIndex = 0;
                cursorRow = 0;
                focusIndex = 1;
              } else if (GameCanvas.isPressed(42) && cameraMode == 1) {
                // *: 买了飞行时队长飞起, 在画面20选降落点 (* 降落)
                Hero.heroSprite.active = false;
                setScreen(20);
              } else if (GameCanvas.isPressed(16390) && !inDialog) {
                // 右软键: 商城(画面21), 列出 itemTypeNames
                setScreen(21);
                rankTable = new int[itemTypeNames.length];
                for (int _i = 0; _i < rankTable.length; _i++) {
                  rankTable[_i] = _i;
                }
                mallCursor = 0;
              } else if (Hero.pendingItem != null
                  && (GameCanvas.isPressed(32772) || Hero.pendingItem.isTriggerArea(Hero.useRequested))) {
                switch (Hero.pendingItem.typeId) {
                  case 168:
                    Hero.pickUp(Hero.pendingItem);
                    break;
                  default:
                    Hero.heroSprite.startInteraction(Hero.pendingItem);
                    startEvent(Hero.pendingItem.getEventId());
                    break;
                }
              }
            }
            // The first map frame after a new game is covered in black.
            if (firstFrame) {
              firstFrame = false;
              drawingContext.setColor(0);
              drawingContext.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            break;
          }
          // 滚动文字
          drawingContext.setColor(0);
          drawingContext.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          creditScrollY -= 2;
          switch (creditMode) {
            case 0:
              if (creditsImage != null) {
                if (creditScrollY < GameCanvas.screenHeight - 25 * creditLines.length) {
                  creditScrollY = GameCanvas.screenHeight - 25 * creditLines.length;
                }
              } else if (creditScrollY < GameCanvas.screenHeight - 25 * creditLines.length) {
                creditScrollY = GameCanvas.screenHeight - 25 * creditLines.length;
              }
              if (creditScrollY == GameCanvas.screenHeight - 25 * creditLines.length) {
                narrationActive = false;
                break;
              }
              // The skip key is offered only when narrationSkippable is set.
              if (narrationSkippable) {
                if (GameCanvas.isPressed(16390)) {
                  narrationActive = false;
                }
                drawButtonBar(drawingContext, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
              }
              break;
            case 1:
              // Mode 1 stops short text at y 25 and long text when its end reaches the bottom.
              if (25 * creditLines.length < GameCanvas.screenHeight) {
                if (creditScrollY < 25) {
                  creditScrollY = 25;
                }
              } else if (creditScrollY < GameCanvas.screenHeight - 25 * creditLines.length) {
                creditScrollY = GameCanvas.screenHeight - 25 * creditLines.length;
              }
              if (((25 * creditLines.length < GameCanvas.screenHeight) && (creditScrollY == 25))
                  || ((25 * creditLines.length >= GameCanvas.screenHeight)
                  && (creditScrollY == GameCanvas.screenHeight - 25 * creditLines.length))) {
                narrationActive = false;
                break;
              }
              if (narrationSkippable) {
                if (GameCanvas.isPressed(16390)) {
                  narrationActive = false;
                }
                drawButtonBar(drawingContext, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
              }
              break;
            case 2:
              // Mode 2 centres short text: 10 lines around centerY 160 stop at 160 - 125 = 35.
              if (25 * creditLines.length < GameCanvas.screenHeight) {
                if (creditScrollY < GameCanvas.centerY - (25 * creditLines.length) / 2) {
                  creditScrollY = GameCanvas.centerY - (25 * creditLines.length) / 2;
                }
              } else if (creditScrollY < GameCanvas.screenHeight - 25 * creditLines.length) {
                creditScrollY = GameCanvas.screenHeight - 25 * creditLines.length;
              }
              if (((25 * creditLines.length < GameCanvas.screenHeight)
                  && (creditScrollY == GameCanvas.centerY - (25 * creditLines.length) / 2))
                  || ((25 * creditLines.length >= GameCanvas.screenHeight)
                  && (creditScrollY == GameCanvas.screenHeight - 25 * creditLines.length))) {
                narrationActive = false;
                break;
              }
              if (narrationSkippable) {
                if (GameCanvas.isPressed(16390)) {
                  narrationActive = false;
                }
                drawButtonBar(drawingContext, null, "跳过", GameCanvas.screenWidth, GameCanvas.screenHeight);
              }
              break;
          }
          if (creditLines != null) {
            drawingContext.setColor(10462616);
            for (int _i = 0; _i < creditLines.length; _i++) {
              // Lines are tested at their scroll position but drawn 35 pixels higher.
              if ((creditScrollY + _i * 25 <= GameCanvas.screenHeight) && (creditScrollY + _i * 25 >= 0)) {
                drawingContext.drawString(creditLines[_i], GameCanvas.centerX, creditScrollY + _i * 25 - 35, 17);
              }
            }
          }
          // The header strip covers the image height plus 20 pixels, with the image centred in it.
          if (creditsImage != null) {
            drawingContext.setColor(0);
            drawingContext.fillRect(0, 0, GameCanvas.screenWidth, creditsImage.getHeight() + 20);
            drawingContext.drawImage(creditsImage, GameCanvas.screenWidth / 2, creditsImage.getHeight() / 2 + 10, 3);
            // 在图片上随机画噪点线
            drawingContext.setClip(0, 22, GameCanvas.screenWidth, creditsImage.getHeight() - 24);
            // Random noise: each pair of drawLine calls makes a short vertical line and a single
            // dot, coloured either by the fixed value or black.
            int _x = Hero.randomInt(GameCanvas.screenWidth);
            int _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 2 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(GameCanvas.screenWidth);
            _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(GameCanvas.screenWidth);
            _y = Hero.randomInt(creditsImage.getHeight());
            drawingContext.setColor(Hero.randomInt(3) % 2 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, _y, _x, _y + Hero.randomInt(5));
            drawingContext.drawLine(_x, _y, _x, _y);
            _x = Hero.randomInt(GameCanvas.screenWidth);
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, 10 + Hero.randomInt(GameCanvas.screenHeight), _x, Hero.randomInt(creditsImage.getHeight()));
            _x = Hero.randomInt(GameCanvas.screenWidth);
            drawingContext.setColor(Hero.randomInt(3) % 3 == 0 ? 9867661 : 0);
            drawingContext.drawLine(_x, 10 + Hero.randomInt(GameCanvas.screenHeight), _x, Hero.randomInt(creditsImage.getHeight()));
            GameCanvas.setupGraphics(drawingContext);
          }
          break;
        }
        // 游戏内菜单
        if (inGameMenu) {
          // Key code 32772 applies a finished upgrade purchase once and clears its flag.
          if (PurchaseMenu.upgraded && GameCanvas.isPressed(32772)) {
            PurchaseMenu.update();
            PurchaseMenu.upgraded = false;
          }
          // The tab keys act only if the tab row had the focus before the page ran, so a back
          // press that leaves a page's sub-screen does not also close the menu.
          boolean tabFocus = menuActive && !heroSelected;
          paintPage(drawingContext, focusIndex);
          if (tabFocus && menuActive && !heroSelected) {
            if (GameCanvas.isPressed(16386)) {
              if (--focusIndex < 0) {
                focusIndex = 5;
              }
              cursorRow = 0;
              eventIndex = 0;
            }
            if (GameCanvas.isPressed(16387)) {
              if (++focusIndex > 5) {
                focusIndex = 0;
              }
              cursorRow = 0;
              eventIndex = 0;
            }
            // Tabs 2 and 3 take the focus only when they have something to show: owned equipment
            // or usable items.
            if (GameCanvas.isPressed(16385) || GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
              switch (focusIndex) {
                case 2: {
                  // 统计持有的装备
                  int equipmentCount = 0;
                  // Slot 0 is skipped. The items grid gets focus only if at least one owned item
                  // is equipment.
                  for (int _i = 1; _i < Hero.itemCounts.length; _i++) {
                    if (Hero.itemCounts[_i] > 0 && getEquipSlot(_i) != -1) {
                      equipmentCount++;
                    }
                  }
                  if (equipmentCount != 0) {
                    gridFocused = true;
                    menuActive = false;
                  }
                  break;
                }
                case 3:
                  if (countItemTabItems() > 0) {
                    itemListFocused = true;
                    menuActive = false;
                    selectedRow = 0;
                  }
                  break;
                default:
                  break;
              }
            }
            // Key code 16390 on the tab row closes the menu.
            if (GameCanvas.isPressed(16390)) {
              inGameMenu = false;
              TileMap.updateFlag = true;
            }
          }
        }
        break;
      case 8:
      case 9:
        // The help (8) and about (9) screens scroll while a key is held. Any confirm or back key
        // returns to the screen stored in returnScreen.
        if (GameCanvas.isKeyHeld(32768)) {
          choiceMenu.scroll(-4);
        } else if (GameCanvas.isKeyHeld(32769)) {
          choiceMenu.scroll(4);
        }
        // Page 5 shows the help text and page 6 the about text.
        drawListScreen(drawingContext, screenState == 8 ? 5 : 6);
        if (!GameCanvas.isPressed(16389) && !GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16390)) {
          break;
        }
        setScreen(returnScreen);
        break;
      case 11:
        // Screen 11 offers to load: back returns to screen 4, and key code 16389 opens the save
        // list, which enters load mode because it is opened from screen 11.
        drawConfirm(drawingContext, "读取上次保存的游戏吗？", "是", "否", true);
        if (GameCanvas.isPressed(16390)) {
          setScreen(4);
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          setScreen(19);
        }
        break;
      case 12:
        // Exit confirm: key code 16389 ends the application and 16390 returns to screen 4.
        drawConfirm(drawingContext, "确定要退出吗？", "是", "否", true);
        if (GameCanvas.isPressed(16390)) {
          setScreen(4);
          break;
        }
        if (GameCanvas.isPressed(16389)) {
          GameCanvas.exit();
        }
        break;
      case 13:
        // Sound prompt at start: 16389 turns music on, 16390 or 32772 turns it off, and all three
        // open screen 4.
        drawConfirm(drawingContext, "是否开启音乐", "是", "否", true);
        if (!GameCanvas.isPressed(16390) && !GameCanvas.isPressed(32772)) {
          if (GameCanvas.isPressed(16389)) {
            soundEnabled = true;
            setScreen(4);
          }
          break;
        }
        soundEnabled = false;
        setScreen(4);
        break;
      case 14:
        // Screen 14 is the map shop, with the list drawn first so a pending message appears above
        // it.
        drawListScreen(drawingContext, actionChoice);
        if (inResult) {
          paintDialog(drawingContext);
          break;
        }
        switch (actionChoice) {
          case 0:
          case 1: {
            int _itemId;
            // choiceMenu values are record offsets, and dividing by 13 gives the item slot. Page 1
            // opens the sell menu; page 0 checks that the bag is not full (99) and that money
            // covers the price before opening the buy menu.
            if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389) || (_itemId = choiceMenu.selectedValue(0)) <= 0) {
              handleListInput(choiceMenu, actionChoice);
              break;
            }
            if (actionChoice == 1) {
              openMenu(1, _itemId, GameDataTables.eventScripts[_itemId + 4]);
              break;
            }
            if (Hero.itemCounts[_itemId / 13] >= 99) {
              showText("包中该物品已满");
              break;
            }
            // The price is checked after the doubleExp discount.
            if ((doubleExp ? (GameDataTables.eventScripts[_itemId + 7] << 3) / 10 : GameDataTables.eventScripts[_itemId + 7]) <= Hero.money) {
              openMenu(0, _itemId, GameDataTables.eventScripts[_itemId + 4]);
              break;
            }
            showText("金钱不足");
            // Setting returnScreen keeps the message screen returning to this shop screen.
            returnScreen = screenState;
            break;
          }
          default:
            break;
        }
        // Keys 16386 and 16387 step actionChoice and force the list to rebuild from its top.
        if (!GameCanvas.isPressed(16386) && !GameCanvas.isPressed(16387)) {
          if (GameCanvas.isPressed(16390)) {
            setScreen(6);
          }
          break;
        }
        actionChoice = DataReader.wrap(++actionChoice, 0, 2);
        actionPending = true;
        actionDone = true;
        break;
      case 15: {
        // Screen 15 lists skills, medicine or the battle shop during a battle, chosen by
        // actionChoice.
        drawListScreen(drawingContext, actionChoice);
        if (inResult) {
          paintDialog(drawingContext);
          break;
        }
        handleListInput(choiceMenu, actionChoice);
        // Back returns to the battle at phase 0 and stops the skill ticker.
        if (!GameCanvas.isPressed(32772) && !GameCanvas.isPressed(16389)) {
          if (GameCanvas.isPressed(16390)) {
            setScreen(6);
            commandPhase = 0;
            isAnimating = false;
          }
          break;
        }
        // The skill page starts the description ticker for the target choice.
        if (actionChoice == 2) {
          isAnimating = true;
        }
        // The chosen record offset is kept in frameCounter2 for the battle phases; a negative
        // value means nothing was chosen.
        if ((frameCounter2 = choiceMenu.selectedValue(0)) < 0) {
          commandPhase = 0;
          break;
        }
        Hero _leader = Hero.getHero(0, partyIndex);
        // Skills need the acting hero to have energy of at least field 7.
        if (actionChoice == 2 && _leader.getStat(15) < GameDataTables.eventScripts[frameCounter2 + 7]) {
          showText("真气不足");
          break;
        }
        // Cure items need an ally with the matching status: field 10 values 1, 2 and 3 map to
        // statuses 0, 1 and 2.
        if (actionChoice == 3 && GameDataTables.eventScripts[frameCounter2 + 10] != 0) {
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 1 && !Hero.anyWithStatus(0, (byte) 0)) {
            showText("无人死亡");
            break;
          }
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 2 && !Hero.anyWithStatus(0, (byte) 1)) {
            showText("无人中毒");
            break;
          }
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 3 && !Hero.anyWithStatus(0, (byte) 2)) {
            showText("无人昏睡");
            break;
          }
        }
        // Skills become battle command 7 and items command 8.
        if (actionChoice == 2) {
          battleCommand = 7;
        } else if (actionChoice == 3) {
          battleCommand = 8;
        }
        // The battle shop buys one item directly, after the full-bag check, and stays on this
        // screen.
        if (actionChoice == 4 && Hero.money - (doubleExp ? (GameDataTables.eventScripts[frameCounter2 + 7] << 3) / 10
            : GameDataTables.eventScripts[frameCounter2 + 7]) >= 0) {
          if (Hero.itemCounts[frameCounter2 / 13] >= 99) {
            showText("包中该物品已满");
            break;
          }
          Hero.money -= doubleExp ? (GameDataTables.eventScripts[frameCounter2 + 7] << 3) / 10 : GameDataTables.eventScripts[frameCounter2 + 7];
          Hero.applyReward(frameCounter2 / 13, 1);
          break;
        }
        if (actionChoice == 4 && Hero.money - (doubleExp ? (GameDataTables.eventScripts[frameCounter2 + 7] << 3) / 10
            : GameDataTables.eventScripts[frameCounter2 + 7]) < 0) {
          returnScreen = screenState;
          showText("金钱不足");
          break;
        }
        // targetsEnemy true means the action targets an enemy (side 1), chosen via status 5. Revive or
        // cure items target the first ally with the matching status. Everything else targets the
        // leader.
        commandPhase = 2;
        if (battleCommand == 8) {
          targetsEnemy = false;
        } else if (GameDataTables.eventScripts[frameCounter2] > 0) {
          targetsEnemy = false;
        } else if (GameDataTables.eventScripts[frameCounter2] == 0
            && (GameDataTables.eventScripts[frameCounter2 + 11] == 1 || GameDataTables.eventScripts[frameCounter2 + 11] == 2)) {
          targetsEnemy = false;
        } else {
          targetsEnemy = true;
        }
        if (targetsEnemy) {
          battleTurn = Hero.findFirstUnit(1, (byte) 5);
          focusUnit = Hero.getHero(1, battleTurn);
        } else if (actionChoice == 3 && GameDataTables.eventScripts[frameCounter2 + 10] != 0) {
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 1 && Hero.anyWithStatus(0, (byte) 0)) {
            battleTurn = Hero.findFirstUnit(0, (byte) 0);
            focusUnit = Hero.getHero(0, battleTurn);
          }
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 2 && Hero.anyWithStatus(0, (byte) 1)) {
            battleTurn = Hero.findFirstUnit(0, (byte) 1);
            focusUnit = Hero.getHero(0, battleTurn);
          }
          if (GameDataTables.eventScripts[frameCounter2 + 10] == 3 && Hero.anyWithStatus(0, (byte) 2)) {
            battleTurn = Hero.findFirstUnit(0, (byte) 2);
            focusUnit = Hero.getHero(0, battleTurn);
          }
        } else {
          battleTurn = partyIndex;
          focusUnit = Hero.getHero(0, battleTurn);
        }
        // Back on the map screen, drawBattleScene continues with the target choice in phase 2.
        setScreen(6);
        break;
      }
      case 16:
        drawConfirm(drawingContext,
            "确定返回主菜单吗？未保存的游戏数据将会丢失。",
            "是", "否", true);
        // Confirming unloads the map and resets the menu focus flags before screen 4.
        if (GameCanvas.isPressed(16389)) {
          TileMap.unloadLevel();
          gridFocused = false;
          itemListFocused = false;
          menuActive = true;
          setScreen(4);
          break;
        }
        // Returning to screen 6 from screen 16 reopens the in-game menu, since setScreen(6) checks
        // for screen 16.
        if (GameCanvas.isPressed(16390)) {
          setScreen(6);
        }
        break;
      case 18:
        // Screen 18 is drawn and run by PurchaseMenu.
        PurchaseMenu.paint(drawingContext);
        PurchaseMenu.update();
        break;
      case 19: {
        drawMenuBackground(drawingContext, true);
        fonts[0].drawText(menuLabels[menuCursor], drawingContext, GameCanvas.centerX, 25, 17);
        // Each save slot has a 70-pixel frame, 80 pixels apart. A saved entry is split at its
        // first 't' into two lines, and the text "null" marks an empty slot.
        int _count = savedTimes.length;
        for (int _i = 0; _i < _count; _i++) {
          drawFrame(drawingContext, 15, 50 + _i * 80, GameCanvas.screenWidth - 30, 70);
          drawingContext.setColor(0);
          if (!savedTimes[_i].equals("null")) {
            int _sep = savedTimes[_i].indexOf("t");
            drawOutlinedText(drawingContext, savedTimes[_i].substring(0, _sep), 30, 40 + _i * 80 + 20, 13226929, 726029, 20);
            drawOutlinedText(drawingContext, savedTimes[_i].substring(_sep + 1), 30, 40 + _i * 80 + 40, 13226929, 726029, 20);
          } else {
            drawOutlinedText(drawingContext, "暂无记录", GameCanvas.centerX,
                30 + _i * 80 + (80 - GameCanvas.font.getHeight() >> 1), 13226929, 726029, 17);
          }
          if (_i == menuIndex) {
            drawBlinkArrows(drawingContext, 15, 50 + _i * 80, GameCanvas.screenWidth - 30, 70);
          }
        }
        if (GameCanvas.isPressed(16384) && --menuIndex < 0) {
          menuIndex = _count - 1;
        }
        if (GameCanvas.isPressed(16385) && ++menuIndex > _count - 1) {
          menuIndex = 0;
        }
        if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
          // Saving writes the status text and the slot times, then the party and the person state
          // under the slot's key.
          if (menuCursor == 0) {
            savedTimes[menuIndex] = getStatusText();
            saveTimes();
            Hero.prepareRecord(GameData.saveSlotKeys[menuIndex], 2);
            savePersonState(GameData.saveSlotKeys[menuIndex]);
            Hero.save(GameData.saveSlotKeys[menuIndex]);
          } else if (menuCursor == 1 && !savedTimes[menuIndex].equals("null")) {
            loadPersonState(GameData.saveSlotKeys[menuIndex]);
            Hero.load(GameData.saveSlotKeys[menuIndex]);
            updateState(-2, 0);
            PurchaseMenu.loadGame();
            Hero.needsSave = true;
            inGameMenu = false;
          }
        }
        // Back returns to the map when opened from the in-game menu, otherwise to screen 4.
        if (GameCanvas.isPressed(16390)) {
          if (inGameMenu) {
            setScreen(6);
            break;
          }
          setScreen(4);
        }
        break;
      }
      case 20:
        // Screen 20 draws the world view for the landing choice, with the blur overlay when it is
        // on.
        TileMap.renderWorld(drawingContext);
        if (inResult) {
          paintDialog(drawingContext);
        }
        if (blurEnabled) {
          if (overlayPixels == null) {
            overlayPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
            for (int _i = 0; _i < GameCanvas.screenWidth * GameCanvas.screenHeight; _i++) {
              overlayPixels[_i] = overlayColor;
            }
          }
          drawingContext.drawImage(Image.createRGBImage(overlayPixels, GameCanvas.screenWidth, GameCanvas.screenHeight, true), 0, 0, 20);
        } else if (overlayPixels != null) {
          overlayPixels = null;
        }
        if (GameCanvas.isPressed(42)) {
          // Tiles are 16 pixels, so the hero's pixel position shifted by 4 gives its tile. Tile
          // value 10 or a blocked hitbox refuses the landing.
          if (TileMap.getTile(0, Hero.heroSprite.pixelX >> 4, Hero.heroSprite.pixelY >> 4) != 10
              && !TileMap.isBlocked(Hero.heroSprite.hitbox)) {
            invalidLanding = false;
            landed = true;
            Hero.heroSprite.setFrame(1, 0);
            Hero.heroSprite.active = true;
            setScreen(6);
            break;
          }
          invalidLanding = true;
          showText("请选择正确的降落点.");
        }
        break;
      case 21:
        // 商城: 按 rankTable 的次序列出 itemTypeNames; 确定打开所选项的短信购买(18), 返回回到地图.
        fillArea(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        drawPanel(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
        fonts[0].drawText("商城", drawingContext, GameCanvas.centerX, 40, 17);
        for (int _i = 0; _i < rankTable.length; _i++) {
          fonts[0].drawText(itemTypeNames[rankTable[_i]], drawingContext, GameCanvas.centerX, 80 + _i * 25, 17);
          if (_i == mallCursor) {
            int[] _rect = new int[6];
            arrows.getFrameRect(_rect, 26);
            arrows.drawFrame(drawingContext, 26, GameCanvas.centerX - 50 - _rect[2], 80 + _i * 25, false);
            arrows.drawFrame(drawingContext, 27, GameCanvas.centerX + 50, 80 + _i * 25, false);
          }
        }
        drawButtonBar(drawingContext, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.isPressed(16384) && --mallCursor < 0) {
          mallCursor = rankTable.length - 1;
        }
        if (GameCanvas.isPressed(16385) && ++mallCursor > rankTable.length - 1) {
          mallCursor = 0;
        }
        if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389)) {
          // The mall row's item type maps through mallItems to the purchase id.
          setScreen(18);
          PurchaseMenu.purchaseItem = mallItems[rankTable[mallCursor]];
        } else if (GameCanvas.isPressed(16390)) {
          setScreen(6);
        }
        break;
      case 22:
        // State 22 is the middle splash step between states 0 and 1.
        fillArea(drawingContext, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16777215);
        bannerSprite.draw(drawingContext, 0, 0);
        if (bannerSprite.finished) {
          bannerSprite.setFrame(3, 15);
          bannerSprite.setPosition(GameCanvas.centerX, GameCanvas.centerY);
          screenState = 1;
        }
        break;
      default:
        break;
    }
    return true;
  }

    /**
     * Applies a start request. -3 always resets. -2 loads the save slot picked by menuIndex, or
     * resets if that slot fails the check. After a reset, startRequest becomes -1, so the start map
     * is then taken from row 0 of startMaps. Other values only store startRequest.
     */
    private static void updateState(final int state, final int extra) {
        GameMenu.startRequest = state;
        reset: {
            if (GameMenu.startRequest != -3) {
                if (GameMenu.startRequest != -2) {
                    break reset;
                }
                // On a successful check, saveHeader[1] and [2] hold the stored storyRow and map,
                // and the loading screen opens directly.
                if (Hero.checkSlot(GameData.saveSlotKeys[GameMenu.menuIndex], 2, 1, null)) {
                    GameMenu.storyRow = Hero.saveHeader[1];
                    GameMenu.currentMap = Hero.saveHeader[2];
                    setScreen(5);
                    break reset;
                }
            }
            // no usable save: start over from a cleared state
            Hero.clearState();
            Hero.takenPickups.removeAllElements();
            GameMenu.storyRow = 0;
            GameMenu.startRequest = -1;
        }
        // Also reached straight from a reset above. storyRow is then 0, so startMaps[0][0] picks
        // the map.
        if (GameMenu.startRequest == -1) {
            GameMenu.currentMap = GameData.startMaps[GameMenu.storyRow][0];
            setScreen(5);
        }
    }
    
    /**
     * Public entry point for other classes to change screen.
     */
    public static void showScreen(final int screen) {
        setScreen(screen);
    }
    
    private static void setScreen(final int screen) {
        // The first move to screen 4 loads every shared sheet and sprite; the null bannerSprite
        // left by the splash marks that this has not happened yet.
        if (screen == 4 && GameMenu.bannerSprite == null) {
            GameMenu.bannerSprite = Sprite.createPersistent(190, -1, 0, 0);
            GameMenu.arrows = GameMenu.bannerSprite.sheet;
            if (GameMenu.banner == null) {
                GameMenu.banner = Sprite.createPersistent(189, 0, 0, 0);
            }
            if (GameMenu.dotSprite == null) {
                GameMenu.dotSprite = Sprite.createPersistent(189, 2, 0, 0);
            }
            if (GameMenu.borderTiles == null) {
                GameMenu.borderTiles = GameMenu.banner.sheet;
            }
            if (GameMenu.iconSword == null) {
                // Seven portrait sheets from frame types 173 to 179, each with its image loaded.
                GameMenu.iconSword = sheets[Sprite.getFrameType(173)];
                loadImage(GameMenu.iconSword.image);
                GameMenu.buttonTiles = sheets[Sprite.getFrameType(174)];
                loadImage(GameMenu.buttonTiles.image);
                GameMenu.barTiles = sheets[Sprite.getFrameType(175)];
                loadImage(GameMenu.barTiles.image);
                GameMenu.iconRing = sheets[Sprite.getFrameType(176)];
                loadImage(GameMenu.iconRing.image);
                GameMenu.iconScroll = sheets[Sprite.getFrameType(177)];
                loadImage(GameMenu.iconScroll.image);
                GameMenu.battleState = sheets[Sprite.getFrameType(178)];
                loadImage(GameMenu.battleState.image);
                GameMenu.iconGem = sheets[Sprite.getFrameType(179)];
                loadImage(GameMenu.iconGem.image);
            }
            if (GameMenu.knightSprite == null) {
                GameMenu.portraits = Sprite.createPersistent(163, 0, 0, 0);
                GameMenu.knightSprite = Sprite.createPersistent(163, 4, 0, 0);
                GameMenu.mageSprite = Sprite.createPersistent(163, 0, 0, 0);
            }
            if (GameMenu.cursorFrame == null) {
                GameMenu.cursorFrame = sheets[Sprite.getFrameType(166)];
            }
            // This image is loaded and choiceMenu is rebuilt on every pass through this block, not
            // only when the field is null.
            loadImage(GameMenu.cursorFrame.image);
            GameMenu.choiceMenu = new Item(128, GameMenu.arrows, GameMenu.fonts[1], GameCanvas.font);
            if (GameMenu.dialogBox == null) {
                GameMenu.dialogBox = new Item(20, 0, GameCanvas.font);
            }
        }
        switch (screen) {
            case 4: {
                // Screen 4 plays sound 5 looping (-1) and loads the background once.
                playSound(5, -1);
                if (GameMenu.backgroundImage == null) {
                    GameMenu.backgroundImage = GameCanvas.loadImageFile("/res/splash.png");
                }
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                break;
            }
            case 5: {
                stopSound();
                GameMenu.backgroundImage = null;
                if (GameMenu.loadingBack == null) {
                    final Image image;
                    // Both loading images are cut from one file.
                    GameMenu.loadingBack = Image.createImage(image = GameCanvas.loadImageFile("/res/loding.png"), 1, 0, 185, 53, 0);
                    GameMenu.loadingBar = Image.createImage(image, 0, 53, 106, 9, 0);
                }
                // A random tip is picked on every entry to the loading screen.
                commandLabels = splitByWidth(GameData.loadingTips[DataReader.randomRange(0, GameData.loadingTips.length - 1)]);
                System.gc();
                // -1 because drawScreen adds one before the first dispatchCommand call, which then
                // receives 0.
                GameMenu.loadStep = -1;
                break;
            }
            case 6: {
                // screenState still holds the previous screen here, so this only applies when coming
                // from screen 16.
                if (GameMenu.screenState == 16) {
                    GameMenu.inGameMenu = true;
                }
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                break;
            }
            case 7: {
                // Screen 7 is the in-game menu: it resets the menu cursors, switches straight to
                // state 6 with the menu open and returns before the common tail.
                GameMenu.actionPending = true;
                GameMenu.actionDone = true;
                partyIndex = 0;
                GameMenu.heroIndex = 0;
                GameMenu.rowsPerPage = 10;
                GameMenu.currentMapName = "";
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                GameMenu.screenState = 6;
                GameMenu.inGameMenu = true;
                GameMenu.cursorRow = 0;
                GameMenu.eventIndex = 0;
                TileMap.updateFlag = false;
                return;
            }
            case 8:
            case 9: {
                GameMenu.actionPending = true;
                // Help and about record the screen to return to.
                GameMenu.returnScreen = GameMenu.screenState;
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                break;
            }
            // Screen 12 loads its image and then falls through into the confirm setup shared with
            // 11, 13 and 16.
            case 12: {
                GameMenu.actionPending = true;
                if (GameMenu.overlayImage == null) {
                    GameMenu.overlayImage = GameCanvas.loadImageFile("/res/yitian.png");
                }
            }
            case 11:
            case 13:
            case 16: {
                GameMenu.inGameMenu = false;
                GameMenu.dialogPending = true;
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                break;
            }
            case 14:
            case 15: {
                GameMenu.actionChoice = 0;
                GameMenu.actionPending = true;
                GameMenu.actionDone = true;
                break;
            }
            case 18: {
                // The purchase screen returns to whichever screen opened it.
                GameMenu.returnScreen = GameMenu.screenState;
                PurchaseMenu.pageIndex = 1;
                PurchaseMenu.needsWrap = true;
                PurchaseMenu.state = 0;
                break;
            }
            case 19: {
                GameMenu.returnScreen = GameMenu.screenState;
                // Opening the save list from screen 11 selects load mode.
                if (GameMenu.screenState == 11) {
                    GameMenu.menuCursor = 1;
                }
                loadTimes();
                GameCanvas.currentScreen = GameMenu.touchLayouts[0];
                break;
            }
        }
        // The new screen is stored only after the switch, so every case above reads screenState as
        // the screen being left. Cases 6, 8, 9, 18 and 19 rely on this. Case 7 returns early, so
        // it sets screenState itself and skips the refresh.
        GameMenu.screenState = screen;
        GameCanvas.refresh();
    }
    
    // 'r' and 'g' in the text switch the color to red or green and are not drawn themselves
    private static void drawColoredText(final Graphics graphics, final String s, final int y) {
        int penX = 0;
        int textWidth = 0;
        int n4 = 0;
        // The first pass measures the visible width, one extra pixel per character, skipping the
        // colour markers.
        while (n4 < s.length()) {
            if (s.charAt(n4) == 'r' || s.charAt(n4) == 'g') {
                ++n4;
            }
            else {
                textWidth += GameCanvas.font.charWidth(s.charAt(n4)) + 1;
                ++n4;
            }
        }
        for (int n5 = 0; n5 < s.length(); ++n5) {
            if (s.charAt(n5) != 'r') {
                if (s.charAt(n5) == 'g') {
                    graphics.setColor(726029);
                }
                else {
                    // Each character is outlined in one fixed colour and filled with the colour in
                    // effect, so a marker changes every following character.
                    GameMenu.savedColor = graphics.getColor();
                    drawOutlinedText(graphics, String.valueOf(s.charAt(n5)), (GameCanvas.screenWidth - textWidth >> 1) + penX, y, 13226929, GameMenu.savedColor, 20);
                    penX += GameCanvas.font.charWidth(s.charAt(n5)) + 1;
                }
            }
            else {
                graphics.setColor(16711680);
            }
        }
    }
    
    /**
     * Draws one shop or help page. page picks the layout: 5 and 6 are text pages, and the rest are
     * item lists.
     */
    private static void drawListScreen(final Graphics graphics, final int page) {
        // Panel starts as the full screen; lists are inset 10 on the sides, 65 at the top and 135
        // at the bottom, and text pages 10, 30 and 38.
        GameMenu.panelBounds[0] = 0;
        GameMenu.panelBounds[1] = 0;
        GameMenu.panelBounds[2] = GameCanvas.screenWidth;
        GameMenu.panelBounds[3] = GameCanvas.screenHeight;
        textPage: {
            if (page != 5) {
                if (page != 6) {
                    GameMenu.panelBounds[0] += 10;
                    GameMenu.panelBounds[1] += 65;
                    GameMenu.panelBounds[2] -= 20;
                    GameMenu.panelBounds[3] -= 200;
                    break textPage;
                }
            }
            GameMenu.panelBounds[0] += 10;
            GameMenu.panelBounds[1] += 30;
            GameMenu.panelBounds[2] -= 20;
            GameMenu.panelBounds[3] -= 68;
        }
        // The hero at partyIndex supplies the energy display and the saved skill row.
        final Hero hero = Hero.getHero(0, GameMenu.partyIndex);
        GameCanvas.setupGraphics(graphics);
        drawMenuBackground(graphics, true);
        switch (page) {
            case 0:
            case 1: {
                // Pages 0 and 1 show the buy and sell tabs, with the current one highlighted.
                for (int i = 0; i < 2; ++i) {
                    if (i == page) {
                        GameMenu.arrows.drawFrame(graphics, 17, 14 + i * 35, 29, false);
                    }
                    GameMenu.fonts[0].drawText(GameMenu.shopActions[i], graphics, 20 + i * 35, 25, 20);
                }
                if (page == 0) {
                    GameMenu.fonts[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                    final int selectedId;
                    // Count owned of the selected entry, whose value is a record offset turned
                    // back into a slot by dividing by 13.
                    if ((selectedId = GameMenu.choiceMenu.getSelectedId()) != -1) {
                        final int value = GameMenu.choiceMenu.getValue(selectedId, 0);
                        GameMenu.fonts[1].drawText("" + Hero.itemCounts[value / 13], graphics, 45, 60, 20);
                    }
                }
                GameMenu.fonts[0].drawText("\u91d1\u94b1\uff1a" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.fonts[1].drawText("" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 2:
            case 3: {
                GameMenu.fonts[0].drawText("\u771f\u6c14\uff1a", graphics, 15, 60, 20);
                GameMenu.fonts[1].drawText(hero.getStat(15) + "/" + hero.getStat(16), graphics, 45, 60, 20);
                GameMenu.fonts[0].drawText(GameMenu.shopActions[page], graphics, GameCanvas.centerX, 25, 17);
                break;
            }
            case 4: {
                drawOutlinedText(graphics, GameMenu.shopActions[page], GameCanvas.centerX, 27 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                GameMenu.fonts[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                final int selectedId2;
                if ((selectedId2 = GameMenu.choiceMenu.getSelectedId()) != -1) {
                    final int value2 = GameMenu.choiceMenu.getValue(selectedId2, 0);
                    GameMenu.fonts[1].drawText("" + Hero.itemCounts[value2 / 13], graphics, 45, 60, 20);
                }
                GameMenu.fonts[0].drawText("\u91d1\u94b1\uff1a" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.fonts[1].drawText("" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
            case 5:
            case 6: {
                if (page == 5) {
                    GameMenu.fonts[0].drawText(GameMenu.shopActions[page], graphics, GameCanvas.centerX, 25, 17);
                    break;
                }
                GameMenu.fonts[0].drawText(GameMenu.shopActions[page], graphics, GameCanvas.centerX, 25, 17);
                break;
            }
            case 7: {
                drawOutlinedText(graphics, "\u795e\u5668\u5546\u5e97", GameCanvas.centerX, 27 - GameCanvas.font.getHeight(), 13226929, 726029, 17);
                GameMenu.fonts[0].drawText("\u73b0\u6709\uff1a", graphics, 15, 60, 20);
                final int selectedId3;
                if ((selectedId3 = GameMenu.choiceMenu.getSelectedId()) != -1) {
                    final int value3 = GameMenu.choiceMenu.getValue(selectedId3, 0);
                    GameMenu.fonts[1].drawText("" + Hero.itemCounts[value3 / 13], graphics, 45, 60, 20);
                }
                GameMenu.fonts[0].drawText("\u91d1\u94b1\uff1a" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                GameMenu.fonts[1].drawText("" + Hero.money, graphics, GameCanvas.screenWidth - 15, 60, 24);
                break;
            }
        }
        if (page != 5 && page != 6) {
            graphics.setColor(8802321);
            graphics.fillRect(5, GameCanvas.screenHeight - 100 - 21 - 5, GameCanvas.screenWidth - 10, 2);
        }
        // The list is rebuilt only on the frame after a request, not every frame.
        if (GameMenu.actionPending) {
            GameMenu.actionPending = false;
            buildList(GameMenu.panelBounds, page);
        }
        // The skill page remembers its row per hero role for the next visit.
        if (page == 2) {
            GameMenu.savedListRows[hero.role] = GameMenu.choiceMenu.getSelectedId();
        }
        graphics.setColor(0);
        GameMenu.choiceMenu.draw(graphics, false);
        if (page != 5 && page != 6) {
            // A scroll bar is drawn only when the list needs one.
            if (GameMenu.choiceMenu.hasScroll) {
                drawScrollBar(GameMenu.arrows, graphics, GameCanvas.screenWidth - 20, GameMenu.panelBounds[1] + 2, GameMenu.panelBounds[3] - 4, GameMenu.choiceMenu.itemCount, GameMenu.choiceMenu.getSelectedId());
            }
            drawTip(graphics);
        }
    }
    
    /**
     * Fills the choice menu for the given page within listBounds. Lists get a 20-pixel inset, and
     * text pages get none.
     */
    private static void buildList(final int[] listBounds, final int page) {
        // Text pages get no inset and lists a 20-pixel one.
        if (page == 5 || page == 6) {
            GameMenu.choiceMenu.setBounds(listBounds, 0);
        }
        else {
            GameMenu.choiceMenu.setBounds(listBounds, 20);
        }
        GameMenu.choiceMenu.clear();
        GameMenu.choiceMenu.multiLine = false;
        final Hero hero = Hero.getHero(0, GameMenu.partyIndex);
        switch (page) {
            case 0: {
                GameMenu.choiceMenu.sorted = false;
                // Shop stock of the current category; each entry is a record offset (id * 13) with
                // count -1.
                for (int i = 0; i < GameDataTables.shopItems[Hero.currentCategory].length; ++i) {
                    GameMenu.choiceMenu.addItem(GameDataTables.shopItems[Hero.currentCategory][i] * 13, -1, true);
                }
                break;
            }
            case 1: {
                GameMenu.choiceMenu.sorted = false;
                // Sell list: owned items from slot 1, leaving out type 6.
                for (int j = 1; j < Hero.itemCounts.length; ++j) {
                    if (Hero.itemCounts[j] > 0 && GameDataTables.eventScripts[j * 13 + 6] != 6) {
                        GameMenu.choiceMenu.addItem(j * 13, Hero.itemCounts[j], true);
                    }
                }
                break;
            }
            case 2: {
                GameMenu.choiceMenu.sorted = false;
                // learnedSkills[31] holds the number of skills, and the skill ids start at index
                // 32.
                for (int k = 0; k < hero.learnedSkills[31]; ++k) {
                    GameMenu.choiceMenu.addItem(hero.learnedSkills[k + 32] * 13, -2, true);
                }
                break;
            }
            case 3: {
                GameMenu.choiceMenu.sorted = false;
                // Medicine (type 5) owned, scanning from slot 0.
                for (int l = 0; l < Hero.itemCounts.length; ++l) {
                    if (Hero.itemCounts[l] > 0 && GameDataTables.eventScripts[l * 13 + 6] == 5) {
                        GameMenu.choiceMenu.addItem(l * 13, Hero.itemCounts[l], true);
                    }
                }
                break;
            }
            case 4: {
                GameMenu.choiceMenu.sorted = false;
                for (int n10 = 0; n10 < GameDataTables.battleShopItems.length; ++n10) {
                    GameMenu.choiceMenu.addItem(GameDataTables.battleShopItems[n10] * 13, -1, true);
                }
                break;
            }
            case 5:
            case 6: {
                GameMenu.choiceMenu.multiLine = true;
                GameMenu.choiceMenu.lineHeight = 17;
                GameMenu.choiceMenu.addChar('+');
                GameMenu.choiceMenu.setText(GameData.helpTexts[(page == 5) ? 0 : 1], false);
                break;
            }
            case 7: {
                GameMenu.choiceMenu.sorted = false;
                // enabledFlags[2] chooses which of the two item tables is offered.
                if (!PurchaseMenu.enabledFlags[2]) {
                    for (int n12 = 0; n12 < GameDataTables.shortKeyCodes.length; ++n12) {
                        GameMenu.choiceMenu.addItem(GameDataTables.shortKeyCodes[n12] * 13, -1, true);
                    }
                    break;
                }
                for (int n14 = 0; n14 < GameDataTables.extendedKeyCodes.length; ++n14) {
                    GameMenu.choiceMenu.addItem(GameDataTables.extendedKeyCodes[n14] * 13, -1, true);
                }
                break;
            }
        }
        GameMenu.choiceMenu.rebuild();
        if (page == 5 || page == 6) {
            // Text pages select their first line after the rebuild.
            GameMenu.choiceMenu.selected = -1;
            GameMenu.choiceMenu.select(0);
        }
        else {
            if (page == 2) {
                // With actionDone set, the skill list returns to its saved row and other lists to
                // the top; otherwise the current selection is kept.
                GameMenu.choiceMenu.scrollTo(GameMenu.actionDone ? GameMenu.savedListRows[hero.role] : GameMenu.choiceMenu.getSelectedId());
            }
            else {
                GameMenu.choiceMenu.scrollTo(GameMenu.actionDone ? 0 : GameMenu.choiceMenu.getSelectedId());
            }
            buildItemTip(GameMenu.choiceMenu, page);
        }
    }
    
    /**
     * Held keys 0x8000 and 0x8001 scroll one row and refresh the tooltip.
     */
    private static void handleListInput(final Item item, final int page) {
        if (GameCanvas.isKeyHeld(0x8000)) {
            item.scroll(-1);
            buildItemTip(item, page);
        }
        else if (GameCanvas.isKeyHeld(0x8001)) {
            item.scroll(1);
            buildItemTip(item, page);
        }
    }

    // Builds the description line of an item or skill; priceMode 1 shows the selling price.
    private static void buildItemTip(Item item, int priceMode) {
        // With nothing selected the tooltip becomes empty.
        int slot;
        if((slot=item.getSelectedId())==-1)
        {
            currentMapName="";
            return;
        }
        int base=item.getValue(slot,0);
        String text="";
        // Selling pays half the price for equipment and skill books, and a tenth for medicine: 300
        // sells for 150 or 30, matching applyAction.
        short type=GameDataTables.eventScripts[base+6];
        switch(type)
        {
            case 0:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 暴击率:+").append(GameDataTables.eventScripts[base+10]).append(" 暴击:+").append(GameDataTables.eventScripts[base+11]).append(" 攻击:+").append(GameDataTables.eventScripts[base+2]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 1:
            case 3:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 防御:+").append(GameDataTables.eventScripts[base+3]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 2:
            case 4:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
               else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                text=new StringBuffer().append(text).append(" 暴击率:+").append(GameDataTables.eventScripts[base+10]).append(" 暴击:+").append(GameDataTables.eventScripts[base+11]).append(" 攻击:+").append(GameDataTables.eventScripts[base+2]).toString();
                text=new StringBuffer().append(text).append(" 防御:+").append(GameDataTables.eventScripts[base+3]).toString();
                text=new StringBuffer().append(text).append(",所需等级:").append(GameDataTables.eventScripts[base+12]).toString();
                break;
            case 5:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] / 10).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                switch(GameDataTables.eventScripts[base+10])
                {
                    case 1:
                        text=new StringBuffer().append(text).append(" 解除人物死亡状态").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 解除人物中毒状态").toString();
                        break;
                    case 3:
                        text=new StringBuffer().append(text).append(" 解除人物昏睡状态").toString();
                        break;
                    case 0:
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 恢复血气").append(GameDataTables.eventScripts[base+2] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+2]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        if(GameDataTables.eventScripts[base+1]>0)
                        text=new StringBuffer().append(text).append(" 恢复真气").append(GameDataTables.eventScripts[base+3] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+3]).append("+").toString():"").append(GameDataTables.eventScripts[base+1]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // Type 6 shows its price only, with no sell price form.
                text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                break;
            case 7:
                if(priceMode==1)
                    text=new StringBuffer().append("卖价:").append(GameDataTables.eventScripts[base+7] >>1).toString();
                else
                    text=new StringBuffer().append("价格:").append(GameDataTables.eventScripts[base+7]).toString();
                break;
            default:
                break;
        }
        // Skills: -2 acts on a whole side, -1 on a single target
        switch(type)
        {
            case -2:
                // Skills of both target types show the energy cost first. An effect duration in
                // field 5 of 0 or less is shown as 2 turns.
                text=new StringBuffer().append("耗真气:").append(GameDataTables.eventScripts[base+7]).toString();
                switch(GameDataTables.eventScripts[base+11])
                {
                    case 1:
                        text=new StringBuffer().append(text).append(" 己方全体增强攻击").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 己方全体增强防御").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 3:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方全体中毒").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方全体中毒").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方全体昏睡").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方全体昏睡").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 0:
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 使己方全体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        else
                        text=new StringBuffer().append(text).append(" 使对方全体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                text=new StringBuffer().append("耗真气:").append(GameDataTables.eventScripts[base+7]).toString();
                switch(GameDataTables.eventScripts[base+11])
                {
                    case 1:
                        text=new StringBuffer().append(text).append(" 己方单体增强攻击").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 2:
                        text=new StringBuffer().append(text).append(" 己方单体增强防御").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合").toString();
                        break;
                    case 3:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方单体中毒").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                               if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方单体中毒").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch(GameDataTables.eventScripts[base+12])
                        {
                            case 1:
                                text=new StringBuffer().append(text).append(" 专门技能,使对方单体昏睡").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                            case 2:
                                if(GameDataTables.eventScripts[base]>0)
                                text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                                else
                                text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                text=new StringBuffer().append(text).append(" 附加技能,使对方单体昏睡").append(GameDataTables.eventScripts[base+5] > 0?GameDataTables.eventScripts[base+5]:2).append("回合(成功率").append(GameDataTables.eventScripts[base+10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 0:
                        if(GameDataTables.eventScripts[base]>0)
                        text=new StringBuffer().append(text).append(" 使己方单体加血").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(GameDataTables.eventScripts[base]).append("%").toString();
                        else
                        text=new StringBuffer().append(text).append(" 使对方单体伤害").append(GameDataTables.eventScripts[base+9] > 0?new StringBuffer().append(GameDataTables.eventScripts[base+9]).append("+").toString():"").append(-GameDataTables.eventScripts[base]).append("%").toString();
                        break;
                    default:
                        break;
                }
                break;
        }
        // Equipment and plain items add their description text, or nothing when it is -1
        if(type==0||type==1||type==2||type==3||type==4||type==7)
        text=GameDataTables.eventScripts[base+5]==-1?text:new StringBuffer().append(text).append(" ").append(strings[GameDataTables.eventScripts[base+5]]).toString();
        // The finished text is stored for drawTip.
        currentMapName=text;
    }

    // Draws the tooltip text, wrapped to the screen width, near the foot of the screen.
    private static void drawTip(Graphics g) {
        GameCanvas.setupGraphics(g);
        // Lines are drawn from 121 pixels above the bottom, one font height apart.
        String[] strs = wrapText(currentMapName, GameCanvas.screenWidth - 20, GameCanvas.font);
        for (int i = 0; i < strs.length; i++) {
            g.drawString(strs[i], 10, GameCanvas.screenHeight - 100 - 21 + i * GameCanvas.font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Opens the action pop-up of one entryTable menu for a record; titleIndex below 0 shows no
     * title.
     */
    private static void openMenu(int menuId, int target, int titleIndex)
    {
        dialogTarget = target;
        int index;
        // Entries are stored as (text index, action code) pairs
        for (index = 0; index < entryTable[menuId].length; index += 2)
        {
            // index steps by two, so it ends at the table length and index >> 1 is the row count:
            // menu 2 has 14 values and 7 rows.
            dialogLines[index >> 1] = itemActions[entryTable[menuId][index]];
            actionCodes[index >> 1] = (byte) entryTable[menuId][index + 1];
        }
        openDialog(index >> 1, titleIndex >= 0 ? strings[titleIndex] : null, 0, menuId);
    }

    private static void openDialog(int count, String title, int selection, int type)
    {
        // Keys are cleared so the key that opened the pop-up does not also act on it.
        GameCanvas.clearKeys();
        dialogType = type;
        lastMessage = title;
        lineTotal = count;
        // Height is rows plus the title times the line pitch, plus 15; two rows with a title at 20
        // pixels give 75. A single row uses the font height instead.
        if (count == 1)
        {
            bounds[3] = (lineTotal + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 15;
        }
        else
        {
            bounds[3] = (lineTotal + (title != null ? 1 : 0)) * GameMenu.choiceMenu.lineHeight + 15;
        }
        // Text pop-ups (selection below 0) span the screen; choice pop-ups are 160 pixels wide.
        bounds[2] = selection < 0 ? GameCanvas.screenWidth: 160;
        bounds[0] = GameCanvas.centerX - (bounds[2] >> 1);
        bounds[1] = GameCanvas.centerY - (bounds[3] >> 1);
        bounds[4] = 0;
        bounds[5] = 0;
        inResult = true;
        cursor = selection;
        battleCommand = -1;
        TileMap.updateFlag = false;
    }

    /**
     * Fills the result pop-up for one battle outcome: 0 experience for a hero, 1 money, 2 a
     * dropped item, 3 new potential points.
     */
    public static void showOutcome(int index, int kind)
    {
        int count;
        switch (kind)
        {
            case 0:
                {
                    Hero hero = Hero.stateMachineArray[0][index];
                    lastMessage = strings[hero.getStat(8)];
                    // Experience is shared out evenly: 300 among three heroes gives 100 each.
                    int expGain = Hero.rewards[0] / Hero.partySizes[0];
                    // A hero above the current level cap gets nothing, and once the cap is removed a hero
                    // exactly at the cap also gets nothing.
                    if (hero.stats[0] > Hero.maxLevel)
                    {
                        expGain = 0;
                    }
                    else if (hero.stats[0] == Hero.maxLevel && Hero.levelCapRemoved)
                    {
                        expGain = 0;
                    }
                    count = 1;
                    // While the cap stands, a hero within 10 levels above the cap, or at the cap and
                    // about to pass the next threshold, is blocked and shown the cap message
                    // instead of gaining experience.
                    if ((hero.stats[0] >= Hero.maxLevel && hero.stats[0] < Hero.maxLevel + 10 && hero.stats[1] + expGain * expMultiplier > GameDataTables.levelExpThresholds[Hero.maxLevel] && !Hero.levelCapRemoved)
                            || (hero.stats[0] > Hero.maxLevel && hero.stats[0] < Hero.maxLevel + 10 && !Hero.levelCapRemoved))
                    {
                        // The level cap pop-up also opens purchase screen 18 once, the first time
                        // it happens.
                        if (initDone)
                        {
                            initDone = false;
                            setScreen(18);
                            PurchaseMenu.purchaseItem = 4;
                        }
                        dialogLines[0] = "达等级上限,右软键商城解除";
                        break;
                    }
                    // With the multiplier at 2 the line reads as gain "*2".
                    dialogLines[0] = "获得经验" + (expMultiplier == 2 ? expGain + "*" + expMultiplier: expGain + "")
                            + "点";
                    int oldLevel = hero.stats[0];
                    // Points before levelling are kept so case 3 can list the points gained.
                    hero.pointsBefore = hero.points;
                    int newLevel;
                    // levelUp returns the new level, or 0 or less when no level was gained.
                    if ((newLevel = hero.levelUp(expGain * expMultiplier)) > 0)
                    {
                        count++;
                        dialogLines[1] = "升级到" + newLevel + "级";
                        int[] skills;
                        if ((skills = hero.learnSkills(oldLevel, newLevel)) != null && skills.length != 0)
                        {
                            int length = skills.length;
                            // Learned skills stop at the first zero, and their lines start at row
                            // 2 of dialogLines.
                            for (int idx = 0; idx < length && skills[idx] != 0; idx++)
                            {
                                count++;
                                dialogLines[idx + 2] = "学会技能:r"
                                        + getRecordName(skills[idx] * 13) + "g";
                            }
                        }
                    }
                    break;
                }
            case 1:
                lastMessage = null;
                count = 1;
                dialogLines[0] = "获得金钱" + Hero.rewards[1] + ""
                        + "两";
                // The money reward is added when its line is shown.
                Hero.money += Hero.rewards[1];
                break;
            case 2:
                {
                    lastMessage = null;
                    count = 1;
                    // rewards[index] is the item slot and rewards[index + 1] the count; the battle
                    // calls this with index 2.
                    dialogLines[0] = "获得:" + getRecordName(Hero.rewards[index] * 13) + "x"
                            + Hero.rewards[index + 1];
                    Hero.applyReward(Hero.rewards[index], Hero.rewards[index + 1]);
                    break;
                }
            case 3:
                {
                    lastMessage = null;
                    count = 0;
                    int partySize = Hero.partySizes[0];
                    // One line per hero whose points rose, then a fixed hint line.
                    for (int idx = 0; idx < partySize; idx++)
                    {
                        int potential;
                        if ((potential = Hero.getHero(0, idx).points
                                - Hero.getHero(0, idx).pointsBefore) > 0)
                        {
                            dialogLines[count++] = "r"
                                    + strings[Hero.getHero(0, idx).getStat(8)] + "g获得"
                                    + potential + "点潜能";
                        }
                    }
                    dialogLines[count++] = "按r1键g可修炼内功";
                    break;
                }
            default:
                count = 0;
                break;
        }
        openDialog(count, lastMessage, -1, -2);
    }

    public static void showQuestUpdate(int quest)
    {
        lastMessage = "任务更新";
        // Uses the same quest title string as the quest list.
        dialogLines[0] = strings[221 + (quest << 1)];
        openDialog(1, lastMessage, -1, -1);
    }

    /**
     * Plain message with no title and no choice.
     */
    public static void showText(String text)
    {
        dialogLines[0] = text;
        openDialog(1, null, -1, -1);
    }

    /**
     * Two-row choice with the cursor on the first row; it applies no action when confirmed.
     */
    public static void showChoice(String title, String first, String second)
    {
        dialogLines[0] = first;
        dialogLines[1] = second;
        openDialog(2, title, 0, -1);
    }

    private static void paintDialog(Graphics graphics)
    {
        GameCanvas.setupGraphics(graphics);
        // Type 2 is the battle command wheel: marker positions are the centre (0), left (1), below
        // (2), above (3), right (4) and far above (6), each 50 pixels out, the last 96.
        if (dialogType == 2)
        {
            Hero hero = Hero.getHero(0, dialogTarget);
            int centerX = GameCanvas.centerX;
            int centerY = GameCanvas.centerY - 40;
            borderTiles.drawFrame(graphics, 1, centerX, centerY, false);
            // Marker position depends on the currently chosen slot
            if (wheelSlots[hero.role] == 0)
            {
                dotSprite.setPosition(centerX, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (wheelSlots[hero.role] == 1)
            {
                dotSprite.setPosition(centerX - 50, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (wheelSlots[hero.role] == 2)
            {
                dotSprite.setPosition(centerX, centerY + 50, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (wheelSlots[hero.role] == 3)
            {
                dotSprite.setPosition(centerX, centerY - 50, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (wheelSlots[hero.role] == 4)
            {
                dotSprite.setPosition(centerX + 50, centerY, false);
                dotSprite.draw(graphics, 0, 0);
            }
            else if (wheelSlots[hero.role] == 6)
            {
                dotSprite.setPosition(centerX, centerY - 96, false);
                dotSprite.draw(graphics, 0, 0);
            }
            // Held keys 32768 to 32771 move the wheel between neighbouring slots, and the slot is
            // stored per hero role.
            if (wheelSlots[hero.role] == 0)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    wheelSlots[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    wheelSlots[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    wheelSlots[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 2;
                }
            }
            else if (wheelSlots[hero.role] == 1)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    wheelSlots[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    wheelSlots[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    wheelSlots[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 2;
                }
            }
            else if (wheelSlots[hero.role] == 4)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    wheelSlots[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    wheelSlots[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    wheelSlots[hero.role] = 3;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 2;
                }
            }
            else if (wheelSlots[hero.role] == 2)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    wheelSlots[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    wheelSlots[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    wheelSlots[hero.role] = 0;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 3;
                }
            }
            else if (wheelSlots[hero.role] == 3)
            {
                if (GameCanvas.isKeyHeld(32771))
                {
                    wheelSlots[hero.role] = 4;
                }
                else if (GameCanvas.isKeyHeld(32770))
                {
                    wheelSlots[hero.role] = 1;
                }
                else if (GameCanvas.isKeyHeld(32768))
                {
                    // 上面是 slot 6 ("灭", centerY-96); 它的上下键回到 2 和 3
                    wheelSlots[hero.role] = 6;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 0;
                }
            }
            else if (wheelSlots[hero.role] == 6)
            {
                if (GameCanvas.isKeyHeld(32768))
                {
                    wheelSlots[hero.role] = 2;
                }
                else if (GameCanvas.isKeyHeld(32769))
                {
                    wheelSlots[hero.role] = 3;
                }
            }
            // Confirm applies the code of the wheel slot: slot 0 gives code 6 from menu 2.
            if (GameCanvas.isKeyHeld(32772))
            {
                if (wheelSlots[hero.role] >= 0)
                {
                    applyAction(actionCodes[wheelSlots[hero.role]]);
                }
                closeDialog();
            }
            return;
        }
        // Other pop-ups: a panel, an optional outlined title and one row per line.
        drawPanel(graphics, bounds[0], bounds[1], bounds[2], bounds[3], false);
        System.arraycopy(bounds, 0, rectBuffer, 0, 4);
        int x = rectBuffer[0] + (rectBuffer[2] >> 1);
        int lineY = rectBuffer[1] + 7;
        if (lastMessage != null)
        {
            drawOutlinedText(graphics, lastMessage, x, lineY, 13226929, 726029, 17);
            lineY += GameMenu.choiceMenu.lineHeight;
        }
        graphics.setColor(0);
        for (int index = 0; index < lineTotal; index++)
        {
            int color = graphics.getColor();
            // The highlight strip spans the panel less 16 pixels each side.
            if (cursor == index)
            {
                graphics.setColor(12152111);
                graphics.fillRect(rectBuffer[0] + 16, lineY, rectBuffer[2] - 32,
                        GameCanvas.font.getHeight());
            }
            graphics.setColor(color);
            drawColoredText(graphics, dialogLines[index], lineY);
            lineY += GameMenu.choiceMenu.lineHeight;
        }
        if (cursor >= 0)
        {
            // Only the vertical keys move the cursor, within 0 to lineTotal.
            cursor = moveSelection(cursor, 0, lineTotal, 1);
        }
        if (GameCanvas.isKeyHeld(32772))
        {
            // Types 0 to 2 apply the action of the cursor row; other types only close.
            if (cursor >= 0
                    && (dialogType == 0 || dialogType == 1 || dialogType == 2))
            {
                applyAction(actionCodes[cursor]);
            }
            closeDialog();
        }
    }

    /**
     * Draws text with a one-pixel outline: four copies offset by one pixel in outlineColor, then
     * the text in color.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int color, int anchor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int moveSelection(int value, int min, int max, int axes)
    {
        int delta = 0;
        // Axis bit 1 reads key codes 32768 and 32769, and bit 2 reads 32770 and 32771; when both
        // axes are pressed the second one wins.
        if ((axes & 1) != 0)
        {
            if (GameCanvas.isKeyHeld(32768))
            {
                delta = -1;
            }
            else if (GameCanvas.isKeyHeld(32769))
            {
                delta = 1;
            }
        }
        if ((axes & 2) != 0)
        {
            if (GameCanvas.isKeyHeld(32770))
            {
                delta = -1;
            }
            else if (GameCanvas.isKeyHeld(32771))
            {
                delta = 1;
            }
        }
        if (delta != 0)
        {
            // Only a changed value goes through DataReader.clamp with the given bounds.
            return DataReader.clamp(value + delta, min, max);
        }
        return value;
    }

    private static void applyAction(int action)
    {
        // The code is stored even when no case below handles it, so the battle can read it.
        battleCommand = action;
        switch (action)
        {
            case 4:
                {
                    // Buying takes the discounted price and adds one to the item's slot.
                    short cost = GameDataTables.eventScripts[dialogTarget + 7];
                    if ((doubleExp ? (cost << 3) / 10: cost) <= Hero.money)
                    {
                        Hero.money -= doubleExp ? (cost << 3) / 10: cost;
                        // dialogTarget is a row offset with 13 values per row, so dividing by 13
                        // gives the row number.
                        Hero.applyReward(dialogTarget / 13, 1);
                    }
                    break;
                }
            case 5:
                {
                    short price = GameDataTables.eventScripts[dialogTarget + 7];
                    // Selling pays a tenth for medicine and half for other items, and removes one.
                    if (GameDataTables.eventScripts[dialogTarget + 6] == 5)
                    {
                        Hero.money += price / 10;
                    }
                    else
                    {
                        Hero.money += price / 2;
                    }
                    Hero.applyReward(dialogTarget / 13, -1);
                    break;
                }
            default:
                break;
        }
        // Any action other than 0 rebuilds the list on the next frame and keeps its position.
        if (action != 0)
        {
            actionPending = true;
            actionDone = false;
        }
    }

    // The entry tables are addressed as one list spread over three classes
    private static short[] getEntry(int id)
    {
        // The three tables form one id range: main entries first, then side entries, then extra
        // entries.
        if (id < unnamed.MainEvents.table.length)
        {
            return unnamed.MainEvents.table[id];
        }
        else if (id >= unnamed.MainEvents.table.length
                && id < unnamed.MainEvents.table.length + unnamed.SideEvents.table2.length)
        {
            return unnamed.SideEvents.table2[id - unnamed.MainEvents.table.length];
        }
        else
        {
            return unnamed.ExtraEvents.emptyTable[id - unnamed.MainEvents.table.length - unnamed.SideEvents.table2.length];
        }
    }

    public static void startEvent(int index)
    {
        // Opens a story dialog on its first page and stops map updates.
        inDialog = true;
        TileMap.updateFlag = false;
        dialogEvent = index;
        pageStart = 0;
        bounds[0] = 6;
        bounds[1] = 0;
        bounds[2] = GameCanvas.screenWidth - 6;
        bounds[3] = GameCanvas.screenHeight - 3;
        bounds[4] = 0;
        // Dialog box height: two line pitches plus 30 pixels.
        bounds[5] = (GameMenu.choiceMenu.lineHeight << 1) + 30;
        // Bit 0x400 of the entry's first value decides the flag; it is set again below from index
        // 0, which gives the same result because pageStart is 0 at this point.
        portraitLeft = (getEntry(dialogEvent)[pageStart] & 0x400) == 0;
        dialogBox.setBounds(bounds[0] + 4, bounds[3] - bounds[5] + 10, bounds[2] - 16,
                GameMenu.choiceMenu.lineHeight << 1, 0);
        dialogBox.clear();
        dialogBox.lineSpacing = dialogBox.lineHeight << 1;
        dialogBox.autoScroll = false;
        dialogBox.setText(strings[getEntry(dialogEvent)[2]], false);
        portraitLeft = (getEntry(dialogEvent)[0] & 0x400) == 0;
        Hero hero;
        if (getEntry(dialogEvent)[pageStart + 3] != -1 && (hero = Hero.findById(getEntry(dialogEvent)[pageStart + 3])) != null)
        {
            hero.play(167, getEntry(dialogEvent)[pageStart + 4], false, true);
        }
        // The current touch layout is saved so the last page can restore it; layout 4 is used
        // while the dialog is open.
        GameCanvas.previousScreen = GameCanvas.currentScreen;
        GameCanvas.currentScreen = touchLayouts[4];
    }

    public static void setRenderMode(boolean enabled, int value)
    {
        // Starts or ends a battle; the battle phase and acting hero go back to 0.
        loaded = enabled;
        TileMap.setRenderMode(enabled);
        scrollPos = 0;
        commandPhase = 0;
        partyIndex = 0;
    }

    public static int getSin(int angle)
    {
        // No wrapping here, so the caller must pass an index already inside sineTable.
        return sineTable[angle];
    }

    public static short getCos(int angle)
    {
        // Cosine is read as sine shifted by 90 degrees, so angle must be 0..359; e.g. angle 300
        // reads sineTable[30].
        return sineTable[(angle + 90) % 360];
    }

    // 战斗场景：敌方血条、行动状态机与底部状态栏
    private static void drawBattleScene(Graphics graphics) {
        Hero hero = Hero.getHero(0, partyIndex);
        for (int index = 0; index < Hero.stateMachineArray[1].length; index++) {
            Hero enemy;
            // Slots in team 1 may be null or have isEnemy cleared; state 11 clears isEnemy
            // for every enemy so no bars are drawn after that ending.
            if ((enemy = Hero.stateMachineArray[1][index]) == null || !enemy.isEnemy) {
                continue;
            }
            graphics.setColor(0);
            int hp = enemy.getStat(10);
            int maxHp = enemy.getStat(11);
            // Enemy bars are 20 pixels wide, centred 10 pixels left of the enemy and 3 below its
            // position; a dead enemy gets no bar.
            int x = enemy.pixelX - TileMap.camX - 10;
            int y = enemy.pixelY - TileMap.camY + 3;
            if (hp != 0) {
                graphics.drawRect(x, y, 20, 3);
                graphics.setColor(16711680);
                // Fill width is hp * 18 / maxHp: 45 of 90 fills 9 pixels.
                graphics.fillRect(x + 1, y + 1, hp * 18 / maxHp, 2);
            }
        }

        switch (commandPhase) {
            case 0:
                // Phase 0 opens the battle wheel (menu 2) titled with the hero's name, and phase 1
                // waits for it to close.
                if (GameCanvas.isPressed(32772)) {
                    openMenu(2, partyIndex, hero.getStat(8));
                    commandPhase = 1;
                }
                break;
            case 1:
                if (!inResult) {
                    switch (battleCommand) {
                        // Code 0 returns to phase 0.
                        case 0:
                            commandPhase = 0;
                            break;
                        // Attack aims at the first enemy with status 5.
                        case 6:
                            commandPhase = 2;
                            frameCounter2 = 0;
                            targetsEnemy = true;
                            battleTurn = Hero.findFirstUnit(1, (byte) 5);
                            focusUnit = Hero.getHero(1, battleTurn);
                            break;
                        // Skill and item choices go to list screen 15 on page 2 or 3.
                        case 7:
                        case 8:
                            setScreen(15);
                            actionChoice = battleCommand == 7 ? 2 : 3;
                            commandPhase = 0;
                            break;
                        // Defending uses the turn and passes control to the next unit.
                        case 9:
                            hero.defending = true;
                            hero = selectUnit(false);
                            break;
                        // Escape fails when an enemy blocks it or an ally has status 0. Otherwise
                        // it succeeds only for a roll from 1 to 19.
                        case 10: {
                            int enemyCount = Hero.partySizes[1];
                            boolean escapeBlocked = false;
                            for (int index = 0; index < enemyCount; index++) {
                                if (Hero.getHero(1, index).blocksEscape(0, 1)) {
                                    escapeBlocked = true;
                                    break;
                                }
                            }
                            if (!escapeBlocked && !Hero.anyWithStatus(0, (byte) 0)) {
                                int roll;
                                boolean escaped = ((roll = Hero.randomInt(100)) < 20) && roll > 0;
                                if (escaped) {
                                    frameCounter2 = 0;
                                    commandPhase = 8;
                                } else {
                                    showText("\u9003\u8dd1\u5931\u8d25");
                                    commandPhase = 17;
                                }
                            } else {
                                showText("\u9003\u8dd1\u5931\u8d25");
                                commandPhase = 17;
                            }
                            break;
                        }
                        // Command 11 is refused while hintShown is set; otherwise it opens
                        // purchase item 16 and starts the flash and effect of phase 11.
                        case 11:
                            if (hintShown) {
                                showText("\u6b64\u6218\u6597\u4e0d\u53ef\u4f7f\u7528\u201c\u706d\u201d\u529f\u80fd");
                                commandPhase = 0;
                            } else {
                                setScreen(18);
                                PurchaseMenu.purchaseItem = 16;
                                commandPhase = 11;
                                TileMap.startFlash(16711680);
                                if (frameImages == null) {
                                    frameImages = Sprite.create(160, -1, 0, 0);
                                    frameImages.playBody(159, 1, false, true);
                                }
                            }
                            break;
                        // Command 12 opens the battle shop page.
                        case 12:
                            setScreen(15);
                            actionChoice = 4;
                            commandPhase = 0;
                            break;
                    }
                }
                break;
            case 2: {
                // moveSelection from 0 with bounds -2 to 2 yields -1, 0 or 1, a step through the
                // targets.
                int dir = moveSelection(0, -2, 2, 3);
                // targetsEnemy picks the side being targeted, with true meaning team 1 and false meaning
                // team 0. The same side choice is used later for area effects and for the pointer.
                int side = (targetsEnemy ? 1 : 0);
                if (dir != 0) {
                    // Cure items move only among allies with the matching status.
                    if (GameDataTables.eventScripts[frameCounter2 + 6] == 5 && GameDataTables.eventScripts[frameCounter2 + 10] != 0) {
                        if (GameDataTables.eventScripts[frameCounter2 + 10] == 1 && Hero.anyWithStatus(0, (byte) 0)) {
                            int nextUnit = Hero.findNextUnit(side, battleTurn, (byte) 0, dir);
                            if (nextUnit != -1) battleTurn = nextUnit;
                            focusUnit = Hero.getHero(side, battleTurn);
                        }
                        if (GameDataTables.eventScripts[frameCounter2 + 10] == 2 && Hero.anyWithStatus(0, (byte) 1)) {
                            int nextUnit = Hero.findNextUnit(side, battleTurn, (byte) 1, dir);
                            if (nextUnit != -1) battleTurn = nextUnit;
                            focusUnit = Hero.getHero(side, battleTurn);
                        }
                        if (GameDataTables.eventScripts[frameCounter2 + 10] == 3 && Hero.anyWithStatus(0, (byte) 2)) {
                            int nextUnit = Hero.findNextUnit(side, battleTurn, (byte) 2, dir);
                            if (nextUnit != -1) battleTurn = nextUnit;
                            focusUnit = Hero.getHero(side, battleTurn);
                        }
                    } else {
                        // Other actions step to the next unit with status 5, or to the first one
                        // when none is found.
                        int nextUnit = Hero.findNextUnit(side, battleTurn, (byte) 5, dir);
                        if (nextUnit != -1) {
                            battleTurn = nextUnit;
                        } else {
                            battleTurn = Hero.findFirstUnit(side, (byte) 5);
                        }
                        focusUnit = Hero.getHero(side, battleTurn);
                    }
                }
                // Confirm accepts either key code. battleCommand 6 also sends the hero to 70 pixels
                // right of the target before state 3 applies the action.
                if (GameCanvas.isPressed(32772) || GameCanvas.isPressed(16389)) {
                    commandPhase = 3;
                    hero.startMoving();
                    if (battleCommand == 6) {
                        hero.setTarget(focusUnit.pixelX + 70, focusUnit.pixelY, false);
                    }
                } else if (GameCanvas.isPressed(16390)) {
                    commandPhase = 0;
                    isAnimating = false;
                }
                break;
            }
            case 3:
                isAnimating = false;
                hero.attackTarget = focusUnit;
                applyAction: {
                    switch (battleCommand) {
                        // Attack resets the counter and hands the action to the hero's state 3.
                        case 6:
                            frameCounter2 = 0;
                            hero.pendingHp = 0;
                            hero.setState(3);
                            break applyAction;
                        // Skills first show their energy cost. Kinds 1 and 2 add a status effect
                        // for field 5 turns; other kinds with field 0 at zero or below deal damage
                        // through state 2; a positive field 0 heals through the code below.
                        case 7: {
                            hero.animateNumber(15, -GameDataTables.eventScripts[frameCounter2 + 7]);
                            short effectKind;
                            if ((effectKind = GameDataTables.eventScripts[frameCounter2 + 11]) != 1 && effectKind != 2) {
                                if (GameDataTables.eventScripts[frameCounter2] <= 0) {
                                    hero.pendingHp = GameDataTables.eventScripts[frameCounter2];
                                    hero.setState(2);
                                    break applyAction;
                                }
                                break;
                            }
                            if (GameDataTables.eventScripts[frameCounter2 + 6] == -2) {
                                for (int index = 0; index < Hero.partySizes[0]; index++) {
                                    Hero hero2 = Hero.stateMachineArray[0][index];
                                    hero2.addStatusEffect(effectKind, (byte) GameDataTables.eventScripts[frameCounter2 + 5]);
                                }
                                break applyAction;
                            }
                            focusUnit.addStatusEffect(effectKind, (byte) GameDataTables.eventScripts[frameCounter2 + 5]);
                            break applyAction;
                        }
                        // Items break out of the switch to the shared code below.
                        case 8:
                            break;
                        default:
                            break applyAction;
                    }
                    // 其余情况在此结算数值
                    if (battleCommand == 8) {
                        // frameCounter2 / 13 turns the record offset back into an item slot, so
                        // records are 13 entries apart; offset 26 is slot 2. The stock is taken
                        // before the effect is applied.
                        Hero.applyReward(frameCounter2 / 13, -1);
                    }
                    // The shared code starts state 1 and the number timer for the actor.
                    hero.setState(1);
                    hero.numberTimer = 11;
                    // Area effects reach every living unit of the target side. With 200 maximum
                    // health, 25 percent and flat 30, an item heals 30 + 50 = 80.
                    if (GameDataTables.eventScripts[frameCounter2 + 6] == -2) {
                        int side = (targetsEnemy ? 1 : 0);
                        for (int index = 0; index < Hero.partySizes[side]; ++index) {
                            Hero hero2;
                            if ((hero2 = Hero.stateMachineArray[side][index]).getStat(10) > 0) {
                                if (hero2 != hero) {
                                    hero2.setState(8);
                                }
                                hero2.playState(156, 0, false, true);
                                hero2.numberTimer = 11;
                                int maxHp = hero2.getStat(11);
                                int maxMp = hero2.getStat(16);
                                if (battleCommand == 8) {
                                    hero2.pendingHp = GameDataTables.eventScripts[frameCounter2 + 2] + maxHp * GameDataTables.eventScripts[frameCounter2] / 100;
                                    hero2.pendingMp = GameDataTables.eventScripts[frameCounter2 + 3] + maxMp * GameDataTables.eventScripts[frameCounter2 + 1] / 100;
                                } else {
                                    // When battleCommand is not 8, the flat hp part comes from entry 9
                                    // instead of entry 2, and the mp change has no flat part.
                                    hero2.pendingHp = GameDataTables.eventScripts[frameCounter2 + 9] + maxHp * GameDataTables.eventScripts[frameCounter2] / 100;
                                    hero2.pendingMp = maxMp * GameDataTables.eventScripts[frameCounter2 + 1] / 100;
                                }
                                hero2.animateNumber(10, hero2.pendingHp);
                                hero2.animateNumber(15, hero2.pendingMp);
                            }
                        }
                    } else {
                        if (focusUnit != hero) {
                            focusUnit.numberTimer = 11;
                            focusUnit.setState(8);
                        }
                        // Field 10 values 1 to 3 revive, cure poison or wake the target instead of
                        // healing it.
                        if (GameDataTables.eventScripts[frameCounter2 + 10] == 1) {
                            focusUnit.rest();
                        } else if (GameDataTables.eventScripts[frameCounter2 + 10] == 2) {
                            focusUnit.poisoned = false;
                            focusUnit.poisonTurns = 0;
                            focusUnit.statusActive = false;
                            focusUnit.statusKind = 0;
                        } else if (GameDataTables.eventScripts[frameCounter2 + 10] == 3) {
                            focusUnit.asleep = false;
                            focusUnit.sleepTurns = 0;
                            focusUnit.statusActive = false;
                            focusUnit.statusKind = 0;
                        } else {
                            focusUnit.playState(156, 0, false, true);
                            focusUnit.numberTimer = 11;
                            int maxHp = focusUnit.getStat(11);
                            int maxMp = focusUnit.getStat(16);
                            if (battleCommand == 8) {
                                focusUnit.pendingHp = GameDataTables.eventScripts[frameCounter2 + 2] + maxHp * GameDataTables.eventScripts[frameCounter2] / 100;
                                focusUnit.pendingMp = GameDataTables.eventScripts[frameCounter2 + 3] + maxMp * GameDataTables.eventScripts[frameCounter2 + 1] / 100;
                            } else {
                                focusUnit.pendingHp = GameDataTables.eventScripts[frameCounter2 + 9] + maxHp * GameDataTables.eventScripts[frameCounter2] / 100;
                                focusUnit.pendingMp = maxMp * GameDataTables.eventScripts[frameCounter2 + 1] / 100;
                            }
                            focusUnit.animateNumber(10, focusUnit.pendingHp);
                            focusUnit.animateNumber(15, focusUnit.pendingMp);
                        }
                    }
                }
                // Phase 4 shows the numbers until the actor finishes.
                commandPhase = 4;
                break;
            case 4:
                if (GameDataTables.eventScripts[frameCounter2 + 6] == -2) {
                    int side = (targetsEnemy ? 1 : 0);
                    for (int index = 0; index < Hero.partySizes[side]; ++index) {
                        // The direction passed to drawHpMpChanges depends on the record. Items and
                        // records with entry 0 at zero or above use the actor's direction, while
                        // negative entries use the target's direction.
                        drawHpMpChanges(graphics, Hero.stateMachineArray[side][index], battleCommand == 8 || GameDataTables.eventScripts[frameCounter2] >= 0 ? hero.numberTimer : hero.attackTarget.numberTimer);
                    }
                } else {
                    drawHpMpChanges(graphics, hero.attackTarget, battleCommand != 8 && (GameDataTables.eventScripts[frameCounter2] < 0 || frameCounter2 <= 0) ? hero.attackTarget.numberTimer : hero.numberTimer);
                }
                // When the actor finishes it walks back; all enemies in state 7 ends the battle,
                // otherwise the turn moves on.
                if (hero.actionFinished()) {
                    hero.setTarget(hero.originX, hero.originY, false);
                    if (Hero.checkAllState(1, (byte) 7)) {
                        battleOver = true;
                        hintShown = false;
                        finishBattle();
                    } else {
                        hero = selectUnit(false);
                    }
                }
                break;
            // Phase 5 starts the enemy action: state 2 for area skills, state 3 for a single
            // target.
            case 5: {
                Hero enemy = Hero.getHero(1, actingEnemy);
                if (enemyCanAct) {
                    enemy.setState(2);
                } else {
                    enemy.setState(3);
                }
                commandPhase = 6;
                break;
            }
            case 6: {
                Hero enemy = Hero.getHero(1, actingEnemy);
                if (enemyCanAct) {
                    for (int index = 0; index < Hero.partySizes[0]; ++index) {
                        Hero hero2;
                        if ((hero2 = Hero.stateMachineArray[0][index]).getStat(10) > 0) {
                            drawHpMpChanges(graphics, hero2, enemy.attackTarget.numberTimer);
                        }
                    }
                } else {
                    drawHpMpChanges(graphics, enemy.attackTarget, enemy.attackTarget.numberTimer);
                }
                if (enemy.actionFinished()) {
                    enemy.setTarget(enemy.originX, enemy.originY, false);
                    // When every member of team 0 reports state 7, the party has lost. If hintShown
                    // is set, the fight restarts at state 8 with the cursors reset instead of
                    // ending the game through screen 11.
                    if (Hero.checkAllState(0, (byte) 7)) {
                        battleOver = false;
                        if (hintShown) {
                            Hero.resetAllActions();
                            commandPhase = 8;
                            battleTurn = 0;
                            frameCounter2 = 0;
                            scrollPos = 0;
                            hintShown = false;
                        } else {
                            Hero.endTurn(true);
                            setScreen(11);
                        }
                    } else {
                        // The next enemy with status 4 acts next. When none is left and no ally
                        // has status 4, the next round starts with the enemies; otherwise the
                        // allies act.
                        int nextEnemy;
                        if ((nextEnemy = Hero.findNextUnit(1, actingEnemy, (byte) 4, 0)) != -1) {
                            actingEnemy = nextEnemy;
                            commandPhase = 100;
                        } else if (Hero.findFirstUnit(0, (byte) 4) == -1) {
                            partyIndex = 0;
                            actingEnemy = Hero.findFirstUnit(1, (byte) 4);
                            commandPhase = 100;
                            tickStatusEffects(0);
                            tickPoisonEffects(1);
                        } else {
                            commandPhase = 0;
                            partyIndex = Hero.findFirstUnit(0, (byte) 4);
                            hero = Hero.getHero(0, partyIndex);
                            Hero.resetTeamTurn(0);
                            tickStatusEffects(0);
                            tickPoisonEffects(1);
                        }
                        // Per-turn effects end for both sides after each enemy action.
                        Hero.clearAllTurnEffects(0);
                        Hero.clearAllTurnEffects(1);
                    }
                }
                break;
            }
            case 7: {
                int tickDue = 0;
                // The result screen moves on after 20 frames or when the key is pressed.
                // battleTurn is reused here as the step counter: 0 covers units, 1 rewards, 2
                // drops, 3 waiting, and 4 leaving the battle.
                if (++frameCounter2 > 20 || GameCanvas.isPressed(32772)) {
                    tickDue = 1;
                    frameCounter2 = 0;
                }
                switch (battleTurn) {
                    case 0:
                        if (tickDue != 0) {
                            int nextUnit = Hero.findNextUnit(0, scrollPos, (byte) 6, 0);
                            // A found unit index must be larger than scrollPos to count. That keeps
                            // the search from wrapping back to units already shown.
                            if (nextUnit > scrollPos) {
                                scrollPos = nextUnit;
                                showOutcome(nextUnit, 0);
                                tickDue = 0;
                                break;
                            } else if (Hero.leveledUp) {
                                showOutcome(0, 3);
                                break;
                            } else if (Hero.rewards[1] > 0) {
                                showOutcome(scrollPos, 1);
                                ++battleTurn;
                                break;
                            } else if (Hero.dropCount > 0) {
                                scrollPos = 2;
                                showOutcome(2, 2);
                                battleTurn += 2;
                                break;
                            } else {
                                battleTurn += 3;
                                break;
                            }
                        }
                        break;
                    case 1:
                        if (tickDue != 0) {
                            if (Hero.rewards[1] > 0) {
                                showOutcome(scrollPos, 1);
                                break;
                            } else if (Hero.dropCount > 0) {
                                scrollPos = 2;
                                showOutcome(2, 2);
                                ++battleTurn;
                                break;
                            } else {
                                battleTurn += 2;
                                break;
                            }
                        }
                        break;
                    case 2:
                        if (tickDue != 0) {
                            if (Hero.dropCount > 0) {
                                scrollPos = 2;
                                showOutcome(2, 2);
                                break;
                            } else {
                                ++battleTurn;
                                break;
                            }
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        closeDialog();
                        Hero.endTurn(true);
                        Hero.leveledUp = false;
                        break;
                }
                // Any step that consumed the tick moves on by one more. Because tickDue is reset
                // after a unit is shown, battleTurn stays at 0 until every unit has been shown.
                if (tickDue != 0) ++battleTurn;
                break;
            }
            // Escape runs Hero.fleeStep each frame and ends the turn after 16 frames.
            case 8:
                Hero.fleeStep(0, 8, 0);
                frameCounter2++;
                // The ending in state 8 runs for 16 frames, from frameCounter2 0 through 15, before
                // the turn is closed.
                if (frameCounter2 > 15) {
                    Hero.endTurn(true);
                }
                break;
            case 11:
                if (frameImages != null) {
                    frameImages.draw(graphics, Hero.activeHero.pixelX - TileMap.camX - 120, Hero.activeHero.pixelY - TileMap.camY - 30);
                    frameImages.draw(graphics, Hero.activeHero.pixelX - TileMap.camX - 70, Hero.activeHero.pixelY - TileMap.camY + 30);
                    frameImages.draw(graphics, Hero.activeHero.pixelX - TileMap.camX - 85, Hero.activeHero.pixelY - TileMap.camY + 80);
                }
                // The post-increment means the images are drawn for 11 frames before the battle is
                // finished. frameImages is closed and set to null so the next use of case 11
                // creates it again.
                if (outroTimer++ > 9) {
                    outroTimer = 0;
                    battleOver = true;
                    hintShown = false;
                    finishBattle();
                    for (int index = 0; index < Hero.stateMachineArray[1].length; index++) {
                        if (Hero.stateMachineArray[1][index] != null) {
                            Hero.stateMachineArray[1][index].isEnemy = false;
                        }
                    }
                    TileMap.stopFlash();
                    Hero.battleMode = false;
                    if (frameImages != null) {
                        frameImages.detach(true);
                        frameImages = null;
                    }
                }
                break;
            // Phase 17 waits 8 frames after a failed escape, then closes the message and ends the
            // party's turn.
            case 17:
                introTimer++;
                if (introTimer == 8) {
                    introTimer = 0;
                    closeDialog();
                    hero = selectUnit(true);
                }
                break;
            case 100: {
                targetsEnemy = false;
                Hero enemy = Hero.getHero(1, actingEnemy);
                enemy.attackTarget = Hero.getLeader(0);
                // chooseSkillAttack decides between two paths. When it is true the enemy acts in
                // place with state 2 and hits all of team 0 in state 6. When it is false the enemy
                // walks to 50 pixels left of the leader and uses state 3 on one target.
                enemyCanAct = enemy.chooseSkillAttack(actingEnemy);
                enemy.startMoving();
                if (!enemyCanAct) {
                    enemy.setTarget(enemy.attackTarget.pixelX - 50, enemy.attackTarget.pixelY, true);
                }
                commandPhase = 5;
                break;
            }
        }

        // The pointer is drawn for phases 0 to 2 while a battle runs: over the actor in phases 0
        // and 1, over the target in phase 2, and over every living target for area skills.
        if (commandPhase < 3 && loaded) {
            if (commandPhase == 0 || commandPhase == 1) {
                arrows.drawFrame(graphics, 25, hero.pixelX - TileMap.camX, hero.pixelY - TileMap.camY - 50, false);
            } else {
                if (battleCommand != 6 && GameDataTables.eventScripts[frameCounter2 + 6] == -2) {
                    int side = (targetsEnemy ? 1 : 0);
                    for (int index = 0; index < Hero.partySizes[side]; ++index) {
                        Hero hero2;
                        if ((hero2 = Hero.stateMachineArray[side][index]).getStat(10) > 0) {
                            arrows.drawFrame(graphics, 25, hero2.pixelX - TileMap.camX, hero2.pixelY - TileMap.camY - 50, false);
                        }
                    }
                } else {
                    arrows.drawFrame(graphics, 25, focusUnit.pixelX - TileMap.camX, focusUnit.pixelY - TileMap.camY - 50, false);
                }
            }
        }
        
        // Status panel along the bottom edge, 80 pixels high.
        drawPanel(graphics, 0, GameCanvas.screenHeight - 80, GameCanvas.screenWidth, 80, true);
        
        // Phase 2 falls through after the ticker, so phases 2, 5, 6, 7, 8, 11, 17 and 100 show
        // every hero's bars below. All other phases show only the acting hero's large bars and
        // return.
        switch (commandPhase) {
            case 2:
                // 顶部滚动显示技能说明
                if (isAnimating) {
                    drawPanel(graphics, 0, 0, GameCanvas.screenWidth, 30, false);
                    graphics.setClip(8, 0, GameCanvas.screenWidth - 16, 30);
                    descriptionWidth = graphics.getFont().stringWidth(buildSkillDescription(frameCounter2));
                    // The ticker moves one pixel left a frame and restarts from the right once it
                    // has passed.
                    if (tickerX-- + descriptionWidth < 0) {
                        tickerX = GameCanvas.screenWidth - 8;
                    }
                    drawOutlinedText(graphics, buildSkillDescription(frameCounter2), 5 + tickerX, 4, 13226929, 726029, 20);
                    GameCanvas.setupGraphics(graphics);
                }
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 17:
            case 100:
                break;
            default:
                for (int member = 0; member < Hero.partySizes[0]; ++member) {
                    if (partyIndex == member) {
                        Hero ally = Hero.stateMachineArray[0][member];
                        // The hero portrait is shown only on screens at least 208 pixels wide.
                        if (GameCanvas.screenWidth >= 208) {
                            switch (ally.classId) {
                                case 0:
                                    iconSword.drawFrame(graphics, ally.getStat(9), 10, GameCanvas.screenHeight - 4, false);
                                    break;
                                case 1:
                                    buttonTiles.drawFrame(graphics, ally.getStat(9), 10, GameCanvas.screenHeight - 4, false);
                                    break;
                                case 2:
                                    barTiles.drawFrame(graphics, ally.getStat(9), 10, GameCanvas.screenHeight - 4, false);
                                    break;
                                case 3:
                                    iconRing.drawFrame(graphics, ally.getStat(9), 10, GameCanvas.screenHeight - 4, false);
                                    break;
                            }
                        }
                        drawBarOutline(graphics, 130, GameCanvas.screenHeight - 35, 90);
                        for (int i15 = 0; i15 < 90; ++i15) {
                            // Large bars fill 90 * current / max: 60 of 120 lights 45 pixels.
                            if (i15 < 90 * ally.getStat(10) / ally.getStat(11)) {
                                arrows.drawFrame(graphics, 33, 133 + i15, GameCanvas.screenHeight - 35 - 3, false);
                            }
                        }
                        fonts[1].drawText(ally.getStat(10) + "/" + ally.getStat(11), graphics, 176, GameCanvas.screenHeight - 46, 17);
                        drawBarOutline(graphics, 130, GameCanvas.screenHeight - 17, 90);
                        for (int i16 = 0; i16 < 90; ++i16) {
                            if (i16 < 90 * ally.getStat(15) / ally.getStat(16)) {
                                arrows.drawFrame(graphics, 32, 133 + i16, GameCanvas.screenHeight - 17 - 3, false);
                            }
                        }
                        fonts[1].drawText(ally.getStat(15) + "/" + ally.getStat(16), graphics, 176, GameCanvas.screenHeight - 28, 17);
                    }
                }
                return;
        }

        // Party rows are 75 pixels apart, each with 50-pixel health and energy bars.
        for (int member = 0; member < Hero.partySizes[0]; ++member) {
            Hero ally = Hero.stateMachineArray[0][member];
            fonts[0].drawText(strings[ally.getStat(8)], graphics, 16 + member * 75, GameCanvas.screenHeight - 53, 20);
            drawBarOutline(graphics, 16 + member * 75, GameCanvas.screenHeight - 35, 50);
            for (int i20 = 0; i20 < 50; ++i20) {
                if (i20 < 50 * ally.getStat(10) / ally.getStat(11)) {
                    arrows.drawFrame(graphics, 33, 19 + i20 + member * 75, GameCanvas.screenHeight - 35 - 3, false);
                }
            }
            fonts[1].drawText(ally.getStat(10) + "/" + ally.getStat(11), graphics, 48 + member * 75, GameCanvas.screenHeight - 46, 17);
            drawBarOutline(graphics, 16 + member * 75, GameCanvas.screenHeight - 17, 50);
            for (int i22 = 0; i22 < 50; ++i22) {
                if (i22 < 50 * ally.getStat(15) / ally.getStat(16)) {
                    arrows.drawFrame(graphics, 32, 19 + i22 + member * 75, GameCanvas.screenHeight - 17 - 3, false);
                }
            }
            fonts[1].drawText(ally.getStat(15) + "/" + ally.getStat(16), graphics, 48 + member * 75, GameCanvas.screenHeight - 28, 17);
        }
    }

    // Builds the description text of the skill record that starts at offset base
    private static String buildSkillDescription(int base) {
        // Starts with the name and energy cost, then adds the effect text in the same way as the
        // battle list tooltips.
        String str = new StringBuffer().append(strings[GameDataTables.eventScripts[base + 4]]).append(" ").append("\u8017\u771f\u6c14").append(GameDataTables.eventScripts[base + 7]).toString();
        switch (GameDataTables.eventScripts[base + 6]) {
            case -2:
                switch (GameDataTables.eventScripts[base + 11]) {
                    case 0:
                        if (GameDataTables.eventScripts[base] > 0) {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                            break;
                        } else {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                            break;
                        }
                    case 1:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u653b\u51fb").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 2:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5168\u4f53\u589e\u5f3a\u9632\u5fa1").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 3:
                        switch (GameDataTables.eventScripts[base + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[base] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch (GameDataTables.eventScripts[base + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[base] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5168\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5168\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5168\u4f53\u660f\u7761").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                        }
                        break;
                }
                break;
            case -1:
                switch (GameDataTables.eventScripts[base + 11]) {
                    case 0:
                        if (GameDataTables.eventScripts[base] > 0) {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                            break;
                        } else {
                            str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                            break;
                        }
                    case 1:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u653b\u51fb").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 2:
                        str = new StringBuffer().append(str).append(" ").append("\u5df1\u65b9\u5355\u4f53\u589e\u5f3a\u9632\u5fa1").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").toString();
                        break;
                    case 3:
                        switch (GameDataTables.eventScripts[base + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[base] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u4e2d\u6bd2").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                        }
                        break;
                    case 4:
                        switch (GameDataTables.eventScripts[base + 12]) {
                            case 1:
                                str = new StringBuffer().append(str).append(" ").append("\u4e13\u95e8\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                            case 2:
                                if (GameDataTables.eventScripts[base] > 0) {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5df1\u65b9\u5355\u4f53\u52a0\u8840").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(GameDataTables.eventScripts[base]).append("%").toString();
                                } else {
                                    str = new StringBuffer().append(str).append(" ").append("\u4f7f\u5bf9\u65b9\u5355\u4f53\u4f24\u5bb3").append(GameDataTables.eventScripts[base + 9] > 0 ? new StringBuffer().append(GameDataTables.eventScripts[base + 9]).append("+").toString() : "").append(-GameDataTables.eventScripts[base]).append("%").toString();
                                }
                                str = new StringBuffer().append(str).append(" ").append("\u9644\u52a0\u6280\u80fd,\u4f7f\u5bf9\u65b9\u5355\u4f53\u660f\u7761").append(GameDataTables.eventScripts[base + 5] > 0 ? GameDataTables.eventScripts[base + 5] : 2).append("\u56de\u5408").append("(\u6210\u529f\u7387").append(GameDataTables.eventScripts[base + 10]).append("%)").toString();
                                break;
                        }
                        break;
                }
        }
        return str;
    }

    /**
     * Closes the pop-up and lets the map update again.
     */
    private static void closeDialog() {
        inResult = false;
        TileMap.updateFlag = true;
    }

    private static void finishBattle() {
        // Results start at phase 7 step 0, with both counters cleared.
        commandPhase = 7;
        battleTurn = 0;
        frameCounter2 = 0;
        scrollPos = 0;
        // The group is reset before collectRewards so that derived stats use the reset values. showOutcome
        // then runs with scrollPos already 0.
        Hero.resetGroup(0, 7);
        Hero.collectRewards();
        showOutcome(scrollPos, 0);
    }

    private static void drawHpMpChanges(Graphics graphics, Hero hero, int position) {
        // Nothing is drawn once the timer has reached 0 or less.
        if (hero == null || position <= 0) {
            return;
        }
        // Numbers sit 45 pixels left of a unit facing left and 10 pixels left otherwise.
        int x = (hero.pixelX - TileMap.camX) + (hero.faceLeft ? -45 : -10);
        // Pushes the label 500 pixels lower for positions 9 and above. The lift from numberLift
        // applies only while the level cap stands and only for positions below 9, where position % 9 equals
        // position; every other case uses entry 0. For example, position 4 with the cap standing gives
        // y = posY - camY - 50 - numberLift[4].
        int y = ((hero.pixelY - TileMap.camY) - 50) + (position >= 9 ? 500 : 0) - numberLift[(!Hero.levelCapRemoved && position < 9) ? position % 9 : 0];
        // Health gains are prefixed with "j" and drawn in font 3; losses are prefixed with "a" and
        // centred on x.
        if (hero.hpDelta != 0) {
            if (hero.hpDelta > 0) {
                String hpText = new StringBuffer().append("j").append(hero.hpDelta).toString();
                fonts[3].drawText(hpText, graphics, x, y, 20);
            } else if (hero.hpDelta < 0) {
                String hpText = new StringBuffer().append("a").append(-hero.hpDelta).toString();
                int textWidth = fonts[2].measure(hpText);
                // The width comes from font 2 even when font 3 is drawn, so with the cap removed on every
                // third position the centring uses the other font's width. Anchor 3 is HCENTER |
                // VCENTER, and x is moved right by half that width.
                fonts[Hero.levelCapRemoved && position % 3 == 0 ? 3 : 2].drawText(hpText, graphics, (textWidth >> 1) + x, y, 3);
            }
        }
        if (hero.mpDelta != 0) {
            String mpText = hero.mpDelta < 0 ? new StringBuffer().append("a").append(-hero.mpDelta).toString() : new StringBuffer().append("j").append(hero.mpDelta).toString();
            // The energy change is drawn 30 pixels below the health change.
            fonts[3].drawText(mpText, graphics, x, y + 30, 20);
        }
    }

    private static Hero selectUnit(boolean endPartyTurn) {
        // Finds the next ally with status 4 after the current one.
        int idx = Hero.findNextUnit(0, partyIndex, (byte) 4, 0);
        // Re-picks the actor when the caller asks for it or when findSlot returns -1. Otherwise
        // the found slot becomes the current index and commandPhase is set to 0.
        if (endPartyTurn || idx == -1) {
            // When group 1 has no empty slot, group 0's empty slot becomes current with commandPhase 0.
            // Otherwise index 0 is used, group 1's slot is saved in actingEnemy, and commandPhase is
            // set to 100.
            if (Hero.findFirstUnit(1, (byte) 4) == -1) {
                partyIndex = Hero.findFirstUnit(0, (byte) 4);
                commandPhase = 0;
                tickStatusEffects(1);
                tickPoisonEffects(0);
            } else {
                partyIndex = 0;
                actingEnemy = Hero.findFirstUnit(1, (byte) 4);
                commandPhase = 100;
                tickStatusEffects(1);
                tickPoisonEffects(0);
            }
        } else {
            commandPhase = 0;
            partyIndex = idx;
        }
        Hero.clearAllTurnEffects(1);
        Hero.clearAllTurnEffects(0);
        // partyIndex may still be -1 if group 0 has no empty slot. getHero receives that index
        // as it is.
        return Hero.getHero(0, partyIndex);
    }

    /**
     * Ticks the timed statuses of one side. A count of 2 lasts through three ticks (1, 0, then -1
     * ends it).
     */
    private static void tickStatusEffects(int group) {
        for (int i = 0; i < Hero.partySizes[group]; i++) {
            Hero unit = Hero.getHero(group, i);
            if (unit.asleep && --unit.sleepTurns < 0) {
                unit.asleep = false;
                unit.statusActive = false;
                unit.statusKind = 0;
            }
            if (unit.attackUp && --unit.attackUpTurns < 0) {
                unit.attackUp = false;
                unit.statusKind = 0;
            }
            if (unit.defenseUp && --unit.defenseUpTurns < 0) {
                unit.defenseUp = false;
                unit.statusKind = 0;
            }
        }
    }

    /**
     * Poison costs 10 percent of current energy and health each tick: 95 health loses 950 / 100 =
     * 9. It ends when the count drops below 0.
     */
    private static void tickPoisonEffects(int group) {
        for (int i = 0; i < Hero.partySizes[group]; i++) {
            Hero unit = Hero.getHero(group, i);
            if (unit.poisoned) {
                if (--unit.poisonTurns >= 0) {
                    unit.addStat(15, -(unit.getStat(15) * 10) / 100);
                    unit.addStat(10, -(unit.getStat(10) * 10) / 100);
                } else {
                    unit.poisoned = false;
                    unit.statusActive = false;
                    unit.statusKind = 0;
                }
            }
        }
    }

    private static void drawConfirm(Graphics graphics, String message, String leftBtn, String rightBtn, boolean isSuccess) {
        // The message is laid out once per entry, when setScreen has set dialogPending.
        if (dialogPending) {
            dialogPending = false;
            if (dialogBox == null) {
                dialogBox = new Item(20, 0, GameCanvas.font);
            }
            dialogBox.setBounds(10, 10, GameCanvas.screenWidth - 20, (GameCanvas.screenHeight - dialogBox.lineHeight) - 20, 10);
            dialogBox.clear();
            dialogBox.setAlign(17);
            dialogBox.setText(message, false);
        }
        fillArea(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        graphics.setColor(16777215);
        dialogBox.draw(graphics, false);
        GameCanvas.setupGraphics(graphics);
        // Button labels sit in the bottom corners, left-anchored and right-anchored.
        drawOutlinedText(graphics, leftBtn, 2, GameCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 20);
        drawOutlinedText(graphics, rightBtn, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - dialogBox.lineHeight, 13226929, 726029, 24);
    }

    /**
     * Name of the record at offset base, or an empty string when field 4 is -1.
     */
    public static String getRecordName(int base) {
        short skillId = GameDataTables.eventScripts[base + 4];
        if (skillId == -1) {
            return "";
        }
        return strings[skillId];
    }

    /**
     * The mask doubles from 1 until it reaches 16, so the loop runs exactly four times. It reads
     * offsets base to base+3 and needs at least four names in attributeNames[0].
     */
    public static String describeAttributes(int base) {
        StringBuffer sb = new StringBuffer(30);
        int bitMask = 1;
        int row = 0;
        while (true) {
            if (bitMask >= 16) {
                break;
            }
            // Nonzero values get their label and a sign: 5, 0, -2, 0 gives "[ +5  { -2  ".
            short delta = GameDataTables.eventScripts[base + row];
            if (delta != 0) {
                sb.append(attributeNames[0][row]);
                if (delta > 0) {
                    sb.append("+");
                }
                sb.append(delta);
                sb.append("  ");
            }
            bitMask <<= 1;
            row++;
        }
        return sb.toString();
    }

    /**
     * Starts the bar transition at 0 with a step of screenWidth / 16; 240 pixels gives 15, so
     * covering takes 16 frames and uncovering 16 more.
     */
    public static void startBarTransition() {
        transitionX = 0;
        transitionStep = GameCanvas.screenWidth >> 4;
        TileMap.updateFlag = false;
    }

    private static void drawMenuBackground(Graphics g, boolean focused) {
        // The page background comes first: a 36-pixel top bar bordered with frames 9 to 16, then
        // the main panel below it and the button bar.
        fillArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x2A0C02);
        int height = 36;
        int width = GameCanvas.screenWidth;
        int left = 0;
        int top = 0;
        int[] borders = new int[6];
        arrows.getFrameRect(borders, 13);// 判断框的左右边距
        g.setColor(0x511C0E);//绘制菜单顶栏背景
        g.fillRect(left + borders[2], top + borders[3], width - (borders[2] << 1), height - (borders[3] << 1));
        // Tile counts round up, as in drawPanel, and the corners are drawn last over any overrun.
        int count = (width - (borders[2] << 1)) % borders[2] == 0 ?
                (width - (borders[2] << 1)) / borders[2] : (width - (borders[2] << 1)) / borders[2] + 1;
        for (int k = 0; k < count; ++k) {//绘制上下边框
            arrows.drawFrame(g, 9, left + borders[2] + k * borders[2], top + borders[3], false);
            arrows.drawFrame(g, 10, left + borders[2] + k * borders[2], height, false);
        }

        count = (height - (borders[3] << 1)) % borders[3] != 0 ?
                (height - (borders[3] << 1)) / borders[3] + 1 : (height - (borders[3] << 1)) / borders[3];
        for (int k = 0; k < count; ++k) {//绘制左右边框
            arrows.drawFrame(g, 11, left, top + (borders[3] << 1) + k * borders[3], false);
            arrows.drawFrame(g, 12, left + width - borders[2], top + (borders[3] << 1) + k * borders[3], false);
        }

        // 四个角
        arrows.drawFrame(g, 13, left, top + borders[3], false);
        arrows.drawFrame(g, 14, left + width - borders[2], top + borders[3], false);
        arrows.drawFrame(g, 15, left, top + height, false);
        arrows.drawFrame(g, 16, left + width - borders[2], top + height, false);
        drawPanel(g, 0, 36, GameCanvas.screenWidth, GameCanvas.screenHeight - 36 - 20, focused);//绘制主框
        drawButtonBar(g, "确定", "返回", GameCanvas.screenWidth, GameCanvas.screenHeight);
        return;
    }


    private void drawEquipScreen(Graphics g) {
        // One row per category, up to 24 item ids, with entry 24 holding the row's count.
        int[][] itemsByType = new int[5][25];

        if (this.equipMode) {
            int panelX = GameCanvas.centerX - 85;
            int panelY = GameCanvas.centerY - 90;
            fillArea(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0x304B30); //绘制纯色背景
            drawPanel(g, panelX, panelY, 170, 180, true); //绘制主框
            drawButtonBar(g, "确定", "返回", 170, 220); // 绘制确定与返回
            int slot = 0;
            while (slot < Hero.partySizes[0]) {
                Hero hero;
                if ((hero = Hero.getHero(0, slot)) != null) {
                    // 与当前装备比较: 1 = 更高, 2 = 更低
                    int attackDir = 0;
                    int defenseDir = 0;
                    int critRateDir = 0;
                    int attackDiff = 0;
                    int defenseDiff = 0;
                    int critRateDiff = 0;

                    // Each item record in eventScripts is 13 shorts wide, so field f of item n is
                    // at n * 13 + f. Here selectedItemId holds the item id chosen on the grid.
                    short itemType = GameDataTables.eventScripts[this.selectedItemId * 13 + 6];
                    // Stats are compared against the item worn in the slot of the same type, stat
                    // type + 2; the difference and its direction are shown per stat.
                    switch (itemType) {
                        case 0: {
                            int equipped = hero.getStat(2);
                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.selectedItemId * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.selectedItemId * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.selectedItemId * 13 + 10];
                            }
                            break;
                        }
                        case 1:
                        case 3: {
                            int equipped = (itemType == 1 ? hero.getStat(3) : hero.getStat(5));
                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.selectedItemId * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.selectedItemId * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.selectedItemId * 13 + 10];
                            }
                            break;
                        }
                        case 2:
                        case 4: {
                            int equipped = itemType == 2 ? hero.getStat(4) : hero.getStat(6);
                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] > GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 1;
                                attackDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 2] - GameDataTables.eventScripts[equipped * 13 + 2];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 2] < GameDataTables.eventScripts[equipped * 13 + 2]) {
                                attackDir = 2;
                                attackDiff = GameDataTables.eventScripts[equipped * 13 + 2] - GameDataTables.eventScripts[this.selectedItemId * 13 + 2];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] > GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 1;
                                defenseDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 3] - GameDataTables.eventScripts[equipped * 13 + 3];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 3] < GameDataTables.eventScripts[equipped * 13 + 3]) {
                                defenseDir = 2;
                                defenseDiff = GameDataTables.eventScripts[equipped * 13 + 3] - GameDataTables.eventScripts[this.selectedItemId * 13 + 3];
                            }

                            if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] > GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 1;
                                critRateDiff = GameDataTables.eventScripts[this.selectedItemId * 13 + 10] - GameDataTables.eventScripts[equipped * 13 + 10];
                            } else if (GameDataTables.eventScripts[this.selectedItemId * 13 + 10] < GameDataTables.eventScripts[equipped * 13 + 10]) {
                                critRateDir = 2;
                                critRateDiff = GameDataTables.eventScripts[equipped * 13 + 10] - GameDataTables.eventScripts[this.selectedItemId * 13 + 10];
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Comparison arrows appear only for the chosen hero and only when
                    // matchesCondition accepts the hero's class for field 9. Frame 19 shows a rise
                    // and 18 a drop.
                    if (slot == this.targetIndex) {
                        arrows.drawFrame(g, 27, panelX + 10, panelY + 72 + (slot * 26), false);
                        if (matchesCondition(Hero.getHero(0, this.targetIndex).classId,
                                GameDataTables.eventScripts[this.selectedItemId * 13 + 9])) {
                            g.setColor(0);
                            if (attackDir == 1) {
                                arrows.drawFrame(g, 19, panelX + 70, panelY + 72 + (slot * 26), false);
                                if (attackDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(attackDiff).toString(), panelX + 80, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (attackDir == 2) {
                                arrows.drawFrame(g, 18, panelX + 70, panelY + 72 + (slot * 26), false);
                                if (attackDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(attackDiff).toString(), panelX + 80, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (defenseDir == 1) {
                                arrows.drawFrame(g, 19, panelX + 96, panelY + 72 + (slot * 26), false);
                                if (defenseDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(defenseDiff).toString(), panelX + 106, panelY + 58 + (slot * 26), 20);
                                }
                            }
                            if (defenseDir == 2) {
                                arrows.drawFrame(g, 18, panelX + 96, panelY + 72 + (slot * 26), false);
                                if (defenseDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(defenseDiff).toString(), panelX + 106, panelY + 58 + (slot * 26), 20);
                                }
                            }

                            if (critRateDir == 1) {
                                arrows.drawFrame(g, 19, panelX + 122, panelY + 72 + (slot * 26), false);
                                if (critRateDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(critRateDiff).toString(), panelX + 132, panelY + 58 + (slot * 26), 20);
                                }
                            }
                            if (critRateDir == 2) {
                                arrows.drawFrame(g, 18, panelX + 122, panelY + 72 + (slot * 26), false);
                                if (critRateDiff > 0) {
                                    g.drawString(new StringBuffer().append("").append(critRateDiff).toString(), panelX + 132, panelY + 58 + (slot * 26), 20);
                                }
                            }
                        }
                    }
                    fonts[0].drawText(strings[hero.getStat(8)], g, panelX + 24, panelY + 72 + (slot * 26), 0);
                }
                ++slot;
            }
            int line = 0;
            while (line < 3) {
                g.setColor(8802321);
                g.drawLine(panelX + 24, panelY + 73 + line * 26, panelX + 170 - 24, panelY + 73 + line * 26);
                ++line;
            }
            fonts[0].drawText("给谁使用:", g, panelX + 24, panelY + 32, 0);
            // Confirm checks the class and the required level before wearing the item.
            if (GameCanvas.isPressed(16388) || GameCanvas.isPressed(16389) || GameCanvas.isPressed(53)) {
                short itemType = GameDataTables.eventScripts[this.selectedItemId * 13 + 6];
                switch (itemType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        Hero hero = Hero.getHero(0, this.targetIndex);
                        int oldItem = hero.getStat(itemType + 2);
                        if (!matchesCondition(hero.classId, GameDataTables.eventScripts[this.selectedItemId * 13 + 9])) {
                            showText("请选择此人对应的装备");
                            return;
                        }

                        if (hero.getStat(0) < GameDataTables.eventScripts[this.selectedItemId * 13 + 12]) {
                            showText("人物等级不够,无法装备");
                            return;
                        }

                        // 卸下旧装备放回背包, 再装上所选物品
                        Hero.getHero(0, this.targetIndex).setStat(itemType + 2, 0);
                        Hero.applyReward(oldItem, 1);
                        Hero.getHero(0, this.targetIndex).refresh(true);
                        Hero.getHero(0, this.targetIndex).setStat(itemType + 2, this.selectedItemId);
                        Hero.applyReward(this.selectedItemId, -1);
                        Hero.getHero(0, this.targetIndex).refresh(true);
                        // itemsByType is rebuilt from scratch on every call and is all zero in
                        // equip mode, so this compares the column against 0. When the item count
                        // has dropped to zero, or the cursor is in column 0, the column moves back
                        // by one and is clamped at 0, so it cannot point past the shrunken list.
                        if (Hero.itemCounts[this.selectedItemId] <= 0 || this.selectedColumns[this.rowIndex] == itemsByType[this.rowIndex][24]) {
                            this.selectedColumns[this.rowIndex]--;
                            if (this.selectedColumns[this.rowIndex] < 0) {
                                this.selectedColumns[this.rowIndex] = 0;
                            }
                        }

                        this.equipMode = false;
                        break;
                    }
                    default:
                        break;
                }
            }

            // Keys 16384 and 16385 move the target, wrapping round the party.
            if (GameCanvas.isPressed(16384)) {
                --this.targetIndex;
                if (this.targetIndex < 0) {
                    this.targetIndex = Hero.partySizes[0] - 1;
                }
            }

            if (GameCanvas.isPressed(16385)) {
                ++this.targetIndex;
                if (this.targetIndex > Hero.partySizes[0] - 1) {
                    this.targetIndex = 0;
                }
            }

            if (GameCanvas.isPressed(16390)) {
                this.equipMode = false;
            }
            return;
        }

        this.drawMenuBackground(g, true);
        this.drawTabs(g);

        // Background grid of 84 cells, 12 per row in seven rows 18 pixels apart.
        for (int cell = 0; cell < 84; cell++) {
            g.setColor(8802321);
            g.fillRect(27 + cell % 12 * 17, 50 + cell / 12 * 18, 16, 16);
            g.setColor(15654804);
            g.fillRect(28 + cell % 12 * 17, 51 + cell / 12 * 18, 14, 14);
        }

        // Category rows map to grid rows 0, 2, 4, 5 and 6, so categories 0 to 2 get two grid rows
        // each and categories 3 and 4 one each; the labels sit at those rows.
        this.fonts[0].drawText("武", g, 10, 52 + this.fonts[0].getTopOffset(), 20);
        this.fonts[0].drawText("防", g, 10, 88 + this.fonts[0].getTopOffset(), 20);
        this.fonts[0].drawText("饰", g, 10, 124 + this.fonts[0].getTopOffset(), 20);
        this.fonts[0].drawText("帽", g, 10, 142 + this.fonts[0].getTopOffset(), 20);
        this.fonts[0].drawText("鞋", g, 10, 160 + this.fonts[0].getTopOffset(), 20);
        // 按类别收集持有的物品, 每行第 24 格存放数量
        int itemId = 1;
        // Owned items are sorted into their categories; items of other types are left out.
        while (itemId < Hero.itemCounts.length) {
            if (Hero.itemCounts[itemId] > 0) {
                if (this.getEquipSlot(itemId) == 0) {
                    // Column 24 of each category row is both the item count and the next free
                    // index, so a category holds at most 24 items before the count itself would
                    // be overwritten.
                    itemsByType[0][itemsByType[0][24]++] = itemId;
                } else if (this.getEquipSlot(itemId) == 1) {
                    itemsByType[1][itemsByType[1][24]++] = itemId;
                } else if (this.getEquipSlot(itemId) == 2) {
                    itemsByType[2][itemsByType[2][24]++] = itemId;
                } else if (this.getEquipSlot(itemId) == 3) {
                    itemsByType[3][itemsByType[3][24]++] = itemId;
                } else if (this.getEquipSlot(itemId) == 4) {
                    itemsByType[4][itemsByType[4][24]++] = itemId;
                }
            }
            ++itemId;
        }

        // When the current category is empty, the cursor moves one category on, once per frame.
        if (this.rowIndex <= 4 && itemsByType[rowIndex][24] == 0) {
            this.rowIndex += 1;
        }

        if (this.rowIndex > 4) {
            this.rowIndex = 0;
        }

        int row = 0;
        while (row < itemsByType.length) {
            int col = 0;
            while (col < itemsByType[row][24]) {
                // While the grid is focused, the cell of the selected column in the current row is
                // outlined and its details are drawn below the divider.
                if (this.rowIndex == row && gridFocused == true) {
                    g.setColor(0);
                    g.drawRect(26 + (this.selectedColumns[row] % 12) * 17, 49 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (this.selectedColumns[row] / 12) * 18, 17, 17);
                    String nameText = strings[GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 4]];
                    g.drawString(nameText, 12, 186, 20);
                    String desc = "";
                    if (row == 0) {
                        desc = new StringBuffer().append(desc).append("攻击:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 2]).append(",暴击:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 11]).append(",暴击率:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 10]).toString();
                    } else if (row == 1 || row == 3) {
                        desc = new StringBuffer().append(desc).append("防御:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 3]).toString();
                    } else if (row == 2 || row == 4) {
                        desc = new StringBuffer().append(desc).append("攻击:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 2]).append(",防御:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 3]).append(",暴击:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 11]).append(",暴击率:+").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 10]).toString();
                    }
                    desc = new StringBuffer().append(desc).append(",").append(strings[GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 5]]).toString();
                    String[] lines = wrapText(new StringBuffer().append(desc).append(",所需等级:").append(GameDataTables.eventScripts[itemsByType[row][this.selectedColumns[row]] * 13 + 12]).toString(), GameCanvas.screenWidth - 20, GameCanvas.font);
                    int lineIndex = 0;
                    while (lineIndex < lines.length) {
                        g.drawString(lines[lineIndex], 12, 186 + GameCanvas.font.getHeight() * (lineIndex + 1), 20);
                        ++lineIndex;
                    }
                    // The chosen item id is stored during drawing so equip mode can read it.
                    this.selectedItemId = itemsByType[row][this.selectedColumns[row]];
                }

                // Each item's icon comes from field 8 and its count is drawn right-aligned in its
                // cell.
                cursorFrame.drawFrame(g, GameDataTables.eventScripts[itemsByType[row][col] * 13 + 8], 29 + 17 * (col % 12), 52 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (col / 12) * 18, false);
                this.fonts[1].drawText(new StringBuffer().append(Hero.itemCounts[itemsByType[row][col]]).append("").toString(), g, 41 + 17 * (col % 12), 64 + ((row <= 2 ? row << 1 : (row << 1) - (row - 2))) * 18 + (col / 12) * 18, 24);
                ++col;
            }
            ++row;
        }

        g.setColor(8802321);
        g.fillRect(5, 181, GameCanvas.screenWidth - 10, 2);

        if (this.gridFocused && !this.equipMode) {
            if (GameCanvas.isPressed(16385)) {
                this.rowIndex += 1;

                // Moving down skips empty categories and wraps to row 0.
                while (this.rowIndex <= 4 && itemsByType[rowIndex][24] == 0) {
                    this.rowIndex += 1;
                }
                if (this.rowIndex > 4) {
                    this.rowIndex = 0;
                }
                // Each row keeps its own column in selectedColumns. All five are reset when the row
                // changes, so a new row always starts at column 0.
                this.selectedColumns[3] = this.selectedColumns[2] = this.selectedColumns[1] = this.selectedColumns[0] = this.selectedColumns[4] = 0;
            }

            if (GameCanvas.isPressed(16384)) {
                this.rowIndex -= 1;

                // Moving up skips empty categories; when none is above, the focus returns to the
                // tab row.
                while (this.rowIndex >= 0 && itemsByType[rowIndex][24] == 0) {
                    this.rowIndex -= 1;
                }

                if (this.rowIndex < 0) {
                    this.rowIndex = 0;
                    this.gridFocused = false;
                    this.menuActive = true;
                }
                this.selectedColumns[3] = this.selectedColumns[2] = this.selectedColumns[1] = this.selectedColumns[0] = this.selectedColumns[4] = 0;
            }

            // Left and right wrap within the row's count.
            if (GameCanvas.isPressed(16386)) {
                this.selectedColumns[this.rowIndex] -= 1;
                if (this.selectedColumns[this.rowIndex] < 0) {
                    this.selectedColumns[this.rowIndex] = itemsByType[this.rowIndex][24] - 1;
                }
            }

            if (GameCanvas.isPressed(16387)) {
                this.selectedColumns[this.rowIndex] += 1;
                if (this.selectedColumns[this.rowIndex] >= itemsByType[this.rowIndex][24]) {
                    this.selectedColumns[this.rowIndex] = 0;
                }
            }
            if (GameCanvas.isPressed(16390)) {
                this.gridFocused = false;
                this.menuActive = true;
                this.selectedColumns[3] = this.selectedColumns[2] = this.selectedColumns[1] = this.selectedColumns[0] = this.selectedColumns[4] = 0;
                this.rowIndex = 0;
            }
            // Confirm opens equip mode with the first party member selected, provided the row
            // holds an item.
            if (GameCanvas.isPressed(16389) || GameCanvas.isPressed(16388)) {
                if (itemsByType[rowIndex][24] > 0) {
                    this.equipMode = true;
                    this.targetIndex = 0;
                }
            }
        }
        // Money footer under the grid.
        this.drawFooter(g);
        return;
    }
}
