/**
 * Runs three item screens that share one set of fields: a chest minigame where fire must land a
 * sliding pick on randomly placed slots, a shop whose buy and sell lists trade equipment (after a
 * yes/no confirm) or goods (through a quantity dialog), and a smithy that repairs equipment for
 * money or forges it with collected materials. Each screen has an open method that resets its
 * state, a draw method called every frame, and a key handler that moves cursors and sets the mode
 * fields the draw method reads. The message, confirm and forge popups are overlays, and the key
 * handlers pass keys to them first while their mode field is nonzero. Smithy repairs and forges
 * are queued in actionRequest by the key handler and carried out by drawSmithy.
 */
final class TradeWorkshopPanel {
    /**
     * Top-left of the window drawn by the chest screen, the confirm dialog and the forge popup.
     */
    int posX;
    int posY;
    /**
     * Stage whose chest data the chest screen reads; stage 91 reads a different slot count each
     * round and closes on a miss.
     */
    int stageId;
    /**
     * Rounds left on the chest screen, starting at the chest data's length minus 3; it also picks
     * stage 91's slot-count entry.
     */
    int countdown;
    /**
     * Chest screen phase: 0 waits for fire, 1 the pick is moving, 2 every slot was hit, 3 the miss
     * animation, 4 the pick has reached its end.
     */
    int state;
    /**
     * Horizontal travel of the pick, from -40 at the start of a try up to 77; handleChestKey
     * compares it with the slot x positions.
     */
    int offsetX;
    /**
     * Small vertical jitter of the pick, 0 or 1.
     */
    int offsetY;
    /**
     * Slots hit in the current try, which is also the index of the next slot to hit.
     */
    int pickCount;
    int slotCount;
    int slotsPlaced;
    /**
     * Per slot: [0] is 1 once hit and 0 otherwise, and selects its image; [1] is its x position.
     * There are six rows, so a chest may list at most six slots.
     */
    int[][] slotPositions = new int[6][2];
    /**
     * Frame counter for the end animations: up to 30 through tickAnim, or up to 13 in state 4.
     */
    int animFrame;
    private boolean animating;
    /**
     * Buy-list equipment stock in blocks of 21 per tab: tab t starts at t * 21, so 126 entries
     * cover six blocks.
     */
    ItemSlot[] itemSlots = new ItemSlot[126];
    /**
     * Stock of the shop's goods tab, indexed from 0.
     */
    GoodsEntry[] goodsSlots = new GoodsEntry[21];
    /**
     * Receives a copy of the equipment that a failed forge removes.
     */
    private ItemSlot carriedItem;
    /**
     * Sell list of goods: each list position maps to an index among the 40 item slots.
     */
    short[] filteredIndices;
    String panelTitle;
    /**
     * Top-left of the shop and smithy windows.
     */
    int panelX;
    int panelY;
    /**
     * Shop type 0, 1 or 2; it selects the tab count in rowCounts, the stock and the shopkeeper
     * image.
     */
    int panelType;
    int scrollTop;
    /**
     * 0 is the buy/sell choice, 1 the buy list, 2 the sell list.
     */
    int windowMode;
    boolean onTabRow;
    int selectedTab;
    /**
     * Index of the first shown entry; in the buy list of an equipment tab it also includes the
     * tab's block start, tab * 21.
     */
    int pageOffset;
    /**
     * Cursor position within the six shown entries, 0 to 5.
     */
    int selectedSlot;
    /**
     * Number of entries in filteredIndices.
     */
    int itemCount;
    /**
     * 0 with no quantity dialog, 1 buying goods, 2 selling goods.
     */
    int actionMode;
    int quantity;
    int pendingCost;
    /**
     * Stock size of each shop tab, filled by openShop.
     */
    int[] itemCountPerTab = new int[7];
    /**
     * 0 is the repair list, 1 the forge list, 2 the repair/forge choice.
     */
    int subMode;
    boolean onCategoryRow;
    /**
     * On the smithy choice screen this holds the chosen option; in the lists it is the equipment
     * category shown.
     */
    int shopIndex;
    int pageStart;
    int pageSelect;
    /**
     * Cost of the selected smithy entry, set by updatePrice: money for a repair, material units
     * for a forge.
     */
    int priceValue;
    private int filterType;
    /**
     * Units of the collected material that are held; the chest screen shows it as well.
     */
    int totalGoods;
    private int filteredCount;
    private short[] filteredList;
    /**
     * Queued smithy action: 1 repair, 2 forge success, 3 forge failure, 0 none.
     */
    int actionRequest;
    /**
     * 3 shows the forge popup, 2 the repair prompt, 0 none.
     */
    int popupMode;
    /**
     * 2 targets the worn item of the menu cursor's category, 3 the smithy list selection.
     */
    int workTarget;
    /**
     * 0 is "make", 1 is "cancel".
     */
    int popupChoice;
    String forgePrompt;
    /**
     * While nonzero the message box is drawn and takes the keys; messageElapsed counts frames up
     * to messageDuration.
     */
    int messageActive;
    int messageElapsed;
    int messageDuration;
    String messageText;
    /**
     * 1 is an ordinary confirm; with 2, a yes also requests the title state.
     */
    int confirmMode;
    /**
     * 0 is yes.
     */
    int confirmChoice;
    String confirmText;
    private String statusText;
    short[][][] bodyFrames = new short[5][][];
    short[][][] weaponFrames = new short[4][][];
    short[] frameOffsets = {6, 20, 23, 32, 35};
    private short[][] spriteSetA;
    private short[][] spriteSetB;
    private short[][] spriteSetC;
    private short[][] spriteSetD;
    private short[][] spriteSetE;
    final short[] typeOffsets = {6, 20, 32, 34};
    private short[][] weaponSetA;
    private short[][] weaponSetB;
    private short[][] weaponSetC;
    private short[][] weaponSetD;
    final short[] sizeOffsets = {6, 20, 23, 26, 32};
    final short[][] layoutTable = {{3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}, {3, 3, 4, 7}};
    /**
     * Tabs per shop type: type 0 has four equipment tabs, type 1 two equipment tabs and a goods
     * tab, type 2 a single goods tab.
     */
    final int[] rowCounts = {4, 3, 1};
    /**
     * Categories listed by the smithy, indexed by subMode: 6 for repair, 4 for forge.
     */
    final int[] modeSlotCounts = {6, 4};
    private short[] menuFrame;
    private short[] dialogFrame;
    // The goods that a forge uses up.
    static final int FORGE_MATERIAL = 6;

    public TradeWorkshopPanel() {
        spriteSetA = new short[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}};
        spriteSetB = new short[][]{{2, 3, 4}, {2, 3, 4}, {2, 3, 4}, {2, 3, 4}};
        spriteSetC = new short[][]{{2, 5, 6}, {2, 5, 6}, {2, 5, 6}, {2, 5, 6}};
        spriteSetD = new short[][]{{2, 7, 8}, {2, 7, 8}, {2, 7, 8}, {2, 7, 8}};
        spriteSetE = new short[][]{{2, 9, 2}, {2, 9, 2}, {2, 9, 2}, {2, 9, 2}};
        weaponSetA = new short[][]{{2, 1, 2}, {2, 1, 2}, {2, 3, 4}};
        weaponSetB = new short[][]{{3, 3, 4, 5}, {3, 3, 4, 5}, {2, 3, 4}};
        weaponSetC = new short[][]{{3, 6, 7, 8}, {3, 6, 7, 8}, {2, 3, 4}};
        weaponSetD = new short[][]{{2, 9, 2}, {2, 9, 2}, {2, 3, 4}};
        menuFrame = new short[]{3, 66, 69, 66, 8, 41, 21, 129, 55, 2, 0, 9, 42, 60, 129, 17, 2, 0, 9, 6, 79, 165, 84, 3, 248, 231, 180, 8, 6, 79, 165, 84, 10, 10, 131, 48, 48, 3, 11, 10, 131, 168, 48, 3, 1, 255};
        dialogFrame = new short[]{2, 0, 8, 3, 24, 58, 39, 8, 85, 24, 58, 39, 3, 96, 78, 68, 9, 3, 24, 57, 38, 9, 85, 24, 57, 38, 2, 0, 9, 4, 25, 56, 37, 9, 86, 25, 56, 37, 10, 10, 102, 28, 14, 3, 10, 10, 102, 110, 14, 3, 255};
        bodyFrames[0] = spriteSetA;
        bodyFrames[1] = spriteSetB;
        bodyFrames[2] = spriteSetC;
        bodyFrames[3] = spriteSetD;
        bodyFrames[4] = spriteSetE;
        weaponFrames[0] = weaponSetA;
        weaponFrames[1] = weaponSetB;
        weaponFrames[2] = weaponSetC;
        weaponFrames[3] = weaponSetD;
        // Both hold up to 40 indices, one for each item slot that collectMaterials and openTab
        // scan.
        filteredIndices = new short[40];
        filteredList = new short[40];
        // The data array is allocated here because applyAction copies into it element by element
        // and never replaces it.
        carriedItem = new ItemSlot();
        carriedItem.data = new short[17];
    }

    // Places the chest's slots at random positions at least 8 apart, sorted from left to right.
    final void resetChest() {
        // No slot is hit yet, and placement starts over.
        pickCount = 0;
        slotsPlaced = 0;
        // For stage 91 each round reads its own entry, counting down from the end: with countdown
        // 3 the first round reads entry 5 and the next entry 4. Other stages read entry 3 every
        // round.
        if (91 == stageId) {
            slotCount = GameContext.renderer.valueAt(StageData.chests[stageId], 3 + countdown - 1);
        } else {
            slotCount = GameContext.renderer.valueAt(StageData.chests[stageId], 3);
        }
        animating = false;
        while (slotsPlaced < slotCount) {
            slotPositions[slotsPlaced][1] = -10;
            int candidate = GameContext.renderer.random(0, 69);
            boolean fits = true;
            // A candidate is rejected when it lies strictly within 8 of a placed slot: with a slot
            // at 30, 23 to 37 are rejected and 22 or 38 fit. The outer loop retries until
            // slotCount slots fit.
            for (int i = 0; i < slotsPlaced; i++) {
                if (candidate > slotPositions[i][1] - 8 && candidate < slotPositions[i][1] + 8) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                slotPositions[slotsPlaced][1] = candidate;
                slotsPlaced++;
            }
        }
        // Bubble sort on x so that slot 0 is leftmost; handleChestKey tests
        // slotPositions[pickCount], so slots must be hit in this order.
        for (int i = 0; i < slotsPlaced - 1; i++) {
            for (int index = 0; index < slotsPlaced - 1; index++) {
                if (slotPositions[index][1] > slotPositions[index + 1][1]) {
                    int swap = slotPositions[index + 1][1];
                    slotPositions[index + 1][1] = slotPositions[index][1];
                    slotPositions[index][1] = swap;
                }
            }
        }
        // Hit flags are cleared so every slot starts with its unhit image.
        for (int i = 0; i < slotCount; i++) {
            slotPositions[i][0] = 0;
        }
    }

    /**
     * Advances animFrame toward 30 and reports whether the animation is still running; once
     * animFrame reaches 30 it stays there and each call returns false.
     */
    private boolean tickAnim() {
        if (animFrame < 30) {
            animFrame++;
        }
        if (animFrame < 30) {
            return true;
        }
        return false;
    }

    /**
     * One frame of the chest screen: clears the screen, draws the chest and advances the phase in
     * state. Returns false when the screen should close, after the last round opens the chest or
     * on a miss at stage 91.
     */
    final boolean updateChest() {
        GameContext.fillColor(0);
        GameContext.renderer.fillRect(0, 0, 320, 240);
        if (!GameContext.dirty) {
            GameContext.dirty = true;
        }
        switch (state) {
            case 0:
            case 1:
                drawChest();
                if (1 == state) {
                    // When the pick reaches 77 before every slot is hit, the try fails: state 4
                    // lasts 13 frames and then state 3 plays the miss.
                    if (offsetX >= 77) {
                        animFrame = 0;
                        animating = true;
                        state = 4;
                    } else {
                        // Each frame the pick moves 2 to the right, or 4 on random result 0; min
                        // holds it at 77 at most.
                        offsetX = DrawUtil.min(77, offsetX + 2);
                        // offsetY rises to 1 on random results 1 and 2 and is pulled back to 0 on
                        // the next frame, so the pick jitters vertically.
                        offsetY = DrawUtil.min(0, offsetY + 1);
                        switch (GameContext.renderer.random(0, 10)) {
                            case 0:
                                offsetX = DrawUtil.min(77, offsetX + 2);
                                break;
                            case 1:
                            case 2:
                                offsetY++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2:
                drawChest();
                // After the 30-frame win animation a round is used up: with rounds left the pick
                // restarts and new slots are placed, otherwise the chest opens and the screen
                // closes.
                if (!tickAnim()) {
                    if (countdown > 0) {
                        countdown--;
                    }
                    if (countdown > 0) {
                        state = 0;
                        offsetX = -40;
                        resetChest();
                    } else {
                        openChest(stageId);
                        return false;
                    }
                }
                break;
            case 3:
                drawChest();
                if (!tickAnim()) {
                    // A miss closes stage 91's screen without opening the chest; other stages keep
                    // the same slot positions, clear the hit flags and let the player try again
                    // from the start.
                    if (91 == stageId) {
                        return false;
                    }
                    for (int i = 0; i < slotCount; i++) {
                        slotPositions[i][0] = 0;
                    }
                    animating = false;
                    pickCount = 0;
                    state = 0;
                    offsetX = -40;
                }
                break;
            case 4:
                drawChest();
                animFrame++;
                if (animFrame >= 13) {
                    animFrame = 0;
                    state = 3;
                    DrawUtil.playSound(4);
                }
                break;
            default:
                break;
        }
        if (messageActive != 0) {
            drawMessage();
        }
        return true;
    }

    /**
     * Draws the window, the material count, the slots (image 194 plus the hit flag) and the pick
     * at offsetX. The pick is clipped to the window; while animating an extra image is drawn and
     * the clip narrows from 128 to 103 wide.
     */
    private void drawChest() {
        GameContext.panel.drawWindow(posX, posY, 142, 142, "\u5b9d\u7bb1", true, 2);
        GameContext.renderer.drawImage(GameContext.renderer.images[11][32], posX + 65 + 10, posY + 115 + 20, 20, GameContext.renderer.imageInfo(11, 32));
        GameContext.panel.drawNumber(totalGoods, posX + 80 + 10, posY + 112 + 20);
        GameContext.renderer.drawImage(GameContext.renderer.images[10][190], posX + 16 + 15, posY + 18 + 20, 20, GameContext.renderer.imageInfo(10, 190));
        GameContext.renderer.drawImageTransformed(GameContext.renderer.images[10][190], posX + 128 + 15, posY + 18 + 20, 20, 1, GameContext.renderer.imageInfo(10, 190));
        GameContext.renderer.drawImage(GameContext.renderer.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, GameContext.renderer.imageInfo(10, 193));
        for (int i = 0; i < slotsPlaced; i++) {
            GameContext.renderer.drawImage(GameContext.renderer.images[10][194 + slotPositions[i][0]], posX + 32 + slotPositions[i][1] + 15, posY + 65 + 20, 20, GameContext.renderer.imageInfo(10, 194 + slotPositions[i][0]));
        }
        if (!animating) {
            DrawUtil.setClip(posX + 2, posY, 128, 138);
        } else {
            GameContext.renderer.drawImage(GameContext.renderer.images[10][192], posX + 38 + offsetX + 15, posY + offsetY + 84 + 20, 24, GameContext.renderer.imageInfo(10, 192));
            DrawUtil.setClip(posX + 2, posY, 103, 138);
        }
        GameContext.renderer.drawImage(GameContext.renderer.images[10][191], posX + 38 + offsetX + 15, posY + offsetY + 88 + 20, 24, GameContext.renderer.imageInfo(10, 191));
        DrawUtil.resetClip();
        // The image drawn before the slots is drawn again after the clip is reset, so it lies over
        // the pick.
        GameContext.renderer.drawImage(GameContext.renderer.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, GameContext.renderer.imageInfo(10, 193));
    }

    // Marks the chest as opened on the map and hands out its reward.
    final void openChest(int stage) {
        GameContext.world.openedChests[stage] = 1;
        // The tile at the chest's x (entry 1) plus its y (entry 2) times the map width becomes
        // tile 83.
        GameContext.world.tiles[GameContext.renderer.valueAt(StageData.chests[stage], 1) + GameContext.renderer.valueAt(StageData.chests[stage], 2) * GameContext.world.scene.dims[0]] = 83;
        // Entry 0 of the reward picks its kind: 0 nothing, 1 money of entry 1 times entry 2, 2
        // goods of id entry 1 and count entry 2, 3 equipment of category entry 1 and index entry
        // 2. For example, entries 1, 50, 3 give 150 money.
        switch (GameContext.renderer.valueAt(StageData.chestRewards[stage], 0)) {
            case 0:
                statusText = "\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002";
                break;
            case 1:
                GameMenuPanel.addMoney(GameContext.renderer.valueAt(StageData.chestRewards[stage], 1) * GameContext.renderer.valueAt(StageData.chestRewards[stage], 2));
                statusText = new StringBuffer("\u83b7\u5f97").append(GameContext.renderer.valueAt(StageData.chestRewards[stage], 1) * GameContext.renderer.valueAt(StageData.chestRewards[stage], 2)).append("\u91d1").toString();
                break;
            case 2:
                GameContext.data.addGoods(GameContext.renderer.valueAt(StageData.chestRewards[stage], 1), GameContext.renderer.valueAt(StageData.chestRewards[stage], 2));
                statusText = DrawUtil.concatText(ItemNameTable.itemNames[GameContext.renderer.valueAt(StageData.chestRewards[stage], 1)], " \u83b7\u5f97");
                break;
            case 3:
                GameContext.data.addEquipment(GameContext.renderer.valueAt(StageData.chestRewards[stage], 1), GameContext.renderer.valueAt(StageData.chestRewards[stage], 2));
                statusText = DrawUtil.concatText(ItemNameTable.equipNames[GameContext.renderer.valueAt(StageData.chestRewards[stage], 1)][GameContext.renderer.valueAt(ItemNameTable.equipmentData[GameContext.renderer.valueAt(StageData.chestRewards[stage], 1)][GameContext.renderer.valueAt(StageData.chestRewards[stage], 2)], 5)], " \u83b7\u5f97");
                break;
            default:
                break;
        }
        // The status text goes out through data.showMessage with 13 as its duration argument.
        GameContext.data.showMessage(statusText, 13);
    }

    /**
     * Draws the shop for windowMode: 0 the buy/sell choice with a box on selectedTab, 1 the buy
     * list from itemSlots and goodsSlots, 2 the sell list from the player's equipment and
     * filteredIndices. The quantity dialog and the message are drawn on top when active.
     */
    final void drawShop() {
        if (!GameContext.dirty) {
            GameContext.dirty = true;
        }
        switch (windowMode) {
            case 0:
                GameContext.panel.drawWindow(panelX, panelY, 142, 142, panelTitle, true, 2);
                GameContext.renderer.drawString(GameContext.renderer.centerX - 70 + 40, GameContext.renderer.centerY - 50 + 43, "\u8d2d\u4e70", 17, 16777215);
                GameContext.renderer.drawString(GameContext.renderer.centerX - 70 + 103, GameContext.renderer.centerY - 50 + 43, "\u5356\u51fa", 17, 16777215);
                GameContext.fillColorRgb(251, 176, 29);
                // The box moves 63 pixels right for the second choice; on this screen selectedTab
                // holds the choice.
                GameContext.renderer.drawRect(GameContext.renderer.centerX - 70 + 20 + (0 == selectedTab ? 0 : 63), GameContext.renderer.centerY - 50 + 38, 40, 22);
                break;
            case 1:
                GameContext.panel.drawWindow(panelX, panelY, 142, 142, panelTitle, true, 2);
                GameContext.renderer.drawLayout(menuFrame, panelX, panelY);
                drawShopkeeper();
                int i;
                // Equipment tabs show image 81 plus the tab, offset by 4 for shop type 1 so that
                // its tabs show categories 4 and 5; goods tabs show image 21.
                for (i = 0; i < rowCounts[panelType]; i++) {
                    GameContext.fillColorRgb(20, 20, 20);
                    GameContext.renderer.fillRect(panelX + 59 + i * 19 - 7, panelY + 30 - 7, 14, 14);
                    if (0 == panelType || 1 == panelType && i < 2) {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][i + 81 + (1 == panelType ? rowCounts[0] : 0)], panelX + 59 + i * 19, panelY + 30, 20, GameContext.renderer.imageInfo(10, i + 81 + (1 == panelType ? rowCounts[0] : 0)));
                    } else {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][21], panelX + 59 + i * 19, panelY + 30 + 6, 20, GameContext.renderer.imageInfo(10, 21));
                    }
                    // When onTabRow is true the cursor is on the tab row. When it is false the
                    // cursor is on the item row.
                    if (onTabRow && selectedTab == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameContext.fillColorRgb(20, 20, 20);
                    GameContext.renderer.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    // pageOffset % 21 removes the tab's block start, so the count check uses the
                    // position inside the tab.
                    if (pageOffset % 21 + i < itemCountPerTab[selectedTab]) {
                        if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                            GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(goodsSlots[pageOffset + i].data, 2)], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(goodsSlots[pageOffset + i].data, 2)));
                        } else {
                            // An equipment icon is the base image for the item's entry 3 plus its
                            // entry 5.
                            int baseIcon = GameContext.menu.imageBaseIds[GameContext.renderer.valueAt(itemSlots[pageOffset + i].data, 3)];
                            GameContext.renderer.drawImage(GameContext.renderer.images[11][baseIcon + GameContext.renderer.valueAt(itemSlots[pageOffset + i].data, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(11, baseIcon + GameContext.renderer.valueAt(itemSlots[pageOffset + i].data, 5)));
                        }
                    }
                    if (!onTabRow && selectedSlot == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                GameContext.renderer.drawString(panelX + 54, panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                if (!onTabRow && pageOffset % 21 + selectedSlot < itemCountPerTab[selectedTab]) {
                    if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                        GameContext.panel.drawNumber(goodsSlots[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                        GameContext.menu.drawItemEntry(panelX + 6, panelY + 79, goodsSlots[pageOffset + selectedSlot].data);
                    } else {
                        GameContext.panel.drawNumber(itemSlots[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                        GameContext.menu.drawEquipSlot(panelX + 6, panelY + 79, itemSlots[pageOffset + selectedSlot].data, true);
                    }
                }
                GameContext.renderer.drawString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                GameContext.panel.drawNumber(GameContext.data.progress.money, panelX + 136, panelY + 173);
                if (0 != actionMode) {
                    drawTradeDialog();
                }
                break;
            case 2:
                GameContext.panel.drawWindow(panelX, panelY, 142, 142, panelTitle, true, 2);
                GameContext.renderer.drawLayout(menuFrame, panelX, panelY);
                drawShopkeeper();
                for (i = 0; i < rowCounts[panelType]; i++) {
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][136], panelX + 59 + i * 19, panelY + 30, 20, GameContext.renderer.imageInfo(10, 136));
                    if (0 == panelType || 1 == panelType && i < 2) {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][i + 81 + (1 == panelType ? rowCounts[0] : 0)], panelX + 59 + i * 19, panelY + 30, 20, GameContext.renderer.imageInfo(10, i + 81 + (1 == panelType ? rowCounts[0] : 0)));
                    } else {
                        GameContext.renderer.drawImage(GameContext.renderer.images[10][21], panelX + 59 + i * 19, panelY + 30 + 6, 20, GameContext.renderer.imageInfo(10, 21));
                    }
                    if (onTabRow && selectedTab == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameContext.fillColorRgb(20, 20, 20);
                    GameContext.renderer.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    // The sell list's equipment is read from data.equipment indexed from 0,
                    // limited by the count of the tab's category; goods positions map through
                    // filteredIndices.
                    if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                        if (pageOffset + i < itemCount) {
                            GameContext.renderer.drawImage(GameContext.renderer.images[11][GameContext.renderer.valueAt(GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + i)].data, 2)], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(11, GameContext.renderer.valueAt(GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + i)].data, 2)));
                        }
                    } else if (pageOffset + i < GameContext.data.equipmentCounts[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                        int baseIcon = GameContext.menu.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[pageOffset + i].data, 3)];
                        GameContext.renderer.drawImage(GameContext.renderer.images[11][baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[pageOffset + i].data, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(11, baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[pageOffset + i].data, 5)));
                        // Image 173 marks the entry that is worn.
                        if (pageOffset + i == GameContext.data.progress.equippedIndex[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                            GameContext.renderer.drawImage(GameContext.renderer.images[10][173], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(10, 173));
                        }
                    }
                    if (!onTabRow && selectedSlot == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                GameContext.renderer.drawString(panelX + 54, panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                if (!onTabRow) {
                    if (0 == panelType || 1 == panelType && selectedTab < 2) {
                        if (pageOffset + selectedSlot < GameContext.data.equipmentCounts[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                            GameContext.panel.drawNumber(GameContext.data.equipment[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                            GameContext.menu.drawEquipSlot(panelX + 6, panelY + 79, GameContext.data.equipment[pageOffset + selectedSlot].data, true);
                        }
                    } else if (pageOffset + selectedSlot < itemCount) {
                        GameContext.panel.drawNumber(GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + selectedSlot)].price, panelX + 136, panelY + 64);
                        GameContext.menu.drawItemEntry(panelX + 6, panelY + 79, GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + selectedSlot)].data);
                    }
                }
                GameContext.renderer.drawString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                GameContext.panel.drawNumber(GameContext.data.progress.money, panelX + 136, panelY + 173);
                if (0 != actionMode) {
                    drawTradeDialog();
                }
                break;
        }
        if (messageActive != 0) {
            drawMessage();
        }
    }

    private void drawShopkeeper() {
        switch (panelType) {
            case 0:
                GameContext.renderer.drawImageTransformed(GameContext.renderer.images[2][97], panelX + 28, panelY + 55, 20, 1, GameContext.renderer.imageInfo(2, 97));
                GameContext.renderer.drawImageTransformed(GameContext.renderer.images[2][98], panelX + 28, panelY + 55, 20, 1, GameContext.renderer.imageInfo(2, 98));
                break;
            case 1:
                GameContext.renderer.drawImage(GameContext.renderer.images[2][95], panelX + 10, panelY + 58, 20, GameContext.renderer.imageInfo(2, 95));
                GameContext.renderer.drawImage(GameContext.renderer.images[2][96], panelX + 10, panelY + 58, 20, GameContext.renderer.imageInfo(2, 96));
                break;
            case 2:
                GameContext.renderer.drawImage(GameContext.renderer.images[2][99], panelX + 10, panelY + 58, 20, GameContext.renderer.imageInfo(2, 99));
                GameContext.renderer.drawImage(GameContext.renderer.images[2][100], panelX + 10, panelY + 58, 20, GameContext.renderer.imageInfo(2, 100));
                break;
        }
    }

    /**
     * Quantity dialog over the shop: the unit price comes from goodsSlots when buying (actionMode
     * 1) or from the held item when selling (2), and the total shown is unit price times quantity,
     * e.g. 15 × 4 = 60.
     */
    private void drawTradeDialog() {
        int unitPrice = 0;
        if (1 == actionMode) {
            unitPrice = goodsSlots[pageOffset + selectedSlot].price;
            GameContext.panel.drawWindow(panelX, panelY, 142, 142, "\u8d2d\u4e70", true, 2);
            DrawUtil.drawStringAt("\u8981\u8d2d\u4e70\u5417\uff1f", GameContext.renderer.centerX, GameContext.renderer.centerY - 50 + 68, 17);
        } else if (2 == actionMode) {
            unitPrice = GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + selectedSlot)].price;
            GameContext.panel.drawWindow(panelX, panelY, 142, 142, "\u5356\u51fa", true, 2);
            DrawUtil.drawStringAt("\u8981\u5356\u51fa\u5417\uff1f", GameContext.renderer.centerX, GameContext.renderer.centerY - 50 + 68, 17);
        }
        GameContext.renderer.drawImage(GameContext.renderer.images[10][132], GameContext.renderer.centerX - 70 + 58 + 10, GameContext.renderer.centerY - 50 + 24, 20, GameContext.renderer.imageInfo(10, 132));
        GameContext.renderer.drawImageTransformed(GameContext.renderer.images[10][132], GameContext.renderer.centerX - 70 + 96 + 10, GameContext.renderer.centerY - 50 + 24, 20, 1, GameContext.renderer.imageInfo(10, 132));
        statusText = String.valueOf(quantity);
        DrawUtil.drawStringAt(statusText, GameContext.renderer.centerX - 70 + 70 + 10, GameContext.renderer.centerY - 50 + 20, 20);
        GameContext.textColor(16777215);
        DrawUtil.drawStringAt("\u6570\u91cf", GameContext.renderer.centerX - 70 + 23, GameContext.renderer.centerY - 50 + 20, 20);
        DrawUtil.drawStringAt("\u4e2a", GameContext.renderer.centerX - 70 + 120, GameContext.renderer.centerY - 50 + 20, 20);
        DrawUtil.drawStringAt("\u4ef7\u683c", GameContext.renderer.centerX - 70 + 23, GameContext.renderer.centerY - 50 + 41, 20);
        GameContext.panel.drawNumber(unitPrice * quantity, GameContext.renderer.centerX - 70 + 100, GameContext.renderer.centerY - 50 + 43);
    }

    /**
     * Draws the smithy for subMode: 0 and 1 share the category row and a six-entry page of
     * data.equipment, with priceValue as the cost and, for a forge, the held material total; 2 is
     * the repair/forge choice. The overlays follow only while the cursor is in the list.
     */
    final void drawSmithy() {
        if (!GameContext.dirty) {
            GameContext.dirty = true;
        }
        switch (subMode) {
            case 0:
            case 1:
                GameContext.panel.drawWindow(panelX, panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                GameContext.renderer.drawLayout(menuFrame, panelX, panelY);
                GameContext.renderer.drawImage(GameContext.renderer.images[2][101], panelX + 11, panelY + 58, 20, GameContext.renderer.imageInfo(2, 101));
                GameContext.renderer.drawImage(GameContext.renderer.images[2][102], panelX + 11, panelY + 58, 20, GameContext.renderer.imageInfo(2, 102));
                int i;
                // Category icons use images 81 onward, one per category of the current mode.
                for (i = 0; i < modeSlotCounts[subMode]; i++) {
                    GameContext.fillColorRgb(20, 20, 20);
                    GameContext.renderer.fillRect(panelX + 59 + i * 19 - 7, panelY + 30 - 7, 14, 14);
                    GameContext.renderer.drawImage(GameContext.renderer.images[10][i + 81], panelX + 59 + i * 19, panelY + 30, 20, GameContext.renderer.imageInfo(10, i + 81));
                    if (onCategoryRow && shopIndex == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameContext.fillColorRgb(20, 20, 20);
                    GameContext.renderer.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    if (pageStart + i < GameContext.data.equipmentCounts[shopIndex]) {
                        int baseIcon = GameContext.menu.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + i].data, 3)];
                        GameContext.renderer.drawImage(GameContext.renderer.images[11][baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + i].data, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(11, baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + i].data, 5)));
                        if (pageStart + i == GameContext.data.progress.equippedIndex[shopIndex]) {
                            GameContext.renderer.drawImage(GameContext.renderer.images[10][173], panelX + 59 + i * 19, panelY + 49, 20, GameContext.renderer.imageInfo(10, 173));
                        }
                    }
                    if (!onCategoryRow && pageSelect == i) {
                        GameContext.panel.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                if (0 == subMode) {
                    GameContext.renderer.drawString(panelX + 54, panelY + 63 - 5, "\u8d39\u7528", 20, 16777215);
                } else if (1 == subMode) {
                    GameContext.renderer.drawString(panelX + 54, panelY + 63 - 5, "\u9700\u6c42", 20, 16777215);
                    GameContext.renderer.drawImage(GameContext.renderer.images[11][30], panelX + 155, panelY + 70, 20, GameContext.renderer.imageInfo(11, 30));
                }
                if (!onCategoryRow && pageStart + pageSelect < GameContext.data.equipmentCounts[shopIndex]) {
                    GameContext.panel.drawNumber(priceValue, panelX + 136, panelY + 64);
                    GameContext.menu.drawEquipSlot(panelX + 6, panelY + 79, GameContext.data.equipment[pageStart + pageSelect].data, true);
                }
                if (0 == subMode) {
                    GameContext.renderer.drawString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                    GameContext.panel.drawNumber(GameContext.data.progress.money, panelX + 136, panelY + 173);
                } else if (1 == subMode) {
                    GameContext.renderer.drawString(panelX + 9, panelY + 171 - 8, "\u6301\u6709", 20, 16777215);
                    GameContext.panel.drawNumber(totalGoods, panelX + 136, panelY + 173);
                    GameContext.renderer.drawImage(GameContext.renderer.images[11][30], panelX + 155, panelY + 176, 20, GameContext.renderer.imageInfo(11, 30));
                }
                break;
            case 2:
                GameContext.panel.drawWindow(panelX, panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                GameContext.renderer.drawString(GameContext.renderer.centerX - 70 + 40, GameContext.renderer.centerY - 50 + 43, "\u4fee\u7406", 17, 16777215);
                GameContext.renderer.drawString(GameContext.renderer.centerX - 70 + 103, GameContext.renderer.centerY - 50 + 43, "\u953b\u9020", 17, 16777215);
                GameContext.fillColorRgb(251, 176, 29);
                // shopIndex holds the choice here: 0 on the left, 1 boxed 63 pixels to the right.
                GameContext.renderer.drawRect(GameContext.renderer.centerX - 70 + 20 + (0 == shopIndex ? 0 : 63), GameContext.renderer.centerY - 50 + 38, 41, 23);
                break;
        }
        if (!onCategoryRow) {
            if (0 != actionRequest) {
                // A queued action runs while drawing, and only while onCategoryRow is false. It is
                // applied before the overlays are drawn so they show the updated item. Clearing
                // actionRequest afterwards makes it run once.
                applyAction(1);
                if (3 == actionRequest) {
                    popupChoice = 0;
                }
                actionRequest = 0;
            }
            if (0 != popupMode) {
                drawForgePopup();
            }
            if (0 != confirmMode) {
                drawConfirm();
            }
            if (0 != messageActive) {
                drawMessage();
            }
        }
    }

    /**
     * Deletes entry index by shifting later entries down one place. An equipped index above the
     * removed one is lowered so it stays on the same item; callers set it to -1 themselves when
     * the worn entry is the one removed. Example: count 4, remove 1: entries 2 and 3 move to 1 and
     * 2, entry 3 is cleared and the count becomes 3.
     */
    static void removeEquipment(int category, int index) {
        Inventory.refreshSlot(category);
        if (GameContext.data.progress.equippedIndex[category] > index) {
            GameContext.data.progress.equippedIndex[category]--;
        }
        // shift the following entries down and clear the freed last one
        int i;
        // Entries are copied field by field, so each keeps its own data array; the freed last one
        // gets a fresh 17-entry array and price 0.
        for (i = index; i < GameContext.data.equipmentCounts[category] - 1; i++) {
            GameContext.data.equipment[i].price = GameContext.data.equipment[i + 1].price;
            for (int stat = 0; stat < 17; stat++) {
                GameContext.data.equipment[i].data[stat] = GameContext.data.equipment[i + 1].data[stat];
            }
        }
        GameContext.data.equipment[i].price = 0;
        GameContext.data.equipment[i].data = new short[17];
        GameContext.data.equipmentCounts[category]--;
        // With a count of 0 the decrement would give -1; max keeps it at 0.
        GameContext.data.equipmentCounts[category] = DrawUtil.max(0, GameContext.data.equipmentCounts[category]);
    }

    /**
     * Sets priceValue for the selected smithy entry, or keeps the old value when the position is
     * past the end. A repair costs (entry 9 − entry 2) × 10 × (entry 12 / 10 + 1) in integer
     * division: 50, 30 and 25 give 20 × 10 × 3 = 600, and a fully repaired item costs 0. A forge
     * costs entry 1 in material units.
     */
    final void updatePrice() {
        if (pageStart + pageSelect >= GameContext.data.equipmentCounts[shopIndex]) {
            return;
        }
        if (0 == subMode) {
            priceValue = (GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + pageSelect].data, 9) - GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + pageSelect].data, 2)) * 10 * (GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + pageSelect].data, 12) / 10 + 1);
        } else {
            priceValue = GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + pageSelect].data, 1);
        }
    }

    /**
     * Carries out actionRequest on one equipment entry: source 0 takes the worn item of the menu
     * cursor's category, source 1 the smithy selection. A repair (1) sets entry 2 back to entry 9
     * and costs 1 material for source 0 or priceValue money for source 1. Forge results (2 and 3)
     * then cost materials and save when autosave is on. Every path returns false.
     */
    final boolean applyAction(int source) {
        int target;
        if (0 == source) {
            target = GameContext.data.progress.equippedIndex[GameContext.menu.cursor];
        } else {
            target = pageStart + pageSelect;
        }
        if (1 == actionRequest) {
            GameContext.data.equipment[target].data[2] = (short) GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 9);
            if (0 == source) {
                consumeMaterials(1);
            } else {
                GameMenuPanel.subtractMoney(priceValue);
                updatePrice();
            }
        } else {
            int value;
            if (2 == actionRequest) {
                // The item's effects are removed before its stats change and applied again
                // afterwards, so a worn item's effect follows the new values; an unworn smithy
                // entry skips both steps.
                if (0 == source || 1 == source && GameContext.data.progress.equippedIndex[shopIndex] == pageStart + pageSelect) {
                    GameContext.menu.applyItemEffect(GameContext.data.equipment[target].data, false);
                }
                // A forge raises stat 1 by one and adds random(1, stat 8 + 1) to stat 7.
                GameContext.data.equipment[target].data[1] = (short) (GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 1) + 1);
                value = GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 7) + GameContext.renderer.random(1, GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 8) + 1);
                GameContext.data.equipment[target].data[7] = (short) value;
                if (0 == source || 1 == source && GameContext.data.progress.equippedIndex[shopIndex] == pageStart + pageSelect) {
                    GameContext.menu.applyItemEffect(GameContext.data.equipment[target].data, true);
                }
            } else if (3 == actionRequest) {
                // In the smithy a failed forge removes the item's effect if it is worn, copies the
                // item into carriedItem and deletes it from the list; for source 0 only the cost
                // is taken.
                if (1 == source) {
                    if (GameContext.data.progress.equippedIndex[shopIndex] == pageStart + pageSelect) {
                        GameContext.menu.applyItemEffect(GameContext.data.equipment[target].data, false);
                        GameContext.data.progress.equipFlags[shopIndex] = 0;
                    }
                    carriedItem.price = GameContext.data.equipment[target].price;
                    for (value = 0; value < 17; value++) {
                        carriedItem.data[value] = GameContext.data.equipment[target].data[value];
                    }
                    if (GameContext.data.progress.equippedIndex[shopIndex] == pageStart + pageSelect) {
                        GameContext.data.progress.equippedIndex[shopIndex] = -1;
                    }
                    removeEquipment(shopIndex, pageStart + pageSelect);
                }
            }
            if (0 == source) {
                consumeMaterials(1);
            } else {
                // priceValue is read before updatePrice, which then moves on to whichever entry
                // now sits at the cursor.
                consumeMaterials(priceValue);
                updatePrice();
            }
            if (GameContext.systemMenu.autoSave) {
                updatePlayTime();
                GameContext.systemMenu.save(0);
            }
        }
        return false;
    }

    /**
     * Draws the message box and counts one frame per call; after messageDuration frames the
     * message closes, so a duration of 26 shows it for 26 draws.
     */
    final void drawMessage() {
        PanelRenderer.drawFrame(GameContext.renderer.centerX - 72, GameContext.renderer.centerY - 25, 144, 50, 0);
        GameContext.textColor(16777215);
        GameContext.renderer.setText(messageText, (short)1, 6, false);
        // When the text has lines that do not fit, it starts 8 pixels higher.
        if (GameContext.renderer.textBlock.extraLines > 0) {
            GameContext.renderer.drawText(GameContext.renderer.centerX, GameContext.renderer.centerY - 13, 0, 17);
        } else {
            GameContext.renderer.drawText(GameContext.renderer.centerX, GameContext.renderer.centerY - 5, 0, 17);
        }
        messageElapsed++;
        if (messageElapsed >= messageDuration) {
            messageActive = 0;
            messageElapsed = 0;
            messageDuration = 0;
        }
    }

    /**
     * Only -5 and 103 close the message early; the callers that route keys here ignore every other
     * key while it shows.
     */
    final void handleMessageKey(int key) {
        if (-5 == key || 103 == key) {
            messageActive = 0;
            messageElapsed = 0;
            messageDuration = 0;
        }
    }

    /**
     * Draws confirmText with the yes and no labels; the arrow sits at centerX − 50 for choice 0
     * and at centerX + 20 for choice 1.
     */
    final void drawConfirm() {
        GameContext.panel.drawWindow(posX, posY, 142, 142, " ", true, 2);
        GameContext.renderer.setText(confirmText, (short)1, 9, false);
        GameContext.textColor(16777215);
        GameContext.renderer.drawText(GameContext.renderer.centerX, posY + 30, 0, 17);
        DrawUtil.drawStringAt("1:\u662f", GameContext.renderer.centerX - 35, posY + 100, 17);
        DrawUtil.drawStringAt("2:\u5426", GameContext.renderer.centerX + 35, posY + 100, 17);
        GameContext.renderer.drawImageTransformed(GameContext.renderer.images[10][132], GameContext.renderer.centerX - 50 + 70 * confirmChoice, posY + 103, 17, 1, GameContext.renderer.imageInfo(10, 132));
    }

    /**
     * Returns true only when the dialog closes on choice 0. -7 closes it without a result, and the
     * left/right keys toggle between 0 and 1.
     */
    final boolean handleConfirmKey(int key) {
        switch (key) {
            case -7:
                confirmMode = 0;
                break;
            case 114:
            case 116:
                // 114 gives choice 0, and 116 gives 2, which is not 0, so the fall-through closes
                // the dialog without a result.
                confirmChoice = key - 114;
                // falls through: a number key also confirms
            case -5:
            case 103:
                // Confirming "yes" in mode 2 also requests the title state.
                if (0 == confirmChoice && 2 == confirmMode) {
                    GameContext.stateMachine.nextState = StateMachine.TITLE;
                    GameContext.stateChangePending = true;
                }
                confirmMode = 0;
                if (0 == confirmChoice) {
                    return true;
                }
                break;
            case -4:
            case -3:
            case 102:
                confirmChoice = (confirmChoice + 1) % 2;
                break;
        }
        return false;
    }

    /**
     * Lays out forgePrompt, then draws the forge popup (mode 3) or the repair prompt (mode 2). The
     * forge target is the worn item of the menu category for workTarget 2, the smithy selection
     * for 3, and entry 0 otherwise.
     */
    final void drawForgePopup() {
        int target = 0;
        GameContext.renderer.setText(forgePrompt, (short)1, 10, false);
        GameContext.textColor(16777215);
        switch (popupMode) {
            case 3:
                GameContext.panel.drawWindow(posX, posY, 142, 142, "\u953b\u9020", true, 2);
                GameContext.renderer.drawLayout(dialogFrame, GameContext.renderer.centerX - 73, GameContext.renderer.centerY - 83);
                if (2 == workTarget) {
                    target = GameContext.data.progress.equippedIndex[GameContext.menu.cursor];
                } else if (3 == workTarget) {
                    target = pageStart + pageSelect;
                }
                // current level on the left, next level on the right
                for (int i = 0; i < 2; i++) {
                    int baseIcon = GameContext.menu.imageBaseIds[GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 3)];
                    GameContext.renderer.drawImage(GameContext.renderer.images[11][baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 5)], GameContext.renderer.centerX - 73 + 20 + i * 82, GameContext.renderer.centerY - 90 + 53, 20, GameContext.renderer.imageInfo(11, baseIcon + GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 5)));
                    // The right copy shows entry 1 plus 1, the raise applyAction makes on success;
                    // only the left copy shows entry 7.
                    GameContext.panel.drawNumber(GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 1) + i, GameContext.renderer.centerX - 73 + 55 + i * 82, GameContext.renderer.centerY - 98 + 27);
                    if (0 == i) {
                        GameContext.panel.drawNumber(GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 7) + (0 == i ? 0 : GameContext.renderer.valueAt(GameContext.data.equipment[target].data, 8)), GameContext.renderer.centerX - 73 + 38 + i * 82, GameContext.renderer.centerY - 90 + 49);
                    }
                }
                GameContext.fillColor(16777215);
                GameContext.renderer.drawText(GameContext.renderer.centerX, GameContext.renderer.centerY - 6, 0, 17);
                // The selection box starts at centerX - 50 for popupChoice 0 and is 50 pixels to
                // the right for 1.
                GameContext.renderer.drawRect(GameContext.renderer.centerX - 50 + popupChoice * 50, GameContext.renderer.centerY + 40, 50, 26);
                DrawUtil.drawStringAt("\u5236\u9020", GameContext.renderer.centerX - 25, GameContext.renderer.centerY + 43, 17);
                DrawUtil.drawStringAt("\u53d6\u6d88", GameContext.renderer.centerX + 25, GameContext.renderer.centerY + 43, 17);
                break;
            case 2:
                // The repair prompt: its question over a window, confirmed with fire.
                GameContext.panel.drawWindow(posX, posY, 142, 142, "\u4fee\u7406", true, 2);
                GameContext.renderer.drawText(GameContext.renderer.centerX, GameContext.renderer.centerY - 6, 0, 17);
                break;
            case 4:
                break;
        }
    }

    /**
     * Returns false only for fire on popupChoice 0, leaving popupMode for the caller to clear; -7,
     * or fire on choice 1, closes the popup and returns true, and other keys return true with
     * nothing changed.
     */
    final boolean handleForgeKey(int key) {
        switch (key) {
            case -7:
                popupMode = 0;
                break;
            case -5:
            case 103:
                if (0 == popupChoice) {
                    return false;
                }
                popupMode = 0;
                break;
        }
        return true;
    }

    // Collects the goods of the given type and totals how many units are held.
    final void collectMaterials(int type) {
        // Rebuilds filteredList from the 40 item slots; a slot counts when its entry 0 is nonzero
        // and its entry 1 matches type. Slots with flags[0] of 1 or more add their entry 3, others
        // add 1: stacks of 3 and 5 plus one other slot give totalGoods 9.
        filterType = type;
        filteredList = new short[40];
        totalGoods = 0;
        filteredCount = 0;
        for (int i = 0; i < 40; i++) {
            if (GameContext.renderer.valueAt(GameContext.data.items[i].data, 0) != 0 && filterType == GameContext.renderer.valueAt(GameContext.data.items[i].data, 1)) {
                filteredList[filteredCount] = (short) i;
                filteredCount++;
                if (1 > GameContext.data.items[i].flags[0]) {
                    totalGoods++;
                    continue;
                }
                totalGoods += GameContext.renderer.valueAt(GameContext.data.items[i].data, 3);
            }
        }
    }

    // Uses up the given number of units, starting from the last collected entry.
    final void consumeMaterials(int amount) {
        // Works from the end of the list, clearing whole slots while amount covers them and
        // reducing the last one it reaches. Example: entries with 3 and 5 units (5 last) and
        // amount 6: the 5-slot is cleared, the 3-slot drops to 2 and totalGoods falls by 6. An
        // amount above the total clears every entry and stops.
        for (int i = filteredCount - 1; i >= 0; i--) {
            int units;
            if (1 <= GameContext.data.items[GameContext.renderer.valueAt(filteredList, i)].flags[0]) {
                units = GameContext.renderer.valueAt(GameContext.data.items[GameContext.renderer.valueAt(filteredList, i)].data, 3);
            } else {
                units = 1;
            }
            if (amount >= units) {
                totalGoods -= units;
                amount -= units;
                GameContext.menu.clearSlot(GameContext.renderer.valueAt(filteredList, i));
                // Marking the entry -1 and lowering filteredCount keeps the list in step, since
                // entries are used up from its end.
                filteredList[i] = -1;
                filteredCount--;
                if (0 == amount) {
                    return;
                }
            } else {
                totalGoods -= amount;
                GameContext.data.items[GameContext.renderer.valueAt(filteredList, i)].data[3] = (short) (units - amount);
                return;
            }
        }
    }

    // Adds the time since the last tick to the play time, allowing for one day of wrap-around.
    static void updatePlayTime() {
        // Both times are the low 32 bits of the millisecond clock, so the difference is taken in
        // int arithmetic.
        int now = (int)System.currentTimeMillis();
        int elapsed = now - GameContext.data.lastTick;
        if (elapsed < 0) {
            elapsed += 86400000;
        }
        GameContext.data.playTime += elapsed;
        GameContext.data.lastTick = now;
    }

    // Opens the chest screen of a stage: one round, or one per slot count that the chest lists.
    final void openChestScreen(int stage) {
        stageId = stage;
        // A chest entry of length 4 gives countdown 1, one round; length 6 gives 3.
        countdown = StageData.chests[stage].length - 3;
        state = 0;
        offsetX = -40;
        offsetY = 0;
        animFrame = 0;
        resetChest();
        // Entry 0 of the chest data is the material type counted into totalGoods, which drawChest
        // shows.
        collectMaterials(GameContext.renderer.valueAt(StageData.chests[stage], 0));
    }

    // Fire sets the pick going in state 0. While it moves, fire marks the next slot from the left
    // when the pick's tip is within 4 pixels of it, and the last slot wins the round.
    final void handleChestKey(int key) {
        if (messageActive != 0) {
            handleMessageKey(key);
            return;
        }
        if (-5 != key && 103 != key) {
            return;
        }
        if (0 == state) {
            state = 1;
        } else if (1 == state && DrawUtil.abs(offsetX - slotPositions[pickCount][1]) <= 4) {
            slotPositions[pickCount][0] = 1;
            pickCount++;
            DrawUtil.playSound(4);
            // After the last slot, state 2 plays the win animation in updateChest.
            if (pickCount >= slotCount) {
                animFrame = 0;
                animating = true;
                state = 2;
            }
        }
    }

    // Opens shop type 0, 1 or 2 on its buy or sell choice. The stock of an equipment tab goes to
    // itemSlots in blocks of 21 per tab, and the goods tab's to goodsSlots.
    final void openShop(int type) {
        // Resets the cursor and overlays, then loads each tab's stock; a tab may hold at most 21
        // entries, the size of a block.
        panelType = type;
        panelTitle = StageData.shopTitles[type];
        windowMode = 0;
        selectedTab = 0;
        actionMode = 0;
        confirmMode = 0;
        for (int tab = 0; tab < rowCounts[type]; tab++) {
            short[] stock = StageData.shopStock[type][tab];
            itemCountPerTab[tab] = stock.length;
            for (int i = 0; i < stock.length; i++) {
                // Each shop type has at most one goods tab (type 1 tab 2, type 2 tab 0), so
                // goodsSlots is filled from 0; goods entries get data {1, id, icon, 0} and the
                // item's price.
                if (isGoodsTab(tab)) {
                    goodsSlots[i] = new GoodsEntry();
                    goodsSlots[i].data = new short[]{1, stock[i], ItemNameTable.itemIcons[stock[i]], 0};
                    goodsSlots[i].price = ItemNameTable.itemPrices[stock[i]];
                } else {
                    itemSlots[tab * 21 + i] = new ItemSlot();
                    // The equipment's 17 table entries are copied, with the price taken from
                    // equipPrices of the same category.
                    System.arraycopy(ItemNameTable.equipmentData[shopCategory(tab)][stock[i]], 0, itemSlots[tab * 21 + i].data, 0, 17);
                    itemSlots[tab * 21 + i].price = ItemNameTable.equipPrices[shopCategory(tab)][stock[i]];
                }
            }
        }
    }

    private boolean isGoodsTab(int tab) {
        // Type 0 has no goods tab, type 1 only tabs 2 and up, type 2 every tab.
        return 0 != panelType && (1 != panelType || tab >= 2);
    }

    // Type 1 shops sell categories 4 and 5 on their first two tabs.
    private int shopCategory(int tab) {
        return tab + (1 == panelType ? rowCounts[0] : 0);
    }

    // Puts the cursor on a tab of the buy or sell list. A sell list shows the goods that may be
    // sold, through filteredIndices, or the equipment of the tab's category.
    private void openTab(int tab) {
        selectedTab = tab;
        onTabRow = true;
        selectedSlot = 0;
        // Buy-list equipment tabs start at their block, e.g. tab 2 at 42; goods tabs and the sell
        // list start at 0.
        pageOffset = 1 == windowMode && !isGoodsTab(tab) ? tab * 21 : 0;
        if (2 == windowMode) {
            if (isGoodsTab(tab)) {
                itemCount = 0;
                // Only occupied slots with flags[0] of 1 or more are listed, in slot order;
                // itemCount ends as their number.
                for (int i = 0; i < 40; i++) {
                    if (GameContext.renderer.valueAt(GameContext.data.items[i].data, 0) != 0 && 1 <= GameContext.data.items[i].flags[0]) {
                        filteredIndices[itemCount++] = (short) i;
                    }
                }
            } else {
                Inventory.refreshSlot(shopCategory(tab));
            }
        }
    }

    // How many entries the list of the current tab holds.
    private int listSize() {
        if (1 == windowMode) {
            return itemCountPerTab[selectedTab];
        }
        return isGoodsTab(selectedTab) ? itemCount : GameContext.data.equipmentCounts[shopCategory(selectedTab)];
    }

    // The first of the six shown entries once the list position is in view, starting from first.
    private static int scrolledFirst(int position, int first) {
        // Example with first 3, so entries 3 to 8 are shown: position 9 gives 4, position 2 gives
        // 2, and position 6 keeps 3.
        if (position < first) {
            return position;
        }
        return position > first + 5 ? position - 5 : first;
    }

    // The list position step away from position, kept within a list of size entries.
    private static int stepInList(int position, int step, int size) {
        // For an empty list size − 1 is −1, and max lifts the result to 0.
        return DrawUtil.max(0, DrawUtil.min(size - 1, position + step));
    }

    // Keys of the shop. Returns false when the player leaves it.
    final boolean handleShopKey(int key) {
        // Overlays take keys in order: message, confirm, quantity dialog; only then does
        // windowMode choose the screen.
        if (messageActive != 0) {
            handleMessageKey(key);
            return true;
        }
        if (confirmMode != 0) {
            if (handleConfirmKey(key)) {
                tradeEquipment();
            }
            return true;
        }
        if (0 != actionMode) {
            handleTradeKey(key);
            return true;
        }
        if (0 == windowMode) {
            switch (key) {
                case -7:
                    return false;
                case -3:
                case -4:
                case 102:
                case 104:
                    // Toggles between the two choices, 0 and 1.
                    selectedTab = 1 - selectedTab;
                    break;
                case -5:
                case 103:
                    // windowMode becomes 1 for the left choice and 2 for the right.
                    windowMode = 1 + selectedTab;
                    openTab(0);
                    break;
            }
        } else if (onTabRow) {
            switch (key) {
                case -7:
                    // selectedTab goes back to the choice just left, so the box highlights it.
                    selectedTab = windowMode - 1;
                    windowMode = 0;
                    break;
                case -3:
                case 102:
                    // Adding rowCounts − 1 before the modulo wraps left from tab 0 to the last
                    // tab: with 3 tabs, (0 + 2) % 3 = 2.
                    openTab((selectedTab + rowCounts[panelType] - 1) % rowCounts[panelType]);
                    break;
                case -4:
                case 104:
                    openTab((selectedTab + 1) % rowCounts[panelType]);
                    break;
                case -2:
                case 98:
                case -5:
                case 103:
                    onTabRow = false;
                    break;
            }
        } else {
            // In the buy list pageOffset also holds the tab's block of 21.
            int first = 1 == windowMode ? pageOffset % 21 : pageOffset;
            switch (key) {
                case -7:
                case -1:
                case 116:
                    onTabRow = true;
                    break;
                case -3:
                case -4:
                case 102:
                case 104:
                    // Example in the buy list of tab 2 with pageOffset 42 and selectedSlot 5,
                    // moving right: position 6 gives shown 1, so pageOffset becomes 43 and
                    // selectedSlot stays 5.
                    int position = stepInList(first + selectedSlot, -3 == key || 102 == key ? -1 : 1, listSize());
                    int shown = scrolledFirst(position, first);
                    pageOffset += shown - first;
                    selectedSlot = position - shown;
                    break;
                case -5:
                case 103:
                    // Fire on an empty position does nothing; goods open the quantity dialog in
                    // buy or sell mode, and equipment asks the confirm first.
                    if (first + selectedSlot < listSize()) {
                        if (isGoodsTab(selectedTab)) {
                            actionMode = windowMode;
                            quantity = 1;
                        } else {
                            confirmText = 1 == windowMode ? "\u8981\u8d2d\u4e70\u5417\uff1f" : "\u8981\u5356\u51fa\u5417\uff1f";
                            confirmMode = 1;
                            confirmChoice = 0;
                        }
                    }
                    break;
            }
        }
        // The sound plays for every key that reaches here, including keys no case handles; the
        // overlay branches return earlier without it.
        DrawUtil.playSound(4);
        return true;
    }

    // The quantity dialog of a goods trade: left and right set the quantity, fire or 1 trades,
    // the soft key or 2 cancels. A buy needs the money and room in the item slots.
    private void handleTradeKey(int key) {
        // most caps the quantity: 99 for a buy, the held count for a sale.
        int most = 1 == actionMode ? 99 : GameContext.renderer.valueAt(GameContext.data.items[DrawUtil.resolveIndex(filteredIndices, pageOffset + selectedSlot)].data, 3);
        switch (key) {
            case -3:
            case 102:
                quantity = DrawUtil.max(1, quantity - 1);
                break;
            case -4:
            case 104:
                quantity = DrawUtil.min(most, quantity + 1);
                break;
            case -7:
            case 116:
                actionMode = 0;
                break;
            case -5:
            case 103:
            case 114:
                if (1 == actionMode) {
                    // Money is checked first and taken only after addGoods has accepted the goods.
                    pendingCost = goodsSlots[pageOffset + selectedSlot].price * quantity;
                    if (GameContext.data.progress.money < pendingCost) {
                        GameContext.data.showMessage("\u91d1\u5e01\u4e0d\u8db3\u3002", 26);
                    } else if (!GameContext.data.addGoods(GameContext.renderer.valueAt(goodsSlots[pageOffset + selectedSlot].data, 1), quantity)) {
                        GameContext.data.showMessage("\u9053\u5177\u680f\u5df2\u6ee1\u3002", 26);
                    } else {
                        GameMenuPanel.subtractMoney(pendingCost);
                    }
                } else {
                    int index = DrawUtil.resolveIndex(filteredIndices, pageOffset + selectedSlot);
                    int id = GameContext.renderer.valueAt(GameContext.data.items[index].data, 1);
                    GameMenuPanel.addMoney(GameContext.data.items[index].price * quantity);
                    // Example: with 5 held, selling 2 leaves 3, and selling 5 clears the slot.
                    if (quantity < most) {
                        GameContext.data.items[index].data[3] = (short) (most - quantity);
                    } else {
                        GameContext.menu.clearSlot(index);
                    }
                    // For a tracked item id, the tracked count is lowered by the amount sold.
                    if (Inventory.isTracked(id)) {
                        Inventory.adjustTracked(1, id, -quantity);
                    }
                    closeSale();
                }
                actionMode = 0;
                break;
        }
    }

    // Buys or sells the equipment under the cursor once the confirm said yes. A sold item that
    // is worn is taken off first.
    private void tradeEquipment() {
        int category = shopCategory(selectedTab);
        if (1 == windowMode) {
            // A buy checks money, then room through addEquipment with the stock id at tab position
            // pageOffset % 21 + selectedSlot, and charges only when both checks pass.
            if (GameContext.data.progress.money < itemSlots[pageOffset + selectedSlot].price) {
                GameContext.data.showMessage("\u91d1\u5e01\u4e0d\u8db3\u3002", 26);
            } else if (!GameContext.data.addEquipment(category, StageData.shopStock[panelType][selectedTab][pageOffset % 21 + selectedSlot])) {
                GameContext.data.showMessage("\u88c5\u5907\u5df2\u6ee1\u3002", 26);
            } else {
                GameMenuPanel.subtractMoney(itemSlots[pageOffset + selectedSlot].price);
            }
            return;
        }
        int index = pageOffset + selectedSlot;
        Inventory.refreshSlot(category);
        // The worn entry has its effect removed, its flag cleared and equippedIndex set to -1
        // before removeEquipment, so the removal leaves no index pointing at the shifted entries.
        if (1 <= GameContext.data.progress.equipFlags[category] && GameContext.data.progress.equippedIndex[category] == index) {
            GameContext.menu.applyItemEffect(GameContext.data.equipment[index].data, false);
            GameContext.data.progress.equipFlags[category] = 0;
            GameContext.data.progress.equippedIndex[category] = -1;
        }
        // The money paid out is the entry's own price field.
        GameMenuPanel.addMoney(GameContext.data.equipment[index].price);
        removeEquipment(category, index);
        closeSale();
    }

    // After a sale the sell list is made again and the cursor kept within it.
    private void closeSale() {
        // Example: selling position 6, the last of 7, leaves 6 entries; the position clamps to 5,
        // giving pageOffset 0 and selectedSlot 5. For position 8 in a list still long enough,
        // pageOffset becomes 3 and selectedSlot 5.
        int position = pageOffset + selectedSlot;
        // openTab rebuilds filteredIndices or refreshes the category, and also moves the cursor to
        // the tab row, which the next line undoes.
        openTab(selectedTab);
        onTabRow = false;
        position = stepInList(position, 0, listSize());
        pageOffset = scrolledFirst(position, 0);
        selectedSlot = position - pageOffset;
    }

    // Opens the smithy on its repair or forge choice.
    final void openSmithy() {
        // subMode 2 is the choice screen, and shopIndex 0 highlights its left option.
        subMode = 2;
        shopIndex = 0;
        onCategoryRow = false;
        actionRequest = 0;
        popupMode = 0;
        confirmMode = 0;
    }

    // Shows equipment category cat in the repair or forge list.
    private void openCategory(int cat) {
        shopIndex = cat;
        pageStart = 0;
        pageSelect = 0;
        Inventory.refreshSlot(cat);
        // The shown cost follows the category's first entry.
        updatePrice();
    }

    // Keys of the smithy. Returns false when the player leaves it.
    final boolean handleSmithyKey(int key) {
        // Overlays take keys in order: message, confirm, forge popup; only then does subMode
        // choose the screen.
        if (messageActive != 0) {
            handleMessageKey(key);
            return true;
        }
        if (confirmMode != 0) {
            if (handleConfirmKey(key)) {
                // A confirmed repair is checked against money here and queued as actionRequest 1;
                // drawSmithy then charges and repairs.
                if (GameContext.data.progress.money < priceValue) {
                    GameContext.data.showMessage("\u91d1\u5e01\u4e0d\u8db3\u3002", 26);
                } else {
                    actionRequest = 1;
                }
            }
            return true;
        }
        if (popupMode != 0) {
            // A false return is "make": it succeeds as the menu's forge roll does, or the item
            // breaks.
            if (!handleForgeKey(key)) {
                popupMode = 0;
                // The material total from collectMaterials must cover priceValue.
                if (totalGoods < priceValue) {
                    GameContext.data.showMessage("\u6750\u6599\u4e0d\u8db3\u3002", 26);
                } else if (GameContext.renderer.random(0, 101) <= DrawUtil.max(5, 170 - GameContext.renderer.valueAt(GameContext.data.equipment[pageStart + pageSelect].data, 1) * 20)) {
                    actionRequest = 2;
                } else {
                    actionRequest = 3;
                }
            }
            return true;
        }
        if (2 == subMode) {
            switch (key) {
                case -7:
                    return false;
                case -3:
                case -4:
                case 102:
                case 104:
                    // Toggles between the two choices, 0 and 1.
                    shopIndex = 1 - shopIndex;
                    break;
                case -5:
                case 103:
                    // shopIndex turns from the choice into the category index; opening category 0
                    // resets it to 0, and for the forge the FORGE_MATERIAL goods are counted.
                    subMode = shopIndex;
                    onCategoryRow = true;
                    openCategory(0);
                    if (1 == subMode) {
                        collectMaterials(FORGE_MATERIAL);
                    }
                    break;
            }
        } else if (onCategoryRow) {
            switch (key) {
                case -7:
                    // shopIndex is set back to the mode, so the choice screen highlights the
                    // option just left.
                    shopIndex = subMode;
                    subMode = 2;
                    onCategoryRow = false;
                    break;
                case -3:
                case 102:
                    // Adding the category count minus 1 before the modulo wraps left from category
                    // 0 to the last one.
                    openCategory((shopIndex + modeSlotCounts[subMode] - 1) % modeSlotCounts[subMode]);
                    break;
                case -4:
                case 104:
                    openCategory((shopIndex + 1) % modeSlotCounts[subMode]);
                    break;
                case -2:
                case 98:
                case -5:
                case 103:
                    onCategoryRow = false;
                    break;
            }
        } else {
            switch (key) {
                case -7:
                case -1:
                case 116:
                    onCategoryRow = true;
                    break;
                case -3:
                case -4:
                case 102:
                case 104:
                    // The smithy list scrolls like the shop list, over the count of the current
                    // category.
                    int position = stepInList(pageStart + pageSelect, -3 == key || 102 == key ? -1 : 1, GameContext.data.equipmentCounts[shopIndex]);
                    pageStart = scrolledFirst(position, pageStart);
                    pageSelect = position - pageStart;
                    break;
                case -5:
                case 103:
                    if (pageStart + pageSelect < GameContext.data.equipmentCounts[shopIndex]) {
                        // A repair price of 0 or less shows a message instead of a confirm; a
                        // repair confirm puts priceValue into its text, and the forge opens popup
                        // 3 on the selection with "make" chosen.
                        if (0 == subMode && 0 >= priceValue) {
                            GameContext.data.showMessage("\u4e0d\u7528\u4fee\u7406\u3002", 26);
                        } else if (0 == subMode) {
                            confirmText = new StringBuffer("\u4fee\u7406\u8981\u82b1").append(priceValue).append("\u91d1\uff0c\u8981\u4fee\u7406\u5417\uff1f").toString();
                            confirmMode = 1;
                            confirmChoice = 0;
                        } else {
                            forgePrompt = new StringBuffer("\u9700\u8981\u7384\u94c1").append(priceValue).append("\u4e2a\uff0c\u8981\u953b\u9020\u5417\uff1f").toString();
                            popupMode = 3;
                            workTarget = 3;
                            popupChoice = 0;
                        }
                    }
                    break;
            }
        }
        // priceValue is recomputed after every key that reaches here, so the shown cost follows
        // the cursor.
        updatePrice();
        DrawUtil.playSound(4);
        return true;
    }
}
