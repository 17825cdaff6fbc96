/**
 * The main quests and side quests, indexed by quest id.
 */
final class QuestTable
{
    /**
     * Indexed by main quest id. GameData.mainQuest starts with id 0, which is the only entry here.
     */
    static final String[] mainTitles = { "\u5bfb\u627e\u5e08\u7236" };
    static final String[] mainDescriptions = { "\u5e08\u7236\u4e0b\u5c71\u540e\u4e00\u76f4\u6ca1\u6709\u56de\u6765\u3002\u5230\u9644\u8fd1\u7684\u6751\u5b50\u6253\u542c\u4ed6\u7684\u6d88\u606f\u3002" };
    /**
     * Each side quest array here holds five entries, one per id 0 to 4. These are the same ids
     * newGame writes into sideQuests and the rows of sideInfo, so a new side quest id needs an
     * entry in each of them.
     */
    static final String[] sideTitles = { "\u6536\u96c6\u72fc\u7259", "\u6d88\u706d\u91ce\u72fc", "\u628a\u8fd9\u5c01\u4fe1\u9001\u7ed9\u57ce\u4e1c\u94c1\u5320\u94fa\u7684\u738b\u8001\u677f\u548c\u4ed6\u7684\u5f92\u5f1f", "\u627e\u56de\u5931\u7269", "\u51fb\u9000\u5c71\u8d3c" };
    static final String[] sideDescriptions = { "\u730e\u6237\u9700\u8981\u4e94\u9897\u72fc\u7259\u505a\u836f\u5f15\u3002", "\u6751\u5916\u7684\u91ce\u72fc\u4f24\u4e86\u4e0d\u5c11\u4eba\uff0c\u6d88\u706d\u5341\u53ea\u91ce\u72fc\u3002", "\u6742\u8d27\u5e97\u7684\u8001\u677f\u6258\u4f60\u628a\u4e00\u5c01\u4fe1\u9001\u5230\u57ce\u4e1c\u7684\u94c1\u5320\u94fa\u3002", "\u5e2e\u5ba2\u6808\u7684\u5c0f\u4e8c\u627e\u56de\u4e22\u5931\u7684\u94b1\u888b\u3002", "\u5c71\u8d3c\u5e38\u5728\u5c71\u8def\u4e0a\u62a2\u52ab\u8def\u4eba\uff0c\u51fb\u9000\u4e09\u4e2a\u5c71\u8d3c\u3002" };
    /**
     * The goal text is only for display. The counts the game checks come from sideInfo index 8, so
     * for quest 0 Inventory.adjustTracked stops progress at 5.
     */
    static final String[] sideGoals = { "\u72fc\u7259 5\u4e2a", "\u91ce\u72fc 10\u53ea", "\u57ce\u4e1c\u94c1\u5320\u94fa", "\u94b1\u888b", "\u5c71\u8d3c 3\u4e2a" };
    /**
     * Per side quest: 0 kind (1 collect, 2 defeat), 1 the item or enemy id, 8 the target count.
     */
    static final short[][] sideInfo = { { 1, 8, 0, 0, 0, 0, 0, 0, 5 }, { 2, 1, 0, 0, 0, 0, 0, 0, 10 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 2, 2, 0, 0, 0, 0, 0, 0, 3 } };
}
