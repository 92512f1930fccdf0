/*
 * Shows the videos screen by placing a VideosFragment in the main container, with the videos
 * navigation entry and title and without the mini player.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayerPro.R;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.VideosFragment;

public final class VideosActivity extends BasePlayerActivity implements SearchView.OnQueryTextListener {
    public static final VideosActivity.Companion COMPANION = new VideosActivity.Companion();

    public static final String FRAGMENT_TAG = "VideosFragment";
    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    public int getDefaultNavIndex() {
        return R.id.nav_videos;
    }

    @Override
    public boolean checkMiniPlayerSupport() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment
        // tagged FRAGMENT_TAG, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_container, new VideosFragment(), FRAGMENT_TAG);
            transaction.commit();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.videos;
    }

    /**
     * Has no state, and its private constructor limits it to the single COMPANION instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
