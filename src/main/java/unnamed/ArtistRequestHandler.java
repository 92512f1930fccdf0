/*
 * init takes ExoPlayer's timestamp adjuster, extractor output and track-id generator, and consume
 * takes payload bytes as a ParsableByteArray.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public interface ArtistRequestHandler {
    void consume(ParsableByteArray data);

    void init(TimestampAdjuster timestampSource, ExtractorOutput outputFactory, TsPayloadReader.TrackIdGenerator idGenerator);
}
