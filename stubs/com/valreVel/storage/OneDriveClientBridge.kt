// TEMPORARY BRIDGE, not a deliverable: the constructor SettingsUtils calls on OneDriveClient, a first-commit
// file of issue [13/16] that doesn't compile yet (it needs WebServiceClient and its helpers). It keeps the
// tokens it is given and does no network work. Delete this file when OneDriveClient.java compiles.
package com.valreVel.storage

import android.content.Context

class OneDriveClient(
    @JvmField val context: Context,
    @JvmField val refreshToken: String?,
    @JvmField val accessToken: String?,
    @JvmField val expiresAt: Long,
    @JvmField val business: Boolean
)
