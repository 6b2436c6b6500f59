/*
 * Sends profile search values from a SparseArray, followed by the current user's flags, under
 * state 15165. No payload is read back.
 */
package at.meldalin.quatscha.requests;

import android.util.SparseArray;

import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ProfileRequest extends BaseRequest<Object>
{
    public SparseArray<Object> attributes;

    /**
     * Creates a new ProfileRequest with an attached callback.
     *
     * @param callback
     */
    public ProfileRequest(SparseArray<Object> attributes, ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15165;

        this.attributes = attributes;
    }

    /**
     * Leaves attributes null; what is then written for them depends entirely on writeSearchValues.
     */
    public ProfileRequest(ResponseListener callback, Object arg0)
    {
        super(callback, arg0);

        state = 15165;
        this.attributes = null;
    }

    public void execute(MessageCodec codec) throws IOException
    {
        super.execute(codec);

        UserProfileAttribute.writeSearchValues(codec, attributes);
        User user = SessionManager.getInstance().getUser();
        // The flags int is always written after the attributes. When SessionManager has no user,
        // it is sent as 0.
        codec.writeInt( (user == null) ? 0 : user.getFlags() );
    }
}
