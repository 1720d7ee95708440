/*
 * Saves and loads the way a player does, through the title (4), the in-game 系统 page and the slot
 * screen (19), and compares everything a save holds as one string taken before and after. title,
 * map, option, system and slot move cursors by key presses in bounded loops and then assert the
 * cursor landed, so a menu that does not move fails instead of hanging. changeParty alters the
 * parts a save holds and state() renders them, so a changed party must differ from the saved
 * string until a load restores it. The last test skips the screens and calls the record writers
 * and readers directly.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameData;
import unnamed.WorldData;

/** Save to a slot and load it (in game, from the title and from screen 11); slot labels; 回主菜单. */
public class SaveLoadTest extends GameHarness
{
    /** To the title from wherever the game stands: the start prompt, or the map through 系统 → 回主菜单 → 是. */
    static void title()
    {
        startGame();
        waitUntil("the prompt, the title or the map",
                () -> GameMenu.screenState == 13 || GameMenu.screenState == 4 || GameMenu.screenState == 6);
        // Only the map needs the menu path (系统 entry 4, then 是 on screen 16); from the prompt or
        // the title, toTitle finishes the trip.
        if (GameMenu.screenState == 6) {
            system(4);
            waitUntil("the 回主菜单 prompt", () -> GameMenu.screenState == 16);
            press(SOFT_LEFT);
        }
        toTitle();
    }

    /** On the map, menu closed. */
    static void map()
    {
        title();
        option(0);
        waitUntil("the start map", () -> GameMenu.screenState == 6);
        frames(3);
    }

    /** On the title: moves to entry n (0 新游戏, 1 继续游戏) and presses OK. */
    static void option(int n)
    {
        // At most six presses, stepping left when the cursor is past n and right otherwise; the
        // assert below catches a cursor that never reaches n.
        for (int i = 0; i < 6 && (Integer) field(GameMenu.class, "optionCursor") != n; i++) {
            press((Integer) field(GameMenu.class, "optionCursor") > n ? LEFT : RIGHT);
        }
        assertEquals(n, field(GameMenu.class, "optionCursor"));
        press(FIRE);
    }

    /** Opens the in-game menu on its 系统 page and picks entry n (0 保存游戏, 1 读取游戏, 4 回主菜单). */
    static void system(int n)
    {
        // Opens the menu only when it is closed, since the same key would close an open one.
        if (!(Boolean) field(GameMenu.class, "inGameMenu")) {
            press(SOFT_LEFT);
        }
        // Focus 5 is the 系统 page; left presses stop there, bounded at six.
        for (int i = 0; i < 6 && (Integer) field(GameMenu.class, "focusIndex") != 5; i++) {
            press(LEFT);
        }
        for (int i = 0; i < 5 && (Integer) field(GameMenu.class, "menuCursor") != n; i++) {
            press(DOWN);
        }
        assertEquals(n, field(GameMenu.class, "menuCursor"));
        press(FIRE);
    }

    /** On screen 19: moves the cursor to slot s and presses OK. */
    static void slot(int s)
    {
        waitUntil("the slot screen", () -> GameMenu.screenState == 19);
        // Slots are reached by DOWN presses only, at most three; the assert catches a cursor left
        // on another slot.
        for (int i = 0; i < 3 && GameLoader.menuIndex != s; i++) {
            press(DOWN);
        }
        assertEquals(s, GameLoader.menuIndex);
        press(FIRE);
    }

    static Hero leader()
    {
        return Hero.getHero(0, 0);
    }

    /** Changes money, bag, level, stats, equipment, inner power, quests and position the way the game does. */
    static void changeParty(int exp, int item, int n, int weapon, int tier, int dx)
    {
        // Each argument drives a separate part of the save: n adds n*10 money, n of item and one
        // quest id; exp levels the leader; weapon goes into stat 2 before refresh; tier sets
        // levels[0] and tier+1 sets progress[0]; dx moves the sprite. For example changeParty(250,
        // 6, 3, 1, 2, 16) adds 30 money and quest "3" and moves 16 pixels right.
        Hero.money += n * 10;
        Hero.applyReward(item, n);
        leader().levelUp(exp);
        leader().setStat(2, weapon);
        leader().refresh(true);
        leader().levels[0] = tier;
        leader().progress[0] = tier + 1;
        Hero.sharedPoints += n;
        Hero.questIds.addElement(String.valueOf(n));
        Hero.heroSprite.setPosition(Hero.heroSprite.pixelX + dx, Hero.heroSprite.pixelY);
    }

    /** Everything a save holds, as one string to compare. */
    static String state()
    {
        StringBuilder b = new StringBuilder();
        b.append(Hero.money).append(' ').append(java.util.Arrays.toString(Hero.itemCounts)).append(' ')
                .append(Hero.sharedPoints).append(' ').append(Hero.questIds).append(' ').append(Hero.takenPickups)
                .append(" map ").append(GameLoader.currentMap).append(" at ").append(Hero.heroSprite.pixelX)
                .append(',').append(Hero.heroSprite.pixelY).append(" party ").append(Hero.partySizes[0]);
        // Walks only the first partySizes[0] heroes, so a save that lost or gained a member
        // changes the string too.
        for (int i = 0; i < Hero.partySizes[0]; i++) {
            Hero h = Hero.getHero(0, i);
            b.append(java.util.Arrays.toString(h.stats)).append(java.util.Arrays.toString(h.learnedSkills))
                    .append(java.util.Arrays.toString(h.levels)).append(java.util.Arrays.toString(h.progress))
                    .append(h.points).append(' ').append(h.classId);
        }
        return b.toString();
    }

    /** Changes the map as a door does, and waits for it. */
    static void goTo(int map)
    {
        Hero.goTo(map, WorldData.mapStarts[map][0], WorldData.mapStarts[map][1]);
        // transitionX below zero marks the map change as finished; map number and screen alone can
        // be true before the change is done.
        waitUntil("map " + map, () -> GameLoader.currentMap == map && GameMenu.screenState == 6 && !Hero.busy
                && (Integer) field(GameMenu.class, "transitionX") < 0);
        frames(3);
    }

    @Test
    public void saveInGameThenLoadRestoresTheParty()
    {
        map();
        goTo(1);
        changeParty(250, 6, 3, 1, 2, 16);
        String saved = state();
        int level = leader().getStat(0);
        system(0);
        slot(1);
        String label = GameLoader.savedTimes[1];
        // The label starts with the leader's level after "Lv:0"; a level of 5 gives "Lv:05  时间:".
        assertTrue(label, label.startsWith("Lv:0" + level + "  时间:"));
        assertTrue(label, label.endsWith("t场景:" + GameData.locationNames[1]));
        // Saving leaves the slot screen open, so the back key is needed to return to the game, and
        // a second press closes the menu.
        assertEquals("the slot screen stays after a save", 19, GameMenu.screenState);
        press(SOFT_RIGHT);
        assertEquals("back returns to the game", 6, GameMenu.screenState);
        assertTrue("to its menu", (Boolean) field(GameMenu.class, "inGameMenu"));
        press(SOFT_RIGHT);

        goTo(0);
        // Changes everything again in the other direction so that a load which restored nothing
        // would fail the equality below, not pass by chance.
        changeParty(2000, 7, 1, 0, 0, -32);
        assertFalse(saved.equals(state()));
        system(1);
        slot(1);
        waitUntil("the loaded map", () -> GameMenu.screenState == 6);
        assertEquals(saved, state());
        assertFalse("the menu is closed on the loaded map", (Boolean) field(GameMenu.class, "inGameMenu"));
    }

    @Test
    public void anEmptySlotCannotBeLoadedAndBackReturnsToTheTitle()
    {
        title();
        option(1);
        waitUntil("the slot screen", () -> GameMenu.screenState == 19);
        assertEquals("the load title", 1, field(GameMenu.class, "menuCursor"));
        // The label "null" marks slot 2 as empty.
        assertEquals("null", GameLoader.savedTimes[2]);
        slot(2);
        frames(3);
        // Choosing an empty slot keeps screen 19; back then goes to the title, where this slot
        // screen was opened.
        assertEquals("暂无记录 is refused", 19, GameMenu.screenState);
        press(SOFT_RIGHT);
        assertEquals(4, GameMenu.screenState);
    }

    @Test
    public void mainMenuUnloadsTheLevelThenContinueLoadsFromTheRecords()
    {
        map();
        changeParty(120, 9, 2, 1, 1, 48);
        String saved = state();
        system(0);
        slot(0);
        press(SOFT_RIGHT);
        system(4);
        waitUntil("the 回主菜单 prompt", () -> GameMenu.screenState == 16);
        // 否 returns to the game with the menu still open; 是 below goes to the title.
        press(SOFT_RIGHT);
        assertEquals("否 returns to the game", 6, GameMenu.screenState);
        assertTrue("with the menu open", (Boolean) field(GameMenu.class, "inGameMenu"));
        system(4);
        waitUntil("the 回主菜单 prompt", () -> GameMenu.screenState == 16);
        press(SOFT_LEFT);
        assertEquals(4, GameMenu.screenState);
        // The private tileLayers field is null after 回主菜单, so continuing has to build the level
        // again from the records.
        assertNull("the level is unloaded", field(TileMap.class, "tileLayers"));

        // as after a restart: nothing in memory but the records
        GameLoader.savedTimes[0] = "null";
        Hero.clearState();
        Hero.takenPickups.removeAllElements();
        option(1);
        waitUntil("the slot screen", () -> GameMenu.screenState == 19);
        // Opening the slot screen reads the labels back from the records.
        assertTrue("the label is read back", GameLoader.savedTimes[0].startsWith("Lv:"));
        slot(0);
        waitUntil("the loaded map", () -> GameMenu.screenState == 6);
        assertEquals(saved, state());
    }

    @Test
    public void screen11OffersTheLastSave()
    {
        map();
        system(0);
        slot(0);
        // The first press leaves the slot screen and the second closes the menu.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        String saved = state();
        // Money is changed so a successful load is visible as the saved value coming back.
        Hero.money += 1;
        // a declined paid revive leaves the map this way (PurchaseMenu)
        TileMap.pause(-2);
        waitUntil("读取上次保存的游戏吗？", () -> GameMenu.screenState == 11);
        // 否 goes to the title; the second round below answers 是 and reaches the slot screen in
        // load mode.
        press(SOFT_RIGHT);
        assertEquals("否 goes to the title", 4, GameMenu.screenState);
        option(0);
        waitUntil("the start map", () -> GameMenu.screenState == 6);
        Hero.money += 1;
        TileMap.pause(-2);
        waitUntil("读取上次保存的游戏吗？", () -> GameMenu.screenState == 11);
        press(SOFT_LEFT);
        assertEquals(19, GameMenu.screenState);
        assertEquals("the load title", 1, field(GameMenu.class, "menuCursor"));
        slot(0);
        waitUntil("the loaded map", () -> GameMenu.screenState == 6);
        assertEquals(saved, state());
    }

    @Test
    public void theRecordsReadBackWhatWasWritten()
    {
        map();
        Hero.clearState();
        Hero.getHero(0, 1).levelUp(500);
        Hero.getHero(0, 1).learnSkill(16);
        Hero.getHero(0, 1).points = 7;
        Hero.money = 4321;
        Hero.currentCategory = 1;
        Hero.takenPickups.addElement(new Integer(3));
        Hero.questIds.addElement("2");
        Hero.sharedPoints = 9;
        GameMenu.blurEnabled = true;
        for (int i = 0; i < Hero.actionIds.length; i++) {
            for (int j = 0; j < Hero.actionIds[i].length; j++) {
                // Distinct values per entry, i*100+j for actions and i+j+1 for slot positions, so
                // an entry read back in the wrong place shows up in the compare.
                Hero.actionIds[i][j] = (short) (i * 100 + j);
            }
            for (int j = 0; j < Hero.slotY[i].length; j++) {
                Hero.slotY[i][j] = (byte) (i + j + 1);
                // slotX rows can be shorter than slotY rows, so only indexes inside slotX are
                // written.
                if (j < Hero.slotX[i].length) {
                    Hero.slotX[i][j] = (byte) (i - j);
                }
            }
            // Odd indexes unlocked, even ones locked, so both values must survive.
            Hero.unlocked[i] = i % 2 == 1;
        }
        GameMenu.storyRow = 0;
        String party = state();
        String persons = java.util.Arrays.deepToString(Hero.actionIds) + java.util.Arrays.deepToString(Hero.slotX)
                + java.util.Arrays.deepToString(Hero.slotY) + java.util.Arrays.toString(Hero.unlocked);
        // Writes slot 2 of store "T", its header first, then the person state and the hero data,
        // and the next block reads them back in the same order.
        Hero.prepareRecord("T", 2);
        GameLoader.savePersonState("T");
        Hero.save("T");

        // Everything the records hold is reset before reading, so each assert below can only pass
        // from the records.
        Hero.clearState();
        Hero.takenPickups.removeAllElements();
        Hero.sharedPoints = 0;
        GameMenu.blurEnabled = false;
        for (int i = 0; i < Hero.actionIds.length; i++) {
            java.util.Arrays.fill(Hero.actionIds[i], (short) 0);
            java.util.Arrays.fill(Hero.slotX[i], (byte) 0);
            java.util.Arrays.fill(Hero.slotY[i], (byte) 0);
            Hero.unlocked[i] = false;
        }
        GameLoader.loadPersonState("T");
        Hero.load("T");
        // The header read back names slot 2 and record 1; saveHeader[2] is the map saved.
        assertTrue(Hero.checkSlot("T", 2, 1, null));
        assertEquals(0, Hero.saveHeader[1]);
        assertEquals(GameLoader.currentMap, Hero.saveHeader[2]);
        assertTrue(GameMenu.blurEnabled);
        assertEquals(persons, java.util.Arrays.deepToString(Hero.actionIds) + java.util.Arrays.deepToString(Hero.slotX)
                + java.util.Arrays.deepToString(Hero.slotY) + java.util.Arrays.toString(Hero.unlocked));
        assertEquals(party, state());
        // the leader will stand where it was once the map is placed
        assertEquals(Hero.heroSprite.pixelX, field(Hero.class, "enterX"));
        assertEquals(Hero.heroSprite.pixelY, field(Hero.class, "enterY"));
        setField(Hero.class, "enterX", -1);

        // A store that was never written gives no save.
        assertFalse("no record store: no save", Hero.checkSlot("U", 2, 1, null));
        GameLoader.savedTimes[2] = "null";
        // Writing "null" and reading it back over "x" shows an empty slot's label survives the
        // records.
        GameLoader.saveTimes();
        GameLoader.savedTimes[2] = "x";
        GameLoader.loadTimes();
        assertEquals("null", GameLoader.savedTimes[2]);
    }
}
