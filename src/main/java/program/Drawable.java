/*
 * Holds a position in 24.8 fixed point with velocity and acceleration, and plays one action of a
 * SpriteSheet frame by frame, rebuilding a hitbox from the current frame's offsets. setSequence or
 * setFrame selects an action and resets playback. update advances at most once per game frame,
 * keyed on GameCanvas.frameCount, and draw paints the current frame and then calls update. The
 * position setters keep pixelX/pixelY and the hitbox in step with x/y, so code that writes x or y
 * directly has to call moveTo or updateHitbox itself.
 */
package program;

import javax.microedition.lcdui.Graphics;

/**
 * 动画播放器: 位置 (24.8 定点), 速度, 碰撞框, 以及 SpriteSheet 中一个动作的逐帧播放.
 * Sprite 的基类; 也单独用作特效渲染器.
 */
public class Drawable
{
    /** 世界坐标, 24.8 定点 (256 = 1 像素). */
    public int x;

    public int y;

    /** x >> 8, y >> 8: 锚点的世界像素坐标. */
    public int pixelX;

    public int pixelY;

    /** 每帧速度 (定点). */
    public int vx;

    public int vy;

    /** 每次移动后加到速度上. */
    public int accelX;

    public int accelY;

    /** Sprite.move 对类型 0 使用的夹紧范围 (定点). */
    public int minX = Integer.MIN_VALUE;

    public int minY = Integer.MIN_VALUE;

    public int maxX = Integer.MAX_VALUE;

    public int maxY = Integer.MAX_VALUE;

    /** 当前帧的框 {左, 上, 右, 下}, 世界像素, 右和下不含; 空框表示不碰撞. */
    public short[] hitbox = new short[4];

    public SpriteSheet sheet;

    /** 播放一次的动作放完后为 true. */
    public boolean finished;

    /** 刚进入的那一帧的事件值, 否则为 0. */
    public int[] events = new int[1];

    public boolean locked;

    /** 当前动作号. */
    public int extra;

    /**
     * Index of the current step within the action's frame, tick and event lists.
     */
    private int step;

    /**
     * Number of updates spent on the current step so far.
     */
    private int timer;

    private boolean loop;

    private int loopStart;

    /**
     * Set by setFrame so that the next update reports the events of step 0.
     */
    private boolean entered;

    /**
     * Starts at -1 so the very first update is never skipped.
     */
    private int lastTick = -1;

    public Drawable()
    {
    }

    public void setSpeedX(int v)
    {
        this.vx = v;
    }

    public void setSpeedY(int v)
    {
        this.vy = v;
    }

    public void moveTo(int fx, int fy, boolean reorder)
    {
        // The reorder flag is not read by this class.
        this.x = fx;
        this.y = fy;
        // The arithmetic shift floors, so fx = -1 gives pixel -1, not 0.
        this.pixelX = fx >> 8;
        this.pixelY = fy >> 8;
        this.updateHitbox();
    }

    public void setPosition(int px, int py, boolean reorder)
    {
        // Pixels become fixed point: px = 10 becomes 2560.
        this.moveTo(px << 8, py << 8, reorder);
    }

    public void setPosition(int px, int py)
    {
        this.setPosition(px, py, false);
    }

    public void setSequence(SpriteSheet s)
    {
        this.sheet = s;
        this.setFrame(0, 0);
    }

    /**
     * 选择动作并从头播放. 循环与否取自动作数据, setLoop 可改; flags 不使用.
     */
    public void setFrame(int action, int flags)
    {
        this.extra = action;
        this.step = 0;
        this.timer = 0;
        this.finished = false;
        this.events[0] = 0;
        this.entered = true;
        this.loopStart = 0;
        // Looping is off when there is no sheet or the action is out of range; setLoop can
        // override it afterwards.
        this.loop = this.sheet != null && action >= 0
                && action < this.sheet.animLoop.length
                && this.sheet.animLoop[action] != 0;
        // Rebuilds the hitbox now, so collision checks use the new action's first frame before any
        // update runs.
        this.updateHitbox();
    }

    public void setLoop(boolean loop, int start)
    {
        this.loop = loop;
        this.loopStart = start;
    }

    /** 当前显示的帧号, 没有时为 -1. */
    private int currentFrame()
    {
        if (this.sheet == null || this.extra < 0
                || this.extra >= this.sheet.animFrames.length
                || this.sheet.animFrames[this.extra].length == 0)
        {
            return -1;
        }
        return this.sheet.animFrames[this.extra][this.step];
    }

    /**
     * 前进一个节拍; 每个游戏帧最多一次 (以 GameCanvas.frameCount 判断).
     */
    public void update()
    {
        if (this.lastTick == GameCanvas.frameCount)
        {
            return;
        }
        this.lastTick = GameCanvas.frameCount;
        // Cleared on every tick, so a nonzero event value lasts only for the frame in which its
        // step was entered.
        this.events[0] = 0;
        if (this.currentFrame() < 0)
        {
            // 没有这个动作: 视为已放完, 等待它的画面不会卡住.
            this.finished = true;
            return;
        }
        byte[] ticks = this.sheet.animTicks[this.extra];
        byte[] ev = this.sheet.animEvents[this.extra];
        if (this.entered)
        {
            this.entered = false;
            // Reports step 0's event on the first tick after setFrame, even though the timer has
            // not advanced yet.
            this.events[0] = ev[this.step];
        }
        if (this.finished)
        {
            return;
        }
        // Tick counts are read as unsigned bytes. With a count of 3, updates 1 and 2 return here
        // and update 3 advances the step. Counts of 0 or 1 advance on every update.
        if (++this.timer < (ticks[this.step] & 255))
        {
            return;
        }
        this.timer = 0;
        if (this.step + 1 < ticks.length)
        {
            this.step++;
        }
        else if (this.loop)
        {
            // A loopStart past the end of the action falls back to step 0.
            this.step = (this.loopStart < ticks.length) ? this.loopStart : 0;
        }
        else
        {
            // A one-shot action stays on its last step; later updates return early at the finished
            // check.
            this.finished = true;
            return;
        }
        if (ev[this.step] != 0)
        {
            this.events[0] = ev[this.step];
        }
        this.updateHitbox();
    }

    /**
     * 按当前位置与帧重算 hitbox.
     */
    public void updateHitbox()
    {
        int frame = this.currentFrame();
        // With no valid frame, the box collapses to the anchor pixel.
        if (frame < 0 || frame >= this.sheet.frameCount)
        {
            this.hitbox[0] = this.hitbox[2] = (short) this.pixelX;
            this.hitbox[1] = this.hitbox[3] = (short) this.pixelY;
            return;
        }
        short[] f = this.sheet.frames;
        // Each frame takes six shorts: width and height at +2 and +3, and the box offset from the
        // anchor at +4 and +5. For example, frame 2 reads f[14] to f[17].
        int i = frame * 6;
        int left = this.pixelX + f[i + 4];
        int top = this.pixelY + f[i + 5];
        // Coordinates are stored as shorts, so values outside -32768..32767 are truncated.
        this.hitbox[0] = (short) left;
        this.hitbox[1] = (short) top;
        this.hitbox[2] = (short) (left + f[i + 2]);
        this.hitbox[3] = (short) (top + f[i + 3]);
    }

    /**
     * 在 (pixelX+ox, pixelY+oy) 画当前帧, 并前进一个节拍.
     */
    public void draw(Graphics g, int ox, int oy)
    {
        int frame = this.currentFrame();
        if (frame >= 0)
        {
            this.sheet.drawFrame(g, frame, this.pixelX + ox, this.pixelY + oy,
                    false);
        }
        // Advancing after drawing means this frame shows the step chosen on the previous tick; a
        // second draw in the same game frame does not advance it again.
        this.update();
    }
}
