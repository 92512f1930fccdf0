/*
 * Shows the player over the lock screen with a clock that is refreshed at each whole minute.
 * onCreate sets the window flags and low-profile system UI before calling the base class, then
 * wires the unlock button to the shared control listener. onResume either finishes the activity or
 * starts the clock by posting message 643453. handleBillingMessage draws the time and reposts the
 * same message for the next minute, and onPause removes it so the loop stops while hidden.
 */
package com.valreVel.cloudPlayer;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valreVel.androidPlayerPro.R;

import java.util.Calendar;

public class LockPlayerActivity extends BasePlayerActivity {
    public TextView timeView = null;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_lock_player;
    }

    @Override
    public void onBackPressed() {
        super.exitToBackground();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Window window = getWindow();

        // These flags let the window show above the keyguard and dismiss a non-secure one; they
        // are added before the base class's onCreate runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        super.onCreate(savedInstanceState);

        timeView = findViewById(R.id.lock_time);
        findViewById(R.id.button_unlock).setOnClickListener(mControlClickListener);
    }

    @Override
    public void onPause() {
        // Dropping the pending tick here ends the self-reposting clock loop; onResume posts a new
        // one.
        mainHandler.removeMessages(643453);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean exit = false;

        // isDeviceSecure and isDeviceLocked exist only from API 23, so on older versions the
        // activity always stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // A secure device that is already unlocked has no lock screen to cover, so the
            // activity finishes instead of starting the clock.
            if (km.isDeviceSecure()) {
                if (!km.isDeviceLocked()) {
                    exit = true;
                }
            }
        }

        if (exit) {
            finish();
        } else {
            postToMain(643453);
        }
    }

    @Override
    public boolean handleBillingMessage(Message msg) {
        Context context = getApplicationContext();
        switch (msg.what) {
            case 643453:
                Calendar now = Calendar.getInstance();
                long nowMillis = now.getTimeInMillis();
                String date = DateUtils.formatDateTime(context, nowMillis,
                                DateUtils.FORMAT_SHOW_TIME);
                // keep only the part before the first space, e.g. without an AM/PM marker
                int spaceIndex = date.indexOf(' ');
                if (spaceIndex != -1) {
                    date = date.substring(0, spaceIndex);
                }
                timeView.setText(date);
                // Rounds up to the next whole minute: at 10:15:42.300, adding a minute gives
                // 10:16:42.300, and zeroing seconds and milliseconds gives 10:16:00.000, about
                // 17.7 s away.
                now.setTimeInMillis(nowMillis + DateUtils.MINUTE_IN_MILLIS);
                now.set(Calendar.MILLISECOND, 0);
                now.set(Calendar.SECOND, 0);
                // The delay is measured against a fresh clock reading, so time spent formatting is
                // not added to it.
                postToMainDelayed(643453, now.getTimeInMillis() - System.currentTimeMillis());
                return true;
        }

        return super.handleBillingMessage(msg);
    }

}
