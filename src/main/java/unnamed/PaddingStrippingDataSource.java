/*
 * Reads an upstream stream laid out as data blocks of blockSize bytes, each block after the first
 * preceded by one length byte and padding. read returns only block data and passes non-empty
 * padding, trimmed of trailing zeros, to the metadata sink. remainingInBlock counts the data bytes
 * left in the current block.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public final class PaddingStrippingDataSource implements DataSource {

    public final byte[] oneByte = new byte[1];
    public final DataSource upstream;
    public final int blockSize;
    public final PaddingBlockConsumer metadataSink;
    public int remainingInBlock;

    public PaddingStrippingDataSource(DataSource upstream, int blockSize, PaddingBlockConsumer metadataSink) {
        // A positive size is required because remainingInBlock starts at blockSize, and zero would
        // parse a padding header before every read.
        ArgumentChecks.checkArgument(blockSize > 0);
        this.upstream = upstream;
        this.blockSize = blockSize;
        this.metadataSink = metadataSink;
        remainingInBlock = blockSize;
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        Objects.requireNonNull(transferListener);
        this.upstream.addTransferListener(transferListener);
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final long open(DataSpec dataSpec) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public final Map getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public final int read(byte[] bytes, int i, int i1) throws IOException {
        if (remainingInBlock == 0) {
            // End of input at a length byte ends this stream.
            if (upstream.read(oneByte, 0, 1) == -1) {
                return -1;
            }
            // The length byte counts 16-byte units: 0x03 gives 48 padding bytes, and 0 means no
            // padding.
            int length = (oneByte[0] & 0xFF) << 4;
            if (length != 0) {
                byte[] padingBlock = new byte[length];
                int bytesRead = 0;
                int bytesToRead = length;
                // Loops because upstream may return fewer bytes than asked; end of input inside
                // the padding ends this stream.
                while (bytesToRead > 0) {
                    int delta = upstream.read(padingBlock, bytesRead, bytesToRead);
                    if (delta == -1) {
                        return -1;
                    }
                    bytesRead += delta;
                    bytesToRead -= delta;
                }
                // Strip trailing zero bytes.
                while (length > 0 && padingBlock[length - 1] == (byte) 0) {
                    length--;
                }
                // The sink gets the whole buffer plus the trimmed length, so an all-zero padding
                // block is dropped.
                if (length > 0) {
                    metadataSink.accept(new PaddingBlock(padingBlock, length));
                }
            }
            remainingInBlock = blockSize;
        }

        // Never reads past the block boundary, so the call after the block ends parses padding
        // first; e.g. blockSize 100, 30 left and a request for 64 reads at most 30.
        int bytesRead = upstream.read(bytes, i, Math.min(remainingInBlock, i1));
        if (bytesRead != -1) {
            remainingInBlock -= bytesRead;
        }
        return bytesRead;
    }

}
