/*
 * Reads and writes big-endian integers, booleans, length-prefixed byte sequences and strings over
 * a Transport, with every read going through readFully and every write through write, both of
 * which throw IOException while no transport is set. Scalar writes encode into the shared
 * writeBuffer and turn a short write into WouldBlockException. String writes send a 4-byte length
 * and hand the payload to setPending, whose unsent remainder stays in the pending fields for later
 * flushPending calls. readBytes and readChunk keep their progress in fields across calls, so a
 * later call continues with that state instead of reading a new length prefix. reset clears all of
 * this state.
 */
package at.meldalin.netio.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MessageCodec {

    /**
     * While this is null, readFully and write throw a bare IOException, so every read and write
     * method of the codec fails.
     */
    public Transport transport = null;
    /**
     * Both buffers are 256 bytes. writeBuffer holds encoded scalars, and readBuffer holds raw
     * scalar bytes and chunk text, so the chunk readers decode at most 256 bytes per call.
     */
    protected byte[] writeBuffer = new byte[256];
    protected byte[] readBuffer = new byte[256];

    /**
     * Output handed over by setPending: the source array, where the unsent bytes start and how
     * many remain.
     */
    protected byte[] pendingBuffer = null;
    protected int pendingOffset = 0;
    protected int pendingLength = 0;

    /**
     * Target of an in-progress readBytes; while it is non-null the length prefix has already been
     * consumed and is not read again.
     */
    protected byte[] partialBytes = null;
    protected int partialOffset = 0;
    protected int sequenceIndex = 0;

    /**
     * readChunk bookkeeping: bytes of the current chunk not yet consumed, and the next step (0
     * copies the data, 1 discards the excess).
     */
    private int remainingSize = 0;
    private int chunkOffset = 0;
    private int chunkState = 0;

    /**
     * Drops pending output and all partial read progress; without it the next readBytes or
     * readChunk would reuse the stored state rather than read a fresh length prefix.
     */
    public final void reset() {
        pendingBuffer = null;
        pendingOffset = 0;
        pendingLength = 0;

        partialBytes = null;
        partialOffset = 0;
        sequenceIndex = 0;

        remainingSize = 0;
        chunkOffset = 0;
        chunkState = 0;
    }

    public final void readFully(byte[] readBuffer, int offset, int bufferLen) throws IOException {
        if (transport != null) {
            transport.readFully(readBuffer, offset, bufferLen);

        } else {
            throw new IOException();
        }
    }

    public final int write(byte buf[], int off, int len) throws IOException {
        if (transport != null) {

            return transport.write(buf, off, len);
        } else {
            throw new IOException();
        }
    }

    /**
     * Returns true when nothing is pending or the transport took the rest. Example: 10 bytes
     * pending and 4 accepted gives offset +4, 6 remaining and false, so the caller must call
     * again.
     */
    public final boolean flushPending() throws IOException {
        if (pendingBuffer != null && pendingLength != 0) {
            int result = write(pendingBuffer, pendingOffset, pendingLength);
            boolean fini = (pendingLength - result) == 0;
            if (fini) {
                pendingBuffer = null;
                pendingOffset = 0;
            } else {
                pendingOffset += result;
                pendingLength -= result;
            }
            return fini;
        }
        return true;
    }

    /**
     * The fields are set before the prefix is written, so if writeInt throws WouldBlockException
     * the payload is already recorded for a later flushPending.
     */
    public final boolean setPending(byte[] buffer, int offset, int length) throws IOException {
        pendingBuffer = buffer;
        pendingLength = length;
        pendingOffset = offset;
        writeInt(length);
        return flushPending();
    }

    /**
     * Discards len bytes in slices of at most 256 into a throwaway array, e.g. 600 becomes 256,
     * 256, 88. A WouldBlockException ends the loop early and the count consumed so far is
     * returned.
     */
    public final int skipBytes(int len) throws IOException {
        int result = 0, read;
        byte[] scratch = new byte[readBuffer.length];
        try {
            while (len > 0) {
                read = (len > readBuffer.length) ? readBuffer.length : len;
                readFully(scratch, 0, read);
                len -= read;
                result += read;
            }
        } catch (WouldBlockException wbe) {
        }
        return result;
    }

    /**
     * Reads a buffer by reading packed chunk of data
     */
    public final int readChunk(byte[] buffer, int offset, int len) throws IOException {

        // A new chunk starts only when nothing of the previous one remains; its 4-byte size is
        // read and the step and offset are reset.
        if (remainingSize == 0) {
            int size = readInt();
            if (size < 0) {
                throw new IOException("readChunk received a negative chunk length");
            }
            remainingSize = size;
            chunkState = 0;
            chunkOffset = 0;
        }

        // Case 0 copies min(len, remainingSize) bytes and falls through into case 1, which
        // discards anything beyond len so the stream lines up with the next field. Example: size
        // 300, len 256 copies 256 and skips 44. If the skip comes up short, remainingSize shrinks
        // by the skipped count and chunkState stays 1, so the next call skips without copying
        // again.
        switch (chunkState) {
            case 0:
                readFully(buffer, offset + chunkOffset, Math.min(len, remainingSize));
                chunkState++;
            case 1:
                if (remainingSize > len) {
                    int skipped = skipBytes(remainingSize - len);
                    if (skipped < remainingSize - len) {
                        remainingSize -= skipped;
                        throw WouldBlockException.INSTANCE;
                    }
                }
        }

        // Returns the number of bytes copied, e.g. a 10-byte chunk with len 256 gives 10, and
        // zeroes remainingSize so the next call reads a new size.
        int result = remainingSize;
        remainingSize = 0;
        return Math.min(len, result);
    }

    /**
     * Reads a length-prefixed byte sequence of at most 65536 bytes; the partial buffer is kept until the read completes
     */
    public final byte[] readBytes() throws IOException {

        // Negative lengths and lengths above 65536 are rejected before allocating, which caps the
        // array at 64 KiB. A length of 0 yields an empty array.
        if (partialBytes == null) {
            int len = readInt();
            if (len < 0) {
                throw new IOException("readBytes received a negative sequence length");
            }
            if (len > 65536) {
                throw new IOException("readBytes wanted to read a sequence longer than 65536 bytes");
            }
            partialBytes = new byte[len];
            partialOffset = 0;
        }

        // If readFully throws, partialBytes stays set and the next call skips the prefix. On
        // success the fields are cleared before returning.
        readFully(partialBytes, partialOffset, partialBytes.length - partialOffset);

        byte[] result = partialBytes;
        partialBytes = null;
        partialOffset = 0;

        return result;
    }

    public final byte readByte() throws IOException {
        readFully(readBuffer, 0, 1);
        return readBuffer[0];
    }

    public final void writeByte(byte value) throws IOException {
        writeBuffer[0] = value;
        int written = write(writeBuffer, 0, 1);
        if (written < 1) {
            throw WouldBlockException.INSTANCE;
        }
    }

    public final short readShort() throws IOException {
        short result = 0;
        readFully(readBuffer, 0, 2);
        // Each byte is mapped to 0..255 before shifting, e.g. 0x01,0xFF gives 511. The compound +=
        // narrows to short, so 0xFF,0xFF gives -1.
        result += (readBuffer[0] < 0 ? 256 + readBuffer[0] : readBuffer[0]) << 8;
        result += (readBuffer[1] < 0 ? 256 + readBuffer[1] : readBuffer[1]);
        return result;
    }

    public final int readInt() throws IOException {
        int value = 0;
        readFully(readBuffer, 0, 4);
        // Same unsigned mapping. 255<<24 wraps into the sign bit, so FF FF FF FE yields -2.
        value += (readBuffer[0] < 0 ? 256 + readBuffer[0] : readBuffer[0]) << 24;
        value += (readBuffer[1] < 0 ? 256 + readBuffer[1] : readBuffer[1]) << 16;
        value += (readBuffer[2] < 0 ? 256 + readBuffer[2] : readBuffer[2]) << 8;
        value += (readBuffer[3] < 0 ? 256 + readBuffer[3] : readBuffer[3]);
        return value;
    }

    /**
     * Big-endian counterpart of readInt, e.g. 258 becomes 00 00 01 02. It is static so callers can
     * encode into their own arrays.
     */
    public final static void encodeInt(int value, byte[] target, int offset) {
        target[offset + 0] = (byte)(value >>> 24);
        target[offset + 1] = (byte)(value >>> 16);
        target[offset + 2] = (byte)(value >>> 8);
        target[offset + 3] = (byte)(value);
    }

    public final void writeInt(int value) throws IOException {
        encodeInt(value, writeBuffer, 0);
        int written = write(writeBuffer, 0, 4);
        // A short write is not retried; it surfaces as WouldBlockException.
        if (written < 4) {
            throw WouldBlockException.INSTANCE;
        }
    }

    public final long readLong() throws IOException {
        long value = 0;
        readFully(readBuffer, 0, 8);
        // Each byte is widened to long before shifting, because an int shift count is masked to 5
        // bits and shifts of 32 or more would wrap.
        value += (long) (readBuffer[0] < 0 ? 256 + readBuffer[0] : readBuffer[0]) << 56;
        value += (long) (readBuffer[1] < 0 ? 256 + readBuffer[1] : readBuffer[1]) << 48;
        value += (long) (readBuffer[2] < 0 ? 256 + readBuffer[2] : readBuffer[2]) << 40;
        value += (long) (readBuffer[3] < 0 ? 256 + readBuffer[3] : readBuffer[3]) << 32;
        value += (long) (readBuffer[4] < 0 ? 256 + readBuffer[4] : readBuffer[4]) << 24;
        value += (long) (readBuffer[5] < 0 ? 256 + readBuffer[5] : readBuffer[5]) << 16;
        value += (long) (readBuffer[6] < 0 ? 256 + readBuffer[6] : readBuffer[6]) << 8;
        value += (long) (readBuffer[7] < 0 ? 256 + readBuffer[7] : readBuffer[7]);
        return value;
    }

    public final void writeLong(long value) throws IOException {
        writeBuffer[0] = (byte)(value >>> 56);
        writeBuffer[1] = (byte)(value >>> 48);
        writeBuffer[2] = (byte)(value >>> 40);
        writeBuffer[3] = (byte)(value >>> 32);
        writeBuffer[4] = (byte)(value >>> 24);
        writeBuffer[5] = (byte)(value >>> 16);
        writeBuffer[6] = (byte)(value >>> 8);
        writeBuffer[7] = (byte)(value);
        int written = write(writeBuffer, 0, 8);
        if (written < 8) {
            throw WouldBlockException.INSTANCE;
        }
    }

    /**
     * Sends 1 or 0; readBoolean treats any nonzero byte as true.
     */
    public final void writeBoolean(boolean value) throws IOException {
        writeByte((byte) (value ? 1 : 0));
    }

    public final boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    /**
     * Decodes at most 256 bytes as ISO-8859-1, since readChunk discards the rest of a longer
     * chunk. An encoding exception leaves the result empty.
     */
    public final String readLatin1Chunk() throws IOException {
        String result = "";
        int bytesRead = readChunk(readBuffer, 0, readBuffer.length);
        try {
            result = new String(readBuffer, 0, bytesRead, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    public final String readLatin1String() throws IOException {
        String result = "";
        try {
            byte[] bytes = readBytes();
            result = new String(bytes, 0, bytes.length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * A null or empty value still sends a 0 length prefix, with readBuffer passed only as a
     * zero-length source.
     */
    public final void writeLatin1String(String value) throws IOException {
        if (value != null && value.length() != 0) {
            byte[] bytes = value.getBytes("ISO-8859-1");
            setPending(bytes, 0, bytes.length);
        } else {
            setPending(readBuffer, 0, 0);
        }
    }

    /**
     * Tries UTF-8 first and falls back to ISO-8859-1 if that decode throws.
     */
    public final String readUtf8Chunk() throws IOException {
        String result = "";
        int bytesRead = readChunk(readBuffer, 0, readBuffer.length);
        try {
            result = new String(readBuffer, 0, bytesRead, "UTF-8");
        } catch (Exception e) {
            try {
                result = new String(readBuffer, 0, bytesRead, "ISO-8859-1");
            } catch (UnsupportedEncodingException e1) {
            }
        }
        return result;
    }

    public final String readUtf8String() throws IOException {
        byte[] bytes = readBytes();
        String result = "";
        try {
            result = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            try {
                result = new String(bytes, 0, bytes.length, "ISO-8859-1");
            } catch (UnsupportedEncodingException e1) {
            }
        }
        return result;
    }

    /**
     * The prefix counts encoded bytes, not characters; for example "ä" goes out as length 2.
     */
    public final void writeUtf8String(String value) throws IOException {
        if (value != null && value.length() != 0) {
            byte[] bytes = value.getBytes("UTF-8");
            setPending(bytes, 0, bytes.length);
        } else {
            setPending(readBuffer, 0, 0);
        }
    }

}
