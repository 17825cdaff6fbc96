/**
 * Everything a game holds: the party, progress, items, equipment, skills, shortcuts and quests.
 * A new GameData holds empty slots; newGame fills in the values a new game starts with.
 */
final class GameData
{
    PartyMember[] party = { new PartyMember() };
    Progress progress = new Progress();
    Actor[] actors = { new Actor() };
    GoodsEntry[] items = new GoodsEntry[40];
    /**
     * The lists of the six equipment categories. equipment is the one that Inventory.refreshSlot
     * chose last.
     */
    ItemSlot[][] equipmentByCategory = new ItemSlot[6][21];
    ItemSlot[] equipment;
    int[] equipmentCounts = new int[6];
    Shortcut[] shortcuts = new Shortcut[6];
    Skill[] skills = new Skill[12];
    int skillCount;
    Quest mainQuest = new Quest(0);
    Quest[] sideQuests = new Quest[20];
    int sideQuestCount;
    int playTime;
    int lastTick = (int)System.currentTimeMillis();

    GameData() {
        for (int i = 0; i < 40; ++i) {
            this.items[i] = new GoodsEntry();
        }
        for (int c = 0; c < 6; ++c) {
            for (int i = 0; i < 21; ++i) {
                this.equipmentByCategory[c][i] = new ItemSlot();
            }
        }
        this.equipment = this.equipmentByCategory[0];
        for (int i = 0; i < 6; ++i) {
            this.shortcuts[i] = new Shortcut();
        }
        for (int i = 0; i < this.skills.length; ++i) {
            this.skills[i] = new Skill();
        }
        for (int i = 0; i < this.sideQuests.length; ++i) {
            this.sideQuests[i] = new Quest(-1);
        }
    }

    /**
     * The values a new game starts with. The side quests come first, so that the goods handed
     * out here count towards the quests that collect them.
     */
    final void newGame() {
        final PartyMember hero = this.party[0];
        hero.level = 5;
        hero.hp = 120;
        hero.maxHp = 150;
        hero.mp = 40;
        hero.maxMp = 60;
        hero.attack = 26;
        hero.defense = 19;
        hero.magicAttack = 10;
        hero.magicDefense = 8;
        hero.agility = 12;
        this.progress.experience = new int[] { 350, 500 };
        this.progress.freePoints = 3;
        this.progress.attributes = new int[] { 5, 5, 5, 5 };
        this.progress.money = 1500;
        this.progress.jade = 30;
        final short[][] quests = { { 0, 0, 0 }, { 1, 0, 3 }, { 2, 0, 0 }, { 3, 1, 1 }, { 4, 0, 0 } };
        for (int i = 0; i < quests.length; ++i) {
            this.sideQuests[i].data = quests[i];
        }
        this.sideQuestCount = quests.length;
        final short[][] goods = { { 1, 5 }, { 3, 3 }, { 5, 2 }, { 6, 6 }, { 8, 2 }, { 9, 1 }, { 7, 3 } };
        for (int i = 0; i < goods.length; ++i) {
            this.addGoods(goods[i][0], goods[i][1]);
        }
        // The sword is worn down so that there is something to repair.
        this.addEquipment(0, 0);
        this.equipmentByCategory[0][0].data[2] = 20;
        this.addEquipment(0, 1);
        this.addEquipment(0, 2);
        this.addEquipment(1, 0);
        this.addEquipment(4, 0);
        for (int c = 0; c < 2; ++c) {
            this.progress.equipFlags[c] = 1;
            this.progress.equippedIndex[c] = 0;
        }
        final short[][] learnt = { { 0, 1 }, { 1, 2 }, { 2, 1 }, { 3, 1 }, { 4, 0 }, { 5, 3 } };
        for (int i = 0; i < learnt.length; ++i) {
            this.skills[i].data = new short[] { 1, learnt[i][0], learnt[i][0], learnt[i][1] };
            this.skills[i].cooldown[1] = ItemNameTable.skillCooldowns[learnt[i][0]][DrawUtil.max(0, learnt[i][1] - 1)];
        }
        this.skillCount = learnt.length;
        this.shortcuts[0].type = 1;
        this.shortcuts[0].index = 0;
        this.shortcuts[1].type = 2;
        this.shortcuts[1].index = 0;
    }

    /**
     * Puts count of goods id into the item slots: onto stacks of the same goods up to 200 each,
     * then into empty slots. Returns false, and changes nothing, when they do not fit. Side
     * quests that collect the goods move on by count.
     */
    final boolean addGoods(final int id, final int count) {
        int room = 0;
        for (int i = 0; i < 40; ++i) {
            if (this.items[i].data[0] == 0) {
                room += 200;
            }
            else if (this.items[i].data[1] == id) {
                room += 200 - this.items[i].data[3];
            }
        }
        if (room < count) {
            return false;
        }
        int left = count;
        for (int pass = 0; pass < 2 && left > 0; ++pass) {
            for (int i = 0; i < 40 && left > 0; ++i) {
                final GoodsEntry entry = this.items[i];
                if (pass == 1 && entry.data[0] == 0) {
                    entry.type = 1;
                    entry.flags = new int[] { ItemNameTable.itemFlags[id][0], ItemNameTable.itemFlags[id][1] };
                    entry.data = new short[] { 1, (short)id, ItemNameTable.itemIcons[id], 0 };
                    entry.price = ItemNameTable.itemPrices[id] / 2;
                }
                if (entry.data[0] != 0 && entry.data[1] == id) {
                    final int moved = DrawUtil.min(left, 200 - entry.data[3]);
                    entry.data[3] += moved;
                    left -= moved;
                }
            }
        }
        if (Inventory.isTracked(id)) {
            Inventory.adjustTracked(1, id, count);
        }
        return true;
    }

    /**
     * Adds a copy of the template ItemNameTable.equipmentData[category][index] to the end of that
     * category's list. Returns false when the list already holds 21.
     */
    final boolean addEquipment(final int category, final int index) {
        if (this.equipmentCounts[category] >= 21) {
            return false;
        }
        final ItemSlot slot = this.equipmentByCategory[category][this.equipmentCounts[category]++];
        System.arraycopy(ItemNameTable.equipmentData[category][index], 0, slot.data, 0, 17);
        slot.price = ItemNameTable.equipPrices[category][index] / 2;
        return true;
    }

    final void showMessage(final String text, final int frames) {
        GameContext.dialog.messageText = text;
        GameContext.dialog.messageActive = 1;
        GameContext.dialog.messageElapsed = 0;
        GameContext.dialog.messageDuration = frames;
    }

    /**
     * The actor takes on the image of the weapon it holds now, and shows the change for frames
     * frames.
     */
    final void updateAppearance(final int actor, final int frames) {
        Inventory.refreshSlot(0);
        final short[] weapon = this.equipment[this.progress.equippedIndex[0]].data;
        this.actors[actor].weaponImage = GameContext.menu.imageBaseIds[weapon[3]] + weapon[5];
        this.actors[actor].changeFrames = frames;
    }
}

final class PartyMember
{
    int level;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int attack;
    int defense;
    int magicAttack;
    int magicDefense;
    int agility;
}

final class Progress
{
    /**
     * Experience gained in this level, and the experience the level needs.
     */
    int[] experience = new int[2];
    int freePoints;
    int[] attributes = new int[4];
    int braveryBonus;
    int luckBonus;
    int extraBonus;
    int money;
    int jade;
    short[] equipFlags = new short[6];
    int[] equippedIndex = { -1, -1, -1, -1, -1, -1 };
    short[] resistances = new short[2];
}

/**
 * An actor on the map: state 2 is the special state an equipped item can give.
 */
final class Actor
{
    int state;
    int weaponImage;
    int changeFrames;
}

/**
 * An item slot. data: 0 present, 1 item id, 2 icon, 3 count. flags: 0 may be dropped, 1 may be
 * used. price is what a shop pays for one, or asks for one in a shop's stock.
 */
final class GoodsEntry
{
    int type;
    int[] flags = new int[2];
    short[] data = new short[4];
    int price;
}

/**
 * An equipment entry: data is the 17-field equipment record.
 */
final class ItemSlot
{
    short[] data = new short[17];
    int price;
}

/**
 * A shortcut cell: type 0 empty, 1 item slot, 2 skill; index is -1 when empty.
 */
final class Shortcut
{
    int type;
    int index = -1;
}

/**
 * data: 0 present, 1 skill id, 2 icon offset from image 118, 3 level. cooldown: frames left, and
 * the full cooldown.
 */
final class Skill
{
    short[] data = new short[4];
    int[] cooldown = new int[2];
}

/**
 * data: 0 quest id, 1 done, 2 progress. A side quest slot with id -1 is unused.
 */
final class Quest
{
    short[] data;

    Quest(final int id) {
        this.data = new short[] { (short)id, 0, 0 };
    }
}
