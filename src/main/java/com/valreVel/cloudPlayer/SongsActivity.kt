/*
 * Hosts the full song list in the player shell and adds it only on a fresh start, since the
 * fragment manager restores it after recreation.
 */
package com.valreVel.cloudPlayer

import android.os.Bundle
import com.valreVel.androidPlayerPro.R
import unnamed.SongListFragment

/** The drawer's songs screen: the player screen hosting the list of all songs. */
class SongsActivity : BasePlayerActivity(), androidx.appcompat.widget.SearchView.OnQueryTextListener {
    override fun getTitleResId() = R.string.songs

    override fun getDefaultNavIndex() = R.id.nav_songs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_container, SongListFragment(), "SongsFragment").commit()
        }
    }
}
