/*
 * Detects and reads a sync-word framed stream, passing raw bytes to a SyncFrameReader that does
 * the frame parsing. sniff peeks past leading tags and accepts the stream once four consecutive
 * frames line up. init sets up a single unseekable track. read then feeds up to 16384 bytes per
 * call, and seek resets state so the next read starts a new packet.
 */
package unnamed;

import java.io.IOException;

public final class Mp3Extractor implements StreamExtractor {

  public final SyncFrameReader payloadReader;
  public final ParsableBytes scratch;

  /**
   * False until the first read after construction or after seek; that read announces the packet
   * start to the reader.
   */
  public boolean started;

  public static final ExtractorFactory FACTORY = ExtractorFactoryHolder.INSTANCE;


  public Mp3Extractor() {

    payloadReader = new SyncFrameReader(null);
    scratch = new ParsableBytes(16384);
  }


  @Override
  public final boolean sniff(StreamInput input) throws IOException {
    int simpleHeaderSize = 7;
    int simpleFramesThreshold = 4;
    ParsableBytes scratch = new ParsableBytes(10);
    int startPosition = 0;
    // Skip any ID3 tags at the start of the stream
    while (true) {
      PeekableStreamInput castedInput = (PeekableStreamInput) input;
      castedInput.peekFully(scratch.getData(), 0, 10, false);
      scratch.setPosition(0);
      // Each tag header is 10 bytes: a 3-byte marker, 3 skipped bytes, then a synchsafe length of
      // the tag body. A tag of length 100 therefore moves startPosition by 110.
      if (scratch.readUnsignedInt24() != 4801587) {
        break;
      }
      scratch.skipBytes(3);
      int length = scratch.readSynchSafeInt();
      startPosition += 10 + length;
      castedInput.advancePeekPosition(length, false);
    }
    input.resetPeekPosition();
    PeekableStreamInput castedInput = (PeekableStreamInput) input;
    castedInput.advancePeekPosition(startPosition, false);
    int headerPosition = startPosition;
    int validFrames = 0;
    while (true) {
      castedInput.peekFully(scratch.getData(), 0, simpleHeaderSize, false);
      scratch.setPosition(0);
      int sampleCode = scratch.readUnsignedShort();
      // Frames must follow one another directly. Any mismatch resets validFrames, so four in a row
      // are needed.
      if (sampleCode == 44096 || sampleCode == 44097) {
        validFrames++;
        if (validFrames >= simpleFramesThreshold) {
          return true;
        }
        int frameSize;
        int headerSize = simpleHeaderSize;
        byte[] header = scratch.getData();
        int frameSize2 = SyncFrameUtil.DEFAULT_VALUE;
        if (header.length < simpleHeaderSize) {
          frameSize = -1;
        } else {
          int frameSize3 =
                  ((header[2] & 255) << 8) | (header[3] & 255);
          // Bytes 2 and 3 give the frame size, and 65535 there means the size is in bytes 4 to 6
          // with a 7-byte header; otherwise the header is 4 bytes, and the second sync value adds
          // 2 more. Example: sync 44096 with bytes 2 and 3 worth 256 gives frameSize 260, and the
          // peek moves 253 past the 7 bytes already read.
          if (frameSize3 == 65535) {
            frameSize3 =
                    ((header[4] & 255) << 16)
                            | ((header[5] & 255) << 8)
                            | (header[6] & 255);
          } else {
            headerSize = 4;
          }
          if (sampleCode == 44097) {
            headerSize += 2;
          }
          frameSize = frameSize3 + headerSize;
        }
        if (frameSize != -1) {
          castedInput.advancePeekPosition(frameSize - simpleHeaderSize, false);
        } else {
          return false;
        }
      } else {
        validFrames = 0;
        input.resetPeekPosition();
        headerPosition++;
        // After resetting the peek, the scan retries one byte further on, giving up once 8192
        // positions past the tags have been tried.
        if (headerPosition - startPosition < 8192) {
          castedInput.advancePeekPosition(headerPosition, false);
        } else {
          return false;
        }
      }
    }
  }

  @Override
  public final void seek(long position, long timeUs) {
    started = false;
    payloadReader.seek();
  }

  @Override
  public final int read(StreamInput input, SeekPosition seekHolder) throws IOException {
    int bytesRead = input.read(scratch.getData(), 0, 16384);
    if (bytesRead == -1) {
      return -1;
    }
    scratch.setPosition(0);
    scratch.setLimit(bytesRead);
    if (!started) {
      payloadReader.packetStarted(0L, 4);
      started = true;
    }
    payloadReader.consume(scratch);
    return 0;
  }

  @Override
  public final void init(TrackOutputSink output) {
    payloadReader.createTracks(
            output,
            new TrackIds(
                    Integer.MIN_VALUE,
                    0,
                    1));
    output.endTracks();
    output.seekMap(new UnseekableMap(-9223372036854775807L, 0L));
  }
}
