/*
 * Hosts folder browsing in the player shell. A fresh start puts a top-level NextGenFoldersFragment
 * in the main container. showFolder replaces it with a fragment limited to one folder's id and
 * title, so Back returns to the previous list.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import com.valreVel.androidPlayerPro.R
import unnamed.FolderItem
import unnamed.NextGenFoldersFragment

/** The drawer's folders screen: the top folders and their songs; a folder opens its own. */
class FoldersActivity : BasePlayerActivity(), androidx.appcompat.widget.SearchView.OnQueryTextListener {
    override fun getTitleResId() = R.string.folders

    override fun getDefaultNavIndex() = R.id.nav_folders

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the list itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_container, NextGenFoldersFragment(), "FoldersFragment").commit()
        }
    }

    /**
     * Each call pushes one back-stack entry, so nested folders unwind one level per Back press.
     */
    fun showFolder(folder: FolderItem) {
        val fragment = NextGenFoldersFragment()
        fragment.folderId = folder.id
        fragment.setTitle(folder.name)
        supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment, "FoldersFragment")
            .addToBackStack(null).commit()
    }
}
