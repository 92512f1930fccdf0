package com.valreVel.cloudPlayer;

import android.app.Activity;

/**
 * TEMPORARY build stand-in for the app's main screen, which no file holds yet (the launcher issue
 * writes it): SyncService's notification below API 26 opens it by class. Delete it when the real
 * class is written.
 */
public class HomeActivity extends Activity {
}
