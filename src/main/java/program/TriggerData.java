/*
 * Measures and draws text in a bitmap font whose glyphs are frames of a SpriteSheet, and uses the
 * system font GameCanvas.font for characters missing from the table. read only parses the record,
 * so setLevel must supply the glyph sheet; until then every character is drawn in the system font.
 * measure and drawText both pass the string through shown first, so the measured width matches the
 * drawn text.
 */
package program;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 位图字体 (GameLoader.fonts 的元素, 从 /res/cfg 读出).
 * 格式: ubyte 字形图号; UTF 字符表 (第 k 个字符画第 k 帧); byte 字距; byte 行高; byte 顶部偏移.
 * 字符表中没有的字用系统字体 (GameCanvas.font) 画. y 是字的底边.
 */
public final class TriggerData
{
    /** 描边色与字色: 黑边白字, 在任何底色上都看得清. */
    private static final int OUTLINE = 0x000000;

    private static final int COLOR = 0xFFFFFF;

    /** levelIds[0]: 字形图在 GameLoader.sheets 中的下标. */
    public int[] levelIds;

    /** 字形图 (setLevel 设定). */
    public SpriteSheet glyphSheet;

    /**
     * Character k is drawn with frame k; indexOf returns the first match, so a repeated character
     * always uses its first frame.
     */
    private String chars;

    /**
     * Read as a signed byte, so a negative value moves glyphs closer together.
     */
    private int spacing;

    private int topOffset;

    /**
     * Scratch buffer that getFrameRect overwrites for each glyph in measure and drawText.
     */
    private final int[] rect = new int[6];

    /**
     * sheets 这时还全是 null, 不能使用.
     */
    public static TriggerData read(DataInputStream in, SpriteSheet[] sheets)
            throws IOException
    {
        TriggerData t = new TriggerData();
        // Only the sheet index is kept, because the sheets array is not filled yet.
        t.levelIds = new int[] { in.readUnsignedByte() };
        t.chars = in.readUTF();
        t.spacing = in.readByte();
        // 行高: getTopOffset 兼作行高, 这一字节不另用.
        in.readByte();
        t.topOffset = in.readByte();
        return t;
    }

    public void setLevel(SpriteSheet sheet)
    {
        this.glyphSheet = sheet;
    }

    /**
     * 字的高度: 加到 y 上可使字的顶边落在 y.
     */
    public int getTopOffset()
    {
        if (this.chars.length() == 0)
        {
            // With an empty table every character uses the system font, so its height alone is
            // returned.
            return GameCanvas.font.getHeight();
        }
        // The larger of the two values, so glyph and system-font text both fit; an offset of 10
        // with a 14-pixel font gives 14.
        return Math.max(this.topOffset, GameCanvas.font.getHeight());
    }

    /** 字符 c 的字形帧号, 没有时为 -1. */
    private int glyph(char c)
    {
        // Without a sheet every character gives -1, which sends all text to the system-font path.
        return this.glyphSheet == null ? -1 : this.chars.indexOf(c);
    }

    /**
     * 伤害数字用 'a' (减) 与 'j' (加) 开头; 没有这两个字形时画成 '-' 与 '+'.
     */
    private String shown(String s)
    {
        // Only a string whose second character is a digit counts as a damage number: "a12" becomes
        // "-12" when the font has no 'a' glyph, while "abc" is left alone.
        if (s.length() > 1 && Character.isDigit(s.charAt(1)))
        {
            char c = s.charAt(0);
            if (c == 'a' && this.glyph('a') < 0)
            {
                return "-" + s.substring(1);
            }
            if (c == 'j' && this.glyph('j') < 0)
            {
                return "+" + s.substring(1);
            }
        }
        return s;
    }

    public int measure(String s)
    {
        s = this.shown(s);
        Font font = GameCanvas.font;
        int w = 0;
        for (int i = 0; i < s.length(); i++)
        {
            int k = this.glyph(s.charAt(i));
            if (k >= 0)
            {
                this.glyphSheet.getFrameRect(this.rect, k);
                // A glyph advances by its frame width plus spacing; a 7-pixel glyph with spacing 1
                // advances 8.
                w += this.rect[2] + this.spacing;
            }
            else
            {
                w += font.charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * 只看水平锚点: HCENTER (1) 居中, RIGHT (8) 右对齐, 其余左对齐.
     */
    public void drawText(String s, Graphics g, int x, int y, int anchor)
    {
        s = this.shown(s);
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Centred text moves left by half its width, rounded down by the shift; a width of 21
            // moves x back 10.
            x -= this.measure(s) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= this.measure(s);
        }
        Font font = GameCanvas.font;
        // Colour and font are saved here and restored at the end, so the caller's Graphics state
        // is unchanged.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);
        int i = 0;
        int n = s.length();
        while (i < n)
        {
            int k = this.glyph(s.charAt(i));
            if (k >= 0)
            {
                this.glyphSheet.drawFrame(g, k, x, y, false);
                this.glyphSheet.getFrameRect(this.rect, k);
                // The same advance as in measure, so centred and right-aligned text lands where it
                // was measured.
                x += this.rect[2] + this.spacing;
                i++;
                continue;
            }
            // 一段连续没有字形的字一次用系统字体画出.
            int j = i + 1;
            while (j < n && this.glyph(s.charAt(j)) < 0)
            {
                j++;
            }
            String run = s.substring(i, j);
            // System-font runs are anchored bottom-left at y, so y is their bottom edge, and are
            // drawn with a black outline and white fill.
            GameMenu.drawOutlinedText(g, run, x, y, OUTLINE, COLOR, Graphics.BOTTOM | Graphics.LEFT);
            x += font.stringWidth(run);
            i = j;
        }
        g.setColor(oldColor);
        g.setFont(oldFont);
    }
}
