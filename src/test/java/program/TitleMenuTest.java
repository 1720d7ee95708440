package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameData;

/**
 * 声音, 帮助/关于 and 退出 from the title menu (screen 4) as a player reaches it. The tests share one
 * game and run in name order; the exit test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameHarness
{
    @Test
    public void j2_promptYesPlaysTitleMusicAndTitleEntryToggles()
    {
        startGame();
        waitUntil("the sound prompt", () -> GameMenu.screenState == 13);
        press(SOFT_LEFT); // 是
        waitUntil("the title menu", () -> GameMenu.screenState == 4);
        assertTrue(GameLoader.soundEnabled);
        // Clip 5 is the title music.
        assertEquals(5, field(GameLoader.class, "currentSound"));
        Player title = player(5);
        assertEquals(Player.STARTED, title.getState());

        cursorTo(2);
        press(FIRE); // 声音: 关闭
        assertFalse(GameLoader.soundEnabled);
        assertNotEquals(Player.STARTED, title.getState());
        press(FIRE); // 声音: 开启, the same clip plays again
        assertTrue(GameLoader.soundEnabled);
        // Turning sound back on restarts the same Player instead of creating a new one.
        assertSame(title, player(5));
        assertEquals(Player.STARTED, title.getState());
    }

    @Test
    public void j3a_helpScrollsWhileHeldStopsAtBothEndsAndReturns()
    {
        toTitle();
        cursorTo(3);
        press(FIRE);
        assertEquals(8, GameMenu.screenState);
        assertEquals(0, scrollY());
        hold(UP, 10); // already at the top
        assertEquals(0, scrollY());
        press(DOWN);
        // One press scrolls the page by 4.
        assertEquals(4, scrollY());
        hold(DOWN, 80);
        int bottom = scrollY();
        Item page = (Item) field(GameMenu.class, "choiceMenu");
        int lines = ((Vector<?>) member(page, "lines")).size();
        // the last line just shows at the bottom of the box
        assertEquals(lines * page.lineHeight - (Integer) member(page, "boxH"), bottom);
        hold(DOWN, 10);
        assertEquals(bottom, scrollY());
        hold(UP, 10);
        // Holding up for ten frames moves only part of the way back, so the position stays between
        // the ends.
        assertTrue(scrollY() < bottom && scrollY() > 0);
        press(FIRE);
        assertEquals(4, GameMenu.screenState);

        // The cursor is still on 帮助/关于, so FIRE reopens it.
        press(FIRE); // reopened at the top, left with the right soft key
        assertEquals(8, GameMenu.screenState);
        assertEquals(0, scrollY());
        press(SOFT_RIGHT);
        assertEquals(4, GameMenu.screenState);
    }

    @Test
    public void j3c_systemMenuHelpReturnsToTheSystemMenuWithMapMusic()
    {
        toTitle();
        assertTrue(GameLoader.soundEnabled);
        cursorTo(0);
        press(FIRE); // 新游戏
        waitUntil("the start map", () -> GameMenu.screenState == 6);
        frames(3);
        assertEquals(GameData.mapMusic[GameLoader.currentMap], (int) (Integer) field(GameLoader.class, "currentSound"));

        press(SOFT_LEFT);
        press(LEFT); // 系统
        assertEquals(5, field(GameMenu.class, "focusIndex"));
        while ((Integer) field(GameMenu.class, "menuCursor") != 3) {
            press(DOWN);
        }
        press(FIRE); // 游戏帮助
        assertEquals(8, GameMenu.screenState);
        assertTrue(text().indexOf(GameData.helpTexts[0]) >= 0);
        press(FIRE);
        assertEquals(6, GameMenu.screenState);
        assertEquals(true, field(GameMenu.class, "inGameMenu"));
        assertEquals(5, field(GameMenu.class, "focusIndex"));

        // Down from 游戏帮助 (3) reaches 回主菜单 (4); FIRE opens the prompt, and SOFT_LEFT answers 是.
        press(DOWN); // 回主菜单, 是
        press(FIRE);
        press(SOFT_LEFT);
        assertEquals(4, GameMenu.screenState);
        // Back on the title, the title clip plays in place of the map music.
        assertEquals(5, field(GameLoader.class, "currentSound"));
    }

    @Test
    public void j4_exitNoReturnsYesEndsTheMidlet()
    {
        toTitle();
        assertTrue(GameLoader.soundEnabled);
        cursorTo(5);
        press(FIRE);
        assertEquals(12, GameMenu.screenState);
        press(SOFT_RIGHT); // 否
        assertEquals(4, GameMenu.screenState);
        assertEquals(5, field(GameMenu.class, "optionCursor"));
        press(FIRE);
        assertEquals(12, GameMenu.screenState);
        Player title = player(5);

        // 是: the loop stops, so press() can't wait for frames here. MicroEmulator (no --quit) answers
        // notifyDestroyed with destroyApp and its launcher, not System.exit.
        GameCanvas.canvas.keyPressed(SOFT_LEFT);
        waitUntil("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        assertFalse(GameLoader.runFlag);
        assertNotEquals(Player.STARTED, title.getState());
        // No frame is drawn in half a second, which shows the game loop has stopped.
        int last = GameCanvas.frameCount;
        sleep(500);
        assertEquals(last, GameCanvas.frameCount);
    }

    /** Moves the title cursor (clamped, left and right) to entry n. */
    private static void cursorTo(int n)
    {
        // The cursor clamps at both ends, so stepping toward any entry in range always reaches it.
        while ((Integer) field(GameMenu.class, "optionCursor") != n) {
            press((Integer) field(GameMenu.class, "optionCursor") < n ? RIGHT : LEFT);
        }
    }

    private static Player player(int clip)
    {
        return ((Player[]) field(GameLoader.class, "players"))[clip];
    }

    private static int scrollY()
    {
        return (Integer) member(field(GameMenu.class, "choiceMenu"), "scrollY");
    }

    /** The text on the page, '+' line breaks included. */
    private static String text()
    {
        return member(field(GameMenu.class, "choiceMenu"), "text").toString();
    }

    private static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
