package com.valreVel.providers;

import android.content.Context;
import android.net.Uri;

import com.valreVel.cloudPlayer.MediaLibraryService;

import java.io.File;

/** Library hooks for files that arrive outside the app's own imports. */
public final class MediaProviderUtils {
    /** An audio file the system scanner has just indexed goes into the library. */
    public static void onAudioFileScanned(Context context, String path) {
        MediaLibraryService.controller.scanUri(context, Uri.fromFile(new File(path)));
    }
}
