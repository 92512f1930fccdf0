package unnamed

import android.content.Context
import com.valreVel.androidPlayerPro.R

/** Count and total duration of the media a DAO query matched. */
data class PlayStats(val mediaCount: Int, val duration: Long) {
    /** "12 songs, 48 minutes", as a playlist row shows it. */
    fun getSummary(context: Context): String {
        val minutes = (duration / 60_000L).toInt()
        return context.resources.getQuantityString(R.plurals.Nsongs, mediaCount, mediaCount.toString()) + ", " +
                context.resources.getQuantityString(R.plurals.Nminutes, minutes, minutes)
    }
}
