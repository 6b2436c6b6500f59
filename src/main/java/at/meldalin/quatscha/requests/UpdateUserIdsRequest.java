/*
 * Sends a count-prefixed list of image ids, and on result 100 reads a replacement id during
 * finish. complete then clears the cached albums. If the user's current profile image is among the
 * sent ids, complete swaps it for the replacement and posts ProfileImageChangedEvent.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.ProfileImageChangedEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Sends a list of image ids; replaces the user's profile image if it is among them
 */
public class UpdateUserIdsRequest extends BaseRequest<Void> {

    private int[] userIds;
    /**
     * Stays 0 unless finish reads a value on result 100.
     */
    private int selectedId = 0;


    public UpdateUserIdsRequest(int[] ids, ResponseListener listener, Object in) {
        super(listener, in);

        this.userIds = ids;
        this.state = 15176;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // The array must be non-null. For example, [4, 8] is written as 2, 4, 8.
        codec.writeInt(this.userIds.length);
        for (int mId : this.userIds) {
            codec.writeInt(mId);
        }
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        if (this.result == 100) {
            this.selectedId = replyCodec.readInt();
        }

    }

    @Override
    public void complete() {
        super.complete();

        // complete relies on selectedId having been read by finish; both steps are guarded by the
        // same result check.
        if (this.result == 100) {
            ContentCache.getInstance().clearAlbums();
            User user = SessionManager.getInstance().getUser();
            // Only a positive profile image id is considered; 0 or a negative id skips the swap.
            if (user != null && user.getProfileImage() > 0) {
                for (int id : userIds) {
                    // For example, ids [4, 8], profile image 8 and reply 11 set the image to 11
                    // and post one event. The break stops at the first match.
                    if (user.getProfileImage() == id) {
                        // update profile image & notify listeners
                        user.setProfileImage(selectedId);
                        EventBus.getDefault().post(new ProfileImageChangedEvent());
                        break;
                    }
                }
            }
        }
    }
}
