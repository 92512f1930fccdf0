/*
 * Block cipher contract: init picks the direction and parameters, after which processBlock
 * transforms data one block of getBlockSize bytes at a time.
 */
package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;

public interface BlockCipherEngine {

    void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException;

    int getBlockSize();

    void reset();
}
