/*
 * Enters the smithy as place 3 of the field list and drives its repair and forge tabs, reading the
 * first weapon's data array through sword. Repair costs gold and raises durability in data[2].
 * Forging spends materials from goods slots, raises the level in data[1] and the bonus in data[7],
 * and can fail by the renderer's random numbers.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

/** The smithy opened from the field: repair for gold, forge with materials. */
public class SmithyTest extends Support
{
    private static final int SMITHY = 3;

    /**
     * Returns the live array, so writes through it change the game's weapon.
     */
    private static short[] sword() {
        return GameContext.data.equipmentByCategory[0][0].data;
    }

    @Test
    public void repairRestoresDurabilityForGold() {
        place(SMITHY);
        // DOWN selects the weapon, whose repair price of 200 is shown before FIRE.
        keys(FIRE, DOWN);
        assertEquals(200, GameContext.dialog.priceValue);
        // Paying takes 200 of the 1500 and lifts durability from 20 to 40; a repeat shows a
        // message instead.
        keys(FIRE, FIRE);
        assertEquals(40, sword()[2]);
        assertEquals(1300, GameContext.data.progress.money);
        keys(FIRE);
        assertEquals("\u4e0d\u7528\u4fee\u7406\u3002", message());
    }

    @Test
    public void repairWithoutEnoughGoldIsRefused() {
        place(SMITHY);
        // 50 gold is below the 200 asked, so both the weapon and the gold stay as they were.
        GameContext.data.progress.money = 50;
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals("\u91d1\u5e01\u4e0d\u8db3\u3002", message());
        assertEquals(20, sword()[2]);
        assertEquals(50, GameContext.data.progress.money);
    }

    @Test
    public void forgeRaisesLevelAndBonusAndSavesWithAutoSave() {
        place(SMITHY);
        GameContext.systemMenu.autoSave = true;
        // RIGHT opens the forge tab, which counts 6 units of forge material across the goods
        // slots.
        keys(RIGHT, FIRE, DOWN);
        assertEquals(6, GameContext.dialog.totalGoods);
        keys(FIRE);
        assertEquals(3, GameContext.dialog.popupMode);
        // The forge raises the level from 1 to 2 and the bonus above its 6 by a random 1 to 3,
        // which attack carries on top of 26. Material falls from 6 to 5, and with auto save on,
        // slot 0 can then be loaded.
        keys(FIRE);
        assertEquals(2, sword()[1]);
        int gain = sword()[7] - 6;
        assertTrue(gain >= 1 && gain <= 3);
        assertEquals(26 + gain, GameContext.data.party[0].attack);
        assertEquals(5, GameContext.data.items[3].data[3]);
        assertTrue(GameContext.systemMenu.load(0));
    }

    @Test
    public void singleUnitMaterialBeforeAStackCountsBoth() {
        place(SMITHY);
        // Slot 2 becomes a single-unit slot of forge material ahead of the stack in slot 3, and
        // the count rises from 6 to 7, so both are counted.
        GameContext.data.items[2].flags[0] = 0;
        GameContext.data.items[2].data[1] = TradeWorkshopPanel.FORGE_MATERIAL;
        keys(RIGHT, FIRE, DOWN);
        assertEquals(7, GameContext.dialog.totalGoods);
    }

    @Test
    public void failedForgeTakesTheItemOut() {
        place(SMITHY);
        sword()[1] = 4;
        // This Random always returns its highest value, which makes the forge at level 4 fail.
        GameContext.renderer.rng = new Random() {
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        keys(RIGHT, FIRE, DOWN, FIRE, FIRE);
        // The weapon leaves its category, whose count falls from 3 to 2; it is no longer worn and
        // attack falls to 20. The materials are still spent, 6 leaving 2.
        assertEquals(2, GameContext.data.equipmentCounts[0]);
        assertEquals(0, GameContext.data.progress.equipFlags[0]);
        assertEquals(20, GameContext.data.party[0].attack);
        assertEquals(2, GameContext.data.items[3].data[3]);
    }

    @Test
    public void forgeWithoutEnoughMaterialsIsRefused() {
        place(SMITHY);
        // At level 7 the 6 units held are too few, so a message shows and nothing changes.
        sword()[1] = 7;
        keys(RIGHT, FIRE, DOWN, FIRE, FIRE);
        assertEquals("\u6750\u6599\u4e0d\u8db3\u3002", message());
        assertEquals(7, sword()[1]);
        assertEquals(3, GameContext.data.equipmentCounts[0]);
    }
}
