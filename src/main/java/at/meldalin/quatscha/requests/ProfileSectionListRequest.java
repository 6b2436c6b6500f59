/*
 * Fetches profile sections. finish decodes a count-prefixed array in which each ProfileSection
 * reads itself from the stream. serverId is captured at construction, but finish does not use it.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class ProfileSectionListRequest extends BaseRequest<ProfileSection[]> {

    private int serverId;

    public ProfileSectionListRequest(ResponseListener listener, Object arg) {
        super(listener, arg);
        this.state = 0x3b3b;
        if(SessionManager.getInstance().getServer() != null) {
            serverId = SessionManager.getInstance().getServer().getServerId();
        } else {
            serverId = -1;
        }
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        // The empty array is assigned first, so any result other than 100 still yields a non-null,
        // zero-length array.
        response = new ProfileSection[0];
        if(result == 100) {
            int len = ms.readInt();
            // On result 100 the placeholder is replaced by an array sized from the count; each
            // element is then built in stream order.
            response = new ProfileSection[len];
            for(int i = 0; i < len; i++) {
                response[i] = new ProfileSection(ms);
            }
        }
    }
}
