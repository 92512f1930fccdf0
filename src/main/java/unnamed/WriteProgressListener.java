package unnamed;

/**
 * Told of each chunk an entity writes to its output stream.
 */
public interface WriteProgressListener {
    void onWrite(int bytes, byte[] buffer);
}
