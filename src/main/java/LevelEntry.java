public final class LevelEntry {
    public String name;
    public int levelIndex;
    public String mapName;

    public LevelEntry(int levelIndex, String name, String mapName) {
        this.levelIndex = levelIndex;
        this.name = name;
        this.mapName = mapName;
    }

    /**
     * A levelIndex of -1 reads the map from the record store instead of the bundled resource.
     */
    public final MapData2 loadMap() {
        return MapData2.load(this.mapName, this.levelIndex == -1);
    }

    public final LevelMap loadLevelMap() {
        return LevelMap.load(this.mapName, this.levelIndex == -1);
    }
}
