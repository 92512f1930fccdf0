package com.valreVel.cloudPlayer

import android.app.Activity

/**
 * TEMPORARY build stand-in for src/main/java/com/valreVel/cloudPlayer/SettingsActivity.java, which is in
 * the pom's excludes until it compiles (other issues); Kotlin, so that the exclude of the .java file
 * leaves it in. SyncService's notification opens it by class. Delete it when the real class compiles.
 */
class SettingsActivity : Activity()
