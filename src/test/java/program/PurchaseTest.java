/*
 * Drives the mall and the SMS purchase screen with key presses, then checks the static game state
 * in Hero, GameMenu, PurchaseMenu and SmsQuota. One game is started for the whole class, so values
 * left by one test, such as GameMenu.expMultiplier or a hero's level, are still there for the
 * next; tests therefore set the values they check before they act. openOffer goes from map to mall
 * list (21) to purchase screen (18), paid jumps the screen past the send straight to its reward,
 * and backToMap returns through 21 to the map (6).
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The 商城 on the map, the SMS purchase screen (18), its unpaid send, retry and back, and the rewards. */
public class PurchaseTest extends GameHarness
{
    /**
     * Runs once before all tests, not before each, so every test shares the game newGame sets up;
     * openOffer relies on it standing on the map, where the right soft key gives screen 21.
     */
    @BeforeClass
    public static void toMap()
    {
        newGame();
    }

    private static int sends()
    {
        // MicroEmulator's count of opened SMS connections; tests compare it before and after a key
        // press to count send attempts without a real network.
        return org.microemu.cldc.sms.Connection.opened;
    }

    /** From the map: right soft key, the offer at cursor row, then 确定 opens its purchase screen. */
    private static void openOffer(int row)
    {
        press(SOFT_RIGHT);
        assertEquals(21, GameMenu.screenState);
        // Assumes the list opens on its first row; rows and item numbers differ, for example row 2
        // opens item 3 in the unpaid test.
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
        assertEquals(18, GameMenu.screenState);
        // State 0 is the purchase screen before any send has been tried.
        assertEquals(0, PurchaseMenu.state);
    }

    @Test
    public void unpaidSendRetryAndBackFromTheMall()
    {
        // An earlier test can have bought item 3, which sets the multiplier to 2 and the quota
        // count to 1; resetting both lets the asserts below show that an unpaid send grants
        // nothing.
        GameMenu.expMultiplier = 1;
        SmsQuota.sentCounts[3] = 0;
        int money = Hero.money;
        openOffer(2);
        assertEquals(3, PurchaseMenu.purchaseItem);
        int before = sends();
        press(SOFT_LEFT);
        // With no payment behind the emulator the send ends in state 2, and the counter has risen
        // by exactly one.
        waitUntil("the failed send", () -> PurchaseMenu.state == 2);
        assertEquals(before + 1, sends());
        press(SOFT_LEFT);
        // Waiting on state 2 alone could pass at once, since state 2 is still left from the first
        // send; requiring two sends makes the wait cover the retry.
        waitUntil("the second failed send", () -> sends() == before + 2 && PurchaseMenu.state == 2);
        assertEquals(18, GameMenu.screenState);
        assertEquals(money, Hero.money);
        assertEquals(1, GameMenu.expMultiplier);
        assertEquals(0, SmsQuota.sentCounts[3]);
        // In state 2 the right soft key backs out to the mall list, and a second press closes the
        // mall.
        press(SOFT_RIGHT);
        assertEquals(21, GameMenu.screenState);
        press(SOFT_RIGHT);
        assertEquals(6, GameMenu.screenState);
        assertFalse((boolean) field(GameMenu.class, "inGameMenu"));
    }

    @Test
    public void mallCursorWrapsAndTheOpenMenuKeepsTheMallShut()
    {
        // up from the first row wraps to the last offer, 获取打折卡 (item 6)
        press(SOFT_RIGHT);
        press(UP);
        // Up from row 0 gives row 5, so the list has rows 0 to 5 and the cursor wraps; row 5 opens
        // item 6.
        assertEquals(5, field(GameMenu.class, "mallCursor"));
        // FIRE opens the offer just as the left soft key does in openOffer.
        press(FIRE);
        assertEquals(18, GameMenu.screenState);
        assertEquals(6, PurchaseMenu.purchaseItem);
        press(SOFT_RIGHT);
        assertEquals(21, GameMenu.screenState);
        press(SOFT_RIGHT);
        assertEquals(6, GameMenu.screenState);
        // with the in-game menu open, the right soft key closes it and opens no mall
        press(SOFT_LEFT);
        assertTrue((boolean) field(GameMenu.class, "inGameMenu"));
        // Same key as the mall's opener, but here it only closes the menu, and the screen stays 6.
        press(SOFT_RIGHT);
        assertFalse((boolean) field(GameMenu.class, "inGameMenu"));
        assertEquals(6, GameMenu.screenState);
    }

    /** Opens the purchase screen, then marks one message as sent (the test's own state 3) for item. */
    private static void paid(int item)
    {
        openOffer(0);
        // Overwrites the item after opening row 0, so any item number can be tested, including
        // ones not on a mall row.
        PurchaseMenu.purchaseItem = item;
        // Setting state 3 skips the SMS send; the screen itself moves to 4 once the reward is
        // applied.
        PurchaseMenu.state = 3;
        waitUntil("the purchase of item " + item, () -> PurchaseMenu.state == 4);
        // Five more frames run after state 4 before the caller checks rewards.
        frames(5);
    }

    private static void backToMap()
    {
        // After a purchase the left soft key leaves the screen, unlike state 2, where the right
        // one does.
        press(SOFT_LEFT);
        assertEquals(21, GameMenu.screenState);
        press(SOFT_RIGHT);
        assertEquals(6, GameMenu.screenState);
    }

    @Test
    public void eachItemGrantsItsRewardOnce()
    {
        Hero hero = Hero.stateMachineArray[0][0];
        int money = Hero.money;
        paid(0);
        // Item 0 adds 12000 money and leaves its quota count at 0, while items 3 and 10 below
        // raise theirs to 1.
        assertEquals(money + 12000, Hero.money);
        assertEquals(0, SmsQuota.sentCounts[0]);
        backToMap();

        money = Hero.money;
        int level = hero.stats[0];
        paid(1);
        assertEquals(level + 3, hero.stats[0]);
        assertEquals(money + 2000, Hero.money);
        assertEquals(0, SmsQuota.sentCounts[1]);
        backToMap();

        paid(3);
        assertEquals(2, GameMenu.expMultiplier);
        assertEquals(1, SmsQuota.sentCounts[3]);
        backToMap();

        paid(5);
        assertEquals(1, GameMenu.cameraMode);
        backToMap();

        paid(6);
        assertTrue(GameMenu.doubleExp);
        backToMap();

        // Cleared first so that item 8 copying stats[11] into stats[10] is visible even when both
        // were already equal.
        hero.stats[10] = 0;
        paid(8);
        assertEquals(hero.stats[11], hero.stats[10]);
        assertEquals(0, SmsQuota.sentCounts[8]);
        backToMap();

        int points = Hero.sharedPoints;
        paid(11);
        assertEquals(points + 10, Hero.sharedPoints);
        backToMap();

        money = Hero.money;
        paid(10);
        assertTrue(Hero.levelCapRemoved);
        assertEquals(99, Hero.maxLevel);
        assertEquals(money + 2000, Hero.money);
        assertEquals(1, SmsQuota.sentCounts[10]);
        backToMap();
    }

    @Test
    public void capPurchaseRepeatsTheBlockedExperience()
    {
        Hero hero = Hero.stateMachineArray[0][0];
        Hero.levelCapRemoved = false;
        Hero.maxLevel = 30;
        hero.stats[0] = 30;
        hero.stats[1] = 0;
        // At level 30 with cap 30, this reward cannot raise a level; buying item 4 lifts the cap
        // to 99 and replays it, so the level goes 30 to 31.
        Hero.rewards[0] = 3100 * Hero.partySizes[0];
        paid(4);
        assertTrue(Hero.levelCapRemoved);
        assertEquals(99, Hero.maxLevel);
        assertEquals(31, hero.stats[0]);
        // Cleared so later tests and battles do not receive the same reward again.
        Hero.rewards[0] = 0;
        assertTrue(GameMenu.inResult);
        backToMap();
        press(FIRE);
        // The result shown after the replayed reward is closed by FIRE on the map.
        assertFalse(GameMenu.inResult);
    }

    @Test
    public void quotaAndFlagsSurviveSaveAndLoad()
    {
        GameMenu.expMultiplier = 2;
        Hero.levelCapRemoved = true;
        GameMenu.cameraMode = 1;
        GameMenu.doubleExp = true;
        Hero.maxLevel = 99;
        // Every value is set away from its default, saved, then overwritten, so a field the save
        // misses would fail its assert after loadGame.
        PurchaseMenu.enabledFlags[2] = false;
        SmsQuota.sentCounts[5] = 1;
        // A count of 3 checks that values above 1 survive the save too.
        SmsQuota.sentCounts[17] = 3;
        PurchaseMenu.saveGame();

        GameMenu.expMultiplier = 1;
        Hero.levelCapRemoved = false;
        GameMenu.cameraMode = -1;
        GameMenu.doubleExp = false;
        Hero.maxLevel = 30;
        PurchaseMenu.enabledFlags[2] = true;
        SmsQuota.sentCounts[5] = 0;
        SmsQuota.sentCounts[17] = 0;
        PurchaseMenu.loadGame();

        assertEquals(2, GameMenu.expMultiplier);
        assertTrue(Hero.levelCapRemoved);
        assertEquals(1, GameMenu.cameraMode);
        assertTrue(GameMenu.doubleExp);
        assertEquals(99, Hero.maxLevel);
        assertFalse(PurchaseMenu.enabledFlags[2]);
        assertEquals(1, SmsQuota.sentCounts[5]);
        assertEquals(3, SmsQuota.sentCounts[17]);
        // Put back because the game is shared with the other tests.
        PurchaseMenu.enabledFlags[2] = true;
    }
}
