/*
 * Shows one album's track list beneath a collapsing header that shrinks as the list scrolls. The
 * header has parallax artwork drawn by a RecyclerView item decoration, a title that shrinks toward
 * the toolbar, and a floating view that slides up and scales away. A separate loader fetches the
 * album name, artwork path and vibrant color. Its result fills the fields, asks ArtworkCache for
 * the artwork on a background thread and redraws the header. A scroll listener keeps scrollY
 * current and calls updateHeader, which derives title scale, toolbar color, elevation and
 * floating-view position from scrollY and the measured heights. currentArtwork holds one counted
 * use of a cached drawable, handed over and released only through setArtwork.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import unnamed.AlbumCursorLoader;
import unnamed.ColorUtils;
import unnamed.DimensionUtils;

public class AlbumFragment extends SongsFragment
{
	/**
	 * Holds one use count on the cached drawable; it is swapped only through setArtwork, which
	 * releases the previous drawable's count.
	 */
	public ArtworkCache.CachedBitmapDrawable currentArtwork = null;

	public String artworkUri = null;
	public String albumName = null;
	public int vibrantColor = 0;

	public int imageHeight = 0;
	public int toolbarHeight = 0;
	public int statusBarHeight = 0;
	public int artworkSize = 0;
	/**
	 * Vertical scroll distance in pixels, clamped at zero, kept across instance-state saves so the
	 * header can be drawn before the list reloads.
	 */
	public int scrollY = 0;

	public TextView titleView = null;
	/**
	 * Each animator field is non-null only while its animation runs, which stops updateHeader from
	 * starting the same animation twice.
	 */
	public ViewPropertyAnimator hideAnimator = null;
	public ViewPropertyAnimator showAnimator = null;

	@Override
	public int getEmptyMessage()
	{
		return 0;
	}

	@Override
	public RecyclerView.ItemDecoration createItemDecoration(Context context)
	{
		return new RecyclerView.ItemDecoration()
		{
			private Rect headerRect = new Rect();

			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(outRect, view, parent, state);
				// Only the first adapter item gets an extra top offset of imageHeight, leaving the
				// empty band that onDraw paints the header into.
				if(parent.getChildAdapterPosition(view) == 0)
				{
					outRect.top += imageHeight;
				}
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
			{
				super.onDraw(c, parent, state);
				// Once scrollY reaches imageHeight the header band has scrolled fully off screen,
				// so nothing is drawn.
				if (scrollY < imageHeight)
				{
					// the header image scrolls at half speed (parallax)
					int parScrollY = (int) (scrollY * (0.5));
					c.save();
					c.translate(0, -parScrollY);
					// Example: imageHeight 600 and scrollY 200 give parScrollY 100. The canvas
					// shifts up 100 and clips at 500, so the clip's screen bottom is 400, which is
					// exactly the top edge of the first list item.
					int clipBottom = imageHeight - (scrollY - parScrollY);
					float headerAlpha = 1.0f;
					c.clipRect(0, 0, parent.getWidth(), clipBottom);

					if(currentArtwork != null)
					{
						Bitmap artwork = currentArtwork.getBitmap();
						// Scales the bitmap to the list width while keeping its aspect ratio. The
						// clip trims any part taller than the band.
						float ratio = (float)parent.getWidth() / (float)artwork.getWidth();
						headerRect.set(0, 0, parent.getWidth(), (int) (artwork.getHeight() * ratio));
						c.drawBitmap(artwork, null, headerRect, null);
						// Darkens the artwork with a fixed translucent black layer.
						c.drawARGB(80, 0, 0, 0);

						// This local value shadows the field and holds the combined height of both
						// bars.
						int toolbarHeight = statusBarHeight + AlbumFragment.this.toolbarHeight;
						int travelDist = imageHeight - toolbarHeight;
						// Example: imageHeight 600 and bars totalling 200 give travelDist 400, so
						// scrollY 100 yields alpha 0.25. Without artwork the alpha stays 1 and the
						// band is solid color.
						headerAlpha = Math.min((float) scrollY / travelDist, 1.0f);
					}
					c.drawARGB((int)(headerAlpha * 255), Color.red(vibrantColor), Color.green(vibrantColor), Color.blue(vibrantColor));

					c.restore();
				}

			}
		};
	}


	@Override
	public int getListLayout(Context context)
	{
		return R.layout.fragment_album;
	}

	@Override
	public int defaultSortValue()
	{
		return 9;
	}

	public boolean isHeaderEnabled()
	{
		return true;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// This id is the album-details loader; every other id, such as the track list, is handled
		// by the superclass.
		if(loader.getId() == 313508078)
		{
			// An empty cursor leaves all album fields unchanged.
			if (!data.moveToFirst())
				return;

			// Column indexes follow the projection order in onCreateLoader: 0 name, 1 artwork
			// path, 2 vibrant color.
			albumName = data.getString(0);
			updateTitle();

			// A null color column keeps whatever vibrantColor already holds.
			if (!data.isNull(2))
			{
				vibrantColor = ColorUtils.adjustColor(data.getInt(2), 0.1f);
			}
			String artworkPath = data.getString(1);
			if (!TextUtils.isEmpty(artworkPath))
			{
				artworkUri = "file://" + artworkPath;
				ArtworkCache.peekInstance().requestArtwork(artworkUri, ArtworkCache.SIZE_MEDIUM, new ArtworkCache.ArtworkCallback()
						{
							@Override
							public void onArtworkLoaded(ArtworkCache.CachedBitmapDrawable bitmap)
							{
								// A null result means decoding failed; the current artwork is
								// kept.
								if (bitmap == null) return;

								setArtwork(bitmap);
							}
						});
			}
			// Reapplies the header so the new color and title take effect at the current scroll
			// position.
			updateHeader(scrollY);
		}
		else
			super.onLoadFinished(loader, data);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Runs after the superclass so this item ends up visible whatever the superclass set.
		MenuItem item = menu.findItem(R.id.sort_track_number_menu_item);
		if (item != null)
			item.setVisible(true);
	}

	@Override
	public void onSortChanged()
	{
		// The album loader is restarted only while the fragment is resumed; otherwise onResume
		// starts it through initLoader.
		if (isResumed())
			getLoaderManager().restartLoader(313508078, null, this);

		super.onSortChanged();
	}

	public int getVibrantColor()
	{
		return vibrantColor;
	}

	public void setAlbumDetails(long id, long artistId, long bundleId, String name, String artworkPath)
	{
		this.albumName = name;
		this.artworkUri = artworkPath;
		// Resets to a fixed color until the album loader supplies the album's own color.
		this.vibrantColor = Color.parseColor("#ff35434e");

		// A non-null titleView means the view exists. Before that, onViewCreated applies the title
		// and artwork instead.
		if(titleView != null)
		{
			updateTitle();
			loadArtwork();
		}
		super.setAlbumFilter(id, artistId, bundleId);
	}

	public void setAlbumInfo(long id, String name, String artworkPath)
	{
		// Passes -1 for both the artist and the bundle filters.
		setAlbumDetails(id,  -1, -1, name, artworkPath);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Assumes the host activity is a BasePlayerActivity; the cast throws otherwise.
		BasePlayerActivity activity = (BasePlayerActivity)getActivity();
		if(activity == null)
			return;

		Context context = activity.getApplicationContext();

		Resources res = getResources();
		imageHeight = res.getDimensionPixelSize(R.dimen.flexible_space_image_height);

		// The floating view's measured height, used in updateHeader to centre it on the header's
		// bottom edge.
		artworkSize = DimensionUtils.getViewHeight(fabView);

		// toolbarHeight is taken from the activity's bottom inset and statusBarHeight from its
		// action bar size; updateHeader uses both values as named here.
		toolbarHeight = BasePlayerActivity.bottomInset;
		statusBarHeight = activity.getActionBarSize();

		activity.setDarkStatusBar();
		// Applies the header for a scrollY that onCreate may have restored.
		updateHeader(scrollY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null)
		{
			scrollY = savedInstanceState.getInt("ScrollY", 0);

			albumName = savedInstanceState.getString("AlbumName");
			vibrantColor = savedInstanceState.getInt("AlbumVibrantColor", 0);
			artworkUri = savedInstanceState.getString("AlbumArtworkUri");
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		if(id == 313508078)
		{
			Activity activity = getActivity();
			if(activity == null)
				return null;
			Context context = activity.getApplicationContext();

			// Album id comes from the fragment arguments, or -1 when absent.
			long albumID = getLongArgument("AlbumId", -1);

			// The projection order must match the column indexes read in onLoadFinished.
			return new AlbumCursorLoader(
					context,
					NGMediaStore.Album.getAlbumUri(albumID),
					new String[] { "AlbumName", "ArtworkLocalPath", "ArtworkVibrantColor" }, null, null, null);
		}
		else
			return super.onCreateLoader(id, args);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.album, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onDestroyView()
	{
		// Releases the fragment's use count so the cache can return the bitmap to its pool once it
		// is also undisplayed.
		setArtwork(null);

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		BasePlayerActivity activity = (BasePlayerActivity)getActivity();
		if(activity == null)
			return false;

		switch (item.getItemId())
		{
			case R.id.menu_edit_metadata:
			{
				// Metadata edits apply to all listed track ids, while artwork edits apply to the
				// single album id.
				activity.onMediaCommand(NGMediaStore.Media.CONTENT_URI, getItemIds(), item.getItemId());
				break;
			}
			case R.id.menu_edit_artwork:
			{
				activity.onMediaCommand(NGMediaStore.Album.CONTENT_URI, new Long[]{getLongArgument("AlbumId", -1)}, item.getItemId());
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		getLoaderManager().initLoader(313508078, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("ScrollY", scrollY);

		outState.putString("AlbumName", albumName);
		outState.putInt("AlbumVibrantColor", vibrantColor);
		outState.putString("AlbumArtworkUri", artworkUri);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		titleView = (TextView)view.findViewById(R.id.title);
		if(albumName != null)
			updateTitle();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// Accumulates the scroll delta, never dropping below zero.
				scrollY = Math.max(0, scrollY + dy);

				LinearLayoutManager l = (LinearLayoutManager) AlbumFragment.this.recyclerView.getLayoutManager();
				// While the first item is visible, scrollY is recomputed exactly from its top
				// edge, which sits at imageHeight when unscrolled. This corrects drift from summed
				// deltas. Example: imageHeight 600 and a top of 450 give scrollY 150.
				if (l.findFirstVisibleItemPosition() == 0)
				{
					View firstView = l.findViewByPosition(0);
					if (firstView != null)
					{
						int _scrollY = imageHeight - firstView.getTop();
						if (_scrollY != scrollY)
							scrollY = _scrollY;
					}
				}
				updateHeader(scrollY);
			}
		});

		// Shows already-cached artwork immediately; the loader may supply better artwork later.
		loadArtwork();
	}

	public final void setArtwork(ArtworkCache.CachedBitmapDrawable cached)
	{
		// A new drawable replaces the old one, refreshes the adapter and releases the old use
		// count. Passing the same drawable again releases the extra count that getCached just
		// took, so only one count is ever held. setArtwork(null) drops the current drawable.
		if (currentArtwork != cached)
		{
			ArtworkCache.CachedBitmapDrawable old = currentArtwork;
			currentArtwork = cached;
			if(adapter != null)
				adapter.notifyDataSetChanged();

			if(old != null)
				old.setLoaded(false);
		}
		else if (cached != null)
			cached.setLoaded(false);
	}

	@Override
	public boolean isPlayerEnabled()
	{
		return false;
	}

	public final void updateTitle()
	{
		// The literal "<unknown>" name is swapped for a localized string. titleView must already
		// be set.
		String title = "<unknown>".equals(albumName) ? titleView.getContext().getString(R.string.unknown_album) : albumName;
		titleView.setText(title);
	}

	public final void loadArtwork()
	{
		// getCached increments the use count on a hit. setArtwork then either keeps that count or
		// releases it.
		ArtworkCache.CachedBitmapDrawable cached = null;
		if(artworkUri != null)
		{
			cached = ArtworkCache.peekInstance().getCached(artworkUri, ArtworkCache.SIZE_MEDIUM);
			if (cached == null)
			{
				// Falls back to the small size when no medium bitmap is cached; a null artworkUri
				// clears the artwork.
				cached = ArtworkCache.peekInstance().getCached(artworkUri, ArtworkCache.SIZE_SMALL);
			}
		}

		setArtwork(cached);
	}

	public final void updateHeader(int scrollY)
	{
		BasePlayerActivity playerActivity = (BasePlayerActivity) getActivity();
		if(playerActivity == null)
			return;

		int statusBarAndToolbarHeight = statusBarHeight + toolbarHeight;
		int headerHeight = imageHeight;
		int headerTextBreathingRoom = headerHeight - statusBarAndToolbarHeight;
		// Example: imageHeight 600 and bars totalling 200 give breathing room 400. Scale stays 1.3
		// until scrollY 280, then falls linearly to 1.0 at scrollY 400 and stays there.
		float scale = Math.min(0.3f, Math.max(0.0f, (float) (headerHeight - scrollY - statusBarAndToolbarHeight) / headerTextBreathingRoom)) + 1.0f;

		final int textFieldSize = (int) (statusBarHeight * scale);

		// A top-left pivot makes the scaled title grow right and down from its translated
		// position.
		titleView.setPivotX(0);
		titleView.setPivotY(0);

		titleView.setScaleX(scale);
		titleView.setScaleY(scale);

		// The title rides just above the header's visible bottom but never rises above
		// toolbarHeight.
		titleView.setTranslationY(Math.max(toolbarHeight, headerHeight - textFieldSize - scrollY));
		// Collapsed state starts when the visible header is no taller than both bars. It gives a
		// solid color, elevation and the activity title; otherwise these are all cleared.
		if (headerHeight - scrollY <= statusBarAndToolbarHeight)
		{
			titleView.setBackgroundColor(vibrantColor);

			playerActivity.setToolbarBackgroundColor(vibrantColor);
			playerActivity.setToolbarElevation(playerActivity.getAppBarElevation());
			playerActivity.setTitle(albumName);
		}
		else
		{
			titleView.setBackgroundColor(0);

			playerActivity.setToolbarBackgroundColor(0);
			playerActivity.setToolbarElevation(0);
			playerActivity.setTitle(null);
		}
		// The color blend fraction runs from 0 at no scroll to 1 at the full breathing room.
		playerActivity.evaluateAndApplyColor(Math.min(1, (float)scrollY / headerTextBreathingRoom), Color.argb(128, 0, 0, 0), ColorUtils.adjustColor(vibrantColor, 0.1f));

		int imageHeight = this.imageHeight;
		int imageOverlap = artworkSize / 2;
		int imageY = imageHeight - imageOverlap;
		// The view starts centred on the header's bottom edge and moves up with the scroll. It
		// stops half its height above the bars' bottom, since scrollY is never negative.
		imageY = Math.max(statusBarAndToolbarHeight - imageOverlap, Math.min(imageY, imageY - scrollY));
		fabView.setTranslationY(imageY);

		// Example: with breathing room 400, the floating view hides once scrollY passes 200.
		if(scrollY > headerTextBreathingRoom / 2)
		{
			if(hideAnimator == null && fabView.getVisibility() != View.INVISIBLE)
			{
				hideAnimator = fabView.animate().scaleX(0).scaleY(0).setDuration(100)
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationCancel(Animator animation)
							{
								// A cancelled hide still leaves the view invisible, so its
								// visibility stays consistent with the hidden state.
								fabView.setVisibility(View.INVISIBLE);
								hideAnimator = null;
							}

							@Override
							public void onAnimationEnd(Animator animation)
							{
								fabView.setVisibility(View.INVISIBLE);
								hideAnimator = null;
							}
						});
			}
		}
		else
		{
			if(showAnimator == null && fabView.getVisibility() != View.VISIBLE)
			{
				showAnimator = fabView.animate().scaleX(1).scaleY(1).setDuration(100)
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationCancel(Animator animation)
							{
								showAnimator = null;
							}

							@Override
							public void onAnimationEnd(Animator animation)
							{
								showAnimator = null;
							}

							@Override
							public void onAnimationStart(Animator animation)
							{
								// The view becomes visible at the start so the scale-up animation
								// can be seen.
								fabView.setVisibility(View.VISIBLE);
							}
						});
			}
		}
	}

}
