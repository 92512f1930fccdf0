// TEMPORARY BRIDGE, not a deliverable: NGPodcastProvider.java (first commit) is still excluded; the media
// provider hands podcast snapshots from the cloud to its listener. Until it lands, none are applied.
// Delete when NGPodcastProvider compiles (its listener then implements Firestore's EventListener).
package com.valreVel.providers

import android.content.Context
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

class NGPodcastProvider {
    class PodcastSnapshotListener(val context: Context, val initialSnapshot: Boolean) : EventListener<QuerySnapshot> {
        override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {}
        fun cancel() {}
    }
}
