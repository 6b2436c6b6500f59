/*
 * Limits reads of one inbound frame to the length from its header and, on close, skips whatever
 * payload was left unread so the next frame starts aligned. Connection.readPacket creates it once
 * and calls readHeader for each later frame. A socket error here disconnects the owner before the
 * exception is rethrown.
 */
package at.meldalin.netio.connection;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.netio.common.Transport;

import java.io.IOException;

/**
 * Streams the payload of an inbound message while tracking how many bytes were consumed.
 */
public final class ReadBuffer implements Transport {
  private Connection owner;
  private MessageCodec source;
  /**
   * Header length, which covers the id and status ints plus payload; readCount counts bytes handed
   * out since the last close.
   */
  private int expectedLength = -1;
  private int readCount = 0;

  public ReadBuffer(Connection owner, MessageCodec source) throws IOException {
    this.owner = owner;
    this.readHeader(source);
  }

  public final void readHeader(MessageCodec source) throws IOException {
    this.source = source;

    try {
      this.expectedLength = source.readInt();
      if (this.expectedLength < 4) {
        throw new IOException("invalid length");
      }
    } catch (IOException e) {
      this.owner.disconnect();
      throw e;
    }

  }

  @Override
  public final void readFully(byte[] bytes, int offset, int count) throws IOException {
    if (this.readCount + count > this.expectedLength) {
      throw new IOException("Read beyond request length");
    } else {
      try {
        this.source.readFully(bytes, offset, count);
      } catch (IOException e) {
        this.owner.disconnect();
        throw e;
      }

      this.readCount += count;
    }
  }

  @Override
  public final int write(byte[] bytes, int offset, int count) throws IOException {
    throw new IOException("invalid Operation");
  }

  @Override
  public final void close() throws IOException {
    // Example: a header length of 20 with 12 bytes read makes close skip 8 and zero readCount for
    // the next frame.
    int remaining = this.expectedLength - this.readCount;
    this.readCount = 0;
    if (remaining > 0) {
      try {
        this.source.skipBytes(remaining);
      } catch (IOException e) {
        this.owner.disconnect();
        throw e;
      }
    }

  }
}
