/**
 * Holds a slot's title, its original path, a currentPath that starts equal to it but can be
 * changed, and a fromStore flag that both loaders pass along when reading map data.
 */
public final class GameSlot {
	public String title;
	public String path;
	public String currentPath;
	public boolean fromStore;

	public GameSlot(String title, String path, boolean fromStore) {
		this.title = title;
		this.path = path;
		this.currentPath = path;
		this.fromStore = fromStore;
	}

	/**
	 * Opens currentPath, while loadLevelMap always uses the original path.
	 */
	public final MapData loadMap() {
		return MapData.load(this.currentPath, this.fromStore);
	}

	public final LevelMap loadLevelMap() {
		return LevelMap.load(this.path, this.fromStore);
	}
}
