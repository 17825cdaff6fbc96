/*
 * Holds the system page's mall, help, settings and about screens, and saves and loads games. Each
 * screen has a draw method and a key handler. The handler returns false when the screen should
 * close and true otherwise. Help and about text is wrapped into the renderer's shared TextBlock,
 * whose firstLine and extraLines drive both scrolling and the scroll bar. Saving and loading share
 * one transfer routine that writes while out is set and reads otherwise, so the write order is
 * exactly the read order. Each slot keeps one record in a record store named "save" plus the slot
 * number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The screens behind the system page: the mall, help, settings and about, and the saved games.
 */
final class SystemMenu
{
    int animFrame;
    /**
     * Index of the last mall option; optionTexts holds options 0 and 1, which StateMachine states
     * 2 and 3 buy.
     */
    final int lastOption = 1;
    int selected;
    final String[] optionTexts = { "10000\u91d1\u5e01\uff1a\u7ed9\u89d2\u827210000\u91d1\u5e01\u3002", "100\u4e2a\u9752\u7389\uff1a\u7ed9\u89d2\u8272100\u4e2a\u9752\u7389\u3002" };
    /**
     * Page of helpTexts on screen, from 0 to helpTexts.length - 1; handleHelpKey wraps it at both
     * ends.
     */
    int helpPage;
    final String[] helpTexts = { "\u79fb\u52a8\uff1a\u65b9\u5411\u952e\u6216t b f h\u952e\u79fb\u52a8\u5149\u6807\uff0c\u786e\u5b9a\u952e\u6216g\u952e\u9009\u62e9\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u83dc\u5355\uff1a\u5728\u5730\u56fe\u4e0a\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u5de6\u53f3\u952e\u9009\u62e9\u5404\u680f\uff0c\u786e\u5b9a\u952e\u8fdb\u5165\uff0c\u53f3\u8f6f\u952e\u56de\u5230\u5404\u680f\u6216\u5173\u95ed\u83dc\u5355\u3002\u5404\u680f\u4e2d\u6309u\u952e\uff08*\u952e\uff09\u663e\u793a\u8be5\u680f\u7684\u8bf4\u660e\uff0c\u518d\u6309\u4efb\u610f\u952e\u5173\u95ed\u3002\u5728\u7a0b\u5e8f\u680f\u4e2d\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u3001\u8bbe\u5b9a\u58f0\u97f3\u548c\u81ea\u52a8\u4fdd\u5b58\u3002\u7ee7\u7eed\u6e38\u620f\u65f6\uff0c\u4ece\u6807\u9898\u753b\u9762\u9009\u62e9\u7ee7\u7eed\u6e38\u620f\uff0c\u8bfb\u53d6\u4fdd\u5b58\u7684\u8fdb\u5ea6\u3002", "\u9053\u5177\uff1a\u5728\u9053\u5177\u680f\u4e2d\u6309#\u952e\uff08j\u952e\uff09\u4f7f\u7528\u9053\u5177\uff0c\u63090\u952e\uff08m\u952e\uff09\u4e22\u6389\u9053\u5177\u3002\u628a\u9053\u5177\u6216\u6b66\u529f\u653e\u5230\u5feb\u6377\u952e\u4e0a\uff0c\u6218\u6597\u4e2d\u53ef\u4ee5\u76f4\u63a5\u4f7f\u7528\u3002", "\u88c5\u5907\uff1a\u88c5\u5907\u53ef\u4ee5\u5728\u94c1\u5320\u94fa\u4fee\u7406\u548c\u953b\u9020\u3002\u953b\u9020\u9700\u8981\u7384\u94c1\uff0c\u953b\u9020\u7b49\u7ea7\u8d8a\u9ad8\u8d8a\u5bb9\u6613\u5931\u8d25\uff0c\u5931\u8d25\u65f6\u88c5\u5907\u4f1a\u635f\u574f\u3002\u4fee\u7406\u5de5\u5177\u53ef\u4ee5\u5728\u88c5\u5907\u680f\u4e2d\u76f4\u63a5\u4fee\u7406\u88c5\u5907\u3002" };
    /**
     * 0 is the sound row and 1 the auto-save row; handleSettingsKey flips it with 1 - cursor, so
     * it holds no other value.
     */
    int settingsCursor;
    /**
     * Both settings are written into each saved game as 1 or 0, so loading a game also restores
     * them.
     */
    boolean soundOn = true;
    boolean autoSave;
    /**
     * Cleared where the game may not be saved.
     */
    boolean canSave = true;
    /**
     * Only one stream is set, and only while transfer runs: out during save, in during load. Both
     * finally blocks reset them to null, because transfer picks its direction by testing out
     * alone.
     */
    private DataInputStream in;
    private DataOutputStream out;

    final void drawHelp() {
        // The title is the heading followed by page number and page count; helpTexts has three
        // pages, so helpPage 1 shows "2/3".
        GameContext.panel.drawWindow(GameContext.panel.x, GameContext.panel.y, 142, 142, new StringBuffer("\u6e38\u620f\u5e2e\u52a9 ").append(this.helpPage + 1).append('/').append(this.helpTexts.length).toString(), false, 1);
        // This sets the renderer's textRgb, which drawText uses.
        GameContext.textColor(16777215);
        // This draws from the firstLine stored in the block, so scrolling done in handleHelpKey
        // shows on the next frame.
        GameContext.renderer.drawText(GameContext.panel.x + 10, GameContext.panel.y + 28, GameContext.renderer.textBlock.firstLine, 20);
        // The bar is drawn only when the wrapped page is taller than the visible window.
        if (GameContext.renderer.textBlock.extraLines > 0) {
            drawScrollBar(GameContext.panel.x, GameContext.panel.y, 158, 145);
        }
        // Anchor 17 is HCENTER | TOP, so the yellow (0xFFFF00) hint is centred under the window.
        GameContext.renderer.drawString(GameContext.panel.x + 79, GameContext.panel.y + 158, "\u5de6\u53f3\u952e\u7ffb\u9875", 17, 16776960);
    }

    /**
     * Left and right turn the page, up and down scroll it; the soft key returns false.
     */
    final boolean handleHelpKey(final int key) {
        final Renderer.TextBlock block = GameContext.renderer.textBlock;
        switch (key) {
            // Key -7, the soft key, closes help without playing a sound.
            case -7: {
                return false;
            }
            case -3:
            case 102:
            case -4:
            case 104: {
                // Left (-3 or 102) adds length - 1 and right (-4 or 104) adds 1, then the sum is
                // taken modulo the page count, so the page never goes negative. With three pages,
                // left from page 0 gives (0 + 2) % 3 = 2, and right from page 2 gives 0.
                this.helpPage = (this.helpPage + ((key == -3 || key == 102) ? this.helpTexts.length - 1 : 1)) % this.helpTexts.length;
                // The new page is rewrapped; setText also resets firstLine to 0, so each page
                // opens at its top.
                GameContext.renderer.setText(this.helpTexts[this.helpPage], (short)1, 6, false);
                break;
            }
            case -1:
            case 116: {
                block.firstLine = DrawUtil.max(0, block.firstLine - 1);
                break;
            }
            case -2:
            case 98: {
                // Down stops at extraLines, so the window's last row never goes past the last
                // line.
                block.firstLine = DrawUtil.min(block.extraLines, block.firstLine + 1);
                break;
            }
            default: {
                break;
            }
        }
        // The sound plays for every key except the soft key, unhandled keys included.
        DrawUtil.playSound(4);
        return true;
    }

    final void drawSettings() {
        // rows and on are parallel and in settingsCursor order.
        final String[] rows = { "\u58f0\u97f3", "\u81ea\u52a8\u4fdd\u5b58" };
        final boolean[] on = { this.soundOn, this.autoSave };
        GameContext.panel.drawWindow(GameContext.panel.x, GameContext.panel.y, 142, 142, "\u6e38\u620f\u8bbe\u5b9a", false, 1);
        for (int i = 0; i < rows.length; ++i) {
            // Rows sit 30 px apart, starting 40 px below the window's top.
            final int y = GameContext.panel.y + 40 + i * 30;
            if (i == this.settingsCursor) {
                GameContext.fillColorRgb(251, 176, 29);
                GameContext.renderer.drawRect(GameContext.panel.x + 12, y - 3, 134, 24);
            }
            GameContext.renderer.drawString(GameContext.panel.x + 20, y, rows[i], 20, 16777215);
            // Anchor 24 is RIGHT | TOP, so the state text ends at x + 138; it is drawn green
            // (0x00FF00) when on and red (0xFF0000) when off.
            GameContext.renderer.drawString(GameContext.panel.x + 138, y, on[i] ? "\u5f00" : "\u5173", 24, on[i] ? 65280 : 16711680);
        }
    }

    /**
     * Up and down pick a row, fire, left and right switch it; the soft key returns false.
     */
    final boolean handleSettingsKey(final int key) {
        switch (key) {
            case -7: {
                return false;
            }
            case -1:
            case 116:
            case -2:
            case 98: {
                // There are only two rows, so up and down both switch between 0 and 1.
                this.settingsCursor = 1 - this.settingsCursor;
                break;
            }
            case -5:
            case 103:
            case -3:
            case 102:
            case -4:
            case 104: {
                // Fire, left and right all toggle the selected setting; no key sets a fixed
                // direction.
                if (this.settingsCursor == 0) {
                    this.soundOn = !this.soundOn;
                }
                else {
                    this.autoSave = !this.autoSave;
                }
                break;
            }
            default: {
                break;
            }
        }
        DrawUtil.playSound(4);
        return true;
    }

    final void drawAbout() {
        GameContext.panel.drawWindow(GameContext.panel.x, GameContext.panel.y, 142, 142, "\u6e38\u620f\u5173\u4e8e", false, 1);
        GameContext.textColor(16777215);
        // The text is rewrapped on every draw, which replaces the shared TextBlock contents and
        // resets firstLine; each '\n' starts a new line.
        GameContext.renderer.setText("\u6b66\u4fa0\u89d2\u8272\u626e\u6f14\u6e38\u620f\n\u7248\u672c 1.0\n\n\u6309\u4efb\u610f\u952e\u8fd4\u56de\u3002", (short)1, 6, false);
        GameContext.renderer.drawText(GameContext.panel.x + 79, GameContext.panel.y + 40, 0, 17);
    }

    /**
     * Any key leaves the about screen.
     */
    final boolean handleAboutKey(final int key) {
        DrawUtil.playSound(4);
        return false;
    }

    /**
     * A scroll bar down the right edge of the window at x, y of width w and height h, its thumb
     * at the first shown line of the text.
     */
    static void drawScrollBar(final int x, final int y, final int w, final int h) {
        final Renderer.TextBlock block = GameContext.renderer.textBlock;
        final int top = y + 26;
        // The track begins 26 px below y and is h - 34 long. The 12 px thumb travels over length -
        // 12.
        final int length = h - 34;
        GameContext.fillColorRgb(66, 69, 66);
        GameContext.renderer.fillRect(x + w - 8, top, 4, length);
        GameContext.fillColorRgb(251, 176, 29);
        // For example, h = 145 gives length 111; with extraLines 4 and firstLine 2, the thumb top
        // is top + 99 * 2 / 4 = top + 49. max(1, …) keeps the division defined when the text fits.
        GameContext.renderer.fillRect(x + w - 8, top + (length - 12) * block.firstLine / DrawUtil.max(1, block.extraLines), 4, 12);
    }

    /**
     * Writes the game into the record store of this slot.
     */
    final void save(final int slot) {
        try {
            // The game is serialised into memory first, so the store receives one complete record.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Setting out switches transfer into write mode.
            this.out = new DataOutputStream(bytes);
            this.transfer(GameContext.data);
            this.out.flush();
            final byte[] record = bytes.toByteArray();
            // true creates the store if it is missing.
            final RecordStore store = RecordStore.openRecordStore("save" + slot, true);
            // In a new store, addRecord creates record id 1. Later saves overwrite that id, which
            // is the one load reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            }
            else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (final IOException e) {
            // Failures are rethrown unchecked, because save has no result that could report them.
            throw new IllegalStateException(e.toString());
        }
        catch (final RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
        finally {
            this.out = null;
        }
    }

    /**
     * Reads the game of this slot into a new GameContext.data and the world. Returns false when
     * the slot holds no game.
     */
    final boolean load(final int slot) {
        try {
            // false prevents creating a store, so an empty slot throws
            // RecordStoreNotFoundException, which returns false below.
            final RecordStore store = RecordStore.openRecordStore("save" + slot, false);
            final byte[] record = store.getRecord(1);
            store.closeRecordStore();
            // out is null after save's finally, so transfer reads from this stream.
            this.in = new DataInputStream(new ByteArrayInputStream(record));
            final GameData data = new GameData();
            // The world is replaced before transfer because transfer reads into
            // GameContext.world's openedChests and tiles. The saved tiles then overwrite the chest
            // tiles placed by the constructor.
            GameContext.world = new WorldMap();
            this.transfer(data);
            // GameContext.data is assigned only after the whole record has been read, so a failed
            // read leaves the previous data in place.
            GameContext.data = data;
            // lastTick is not part of the record; it restarts from the current clock, cast to int.
            data.lastTick = (int)System.currentTimeMillis();
            return true;
        }
        catch (final RecordStoreNotFoundException e) {
            return false;
        }
        catch (final IOException e) {
            throw new IllegalStateException(e.toString());
        }
        catch (final RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
        finally {
            this.in = null;
        }
    }

    /**
     * Writes every value of the game when saving, or reads it back in the same order when
     * loading.
     */
    private void transfer(final GameData data) throws IOException {
        // Only the first party member is stored.
        final PartyMember hero = data.party[0];
        // Scalar fields are copied into an array, transferred, then copied back. On save the copy
        // back assigns the same values; on load it assigns the values read. One routine therefore
        // serves both directions.
        final int[] stats = { hero.level, hero.hp, hero.maxHp, hero.mp, hero.maxMp, hero.attack, hero.defense, hero.magicAttack, hero.magicDefense, hero.agility };
        this.transfer(stats);
        hero.level = stats[0];
        hero.hp = stats[1];
        hero.maxHp = stats[2];
        hero.mp = stats[3];
        hero.maxMp = stats[4];
        hero.attack = stats[5];
        hero.defense = stats[6];
        hero.magicAttack = stats[7];
        hero.magicDefense = stats[8];
        hero.agility = stats[9];
        final Progress p = data.progress;
        final int[] values = { p.freePoints, p.braveryBonus, p.luckBonus, p.extraBonus, p.money, p.jade, data.actors[0].state, data.skillCount, data.sideQuestCount, data.playTime, this.soundOn ? 1 : 0, this.autoSave ? 1 : 0 };
        this.transfer(values);
        p.freePoints = values[0];
        p.braveryBonus = values[1];
        p.luckBonus = values[2];
        p.extraBonus = values[3];
        p.money = values[4];
        p.jade = values[5];
        data.actors[0].state = values[6];
        data.skillCount = values[7];
        data.sideQuestCount = values[8];
        data.playTime = values[9];
        this.soundOn = values[10] != 0;
        this.autoSave = values[11] != 0;
        // Arrays are transferred in place without their lengths, so reading needs a new GameData
        // whose arrays match the saved sizes.
        this.transfer(p.experience);
        this.transfer(p.attributes);
        this.transfer(p.equipFlags);
        this.transfer(p.equippedIndex);
        this.transfer(p.resistances);
        this.transfer(data.equipmentCounts);
        // The fixed counts 40, 6, 21 and 6 below must match the GameData arrays in both
        // directions.
        for (int i = 0; i < 40; ++i) {
            final int[] head = { data.items[i].type, data.items[i].price };
            this.transfer(head);
            data.items[i].type = head[0];
            data.items[i].price = head[1];
            // Exactly two flag values are stored per item. The transferred pair then replaces the
            // item's flags.
            final int[] flags = DrawUtil.copyOf(data.items[i].flags, 2);
            this.transfer(flags);
            data.items[i].flags = flags;
            this.transfer(data.items[i].data);
        }
        for (int c = 0; c < 6; ++c) {
            for (int i = 0; i < 21; ++i) {
                final int[] price = { data.equipmentByCategory[c][i].price };
                this.transfer(price);
                data.equipmentByCategory[c][i].price = price[0];
                this.transfer(data.equipmentByCategory[c][i].data);
            }
        }
        for (int i = 0; i < data.skills.length; ++i) {
            this.transfer(data.skills[i].data);
            this.transfer(data.skills[i].cooldown);
        }
        for (int i = 0; i < 6; ++i) {
            final int[] cell = { data.shortcuts[i].type, data.shortcuts[i].index };
            this.transfer(cell);
            data.shortcuts[i].type = cell[0];
            data.shortcuts[i].index = cell[1];
        }
        this.transfer(data.mainQuest.data);
        for (int i = 0; i < data.sideQuests.length; ++i) {
            this.transfer(data.sideQuests[i].data);
        }
        // World state comes last and goes through GameContext.world, so load must set the world
        // first.
        this.transfer(GameContext.world.openedChests);
        this.transfer(GameContext.world.tiles);
    }

    private void transfer(final int[] values) throws IOException {
        // Each int is written as 4 big-endian bytes by DataOutputStream, or read back the same
        // way.
        for (int i = 0; i < values.length; ++i) {
            if (this.out != null) {
                this.out.writeInt(values[i]);
            }
            else {
                values[i] = this.in.readInt();
            }
        }
    }

    /**
     * Each short takes 2 bytes.
     */
    private void transfer(final short[] values) throws IOException {
        for (int i = 0; i < values.length; ++i) {
            if (this.out != null) {
                this.out.writeShort(values[i]);
            }
            else {
                values[i] = this.in.readShort();
            }
        }
    }

    private void transfer(final byte[] values) throws IOException {
        if (this.out != null) {
            this.out.write(values);
        }
        else {
            // readFully fills the whole array or throws EOFException when the record runs short.
            this.in.readFully(values);
        }
    }
}
