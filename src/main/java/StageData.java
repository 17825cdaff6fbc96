/**
 * The stage's chests and shops. A chest is indexed by its stage id.
 */
final class StageData
{
    /**
     * Per chest: 0 the goods it asks for, 1 and 2 its tile x and y, then the slot count of each
     * round, the last round first.
     */
    static final short[][] chests = new short[92][];
    /**
     * Per chest: 0 reward type (0 nothing, 1 money, 2 goods, 3 equipment), then 1 and 2: money
     * as amount times count, goods as id and count, equipment as category and index.
     */
    static final short[][] chestRewards = new short[92][];
    static final String[] shopTitles = { "\u6b66\u5668\u5e97", "\u9996\u9970\u5e97", "\u6742\u8d27\u5e97" };
    /**
     * Per shop type and tab: equipment template indexes, or item ids on a goods tab.
     */
    static final short[][][] shopStock = { { { 0, 1, 2 }, { 0, 1 }, { 0, 1 }, { 0, 1 } }, { { 0, 1 }, { 0, 1 }, { 1, 2, 3, 4, 5, 6, 7 } }, { { 1, 3, 5, 6, 7, 8 } } };

    static {
        chests[3] = new short[] { 7, 4, 2, 2 };
        chests[7] = new short[] { 7, 10, 5, 3 };
        chests[12] = new short[] { 7, 15, 9, 3 };
        chests[20] = new short[] { 7, 6, 12, 2 };
        chests[91] = new short[] { 7, 18, 13, 2, 3, 4 };
        chestRewards[3] = new short[] { 1, 5, 20 };
        chestRewards[7] = new short[] { 2, 2, 3 };
        chestRewards[12] = new short[] { 3, 2, 1 };
        chestRewards[20] = new short[] { 0, 0, 0 };
        chestRewards[91] = new short[] { 1, 10, 50 };
    }
}
