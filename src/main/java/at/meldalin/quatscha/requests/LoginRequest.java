/*
 * Sends the login credentials, a device id and two flags, with retry on error turned off. On
 * result 100, finish reads a RoomInfo and stores it as the selected entity in BackgroundLoader.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Logs in and reads the room info.
 */
public class LoginRequest extends BaseRequest<RoomInfo> {

    private String username;
    private boolean stayLoggedIn;
    private String password;
    private String deviceId;
    private boolean autoLogin;

    public LoginRequest(String username, boolean stayLoggedIn, String password, String deviceId, boolean autoLogin, ResponseListener listener, Object in) {
        super(listener, in);

        this.state = 15021;
        // Login is the only request shown here that clears retryOnError; the others leave it at
        // the base value.
        this.retryOnError = false;

        // set members
        this.username = username;
        this.stayLoggedIn = stayLoggedIn;
        this.password = password;
        this.deviceId = deviceId;
        this.autoLogin = autoLogin;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // The layout is username, stayLoggedIn, password, deviceId and autoLogin. The device id is
        // the only string written as Latin-1; the others are UTF-8.
        codec.writeUtf8String(username);
        codec.writeBoolean(stayLoggedIn);
        codec.writeUtf8String(password);
        codec.writeLatin1String(deviceId);
        codec.writeBoolean(autoLogin);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {
        super.finish(replyCodec);

        // response is never null after finish; on failure it is an unfilled RoomInfo.
        response = new RoomInfo();
        if (result == 100) {
            // Unlike GetProfileRequest, this request sets the selected entity during finish rather
            // than in complete.
            response.read(replyCodec);

            // Set to selectedEntity of Application
            BackgroundLoader.getInstance().setSelectedEntity(response);
        }
    }
}
