package unnamed;

/** 接在 SideEvents.table2 之后的事件 (没有). */
public final class ExtraEvents
{
    /**
     * This is empty, so event numbers end with SideEvents.table2 (events 0..4).
     */
    public static final short[][] emptyTable = new short[0][];
}
