package at.meldalin.netio.connection;

// --------------------------------------------------------------------
/**
 * Source of chunked data.
 */
// --------------------------------------------------------------------
public interface ChunkSource
{
    // ================================================================
    // Interface
    // ================================================================

    /** Prepares the source. */
    void prepare();

    /** Sets the state. */
    void setState(int state);

    /** Reads up to <i>length</i> bytes into <i>b</i> starting at <i>offset</i>. */
    int read (byte[] b, int offset, int length);

    /** Finish up processing. */
    void finish();

    /** Releases the source. */
    void release();
}
