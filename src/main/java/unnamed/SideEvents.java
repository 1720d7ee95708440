package unnamed;

/** 事件 3..4 的对话 (格式同 MainEvents), 接在 MainEvents.table 之后编号. */
public final class SideEvents
{
    /**
     * The event number is the row plus MainEvents.table.length (3).
     */
    public static final short[][] table2 = {
        /* 3 字幕 */ {-1, 0, 35, -1, 0},
        /* 4 下雨 */ {-1, 0, 33, -1, 0},
    };
}
