package unnamed

import android.os.Parcelable

/** A Parcelable with no special contents (file descriptors), as the app's parcels are. */
interface KParcelable : Parcelable {
    override fun describeContents(): Int = 0
}
