/**
 * The game's states. GameContext moves to nextState at the next frame once stateChangePending
 * is set. The menu opens over the field.
 */
final class StateMachine
{
    static final int TITLE = 1;
    /**
     * States 2 and 3 buy mall offer 0 and 1.
     */
    static final int BUY_OFFER = 2;
    static final int FIELD = 4;
    static final int CHEST = 5;
    static final int SHOP = 6;
    static final int SMITHY = 7;
    int state = TITLE;
    int nextState;
    boolean menuOpen;
}
