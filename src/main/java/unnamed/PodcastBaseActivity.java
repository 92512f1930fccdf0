/*
 * Base player screen for podcasts. It shows the per-podcast option menu, confirmation dialogs and
 * a credentials dialog, and turns user choices into intents sent to PodcastUpdateService. A local
 * broadcast receiver, registered in onResume and unregistered in onPause, opens the credentials
 * dialog when an auth-required broadcast arrives while the screen is resumed. Marking episodes
 * listened and playing a podcast are posted as codes 12400 and 12401 through postToBackground and
 * carried out in handleBillingMessage against the podcast content provider. The nested dialogs
 * keep podcast and episode ids in their arguments and read them back when the positive button is
 * pressed.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.PodcastEpisodesFragment;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import java.util.ArrayList;

public class PodcastBaseActivity extends BasePlayerActivity {
    /**
     * Acts only on the auth_required action. Missing id extras default to -1, and an episode id of
     * -1 later makes the dialog request a feed update instead of an episode download.
     */
    public BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if ("com.valreVel.podcast.auth_required".equals(intent.getAction())) {
                long podcastId = intent.getLongExtra("podcast_id", -1L);
                long episodeId = intent.getLongExtra("episode_id", -1L);
                String podcastTitle = intent.getStringExtra("podcast_title");
                String username = intent.getStringExtra("username");
                notifyCredentialsRequired(PodcastBaseActivity.this, podcastId, episodeId, podcastTitle, username);
            }
        }
    };

    /**
     * Static bridge the anonymous receiver uses to reach the activity instance that owns it.
     */
    public static void notifyCredentialsRequired(PodcastBaseActivity activity, long podcastId, long episodeId, String podcastTitle, String username) {
        activity.showCredentialsDialog(podcastId, episodeId, podcastTitle, username);
    }

    public final void showCredentialsDialog(long podcastId, long episodeId, String podcastTitle, String username) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // While a dialog is showing under this tag, further auth broadcasts are dropped, so
        // repeated failures never stack dialogs.
        if (fragmentManager.findFragmentByTag("CredentialsDialog") != null) {
            Log.d("PodcastBaseActivity", "onCredentialsRequested: already displaying dialog");
            return;
        }
        AlertDialogFragment dialog = new CredentialsDialog().withPodcastAndEpisode(podcastId, episodeId).setCustomView(R.layout.dialog_credentials).setPositiveButtonTextId(R.string.save).setTitleText(podcastTitle);
        // A null or empty username gives the plain prompt; otherwise the invalid-credentials
        // message is shown, recoloured, with the username prefilled in the edit text.
        if (TextUtils.isEmpty(username)) {
            dialog.setMessageId(R.string.podcast_auth_required);
        } else {
            // a username was already sent and rejected
            dialog.setMessageId(R.string.invalid_credentials);
            dialog.setMessageColor(-65536);
            dialog.setEditText(username);
        }
        dialog.show(fragmentManager, "CredentialsDialog");
    }

    public void confirmRemove(long podcastId, String title) {
        // Remove and unsubscribe both use UnsubscribeDialog, so confirming either sends the same
        // unsubscribe action; only the message, the button text and the fragment tag differ.
        UnsubscribeDialog.forPodcast(podcastId).setMessage(getString(R.string.podcast_remove_prompt, new Object[]{title})).setNegativeButtonTextId(R.string.cancel).setPositiveButtonTextId(R.string.remove).show(getSupportFragmentManager(), "RemoveDialog");
    }

    public void confirmUnsubscribe(long podcastId, String title) {
        UnsubscribeDialog.forPodcast(podcastId).setMessage(getString(R.string.podcast_unsubscribe_prompt, new Object[]{title})).setNegativeButtonTextId(R.string.cancel).setPositiveButtonTextId(R.string.unsubscribe).show(getSupportFragmentManager(), "UnsubscribeDialog");
    }

    @Override
    public boolean handleBillingMessage(Message message) {
        Context context = getApplicationContext();
        switch (message.what) {
            // Marks every episode of the podcast fully played by setting both positions to
            // Long.MAX_VALUE; the null selection matches all rows under the podcast's episodes
            // URI.
            case 12400:
                // message.obj is cast to Long, so whatever posts code 12400 or 12401 must supply a
                // Long podcast id.
                Long markedPodcastId = (Long) message.obj;
                ContentValues values = new ContentValues(2);
                values.put("LastPlayPosition", Long.valueOf(Long.MAX_VALUE));
                values.put("FurthestPlayPosition", Long.valueOf(Long.MAX_VALUE));
                Uri markedUri = NGPodcastStore.Episodes.getPodcastEpisodesUri(markedPodcastId);
                context.getContentResolver().update(markedUri, values, null, null);
                return true;
            case 12401:
                Long playedPodcastId = (Long) message.obj;
                // The queue follows the sort order saved for this podcast, as returned by
                // loadSortOrder.
                String sortOrder = PodcastEpisodesFragment.loadSortOrder(context, playedPodcastId);
                Uri uri = NGPodcastStore.Episodes.getPodcastEpisodesUri(playedPodcastId);
                // prefer downloaded unlistened episodes, then any unlistened, then all
                ArrayList<Long> episodeIds = EpisodeQuery.queryIds(context, uri, "_id", "(Location IS NOT NULL) AND (Unlistened=1)", null, sortOrder);
                // A null or empty result falls through to the next, broader query.
                if (episodeIds == null || episodeIds.size() == 0) {
                    episodeIds = EpisodeQuery.queryIds(context, uri, "_id", "Unlistened=1", null, sortOrder);
                    if (episodeIds == null || episodeIds.size() == 0) {
                        episodeIds = EpisodeQuery.queryIds(context, uri, "_id", null, null, sortOrder);
                    }
                }
                // If even the unfiltered query is empty, nothing plays but the message still
                // counts as handled. Otherwise playback starts at index 0, the first id in sort
                // order.
                if (episodeIds != null && episodeIds.size() > 0) {
                    playQueueOnService(new ArrayPlayQueue(episodeIds, 0, NGPodcastStore.Domain.class), true);
                }
                return true;
        }

        // Any other message code is left to the superclass.
        return super.handleBillingMessage(message);
    }

    @Override
    public boolean onMenuItemClick(GridMenuDialog menu, MenuItem item) {
        // Only the podcast_option menu is handled here. Title and id come from the extras set in
        // showPodcastMenu, and a missing id reads as 0.
        if (menu.getMenuRes() != R.menu.podcast_option) {
            return super.onMenuItemClick(menu, item);
        }
        Bundle extras = menu.getExtras();
        String title = extras.getString("title");
        long id = extras.getLong("podcastId");
        int itemId = item.getItemId();
        if (itemId == R.id.menu_mark_all_listened) {
            queueMarkListened(id);
        } else if (itemId == R.id.menu_remove) {
            confirmRemove(id, title);
        } else if (itemId == R.id.menu_unsubscribe) {
            confirmUnsubscribe(id, title);
        }
        // Returns true for every item of this menu, including items it does not recognise.
        return true;
    }

    @Override
    public void onPause() {
        // Undoes the onResume registration, so auth broadcasts sent while the screen is paused
        // never open a dialog.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(authReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valreVel.podcast.auth_required");
        // Must use the same LocalBroadcastManager instance and receiver object as onPause, or the
        // unregister there would not match.
        LocalBroadcastManager.getInstance(context).registerReceiver(authReceiver, filter);
    }

    /** Up navigation closes the screen unless this returns false (it has handled it itself). */
    public boolean handleNavigateUp() {
        return true;
    }

    @Override
    public void finishActivity() {
        // The screen closes only when handleNavigateUp returns true, which is the default here.
        if (handleNavigateUp()) super.finishActivity();
    }

    public void queueMarkListened(long id) {
        // The id is handed to handleBillingMessage under code 12400.
        postToBackground(12400, id);
    }

    public void queuePlay(long id) {
        // The analytics event is logged as soon as the request is posted, before any episode query
        // runs.
        postToBackground(12401, id);
        App.logEvent(getApplicationContext(), "dt_podcast_play");
    }

    public void showPodcastMenu(long id, String title, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putLong("podcastId", id);

        GridMenuDialog frag = GridMenuDialog.newInstance(R.menu.podcast_option)
                .setIcon(R.drawable.ic_rss_feed_white_24dp)
                .setTitle(title).setExtras(bundle);
        // Bit 0x1000 chooses between unsubscribe and remove, so exactly one of the two stays
        // visible, and without bit 0x2000 mark-all-listened is hidden; for example, flags 0x3000
        // shows unsubscribe and mark-all-listened.
        if ((flags & 0x1000) != 0)
            frag.hideItem(R.id.menu_remove);
        else
            frag.hideItem(R.id.menu_unsubscribe);
        if ((flags & 0x2000) == 0)
            frag.hideItem(R.id.menu_mark_all_listened);
        frag.show(getSupportFragmentManager(), "PodcastMenu");
    }

    public void subscribeByUrl(String url) {
        Context context = getApplicationContext();
        // Same action as subscribeById; the two differ only in carrying podcast_url instead of
        // podcast_id.
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_url", url);
        context.startService(intent);
        App.logEvent(context, "dt_podcast_subscribe");
    }

    public void subscribeById(long podcastId) {
        Context context = getApplicationContext();
        // Same action as subscribeByUrl, but the extra is podcast_id rather than a URL.
        Intent intent = new Intent(context, PodcastUpdateService.class);
        intent.setAction("com.valreVel.podcast.subscribe");
        intent.putExtra("podcast_id", podcastId);
        context.startService(intent);
        App.logEvent(context, "dt_podcast_subscribe");
    }

    public static class CredentialsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = getActivity();
            // A dialog no longer attached to an activity has no context to start the service from,
            // so the click is ignored.
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            // Missing arguments read as -1; the EpisodeId argument is set only by
            // withPodcastAndEpisode.
            long podcastId = getLongArg("PodcastId", -1L);
            long episodeId = getLongArg("EpisodeId", -1L);
            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("username", getEditText(R.id.username));
            intent.putExtra("password", getEditText(R.id.password));
            // With an episode id stored, the credentials accompany an episode download; otherwise
            // they accompany a feed update.
            if (episodeId != -1L) {
                intent.setAction("com.valreVel.podcast.download_episode");
                intent.putExtra("episode_id", episodeId);
            } else {
                intent.setAction("com.valreVel.podcast.update_feed");
            }
            context.startService(intent);
        }

        public CredentialsDialog withPodcastAndEpisode(long podcastId, long episodeId) {
            putLongArg("PodcastId", podcastId);
            // Leaving EpisodeId unset makes onPositiveClick read -1 and choose a feed update.
            if (episodeId != -1L) {
                putLongArg("EpisodeId", episodeId);
            }
            return this;
        }
    }

    public static class UnsubscribeDialog extends AlertDialogFragment {
        public static UnsubscribeDialog forPodcast(long podcastId) {
            UnsubscribeDialog dialog = new UnsubscribeDialog();
            // The podcast id travels in the fragment arguments that onPositiveClick reads back.
            dialog.putLongArg("PodcastId", podcastId);
            return dialog;
        }

        @Override
        public void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, PodcastUpdateService.class);
            intent.setAction("com.valreVel.podcast.unsubscribe");
            // If the argument is missing, -1 is sent as the podcast id.
            intent.putExtra("podcast_id", getLongArg("PodcastId", -1L));
            context.startService(intent);
        }
    }
}
