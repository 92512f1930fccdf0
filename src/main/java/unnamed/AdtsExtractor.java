package unnamed;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ConstantBitrateSeekMap;
import com.google.android.exoplayer2.extractor.SeekMap;

import java.io.EOFException;
import java.io.IOException;

import org.checkerframework.checker.nullness.qual.RequiresNonNull;

/**
 * Extracts data from ADTS bitstreams.
 */
public final class AdtsExtractor implements Extractor {

  /**
   * Factory for {@link AdtsExtractor} instances.
   */
  public static final ExtractorsFactory FACTORY = ExtractorFactories.ADTS;

  /**
   * Flag to force enable seeking using a constant bitrate assumption in cases where seeking would
   * otherwise not be possible.
   */
  public static final int FLAG_ENABLE_CONSTANT_BITRATE_SEEKING = 1;

  /**
   * read() takes in at most this many bytes per call, and sampleBuffer is sized to match.
   */
  private static final int MAX_PACKET_SIZE = 2 * 1024;
  /**
   * How many bytes to search within a stream for an ADTS sync word.
   */
  private static final int MAX_SNIFF_BYTES = 8 * 1024;

  /**
   * Compared with the first three peeked bytes read as a 24-bit value. A match means a 10-byte tag
   * header sits at the current position.
   */
  private static final int ID3_TAG = 0x00494433;

  public final int flags;
  public final AdtsReader reader;
  public final Request2 sampleBuffer;
  public final Request2 scratch;
  public final ParsableBitArray adtsBitArray;

  public Metadata output;

  public long firstFramePosition;
  public int averageFrameSize;

  public boolean headerWritten;
  public boolean outputSent;
  public boolean scanned;

  public long timeUs;

  /** Creates a new extractor for ADTS bitstreams. */
  public AdtsExtractor() {
    this(0);
  }

  /**
   * Creates a new extractor for ADTS bitstreams, with the specified flags set.
   *
   * @param flags Flags that control the extractor's behavior.
   */
  public AdtsExtractor(int flags) {
    this.flags = flags;
    reader = new AdtsReader(/* isId3Enabled= */ true);
    sampleBuffer = new Request2(MAX_PACKET_SIZE);
    firstFramePosition = -1;
    averageFrameSize = -1;
    // Ten bytes is the largest peek, the tag header in skipId3Tag. adtsBitArray wraps this same
    // array, so peeks into scratch are visible to it.
    scratch = new Request2(10);
    adtsBitArray = new ParsableBitArray(scratch.getData());
  }

  public static Extractor[] createExtractors() {
    return newExtractorArray();
  }

  public static Extractor[] newExtractorArray() {
    return new Extractor[] {new AdtsExtractor()};
  }

  // Extractor implementation.

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // Returns true only after four sync words in a row whose preceding frames total more than 188
    // bytes. It gives up once the scan start has moved MAX_SNIFF_BYTES past the first frame.
    int startPosition = skipId3Tag(input);
    int headerPosition = startPosition;
    int validFramesCount = 0;
    int validFramesSize = 0;
    while (true) {
      input.peekFully(scratch.getData(), 0, 2);
      scratch.setPosition(0);

      if (!AdtsReader.isAdtsSyncWord(scratch.readUnsignedShort())) {
        // Invalid syncword; retry from the next byte.
        input.resetPeekPosition();
        // A mismatch restarts the scan one byte later and drops the frames counted so far.
        if (++headerPosition - startPosition >= MAX_SNIFF_BYTES) {
          return false;
        }
        input.advancePeekPosition(headerPosition);
        // Reset the count of valid frames.
        validFramesCount = 0;
        validFramesSize = 0;
      } else {
        // The size is tested before this frame is added, so it covers the earlier frames only. For
        // example, three 64-byte frames give 192, and the fourth sync word returns true.
        if (++validFramesCount >= 4 && validFramesSize > 188) {
          return true;
        }
        input.peekFully(scratch.getData(), 0, 4);
        adtsBitArray.setPosition(14);
        int frameSize = adtsBitArray.readBits(13);
        // When frameSize <= 6 bytes, the stream could be corrupted or the file may be invalid.
        if (frameSize <= 6) {
          return false;
        }
        // Six bytes of this frame have been peeked already (2 for the sync word, then 4), so this
        // lands on the next frame's start.
        input.advancePeekPosition(frameSize - 6);
        validFramesSize += frameSize;
      }
    }
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
    // init() must run before the first read().
    Assertions.checkNotNull(output);
    long inputLength = input.getLength();
    // Constant bitrate seeking needs both the flag and a known input length.
    boolean canUseConstantBitrateSeeking =
        (flags & FLAG_ENABLE_CONSTANT_BITRATE_SEEKING) != 0 && inputLength != -1L;

    if (canUseConstantBitrateSeeking) {
      estimateAverageFrameSize(input);
    }

    int bytesRead = input.read(sampleBuffer.getData(), 0, MAX_PACKET_SIZE);
    boolean readEnded = bytesRead == -1;

    // This runs before the end-of-input return, so a seek map is still sent when the input is
    // empty.
    maybeOutputSeekMap(inputLength, canUseConstantBitrateSeeking, readEnded);

    if (readEnded) {
      return -1;
    }

    sampleBuffer.setPosition(0);
    sampleBuffer.setLimit(bytesRead);

    // The sample starts once after construction and again after each seek, at the time given to
    // seek().
    if (!headerWritten) {
      reader.startSample(timeUs, 4);
      headerWritten = true;
    }

    reader.consume(sampleBuffer);

    return 0;
  }

  @Override
  public void seek(long position, long timeUs) {
    headerWritten = false;
    reader.seek();
    this.timeUs = timeUs;
  }

  @Override
  public void init(Metadata output) {
    this.output = output;
    reader.createTracks(output, new Transfer.Descriptor(0, 1));
    output.endTracks();
  }

  @Override
  public void release() {
    // Do nothing.
  }

  // Internal methods.

  @RequiresNonNull("extractorOutput")
  public final void maybeOutputSeekMap(long inputLength, boolean isConstantBitrateSeekingEnabled,
      boolean isReadEnded) {
    // The seek map is sent at most once.
    if (outputSent) {
      return;
    }

    boolean hasIndexableLength = isConstantBitrateSeekingEnabled && averageFrameSize > 0;
    // Wait until the reader knows a duration or the input ends.
    if (hasIndexableLength && reader.getDurationUs() == -9223372036854775807L && !isReadEnded) {
      // We haven't read the whole file, so we don't know the duration yet.
      return;
    }

    if (!hasIndexableLength || reader.getDurationUs() == -9223372036854775807L) {
      output.setSeekMap(new SeekMap.Unseekable(-9223372036854775807L));
    } else {
      output.setSeekMap(createSeekMap(inputLength));
    }
    outputSent = true;
  }

  /**
   * Scans the first few bytes of input attempting to estimate ADTS frames average size. The input
   * position is reset before returning.
   *
   * @param input The {@link ExtractorInput} from which data should be peeked.
   * @throws IOException If an error occurs reading from the input.
   */
  public final void estimateAverageFrameSize(ExtractorInput input) throws IOException {
    // The scan runs once. A malformed stream also sets scanned before throwing, so it is never
    // rescanned.
    if (scanned) {
      return;
    }
    int frameSize;
    long totalSize = 0;
    int numFrames = 0;
    averageFrameSize = -1;
    input.resetPeekPosition();
    // ID3 tags are skipped only when reading from the start of the input.
    if (input.getPosition() == 0) {
      skipId3Tag(input);
    }
    try {
      while (input.peekFully(scratch.getData(), 0, 2, true /* allowEndOfInput */)) {
        scratch.setPosition(0);
        if (!AdtsReader.isAdtsSyncWord(scratch.readUnsignedShort())) {
          // There's not even a potential match found. We won't be able to predict the
          // size of the frames, and therefore we can quit the search earlier.
          numFrames = 0;
          break;
        }
        // Peek the frame size.
        if (!input.peekFully(scratch.getData(), 0, 4, true /* allowEndOfInput */)) {
          break;
        }
        adtsBitArray.setPosition(14);
        frameSize = adtsBitArray.readBits(13);
        if (frameSize <= 6) {
          scanned = true;
          throw new ParserException("Malformed ADTS stream");
        }
        totalSize += frameSize;
        // Stops after 1000 frames.
        if (++numFrames == 1000) {
          break;
        }
        if (!input.advancePeekPosition(frameSize - 6,
            true /* allowEndOfInput */)) {
          break;
        }
      }
    } catch (EOFException e) {
      // Do nothing.
    }
    // Only peeked data was used, so read() continues from the unchanged position.
    input.resetPeekPosition();
    if (numFrames > 0) {
      // For example, frames of 300, 310 and 320 bytes give 930 / 3 = 310.
      averageFrameSize = (int) (totalSize / numFrames);
    } else {
      averageFrameSize = -1;
    }
    scanned = true;
  }

  /**
   * Peeks and ignores ID3 tags. The peek position is set to the start of the first frame.
   *
   * @return The first byte position after ID3 tags (which will be the start of the first frame).
   */
  public final int skipId3Tag(ExtractorInput input) throws IOException {
    int firstFramePosition = 0;
    while (true) {
      input.peekFully(scratch.getData(), 0, 10);
      scratch.setPosition(0);
      if (scratch.readUnsignedInt24() != ID3_TAG) {
        break;
      }
      scratch.skipBytes(3);
      // The synchsafe size excludes the 10-byte header. For example, tags of 100 and 50 bytes put
      // the first frame at 170.
      int length = scratch.readSynchSafeInt();
      firstFramePosition += 10 + length;
      input.advancePeekPosition(length);
    }
    input.resetPeekPosition();
    input.advancePeekPosition(firstFramePosition);
    // Only the first call records the position that the seek map uses.
    if (this.firstFramePosition == -1) {
      this.firstFramePosition = firstFramePosition;
    }
    return firstFramePosition;
  }

  public final SeekMap createSeekMap(long inputLength) {
    int bitrate = getBitrate(averageFrameSize, reader.getDurationUs());
    return new ConstantBitrateSeekMap(inputLength, firstFramePosition, bitrate, averageFrameSize);
  }

  public static int getBitrate(int frameSize, long durationUs) {
    // The long arithmetic avoids int overflow. For example, 400 bytes over 25000 us gives 400 * 8
    // * 1000000 / 25000 = 128000. durationUs must not be zero.
    return (int) ((frameSize * 8 * 1000000L) / durationUs);
  }

}
