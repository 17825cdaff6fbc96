/*
 * Opens chests from field places through the Support helpers place, keys, frames and message, then
 * checks the rewards, the chest's tile and openedChests. Across these tests, place 4 opens chest
 * 3, 5 chest 7, 6 chest 12, 7 chest 20 and 8 chest 91.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Chests opened from the field: the pick passes over the slots and a won last round rewards. */
public class ChestTest extends Support
{
    /** Sets the pick going and, when pick is set, presses fire over each slot in turn. */
    private static void pass(boolean pick) {
        TradeWorkshopPanel chest = GameContext.dialog;
        keys(FIRE);
        // Dialog state 1 is a running pass. The 300-frame limit stops a stuck pass from hanging
        // the test.
        for (int i = 0; i < 300 && chest.state == 1; i++) {
            // Fire is pressed when the moving offset comes within 4 px of the x of the next
            // unpicked slot.
            if (pick && Math.abs(chest.offsetX - chest.slotPositions[chest.pickCount][1]) <= 4) {
                keys(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** Wins every round of the chest opened at field place n; returns how many it took. */
    private static int open(int n) {
        place(n);
        assertEquals(StateMachine.CHEST, GameContext.stateMachine.state);
        int round = 0;
        while (round < 5 && GameContext.stateMachine.state == StateMachine.CHEST) {
            pass(true);
            // State 2 follows a won pass; the 32 frames let that round finish.
            assertEquals(2, GameContext.dialog.state);
            frames(32);
            round++;
        }
        assertEquals(StateMachine.FIELD, GameContext.stateMachine.state);
        return round;
    }

    @Test
    public void moneyChestPaysAndLeavesTheField() {
        assertEquals(1, open(4));
        // Chest 3's reward { 1, 5, 20 } pays 5 × 20 = 100 money.
        assertEquals(1600, GameContext.data.progress.money);
        assertEquals("\u83b7\u5f97100\u91d1", message());
        assertEquals(1, GameContext.world.openedChests[3]);
        // Chest 3 sits at tile (4, 2) on the 20-wide map, so its index is 4 + 2 × 20 = 44, which
        // changes from 82 to 83.
        assertEquals(83, GameContext.world.tiles[4 + 2 * 20]);
        for (int place : FieldView.places()) {
            assertTrue(place != FieldView.CHEST_PLACE + 3);
        }
    }

    @Test
    public void goodsChestFillsAnItemSlot() {
        open(5);
        // Chest 7's reward { 2, 2, 3 } is item id 2 with count 3.
        assertEquals(2, GameContext.data.items[7].data[1]);
        assertEquals(3, GameContext.data.items[7].data[3]);
        assertEquals("\u5927\u8fd8\u4e39 \u83b7\u5f97", message());
    }

    @Test
    public void equipmentChestAddsToItsCategoryUnderItsName() {
        open(6);
        // Chest 12's reward puts equipment in category 2.
        assertEquals(1, GameContext.data.equipmentCounts[2]);
        assertEquals(1, GameContext.data.equipmentByCategory[2][0].data[5]);
        assertEquals("\u94c1\u76d4 \u83b7\u5f97", message());
    }

    @Test
    public void emptyChestSaysSo() {
        open(7);
        assertEquals("\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002", message());
        // Chest 20's reward type 0 still marks the chest opened.
        assertEquals(1, GameContext.world.openedChests[20]);
    }

    @Test
    public void failedPassStartsAnother() {
        place(4);
        pass(false);
        assertEquals(4, GameContext.dialog.state);
        // After 13 + 30 frames, the failed state 4 returns to state 0 with the offset back at -40.
        frames(13 + 30);
        assertEquals(0, GameContext.dialog.state);
        assertEquals(-40, GameContext.dialog.offsetX);
        assertEquals(0, GameContext.dialog.pickCount);
        pass(true);
        assertEquals(2, GameContext.dialog.state);
    }

    @Test
    public void roundChestPaysAfterItsThreeRounds() {
        // Chest 91 lists three round counts (2, 3, 4), so it takes three rounds and pays 10 × 50 =
        // 500.
        assertEquals(3, open(8));
        assertEquals(2000, GameContext.data.progress.money);
        assertEquals(1, GameContext.world.openedChests[91]);
    }

    @Test
    public void roundChestEndsUnopenedAfterAFailedPass() {
        place(8);
        pass(false);
        // A failed pass on a round chest returns to the field with the chest still closed.
        frames(13 + 31);
        assertEquals(StateMachine.FIELD, GameContext.stateMachine.state);
        assertEquals(0, GameContext.world.openedChests[91]);
    }
}
