/*
 * Base fragment for list screens that keep a sort choice and a filter text, and that start
 * playback through the hosting player activity. The sort value and reverse flag live in sortType
 * and sortReverse. onCreate restores them from saved instance state, and onActivityCreated then
 * overwrites them from app preferences when a subclass supplies a preference name. Any change that
 * differs from the current values goes through applySortState to the onSortChanged hook. Choosing
 * "sort by" shows a dialog built from the subclass's sort menu; its choice returns through
 * onActivityResult, is mapped to a sort value and is saved. Posted messages carry a weak reference
 * to the fragment and reach handleMessage2 through one shared static callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArrayPlayQueue;
import com.valreVel.cloudPlayer.BaseActivity;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class SortableFragment extends Fragment {

    /**
     * Current sort value, using the numbers from sortValueForMenuItem and checkSortMenuItem (0 is
     * title).
     */
    public int sortType = 0;
    public boolean sortReverse = false;
    
    /**
     * Null means no filter; setFilter never stores an empty string.
     */
    public String filterText = null;

    /**
     * The Handler uses the shared static callback, so it holds no reference to this fragment; the
     * fragment is found from each message's weak reference. It is bound to the looper of the
     * thread that constructs the fragment.
     */
    public Handler handler = new Handler(SortableFragment.handlerCallback);

    public static Handler.Callback handlerCallback = new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            final WeakReference<SortableFragment> weakRef;
            // postMessageDelayed always sends a Pair of weak reference and payload; a bare weak
            // reference is accepted too. In both cases msg.obj is replaced with the payload or
            // null, so handleMessage2 sees only what the caller passed.
            if (msg.obj instanceof Pair) {
               Pair<WeakReference<SortableFragment>, Object> data = (Pair<WeakReference<SortableFragment>, Object>) msg.obj;
               weakRef = data.first;
               msg.obj = data.second;
            } else {
                weakRef = (WeakReference<SortableFragment>) msg.obj;
                msg.obj = null;
            }
            // If the fragment has been collected, the message is dropped and false is returned.
            final SortableFragment fragment = weakRef.get();
            if (fragment != null) {
                // Exceptions from the subclass handler are logged and swallowed, so the message
                // counts as unhandled.
                try {
                    return fragment.handleMessage2(msg);
                } catch (final Exception e) {
                    Log.e("BaseFragment", "handleMessage error for what=" + msg.what, e);
                }
            }
            return false;
        }

    };

    /**
     * Menu resource for the sort dialog; 0 means none, and choosing "sort by" then throws
     * IllegalStateException in onOptionsItemSelected.
     */
    public int getSortMenuResId() {
        return 0;
    }
    
    public boolean isSortEnabled() {
        return true;
    }

    /** Whether the player bar shows under this screen (BasePlayerActivity asks). */
    public boolean isPlayerEnabled() {
        return true;
    }

    

    /**
     * Each sort value gets its own reverse flag; e.g. prefName "Songs" and sort 2 give
     * "Songs-ReverseOrder-2".
     */
    public static String reverseOrderKey(String prefName, int sort) {
        return prefName + "-ReverseOrder-" + sort;
    }

    public int defaultSortValue() {
        return 0;
    }

    /**
     * Inverse of the table in checkSortMenuItem. The title item is not listed, so it and any
     * unknown id fall to 0, which checkSortMenuItem maps back to the title item.
     */
    public static int sortValueForMenuItem(int menuId) {
        switch(menuId) {
            case R.id.sort_track_number_menu_item: return 9;
            case R.id.sort_original_menu_item: return 10;
            case R.id.sort_play_count_menu_item: return 5;
            case R.id.sort_year_menu_item: return 2;
            case R.id.sort_artist_menu_item: return 1;
            case R.id.sort_album_count_menu_item: return 7;
            case R.id.sort_media_count_menu_item: return 8;
            case R.id.sort_rating_menu_item: return 4;
            case R.id.sort_duration_menu_item: return 3;
            case R.id.sort_date_added_menu_item: return 6;
            case R.id.sort_date_menu_item: return 11;
            case R.id.sort_size_menu_item: return 12;
            case R.id.sort_filename_menu_item: return 13;
            default: return 0;
        }
    }

    /**
     * Checks the menu item matching the stored sort value. A stored value outside 0–13 is logged
     * and nothing is checked; a menu without that item is left unchanged.
     */
    public void checkSortMenuItem(Menu menu) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();

        final LongSparseArray<Integer> items = new LongSparseArray<>();
        items.put(9, R.id.sort_track_number_menu_item);
        items.put(10, R.id.sort_original_menu_item);
        items.put(0, R.id.sort_title_menu_item);
        items.put(1, R.id.sort_artist_menu_item);
        items.put(2, R.id.sort_year_menu_item);
        items.put(3, R.id.sort_duration_menu_item);
        items.put(4, R.id.sort_rating_menu_item);
        items.put(5, R.id.sort_play_count_menu_item);
        items.put(6, R.id.sort_date_added_menu_item);
        items.put(7, R.id.sort_album_count_menu_item);
        items.put(8, R.id.sort_media_count_menu_item);
        items.put(11, R.id.sort_date_menu_item);
        items.put(12, R.id.sort_size_menu_item);
        items.put(13, R.id.sort_filename_menu_item);

        // Reads preferences, not the sortType field, so this throws via requirePrefName when the
        // subclass gives no preference name.
        final SortState state = loadSortState(context);
        final Integer id = items.get(state.sortValue);
        if (id == null) {
            Log.e("BaseFragment", "unknown sort value: " + state.sortValue);
        } else {
            final MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setChecked(true);
            }
        }

    }


    /**
     *
     * Sets the filter text; an empty text clears the filter.
     *
     **/
    public boolean setFilter(final String filterText) {
        // Empty and null both mean no filter; e.g. "" becomes null.
        String filter = filterText;
        if (TextUtils.isEmpty(filter)) {
            filter = null;
        }
        // onSortChanged fires only on a real change: "ab" to "ab" does nothing, "ab" to null or
        // null to "ab" fires it. The method always returns true.
        if (this.filterText != filter) {
            if (filter == null || !filter.equals(this.filterText)) {
                this.filterText = filter;
                onSortChanged();
            }
        }
        return true;
    }

    public String getFilter() {
        return filterText;
    }

    /**
     * Hook called after the sort or filter changes; subclasses reload or resort here.
     */
    public void onSortChanged() {
    }

    /**
     * Does not start playback itself: it asks the activity to show the item's options menu, and
     * returns quietly when the fragment is detached.
     */
    public void playUri(final Uri uri, long id, final String name, final View v, int menuId) {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.showItemOptionsMenu(uri, id, name, menuId);
    }

    /**
     * A null or empty list does nothing.
     */
    public void playList(final Class cls, final List<Object> ids, int position, boolean shuffle) {
        if (ids != null && ids.size() != 0) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
            final ArrayPlayQueue queue;
            // With shuffle, the start is a random index from 0 to size-1; e.g. 5 ids give
            // nextInt(5), so 0 to 4. A single id keeps the given position.
            if (shuffle) {
                if (ids.size() > 1) {
                    // With shuffle, the start is a random index from 0 to size-1; e.g. 5 ids give
                    // nextInt(5), so 0 to 4. A single id keeps the given position.
                    position = new Random().nextInt(ids.size());
                }
            }
            // cls tells the queue what kind of ids the list holds.
            queue = new ArrayPlayQueue(ids, position, cls);
            if (shuffle) {
                queue.setShuffleEnabled(true);
            }
            activity.playQueueWhenReady(queue, true);
        }
    }

    public void playIds(final Class cls, final Long[] ids, int position, boolean shuffle) {
        if (ids != null && ids.length != 0) {
            // Boxes the ids into a List<Object>, the type playList and the queue take.
            final ArrayList<Object> domains = new ArrayList<>(ids.length);
            for (Long id : ids) {
                domains.add(id);
            }
            playList(cls, domains, position, shuffle);
        }
    }

    public void playDomainIds(final Long [] domainIds, int position, boolean shuffle) {
        playIds(NGMediaStore.Domain.class, domainIds, position, shuffle);
        // The toast shows the id count, and only when more than one id was shuffled.
        if (shuffle && domainIds != null && domainIds.length > 1) {
            ((BasePlayerActivity)getActivity()).showSongCountToast(R.string.shuffled_x, domainIds.length, false);
        }
    }

    public String getStringArgument(final String key) {
        final Bundle args = getArguments();
        if (args != null) {
            return args.getString(key);
        }
        return null;
    }

    public long getLongArgument(final String key, long defaultVal) {
        final Bundle args = getArguments();
        if (args != null) {
            return args.getLong(key, defaultVal);
        }
        return defaultVal;
    }

    /**
     * containsKey separates a missing key from a stored 0, which getLong alone would not.
     */
    public Long getLongArgumentOrNull(String keyName) {
        Long ret = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(keyName)) {
            ret = Long.valueOf(args.getLong(keyName));
        }
        return ret;
    }

    /**
     * A missing key yields defaultVal rather than Bundle's own false.
     */
    public boolean getBooleanArgument(final String key, boolean defaultVal) {
        final Bundle args = getArguments();
        if (args != null && args.containsKey(key)) {
            return args.getBoolean(key);
        }
        return defaultVal;
    }

    /**
     * Creates the argument bundle on first use and returns this so calls chain, e.g.
     * putLongArgument(a, 1).putBooleanArgument(b, true).
     */
    public SortableFragment putLongArgument(final String key, long value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putLong(key, value);
        return this;
    }

    public SortableFragment putBooleanArgument(final String key, boolean value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(key, value);
        return this;
    }

    public SortableFragment putStringArgument(final String key, final String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putString(key, value);
        return this;
    }

    /**
     * True only when App.IS_DEBUG is set, the user lacks the pass SKU, is eligible for the prompt,
     * and the last dismissal (stored by the upsell buttons in onViewCreated) is more than 4 ×
     * 604800000 = 2,419,200,000 ms old. When the user has never dismissed it, a fixed past
     * timestamp is used.
     */
    public static boolean shouldShowUpsell(Context context) {
        return App.IS_DEBUG && !PremiumUtils.hasTwistpassSku(context) && PremiumUtils.isEligibleForAdPrompt(context)
                // only if the upsell was dismissed at least 4 weeks ago
                && System.currentTimeMillis() - AppPreferences.getLong(context, "UpsellDismissed", 1517875200000L) > 4 * 604800000L;
    }

    /**
     * Override to handle posted messages; msg.obj holds only the caller's payload, and returning
     * true marks it handled.
     */
    public boolean handleMessage2(Message msg) {
        return false;
    }

    public void postMessage(int what) {
        postMessageDelayed(what, null, 0);
    }

    public void postMessageWithObject(int what, final Object obj) {
        postMessageDelayed(what, obj, 0);
    }

    /**
     * Every message wraps this fragment in a weak reference so a pending message does not keep it
     * alive. A delay of 0 or less sends at once.
     */
    public void postMessageDelayed(int what, final Object obj, int ms) {
        final Message msg = handler.obtainMessage(what);
        msg.obj = new Pair<>(new WeakReference<>(this), obj);
        if (ms > 0) {
            handler.sendMessageDelayed(msg, ms);
        } else {
            handler.sendMessage(msg);
        }
    }

    public void postMessageAfter(int what, int ms) {
        postMessageDelayed(what, null, ms);
    }

    public static class SortState {
        public int sortValue;
        public boolean reverse;
    }

    /**
     * Returning null marks the screen as unsortable: sort menu items are hidden and
     * onActivityCreated skips the restore.
     */
    public String getPrefNameFor(final String id) {
        return null;
    }

    public final String getPrefName() {
        return getPrefNameFor("Sorting");
    }

    /**
     * Used by every preference read and write, so those paths need a subclass that returns a name.
     */
    public final String requirePrefName() {
        final String ret = getPrefName();
        if (ret == null) {
            throw new UnsupportedOperationException("subclass must provide prefName");
        }
        return ret;
    }

    /**
     * A null sortBy leaves the stored sort untouched, and a reverse flag is stored only with a
     * sortBy because its key contains the sort value. The state is then reloaded, so picking sort
     * 2 from the dialog with reverseOrder null picks up whatever flag "…-ReverseOrder-2" already
     * holds.
     */
    public final SortState saveSortState(final Context context, final Integer sortBy, final Boolean reverseOrder) {
        final String prefName = requirePrefName();
        if (sortBy != null) {
            AppPreferences.putInt(context, prefName, sortBy);
        }
        if (sortBy != null && reverseOrder != null) {
            AppPreferences.putBoolean(context, reverseOrderKey(prefName, sortBy), reverseOrder);
        }
        final SortState state = loadSortState(context);
        applySortState(state.sortValue, state.reverse);
        return state;
    }

    /**
     * onSortChanged fires only if the value or the direction actually differs from the fields.
     */
    public void applySortState(int sortBy, boolean reverseOrder) {
        boolean changed = false;
        if (sortType != sortBy || sortReverse != reverseOrder) {
            sortReverse = reverseOrder;
            sortType = sortBy;
            changed = true;
        }
        if (changed) {
            onSortChanged();
        }
    }

    public final SortState loadSortState(final Context context) {
        final SortState info = new SortState();
        final String p = requirePrefName();
        info.sortValue = AppPreferences.getInt(context, p, defaultSortValue());
        // The reverse key uses the sort value just read, so the flag follows the active sort.
        info.reverse = AppPreferences.getBoolean(context, reverseOrderKey(p, info.sortValue), false);
        return info;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the stored sort state.
        final Context context = getActivity().getApplicationContext();
        // Runs after onCreate, so stored preferences override values restored from instance state
        // when a preference name exists.
        if (getPrefName() != null) {
            final SortState state = loadSortState(context);
            sortType = state.sortValue;
            sortReverse = state.reverse;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        // Matches the request code set on the sort dialog; resultCode is treated as a menu item id
        // and only the sort value is saved, keeping that sort's stored direction.
        if (requestCode == 880898865) {
            final int sort = sortValueForMenuItem(resultCode);
            saveSortState(context, sort, null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keys match those written in onSaveInstanceState; a missing filter key leaves the current
        // filter as is.
        if (state != null) {
            if (state.containsKey("Filter")) {
                filterText = state.getString("Filter", null);
            }
            sortType = state.getInt("Sorting");
            sortReverse = state.getBoolean("SortReverseOrder");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }
        final Context context = activity.getApplicationContext();
        final int itemId = item.getItemId();

        // The new direction is the opposite of the item's current check state, stored under the
        // current sort value.
        if (itemId == R.id.sort_reverse_sort) {
            final SortState state = loadSortState(context);
            state.reverse = !item.isChecked();
            item.setChecked(state.reverse);
            saveSortState(context, state.sortValue, state.reverse);
            return true;

        } else if (itemId == R.id.sortby_menu_item) {
            final int res = getSortMenuResId();

            if (res != 0) {
                // The PopupMenu only supplies a Menu to inflate into; the items and their checked
                // state are then handed to the dialog.
                final Menu m = new PopupMenu(context, null).getMenu();
                final MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(res, m);
                checkSortMenuItem(m);

                final AlertDialogFragment dialog = new SortByDialog();
                // Target fragment and request code let the dialog report its choice back through
                // onActivityResult.
                dialog.setTitleId(R.string.sort_by_dot).setItemsFromMenu(m).setTargetFragment(this, 880898865);
                dialog.show(activity.getSupportFragmentManager(), "SortByDialog");
                return true;
            } else {
                throw new IllegalStateException("sortMenuResId = 0");
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();

        // Sort items are visible only when a preference name exists, which also guards the
        // loadSortState call below.
        final boolean sortEnabled = getPrefName() != null;

        final MenuItem sortMenu = menu.findItem(R.id.sortby_menu_item);
        if (sortMenu != null) {
            sortMenu.setVisible(sortEnabled);
        }
        final MenuItem reverseOrderItem = menu.findItem( R.id.sort_reverse_sort);
        if (reverseOrderItem != null) {
            reverseOrderItem.setVisible(sortEnabled);
            if (sortEnabled) {
                final SortState state = loadSortState(context);
                reverseOrderItem.setChecked(state.reverse);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (filterText != null) {
            outState.putString("Filter", filterText);
        }
        outState.putInt("Sorting", sortType);
        outState.putBoolean("SortReverseOrder", sortReverse);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The upsell banner is optional; layouts without it skip all of this.
        final View upsell = view.findViewById(R.id.upsell);
        if (upsell != null) {
            if (SettingsUtils.isDarkTheme(upsell.getContext())) {
                upsell.setBackgroundColor(0x10ffffff);
            }

            final View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons record the dismissal time, which shouldShowUpsell compares
                    // against the 4-week window.
                    AppPreferences.putLong(v.getContext(), "UpsellDismissed", System.currentTimeMillis());
                    final boolean upgrade = v.getId() == R.id.upgrade;
                    // Height is captured before the animation because the animation shrinks the
                    // view each frame.
                    final int height = upsell.getHeight();
                    // collapse and fade out the upsell view
                    final Animation animation = new Animation() {

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            // Linear collapse and fade over 300 ms; e.g. height 200 at time 0.25
                            // gives height 150 and alpha 0.75, reaching 0 at the end.
                            DimensionUtils.setHeight(upsell, height - (int) (height * interpolatedTime));
                            upsell.setAlpha(1f - interpolatedTime);
                        }
                    };
                    animation.setDuration(300L);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((ViewGroup) upsell.getParent()).removeView(upsell);
                            // The purchase query starts only after the banner is gone, with the
                            // first pass SKU as a subscription.
                            if (upgrade) {
                                final BaseActivity act = (BaseActivity) getActivity();
                                if (act != null) {
                                    act.querySkuDetails(PremiumUtils.twistpassSkus[0], "subs");
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    upsell.startAnimation(animation);
                }
            };

            final View upgrade = upsell.findViewById(R.id.upgrade);
            final View dismiss = upsell.findViewById(R.id.dismiss);
            if (upgrade != null) {
                upgrade.setOnClickListener(onClick);
            }
            if (dismiss != null) {
                dismiss.setOnClickListener(onClick);
            }
        }
    }

    /**
     * Dialog for the sort choice that passes the selected position to the target fragment's
     * onActivityResult as resultCode, under the target request code.
     */
    public static class SortByDialog extends AlertDialogFragment {

        @Override
        public void onItemSelected2(int position) {
            final Fragment target = getTargetFragment();
            target.onActivityResult(getTargetRequestCode(), position, null);
        }

    }

}
