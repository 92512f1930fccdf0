/*
 * Shows every player from AllPlayManager as a checkbox row under a header describing the zone's
 * current track, so the user can pick players to group. checkedStates maps player IDs to checked
 * flags: initSelection fills it from the given zone's players, or from a single-player active
 * session when no zone is given, and row clicks and list refreshes keep it updated. Each selection
 * change is reported as a count to the SelectionListener, and getSelectedPlayers returns the
 * checked players in list order.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.LayoutIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public class GroupListAdapter extends PlayerListAdapter {

    /**
     * Keyed by player ID; after initSelection or removeStaleSelections every listed player has an
     * entry and no other IDs remain.
     */
    public Map<String, Boolean> checkedStates;
    public final SelectionListener listener;
    /**
     * The zone being edited; null changes both the default selection and the header text.
     */
    public Zone zone;

    public interface SelectionListener {
        void onSelectionCountChanged(int count);
    }

    public GroupListAdapter(Context context, Zone zone, SelectionListener listener) {
        super(context);
        this.listener = listener;
        this.zone = zone;
        List<Object> items = new ArrayList<Object>();
        items.addAll(AllPlayManager.getInstance().getPlayers());
        setItems(items);
        // initSelection must follow setItems, since it builds the map from the players now in
        // items, and it runs after listener is set so the first count is delivered.
        initSelection();
    }

    /*
     * Applies the new items on the main thread and drops the selection
     * states of players that are no longer in the list.
     */
    @Override
    public void onItemsChanged(final List<Object> items) {

        // Posting to the main looper keeps items changing on the thread the list view reads from;
        // removeStaleSelections must come after setItems because it reads the new items.
        Handler localHandler = new Handler(Looper.getMainLooper());
        localHandler.post(new Runnable() {
            public void run() {
                GroupListAdapter.this.notifyDataSetChanged();
                GroupListAdapter.this.notifyDataSetInvalidated();

                setItems(items);

                removeStaleSelections();
            }
        });
    }

    /**
     * Counts entries whose value is true; unchecked players stay in the map as false.
     */
    public final int countSelected() {
        int count = 0;
        for (Map.Entry<String, Boolean> entry : checkedStates.entrySet()) {
            if (entry.getValue()) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("null")
    public synchronized List<Player> getSelectedPlayers() {
        List<Player> players = new ArrayList<Player>();
        for (Object obj : items) {
            if (obj instanceof Player) {
                Player p = (Player) obj;
                if (checkedStates.containsKey(p.getID()) && checkedStates.get(p.getID())) {
                    Log.e("AllPlayGroupListAdapter", "player selected = " + p.getDisplayName());
                    players.add(p);
                }
            }
        }
        return players;
    }

    @Override
    public void setItems(List<Object> list) {
        List<Object> items = new ArrayList<Object>();

        // null entry for the header row
        items.add(null);

        items.addAll(list);
        this.items = items;

    }

    /**
     * Rebuilds checkedStates from scratch. With a zone, its players start checked; without one, an
     * active session whose current zone has exactly one player starts that player checked.
     * Example: zone holds A and B, list holds A, B, C, giving {A:true, B:true, C:false}, and the
     * listener receives 2.
     */
    public final void initSelection() {
        checkedStates = new HashMap<String, Boolean>();
        List<String> playersInCurrentZone = new ArrayList<String>();
        List<String> playerIdsToBeSelectedByDefault = new ArrayList<String>();

        //Let's fetch all the players in the current zone
        if (zone != null) {
            List<Player> currentZonePlayers = zone.getPlayers();
            for (Player allPlayPlayer : currentZonePlayers) {
                playersInCurrentZone.add(allPlayPlayer.getID());
            }
        } else if (AllPlayManager.getInstance().hasActiveSession()) {
            // Check if there is an active single player session.
            // In that case we want to have the active player selected in the list.
            Zone currentZone = ZoneSession.getCurrentZone();
            if (currentZone != null && currentZone.getPlayers().size() == 1)
                playerIdsToBeSelectedByDefault.add(currentZone.getPlayers().get(0).getID());
        }

        for (Object obj : items) {
            if (obj instanceof Player) {
                Player p = (Player) obj;
                if ((playersInCurrentZone.size() > 0 && playersInCurrentZone.contains(p.getID()))
                        ||
                        (playerIdsToBeSelectedByDefault.size() > 0 && playerIdsToBeSelectedByDefault.contains(p.getID()))
                ) {
                    checkedStates.put(p.getID(), true);
                } else {
                    checkedStates.put(p.getID(), false);
                }
            }
        }

        if (listener != null)
            listener.onSelectionCountChanged(countSelected());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = items.get(position);
        Player player = (obj instanceof Player) ? (Player) obj : null;
        Object holder;

        if (player != null) {
            // A player row is reused only if its holder was built for this same player, because
            // PlayerViewHolder keeps its player and the click handlers read it from there.
            boolean create = (convertView == null || !(convertView.getTag() instanceof PlayerViewHolder) || !(((PlayerViewHolder) convertView.getTag()).getPlayer().equals(player)));
            if (create) {
                convertView = inflater.inflate(LayoutIds.group_player_item, null, false);
                holder = new PlayerViewHolder(player, convertView);
            } else {
                holder = convertView.getTag();
            }

        } else if (player == null && (convertView == null || !(convertView.getTag() instanceof NameViewHolder))) {
            convertView = inflater.inflate(LayoutIds.group_header, null, false);
            holder = new NameViewHolder(convertView);
        } else {
            holder = convertView.getTag();
        }

        if (holder instanceof PlayerViewHolder) {
            final PlayerViewHolder tag = (PlayerViewHolder) holder;
            tag.getTitleView().setText(player.getDisplayName());
            tag.getTitleView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the name flips the checkbox by hand and then records the new state,
                    // so both tap targets end in the same map update.
                    tag.getCheckBox().setChecked(!tag.getCheckBox().isChecked());

                    if (tag.getPlayer() != null && tag.getPlayer() instanceof Player) {
                        Player player1 = tag.getPlayer();
                        boolean checked = tag.getCheckBox().isChecked();
                        checkedStates.put(player1.getID(), checked);
                        if (listener != null)
                            listener.onSelectionCountChanged(countSelected());
                    }

                }
            });
            tag.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled itself when this runs, so its current state
                    // is the one to store.
                    if (tag.getPlayer() != null && tag.getPlayer() instanceof Player) {
                        Player player1 = tag.getPlayer();
                        boolean checked = tag.getCheckBox().isChecked();
                        checkedStates.put(player1.getID(), checked);
                        if (listener != null)
                            listener.onSelectionCountChanged(countSelected());
                    }

                }
            });
            // Applies the stored state, which is how a newly inflated row shows the defaults from
            // initSelection.
            if (checkedStates.containsKey(player.getID())) {
                Boolean checked = checkedStates.get(player.getID());
                tag.getCheckBox().setChecked(checked);
            }
        } else if (holder instanceof NameViewHolder) {
            NameViewHolder tag = (NameViewHolder) holder;
            Zone zone = this.zone;
            if (zone != null) {
                String currListName = null;
                boolean shouldShowNoSong = false;
                // A track is named only when the playlist exists, has a current item, belongs to
                // this controller and has a playing index; the channel wins, then the title with
                // the artist appended, and an empty title falls back to the no-song text.
                if (zone.getPlaylist() != null && this.zone.getPlaylist().getCurrentItem() != null
                        && this.zone.getPlaylist().isMine() && this.zone.getPlaylist().getIndexPlaying() >= 0) {
                    currListName = this.zone.getPlaylist().getCurrentItem().getChannel();
                    if (currListName == null || currListName.length() == 0) {
                        currListName = this.zone.getPlaylist().getCurrentItem().getTitle();
                        if (currListName != null && currListName.length() > 0) {
                            String artist = this.zone.getPlaylist().getCurrentItem().getArtist();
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
                if (shouldShowNoSong) {
                    tag.getTitleView().setText(context.getString(StringIds.group_no_song));
                } else {
                    tag.getTitleView().setText(context.getString(StringIds.now_playing, currListName));
                }
            } else {
                // Without a zone the header shows the no-zone text.
                tag.getTitleView().setText(context.getString(StringIds.group_no_zone));
            }
        }

        return convertView;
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
     * Reloads all players from AllPlayManager; the zone events below land here too, and
     * onZoneListUpdated does not use the zones it is given.
     */
    public final void refreshItems() {
        List<Object> items = new ArrayList<Object>();
        items.addAll(AllPlayManager.getInstance().getPlayers());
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
    public void onZoneListUpdated(List<Zone> zones) {
        refreshItems();
    }

    @Override
    public void onZonesRefreshed() {
        refreshItems();
    }

    /**
     * Keeps checkedStates aligned with items: new players get false and entries for IDs no longer
     * listed are dropped. Example: {A:true, B:false} with players A and C now listed becomes
     * {A:true, C:false}.
     */
    public final void removeStaleSelections() {
        List<String> currentPlayerIds = new ArrayList<String>();
        for (Object obj : items) {
            if (obj instanceof Player) {
                Player p = (Player) obj;
                if (!checkedStates.containsKey(p.getID())) {
                    checkedStates.put(p.getID(), false);
                }
                currentPlayerIds.add(p.getID());
            }
        }
        // Removal goes through the iterator, since removing from the map directly while iterating
        // would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, Boolean>> iterator = checkedStates.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> entry = iterator.next();
            String key = entry.getKey();
            if (!currentPlayerIds.contains(key)) {
                iterator.remove();
            }

        }
    }

    /**
     * Holds the player a row was built for; getView compares it before reusing the view.
     */
    public class PlayerViewHolder {
        public Player player;
        public TextView titleView;
        public CheckBox checkBox;

        public PlayerViewHolder(Player player, View view) {
            this.player = player;
            titleView = (TextView) view.findViewById(ViewIds.title);
            checkBox = (CheckBox) view.findViewById(ViewIds.checkbox);
            view.setTag(this);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public Player getPlayer() {
            return player;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

    public class NameViewHolder {
        public TextView titleView;

        public NameViewHolder(View view) {
            titleView = (TextView) view.findViewById(ViewIds.header_title);
            view.setTag(this);
        }

        public TextView getTitleView() {
            return titleView;
        }

    }

}
