/*
 * Shows one row per player of the current zone, each with a name and a volume seek bar. User moves
 * on a bar are sent to that player and to the listener, and volume reports from players are copied
 * back onto the bars. Rows are found by scanning the ListView's child views for their ViewHolder
 * tag, so only rows that currently exist as children are updated. A per-player cache keeps the
 * latest known volume so rows bound later show it. Touch start and stop on every bar feed one
 * shared counter that reports the overall touch state, and while dragging is set the bars are
 * disabled and player reports only update the cache.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LayoutIds;
import unnamed.ViewIds;

public class VolumeListAdapter extends PlayerListAdapter implements AllPlayVolumeSeekBar.OnVolumeChangeListener {

    /**
     * Per-row state stored as the row view's tag; a recycled row gets a new player through
     * setPlayer and must then be rebound with bind.
     */
    public class ViewHolder implements SeekBar.OnSeekBarChangeListener
    {
        public Player player;
        public TextView nameText;
        public AllPlayVolumeSeekBar volumeBar;

        public ViewHolder(Player player, View view)
        {
            this.player = player;

            nameText = (TextView) view.findViewById(ViewIds.player_name);
            volumeBar = (AllPlayVolumeSeekBar) view.findViewById(ViewIds.volume_seek_bar);
        }

        public void setVolumeBarEnabled(boolean enabled) {
            volumeBar.setSeekEnabled(enabled);
        }

        public Player getPlayer()
        {
            return player;
        }

        public int getProgress()
        {
            return volumeBar.getProgress();
        }

        public boolean isTouched()
        {
            return volumeBar.isPressed();
        }

        public void setPlayer(Player player)
        {
            this.player = player;
        }

        /**
         * Logs every call but sends the volume only when the player allows volume control.
         */
        public final void applyVolume(int progress)
        {
            Log.v("AllPlayVolumeListAdapter", "setVolume(" + player.getDisplayName() + ", " + progress + ")");
            if (player.isVolumeEnabled()) {
                player.setVolume(progress);
            }
        }

        /**
         * The maximum is set before the progress so that SeekBar does not clamp the new volume
         * against the previous player's maximum when the row is reused.
         */
        public void bind()
        {
            nameText.setText(player.getDisplayName());

            volumeBar.setMax(player.getMaxVolume());
            volumeBar.setProgress(player.getVolume());
            volumeBar.setOnSeekBarChangeListener(this);

            updatePlayerVolumeEnabled();
        }

        /**
         * When volume control is disabled the bar keeps the value that bind gave it.
         */
        public void setVolumeDisplay(int volume)
        {
            if (player.isVolumeEnabled()) {
                volumeBar.setProgress(volume);
            }
        }

        /**
         * Disabled bars also get their progress drawable dimmed to alpha 100 out of 255.
         */
        public final void updatePlayerVolumeEnabled()
        {
            final boolean enabled = player.isVolumeEnabled();
            Log.d("AllPlayVolumeListAdapter", "updatePlayerVolumeEnabled with enabled " + enabled + " for player " + player.getDisplayName());

            volumeBar.setEnabled(enabled);
            if (enabled) {
                volumeBar.getProgressDrawable().setAlpha(255);
            } else {
                volumeBar.getProgressDrawable().setAlpha(100);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Only user moves are sent, so the setProgress calls in bind, setVolumeDisplay and
            // setPlayerVolume never echo a volume back to the player.
            if (fromUser) {
                applyVolume(progress);
                if (listener != null) {
                    listener.onPlayerVolumeSet(player, progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            trackTouch(true);
        }

        /**
         * The final position is sent again on release before the touch count is lowered, so the
         * listener hears the volume before it may hear that touching ended.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            applyVolume(seekBar.getProgress());
            if (listener != null) {
                listener.onPlayerVolumeSet(player, seekBar.getProgress());
            }
            trackTouch(false);
        }
    }

    public static interface VolumeListener
    {
        public void onPlayerVolumeSet(Player player, int volume);

        public void onTouchStateChanged(boolean touched);
    }

    /**
     * Changed only through setDragging; while true the bars are disabled and player reports skip
     * the visible rows.
     */
    public boolean dragging = false;
    /**
     * Number of bars currently pressed, raised on touch start and lowered on touch stop.
     */
    public Integer activeTouchCount = 0;
    public final VolumeListener listener;
    // Last known volume per player id, used to restore the bar when a row is rebound
    public final Map<String, Integer> volumesByPlayerId;
    public ListView listView;

    public VolumeListAdapter(Context context, ListView listView, VolumeListener listener)
    {
        super(context);

        this.listView = listView;
        this.listener = listener;

        // With no current zone the adapter starts with an empty list.
        List<Object> players = new ArrayList<Object>();
        if (AllPlayManager.getCurrentZone() != null) {
            players.addAll(AllPlayManager.getCurrentZone().getPlayers());
        }
        setItems(players);
        this.volumesByPlayerId = new HashMap<String, Integer>();
    }

    @Override
    public void setDragging(boolean dragging)
    {
        // Repeating the current state returns at once, so the rows are not walked again.
        if (dragging == this.dragging) return;
        
        this.dragging = dragging;

        Zone zone = AllPlayManager.getCurrentZone();
        if (zone == null) {
            return;
        }

        for (Player player : zone.getPlayers()) {
            ViewHolder holder = findViewHolder(player);
            if (holder != null)
            {    
             // Bars are locked while dragging and unlocked when it ends; this is separate from the
             // setEnabled state that updatePlayerVolumeEnabled sets from the player.
             holder.setVolumeBarEnabled(!dragging);
            }
        }

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Player player = null;
        // Items that are not Player objects leave player as null.
        Object item = items.get(position);
        if (item instanceof Player) {
            player = (Player) item;            
        }

        ViewHolder holder;
        // A recycled view is reused only when its tag is a ViewHolder; otherwise a fresh row is
        // inflated and tagged.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            convertView = inflater.inflate(LayoutIds.volume_list_item, parent, false);
            holder = new ViewHolder(player, convertView);
            convertView.setTag(holder);            
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.setPlayer(player);
        }

        holder.bind();

        // The first binding seeds the cache from the player; later bindings show the cached value
        // instead. For example, if the player reports 30 but an earlier report left 42 in the
        // cache, the bar shows 42.
        if (!volumesByPlayerId.containsKey(player.getID())) {
            volumesByPlayerId.put(player.getID(), player.getVolume());
        }
        holder.setVolumeDisplay(volumesByPlayerId.get(player.getID()));

        return convertView;
    }

    /**
     * Returns -1 when the player is null or has no row among the list's child views.
     */
    public int getPlayerProgress(Player player)
    {
        if (player == null) { return -1; }
                
        ViewHolder holder = findViewHolder(player);
        if (holder != null){
            return holder.getProgress();
        }

        return -1;
    }

    /**
     * Scans the list's child views in order, comparing players with equals, and returns the first
     * match or null.
     */
    public ViewHolder findViewHolder(Player player)
    {
        for (int i=0; i<listView.getChildCount(); i++){
            View view = listView.getChildAt(i);
            if (view != null && view.getTag() instanceof ViewHolder) {
                ViewHolder holder2 = (ViewHolder) view.getTag();
                if (holder2.getPlayer().equals(player)) {
                    return holder2;
                }
            }
        }

        return null;
    }

    public boolean isPlayerTouched(Player player)
    {
        if (player == null) { return false; }
                
        ViewHolder holder = findViewHolder(player);
        if (holder != null)
        {
            return holder.isTouched();
        }

        return false;
    }

    public void setPlayerVolume(Player player, final int volume)
    {
        if (player == null) { return; }
        
        // The cache is updated even when no row is found, so a row bound later shows this volume.
        volumesByPlayerId.put(player.getID(), volume);

        ViewHolder holder = findViewHolder(player);
        // A pressed bar is not moved, so a report does not fight the user's finger.
        if (holder != null && !holder.isTouched()) {
            holder.setVolumeDisplay(volume);
        }
    }

    // Counts active seek bar touches; the listener only hears about the first press and the last release
    public void trackTouch(boolean down)
    {
        boolean touched = false;
        synchronized (activeTouchCount) {
            if (down) {
                activeTouchCount++;
            } else {
                activeTouchCount--;
            }
            touched = activeTouchCount > 0;
            // Example: pressing bar A gives count 1 and reports true; pressing B gives 2 with no
            // report; releasing B gives 1 and reports true again; releasing A gives 0 and reports
            // false.
            if (activeTouchCount <= 1 && listener != null) {
                listener.onTouchStateChanged(touched);
            }
        }
    }

    @Override
    public void onPlayerVolumeChanged(final Player player)
    {
        // While dragging, player updates only refresh the cache; no bar is moved.
        if (!dragging) {
            // Goes through setPlayerVolume, which updates the cache and moves the visible bar
            // unless it is pressed.
            setPlayerVolume(player, player.getVolume());
        } else if (player != null) {
            volumesByPlayerId.put(player.getID(), player.getVolume());
        }
    }

    /**
     * This and the remaining callbacks do nothing, so zone or player list changes do not reload
     * the items here.
     */
    @Override
    public void onZoneChanged(Zone zone) {
    }

    @Override
    public void onPlayersChanged() {
    }

    @Override
    public void onPlayerListChanged(){
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String input) {
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
    }

    @Override
    public void onZoneListChanged(List<Zone> zones) {
    }

}
