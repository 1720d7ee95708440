/*
 * Lays out and draws one rectangular box that shows either wrapped text or a selectable list of
 * value and count rows. Text from setText or addChar is wrapped lazily by layout into lines with
 * cumulative character offsets, which pageEnd, advance, isDone and draw use to reveal characters
 * one call at a time and to turn pages by lineSpacing. List rows live in three parallel fixed-size
 * arrays; rebuild can insertion-sort them, clamps the selection and sets itemCount and hasScroll.
 * Text mode applies when multiLine is set or no rows exist, and scrollY is the pixel offset shared
 * by both modes.
 */
package program;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本框与列表框.
 * 文本: setText 追加文字, 按框宽自动换行, '+' 为换行; 可逐字显示并分页 (对话), 也可按像素滚动 (帮助).
 * 列表: addItem 加行, 有选中行, 行尾可用数字字体画数量.
 * 文字用 Graphics 的当前颜色; 画完后剪裁区留在框上.
 */
public class Item
{
    /** 选中行底色, 与对话框光标条相同. */
    private static final int HIGHLIGHT = 12152111;

    /** 自动翻页前停留的帧数. */
    private static final int PAGE_WAIT = 20;

    /** 行高 (像素). */
    public int lineHeight;

    /** 翻一页的像素数. */
    public int lineSpacing;

    /** true: 一页显示完后自动翻页; false: 等 advance. */
    public boolean autoScroll;

    /** true: 文本 (帮助页); false: 列表. */
    public boolean multiLine;

    /** rebuild 时按值排序. */
    public boolean sorted;

    /** 选中的行, -1 为无. */
    public int selected = -1;

    /** 内容超出框高. */
    public boolean hasScroll;

    /** 行数 (滚动条用). */
    public int itemCount;

    private final Font font;

    private final SpriteSheet arrows;

    private final TriggerData digits;

    /**
     * Fixed length of values, counts and enabled; addItem drops any row past it.
     */
    private final int capacity;

    private int boxX;

    private int boxY;

    private int boxW;

    private int boxH;

    private int inset;

    private int align;

    private final StringBuffer text = new StringBuffer();

    private final Vector lines = new Vector();

    /**
     * lineStart[i] is the character offset where line i begins, plus one final entry holding the
     * total, so lines "ab" and "cde" give {0, 2, 5}.
     */
    private int[] lineStart = new int[0];

    private int totalChars;

    /**
     * False when lines and lineStart no longer match the text or box width; layout rebuilds them
     * on the next call that needs them.
     */
    private boolean laidOut;

    /**
     * Number of characters shown so far, compared against lineStart offsets, so it grows across
     * line boundaries without counting '+'.
     */
    private int revealed;

    /**
     * Pixels the content is shifted up inside the box; 0 shows the first line at the top.
     */
    private int scrollY;

    /**
     * Counts draw calls spent on a fully revealed page before an automatic page turn.
     */
    private int pageTimer;

    private final int[] values;

    private final int[] counts;

    private final boolean[] enabled;

    private int rowCount;

    public Item(int capacity, int align, Font font)
    {
        this(capacity, null, null, font);
    }

    public Item(int capacity, SpriteSheet arrows, TriggerData digits, Font font)
    {
        this.capacity = capacity;
        this.arrows = arrows;
        this.digits = digits;
        this.font = font;
        this.values = new int[capacity];
        this.counts = new int[capacity];
        this.enabled = new boolean[capacity];
        // The extra 2 pixels give draw a pad of (lineHeight - font height) >> 1 = 1 pixel above
        // the text in each row.
        this.lineHeight = font.getHeight() + 2;
        // Must run after lineHeight is set, because clear copies lineHeight into lineSpacing.
        this.clear();
    }

    public void setBounds(int x, int y, int w, int h, int inset)
    {
        this.boxX = x;
        this.boxY = y;
        this.boxW = w;
        this.boxH = h;
        this.inset = inset;
        // A new width changes where lines wrap, so the layout is marked stale.
        this.laidOut = false;
    }

    public void setBounds(int[] rect, int inset)
    {
        this.setBounds(rect[0], rect[1], rect[2], rect[3], inset);
    }

    /**
     * 清空文字与行, 并恢复默认: 左对齐, 一行一页, 自动翻页.
     * 选中行留着: 重建列表后 buildList 用 scrollTo(getSelectedId()) 停在原行.
     */
    public void clear()
    {
        this.text.setLength(0);
        this.lines.removeAllElements();
        this.lineStart = new int[0];
        this.totalChars = 0;
        this.laidOut = false;
        this.rowCount = 0;
        this.scrollY = 0;
        this.revealed = 0;
        this.pageTimer = 0;
        this.hasScroll = false;
        this.itemCount = 0;
        this.align = Graphics.LEFT;
        this.lineSpacing = this.lineHeight;
        this.autoScroll = true;
    }

    public void setText(String s, boolean unused)
    {
        // Text accumulates across calls; clear is what empties it. The boolean argument is not
        // read.
        this.text.append(s);
        this.laidOut = false;
    }

    public void addChar(char c)
    {
        this.text.append(c);
        this.laidOut = false;
    }

    public void setAlign(int anchor)
    {
        this.align = anchor;
    }

    public void addItem(int value, int count, boolean enabled)
    {
        if (this.rowCount < this.capacity)
        {
            this.values[this.rowCount] = value;
            this.counts[this.rowCount] = count;
            this.enabled[this.rowCount] = enabled;
            this.rowCount++;
        }
    }

    private boolean textMode()
    {
        // A list with no rows falls back to drawing and scrolling as text.
        return this.multiLine || this.rowCount == 0;
    }

    /** 按框宽 (去掉 inset) 把文字分行. */
    private void layout()
    {
        if (this.laidOut)
        {
            return;
        }
        this.laidOut = true;
        this.lines.removeAllElements();
        int width = this.boxW - this.inset;
        StringBuffer line = new StringBuffer();
        int lineW = 0;
        for (int i = 0; i < this.text.length(); i++)
        {
            char c = this.text.charAt(i);
            // The '+' is dropped, so it adds nothing to lineStart or revealed; "a++b" gives "a",
            // an empty line, then "b".
            if (c == '+')
            {
                this.lines.addElement(line.toString());
                line.setLength(0);
                lineW = 0;
                continue;
            }
            int cw = this.font.charWidth(c);
            // Wrapping only when the line already holds a character means a glyph wider than the
            // box still gets a line of its own.
            if (lineW + cw > width && line.length() > 0)
            {
                this.lines.addElement(line.toString());
                line.setLength(0);
                lineW = 0;
            }
            line.append(c);
            lineW += cw;
        }
        // A text ending in '+' gets no trailing empty line here.
        if (line.length() > 0)
        {
            this.lines.addElement(line.toString());
        }
        this.lineStart = new int[this.lines.size() + 1];
        for (int i = 0; i < this.lines.size(); i++)
        {
            this.lineStart[i + 1] = this.lineStart[i]
                    + ((String) this.lines.elementAt(i)).length();
        }
        this.totalChars = this.lineStart[this.lines.size()];
    }

    /** 内容总高度. */
    private int contentHeight()
    {
        return (this.textMode() ? this.lines.size() : this.rowCount)
                * this.lineHeight;
    }

    /** 当前页最后一个整行之后的字符位置. */
    private int pageEnd()
    {
        int last = (this.scrollY + this.boxH) / this.lineHeight;
        if (last < 1)
        {
            last = 1;
        }
        // Clamped to the line count, so with no lines this is lineStart[0], which is 0.
        return this.lineStart[Math.min(last, this.lines.size())];
    }

    private int pageMax()
    {
        int step = this.lineSpacing;
        int over = this.contentHeight() - this.boxH;
        if (over <= 0)
        {
            return 0;
        }
        // Overflow is rounded up to a whole number of page steps so paging ends on a step: content
        // 100, boxH 50, step 12 gives over 50 and a result of 60.
        return (over + step - 1) / step * step;
    }

    private void nextPage(int n)
    {
        this.scrollY = Math.min(this.scrollY + n * this.lineSpacing, this.pageMax());
    }

    /** 文字已全部显示且在最后一页. */
    public boolean isDone()
    {
        this.layout();
        // Both parts are needed: every character revealed, and the box bottom at or past the
        // content end.
        return this.revealed >= this.totalChars
                && this.scrollY + this.boxH >= this.contentHeight();
    }

    /**
     * 本页还在逐字显示时显示完本页, 否则翻 n 页.
     */
    public void advance(int n)
    {
        this.layout();
        int end = this.pageEnd();
        // The first call finishes revealing the current page; only a call made once it is complete
        // turns the page.
        if (this.revealed < end)
        {
            this.revealed = end;
        }
        else
        {
            this.nextPage(n);
        }
        // Resetting the timer makes an automatic turn wait the full PAGE_WAIT after any manual
        // step.
        this.pageTimer = 0;
    }

    public void rebuild()
    {
        this.layout();
        if (this.sorted)
        {
            // Ascending insertion sort on value; it is stable, so equal values keep their
            // insertion order, and swap moves all three arrays together.
            for (int i = 1; i < this.rowCount; i++)
            {
                for (int j = i; j > 0 && this.values[j - 1] > this.values[j]; j--)
                {
                    this.swap(j - 1, j);
                }
            }
        }
        this.itemCount = this.textMode() ? this.lines.size() : this.rowCount;
        this.hasScroll = this.contentHeight() > this.boxH;
        // Pulls the selection back onto the last row after rows shrink; with zero rows text mode
        // holds, so no clamp happens.
        if (this.selected >= this.rowCount && !this.textMode())
        {
            this.selected = this.rowCount - 1;
        }
    }

    private void swap(int a, int b)
    {
        int v = this.values[a];
        this.values[a] = this.values[b];
        this.values[b] = v;
        v = this.counts[a];
        this.counts[a] = this.counts[b];
        this.counts[b] = v;
        boolean e = this.enabled[a];
        this.enabled[a] = this.enabled[b];
        this.enabled[b] = e;
    }

    /** 让第 i 行在框内. */
    private void show(int i)
    {
        if (i < 0)
        {
            return;
        }
        // Scrolls the least amount needed: up to the row top, or down until the row bottom meets
        // the box bottom. With lineHeight 12 and boxH 50, row 5 spans 60 to 72, so scrollY becomes
        // 22.
        int top = i * this.lineHeight;
        if (top < this.scrollY)
        {
            this.scrollY = top;
        }
        else if (top + this.lineHeight > this.scrollY + this.boxH)
        {
            this.scrollY = top + this.lineHeight - this.boxH;
        }
        if (this.scrollY < 0)
        {
            this.scrollY = 0;
        }
    }

    public void select(int i)
    {
        // Selecting the already selected row neither changes nor scrolls anything.
        if (i != this.selected)
        {
            this.selected = i;
            this.show(i);
        }
    }

    public void scrollTo(int i)
    {
        // Clamps into 0 to rowCount - 1; an empty list yields -1, which show ignores.
        if (i >= this.rowCount)
        {
            i = this.rowCount - 1;
        }
        if (i < 0)
        {
            i = this.rowCount > 0 ? 0 : -1;
        }
        this.selected = i;
        this.show(i);
    }

    /**
     * 列表: 选中行移动 d 行; 文本: 内容移动 d 像素.
     */
    public void scroll(int d)
    {
        this.layout();
        if (this.textMode())
        {
            // Text scrolls by plain pixels clamped to the overflow, not rounded to page steps as
            // nextPage does.
            int max = Math.max(0, this.contentHeight() - this.boxH);
            this.scrollY = Math.max(0, Math.min(this.scrollY + d, max));
            return;
        }
        // With nothing selected the first row is chosen whatever d is.
        this.scrollTo(this.selected < 0 ? 0 : this.selected + d);
    }

    public int getSelectedId()
    {
        return this.selected;
    }

    /** col 0 值, 1 数量, 2 可用 (1/0). */
    public int getValue(int row, int col)
    {
        if (col == 0)
        {
            return this.values[row];
        }
        if (col == 1)
        {
            return this.counts[row];
        }
        // Any column other than 0 or 1 returns the enabled flag.
        return this.enabled[row] ? 1 : 0;
    }

    public int selectedValue(int col)
    {
        // Returns -1 when no row is selected or the selection is past the last row.
        if (this.selected < 0 || this.selected >= this.rowCount)
        {
            return -1;
        }
        return this.getValue(this.selected, col);
    }

    /**
     * anim 为 true 时逐字显示 (每次一个字), 否则全部显示.
     */
    public void draw(Graphics g, boolean anim)
    {
        this.layout();
        // Without animation everything is revealed at once. With it, each call reveals one
        // character up to pageEnd, and once the page is full an auto-scrolling box turns a page on
        // the 21st waiting call, since the timer must exceed PAGE_WAIT.
        if (!anim)
        {
            this.revealed = this.totalChars;
        }
        else if (this.revealed < this.pageEnd())
        {
            this.revealed++;
        }
        else if (this.autoScroll && this.scrollY < this.pageMax()
                && ++this.pageTimer > PAGE_WAIT)
        {
            this.pageTimer = 0;
            this.nextPage(1);
        }
        g.setClip(this.boxX, this.boxY, this.boxW, this.boxH);
        g.setFont(this.font);
        // Half the inset goes on the left, and the width below drops the whole inset, so the text
        // is centred in the box.
        int x = this.boxX + (this.inset >> 1);
        int w = this.boxW - this.inset;
        int pad = (this.lineHeight - this.font.getHeight()) >> 1;
        if (!this.textMode())
        {
            this.drawRows(g, x, w, pad);
            return;
        }
        for (int i = 0; i < this.lines.size(); i++)
        {
            int y = this.boxY + i * this.lineHeight - this.scrollY;
            // Characters of this line already revealed; once this reaches zero, no later line has
            // any revealed either, so the loop stops.
            int shown = this.revealed - this.lineStart[i];
            if (shown <= 0)
            {
                break;
            }
            // Lines wholly outside the box are skipped; partly visible ones are drawn and trimmed
            // by the clip.
            if (y + this.lineHeight <= this.boxY || y >= this.boxY + this.boxH)
            {
                continue;
            }
            String line = (String) this.lines.elementAt(i);
            int lx = x;
            // Alignment uses the full line width, so a centred or right-aligned line does not
            // shift while its characters appear.
            if ((this.align & Graphics.HCENTER) != 0)
            {
                lx = x + ((w - this.font.stringWidth(line)) >> 1);
            }
            else if ((this.align & Graphics.RIGHT) != 0)
            {
                lx = x + w - this.font.stringWidth(line);
            }
            if (shown < line.length())
            {
                line = line.substring(0, shown);
            }
            g.drawString(line, lx, y + pad, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawRows(Graphics g, int x, int w, int pad)
    {
        // Saved so the highlight fill can use its own colour and the text is still drawn in the
        // caller's colour.
        int color = g.getColor();
        for (int i = 0; i < this.rowCount; i++)
        {
            int y = this.boxY + i * this.lineHeight - this.scrollY;
            if (y + this.lineHeight <= this.boxY || y >= this.boxY + this.boxH)
            {
                continue;
            }
            if (i == this.selected)
            {
                g.setColor(HIGHLIGHT);
                g.fillRect(x, y, w, this.lineHeight);
                g.setColor(color);
            }
            g.drawString(GameMenu.getRecordName(this.values[i]), x + 2, y + pad,
                    Graphics.TOP | Graphics.LEFT);
            // A negative count hides the number; otherwise it is right-aligned 2 pixels inside the
            // row's right edge.
            if (this.counts[i] >= 0)
            {
                this.digits.drawText(String.valueOf(this.counts[i]), g, x + w - 2,
                        y + pad + this.font.getHeight(), Graphics.RIGHT);
            }
        }
        if (this.selected >= 0)
        {
            // 选中行左侧的箭头 (界面图第 27 帧).
            int y = this.boxY + this.selected * this.lineHeight - this.scrollY;
            // Entries 2 and 3 of the frame rectangle set how far left of the row the arrow sits
            // and its vertical centring on the selected row.
            int[] r = new int[6];
            this.arrows.getFrameRect(r, 27);
            this.arrows.drawFrame(g, 27, x - r[2], y + ((this.lineHeight + r[3]) >> 1), false);
        }
    }
}
