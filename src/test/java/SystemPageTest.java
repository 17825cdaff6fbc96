/*
 * Drives menu page 5 row by row: row 0 saves, row 1 opens the mall, row 2 help, row 3 settings and
 * row 4 about, and the last row, reached by UP from row 0, returns to the title. restart builds a
 * new game without deleting the saved record, so DOWN then FIRE on the title continues from it,
 * while title deletes it first. The mall asks GameContext.store to charge; the default service
 * answers unpaid, and one test replaces it with one that always pays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Menu page 5: save and continue, back to the title, help, settings, about and the mall. */
public class SystemPageTest extends Support
{
    @Test
    public void savedGameContinuesAfterARestart() {
        page(5);
        // Values set straight into the game data are written by the save below and must come back
        // after the restart.
        GameContext.data.progress.money = 4321;
        GameContext.data.items[0].data[3] = 9;
        GameContext.data.equipmentByCategory[0][0].data[2] = 33;
        GameContext.world.openedChests[7] = 1;
        keys(FIRE, FIRE);
        assertEquals("\u4fdd\u5b58\u7ed3\u675f\uff01\uff01", message());
        // restart keeps the record store, so continuing loads these values, skill levels and
        // opened chests included.
        restart();
        keys(DOWN, FIRE);
        assertEquals(StateMachine.FIELD, GameContext.stateMachine.state);
        assertEquals(4321, GameContext.data.progress.money);
        assertEquals(9, GameContext.data.items[0].data[3]);
        assertEquals(3, GameContext.data.equipmentCounts[0]);
        assertEquals(33, GameContext.data.equipmentByCategory[0][0].data[2]);
        assertEquals(2, GameContext.data.skills[1].data[3]);
        assertEquals(1, GameContext.world.openedChests[7]);
    }

    @Test
    public void continueWithoutASaveStaysOnTheTitle() {
        title();
        // title deleted the save, so continuing shows a message and the state stays TITLE.
        keys(DOWN, FIRE);
        assertEquals("\u6ca1\u6709\u4fdd\u5b58\u7684\u6e38\u620f\u3002", message());
        assertEquals(StateMachine.TITLE, GameContext.stateMachine.state);
    }

    @Test
    public void saveIsRefusedWhereItIsNotAllowed() {
        page(5);
        // With canSave false the save is refused, and slot 0, deleted by title, still cannot be
        // loaded.
        GameContext.systemMenu.canSave = false;
        keys(FIRE, FIRE);
        assertEquals("\u73b0\u5728\u4e0d\u80fd\u4fdd\u5b58\u3002", message());
        assertFalse(GameContext.systemMenu.load(0));
    }

    @Test
    public void lastRowGoesBackToTheTitle() {
        page(5);
        // UP from row 0 wraps to the last row; confirming there closes the menu and returns to the
        // title.
        keys(UP, FIRE, FIRE);
        assertEquals(StateMachine.TITLE, GameContext.stateMachine.state);
        assertFalse(GameContext.stateMachine.menuOpen);
    }

    @Test
    public void settingsSwitchAndAreKeptWithTheSave() {
        page(5);
        // The settings screen turns sound on, since restart turned it off; the next FIRE turns it
        // off again, and the row below turns auto save on.
        keys(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertTrue(GameContext.systemMenu.soundOn);
        keys(FIRE, DOWN, FIRE);
        assertFalse(GameContext.systemMenu.soundOn);
        assertTrue(GameContext.systemMenu.autoSave);
        // Saving from row 0 writes the settings too, so autoSave is true again after restart and
        // continue; sound is not checked because restart sets it off.
        keys(BACK, UP, UP, UP, FIRE, FIRE);
        restart();
        keys(DOWN, FIRE);
        assertTrue(GameContext.systemMenu.autoSave);
    }

    @Test
    public void helpPagesTurnAndScrollAndAboutReturns() {
        page(5);
        keys(DOWN, DOWN, FIRE);
        assertEquals(2, GameContext.menu.screen);
        // extraLines above 0 means the help text is longer than the block shows, so DOWN can
        // scroll it by one line.
        assertTrue(GameContext.renderer.textBlock.extraLines > 0);
        keys(DOWN);
        assertEquals(1, GameContext.renderer.textBlock.firstLine);
        // Turning the page resets the scroll; two LEFT presses from page 1 pass page 0 and wrap to
        // page 2.
        keys(RIGHT);
        assertEquals(1, GameContext.systemMenu.helpPage);
        assertEquals(0, GameContext.renderer.textBlock.firstLine);
        keys(LEFT, LEFT);
        assertEquals(2, GameContext.systemMenu.helpPage);
        // Row 4 opens screen 4, and FIRE there moves to screen 6.
        keys(BACK, DOWN, DOWN, FIRE);
        assertEquals(4, GameContext.menu.screen);
        keys(FIRE);
        assertEquals(6, GameContext.menu.screen);
    }

    @Test
    public void unpaidMallGrantsNothing() {
        page(5);
        // The default PaymentService never reports payment, so choosing an offer returns to the
        // field with a message and the gold unchanged.
        keys(DOWN, FIRE, FIRE);
        assertEquals(StateMachine.FIELD, GameContext.stateMachine.state);
        assertFalse(GameContext.stateMachine.menuOpen);
        assertEquals(1500, GameContext.data.progress.money);
        assertEquals("\u6ca1\u6709\u8d2d\u4e70\u3002", message());
    }

    @Test
    public void paidMallGrantsTheChosenOffer() {
        page(5);
        // This service always reports payment, so the second offer brings jade to 130 and leaves
        // the gold unchanged.
        GameContext.store = new PaymentService() {
            boolean purchase(int offer) {
                return true;
            }
        };
        keys(DOWN, FIRE, DOWN, FIRE);
        assertEquals(130, GameContext.data.progress.jade);
        assertEquals(1500, GameContext.data.progress.money);
    }
}
