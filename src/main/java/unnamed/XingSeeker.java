/*
 * Seeks inside an MP3 stream using the Xing header frame. create returns a seeker only when flag
 * bit 1 is set and the frame count is non-zero, and it reads the data size and the 100-entry table
 * only when bits 2 and 4 are both set. b turns a time into a byte position and e turns a byte
 * position back into a time. Both interpolate linearly in the table, whose entries place the data
 * on a 0..256 scale. With no table, b always returns one frame past dataStart and e returns 0.
 */
package unnamed;

import android.util.Log;

public final class XingSeeker implements z15 {
    public final long dataEnd;
    public final long dataSize;
    public final long dataStart;
    public final long durationUs;
    public final int frameSize;
    public final long[] tableOfContents;

    public static XingSeeker create(long inputLength, long position, FrameHeader mpegAudioHeader, ByteReader xingFrame) {
        int samplesPerFrame = mpegAudioHeader.samplesPerFrame;
        int sampleRate = mpegAudioHeader.sampleRate;
        int flags = xingFrame.readFlags();
        if ((flags & 1) == 1) {
            int frameCount = xingFrame.readFrameCount();
            if (frameCount != 0) {
                long durationUs = TextUtils2.scaleLargeValue(frameCount, 1000000 * ((long) samplesPerFrame), sampleRate);
                if ((flags & 6) != 6) {
                    return new XingSeeker(position, mpegAudioHeader.frameSize, durationUs, -1, null);
                }
                long dataSize = xingFrame.readDataSize();
                long[] tableOfContents = new long[100];
                for (int i = 0; i < 100; i++) {
                    tableOfContents[i] = xingFrame.readTableEntry();
                }
                // A length that disagrees with position plus the data size is only logged; the
                // header's size is still used.
                if (inputLength != -1 && inputLength != position + dataSize) {
                    Log.w("XingSeeker", "XING data size mismatch: " + inputLength + ", " + (position + dataSize));
                }
                return new XingSeeker(position, mpegAudioHeader.frameSize, durationUs, dataSize, tableOfContents);
            }
        }
        return null;
    }

    public XingSeeker(long dataStart, int frameSize, long durationUs, long dataSize, long[] tableOfContents) {
        this.dataStart = dataStart;
        this.frameSize = frameSize;
        this.durationUs = durationUs;
        this.tableOfContents = tableOfContents;
        this.dataSize = dataSize;
        // -1 marks an unknown data size, and therefore an unknown end.
        this.dataEnd = dataSize != -1 ? dataStart + dataSize : -1;
    }

    @Override
    public final boolean f() {
        return tableOfContents != null;
    }

    // the table of contents maps each percent of the duration to a position scaled to 0..256
    @Override
    public final vmc b(long timeUs) {
        double percent;
        if (!f()) {
            ymc startPoint = new ymc(0, dataStart + ((long) frameSize));
            return new vmc(startPoint, startPoint);
        }
        // Example: at 37.5 percent, with toc[37] = 90 and toc[38] = 98, percent becomes 90 + 0.5 ×
        // 8 = 94. With dataSize 1,000,000 that is 94 / 256 × 1,000,000 = 367,187.5, which rounds
        // to 367,188 and is bounded by frameSize and dataSize - 1 before dataStart is added.
        long clampedTimeUs = TextUtils2.clampValue(timeUs, 0, this.durationUs);
        double percentDuration = (((double) clampedTimeUs) * 100.0d) / ((double) this.durationUs);
        double nextTableValue = 0.0d;
        // At the ends the table is skipped: 0 percent maps to 0 and 100 percent maps to 256, the
        // end of the data.
        if (percentDuration <= 0.0d) {
            percent = 0.0d;
        } else if (percentDuration >= 100.0d) {
            percent = 256.0d;
        } else {
            int prevTableIndex = (int) percentDuration;
            long[] toc = (long[]) Casts.castNonNull(this.tableOfContents);
            double prevTableValue = (double) toc[prevTableIndex];
            // The table only has entries 0..99, so the segment after index 99 ends at 256.
            if (prevTableIndex == 99) {
                nextTableValue = 256.0d;
            } else {
                nextTableValue = toc[prevTableIndex + 1];
            }
            double prevIndex = (double) prevTableIndex;
            Double.isNaN(prevIndex);
            Double.isNaN(prevTableValue);
            Double.isNaN(prevTableValue);
            percent = prevTableValue + ((percentDuration - prevIndex) * (nextTableValue - prevTableValue));
        }
        double dataSizeValue = (double) this.dataSize;
        Double.isNaN(dataSizeValue);
        ymc seekPoint = new ymc(clampedTimeUs, this.dataStart + TextUtils2.clampValue(Math.round((percent / 256.0d) * dataSizeValue), (long) this.frameSize, this.dataSize - 1));
        return new vmc(seekPoint, seekPoint);
    }

    @Override
    public final long e(long position) {
        long offset = position - this.dataStart;
        if (f() && offset > ((long) this.frameSize)) {
            long[] toc = (long[]) Casts.castNonNull(this.tableOfContents);
            double offsetValue = (double) offset;
            Double.isNaN(offsetValue);
            // Puts the byte offset on the table's 0..256 scale: 367,188 out of 1,000,000 gives
            // about 94.0.
            double scaledOffset = offsetValue * 256.0d;
            double dataSizeValue = (double) this.dataSize;
            Double.isNaN(dataSizeValue);
            double scaledPosition = scaledOffset / dataSizeValue;
            // Starting from the index that binarySearchFloor returns, the time is interpolated
            // toward the next index. With index 37 and entries 90 and 98, 94 lies halfway, giving
            // t37 + 0.5 × (t38 − t37), which is 37.5 percent of the duration again.
            int nearestPreviousTableIndex = TextUtils2.binarySearchFloor(toc, (long) scaledPosition, true, true);
            long nearestPreviousTimeUs = getTablePosition(nearestPreviousTableIndex);
            long nearestPreviousPosition = toc[nearestPreviousTableIndex];
            int nextTableIndex = nearestPreviousTableIndex + 1;
            long nextTimeUs = getTablePosition(nextTableIndex);
            long nextPosition;
            if (nearestPreviousTableIndex == 99) {
                nextPosition = 256;
            } else {
                nextPosition = toc[nextTableIndex];
            }
            double interpolation;
            // Equal neighbouring entries would divide by zero, so the segment start is used.
            if (nearestPreviousPosition == nextPosition) {
                interpolation = 0.0d;
            } else {
                double previousPositionValue = (double) nearestPreviousPosition;
                Double.isNaN(previousPositionValue);
                double positionRange = (double) (nextPosition - nearestPreviousPosition);
                Double.isNaN(positionRange);
                interpolation = (scaledPosition - previousPositionValue) / positionRange;
            }
            double timeRange = (double) (nextTimeUs - nearestPreviousTimeUs);
            Double.isNaN(timeRange);
            return nearestPreviousTimeUs + Math.round(interpolation * timeRange);
        }
        return 0;
    }

    @Override
    public final long c() {
        return this.durationUs;
    }

    public final long getTablePosition(int index) {
        // Returns a time in microseconds for a table index: index 37 of a 10,000,000 µs duration
        // gives 3,700,000. Multiplying before dividing keeps the integer result exact to the
        // microsecond.
        return (this.durationUs * ((long) index)) / 100;
    }

    @Override
    public final long a() {
        // Returns -1 when the header gave no data size.
        return this.dataEnd;
    }
}
