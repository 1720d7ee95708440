package program;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一张图上的帧与动作 (GameLoader.sheets 的元素, 从 /res/a 依次读出).
 * 格式: ubyte 图片号; short 帧数, 每帧 short x,y,w,h,dx,dy;
 * short 动作数, 每个动作 byte 循环, short 步数, 每步 short 帧, byte 节拍, byte 事件.
 */
public final class SpriteSheet
{
    /** GameLoader.images 的下标. */
    public int image;

    /**
     * This is the number of frames; frames holds 6 shorts for each, so 3 frames take 18.
     */
    int frameCount;

    /** 每帧 6 个: 图中 x, y, 宽, 高, 锚点偏移 dx, dy. */
    short[] frames;

    /**
     * The per-animation arrays below are indexed [animation], and the inner ones
     * [animation][step].
     */
    byte[] animLoop;

    short[][] animFrames;

    byte[][] animTicks;

    byte[][] animEvents;

    public SpriteSheet()
    {
    }

    /**
     * Every field is read in file order, even unused ones, because the sheets follow each other in
     * one stream.
     */
    public void load(DataInputStream in) throws IOException
    {
        this.image = in.readUnsignedByte();
        this.frameCount = in.readShort();
        this.frames = new short[this.frameCount * 6];
        for (int i = 0; i < this.frames.length; i++)
        {
            this.frames[i] = in.readShort();
        }
        int count = in.readShort();
        this.animLoop = new byte[count];
        this.animFrames = new short[count][];
        this.animTicks = new byte[count][];
        this.animEvents = new byte[count][];
        for (int a = 0; a < count; a++)
        {
            this.animLoop[a] = in.readByte();
            int steps = in.readShort();
            this.animFrames[a] = new short[steps];
            this.animTicks[a] = new byte[steps];
            this.animEvents[a] = new byte[steps];
            for (int s = 0; s < steps; s++)
            {
                this.animFrames[a][s] = in.readShort();
                this.animTicks[a][s] = in.readByte();
                this.animEvents[a][s] = in.readByte();
            }
        }
    }

    /**
     * 帧的左上角画在 (x+dx, y+dy); flip 时以 x 为轴镜像, 左上角在 (x-dx-w, y+dy).
     * 图片没加载时先加载.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, boolean flip)
    {
        if (frame < 0 || frame >= this.frameCount)
        {
            return;
        }
        int i = frame * 6;
        int w = this.frames[i + 2];
        int h = this.frames[i + 3];
        // A zero-size frame returns before the image is loaded.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        GameLoader.loadImage(this.image);
        Image img = GameLoader.images[this.image];
        if (img == null)
        {
            return;
        }
        if (flip)
        {
            // Transform 2 is MIDP's horizontal mirror and anchor 20 is TOP|LEFT. For example, x
            // 100, dx -8, w 16 puts the left edge at 100 + 8 - 16 = 92.
            g.drawRegion(img, this.frames[i], this.frames[i + 1], w, h, 2,
                    x - this.frames[i + 4] - w, y + this.frames[i + 5], 20);
        }
        else
        {
            g.drawRegion(img, this.frames[i], this.frames[i + 1], w, h, 0,
                    x + this.frames[i + 4], y + this.frames[i + 5], 20);
        }
    }

    /**
     * rect 得到 {x, y, 宽, 高, dx, dy}.
     */
    public void getFrameRect(int[] rect, int frame)
    {
        if (frame < 0 || frame >= this.frameCount)
        {
            // An out-of-range frame gives all zeros, so it adds no width.
            rect[0] = rect[1] = rect[2] = rect[3] = rect[4] = rect[5] = 0;
            return;
        }
        int i = frame * 6;
        for (int k = 0; k < 6; k++)
        {
            rect[k] = this.frames[i + k];
        }
    }
}
