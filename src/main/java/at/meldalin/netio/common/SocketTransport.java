/*
 * Adapts a socket's input and output streams to Transport. readFully loops until the requested
 * count arrives, write hands over everything and flushes at once, and both add to volatile byte
 * totals. close shuts the input, then the output, then the socket, ignoring each failure.
 */
package at.meldalin.netio.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class SocketTransport implements Transport {
    public volatile int bytesWritten = 0;
    public volatile int bytesRead = 0;
    public Socket socket = null;
    public OutputStream output = null;
    public InputStream input = null;

    public SocketTransport(Socket sock, InputStream input, OutputStream output) {
        this.socket = sock;
        this.output = output;
        this.input = input;
    }

    @Override
    public final void readFully(byte[] readBuffer, int offset, int bufferLen) throws IOException {
        int result = 0, done = 0;
        // A read returning 0 or -1 counts as end of stream. Bytes already copied stay in the
        // buffer and in bytesRead when the exception is thrown.
        while (done < bufferLen) {
            result = input.read(readBuffer, done + offset, bufferLen - done);
            if (result > 0) {
                done += result;
                bytesRead += result;
            } else {
                throw new IOException("End of File reached");
            }
        }
    }

    @Override
    public final int write(byte buf[], int off, int len) throws IOException {
        // Always reports the full length, since OutputStream.write returns only after taking all
        // bytes. The flush pushes out each field immediately.
        output.write(buf, off, len);
        output.flush();
        bytesWritten += len;
        return len;
    }

    @Override
    public final void close() {
        try {
            input.close();
        } catch (IOException e) {
        }
        try {
            output.close();
        } catch (IOException e) {
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

}
