/*
 * Runs the game loop on its own thread and turns key and pointer events into per-frame input
 * state, which is read through static queries. Events from the UI thread set pending flags under a
 * shared lock. Each loop pass then moves those flags into pressed, increments frameCount, repaints
 * synchronously so GameMenu.drawScreen sees that frame's input, clears pressed and the pointer
 * flags, and sleeps out the rest of a 70 ms period. The held flags, and the frame each key went
 * down, carry across frames for key repeat and walking. Taps inside the current touch layout's
 * rectangles raise virtual codes, which stay down until the pointer is released.
 */
package program;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布:屏幕尺寸、字体、按键和触摸状态(静态),以及主循环。
 * 按键以虚拟码查询:0x4000+n 与 0x8000+n(n:0上 1下 2左 3右 4确定),16389左软键,16390右软键;
 * 数字键、'*'、'#'以原键码查询。
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Font font;
    /** 最近一次触摸按下的屏幕坐标 */
    public static int screenX;
    public static int screenY;
    /** 战斗中镜头相对战场左上角的中心 */
    public static int cursorX;
    public static int cursorY;
    /** 当前触摸布局(GameLoader.touchLayouts 的一行)与保存的布局 */
    public static short[] currentScreen;
    public static short[] previousScreen;

    /** 已开始的帧数,每帧加一 */
    public static int frameCount;

    /**
     * Used by exit to end the MIDlet.
     */
    static GameMIDlet midlet;
    static GameCanvas canvas;

    /** 每帧周期(毫秒) */
    private static final int FRAME_PERIOD = 70;

    // 按键槽:原键码 0..255,0x4000+n 在 256+n,0x8000+n 在 272+n
    private static final int SLOTS = 288;
    /**
     * Set by event callbacks between frames; merged into pressed at the start of the next frame.
     */
    private static final boolean[] pending = new boolean[SLOTS];
    /**
     * True only from the merge until the frame's paint has finished, so a press is seen for
     * exactly one frame.
     */
    private static final boolean[] pressed = new boolean[SLOTS];
    /**
     * True from a key's press until its release, across any number of frames.
     */
    private static final boolean[] held = new boolean[SLOTS];
    /** 按下时的帧号;按住满 REPEAT 帧后每帧重复 */
    private static final int[] heldSince = new int[SLOTS];
    private static final int REPEAT = 5;
    /**
     * Pointer flags raised since the last frame; they become pointerFlags for one frame.
     */
    private static int pendingPointer;
    private static int pointerFlags;
    /** 触摸按下时触发的虚拟码,松开时放开 */
    private static int[] pointerCodes = new int[0];
    /** setKeyAlias 登记的{原键码,虚拟码} */
    private static int[][] keyAliases = new int[0][];
    private static final Object lock = new Object();

    private GameMenu game;
    private Thread thread;

    GameCanvas(GameMIDlet owner)
    {
        setFullScreenMode(true);
        midlet = owner;
        canvas = this;
    }

    final void start()
    {
        thread = new Thread(this);
        thread.start();
    }

    final void stop()
    {
        // Clearing the thread makes the loop condition fail on its next check, so the old thread
        // exits after its current frame; start() then creates a new thread.
        thread = null;
    }

    public void run()
    {
        // Screen metrics and the menu are set up only on the first run; later start() calls reuse
        // the existing menu.
        if (game == null) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            cursorX = centerX;
            cursorY = centerY;
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            GameMenu menu = new GameMenu();
            menu.init();
            game = menu;
        }
        // Stops when GameLoader.runFlag is cleared or this thread has been replaced or cleared by
        // stop().
        while (GameLoader.runFlag && thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            synchronized (lock) {
                for (int i = 0; i < SLOTS; ++i) {
                    pressed[i] |= pending[i];
                    pending[i] = false;
                }
                pointerFlags |= pendingPointer;
                pendingPointer = 0;
                // frameCount changes under the lock, so setSlot records a consistent heldSince.
                ++frameCount;
            }
            repaint();
            // serviceRepaints waits for paint to finish, so pressed is cleared only after the
            // frame's drawing has read it.
            serviceRepaints();
            synchronized (lock) {
                for (int i = 0; i < SLOTS; ++i) {
                    pressed[i] = false;
                }
                pointerFlags = 0;
            }
            // A frame that overran, for example by taking 80 ms, gets a wait of -10, so the thread
            // still sleeps 1 ms.
            long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            }
            catch (InterruptedException e) {}
        }
    }

    protected void paint(Graphics g)
    {
        if (game == null) {
            return;
        }
        setupGraphics(g);
        game.drawScreen(g);
    }

    protected void keyPressed(int keyCode)
    {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        setKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y)
    {
        synchronized (lock) {
            screenX = x;
            screenY = y;
            // Marks a touch for the next frame; hasFlag with this value reports it even when no
            // layout rectangle was hit.
            pendingPointer = 63;
            short[] layout = currentScreen;
            if (layout == null) {
                return;
            }
            int count = 0;
            // Each layout entry is six shorts: an anchor word, x1, y1, x2, y2 and a virtual code.
            // The array is sized for the case where every entry matches.
            int[] codes = new int[layout.length / 6];
            for (int i = 0; i + 5 < layout.length; i += 6) {
                // The high byte of the anchor word positions the first corner, and the low byte,
                // which anchorX/anchorY mask, positions the second.
                int x1 = anchorX(layout[i] >> 8, layout[i + 1]);
                int y1 = anchorY(layout[i] >> 8, layout[i + 2]);
                int x2 = anchorX(layout[i], layout[i + 3]);
                int y2 = anchorY(layout[i], layout[i + 4]);
                // Taking min and max lets the corners come in either order; the right and bottom
                // edges are excluded.
                if (x >= Math.min(x1, x2) && x < Math.max(x1, x2) && y >= Math.min(y1, y2) && y < Math.max(y1, y2)) {
                    codes[count++] = layout[i + 5];
                    raise(layout[i + 5], true);
                }
            }
            // Keeps only the codes actually hit, so pointerReleased releases exactly those.
            pointerCodes = new int[count];
            System.arraycopy(codes, 0, pointerCodes, 0, count);
        }
    }

    protected void pointerReleased(int x, int y)
    {
        synchronized (lock) {
            for (int i = 0; i < pointerCodes.length; ++i) {
                raise(pointerCodes[i], false);
            }
            pointerCodes = new int[0];
        }
    }

    // 锚点字节:第4-5位 0左 1右 其余居中;第0-1位 0上 2下 其余居中
    private static int anchorX(int anchor, int x)
    {
        // Bits 4-5 choose the horizontal origin. For example, anchor 0x10 gives screenWidth + x,
        // so a negative x measures from the right edge. Values 2 and 3 use the centre.
        int a = (anchor >> 4) & 3;
        return (a == 0 ? 0 : a == 1 ? screenWidth : centerX) + x;
    }

    private static int anchorY(int anchor, int y)
    {
        // Bits 0-1 choose the vertical origin: 0 is the top, 2 is the bottom, and 1 or 3 is the
        // centre.
        int a = anchor & 3;
        return (a == 0 ? 0 : a == 2 ? screenHeight : centerY) + y;
    }

    /** 一次实体按键按下/松开对应的全部码 */
    private void setKey(int keyCode, boolean down)
    {
        synchronized (lock) {
            // Soft keys -6 and -7 raise only 16389 and 16390 (0x4005 and 0x4006, slots 261 and
            // 262). They return before game-action mapping and aliases.
            if (keyCode == -6) {
                raise(16389, down);
                return;
            }
            if (keyCode == -7) {
                raise(16390, down);
                return;
            }
            // Codes 0..255 are raised as themselves as well, so one physical key can set both its
            // raw code and a game action.
            if (keyCode >= 0 && keyCode < 256) {
                raise(keyCode, down);
            }
            switch (getGameAction(keyCode)) {
                case UP:
                    raise(0x4000, down);
                    break;
                case DOWN:
                    raise(0x4001, down);
                    break;
                case LEFT:
                    raise(0x4002, down);
                    break;
                case RIGHT:
                    raise(0x4003, down);
                    break;
                case FIRE:
                    raise(0x4004, down);
                    break;
            }
            // Every alias registered for this key code is raised, not only the first.
            for (int k = 0; k < keyAliases.length; ++k) {
                if (keyAliases[k][0] == keyCode) {
                    raise(keyAliases[k][1], down);
                }
            }
        }
    }

    private static int slot(int code)
    {
        // Examples: code 0x4003 maps to slot 259, code 0x8002 to slot 274, and any other code to
        // -1, which raise ignores and the queries treat as not down.
        if (code >= 0 && code < 256) {
            return code;
        }
        if (code >= 0x4000 && code <= 0x4006) {
            return 256 + (code - 0x4000);
        }
        if (code >= 0x8000 && code <= 0x8006) {
            return 272 + (code - 0x8000);
        }
        return -1;
    }

    /** 按下或松开一个码;方向与确定同时作用于 0x4000 与 0x8000 两族 */
    private static void raise(int code, boolean down)
    {
        int s = slot(code);
        if (s < 0) {
            return;
        }
        setSlot(s, down);
        // Directions and confirm are mirrored between the two families: raising 0x4002 also sets
        // the slot of 0x8002, and 0x8004 also sets 0x4004. Codes 0x4005/0x4006 are not mirrored.
        if (code >= 0x4000 && code <= 0x4004) {
            setSlot(slot(code + 0x4000), down);
        }
        else if (code >= 0x8000 && code <= 0x8004) {
            setSlot(slot(code - 0x4000), down);
        }
    }

    private static void setSlot(int s, boolean down)
    {
        if (down) {
            pending[s] = true;
            // heldSince is stamped only when the key goes from up to down, so repeated keyPressed
            // calls while it is held do not restart the repeat delay.
            if (!held[s]) {
                heldSince[s] = frameCount;
            }
        }
        // Release clears held but leaves pending, so a press and release within one frame still
        // shows as pressed in the next frame.
        held[s] = down;
    }

    /** 该码在本帧刚按下 */
    public static boolean isPressed(int code)
    {
        int s = slot(code);
        return s >= 0 && pressed[s];
    }

    /** 该码本帧刚按下,或已按住 REPEAT 帧以上(按键重复) */
    public static boolean isKeyHeld(int code)
    {
        int s = slot(code);
        // With REPEAT = 5, a key first pressed at frame 10 repeats from frame 16 on, because 16 -
        // 10 = 6 > 5.
        return s >= 0 && (pressed[s] || held[s] && frameCount - heldSince[s] > REPEAT);
    }

    /** 该码本帧刚按下或正按住(地图行走) */
    public static boolean isKeyDown(int code)
    {
        int s = slot(code);
        return s >= 0 && (pressed[s] || held[s]);
    }

    /** 本帧的触摸标志(63:有触摸按下) */
    public static boolean hasFlag(int mask)
    {
        // pointerFlags is nonzero only between the merge and the clear in run, that is, while the
        // frame is painted.
        return (pointerFlags & mask) != 0;
    }

    /** 清除全部按下、按住和触摸状态 */
    public static void clearKeys()
    {
        // heldSince is left as it is because setSlot stamps it again on the next press.
        synchronized (lock) {
            for (int i = 0; i < SLOTS; ++i) {
                pending[i] = false;
                pressed[i] = false;
                held[i] = false;
            }
            pendingPointer = 0;
            pointerFlags = 0;
            pointerCodes = new int[0];
        }
    }

    /** 换画面:新画面不接着用旧画面的按键 */
    public static void refresh()
    {
        clearKeys();
    }

    /** 读取图片,失败返回 null */
    public static Image loadImageFile(String path)
    {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            return null;
        }
    }

    /** 登记触摸布局表,第0个为当前布局 */
    public static void setTouchLayouts(short[][] layouts)
    {
        // Only the first row is kept, as the active layout.
        currentScreen = layouts[0];
    }

    /** 登记第k个按键别名{原键码,虚拟码} */
    public static void setKeyAlias(int k, int[] pair)
    {
        // Grows the table to k + 1 entries and keeps the existing pairs.
        if (k >= keyAliases.length) {
            int[][] grown = new int[k + 1][];
            System.arraycopy(keyAliases, 0, grown, 0, keyAliases.length);
            keyAliases = grown;
        }
        keyAliases[k] = pair;
    }

    /** 裁剪区恢复为全屏 */
    public static void setupGraphics(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** 退出游戏 */
    public static void exit()
    {
        // Clearing runFlag ends the loop. notifyDestroyed does not call destroyApp, so sound is
        // stopped here as well.
        GameLoader.runFlag = false;
        GameLoader.stopSound();
        midlet.notifyDestroyed();
    }
}
