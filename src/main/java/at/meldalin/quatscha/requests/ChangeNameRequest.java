/*
 * Sends a nickname and a status value, then clears the album cache in ContentCache when the reply
 * is finished.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Change the nickname of an user
 */
public class ChangeNameRequest extends BaseRequest<Void> {
    private String nickname;
    private int status;


    public ChangeNameRequest(String nickname, int status, ResponseListener listener, Object in) {
        super(listener, in);

        this.state = 15170;
        this.nickname = nickname;
        this.status = status;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // The nickname goes first, as UTF-8, followed by the status int.
        codec.writeUtf8String(nickname);
        codec.writeInt(status);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        // The albums are cleared whatever the result code is, so they are reloaded after any
        // reply, including a failed one.
        ContentCache.getInstance().clearAlbums();
    }

}
