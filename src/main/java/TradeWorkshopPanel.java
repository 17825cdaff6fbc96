/**
 * Draws and drives the chest screen, the shop window and the smithy window, and applies the item,
 * money and material changes they cause.
 */
final class TradeWorkshopPanel {
    int posX;
    int posY;
    int stageId;
    int countdown;
    int state;
    int offsetX;
    int offsetY;
    int pickCount;
    int slotCount;
    int slotsPlaced;
    /**
     * Each row is one chest slot: [0] is added to image 194 to pick its picture, and [1] is its x
     * offset.
     */
    int[][] slotPositions = new int[6][2];
    int animFrame;
    private boolean animating;
    /**
     * 126 is six blocks of 21 equipment entries and 21 is one block of goods entries, matching the
     * % 21 paging in drawShop.
     */
    ItemSlot[] itemSlots = new ItemSlot[126];
    GoodsEntry[] goodsSlots = new GoodsEntry[21];
    private ItemSlot carriedItem;
    short[] filteredIndices;
    String panelImage;
    int panelX;
    int panelY;
    int panelType;
    int scrollTop;
    int windowMode;
    boolean isSellMode;
    int selectedTab;
    int pageOffset;
    int selectedSlot;
    int itemCount;
    int actionMode;
    int quantity;
    int pendingCost;
    int[] itemCountPerTab = new int[7];
    int subMode;
    boolean detailOpen;
    int shopIndex;
    int pageStart;
    int pageSelect;
    int priceValue;
    private int filterType;
    int totalGoods;
    private int filteredCount;
    private short[] filteredList;
    int actionRequest;
    int popupMode;
    int workTarget;
    int forgeProgress;
    String forgePrompt;
    int messageActive;
    int messageElapsed;
    int messageDuration;
    String messageText;
    int confirmMode;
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
    final int[] rowCounts = {4, 3, 1};
    final int[] modeSlotCounts = {6, 4};
    private short[] menuFrame;
    private short[] dialogFrame;

    public TradeWorkshopPanel() {
        // In each row the first number is the count of values that follow it. For example, {3, 3,
        // 4, 5} holds three values.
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
        filteredIndices = new short[40];
        filteredList = new short[40];
        // The stats array is allocated here because applyAction copies into it element by element
        // and never replaces it.
        carriedItem = new ItemSlot();
        carriedItem.stats = new short[17];
    }

    // Places the chest's slots at random positions at least 8 apart, sorted from left to right.
    final void resetChest() {
        pickCount = 0;
        slotsPlaced = 0;
        if (91 == stageId) {
            // Stage 91 reads its slot count from a field that depends on the remaining countdown,
            // so each round can use a different count. Countdown must be at least 1 here.
            slotCount = GameCanvas.gfx.readValue(StageData.chests[stageId], 3 + countdown - 1);
        } else {
            slotCount = GameCanvas.gfx.readValue(StageData.chests[stageId], 3);
        }
        animating = false;
        // Candidates are redrawn until slotCount have been placed. slotCount must not exceed the 6
        // rows of slotPositions.
        while (slotsPlaced < slotCount) {
            slotPositions[slotsPlaced][1] = -10;
            int candidate = GameCanvas.gfx.randomInt(0, 69);
            boolean fits = true;
            for (int i = 0; i < slotsPlaced; i++) {
                // A candidate is rejected if it lies within 7 of an already placed slot, so placed
                // slots end up at least 8 apart.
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
        // Bubble sort by x, so the slots are ordered left to right for drawing.
        for (int i = 0; i < slotsPlaced - 1; i++) {
            for (int index = 0; index < slotsPlaced - 1; index++) {
                if (slotPositions[index][1] > slotPositions[index + 1][1]) {
                    int swap = slotPositions[index + 1][1];
                    slotPositions[index + 1][1] = slotPositions[index][1];
                    slotPositions[index][1] = swap;
                }
            }
        }
        // Every slot starts on image 194.
        for (int i = 0; i < slotCount; i++) {
            slotPositions[i][0] = 0;
        }
    }

    /**
     * Advances the frame counter, which stops at 30. Returns true while the animation runs and
     * false from the call that reaches 30 onwards. Starting at 0, the first 29 calls return true.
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
     * Runs one frame of the chest screen. Returns false once the screen is finished, true while it
     * should keep running.
     */
    final boolean updateChest() {
        // The whole 320x240 area is cleared every frame before anything is drawn.
        GameCanvas.setColor(0);
        GameCanvas.gfx.fillArea(0, 0, 320, 240);
        if (!GameCanvas.dirty) {
            GameCanvas.dirty = true;
        }
        switch (state) {
            case 0:
            case 1:
                drawChest();
                if (1 == state) {
                    if (offsetX >= 77) {
                        animFrame = 0;
                        animating = true;
                        state = 4;
                    } else {
                        // Moves 2 pixels per frame, with 2 more on a random roll, and never past
                        // 77. offsetY is held at 0 or below before the roll, which may add 1.
                        offsetX = Utils.min(77, offsetX + 2);
                        offsetY = Utils.min(0, offsetY + 1);
                        switch (GameCanvas.gfx.randomInt(0, 10)) {
                            case 0:
                                offsetX = Utils.min(77, offsetX + 2);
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
                // Each finished 30-frame animation uses up one round. Rounds that remain re-roll
                // the slots and restart from offsetX -40. The last round opens the chest and ends
                // the screen by returning false.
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
                // For stage 91 the screen ends here. Every other stage clears the slot images and
                // starts another pass from offsetX -40.
                if (!tickAnim()) {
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
                // This is a fixed 13-frame pause. It then resets animFrame so state 3 gets a full
                // 30-frame run of tickAnim, and plays the effect once.
                animFrame++;
                if (animFrame >= 13) {
                    animFrame = 0;
                    state = 3;
                    Utils.playEffect(4);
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

    private void drawChest() {
        GameCanvas.ui.drawWindow(posX, posY, 142, 142, "\u5b9d\u7bb1", true, 2);
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][32], posX + 65 + 10, posY + 115 + 20, 20, GameCanvas.gfx.imageInfo(11, 32));
        GameCanvas.ui.drawNumber(totalGoods, posX + 80 + 10, posY + 112 + 20);
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][190], posX + 16 + 15, posY + 18 + 20, 20, GameCanvas.gfx.imageInfo(10, 190));
        GameCanvas.gfx.drawImageTransformed(GameCanvas.gfx.images[10][190], posX + 128 + 15, posY + 18 + 20, 20, 1, GameCanvas.gfx.imageInfo(10, 190));
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, GameCanvas.gfx.imageInfo(10, 193));
        for (int i = 0; i < slotsPlaced; i++) {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][194 + slotPositions[i][0]], posX + 32 + slotPositions[i][1] + 15, posY + 65 + 20, 20, GameCanvas.gfx.imageInfo(10, 194 + slotPositions[i][0]));
        }
        // While the animation runs, image 192 is drawn and the clip narrows from 128 to 103
        // pixels, so image 191 is cut shorter.
        if (!animating) {
            Utils.setClip(posX + 2, posY, 128, 138);
        } else {
            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][192], posX + 38 + offsetX + 15, posY + offsetY + 84 + 20, 24, GameCanvas.gfx.imageInfo(10, 192));
            Utils.setClip(posX + 2, posY, 103, 138);
        }
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][191], posX + 38 + offsetX + 15, posY + offsetY + 88 + 20, 24, GameCanvas.gfx.imageInfo(10, 191));
        Utils.resetClip();
        // This is drawn a second time after the clip is reset so that it sits above the moving
        // sprite.
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][193], posX + 13 + 15, posY + 86 + 20, 20, GameCanvas.gfx.imageInfo(10, 193));
    }

    // Marks the chest as opened on the map and hands out its reward.
    final void openChest(int stage) {
        GameCanvas.map.openedChests[stage] = 1;
        // The map tile index is x + y * map width, using fields 1 and 2 of the chest record. For
        // example, x 4 and y 2 on a width of 20 give tile 44.
        GameCanvas.map.tiles[GameCanvas.gfx.readValue(StageData.chests[stage], 1) + GameCanvas.gfx.readValue(StageData.chests[stage], 2) * GameCanvas.map.header.dims[0]] = 83;
        switch (GameCanvas.gfx.readValue(StageData.chestRewards[stage], 0)) {
            case 0:
                statusText = "\u4ec0\u4e48\u4e5f\u6ca1\u6709\u3002";
                break;
            case 1:
                // A money reward is field 1 times field 2. For example, 5 * 20 = 100 gold.
                GameMenuPanel.addMoney(GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1) * GameCanvas.gfx.readValue(StageData.chestRewards[stage], 2));
                statusText = new StringBuffer("\u83b7\u5f97").append(GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1) * GameCanvas.gfx.readValue(StageData.chestRewards[stage], 2)).append("\u91d1").toString();
                break;
            case 2:
                GameCanvas.game.addGoods(GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1), GameCanvas.gfx.readValue(StageData.chestRewards[stage], 2));
                statusText = Utils.concat(ItemTables.goodsNames[GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1)], " \u83b7\u5f97");
                break;
            case 3:
                GameCanvas.game.addEquipment(GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1), GameCanvas.gfx.readValue(StageData.chestRewards[stage], 2));
                statusText = Utils.concat(ItemTables.equipmentNames[GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1)][GameCanvas.gfx.readValue(ItemTables.equipmentData[GameCanvas.gfx.readValue(StageData.chestRewards[stage], 1)][GameCanvas.gfx.readValue(StageData.chestRewards[stage], 2)], 2)], " \u83b7\u5f97");
                break;
            // An unknown reward type leaves statusText as it was, and that earlier text is what
            // gets shown.
            default:
                break;
        }
        GameCanvas.game.showMessage(statusText, 13);
    }

    final void drawShop() {
        if (!GameCanvas.dirty) {
            GameCanvas.dirty = true;
        }
        switch (windowMode) {
            case 0:
                GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, panelImage, true, 2);
                GameCanvas.gfx.drawColoredString(GameCanvas.gfx.centerX - 70 + 40, GameCanvas.gfx.centerY - 50 + 43, "\u8d2d\u4e70", 17, 16777215);
                GameCanvas.gfx.drawColoredString(GameCanvas.gfx.centerX - 70 + 103, GameCanvas.gfx.centerY - 50 + 43, "\u5356\u51fa", 17, 16777215);
                GameCanvas.setColorRgb(251, 176, 29);
                // The highlight box moves 63 pixels to the right for any tab other than 0.
                GameCanvas.gfx.drawRect(GameCanvas.gfx.centerX - 70 + 20 + (0 == selectedTab ? 0 : 63), GameCanvas.gfx.centerY - 50 + 38, 40, 22);
                break;
            case 1:
                GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, panelImage, true, 2);
                GameCanvas.gfx.drawFrame(menuFrame, panelX, panelY);
                drawShopkeeper();
                int i;
                for (i = 0; i < rowCounts[panelType]; i++) {
                    GameCanvas.setColorRgb(20, 20, 20);
                    GameCanvas.gfx.fillRect(panelX + 59 + i * 19 - 7, panelY + 30 - 7, 14, 14);
                    // Panel type 0 shows equipment on every tab. Type 1 shows equipment only on
                    // its first two tabs, with their icons after the first four. Every other tab
                    // shows goods.
                    if (0 == panelType || 1 == panelType && i < 2) {
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][i + 81 + (1 == panelType ? rowCounts[0] : 0)], panelX + 59 + i * 19, panelY + 30, 20, GameCanvas.gfx.imageInfo(10, i + 81 + (1 == panelType ? rowCounts[0] : 0)));
                    } else {
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][21], panelX + 59 + i * 19, panelY + 30 + 6, 20, GameCanvas.gfx.imageInfo(10, 21));
                    }
                    // When isSellMode is true the cursor is on the tab row. When it is false the
                    // cursor is on the item row.
                    if (isSellMode && selectedTab == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameCanvas.setColorRgb(20, 20, 20);
                    GameCanvas.gfx.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    // The item arrays are laid out in blocks of 21 per tab. pageOffset % 21 is the
                    // position within the tab and is checked against that tab's count, while
                    // pageOffset itself indexes the array. For example, pageOffset 45 is position
                    // 3.
                    if (pageOffset % 21 + i < itemCountPerTab[selectedTab]) {
                        if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][GameCanvas.gfx.readValue(goodsSlots[pageOffset + i].data, 2)], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(11, GameCanvas.gfx.readValue(goodsSlots[pageOffset + i].data, 2)));
                        } else {
                            int baseIcon = GameCanvas.items.iconBase[GameCanvas.gfx.readValue(itemSlots[pageOffset + i].stats, 3)];
                            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][baseIcon + GameCanvas.gfx.readValue(itemSlots[pageOffset + i].stats, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(11, baseIcon + GameCanvas.gfx.readValue(itemSlots[pageOffset + i].stats, 5)));
                        }
                    }
                    if (!isSellMode && selectedSlot == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                GameCanvas.gfx.drawColoredString(panelX + 54, panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                if (!isSellMode && pageOffset % 21 + selectedSlot < itemCountPerTab[selectedTab]) {
                    if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                        GameCanvas.ui.drawNumber(goodsSlots[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                        GameCanvas.items.drawGoodsInfo(panelX + 6, panelY + 79, goodsSlots[pageOffset + selectedSlot].data);
                    } else {
                        GameCanvas.ui.drawNumber(itemSlots[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                        GameCanvas.items.drawEquipmentInfo(panelX + 6, panelY + 79, itemSlots[pageOffset + selectedSlot].stats, true);
                    }
                }
                GameCanvas.gfx.drawColoredString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                GameCanvas.ui.drawNumber(GameCanvas.hero.status.gold, panelX + 136, panelY + 173);
                if (0 != actionMode) {
                    drawTradeDialog();
                }
                break;
            case 2:
                GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, panelImage, true, 2);
                GameCanvas.gfx.drawFrame(menuFrame, panelX, panelY);
                drawShopkeeper();
                for (i = 0; i < rowCounts[panelType]; i++) {
                    GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][136], panelX + 59 + i * 19, panelY + 30, 20, GameCanvas.gfx.imageInfo(10, 136));
                    if (0 == panelType || 1 == panelType && i < 2) {
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][i + 81 + (1 == panelType ? rowCounts[0] : 0)], panelX + 59 + i * 19, panelY + 30, 20, GameCanvas.gfx.imageInfo(10, i + 81 + (1 == panelType ? rowCounts[0] : 0)));
                    } else {
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][21], panelX + 59 + i * 19, panelY + 30 + 6, 20, GameCanvas.gfx.imageInfo(10, 21));
                    }
                    if (isSellMode && selectedTab == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameCanvas.setColorRgb(20, 20, 20);
                    GameCanvas.gfx.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    if (0 != panelType && (1 != panelType || selectedTab >= 2)) {
                        // Goods in the sell list are reached through filteredIndices, and
                        // itemCount limits how many are shown.
                        if (pageOffset + i < itemCount) {
                            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][GameCanvas.gfx.readValue(GameCanvas.hero.goods[Utils.valueAt(filteredIndices, pageOffset + i)].data, 2)], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(11, GameCanvas.gfx.readValue(GameCanvas.hero.goods[Utils.valueAt(filteredIndices, pageOffset + i)].data, 2)));
                        }
                    } else if (pageOffset + i < GameCanvas.hero.equipmentCounts[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                        int baseIcon = GameCanvas.items.iconBase[GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageOffset + i].stats, 3)];
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageOffset + i].stats, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(11, baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageOffset + i].stats, 5)));
                        // An extra image marks the entry that is currently equipped in this
                        // category.
                        if (pageOffset + i == GameCanvas.hero.status.equippedIndex[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][173], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(10, 173));
                        }
                    }
                    if (!isSellMode && selectedSlot == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                GameCanvas.gfx.drawColoredString(panelX + 54, panelY + 63 - 5, "\u4ef7\u683c", 20, 16777215);
                if (!isSellMode) {
                    if (0 == panelType || 1 == panelType && selectedTab < 2) {
                        if (pageOffset + selectedSlot < GameCanvas.hero.equipmentCounts[selectedTab + (1 == panelType ? rowCounts[0] : 0)]) {
                            GameCanvas.ui.drawNumber(GameCanvas.hero.equipment[pageOffset + selectedSlot].price, panelX + 136, panelY + 64);
                            GameCanvas.items.drawEquipmentInfo(panelX + 6, panelY + 79, GameCanvas.hero.equipment[pageOffset + selectedSlot].stats, true);
                        }
                    } else if (pageOffset + selectedSlot < itemCount) {
                        GameCanvas.ui.drawNumber(GameCanvas.hero.goods[Utils.valueAt(filteredIndices, pageOffset + selectedSlot)].price, panelX + 136, panelY + 64);
                        GameCanvas.items.drawGoodsInfo(panelX + 6, panelY + 79, GameCanvas.hero.goods[Utils.valueAt(filteredIndices, pageOffset + selectedSlot)].data);
                    }
                }
                GameCanvas.gfx.drawColoredString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                GameCanvas.ui.drawNumber(GameCanvas.hero.status.gold, panelX + 136, panelY + 173);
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
                GameCanvas.gfx.drawImageTransformed(GameCanvas.gfx.images[2][97], panelX + 28, panelY + 55, 20, 1, GameCanvas.gfx.imageInfo(2, 97));
                GameCanvas.gfx.drawImageTransformed(GameCanvas.gfx.images[2][98], panelX + 28, panelY + 55, 20, 1, GameCanvas.gfx.imageInfo(2, 98));
                break;
            case 1:
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][95], panelX + 10, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 95));
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][96], panelX + 10, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 96));
                break;
            case 2:
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][99], panelX + 10, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 99));
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][100], panelX + 10, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 100));
                break;
        }
    }

    private void drawTradeDialog() {
        int unitPrice = 0;
        if (1 == actionMode) {
            // A buy always prices from goodsSlots. A sell prices from the hero's goods through
            // filteredIndices. Any other mode leaves the price at 0.
            unitPrice = goodsSlots[pageOffset + selectedSlot].price;
            GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, "\u8d2d\u4e70", true, 2);
            Utils.drawText("\u8981\u8d2d\u4e70\u5417\uff1f", GameCanvas.gfx.centerX, GameCanvas.gfx.centerY - 50 + 68, 17);
        } else if (2 == actionMode) {
            unitPrice = GameCanvas.hero.goods[Utils.valueAt(filteredIndices, pageOffset + selectedSlot)].price;
            GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, "\u5356\u51fa", true, 2);
            Utils.drawText("\u8981\u5356\u51fa\u5417\uff1f", GameCanvas.gfx.centerX, GameCanvas.gfx.centerY - 50 + 68, 17);
        }
        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][132], GameCanvas.gfx.centerX - 70 + 58 + 10, GameCanvas.gfx.centerY - 50 + 24, 20, GameCanvas.gfx.imageInfo(10, 132));
        GameCanvas.gfx.drawImageTransformed(GameCanvas.gfx.images[10][132], GameCanvas.gfx.centerX - 70 + 96 + 10, GameCanvas.gfx.centerY - 50 + 24, 20, 1, GameCanvas.gfx.imageInfo(10, 132));
        statusText = new StringBuffer().append(quantity).toString();
        Utils.drawText(statusText, GameCanvas.gfx.centerX - 70 + 70 + 10, GameCanvas.gfx.centerY - 50 + 20, 20);
        GameCanvas.setTextColor(16777215);
        Utils.drawText("\u6570\u91cf", GameCanvas.gfx.centerX - 70 + 23, GameCanvas.gfx.centerY - 50 + 20, 20);
        Utils.drawText("\u4e2a", GameCanvas.gfx.centerX - 70 + 120, GameCanvas.gfx.centerY - 50 + 20, 20);
        Utils.drawText("\u4ef7\u683c", GameCanvas.gfx.centerX - 70 + 23, GameCanvas.gfx.centerY - 50 + 41, 20);
        // The shown total is the unit price times the quantity. For example, 15 * 3 = 45.
        GameCanvas.ui.drawNumber(unitPrice * quantity, GameCanvas.gfx.centerX - 70 + 100, GameCanvas.gfx.centerY - 50 + 43);
    }

    final void drawSmithy() {
        if (!GameCanvas.dirty) {
            GameCanvas.dirty = true;
        }
        switch (subMode) {
            case 0:
            case 1:
                GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                GameCanvas.gfx.drawFrame(menuFrame, panelX, panelY);
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][101], panelX + 11, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 101));
                GameCanvas.gfx.drawImage(GameCanvas.gfx.images[2][102], panelX + 11, panelY + 58, 20, GameCanvas.gfx.imageInfo(2, 102));
                int i;
                for (i = 0; i < modeSlotCounts[subMode]; i++) {
                    GameCanvas.setColorRgb(20, 20, 20);
                    GameCanvas.gfx.fillRect(panelX + 59 + i * 19 - 7, panelY + 30 - 7, 14, 14);
                    GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][i + 81], panelX + 59 + i * 19, panelY + 30, 20, GameCanvas.gfx.imageInfo(10, i + 81));
                    if (detailOpen && shopIndex == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 30, 3);
                    }
                }
                for (i = 0; i < 6; i++) {
                    GameCanvas.setColorRgb(20, 20, 20);
                    GameCanvas.gfx.fillRect(panelX + 59 + i * 19 - 7, panelY + 49 - 7, 14, 14);
                    if (pageStart + i < GameCanvas.hero.equipmentCounts[shopIndex]) {
                        int baseIcon = GameCanvas.items.iconBase[GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + i].stats, 3)];
                        GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + i].stats, 5)], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(11, baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + i].stats, 5)));
                        if (pageStart + i == GameCanvas.hero.status.equippedIndex[shopIndex]) {
                            GameCanvas.gfx.drawImage(GameCanvas.gfx.images[10][173], panelX + 59 + i * 19, panelY + 49, 20, GameCanvas.gfx.imageInfo(10, 173));
                        }
                    }
                    if (!detailOpen && pageSelect == i) {
                        GameCanvas.ui.drawCursor(panelX + 59 + i * 19, panelY + 49, 3);
                    }
                }
                // subMode 0 prices in gold and subMode 1 prices in goods. The bottom line shows
                // gold or totalGoods to match.
                if (0 == subMode) {
                    GameCanvas.gfx.drawColoredString(panelX + 54, panelY + 63 - 5, "\u8d39\u7528", 20, 16777215);
                } else if (1 == subMode) {
                    GameCanvas.gfx.drawColoredString(panelX + 54, panelY + 63 - 5, "\u9700\u6c42", 20, 16777215);
                    GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][30], panelX + 155, panelY + 70, 20, GameCanvas.gfx.imageInfo(11, 30));
                }
                if (!detailOpen && pageStart + pageSelect < GameCanvas.hero.equipmentCounts[shopIndex]) {
                    GameCanvas.ui.drawNumber(priceValue, panelX + 136, panelY + 64);
                    GameCanvas.items.drawEquipmentInfo(panelX + 6, panelY + 79, GameCanvas.hero.equipment[pageStart + pageSelect].stats, true);
                }
                if (0 == subMode) {
                    GameCanvas.gfx.drawColoredString(panelX + 9, panelY + 171 - 8, "\u91d1\u5e01", 20, 16777215);
                    GameCanvas.ui.drawNumber(GameCanvas.hero.status.gold, panelX + 136, panelY + 173);
                } else if (1 == subMode) {
                    GameCanvas.gfx.drawColoredString(panelX + 9, panelY + 171 - 8, "\u6301\u6709", 20, 16777215);
                    GameCanvas.ui.drawNumber(totalGoods, panelX + 136, panelY + 173);
                    GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][30], panelX + 155, panelY + 176, 20, GameCanvas.gfx.imageInfo(11, 30));
                }
                break;
            case 2:
                GameCanvas.ui.drawWindow(panelX, panelY, 142, 142, "\u5175\u5668\u623f", true, 2);
                GameCanvas.gfx.drawColoredString(GameCanvas.gfx.centerX - 70 + 40, GameCanvas.gfx.centerY - 50 + 43, "\u4fee\u7406", 17, 16777215);
                GameCanvas.gfx.drawColoredString(GameCanvas.gfx.centerX - 70 + 103, GameCanvas.gfx.centerY - 50 + 43, "\u953b\u9020", 17, 16777215);
                GameCanvas.setColorRgb(251, 176, 29);
                GameCanvas.gfx.drawRect(GameCanvas.gfx.centerX - 70 + 20 + (0 == shopIndex ? 0 : 63), GameCanvas.gfx.centerY - 50 + 38, 41, 23);
                break;
        }
        if (!detailOpen) {
            if (0 != actionRequest) {
                // A queued action runs while drawing, and only while detailOpen is false. It is
                // applied before the overlays are drawn so they show the updated item. Clearing
                // actionRequest afterwards makes it run once.
                applyAction(1);
                if (3 == actionRequest) {
                    // A take-out request also resets the selection in the forge popup to the left
                    // option.
                    forgeProgress = 0;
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

    static void removeEquipment(int category, int index) {
        Inventory.clearEquipped(category);
        // An equipped item that sits after the removed one moves down one place with the shift, so
        // its index drops by one to keep pointing at the same item.
        if (GameCanvas.hero.status.equippedIndex[category] > index) {
            GameCanvas.hero.status.equippedIndex[category]--;
        }
        // shift the following entries down and clear the freed last one
        int i;
        for (i = index; i < GameCanvas.hero.equipmentCounts[category] - 1; i++) {
            GameCanvas.hero.equipment[i].price = GameCanvas.hero.equipment[i + 1].price;
            for (int stat = 0; stat < 17; stat++) {
                GameCanvas.hero.equipment[i].stats[stat] = GameCanvas.hero.equipment[i + 1].stats[stat];
            }
        }
        GameCanvas.hero.equipment[i].price = 0;
        // The freed last slot gets a new array instead of keeping the one it shared values with.
        // The entries above it were copied value by value, so none of them share an array.
        GameCanvas.hero.equipment[i].stats = new short[17];
        GameCanvas.hero.equipmentCounts[category]--;
        // The count never goes below 0. With a count of 0 the shift loop does not run and only the
        // entry at index is cleared.
        GameCanvas.hero.equipmentCounts[category] = Utils.max(0, GameCanvas.hero.equipmentCounts[category]);
    }

    final void updatePrice() {
        // The price is left unchanged when the selection is past the end of the category.
        if (pageStart + pageSelect >= GameCanvas.hero.equipmentCounts[shopIndex]) {
            return;
        }
        if (0 == subMode) {
            // Repair cost is (stat 9 - stat 2) * 10 * (stat 12 / 10 + 1), with integer division.
            // For example, 50 and 30 with stat 12 at 25 give 20 * 10 * 3 = 600. A repair sets stat
            // 2 to stat 9, so the cost recomputed afterwards is 0.
            priceValue = (GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + pageSelect].stats, 9) - GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + pageSelect].stats, 2)) * 10 * (GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + pageSelect].stats, 12) / 10 + 1);
        } else {
            // The forge requirement is the current value of stat 1, so it rises by one with each
            // forge.
            priceValue = GameCanvas.gfx.readValue(GameCanvas.hero.equipment[pageStart + pageSelect].stats, 1);
        }
    }

    final boolean applyAction(int source) {
        // Source 0 works on the equipped item of the current category and pays with one unit of
        // material. Source 1 works on the list selection, pays a repair in gold and pays anything
        // else in materials.
        int target;
        if (0 == source) {
            target = GameCanvas.hero.status.equippedIndex[GameCanvas.items.currentCategory];
        } else {
            target = pageStart + pageSelect;
        }
        if (1 == actionRequest) {
            // A repair restores stat 2 to stat 9.
            GameCanvas.hero.equipment[target].stats[2] = (short) GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 9);
            if (0 == source) {
                consumeMaterials(1);
            } else {
                GameMenuPanel.subtractMoney(priceValue);
                updatePrice();
            }
        } else {
            int value;
            if (2 == actionRequest) {
                // An equipped item's stats are taken off before the change and put back after it,
                // so the hero's totals pick up the new values without counting the old ones twice.
                // Items that are not equipped are only edited.
                if (0 == source || 1 == source && GameCanvas.hero.status.equippedIndex[shopIndex] == pageStart + pageSelect) {
                    GameCanvas.items.applyStats(GameCanvas.hero.equipment[target].stats, false);
                }
                // A forge raises stat 1 by one and adds randomInt(1, stat 8 + 1) to stat 7.
                GameCanvas.hero.equipment[target].stats[1] = (short) (GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 1) + 1);
                value = GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 7) + GameCanvas.gfx.randomInt(1, GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 8) + 1);
                GameCanvas.hero.equipment[target].stats[7] = (short) value;
                if (0 == source || 1 == source && GameCanvas.hero.status.equippedIndex[shopIndex] == pageStart + pageSelect) {
                    GameCanvas.items.applyStats(GameCanvas.hero.equipment[target].stats, true);
                }
            } else if (3 == actionRequest) {
                if (1 == source) {
                    if (GameCanvas.hero.status.equippedIndex[shopIndex] == pageStart + pageSelect) {
                        GameCanvas.items.applyStats(GameCanvas.hero.equipment[target].stats, false);
                        GameCanvas.hero.status.equipFlags[shopIndex] = 0;
                    }
                    // The stats are copied value by value into carriedItem's own 17-entry array,
                    // so removing the equipment entry afterwards leaves the copy intact.
                    carriedItem.price = GameCanvas.hero.equipment[target].price;
                    for (value = 0; value < 17; value++) {
                        carriedItem.stats[value] = GameCanvas.hero.equipment[target].stats[value];
                    }
                    // The equipped index is cleared to -1 before removeEquipment runs, so its
                    // "index after the removed one" decrement cannot fire for the item being taken
                    // out.
                    if (GameCanvas.hero.status.equippedIndex[shopIndex] == pageStart + pageSelect) {
                        GameCanvas.hero.status.equippedIndex[shopIndex] = -1;
                    }
                    removeEquipment(shopIndex, pageStart + pageSelect);
                }
            }
            if (0 == source) {
                consumeMaterials(1);
            } else {
                consumeMaterials(priceValue);
                // The cost is recomputed for whatever item is now at the selected position.
                updatePrice();
            }
            // Only non-repair actions update the play time and save, and only when auto-save is
            // on.
            if (GameCanvas.saver.autoSave) {
                updatePlayTime();
                GameCanvas.saver.save(0);
            }
        }
        // Always returns false.
        return false;
    }

    final void drawMessage() {
        PanelRenderer.drawPanel(GameCanvas.gfx.centerX - 72, GameCanvas.gfx.centerY - 25, 144, 50, 0);
        GameCanvas.setTextColor(16777215);
        GameCanvas.gfx.layoutText(messageText, (short)1, 6, false);
        // When layout metric 2 is positive the text starts 8 pixels higher.
        if (GameCanvas.gfx.textLayout.metrics[2] > 0) {
            GameCanvas.gfx.drawLaidOutText(GameCanvas.gfx.centerX, GameCanvas.gfx.centerY - 13, 0, 17);
        } else {
            GameCanvas.gfx.drawLaidOutText(GameCanvas.gfx.centerX, GameCanvas.gfx.centerY - 5, 0, 17);
        }
        // The timer counts draw calls, so a message with duration 13 stays for 13 drawn frames. It
        // does not advance while the message is not drawn.
        messageElapsed++;
        if (messageElapsed >= messageDuration) {
            messageActive = 0;
            messageElapsed = 0;
            messageDuration = 0;
        }
    }

    final void handleMessageKey(int key) {
        // Either of these two keys dismisses the message early. The counters are reset so the next
        // message starts from 0.
        if (-5 == key || 103 == key) {
            messageActive = 0;
            messageElapsed = 0;
            messageDuration = 0;
        }
    }

    final void drawConfirm() {
        GameCanvas.ui.drawWindow(posX, posY, 142, 142, " ", true, 2);
        GameCanvas.gfx.layoutText(confirmText, (short)1, 9, false);
        GameCanvas.setTextColor(16777215);
        GameCanvas.gfx.drawLaidOutText(GameCanvas.gfx.centerX, posY + 30, 0, 17);
        GameCanvas.gfx.drawString(GameCanvas.gfx.centerX - 35, posY + 100, "1:\u662f", 17);
        GameCanvas.gfx.drawString(GameCanvas.gfx.centerX + 35, posY + 100, "2:\u5426", 17);
        // The arrow sits at centerX - 50 for choice 0 and 70 pixels to the right for choice 1.
        GameCanvas.gfx.drawImageTransformed(GameCanvas.gfx.images[10][132], GameCanvas.gfx.centerX - 50 + 70 * confirmChoice, posY + 103, 17, 1, GameCanvas.gfx.imageInfo(10, 132));
    }

    final boolean handleConfirmKey(int key) {
        switch (key) {
            case -7:
                confirmMode = 0;
                break;
            case 114:
            case 116:
                // Key 114 gives choice 0 and key 116 gives choice 2. Every non-zero choice counts
                // as "no" below, and the arrow is drawn from whatever value is stored.
                confirmChoice = key - 114;
                // falls through: a number key also confirms
            case -5:
            case 103:
                // Confirming "yes" in mode 2 also requests scene state 1.
                if (0 == confirmChoice && 2 == confirmMode) {
                    GameCanvas.scene.nextState = 1;
                    GameCanvas.stateChanged = true;
                }
                confirmMode = 0;
                // Returns true only when "yes" is confirmed. Cancel and "no" both return false.
                if (0 == confirmChoice) {
                    return true;
                }
                break;
            case -4:
            case -3:
            case 102:
                // Left and right toggle between 0 and 1. A stored 2 becomes 1.
                confirmChoice = (confirmChoice + 1) % 2;
                break;
        }
        return false;
    }

    final void drawForgePopup() {
        int target = 0;
        GameCanvas.gfx.layoutText(forgePrompt, (short)1, 10, false);
        GameCanvas.setTextColor(16777215);
        switch (popupMode) {
            case 3:
                GameCanvas.ui.drawWindow(posX, posY, 142, 142, "\u953b\u9020", true, 2);
                GameCanvas.gfx.drawFrame(dialogFrame, GameCanvas.gfx.centerX - 73, GameCanvas.gfx.centerY - 83);
                // workTarget 2 uses the equipped item of the current category and 3 uses the list
                // selection. Any other value falls back to entry 0.
                if (2 == workTarget) {
                    target = GameCanvas.hero.status.equippedIndex[GameCanvas.items.currentCategory];
                } else if (3 == workTarget) {
                    target = pageStart + pageSelect;
                }
                // current level on the left, next level on the right
                for (int i = 0; i < 2; i++) {
                    int baseIcon = GameCanvas.items.iconBase[GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 3)];
                    GameCanvas.gfx.drawImage(GameCanvas.gfx.images[11][baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 5)], GameCanvas.gfx.centerX - 73 + 20 + i * 82, GameCanvas.gfx.centerY - 90 + 53, 20, GameCanvas.gfx.imageInfo(11, baseIcon + GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 5)));
                    // The left icon shows the current value of stat 1 and the right icon shows
                    // that value plus one, which is what a forge produces.
                    GameCanvas.ui.drawNumber(GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 1) + i, GameCanvas.gfx.centerX - 73 + 55 + i * 82, GameCanvas.gfx.centerY - 98 + 27);
                    if (0 == i) {
                        GameCanvas.ui.drawNumber(GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 7) + (0 == i ? 0 : GameCanvas.gfx.readValue(GameCanvas.hero.equipment[target].stats, 8)), GameCanvas.gfx.centerX - 73 + 38 + i * 82, GameCanvas.gfx.centerY - 90 + 49);
                    }
                }
                GameCanvas.setColor(16777215);
                GameCanvas.gfx.drawLaidOutText(GameCanvas.gfx.centerX, GameCanvas.gfx.centerY - 6, 0, 17);
                // The selection box starts at centerX - 50 for forgeProgress 0 and is 50 pixels to
                // the right for 1.
                GameCanvas.gfx.drawRect(GameCanvas.gfx.centerX - 50 + forgeProgress * 50, GameCanvas.gfx.centerY + 40, 50, 26);
                Utils.drawText("\u5236\u9020", GameCanvas.gfx.centerX - 25, GameCanvas.gfx.centerY + 43, 17);
                Utils.drawText("\u53d6\u6d88", GameCanvas.gfx.centerX + 25, GameCanvas.gfx.centerY + 43, 17);
                break;
            case 2:
            case 4:
                break;
        }
    }

    final boolean handleForgeKey(int key) {
        switch (key) {
            case -7:
                popupMode = 0;
                break;
            case -5:
            case 103:
                // Confirming on the left option returns false and leaves the popup open. Any other
                // confirmation, or the cancel key, closes it. Every other key returns true.
                if (0 == forgeProgress) {
                    return false;
                }
                popupMode = 0;
                break;
        }
        return true;
    }

    // Collects the goods of the given type and totals how many units are held.
    final void collectMaterials(int type) {
        filterType = type;
        // A new list is allocated on every call, so entries that consumeMaterials marked -1 are
        // discarded.
        filteredList = new short[40];
        totalGoods = 0;
        filteredCount = 0;
        for (int i = 0; i < 40; i++) {
            // Only entries with a non-zero field 0 and a field 1 equal to the requested type are
            // collected.
            if (GameCanvas.gfx.readValue(GameCanvas.hero.goods[i].data, 0) != 0 && filterType == GameCanvas.gfx.readValue(GameCanvas.hero.goods[i].data, 1)) {
                filteredList[filteredCount] = (short) i;
                filteredCount++;
                if (1 > GameCanvas.hero.goods[i].flags[0]) {
                    totalGoods++;
                    return;
                }
                totalGoods += GameCanvas.gfx.readValue(GameCanvas.hero.goods[i].data, 3);
            }
        }
    }

    // Uses up the given number of units, starting from the last collected entry.
    final void consumeMaterials(int amount) {
        // Works backwards from the last collected entry. Whole entries are removed while the
        // amount covers them, and the remainder is taken from the next one. For example, entries
        // holding 3 and 5 units with amount 6: the 5 is removed, then the 3 becomes 2.
        for (int i = filteredCount - 1; i >= 0; i--) {
            int units;
            // An entry with flags[0] at 1 or more holds field 3 units. Any other entry counts as
            // one unit.
            if (1 <= GameCanvas.hero.goods[GameCanvas.gfx.readValue(filteredList, i)].flags[0]) {
                units = GameCanvas.gfx.readValue(GameCanvas.hero.goods[GameCanvas.gfx.readValue(filteredList, i)].data, 3);
            } else {
                units = 1;
            }
            if (amount >= units) {
                totalGoods -= units;
                amount -= units;
                GameCanvas.items.removeGoods(GameCanvas.gfx.readValue(filteredList, i));
                filteredList[i] = -1;
                filteredCount--;
                if (0 == amount) {
                    return;
                }
            } else {
                // A partial take only lowers the entry's unit count, and the entry stays in the
                // list.
                totalGoods -= amount;
                GameCanvas.hero.goods[GameCanvas.gfx.readValue(filteredList, i)].data[3] = (short) (units - amount);
                return;
            }
        }
    }

    // Adds the time since the last tick to the play time, allowing for one day of wrap-around.
    static void updatePlayTime() {
        // Only the low 32 bits of the clock are kept, and lastTick must be stored the same way for
        // the difference to hold.
        int now = (int)System.currentTimeMillis();
        int elapsed = now - GameCanvas.game.lastTick;
        if (elapsed < 0) {
            elapsed += 86400000;
        }
        GameCanvas.game.playTime += elapsed;
        GameCanvas.game.lastTick = now;
    }
}
