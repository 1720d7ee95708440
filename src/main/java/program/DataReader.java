/*
 * Static helpers for reading packed data from a DataInputStream and for small integer
 * calculations: bit tests, random ranges, box and point tests, array comparison, clamping and
 * wrapping. The methods share no state except one Random generator, and each takes all its input
 * as arguments.
 */
package program;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * 数据读取与通用计算的静态工具。
 */
public final class DataReader
{
    private static final Random random = new Random();

    /** 读取 n 位的位表:(n+31)/32 个整数 */
    public static int[] readInts(DataInputStream in, int n) throws IOException
    {
        // Rounds up to whole 32-bit words. For example, n = 33 gives 2 ints and n = 0 gives an
        // empty array, so nothing is read.
        int[] bits = new int[(n + 31) >> 5];
        for (int i = 0; i < bits.length; ++i) {
            bits[i] = in.readInt();
        }
        return bits;
    }

    /** 读过一张表:short 个数,随后该数目的 short;内容不保留 */
    public static void skipTable(DataInputStream in) throws IOException
    {
        // readShort is signed, so a stored count of zero or below skips nothing.
        int n = in.readShort();
        for (int i = 0; i < n; ++i) {
            in.readShort();
        }
    }

    /** 位表第 k 位是否为1 */
    public static boolean isSet(int[] bits, int k)
    {
        // k >> 5 picks the word and k & 31 picks the bit, counting from the least significant bit.
        // For example, k = 37 tests bit 5 of bits[1].
        return ((bits[k >> 5] >>> (k & 31)) & 1) != 0;
    }

    /** lo 到 hi 之间(含两端)的随机数 */
    public static int randomRange(int lo, int hi)
    {
        // Masking clears the sign bit, so the modulo is never negative. For example, lo = 3 and hi
        // = 5 give a span of 3 and a result of 3, 4 or 5.
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    /** 两个{左,上,右,下}框是否相交(右、下不含) */
    public static boolean overlapsBox(short[] a, short[] b)
    {
        // Edges are half-open, so boxes that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** 点(px,py)是否在框内(右、下不含) */
    public static boolean containsPoint(int l, int t, int r, int b, int px, int py)
    {
        return px >= l && px < r && py >= t && py < b;
    }

    /** 两个数组逐项相等 */
    public static boolean sameArray(short[] a, short[] b)
    {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** 限制在 [min,max) 内:越界停在两端 */
    public static int clamp(int v, int min, int max)
    {
        if (v < min) {
            return min;
        }
        if (v >= max) {
            // Returns max - 1 rather than max to stay inside the half-open range.
            return max - 1;
        }
        return v;
    }

    /** 循环到 [min,max) 内 */
    public static int wrap(int v, int min, int max)
    {
        int span = max - min;
        // The second modulo folds negative remainders back into range. For example, v = -1, min =
        // 0, max = 4 gives (-1 % 4 + 4) % 4 = 3. This requires max > min.
        return min + ((v - min) % span + span) % span;
    }
}
