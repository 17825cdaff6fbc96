/**
 * What the world map keeps of a game: which chests are open and the tiles of the map.
 */
final class WorldMap
{
    /**
     * Tile of a chest that is still closed; an opened one becomes 83.
     */
    static final short CLOSED_CHEST = 82;
    final MapScene scene = new MapScene();
    final byte[] openedChests = new byte[StageData.chests.length];
    final short[] tiles = new short[this.scene.dims[0] * this.scene.dims[1]];

    WorldMap() {
        for (int i = 0; i < StageData.chests.length; ++i) {
            if (StageData.chests[i] != null) {
                this.tiles[StageData.chests[i][1] + StageData.chests[i][2] * this.scene.dims[0]] = CLOSED_CHEST;
            }
        }
    }
}

/**
 * The map's size in tiles, and whether item effects on the actors are turned off here.
 */
final class MapScene
{
    final short[] dims = { 20, 15 };
    boolean effectsDisabled;
}
