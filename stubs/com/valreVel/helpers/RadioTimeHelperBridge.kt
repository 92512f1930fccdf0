// TEMPORARY BRIDGE, not a deliverable: RadioTimeHelper.java (first commit) is still excluded; the media
// provider hands favourite stations from the cloud to its listener. Until it lands, none are applied.
// Delete when RadioTimeHelper compiles (its listener then implements Firestore's EventListener).
package com.valreVel.helpers

import android.content.Context
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class RadioTimeHelper {
    /** AudioPlayerService ([5/16]) starts a station's queue; the queue plays nothing until RadioTimeHelper lands. */
    class RadioPlayQueue(stationId: String) : com.valreVel.cloudPlayer.PlayQueue()

    class FavoritesListener(val context: Context) : EventListener<QuerySnapshot> {
        override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {}
    }
}
