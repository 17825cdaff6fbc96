/*
 * Walks a fresh game from the title onto the field, opens the menu and visits its six tabs in
 * turn. On each tab, 'u' opens help and FIRE closes it, FIRE enters the tab and BACK leaves it,
 * then RIGHT moves on. A last BACK closes the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends Support
{
    @Test
    public void titleToFieldToEveryMenuPageAndHelp() {
        title();
        assertEquals(StateMachine.TITLE, GameContext.stateMachine.state);
        keys(FIRE);
        assertEquals(StateMachine.FIELD, GameContext.stateMachine.state);
        assertEquals(1500, GameContext.data.progress.money);
        keys(MENU);
        assertTrue(GameContext.stateMachine.menuOpen);
        for (int tab = 0; tab < 6; tab++) {
            assertEquals(tab, GameContext.menu.selectedTab);
            keys('u');
            assertTrue(GameContext.menu.helpOpen);
            keys(FIRE);
            assertFalse(GameContext.menu.helpOpen);
            keys(FIRE);
            assertFalse(GameContext.menu.inactive);
            keys(BACK);
            assertTrue(GameContext.menu.inactive);
            keys(RIGHT);
        }
        keys(BACK);
        assertFalse(GameContext.stateMachine.menuOpen);
    }
}
