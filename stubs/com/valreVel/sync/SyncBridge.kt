// TEMPORARY BRIDGE, not a deliverable: SyncService.java (still excluded) opens HomeActivity, which needs
// BaseActivity, which starts the sync service: a cycle. Delete when SyncService.java compiles.
package com.valreVel.sync

import android.content.Context

object SyncService {
    @JvmStatic fun startSyncService(context: Context) {}
}
