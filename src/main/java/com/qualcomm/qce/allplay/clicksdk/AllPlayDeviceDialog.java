/*
 * Runs a modal Android dialog for choosing AllPlay devices, grouping players into zones, editing
 * those zones, and setting master and per-player volume. One shared instance comes from
 * getInstance; its dismiss listener clears that instance and the shown flag so the next call
 * builds a fresh dialog. showMode switches among the four ViewMode values on the main thread by
 * swapping the ListView adapter and toggling the layouts. The seek bar and the hardware volume
 * keys drive the controller volume; in volume mode, master changes are spread across the zone's
 * players by updateVolumeAdapter. Zone and player callbacks from the manager re-render the dialog,
 * and the confirm button runs ZoneUpdateTask in the background before returning to the device
 * list.
 */
package com.qualcomm.qce.allplay.clicksdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.List;

import unnamed.LayoutIds;
import unnamed.MessageDialog;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Implements the adapters' and controller's listener interfaces so the adapters it creates, the
 * seek bar and zone notifications all call back into this one object.
 */
public class AllPlayDeviceDialog extends android.app.AlertDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		DeviceListAdapter.ZoneSelectListener, DeviceListAdapter.CompletionListener, GroupListAdapter.SelectionListener,
		AllPlayControllerInternal.ZoneListener, VolumeListAdapter.VolumeListener {

	/**
	 * Created lazily by getInstance and set back to null by the dismiss listener.
	 */
	public static AllPlayDeviceDialog sharedInstance;
	public AllPlayVolumeSeekBar volumeSeekBar;
	public TextView titleView;
	public Button groupButton;
	public ListView deviceList;
	/**
	 * Null until the first posted showMode runs, because the field has no initial value.
	 */
	public ViewMode viewMode;
	/**
	 * Holds a value only while the mode is AllPlayEditGroup; showMode clears it for every other
	 * mode, and ZoneUpdateTask reads it from a background thread.
	 */
	public Zone editingZone = null;
	public LinearLayout volumeLayout;
	public LinearLayout groupLayout;
	public Button confirmButton;
	public Button backButton;
	/**
	 * Master volume before the latest user change; it is the old value that updateVolumeAdapter
	 * scales from.
	 */
	public int lastVolume = 0;
	/**
	 * Set from isShowing only after a posted show has run, and cleared by dismiss and by the
	 * dismiss listener.
	 */
	public static Boolean dialogShown = false;
	public Context context;

	/**
	 * Device list, new-group picker, edit of an existing group, and per-player volume view.
	 */
	public enum ViewMode {
		AllPlayDevices,
		AllPlayGroup,
		AllPlayEditGroup,
		AllPlayVolume
	}

	/**
	 * The context is used only when the instance is created; later calls return the existing
	 * dialog whatever context they pass.
	 */
	public static AllPlayDeviceDialog getInstance(Context parentContext) {
		synchronized (AllPlayDeviceDialog.class) {
			if (sharedInstance == null) {
				sharedInstance = new AllPlayDeviceDialog(parentContext);
				sharedInstance.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setDialogShown(false);
						setSharedInstance(null);
					}
				});
			}
			return sharedInstance;
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one.
	 */
	public void showSafely() {
		// if dialog is already showing, don't show again
		synchronized (dialogShown) {
			if (!dialogShown) {
				// wait until we can safely do so, then set the dialogShown flag
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// a show posted earlier may already have run
						if (peekInstance().isShowing()) {
							return;
						}
						// show the dialog
						peekInstance().show();

						// resume the session
						AllPlayManager.getInstance().resume();

						// set the shown flag
						synchronized (getDialogShown()) {
							// The flag follows the real isShowing result rather than being forced
							// to true.
							setDialogShown(peekInstance().isShowing());
						}
					}
				});
			}
		}
	}

	public static Boolean getDialogShown() {
		return dialogShown;
	}

	public static Boolean setDialogShown(Boolean status) {
		return dialogShown = status;
	}

	/**
	 * Returns the current instance without creating one, so it can be null after a dismissal.
	 */
	public static AllPlayDeviceDialog peekInstance() {
		return sharedInstance;

	}

	public static AllPlayDeviceDialog setSharedInstance(AllPlayDeviceDialog dialog) {
		return sharedInstance = dialog;
	}

	/**
	 * Wires every control to this dialog and registers it for zone and player notifications with
	 * the manager.
	 */
	public AllPlayDeviceDialog(Context parentContext) {
		super(parentContext);

		this.context = parentContext;

		this.setIcon(null);

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflated with a null root because the dialog hosts the view through setView.
		View view = inflater.inflate(LayoutIds.ALLPLAY_DEVICE_DIALOG, null);

		volumeSeekBar = (AllPlayVolumeSeekBar) view.findViewById(ViewIds.VOLUME_SEEK_BAR);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		titleView = (TextView) view.findViewById(ViewIds.TITLE);

		groupButton = (Button) view.findViewById(ViewIds.GROUP_BUTTON);
		groupButton.setOnClickListener(this);

		deviceList = (ListView) view.findViewById(ViewIds.DEVICE_LIST);
		deviceList.setFastScrollEnabled(true);

		volumeLayout = (LinearLayout) view.findViewById(ViewIds.VOLUME_LAYOUT);
		groupLayout = (LinearLayout) view.findViewById(ViewIds.GROUP_LAYOUT);
		confirmButton = (Button) view.findViewById(ViewIds.CONFIRM_BUTTON);
		backButton = (Button) view.findViewById(ViewIds.BACK_BUTTON);
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		setView(view);
		// set a listener for zone/player changes
		AllPlayManager.getInstance().addZoneListener(this);

		// Tapping outside does not close the dialog; it closes through back, dismiss or
		// onCompleted.
		setCanceledOnTouchOutside(false);
		// Volume keys that onKeyDown passes to super, which happens when the manager is
		// unavailable, adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// shrink the title text if it wraps
		titleView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// A wrapped title shrinks to 80%, truncated to whole pixels: 41 px becomes (int)
				// 32.8 = 32 px. The listener removes itself after the first pre-draw, so the
				// shrink happens once even if the text still wraps.
				if (getTitleView(AllPlayDeviceDialog.this).getLineCount() > 1) {
					float textSize = getTitleView(AllPlayDeviceDialog.this).getTextSize();

					getTitleView(AllPlayDeviceDialog.this).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.8 * textSize));
				}
				// remove the listener so we don't do this resize on every change
				getTitleView(AllPlayDeviceDialog.this).getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	/**
	 * Static bridge that lets the inner ZoneUpdateTask switch modes.
	 */
	public static void applyMode(final AllPlayDeviceDialog dialog, final ViewMode mode) {
		dialog.showMode(mode);
	}

	public static Context getContext(AllPlayDeviceDialog dialog) {
		return dialog.context;
	}

	/**
	 * Sets the view mode and updates the views accordingly.
	 */
	public final void showMode(final ViewMode mode) {
		// Work is posted to the main looper, so callers on any thread may use this, but the mode
		// changes only after the runnable runs, not on return.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The outgoing adapter is deactivated before it is replaced and the new one is
				// activated at the end; the calls stay paired across mode switches.
				if (getDeviceList(AllPlayDeviceDialog.this).getAdapter() instanceof PlayerListAdapter) {
					((PlayerListAdapter) getDeviceList(AllPlayDeviceDialog.this).getAdapter()).deactivate();
				}
				setViewMode(AllPlayDeviceDialog.this, mode);
				if (getViewMode(AllPlayDeviceDialog.this) != ViewMode.AllPlayEditGroup) {
					setEditingZone(AllPlayDeviceDialog.this, null);
				} else {
					// Edit mode needs a zone; without one the dialog falls back to the new-group
					// picker.
					if (getEditingZone(AllPlayDeviceDialog.this) == null) {
						setViewMode(AllPlayDeviceDialog.this, ViewMode.AllPlayGroup);
					}
				}

				// The group button shows only in device mode, and the confirm/back layout shows
				// only in the two group modes.
				getGroupButton(AllPlayDeviceDialog.this).setVisibility((getViewMode(AllPlayDeviceDialog.this) ==
						ViewMode.AllPlayDevices ? View.VISIBLE : View.GONE));
				getGroupLayout(AllPlayDeviceDialog.this).setVisibility((getViewMode(AllPlayDeviceDialog.this) ==
								ViewMode.AllPlayGroup ||
								getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayEditGroup ?
								View.VISIBLE : View.GONE));
				// isShown also depends on the ancestors' visibility, so the volume layout becomes
				// visible whenever the group layout is not actually on screen; the device and
				// volume branches below override this.
				getVolumeLayout(AllPlayDeviceDialog.this).setVisibility(getGroupLayout(AllPlayDeviceDialog.this).isShown() ?
						View.GONE : View.VISIBLE);

				if (getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayDevices) {
					getVolumeLayout(AllPlayDeviceDialog.this).setVisibility(AllPlayManager.getInstance().isAvailable() ? View.VISIBLE : View.GONE);
					// Html.fromHtml lets the devices title string carry markup.
					getTitleView(AllPlayDeviceDialog.this).setText(Html.fromHtml(getContext(AllPlayDeviceDialog.this).getString(StringIds.ALLPLAY_DEVICES_TITLE)));
					// A new adapter is built on every switch; it reports zone picks to
					// onZoneSelected, which enters edit mode, and completion to onCompleted, which
					// dismisses.
					DeviceListAdapter deviceAdapter = new DeviceListAdapter(getContext(AllPlayDeviceDialog.this), (DeviceListAdapter.ZoneSelectListener) AllPlayDeviceDialog
							.this, (DeviceListAdapter.CompletionListener) AllPlayDeviceDialog.this);
					getDeviceList(AllPlayDeviceDialog.this).setAdapter(deviceAdapter);

					// Posts a second main-thread task that reapplies visibility and refreshes the
					// master volume.
					refreshGroupView(AllPlayDeviceDialog.this);

				} else if (getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayGroup) {
					getTitleView(AllPlayDeviceDialog.this).setText(getContext(AllPlayDeviceDialog.this).getString(StringIds.GROUP_TITLE));
					// A null zone makes the group adapter start a new group instead of editing
					// one.
					GroupListAdapter deviceAdapter = new GroupListAdapter(getContext(AllPlayDeviceDialog.this), null, (GroupListAdapter.SelectionListener) AllPlayDeviceDialog
							.this);
					getDeviceList(AllPlayDeviceDialog.this).setAdapter(deviceAdapter);

				} else if (getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayEditGroup) {
					getTitleView(AllPlayDeviceDialog.this).setText(getContext(AllPlayDeviceDialog.this).getString(StringIds.EDIT_GROUP_TITLE));
					GroupListAdapter deviceAdapter = new GroupListAdapter(getContext(AllPlayDeviceDialog.this), getEditingZone(AllPlayDeviceDialog.this), (GroupListAdapter
							.SelectionListener) AllPlayDeviceDialog.this);
					getDeviceList(AllPlayDeviceDialog.this).setAdapter(deviceAdapter);

				} else if (getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayVolume) {
					getVolumeLayout(AllPlayDeviceDialog.this).setVisibility(View.VISIBLE);
					getTitleView(AllPlayDeviceDialog.this).setText(getContext(AllPlayDeviceDialog.this).getString(StringIds.VOLUME_TITLE));
					VolumeListAdapter deviceAdapter = new VolumeListAdapter(getContext(AllPlayDeviceDialog.this), getDeviceList(AllPlayDeviceDialog.this), (VolumeListAdapter
							.VolumeListener) AllPlayDeviceDialog.this);
					getDeviceList(AllPlayDeviceDialog.this).setAdapter(deviceAdapter);
				}
				if (getDeviceList(AllPlayDeviceDialog.this).getAdapter() instanceof PlayerListAdapter) {
					((PlayerListAdapter) getDeviceList(AllPlayDeviceDialog.this).getAdapter()).activate();
				}
			}
		});
	}

	/**
	 * Show devices by default first
	 */
	@Override
	public void show() {
		Log.d("AllPlayDeviceDialog", "show()");
		if (AllPlayManager.getInstance().isAvailable() && AllPlayManager.getInstance().getController() != null) {
			volumeSeekBar.setMax(AllPlayManager.getInstance().getController().getMaxVolume());
			volumeSeekBar.setProgress(AllPlayManager.getInstance().getController().getVolume());
		}

		super.show();

		// Every show starts on the device list, whatever mode was last used.
		showMode(ViewMode.AllPlayDevices);
	}

	@Override
	public void dismiss() {
		dialogShown = false;
		// Releases the manager session that showSafely resumed when it showed the dialog.
		AllPlayManager.getInstance().release();
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		Log.d("AllPlayDeviceDialog", "onBackPressed()");
		if (viewMode != ViewMode.AllPlayDevices) {
			// only return to AllPlayDevices from other views
			// when in AllPlayDevices mode, onBackPressed() continues
			// to default behavior if the controller is enabled
			showMode(ViewMode.AllPlayDevices);
		} else if (AllPlayControllerInternal.getInstance().isEnabled()) {
			// If the controller is disabled, back in device mode is consumed and the dialog stays
			// open.
			super.onBackPressed();
		}
	}

	@Override
	public synchronized void onClick(View v) {
		if (v.getId() == ViewIds.GROUP_BUTTON) {
			// With fewer than two selected zones no group can be formed. For example, 1 of 1 zones
			// gives the all-selected message, and 1 of 3 asks the user to add devices.
			if ((AllPlayManager.getInstance().getZones().size() < 2)) {
				if (AllPlayManager.getInstance().getAllZones().size() == AllPlayManager.getInstance().getZones().size()) {
					final AlertDialog messageDialog = new MessageDialog(context, context.getString(StringIds.ALL_ZONES_SELECTED_TITLE), context.getString(StringIds
							.ALL_ZONES_SELECTED_MESSAGE));
					// The message dialog is built now but shown after the current click handling
					// finishes.
					v.post(new Runnable() {
						public void run() {
							messageDialog.show();
						}
					});

				} else {
					final AlertDialog messageDialog = new MessageDialog(context, context.getString(StringIds.ADD_DEVICES_TITLE), context.getString(StringIds
							.ADD_DEVICES_MESSAGE));
					v.post(new Runnable() {
						public void run() {
							messageDialog.show();
						}
					});
				}
			} else {
				editingZone = null;
				showMode(ViewMode.AllPlayGroup);
			}
		} else if (v.getId() == ViewIds.BACK_BUTTON) {
			editingZone = null;
			showMode(ViewMode.AllPlayDevices);
		} else if (v.getId() == ViewIds.CONFIRM_BUTTON) {
			// Only the group modes have a GroupListAdapter, so confirm does nothing elsewhere; the
			// mode passed to the task is the one at click time.
			if (getDeviceList(this).getAdapter() instanceof GroupListAdapter) {
				GroupListAdapter groupAdapter = (GroupListAdapter) getDeviceList(this).getAdapter();
				AsyncTask<Void, Void, Boolean> zoneTask = new ZoneUpdateTask(context, groupAdapter, viewMode);
				// From API 11 the thread pool executor lets this task run alongside other
				// AsyncTasks instead of queueing behind them.
				if (Build.VERSION.SDK_INT >= 11) {
					zoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
				} else {
					zoneTask.execute();
				}
			}
		}
	}

	@Override
	public void onZoneSelected(Zone z) {
		// Set before showMode because the posted runnable reads it later and falls back to group
		// mode if it is null.
		editingZone = z;
		showMode(ViewMode.AllPlayEditGroup);
	}

	@Override
	public void onSelectionCountChanged(int count) {
		// Editing may confirm with no selection, but a new group needs at least one: count 0 in
		// AllPlayGroup disables the button.
		confirmButton.setEnabled(viewMode == ViewMode.AllPlayEditGroup || count > 0);
	}

	@Override
	public void onCompleted() {
		dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("AllPlayDeviceDialog", "onKeyDown");
		int newVolume;
		// only adjust volume if we are connected / ready
		if (!AllPlayManager.getInstance().isAvailable()) {
			return super.onKeyDown(keyCode, event);
		}

		// Each key press moves the controller volume by one step, clamped to [0, max], and returns
		// true so the system volume is left alone; at 0, a down press stays at 0.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			showGroupVolumeIfNeeded();
			newVolume = AllPlayManager.getInstance().getController().getVolume() - 1;
			if (newVolume < 0) {
				newVolume = 0;
			}
			AllPlayManager.getInstance().getController().setVolume(newVolume);
			return true;
		} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			showGroupVolumeIfNeeded();
			newVolume = AllPlayManager.getInstance().getController().getVolume() + 1;
			if (newVolume > AllPlayManager.getInstance().getController().getMaxVolume()) {
				newVolume = AllPlayManager.getInstance().getController().getMaxVolume();
			}
			AllPlayManager.getInstance().getController().setVolume(newVolume);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switches from the device list to the group volume view when the current zone has several players
	 */
	public final void showGroupVolumeIfNeeded() {
		Log.d("AllPlayDeviceDialog", "showGroupVolumeIfNeeded");
		// Only the device list switches; a single-player zone keeps the device view because there
		// is nothing to spread.
		if (viewMode == ViewMode.AllPlayDevices && AllPlayManager.getInstance().isAvailable()) {
			Zone working = AllPlayManager.getInstance().getController().getCurrentZone();
			if (working != null && working.getPlayers().size() > 1) {
				showMode(ViewMode.AllPlayVolume);
			}
		}
	}

	public final void updateGroupAndVolumeView() {
		Log.d("AllPlayDeviceDialog", "updateGroupAndVolumeView");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				getGroupButton(AllPlayDeviceDialog.this).setVisibility(getViewMode(AllPlayDeviceDialog.this) ==
						ViewMode.AllPlayDevices ? View.VISIBLE : View.GONE);

				// The volume layout shows only when the manager is available and the mode is
				// devices or volume.
				getVolumeLayout(AllPlayDeviceDialog.this).setVisibility((AllPlayManager.getInstance().isAvailable()
						&& (getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayDevices
						|| getViewMode(AllPlayDeviceDialog.this) == ViewMode.AllPlayVolume)) ? View.VISIBLE : View.GONE);
				if (AllPlayManager.getInstance().isAvailable())
					refreshMasterVolume(AllPlayDeviceDialog.this);
			}
		});
	}

	public final void updateMasterVolume() {
		Log.d("AllPlayDeviceDialog", "updateMasterVolume for zone");
		// Off the main thread it re-posts itself and returns, so the seek bar is touched only on
		// the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateMasterVolume();
				}
			});
			return;
		}
		if(!(AllPlayManager.getInstance().isAvailable() && AllPlayManager.getInstance().getController().getCurrentZone() != null)) {
			return;
		}
		// While the user holds the bar, incoming zone values are ignored so they do not fight the
		// drag.
		if (volumeSeekBar.isPressed()) {
			return;
		}

		Zone zone = AllPlayManager.getInstance().getController().getCurrentZone();
		// The zone is fetched a second time here, so it is checked again.
		if (zone == null)
			return;

		volumeSeekBar.setMax(zone.getMaxVolume());
		volumeSeekBar.setProgress(zone.getVolume());

		updatePlayerVolumeBar(zone.isVolumeEnabled());
	}

	public final void updatePlayerVolumeBar(boolean enable) {
		Log.d("AllPlayDeviceDialog", "updatePlayerVolumeBar with enabled : " + enable);
		volumeSeekBar.setEnabled(enable);
		// Alpha 255 is fully opaque; 100 dims the bar to about 39% to show volume control is
		// disabled.
		if (enable)
			volumeSeekBar.getProgressDrawable().setAlpha(255);
		else
			volumeSeekBar.getProgressDrawable().setAlpha(100);
	}

	public static void refreshMasterVolume(AllPlayDeviceDialog dialog) {
		dialog.updateMasterVolume();
	}

	public static void refreshGroupView(AllPlayDeviceDialog dialog) {
		dialog.updateGroupAndVolumeView();
	}

	/**
	 * Spreads a master change across the zone's players; it runs only in volume mode with a
	 * VolumeListAdapter and returns on a no-op or an out-of-range value.
	 */
	public final void updateVolumeAdapter(int oldValue, int newValue) {
		// individual players are only adjusted while the volume view is shown
		if (viewMode != ViewMode.AllPlayVolume) {
			return;
		}

		if (!(deviceList.getAdapter() instanceof VolumeListAdapter)) {
			return;
		}

		VolumeListAdapter adapter = (VolumeListAdapter) deviceList.getAdapter();
		int maxVolume = volumeSeekBar.getMax();

		if (oldValue == newValue || newValue > maxVolume || newValue < 0) {
			return;
		}

		Zone zone = AllPlayManager.getInstance().getController().getCurrentZone();
		if (zone == null) {
			return;
		}

		Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] master volume " + newValue);

		List<Player> players = zone.getPlayers();

		// Lowering scales each player proportionally toward zero: with max 100 and 50→25,
		// changeRatio is 0.5 and a player at 80 goes to 40.
		double oldRatio = (double) oldValue / (double) maxVolume;
		double newRatio = (double) newValue / (double) maxVolume;

		// Raising works on the distance to the top instead, so players move proportionally toward
		// their maximum.
		if (oldValue < newValue) {
			oldRatio = 1.0 - oldRatio;
			newRatio = 1.0 - newRatio;
		}

		// calculate the change
		double changeRatio = (oldRatio != 0) ? newRatio / oldRatio : 0;

		for (Player player : players) {
			int playerProgress = adapter.getPlayerProgress(player);
			// skip players without a known volume
			if (playerProgress < 0) {
				continue;
			}

			// get individual player ratio
			double playerRatio = (double) playerProgress / player.getMaxVolume();

			// reverse ratio if necessary
			if (oldValue < newValue) {
				// Each player's ratio uses that player's own maximum, while the master ratios use
				// the seek bar's max.
				playerRatio = (playerRatio == 1.0) ? 0.0 : (1.0 - playerRatio);
			}

			// apply change
			double updatedRatio = changeRatio * playerRatio;

			// un-reverse ratio if necessary
			if (oldValue < newValue) {
				// Raising 50→75 of 100 gives change 0.5; a player at 20 reverses to 0.8, scales to
				// 0.4 and un-reverses to 0.6, which is 60.
				updatedRatio = (updatedRatio == 0) ? 1.0 : 1.0 - updatedRatio;
			}

			// calculate volume for player based on ratio
			int newPlayerVolume = (int) Math.floor(updatedRatio * player.getMaxVolume() + 0.5);

			// only update player if the volume changed
			if (newPlayerVolume != playerProgress) {
				Log.d("AllPlayDeviceDialog", "[updateVolumeAdapter] update player " + player.getDisplayName() + " to volume " + newPlayerVolume);
				adapter.setPlayerVolume(player, newPlayerVolume);
			}
		}
	}

	/**
	 * Tells the current adapter, when it listens for volume changes, whether the master bar is
	 * being dragged.
	 */
	public final void setTrackingTouch(boolean val) {
		if (deviceList.getAdapter() instanceof AllPlayVolumeSeekBar.OnVolumeChangeListener) {
			((AllPlayVolumeSeekBar.OnVolumeChangeListener) deviceList.getAdapter()).setTracking(val);
		}
	}

	@Override
	public void onPlayerVolumeChanged(Player player) {
		if (!AllPlayManager.getInstance().isAvailable()) {
			return;
		}
		if (volumeSeekBar.isPressed()) {
			return;
		}
		// the player's own volume bar is being adjusted
		if (deviceList.getAdapter() instanceof VolumeListAdapter && ((VolumeListAdapter) deviceList.getAdapter()).isPlayerBeingAdjusted(player)) {
			return;
		}
		updateMasterVolume();
	}

	@Override
	public void onPlayerVolumeSet(Player player, int newVolume) {
		if (player == null) {
			return;
		}
		updateMasterVolume();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.d("AllPlayDeviceDialog", "onProgressChanged");
		// Programmatic setProgress calls from updateMasterVolume return here, so they never write
		// back to the controller.
		if (fromUser) {
			// Players are scaled from the previous value before lastVolume moves: dragging
			// 50→48→45 scales with (50,48) and then (48,45).
			updateVolumeAdapter(lastVolume, progress);
			setTrackingTouch(true);
		} else {
			return;
		}

		AllPlayManager.getInstance().getController().setVolume(progress);
		lastVolume = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d("AllPlayDeviceDialog", "onStartTrackingTouch");
		// Records the drag's starting value as the baseline for the first onProgressChanged.
		lastVolume = seekBar.getProgress();
		showGroupVolumeIfNeeded();
		setTrackingTouch(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		setTrackingTouch(false);
	}

	/**
	 * An inner class, so it reads the dialog's editingZone and switches its mode through the outer
	 * instance.
	 */
	public class ZoneUpdateTask extends AsyncTask<Void, Void, Boolean> {
		public Context context;
		public ProgressDialog progressDialog;
		public long startTime;
		public GroupListAdapter deviceAdapter;
		public ViewMode mode;

		public ZoneUpdateTask(Context ctx, GroupListAdapter adapter, ViewMode mode) {
			super();
			this.context = ctx;
			this.deviceAdapter = adapter;
			this.mode = mode;
		}

		@Override
		public void onPreExecute() {
			Log.v("ZoneTask", "onPreExecute()");
			try {
				// A failure to show the non-cancelable progress dialog is only logged; the task
				// still runs and startTime is still recorded.
				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(context.getString(StringIds.SAVING_MESSAGE));
				progressDialog.show();
			} catch (Exception e) {
				Log.e("ZoneTask", "[onPreExecute] " + e.toString());
			}
			startTime = System.currentTimeMillis();
		}


		@Override
		public Boolean doInBackground(Void... params) {
			// Create or edit the zone from the selected players
			Boolean result = false;
			// The result is true whenever an adapter was given, whatever createZone or editZone
			// did; the mode captured at click time chooses create or edit.
			if (deviceAdapter != null) {
				List<Player> players = deviceAdapter.getSelectedPlayers();
				if (mode == ViewMode.AllPlayGroup) {
					AllPlayManager.getInstance().createZone(players);
				} else if (mode == ViewMode.AllPlayEditGroup) {
					AllPlayManager.getInstance().editZone(getEditingZone(AllPlayDeviceDialog.this), players);
				}
				result = true;
			}
			return result;
		}


		@Override
		public void onPostExecute(Boolean result) {
			// if the task finished within a second, wait one more second before closing the progress dialog
			long delay = (System.currentTimeMillis() - startTime < 1000) ? 1000 : 0;
			// onPostExecute runs on the UI thread, so the wait is posted to keep the UI responsive.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						Log.e("ZoneTask", "[onPostExecute] " + e.toString());
					}

					// After saving, the dialog always goes back to the device list, where a new
					// adapter reflects the changed zones.
					applyMode(AllPlayDeviceDialog.this, ViewMode.AllPlayDevices);
				}
			}, delay);
		}
	}

	@Override
	public void onPlayerVolumeEnabledChanged(Player player, boolean enabled) {
		Log.d("AllPlayDeviceDialog", "onAllPlayPlayerVolumeEnabledChangedNotification");
		// In volume mode the adapter is rebuilt so the player rows reflect the new enabled state.
		updateGroupAndVolumeView();
		if (viewMode == ViewMode.AllPlayVolume) {
			showMode(ViewMode.AllPlayVolume);
		}
	}

	@Override
	public void onZoneChanged(Zone zone) {
		Log.d("AllPlayDeviceDialog", "onZoneChanged");
		if (viewMode == ViewMode.AllPlayVolume) {
			// with no current zone, or when the current zone has only one player, return to the device list
			if (AllPlayManager.getInstance().getController().getCurrentZone() == null ||
					(zone.equals(AllPlayManager.getInstance().getController().getCurrentZone()) && zone.getPlayers().size() == 1)) {
				showMode(ViewMode.AllPlayDevices);
			} else {
				// Re-entering volume mode rebuilds the adapter for the changed zone.
				showMode(viewMode);
			}
		}
		updateMasterVolume();
	}

	/**
	 * Input selector, playlist, touch state and other-zone notifications are ignored here; their
	 * bodies are empty.
	 */
	@Override
	public void onPlayerInputSelectorChanged(Player player, String mode) {

	}

	@Override
	public void onPlaylistStateChanged() {

	}

	@Override
	public void onTouchStateChanged(boolean touchEnabled) {

	}

	@Override
	public void onAvailableZonesChanged(List<Zone> zones) {
		// if the current zone is gone, return to the device list
		if (viewMode == ViewMode.AllPlayVolume && AllPlayManager.getInstance().getController().getCurrentZone() == null) {
			showMode(ViewMode.AllPlayDevices);
		}
		updateGroupAndVolumeView();
	}

	@Override
	public void onOtherZoneStateChanged() {

	}

	@Override
	public void onPlayerInterruptibleChanged(Player player, boolean interruptible) {
		Log.d("AllPlayDeviceDialog", "onPlayerInterruptibleChanged");
		onZoneChanged(AllPlayManager.getInstance().getController().getCurrentZone());
	}

	@Override
	public void onPlayerPartyModeEnabledChanged(Player player, boolean enabled) {
		Log.d("AllPlayDeviceDialog", "onZoneEnabledChanged");
		onZoneChanged(AllPlayManager.getInstance().getController().getCurrentZone());
	}

	/**
	 * Static accessors used by the anonymous runnables and the inner task; the setters return the
	 * value they assign.
	 */
	public static Button getGroupButton(AllPlayDeviceDialog dialog) {
		return dialog.groupButton;
	}

	public static ViewMode getViewMode(AllPlayDeviceDialog dialog) {
		return dialog.viewMode;
	}

	public static LinearLayout getVolumeLayout(AllPlayDeviceDialog dialog) {
		return dialog.volumeLayout;
	}

	public static LinearLayout getGroupLayout(AllPlayDeviceDialog dialog) {
		return dialog.groupLayout;
	}

	public static Zone getEditingZone(AllPlayDeviceDialog dialog) {
		return dialog.editingZone;
	}

	public static Zone setEditingZone(AllPlayDeviceDialog dialog, Zone zone) {
		return dialog.editingZone = zone;
	}

	public static ViewMode setViewMode(AllPlayDeviceDialog dialog, ViewMode viewMode) {
		return dialog.viewMode = viewMode;
	}

	public static ListView getDeviceList(AllPlayDeviceDialog dialog) {
		return dialog.deviceList;
	}

	public static TextView getTitleView(AllPlayDeviceDialog dialog) {
		return dialog.titleView;
	}
}
