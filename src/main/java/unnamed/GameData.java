package unnamed;

/**
 * 游戏数据常量 (GameLoader implements GameData, so GameLoader and GameMenu also read them unqualified).
 * Map ids: 0 村口 (start), 1 山路 (weather, enemies); both battle on /res/l2. The binary resources come from tools/gen_res.py.
 */
public interface GameData
{
    /** 每段声音的字节数, 与 /res/snd 一致: 0 村口, 1 山路, 2 战斗, 3 胜利, 4 失败, 5 标题 */
    int[] clipSizes = {61, 61, 61, 61, 61, 61};
    /** 每张地图的音乐, -1 = 无 */
    byte[] mapMusic = {0, 1};
    /** 每张地图的地名 (存档标签第二行) */
    String[] locationNames = {"村口", "山路"};
    /** 每张地图的战斗背景 /res/lN, -1 = 无 (有则该地图须正好3层) */
    byte[] battleBackgrounds = {2, 2};
    /** 每张地图是否有天气粒子 */
    boolean[] mapWeather = {false, true};
    /** 内功每层 (0..10) 升级所需点数 */
    int[] tierCosts = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /** 3个存档位的记录名前缀 */
    String[] saveSlotKeys = {"S0", "S1", "S2"};
    /** 新游戏: {地图}; 主角站的位置见 WorldData.mapStarts */
    short[][] startMaps = {{0}};
    /** 读取画面的提示 */
    String[] loadingTips = {"左软键打开菜单", "右软键进入商城"};
    /** [0] 帮助, [1] 关于; '+' 换行 */
    String[] helpTexts = {"方向键 走路+确定键 对话+左软键 菜单+右软键 商城+1键 内功+7键 任务++菜单:+角色 看属性 换装备+内功 加点 升级+装备 给队员穿上+物品 使用物品+任务 看任务+系统 存档 读档 声音++战斗:+攻击 技能 使用+防御 逃跑+赢了得经验和金钱+输了可以再来", "角色扮演游戏+版本 1.0"};
}
