/**
 * Rules over the game's equipment lists, the goods that side quests collect and experience.
 */
final class Inventory
{
    /**
     * Points data.equipment at the list of equipment category cat.
     */
    static void refreshSlot(final int cat) {
        GameContext.data.equipment = GameContext.data.equipmentByCategory[cat];
    }

    /**
     * True when an unfinished side quest collects goods id.
     */
    static boolean isTracked(final int id) {
        return findTracking(1, id, 0) >= 0;
    }

    /**
     * Moves by delta the progress of every unfinished side quest of this kind (1 collect,
     * 2 defeat) whose target is id, within 0 and the quest's target count.
     */
    static void adjustTracked(final int kind, final int id, final int delta) {
        for (int i = findTracking(kind, id, 0); i >= 0; i = findTracking(kind, id, i + 1)) {
            final short[] quest = GameContext.data.sideQuests[i].data;
            quest[2] = (short)DrawUtil.max(0, DrawUtil.min(QuestTable.sideInfo[quest[0]][8], quest[2] + delta));
        }
    }

    /**
     * The first side quest from position start on that is unfinished and of this kind and
     * target, or -1.
     */
    private static int findTracking(final int kind, final int id, final int start) {
        for (int i = start; i < GameContext.data.sideQuestCount; ++i) {
            final short[] quest = GameContext.data.sideQuests[i].data;
            if (quest[1] == 0 && QuestTable.sideInfo[quest[0]][0] == kind && QuestTable.sideInfo[quest[0]][1] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The part of w that the experience gained in this level fills.
     */
    static int expBarWidth(final int w) {
        return GameContext.data.progress.experience[0] * w / DrawUtil.max(1, GameContext.data.progress.experience[1]);
    }
}
