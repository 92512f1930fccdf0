package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.os.Bundle;

import com.valreVel.androidPlayerPro.R;

/**
 * The launcher. A plain start (the launcher icon, the idle widget, a notification) opens the start
 * screen that the settings name: SettingsUtils.getDefaultScreen gives one of screenNames, and the
 * drawer item of the same index in screenIconIds opens it. The very first start shows the
 * onboarding screen instead, which opens this activity again when it is done. Opened with a file
 * (VIEW audio/*), a voice search (MEDIA_PLAY_FROM_SEARCH) or a player shortcut (PUI, UP_NEXT), it
 * stays: the player shell plays the request and shows the player.
 */
public class HomeActivity extends BasePlayerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if (savedInstanceState != null || (action != null && !Intent.ACTION_MAIN.equals(action))) {
            return;
        }
        if (FirstLaunchActivity.Companion.isFirstLaunch(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), FirstLaunchActivity.class));
            finish();
        } else {
            navigateToNavItem(getDefaultNavIndex());
        }
    }

    @Override
    public int getDefaultNavIndex() {
        String screen = SettingsUtils.getDefaultScreen(getApplicationContext());
        for (int i = 0; i < SettingsUtils.screenNames.length; i++) {
            if (SettingsUtils.screenNames[i].equals(screen)) {
                return SettingsUtils.screenIconIds[i];
            }
        }
        return R.id.nav_albums;
    }
}
