/*
 * Collects one request payload in memory after a 12-byte gap; writeFrame then fills that gap with
 * the frame length, id and status word and sends header and payload in one write. Connection
 * encodes an Operation into it and keeps that Operation in current while the frame waits for
 * window space; close clears both for reuse.
 */
package at.meldalin.netio.connection;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.netio.common.Transport;

import java.io.IOException;

/**
 * Buffers encoded request frames until they are ready to be flushed to the wire.
 */
public final class WriteBuffer implements Transport {
  public int length = 0;   //write length
  public byte[] buffer;
  public Operation current = null; // running request or null

  public WriteBuffer(int capacity) {
    this.buffer = new byte[capacity + 12];   // 12 because of internal frame leader
    this.close();
  }

  public WriteBuffer() {
    this(65536);
  }

  @Override
  public final void readFully(byte[] bytes, int offset, int count) throws IOException {
    throw new IOException("no read possible");
  }

  @Override
  public final int write(byte[] bytes, int offset, int count) throws IOException {
    // The payload space is the capacity given to the constructor, 65536 by default; a write that
    // would pass it fails without copying anything.
    if (count > this.buffer.length - 12 - this.length) {
      throw new IOException("Not enough buffer space available");
    } else {
      for (int i = 0; i < count; ++i) {
        this.buffer[this.length + 12] = bytes[offset];
        ++this.length;
        ++offset;
      }

      return count;
    }
  }

  @Override
  public final void close() {
    this.length = 0;
    this.current = null;
  }

  public final void writeFrame(MessageCodec dst, int chunkSize, int msgCode) throws IOException {
    // The length field counts the id and status ints plus payload: a 100-byte payload gives 108,
    // and 112 bytes go out.
    MessageCodec.encodeInt(this.length + 8, this.buffer, 0);
    MessageCodec.encodeInt(chunkSize, this.buffer, 4);
    MessageCodec.encodeInt(msgCode, this.buffer, 8);
    dst.write(buffer, 0, this.length + 12);

  }
}
