package com.valreVel.cloudPlayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;

/**
 * TEMPORARY build stand-in for src/main/java/com/valreVel/cloudPlayer/MediaLibraryService.kt, which is
 * in the pom's excludes until it compiles (other issues). It holds only the calls SyncService, DbCallback and SettingsUtils
 * make (onDatabaseOpened and onVideosEnabled do nothing here): each asks the library service, by the action the real one handles, to import a file
 * (SCAN_URI) or to reconcile the AirSync database (SCAN_AIRSYNC). Delete it when the real class compiles.
 */
public class MediaLibraryService extends Service {
    public static final Controller controller = new Controller();

    public static class Controller {
        public void scanUri(Context context, Uri uri) {
            context.startService(new Intent(context, MediaLibraryService.class)
                    .setAction("com.valreVel.action.SCAN_URI").setData(uri));
        }

        public void onDatabaseOpened(Context context, boolean created) {
        }

        public void onVideosEnabled(Context context) {
        }

        public void scanAirSync(Context context, Parcelable parcelable) {
            Intent intent = new Intent(context, MediaLibraryService.class).setAction("com.valreVel.action.SCAN_AIRSYNC");
            if (parcelable != null)
                intent.putExtra("Parcelable", parcelable);
            context.startService(intent);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
