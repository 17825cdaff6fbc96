/**
 * STAND-IN for the world map engine, which is not rebuilt here. Instead of a walkable map it
 * lists the places of the stage that the panels serve: the shops, the smithy and the chests not
 * yet opened. Fire enters the chosen place; the left soft key opens the in-game menu.
 */
final class FieldView
{
    /**
     * Places 0 to 2 are the shops by type and 3 the smithy; a chest is CHEST_PLACE + its stage id.
     */
    static final int CHEST_PLACE = 100;
    private int cursor;

    /**
     * The places in the order listed, chests that are open left out.
     */
    static int[] places() {
        int count = 4;
        for (int i = 0; i < StageData.chests.length; ++i) {
            if (StageData.chests[i] != null && GameContext.world.openedChests[i] == 0) {
                ++count;
            }
        }
        final int[] places = new int[count];
        count = 0;
        for (int i = 0; i < 4; ++i) {
            places[count++] = i;
        }
        for (int i = 0; i < StageData.chests.length; ++i) {
            if (StageData.chests[i] != null && GameContext.world.openedChests[i] == 0) {
                places[count++] = CHEST_PLACE + i;
            }
        }
        return places;
    }

    final void draw() {
        final int[] places = places();
        this.cursor = DrawUtil.min(this.cursor, places.length - 1);
        GameContext.fillColorRgb(24, 48, 32);
        GameContext.renderer.fillRect(0, 0, 320, 240);
        GameContext.renderer.drawString(160, 6, "\u5730\u56fe", 17, 16777215);
        for (int i = 0; i < places.length; ++i) {
            String name;
            if (places[i] < 3) {
                name = StageData.shopTitles[places[i]];
            }
            else if (places[i] == 3) {
                name = "\u5175\u5668\u623f";
            }
            else {
                name = new StringBuffer("\u5b9d\u7bb1 ").append(places[i] - CHEST_PLACE).toString();
            }
            GameContext.renderer.drawString(120, 28 + i * 20, name, 20, (i == this.cursor) ? 16494365 : 16777215);
        }
        GameContext.fillColorRgb(251, 176, 29);
        GameContext.renderer.drawRect(110, 26 + this.cursor * 20, 100, 18);
        GameContext.renderer.drawString(160, 222, "\u786e\u5b9a\u952e\uff1a\u8fdb\u5165   \u5de6\u8f6f\u952e\uff1a\u83dc\u5355", 17, 11184810);
        if (GameContext.dialog.messageActive != 0 && !GameContext.stateMachine.menuOpen) {
            GameContext.dialog.drawMessage();
        }
    }

    final void handleKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return;
        }
        final int[] places = places();
        switch (key) {
            case -6: {
                GameContext.openMenu();
                break;
            }
            case -1:
            case 116: {
                this.cursor = (this.cursor + places.length - 1) % places.length;
                break;
            }
            case -2:
            case 98: {
                this.cursor = (this.cursor + 1) % places.length;
                break;
            }
            case -5:
            case 103: {
                final int place = places[this.cursor];
                if (place < 3) {
                    GameContext.dialog.openShop(place);
                    GameContext.stateMachine.state = StateMachine.SHOP;
                }
                else if (place == 3) {
                    GameContext.dialog.openSmithy();
                    GameContext.stateMachine.state = StateMachine.SMITHY;
                }
                else {
                    GameContext.dialog.openChestScreen(place - CHEST_PLACE);
                    GameContext.stateMachine.state = StateMachine.CHEST;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
