package at.meldalin.netio.connection;

import at.meldalin.netio.common.MessageCodec;
import java.io.IOException;

// --------------------------------------------------------------------
/**
 * Represents an operation to be performed within a {@link Connection}.
 */
// --------------------------------------------------------------------
public class Operation
{
    // ================================================================
    // Attributes
    // ================================================================

    /** Header flag. */
    public boolean headerSent = false;

    /** This operation's priority. */
    public int priority = 10;

    /** This operation's timeout. */
    public int timeout = 10;

    /** Chunk size. */
    public int chunkSize = 0;

    /** This operation's state. */
    public int state = 0;

    /** Operation result. */
    public int result = 0;

    /** Finished flag. */
    public boolean finished = false;

    /** Enable/disable this operation. */
    public boolean enabled = true;

    /** Active status. */
    public boolean active = true;

    /** Current error code. */
    public int errorCode = 0;

    /** Operation flags. */
    public int flags = 0;

    /** This operation's predecessor. */
    public Operation predecessor;
    
    /** This operation's successor. */
    public Operation successor;

    // ================================================================
    // Implementation
    // ================================================================

    /** Prepares the operation before its request is written. */
    public void begin() throws IOException
    {
    }

    /** Resets operation cache data. */
    public void reset()
    {
    }

    /** Writes the operation request. */
    public void execute(MessageCodec writer) throws IOException
    {
    }

    /** Reads the operation response. */
    public void finish(MessageCodec reader) throws IOException
    {
    }

    /** Finish up processing. */
    public void complete()
    {
    }
}
