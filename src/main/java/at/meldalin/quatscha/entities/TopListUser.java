package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

/**
 * Top-list user built entirely by the User codec constructor; displayName2 is left for callers to
 * fill.
 */
public class TopListUser extends User
{
    public String displayName2;

    public TopListUser(int customerId, MessageCodec codec) throws IOException
    {
        super(customerId, codec);
    }
}
