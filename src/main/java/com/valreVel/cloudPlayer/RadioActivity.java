/*
 * Hosts the radio browser: a RadioListFragment shows browse items, and picking one either plays a
 * stream or opens a nested list. Playable items go straight to the selected route when it takes
 * live audio or is a cast device; otherwise they go through message 7193. Browse items go through
 * message 7192, which pushes a new list fragment onto the back stack. Permission result 4349
 * replays a held item the same way.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.media.MediaRouter;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

import unnamed.AirTunesProvider;

public class RadioActivity extends BasePlayerActivity
	implements RadioListFragment.BrowseItemListener, SearchView.OnQueryTextListener
{
	/**
	 * A browse item that waits for permission request 4349. It is replayed once and then cleared.
	 */
	public RadioTimeHelper.BrowseItem pendingItem = null;

	@Override
	public int getDefaultNavIndex()
	{
		return R.id.nav_radio;
	}

	@Override
	public void onBackStackChanged()
	{
		super.onBackStackChanged();

		// Back at the root list, the title is reset to the radio title. The zero check skips an
		// override that has no title.
		if (isBackStackEmpty()) {
			final int		titleResId = getTitleResId();
			if (titleResId != 0) {
				setTitle(titleResId);
			}
		}
	}

	@Override
	public int getTitleResId()
	{
		return R.string.radio;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Context			context = getApplicationContext();

		// Only on first creation; after recreation the fragment manager restores the fragment
		// tagged "RadioFragment", so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			RadioListFragment	radioFragment = new RadioListFragment();
			final FragmentTransaction	fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.main_container, radioFragment, "RadioFragment");
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 4349: {
				if (pendingItem != null) {
					postToMain(7192, pendingItem);
					// Cleared after posting, so a later result for the same request does not open
					// the item again.
					pendingItem = null;
				}
				break;
			}
		}
	}

	@Override
	public void onItemSelected(RadioTimeHelper.BrowseItem item)
	{
		if (item.isAudio()) {
			final Context	context = getApplicationContext();
			
			final RadioTimeHelper.RadioPlayQueue playQueue = new RadioTimeHelper.RadioPlayQueue(item.guide_id);

			final MediaRouter.RouteInfo selectedRoute = airPlayController.getSelectedRoute();
			final ComponentName	providerName = selectedRoute.getProvider().getComponentName();
			// True when the route's provider is this app's AirTunesProvider, or any provider whose
			// class name ends in ".CastMediaRouteProviderService"; a provider class
			// x.CastMediaRouteProviderService matches through the suffix test.
			final boolean castingToDevice =
				providerName.equals(new ComponentName(context, AirTunesProvider.class)) ||
				providerName.getClassName().endsWith(".CastMediaRouteProviderService");

			// Routes that take live audio, or a cast device, play the queue directly. Otherwise
			// current playback is paused, airPlayController.unselect(2) is called, and the queue is sent
			// through 7193.
			if (selectedRoute.supportsControlCategory("android.media.intent.category.LIVE_AUDIO") ||
				castingToDevice) {
				playQueueWhenReady(playQueue, true);
			} else {
				if (mediaController.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
					mediaCallback.pause();
				}
				airPlayController.unselect(2);
				postMessageFlagged(7193, playQueue, false);
				Toast	toast = Toast.makeText(this, R.string.casting_radio, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			App.logEvent(context, "dt_radio_play");
		} else {
			// A browse item that cannot be played is opened as a nested list by the 7192 handler
			// after a delay of ELEVATION_FOR_LOLLIPOP.
			postToMainDelayed(7192, item, ELEVATION_FOR_LOLLIPOP);
		}
	}

	@Override
	public boolean handleBillingMessage(Message message)
	{
		switch (message.what) {
			case 7192: {
                final RadioTimeHelper.BrowseItem item = (RadioTimeHelper.BrowseItem)message.obj;

				final FragmentTransaction	fragmentTransaction = getSupportFragmentManager().beginTransaction();
				final RadioListFragment		listFragment = new RadioListFragment();
				listFragment.setBrowse(item.URL, item.text);
				
				// replace together with addToBackStack lets Back return to the previous list,
				// which then triggers onBackStackChanged.
				fragmentTransaction.replace(R.id.main_container, listFragment, null);
				fragmentTransaction.addToBackStack(null);

				try {
					fragmentTransaction.commit();
				} catch (IllegalStateException e) {
					Log.e("RadioActivity", "commit error", e);
				}
				break;
			}
			case 7193: {
                final PlayQueue queue = (PlayQueue)message.obj;

				// This is the queue built in onItemSelected after the route was dropped.
				playQueueWhenReady(queue, true);
				break;
			}
			default: {
				return super.handleBillingMessage(message);
			}
		}
		return true;
	}
}
