package at.meldalin.netio.connection;

import at.meldalin.netio.common.MessageCodec;
import java.io.IOException;
import java.io.InputStream;

// --------------------------------------------------------------------
/**
 * Upload task for chunked stream transfers.
 */
// --------------------------------------------------------------------
public final class Upload {
    // ================================================================
    // Attributes
    // ================================================================

    /** Set once the upload has been cancelled. */
    private boolean cancelled = false;

    /** Current chunk data buffer. */
    private byte[] currentBuffer = null;

    /** Next chunk data buffer. */
    private byte[] nextBuffer = null;

    /** True until the first chunk has been taken. */
    private boolean firstChunk = true;

    /** False once the upload has been closed. */
    private boolean open = true;

    /** Size of the last taken chunk. */
    private long lastSize = 0L;

    /** Value written ahead of every chunk request. */
    private int chunkSize;

    // ================================================================
    // Members
    // ================================================================

    /** Total upload bytes. */
    private long totalBytes = 0L;

    /** Target connection queue. */
    private Connection queue;

    /** Source data stream. */
    private InputStream input;

    /** Optional attachment object. */
    public Object attachment = null;

    /** Notification receiver for upload state changes. */
    private UploadListener listener;

    /** Current chunk length. */
    private int currentLength;

    /** Next chunk buffer length. */
    private int nextLength;

    // ================================================================
    // Constructors
    // ================================================================

    /**
     * Creates a new upload and registers it with the connection. At most 10 uploads may be open at a time.
     */
    public Upload(int chunkSize, InputStream input, Connection queue)
            throws IOException {
        synchronized (queue) {
            // queue.flag counts the open uploads on this connection; close() gives the slot back.
            if (queue.flag >= 10)
                throw new IOException("too many uploads");
            queue.flag++;
        }

        queue.addCloseListener(this);

        this.chunkSize = chunkSize;
        this.input = input;
        this.queue = queue;
    }

    /**
     * Creates a new upload that also reports its state changes to the given listener.
     */
    public Upload(int chunkSize, InputStream input, Connection queue, UploadListener target)
            throws IOException
    {
        this(chunkSize, input, queue);

        listener = target;
    }

    // ================================================================
    // Implementation
    // ================================================================

    /** Reads the current and next chunks from the input stream. */
    private final void readChunks() throws IOException {
        // Reads two chunks up front so isEof() can tell whether the first chunk is also the last
        // one.
        currentBuffer = new byte[queue.serverPollInterval];
        currentLength = readChunk(currentBuffer);

        nextBuffer = new byte[queue.serverPollInterval];
        nextLength = readChunk(nextBuffer);
    }

    /**
     * Fills the buffer from the input, over as many reads as the stream needs; short only at the
     * end of the stream, and -1 when nothing was left.
     */
    private final int readChunk(byte[] buffer) throws IOException {
        int length = 0;
        int count;
        while (length < buffer.length && (count = input.read(buffer, length, buffer.length - length)) != -1)
            length += count;
        return length == 0 ? -1 : length;
    }

    /** Starts this upload. */
    public final void start()
    {
        scheduleChunk();
    }

    /** Cancels this upload and closes its input. */
    public final void cancel()
    {
        // Locks the queue and then the upload, in the same order as dispatch() and fail().
        synchronized (queue) {
            synchronized (this) {
                cancelled = true;
                currentBuffer = null;
                nextBuffer = null;
                close(true);
            }
        }
    }

    /** Returns the number of bytes taken for sending so far. */
    public final long getTotalBytes()
    {
        return totalBytes;
    }

    /** Returns true if this upload is marked as cancelled. */
    private final boolean isCancelled()
    {
        return cancelled;
    }

    /** Returns the length of the current chunk. */
    private final int getCurrentLength()
    {
        return currentLength;
    }

    /** Returns true if the input stream has no further chunk. */
    private final boolean isEof()
    {
        return nextLength == -1;
    }

    /** Advances to the next chunk. */
    private final byte[] advance() throws IOException
    {
        int currentSize = currentLength;
        byte[] temp = currentBuffer;

        currentBuffer = nextBuffer;
        currentLength = nextLength;

        // currentBuffer is null once cancel() has cleared both buffers, so nothing more is read
        // from the input.
        if (currentBuffer != null) {
            nextBuffer = new byte[queue.serverPollInterval];
            nextLength = readChunk(nextBuffer);
        }

        firstChunk = false;

        lastSize = currentSize;
        totalBytes += lastSize;

        ConnectionListener listener = queue.listener;
        if (listener != null)
            listener.onMessage(Upload.this, 4);

        if (Upload.this.listener != null)
            Upload.this.listener.onEvent(Upload.this, 4);

        return temp;
    }

    /** Enqueue the next upload task. */
    private final void scheduleChunk()
    {
        ChunkTask task = new ChunkTask(Upload.this);
        queue.enqueue(task);
    }

    /** Dispatches a state notification to the installed listeners and closes the upload. */
    public final void dispatch(int what)
    {
        synchronized (queue) {
            synchronized (this) {
                ConnectionListener listener = queue.listener;
                if (listener != null)
                    listener.onMessage(Upload.this, what);

                if (Upload.this.listener != null)
                    Upload.this.listener.onEvent(Upload.this, what);

                // For event 3 the upload stays registered as a close listener on the connection.
                close(what != 3);
            }
        }
    }

    /** Reports a failure and closes the upload. */
    private final void fail()
    {
        synchronized (queue) {
            synchronized (this) {
                ConnectionListener listener = queue.listener;
                if (listener != null)
                    listener.onMessage(Upload.this, 0);

                if (Upload.this.listener != null)
                    Upload.this.listener.onEvent(Upload.this, 0);

                close(true);
            }
        }
    }

    /** Closes the upload stream. */
    private final void close(boolean cleanup)
    {
        // Guards the open-upload count so it is decremented exactly once, whether the upload is
        // cancelled, dispatched or failed.
        if (!open)
            return;

        open = false;

        synchronized (queue) {
            queue.flag--;
        }

        if (cleanup)
            queue.removeCloseListener(this);

        // A failure while closing the input is ignored, because the upload is already counted as
        // closed.
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException ex) {
            // ignored...
        }
    }

    /** Enqueues a closing task. */
    private final void abort()
    {
        CloseTask task = new CloseTask();
        queue.enqueue(task);
    }

    // ================================================================
    // Inner classes
    // ================================================================

   final class ChunkTask extends Operation {
        private Upload upload;
        private int length;
        private byte[] data;
        private boolean lastChunk;

        public ChunkTask(Upload source) {
            upload = source;

            headerSent = true;
            // A chunk transfer may take far longer than the default timeout of 10.
            timeout = 120;
        }

        @Override
        public final void begin() throws IOException {
            // The queue's lock, which cancel(), dispatch() and fail() take before the upload's, so
            // a cancel can't deadlock with a chunk that dispatches or queues the next one.
            synchronized (upload.queue) {
                if (upload.isCancelled()) {
                    state = 10;
                    return;
                }

                // Captured before advance() clears firstChunk, so the state below still tells
                // whether this task sent the first chunk.
                boolean original = upload.firstChunk;

                try {
                    if (upload.firstChunk)
                        readChunks();
                }

                catch (IOException ex) {
                    upload.dispatch(2);
                    // After a failed read past the first chunk, state 11 makes execute() send the
                    // header without a payload.
                    if (!upload.firstChunk)
                        state = 11;
                    throw ex;
                }

                // Known before sending because readChunks() and advance() always keep one chunk
                // read ahead; nextLength of -1 marks the end.
                lastChunk = upload.isEof();

                // The state encodes the chunk's position: 9 first and last, 6 first only, 8 last
                // only, 7 in between.
                if (original && lastChunk)
                    state = 9;
                else if (original)
                    state = 6;
                else if (lastChunk)
                    state = 8;
                else
                    state = 7;

                try {
                    length  = upload.getCurrentLength();
                    data = upload.advance();
                }

                catch (IOException ex) {
                    upload.dispatch(2);
                    if (!upload.firstChunk)
                        state = 11;
                    throw ex;
                }
            }
        }

        @Override
        public final void execute(MessageCodec writer) throws IOException {
            // The header value is written even for a cancelled or terminated task; only the
            // payload is skipped.
            writer.writeInt(Upload.this.chunkSize);
            
            if (state == 10
                    || state == 11)
                return;

            // The queue's lock, for the same reason as in begin().
            synchronized (upload.queue) {

                if (lastChunk) {
                    // length is -1 when the stream was empty from the start, so the payload is
                    // clamped to zero bytes.
                    writer.setPending(data, 0, Math.max(0, length));
                }

                else {
                    // Every chunk except the last must fill exactly queue.serverPollInterval bytes; readChunk
                    // only gives a short one at the stream's end. A short one ends the whole upload
                    // and queues a CloseTask.
                    if (length != queue.serverPollInterval) {
                        queue.sendRequest(5, "Chunk size mismatch, BigObject terminated", 50, 110);

                        upload.dispatch(2);
                        abort();

                        throw new IOException();
                    }

                    writer.write(data, 0, length);
                }

                // Only one chunk task is queued at a time, and the next one only after this chunk
                // is written, so chunks leave in stream order.
                if (!lastChunk)
                    upload.scheduleChunk();
            }
        }

        @Override
        public final void finish(MessageCodec reader)
        {
            // Any result other than 2 ends the upload. Result 2 only counts as a failure on the
            // last chunk; otherwise the next chunk task keeps going.
            if (result != 2)
                upload.dispatch(1);

            else if (lastChunk)
                upload.fail();
        }
    }

   final class CloseTask extends Operation {
        public CloseTask()
        {
            headerSent = true;
            timeout = 120;
            // Uses the same terminated state as a ChunkTask, so the peer receives only the header
            // value.
            state = 11;
        }

        @Override
        public final void execute(MessageCodec writer) throws IOException
        {
            writer.writeInt(Upload.this.chunkSize);
        }

        @Override
        public final void finish(MessageCodec reader)
        {
            // the response is ignored
        }
    }
}
