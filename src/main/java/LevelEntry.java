public final class LevelEntry {
    public String name;
    public int flag;
    public String mapName;

    public LevelEntry(int flag, String name, String mapName) {
        this.flag = flag;
        this.name = name;
        this.mapName = mapName;
    }

    /**
     * A flag of -1 reads the map from the record store instead of the bundled resource.
     */
    public final MapData2 loadMap() {
        return MapData2.load(this.mapName, this.flag == -1);
    }

    public final LevelMap openSave() {
        return LevelMap.load(this.mapName, this.flag == -1);
    }
}
