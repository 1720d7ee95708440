/*
 * Drives a new game through the harness and checks the start map end to end: title to loading to
 * map, walking and camera scrolling, NPC dialog and its quest, a pick-up, the door round trip
 * between maps 0 and 1, and an entry-only area event. Input is simulated by the harness's press,
 * hold and walk calls, and time is advanced with frames and waitUntil. Each step waits on
 * GameMenu.screenState, read here as 4 title, 5 loading and 6 map. Private GameMenu, TileMap and
 * GameLoader fields are read by reflection through field. Sprites are checked by walking the
 * active list in active.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameData;

/**
 * New game into the start map, walking, talking, pick-up, quest, door and back.
 * Map 0 (20x20 tiles of 16 px, border walls): the leader starts at (160,160) (feet, box 16x24 above them);
 * NPC node 0 at (100,104), door node 1 at (312,176) (reached by walking right along y 160),
 * pick-up node 2 at (240,240), shop area node 3 at 40..72 x 40..72. Map 1: door node 0 at (8,176).
 */
public class WorldTest extends GameHarness
{
    /** Every test starts from a new game on the start map. */
    @Before
    public void freshGame()
    {
        freshMap();
    }

    @Test
    public void j5NewGameLoadsTheStartMapWithTheLeader()
    {
        // The test then goes through screen states 4, 5 and 6 in order, pressing FIRE once at the
        // title.
        TileMap.pause(-3);
        waitUntil("the title", () -> GameMenu.screenState == 4);
        press(FIRE);
        waitUntil("the loading screen", () -> GameMenu.screenState == 5);
        // The loading screen's tip is held as label pieces, so the joined text must equal one
        // whole entry of GameData.loadingTips.
        String[] tip = (String[]) field(GameMenu.class, "commandLabels");
        assertNotNull(tip);
        assertTrue(Arrays.asList(GameData.loadingTips).contains(String.join("", tip)));
        waitUntil("the start map", () -> GameMenu.screenState == 6);
        frames(3);
        Hero leader = Hero.heroSprite;
        assertEquals(GameData.startMaps[0][0], GameLoader.currentMap);
        assertSame(leader, TileMap.focus);
        assertTrue(leader.visible && leader.active);
        assertEquals(160, leader.pixelX);
        assertEquals(160, leader.pixelY);
        assertTrue("the leader is in view", TileMap.overlaps(leader.hitbox, 0));
    }

    /**
     * The timeout turns a loading walk that never ends into a failure instead of a hung run.
     */
    @Test(timeout = 20000)
    public void aMapThatFailsToLoadEndsTheLoadingWalkAndKeepsTheMap()
    {
        int map = GameLoader.currentMap;
        // A missing map gives the return code 110, and the current map is left as it was.
        assertEquals(110, GameLoader.dispatchCommand(9, -1));  // there is no map 9
        assertEquals(map, GameLoader.currentMap);
    }

    @Test
    public void j6ArrowsWalkTheLeaderAndTheCameraFollows()
    {
        Hero leader = Hero.heroSprite;
        assertEquals(40, TileMap.camX);
        // Type 5 is the door sprite. It is absent until the view scrolls near it.
        assertFalse("the door is still out of view", active(5));
        hold(RIGHT, 8);
        assertTrue(leader.pixelX > 180);
        assertEquals(160, leader.pixelY);
        assertEquals(leader.pixelX - 120, TileMap.camX);
        assertTrue("the door spawns as the view reaches it", active(5));
        hold(LEFT, 50);
        // The camera clamps at 0 even though the leader's x minus 120 would be negative.
        assertEquals("the border wall stops the leader", 24, leader.pixelX);
        assertEquals("the camera stops at the map edge", 0, TileMap.camX);
        assertFalse("the door left with the view", active(5));
        hold(UP, 40);
        // The top wall tile spans y 0..16 and the box reaches 24 px above the feet, so the feet
        // stop at 16 + 24 = 40.
        assertEquals(40, leader.pixelY);
    }

    @Test
    public void j7OkFacingTheNpcPlaysItsPagesThenTheMapResumes()
    {
        walkToNpc();
        // pendingItem holds the sprite the leader is facing. Type 4 is the NPC.
        Hero npc = Hero.pendingItem;
        assertEquals(4, npc.typeId);
        press(FIRE);
        assertTrue((Boolean) field(GameMenu.class, "inDialog"));
        assertEquals(0, field(GameMenu.class, "dialogEvent"));
        assertEquals(0, field(GameMenu.class, "pageStart"));
        assertTrue("page 1: portrait left", (Boolean) field(GameMenu.class, "portraitLeft"));
        assertTrue("the actor of page 1 animates", npc.effectPending);
        Item box = (Item) field(GameMenu.class, "dialogBox");
        waitUntil("the page typed out", box::isDone);
        // The extra frames show that a finished page does not advance by itself. Only the
        // following OK moves pageStart from 0 to 5.
        frames(3);
        assertEquals("the page waits for OK", 0, field(GameMenu.class, "pageStart"));
        press(FIRE);
        assertEquals(5, field(GameMenu.class, "pageStart"));
        assertFalse("page 2: portrait right", (Boolean) field(GameMenu.class, "portraitLeft"));
        int x = Hero.heroSprite.pixelX;
        hold(LEFT, 5);
        // The left input held during the dialog must not move the leader.
        assertEquals("the map stands still during the dialog", x, Hero.heroSprite.pixelX);
        waitUntil("the page typed out", box::isDone);
        assertTrue((Boolean) field(GameMenu.class, "inDialog"));
        press(FIRE);
        assertFalse((Boolean) field(GameMenu.class, "inDialog"));
        // Ending the dialog opens the quest message, which takes its own OK.
        press(FIRE);                       // closes the quest message
        assertFalse(GameMenu.inResult);
        hold(DOWN, 5);
        assertTrue("the map resumes", Hero.heroSprite.pixelY > 128);
    }

    @Test
    public void j8TheNpcEventAddsItsQuestOnce()
    {
        walkToNpc();
        talk();
        assertTrue(GameMenu.inResult);
        assertEquals("任务更新", field(GameMenu.class, "lastMessage"));
        assertEquals("任务一", ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        assertEquals(Arrays.asList("0"), Hero.questIds);
        press(FIRE);
        assertFalse(GameMenu.inResult);
        assertFalse("the event has ended", Hero.busy);
        frames(2);
        assertNotNull("still facing the NPC", Hero.pendingItem);
        // Talking again while still facing the NPC adds no second quest and opens no result
        // message.
        talk();
        assertFalse("no second quest update", GameMenu.inResult);
        assertEquals(1, Hero.questIds.size());
    }

    @Test
    public void j8PickUpGivesItsItemOnceAndStaysGone()
    {
        hold(DOWN, 40);
        // The bottom wall starts at y 304 on the 320 px map, so the feet stop there. Moving up 16
        // frames then lines the box up with the pick-up's row.
        assertEquals("the bottom wall stops the leader", 304, Hero.heroSprite.pixelY);
        hold(UP, 16);
        walk(RIGHT, () -> Hero.pendingItem != null);
        Hero item = Hero.pendingItem;
        assertEquals(168, item.typeId);
        // The leader stops 14 px short of the pick-up at x 240 while the pick-up still stands
        // there.
        assertEquals("the pick-up blocks", 226, Hero.heroSprite.pixelX);
        int before = Hero.itemCounts[8];
        press(FIRE);
        assertEquals(before + 1, Hero.itemCounts[8]);
        assertTrue(GameMenu.inResult);
        assertEquals("获得:信物x1", ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        // After the pick-up, type 168 is no longer among the visible active sprites.
        assertFalse(active(168));
        press(FIRE);
        hold(RIGHT, 5);
        assertTrue("nothing blocks there now", Hero.heroSprite.pixelX > 226);
        // to map 1 and back: the pick-up does not come back
        walk(UP, () -> Hero.heroSprite.pixelY <= 160);
        walk(RIGHT, () -> GameMenu.screenState == 5);
        waitUntil("map 1", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 1);
        frames(20);
        walk(LEFT, () -> GameMenu.screenState == 5);
        waitUntil("map 0", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 0);
        frames(20);
        walk(DOWN, () -> Hero.heroSprite.pixelY >= 240);
        walk(LEFT, () -> Hero.heroSprite.pixelX <= 240);
        assertFalse(active(168));
        assertEquals(before + 1, Hero.itemCounts[8]);
    }

    @Test
    public void j8DoorLoadsTheOtherMapAndADoorThereLeadsBack()
    {
        // Sound is switched on so currentSound follows the map music. The finally block turns it
        // off again even if an assertion fails.
        GameLoader.soundEnabled = true;
        try {
            walk(RIGHT, () -> GameMenu.screenState == 5);
            waitUntil("map 1", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 1);
            frames(20);
            Hero leader = Hero.heroSprite;
            // Arrival points lie 32 px inside from the door just used: map 1's door at x 8 gives x
            // 40, and map 0's door at x 312 gives x 280.
            assertEquals(40, leader.pixelX);
            assertEquals(176, leader.pixelY);
            assertSame(leader, TileMap.focus);
            assertFalse(Hero.busy);
            assertTrue("map 1 shows the weather", field(TileMap.class, "particles") != null);
            assertEquals((int) GameData.mapMusic[1], field(GameLoader.class, "currentSound"));
            walk(LEFT, () -> GameMenu.screenState == 5);
            waitUntil("map 0", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 0);
            frames(20);
            assertEquals(280, Hero.heroSprite.pixelX);
            assertEquals(176, Hero.heroSprite.pixelY);
            assertNull("no weather on map 0", field(TileMap.class, "particles"));
            assertEquals((int) GameData.mapMusic[0], field(GameLoader.class, "currentSound"));
        } finally {
            GameLoader.soundEnabled = false;
        }
    }

    @Test
    public void anAreaStartsItsEventOnEntryOnlyAndDoesNotBlock()
    {
        // x 56 is inside the area's 40..72 range, so walking up enters the area from below and its
        // event starts.
        walk(LEFT, () -> Hero.heroSprite.pixelX <= 56);
        walk(UP, () -> (Boolean) field(GameMenu.class, "inDialog"));
        assertEquals("the shop counter's event", 1, field(GameMenu.class, "dialogEvent"));
        press(FIRE);
        // The dialog may still be open after one OK, so a second OK is sent only in that case.
        if ((Boolean) field(GameMenu.class, "inDialog")) {
            press(FIRE);
        }
        assertFalse((Boolean) field(GameMenu.class, "inDialog"));
        assertFalse(Hero.busy);
        // The area's event opens a shop, and SOFT_RIGHT closes it before walking on.
        press(SOFT_RIGHT);                 // leaves the shop that the event opened (ShopTest)
        hold(UP, 2);
        assertFalse("standing in the area does not start it again", (Boolean) field(GameMenu.class, "inDialog"));
        hold(UP, 20);
        // The leader passes through the area up to the wall stop at y 40.
        assertEquals("the area does not block; the wall does", 40, Hero.heroSprite.pixelY);
    }

    /** A visible sprite of this type is in the active list. */
    private static boolean active(int type)
    {
        // The active list is singly linked from Sprite.head through next. Invisible sprites of the
        // type do not count.
        for (Sprite s = Sprite.head; s != null; s = s.next) {
            if (s.typeId == type && s.visible) {
                return true;
            }
        }
        return false;
    }
}
