package unnamed

/** A folder row of the folders browser, with how many subfolders and songs it holds. */
data class FolderItem(override val id: Long, val name: String, val folderCount: Int, val mediaCount: Int) : Item
