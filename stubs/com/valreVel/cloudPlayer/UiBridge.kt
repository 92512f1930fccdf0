// TEMPORARY BRIDGE, not a deliverable: classes that BaseActivity names and that sit in the cycle
// BaseActivity -> BasePlayerActivity -> RadioActivity/PodcastsActivity (issue [6/16] and the radio/podcast
// issues), and ArtworkService.refreshArtwork (ArtworkService.kt, still excluded, lacks it). Delete each
// class here when its real file compiles (and holds the member).
package com.valreVel.cloudPlayer

import android.content.Context

open class RadioActivity : BaseActivity()

open class PodcastsActivity : BaseActivity()

class ArtworkService {
    companion object {
        fun refreshArtwork(context: Context) {}
    }
}
