// TEMPORARY BRIDGE, not a deliverable: stands in for com/valreVel/media/DTMediaSource.java (the app's
// own media source for formats the player does not take; still excluded, it is written against R8
// names of ExoPlayer). AudioPlayerService ([5/16]) creates it with (context, uri, headers). Until the
// real file compiles, the media is read as a plain progressive source. Delete this file then.
package com.valreVel.media

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.CompositeMediaSource
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

class DTMediaSource(context: Context, uri: Uri, headers: Map<String, String>?) : CompositeMediaSource<Void?>() {
    private val source: MediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context,
        DefaultHttpDataSource.Factory().apply { if (headers != null) setDefaultRequestProperties(headers) }))
        .createMediaSource(MediaItem.fromUri(uri))

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        prepareChildSource(null, source)
    }

    override fun onChildSourceInfoRefreshed(id: Void?, mediaSource: MediaSource, timeline: Timeline) = refreshSourceInfo(timeline)
    override fun getMediaItem(): MediaItem = source.mediaItem
    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        source.createPeriod(id, allocator, startPositionUs)
    override fun releasePeriod(mediaPeriod: MediaPeriod) = source.releasePeriod(mediaPeriod)
}
