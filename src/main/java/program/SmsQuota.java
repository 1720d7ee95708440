package program;

/**
 * 各计费项(0..17)已发送和需要发送的短信条数。
 */
public final class SmsQuota
{
    /** 已发送条数,由 PurchaseMenu 存档 */
    public static int[] sentCounts = new int[18];

    /** 每项需要的条数:都是1条 */
    public static int[] requiredCounts = {
            1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1
    };
}
