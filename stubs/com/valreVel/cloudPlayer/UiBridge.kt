// TEMPORARY BRIDGE, not a deliverable: classes that BaseActivity names and that sit in the cycle
// BaseActivity -> BasePlayerActivity -> RadioActivity/PodcastsActivity (issue [6/16] and the radio/podcast
// issues). Delete each class here when its real
// file compiles. (ArtworkService.refreshArtwork, which BaseActivity calls, is in DataLayerBridge.kt.)
package com.valreVel.cloudPlayer


open class RadioActivity : BaseActivity()

open class PodcastsActivity : BaseActivity()

/** HomeActivity.java (the launcher, [6/16], excluded while it waits for BasePlayerActivity): the sync notification,
 *  the widgets, the push messages and the onboarding open it by class. */
open class HomeActivity : android.app.Activity()
