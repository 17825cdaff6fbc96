/**
 * The tables of goods, equipment and skills. Goods are indexed by item id, equipment by category
 * and index, skills by skill id.
 */
final class ItemNameTable
{
    static final String[] itemNames = { "\u65e0", "\u91d1\u521b\u836f", "\u5927\u8fd8\u4e39", "\u6e05\u5fc3\u6563", "\u4e5d\u8f6c\u4e39", "\u4fee\u7406\u5de5\u5177", "\u7384\u94c1", "\u94a5\u5319", "\u72fc\u7259", "\u4fe1\u7269" };
    static final String[] itemDescriptions = { "", "\u6062\u590d50\u70b9\u751f\u547d\u3002", "\u751f\u547d\u5168\u90e8\u6062\u590d\u3002", "\u6062\u590d30\u70b9\u6c14\u529b\u3002", "\u751f\u547d\u548c\u6c14\u529b\u5168\u90e8\u6062\u590d\u3002", "\u4fee\u7406\u88c5\u5907\u7528\u7684\u5de5\u5177\uff0c\u6062\u590d\u88c5\u5907\u7684\u8010\u4e45\u5ea6\u3002", "\u953b\u9020\u88c5\u5907\u7528\u7684\u6750\u6599\u3002", "\u6253\u5f00\u5b9d\u7bb1\u7528\u7684\u94a5\u5319\u3002", "\u91ce\u72fc\u7684\u7259\u9f7f\uff0c\u730e\u6237\u6536\u8d2d\u3002", "\u5e08\u7236\u4ea4\u7ed9\u7684\u4fe1\u7269\uff0c\u4e0d\u80fd\u4e22\u6389\u3002" };
    /**
     * Per item id: 0 may be dropped or sold, 1 may be used.
     */
    static final short[][] itemFlags = { { 0, 0 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 0 } };
    static final short[] itemIcons = { 0, 20, 21, 22, 23, 31, 30, 32, 33, 34 };
    /**
     * What a shop asks for one; it pays half.
     */
    static final int[] itemPrices = { 0, 20, 120, 30, 300, 40, 50, 60, 10, 0 };
    /**
     * Hp and mp that item ids 1 to 4 restore, at index id - 1. A negative amount refills.
     */
    static final short[][] itemRestore = { { 50, 0 }, { -1, 0 }, { 0, 30 }, { -1, -1 } };
    static final String[][] equipNames = { { "\u9752\u94a2\u5251", "\u7384\u94c1\u5251", "\u9f99\u6cc9\u5251" }, { "\u5e03\u8863", "\u94c1\u7532" }, { "\u76ae\u5e3d", "\u94c1\u76d4" }, { "\u8349\u978b", "\u5feb\u9774" }, { "\u7389\u6212", "\u91d1\u6212" }, { "\u62a4\u8eab\u7b26", "\u907f\u90aa\u73e0" } };
    /**
     * Equipment templates, 17 fields each: 0 present, 1 forge level, 2 durability, 3 category,
     * 4 special state, 5 image and name offset, 6 and 7 main bonus type and amount, 8 forge gain
     * bound, 9 max durability, 10 resistance kind, 11 resistance amount, 12 required level,
     * 13 to 16 two extra bonus types and amounts.
     */
    static final short[][][] equipmentData = {
        { { 1, 1, 40, 0, 0, 0, 1, 6, 3, 40, 0, 0, 1, 0, 0, 0, 0 }, { 1, 1, 50, 0, 0, 1, 1, 12, 4, 50, 3, 5, 8, 5, 2, 0, 0 }, { 1, 1, 60, 0, 0, 2, 1, 9, 3, 60, 0, 0, 4, 8, 1, 0, 0 } },
        { { 1, 1, 30, 1, 0, 0, 2, 4, 2, 30, 0, 0, 1, 0, 0, 0, 0 }, { 1, 1, 45, 1, 0, 1, 2, 9, 3, 45, 6, 5, 3, 6, 20, 0, 0 } },
        { { 1, 1, 25, 2, 0, 0, 4, 3, 2, 25, 0, 0, 1, 0, 0, 0, 0 }, { 1, 1, 35, 2, 0, 1, 2, 5, 2, 35, 0, 0, 4, 0, 0, 0, 0 } },
        { { 1, 1, 20, 3, 0, 0, 5, 3, 2, 20, 0, 0, 1, 0, 0, 0, 0 }, { 1, 1, 30, 3, 0, 1, 5, 6, 3, 30, 0, 0, 5, 0, 0, 0, 0 } },
        { { 1, 1, 20, 4, 0, 0, 3, 4, 2, 20, 0, 0, 1, 7, 10, 0, 0 }, { 1, 1, 25, 4, 1, 1, 12, 5, 2, 25, 0, 0, 3, 0, 0, 0, 0 } },
        { { 1, 1, 20, 5, 0, 0, 4, 4, 2, 20, 3, 8, 1, 0, 0, 0, 0 }, { 1, 1, 30, 5, 0, 1, 6, 30, 3, 30, 0, 0, 4, 9, 1, 0, 0 } } };
    static final int[][] equipPrices = { { 300, 900, 600 }, { 200, 700 }, { 150, 400 }, { 120, 450 }, { 300, 800 }, { 350, 900 } };
    static final String[] skillNames = { "\u57fa\u672c\u5251\u6cd5", "\u75be\u98ce\u5251", "\u5185\u529f\u5fc3\u6cd5", "\u8f7b\u529f", "\u96f7\u9706\u4e00\u51fb", "\u5929\u7f61\u5251\u6c14" };
    static final String[] skillDescriptions = { "\u6700\u57fa\u672c\u7684\u5251\u62db\uff0c\u653b\u51fb\u4e00\u4e2a\u654c\u4eba\u3002", "\u5feb\u901f\u8fde\u523a\u4e24\u5251\u3002", "\u4fee\u70bc\u5185\u529f\uff0c\u63d0\u9ad8\u6c14\u529b\u7684\u6062\u590d\u3002", "\u8eab\u8f7b\u5982\u71d5\uff0c\u63d0\u9ad8\u654f\u6377\u3002", "\u805a\u6c14\u4e00\u51fb\uff0c\u5a01\u529b\u5de8\u5927\u3002", "\u4ee5\u5251\u6c14\u653b\u51fb\u6240\u6709\u654c\u4eba\u3002" };
    /**
     * Per skill id: 0 the first level, 1 the highest level.
     */
    static final short[][] skillLevels = { { 1, 5 }, { 1, 5 }, { 1, 5 }, { 1, 5 }, { 1, 5 }, { 1, 3 } };
    /**
     * Jade to raise a skill from level L, at index L; the highest level's entry is 0, as it
     * cannot be raised.
     */
    static final short[][] skillUpgradeCosts = { { 5, 10, 20, 40, 80, 0 }, { 5, 10, 20, 40, 80, 0 }, { 5, 10, 20, 40, 80, 0 }, { 5, 10, 20, 40, 80, 0 }, { 10, 20, 40, 60, 90, 0 }, { 30, 60, 90, 0 } };
    /**
     * Mp a skill of level L uses, at index L - 1.
     */
    static final short[][] skillCosts = { { 2, 3, 4, 5, 6 }, { 5, 6, 7, 8, 9 }, { 0, 0, 0, 0, 0 }, { 4, 4, 5, 5, 6 }, { 10, 12, 14, 16, 18 }, { 20, 24, 28 } };
    /**
     * Frames a skill of level L waits before it can be used again, at index L - 1.
     */
    static final short[][] skillCooldowns = { { 24, 24, 22, 20, 18 }, { 36, 34, 32, 30, 28 }, { 0, 0, 0, 0, 0 }, { 60, 56, 52, 48, 44 }, { 96, 90, 84, 78, 72 }, { 120, 108, 96 } };
}
