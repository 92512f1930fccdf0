// TEMPORARY BRIDGE, not a deliverable: the constructor SettingsUtils calls on GoogleDriveClient, a first-commit
// file of issue [13/16] that doesn't compile yet (it needs WebServiceClient and Google sign-in helpers). It keeps
// the account it is given and does no network work. Delete this file when GoogleDriveClient.java compiles.
package unnamed

import android.content.Context

class GoogleDriveClient(@JvmField val context: Context, @JvmField val accountName: String?)
