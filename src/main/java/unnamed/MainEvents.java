package unnamed;

/**
 * 事件 0..2 的对话. 每页 5 个数: {头像 (低字节选头像表, 0x400 = 右边, -1 = 无), 头像帧, 文字串,
 * 角色 (地图节点号, -1 = 无), 角色动画}. 对话结束后的动作在 WorldData.eventActions.
 */
public final class MainEvents
{
    /**
     * Event 0 has two pages of 5 numbers; its second speaker stands on the right.
     */
    public static final short[][] table = {
        /* 0 村民 */ {0, 0, 21, 0, 1, 0x400, 1, 22, -1, 0},
        /* 1 柜台 */ {0x401, 0, 32, -1, 0},
        /* 2 旁白 */ {-1, 0, 36, -1, 0},
    };
}
