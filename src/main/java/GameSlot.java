public final class GameSlot {
	public String title;
	public String path;
	public String currentPath;
	public boolean readOnly;

	public GameSlot(String title, String path, boolean readOnly) {
		this.title = title;
		this.path = path;
		this.currentPath = path;
		this.readOnly = readOnly;
	}

	/**
	 * Opens currentPath, while openSave always uses the original path.
	 */
	public final MapData openHandle() {
		return MapData.load(this.currentPath, this.readOnly);
	}

	public final LevelMap openSave() {
		return LevelMap.load(this.path, this.readOnly);
	}
}
