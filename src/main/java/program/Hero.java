/*
 * Implements the Sprite callbacks for every pooled sprite and keeps, in static fields, the party
 * and enemy sides, inventory, money, battle rewards, pending map changes or battles, and save
 * data. On the map, onPrepare drives the player sprite's walk: it counts pixels toward a random
 * encounter, looks for doors and interactable sprites just in front, and tracks the trigger area
 * underfoot. goTo and startBattle only record a request and start a bar transition; Fader.start
 * carries the request out once the screen is covered. In battle, each unit's onPrepare moves it
 * toward its destination and then resolves a melee hit or a skill; damage goes through
 * animateNumber, and numberTimer times the floating numbers. Save data uses two records: record 1
 * is a three-int header, and record 2 holds the party and world state, which load reads back in
 * exactly the order save writes it.
 */
package program;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.GameDataTables;
import unnamed.WorldData;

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

    /** 当前商店 (GameDataTables.shopItems 的行). */
    public static int currentCategory;

    // ---------------- 等级上限与潜能 ----------------

    /** 当前等级上限; 解除上限 (短信购买) 后为 99. 存为一个字节. */
    public static int maxLevel = 30;

    /** 已购买解除等级上限. */
    public static boolean levelCapRemoved;

    /** 全队共用的潜能点. */
    public static int sharedPoints;

    // ---------------- 战斗结果 ----------------

    /** [0] 经验, [1] 金钱, [2] 掉落物品 id, [3] 数量. */
    public static int[] rewards = new int[4];

    public static int dropCount;

    /** 有人升级: 结算后显示潜能汇总. */
    public static boolean leveledUp;

    public static boolean battleMode;

    // ---------------- 地图, 对话, 存档 ----------------

    /** 玩家在地图上的精灵. */
    public static Hero heroSprite;

    /** 当前可互动的对象, null 为没有. */
    public static Hero pendingItem;

    public static boolean useRequested;

    /** 遮幕转场完全盖住屏幕的那一帧启动. */
    public static Fader fader = new Fader();

    /**
     * Set while an interaction, map change or battle is pending; cleared by runEvent, resetAll and
     * endTurn.
     */
    public static boolean busy;

    public static boolean dialogOpen;

    public static boolean needsSave;

    /** 任务记录: 元素的 toString() 是任务编号. */
    public static Vector questIds = new Vector();

    /**
     * Holds Integer rows of WorldData.nodeActions for pickups already collected; onActivate hides
     * these, and save and load carry them.
     */
    public static Vector takenPickups = new Vector();

    /** checkSlot 读出的存档头: [0] 标记, [1] 剧情行 (storyRow), [2] 地图. */
    public static int[] saveHeader = new int[3];

    /** personstate 表 (GameLoader 存取). */
    public static short[][] actionIds = new short[4][4];

    public static byte[][] slotX = new byte[4][4];

    public static byte[][] slotY = new byte[4][5];

    public static boolean[] unlocked = new boolean[4];

    /**
     * First int of the save header; checkSlot accepts a slot only when it reads back this value.
     */
    private static final int SAVE_MARK = 1;

    /**
     * Once 16 skills are known, learnSkill ignores further ones.
     */
    private static final int MAX_SKILLS = 16;

    private static Random random = new Random();

    // ---------------- 每个单位 ----------------

    /** 属性表, 见类说明. */
    public int[] stats = new int[32];

    /** 已学技能: [31] 数量, [32..] 技能记录 id. */
    public int[] learnedSkills = new int[32 + MAX_SKILLS];

    /** 内功四层 (天运, 阳极, 地阁, 阴聚) 的层数. */
    public int[] levels = new int[4];

    /** 各层已投入的点数. */
    public int[] progress = new int[4];

    /** 内功界面选中的层. */
    public int tier;

    /** 自己的潜能点. */
    public int points;

    /** 结算前的潜能点, 用来算本次获得多少. */
    public int pointsBefore;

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
    public int pendingHp;

    public int pendingMp;

    /** 最近一次体力 / 真气变化, 用于飘字. */
    public int hpDelta;

    public int mpDelta;

    /** 飘字计时, 每帧减一. */
    public int numberTimer;

    public boolean faceLeft;

    /** 防御中. */
    public boolean defending;

    /** 敌人 (显示血条). */
    public boolean isEnemy;

    /** 有禁止行动的状态 (昏睡或中毒). */
    public boolean statusActive;

    /** 状态图标. */
    public int statusKind;

    /** 中毒 */
    public boolean poisoned;

    public int poisonTurns;

    /** 昏睡 */
    public boolean asleep;

    public int sleepTurns;

    /** 攻击提升 */
    public boolean attackUp;

    public int attackUpTurns;

    /** 防御提升 */
    public boolean defenseUp;

    public int defenseUpTurns;

    /** 当前战斗动作 (1 辅助, 2 技能, 3 近战, 8 受击); 不用 Sprite.state. */
    private int battleState;

    /** 战斗中走向的像素点. */
    private int destX;

    private int destY;

    private boolean walking;

    /** 技能动作 (2) 用的技能记录偏移 (id*13). */
    int skill;

    // ---------------- 地图行走与互动 ----------------

    /** 地图精灵在 WorldData.nodeActions 中的行, -1 为没有. */
    private int action = -1;

    /** 主角面向: 0 上, 1 下, 2 左, 3 右 (同方向键). */
    private int facing = 1;

    /** 待换的地图 (遮幕盖住屏幕时载入), -1 为没有. */
    private static int nextMap = -1;

    /** 下次载入地图时主角站的像素位置; enterX < 0 用 WorldData.mapStarts. */
    private static int enterX = -1;

    private static int enterY;

    /** 主角上一帧所在的触发区, 走进新的区才触发. */
    private static Hero lastArea;

    /**
     * Reused box for the area in front of the hero; walk rebuilds it on every call.
     */
    private static short[] probe = new short[4];

    /** 待开战的敌人组 (遮幕盖住屏幕时开始), -1 为没有. */
    private static int pendingBattle = -1;

    /** 遇敌: 上一帧的位置和已走的像素. */
    private static int stepX, stepY, walked;

    /** [事件动作] = 画面效果还剩几帧, 0 为不计时. */
    private static int[] effectFrames = new int[WorldData.SHAKE + 1];

    // ---------------- Sprite 的抽象方法 ----------------

    /** 每次从对象池取出时: 清掉上一次使用留下的单位状态. UI 精灵也走这里. */
    public void onActivate()
    {
        // Pooled sprites are reused, so the per-unit battle fields are reset here; stats, skills
        // and tiers are reset separately by clearRecord.
        this.active = false;
        this.attackTarget = null;
        this.battleState = 0;
        this.pendingHp = 0;
        this.pendingMp = 0;
        this.hpDelta = 0;
        this.mpDelta = 0;
        this.numberTimer = 0;
        this.defending = false;
        this.isEnemy = false;
        this.clearStatus();
        // 地图节点的精灵: 查它的动作行; 触发区以外都挡路; 已拾取的拾取物不再出现
        this.solid = false;
        this.slidingX = false;
        this.slidingY = false;
        this.action = -1;
        if (this.nodeIndex >= 0)
        {
            // Scans every row; if more than one matches this map and node, the last one wins.
            for (int i = 0; i < WorldData.nodeActions.length; i++)
            {
                if (WorldData.nodeActions[i][0] == GameLoader.currentMap && WorldData.nodeActions[i][1] == this.nodeIndex)
                {
                    this.action = i;
                }
            }
            // Every node sprite blocks movement except type 164.
            this.solid = this.typeId != 164;
            // Vector.contains compares with equals, so a new Integer matches a stored one of the
            // same value.
            if (takenPickups.contains(new Integer(this.action)))
            {
                this.action = -1;
                this.solid = false;
                this.visible = false;
            }
        }
    }

    /** 每帧逻辑: 飘字计时; 受玩家控制的主角在地图上行走. */
    public void onPrepare()
    {
        if (this.numberTimer > 0)
        {
            this.numberTimer--;
        }
        // The player sprite walks only when active and GameMenu.loaded is false; it moves freely
        // only on screen 20. Other sprites get battle logic only while battleMode is set.
        if (this == heroSprite && this.active && !GameMenu.loaded)
        {
            this.walk();
        }
        else if (this == heroSprite && GameMenu.screenState == 20)
        {
            // 飞行选降落点 (画面20): 方向键每帧 4 像素, 墙和角色都不挡
            this.vx = 0;
            this.vy = 0;
            for (int key = 0; key < 4; key++)
            {
                if (GameCanvas.isKeyDown(0x4000 + key))
                {
                    // Only the first held key in the order up, down, left, right is used.
                    // setPosition moves the sprite directly, so no velocity or collision is
                    // involved.
                    this.setPosition(this.pixelX + (key == 2 ? -4 : key == 3 ? 4 : 0), this.pixelY + (key == 0 ? -4 : key == 1 ? 4 : 0), true);
                    break;
                }
            }
        }
        else if (battleMode)
        {
            this.battleStep();
        }
    }

    /** 战斗单位每帧: 走向目标点 (每帧至多 8 像素), 走到后做待办的近战; 技能当场做; 状态图标; 倒下的敌人飘字后消失. */
    private void battleStep()
    {
        if (this.walking)
        {
            // Each axis moves at most 8 pixels per frame; for example, a point 20 pixels away is
            // reached in steps of 8, 8 and 4.
            this.setPosition(this.pixelX + Math.max(-8, Math.min(8, this.destX - this.pixelX)),
                    this.pixelY + Math.max(-8, Math.min(8, this.destY - this.pixelY)), false);
            this.walking = this.pixelX != this.destX || this.pixelY != this.destY;
        }
        // Melee waits until walking stops, while a skill resolves in the same frame it was set.
        if (this.battleState == 3 && !this.walking)
        {
            this.battleState = 0;
            this.hit(this.attackTarget, 0);
        }
        else if (this.battleState == 2)
        {
            this.battleState = 0;
            this.useSkill();
        }
        // The status icon effect restarts only when statusKind changes, not on every frame.
        if (this.effectType != this.statusKind)
        {
            this.effectType = (byte) this.statusKind;
            this.effectStart = true;
        }
        // A defeated enemy stays visible until its floating number has run out.
        if (this.isEnemy && this.stats[10] <= 0 && this.numberTimer <= 0)
        {
            this.visible = false;
        }
    }

    /** 一击: 伤害 = 攻击 - 防御/2 + extra, 至少 1; 攻击提升 (attackUp) 和防御提升 (defenseUp) 各加五成, 防御中 (defending) 伤害减半. */
    void hit(Hero target, int extra)
    {
        // Worked example: attack 30 with attackUp becomes 45, and against defense 20 the hit is 45
        // - 10 + extra. With extra 0 that is 35, and 17 if the target is defending.
        int attack = this.stats[20] + (this.attackUp ? this.stats[20] / 2 : 0);
        int defense = target.stats[25] + (target.defenseUp ? target.stats[25] / 2 : 0);
        int damage = Math.max(1, attack - defense / 2 + extra);
        if (target.defending)
        {
            damage = Math.max(1, damage / 2);
        }
        target.animateNumber(10, -damage);
        // The number floats for 11 frames; onPrepare counts it down.
        target.numberTimer = 11;
    }

    /**
     * 技能记录 skill: 我方打选中的目标 (全体技能 -2 打对方全体), 敌人出招打我方全体; 只打活着的.
     * 伤害 = 一击 + 固定值 (+9) + 攻击的 |+0|%; 变化 (+12) 1 只加状态, 2 伤害加状态, 按成功率 (+10) 加中毒/昏睡 (+11).
     */
    void useSkill()
    {
        short[] t = GameDataTables.eventScripts;
        // Enemies hit side 0 (the party), and party members hit side 1.
        int side = this.isEnemy ? 0 : 1;
        this.numberTimer = 11;
        for (int i = 0; i < partySizes[side]; i++)
        {
            Hero unit = stateMachineArray[side][i];
            // A living unit is hit if it is the chosen target, if the user is an enemy (the whole
            // party), or if the record's +6 value is -2 (the whole side).
            if (unit.stats[10] > 0 && (unit == this.attackTarget || side == 0 || t[this.skill + 6] == -2))
            {
                if (t[this.skill + 12] != 1)
                {
                    // The extra damage is the fixed value minus attack × the +0 value / 100. For
                    // example, fixed 10, attack 40 and a +0 value of -25 give 10 + 10 = 20 extra.
                    this.hit(unit, t[this.skill + 9] - this.stats[20] * t[this.skill] / 100);
                }
                // Variation 0 deals damage only, 1 applies status only, and 2 does both; the
                // status roll succeeds when randomInt(100) is below the +10 value, and the +5
                // value gives its turns.
                if (t[this.skill + 12] != 0 && randomInt(100) < t[this.skill + 10])
                {
                    unit.addStatusEffect(t[this.skill + 11], t[this.skill + 5]);
                }
                unit.numberTimer = 11;
            }
        }
    }

    /** 方向键走路 (一次一个方向, 每帧 4 像素), 再看面前和脚下. */
    private void walk()
    {
        this.vx = 0;
        this.vy = 0;
        for (int key = 0; key < 4; key++)
        {
            if (GameCanvas.isKeyDown(0x4000 + key))
            {
                this.facing = key;
                // In 24.8 fixed point, 1024 is 4 pixels per frame.
                this.vx = key == 2 ? -1024 : key == 3 ? 1024 : 0;
                this.vy = key == 0 ? -1024 : key == 1 ? 1024 : 0;
                break;
            }
        }
        // 遇敌: 有敌人的地图上走够 nextEncounter 定的路就遇到敌人组; 买了不遇敌 (cameraMode 1) 时不遇
        int moved = Math.abs(this.pixelX - stepX) + Math.abs(this.pixelY - stepY);
        stepX = this.pixelX;
        stepY = this.pixelY;
        byte[] enc = WorldData.mapEncounters[GameLoader.currentMap];
        // The subtraction is last in the && chain, so walked is reduced only on maps with an
        // encounter group, outside cameraMode 1, and for moves of 4 pixels or less.
        if (moved <= 4 && enc[0] >= 0 && GameMenu.cameraMode != 1 && (walked -= moved) <= 0)
        {
            startBattle(enc[0]);
            return;
        }
        // 面前 4 像素内的对象: 门立即换地图, 对话和拾取物等确定键; 脚下的触发区自动开始事件
        short[] p = probe;
        // Starts from the hero's own box and extends the side it faces by 4 pixels.
        System.arraycopy(this.hitbox, 0, p, 0, 4);
        switch (this.facing)
        {
            case 0:
                p[1] -= 4;
                break;
            case 1:
                p[3] += 4;
                break;
            case 2:
                p[0] -= 4;
                break;
            default:
                p[2] += 4;
                break;
        }
        Hero front = null;
        Hero area = null;
        // Walks the whole sprite list; when several sprites qualify, the last one found wins for
        // both area and front.
        for (Sprite s = Sprite.head; s != null; s = s.next)
        {
            Hero h = (Hero) s;
            if (h.action < 0)
            {
                continue;
            }
            if (WorldData.nodeActions[h.action][2] == WorldData.AREA)
            {
                // Areas are tested against the node's box and the hero's own hitbox, so they
                // trigger by standing in them. Other objects are tested against the probe and only
                // when visible.
                if (DataReader.overlapsBox(h.box, this.hitbox))
                {
                    area = h;
                }
            }
            else if (h.visible && DataReader.overlapsBox(h.hitbox, p))
            {
                front = h;
            }
        }
        // A door changes map at once, without a confirm press; row[3..5] are the map and the pixel
        // x and y.
        if (front != null && WorldData.nodeActions[front.action][2] == WorldData.DOOR)
        {
            short[] row = WorldData.nodeActions[front.action];
            goTo(row[3], row[4], row[5]);
            return;
        }
        // A newly entered area takes priority for one frame only. While the hero stays in the same
        // area, pendingItem falls back to the object in front, or to null.
        pendingItem = area != null && area != lastArea ? area : front;
        lastArea = area;
    }

    /** 地块阻挡: 第0层地形码非 0 (墙, 地图外) 横竖都挡. */
    public int getTileFlags(final int column, final int row)
    {
        return TileMap.getTile(0, column, row) != 0 ? 24 : 0;
    }

    /** 精灵之间: 看得见的 solid 对象挡住主角. */
    public int getContactFlags(final Sprite other)
    {
        return other.solid && other.visible ? 1536 : 0;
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
        return getHero(team, findFirstUnit(team, (byte) 5));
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
                return unit.poisoned;
            case 2:
                return unit.asleep;
            case 4:
                return alive && !unit.asleep;
            case 5:
            case 6:
                return alive;
            default:
                return false;
        }
    }

    public static boolean anyWithStatus(int team, byte code)
    {
        return findFirstUnit(team, code) != -1;
    }

    public static int findFirstUnit(int team, byte code)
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
            // Wraps in both directions. For example, count 3, from 0, dir -1 checks index 2 first.
            // The start index itself is checked last, at step = count.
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
            // Index 11 or 16 holds the maximum. For example, hp 90 with max 100 plus 30 stores
            // 100, and minus 200 stores 0.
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
            // Equipment slots hold item ids; each id × 13 is the start of its record, whose +2 and
            // +3 values add attack and defense.
            int rec = this.stats[slot] * 13;
            attack += GameDataTables.eventScripts[rec + 2];
            defense += GameDataTables.eventScripts[rec + 3];
        }
        // Integer percent scaling: attack 30 with levels[1] = 5 gives 30 × 115 / 100 = 34.
        this.stats[20] = attack * (100 + 3 * this.levels[1]) / 100;
        this.stats[25] = defense * (100 + 2 * this.levels[3]) / 100;
    }

    // ---------------- 背包与金钱 ----------------

    /** 背包里物品 id 加减 delta 个; id 0 是空装备位 (卸下空位时不计). */
    public static void applyReward(int id, int delta)
    {
        if (id > 0)
        {
            // The byte cast keeps only the low 8 bits of the new count.
            itemCounts[id] = (byte) (itemCounts[id] + delta);
        }
    }

    // ---------------- 升级与技能 ----------------

    /** 加经验; 升级时按 WorldData.heroGrowth 成长 (含潜能点) 并学会其间的技能, 返回新等级, 否则 0. */
    public int levelUp(int exp)
    {
        int old = this.stats[0];
        this.stats[1] += exp;
        // Can gain several levels at once, carrying the remainder. For example, level 1 with 150
        // exp and thresholds 100 (level 1) and 200 (level 2) ends at level 2 with 50 exp. It stops
        // at maxLevel or at the end of the threshold table.
        while (this.stats[0] < maxLevel && this.stats[0] < GameDataTables.levelExpThresholds.length
                && this.stats[1] >= GameDataTables.levelExpThresholds[this.stats[0]])
        {
            this.stats[1] -= GameDataTables.levelExpThresholds[this.stats[0]];
            this.stats[0]++;
        }
        if (this.stats[0] > old)
        {
            leveledUp = true;
            // Growth and new skills are applied before refresh, so the new attack and defense
            // totals include the raised base values.
            this.showLevelUp(old, this.stats[0]);
            this.refresh(false);
            return this.stats[0];
        }
        return 0;
    }

    /** 升 n 级的成长: 上限, 基础攻防和自己的潜能点; 体力真气随上限加. */
    private void grow(int n)
    {
        short[] g = WorldData.heroGrowth[this.role];
        // Current hp and mp rise by the same amount as their maximums.
        this.stats[11] += g[0] * n;
        this.stats[10] += g[0] * n;
        this.stats[16] += g[1] * n;
        this.stats[15] += g[1] * n;
        this.stats[12] += g[2] * n;
        this.stats[13] += g[3] * n;
        this.points += g[4] * n;
    }

    /** 等级 (oldLevel, newLevel] 学会的技能 id (WorldData.heroSkills 中本人那一行), 没有时 null. */
    public int[] learnSkills(int oldLevel, int newLevel)
    {
        short[] row = WorldData.heroSkills[this.role];
        // The row holds {level, skill id} pairs. The result has a slot for every pair, and unused
        // slots stay 0, so readers stop at the first 0. For example, old level 3 and new level 5
        // take the pairs for levels 4 and 5.
        int[] skills = new int[row.length / 2];
        int n = 0;
        for (int i = 0; i + 1 < row.length; i += 2)
        {
            if (row[i] > oldLevel && row[i] <= newLevel)
            {
                skills[n++] = row[i + 1];
            }
        }
        return n == 0 ? null : skills;
    }

    /** 等级卡之后: 其间各级的成长, 学会其间的技能. */
    public void showLevelUp(int oldLevel, int newLevel)
    {
        this.grow(newLevel - oldLevel);
        this.learnUpTo(oldLevel, newLevel);
    }

    private void learnUpTo(int oldLevel, int newLevel)
    {
        int[] skills = this.learnSkills(oldLevel, newLevel);
        for (int i = 0; skills != null && i < skills.length && skills[i] != 0; i++)
        {
            // Skips skills already known, so relearning over the same range adds no duplicates.
            if (!this.knowsSkill(skills[i]))
            {
                this.learnSkill(skills[i]);
            }
        }
    }

    /** 技能书要求的内功层 req 还没打通 (req < 0 表示无要求). */
    public boolean hasCleared(int req)
    {
        // Returns true only when req names a tier that has no levels yet.
        return req >= 0 && this.levels[req] <= 0;
    }

    public boolean knowsSkill(int skillId)
    {
        for (int i = 0; i < this.learnedSkills[31]; i++)
        {
            if (this.learnedSkills[32 + i] == skillId)
            {
                return true;
            }
        }
        return false;
    }

    public void learnSkill(int skillId)
    {
        if (this.learnedSkills[31] < MAX_SKILLS)
        {
            this.learnedSkills[32 + this.learnedSkills[31]] = skillId;
            this.learnedSkills[31]++;
        }
    }

    // ---------------- 战斗单位 ----------------

    /** 开始一个战斗动作: 3 走到目标后近战, 2 当场用技能 (我方: 选中的技能记录 GameMenu.frameCounter2; 敌人: chooseSkillAttack 选的), 1 辅助, 8 受击. */
    public void setState(int s)
    {
        this.battleState = s;
        if (s == 2 && !this.isEnemy)
        {
            // Only party skills read GameMenu.frameCounter2; enemies keep the offset chosen by
            // chooseSkillAttack.
            this.skill = GameMenu.frameCounter2;
        }
    }

    /** 记下出发点, 动作后走回来 (还在走回去时出发点不变). */
    public void startMoving()
    {
        // While still walking back, the first origin is kept, so repeated calls do not move it.
        if (!this.walking)
        {
            this.originX = this.pixelX;
            this.originY = this.pixelY;
        }
    }

    /** 逐帧走到像素点 (x, y). */
    public void setTarget(int x, int y, boolean approach)
    {
        this.destX = x;
        this.destY = y;
        this.walking = true;
    }

    /** 动作结束: 动作已做完, 没在走, 自己和目标的飘字都已显示完. */
    public boolean actionFinished()
    {
        // Also waits for the target's floating number, so the next actor does not start while
        // damage is still shown.
        return this.battleState == 0 && !this.walking && this.numberTimer <= 0 && (this.attackTarget == null || this.attackTarget.numberTimer <= 0);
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

    /** 1 攻击提升, 2 防御提升, 3 中毒, 4 昏睡 (后两种不能行动); turns 为 0 时持续 2 回合. */
    public void addStatusEffect(int kind, int turns)
    {
        if (turns == 0)
        {
            turns = 2;
        }
        // Any kind other than 1, 3 or 4 becomes a defense boost. statusActive is set only for
        // poison and sleep, and is not cleared by a later boost.
        if (kind == 1)
        {
            this.attackUp = true;
            this.attackUpTurns = turns;
        }
        else if (kind == 3)
        {
            this.poisoned = true;
            this.poisonTurns = turns;
            this.statusActive = true;
        }
        else if (kind == 4)
        {
            this.asleep = true;
            this.sleepTurns = turns;
            this.statusActive = true;
        }
        else
        {
            this.defenseUp = true;
            this.defenseUpTurns = turns;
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

    /** 敌人: 会的技能 (learnedSkills) 里随机挑一个, 真气够时三成机会付真气原地对全队用 (true); 否则走上前打一人 (false). */
    public boolean chooseSkillAttack(int enemyIndex)
    {
        // Picks a random known skill and turns its id into a record offset (× 13). With no skills,
        // the offset is 0, and the skill > 0 test rejects it.
        this.skill = this.learnedSkills[31] > 0 ? this.learnedSkills[32 + randomInt(this.learnedSkills[31])] * 13 : 0;
        int cost = GameDataTables.eventScripts[this.skill + 7];
        // The mp cost is paid only when the 30% roll succeeds; otherwise the enemy falls back to
        // melee.
        if (this.skill > 0 && this.stats[15] >= cost && randomInt(100) < 30)
        {
            this.addStat(15, -cost);
            return true;
        }
        return false;
    }

    /** 阻止逃跑的敌人: 敌人表没有这种敌人, 总是 false. */
    public boolean blocksEscape(int a, int b)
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
        this.poisoned = false;
        this.poisonTurns = 0;
        this.asleep = false;
        this.sleepTurns = 0;
        this.attackUp = false;
        this.attackUpTurns = 0;
        this.defenseUp = false;
        this.defenseUpTurns = 0;
    }

    public static void clearAllTurnEffects(int team)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            Hero unit = stateMachineArray[team][i];
            unit.hpDelta = 0;
            unit.mpDelta = 0;
            unit.pendingHp = 0;
            unit.pendingMp = 0;
        }
    }

    public static void resetTeamTurn(int team)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            stateMachineArray[team][i].defending = false;
        }
    }

    /** 胜利时清掉队伍的战斗状态. */
    public static void resetGroup(int team, int state)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            Hero unit = stateMachineArray[team][i];
            unit.clearStatus();
            unit.defending = false;
            unit.battleState = 0;
        }
        clearAllTurnEffects(team);
    }

    /** 逃跑成功的每一帧: 全队向右跑出画面. */
    public static void fleeStep(int team, int state, int value)
    {
        for (int i = 0; i < partySizes[team]; i++)
        {
            Hero unit = stateMachineArray[team][i];
            unit.walking = false;
            unit.setPosition(unit.pixelX + 8, unit.pixelY, false);
        }
    }

    /** 胜利结算: 全部敌人 (WorldData.enemyStats 的行记在 classId) 的经验和金钱, 按几率掉落第一件物品; 放胜利音乐. */
    public static void collectRewards()
    {
        rewards[0] = 0;
        rewards[1] = 0;
        rewards[2] = 0;
        rewards[3] = 0;
        dropCount = 0;
        leveledUp = false;
        for (int i = 0; i < partySizes[1]; i++)
        {
            short[] row = WorldData.enemyStats[stateMachineArray[1][i].classId];
            rewards[0] += row[6];
            rewards[1] += row[7];
            // Only the first successful drop counts; row[10] is the percent chance. For example, a
            // value of 25 drops when randomInt(100) returns 0..24.
            if (dropCount == 0 && row[8] > 0 && randomInt(100) < row[10])
            {
                rewards[2] = row[8];
                rewards[3] = row[9];
                dropCount = 1;
            }
        }
        GameLoader.playSound(WorldData.battleClips[1], -1);
    }

    /** 开战: 先横条转场, 盖住屏幕时 (Fader) 摆好战场. */
    public static void startBattle(int group)
    {
        pendingBattle = group;
        pendingItem = null;
        busy = true;
        GameMenu.startBarTransition();
    }

    /**
     * 摆好战场: 敌人组 group 的敌人站在战斗层左边, 队员站在右边 (镜头在地图左上角, 只画第3层);
     * 地图上的主角藏起来; 战斗画面从第一个能行动的队员开始; 放战斗音乐.
     */
    static void beginBattle(int group)
    {
        byte[] ids = WorldData.enemyGroups[group];
        // The previous enemy sprites go back to the pool before new ones are created.
        release(1);
        for (int i = 0; i < ids.length; i++)
        {
            short[] row = WorldData.enemyStats[ids[i]];
            // Enemies stand at x 50, y 80, 125, 170 and 215, and the party at x 190 on the same
            // rows. A group can hold at most four ids, the length of stateMachineArray[1].
            Hero enemy = (Hero) Sprite.create(row[13], -1, 50, 80 + 45 * i);
            enemy.clearRecord();
            enemy.classId = ids[i];
            enemy.stats[8] = row[0];
            enemy.stats[0] = row[1];
            enemy.stats[10] = enemy.stats[11] = row[2];
            enemy.stats[15] = enemy.stats[16] = row[3];
            enemy.stats[12] = row[4];
            enemy.stats[13] = row[5];
            enemy.learnSkill(row[11]);
            enemy.learnSkill(row[12]);
            enemy.refresh(false);
            enemy.isEnemy = true;
            stateMachineArray[1][i] = enemy;
        }
        partySizes[1] = ids.length;
        for (int i = 0; i < partySizes[0]; i++)
        {
            Hero unit = stateMachineArray[0][i];
            unit.setPosition(190, 80 + 45 * i, false);
            unit.visible = true;
            unit.stepping = true;
            unit.faceLeft = true;
            unit.walking = false;
            unit.battleState = 0;
            unit.defending = false;
            unit.attackTarget = null;
        }
        activeHero = stateMachineArray[0][0];
        heroSprite.visible = false;
        battleMode = true;
        GameMenu.setRenderMode(true, 0);
        // The battle starts with the first party member who is alive and not asleep.
        GameMenu.partyIndex = findFirstUnit(0, (byte) 4);
        GameLoader.playSound(WorldData.battleClips[0], -1);
    }

    /** 结束战斗, 回到地图: 放回敌人, 队员藏起来, 主角回来; 全队倒下时放失败音乐, 否则地图音乐. */
    public static void endTurn(boolean toMap)
    {
        GameMenu.setRenderMode(false, 0);
        release(1);
        partySizes[1] = 0;
        for (int i = 0; i < partySizes[0]; i++)
        {
            Hero unit = stateMachineArray[0][i];
            unit.visible = false;
            unit.stepping = false;
            unit.walking = false;
            unit.battleState = 0;
        }
        heroSprite.visible = true;
        battleMode = false;
        busy = false;
        // Starts a new encounter count, so the next battle needs a full distance again.
        nextEncounter();
        // Code 7 matches dead units, so this tests whether the whole party has fallen.
        if (checkAllState(0, (byte) 7))
        {
            GameLoader.playSound(WorldData.battleClips[2], -1);
        }
        else
        {
            GameLoader.playCurrentMapSound();
        }
    }

    /** 放回阵营 team 的全部单位 (对象池精灵) 并清空. */
    private static void release(int team)
    {
        for (int i = 0; i < stateMachineArray[team].length; i++)
        {
            if (stateMachineArray[team][i] != null)
            {
                stateMachineArray[team][i].detach(true);
                stateMachineArray[team][i] = null;
            }
        }
    }

    /** 队伍第 i 位: 对象池里的常驻精灵 (平时不显示, 战斗时站上战斗层); 先用 release(0) 放回原来的队伍. */
    private static Hero newMember(int i)
    {
        Hero hero = (Hero) Sprite.createPersistent(WorldData.heroStats[i][7], -1, 0, 0);
        hero.clearRecord();
        hero.role = i;
        return hero;
    }

    /** 对象池的精灵当队员或敌人前: 清掉上次留下的属性, 技能, 内功和潜能. */
    private void clearRecord()
    {
        // Fresh arrays replace the old ones, so nothing from the sprite's previous use carries
        // over.
        this.stats = new int[32];
        this.learnedSkills = new int[32 + MAX_SKILLS];
        this.levels = new int[4];
        this.progress = new int[4];
        this.points = 0;
        this.tier = 0;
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

    /** 不按键也触发: 触发区 (AREA). */
    public boolean isTriggerArea(boolean requested)
    {
        return this.action >= 0 && WorldData.nodeActions[this.action][2] == WorldData.AREA;
    }

    /** 对象的事件编号 (nodeActions 的 a). */
    public int getEventId()
    {
        return WorldData.nodeActions[this.action][3];
    }

    /** 玩家与对象开始互动: 事件的对话开始, 关掉时 runEvent. */
    public void startInteraction(Hero other)
    {
        busy = true;
    }

    /** 拾取物 (类型 168): 得到物品并显示, 它从地图上消失且不再出现 (记在 takenPickups). */
    public static void pickUp(Hero item)
    {
        pendingItem = null;
        short[] row = WorldData.nodeActions[item.action];
        applyReward(row[3], row[4]);
        // The row is recorded before the sprite is detached, so onActivate hides this pickup
        // whenever the map is loaded again.
        takenPickups.addElement(new Integer(item.action));
        item.detach(true);
        GameMenu.showText(new StringBuffer("获得:").append(GameMenu.getRecordName(row[3] * 13)).append("x").append(row[4]).toString());
    }

    /**
     * 事件的对话关掉后: 依次做 WorldData.eventActions[event] 的动作 {动作, a, b}.
     * 每种动作一个 case, 画面效果 NARRATION..SHAKE 在 setEffect.
     */
    public static void runEvent(int event)
    {
        busy = false;
        pendingItem = null;
        // An event number past the table runs no actions.
        short[] acts = event < WorldData.eventActions.length ? WorldData.eventActions[event] : new short[0];
        // Actions come in triples; a trailing partial triple is skipped.
        for (int i = 0; i + 2 < acts.length; i += 3)
        {
            int a = acts[i + 1];
            switch (acts[i])
            {
                case WorldData.QUEST:
                    // Quest ids are compared as strings, so each quest is added, and announced,
                    // only once.
                    if (!questIds.contains(String.valueOf(a)))
                    {
                        questIds.addElement(String.valueOf(a));
                        GameMenu.showQuestUpdate(a);
                    }
                    break;
                case WorldData.SHOP:
                    currentCategory = a;
                    GameMenu.showScreen(14);
                    break;
                case WorldData.BATTLE:
                    startBattle(a);
                    break;
                case WorldData.MAP:
                    goTo(a, WorldData.mapStarts[a][0], WorldData.mapStarts[a][1]);
                    break;
                default:
                    setEffect(acts[i], a, acts[i + 2], true);
                    break;
            }
        }
    }

    /**
     * 画面效果开 (on, 参数 a, b 见 WorldData) 或关; GameMenu 的地图画面和 TileMap 画它们.
     * b 帧后 tickEffects 把它关掉 (旁白和 b = 0 的不计时).
     */
    private static void setEffect(int code, int a, int b, boolean on)
    {
        // b is the number of frames before tickEffects turns the effect off; 0 means it stays
        // until turned off explicitly.
        effectFrames[code] = on ? b : 0;
        switch (code)
        {
            case WorldData.NARRATION:
                // 旁白画面: 文字从下往上滚, 按 creditMode b 停住时结束; 右软键可跳过
                effectFrames[code] = 0;
                GameMenu.creditLines = GameLoader.splitByPlus(GameLoader.strings[a], '+');
                GameMenu.creditScrollY = GameCanvas.screenHeight;
                GameMenu.creditMode = b;
                GameMenu.narrationSkippable = true;
                GameMenu.narrationActive = true;
                break;
            case WorldData.CREDITS:
                if (on)
                {
                    GameMenu.creditLines = GameLoader.splitByPlus(GameLoader.strings[a], '+');
                    GameMenu.creditsTime = 0;
                }
                GameMenu.creditsActive = on;
                break;
            case WorldData.LETTERBOX:
                // a = 0: 黑边从无长到 letterboxTopHeight (上) 和 letterboxBottomHeight (下) 高; 1: 从半屏收到那么高; 各 20 帧
                GameMenu.letterboxMode = (byte) (on ? a : -1);
                // With a = 0, the bars start at 0 and the step is height / 20. With a = 1, they
                // start at centerY and the step is negative. Integer division can leave the bars
                // short of the exact height after 20 steps.
                GameMenu.letterboxTop = GameMenu.letterboxBottom = a == 0 ? 0 : GameCanvas.centerY;
                GameMenu.letterboxTopStep = (GameMenu.letterboxTopHeight - GameMenu.letterboxTop) / 20;
                GameMenu.letterboxBottomStep = (GameMenu.letterboxBottomHeight - GameMenu.letterboxBottom) / 20;
                break;
            case WorldData.RAIN:
                GameMenu.rainEnabled = on;
                break;
            case WorldData.BLUR:
                GameMenu.blurEnabled = on && a != 0;
                break;
            case WorldData.SWEEP:
                GameMenu.menuOpen = on;
                break;
            case WorldData.FLASH:
                if (on)
                {
                    TileMap.startFlash(0xFFFFFF);
                }
                else
                {
                    TileMap.stopFlash();
                }
                break;
            case WorldData.SHAKE:
                // Both shakes stop first, so turning the effect off, or changing a, always resets
                // them. Bit 1 of a shakes x and bit 2 shakes y; a = 3 shakes both.
                TileMap.stopShakeX();
                TileMap.stopShakeY();
                if (on && (a & 1) != 0)
                {
                    TileMap.startShakeX();
                }
                if (on && (a & 2) != 0)
                {
                    TileMap.startShakeY();
                }
                break;
            default:
                break;
        }
    }

    /** 地图画面每帧: 计时的画面效果到时关掉. */
    public static void tickEffects()
    {
        for (int code = 0; code < effectFrames.length; code++)
        {
            // Only timed effects count down. For example, b = 40 is switched off on the 40th call,
            // through setEffect with on false.
            if (effectFrames[code] > 0 && --effectFrames[code] == 0)
            {
                setEffect(code, 0, 0, false);
            }
        }
    }

    /** 换地图: 开始横条转场, 盖住屏幕时 (Fader) 载入地图 map, 主角站到像素 (x, y). */
    public static void goTo(int map, int x, int y)
    {
        nextMap = map;
        enterX = x;
        enterY = y;
        pendingItem = null;
        busy = true;
        GameMenu.startBarTransition();
    }

    /** 对话角色: 按节点 id 找到 (必要时生成) 地图精灵. */
    public static Hero findById(int id)
    {
        return (Hero) Sprite.getSprite(id);
    }

    /** 类型 165 的覆盖层是否隐藏: 数据里没有这种覆盖层, 总是隐藏. */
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

    /** 地图载入后: 在入口 (或地图起点) 放上队长的地图精灵, 镜头跟着它, 放地图音乐. */
    public static void resetState()
    {
        int x = enterX;
        int y = enterY;
        // A negative enterX means no explicit entry point, so the map's start is used; enterX is
        // then reset so the next load also uses the start unless goTo or load sets it again.
        if (x < 0)
        {
            x = WorldData.mapStarts[GameLoader.currentMap][0];
            y = WorldData.mapStarts[GameLoader.currentMap][1];
        }
        enterX = -1;
        heroSprite = (Hero) Sprite.create(WorldData.heroStats[0][7], -1, x, y);
        heroSprite.active = true;
        heroSprite.solid = true;
        heroSprite.slidingX = true;
        heroSprite.slidingY = true;
        lastArea = null;
        TileMap.focus = heroSprite;
        GameLoader.playCurrentMapSound();
        nextEncounter();
    }

    /** 进图和战斗后: 有敌人的地图上再走 n 到 2n 格 (WorldData.mapEncounters) 遇敌. */
    private static void nextEncounter()
    {
        int n = WorldData.mapEncounters[GameLoader.currentMap][1];
        // Distance is in pixels, 16 per tile. For example, n = 5 gives 80 to 160 pixels, and n = 0
        // gives 0, so the next qualifying step triggers a battle.
        walked = 16 * (n + randomInt(n + 1));
    }

    /** 转场盖住屏幕时执行待办的换图 (goTo) 或开战. */
    public static final class Fader
    {
        public void start()
        {
            // A pending map change is handled before a pending battle, and each request is cleared
            // once carried out.
            if (nextMap >= 0)
            {
                TileMap.pause(nextMap);
                nextMap = -1;
            }
            if (pendingBattle >= 0)
            {
                beginBattle(pendingBattle);
                pendingBattle = -1;
            }
        }
    }

    // ---------------- 新游戏与存档 ----------------

    /** 新游戏: WorldData.heroStats 的队伍 (学会起始等级以内的技能), startItems 的包裹, 钱和共用潜能点. */
    public static void clearState()
    {
        int count = WorldData.heroStats.length;
        // The old party sprites go back to the pool before new members are taken. heroStats can
        // have at most four rows, the length of stateMachineArray[0].
        release(0);
        for (int i = 0; i < count; i++)
        {
            short[] row = WorldData.heroStats[i];
            Hero hero = newMember(i);
            hero.stats[8] = row[0];
            hero.classId = row[1];
            hero.stats[0] = row[2];
            hero.stats[10] = hero.stats[11] = row[3];
            hero.stats[15] = hero.stats[16] = row[4];
            hero.stats[12] = row[5];
            hero.stats[13] = row[6];
            // Learns every skill up to the starting level, so a character starting above level 1
            // knows the earlier skills.
            hero.learnUpTo(0, row[2]);
            hero.refresh(true);
            stateMachineArray[0][i] = hero;
        }
        partySizes[0] = count;
        partySizes[1] = 0;
        for (int i = 0; i < itemCounts.length; i++)
        {
            itemCounts[i] = 0;
        }
        // startItems is a flat list of {id, count} pairs.
        for (int i = 0; i < WorldData.startItems.length; i += 2)
        {
            applyReward(WorldData.startItems[i], WorldData.startItems[i + 1]);
        }
        money = WorldData.startMoney;
        sharedPoints = WorldData.startPoints;
        currentCategory = 0;
        questIds.removeAllElements();
    }

    /** 存档头 (记录 1): 标记, 剧情行, 地图; 并保证有 count 条记录. */
    public static void prepareRecord(String slot, int count)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_MARK);
            out.writeInt(GameMenu.storyRow);
            out.writeInt(GameLoader.currentMap);
            RecordStore rs = RecordStore.openRecordStore(slot, true);
            // Pads with empty records so that record ids 1..count exist before record 1 is
            // overwritten; record ids start at 1.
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

    /** 存档有效时把头读进 saveHeader. */
    public static boolean checkSlot(String slot, int count, int recordId, byte[] data)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(slot, false);
            // The store is opened without creating it, even when data is passed in, so a missing
            // slot throws and returns false. Passed-in data is parsed without reading the store.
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
            for (int i = 0; i < saveHeader.length; i++)
            {
                saveHeader[i] = in.readInt();
            }
            return saveHeader[0] == SAVE_MARK;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** 队伍, 背包, 金钱, 潜能, 任务, 已拾取的拾取物, 队长的位置 (记录 2). */
    public static void save(String slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order here has to match load exactly. Each member takes 91 ints: 32 stats,
            // 48 skill ints, 4 tier levels, 4 progress values, points, classId and faceId.
            out.writeInt(partySizes[0]);
            for (int i = 0; i < partySizes[0]; i++)
            {
                Hero hero = stateMachineArray[0][i];
                writeInts(out, hero.stats);
                writeInts(out, hero.learnedSkills);
                writeInts(out, hero.levels);
                writeInts(out, hero.progress);
                out.writeInt(hero.points);
                out.writeInt(hero.classId);
                out.writeInt(hero.faceId);
            }
            // Written as raw bytes with no length, so load's readFully expects the same item table
            // size.
            out.write(itemCounts);
            out.writeInt(money);
            out.writeInt(sharedPoints);
            out.writeInt(currentCategory);
            out.writeInt(questIds.size());
            for (int i = 0; i < questIds.size(); i++)
            {
                out.writeUTF(questIds.elementAt(i).toString());
            }
            out.writeInt(takenPickups.size());
            for (int i = 0; i < takenPickups.size(); i++)
            {
                out.writeInt(((Integer) takenPickups.elementAt(i)).intValue());
            }
            // The hero's pixel position is stored last; load turns it into the entry point for the
            // next map load.
            out.writeInt(heroSprite.pixelX);
            out.writeInt(heroSprite.pixelY);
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
            // With fewer than two records there is no game data, and load returns without changing
            // any state.
            byte[] data = rs.getNumRecords() >= 2 ? rs.getRecord(2) : null;
            rs.closeRecordStore();
            if (data == null)
            {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The current party goes back to the pool before members are rebuilt from the save.
            release(0);
            partySizes[0] = in.readInt();
            for (int i = 0; i < partySizes[0]; i++)
            {
                Hero hero = newMember(i);
                readInts(in, hero.stats);
                readInts(in, hero.learnedSkills);
                readInts(in, hero.levels);
                readInts(in, hero.progress);
                hero.points = in.readInt();
                hero.classId = in.readInt();
                hero.faceId = in.readInt();
                stateMachineArray[0][i] = hero;
            }
            // Loading always leaves the enemy side empty.
            partySizes[1] = 0;
            in.readFully(itemCounts);
            money = in.readInt();
            sharedPoints = in.readInt();
            currentCategory = in.readInt();
            questIds.removeAllElements();
            for (int n = in.readInt(); n > 0; n--)
            {
                questIds.addElement(in.readUTF());
            }
            takenPickups.removeAllElements();
            for (int n = in.readInt(); n > 0; n--)
            {
                takenPickups.addElement(new Integer(in.readInt()));
            }
            // 队长回到存档时的位置 (resetState 在载入地图后用它)
            enterX = in.readInt();
            enterY = in.readInt();
        }
        catch (Exception e)
        {
            System.out.println("load error " + e);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException
    {
        // No length prefix is written; reader and writer rely on both arrays having the same fixed
        // length.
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
