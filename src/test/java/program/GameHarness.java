package program;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet inside MicroEmulator's headless mode, once per test JVM (surefire forks one
 * JVM per test class), and presses keys on its canvas as a player would.
 */
public abstract class GameHarness
{
    /**
     * Negative codes as the emulated device reports the arrows, OK and soft keys, passed straight
     * to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game and waits until its first frame has been drawn. */
    static synchronized void startGame()
    {
        // Synchronized with this check, the emulator starts once per JVM. Later calls reuse the
        // running game and its static state.
        if (GameCanvas.canvas != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run()
            {
                // The tests' pixel indexes assume this 240 x 320 screen.
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                        "program.GameMIDlet"});
            }
        });
        // Daemon, so the running MIDlet does not keep the test JVM alive.
        host.setDaemon(true);
        host.start();
        waitUntil("the first frame", new BooleanSupplier() {
            public boolean getAsBoolean()
            {
                // More than 2 frames, so the canvas is already drawing, not just created.
                return GameCanvas.canvas != null && GameCanvas.frameCount > 2;
            }
        });
    }

    /** Starts the game, answers the music prompt with 否 and waits for the title menu (screen 4). */
    static void toTitle()
    {
        startGame();
        waitUntil("the sound prompt", () -> GameMenu.screenState == 13 || GameMenu.screenState == 4);
        // Screen 4 can come first, with no prompt to answer.
        if (GameMenu.screenState == 13) {
            press(SOFT_RIGHT);
        }
        waitUntil("the title menu", () -> GameMenu.screenState == 4);
    }

    /** From the title menu's first entry: 新游戏, through the loading screen onto the start map (screen 6). */
    static void newGame()
    {
        toTitle();
        press(FIRE);
        waitUntil("the start map", () -> GameMenu.screenState == 6 && Hero.heroSprite != null);
        frames(3);
    }

    /**
     * A new game on the start map with a map change's bars ended, from whatever screen the last test
     * left: off the defeat question or the purchase screen, and off the map through a pause reason that
     * is no map (which returns to the title).
     */
    static void freshMap()
    {
        startGame();
        waitUntil("no loading", () -> GameMenu.screenState != 5);
        // Screens 11 and 18 are both left with the right soft key.
        if (GameMenu.screenState == 11 || GameMenu.screenState == 18) {
            press(SOFT_RIGHT);
            waitUntil("a screen to start from", () -> GameMenu.screenState == 4 || GameMenu.screenState == 6);
        }
        if (GameMenu.screenState == 6) {
            // Both are cleared so no dialog or message box holds the map. pause(-3) is a reason
            // with no map, which returns to the title.
            setField(GameMenu.class, "inDialog", false);
            GameMenu.inResult = false;
            TileMap.pause(-3);
            waitUntil("the title", () -> GameMenu.screenState == 4);
        }
        newGame();
        waitUntil("the end of a map change's bars", () -> GameMenu.transitionX < 0);
    }

    /** From the start: left under the NPC, then up until it stops the leader and faces him. */
    static void walkToNpc()
    {
        walk(LEFT, () -> Hero.heroSprite.pixelX <= 100);
        walk(UP, () -> Hero.pendingItem != null);
        // y 128 is where the NPC stops the leader.
        org.junit.Assert.assertEquals("the NPC blocks", 128, Hero.heroSprite.pixelY);
    }

    /** OK, then OK through the pages of the event until its dialog closes. */
    static void talk()
    {
        press(FIRE);
        // At most 6 pages, so a dialog that never closes fails the assert instead of looping.
        for (int i = 0; i < 6 && inDialog(); i++) {
            press(FIRE);
        }
        org.junit.Assert.assertFalse(inDialog());
    }

    static boolean inDialog()
    {
        return (Boolean) field(GameMenu.class, "inDialog");
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n)
    {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(n);
        GameCanvas.canvas.keyReleased(keyCode);
        // One frame after the release so the loop sees the key up before the next input.
        frames(1);
    }

    /** Holds an arrow until the condition holds. */
    static void walk(int key, BooleanSupplier until)
    {
        GameCanvas.canvas.keyPressed(key);
        try {
            waitUntil("walking", until);
        } finally {
            GameCanvas.canvas.keyReleased(key);
        }
        frames(2);
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n)
    {
        // Counted from the current frame, so n frames always pass after the call.
        final int end = GameCanvas.frameCount + n;
        waitUntil(n + " frames", new BooleanSupplier() {
            public boolean getAsBoolean()
            {
                return GameCanvas.frameCount >= end;
            }
        });
    }

    /** Presses and releases one key, with a frame for each. */
    static void press(int keyCode)
    {
        GameCanvas.canvas.keyPressed(keyCode);
        // Held for 2 frames so the loop reads the press at least once.
        frames(2);
        GameCanvas.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Reads a private static field of the game, as the screen shows it. */
    static Object field(Class<?> owner, String name)
    {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private static field of the game. */
    static void setField(Class<?> owner, String name, Object value)
    {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of an object, declared in its class or a superclass. */
    static Object member(Object o, String name)
    {
        try {
            // Walks up the superclass chain. c becomes null only when no class in it declares the
            // field.
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                if (c == null) {
                    throw new AssertionError("no field " + name);
                }
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                }
                catch (NoSuchFieldException e) {
                    // declared higher up
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The one GameMenu object that the canvas draws. */
    static GameMenu game()
    {
        return (GameMenu) member(GameCanvas.canvas, "game");
    }

    /** A field of the one GameMenu object (the page state that is not static). */
    static Object menuField(String name)
    {
        return member(game(), name);
    }

    static void waitUntil(String what, BooleanSupplier condition)
    {
        // Fails after 30 seconds and polls every 10 ms while the game thread changes the state.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
