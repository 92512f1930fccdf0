/*
 * Feeds an Android list view with playback targets: a header row showing what plays in the
 * session's current zone, a GridHelper row when the internal controller is enabled, then one row
 * per zone from AllPlayManager. getView picks one of three layouts per row, marks the row matching
 * ZoneSession's current zone as selected, and marks non-interruptible zones as busy. Tapping a
 * free row starts a LeaveZoneTask that selects that zone off the main thread behind a progress
 * dialog and then fires the CompletionListener; tapping a busy zone only shows a message. Player
 * and zone callbacks rebuild the list from AllPlayManager.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.List;

import unnamed.ControllerUtils;
import unnamed.DrawableIds;
import unnamed.ColorIds;
import unnamed.GridHelper;
import unnamed.LayoutIds;
import unnamed.MessageDialog;
import unnamed.StringIds;
import unnamed.ViewIds;

public class DeviceListAdapter extends PlayerListAdapter {

    public static String TAG = "AllPlayDeviceListAdapter";
    /**
     * Called once a LeaveZoneTask finishes; when it is null, row taps do nothing at all, because
     * the click handler checks it before either branch.
     */
    public final CompletionListener completionListener;
    /**
     * Notified from the menu button of multi-player zone rows; when null, that button does
     * nothing.
     */
    public final ZoneSelectListener zoneListener;
    /**
     * Added to the list as a row of its own by setItems, and its column count picks the device
     * icon size.
     */
    public final GridHelper gridHelper;

    public interface CompletionListener {
        void onCompleted();
    }

    public interface ZoneSelectListener {
        void onZoneSelected(Zone z);
    }

    /**
     * Returns 2 for large or extra-large screens and 1 otherwise; the size bits are masked out of
     * screenLayout and compared with 4, the extra-large size value, or with the LARGE constant.
     */
    public final int getColumnCount() {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large) ? 2 : 1;
    }

    public DeviceListAdapter(Context context, ZoneSelectListener zoneListener, CompletionListener completionListener) {
        super(context);
        // gridHelper is assigned before setItems, because setItems adds this field to the list and
        // would otherwise add null, which getView would render as a second header.
        gridHelper = new GridHelper(getColumnCount());
        List<Object> items = new ArrayList<Object>();
        items.addAll(AllPlayManager.getInstance().getZones());
        // setItems runs before the listeners are assigned; the override here does not read them.
        setItems(items);

        this.zoneListener = zoneListener;
        this.completionListener = completionListener;
    }

    @Override
    public void setItems(List<Object> list) {
        List<Object> mItems = new ArrayList<Object>();

        // null entry for the header row
        mItems.add(null);

        if (AllPlayControllerInternal.getInstance().isEnabled()) {
            mItems.add(gridHelper);
        }

        mItems.addAll(list);
        this.items = mItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = items.get(position);
        Zone zone = null;
        boolean header = (obj == null);
        boolean isZone = (obj instanceof Zone);
        boolean shouldShowZoneManagement = false;
        boolean isSessionActive = false;
        RowViewHolder holder;
        if (isZone) {
            zone = (Zone) obj;
        }
        List<Player> players = null;
        if (isZone) {
            players = zone.getPlayers();
        }

        // Only zones with several players get the zone layout; a null player list or a single
        // player falls through to the plain row.
        if (players != null && players.size() > 1) {
            shouldShowZoneManagement = true;
        }

        // The session's current zone drives both the header text and which row is shown as
        // selected.
        Zone curZone = ZoneSession.getCurrentZone();
        if (curZone != null) {
            isSessionActive = true;
        }

        if (shouldShowZoneManagement) {

            final Zone clickZone;
            final ZoneViewHolder tag;

            if (convertView != null && convertView.getTag() instanceof ZoneViewHolder) {
                tag = (ZoneViewHolder) convertView.getTag();
                holder = tag;
            } else {
                convertView = inflater.inflate(LayoutIds.zone_item, parent, false);
                tag = new ZoneViewHolder(convertView);
                holder = tag;
            }

            convertView.measure(convertView.getWidth(), convertView.getHeight());
            String title = zone.getDisplayName();
            holder.getCheckedText().setText(title);
            holder.getCheckedText().setTextColor(context.getResources().getColor(ColorIds.text_default));
            bindIcon(obj, holder.getIcon());
            clickZone = zone;
            // The menu button reports the zone to zoneListener; the row click set further down is
            // still attached to this row as well.
            tag.getMenuButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (zoneListener != null)
                        zoneListener.onZoneSelected(clickZone);
                }

            });

        } else if (header) {
            String header_title;
            String currListName = "";
            boolean shouldShowNoSong = false;
            HeaderViewHolder tag;

            if (convertView != null && (convertView.getTag() instanceof HeaderViewHolder)) {
                tag = (HeaderViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutIds.device_header, null, false);
                tag = new HeaderViewHolder(convertView);
            }

            // The header names a track only when the current zone's playlist belongs to this
            // controller (isMine), has a playing index and has a current item; every other case
            // ends in the no-song text.
            if (isSessionActive) {
                Playlist playlistHost = curZone.getPlaylist();
                if (playlistHost != null) {
                    if (playlistHost.isMine()) {
                        int index = playlistHost.getIndexPlaying();
                        if (index >= 0) {
                            MediaItem track = playlistHost.getCurrentItem();
                            if (track != null) {
                                // The channel name wins; if it is empty the title is used, with
                                // the artist appended when present. Example: empty channel, title
                                // Song and artist Band give Song - Band, while an empty title
                                // gives the no-song text.
                                currListName = track.getChannel();
                                if (currListName == null || currListName.length() == 0) {
                                    currListName = track.getTitle();

                                    if (currListName != null && currListName.length() > 0) {
                                        String artist = track.getArtist();
                                        if (artist != null && artist.length() > 0) {
                                            currListName = currListName + " - " + artist;
                                        }
                                    } else {
                                        shouldShowNoSong = true;
                                    }
                                }
                            } else {
                                shouldShowNoSong = true;
                            }
                        } else {
                            shouldShowNoSong = true;
                        }
                    } else {
                        shouldShowNoSong = true;
                    }
                } else {
                    shouldShowNoSong = true;
                }
            } else {
                shouldShowNoSong = true;
            }

            if (shouldShowNoSong) {
                header_title = context.getString(StringIds.no_song_playing);
                tag.getTitleView().setText(header_title);
            } else {
                header_title = context.getString(StringIds.now_playing, currListName);
                tag.getTitleView().setText(header_title);
            }
            // The header returns here, so the selection, busy and click code below never sees the
            // null item.
            return convertView;
        } else {
            if (convertView != null && convertView.getTag() instanceof PlayerRowViewHolder) {
                holder = (PlayerRowViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(LayoutIds.device_item, null, false);
                holder = new PlayerRowViewHolder(convertView);
            }

            String title = null;
            if (zone != null) {
                title = zone.getDisplayName();
            } else if (obj instanceof GridHelper) {
                GridHelper gridHelper = (GridHelper) obj;
                title = gridHelper.getName();
            }
            holder.getCheckedText().setText(title);

            holder.getCheckedText().setTextColor(context.getResources().getColor(ColorIds.text_default));

            // Hidden by default so a recycled row that was busy before loses its source label
            // unless the busy check below shows it again.
            holder.getSubtitle().setVisibility(View.GONE);
            bindIcon(obj, holder.getIcon());
        }
        // With no current zone, the GridHelper row is shown selected; otherwise only the row whose
        // item equals the current zone is.
        if (((curZone == null) && (obj instanceof GridHelper))) {
            holder.setSelectedState(true);
        } else {
            holder.setSelectedState(obj.equals(curZone));
        }
        // A non-interruptible zone is marked busy with the busy icon and text colour, and plain
        // rows also get a bracketed subtitle naming the current track's content source, or the
        // unknown-source string when there is no track. Zone rows skip the subtitle because
        // ZoneViewHolder never sets subtitleView.
        if (null != zone) {
            boolean interruptible = zone.isInterruptible();
            if (!interruptible) {
                holder.getIcon().setImageDrawable(context.getResources().getDrawable(DrawableIds.ic_zone_busy));
                Playlist host = zone.getPlaylist();
                MediaItem track = host.getCurrentItem();
                String appName = context.getString(StringIds.unknown_source);
                if (track != null) {
                    appName = track.getContentSource();
                }
                if (holder instanceof PlayerRowViewHolder) {
                    holder.getSubtitle().setVisibility(View.VISIBLE);
                    holder.getSubtitle().setText("[" + ControllerUtils.getSourceName(appName, context) + "]");
                    holder.getSubtitle().setTextColor(context.getResources().getColor(ColorIds.text_busy));
                }
                holder.getCheckedText().setTextColor(context.getResources().getColor(ColorIds.text_busy));
            }
        }
        final Zone clickZone = zone;
        // A busy zone only gets a dialog naming its source; any other tap runs a LeaveZoneTask
        // with this row's zone, which is null for the GridHelper row.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (completionListener != null) {

                    if (clickZone != null &&
                            !clickZone.isInterruptible()) {
                        Playlist host = clickZone.getPlaylist();
                        MediaItem track = host.getCurrentItem();
                        String appName = context.getString(StringIds.unknown_source);
                        if (track != null) {
                            appName = track.getContentSource();
                        }
                        new MessageDialog(context, context.getString(StringIds.zone_busy_title,
                                ControllerUtils.getSourceName(appName, context)), context.getString(StringIds.zone_busy_message,
                                clickZone.getDisplayName(),
                                ControllerUtils.getSourceName(appName, context))).show();
                    } else {
                        LeaveZoneTask leaveZoneTask = new LeaveZoneTask(clickZone);
                        executeTask(leaveZoneTask);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Starts the task only while it is still PENDING, since an AsyncTask can run just once. From
     * Honeycomb on, the thread-pool executor lets it run beside other tasks; older versions use
     * plain execute.
     */
    public final void executeTask(AsyncTask<Void, Void, Void> task) {
        if (task != null && AsyncTask.Status.PENDING == task.getStatus()) {
            @SuppressLint("NewApi") Void[] p = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
            } else {
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * Zones get the video icon when they support video and the plain zone icon otherwise. Any
     * other object is cast to GridHelper, so callers must pass only a Zone or the GridHelper; the
     * large device icon is used when the helper has two columns.
     */
    public void bindIcon(Object obj, ImageView view) {
        if (obj instanceof Zone) {
            Zone z = (Zone) obj;
            boolean hdmi = z.isVideoSupported();
            if (hdmi)
                view.setImageResource(DrawableIds.ic_zone_video);
            else
                view.setImageResource(DrawableIds.ic_zone);
        } else {
            GridHelper gh = (GridHelper) obj;
            if (gh.getColumnCount() == 2)
                view.setImageResource(DrawableIds.ic_device_large);
            else
                view.setImageResource(DrawableIds.ic_device);
        }
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelector) {
        refreshItems();
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptibleChanged) {
        refreshItems();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
        refreshItems();
    }

    /**
     * Reads the current zones from AllPlayManager and passes them to onItemsChanged; most player
     * and zone events in this class land here.
     */
    public final void refreshItems() {

        List<Object> items = new ArrayList<Object>();
        items.addAll(AllPlayManager.getInstance().getZones());
        onItemsChanged(items);
    }

    @Override
    public void onDataRefresh() {
        refreshItems();
    }

    @Override
    public void onPlayerChanged(Player arg0) {
    }

    @Override
    public void onZoneChanged(Zone arg0) {
        refreshItems();
    }

    @Override
    public void onZoneListUpdated(List<Zone> arg0) {
        // Uses the zone list delivered with the event instead of asking AllPlayManager again.
        List<Object> items = new ArrayList<Object>();
        items.addAll(arg0);
        onItemsChanged(items);
    }

    @Override
    public void onZonesRefreshed() {
        refreshItems();
    }

    /**
     * Holder for multi-player zone rows; it leaves subtitleView null, so the subtitle must not be
     * used through it.
     */
    public class ZoneViewHolder extends RowViewHolder {
        public ImageButton menuButton;

        public ZoneViewHolder(View convertView) {
            super();
            this.checkedText = (CheckedTextView) convertView.findViewById(ViewIds.title);
            this.iconView = (ImageView) convertView.findViewById(ViewIds.icon);
            this.container = (LinearLayout) convertView.findViewById(ViewIds.container);
            menuButton = (ImageButton) convertView.findViewById(ViewIds.menu_button);
            // The tag lets getView recognise this view as a zone row and reuse it.
            convertView.setTag(this);
        }

        public ImageButton getMenuButton() {
            return menuButton;
        }
    }

    public class PlayerRowViewHolder extends RowViewHolder {
        public PlayerRowViewHolder(View convertView) {
            super();
            this.checkedText = (CheckedTextView) convertView.findViewById(ViewIds.title);
            this.iconView = (ImageView) convertView.findViewById(ViewIds.icon);
            this.subtitleView = (TextView) convertView.findViewById(ViewIds.subtitle);
            this.container = (LinearLayout) convertView.findViewById(ViewIds.container);
            convertView.setTag(this);
        }
    }

    public class HeaderViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            titleView = (TextView) view.findViewById(ViewIds.header_title);
            view.setTag(this);
        }

        public TextView getTitleView() {
            return titleView;
        }

    }

    public class RowViewHolder {
        public CheckedTextView checkedText;
        public TextView subtitleView;
        public ImageView iconView;
        public LinearLayout container;

        public RowViewHolder() {
        }

        public CheckedTextView getCheckedText() {
            return checkedText;
        }

        public TextView getSubtitle() {
            return subtitleView;
        }

        public ImageView getIcon() {
            return iconView;
        }

        /**
         * Checks the title and switches the container background between the selected and
         * unselected colours.
         */
        public void setSelectedState(boolean selectedState) {
            checkedText.setChecked(selectedState);
            container.setBackgroundColor(selectedState ? checkedText.getResources().getColor(ColorIds.row_selected) : checkedText.getResources().getColor(ColorIds.row_unselected));
        }

    }

    /**
     * Selects a zone off the main thread while a non-cancelable progress dialog is shown, then
     * reports to completionListener on the main thread.
     */
    public class LeaveZoneTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog;
        public long startTime;
        public Zone zone;

        public LeaveZoneTask(Zone zone) {
            this.zone = null;
            this.zone = zone;
        }

        @Override
        public Void doInBackground(Void... params) {
            AllPlayManager.getInstance().selectZone(zone, true);
            long endTS = System.currentTimeMillis();
            // When selection took under a second, the thread sleeps a full extra second rather
            // than the remainder, keeping the dialog up; a 300 ms selection ends after about 1300
            // ms.
            if (endTS - startTime < 1000) {
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException ex) {
                    Log.e(TAG, "onPostExecute - " + ex);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // A failed dismissal, such as a dialog that could not be created in onPreExecute,
                // is only logged so completion is still reported.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "[onPostExecute] " + e.toString());
            }
            completionListener.onCompleted();
        }

        @Override
        public void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(context.getString(StringIds.progress_message));
                progressDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "[onPreExecute] " + e.toString());
            }
            // startTime is set after the dialog is shown, so the one-second check in
            // doInBackground measures from that point.
            startTime = System.currentTimeMillis();
        }

    }

}
