/*
 * Drives menu pages 0 to 4 of a fresh game through Support. Each test calls page, which starts the
 * game again and enters one tab, then feeds key codes and characters to keyPressed with a frame
 * drawn after each, and reads the effect back from GameContext's static data. Within a test the
 * keys run in order, and each assert depends on the cursor position the earlier keys left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Menu pages 0 to 4 played by keys on the new-game data. */
public class MenuPagesTest extends Support
{
    private static Progress progress() {
        return GameContext.data.progress;
    }

    private static GoodsEntry item(int slot) {
        return GameContext.data.items[slot];
    }

    @Test
    public void statusPageSpendsFreePointsWithTheirBonuses() {
        page(0);
        PartyMember hero = GameContext.data.party[0];
        // The cursor starts on attributes[0], so one FIRE spends a point there, leaving 2, and its
        // bonuses show at once in maxHp and defense.
        keys(FIRE);
        assertEquals(2, progress().freePoints);
        assertEquals(6, progress().attributes[0]);
        assertEquals(156, hero.maxHp);
        assertEquals(20, hero.defense);
        // Two DOWN presses reach attributes[2]; the first point there also grants braveryBonus 1.
        keys(DOWN, DOWN, FIRE);
        assertEquals(6, progress().attributes[2]);
        assertEquals(1, progress().braveryBonus);
        // A second point leaves braveryBonus at 1, so the bonus is not added per point; attack 28
        // is two above the 26 a fresh game has in the other tests.
        keys(FIRE);
        assertEquals(7, progress().attributes[2]);
        assertEquals(1, progress().braveryBonus);
        assertEquals(28, hero.attack);
        // With freePoints at 0 a further FIRE changes nothing, and attributes[2] stays 7.
        keys(FIRE);
        assertEquals(0, progress().freePoints);
        assertEquals(7, progress().attributes[2]);
    }

    @Test
    public void equipmentListEquipsWhenTheLevelAllows() {
        page(1);
        // Two FIRE presses reach equipment list mode 1.
        keys(FIRE, FIRE);
        assertEquals(1, GameContext.menu.mode);
        // The candidate one to the right needs a higher level, so it is refused with a message and
        // equippedIndex[0] stays 0.
        keys(RIGHT, FIRE);
        assertEquals("\u4e0d\u80fd\u88c5\u5907!!", message());
        assertEquals(0, progress().equippedIndex[0]);
        // FIRE closes the message and candidate 2 is allowed; attack 29 is 26 less the old
        // weapon's 6 plus the new one's 9.
        keys(FIRE, RIGHT, FIRE);
        assertEquals("\u7ed3\u675f\u88c5\u5907!!", message());
        assertEquals(2, progress().equippedIndex[0]);
        assertEquals(26 - 6 + 9, GameContext.data.party[0].attack);
        assertEquals(6, progress().attributes[0]);
    }

    @Test
    public void repairUsesOneToolAndAFullItemNeedsNone() {
        page(1);
        // DOWN moves to the repair row, and FIRE opens popup mode 2.
        keys(FIRE, DOWN, FIRE);
        assertEquals(2, GameContext.dialog.popupMode);
        // The repair lifts the first weapon's durability in data[2] from the 20 of a new game to
        // 40, and takes one tool from slot 2's count, leaving 1.
        keys(FIRE);
        assertEquals(40, GameContext.data.equipmentByCategory[0][0].data[2]);
        assertEquals(1, item(2).data[3]);
        // A second repair on the now full weapon only shows a message.
        keys(FIRE);
        assertEquals("\u4e0d\u7528\u4fee\u7406\u3002", message());
    }

    @Test
    public void itemsAreUsedAndDroppedByTheirFlags() {
        page(2);
        // 'j' uses goods slot 0: the hero's hp reaches 150, and the count in data[3] drops from
        // the 5 a new game holds to 4.
        keys('j');
        assertEquals(150, GameContext.data.party[0].hp);
        assertEquals(4, item(0).data[3]);
        // Slot 2's flags forbid use, so 'j' there only shows a message.
        keys(RIGHT, RIGHT, 'j');
        assertEquals("\u4e0d\u80fd\u4f7f\u7528\u7684\u7269\u54c1.", message());
        // Slots sit four to a row: from slot 2, DOWN adds 4 and two LEFT presses take 2, reaching
        // slot 4. 'm' then 'r' drops it, emptying data[0], and sideQuests[0].data[2] becomes 1.
        keys(FIRE, DOWN, LEFT, LEFT, 'm', 'r');
        assertEquals(0, item(4).data[0]);
        assertEquals(1, GameContext.data.sideQuests[0].data[2]);
        // Slot 5 may not be dropped, so 'm' shows a message and the slot keeps goods id 9 in
        // data[1].
        keys(RIGHT, 'm');
        assertEquals("\u4e0d\u80fd\u4e22\u6389\u7684\u7269\u54c1.", message());
        assertEquals(9, item(5).data[1]);
    }

    @Test
    public void itemsMoveSwapAndMergeUpTo200() {
        page(2);
        // FIRE picks slot 1 and, two rows down, drops it on the empty slot 9: slot 1 empties and
        // goods 3 now sit in slot 9.
        keys(RIGHT, FIRE, DOWN, DOWN, FIRE);
        assertEquals(0, item(1).data[0]);
        assertEquals(3, item(9).data[1]);
        // Slots 2 and 3 hold different goods, so dropping 2 onto 3 swaps them.
        keys(UP, UP, RIGHT, FIRE, RIGHT, FIRE);
        assertEquals(6, item(2).data[1]);
        assertEquals(5, item(3).data[1]);
        // Slot 10 is made to hold 198 units of the same goods 3.
        item(10).type = 1;
        item(10).flags = new int[] { 1, 1 };
        item(10).data = new short[] { 1, 3, 22, 198 };
        // Merging slot 9 onto slot 10 stops at 200: 198 plus 3 would be 201, so 2 move and 1 stays
        // in slot 9.
        keys(DOWN, DOWN, LEFT, LEFT, FIRE, RIGHT, FIRE);
        assertEquals(1, item(9).data[3]);
        assertEquals(200, item(10).data[3]);
    }

    @Test
    public void shortcutCellsTakeUsableItemsAndMoveOrClear() {
        page(2);
        // Goods 1 are picked and dropped on the shortcut cell that two LEFT presses reach, and are
        // stored there as type 1, index 1.
        keys(RIGHT, FIRE, LEFT, LEFT, FIRE);
        assertEquals(1, GameContext.data.shortcuts[1].type);
        assertEquals(1, GameContext.data.shortcuts[1].index);
        // Slot 2's goods may not be used, so dropping them on a cell is refused with a message and
        // cell 1 keeps index 1.
        keys(RIGHT, RIGHT, FIRE, LEFT, LEFT, LEFT, FIRE);
        assertEquals("\u4e0d\u9700\u8981\u88c5\u5907\uff01", message());
        assertEquals(1, GameContext.data.shortcuts[1].index);
        // The entry in cell 0 is picked up and dropped on cell 4: cell 4 now names item 0, and
        // cell 0 is cleared to type 0.
        keys(FIRE, FIRE, UP, FIRE);
        assertEquals(1, GameContext.data.shortcuts[4].type);
        assertEquals(0, GameContext.data.shortcuts[4].index);
        assertEquals(0, GameContext.data.shortcuts[0].type);
        // Taking it from cell 4 back onto the goods slots clears the cell to type 0 and index -1.
        keys(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(0, GameContext.data.shortcuts[4].type);
        assertEquals(-1, GameContext.data.shortcuts[4].index);
    }

    @Test
    public void skillsGoOnShortcutsUnlessPassiveOrUnlearnt() {
        page(3);
        // A skill dropped on a shortcut cell is stored as type 2, where goods use type 1.
        keys(DOWN, FIRE, LEFT, FIRE);
        assertEquals(2, GameContext.data.shortcuts[1].type);
        assertEquals(1, GameContext.data.shortcuts[1].index);
        // The passive skill below is refused with a message; two rows further down, an unlearnt
        // skill is refused with another.
        keys(RIGHT, DOWN, FIRE);
        assertEquals("\u4e0d\u88c5\u5907\u53ca\u65f6\u4f7f\u7528\uff01", message());
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals("\u4fee\u7ec3\u540e\u53ef\u4ee5\u4f7f\u7528\uff01", message());
    }

    @Test
    public void skillUpgradePlaysItsEffectThenPaysJade() {
        page(3);
        // 'j' starts the upgrade effect; the level in data[3] stays 1 until the effect has played,
        // which 12 frames cover here.
        keys('j');
        assertTrue(GameContext.menu.effectActive);
        assertEquals(1, GameContext.data.skills[0].data[3]);
        frames(12);
        // Once the effect ends, the level is 2, jade reads 20 after paying, and cooldown[1] reads
        // 24.
        assertEquals(2, GameContext.data.skills[0].data[3]);
        assertEquals(20, progress().jade);
        assertEquals(24, GameContext.data.skills[0].cooldown[1]);
        // Skill 5 is already at the top level, so 'j' gives a message instead.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, 'j');
        assertEquals("\u6700\u9ad8\u7b49\u7ea7", message());
        progress().jade = 0;
        // With jade at 0, skill 1 cannot be upgraded.
        keys(FIRE, UP, UP, UP, UP, 'j');
        assertEquals("\u9752\u7389\u4e0d\u8db3", message());
        // 'u' switches skillListMode off, and a second 'u' switches it back on.
        keys(FIRE, 'u');
        assertFalse(GameContext.menu.skillListMode);
        keys('u');
        assertTrue(GameContext.menu.skillListMode);
    }

    @Test
    public void questListScrollsAndOpensASideQuest() {
        page(4);
        // Four DOWN presses reach row 4 of the quest list; the view scrolls by one, so listScroll
        // 1 plus cursor 3 makes 4.
        keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, GameContext.menu.cursor);
        assertEquals(1, GameContext.menu.listScroll);
        keys(FIRE);
        assertFalse(GameContext.menu.inQuestList);
        // After BACK returns to the list, one more DOWN leaves both cursor and listScroll at 0.
        keys(BACK, DOWN);
        assertTrue(GameContext.menu.inQuestList);
        assertEquals(0, GameContext.menu.listScroll);
        assertEquals(0, GameContext.menu.cursor);
    }
}
