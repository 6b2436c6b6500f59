// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the byte encodings of the app's protocol as at.meldalin.netio.common.MessageCodec
// reads and writes them (all integers big-endian; strings as i32 length + bytes).
package at.meldalin.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class Wire {

    private Wire() {
    }

    /** Reads one frame payload. */
    static final class In {
        private final byte[] buf;
        private int pos;

        In(byte[] buf) {
            this.buf = buf;
        }

        int remaining() {
            return buf.length - pos;
        }

        private void need(int n) throws IOException {
            if (n < 0 || pos + n > buf.length) {
                throw new IOException("payload too short");
            }
        }

        byte i8() throws IOException {
            need(1);
            return buf[pos++];
        }

        boolean bool() throws IOException {
            return i8() != 0;
        }

        int i32() throws IOException {
            need(4);
            int v = ((buf[pos] & 0xff) << 24) | ((buf[pos + 1] & 0xff) << 16) | ((buf[pos + 2] & 0xff) << 8) | (buf[pos + 3] & 0xff);
            pos += 4;
            return v;
        }

        /** The next i32 without consuming it. */
        int peekI32() throws IOException {
            int v = i32();
            pos -= 4;
            return v;
        }

        long i64() throws IOException {
            long hi = i32() & 0xffffffffL;
            long lo = i32() & 0xffffffffL;
            return (hi << 32) | lo;
        }

        byte[] bytes() throws IOException {
            int n = i32();
            need(n);
            byte[] b = new byte[n];
            System.arraycopy(buf, pos, b, 0, n);
            pos += n;
            return b;
        }

        byte[] raw(int n) throws IOException {
            need(n);
            byte[] b = new byte[n];
            System.arraycopy(buf, pos, b, 0, n);
            pos += n;
            return b;
        }

        String utf8() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }

        String latin1() throws IOException {
            return new String(bytes(), StandardCharsets.ISO_8859_1);
        }

        /**
         * The IP-detection token the client sends as its last field. Some request classes write it
         * as a string, older call sites as an int; a string is the only form longer than 4 bytes.
         */
        String regionToken() throws IOException {
            if (remaining() == 4) {
                int v = i32();
                return v == 0 ? "" : Integer.toString(v);
            }
            return remaining() >= 4 ? utf8() : "";
        }
    }

    /** Builds one frame payload. */
    static final class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out i8(int v) {
            out.write(v);
            return this;
        }

        Out bool(boolean v) {
            return i8(v ? 1 : 0);
        }

        Out i16(int v) {
            out.write((v >>> 8) & 0xff);
            out.write(v & 0xff);
            return this;
        }

        Out i32(int v) {
            out.write((v >>> 24) & 0xff);
            out.write((v >>> 16) & 0xff);
            out.write((v >>> 8) & 0xff);
            out.write(v & 0xff);
            return this;
        }

        Out i64(long v) {
            i32((int) (v >>> 32));
            return i32((int) v);
        }

        Out bytes(byte[] b) {
            if (b == null) {
                return i32(0);
            }
            i32(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Out raw(byte[] b, int off, int len) {
            out.write(b, off, len);
            return this;
        }

        Out utf8(String s) {
            return bytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
        }

        /** A string the client reads with readUtf8Chunk/readLatin1Chunk: it keeps only 256 bytes. */
        Out utf8chunk(String s) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            if (b.length > 256) {
                byte[] c = new byte[256];
                System.arraycopy(b, 0, c, 0, 256);
                b = c;
            }
            return bytes(b);
        }

        Out latin1(String s) {
            return bytes(s == null ? null : s.getBytes(StandardCharsets.ISO_8859_1));
        }

        byte[] toBytes() {
            return out.toByteArray();
        }

        int size() {
            return out.size();
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
