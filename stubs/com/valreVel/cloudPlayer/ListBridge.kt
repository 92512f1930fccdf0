// TEMPORARY BRIDGE, not a deliverable: the members of BasePlayerActivity (issue [6/16], excluded while it
// waits for SortableFragment/MediaListFragment) that the list screens call, in the cycle
// BasePlayerActivity -> SortableFragment/MediaListFragment -> BasePlayerActivity. Delete this file when
// BasePlayerActivity.java compiles.
package com.valreVel.cloudPlayer

import android.net.Uri

abstract class BasePlayerActivity : BaseActivity() {
    open fun showItemOptionsMenu(contentUri: Uri?, itemId: Long, inputValue: String?, flags: Int) {}
    open fun playQueueWhenReady(queue: PlayQueue?, createObserver: Boolean) {}
    open fun showSongCountToast(stringId: Int, count: Int, longToast: Boolean) {}
    open fun playShuffled(ids: LongArray?, uri: Uri?) {}
    open fun onDeleteSelection(uri: Uri?, itemIds: Array<Long>?, remove: Boolean) {}
    open fun onMediaCommand(uri: Uri?, itemIds: Array<Long>?, command: Int) {}
    open fun getDefaultNavIndex(): Int = 0
    open fun openAlbum(albumId: Long, albumName: String?, albumArtist: String?) {}
    open fun showNewPlaylistDialog(itemIds: Array<Long>?) {}
    open fun checkPlaybackDataUse(type: Int): Boolean = true
    open fun playQueueOnService(queue: PlayQueue?, requiresLicense: Boolean) {}
}
