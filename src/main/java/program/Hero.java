package program;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.GameDataTables;

/**
 * 具体的 Sprite: 对象池里的每个精灵都是 Hero (GameLoader.init 里 new Hero() 90 次).
 * 同时保存队伍与敌人 (两个阵营), 背包, 金钱, 战斗单位状态, 升级和存档记录.
 *
 * 属性下标 (getStat): 0 等级, 1 经验, 2-6 装备 (武 防 饰 帽 鞋), 8 名字 (strings 下标),
 * 9 战斗头像帧, 10 体力, 11 体力上限, 12 基础攻击, 13 基础防御, 15 真气, 16 真气上限,
 * 20 攻击 (合计), 25 防御 (合计).
 * 坐标: 单位的像素位置用 Drawable 的 pixelX/pixelY (x/y 是 24.8 定点).
 */
public class Hero extends Sprite
{
    // ---------------- 阵营 (0 = 队伍, 1 = 敌人) ----------------

    /** [阵营][序号] 的战斗单位; 队伍成员也在 [0] 里. */
    public static Hero[][] stateMachineArray = new Hero[2][4];

    /** 每个阵营的单位数. */
    public static int[] partySizes = new int[2];

    /** "灭" 效果的定位单位. */
    public static Hero activeHero;

    // ---------------- 背包与金钱 ----------------

    /** 每个物品 id 的数量 (物品记录 id*13 = eventScripts 中的偏移). */
    public static byte[] itemCounts = new byte[GameDataTables.eventScripts.length / 13];

    public static int money;

    /** 当前商店 (GameDataTables.skillIdGroups 的行). */
    public static int currentCategory;

    // ---------------- 等级上限与潜能 ----------------

    /** 当前等级上限; 解除上限 (短信购买) 后为 99. 存为一个字节. */
    public static int maxLevel = 30;

    /** 已购买解除等级上限. */
    public static boolean levelCapRemoved;

    /** 战斗数字的显示方式 (不弹跳, 闪烁字体). */
    public static boolean hardMode;

    /** 全队共用的潜能点. */
    public static int sharedPoints;

    // ---------------- 战斗结果 ----------------

    /** [0] 经验, [1] 金钱, [2] 掉落物品 id, [3] 数量. */
    public static int[] rewards = new int[4];

    public static int dropCount;

    /** 有人升级: 结算后显示潜能汇总. */
    public static boolean flag14;

    public static boolean battleMode;

    // ---------------- 地图, 对话, 存档 ----------------

    /** 玩家在地图上的精灵. */
    public static Hero heroSprite;

    /** 当前可互动的对象, null 为没有. */
    public static Hero pendingItem;

    public static boolean useRequested;

    /** 遮幕转场完全盖住屏幕的那一帧启动. */
    public static Fader fader = new Fader();

    public static boolean busy;

    public static boolean dialogOpen;

    public static boolean needsSave;

    /** 任务记录: 元素的 toString() 是任务编号. */
    public static Vector messageIds = new Vector();

    public static Vector pendingList = new Vector();

    /** checkSlot 读出的存档头: [0] 标记, [1] 剧情行 (goldAmount), [2] 地图. */
    public static int[] heroValues = new int[3];

    /** personstate 表 (GameLoader 存取). */
    public static short[][] actionIds = new short[4][4];

    public static byte[][] slotX = new byte[4][4];

    public static byte[][] slotY = new byte[4][5];

    public static boolean[] unlocked = new boolean[4];

    private static final int SAVE_MARK = 1;

    private static final int MAX_SKILLS = 16;

    private static Random random = new Random();

    // ---------------- 每个单位 ----------------

    /** 属性表, 见类说明. */
    public int[] stats = new int[32];

    /** 已学技能: [31] 数量, [32..] 技能记录 id. */
    public int[] bag = new int[32 + MAX_SKILLS];

    /** 内功四层 (天运, 阳极, 地阁, 阴聚) 的层数. */
    public int[] levels = new int[4];

    /** 各层已投入的点数. */
    public int[] progress = new int[4];

    /** 内功界面选中的层. */
    public int tier;

    /** 自己的潜能点. */
    public int points;

    /** 结算前的潜能点, 用来算本次获得多少. */
    public int spentPotential;

    /** 职业 0..3 (装备条件, 战斗头像). */
    public int classId;

    /** 头像动作. */
    public int faceId;

    /** 队伍中的位置 0..3; 菜单按它记住各人上次的选择 (指令轮, 技能列表). */
    public int role;

    /** 地图精灵受玩家控制. */
    public boolean active;

    // 战斗单位
    public Hero attackTarget;

    public int originX;

    public int originY;

    /** 待结算的体力 / 真气变化. */
    public int x2;

    public int y2;

    /** 最近一次体力 / 真气变化, 用于飘字. */
    public int hpDelta;

    public int mpDelta;

    /** 飘字计时, 每帧减一. */
    public int direction;

    public boolean faceLeft;

    /** 防御中. */
    public boolean turnDone;

    /** 显示敌人血条. */
    public boolean initCounter;

    /** 有禁止行动的状态 (昏睡或中毒). */
    public boolean statusActive;

    /** 状态图标. */
    public int statusKind;

    /** 中毒 */
    public boolean paralyzed;

    public int paralyzeTurns;

    /** 昏睡 */
    public boolean slowed;

    public int slowTurns;

    /** 攻击提升 */
    public boolean poisoned;

    public int poisonTurns;

    /** 防御提升 */
    public boolean blinded;

    public int blindTurns;

    /** 当前战斗动作 (1 辅助, 2 技能, 3 近战, 8 受击); 不用 Sprite.state. */
    private int battleState;

    public Hero()
    {
        super();
    }

    // ---------------- Sprite 的抽象方法 ----------------

    /** 每次从对象池取出时: 清掉上一次使用留下的单位状态. UI 精灵也走这里. */
    public void onActivate()
    {
        this.active = false;
        this.attackTarget = null;
        this.battleState = 0;
        this.x2 = 0;
        this.y2 = 0;
        this.hpDelta = 0;
        this.mpDelta = 0;
        this.direction = 0;
        this.turnDone = false;
        this.initCounter = false;
        this.clearStatus();
    }

    /** 每帧逻辑. 地图行走属于后续工作 (J6); 这里只有飘字计时. */
    public void onPrepare()
    {
        if (this.direction > 0)
        {
            this.direction--;
        }
    }

    /** 地块阻挡 (J6). */
    public int getTileFlags(final int column, final int row)
    {
        return 0;
    }

    /** 精灵之间的阻挡和接触 (J6). */
    public int getContactFlags(final Sprite other)
    {
        return 0;
    }

    // ---------------- 阵营访问 ----------------

    public static Hero getHero(int team, int index)
    {
        if (index < 0 || index >= stateMachineArray[team].length)
        {
            return null;
        }
        return stateMachineArray[team][index];
    }

    /** 阵营中第一个活着的单位. */
    public static Hero getLeader(int team)
    {
        return getHero(team, getFirstByteProperty(team, (byte) 5));
    }

    // 单位代码: 0 死亡, 1 中毒, 2 昏睡, 4 能行动, 5 可作目标, 6 得经验, 7 退出战斗
    private static boolean matches(Hero unit, byte code)
    {
        boolean alive = unit.stats[10] > 0;
        switch (code)
        {
            case 0:
            case 7:
                return !alive;
            case 1:
                return unit.paralyzed;
            case 2:
                return unit.slowed;
            case 4:
                return alive && !unit.slowed;
            case 5:
            case 6:
                return alive;
            default:
                return false;
        }
    }

    public static boolean anyWithStatus(int team, byte code)
    {
        return getFirstByteProperty(team, code) != -1;
    }

    public static int getFirstByteProperty(int team, byte code)
    {
        return findNextUnit(team, -1, code, 0);
    }

    /** dir 0: 下一个符合的序号 (不回绕); dir ±1: 光标方向, 回绕. 没有时 -1. */
    public static int findNextUnit(int team, int from, byte code, int dir)
    {
        int count = partySizes[team];
        if (dir == 0)
        {
            for (int i = from + 1; i < count; i++)
            {
                if (matches(stateMachineArray[team][i], code))
                {
                    return i;
                }
            }
            return -1;
        }
        for (int step = 1; step <= count; step++)
        {
            int i = ((from + dir * step) % count + count) % count;
            if (matches(stateMachineArray[team][i], code))
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean checkAllState(int team, byte code)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            if (!matches(stateMachineArray[team][i], code))
            {
                return false;
            }
        }
        return true;
    }

    // ---------------- 属性 ----------------

    public int getStat(int idx)
    {
        return this.stats[idx];
    }

    public void setStat(int idx, int value)
    {
        this.stats[idx] = value;
    }

    /** 加减属性; 体力和真气限制在 0 到上限之间. */
    public void addStat(int idx, int delta)
    {
        int v = this.stats[idx] + delta;
        if (idx == 10 || idx == 15)
        {
            int max = this.stats[idx + 1];
            if (v > max)
            {
                v = max;
            }
            if (v < 0)
            {
                v = 0;
            }
        }
        this.stats[idx] = v;
    }

    /** 重算攻击和防御: 基础 + 装备, 再加阳极 (每层 3%) 和阴聚 (每层 2%). */
    public void refresh(boolean full)
    {
        int attack = this.stats[12];
        int defense = this.stats[13];
        for (int slot = 2; slot <= 6; slot++)
        {
            int rec = this.stats[slot] * 13;
            attack += GameDataTables.eventScripts[rec + 2];
            defense += GameDataTables.eventScripts[rec + 3];
        }
        this.stats[20] = attack * (100 + 3 * this.levels[1]) / 100;
        this.stats[25] = defense * (100 + 2 * this.levels[3]) / 100;
    }

    // ---------------- 背包与金钱 ----------------

    public static void applyReward(int id, int delta)
    {
        itemCounts[id] = (byte) (itemCounts[id] + delta);
    }

    // ---------------- 升级与技能 ----------------

    /** 加经验; 升级时返回新等级, 否则 0. 成长数值 (体力, 潜能) 待英雄数据表 (J12). */
    public int levelUp(int exp)
    {
        int old = this.stats[0];
        this.stats[1] += exp;
        while (this.stats[0] < maxLevel && this.stats[0] < GameDataTables.levelExpThresholds.length
                && this.stats[1] >= GameDataTables.levelExpThresholds[this.stats[0]])
        {
            this.stats[1] -= GameDataTables.levelExpThresholds[this.stats[0]];
            this.stats[0]++;
        }
        if (this.stats[0] > old)
        {
            flag14 = true;
            this.refresh(false);
            return this.stats[0];
        }
        return 0;
    }

    /** 两个等级之间学会的技能 id (以 0 结束), 可为 null. 每级技能表待数据 (J12). */
    public int[] learnSkills(int oldLevel, int newLevel)
    {
        return null;
    }

    /** 等级卡之后: 学会其间的技能. */
    public void showLevelUp(int oldLevel, int newLevel)
    {
        int[] skills = this.learnSkills(oldLevel, newLevel);
        for (int i = 0; skills != null && i < skills.length && skills[i] != 0; i++)
        {
            if (!this.knowsSkill(skills[i]))
            {
                this.learnSkill(skills[i]);
            }
        }
    }

    /** 技能书要求的内功层 req 还没打通 (req < 0 表示无要求). */
    public boolean hasCleared(int req)
    {
        return req >= 0 && this.levels[req] <= 0;
    }

    public boolean knowsSkill(int skillId)
    {
        for (int i = 0; i < this.bag[31]; i++)
        {
            if (this.bag[32 + i] == skillId)
            {
                return true;
            }
        }
        return false;
    }

    public void learnSkill(int skillId)
    {
        if (this.bag[31] < MAX_SKILLS)
        {
            this.bag[32 + this.bag[31]] = skillId;
            this.bag[31]++;
        }
    }

    // ---------------- 战斗单位 ----------------

    /** 开始一个战斗动作. 伤害和动作动画属于战斗工作 (J12). */
    public void setState(int s)
    {
        this.battleState = s;
    }

    /** 记下出发点, 动作后走回来. */
    public void startMoving()
    {
        this.originX = this.pixelX;
        this.originY = this.pixelY;
    }

    /** 移到像素点 (x, y). 逐帧行走属于 J12. */
    public void setTarget(int x, int y, boolean approach)
    {
        this.setPosition(x, y, false);
    }

    /** 动作结束: 自己和目标的飘字都已显示完. */
    public boolean actionFinished()
    {
        return this.direction <= 0 && (this.attackTarget == null || this.attackTarget.direction <= 0);
    }

    /** 改变体力 (10) 或真气 (15), 并记下飘字数值. */
    public void animateNumber(int idx, int delta)
    {
        this.addStat(idx, delta);
        if (idx == 10)
        {
            this.hpDelta = delta;
        }
        else
        {
            this.mpDelta = delta;
        }
    }

    /** 1 攻击提升, 2 防御提升; turns 为 0 时持续 2 回合. */
    public void addStatusEffect(int kind, int turns)
    {
        if (turns == 0)
        {
            turns = 2;
        }
        if (kind == 1)
        {
            this.poisoned = true;
            this.poisonTurns = turns;
        }
        else
        {
            this.blinded = true;
            this.blindTurns = turns;
        }
        this.statusKind = kind;
    }

    public void playState(int id, int sequence, boolean reverse, boolean animated)
    {
        this.playBody(id, sequence, reverse, animated);
    }

    /** 对话/事件角色的动作 (帧组 167). */
    public void play(int id, int sequence, boolean reverse, boolean animated)
    {
        this.playEffect(id, sequence, reverse, animated);
    }

    /** 敌人: true 原地攻击全体, false 走上前近战. 战斗 AI 属于 J12. */
    public boolean canAct(int enemyIndex)
    {
        return false;
    }

    /** 阻止逃跑的敌人 (J12). */
    public boolean hasStatus(int a, int b)
    {
        return false;
    }

    /** 复活: 体力回满, 清除状态. */
    public void rest()
    {
        this.stats[10] = this.stats[11];
        this.clearStatus();
    }

    private void clearStatus()
    {
        this.statusActive = false;
        this.statusKind = 0;
        this.paralyzed = false;
        this.paralyzeTurns = 0;
        this.slowed = false;
        this.slowTurns = 0;
        this.poisoned = false;
        this.poisonTurns = 0;
        this.blinded = false;
        this.blindTurns = 0;
    }

    public static void clearAllTurnEffects(int team)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            Hero unit = stateMachineArray[team][i];
            unit.hpDelta = 0;
            unit.mpDelta = 0;
            unit.x2 = 0;
            unit.y2 = 0;
        }
    }

    public static void resetTeamTurn(int team)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            stateMachineArray[team][i].turnDone = false;
        }
    }

    /** 胜利时清掉队伍的战斗状态. */
    public static void resetGroup(int team, int state)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            Hero unit = stateMachineArray[team][i];
            unit.clearStatus();
            unit.turnDone = false;
            unit.battleState = 0;
        }
        clearAllTurnEffects(team);
    }

    /** 逃跑成功时全队的动作 (J12). */
    public static void checkAllAbilities(int team, int state, int value)
    {
    }

    /** 结算奖励. 敌人的经验, 金钱, 掉落待敌人数据表 (J12). */
    public static void recalc()
    {
        rewards[0] = 0;
        rewards[1] = 0;
        rewards[2] = 0;
        rewards[3] = 0;
        dropCount = 0;
        flag14 = false;
    }

    /** 结束战斗, 回到地图. 敌人精灵的回收随战斗开始一起做 (J12). */
    public static void endTurn(boolean toMap)
    {
        GameMenu.setRenderMode(false, 0);
        partySizes[1] = 0;
        battleMode = false;
        GameLoader.playCurrentMapSound();
    }

    /** 可失败的战斗输了: 队伍复活, 走逃跑结局. */
    public static void resetAllActions()
    {
        revive();
    }

    /** 原地复活 (短信购买). */
    public static void revive()
    {
        for (int i = 0; i < partySizes[0]; i++)
        {
            stateMachineArray[0][i].rest();
        }
    }

    /** 不复活: 离开这场战斗. */
    public static void resetStates(boolean toMap)
    {
        endTurn(toMap);
    }

    // ---------------- 地图与对话 ----------------

    /** 不按键也触发 (J7). */
    public boolean isUsable(boolean requested)
    {
        return false;
    }

    /** 对象的事件编号 (节点的 id). */
    public int getSkillName()
    {
        return this.extra;
    }

    /** 玩家与对象开始互动 (J7). */
    public void add(Hero other)
    {
    }

    /** 拾取物 (类型 168) (J8). */
    public static void useItem(Hero item)
    {
        pendingItem = null;
    }

    /** 对话角色: 按节点 id 找到 (必要时生成) 地图精灵. */
    public static Hero findById(int id)
    {
        return (Hero) Sprite.getSprite(id);
    }

    /** 类型 165 的覆盖层是否隐藏 (事件数据, J14). */
    public static boolean isHidden(int id)
    {
        return true;
    }

    public static int getFrame(int id)
    {
        return 0;
    }

    /** [0, n) 的随机数. */
    public static int randomInt(int n)
    {
        return random.nextInt(n);
    }

    /** 每次载入地图前. */
    public static void resetAll()
    {
        pendingItem = null;
        busy = false;
    }

    /** 地图载入后放置玩家精灵并设 TileMap.focus (J5/J6). */
    public static void resetState()
    {
    }

    /** 转场盖住屏幕时执行待办的换图或开战 (J6/J12). */
    public static final class Fader
    {
        public void start()
        {
        }
    }

    // ---------------- 新游戏与存档 ----------------

    /** 新游戏: 一名起始角色, 空背包. */
    public static void clearState()
    {
        Hero hero = new Hero();
        hero.stats[0] = 1;
        hero.stats[10] = 100;
        hero.stats[11] = 100;
        hero.stats[12] = 10;
        hero.stats[13] = 5;
        hero.stats[15] = 50;
        hero.stats[16] = 50;
        hero.refresh(true);
        stateMachineArray[0][0] = hero;
        for (int i = 1; i < stateMachineArray[0].length; i++)
        {
            stateMachineArray[0][i] = null;
        }
        partySizes[0] = 1;
        partySizes[1] = 0;
        for (int i = 0; i < itemCounts.length; i++)
        {
            itemCounts[i] = 0;
        }
        money = 0;
        sharedPoints = 0;
        currentCategory = 0;
        messageIds.removeAllElements();
    }

    /** 存档头 (记录 1): 标记, 剧情行, 地图; 并保证有 count 条记录. */
    public static void prepareRecord(String slot, int count)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_MARK);
            out.writeInt(GameMenu.goldAmount);
            out.writeInt(GameLoader.currentMap);
            RecordStore rs = RecordStore.openRecordStore(slot, true);
            while (rs.getNumRecords() < count)
            {
                rs.addRecord(null, 0, 0);
            }
            byte[] data = bytes.toByteArray();
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("prepareRecord error " + e);
        }
    }

    /** 存档有效时把头读进 heroValues. */
    public static boolean checkSlot(String slot, int count, int recordId, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(slot, false);
            if (rs.getNumRecords() >= count && data == null)
            {
                data = rs.getRecord(recordId);
            }
            rs.closeRecordStore();
            if (data == null)
            {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < heroValues.length; i++)
            {
                heroValues[i] = in.readInt();
            }
            return heroValues[0] == SAVE_MARK;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** 队伍, 背包, 金钱, 潜能, 任务 (记录 2). */
    public static void save(String slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(partySizes[0]);
            for (int i = 0; i < partySizes[0]; i++)
            {
                Hero hero = stateMachineArray[0][i];
                writeInts(out, hero.stats);
                writeInts(out, hero.bag);
                writeInts(out, hero.levels);
                writeInts(out, hero.progress);
                out.writeInt(hero.points);
                out.writeInt(hero.classId);
                out.writeInt(hero.faceId);
            }
            out.write(itemCounts);
            out.writeInt(money);
            out.writeInt(sharedPoints);
            out.writeInt(currentCategory);
            out.writeInt(messageIds.size());
            for (int i = 0; i < messageIds.size(); i++)
            {
                out.writeUTF(messageIds.elementAt(i).toString());
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(slot, true);
            while (rs.getNumRecords() < 2)
            {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(2, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("save error " + e);
        }
    }

    public static void load(String slot)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(slot, false);
            byte[] data = rs.getNumRecords() >= 2 ? rs.getRecord(2) : null;
            rs.closeRecordStore();
            if (data == null)
            {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            partySizes[0] = in.readInt();
            for (int i = 0; i < partySizes[0]; i++)
            {
                Hero hero = new Hero();
                readInts(in, hero.stats);
                readInts(in, hero.bag);
                readInts(in, hero.levels);
                readInts(in, hero.progress);
                hero.points = in.readInt();
                hero.classId = in.readInt();
                hero.faceId = in.readInt();
                hero.role = i;
                stateMachineArray[0][i] = hero;
            }
            in.readFully(itemCounts);
            money = in.readInt();
            sharedPoints = in.readInt();
            currentCategory = in.readInt();
            messageIds.removeAllElements();
            for (int n = in.readInt(); n > 0; n--)
            {
                messageIds.addElement(in.readUTF());
            }
        }
        catch (Exception e)
        {
            System.out.println("load error " + e);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException
    {
        for (int i = 0; i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws java.io.IOException
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
    }
}
