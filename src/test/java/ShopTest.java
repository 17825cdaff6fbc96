/*
 * Enters the shops by their place numbers on the field list and checks how gold, goods counts,
 * equipment lists and the hero's attack change after buying and selling. Each test starts a new
 * game with 1500 gold through place, so the numbers below are measured from that.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Shops opened from the field: buying and selling goods and equipment. */
public class ShopTest extends Support
{
    /**
     * Place numbers on the field list; each is the count of DOWN presses place gives before FIRE.
     */
    private static final int WEAPONS = 0, JEWELLERY = 1, GROCER = 2;

    @Test
    public void buyingGoodsPaysPriceTimesQuantity() {
        place(JEWELLERY);
        keys(FIRE, RIGHT, RIGHT, DOWN, FIRE);
        assertEquals(1, GameContext.dialog.actionMode);
        // Two RIGHT presses raise the quantity to 3, so 60 gold is paid at 20 each and the 5 held
        // become 8.
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(1500 - 3 * 20, GameContext.data.progress.money);
        assertEquals(8, GameContext.data.items[0].data[3]);
    }

    @Test
    public void purchaseWithoutEnoughMoneyIsRefused() {
        place(GROCER);
        GameContext.data.progress.money = 10;
        // 10 gold does not cover the first goods, so the purchase is refused and neither gold nor
        // count changes.
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals("\u91d1\u5e01\u4e0d\u8db3\u3002", message());
        assertEquals(10, GameContext.data.progress.money);
        assertEquals(5, GameContext.data.items[0].data[3]);
    }

    @Test
    public void buyingEquipmentAddsItToItsCategory() {
        place(JEWELLERY);
        keys(FIRE, RIGHT, DOWN, FIRE);
        assertEquals(1, GameContext.dialog.confirmMode);
        keys(FIRE);
        assertEquals(1, GameContext.data.equipmentCounts[5]);
        assertEquals(5, GameContext.data.equipmentByCategory[5][0].data[3]);
        assertEquals(1500 - 350, GameContext.data.progress.money);
    }

    @Test
    public void sellingGoodsEmptiesTheSlotWhenAllAreSold() {
        place(GROCER);
        keys(RIGHT, FIRE, DOWN, FIRE);
        assertEquals(2, GameContext.dialog.actionMode);
        // Nine RIGHT presses still leave the quantity at 5, the number held, so it cannot pass the
        // stock.
        for (int i = 0; i < 9; i++) {
            keys(RIGHT);
        }
        assertEquals(5, GameContext.dialog.quantity);
        keys(FIRE);
        assertEquals(1500 + 5 * 10, GameContext.data.progress.money);
        // Selling all 5 at 10 each empties the slot and clears the shortcut that named it, and the
        // refiltered list starts at slot 1.
        assertEquals(0, GameContext.data.items[0].data[0]);
        assertEquals(0, GameContext.data.shortcuts[0].type);
        assertEquals(1, GameContext.dialog.filteredIndices[0]);
    }

    @Test
    public void sellingWornEquipmentTakesItOffFirst() {
        place(WEAPONS);
        // Selling the worn weapon for 150 takes it off first: equipFlags[0] clears and attack
        // loses the weapon's 6.
        keys(RIGHT, FIRE, DOWN, FIRE, FIRE);
        assertEquals(1500 + 150, GameContext.data.progress.money);
        assertEquals(2, GameContext.data.equipmentCounts[0]);
        assertEquals(0, GameContext.data.progress.equipFlags[0]);
        assertEquals(26 - 6, GameContext.data.party[0].attack);
        assertEquals(1, GameContext.data.equipmentByCategory[0][0].data[5]);
    }
}
