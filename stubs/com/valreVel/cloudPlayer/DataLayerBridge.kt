// TEMPORARY BRIDGE, not a deliverable: members that the media data layer (db/, providers/, unnamed DAOs)
// calls on classes that other issues bring into the build. SettingsUtils.java, DownloadService.java and
// MediaLibraryService*.kt are first-commit files still excluded (and lack these members); TagEditor is
// issue [11/16]'s. Delete each class here when its real file compiles and holds the member.
package com.valreVel.cloudPlayer

import android.content.Context
import com.google.android.exoplayer2.audio.SuperSoundProcessor
import unnamed.AppPreferences
import unnamed.NetworkUtils
import unnamed.PremiumUtils

object SettingsUtils {
    /** Downloads start only when the user enabled them; the core developer's SettingsUtils reads the setting. */
    @JvmStatic fun isDownloadEnabled(context: Context): Boolean = false

    // Playback settings ([5/16]): keys and defaults as SettingsUtils.java reads them.
    @JvmStatic fun getBookmarkThreshold(context: Context): Int = AppPreferences.getInt(context, "BookmarkThreshold", 10)
    @JvmStatic fun getStreamingCache(context: Context): Int = AppPreferences.getInt(context, "StreamingCache", 100)
    @JvmStatic fun getSuperSoundConfig(context: Context): SuperSoundProcessor.Config {
        val saved = AppPreferences.getString(context, "SuperSoundConfig", null)
        return if (saved == null || !PremiumUtils.canUseSuperSound(context)) SuperSoundProcessor.Config.a().a() else SuperSoundProcessor.Config.fromJson(saved)
    }
    @JvmStatic fun canUseData(context: Context): Boolean = NetworkUtils.isConnected(context)
    @JvmStatic fun isBluetoothAutoplay(context: Context): Boolean = AppPreferences.getBoolean(context, "BluetoothAutoplay", false)
    @JvmStatic fun isBookmarking(context: Context): Boolean = AppPreferences.getBoolean(context, "Bookmarking", true)
    @JvmStatic fun isGaplessPlayback(context: Context): Boolean = AppPreferences.getBoolean(context, "GaplessPlayback", true) && PremiumUtils.isPremium(context)
    @JvmStatic fun isHeadsetAutoplay(context: Context): Boolean = AppPreferences.getBoolean(context, "HeadsetAutoplay", false)
    @JvmStatic fun isLastFmScrobble(context: Context): Boolean = AppPreferences.getBoolean(context, "LastFmScrobble", false)
    @JvmStatic fun isLockPlayer(context: Context): Boolean = AppPreferences.getBoolean(context, "LockPlayer", false) && PremiumUtils.isPremium(context)
    @JvmStatic fun isRememberShuffle(context: Context): Boolean = AppPreferences.getBoolean(context, "RememberShuffle", false)
    @JvmStatic fun isRespectAudioDucking(context: Context): Boolean = AppPreferences.getBoolean(context, "RespectAudioDucking", true)
    @JvmStatic fun isRespectAudioFocus(context: Context): Boolean = AppPreferences.getBoolean(context, "RespectAudioFocus", true)
    @JvmStatic fun isSkipSilence(context: Context): Boolean = AppPreferences.getBoolean(context, "SkipSilence", false)
    @JvmStatic fun setSkipSilence(context: Context, skipSilence: Boolean) = AppPreferences.putBoolean(context, "SkipSilence", skipSilence)
}

object DownloadService {
    @JvmStatic fun start(context: Context) {}
}

class MediaLibraryService {
    class Controller {
        fun onDatabaseOpened(context: Context, created: Boolean) {}
    }

    companion object {
        @JvmField val controller = Controller()
    }
}
