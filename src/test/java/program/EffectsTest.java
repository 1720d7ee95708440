/*
 * Drives the game through map 1's trigger areas and the flight key, then follows each effect
 * through GameMenu and TileMap statics as the game loop runs frame by frame. Before each test,
 * freshMap starts a new game and every map's first encounter entry is set to -1 so that no battle
 * interrupts the walking. The saved GROUPS values are written back afterwards. toMap1 and
 * enterArea bring the leader into an area and page through its dialog, and waitUntil then tracks
 * each effect until it ends. drawFrame pauses the loop to render one frame into an image so that
 * pixels can be checked.
 */
package program;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.WorldData;

/**
 * Event effects and the flight landing screen (20).
 * Map 1 (reached by the door east of the start): the leader arrives at (40,176); trigger areas at y 56..88,
 * x 64..96 (event 2: narration, then bars opening), 144..176 (event 3: letterbox, credits, sweep, shake)
 * and 224..256 (event 4: rain, blur, flash). A short wall stands at row 5, x 80..127.
 */
public class EffectsTest extends GameHarness
{
    /**
     * Key code the canvas receives for the star key. With cameraMode at -1 it leaves the map
     * screen unchanged. With cameraMode 1 it opens the landing screen (20).
     */
    private static final int STAR = 42;

    /** The maps' enemy groups as the data set has them. */
    private static final byte[] GROUPS = new byte[WorldData.mapEncounters.length];

    static {
        // Runs once when the class loads, before any @Before has cleared the entries, so noFlight
        // has the data set's own values to put back.
        for (int map = 0; map < GROUPS.length; map++) {
            GROUPS[map] = WorldData.mapEncounters[map][0];
        }
    }

    /** Every test starts from a new game on the start map. */
    @Before
    public void freshGame()
    {
        for (int map = 0; map < WorldData.mapEncounters.length; map++) {
            WorldData.mapEncounters[map][0] = -1;   // no battles on the way (restored after)
        }
        // freshMap reaches a new game on screen 6 from whatever screen the previous test left. The
        // encounters are already cleared when the map loads.
        freshMap();
    }

    /**
     * Runs after every test, whether it passed or failed. Resetting cameraMode stops a flight
     * purchase set in one test from letting STAR open flight in the next.
     */
    @After
    public void noFlight()
    {
        GameMenu.cameraMode = -1;
        for (int map = 0; map < WorldData.mapEncounters.length; map++) {
            WorldData.mapEncounters[map][0] = GROUPS[map];
        }
    }

    /**
     * Area at x 64 (event 2). While the narration runs with creditMode 2, the bars are held at
     * centerY. The narration stops itself at creditScrollY centerY - 25. letterboxMode 1 then
     * closes the bars to letterboxTopHeight, and mode -1 marks them gone.
     */
    @Test
    public void j14NarrationScrollsToTheCentreAndEndsThenTheBarsOpenAndGo()
    {
        toMap1();
        enterArea(64);
        assertTrue("the narration screen", GameMenu.narrationActive);
        assertArrayEquals(new String[] {"旁白", "结束"}, GameMenu.creditLines);
        assertEquals(2, GameMenu.creditMode);
        assertEquals("the bars wait behind the narration", GameCanvas.centerY, GameMenu.letterboxTop);
        waitUntil("the narration ends by itself", () -> !GameMenu.narrationActive);
        assertEquals("stopped with the two lines centred", GameCanvas.centerY - 25, GameMenu.creditScrollY);
        assertEquals(1, GameMenu.letterboxMode);
        waitUntil("the bars close in to their height", () -> GameMenu.letterboxTop <= GameMenu.letterboxTopHeight);
        assertEquals(GameMenu.letterboxBottomHeight, GameMenu.letterboxBottom);
        waitUntil("the bars go", () -> GameMenu.letterboxMode == -1);
        // The leader must get below y 100 when DOWN is held, which shows that input moves him
        // again once the bars are gone.
        hold(DOWN, 3);
        assertTrue("the leader walks again", Hero.heroSprite.pixelY > 100);
    }

    @Test
    public void j14TheRightSoftKeySkipsTheNarrationWithoutOpeningTheMall()
    {
        toMap1();
        enterArea(64);
        assertTrue(GameMenu.narrationActive);
        frames(5);
        int y = GameMenu.creditScrollY;
        // After 5 frames the scroll position must lie strictly between the screen's bottom and the
        // stop point centerY - 25, so the skip is tested in the middle of the scroll.
        assertTrue("the lines scroll up", y < GameCanvas.screenHeight && y > GameCanvas.centerY - 25);
        press(SOFT_RIGHT);
        assertFalse(GameMenu.narrationActive);
        // screenState still 6 shows that the right soft key only ended the narration and opened no
        // other screen.
        assertEquals("still on the map", 6, GameMenu.screenState);
        waitUntil("the bars go", () -> GameMenu.letterboxMode == -1);
    }

    @Test
    public void j14LetterboxCreditsSweepAndShakePlayOverTheMapThenEnd()
    {
        toMap1();
        enterArea(144);
        assertEquals(0, GameMenu.letterboxMode);
        assertTrue(GameMenu.creditsActive);
        assertArrayEquals(new String[] {"鸣谢", "制作"}, GameMenu.creditLines);
        assertTrue(GameMenu.menuOpen);
        // shakingX and shakingY are private statics of TileMap, read through reflection. Only the
        // sideways shake is on.
        assertTrue((Boolean) field(TileMap.class, "shakingX"));
        assertFalse((Boolean) field(TileMap.class, "shakingY"));
        assertTrue("the camera shakes sideways", cameraMoves());
        waitUntil("the shake ends", () -> !(Boolean) field(TileMap.class, "shakingX"));
        frames(2);
        assertFalse("the camera is still", cameraMoves());
        waitUntil("the bars grow to their height", () -> GameMenu.letterboxTop >= GameMenu.letterboxTopHeight);
        assertTrue(GameMenu.creditsTime > 15);
        assertTrue("the credits are still on", GameMenu.creditsActive);
        // sweepFrame is a field of the GameMenu object, not a static, so it is read with
        // menuField.
        waitUntil("the sweep's four frames shown", () -> (Integer) menuField("sweepFrame") > 4);
        assertTrue(GameMenu.menuOpen);
        int[] screen = drawFrame();
        // The image is 240 pixels wide, so 5 * 240 + 5 is pixel (5,5) in the top bar and 315 * 240
        // + 5 is (5,315) near the bottom of the 320-high screen. Masking with 0xffffff drops alpha
        // so that only black RGB is compared.
        assertEquals("the top bar is drawn after the sweep", 0, screen[5 * 240 + 5] & 0xffffff);
        assertEquals("the bottom bar too", 0, screen[315 * 240 + 5] & 0xffffff);
        waitUntil("the sweep ends", () -> !GameMenu.menuOpen);
        assertEquals("the sweep image is let go", null, menuField("sweepImage"));
        assertTrue("the bars and credits stay longer", GameMenu.letterboxMode == 0 && GameMenu.creditsActive);
        waitUntil("the bars and credits end", () -> GameMenu.letterboxMode == -1 && !GameMenu.creditsActive);
        // The last line sits at screenHeight + 25 - creditsTime. With creditsTime 40, that is 320
        // + 25 - 40 = 305, which must be above the band's top edge plus 5.
        assertTrue("the last line has scrolled out of the band", GameCanvas.screenHeight + 25 - GameMenu.creditsTime
                < GameCanvas.screenHeight - GameMenu.letterboxBottomHeight + 5);
        // Leaving the area downwards and walking back in triggers event 3 again. The sweep must
        // restart at frame 1 and not carry on from its old frame.
        walk(DOWN, () -> Hero.heroSprite.pixelY >= 130);
        enterArea(144);
        assertTrue(GameMenu.menuOpen);
        frames(2);
        assertEquals("the sweep plays again from its first frame", 1, menuField("sweepFrame"));
        waitUntil("the second play ends", () -> GameMenu.letterboxMode == -1);
    }

    @Test
    public void j14RainBlurAndFlashPlayOverTheMapThenEnd()
    {
        toMap1();
        enterArea(224);
        assertTrue(GameMenu.rainEnabled);
        assertTrue(GameMenu.blurEnabled);
        assertTrue((Boolean) field(TileMap.class, "flashing"));
        // Opening the menu with the left soft key is refused while the effects run, so the state
        // stays on the map (6).
        press(SOFT_LEFT);
        assertEquals("no menu while it rains", 6, GameMenu.screenState);
        waitUntil("the flash ends", () -> !(Boolean) field(TileMap.class, "flashing"));
        assertTrue(GameMenu.rainEnabled && GameMenu.blurEnabled);
        waitUntil("the rain and blur end", () -> !GameMenu.rainEnabled && !GameMenu.blurEnabled);
    }

    @Test
    public void j15StarDoesNothingWithoutTheFlightPurchase()
    {
        assertEquals(-1, GameMenu.cameraMode);
        press(STAR);
        frames(2);
        assertEquals(6, GameMenu.screenState);
        assertTrue(Hero.heroSprite.active);
    }

    @Test
    public void j15TheLeaderFliesOverWallsAndLandsOnlyOnAFreeTile()
    {
        GameMenu.cameraMode = 1;           // as a paid flight purchase sets it
        Hero leader = Hero.heroSprite;
        press(STAR);
        assertEquals("the landing screen", 20, GameMenu.screenState);
        assertFalse(leader.active);
        // The leader is inactive while flying, so UP carries him past walls to pixelY below 0. x
        // stays at the start column 160.
        walk(UP, () -> leader.pixelY < 0);
        assertEquals("flying ignores the walls", 160, leader.pixelX);
        press(STAR);
        assertEquals("off the map: refused", 20, GameMenu.screenState);
        assertTrue(GameMenu.invalidLanding);
        assertTrue(GameMenu.inResult);
        assertEquals("请选择正确的降落点.", ((String[]) field(GameMenu.class, "dialogLines"))[0]);
        press(FIRE);
        assertFalse(GameMenu.inResult);
        // pixelY 8 is on the border wall row, so landing there is refused just like landing off
        // the map.
        walk(DOWN, () -> leader.pixelY >= 8);
        press(STAR);
        assertEquals("on the border wall: refused", 20, GameMenu.screenState);
        press(FIRE);
        // At pixelY 64 the tile is free, so STAR lands and returns to the map with the leader
        // active again.
        walk(DOWN, () -> leader.pixelY >= 64);
        press(STAR);
        assertEquals("a free tile: landed", 6, GameMenu.screenState);
        assertFalse(GameMenu.invalidLanding);
        assertTrue(GameMenu.landed);
        assertTrue(leader.active);
        int y = leader.pixelY;
        // Twenty frames of UP stop at pixelY 40 because walls block again. The landing y was below
        // the wall, greater than 40.
        hold(UP, 20);
        assertEquals("walking is blocked by the wall again", 40, leader.pixelY);
        assertTrue(y > 40);
    }

    /** Stops the game loop, draws one frame into an image as the canvas does, starts the loop again. */
    private static int[] drawFrame()
    {
        // Stopping the loop and waiting 300 ms keeps game frames from changing state while
        // drawScreen renders. finally restarts the loop even when drawing throws.
        GameCanvas.canvas.stop();
        try {
            Thread.sleep(300);
            Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            Graphics graphics = image.getGraphics();
            // setupGraphics is applied as the canvas does, so the image matches a real frame.
            GameCanvas.setupGraphics(graphics);
            game().drawScreen(graphics);
            int[] rgb = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
            image.getRGB(rgb, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            return rgb;
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        finally {
            GameCanvas.canvas.start();
        }
    }

    /** Over 8 frames, the camera moves while the leader stands. */
    private static boolean cameraMoves()
    {
        // camX is sampled after each of the 8 frames, not only at the end, because a shake can
        // bring the camera back to where it started.
        int x = TileMap.camX;
        boolean moved = false;
        for (int i = 0; i < 8; i++) {
            frames(1);
            moved |= TileMap.camX != x;
        }
        return moved;
    }

    /** Through the east door to map 1, waiting until its bars are gone. */
    private static void toMap1()
    {
        // Walking right stops at screen 5, the loading screen the door opens. The method then
        // waits for map 1 on screen 6 and for transitionX below 0, which marks the end of the
        // change's bars.
        walk(RIGHT, () -> GameMenu.screenState == 5);
        waitUntil("map 1", () -> GameMenu.screenState == 6 && GameLoader.currentMap == 1);
        waitUntil("the end of a map change's bars", () -> GameMenu.transitionX < 0);
        frames(2);
    }

    /** Right to x, then up into the area above; OK through its page until the dialog closes. */
    private static void enterArea(int x)
    {
        walk(RIGHT, () -> Hero.heroSprite.pixelX >= x);
        // UP is held only until the area's dialog opens, so the leader stops inside the trigger
        // row.
        walk(UP, GameHarness::inDialog);
        Item box = (Item) field(GameMenu.class, "dialogBox");
        // At most 6 pages are confirmed, each only after the Item reports its text typed out, so
        // that FIRE is not spent finishing the typing.
        for (int i = 0; i < 6 && inDialog(); i++) {
            waitUntil("the page typed out", box::isDone);
            press(FIRE);
        }
        assertFalse(inDialog());
    }
}
