/*
 * Starts playback when an A2DP device reports it has connected, but only if the Bluetooth autoplay
 * setting is on and no phone call is active. Playback goes through the shared
 * MediaSessionConnection, which may not be connected yet. A one-time observer therefore waits for
 * its connected flag to turn true, removes itself, and then sends play.
 */
package com.valreVel.cloudPlayer

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import androidx.lifecycle.Observer

class BluetoothStateChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action!!
        Log.d(TAG, "onReceive: $action")
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action) {
            val extra =
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
            if (extra == BluetoothProfile.STATE_CONNECTED &&
                SettingsUtils.isBluetoothAutoplay(context)
            ) {
                // If reading the call state fails, the error is logged and autoplay goes ahead.
                try {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val callState = tm.callState
                    if (callState != TelephonyManager.CALL_STATE_IDLE) {
                        Log.d(TAG, "call state is not idle, aborting autoplay")
                        return
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "call state check error", e)
                }

                val mediaSessionConnection = MediaSessionConnection.Companion.getInstance(context)
                // Starts playback once the media session is connected, then stops observing
                lateinit var observer: Observer<Boolean>
                observer = Observer<Boolean> { connected ->
                    if (connected == true) {
                        val liveData = mediaSessionConnection.connected
                        liveData.removeObserver(observer)
                        mediaSessionConnection.transportControls?.play()
                    }
                }
                mediaSessionConnection.connected
                    .observeForever(observer)
            }
        }
    }

    companion object {
        private const val TAG = "BluetoothStateChangeReceiver"
    }
}
