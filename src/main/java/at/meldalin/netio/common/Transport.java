package at.meldalin.netio.common;

import java.io.IOException;

/**
 * Byte channel used by MessageCodec. A write that reports fewer bytes than requested is turned
 * into WouldBlockException by the codec.
 */
public interface Transport {

    /**
     * Immediately closes Transport
     */
    public void close() throws IOException;

    /**
     * Reads and blocks until length bytes are read from stream. Throws IOException if stream has reached the end
     */
    public void readFully(byte[] readBuffer, int offset, int len) throws IOException;

    /**
     * Writes a buffer and returns the number of bytes written
     */
    public int write(byte[] buf, int off, int len) throws IOException;
}
