/*
 * Starts the game, waits for the music prompt (screen 13), declines it with the right soft key and
 * checks the title (screen 4): sound stays off, and the cursor moves right to 1, then stops at 0
 * after two left presses instead of wrapping.
 */
package program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The MIDlet starts, plays the splash, asks for music and shows the title menu. */
public class StartTest extends GameHarness
{
    @Test
    public void splashPromptThenTitleMenu()
    {
        startGame();
        waitUntil("the sound prompt after the splash", () -> GameMenu.screenState == 13);
        press(SOFT_RIGHT);
        waitUntil("the title menu", () -> GameMenu.screenState == 4);
        assertFalse(GameLoader.soundEnabled);
        assertEquals(0, field(GameMenu.class, "optionCursor"));
        press(RIGHT);
        assertEquals(1, field(GameMenu.class, "optionCursor"));
        press(LEFT);
        press(LEFT);
        assertEquals(0, field(GameMenu.class, "optionCursor"));
    }
}
