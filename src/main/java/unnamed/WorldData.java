package unnamed;

/**
 * 地图世界的数据, 由走路, 对话, 战斗的逻辑读取.
 * 精灵类型: 1 主角, 4 村民, 5 门, 30 敌人, 164 触发区 (看不见), 168 拾取物.
 * 地图第0层是地形码, 不画: 0 可走, 1 墙, 10 地图外. 一格 16 像素, 地图 20x20 格.
 */
public final class WorldData
{
    /** 节点动作 */
    public static final int TALK = 0, DOOR = 1, PICKUP = 2, AREA = 3;

    /**
     * 地图节点做什么: {地图, 节点号, 动作, a, b, c}.
     * TALK 面对它按确定: 开始事件 a. DOOR 走到它跟前: 去地图 a, 主角站到像素 (b, c).
     * PICKUP 面对它按确定: 得到物品 a 共 b 个, 然后它消失. AREA 走进它的区域 (节点 minX..maxY): 开始事件 a.
     * 看得见的节点要带 2048 标志; 节点的区域进入画面时它出现, 离开时消失.
     */
    public static final short[][] nodeActions = {
        {0, 0, TALK, 0, 0, 0},
        {0, 1, DOOR, 1, 40, 176},
        {0, 2, PICKUP, 8, 1, 0},
        {0, 3, AREA, 1, 0, 0},
        {1, 0, DOOR, 0, 280, 176},
        {1, 1, AREA, 2, 0, 0},
        {1, 2, AREA, 3, 0, 0},
        {1, 3, AREA, 4, 0, 0},
    };

    /** [地图] = 不经过门进入时 (新游戏, 读档, 事件的 MAP) 主角站的像素 {x, y} */
    public static final short[][] mapStarts = {{160, 160}, {160, 176}};

    /** 事件动作 */
    public static final int QUEST = 1, SHOP = 2, BATTLE = 3, MAP = 4, NARRATION = 5, CREDITS = 6,
            LETTERBOX = 7, RAIN = 8, BLUR = 9, SWEEP = 10, FLASH = 11, SHAKE = 12;

    /**
     * [事件号] = 对话关掉后依次做的动作, 每条 {动作, a, b}; 画面效果的 b 是在地图上持续的帧数 (0 = 不限).
     * QUEST 加任务 a. SHOP 打开商店 a. BATTLE 和敌人组 a 战斗. MAP 去地图 a.
     * NARRATION 旁白画面, 文字串 a ('+' 分行), b 停法 (creditMode 0 底部, 1 顶部, 2 居中), 停住时结束.
     * CREDITS 底部字幕, 文字串 a. LETTERBOX 上下黑边, a = 0 从无长出, 1 从半屏收拢.
     * RAIN 下雨 (换地图也停). BLUR 蒙暗色, a = 1 开 0 关. SWEEP /res/ci.png 扫过. FLASH 闪屏.
     * SHAKE 震屏, a = 1 左右, 2 上下, 3 都震 (镜头顶在地图边上的方向不震).
     */
    public static final short[][] eventActions = {
        /* 0 */ {QUEST, 0, 0},
        /* 1 */ {SHOP, 0, 0},
        /* 2 */ {NARRATION, 30, 2, LETTERBOX, 1, 40},
        /* 3 */ {LETTERBOX, 0, 150, CREDITS, 31, 150, SWEEP, 0, 100, SHAKE, 1, 20},
        /* 4 */ {RAIN, 0, 60, BLUR, 1, 60, FLASH, 0, 20},
    };

    /** 新游戏的队伍, 一行一人 (行号 = 队伍位置 Hero.role): {名字串, 门派, 等级, 最大体力, 最大真气, 攻击, 防御, 精灵类型} */
    public static final short[][] heroStats = {{0, 0, 1, 100, 40, 12, 6, 1}, {50, 1, 1, 80, 60, 8, 5, 2}};
    /** 每升一级加: {最大体力, 最大真气, 攻击, 防御, 潜能点} */
    public static final short[][] heroGrowth = {{20, 8, 3, 2, 2}, {16, 10, 2, 2, 2}};
    /** 学会技能: {等级, 技能号, ...}, 到该等级学会 */
    public static final short[][] heroSkills = {{1, 10, 2, 15}, {1, 10}};
    /** 新游戏的包裹: {物品号, 个数, ...} (每个装备位一件, 铁剑要3级且只给少侠), 钱和共用潜能点 */
    public static final short[] startItems = {1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 17, 1, 6, 3, 7, 1, 9, 2, 12, 1, 13, 1};
    /**
     * This is the money of a new game. Enemy group 0 (two 山贼, 50 each) pays 100 when beaten.
     */
    public static final int startMoney = 500;
    /**
     * These are the shared potential points of a new game, on top of the 2 per level that
     * heroGrowth gives each member.
     */
    public static final int startPoints = 4;

    /** 敌人: {名字串, 等级, 最大体力, 最大真气, 攻击, 防御, 经验, 钱, 掉落物品, 个数, 掉落几率%, 技能, 技能 (0 = 无), 精灵类型 (30..99)} */
    public static final short[][] enemyStats = {{29, 1, 40, 20, 8, 2, 200, 50, 6, 1, 100, 14, 16, 30}};
    /** 敌人组: 敌人号 */
    public static final byte[][] enemyGroups = {{0, 0}};
    /** [地图] = {敌人组 (-1 = 不遇敌), n: 进图或战斗后走 n 到 2n 格遇敌} */
    public static final byte[][] mapEncounters = {{-1, 0}, {0, 20}};
    /** 音乐: 战斗, 胜利, 失败 */
    public static final byte[] battleClips = {2, 3, 4};
}
