/*
 * Works the in-game menu's six tabs by key presses and checks the results in Hero's stats, item
 * counts and points, and in GameMenu fields read through reflection. fresh brings every test to a
 * new game on screen 6 with the menu closed, leaving a running game through 系统 → 回主菜单 → 是. openOn,
 * toPage and moveTo steer focusIndex, activeTab, buttonIndex and the cursors with a bounded number
 * of presses, and their asserts make a key that does nothing fail the test. Many tests set stats
 * or counts directly to reach a branch, then press again to see it taken.
 */
package program;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu's six tabs (角色 内功 装备 物品 任务 系统) on the start party and bag,
 * each opened with the left soft key and worked with the arrows and OK as a player would.
 */
public class GameMenuTabsTest extends GameHarness
{
    /**
     * Key codes the canvas receives for the 1 and 7 keys. On the map, 1 opens the menu on page 1
     * and 7 opens it on page 4, as the first test checks.
     */
    static final int KEY_1 = 49, KEY_7 = 55;

    /** A new game on the start map with the menu closed: through 系统 → 回主菜单 → 是 when a game runs. */
    static void fresh()
    {
        startGame();
        // Up to 3 SOFT_RIGHT presses back out of a slot, help or question screen until the map (6)
        // or the title (4) is reached.
        for (int i = 0; i < 3 && GameMenu.screenState != 6 && GameMenu.screenState != 4; i++) {
            press(SOFT_RIGHT);                         // off the slot, help or question screen
        }
        if (GameMenu.screenState == 6) {
            // Up to 8 presses close the menu and any message. FIRE answers a message box or the
            // level-up notice, and SOFT_RIGHT backs out of the menu.
            for (int i = 0; i < 8 && (inGameMenu() || GameMenu.inResult); i++) {
                press(GameMenu.inResult || flag("levelUpNotice") ? FIRE : SOFT_RIGHT);
            }
            // On page 5, menuCursor 4 is 回主菜单. It leads to screen 16, where SOFT_LEFT gives the
            // answer that returns to the title.
            press(SOFT_LEFT);
            toPage(5);
            while (intField("menuCursor") != 4) {
                press(DOWN);
            }
            press(FIRE);
            waitUntil("the 回主菜单 question", () -> GameMenu.screenState == 16);
            press(SOFT_LEFT);
        }
        newGame();
        assertFalse(inGameMenu());
    }

    /** Opens the menu with the left soft key and moves right to the page. */
    static void openOn(int page)
    {
        press(SOFT_LEFT);
        assertTrue(inGameMenu());
        toPage(page);
    }

    static void toPage(int page)
    {
        // Only RIGHT is pressed, and the pages wrap, so 6 presses reach any of the six pages from
        // any start.
        for (int i = 0; i < 6 && intField("focusIndex") != page; i++) {
            press(RIGHT);
        }
        assertEquals(page, intField("focusIndex"));
    }

    /** Presses the key until the menu field has the value (the menu keeps some choices between visits). */
    static void moveTo(String name, int value, int key)
    {
        for (int i = 0; i < 6 && intField(name) != value; i++) {
            press(key);
        }
        assertEquals(value, intField(name));
    }

    static boolean inGameMenu()
    {
        return (Boolean) field(GameMenu.class, "inGameMenu");
    }

    static int intField(String name)
    {
        return (Integer) field(GameMenu.class, name);
    }

    static boolean flag(String name)
    {
        return (Boolean) field(GameMenu.class, name);
    }

    /** The message box that is open now; OK closes it. */
    static void expectMessage(String text)
    {
        assertTrue("a message box is open", GameMenu.inResult);
        // dialogLines[0] is the first line of the open box.
        assertEquals(text, ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        press(FIRE);
        assertFalse(GameMenu.inResult);
    }

    static Hero member(int i)
    {
        // Party member i as these tests use it: 0 is 少侠 and 1 is 阿青.
        return Hero.getHero(0, i);
    }

    @Test
    public void softKeyOpensTabsArrowsCycleKeys1And7OpenPages()
    {
        fresh();
        press(SOFT_LEFT);
        assertTrue(inGameMenu());
        assertEquals(6, GameMenu.screenState);
        toPage(0);
        // Six RIGHT presses from page 0 visit 1 to 5 and then wrap to 0, which page % 6 expects.
        // LEFT from 0 then wraps to 5.
        for (int page = 1; page <= 6; page++) {
            press(RIGHT);
            assertEquals(page % 6, intField("focusIndex"));
        }
        press(LEFT);
        assertEquals(5, intField("focusIndex"));
        press(SOFT_RIGHT);
        assertFalse(inGameMenu());
        // KEY_1 opens the closed menu directly on page 1, and KEY_7 opens it on page 4.
        press(KEY_1);
        assertTrue(inGameMenu());
        assertEquals(1, intField("focusIndex"));
        press(SOFT_RIGHT);
        press(KEY_7);
        assertTrue(inGameMenu());
        assertEquals(4, intField("focusIndex"));
        press(SOFT_RIGHT);
        assertFalse(inGameMenu());
    }

    @Test
    public void roleTabEquipsFromTheSlotListAndHealsWithASkill()
    {
        fresh();
        Hero hero = member(0), friend = member(1);
        openOn(0);
        press(FIRE);                                   // 少侠 → 装备 tab, weapon slot
        assertTrue(flag("heroSelected"));
        moveTo("activeTab", 1, LEFT);
        press(FIRE);                                   // the weapons 少侠 can wear
        assertTrue(flag("inItemSelect"));
        // filteredIds lists the item ids in the bag that the chosen member's class can wear: 1
        // (木剑) and 17 (铁剑) for 少侠.
        assertArrayEquals(new int[] {1, 17}, (int[]) menuField("filteredIds"));
        press(FIRE);                                   // 木剑
        // Stat 2 holds the worn weapon's id, and the bag count of 1 drops to 0. Stat 20 goes from
        // 12 to 17, so 木剑 adds 5.
        assertEquals(1, hero.getStat(2));
        assertEquals(0, Hero.itemCounts[1]);
        assertEquals(12 + 5, hero.getStat(20));
        press(SOFT_RIGHT);                             // back to the slots, menu still open
        assertFalse(flag("inItemSelect"));
        assertTrue(flag("heroSelected"));
        assertTrue(inGameMenu());

        press(RIGHT);                                  // 技能 tab: 疗伤
        assertEquals(2, intField("activeTab"));
        assertArrayEquals(new int[] {10 * 13}, (int[]) menuField("filteredIds"));
        // The friend's stat 10 is lowered to 10 so the heal has room. The expected result is 10 +
        // 80 * 30 / 100 = 34.
        friend.setStat(10, 10);
        press(FIRE);
        assertTrue(flag("inTargetSelect"));
        press(DOWN);                                   // on 阿青
        press(FIRE);
        // The caster pays the 5-point cost from stat 15, which goes from 40 to 35.
        assertEquals(40 - 5, hero.getStat(15));
        assertEquals(10 + 80 * 30 / 100, friend.getStat(10));
        assertFalse(flag("inTargetSelect"));

        press(SOFT_RIGHT);                             // back to the party, then close
        assertFalse(flag("heroSelected"));
        assertTrue(inGameMenu());
        press(SOFT_RIGHT);
        assertFalse(inGameMenu());
    }

    @Test
    public void roleTabRefusesLowLevelGearFiltersByClassAndNeedsMp()
    {
        fresh();
        Hero hero = member(0), friend = member(1);
        openOn(0);
        press(FIRE);
        moveTo("activeTab", 1, LEFT);
        press(FIRE);
        press(DOWN);                                   // 铁剑 needs level 3
        press(FIRE);
        expectMessage("等级不够,无法装备");
        assertEquals(0, hero.getStat(2));
        assertEquals(1, Hero.itemCounts[17]);
        // Raising stat 0 to 3 meets 铁剑's level. The same entry is still selected, so FIRE now
        // equips it and stat 20 reads 12 + 10.
        hero.setStat(0, 3);
        press(FIRE);
        assertEquals(17, hero.getStat(2));
        assertEquals(0, Hero.itemCounts[17]);
        assertEquals(12 + 10, hero.getStat(20));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);                             // to the party overview
        press(DOWN);                                   // 阿青 (class 1): 铁剑 is 少侠's only
        press(FIRE);
        press(FIRE);
        // For class 1 only id 1 remains in the list.
        assertArrayEquals(new int[] {1}, (int[]) menuField("filteredIds"));
        press(SOFT_RIGHT);

        press(RIGHT);                                  // 阿青's 疗伤 costs 5 真气
        // Stat 15 at 4 is one below the cost of 5, so the heal changes nothing: HP stays 10 and 真气
        // stays 4.
        friend.setStat(15, 4);
        friend.setStat(10, 10);
        press(FIRE);
        press(FIRE);
        assertTrue("the chooser stays open", flag("inTargetSelect"));
        assertEquals(10, friend.getStat(10));
        assertEquals(4, friend.getStat(15));
        press(SOFT_RIGHT);
        assertFalse(flag("inTargetSelect"));
    }

    @Test
    public void innerPowerTabSpendsPointsAndRaisesATier()
    {
        fresh();
        Hero hero = member(0);
        // Setting stat 12 to 100 and calling refresh(true) gives stat 20 a round 100, so each +3%
        // level shows as 103 and then 106.
        hero.setStat(12, 100);
        hero.refresh(true);
        assertEquals(100, hero.getStat(20));
        press(KEY_1);
        assertEquals(1, intField("focusIndex"));
        assertEquals(0, intField("menuState"));
        press(FIRE);                                   // 少侠, choose the tier
        press(RIGHT);                                  // 阳极: attack +3% a level
        assertEquals(1, hero.tier);
        press(FIRE);
        assertEquals(2, intField("menuState"));
        // Choosing the tier leaves the pool of 4 shared points untouched.
        assertEquals(4, Hero.sharedPoints);
        moveTo("buttonIndex", 0, LEFT);
        press(FIRE);                                   // 加一点
        assertEquals(1, hero.progress[1]);
        assertEquals(3, Hero.sharedPoints);
        hero.points = 1;
        press(FIRE);                                   // the hero's own point goes first
        assertEquals(0, hero.points);
        assertEquals(3, Hero.sharedPoints);
        // Two points took tier 1 from level 0 to 1. The notice must be dismissed with FIRE before
        // levels[1] and stat 20 change.
        assertTrue("the level-up notice", flag("levelUpNotice"));
        press(FIRE);
        assertEquals(1, hero.levels[1]);
        assertEquals(0, hero.progress[1]);
        assertEquals(103, hero.getStat(20));
        press(RIGHT);                                  // 加满点: level 1 → 2 takes 3 points
        press(FIRE);
        // 加满点 spends exactly the 3 remaining shared points and leaves 0.
        assertEquals(0, Hero.sharedPoints);
        press(FIRE);
        assertEquals(2, hero.levels[1]);
        assertEquals(106, hero.getStat(20));
        // Two SOFT_RIGHT presses step back from the buttons and the tier choice to menuState 0
        // without closing the menu.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(0, intField("menuState"));
        assertTrue("back on the hero choice, menu open", inGameMenu());
    }

    @Test
    public void innerPowerTabRefusesWithoutPointsAndAtTheTopLevel()
    {
        fresh();
        Hero hero = member(1);
        press(KEY_1);
        press(DOWN);                                   // 阿青
        assertEquals(1, intField("heroIndex"));
        press(FIRE);
        press(FIRE);
        moveTo("buttonIndex", 1, RIGHT);               // 加满点
        // With a single shared point, 加满点 is refused, and neither progress nor the pool changes.
        Hero.sharedPoints = 1;
        press(FIRE);
        expectMessage("点数不够");
        assertEquals(0, hero.progress[0]);
        assertEquals(1, Hero.sharedPoints);
        moveTo("buttonIndex", 0, LEFT);                // 加一点 uses the last point
        // The first FIRE spends the last point (progress 1). The second finds none left and is
        // refused.
        press(FIRE);
        press(FIRE);
        expectMessage("点数不够");
        assertEquals(1, hero.progress[0]);
        // With levels[0] forced to 10 and 50 points available, the refusal comes from the top
        // level and not from points. Neither value changes.
        hero.levels[0] = 10;
        Hero.sharedPoints = 50;
        press(FIRE);
        expectMessage("已经满级");
        assertEquals(50, Hero.sharedPoints);
        assertEquals(10, hero.levels[0]);
    }

    @Test
    public void equipTabPutsAGridItemOnAChosenMember()
    {
        fresh();
        Hero friend = member(1);
        openOn(2);
        press(FIRE);
        assertTrue(flag("gridFocused"));
        press(DOWN);                                   // 防 row: 布衣
        press(FIRE);
        // equipMode and selectedItemId are fields of the GameMenu object, so they are read with
        // menuField.
        assertTrue((Boolean) menuField("equipMode"));
        assertEquals(2, menuField("selectedItemId"));
        press(DOWN);                                   // 阿青
        press(FIRE);
        // Stat 3 now holds item id 2. Stat 25 goes from 5 to 10, and the bag count of 布衣 drops to
        // 0.
        assertEquals(2, friend.getStat(3));
        assertEquals(5 + 5, friend.getStat(25));
        assertEquals(0, Hero.itemCounts[2]);
        assertFalse((Boolean) menuField("equipMode"));
        press(SOFT_RIGHT);                             // the grid lets go, the menu stays
        assertFalse(flag("gridFocused"));
        assertTrue(inGameMenu());
    }

    @Test
    public void equipTabChecksClassAndLevelAndReturnsTheOldItem()
    {
        fresh();
        Hero hero = member(0), friend = member(1);
        openOn(2);
        press(FIRE);                                   // 武 row: 木剑, 铁剑
        press(FIRE);
        press(FIRE);                                   // 木剑 on 少侠
        assertEquals(1, hero.getStat(2));
        // 铁剑 stays in the row after 木剑 is worn, so FIRE selects it directly.
        press(FIRE);                                   // 铁剑 is left in the row
        assertEquals(17, menuField("selectedItemId"));
        press(DOWN);
        press(FIRE);
        // The class check on 阿青 comes first. Back on 少侠 the level check refuses until stat 0 is
        // raised to 3.
        expectMessage("请选择此人对应的装备");
        assertEquals(0, friend.getStat(2));
        press(UP);
        press(FIRE);
        expectMessage("人物等级不够,无法装备");
        assertEquals(1, hero.getStat(2));
        hero.setStat(0, 3);
        press(FIRE);
        assertEquals(17, hero.getStat(2));
        // The weapon taken off goes back to the bag, so itemCounts[1] is 1 again while 铁剑's count
        // drops to 0.
        assertEquals(1, Hero.itemCounts[1]);
        assertEquals(0, Hero.itemCounts[17]);
        assertEquals(12 + 10, hero.getStat(20));
    }

    @Test
    public void itemsTabRestoresAMemberAndTeachesASkillBook()
    {
        fresh();
        Hero hero = member(0), friend = member(1);
        // HP 1 and stat 15 at 0 make the restore show its full values, 80 and 60. The medicine
        // count at index 6 is then 2.
        friend.setStat(10, 1);
        friend.setStat(15, 0);
        openOn(3);
        press(FIRE);
        assertTrue(flag("itemListFocused"));
        assertEquals(0, menuField("selectedRow"));          // 药
        press(FIRE);
        assertTrue((Boolean) menuField("choosingTarget"));
        press(DOWN);
        press(FIRE);
        assertEquals(80, friend.getStat(10));
        assertEquals(60, friend.getStat(15));
        assertEquals(2, Hero.itemCounts[6]);

        press(RIGHT);
        press(RIGHT);                                  // 秘籍 (横扫) needs 天运
        press(FIRE);
        expectMessage("需打通天眼天运功能");
        // Setting levels[0] to 1 opens what the book needs. After learning, a second use is
        // refused and itemCounts[9] stays at 1.
        hero.levels[0] = 1;
        press(FIRE);
        expectMessage("主角习得秘籍");
        assertTrue(hero.knowsSkill(11));
        assertEquals(1, Hero.itemCounts[9]);
        press(FIRE);
        expectMessage("主角已经习得此技能");
        assertEquals(1, Hero.itemCounts[9]);
    }

    @Test
    public void itemsTabRefusesSpecialAndBattleItems()
    {
        fresh();
        // Puts item 8 in the bag, so the 信物 entry exists to be tried.
        Hero.applyReward(8, 1);                        // 信物, the pick-up
        openOn(3);
        press(FIRE);
        press(RIGHT);                                  // 还魂丹
        press(FIRE);
        expectMessage("战斗中使用的物品");
        press(RIGHT);                                  // 信物
        press(FIRE);
        expectMessage("特殊物品,不能使用");
        // Neither refusal spends anything: counts 7 and 8 stay at 1, and no target chooser opens.
        assertEquals(1, Hero.itemCounts[7]);
        assertEquals(1, Hero.itemCounts[8]);
        assertFalse((Boolean) menuField("choosingTarget"));
    }

    @Test
    public void questTabScrollsTheQuestTitles()
    {
        fresh();
        // Three DOWN presses end with cursorRow 2 and eventIndex 1, so the list has scrolled by
        // one row. A fourth DOWN moves neither, and three UP presses bring both back to 0.
        for (int i = 0; i < 4; i++) {
            Hero.questIds.addElement("0");
        }
        press(KEY_7);
        assertEquals(4, intField("focusIndex"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(2, intField("cursorRow"));
        assertEquals(1, intField("eventIndex"));
        press(DOWN);
        assertEquals(1, intField("eventIndex"));
        press(UP);
        press(UP);
        press(UP);
        assertEquals(0, intField("cursorRow"));
        assertEquals(0, intField("eventIndex"));
    }

    /** 保存游戏/读取游戏 and 回主菜单 are checked in SaveLoadTest, 游戏帮助 in TitleMenuTest. */
    @Test
    public void systemTabTogglesTheSound()
    {
        fresh();
        openOn(5);
        moveTo("menuCursor", 2, DOWN);                 // 声音
        // Toggling twice leaves soundEnabled as the test found it for the tests that follow.
        boolean sound = GameLoader.soundEnabled;
        press(FIRE);
        assertNotEquals(sound, GameLoader.soundEnabled);
        press(FIRE);
        assertEquals(sound, GameLoader.soundEnabled);
        assertTrue(inGameMenu());
    }
}
