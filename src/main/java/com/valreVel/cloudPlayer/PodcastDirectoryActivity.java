/*
 * Shows a podcast list fragment either for search results, taken from the "SearchQuery" intent
 * extra, or for a category, taken from the "CategoryId" extra. Both values are resolved lazily and
 * cached in public fields. Search mode decides the title, the title resource and how up navigation
 * behaves.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.providers.PodcastProviderUtil;

import unnamed.PodcastBaseActivity;

public class PodcastDirectoryActivity extends PodcastBaseActivity implements SearchView.OnQueryTextListener {
		
	/**
	 * Cached by getCategory and filled on first call.
	 */
	public PodcastProviderUtil.Category category = null;
	public String searchQuery = null;
	
	// while showing search results, up navigation just closes this activity
	@Override
	public boolean handleNavigateUp() {
		if (getSearchQuery() != null) {
			finish();
			return false;
		}
		return true;
	}
	
	public final PodcastProviderUtil.Category getCategory() {
		// Resolves the extra against the provider's category list and throws if the extra is
		// missing or matches no category.
		if (category == null) {
			int id = getIntent().getIntExtra("CategoryId", -1);
			if (id == -1)
				throw new IllegalStateException("invalid category");
			for (PodcastProviderUtil.Category c : PodcastProviderUtil.getCategories()) {
				if (c.categoryId == id) {
					category = c;
					break;
				}
			}
			if (category == null)
				throw new IllegalStateException("null category");
		}
		return category;
	}
	
	public final String getSearchQuery() {
		if (searchQuery == null) {
			// Stays null without the extra, so the intent is read again on each call until a value
			// appears.
			searchQuery = getIntent().getStringExtra("SearchQuery");
		}
		return searchQuery;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String query = getSearchQuery();
		if (query != null) {
			UiUtils.setTitleTextAppearance(this, androidx.appcompat.R.style.TextAppearance_AppCompat_Medium);
			setTitle(query);
		}
		// On recreation the fragment manager restores the existing fragment, so adding again would
		// duplicate it.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			PodcastListFragment f = new PodcastListFragment();
			// searchQuery was just filled by getSearchQuery, so it equals query here.
			if (query != null)
				f.setFilter(searchQuery);
			else
				f.setCategoryId(getCategory().categoryId);
			trans.add(com.valreVel.androidPlayerPro.R.id.main_container, f, "DirectoryFragment");
			trans.commit();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		boolean ret = super.onQueryTextChange(newText);
		// Null becomes an empty string so that getSearchQuery stays non-null and the activity
		// remains in search mode.
		searchQuery = newText != null ? newText : "";
		setTitle(newText);
		return ret;
	}

	@Override
	public int getTitleResId() {
		// 0 in search mode, where the title comes from the query.
		return getSearchQuery() == null ? getCategory().labelRes : 0;
	}
}
