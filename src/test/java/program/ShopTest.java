/*
 * Enters the shop (screen 14) from the map, then tests buying, selling, refusals and the discount
 * through the shop's list and its result dialog. inTheShop reuses a shop left open by the previous
 * test, or walks from a fresh map to the counter and presses FIRE until the shop opens. Tests set
 * the money and bag counts they need and put changed counts back, as the game is shared. The
 * helpers read private GameMenu fields: actionChoice as the tab, currentMapName as the price tip
 * and dialogLines as the dialog text.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.GameDataTables;

/**
 * The shop (screen 14), opened by the shop area's event on map 0 (box 40..72 x 40..72).
 * Goods of shop 0: 木剑 (id 1, price 100) first; the bag of a new game starts with 木剑 x1, 药 (id 6, price 20, a
 * consumable) x3 and money 500; 信物 (id 8) is a special item.
 */
public class ShopTest extends GameHarness
{
    /** Every test starts on the 买入 tab of the shop, entered from the map. */
    @Before
    public void inTheShop()
    {
        startGame();
        // Screen 5 is the loading screen; deciding before it ends could see neither the map nor
        // the shop.
        waitUntil("no loading", () -> GameMenu.screenState != 5);
        if (GameMenu.screenState == 14) {
            // Clears any dialog a previous test left open and returns to the 买入 tab before reusing
            // the shop.
            GameMenu.inResult = false;
            if (tab() == 1) {
                press(LEFT);
            }
            return;
        }
        freshMap();
        // Walks left until x is at most 56, inside the counter box 40..72, then up until its event
        // starts a dialog.
        walk(LEFT, () -> Hero.heroSprite.pixelX <= 56);
        walk(UP, GameHarness::inDialog);
        // At most six FIREs step through the dialog until the shop opens.
        for (int i = 0; i < 6 && GameMenu.screenState != 14; i++) {
            press(FIRE);
        }
        assertEquals("the shop counter's event opens the shop", 14, GameMenu.screenState);
        assertEquals(0, tab());
    }

    @After
    public void noDiscount()
    {
        // doubleExp also acts as the discount flag, so a test that set it must not leave the next
        // test buying at 80 percent.
        GameMenu.doubleExp = false;
    }

    @Test
    public void j11BuyAndSellThenBackToTheMap()
    {
        Hero.money = 500;                  // as a new game (an earlier test may have spent)
        Hero.itemCounts[1] = 1;
        Hero.itemCounts[6] = 3;
        Item list = (Item) field(GameMenu.class, "choiceMenu");
        assertEquals(GameDataTables.shopItems[0].length, rows(list));
        // List values are item id times 13: 木剑, id 1, gives 13, and 药, id 6, gives 78.
        assertEquals("木剑 is the first of the goods", 13, list.selectedValue(0));
        assertTrue(tip(), tip().startsWith("价格:100 "));
        press(FIRE);
        assertTrue(GameMenu.inResult);
        assertEquals("购买", lines()[0]);
        assertEquals("取消", lines()[1]);
        // The first line, 购买, is selected by default: 500 - 100 leaves 400 and one more sword.
        press(FIRE);
        assertFalse(GameMenu.inResult);
        assertEquals(400, Hero.money);
        assertEquals(2, Hero.itemCounts[1]);
        // 取消 buys nothing
        press(FIRE);
        // Moving to 取消 before confirming.
        press(DOWN);
        press(FIRE);
        assertEquals(400, Hero.money);
        assertEquals(2, Hero.itemCounts[1]);

        press(RIGHT);
        assertEquals("卖出", 1, tab());
        assertEquals("the bag's first item", 13, list.selectedValue(0));
        assertTrue(tip(), tip().startsWith("卖价:50 "));
        press(FIRE);
        assertEquals("卖出", lines()[0]);
        press(FIRE);
        // Selling pays half the price: 400 + 50 = 450.
        assertEquals("half the price", 450, Hero.money);
        assertEquals(1, Hero.itemCounts[1]);
        while (list.selectedValue(0) != 6 * 13) {
            press(DOWN);
        }
        assertTrue(tip(), tip().startsWith("卖价:2"));
        press(FIRE);
        press(FIRE);
        // 药 costs 20 and sells for a tenth, 2: 450 + 2 = 452.
        assertEquals("a tenth for a consumable", 452, Hero.money);
        assertEquals(2, Hero.itemCounts[6]);
        assertEquals("the list keeps its row after a sale", 6 * 13, list.selectedValue(0));

        press(RIGHT);
        assertEquals("right again wraps to 买入", 0, tab());
        press(SOFT_RIGHT);
        assertEquals(6, GameMenu.screenState);
        hold(DOWN, 5);
        // The player could walk down past y 56, so the map takes input again.
        assertTrue("the map resumes", Hero.heroSprite.pixelY > 56);
    }

    @Test
    public void moneyShortAndAFullBagBuyNothing()
    {
        Hero.money = 99;
        press(FIRE);
        assertTrue(GameMenu.inResult);
        // 99 is one short of the sword's 100.
        assertEquals("金钱不足", lines()[0]);
        press(FIRE);
        assertFalse(GameMenu.inResult);
        assertEquals("the message returns to the shop", 14, GameMenu.screenState);
        assertEquals(99, Hero.money);

        Hero.money = 500;
        // 99 is the full count for one item in the bag; 98 below still takes one more.
        Hero.itemCounts[1] = 99;
        press(FIRE);
        assertEquals("包中该物品已满", lines()[0]);
        press(FIRE);
        assertEquals(500, Hero.money);
        assertEquals(99, Hero.itemCounts[1]);
        Hero.itemCounts[1] = 98;
        press(FIRE);
        press(FIRE);
        assertEquals("98 can still take one", 99, Hero.itemCounts[1]);
        assertEquals(400, Hero.money);
        Hero.itemCounts[1] = 1;
    }

    @Test
    public void specialItemsAreNotOffered()
    {
        Hero.itemCounts[8] = 1;
        press(RIGHT);
        Item list = (Item) field(GameMenu.class, "choiceMenu");
        boolean sword = false;
        for (int i = 0; i < rows(list); i++) {
            assertTrue("信物 is not listed", list.getValue(i, 0) != 8 * 13);
            // Finding the sword shows the list was filled, so the 信物 check is not passing on an
            // empty list.
            sword |= list.getValue(i, 0) == 13;
        }
        assertTrue(sword);
        Hero.itemCounts[8] = 0;
    }

    @Test
    public void theDiscountCardChargesEightyPercent()
    {
        GameMenu.doubleExp = true;
        Hero.money = 80;                   // enough for 木剑 only with the discount
        int owned = Hero.itemCounts[1];
        press(FIRE);
        assertEquals("购买", lines()[0]);
        press(FIRE);
        // With the discount the 100 price becomes 80, leaving exactly 0.
        assertEquals(0, Hero.money);
        assertEquals(owned + 1, Hero.itemCounts[1]);
        Hero.itemCounts[1] = (byte) owned;
    }

    private static int rows(Item list)
    {
        return (Integer) member(list, "rowCount");
    }

    private static int tab()
    {
        return (Integer) field(GameMenu.class, "actionChoice");
    }

    private static String tip()
    {
        return (String) field(GameMenu.class, "currentMapName");
    }

    private static String[] lines()
    {
        return (String[]) field(GameMenu.class, "dialogLines");
    }
}
