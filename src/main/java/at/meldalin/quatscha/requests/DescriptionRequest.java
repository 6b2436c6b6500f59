/*
 * Asks for one room's status. execute appends topicId and the boolean after the base fields.
 * finish does not set response; it reads the status into the RoomInfo that BackgroundLoader
 * already holds for topicId.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

public class DescriptionRequest extends BaseRequest<String> {

    private int topicId;
    private boolean flag;

    public DescriptionRequest(int topicId, boolean full, ResponseListener listener,
                              Object arg) {
        super(listener, arg);
        this.state = 0x3b2a;
        this.topicId = topicId;
        this.flag = full;
    }

    @Override
    public void execute(MessageCodec ms) throws IOException {
        super.execute(ms);
        ms.writeInt(topicId);
        ms.writeBoolean(flag);
    }

    @Override
    public void finish(MessageCodec ms) throws IOException {
        super.finish(ms);
        if(result == 100) {
            // If BackgroundLoader has no entry for topicId, nothing beyond the base fields is read
            // from the reply.
            RoomInfo target = BackgroundLoader.getInstance().getEntity(topicId);
            if(target != null) {
                target.readStatus(ms);
            }
        }
    }
}
