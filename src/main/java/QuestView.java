/**
 * Draws the goal of a quest under its description.
 */
final class QuestView
{
    /**
     * The heading in the colour set before the call, and the goal in white below it.
     */
    final void drawGoal(final int x, final int y, final String goal) {
        DrawUtil.drawStringAt("\u4efb\u52a1\u76ee\u6807\uff1a", x + 5, y + 6, 20);
        GameContext.fillColor(16777215);
        DrawUtil.drawStringAt(goal, x + 20, y + 26, 20);
    }
}
