/*
 * Reads server definitions from XML resources into Server objects and filters them, and wraps the
 * building of network requests. loadServers walks a parser over a resource and keeps the Server
 * entries that pass the hidden, type, operator and region checks. The two find methods stop at the
 * first match and return it. Several send methods first run IP detection with the current server's
 * detection URL and send only in the callback; the rest send at once and return whether the
 * network manager accepted the request.
 */
package at.meldalin.quatscha.common;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.ActivityEventSaveRequest;
import at.meldalin.quatscha.requests.ActivityEventUpdateRequest;
import at.meldalin.quatscha.requests.ActivityInviteRequest;
import at.meldalin.quatscha.requests.CommunityInquiriesRequest;
import at.meldalin.quatscha.requests.DeviceInfoRequest;
import at.meldalin.quatscha.requests.GetProfileRequest;
import at.meldalin.quatscha.requests.InitRequest;
import at.meldalin.quatscha.requests.LoginRequest;
import at.meldalin.quatscha.requests.LoginRequest2;
import at.meldalin.quatscha.requests.ProfileUpdateRequest;
import at.meldalin.quatscha.requests.RegistrationConfirmRequest;
import at.meldalin.quatscha.requests.RegistrationRequest;
import at.meldalin.quatscha.requests.StringArrayRequest;
import at.meldalin.quatscha.requests.StringIntIdRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerHelper {

    public ServerHelper() {
    }

    public static void saveServer(Server entity) {
        // Hands the chosen server to the network manager to start network I/O with it.
        QuatschaApp.getNetworkManager().startNetIo(entity);
    }

    /**
     * Any exception, such as a null prefix or a broken resource, is swallowed, and the servers
     * collected so far are returned, possibly none.
     */
    public static ArrayList<Server> loadServers(String prefix, int id, boolean allServers) {
        ArrayList<Server> servers = new ArrayList<Server>(5);
        try {
            XmlResourceParser parser = null;
            if (!prefix.isEmpty()) {
                // With a non-empty prefix such as "x", a host must contain "x|"; an empty prefix
                // matches every host, because contains("") is always true.
                prefix += "|";
            }

            parser = QuatschaApp.getAppContext().getResources().getXml(id);

            // Moves past the document start, then examines every event until the document ends.
            parser.next();
            do {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Server")) {
                    Server server = parseServer(parser);
                    // Hidden entries (isDownloadLink) are kept only when allServers is true.
                    if (allServers || (!allServers && !server.hidden)) {
                        if (server.host == null || server.host.contains(prefix)) {
                            // The Mand value, when present and non-empty, must contain the SIM
                            // operator.
                            if (server.name == null || server.name.length() == 0 || server.name.contains(AppConfig.simOperator)) {
                                // MandNOT must be present; a non-empty value must not contain the
                                // operator, while an empty value passes in every case.
                                if (server.description != null && (!server.description.contains(AppConfig.simOperator) || server.description.length() == 0 && AppConfig.simOperator.length() == 0)) {

                                    // When CountryMand is set, the operator must start with it, so
                                    // region "232" accepts operator "23201".
                                    if (server.region != null && AppConfig.simOperator != null) {
                                        if (AppConfig.simOperator.startsWith(server.region)) {
                                            servers.add(server);
                                        }
                                    } else {
                                        servers.add(server);
                                    }

                                }
                            }
                        }
                        // Checked outside the filters above, so with AppConfig.isInitialized a
                        // "debug" entry is added even if it failed them, and twice if it passed.
                        if (server.host != null && server.host.equals("debug") && AppConfig.isInitialized) {
                            servers.add(server);
                        }
                    }
                }
            } while (parser.next() != XmlPullParser.END_DOCUMENT);
        } catch (Exception ex) {
        }
        return servers;
    }

    /**
     * Scans chats_nd and returns the first matching Server, or null when none matches; parser
     * errors propagate to the caller.
     */
    public static Server findServerByIndex(int index) throws IOException, XmlPullParserException {
        Server server = null;
        XmlResourceParser parser = QuatschaApp.getAppContext().getResources().getXml(R.xml.chats_nd);
        parser.next();
        do {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Server")) {
                if (parser.getAttributeIntValue(null, "", -1) == index) {
                    server = parseServer(parser);
                    break;
                }
            }
        } while (parser.next() != XmlPullParser.END_DOCUMENT);
        return server;
    }

    public static Server findServerByAppId(int applicationId) throws IOException, XmlPullParserException {
        Server server = null;
        XmlResourceParser parser = QuatschaApp.getAppContext().getResources().getXml(R.xml.chats_nd);
        parser.next();
        do {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Server")) {
                // Entries without an applicationId attribute read as -1, so a call with -1 matches
                // the first such entry.
                if (parser.getAttributeIntValue(null, "applicationId", -1) == applicationId) {
                    server = parseServer(parser);
                    break;
                }

            }
        } while (parser.next() != XmlPullParser.END_DOCUMENT);
        return server;
    }

    public static void sendInit(final ResponseListener listener, final Object tag) {
        AppLog.info("           SEND         INIT                ");
        // The request is sent only after IP detection for the current server's detection URL calls
        // back; sendStatus, requestServerUsers, sendRegistration and sendRegistrationUpdate follow
        // the same pattern.
        SessionManager.detectIp(QuatschaApp.getNetworkManager().getServer().locale, new SessionManager.IpDetectionCallback() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getNetworkManager().sendRequest(new InitRequest(listener, tag), true);
            }
        });

    }

    public static void sendStatus(final ResponseListener listener, final Object tag) {
        SessionManager.detectIp(QuatschaApp.getNetworkManager().getServer().locale, new SessionManager.IpDetectionCallback() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getNetworkManager().sendRequest(new DeviceInfoRequest(listener, tag));
            }
        });
    }

    public static void requestServerUsers(final ResponseListener listener, final Object tag) {
        SessionManager.detectIp(QuatschaApp.getNetworkManager().getServer().locale, new SessionManager.IpDetectionCallback() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getNetworkManager().sendRequest(new LoginRequest2(listener, tag));
            }
        });
    }

    public static void sendRegistration(final RegistrationData data, final ResponseListener listener, final Object tag) {
        SessionManager.detectIp(QuatschaApp.getNetworkManager().getServer().locale, new SessionManager.IpDetectionCallback() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getNetworkManager().sendRequest(new RegistrationRequest(data, listener, tag));
            }
        });
    }

    public static void sendRegistrationUpdate(final RegistrationData data, final ResponseListener listener, final Object tag) {
        SessionManager.detectIp(QuatschaApp.getNetworkManager().getServer().locale, new SessionManager.IpDetectionCallback() {
            @Override
            public void onIpDetected() {
                QuatschaApp.getNetworkManager().sendRequest(new RegistrationConfirmRequest(data, listener, tag));
            }
        });
    }

    /**
     * A null tag is replaced by a fresh Object, and the result is whatever sendRequest reports;
     * sendIdRequest, sendAuth and both activity event methods do the same.
     */
    public static boolean sendCommand(String command, int roomId, ResponseListener listener, Object userTag) {
        if (userTag == null) {
            userTag = new Object();
        }
        return QuatschaApp.getNetworkManager().sendRequest(new StringIntIdRequest(command, roomId, listener, userTag));

    }

    public static boolean sendIdRequest(int contactId, ResponseListener listener, Object userTag) {
        if (userTag == null) {
            userTag = new Object();
        }
        return QuatschaApp.getNetworkManager().sendRequest(new GetProfileRequest(contactId, listener, userTag));
    }

    public static boolean sendAuth(String username, boolean hiddenLogin,
            String password, String token_password, boolean blockWebCam,
            ResponseListener listener, Object userTag) {
        if (userTag == null) {
            userTag = new Object();
        }
        return QuatschaApp.getNetworkManager().sendRequest(
                new LoginRequest(username, hiddenLogin, password, token_password, blockWebCam,
                        listener, userTag));
    }

    public static boolean sendActivityEvent(ActivityEvent event, ResponseListener listener, Object userTag) {
        if (userTag == null) {
            userTag = new Object();
        }
        return QuatschaApp.getNetworkManager().sendRequest(
                new ActivityEventSaveRequest(event, listener, userTag));
    }

    public static boolean sendActivityEventAsync(ActivityEvent event, ResponseListener listener, Object userTag) {
        if (userTag == null) {
            userTag = new Object();
        }
        return QuatschaApp.getNetworkManager().sendRequest(
                new ActivityEventUpdateRequest(event, listener, userTag));
    }

    public static boolean sendQuietCommand(String command, String parameter, ResponseListener listener, Object userTag) {
        // Builds a room-less command: ("kick", "bob") becomes "/quiet kick bob" with room id -1.
        return sendCommand("/quiet " + command + " " + parameter, -1, listener, userTag);

    }

    public static boolean sendTripleCommand(String command, String parameter, String parameter2, ResponseListener listener, Object userTag) {
        // Joins the three parts with single spaces, so a null part appears as the text "null".
        return sendCommand("" + command + " " + parameter + " " + parameter2, -1, listener,
                userTag);

    }

    public static boolean sendIdPair(int contactId, int contactId2, ResponseListener listener, Object userTag) {
        // Unlike sendCommand, a null tag is passed through unchanged.
        return QuatschaApp.getNetworkManager().sendRequest(
                new CommunityInquiriesRequest(contactId, contactId2, listener, userTag));
    }

    public static boolean sendInquiry(String text, int reserved, int reportedUserId, int contentType, int contentId, int reasonCode, long messageTime, ResponseListener listener, Object userTag) {
        return QuatschaApp.getNetworkManager().sendRequest(
                new ProfileUpdateRequest(text, reserved, reportedUserId, contentType, contentId, reasonCode, messageTime,
                                listener, userTag));
    }

    public static void removeNotification(int pushId) {
        try {
            // Failures to delete are swallowed, so the caller gets no error.
            QuatschaApp.getLocalStore().deleteNotifications(pushId);
        } catch (Exception ex) {
        }
        
    }

    public static void sendStrings(String[] data) {
        QuatschaApp.getNetworkManager().sendRequest(new StringArrayRequest(data));
    }

    public static void sendNamed(String name, String value) {
        QuatschaApp.getNetworkManager().sendRequest(new ActivityInviteRequest(name, value));
    }

    /**
     * Sends the stored invitation data to the server if any is present.
     */
    public static void sendInvitation() {
        String inviter = AppConfig.getPreferences().getString("inviter", "");
        String invid = AppConfig.getPreferences().getString("invid", "");
        // Either value being non-empty is enough, and a missing one is sent as an empty string.
        if (!TextUtils.isEmpty(inviter) || !TextUtils.isEmpty(invid)) {
            sendNamed(inviter, invid);
        }
    }

    /**
     * Maps XML attributes onto Server fields whose names differ from the attributes: Type goes to
     * host, Mand to name, MandNOT to description, and ipDetectionUrl to locale. Missing text
     * attributes become null, and numeric ones take the default given beside each.
     */
    private static Server parseServer(XmlResourceParser parser) {
        Server server = new Server();
        server.setServerId(parser.getAttributeIntValue(null, "", -1));
        server.groupId = parser.getAttributeIntValue(null, "applicationId", -1);
        server.setDisplayName(parser.getAttributeValue(null, "Name"));
        server.setDescriptionText(parser.getAttributeValue(null, "Description"));
        server.setImageRes(parser.getAttributeResourceValue(null, "Image", -1));
        server.mode = parser.getAttributeResourceValue(null, "homeImage", -1);
        server.level = parser.getAttributeResourceValue(null, "welcomeImage",
                R.drawable.welcome_app_blur);
        server.setAddress(parser.getAttributeValue(null, "Url"));

        server.setPort(parser.getAttributeIntValue(null, "Port", 0));
        server.host = parser.getAttributeValue(null, "Type");
        server.name = parser.getAttributeValue(null, "Mand");
        server.description = parser.getAttributeValue(null, "MandNOT");
        server.region = parser.getAttributeValue(null, "CountryMand");
        server.url = parser.getAttributeValue(null, "package");

        server.playerLimit = parser.getAttributeIntValue(null, "minage", 0);
        server.locked = parser.getAttributeBooleanValue(null, "bunny", false);
        server.hidden = parser.getAttributeBooleanValue(null, "isDownloadLink", false);
        server.full = parser.getAttributeBooleanValue(null, "ignoreNotregistered", false);
        server.version = parser.getAttributeValue(null, "trackingId");
        server.locale = parser.getAttributeValue(null, "ipDetectionUrl");
        server.rank = parser.getAttributeIntValue(null, "keyposition", -1);
        String inviteLink = parser.getAttributeValue(null, "inviteLink");
        // The invite link is parsed into a Uri only when the attribute exists.
        server.inviteLink = inviteLink != null ? android.net.Uri.parse(inviteLink) : null;
        String setting = parser.getAttributeValue(null, "FeatureSet");
        // A missing or empty FeatureSet leaves ping at the Server default; "Quatscha" gives 1,
        // "Flirt" gives 2, and any other value falls back to 1 with a log line.
        if(setting != null && setting.length() > 0){
            
            if(setting.equals("Quatscha")){
                server.ping = 1;
            } else if(setting.equals("Flirt")){
                server.ping = 2;
            } else if(setting.equals("")){
                server.ping = 3;
            } else if(setting.equals("")){
                server.ping = 4;
            } else {
                server.ping = 1;
                AppLog.info("No FEATURESET selected: Using FEATURESET_QUATSCHA");
            }
        }
        return server;
    }
}
