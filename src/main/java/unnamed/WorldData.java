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
     * TALK 面对它按确定: 开始事件 a. DOOR 碰到它: 去地图 a, 主角站到像素 (b, c).
     * PICKUP 面对它按确定: 得到物品 a 共 b 个, 然后它消失. AREA 走进它的区域 (节点 minX..maxY): 开始事件 a.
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

    /** 事件动作 */
    public static final int QUEST = 1, SHOP = 2, BATTLE = 3, MAP = 4, NARRATION = 5, CREDITS = 6,
            LETTERBOX = 7, RAIN = 8, BLUR = 9, SWEEP = 10, FLASH = 11, SHAKE = 12;

    /**
     * [事件号] = 对话关掉后依次做的动作, 每条 {动作, a, b}; b 是持续帧数 (0 = 到换地图为止).
     * QUEST 加任务 a. SHOP 打开商店 a. BATTLE 和敌人组 a 战斗. MAP 去地图 a.
     * NARRATION 旁白画面, 文字串 a ('+' 分行). CREDITS 底部字幕, 文字串 a. LETTERBOX 上下黑边, 高 a 像素.
     * RAIN 下雨. BLUR 蒙色. SWEEP /res/ci.png 扫过. FLASH 闪屏. SHAKE 震屏, 幅度 a 像素.
     */
    public static final short[][] eventActions = {
        /* 0 */ {QUEST, 0, 0},
        /* 1 */ {SHOP, 0, 0},
        /* 2 */ {NARRATION, 30, 0},
        /* 3 */ {LETTERBOX, 40, 90, CREDITS, 31, 90, SWEEP, 0, 60},
        /* 4 */ {RAIN, 0, 60, BLUR, 0, 60, FLASH, 0, 20, SHAKE, 4, 20},
    };

    /** 主角: {名字串, 门派, 等级, 最大体力, 最大真气, 攻击, 防御, 精灵类型} */
    public static final short[][] heroStats = {{0, 0, 1, 100, 40, 12, 6, 1}};
    /** 每升一级加: {最大体力, 最大真气, 攻击, 防御, 潜能点} */
    public static final short[][] heroGrowth = {{20, 8, 3, 2, 2}};
    /** 学会技能: {等级, 技能号, ...}, 到该等级学会 */
    public static final short[][] heroSkills = {{1, 10, 2, 15}};
    /** 新游戏的包裹: {物品号, 个数, ...}, 钱和潜能点 */
    public static final short[] startItems = {1, 1, 6, 3, 7, 1, 9, 1, 12, 1, 13, 1};
    public static final int startMoney = 500;
    public static final int startPoints = 4;

    /** 敌人: {名字串, 等级, 最大体力, 最大真气, 攻击, 防御, 经验, 钱, 掉落物品, 个数, 掉落几率%, 潜能点, 技能, 技能, 精灵类型} */
    public static final short[][] enemyStats = {{29, 1, 60, 20, 10, 3, 120, 50, 6, 1, 100, 1, 14, 16, 30}};
    /** 敌人组: 敌人号 */
    public static final byte[][] enemyGroups = {{0, 0}};
    /** [地图] = {敌人组 (-1 = 不遇敌), 每走一格遇敌几率%} */
    public static final byte[][] mapEncounters = {{0, 8}, {-1, 0}};
    /** 音乐: 战斗, 胜利, 失败 */
    public static final byte[] battleClips = {2, 3, 4};
}
