package program;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet inside MicroEmulator's headless mode, once per test JVM (surefire forks one
 * JVM per test class), and presses keys on its canvas as a player would.
 */
public abstract class GameHarness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game and waits until its first frame has been drawn. */
    static synchronized void startGame()
    {
        if (GameCanvas.canvas != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run()
            {
                Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                        "program.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitUntil("the first frame", new BooleanSupplier() {
            public boolean getAsBoolean()
            {
                return GameCanvas.canvas != null && GameCanvas.frameCount > 2;
            }
        });
    }

    /** Starts the game, answers the music prompt with 否 and waits for the title menu (screen 4). */
    static void toTitle()
    {
        startGame();
        waitUntil("the sound prompt", () -> GameMenu.levelCap == 13 || GameMenu.levelCap == 4);
        if (GameMenu.levelCap == 13) {
            press(SOFT_RIGHT);
        }
        waitUntil("the title menu", () -> GameMenu.levelCap == 4);
    }

    /** From the title menu's first entry: 新游戏, through the loading screen onto the start map (screen 6). */
    static void newGame()
    {
        toTitle();
        press(FIRE);
        waitUntil("the start map", () -> GameMenu.levelCap == 6);
        frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n)
    {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(n);
        GameCanvas.canvas.keyReleased(keyCode);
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

    static void waitUntil(String what, BooleanSupplier condition)
    {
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
