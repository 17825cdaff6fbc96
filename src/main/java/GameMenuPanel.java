/**
 * Draws a six-page in-game menu and applies the changes its pages make: stat points, equipping and
 * repair, item use, drop, move and merge, shortcut assignment, skill upgrades, quest browsing and
 * system options. Each page has a draw method called to render it and a key handler that changes
 * shared fields such as cursor, pageOffset, pendingAction and helpOpen, so the next draw shows the
 * new state. Player data is read from and written to GameContext.data. Dialog state in
 * GameContext.dialog takes keys before the page does and is drawn after it. Most handlers return
 * false only to let the caller leave the page, and the inactive flag moves focus from the page to
 * the tab row.
 */
final class GameMenuPanel
{
    /**
     * Index of the highlighted tab, 0 to 5, in the same order as the page numbers the draw methods
     * pass to drawHelpFrame. drawTabs marks it only while inactive is set. handleShortcutKey
     * checks for 2 to tell the item page's four-wide grid from the skill page's single column when
     * the cursor leaves the shortcut grid.
     */
    int selectedTab;
    /**
     * While true, every page draws no cursor and no focused detail, and drawTabs draws its cursor
     * over selectedTab instead, so focus sits on the tab row rather than the page.
     */
    boolean inactive;
    /**
     * One cursor shared by all pages, with its range kept by that page's handler: 0-3 attribute
     * rows on status, 0-5 slots on equipment, 0-15 item cells or 0-5 shortcut cells, 0-3 skill or
     * quest rows, and 0-5 system rows. In the equipment list it still names the slot being
     * changed, and handleEquipListKey never moves it.
     */
    int cursor;
    /**
     * Set to 1 when the equip sub-menu's first option opens the equipment list, and set back to 0
     * by handleEquipListKey's -7 key.
     */
    int mode;
    /**
     * Whether the three-option box beside the focused equip slot is open. While it is set,
     * handleEquipPageKey sends the movement keys to subCursor instead of the slot cursor.
     */
    boolean subMenuOpen;
    /**
     * Row in the equip sub-menu, 0 to 2. It wraps by mod 3 and is reset to 0 each time the box
     * opens.
     */
    private int subCursor;
    /**
     * Equipment index shown in the first of the seven list cells. The highlighted entry is
     * equipment[scrollOffset + scrollRow].
     */
    private int scrollOffset;
    /**
     * List cell 0-6 that holds the list cursor. The cursor can rest on cells past
     * equipmentCounts[cursor], which draw nothing and ignore confirm.
     */
    private int scrollRow;
    /**
     * True while the item or skill page's cursor is in the 2x3 shortcut grid. Then cursor is a
     * shortcut cell 0-5 and the page's own grid draws no cursor.
     */
    boolean inShortcutGrid;
    /**
     * Item being carried. 0 means nothing is held; 1 holds shortcut cell pendingIndex; 2 holds
     * item slot pendingIndex; 3 holds skill index pendingIndex. drawCursorItem draws the held icon
     * beside the cursor, and the next confirm decides where it lands.
     */
    int pendingAction;
    /**
     * Cell, slot or skill index of the held entry. Every handler that drops or cancels sets it
     * back to -1 together with clearing pendingAction.
     */
    int pendingIndex;
    /**
     * First entry shown. The item page steps by 4 from 0 to 24, so its 16 cells reach slot 39. The
     * skill page steps by 1 from 0 to 8, so its 4 rows reach index 11.
     */
    int pageOffset;
    /**
     * True for the skill list and false for the detail window drawn over it. Only handleSkillKey
     * changes it, and it turns false only on a row below skillCount.
     */
    boolean skillListMode;
    /**
     * True while the drop question replaces the focused item detail. While it is set,
     * handleInventoryKey takes every key for the prompt.
     */
    private boolean confirmingDrop;
    /**
     * Prompt choice. 0 is the left option and the only value that drops; the arrow's x is 29 +
     * confirmChoice * 64, so 0 sits at x + 29 and 1 at x + 93.
     */
    private int confirmChoice;
    /**
     * Set by the upgrade key. handleSkillKey ignores all keys while it is true, so pageOffset and
     * cursor still name the skill being raised when the last frame applies the upgrade.
     */
    boolean effectActive;
    /**
     * Animation frame 0-12, advanced once per drawSkillPage call and reset to 0 when the effect
     * ends.
     */
    int effectFrame;
    /**
     * True for the side-quest list, and false for the single-quest detail view that confirm opens.
     */
    boolean inQuestList;
    /**
     * Side quest shown in the first list row, from 0 up to sideQuestCount - 4.
     */
    int listScroll;
    /**
     * Which system screen drawSystemPage draws and handleSystemKey serves. 6 is the option list,
     * and 1-4 are the sub-screens reached from rows 1-4.
     */
    int screen;
    /**
     * Set by a handler's 117 key after setText loads that page's help text. Draw methods then call
     * drawHelpFrame last so it covers the page, and drawItemEntry and the quest list skip their
     * own setText so they do not replace the loaded help text.
     */
    boolean helpOpen;
    /**
     * Scratch string rewritten by each formatted label in the draw methods. No value in it is read
     * across calls.
     */
    private String scratchText;
    /**
     * Base image numbers in image group 11, indexed by an equipment record's field 3, which must
     * therefore be 0-5. The icon is base + field 5; for example, field 3 = 2 and field 5 = 4
     * selects image 95 + 4 = 99.
     */
    final int[] imageBaseIds = { 55, 85, 95, 105, 115, 125 };
    /**
     * This field and the eight short arrays below hold layout data that a page passes to
     * renderer.drawLayout at the panel origin before drawing anything else, so later text and
     * icons sit on top. Their format belongs to the renderer.
     */
    private short[] statusBackground;
    private short[] equipBackground;
    private short[] equipListBackground;
    /**
     * Drawn by drawShortcutPanel on top of the item or skill page's own background, so both pages
     * share the same shortcut frame.
     */
    private short[] shortcutBackground;
    private short[] itemPanelBackground;
    private short[] skillPanelBackground;
    private short[] questListBackground;
    private short[] questDetailBackground;
    private short[] systemBackground;
    /**
     * Used here only as the window title in drawHelpFrame, indexed by page number.
     */
    private String[] tabTitles;
    final String[] helpTexts;

    /**
     * tabTitles and helpTexts are both indexed by page number 0..5. drawHelpFrame(page) takes
     * tabTitles[page] as its title, and each key handler loads helpTexts for its page before opening
     * help.
     */
    GameMenuPanel() {
        this.statusBackground = new short[] { 3, 138, 122, 138, 8, 5, 23, 59, 51, 3, 33, 33, 33, 9, 68, 23, 100, 64, 9, 5, 78, 59, 101, 3, 138, 122, 138, 8, 68, 23, 100, 64, 8, 5, 78, 59, 101, 3, 248, 231, 180, 8, 68, 91, 100, 88, 3, 96, 78, 68, 9, 68, 91, 100, 15, 10, 10, 75, 86, 98, 3, 10, 10, 46, 136, 34, 3, 10, 10, 46, 136, 53, 3, 2, 0, 9, 73, 81, 90, 6, 255 };
        this.equipBackground = new short[] { 3, 33, 33, 33, 9, 7, 26, 32, 98, 9, 140, 26, 32, 98, 3, 138, 122, 138, 8, 7, 26, 32, 98, 8, 140, 26, 32, 98, 3, 66, 69, 66, 9, 42, 26, 95, 100, 2, 0, 8, 48, 26, 82, 68, 3, 248, 231, 180, 8, 7, 128, 160, 52, 255 };
        this.equipListBackground = new short[] { 3, 138, 122, 138, 8, 7, 22, 160, 70, 3, 248, 231, 180, 8, 7, 92, 160, 52, 10, 10, 132, 12, 171, 3, 11, 10, 132, 164, 171, 3, 1, 255 };
        this.shortcutBackground = new short[] { 3, 96, 78, 68, 9, 8, 22, 71, 20, 3, 33, 33, 33, 9, 9, 42, 71, 55, 10, 10, 37, 29, 50, 3, 10, 10, 43, 28, 67, 3, 10, 10, 48, 28, 85, 3, 10, 10, 39, 57, 50, 3, 10, 10, 45, 57, 67, 3, 10, 10, 49, 56, 83, 3, 255 };
        this.itemPanelBackground = new short[] { 3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 166, 29, 3, 66, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 255 };
        this.skillPanelBackground = new short[] { 3, 33, 33, 33, 9, 4, 21, 170, 160, 2, 0, 9, 6, 116, 160, 63, 3, 248, 231, 180, 8, 6, 116, 160, 63, 2, 0, 9, 30, 99, 48, 14, 10, 10, 115, 16, 106, 3, 2, 0, 9, 166, 29, 3, 66, 255 };
        this.questListBackground = new short[] { 3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 73, 2, 0, 9, 10, 42, 156, 50, 3, 170, 137, 118, 5, 10, 165, 41, 2, 0, 9, 165, 97, 3, 80, 255 };
        this.questDetailBackground = new short[] { 3, 33, 33, 33, 9, 4, 21, 170, 160, 3, 96, 78, 68, 9, 8, 22, 160, 21, 3, 170, 137, 118, 5, 9, 166, 42, 255 };
        this.systemBackground = new short[] { 3, 33, 33, 33, 9, 4, 21, 170, 160, 255 };
        this.tabTitles = new String[] { "\u72b6\u6001\u680f", "\u88c5\u5907\u680f", "\u9053\u5177\u680f", "\u6280\u672f\u680f", "\u4efb\u52a1\u680f", "\u7a0b\u5e8f\u680f" };
        this.helpTexts = new String[] { "\u57fa\u672c\u80fd\u529b\u503c\uff1a\u5305\u62ec\u653b\u51fb\uff0c\u9632\u5fa1\uff0c\u9b54\u653b\uff0c\u9b54\u9632\u548c\u654f\u6377\u3002", "\u88c5\u5907\u8010\u4e45\u5ea6\uff1a\u6240\u6709\u88c5\u5907\u90fd\u6709\u8010\u4e45\u5ea6\uff0c\u8010\u4e45\u5ea6\u4f4e\u7684\u65f6\u5019\u8be5\u88c5\u5907\u4f1a\u95ea\u70c1\u63d0\u793a\u3002", "\u5feb\u6377\u952e\u8bbe\u5b9a\uff1a\u6d88\u8017\u6027\u9053\u5177\u53ef\u4ee5\u88c5\u5907\u52301379*#\u952e\u4f7f\u7528\uff08\u6b66\u529f\u4e5f\u4e00\u6837\uff09\u3002", "\u4fee\u70bc\u6b66\u529f\uff1a\u4f7f\u7528\u9752\u7389\u53ef\u5347\u7ea7\u6b66\u529f\u3002\u6309*\u952e\u663e\u793a\u8be5\u6b66\u529f\u7684\u8be6\u7ec6\u4fe1\u606f\u3002", "\u4e3b\u7ebf\u4efb\u52a1\uff1a\u663e\u793a\u5728\u4efb\u52a1\u680f\u7684\u4e0a\u65b9\u3002\u652f\u7ebf\u4efb\u52a1\uff1a\u663e\u793a\u5728\u753b\u9762\u7684\u4e0b\u65b9\u3002", "\u4fdd\u5b58\u6e38\u620f\uff1a\u9664\u4e86\u7279\u6b8a\u7684\u5730\u65b9\uff0c\u90fd\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3002" };
    }
    
    /**
     * Draws the status page from party[0] and progress without changing any data: labels, a
     * clipped portrait, level, current and max hp and mp, an experience bar, five combat stats,
     * free points and the four attribute rows with their cursor.
     */
    final void drawStatusPage() {
        final String[] statNames = { "\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u9632", "\u654f\u6377" };
        final String[] gaugeNames = { "\u751f\u547d", "\u6c14\u529b", "\u7ecf\u9a8c" };
        final String[] attributeNames = { "\u5185\u529f", "\u667a\u6167", "\u52c7\u731b", "\u5e78\u8fd0" };
        GameContext.renderer.drawLayout(this.statusBackground, GameContext.panel.x, GameContext.panel.y);
        // Label rows step by 19 px from y + 80. The stat numbers below use the same pitch starting
        // 7 px lower, so each number lines up with its label.
        for (int i = 0; i < statNames.length; ++i) {
            GameContext.renderer.drawString(GameContext.panel.x + 22, GameContext.panel.y + 80 + i * 19, statNames[i], 17, 16777215);
        }
        for (int i = 0; i < gaugeNames.length; ++i) {
            GameContext.renderer.drawString(GameContext.panel.x + 85, GameContext.panel.y + 25 + i * 19, gaugeNames[i], 17, 16777215);
        }
        for (int i = 0; i < attributeNames.length; ++i) {
            GameContext.renderer.drawString(GameContext.panel.x + 85, GameContext.panel.y + 105 + i * 19, attributeNames[i], 17, 16777215);
        }
        // The clip limits the portrait to a 55x47 box at (x + 7, y + 25). resetClip right after
        // keeps that box from cutting off the draws that follow.
        DrawUtil.setClip(GameContext.panel.x + 7, GameContext.panel.y + 25, 55, 47);
        // The portrait is anchored 12 px left of the box and 84 px down (23 + 61), so only the
        // part inside the clip shows.
        drawPortrait(GameContext.panel.x + 7 - 12, GameContext.panel.y + 23 + 61, 0);
        DrawUtil.resetClip();
        PanelRenderer.drawLevel(GameContext.data.party[0].level, GameContext.panel.x + 8, GameContext.panel.y + 65);
        // Each gauge row shows current and max 33 px apart: hp on the first row, mp 19 px below.
        GameContext.panel.drawNumber(GameContext.data.party[0].hp, GameContext.panel.x + 129, GameContext.panel.y + 30);
        GameContext.panel.drawNumber(GameContext.data.party[0].maxHp, GameContext.panel.x + 162, GameContext.panel.y + 30);
        GameContext.panel.drawNumber(GameContext.data.party[0].mp, GameContext.panel.x + 129, GameContext.panel.y + 49);
        GameContext.panel.drawNumber(GameContext.data.party[0].maxMp, GameContext.panel.x + 162, GameContext.panel.y + 49);
        // Only experience[1] gets a number, at the max column of the third gauge row. The bar
        // below fills the space to its left.
        GameContext.panel.drawNumber(GameContext.data.progress.experience[1], GameContext.panel.x + 162, GameContext.panel.y + 68);
        final int barWidth;
        // The bar is drawn only for a positive width, as two one-pixel lines in two colours from x
        // + 74 to x + 74 + width, on rows y + 84 and y + 85.
        if ((barWidth = Inventory.expBarWidth(90)) > 0) {
            GameContext.fillColorRgb(247, 80, 131);
            GameContext.renderer.drawHLine(GameContext.panel.x + 74, GameContext.panel.x + 74 + barWidth, GameContext.panel.y + 69 + 15);
            GameContext.fillColorRgb(245, 9, 81);
            GameContext.renderer.drawHLine(GameContext.panel.x + 74, GameContext.panel.x + 74 + barWidth, GameContext.panel.y + 70 + 15);
        }
        GameContext.panel.drawNumber(GameContext.data.party[0].attack, GameContext.panel.x + 55, GameContext.panel.y + 87);
        GameContext.panel.drawNumber(GameContext.data.party[0].defense, GameContext.panel.x + 55, GameContext.panel.y + 106);
        GameContext.panel.drawNumber(GameContext.data.party[0].magicAttack, GameContext.panel.x + 55, GameContext.panel.y + 125);
        GameContext.panel.drawNumber(GameContext.data.party[0].magicDefense, GameContext.panel.x + 55, GameContext.panel.y + 144);
        GameContext.panel.drawNumber(GameContext.data.party[0].agility, GameContext.panel.x + 55, GameContext.panel.y + 163);
        // The free points that handleStatusKey spends one at a time on the attribute under the
        // cursor.
        GameContext.panel.drawNumber(GameContext.data.progress.freePoints, GameContext.panel.x + 147, GameContext.panel.y + 83 + 13);
        // Four attribute rows 19 px apart. Image 76 is drawn at x + 152 on every row, and the
        // cursor is added on top of it only on the focused row while the page has focus.
        for (int k = 0; k < 4; ++k) {
            GameContext.panel.drawNumber(GameContext.data.progress.attributes[k], GameContext.panel.x + 123, GameContext.panel.y + 110 + k * 19);
            if (!this.inactive && k == this.cursor) {
                GameContext.renderer.drawImage(GameContext.renderer.images[10][76], GameContext.panel.x + 152, GameContext.panel.y + 114 + k * 19, 3, GameContext.renderer.imageInfo(10, 76));
                GameContext.panel.drawCursor(GameContext.panel.x + 152, GameContext.panel.y + 114 + k * 19, 1);
            }
            else {
                GameContext.renderer.drawImage(GameContext.renderer.images[10][76], GameContext.panel.x + 152, GameContext.panel.y + 114 + k * 19, 3, GameContext.renderer.imageInfo(10, 76));
            }
        }
        // The help frame comes last so it covers the page.
        if (this.helpOpen) {
            this.drawHelpFrame(0);
        }
    }
    
    /**
     * Loads the face image into images[9][0] on first use and keeps it there, then draws it at (x,
     * y). drawEquipPage draws the same slot without this null check.
     */
    static void drawPortrait(final int x, final int y, final int faceIndex) {
        if (GameContext.renderer.images[9][0] == null) {
            GameContext.renderer.images[9][0] = GameContext.loadImage("/img/ImgFace[0].png");
        }
        GameContext.renderer.drawImageTransformed(GameContext.renderer.images[9][0], x, y, 20, 0, GameContext.renderer.imageInfo(9, 0));
    }
    
    /**
     * Draws the equipment page: six slot icons with their pair values, the focused slot's details,
     * the sub-menu box, then any dialog layers and help on top. It reads equipFlags and
     * equippedIndex to find each slot's record in GameContext.data.equipment.
     */
    final void drawEquipPage() {
        GameContext.renderer.drawLayout(this.equipBackground, GameContext.panel.x, GameContext.panel.y);
        // The figure is clipped to an 81x70 box between the two slot columns, and the clip is
        // removed right after.
        DrawUtil.setClip(GameContext.panel.x + 49, GameContext.panel.y + 24, 81, 70);
        GameContext.renderer.drawImage(GameContext.renderer.images[9][0], GameContext.panel.x + 49, GameContext.panel.y + 93, 20, GameContext.renderer.imageInfo(9, 0));
        DrawUtil.resetClip();
        // There are six slots in two columns of three. Slots 0-2 are on the left and 3-5 on the
        // right, with rows 31 px apart. The cursor moves in handleEquipPageKey use the same layout.
        for (int i = 0; i < 6; ++i) {
            // Example: slot 4 sits in the right column (x + 156), row 4 % 3 = 1, so its y is y +
            // 40 + 31 = y + 71.
            final int x = GameContext.panel.x + ((i < 3) ? 23 : 156);
            final int y = GameContext.panel.y + 40 + i % 3 * 31;
            // A dark 18x17 square is drawn behind every slot, so empty slots still show a box.
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(x - 9, y - 9, 18, 17);
            // A value of 1 or more in equipFlags marks the slot as occupied. equippedIndex[i] then
            // gives the record's index in GameContext.data.equipment.
            if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, i)) {
                // refreshSlot(i) runs before the slot's record is read, here and everywhere else
                // in this class that shows a slot's record.
                Inventory.refreshSlot(i);
                GameContext.renderer.drawImage(GameContext.renderer.images[11][this.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[i]].data, 3)] + GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[i]].data, 5)], x, y, 20, GameContext.renderer.imageInfo(11, this.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[i]].data, 3)] + GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[i]].data, 5)));
            }
            if (!this.inactive && i == this.cursor) {
                GameContext.panel.drawCursor(x, y, 2);
            }
        }
        // Second pass: each slot's field 2 / field 9 pair is drawn 8 px right of and 12 px below
        // its icon, or the fixed text 00/00 when the slot is empty.
        for (int j = 0; j < 6; ++j) {
            final int x = GameContext.panel.x + ((j < 3) ? 31 : 164);
            final int y = GameContext.panel.y + 52 + j % 3 * 31;
            if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, j)) {
                Inventory.refreshSlot(j);
                this.scratchText = DrawUtil.formatPair("/", GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[j]].data, 2), GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[j]].data, 9));
                PanelRenderer.drawLabel(this.scratchText, x, y);
            }
            else {
                PanelRenderer.drawLabel("00/00", x, y);
            }
        }
        // With focus on the page, the focused slot shows its full record at y + 128 without the
        // level line, or a centred message when the slot is empty.
        if (!this.inactive) {
            if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, this.cursor)) {
                Inventory.refreshSlot(this.cursor);
                this.drawEquipSlot(GameContext.panel.x + 7, GameContext.panel.y + 128, GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, false);
            }
            else {
                PanelRenderer.drawLabelAt("\u6ca1\u6709\u88c5\u5907", GameContext.panel.x + 88, GameContext.panel.y + 148, 17);
            }
        }
        if (this.subMenuOpen) {
            // The box opens beside the focused slot, inward from its column: x + 42 for slots 0-2
            // and x + 98 for slots 3-5. Example: cursor 4 gives x + 98 and y + 31 + 31 = y + 62.
            final int x = GameContext.panel.x + ((this.cursor < 3) ? 42 : 98);
            final int y = GameContext.panel.y + 31 + this.cursor % 3 * 31;
            GameContext.fillColor(0);
            GameContext.renderer.fillRect(x, y, 42, 66);
            GameContext.fillColorRgb(248, 231, 180);
            GameContext.renderer.drawRect(x + 2, y + 2, 40, 64);
            final String[] options = { "\u88c5\u5907", "\u4fee\u7406", "\u53d6\u6d88" };
            for (int k = 0; k < 3; ++k) {
                int color;
                // The option under subCursor uses one colour and the other two share another.
                if (this.subCursor == k) {
                    color = 16777215;
                }
                else {
                    color = 4342338;
                }
                GameContext.renderer.drawString(x + 20, y + 7 + k * 19, options[k], 17, color);
            }
        }
        // Dialog layers are drawn after the page so they sit on top. handleEquipPageKey swallows every key
        // while actionRequest is nonzero. The reset to 0 below, after the result has been shown
        // once, is what releases input again.
        if (!this.inactive) {
            if (GameContext.dialog.actionRequest != 0) {
                GameContext.dialog.applyAction(0);
                GameContext.dialog.actionRequest = 0;
            }
            if (GameContext.dialog.popupMode != 0) {
                GameContext.dialog.drawForgePopup();
            }
            if (GameContext.dialog.confirmMode != 0) {
                GameContext.dialog.drawConfirm();
            }
            if (GameContext.dialog.messageActive != 0) {
                GameContext.dialog.drawMessage();
            }
        }
        if (this.helpOpen) {
            this.drawHelpFrame(1);
        }
    }
    
    /**
     * Draws the list for replacing the item in slot cursor. The top shows the item now in that
     * slot, with its level line. Below it is the highlighted candidate, then a strip of seven
     * cells starting at scrollOffset.
     */
    final void drawEquipListPage() {
        GameContext.renderer.drawLayout(this.equipListBackground, GameContext.panel.x, GameContext.panel.y);
        // The current item is shown only when the slot is occupied, so an empty slot leaves the
        // top blank.
        if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, this.cursor)) {
            this.drawEquipSlot(GameContext.panel.x + 7, GameContext.panel.y + 22, GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, true);
        }
        // The candidate detail appears only while the cursor cell holds an entry. Cells past
        // equipmentCounts[cursor] show nothing here.
        if (this.scrollOffset + this.scrollRow < GameContext.data.equipmentCounts[this.cursor]) {
            this.drawEquipSlot(GameContext.panel.x + 7, GameContext.panel.y + 94, GameContext.data.equipment[this.scrollOffset + this.scrollRow].data, true);
        }
        // Seven cells 19 px apart at y + 172, each showing equipment[scrollOffset + i]. Image 173
        // marks the index already equipped in this slot, the same marker the item and skill pages
        // put on shortcut entries.
        for (int i = 0; i < 7; ++i) {
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(GameContext.panel.x + 31 + i * 19 - 7, GameContext.panel.y + 172 - 7, 14, 14);
            if (this.scrollOffset + i < GameContext.data.equipmentCounts[this.cursor]) {
                GameContext.renderer.drawImage(GameContext.renderer.images[11][this.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[this.scrollOffset + i].data, 3)] + GameContext.renderer.valueAt(GameContext.data.equipment[this.scrollOffset + i].data, 5)], GameContext.panel.x + 31 + i * 19, GameContext.panel.y + 172, 20, GameContext.renderer.imageInfo(11, this.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[this.scrollOffset + i].data, 3)] + GameContext.renderer.valueAt(GameContext.data.equipment[this.scrollOffset + i].data, 5)));
                if (this.scrollOffset + i == GameContext.data.progress.equippedIndex[this.cursor]) {
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][173], GameContext.panel.x + 31 + i * 19, GameContext.panel.y + 172, 20, GameContext.renderer.imageInfo(10, 173));
                }
            }
            // The list cursor is drawn on scrollRow even when that cell is empty.
            if (this.scrollRow == i) {
                GameContext.panel.drawCursor(GameContext.panel.x + 31 + i * 19, GameContext.panel.y + 172, 3);
            }
        }
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.drawMessage();
        }
        if (this.helpOpen) {
            this.drawHelpFrame(1);
        }
    }
    
    /**
     * True when party[0].level is at least requiredLevel. drawEquipSlot uses it to colour the
     * level line, and handleEquipListKey uses it to allow or refuse equipping.
     */
    private static boolean playerLevelAtLeast(final int requiredLevel) {
        if (GameContext.data.party[0].level < requiredLevel) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads these item fields: 1 is a number, 2 and 9 form the shown pair, 3 and 5 choose image
     * and name, 6 and 7 are the main bonus type and amount, and 12 is the required level. When showLevel
     * is set, the required-level line is added.
     */
    final void drawEquipSlot(final int x, final int y, final short[] record, final boolean showLevel) {
        final String[] statNames = { "\u653b\u51fb", "\u9632\u5fa1", "\u9b54\u653b", "\u9b54\u9632", "\u654f\u6377" };
        GameContext.fillColorRgb(96, 78, 68);
        // The strip behind the bonus line is drawn first so the bonus name and value sit on it.
        GameContext.renderer.fillRect(x + 3, y + 32, 155, 17);
        GameContext.renderer.drawImage(GameContext.renderer.images[11][this.imageBaseIds[GameContext.renderer.valueAt(record, 3)] + GameContext.renderer.valueAt(record, 5)], x + 10, y + 10, 20, GameContext.renderer.imageInfo(11, this.imageBaseIds[GameContext.renderer.valueAt(record, 3)] + GameContext.renderer.valueAt(record, 5)));
        GameContext.fillColor(16756224);
        // The name is taken from equipNames[field 3][field 5], the same pair that chooses the icon
        // through imageBaseIds.
        DrawUtil.drawStringAt(ItemNameTable.equipNames[GameContext.renderer.valueAt(record, 3)][GameContext.renderer.valueAt(record, 5)], x + 24, y, 20);
        GameContext.renderer.drawImage(GameContext.renderer.images[10][102], x + 5, y + 20, 20, GameContext.renderer.imageInfo(10, 102));
        GameContext.panel.drawNumber(GameContext.renderer.valueAt(record, 1), x + 54, y + 22);
        GameContext.renderer.drawImage(GameContext.renderer.images[10][103], x + 70, y + 20, 20, GameContext.renderer.imageInfo(10, 103));
        this.scratchText = DrawUtil.formatPair("/", GameContext.renderer.valueAt(record, 2), GameContext.renderer.valueAt(record, 9));
        PanelRenderer.drawLabel(this.scratchText, x + 125, y + 22);
        final int bonusType;
        // Bonus type 0 shows no line. Type n shows statNames[n - 1] with field 7 beside it; for
        // example, type 2 shows the second name.
        if ((bonusType = GameContext.renderer.valueAt(record, 6)) > 0) {
            GameContext.renderer.drawString(x + 20, y + 31, statNames[bonusType - 1], 17, 16777215);
            GameContext.panel.drawNumber(GameContext.renderer.valueAt(record, 7), x + 42, y + 37);
        }
        if (showLevel) {
            final int requiredLevel = GameContext.renderer.valueAt(record, 12);
            this.scratchText = new StringBuffer("\u9700\u8981\u7b49\u7ea7\uff1a ").append(requiredLevel).toString();
            // When the level is enough, the line uses drawLabelAt. Otherwise it is drawn twice,
            // once 1 px lower in the shadow colour and then in the warning colour.
            if (playerLevelAtLeast(requiredLevel)) {
                PanelRenderer.drawLabelAt(this.scratchText, x + 88, y + 52, 17);
                return;
            }
            // red text with a black shadow when the level is too low
            final String label = this.scratchText;
            GameContext.textColor(0);
            DrawUtil.drawStringAt(label, x + 88, y + 52 + 1, 17);
            GameContext.textColor(16711680);
            DrawUtil.drawStringAt(label, x + 88, y + 52, 17);
        }
    }
    
    /**
     * Draws the six shortcut cells at (x, y) and, when the grid has focus, the cursor, any held
     * icon and the focused shortcut's detail at y + 116. That is where the item and skill pages
     * put their own focused detail; since inShortcutGrid decides which side has focus, only one of
     * them draws there.
     */
    private void drawShortcutPanel(final int x, final int y) {
        GameContext.renderer.drawLayout(this.shortcutBackground, x, y);
        GameContext.renderer.drawString(GameContext.panel.x + 18 + 25, GameContext.panel.y + 22, "\u6309\u952e", 17, 16777215);
        for (int i = 0; i < 6; ++i) {
            // Cell i sits in column i % 2 (x + 18 or x + 70) and row i >> 1 at 17 px spacing.
            // Example: cell 3 is at x + 70, y + 52 + 17 = y + 69.
            final int cellX = x + ((i % 2 == 0) ? 18 : 70);
            final int cellY = y + 52 + (i >> 1) * 17;
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(cellX - 7, cellY - 7, 14, 14);
            drawShortcutIcon(i, cellX, cellY, false);
            if (!this.inactive && this.inShortcutGrid && i == this.cursor) {
                GameContext.panel.drawCursor(cellX, cellY, 3);
                if (this.pendingAction != 0) {
                    this.drawCursorItem(cellX, cellY);
                }
                // Type 1 cells point at an item slot and type 2 cells at a skill index. A cleared
                // cell has type 0 and shows no detail.
                if (1 == GameContext.data.shortcuts[this.cursor].type) {
                    this.drawItemEntry(x + 6, y + 116, GameContext.data.items[GameContext.data.shortcuts[this.cursor].index].data);
                }
                else if (2 == GameContext.data.shortcuts[this.cursor].type) {
                    this.drawSkillDetail(x + 6, y + 116, GameContext.data.skills[GameContext.data.shortcuts[this.cursor].index].data);
                }
            }
        }
    }
    
    /**
     * Draws one shortcut cell's icon from its target. Indexes outside 0-39 are skipped, so a cell
     * cleared to -1 draws nothing. When showCooldown is set, a skill icon is shaded by how much of
     * its cooldown remains.
     */
    static void drawShortcutIcon(final int cell, final int x, final int y, final boolean showCooldown) {
        if (GameContext.data.shortcuts[cell].index >= 0 && GameContext.data.shortcuts[cell].index < 40) {
            if (1 == GameContext.data.shortcuts[cell].type) {
                GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(GameContext.data.items[GameContext.data.shortcuts[cell].index].data, 2)], x, y, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(GameContext.data.items[GameContext.data.shortcuts[cell].index].data, 2)));
                return;
            }
            if (2 == GameContext.data.shortcuts[cell].type) {
                GameContext.renderer.drawImage(GameContext.renderer.images[10][118 + GameContext.renderer.valueAt(GameContext.data.skills[GameContext.data.shortcuts[cell].index].data, 2)], x, y, 20, GameContext.renderer.imageInfo(10, 118 + GameContext.renderer.valueAt(GameContext.data.skills[GameContext.data.shortcuts[cell].index].data, 2)));
                if (showCooldown && GameContext.data.skills[GameContext.data.shortcuts[cell].index].cooldown[0] > 0) {
                    // shade the icon by the remaining cooldown
                    final int shadeHeight = GameContext.data.skills[GameContext.data.shortcuts[cell].index].cooldown[0] * 100 / DrawUtil.max(1, GameContext.data.skills[GameContext.data.shortcuts[cell].index].cooldown[1]) * 12 / 100;
                    GameContext.fillColor(0);
                    GameContext.renderer.fillShade(x - 7, y + 5 - shadeHeight, x + 6, y + 5, Integer.MIN_VALUE, 0);
                }
            }
        }
    }
    
    /**
     * True when any of the six cells has this type and index. The item and skill handlers use it
     * to refuse picking up an entry that is already on a shortcut, so each item slot or skill sits
     * on at most one cell.
     */
    private static boolean isOnShortcut(final int type, final int index) {
        for (int i = 0; i < 6; ++i) {
            if (GameContext.data.shortcuts[i].type == type && GameContext.data.shortcuts[i].index == index) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draws an item's icon (field 2), name and description (both by field 1). A count is added at
     * the right edge only when itemFlags for that id has field 1 at 1 or more and the record's
     * field 3 count is positive.
     */
    final void drawItemEntry(final int x, final int y, final short[] record) {
        GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(record, 2)], x + 10, y + 10, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(record, 2)));
        final int itemId = GameContext.renderer.valueAt(record, 1);
        GameContext.fillColor(16771584);
        DrawUtil.drawStringAt(ItemNameTable.itemNames[itemId], x + 24, y, 20);
        final int count;
        if (1 <= GameContext.renderer.valueAt(ItemNameTable.itemFlags[itemId], 1) && (count = GameContext.renderer.valueAt(record, 3)) > 0) {
            this.scratchText = String.valueOf(count);
            PanelRenderer.drawLabelAt(this.scratchText, x + 164 - 10, y, 24);
        }
        // setText replaces the single text block that drawHelpFrame also draws. Loading the
        // description while help is open would replace the help text, so it is skipped then.
        if (!this.helpOpen) {
            GameContext.textColor(16777215);
            GameContext.renderer.setText(ItemNameTable.itemDescriptions[GameContext.renderer.valueAt(record, 1)], (short)1, 6, false);
            GameContext.renderer.drawText(x + 82, y + 22, 0, 17);
        }
    }
    
    /**
     * Draws a skill's icon, name, level, cost and cooldown. Level 0 reads column 0 of the cost and
     * cooldown tables and level n reads column n - 1. The cooldown is divided by 12 before it is
     * shown; for example, 60 shows as 5.
     */
    private void drawSkillDetail(final int x, final int y, final short[] record) {
        final int skillId = GameContext.renderer.valueAt(record, 1);
        final int level = GameContext.renderer.valueAt(record, 3);
        GameContext.renderer.drawImage(GameContext.renderer.images[10][118 + GameContext.renderer.valueAt(record, 2)], x + 10, y + 10, 20, GameContext.renderer.imageInfo(10, 118 + GameContext.renderer.valueAt(record, 2)));
        PanelRenderer.drawLabelAt(ItemNameTable.skillNames[skillId], x + 20, y + 1, 20);
        this.scratchText = new StringBuffer(String.valueOf(GameContext.renderer.valueAt(record, 3))).append("\u7ea7").toString();
        PanelRenderer.drawLabelAt(this.scratchText, x + 164 - 10, y + 1, 24);
        GameContext.renderer.drawString(x + 20, y + 45, "\u6d88\u8017\uff1a", 17, 16776960);
        GameContext.renderer.drawString(x + 85, y + 45, "\u51b7\u5374\uff1a", 17, 16776960);
        GameContext.renderer.drawString(x + 135, y + 45, "\u79d2", 17, 16776960);
        if (level <= 0) {
            GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCosts[skillId], 0), x + 55, y + 54);
            GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCooldowns[skillId], 0) / 12, x + 110, y + 54);
            return;
        }
        GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCosts[skillId], level - 1), x + 55, y + 54);
        GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCooldowns[skillId], level - 1) / 12, x + 110, y + 54);
    }
    
    /**
     * Draws the item page: the shortcut panel, a 4x4 window on the 40 item slots, money, and at
     * the bottom either the focused item's detail or the drop prompt, with any message and help on
     * top.
     */
    final void drawItemPage() {
        GameContext.renderer.drawLayout(this.itemPanelBackground, GameContext.panel.x, GameContext.panel.y);
        GameContext.renderer.drawString(GameContext.panel.x + 100, GameContext.panel.y + 96, "0\u4e22\u5f03", 17, 16777215);
        GameContext.renderer.drawString(GameContext.panel.x + 145, GameContext.panel.y + 96, "#\u4f7f\u7528", 17, 16777215);
        this.drawShortcutPanel(GameContext.panel.x, GameContext.panel.y);
        // The thumb moves 9 px per 4-slot step. Example: pageOffset 24 gives 24 / 4 * 9 = 54 px
        // below y + 36.
        GameContext.renderer.drawImage(GameContext.renderer.images[10][252], GameContext.panel.x + 164, GameContext.panel.y + 36 + this.pageOffset / 4 * 9, 20, GameContext.renderer.imageInfo(10, 252));
        for (int i = 0; i < 16; ++i) {
            // Cell i is at column i % 4 and row i / 4, 18 px apart, and shows slot pageOffset + i.
            // Example: cell 6 is at x + 94 + 36, y + 36 + 18.
            final int x = GameContext.panel.x + 94 + i % 4 * 18;
            final int y = GameContext.panel.y + 36 + i / 4 * 18;
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(x - 7, y - 7, 14, 14);
            // Field 0 of an item's data is 0 for an empty slot, which is how clearSlot leaves it.
            if (GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + i].data, 0) != 0) {
                GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + i].data, 2)], x, y, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + i].data, 2)));
                // Image 173 marks a slot that some shortcut cell points at.
                if (isOnShortcut(1, this.pageOffset + i)) {
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][173], x, y, 20, GameContext.renderer.imageInfo(10, 173));
                }
            }
            if (!this.inactive && !this.inShortcutGrid && i == this.cursor) {
                GameContext.panel.drawCursor(x, y, 3);
                if (this.pendingAction != 0) {
                    this.drawCursorItem(x, y);
                }
            }
        }
        GameContext.panel.drawNumber(GameContext.data.progress.money, GameContext.panel.x + 68, GameContext.panel.y + 102);
        if (!this.inactive && !this.inShortcutGrid) {
            // The detail is drawn only for an occupied focused slot. While the drop prompt is up
            // it replaces the detail, with an arrow under the current choice.
            if (!this.confirmingDrop) {
                if (GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + this.cursor].data, 0) != 0) {
                    this.drawItemEntry(GameContext.panel.x + 6, GameContext.panel.y + 116, GameContext.data.items[this.pageOffset + this.cursor].data);
                }
            }
            else {
                GameContext.textColor(16777215);
                DrawUtil.drawStringAt("\u8981\u4e22\u6389\u7269\u54c1\u5417\uff1f", GameContext.panel.x + 88, GameContext.panel.y + 130, 17);
                DrawUtil.drawStringAt("1.\u662f", GameContext.panel.x + 34, GameContext.panel.y + 157, 20);
                DrawUtil.drawStringAt("2.\u5426", GameContext.panel.x + 98, GameContext.panel.y + 157, 20);
                GameContext.renderer.drawImageTransformed(GameContext.renderer.images[10][132], GameContext.panel.x + 29 + (this.confirmChoice << 6), GameContext.panel.y + 160, 20, 1, GameContext.renderer.imageInfo(10, 132));
            }
        }
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.drawMessage();
        }
        if (this.helpOpen) {
            this.drawHelpFrame(2);
        }
    }
    
    /**
     * Draws the skill page: the shortcut panel, four rows from pageOffset with level and next
     * upgrade cost, the jade total, then either the focused skill's detail or the full detail
     * window. After that it draws any message, runs the upgrade animation and draws help.
     */
    final void drawSkillPage() {
        GameContext.renderer.drawLayout(this.skillPanelBackground, GameContext.panel.x, GameContext.panel.y);
        GameContext.renderer.drawString(GameContext.panel.x + 100, GameContext.panel.y + 96, "*\u4fe1\u606f", 17, 16777215);
        GameContext.renderer.drawString(GameContext.panel.x + 145, GameContext.panel.y + 96, "#\u4fee\u70bc", 17, 16777215);
        this.drawShortcutPanel(GameContext.panel.x, GameContext.panel.y);
        // The thumb moves 7 px per row of scroll. Example: pageOffset 8 puts it 56 px below y +
        // 34.
        GameContext.renderer.drawImage(GameContext.renderer.images[10][252], GameContext.panel.x + 164, GameContext.panel.y + 34 + this.pageOffset * 7, 20, GameContext.renderer.imageInfo(10, 252));
        GameContext.textColor(16777215);
        for (int i = 0; i < 4; ++i) {
            final int x = GameContext.panel.x + 95;
            final int y = GameContext.panel.y + 36 + i * 18;
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(x - 7, y - 7, 14, 14);
            GameContext.fillColor(0);
            // Each row has an icon cell, a black bar with a line under it, and a second cell 58 px
            // to the right, all drawn before the contents.
            GameContext.renderer.fillRect(x + 10, y - 7, 55, 13);
            GameContext.fillColorRgb(66, 69, 66);
            GameContext.renderer.drawHLine(x + 10, x + 58, y + 6);
            GameContext.fillColorRgb(20, 20, 20);
            GameContext.renderer.fillRect(x + 58 - 7, y - 7, 14, 14);
            // Rows at or past skillCount show a dashed line instead of a skill.
            if (this.pageOffset + i < GameContext.data.skillCount) {
                if (GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + i].data, 0) != 0) {
                    final int skillId = GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + i].data, 1);
                    final int level = GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + i].data, 3);
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][118 + GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + i].data, 2)], x, y, 20, GameContext.renderer.imageInfo(10, 118 + GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + i].data, 2)));
                    if (isOnShortcut(2, this.pageOffset + i)) {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][173], x, y, 20, GameContext.renderer.imageInfo(10, 173));
                    }
                    // Below the max level in skillLevels[id] field 1, the row shows the current
                    // level and the cost of the next one. Example: level 2 shows
                    // skillUpgradeCosts[id][2], which the last animation frame later pays. At max
                    // level it shows image 116 instead.
                    if (level < GameContext.renderer.valueAt(ItemNameTable.skillLevels[skillId], 1)) {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][25], x + 54, y - 3, 20, GameContext.renderer.imageInfo(10, 25));
                        GameContext.panel.drawNumber(level, x + 27 - 14, y - 4);
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][242], x + 40 - 14, y - 2, 20, GameContext.renderer.imageInfo(10, 242));
                        GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillUpgradeCosts[skillId], level), x + 58 - 14, y - 4);
                    }
                    else {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][116], x + 34, y, 20, GameContext.renderer.imageInfo(10, 116));
                    }
                }
            }
            else {
                DrawUtil.drawStringAt("-------", x + 37, y - 10, 17);
            }
            if (!this.inactive && !this.inShortcutGrid && i == this.cursor) {
                GameContext.panel.drawCursor(x, y, 3);
                if (this.pendingAction != 0) {
                    this.drawCursorItem(x, y);
                }
            }
        }
        GameContext.panel.drawNumber(GameContext.data.progress.jade, GameContext.panel.x + 68, GameContext.panel.y + 102);
        if (this.skillListMode) {
            if (!this.inactive && !this.inShortcutGrid) {
                // The bottom area shows the focused skill's detail for a row below skillCount, and
                // a two-line message for rows past it.
                if (this.pageOffset + this.cursor < GameContext.data.skillCount) {
                    if (GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 0) != 0) {
                        this.drawSkillDetail(GameContext.panel.x + 6, GameContext.panel.y + 116, GameContext.data.skills[this.pageOffset + this.cursor].data);
                    }
                }
                else {
                    DrawUtil.drawStringAt("\u6ca1\u6709\u5f97\u5230", GameContext.panel.x + 88, GameContext.panel.y + 130, 17);
                    DrawUtil.drawStringAt("\u8be5\u6280\u80fd.", GameContext.panel.x + 88, GameContext.panel.y + 150, 17);
                }
            }
        }
        else {
            // There is no bounds check here. skillListMode only turns false in handleSkillKey, after
            // it checks !inShortcutGrid and pageOffset + cursor < skillCount.
            final short[] record = GameContext.data.skills[this.pageOffset + this.cursor].data;
            // The detail window is placed relative to renderer.centerX and centerY, not the panel
            // origin, so its contents use the same centre-based offsets.
            GameContext.panel.drawWindow(GameContext.panel.x, GameContext.panel.y, 142, 142, "<\u6b66\u529f\u8be6\u7ec6>", false, 1);
            final int skillId = GameContext.renderer.valueAt(record, 1);
            final int level = GameContext.renderer.valueAt(record, 3);
            GameContext.renderer.drawImage(GameContext.renderer.images[10][118 + GameContext.renderer.valueAt(record, 2)], GameContext.renderer.centerX - 79 + 10, GameContext.renderer.centerY - 89 + 28, 20, GameContext.renderer.imageInfo(10, 118 + GameContext.renderer.valueAt(record, 2)));
            GameContext.textColor(16777215);
            PanelRenderer.drawLabelAt(ItemNameTable.skillNames[skillId], GameContext.renderer.centerX - 79 + 20, GameContext.renderer.centerY - 89 + 20, 20);
            this.scratchText = new StringBuffer(String.valueOf(level)).append("\u7ea7").toString();
            PanelRenderer.drawLabelAt(this.scratchText, GameContext.renderer.centerX + 79 - 5, GameContext.renderer.centerY - 89 + 20, 24);
            DrawUtil.setClip(GameContext.renderer.centerX - 79 + 3, GameContext.renderer.centerY - 89 + 38, 151, 2);
            DrawUtil.resetClip();
            // The skill description is loaded into the shared text block and drawn at once.
            GameContext.renderer.setText(ItemNameTable.skillDescriptions[skillId], (short)1, 6, false);
            GameContext.renderer.drawText(GameContext.renderer.centerX - 79 + 10, GameContext.renderer.centerY - 89 + 45, 0, 20);
            // Shows the jade needed for the next level (column level, as in the list), or a fixed
            // text at max level.
            if (level < GameContext.renderer.valueAt(ItemNameTable.skillLevels[skillId], 1)) {
                this.scratchText = new StringBuffer("\u9700\u8981:").append(GameContext.renderer.valueAt(ItemNameTable.skillUpgradeCosts[skillId], level)).append("\u4e2a\u9752\u7389").toString();
            }
            else {
                this.scratchText = DrawUtil.concatText("", "\u6700\u9ad8\u7b49\u7ea7");
            }
            GameContext.textColor(16290059);
            DrawUtil.drawStringAt(this.scratchText, GameContext.renderer.centerX, GameContext.renderer.centerY + 35 + 8, 17);
            GameContext.renderer.drawString(GameContext.renderer.centerX - 79 + 20, GameContext.renderer.centerY + 89 - 30 + 4, "\u6d88\u8017\uff1a", 17, 16776960);
            GameContext.renderer.drawString(GameContext.renderer.centerX - 79 + 85, GameContext.renderer.centerY + 89 - 30 + 4, "\u51b7\u5374\uff1a", 17, 16776960);
            GameContext.renderer.drawString(GameContext.renderer.centerX - 79 + 135, GameContext.renderer.centerY + 89 - 30 + 4, "\u79d2", 17, 16776960);
            // Cost and cooldown use the same column rule as drawSkillDetail: column 0 for level 0
            // and column level - 1 otherwise.
            if (level <= 0) {
                GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCosts[skillId], 0), GameContext.renderer.centerX - 79 + 55, GameContext.renderer.centerY + 89 - 29 + 8);
                GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCooldowns[skillId], 0) / 12, GameContext.renderer.centerX - 79 + 110, GameContext.renderer.centerY + 89 - 29 + 8);
            }
            else {
                GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCosts[skillId], level - 1), GameContext.renderer.centerX - 79 + 55, GameContext.renderer.centerY + 89 - 29 + 8);
                GameContext.panel.drawNumber(GameContext.renderer.valueAt(ItemNameTable.skillCooldowns[skillId], level - 1) / 12, GameContext.renderer.centerX - 79 + 110, GameContext.renderer.centerY + 89 - 29 + 8);
            }
        }
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.drawMessage();
        }
        if (this.effectActive) {
            // skill upgrade animation; the level is raised on its last frame
            final int x = GameContext.panel.x + 105;
            final int y = GameContext.panel.y + 29 + this.cursor * 18;
            // Frames 0 and 1 are clipped to the 55x14 row box so the sliding image does not spill
            // out. Later frames draw without a clip.
            if (this.effectFrame < 2) {
                DrawUtil.setClip(x, y, 55, 14);
            }
            if (GameContext.renderer.images[8][139] == null) {
                GameContext.renderer.images[8][139] = GameContext.loadImage("/img/ImgEtcEffect[139].png");
            }
            // Trace: frame 0 at x + 44 and frame 1 at x + 20, then frames 2-8 at x + 2. Frames
            // 9-11 rise by 0, 2 and 4 px, and frame 12 draws nothing.
            switch (this.effectFrame) {
                case 0: {
                    GameContext.renderer.drawImage(GameContext.renderer.images[8][139], x + 44, y + 1, 20, GameContext.renderer.imageInfo(8, 139));
                    break;
                }
                case 1: {
                    GameContext.renderer.drawImage(GameContext.renderer.images[8][139], x + 20, y + 1, 20, GameContext.renderer.imageInfo(8, 139));
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    GameContext.renderer.drawImage(GameContext.renderer.images[8][139], x + 2, y - (this.effectFrame - 9 << 1), 20, GameContext.renderer.imageInfo(8, 139));
                    break;
                }
                default: {
                    if (12 != this.effectFrame) {
                        GameContext.renderer.drawImage(GameContext.renderer.images[8][139], x + 2, y + 1, 20, GameContext.renderer.imageInfo(8, 139));
                    }
                    break;
                }
            }
            DrawUtil.resetClip();
            // The frame advances after drawing, so the upgrade is applied in the same call that
            // drew frame 12.
            ++this.effectFrame;
            if (this.effectFrame >= 13) {
                this.effectActive = false;
                this.effectFrame = 0;
                // oldLevel is read before the level is raised. Both the new cooldown and
                // the cost use column oldLevel, which is the new level - 1, matching drawSkillDetail.
                // For example, going from level 2 to 3 uses cooldown column 2 and pays
                // skillUpgradeCosts[id][2], the cost the list showed.
                final int oldLevel = GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 3);
                GameContext.data.skills[this.pageOffset + this.cursor].data[3] = (short)(oldLevel + 1);
                final int skillId = GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 1);
                GameContext.data.skills[this.pageOffset + this.cursor].cooldown[1] = GameContext.renderer.valueAt(ItemNameTable.skillCooldowns[skillId], oldLevel);
                GameContext.data.progress.jade -= GameContext.renderer.valueAt(ItemNameTable.skillUpgradeCosts[skillId], oldLevel);
                DrawUtil.playSound(4);
            }
        }
        if (this.helpOpen) {
            this.drawHelpFrame(3);
        }
    }
    
    /**
     * Draws the held icon 4 px up and to the left of the cursor, using pendingAction to decide
     * whether pendingIndex is a shortcut cell, an item slot or a skill index.
     */
    private void drawCursorItem(final int x, final int y) {
        final int iconX = x - 4;
        final int iconY = y - 4;
        switch (this.pendingAction) {
            case 1: {
                drawShortcutIcon(this.pendingIndex, iconX, iconY, false);
                return;
            }
            case 2: {
                GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(GameContext.data.items[this.pendingIndex].data, 2)], iconX, iconY, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(GameContext.data.items[this.pendingIndex].data, 2)));
                return;
            }
            case 3: {
                GameContext.renderer.drawImage(GameContext.renderer.images[10][118 + GameContext.renderer.valueAt(GameContext.data.skills[this.pendingIndex].data, 2)], iconX, iconY, 20, GameContext.renderer.imageInfo(10, 118 + GameContext.renderer.valueAt(GameContext.data.skills[this.pendingIndex].data, 2)));
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws either the side-quest list, with the main quest's title and description above it, or
     * one side quest's title, description and goal. Help is drawn on top in both views.
     */
    final void drawQuestPage() {
        if (this.inQuestList) {
            GameContext.renderer.drawLayout(this.questListBackground, GameContext.panel.x, GameContext.panel.y);
            final int mainQuestId;
            // The main quest block is drawn only when resolveIndex returns 0 or more. Its
            // description is also skipped while help is open, so setText does not replace the help
            // text.
            if ((mainQuestId = DrawUtil.resolveIndex(GameContext.data.mainQuest.data, 0)) >= 0) {
                PanelRenderer.drawLabelAt(QuestTable.mainTitles[mainQuestId], GameContext.panel.x + 88, GameContext.panel.y + 23, 17);
                if (!this.helpOpen) {
                    GameContext.renderer.setText(QuestTable.mainDescriptions[mainQuestId], (short)1, 6, false);
                    GameContext.renderer.drawText(GameContext.panel.x + 15, GameContext.panel.y + 47, 0, 20);
                }
            }
            // Four rows 21 px apart from y + 97. The focused row gets a black fill with a frame,
            // and the others a grey fill with a separator line.
            for (int i = 0; i < 4; ++i) {
                if (!this.inactive && i == this.cursor) {
                    GameContext.fillColor(0);
                    GameContext.renderer.fillRect(GameContext.panel.x + 8, GameContext.panel.y + 97 + i * 21, 152, 20);
                    GameContext.fillColorRgb(251, 176, 29);
                    GameContext.renderer.drawRect(GameContext.panel.x + 8, GameContext.panel.y + 97 + i * 21, 152, 20);
                }
                else {
                    GameContext.fillColorRgb(55, 53, 55);
                    GameContext.renderer.fillRect(GameContext.panel.x + 8, GameContext.panel.y + 97 + i * 21, 152, 21);
                    GameContext.fillColorRgb(103, 99, 103);
                    GameContext.renderer.drawHLine(GameContext.panel.x + 8, GameContext.panel.x + 157, GameContext.panel.y + 115 + i * 21);
                }
                if (this.listScroll + i < GameContext.data.sideQuestCount) {
                    GameContext.textColor(16777215);
                    final int sideQuestId;
                    if ((sideQuestId = DrawUtil.resolveIndex(GameContext.data.sideQuests[this.listScroll + i].data, 0)) >= 0) {
                        final String title = QuestTable.sideTitles[sideQuestId];
                        // Titles of 18 or more units are cut to 16 units plus two dots, or to 15
                        // if unit 15 would be the first half of a pair. Trace: high-bit units at
                        // 14 and 15 end with half = 2 and keep 16; a single high-bit unit at 15
                        // ends with half = 1 and keeps 15.
                        int length = 16;
                        String shown;
                        if (title.length() >= 18) {
                            // shorten long titles without cutting a double-byte character in half
                            int half = 0;
                            for (int j = 0; j < 16; ++j) {
                                if (128 == (GameContext.renderer.codeAt(title, j) & 0x80) && 1 != half) {
                                    half = 1;
                                }
                                else if (1 == half) {
                                    half = 2;
                                }
                                else {
                                    half = 0;
                                }
                            }
                            if (1 == half) {
                                --length;
                            }
                            shown = GameContext.renderer.concat(title.substring(0, length), "..");
                        }
                        else {
                            shown = title;
                        }
                        DrawUtil.drawStringAt(shown, GameContext.panel.x + 13, GameContext.panel.y + 98 + i * 21, 20);
                        // The progress pair (field 2 of the quest's data over sideInfo field 8) is
                        // shown only when field 1 is below 1 and the quest's sideInfo type is 1 or
                        // 2.
                        if (1 > GameContext.renderer.valueAt(GameContext.data.sideQuests[this.listScroll + i].data, 1)) {
                            final int questType = GameContext.renderer.valueAt(QuestTable.sideInfo[sideQuestId], 0);
                            if (1 == questType || 2 == questType) {
                                this.scratchText = DrawUtil.formatPair("/", GameContext.renderer.valueAt(GameContext.data.sideQuests[this.listScroll + i].data, 2), GameContext.renderer.valueAt(QuestTable.sideInfo[sideQuestId], 8));
                                DrawUtil.drawStringAt(this.scratchText, GameContext.panel.x + 153, GameContext.panel.y + 100 + i * 21, 24);
                            }
                        }
                    }
                }
            }
            // Example: with 6 quests the thumb steps 70 / 2 = 35 px, so listScroll 0 to 2 moves it
            // from y + 103 to y + 173.
            if (GameContext.data.sideQuestCount > 4) {
                final int thumbOffset = this.listScroll * (70 / (GameContext.data.sideQuestCount - 4));
                GameContext.renderer.drawImage(GameContext.renderer.images[10][252], GameContext.panel.x + 163, GameContext.panel.y + 103 + thumbOffset, 20, GameContext.renderer.imageInfo(10, 252));
            }
        }
        else {
            GameContext.renderer.drawLayout(this.questDetailBackground, GameContext.panel.x, GameContext.panel.y);
            PanelRenderer.drawFrame(GameContext.panel.x + 8, GameContext.panel.y + 42, 160, 138, 1);
            // listScroll + cursor is a valid side quest here. handleQuestKey leaves the list only
            // when the count is nonzero, and it keeps cursor below the count and listScroll at or
            // below count - 4.
            PanelRenderer.drawLabelAt(QuestTable.sideTitles[DrawUtil.resolveIndex(GameContext.data.sideQuests[this.listScroll + this.cursor].data, 0)], GameContext.panel.x + 88, GameContext.panel.y + 23, 17);
            GameContext.renderer.setText(QuestTable.sideDescriptions[DrawUtil.resolveIndex(GameContext.data.sideQuests[this.listScroll + this.cursor].data, 0)], (short)1, 6, false);
            GameContext.renderer.drawText(GameContext.panel.x + 15, GameContext.panel.y + 52, 0, 20);
            GameContext.fillColorRgb(91, 55, 20);
            GameContext.renderer.drawHLine(GameContext.panel.x + 13, GameContext.panel.x + 162, GameContext.panel.y + 120);
            GameContext.fillColorRgb(248, 145, 11);
            GameContext.questView.drawGoal(GameContext.panel.x + 10, GameContext.panel.y + 120, QuestTable.sideGoals[DrawUtil.resolveIndex(GameContext.data.sideQuests[this.listScroll + this.cursor].data, 0)]);
        }
        if (this.helpOpen) {
            this.drawHelpFrame(4);
        }
    }
    
    /**
     * Draws the current system screen, then help, then any confirm and message dialogs on top, so
     * those layers cover screens 1-4 too.
     */
    final void drawSystemPage() {
        final String[] options = { "\u4fdd\u5b58\u6e38\u620f", "\u5546\u57ce", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u5b9a", "\u6e38\u620f\u5173\u4e8e", "\u4e3b\u83dc\u5355" };
        // Screen 6 is the six-row menu, and screens 1-4 are its sub-screens. handleSystemKey never
        // sets screen to 0 or 5.
        switch (this.screen) {
            case 1: {
                final SystemMenu menu = GameContext.systemMenu;
                // animFrame advances on every draw, and handleSystemKey resets it on each move.
                // Image 3 slides 11 px per frame from x = 114 for frames 0..8, reaching 202, and
                // is then hidden.
                ++menu.animFrame;
                GameContext.fillColor(0);
                GameContext.renderer.fillRect(0, 0, 320, 240);
                GameContext.renderer.drawImage(GameContext.renderer.images[10][270], 160, 20, 17, GameContext.renderer.imageInfo(10, 270));
                // One backing image per option, 50 px apart from y + 122, for options 0 to
                // lastOption. Image 2 marks the selected option 12 px above its row.
                for (int i = 0; i <= menu.lastOption; ++i) {
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][1], 160, 122 + i * 50, 3, GameContext.renderer.imageInfo(10, 1));
                }
                GameContext.renderer.drawImage(GameContext.renderer.images[10][2], 160, 110 + menu.selected * 50, 17, GameContext.renderer.imageInfo(10, 2));
                if (menu.animFrame < 9) {
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][3], 114 + menu.animFrame * 11, 122 + menu.selected * 50, 3, GameContext.renderer.imageInfo(10, 3));
                }
                GameContext.renderer.drawImage(GameContext.renderer.images[10][268], 160, 112, 17, GameContext.renderer.imageInfo(10, 268));
                GameContext.renderer.drawImage(GameContext.renderer.images[10][269], 160, 162, 17, GameContext.renderer.imageInfo(10, 269));
                GameContext.textColorRgb(255, 255, 255);
                // The caption at the bottom shows optionTexts for the selected option.
                GameContext.renderer.drawCaption(160, 220, menu.optionTexts[menu.selected], 17);
                break;
            }
            case 2: {
                GameContext.systemMenu.drawHelp();
                break;
            }
            case 3: {
                GameContext.systemMenu.drawSettings();
                break;
            }
            case 4: {
                GameContext.systemMenu.drawAbout();
                break;
            }
            case 6: {
                // Six rows 25 px apart. The focused row gets a black fill with a frame while the
                // page has focus, and the others a grey fill with a separator line.
                GameContext.renderer.drawLayout(this.systemBackground, GameContext.panel.x, GameContext.panel.y);
                for (int j = 0; j < 6; ++j) {
                    if (!this.inactive && j == this.cursor) {
                        GameContext.fillColor(0);
                        GameContext.renderer.fillRect(GameContext.panel.x + 23, GameContext.panel.y + 25 + j * 25, 130, 24);
                        GameContext.fillColorRgb(251, 176, 29);
                        GameContext.renderer.drawRect(GameContext.panel.x + 23, GameContext.panel.y + 25 + j * 25, 130, 24);
                    }
                    else {
                        GameContext.fillColorRgb(55, 53, 55);
                        GameContext.renderer.fillRect(GameContext.panel.x + 23, GameContext.panel.y + 25 + j * 25, 130, 25);
                        GameContext.fillColorRgb(103, 99, 103);
                        GameContext.renderer.drawHLine(GameContext.panel.x + 23, GameContext.panel.x + 152, GameContext.panel.y + 48 + j * 25);
                    }
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][130], GameContext.panel.x + 28, GameContext.panel.y + 32 + j * 20, 20, GameContext.renderer.imageInfo(10, 130));
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][130], GameContext.panel.x + 144, GameContext.panel.y + 32 + j * 20, 20, GameContext.renderer.imageInfo(10, 130));
                    // Row 1's label is drawn in a colour of its own. The other rows share a single
                    // colour.
                    if (j == 1) {
                        GameContext.renderer.drawString(GameContext.panel.x + 88, GameContext.panel.y + 27 + j * 25, options[j], 17, 65535);
                    }
                    else {
                        GameContext.renderer.drawString(GameContext.panel.x + 88, GameContext.panel.y + 27 + j * 25, options[j], 17, 16777215);
                    }
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][14], GameContext.panel.x + 88, GameContext.panel.y + 29, 20, GameContext.renderer.imageInfo(10, 14));
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][15], GameContext.panel.x + 88, GameContext.panel.y + 29 + 40, 20, GameContext.renderer.imageInfo(10, 15));
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][16], GameContext.panel.x + 88, GameContext.panel.y + 29 + 60, 20, GameContext.renderer.imageInfo(10, 16));
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][17], GameContext.panel.x + 88, GameContext.panel.y + 29 + 80, 20, GameContext.renderer.imageInfo(10, 17));
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][225], GameContext.panel.x + 88, GameContext.panel.y + 29 + 100, 20, GameContext.renderer.imageInfo(10, 225));
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.helpOpen) {
            this.drawHelpFrame(5);
        }
        // The confirm dialog opened for save or for row 5 is drawn over whichever screen is
        // current, and a message over that.
        if (GameContext.dialog.confirmMode != 0) {
            GameContext.dialog.drawConfirm();
        }
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.drawMessage();
        }
    }
    
    /**
     * The window is titled tabTitles[page]. The body is whatever text block setText loaded last, and
     * the handlers load helpTexts[page] before setting helpOpen. The scroll bar is drawn only when
     * the text has extraLines.
     */
    private void drawHelpFrame(final int page) {
        GameContext.panel.drawWindow(GameContext.panel.x, GameContext.panel.y, 142, 142, this.tabTitles[page], false, 1);
        if (GameContext.renderer.textBlock.extraLines > 0) {
            SystemMenu.drawScrollBar(GameContext.renderer.centerX - 83, GameContext.renderer.centerY - 89, 158, 145);
        }
        GameContext.textColor(16777215);
        GameContext.renderer.drawText(GameContext.renderer.centerX - 79 + 8, GameContext.renderer.centerY - 89 + 25, 0, 20);
    }
    
    /**
     * Draws six tab images, 19 to 24, 25 px apart. The tab cursor appears only while inactive is
     * set.
     */
    final void drawTabs() {
        for (int i = 0; i < 6; ++i) {
            GameContext.renderer.drawImage(GameContext.renderer.images[10][i + 19], GameContext.panel.x + 25 + i * 25, GameContext.panel.y + 17, 20, GameContext.renderer.imageInfo(10, i + 19));
            if (this.inactive && this.selectedTab == i) {
                GameContext.panel.drawCursor(GameContext.panel.x + 25 + i * 25, GameContext.panel.y + 11, 0);
            }
        }
    }
    
    /**
     * Handles keys on the status page. Up and down move the cursor over the four attributes and
     * fire spends one free point on the focused one. It returns false only for -7.
     */
    final boolean handleStatusKey(final int key) {
        switch (key) {
            case -7: {
                return false;
            }
            case -5:
            case 103: {
                // Without free points nothing changes, but the sound below still plays, because
                // only the early returns skip it.
                if (GameContext.data.progress.freePoints > 0) {
                    --GameContext.data.progress.freePoints;
                    adjustStat(this.cursor, 1);
                }
                break;
            }
            case -2:
            case 98: {
                // Up and down wrap over the four rows: 3 + 1 goes to 0, and 0 + 3 mod 4 goes to 3.
                this.cursor = (this.cursor + 1) % 4;
                break;
            }
            case -1:
            case 116: {
                this.cursor = (this.cursor + 3) % 4;
                break;
            }
            case 117: {
                // Opening help returns before the shared sound line, so it plays no sound.
                GameContext.renderer.setText(this.helpTexts[0], (short)1, 6, false);
                this.helpOpen = true;
                return true;
            }
            default: {
                return true;
            }
        }
        DrawUtil.playSound(4);
        return true;
    }
    
    /**
     * Applies one point per loop pass in the sign of amount, so every crossing of a multiple of 3 is
     * counted. amount of 0 changes nothing.
     */
    static void adjustStat(final int attribute, final int amount) {
        final int sign = (amount > 0) ? 1 : -1;
        // count is the number of single-point steps. Example: adjusting attribute 2 by +4 from 1
        // passes values 2, 3, 4 and 5; only 3 is a multiple of 3, so braveryBonus rises by 1.
        final int count = DrawUtil.abs(amount);
        for (int i = 0; i < count; ++i) {
            GameContext.data.progress.attributes[attribute] += sign;
            switch (attribute) {
                case 0: {
                    // Each point of attribute 0 moves maxHp by 6 and defense by 1. hp is clamped
                    // at once so a lower max never leaves hp above it.
                    GameContext.data.party[0].maxHp += sign * 6;
                    GameContext.data.party[0].hp = DrawUtil.min(GameContext.data.party[0].hp, GameContext.data.party[0].maxHp);
                    GameContext.data.party[0].defense += sign;
                    break;
                }
                case 1: {
                    // Each point of attribute 1 moves maxMp by 5 and magicAttack by 1, with mp
                    // clamped the same way.
                    GameContext.data.party[0].maxMp += sign * 5;
                    GameContext.data.party[0].mp = DrawUtil.min(GameContext.data.party[0].mp, GameContext.data.party[0].maxMp);
                    GameContext.data.party[0].magicAttack += sign;
                    break;
                }
                case 2: {
                    GameContext.data.party[0].attack += sign;
                    // every third point grants a bonus
                    if ((sign > 0 && GameContext.data.progress.attributes[attribute] % 3 == 0) || (sign < 0 && 2 == GameContext.data.progress.attributes[attribute] % 3)) {
                        GameContext.data.progress.braveryBonus += sign;
                    }
                    break;
                }
                case 3: {
                    // Each point of attribute 3 moves agility by 2. Every third point also moves
                    // luckBonus by 2 and magicDefense by 1, using the same up and down rule as
                    // attribute 2.
                    GameContext.data.party[0].agility += sign * 2;
                    if ((sign > 0 && GameContext.data.progress.attributes[attribute] % 3 == 0) || (sign < 0 && 2 == GameContext.data.progress.attributes[attribute] % 3)) {
                        GameContext.data.progress.luckBonus += sign * 2;
                        GameContext.data.party[0].magicDefense += sign;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Handles keys on the equipment page in a fixed order: message, confirm, a pending action
     * result, forge prompt, sub-menu, and finally slot movement. Each layer swallows the key, so
     * only the top open layer reacts. It returns false only when key -7 arrives with none of them
     * open.
     */
    final boolean handleEquipPageKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return true;
        }
        if (GameContext.dialog.confirmMode != 0) {
            GameContext.dialog.handleConfirmKey(key);
            return true;
        }
        // A set actionRequest waits for drawEquipPage to apply and clear it. Until then no key is
        // handled.
        if (GameContext.dialog.actionRequest != 0) {
            return true;
        }
        if (GameContext.dialog.popupMode != 0) {
            // A false return from handleForgeKey ends the prompt. Mode 2 sets result 1 and mode 3
            // rolls. Any other mode returns before popupMode is reset, so that prompt stays open.
            if (!GameContext.dialog.handleForgeKey(key)) {
                switch (GameContext.dialog.popupMode) {
                    case 2: {
                        GameContext.dialog.actionRequest = 1;
                        break;
                    }
                    case 3: {
                        // The roll must be at most max(5, 170 - field 1 * 20). Example: field 1 =
                        // 5 gives 70, field 1 = 8 gives 10, and field 1 = 9 or more gives the
                        // floor of 5.
                        if (GameContext.renderer.random(0, 101) <= DrawUtil.max(5, 170 - GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, 1) * 20)) {
                            GameContext.dialog.actionRequest = 2;
                            break;
                        }
                        GameContext.dialog.actionRequest = 3;
                        break;
                    }
                    default: {
                        return true;
                    }
                }
                // The prompt is closed only after actionRequest is set, so the next draw applies
                // the result while keys stay blocked.
                GameContext.dialog.popupMode = 0;
            }
            return true;
        }
        if (this.subMenuOpen) {
            switch (key) {
                case -7: {
                    this.subMenuOpen = false;
                    break;
                }
                case -5:
                case 103: {
                    switch (this.subCursor) {
                        case 0: {
                            // Option 0 opens the equipment list at its first cell for the focused
                            // slot.
                            this.mode = 1;
                            this.scrollOffset = 0;
                            this.scrollRow = 0;
                            Inventory.refreshSlot(this.cursor);
                            break;
                        }
                        case 1: {
                            // Repair applies only to an occupied slot. When field 2 is at or above
                            // field 9 a message appears and no prompt opens. With zero tools after
                            // collectMaterials(5), nothing is shown.
                            if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, this.cursor)) {
                                if (GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, 2) >= GameContext.renderer.valueAt(GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, 9)) {
                                    GameContext.dialog.messageText = "\u4e0d\u7528\u4fee\u7406\u3002";
                                    GameContext.dialog.messageActive = 1;
                                    GameContext.dialog.messageElapsed = 0;
                                    GameContext.dialog.messageDuration = 26;
                                    DrawUtil.playSound(4);
                                }
                                else {
                                    // collectMaterials(5) fills totalGoods, which both decides
                                    // whether the prompt opens and is shown in its text.
                                    GameContext.dialog.collectMaterials(5);
                                    if (GameContext.dialog.totalGoods > 0) {
                                        GameContext.dialog.popupMode = 2;
                                        GameContext.dialog.popupChoice = 0;
                                        GameContext.dialog.forgePrompt = new StringBuffer("\u4f7f\u7528\u4fee\u7406\u5de5\u5177\u5417\uff1f\uff08\u73b0\u5728\u4fdd\u6709\uff1a ").append(GameContext.dialog.totalGoods).append("  \u4e2a\uff09").toString();
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            this.subMenuOpen = false;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case -2:
                case 98: {
                    this.subCursor = (this.subCursor + 1) % 3;
                    DrawUtil.playSound(4);
                    break;
                }
                case -1:
                case 116: {
                    this.subCursor = (this.subCursor + 2) % 3;
                    DrawUtil.playSound(4);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            switch (key) {
                case -7: {
                    return false;
                }
                case -5:
                case 103: {
                    // Confirm opens the sub-menu with its first option focused.
                    this.subMenuOpen = true;
                    this.subCursor = 0;
                    DrawUtil.playSound(4);
                    break;
                }
                case -4:
                case -3:
                case 102:
                case 104: {
                    // The two side keys jump between columns: +3 mod 6 maps slot 1 to 4 and slot 4
                    // to 1.
                    this.cursor = (this.cursor + 3) % 6;
                    DrawUtil.playSound(4);
                    break;
                }
                case -2:
                case 98: {
                    // Movement stays inside the column and wraps. Example: slot 2 goes to (2 + 1)
                    // % 3 + 0 = 0, and slot 5 goes to 0 + 3 = 3.
                    this.cursor = (this.cursor + 1) % 3 + ((this.cursor < 3) ? 0 : 3);
                    DrawUtil.playSound(4);
                    break;
                }
                case -1:
                case 116: {
                    this.cursor = (this.cursor + 2) % 3 + ((this.cursor < 3) ? 0 : 3);
                    DrawUtil.playSound(4);
                    break;
                }
                case 117: {
                    GameContext.renderer.setText(this.helpTexts[1], (short)1, 6, false);
                    this.helpOpen = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * Handles keys in the equipment list for slot cursor: -7 goes back to the slot page, confirm
     * equips the highlighted entry, the side keys scroll the seven-cell strip, and 117 opens help.
     * A showing message takes every key first.
     */
    final void handleEquipListKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return;
        }
        switch (key) {
            case -7: {
                // Going back also closes and resets the sub-menu, so the slot page reopens without
                // the box.
                this.subMenuOpen = false;
                this.subCursor = 0;
                this.mode = 0;
                break;
            }
            case -5:
            case 103: {
                // An empty cell past the list end, or the item already in this slot, ends the
                // confirm with no message and no sound.
                if (this.scrollOffset + this.scrollRow >= GameContext.data.equipmentCounts[this.cursor]) {
                    return;
                }
                if (GameContext.data.progress.equippedIndex[this.cursor] == this.scrollOffset + this.scrollRow) {
                    return;
                }
                if (playerLevelAtLeast(GameContext.renderer.valueAt(GameContext.data.equipment[this.scrollOffset + this.scrollRow].data, 12))) {
                    if (1 <= GameContext.renderer.valueAt(GameContext.data.progress.equipFlags, this.cursor)) {
                        // The old item's effects are removed before the new ones are added, so the
                        // stats never carry both. An empty slot has nothing to remove.
                        this.applyItemEffect(GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, false);
                    }
                    GameContext.data.progress.equippedIndex[this.cursor] = this.scrollOffset + this.scrollRow;
                    GameContext.data.progress.equipFlags[this.cursor] = 1;
                    this.applyItemEffect(GameContext.data.equipment[GameContext.data.progress.equippedIndex[this.cursor]].data, true);
                    GameContext.dialog.messageText = "\u7ed3\u675f\u88c5\u5907!!";
                    if (this.cursor == 0) {
                        // Only slot 0 also updates the character's appearance.
                        GameContext.data.updateAppearance(0, 8);
                    }
                }
                else {
                    GameContext.dialog.messageText = "\u4e0d\u80fd\u88c5\u5907!!";
                }
                // Both outcomes show their message for 13, half the 26 that other messages in this
                // class use.
                GameContext.dialog.messageActive = 1;
                GameContext.dialog.messageElapsed = 0;
                GameContext.dialog.messageDuration = 13;
                DrawUtil.playSound(4);
                return;
            }
            case -4:
            case 104: {
                // The cursor walks to cell 3, then the strip scrolls while entries remain, then
                // the cursor walks on. Moving past cell 6 wraps to the start. Example: with 10
                // entries, scrollOffset stops at 3 and the cursor then moves from 3 to 6.
                if (this.scrollRow >= 3 && this.scrollOffset < GameContext.data.equipmentCounts[this.cursor] - 7) {
                    ++this.scrollOffset;
                }
                else {
                    ++this.scrollRow;
                }
                if (this.scrollRow >= 7) {
                    this.scrollOffset = 0;
                    this.scrollRow = 0;
                }
                DrawUtil.playSound(4);
                return;
            }
            case -3:
            case 102: {
                // Mirror of the other side key: scroll while the cursor is at cell 3 or lower and
                // the strip is not at its start. Below cell 0 it wraps to the end, with
                // scrollOffset max(0, count - 7) and the cursor on cell 6.
                if (this.scrollRow <= 3 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                else {
                    --this.scrollRow;
                }
                if (this.scrollRow < 0) {
                    // Example: with 10 entries, wrapping sets scrollOffset to 3 and scrollRow to
                    // 6, which shows entry 9.
                    this.scrollOffset = DrawUtil.max(0, GameContext.data.equipmentCounts[this.cursor] - 7);
                    this.scrollRow = 6;
                }
                DrawUtil.playSound(4);
                return;
            }
            case 117: {
                GameContext.renderer.setText(this.helpTexts[1], (short)1, 6, false);
                this.helpOpen = true;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * equip true adds the item's effects and false removes the same amounts, so equip followed by
     * unequip restores the stats. Hp and mp cut by a lower max are not given back.
     */
    final void applyItemEffect(final short[] record, final boolean equip) {
        final int stateEffect;
        // A nonzero field 4 sets actors[0].state to 2 on equip, unless the scene disables effects.
        // Unequip always resets the state to 0.
        if ((stateEffect = GameContext.renderer.valueAt(record, 4)) != 0) {
            if (equip && !GameContext.world.scene.effectsDisabled) {
                GameContext.data.actors[0].state = 2;
            }
            else if (!equip) {
                GameContext.data.actors[0].state = 0;
            }
        }
        // index -1 is the main bonus (fields 6/7), 0 and 1 the extra bonuses (fields 13..16)
        for (int i = -1; i < 2; ++i) {
            int bonusType;
            if (-1 == i) {
                bonusType = GameContext.renderer.valueAt(record, 6);
            }
            else {
                // Example: i = 0 reads type 13 and amount 14, and i = 1 reads type 15 and amount
                // 16.
                bonusType = GameContext.renderer.valueAt(record, 13 + (i << 1));
            }
            if (bonusType > 0) {
                int amount;
                if (-1 == i) {
                    amount = GameContext.renderer.valueAt(record, 7) * (equip ? 1 : -1);
                }
                else {
                    amount = GameContext.renderer.valueAt(record, 14 + (i << 1)) * (equip ? 1 : -1);
                }
                switch (bonusType) {
                    case 1: {
                        GameContext.data.party[0].attack += amount;
                        break;
                    }
                    case 2: {
                        GameContext.data.party[0].defense += amount;
                        break;
                    }
                    case 3: {
                        GameContext.data.party[0].magicAttack += amount;
                        break;
                    }
                    case 4: {
                        GameContext.data.party[0].magicDefense += amount;
                        break;
                    }
                    case 5: {
                        GameContext.data.party[0].agility += amount;
                        break;
                    }
                    case 6: {
                        GameContext.data.party[0].maxHp += amount;
                        GameContext.data.party[0].hp = DrawUtil.min(GameContext.data.party[0].hp, GameContext.data.party[0].maxHp);
                        break;
                    }
                    case 7: {
                        GameContext.data.party[0].maxMp += amount;
                        GameContext.data.party[0].mp = DrawUtil.min(GameContext.data.party[0].mp, GameContext.data.party[0].maxMp);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        // Types 8-11 go through adjustStat with attribute bonusType - 8, so the derived
                        // stats and the every-third-point bonuses follow.
                        adjustStat(bonusType - 8, amount);
                        break;
                    }
                    case 12: {
                        GameContext.data.progress.extraBonus += amount;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        final int resistIndex;
        // Field 10 divided by 3, minus 1, picks the resistance. Values 0-2 give -1 and change
        // nothing, 3-5 give 0, and 6-8 give 1; field 11 is the amount added or removed.
        if ((resistIndex = GameContext.renderer.valueAt(record, 10) / 3 - 1) >= 0) {
            final int resistValue = GameContext.renderer.valueAt(GameContext.data.progress.resistances, resistIndex) + GameContext.renderer.valueAt(record, 11) * (equip ? 1 : -1);
            GameContext.data.progress.resistances[resistIndex] = (short)resistValue;
        }
    }
    
    /**
     * Handles the shortcut grid for both the item and the skill page. Confirm picks up, swaps or
     * places entries according to pendingAction. Up and down wrap within the grid's two columns,
     * and the side keys either cross between columns or leave the grid into the page's own grid.
     */
    private void handleShortcutKey(final int key) {
        switch (key) {
            case -5:
            case 103: {
                switch (this.pendingAction) {
                    case 0: {
                        // An empty cell cannot be picked up and gives no sound.
                        if (GameContext.data.shortcuts[this.cursor].type != 0) {
                            this.pendingAction = 1;
                            this.pendingIndex = this.cursor;
                            DrawUtil.playSound(4);
                            return;
                        }
                        return;
                    }
                    case 1: {
                        // Dropping a held cell on another cell swaps type and index between them.
                        // Dropping it on itself just puts it down.
                        if (this.pendingIndex != this.cursor) {
                            final int targetCell = this.cursor;
                            final int heldCell = this.pendingIndex;
                            final int savedType = GameContext.data.shortcuts[targetCell].type;
                            final int savedIndex = GameContext.data.shortcuts[targetCell].index;
                            GameContext.data.shortcuts[targetCell].type = GameContext.data.shortcuts[heldCell].type;
                            GameContext.data.shortcuts[targetCell].index = GameContext.data.shortcuts[heldCell].index;
                            GameContext.data.shortcuts[heldCell].type = savedType;
                            GameContext.data.shortcuts[heldCell].index = savedIndex;
                        }
                        this.pendingAction = 0;
                        this.pendingIndex = -1;
                        DrawUtil.playSound(4);
                        return;
                    }
                    case 2:
                    case 3: {
                        if (2 == this.pendingAction) {
                            // An item can be placed only when its flags[1] is 1 or more. Otherwise
                            // a message appears and the cell keeps its old entry.
                            if (1 <= GameContext.data.items[this.pendingIndex].flags[1]) {
                                GameContext.data.shortcuts[this.cursor].type = 1;
                                GameContext.data.shortcuts[this.cursor].index = this.pendingIndex;
                                DrawUtil.playSound(4);
                            }
                            else {
                                GameContext.dialog.messageText = "\u4e0d\u9700\u8981\u88c5\u5907\uff01";
                                GameContext.dialog.messageActive = 1;
                                GameContext.dialog.messageElapsed = 0;
                                GameContext.dialog.messageDuration = 26;
                                DrawUtil.playSound(4);
                            }
                        }
                        else if (3 == this.pendingAction) {
                            GameContext.data.shortcuts[this.cursor].type = 2;
                            GameContext.data.shortcuts[this.cursor].index = this.pendingIndex;
                            DrawUtil.playSound(4);
                        }
                        this.pendingAction = 0;
                        this.pendingIndex = -1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case -4:
            case 104: {
                // From the left column the cursor moves one cell right. From the right column it
                // leaves the grid into the page's first column, one row below the shortcut row.
                if (this.cursor % 2 == 0) {
                    ++this.cursor;
                }
                else {
                    this.inShortcutGrid = false;
                    if (2 == this.selectedTab) {
                        // Example on the item page: cell 3 is shortcut row 1, which becomes item
                        // cell (1 + 1) << 2 = 8, the first cell of item row 2.
                        this.cursor = (this.cursor >> 1) + 1 << 2;
                    }
                    else {
                        this.cursor = (this.cursor >> 1) + 1;
                    }
                }
                DrawUtil.playSound(4);
                return;
            }
            case -3:
            case 102: {
                if (this.cursor % 2 == 0) {
                    this.inShortcutGrid = false;
                    if (2 == this.selectedTab) {
                        // Example on the item page: cell 0 becomes ((0 + 2) << 2) - 1 = 7, the
                        // last cell of item row 1. On the skill page it becomes skill row 0 + 1 =
                        // 1.
                        this.cursor = ((this.cursor >> 1) + 2 << 2) - 1;
                    }
                    else {
                        this.cursor = (this.cursor >> 1) + 1;
                    }
                }
                else {
                    --this.cursor;
                }
                DrawUtil.playSound(4);
                return;
            }
            case -2:
            case 98: {
                // Adding 2 mod 6 moves one row down in the same column, and adding 4 moves one row
                // up. Example: cell 5 goes to 1, and cell 0 goes to 4.
                this.cursor = (this.cursor + 2) % 6;
                DrawUtil.playSound(4);
                return;
            }
            case -1:
            case 116: {
                this.cursor = (this.cursor + 4) % 6;
                DrawUtil.playSound(4);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Handles keys on the item page. A showing message takes keys first, then the drop prompt,
     * then -7 and help, then the shortcut grid or the 4x4 grid. In the grid, confirm picks up or
     * places a held entry, 106 uses an item and 109 starts a drop. It returns false only when key
     * -7 arrives with nothing held.
     */
    final boolean handleInventoryKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return true;
        }
        if (this.confirmingDrop) {
            switch (key) {
                // These two keys set confirmChoice to key - 114 and fall through to confirm at once.
                // Only choice 0 drops the item, and every path falls into closing the prompt.
                case 114:
                case 116: {
                    this.confirmChoice = key - 114;
                }
                // fall through
                case -5:
                case 103: {
                    if (this.confirmChoice == 0) {
                        // The item id is read before clearSlot empties the slot, so tracking still
                        // gets the dropped item's id.
                        final int itemId = GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + this.cursor].data, 1);
                        this.clearSlot(this.pageOffset + this.cursor);
                        if (Inventory.isTracked(itemId)) {
                            Inventory.adjustTracked(1, itemId, -1);
                        }
                    }
                }
                // fall through
                case -7: {
                    this.confirmingDrop = false;
                    break;
                }
                case -4:
                case -3:
                case 102:
                case 104: {
                    this.confirmChoice = (this.confirmChoice + 1) % 2;
                    break;
                }
                default: {
                    break;
                }
            }
            return true;
        }
        // With something held, -7 only puts it down. Only an empty hand leaves the page.
        if (-7 == key) {
            if (this.pendingAction != 0) {
                this.pendingAction = 0;
                this.pendingIndex = -1;
                return true;
            }
            return false;
        }
        if (117 == key) {
            GameContext.renderer.setText(this.helpTexts[2], (short)1, 6, false);
            this.helpOpen = true;
            return true;
        }
        if (this.inShortcutGrid) {
            this.handleShortcutKey(key);
        }
        else {
            switch (key) {
                case -5:
                case 103: {
                    switch (this.pendingAction) {
                        case 0: {
                            // An item already on a shortcut cannot be picked up again, which keeps
                            // it on at most one cell. The sound plays either way.
                            if (GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + this.cursor].data, 0) != 0 && !isOnShortcut(1, this.pageOffset + this.cursor)) {
                                this.pendingAction = 2;
                                this.pendingIndex = this.pageOffset + this.cursor;
                                DrawUtil.playSound(4);
                                break;
                            }
                            DrawUtil.playSound(4);
                            break;
                        }
                        case 1: {
                            // Dropping a held shortcut cell onto the item grid removes that
                            // shortcut.
                            clearShortcut(this.pendingIndex);
                            this.pendingAction = 0;
                            this.pendingIndex = -1;
                            break;
                        }
                        case 2: {
                            if (this.pendingIndex != this.pageOffset + this.cursor) {
                                final int targetSlot = this.pageOffset + this.cursor;
                                final int heldSlot = this.pendingIndex;
                                // Shortcuts that point at heldSlot are retargeted first, because
                                // clearSlot(heldSlot) would otherwise clear them.
                                if (GameContext.renderer.valueAt(GameContext.data.items[targetSlot].data, 0) == 0) {
                                    // move into an empty slot
                                    for (int i = 0; i < 6; ++i) {
                                        if (1 == GameContext.data.shortcuts[i].type && heldSlot == GameContext.data.shortcuts[i].index) {
                                            GameContext.data.shortcuts[i].index = targetSlot;
                                        }
                                    }
                                    // The type, flags and four data fields are copied, and
                                    // clearSlot then empties the source. The shortcuts were
                                    // already moved to targetSlot above, so clearSlot finds none
                                    // to clear.
                                    GameContext.data.items[targetSlot].type = GameContext.data.items[heldSlot].type;
                                    GameContext.data.items[targetSlot].flags = DrawUtil.copyOf(GameContext.data.items[heldSlot].flags, 2);
                                    for (int j = 0; j < 4; ++j) {
                                        GameContext.data.items[targetSlot].data[j] = GameContext.data.items[heldSlot].data[j];
                                    }
                                    this.clearSlot(heldSlot);
                                }
                                else if (GameContext.renderer.valueAt(GameContext.data.items[heldSlot].data, 1) != GameContext.renderer.valueAt(GameContext.data.items[targetSlot].data, 1)) {
                                    // swap two different items
                                    final short[] savedData = new short[4];
                                    // The else-if keeps an entry just moved from heldSlot to targetSlot from
                                    // being moved back.
                                    for (int k = 0; k < 6; ++k) {
                                        if (1 == GameContext.data.shortcuts[k].type) {
                                            if (GameContext.data.shortcuts[k].index == heldSlot) {
                                                GameContext.data.shortcuts[k].index = targetSlot;
                                            }
                                            else if (GameContext.data.shortcuts[k].index == targetSlot) {
                                                GameContext.data.shortcuts[k].index = heldSlot;
                                            }
                                        }
                                    }
                                    // The target's contents are saved first so they can be written
                                    // into heldSlot after the held item overwrites the target.
                                    final int savedType = GameContext.data.items[targetSlot].type;
                                    final int[] savedFlags = DrawUtil.copyOf(GameContext.data.items[targetSlot].flags, 2);
                                    for (int i = 0; i < 4; ++i) {
                                        savedData[i] = GameContext.data.items[targetSlot].data[i];
                                    }
                                    GameContext.data.items[targetSlot].type = GameContext.data.items[heldSlot].type;
                                    GameContext.data.items[targetSlot].flags = DrawUtil.copyOf(GameContext.data.items[heldSlot].flags, 2);
                                    for (int i = 0; i < 4; ++i) {
                                        GameContext.data.items[targetSlot].data[i] = GameContext.data.items[heldSlot].data[i];
                                    }
                                    GameContext.data.items[heldSlot].type = savedType;
                                    GameContext.data.items[heldSlot].flags = DrawUtil.copyOf(savedFlags, 2);
                                    for (int j = 0; j < 4; ++j) {
                                        GameContext.data.items[heldSlot].data[j] = savedData[j];
                                    }
                                }
                                else {
                                    // merge stacks of the same item, at most 200 per slot
                                    final int heldCount = GameContext.renderer.valueAt(GameContext.data.items[heldSlot].data, 3);
                                    final int targetCount = GameContext.renderer.valueAt(GameContext.data.items[targetSlot].data, 3);
                                    final int total = targetCount + heldCount;
                                    if (total > 200) {
                                        GameContext.data.items[heldSlot].data[3] = (short)(total - 200);
                                        GameContext.data.items[targetSlot].data[3] = 200;
                                    }
                                    else {
                                        GameContext.data.items[targetSlot].data[3] = (short)total;
                                        this.clearSlot(heldSlot);
                                    }
                                }
                            }
                            this.pendingAction = 0;
                            this.pendingIndex = -1;
                            DrawUtil.playSound(4);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case -4:
                case 104: {
                    // From the last column the cursor enters the shortcut grid's left column, one
                    // shortcut row above the item row. Example: item row 2 gives cell (2 << 1) - 2
                    // = 2, and rows 0 and 1 both land on cell 0.
                    if (3 == this.cursor % 4) {
                        this.inShortcutGrid = true;
                        this.cursor = (this.cursor / 4 << 1) - 2;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                    }
                    else {
                        ++this.cursor;
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case -3:
                case 102: {
                    // From the first column the cursor enters the shortcut grid's right column.
                    // Example: item row 3 gives cell 5, and rows 0 and 1 both give 1.
                    if (this.cursor % 4 == 0) {
                        this.inShortcutGrid = true;
                        this.cursor = (this.cursor / 4 << 1) - 1;
                        if (this.cursor < 0) {
                            this.cursor = 1;
                        }
                    }
                    else {
                        --this.cursor;
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case -2:
                case 98: {
                    // From the bottom row the page scrolls down one row. Past pageOffset 24 it
                    // wraps to 0 and the cursor moves to the top row in the same column.
                    if (this.cursor < 12) {
                        this.cursor += 4;
                    }
                    else {
                        this.pageOffset += 4;
                        if (this.pageOffset > 24) {
                            this.pageOffset = 0;
                            this.cursor %= 4;
                        }
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case -1:
                case 116: {
                    // From the top row the page scrolls up one row. Below 0 it wraps to 24 and the
                    // cursor moves to the bottom row.
                    if (this.cursor >= 4) {
                        this.cursor -= 4;
                    }
                    else {
                        this.pageOffset -= 4;
                        if (this.pageOffset < 0) {
                            this.pageOffset = 24;
                            this.cursor += 12;
                        }
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case 106: {
                    // useItem runs only with nothing held and an occupied slot. The message
                    // appears only when useItem returns false.
                    if (this.pendingAction == 0 && GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + this.cursor].data, 0) != 0 && !this.useItem(this.pageOffset + this.cursor)) {
                        GameContext.dialog.messageText = "\u4e0d\u80fd\u4f7f\u7528\u7684\u7269\u54c1.";
                        GameContext.dialog.messageActive = 1;
                        GameContext.dialog.messageElapsed = 0;
                        GameContext.dialog.messageDuration = 26;
                        DrawUtil.playSound(4);
                    }
                    break;
                }
                case 109: {
                    if (this.pendingAction == 0 && GameContext.renderer.valueAt(GameContext.data.items[this.pageOffset + this.cursor].data, 0) != 0) {
                        // A slot with flags[0] at 0 or below cannot be dropped. Otherwise the
                        // prompt opens on choice 0.
                        if (GameContext.data.items[this.pageOffset + this.cursor].flags[0] <= 0) {
                            GameContext.dialog.messageText = "\u4e0d\u80fd\u4e22\u6389\u7684\u7269\u54c1.";
                            GameContext.dialog.messageActive = 1;
                            GameContext.dialog.messageElapsed = 0;
                            GameContext.dialog.messageDuration = 26;
                            DrawUtil.playSound(4);
                            break;
                        }
                        this.confirmingDrop = true;
                        this.confirmChoice = 0;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * Uses one unit from slot and returns true, or returns false without any change when flags[1]
     * is 0 or less. Item ids 1-4 restore hp and mp from itemRestore[id - 1] before the count
     * drops.
     */
    final boolean useItem(final int slot) {
        if (GameContext.data.items[slot].flags[1] <= 0) {
            return false;
        }
        final int itemId;
        if ((itemId = GameContext.renderer.valueAt(GameContext.data.items[slot].data, 1)) > 0 && itemId <= 4) {
            // a negative restore amount refills completely
            if (ItemNameTable.itemRestore[itemId - 1][0] < 0) {
                GameContext.data.party[0].hp = GameContext.data.party[0].maxHp;
            }
            else {
                GameContext.data.party[0].hp += ItemNameTable.itemRestore[itemId - 1][0];
                // hp is capped at maxHp right after the add. mp below is handled the same way.
                GameContext.data.party[0].hp = DrawUtil.min(GameContext.data.party[0].hp, GameContext.data.party[0].maxHp);
            }
            if (ItemNameTable.itemRestore[itemId - 1][1] < 0) {
                GameContext.data.party[0].mp = GameContext.data.party[0].maxMp;
            }
            else {
                GameContext.data.party[0].mp += ItemNameTable.itemRestore[itemId - 1][1];
                GameContext.data.party[0].mp = DrawUtil.min(GameContext.data.party[0].mp, GameContext.data.party[0].maxMp);
            }
        }
        final int remaining;
        // Example: a count of 3 becomes 2. A count of 1 leaves 0, so the slot is cleared with its
        // shortcuts.
        if ((remaining = GameContext.renderer.valueAt(GameContext.data.items[slot].data, 3) - 1) > 0) {
            GameContext.data.items[slot].data[3] = (short)remaining;
        }
        else {
            this.clearSlot(slot);
        }
        // itemId was read before clearSlot, so tracking still sees the used item's id after the slot is
        // emptied.
        if (Inventory.isTracked(itemId)) {
            Inventory.adjustTracked(1, itemId, -1);
        }
        return true;
    }
    
    /**
     * Drops every shortcut pointing at slot, then empties the slot. The new 4-element data array
     * reads 0 in field 0, which every page treats as empty.
     */
    final void clearSlot(final int slot) {
        // Shortcuts are cleared first so no cell keeps pointing at the emptied slot.
        for (int i = 0; i < 6; ++i) {
            if (1 == GameContext.data.shortcuts[i].type && slot == GameContext.data.shortcuts[i].index) {
                clearShortcut(i);
            }
        }
        GameContext.data.items[slot].type = 0;
        GameContext.data.items[slot].flags = DrawUtil.filledArray(0, 8);
        GameContext.data.items[slot].data = new short[4];
    }
    
    /**
     * Handles keys on the skill page. A showing message and the upgrade animation block input. In
     * the detail window only -7 and 117 work, and they return to the list. In the list, 117 opens
     * the detail window, confirm picks up or places skills on shortcuts, and 106 starts an
     * upgrade. It returns false only when key -7 arrives in the list with nothing held.
     */
    final boolean handleSkillKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return true;
        }
        if (this.effectActive) {
            return true;
        }
        if (this.skillListMode) {
            if (-7 == key) {
                if (this.pendingAction != 0) {
                    this.pendingAction = 0;
                    this.pendingIndex = -1;
                    return true;
                }
                return false;
            }
            // 117 opens the detail window for an existing skill row, not help; it only plays a
            // sound elsewhere.
            if (117 == key) {
                if (!this.inShortcutGrid && this.pageOffset + this.cursor < GameContext.data.skillCount) {
                    this.skillListMode = false;
                }
                else {
                    DrawUtil.playSound(4);
                }
                return true;
            }
            if (this.inShortcutGrid) {
                this.handleShortcutKey(key);
            }
            else {
                switch (key) {
                    case -5:
                    case 103: {
                        switch (this.pendingAction) {
                            case 0: {
                                if (this.pageOffset + this.cursor < GameContext.data.skillCount) {
                                    // A skill can be picked up only when it exists, is not already
                                    // on a shortcut and has level above 0. Indexes 2 and 3 are
                                    // refused with their own message.
                                    if (GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 0) != 0 && !isOnShortcut(2, this.pageOffset + this.cursor)) {
                                        if (GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 3) > 0) {
                                            if (2 != this.pageOffset + this.cursor && 3 != this.pageOffset + this.cursor) {
                                                this.pendingAction = 3;
                                                this.pendingIndex = this.pageOffset + this.cursor;
                                                DrawUtil.playSound(4);
                                                break;
                                            }
                                            GameContext.dialog.messageText = "\u4e0d\u88c5\u5907\u53ca\u65f6\u4f7f\u7528\uff01";
                                            GameContext.dialog.messageActive = 1;
                                            GameContext.dialog.messageElapsed = 0;
                                            GameContext.dialog.messageDuration = 26;
                                            DrawUtil.playSound(4);
                                            break;
                                        }
                                        GameContext.dialog.messageText = "\u4fee\u7ec3\u540e\u53ef\u4ee5\u4f7f\u7528\uff01";
                                        GameContext.dialog.messageActive = 1;
                                        GameContext.dialog.messageElapsed = 0;
                                        GameContext.dialog.messageDuration = 26;
                                        DrawUtil.playSound(4);
                                        break;
                                    }
                                    DrawUtil.playSound(4);
                                    break;
                                }
                                DrawUtil.playSound(4);
                                break;
                            }
                            case 1:
                            case 3: {
                                // A held skill dropped back on the list is simply put down. A held
                                // shortcut cell is removed.
                                if (1 == this.pendingAction) {
                                    clearShortcut(this.pendingIndex);
                                }
                                this.pendingAction = 0;
                                this.pendingIndex = -1;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case -4:
                    case 104: {
                        this.inShortcutGrid = true;
                        // Example: row 0 or 1 enters cell 0, row 2 enters cell 2, and row 3 enters
                        // cell 4, all in the grid's left column.
                        this.cursor = DrawUtil.max(0, (this.cursor << 1) - 2);
                        DrawUtil.playSound(4);
                        break;
                    }
                    case -3:
                    case 102: {
                        this.inShortcutGrid = true;
                        // Example: rows 0 and 1 enter cell 1, row 2 enters cell 3, and row 3
                        // enters cell 5, all in the grid's right column.
                        this.cursor = DrawUtil.max(1, (this.cursor << 1) - 1);
                        DrawUtil.playSound(4);
                        break;
                    }
                    case -2:
                    case 98: {
                        // At the bottom row the list scrolls. Past pageOffset 8 it wraps to the
                        // top with the cursor on row 0.
                        if (this.cursor >= 3) {
                            if (this.pageOffset >= 8) {
                                this.pageOffset = 0;
                                this.cursor = 0;
                            }
                            else {
                                ++this.pageOffset;
                            }
                        }
                        else {
                            ++this.cursor;
                        }
                        DrawUtil.playSound(4);
                        break;
                    }
                    case -1:
                    case 116: {
                        // At the top row the list scrolls up. Above 0 it wraps to pageOffset 8
                        // with the cursor on row 3.
                        if (this.cursor <= 0) {
                            if (this.pageOffset <= 0) {
                                this.pageOffset = 8;
                                this.cursor = 3;
                            }
                            else {
                                --this.pageOffset;
                            }
                        }
                        else {
                            --this.cursor;
                        }
                        DrawUtil.playSound(4);
                        break;
                    }
                    case 106: {
                        if (this.pageOffset + this.cursor < GameContext.data.skillCount) {
                            if (this.pendingAction == 0 && GameContext.renderer.valueAt(GameContext.data.skills[this.pageOffset + this.cursor].data, 0) != 0) {
                                final int skillIndex = this.pageOffset + this.cursor;
                                final int level = GameContext.renderer.valueAt(GameContext.data.skills[skillIndex].data, 3);
                                final int skillId = GameContext.renderer.valueAt(GameContext.data.skills[skillIndex].data, 1);
                                // The cost is column level, the same value the row shows and the
                                // last animation frame subtracts.
                                final int cost = GameContext.renderer.valueAt(ItemNameTable.skillUpgradeCosts[skillId], level);
                                if (level >= GameContext.renderer.valueAt(ItemNameTable.skillLevels[skillId], 1)) {
                                    GameContext.dialog.messageText = "\u6700\u9ad8\u7b49\u7ea7";
                                }
                                else if (GameContext.data.progress.jade < cost) {
                                    GameContext.dialog.messageText = "\u9752\u7389\u4e0d\u8db3";
                                }
                                // When both checks pass, only the animation starts; the level and
                                // the jade change on its last frame. Otherwise the message chosen
                                // above is shown.
                                if (level < GameContext.renderer.valueAt(ItemNameTable.skillLevels[skillId], 1) && GameContext.data.progress.jade >= cost) {
                                    this.effectActive = true;
                                    this.effectFrame = 0;
                                    break;
                                }
                                GameContext.dialog.messageActive = 1;
                                GameContext.dialog.messageElapsed = 0;
                                GameContext.dialog.messageDuration = 26;
                                DrawUtil.playSound(4);
                            }
                            break;
                        }
                        DrawUtil.playSound(4);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        else if (-7 == key || 117 == key) {
            this.skillListMode = true;
        }
        return true;
    }
    
    /**
     * Empties one cell: type 0 matches no handler, and index -1 fails drawShortcutIcon's 0-39
     * range check.
     */
    static void clearShortcut(final int cell) {
        GameContext.data.shortcuts[cell].type = 0;
        GameContext.data.shortcuts[cell].index = -1;
    }
    
    /**
     * Adds to money and caps the total at 99999999.
     */
    static void addMoney(final int amount) {
        GameContext.data.progress.money += amount;
        GameContext.data.progress.money = DrawUtil.min(GameContext.data.progress.money, 99999999);
    }
    
    /**
     * Subtracts from money and floors the total at 0.
     */
    static void subtractMoney(final int amount) {
        GameContext.data.progress.money -= amount;
        GameContext.data.progress.money = DrawUtil.max(GameContext.data.progress.money, 0);
    }
    
    /**
     * Handles keys on the quest page. In the list, confirm opens the detail view only when side
     * quests exist, and up and down move the cursor and scroll. In the detail view, -7 returns to
     * the list. It returns false only for -7 in the list.
     */
    final boolean handleQuestKey(final int key) {
        if (this.inQuestList) {
            switch (key) {
                case -7: {
                    return false;
                }
                case -5:
                case 103: {
                    if (GameContext.data.sideQuestCount == 0) {
                        return true;
                    }
                    this.inQuestList = false;
                    DrawUtil.playSound(4);
                    break;
                }
                case -2:
                case 98: {
                    if (GameContext.data.sideQuestCount == 0) {
                        return true;
                    }
                    // The cursor moves down over the first min(4, count) rows, then the list
                    // scrolls while more quests exist, wrapping to the top. Example: with 6
                    // quests, the cursor goes 0 to 3, listScroll goes 1 and 2, and the next press
                    // returns to 0, 0.
                    if (this.cursor < 3 && this.cursor < GameContext.data.sideQuestCount - 1) {
                        ++this.cursor;
                    }
                    else if (GameContext.data.sideQuestCount > 4) {
                        ++this.listScroll;
                        if (this.listScroll > GameContext.data.sideQuestCount - 4) {
                            this.listScroll = 0;
                            this.cursor = 0;
                        }
                    }
                    else {
                        this.cursor = 0;
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case -1:
                case 116: {
                    if (GameContext.data.sideQuestCount == 0) {
                        return true;
                    }
                    // Mirror: with more than 4 quests, going past the top wraps to listScroll
                    // count - 4 and cursor 3. With 4 or fewer, it wraps to the last row.
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                    else if (GameContext.data.sideQuestCount > 4) {
                        --this.listScroll;
                        if (this.listScroll < 0) {
                            this.listScroll = GameContext.data.sideQuestCount - 4;
                            this.cursor = 3;
                        }
                    }
                    else {
                        this.cursor = GameContext.data.sideQuestCount - 1;
                    }
                    DrawUtil.playSound(4);
                    break;
                }
                case 117: {
                    GameContext.renderer.setText(this.helpTexts[4], (short)1, 6, false);
                    this.helpOpen = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (-7 == key) {
            this.inQuestList = true;
        }
        else if (117 == key) {
            GameContext.renderer.setText(this.helpTexts[4], (short)1, 6, false);
            this.helpOpen = true;
        }
        return true;
    }
    
    /**
     * Handles keys on the system page. Message and confirm come first, then the current screen.
     * Sub-screens return to screen 6 when their handler returns false, and screen 6 returns false
     * for -7 so the caller can leave.
     */
    final boolean handleSystemKey(final int key) {
        if (GameContext.dialog.messageActive != 0) {
            GameContext.dialog.handleMessageKey(key);
            return true;
        }
        if (GameContext.dialog.confirmMode != 0) {
            if (GameContext.dialog.handleConfirmKey(key)) {
                // When handleConfirmKey returns true, the row under the cursor decides the result:
                // row 5 changes state to TITLE, and row 0 saves if canSave allows it, with a
                // message either way.
                if (5 == this.cursor) {
                    GameContext.changeState(StateMachine.TITLE, 6, true);
                }
                if (this.cursor == 0) {
                    if (GameContext.systemMenu.canSave) {
                        GameContext.systemMenu.save(0);
                        GameContext.dialog.messageText = "\u4fdd\u5b58\u7ed3\u675f\uff01\uff01";
                    }
                    else {
                        GameContext.dialog.messageText = "\u73b0\u5728\u4e0d\u80fd\u4fdd\u5b58\u3002";
                    }
                    GameContext.dialog.messageActive = 1;
                    GameContext.dialog.messageElapsed = 0;
                    GameContext.dialog.messageDuration = 26;
                    DrawUtil.playSound(4);
                }
            }
            return true;
        }
        switch (this.screen) {
            case 1: {
                final SystemMenu menu = GameContext.systemMenu;
                boolean stay;
                switch (key) {
                    case -7: {
                        stay = false;
                        break;
                    }
                    case -5:
                    case 103: {
                        // Option 0 leads to state BUY_OFFER and option 1 to the state after it.
                        GameContext.stateMachine.nextState = menu.selected + StateMachine.BUY_OFFER;
                        GameContext.stateChangePending = true;
                        GameContext.stateMachine.menuOpen = false;
                        stay = true;
                        break;
                    }
                    case -2:
                    case 98: {
                        menu.animFrame = 0;
                        // The selection clamps at both ends instead of wrapping, and animFrame is
                        // reset so the slide replays for the new option.
                        if (++menu.selected > menu.lastOption) {
                            menu.selected = menu.lastOption;
                        }
                        stay = true;
                        break;
                    }
                    case -1:
                    case 116: {
                        menu.animFrame = 0;
                        if (--menu.selected < 0) {
                            menu.selected = 0;
                        }
                        stay = true;
                        break;
                    }
                    default: {
                        stay = true;
                        break;
                    }
                }
                // Only -7 leaves this screen, back to the six-row list.
                if (!stay) {
                    this.screen = 6;
                }
                break;
            }
            case 2: {
                if (!GameContext.systemMenu.handleHelpKey(key)) {
                    this.screen = 6;
                }
                break;
            }
            case 3: {
                if (!GameContext.systemMenu.handleSettingsKey(key)) {
                    this.screen = 6;
                }
                break;
            }
            case 4: {
                if (!GameContext.systemMenu.handleAboutKey(key)) {
                    this.screen = 6;
                }
                break;
            }
            case 6: {
                switch (key) {
                    case -7: {
                        return false;
                    }
                    case -5:
                    case 103: {
                        // Rows 1-4 switch to their screen. Rows 0 and 5 stay on the list and open
                        // a confirm dialog instead.
                        if (this.cursor != 0 && 5 != this.cursor) {
                            this.screen = this.cursor;
                        }
                        switch (this.cursor) {
                            case 0: {
                                GameContext.dialog.confirmText = "\u4fdd\u5b58\u4f1a\u8986\u76d6\u4e4b\u524d\u7684\u6e38\u620f\uff0c\u8981\u4fdd\u5b58\u5417\uff1f";
                                GameContext.dialog.confirmMode = 1;
                                GameContext.dialog.confirmChoice = 0;
                                break;
                            }
                            case 1: {
                                GameContext.systemMenu.selected = 0;
                                // Images 1, 2, 3 and 270 are loaded only when missing, while 268
                                // and 269 are loaded again on every entry.
                                if (GameContext.renderer.images[10][1] == null) {
                                    GameContext.renderer.images[10][1] = GameContext.loadImage("/img/ImgUI[1].png");
                                }
                                if (GameContext.renderer.images[10][2] == null) {
                                    GameContext.renderer.images[10][2] = GameContext.loadImage("/img/ImgUI[2].png");
                                }
                                if (GameContext.renderer.images[10][3] == null) {
                                    GameContext.renderer.images[10][3] = GameContext.loadImage("/img/ImgUI[3].png");
                                }
                                if (GameContext.renderer.images[10][270] == null) {
                                    GameContext.renderer.images[10][270] = GameContext.loadImage("/img/ImgUI[270].png");
                                }
                                GameContext.renderer.images[10][268] = GameContext.loadImage("/img/ImgUI[268].png");
                                GameContext.renderer.images[10][269] = GameContext.loadImage("/img/ImgUI[269].png");
                                break;
                            }
                            case 2: {
                                // The help screen starts on page 0 with its first text already
                                // loaded into the shared text block.
                                GameContext.systemMenu.helpPage = 0;
                                GameContext.renderer.setText(GameContext.systemMenu.helpTexts[0], (short)1, 6, false);
                                break;
                            }
                            case 3: {
                                GameContext.systemMenu.settingsCursor = 0;
                                break;
                            }
                            case 5: {
                                GameContext.dialog.confirmText = "\u56de\u4e3b\u83dc\u5355\u5417\uff1f";
                                GameContext.dialog.confirmMode = 1;
                                GameContext.dialog.confirmChoice = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        DrawUtil.playSound(4);
                        break;
                    }
                    case -2:
                    case 98: {
                        // The six rows wrap: 5 + 1 goes to 0, and 0 + 5 mod 6 goes to 5.
                        this.cursor = (this.cursor + 1) % 6;
                        DrawUtil.playSound(4);
                        break;
                    }
                    case -1:
                    case 116: {
                        this.cursor = (this.cursor + 5) % 6;
                        DrawUtil.playSound(4);
                        break;
                    }
                    case 117: {
                        GameContext.renderer.setText(this.helpTexts[5], (short)1, 6, false);
                        this.helpOpen = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }
}
