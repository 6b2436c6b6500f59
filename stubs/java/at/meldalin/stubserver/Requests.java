// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the application requests. Each handler reads the payload the client's request
// class writes (its execute) and encodes the reply exactly as that class reads it (its finish),
// computed from State and from this connection's session. Results: 100 ok, 111 not logged in,
// other codes carry an error text (BaseRequest.finish) unless the request class reads otherwise.
package at.meldalin.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Requests {

    private Requests() {
    }

    static final class Reply {
        final int result;
        final Wire.Out payload;
        Runnable after;

        Reply(int result, Wire.Out payload) {
            this.result = result;
            this.payload = payload;
        }

        Reply then(Runnable r) {
            this.after = r;
            return this;
        }
    }

    static Reply ok(Wire.Out o) {
        return new Reply(100, o == null ? new Wire.Out() : o);
    }

    static Reply error(int code, String text) {
        return new Reply(code, new Wire.Out().utf8(text));
    }

    /** Requests that are answered without a logged-in nickname on this connection. */
    private static final Set<Integer> OPEN = new HashSet<>();

    static {
        int[] open = { 15029, 15044, 15102, 15104, 15114, 15125, 15132, 15133, 15136, 15137, 15138, 15139, 15140,
                15143, 15188, 15191, 15210, 15211 };
        for (int c : open) {
            OPEN.add(c);
        }
    }

    static Reply handle(ClientSession s, int code, Wire.In in) throws IOException {
        State st = s.server.state;
        if (!OPEN.contains(code) && !s.loggedIn()) {
            return error(111, "Not logged in");
        }
        switch (code) {
            case 15138: return init(s, st, in);
            case 15139: return login(s, st, in);
            case 15137: return register(s, st, in);
            case 15136: return emailSignIn(s, st, in);
            case 15132: return externalSignIn(s, st, in);
            case 15133: return deviceInfo(s, st, in);
            case 15140: return chooseNickname(s, st, in);
            case 15188: return serverUsers(s, st, in);
            case 15104: return mailRequest(s, st, in);
            case 15143: return validationMail(s, st, in);
            case 15102: return changeLoginData(s, st, in);
            case 15125: return version(s, st);
            case 15124: return deleteAccount(s, st);
            case 15029: s.server.chat.leave(s); s.userId = 0; return ok(null);
            case 15191: return clientInfo(s, st, in);
            case 15211: return inviteReferral(s, st, in);
            case 15210: return invitationIds(s, st, in); // sent without a reply slot
            case 15116: return billingInfo(s, st, in);
            case 15209: return giftInfo(s, st, in);
            // No payment provider stands behind this server: a reported purchase cannot be verified
            // and no billing option can be chosen, so nothing becomes paid here.
            case 15105: return purchaseReport(s, st, in);
            case 15092: return error(127, "No payment method is available.");
            case 15196: return settings(s, st, in);
            case 15108: return s.server.news.sync(s, in);
            case 15109: return s.server.news.update(s, in);
            case 15152: return s.server.chat.conversationList(s, st, in);
            case 15145: return s.server.chat.roomList(s, st);
            case 15021: return s.server.chat.createRoom(s, st, in);
            case 15020: return s.server.chat.enterRoom(s, st, in);
            case 15146: return s.server.chat.roomStatus(s, st, in);
            case 15185: return s.server.chat.deleteRoom(s, in);
            case 15190: return s.server.chat.invite(s, st, in);
            case 15023: return s.server.chat.say(s, st, in);
            case 15106: return s.server.chat.roomLines(s, st, in, true);
            case 15025: return s.server.chat.roomLines(s, st, in, false);
            case 15120: return s.server.chat.conversation(s, st, in);
            case 15121: return s.server.chat.markRead(s, in);
            case 15142: return s.server.chat.conversationsAction(s, in, false);
            case 15141: return s.server.chat.conversationsAction(s, in, true);
            case 15147: return s.server.chat.conversationRecord(s, st, in);
            case 15150: return s.server.chat.createGroup(s, st, in);
            case 15154: return s.server.chat.groupLines(s, st, in);
            case 15151: return s.server.chat.groupSay(s, in);
            case 15155: return s.server.chat.groupMembers(s, st, in, true);
            case 15156: return s.server.chat.groupMembers(s, st, in, false);
            case 15157: return s.server.chat.groupsAction(s, in, true);
            case 15158: return s.server.chat.groupsAction(s, in, false);
            case 15159: return s.server.chat.groupParameter(s, in);
            case 15160: return s.server.chat.groupNotifications(s, in);
            case 15153: return s.server.chat.groupRecord(s, st, in);
            case 15148: return s.server.chat.typing(s, in); // typing indicator
            case 15163: return ok(st.profiles.write());
            case 15168: return Content.categories();
            case 15114: return languages();
            case 15044: return regions();
            case 15199: return s.server.events.list(s, st, in);
            case 15198: return s.server.events.create(s, st, in);
            case 15207: return s.server.events.update(s, in);
            case 15204: return s.server.events.delete(s, in);
            case 15202: return s.server.events.invite(s, st, in);
            case 15201: return s.server.events.manage(s, in);
            case 15200: return s.server.events.interest(s, in);
            case 15205: return s.server.events.withdraw(s, in);
            case 15208: return s.server.events.extend(s, in);
            case 15203: return s.server.events.report(s, in);
            case 15206: return Events.categories();
            case 15161: return Home.teasers(s, st, in);
            case 15149: s.server.chat.leave(s); return ok(null);
            case 15122:
            case 15184:
                return ok(null);
            case 15164: return userProfile(s, st, in);
            case 15048: return sendInquiry(s, st, in);
            case 15047: return inquiries(s, st, in);
            case 15194: return poke(s, st, in);
            case 15123: return partnerStatus(s, st, in);
            case 15189: return fillProfile(s, st, in);
            case 15165: return saveProfile(s, st, in);
            case 15187: return saveSearch(s, st, in);
            case 15144: return userSearch(s, st, in);
            case 15126: return uploadStart(s, st, in);
            case 15166: return s.server.content.list(s, st, in);
            case 15169: return s.server.content.item(s, st, in);
            case 15009: return s.server.content.comments(s, st, in);
            case 15012: return news(s, st, in.peekI32(), s.server.content.addComment(s, in), true);
            case 15011: return s.server.content.deleteComment(s, in);
            case 15178: return news(s, st, in.peekI32(), s.server.content.mark(s, in, false), false);
            case 15179: return s.server.content.mark(s, in, true);
            case 15180: s.server.content.viewed(s, in); return ok(null);
            case 15176: return s.server.content.delete(s, st, in);
            case 15173: return s.server.content.describe(s, in);
            case 15174: return s.server.content.rotate(s, in);
            case 15175: return s.server.content.move(s, in);
            case 15162: return s.server.content.setProfilePicture(s, st, in);
            case 15081: return s.server.content.videoLink(s, in, s.server.getHttpPort());
            case 15167: return s.server.content.albums(s, st, in);
            case 15181: return s.server.content.album(s, in);
            case 15170: return s.server.content.createAlbum(s, in);
            case 15171: return s.server.content.editAlbum(s, in);
            case 15172: return s.server.content.deleteAlbum(s, st, in);
            case 15186: return s.server.content.deleteRejected(s, in);
            case 15022: return imageFetch(s, st, in);
            default:
                return error(101, "Request " + code + " is not supported by the stand-in server.");
        }
    }

    // ---------------------------------------------------------------- session, login, registration

    private static State.Member sessionMember(ClientSession s, State st) {
        return st.member(s.userId);
    }

    /** S.User15138: one nickname in the InitRequest list. */
    private static void writeUser15138(Wire.Out o, State.Member m) {
        o.i32(m.userId).utf8chunk(m.nickname).utf8chunk(m.status).i32(m.sex).i16(m.age()).i64(m.flags & 0xffffffffL).i32(m.profileImage);
    }

    /** S.ServerUsers: the nicknames of an account in every community. */
    private static void writeServerUsers(Wire.Out o, State st, int accountId, int community) {
        List<State.Member> list = accountId == 0 ? java.util.Collections.<State.Member>emptyList() : st.membersOf(accountId, 0);
        o.i32(list.size());
        if (list.isEmpty()) {
            return;
        }
        o.i32(community);
        for (State.Member m : list) {
            o.utf8chunk(m.nickname).i32(m.community).i32(m.profileImage).i32(m.sex).i16(m.age()).i32(m.regionId);
        }
    }

    /** S.SearchValues of a member. */
    private static void writeSearchValues(Wire.Out o, State.Member m) {
        o.i32(m.intValues.size());
        for (Map.Entry<Integer, Integer> e : m.intValues.entrySet()) {
            o.i32(e.getKey()).i32(e.getValue());
        }
        o.i32(m.selectValues.size());
        for (Map.Entry<Integer, int[]> e : m.selectValues.entrySet()) {
            o.i32(e.getKey()).i32(e.getValue().length);
            for (int w : e.getValue()) {
                o.i32(w);
            }
        }
        o.i32(m.textValues.size());
        for (Map.Entry<Integer, String> e : m.textValues.entrySet()) {
            o.i32(e.getKey()).utf8(e.getValue());
        }
    }

    private static void bindInstall(ClientSession s, State st, String installationId, State.Account a) {
        s.installationId = installationId;
        State.Install i = st.install(installationId);
        synchronized (st) {
            i.accountId = a.id;
        }
        s.accountId = a.id;
    }

    /** InitRequest 15138: the nicknames this installation (or session key) owns here. */
    private static Reply init(ClientSession s, State st, Wire.In in) throws IOException {
        String installationId = in.utf8();
        byte[] deviceIdHash = in.bytes();
        in.bytes(); // accounts hash
        in.latin1(); // sim operator
        in.latin1(); // network operator
        in.utf8(); // time zone
        byte[] key = in.bytes();
        in.utf8(); // sim country
        in.bool();
        in.bool();
        in.i32(); // security flags
        s.regionToken = in.regionToken();
        if (installationId.isEmpty()) {
            return error(101, "Missing installation id");
        }
        State.Install install = st.install(installationId);
        synchronized (st) {
            install.deviceIdHash = Wire.hex(deviceIdHash);
        }
        s.installationId = installationId;
        s.userId = 0;
        if (key.length > 0) {
            State.Account a = st.accountForKey(key);
            if (a == null) {
                s.accountId = 0;
                return error(101, "Your session has expired. Please sign in again.");
            }
            bindInstall(s, st, installationId, a);
        } else {
            s.accountId = install.accountId;
        }
        List<State.Member> users = s.accountId == 0 ? java.util.Collections.<State.Member>emptyList() : st.membersOf(s.accountId, s.community);
        Wire.Out o = new Wire.Out().i32(users.size());
        for (State.Member m : users) {
            writeUser15138(o, m);
        }
        o.i32(0x4000 | 0x8000); // server capabilities: activity events (the app then loads their categories), fake check (verification)
        o.utf8(s.server.pageUrl("imprint")); // imprint URL
        o.bool(false);   // no extra entry
        return ok(o);
    }

    /** LoginRequest3 15139: logs a nickname of this session's account in. */
    private static Reply login(ClientSession s, State st, Wire.In in) throws IOException {
        String gcm = in.latin1();
        byte[] key = in.bytes();
        String nickname = in.utf8();
        int orientation = in.i32(); // the first login after a registration: its orientation and city; -1 later
        int region = in.i32();
        in.bool();
        for (int i = 0; i < 8; i++) {
            in.utf8(); // utm and referral values
        }
        in.i32(); // version code
        in.bool();
        if (s.installationId == null) {
            return error(111, "Not initialised");
        }
        State.Account a = key.length > 0 ? st.accountForKey(key) : null;
        if (a == null) {
            a = st.account(s.accountId);
        }
        if (a == null) {
            return error(101, "Please sign in first.");
        }
        State.Member m = st.memberByNickname(s.community, nickname);
        if (m == null || m.accountId != a.id) {
            return error(101, "Unknown nickname " + nickname);
        }
        if (key.length > 0) {
            bindInstall(s, st, s.installationId, a);
            st.dropSessionKey(key);
        }
        s.userId = m.userId;
        synchronized (st) {
            m.lastActive = System.currentTimeMillis();
            m.logins++;
            if (region != -1) {
                m.orientation = orientation;
                m.regionId = region;
            }
            State.Install install = st.install(s.installationId);
            if (!gcm.isEmpty()) {
                install.gcmRegistrationId = gcm;
            }
        }
        s.server.loggedIn(s);
        Wire.Out o = new Wire.Out();
        o.i32(m.userId).utf8(m.nickname).utf8chunk(m.status).i32(m.profileImage).i32(m.profileImage)
                .i64(m.flags & 0xffffffffL).i32(m.level).i32(m.sex).i32(m.birthYear).i32(m.birthMonth).i32(m.birthDay)
                .i32(m.regionId).utf8(a.email); // the client keeps the e-mail in User.comment
        writeSearchValues(o, m);
        o.utf8(m.quote);
        boolean confirm = a.confirmationRequired && !a.emailValidated;
        o.bool(confirm);        // the address still waits for its confirmation: the validation screen opens
        if (confirm) {
            o.utf8(a.email);    // the address the screen fills in
        }
        o.bool(!a.email.isEmpty()); // e-mail row in my account: accounts with an e-mail login
        writeServerUsers(o, st, a.id, s.community);
        o.bool(m.needsProfile()); // fill-profile screen after login
        o.bool((m.flags & 0x18000) == 0 && m.logins == 1); // user-type screen: asked at the first login while no type is chosen
        o.utf8(Push.SENDER_ID); // GCM sender id: pushes go through Push
        o.utf8("");             // country code override
        o.utf8(s.server.pageUrl("privacy")); // privacy URL
        o.utf8(s.server.pageUrl("help")); // help URL
        o.utf8(s.server.pageUrl("vip")); // VIP membership page (AppConfig.publicKeyDer, read by Help's "VIP membership")
        o.utf8(s.server.pageUrl("api")); // API base URL
        o.utf8(s.server.pageUrl("blog")); // the community's blog (AppConfig.launchSource: the drawer's blog entry)
        o.utf8(a.betaTester ? s.server.pageUrl("beta") : ""); // beta test page (beta testers only)
        o.latin1("");           // device label (chunk)
        o.utf8chunk(StandInServer.COMMUNITY_NAMES[s.community - 1]); // installer store: the community's name in the fake-check texts
        o.i32(m.fakeCheck);     // fake-check status (AppConfig.connectionType)
        o.utf8(m.fakeCheckReason); // why it failed (AppConfig.lastClientType)
        o.i32(0x180);           // message feature flags: picture messages (content page, gallery and camera) in private conversations
        o.utf8("");             // "lk"
        o.latin1("");           // banner ad unit: none
        o.latin1("");           // interstitial ad unit: none
        o.latin1("");           // salt
        o.i32(0);               // max photos
        o.i32(0);               // min severity
        o.i32(StandInServer.CONTENT_PAGE_LIMIT);
        o.i32(0);               // max tags
        o.utf8("");             // update text
        o.utf8("");             // server path
        o.utf8("");             // token prefix
        o.i32(1);               // info version
        o.i32(StandInServer.MAX_MESSAGE_LENGTH);
        o.bool(false);          // push enabled
        o.bool(false);          // tracking enabled
        return ok(o);
    }

    /** RegisterRequest 15137: creates the account (or completes the one a session key names). */
    private static Reply register(ClientSession s, State st, Wire.In in) throws IOException {
        String installationId = in.utf8();
        byte[] key = in.bytes();
        int kind = in.i32();
        String email = "";
        String password = "";
        String city = "";
        if (kind == 1 || kind == 2) {
            city = in.utf8();
            email = in.utf8();
        } else if (kind == 0) {
            email = in.utf8();
            password = in.utf8();
        }
        int year = in.i32();
        int month = in.i32();
        int day = in.i32();
        int sex = in.i32();
        if (installationId.isEmpty()) {
            return error(101, "Missing installation id");
        }
        State.Account a = st.accountForKey(key);
        if (a == null && !email.trim().isEmpty()) {
            State.Account existing = st.accountByEmail(email);
            if (existing != null) {
                synchronized (st) {
                    if (!existing.password.isEmpty() && !existing.password.equals(password)) {
                        return new Reply(136, new Wire.Out());
                    }
                }
                bindInstall(s, st, installationId, existing);
                return new Reply(137, new Wire.Out());
            }
        }
        if (a == null) {
            a = st.newAccount();
        }
        synchronized (st) {
            if (!email.trim().isEmpty()) {
                a.confirmationRequired |= !a.email.equalsIgnoreCase(email.trim()); // a new address waits for its confirmation
                a.email = email.trim();
                a.newsletter |= a.email.equalsIgnoreCase(st.install(installationId).newsletterEmail);
            }
            if (!password.isEmpty()) {
                a.password = password;
            }
            if (year > 1600) {
                a.birthYear = year;
                a.birthMonth = month;
                a.birthDay = day;
            }
            if (sex == 1 || sex == 2) {
                a.sex = sex;
            }
        }
        bindInstall(s, st, installationId, a);
        return ok(new Wire.Out().bytes(st.issueSessionKey(a)));
    }

    /** RegistrationRequest 15136: sign in with e-mail and password (137 known, 136 wrong password, 135 unknown). */
    private static Reply emailSignIn(ClientSession s, State st, Wire.In in) throws IOException {
        String installationId = in.utf8();
        String email = in.utf8();
        String password = in.utf8();
        boolean newsletter = in.bool();
        in.bytes();
        s.regionToken = in.regionToken();
        State.Account a = st.accountByEmail(email);
        if (a == null && !newsletter) { // sign-in also takes a nickname of this community
            State.Member m = st.memberByNickname(s.community, email);
            a = m == null ? null : st.account(m.accountId);
        }
        if (a == null) {
            synchronized (st) {
                st.install(installationId).newsletterEmail = newsletter ? email.trim() : "";
            }
            return error(135, "No account with the e-mail address " + email);
        }
        synchronized (st) {
            if (!a.password.equals(password)) {
                return error(136, "Wrong password");
            }
            a.newsletter = newsletter;
        }
        bindInstall(s, st, installationId, a);
        Wire.Out o = new Wire.Out().bytes(st.issueSessionKey(a));
        writeServerUsers(o, st, a.id, s.community);
        o.utf8(""); // the client reads a text after the 137 payload
        return new Reply(137, o);
    }

    /** RegistrationConfirmRequest 15132: sign in with an external id (133 known, 134 new). */
    private static Reply externalSignIn(ClientSession s, State st, Wire.In in) throws IOException {
        in.bytes(); // device hash
        String installationId = in.utf8();
        String externalId = in.utf8();
        in.utf8(); // Google client id (password field)
        String token = in.utf8(); // provider id token (zip code field)
        int kind = in.i32();
        in.bytes();
        s.regionToken = in.regionToken();
        if (externalId.isEmpty()) {
            return new Reply(101, new Wire.Out());
        }
        String k = kind + ":" + externalId;
        State.Account a = st.accountByExternalId(k);
        if (a != null) {
            synchronized (st) {
                a.externalIds.put(k, token);
            }
            bindInstall(s, st, installationId, a);
            Wire.Out o = new Wire.Out().bytes(st.issueSessionKey(a));
            writeServerUsers(o, st, a.id, s.community);
            return new Reply(133, o);
        }
        a = st.newAccount();
        synchronized (st) {
            a.externalIds.put(k, token);
        }
        bindInstall(s, st, installationId, a);
        return new Reply(134, new Wire.Out().bytes(st.issueSessionKey(a)));
    }

    /**
     * DeviceInfoRequest 15133: identification by the mobile line. The IP-detection token stands for the line
     * (the address it was fetched from, with the SIM operator sent here); without one the user is unknown
     * (anonymous). Otherwise the app is to call the HTTP-auth URL (type 4) over that line, as a carrier adds
     * the number to it; push 15134 then answers (lineIdentified).
     */
    private static Reply deviceInfo(ClientSession s, State st, Wire.In in) throws IOException {
        in.bytes();
        String installationId = in.utf8();
        String simOperator = in.latin1();
        in.latin1();
        s.regionToken = in.regionToken();
        if (st.addressForToken(s.regionToken) == null) {
            return ok(new Wire.Out().i32(1).bool(true)); // unknown user, anonymous
        }
        s.installationId = installationId;
        s.lineToken = s.regionToken;
        s.lineSim = simOperator;
        return ok(new Wire.Out().i32(4).i32(1).utf8(s.server.pageUrl("msisdn?t=" + s.lineToken)));
    }

    /**
     * Push 15134 (IdentifiedUser) once the HTTP-auth URL came over the line: a line whose account has a
     * nickname is identified and the installation bound to it; any other line confirms its number first, with
     * a session key for the line's account that the registration form (credtype 3) then completes. The
     * sign-in stays offered; the erotic flag is set when a nickname of the account is of age.
     */
    static Wire.Out lineIdentified(ClientSession s, State st, String line) {
        State.Account a = st.lineAccount(line);
        boolean confirm = true;
        boolean adult = false;
        for (State.Member m : st.membersOf(a.id, 0)) {
            confirm = false;
            adult |= m.age() >= 18;
        }
        if (!confirm) {
            bindInstall(s, st, s.installationId, a);
        }
        Wire.Out o = new Wire.Out().i32(2).bytes(st.issueSessionKey(a));
        writeServerUsers(o, st, a.id, s.community);
        o.bool(confirm);
        if (confirm) {
            o.bool(true);
        }
        return o.bool(true).bool(adult);
    }

    /** TextUploadRequest 15140: the first nickname of a new account in this community. */
    private static Reply chooseNickname(ClientSession s, State st, Wire.In in) throws IOException {
        String nickname = in.utf8().trim();
        byte[] key = in.bytes();
        State.Account a = st.accountForKey(key);
        if (a == null) {
            a = st.account(s.accountId);
        }
        if (a == null && s.installationId != null) {
            a = st.account(st.install(s.installationId).accountId);
        }
        if (a == null) {
            return error(111, "Not initialised");
        }
        if (nickname.isEmpty() || nickname.length() > StandInServer.MAX_NICKNAME_LENGTH) {
            return error(101, "Please choose a nickname of 1 to " + StandInServer.MAX_NICKNAME_LENGTH + " characters.");
        }
        State.Member m;
        synchronized (st) {
            m = st.memberByNickname(s.community, nickname);
            if (m != null && m.accountId != a.id) {
                return error(101, "The nickname " + nickname + " is already taken.");
            }
            if (m == null) {
                m = st.newMember(s.community, a, nickname);
            }
        }
        s.accountId = a.id;
        return ok(new Wire.Out().utf8chunk(m.nickname));
    }

    /** LoginRequest2 15188: this installation's nicknames in every community (read on any result). */
    private static Reply serverUsers(ClientSession s, State st, Wire.In in) throws IOException {
        in.bytes();
        String installationId = in.utf8();
        s.regionToken = in.regionToken();
        State.Install install = st.install(installationId);
        Wire.Out o = new Wire.Out();
        writeServerUsers(o, st, install.accountId, s.community);
        return ok(o);
    }

    /** StringRequest 15104: login data by mail; there is no mail service here. */
    private static Reply mailRequest(ClientSession s, State st, Wire.In in) throws IOException {
        String emailOrNick = in.utf8();
        State.Account a = st.accountByEmail(emailOrNick);
        if (a == null) {
            State.Member m = st.memberByNickname(s.community, emailOrNick);
            a = m == null ? null : st.account(m.accountId);
        }
        if (a == null) {
            return error(101, "No account found for " + emailOrNick);
        }
        synchronized (st) {
            a.passwordResets.add(emailOrNick);
        }
        return ok(new Wire.Out().utf8("A password reset for " + emailOrNick
                + " has been requested. The link goes to the e-mail address of the account."));
    }

    /** StringRequest2 15143: a validation mail for the e-mail address of this installation's account. */
    private static Reply validationMail(ClientSession s, State st, Wire.In in) throws IOException {
        String installationId = in.utf8();
        String email = in.utf8().trim();
        State.Account a = st.account(st.install(installationId).accountId);
        if (a == null) {
            return error(101, "Please sign in first.");
        }
        synchronized (st) {
            a.validationMailsSent++;
            a.validationAddresses.add(email);
        }
        return ok(null);
    }

    /** StringsRequest 15102: change nickname, password or e-mail of the logged-in nickname. */
    private static Reply changeLoginData(ClientSession s, State st, Wire.In in) throws IOException {
        String nickname = in.utf8().trim();
        String password = in.utf8();
        String email = in.utf8().trim();
        State.Member m = sessionMember(s, st);
        if (m == null) {
            return error(111, "Not logged in");
        }
        synchronized (st) {
            State.Account a = st.account(m.accountId);
            if (!nickname.isEmpty() && !nickname.equalsIgnoreCase(m.nickname)) {
                State.Member other = st.memberByNickname(s.community, nickname);
                if (other != null) {
                    return error(101, "The nickname " + nickname + " is already taken.");
                }
                if (nickname.length() > StandInServer.MAX_NICKNAME_LENGTH) {
                    return error(101, "The nickname is too long.");
                }
                m.nickname = nickname;
            }
            if (!email.isEmpty() && !email.equalsIgnoreCase(a.email)) {
                State.Account other = st.accountByEmail(email);
                if (other != null && other != a) {
                    return error(101, "The e-mail address " + email + " is already in use.");
                }
                a.email = email;
                a.emailValidated = false;
                a.confirmationRequired = true;
            }
            if (!password.isEmpty()) {
                a.password = password;
            }
        }
        return ok(null);
    }

    /** EmptyRequest 15124: deletes the account of the logged-in nickname with all its nicknames in every community. */
    private static Reply deleteAccount(ClientSession s, State st) {
        State.Member m = sessionMember(s, st);
        if (m == null) {
            return error(111, "Not logged in");
        }
        st.deleteAccount(m.accountId);
        s.server.chat.leave(s);
        s.userId = 0;
        return ok(null);
    }

    /** GetVersionRequest 15125: server version and, for a logged-in nickname, what deleting its account removes. */
    private static Reply version(ClientSession s, State st) {
        State.Member m = s.userId == 0 ? null : st.member(s.userId);
        if (m == null) {
            return ok(new Wire.Out().utf8(StandInServer.VERSION).utf8("community " + s.community));
        }
        StringBuilder names = new StringBuilder();
        for (State.Member n : st.membersOf(m.accountId, 0)) {
            names.append(names.length() == 0 ? "" : ", ").append(n.nickname);
        }
        return ok(new Wire.Out().utf8(StandInServer.VERSION).utf8("The account with the nicknames " + names
                + " and everything they hold will be deleted."));
    }

    private static Reply clientInfo(ClientSession s, State st, Wire.In in) throws IOException {
        in.bytes();
        String installationId = in.utf8();
        String gcm = in.latin1();
        synchronized (st) {
            st.install(installationId).gcmRegistrationId = gcm;
        }
        return ok(null);
    }

    /** StringArrayRequest 15210: the ids of the app invitations the member just sent (count, then each id); no reply. */
    private static Reply invitationIds(ClientSession s, State st, Wire.In in) throws IOException {
        int n = in.i32();
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            ids.add(in.utf8());
        }
        if (s.loggedIn()) {
            synchronized (st) {
                State.Member m = st.member(s.userId);
                if (m != null) {
                    m.invitationIds.addAll(ids);
                }
            }
        }
        return null;
    }

    private static Reply inviteReferral(ClientSession s, State st, Wire.In in) throws IOException {
        String a = in.utf8();
        String b = in.utf8();
        if (s.installationId != null) {
            synchronized (st) {
                State.Install i = st.install(s.installationId);
                i.inviter = a;
                i.invitationId = b;
                State.Member inviter = st.inviterOf(b);
                if (a.isEmpty() && inviter != null) {
                    i.inviter = "" + inviter.userId; // the invitation names its sender, as its "inviter" parameter does
                }
            }
        }
        return ok(null);
    }

    // ---------------------------------------------------------------- account data after login

    /**
     * MpfSettingRequest 15116: billing state of the account (S.BillingInfoFull). Every account gets
     * the shop's feature words (what premium unlocks; a positive word tells the app that premium is
     * sold here) and the flag that the shop sells premium (premium badges, gifts). Without premium
     * the account also gets the Google Play options; with premium none (nothing locked for it).
     */
    private static Reply billingInfo(ClientSession s, State st, Wire.In in) throws IOException {
        in.bool();
        State.Member m = sessionMember(s, st);
        State.Account a = m == null ? null : st.account(m.accountId);
        boolean premium = a != null && a.premium;
        State.Shop shop = st.shop;
        int[] words = shop.featureWords();
        Wire.Out o = new Wire.Out().bool(!premium).i32(words.length);
        for (int w : words) {
            o.i32(w);
        }
        o.bool(shop.playOptions.length > 0).bool(false).utf8(premium ? "" : shop.title).utf8(shop.message).utf8("").utf8("");
        if (!premium) {
            o.utf8(shop.description).i32(1);
            playObject(o, shop, false);
        }
        return ok(o);
    }

    /** S.BillingObject of billing type 1 (Google Play) with the shop's options; for a gift only those bought once. */
    private static void playObject(Wire.Out o, State.Shop shop, boolean gift) {
        java.util.List<String[]> options = new java.util.ArrayList<>();
        for (String[] p : shop.playOptions) {
            if (!gift || !Boolean.parseBoolean(p[5])) { // a subscription renews on the giver's account
                options.add(p);
            }
        }
        o.bool(false).i32(1).utf8("Google Play").utf8("").i32(options.size()); // billing type 1
        for (String[] p : options) {
            o.utf8chunk(p[0]).utf8(p[1]).utf8chunk(p[2]).utf8chunk(p[3]).bool(false)
                    .utf8chunk(p[4]).bool(Boolean.parseBoolean(p[5]))
                    .utf8chunk(p[6]).utf8chunk(p[7]).utf8chunk(p[8]).utf8chunk(p[9]);
        }
    }

    /**
     * GetBillingInfoRequest 15209: what the asker can give the member with the id (BillingInfo.readBasic):
     * message and title (%s stands for that member's nickname), then the shop's Google Play options
     * bought once. Another community's member, an unknown id or the asker's own id get an error.
     */
    private static Reply giftInfo(ClientSession s, State st, Wire.In in) throws IOException {
        int userId = in.i32();
        State.Member me = sessionMember(s, st);
        State.Member m = st.member(userId);
        if (me == null || m == null || m.community != me.community || m == me) {
            return error(101, "Premium cannot be given to this member.");
        }
        State.Shop shop = st.shop;
        Wire.Out o = new Wire.Out().utf8(shop.message + " for %s").utf8("Give %s premium: " + shop.title.substring(shop.title.indexOf(':') + 2)).i32(1);
        playObject(o, shop, true);
        return ok(o);
    }

    /**
     * BillingPurchaseRequest 15105: a Google Play purchase report. A report of a purchase that did
     * not complete (any state but 0, purchased) is kept and changes nothing. A completed purchase
     * would have to be verified with the store, which does not stand behind this server, so it is
     * refused and nothing becomes paid.
     */
    private static Reply purchaseReport(ClientSession s, State st, Wire.In in) throws IOException {
        in.i32();
        int state = in.i32();
        int response = in.i32();
        in.i64();
        String product = in.utf8();
        in.utf8();
        in.utf8();
        in.utf8();
        int giftTo = in.i32(); // the member the purchase is a gift for, 0: for the own account
        State.Member m = sessionMember(s, st);
        if (state == 0 || m == null) {
            return error(127, "This purchase could not be verified.");
        }
        synchronized (st) {
            st.account(m.accountId).purchaseReports.add(product + " " + state + " " + response + (giftTo > 0 ? " for " + giftTo : ""));
        }
        return ok(null);
    }

    /** ProfileSaveRequest 15196: fetch (lone true) or save the settings; always answers the stored settings. */
    private static Reply settings(ClientSession s, State st, Wire.In in) throws IOException {
        State.Member m = sessionMember(s, st);
        State.Settings t = m.settings;
        boolean fetchOnly = in.bool();
        synchronized (st) {
            if (!fetchOnly) {
                t.imageMessageMode = in.i32();
                t.onlineMessages = in.bool();
                t.blockMode = in.i32();
                t.pmFakeFilter = in.bool();
                t.pmSearchFilter = in.bool();
                t.mobileFlags = in.i64();
                t.emailFlags = in.i64();
                for (int i = 0; i < t.frequencies.length; i++) {
                    t.frequencies[i] = in.i32();
                }
                t.mobileSounds = in.i32();
                t.mobileVibration = in.i32();
                t.notifyMessageImage = in.i32();
                t.notifyNewsImage = in.i32();
                t.primarySelected = in.bool();
                boolean primarySendAgain = in.bool();
                t.altEmail = in.utf8();
                t.altSelected = in.bool();
                boolean altSendAgain = in.bool();
                t.statsOptOut = in.bool();
                t.compactMode = in.bool();
                t.invisibleVisitor = in.bool();
                if (primarySendAgain || altSendAgain) {
                    st.account(m.accountId).validationMailsSent++;
                }
            }
            State.Account a = st.account(m.accountId);
            Wire.Out o = new Wire.Out().i32(t.imageMessageMode).bool(t.onlineMessages).i32(t.blockMode)
                    .bool(t.pmFakeFilter).bool(t.pmSearchFilter).i64(t.mobileFlags).i64(t.emailFlags);
            for (int f : t.frequencies) {
                o.i32(f);
            }
            o.i32(t.mobileSounds).i32(t.mobileVibration).i32(t.notifyMessageImage).i32(t.notifyNewsImage)
                    .utf8(a.email).bool(a.emailValidated).bool(t.primarySelected)
                    .utf8(t.altEmail).bool(false).bool(t.altSelected)
                    .bool(t.statsOptOut).bool(t.compactMode).bool(t.invisibleVisitor);
            return ok(o);
        }
    }

    /** OptionListRequest 15044: regions (id, name, short name). */
    private static Reply regions() {
        List<String[]> list = State.regions();
        Wire.Out o = new Wire.Out().i32(list.size());
        for (String[] r : list) {
            o.i32(Integer.parseInt(r[0])).utf8(r[1]).utf8chunk(r[2]);
        }
        return ok(o);
    }

    /** LabelListRequest 15114: languages (code, which the app keys them by, then name). */
    private static Reply languages() {
        List<String[]> list = State.languages();
        Wire.Out o = new Wire.Out().i32(list.size());
        for (String[] l : list) {
            o.latin1(l[1]).utf8(l[0]);
        }
        return ok(o);
    }

    /** UserRequest 15164: S.User15014 of a member of this community. */
    private static Reply userProfile(ClientSession s, State st, Wire.In in) throws IOException {
        int id = in.i32();
        boolean visit = in.bool(); // the full profile is a visit
        State.Member m = st.member(id);
        if (m == null || m.community != s.community) {
            return error(101, "This user does not exist.");
        }
        if (visit && m.userId != s.userId && !sessionMember(s, st).settings.invisibleVisitor) {
            s.server.news.visit(s.server, st, s.userId, m.userId);
        }
        synchronized (st) {
            State.Member me = sessionMember(s, st);
            if (m != me && !me.settings.invisibleVisitor) {
                m.visitors.add(me.userId);
            }
            Wire.Out o = new Wire.Out().i32(m.userId).utf8chunk(m.nickname).i32(m.profileImage).i8(m.sex).i16(m.age())
                    .i32(m.regionId).i32(st.flagsFor(m, s.userId));
            writeSearchValues(o, m);
            o.utf8(m.quote).i32(0).i32(0).i32(0); // the search profile in words
            return ok(o);
        }
    }

    /** ProfileUpdateRequest 15048: a support inquiry, or a report (ReportDialog: reason code the fifth value) kept with what it is about. */
    private static Reply sendInquiry(ClientSession s, State st, Wire.In in) throws IOException {
        String text = in.utf8().trim();
        in.i32();
        int subject = in.i32(); // a report's member (the user, the picture's owner or the message's writer)
        in.i32();
        int contentId = in.i32(); // a reported picture
        int reason = in.i32();
        long time = in.i64(); // a reported message's time
        if (text.isEmpty()) {
            return error(101, "Please enter a message.");
        }
        String about = contentId != 0 ? "picture " + contentId : time != 0 ? "message \"" + s.server.chat.lineText(subject, time) + "\"" : "user";
        synchronized (st) {
            State.Member m = about.equals("message \"\"") ? null : st.member(subject); // a picture message names its message id, no member
            about += m == null ? "" : (contentId == 0 && time == 0 ? " " : " of ") + m.nickname;
            sessionMember(s, st).inquiries.add(new Object[] { System.currentTimeMillis(), 0, reason == 0 && subject == 0 ? "" : "Report", text,
                    subject == 0 ? "" : about });
        }
        return ok(null);
    }

    /** CommunityInquiriesRequest 15047: a page of the member's inquiries, counted from the newest, oldest first. */
    private static Reply inquiries(ClientSession s, State st, Wire.In in) throws IOException {
        int start = Math.max(0, in.i32());
        int count = in.i32();
        synchronized (st) {
            List<Object[]> all = sessionMember(s, st).inquiries;
            int end = Math.max(0, all.size() - start);
            int from = count <= 0 ? 0 : Math.max(0, end - count);
            Wire.Out o = new Wire.Out().i32(end - from);
            for (int i = from; i < end; i++) {
                Object[] q = all.get(i);
                // sent time (also the id), team reply time (0: none yet), status, the member's text, the team's reply
                o.i64((Long) q[0]).i64(0).i32((Integer) q[1]).utf8((String) q[3]).utf8("");
            }
            return ok(o);
        }
    }

    /** IntPairRequest 15194: poke (1), take back a poke (2), ignore a received poke (3). */
    private static Reply poke(ClientSession s, State st, Wire.In in) throws IOException {
        State.Member m = st.member(in.i32());
        int action = in.i32();
        State.Member me = sessionMember(s, st);
        if (m == null || m.community != s.community || m == me) {
            return error(101, "This user does not exist.");
        }
        synchronized (st) {
            if (action == 1) {
                me.poked.add(m.userId);
            } else if (action == 2) {
                me.poked.remove(m.userId);
            } else if (action == 3) {
                m.poked.remove(me.userId);
            } else {
                return error(101, "Unknown action " + action);
            }
        }
        return ok(null);
    }

    /** ActivityListRequest2 15123: a chat partner's status. */
    private static Reply partnerStatus(ClientSession s, State st, Wire.In in) throws IOException {
        State.Member m = st.member(in.i32());
        if (m == null || m.community != s.community) {
            return error(101, "This user does not exist.");
        }
        // UserStatus as PrivateMessageFragment/EnterMessageView use it: a text that locks the input (the
        // partner refuses my messages), whether the partner takes pictures from me, banned, my status
        // flags, a filter warning, pictures blocked for me, freemium-restricted, max attempts.
        String refusal;
        boolean pictures;
        synchronized (st) {
            refusal = m.blocked.contains(s.userId) ? m.nickname + " does not accept your messages." : "";
            pictures = m.settings.imageMessageMode == 0 || m.friends.contains(s.userId);
        }
        return ok(new Wire.Out().utf8(refusal).bool(pictures).bool(false).i32(0)
                .utf8("").bool(false).bool(false).i32(0));
    }

    /** UpdateProfileRequest 15189: sex, birth date, region and orientation after registration. */
    private static Reply fillProfile(ClientSession s, State st, Wire.In in) throws IOException {
        int sex = in.i32();
        int year = in.i32();
        int month = in.i32();
        int day = in.i32();
        int region = in.i32();
        int orientation = in.i32();
        State.Member m = sessionMember(s, st);
        synchronized (st) {
            m.sex = sex;
            m.birthYear = year;
            m.birthMonth = month;
            m.birthDay = day;
            m.regionId = region;
            m.orientation = orientation;
        }
        return ok(null);
    }

    /** ProfileRequest 15165: profile attribute values (untyped: only attributes this server defines could be read). */
    private static Reply saveProfile(ClientSession s, State st, Wire.In in) throws IOException {
        State.Member m = sessionMember(s, st);
        String refused = st.profiles.save(in, in.i32(), st, m);
        if (refused != null) {
            return error(101, refused);
        }
        int flags = in.i32();
        synchronized (st) {
            m.flags = (m.flags & ~0x78000) | (flags & 0x78000); // the user mode (HomeFragment status switch) and the user type (0x18000)
        }
        return ok(null);
    }

    /** UserSearchRequest 15187: stores the search profile; answers the user's quote. */
    private static Reply saveSearch(ClientSession s, State st, Wire.In in) throws IOException {
        State.Member m = sessionMember(s, st);
        String nick = in.utf8();
        Map<Integer, String> texts = new java.util.LinkedHashMap<>();
        Map<Integer, Integer> selects = new java.util.LinkedHashMap<>();
        Map<Integer, int[]> ranges = new java.util.LinkedHashMap<>();
        for (int i = 0, n = in.i32(); i < n; i++) {
            texts.put(in.i32(), in.utf8());
        }
        for (int i = 0, n = in.i32(); i < n; i++) {
            selects.put(in.i32(), in.i32());
        }
        for (int i = 0, n = in.i32(); i < n; i++) {
            ranges.put(in.i32(), new int[] { in.i32(), in.i32() });
        }
        synchronized (st) {
            m.searchNickname = nick;
            m.searchTexts.clear();
            m.searchTexts.putAll(texts);
            m.searchSelects.clear();
            m.searchSelects.putAll(selects);
            m.searchRanges.clear();
            m.searchRanges.putAll(ranges);
            m.quote = st.profiles.describe(texts, selects, ranges);
            return ok(new Wire.Out().utf8(m.quote));
        }
    }

    /** C.SearchValuesTyped: texts, select words, ranges {from, to}. */
    private static void readTypedValues(Wire.In in, Map<Integer, String> texts, Map<Integer, Integer> selects, Map<Integer, int[]> ranges) throws IOException {
        for (int i = 0, n = in.i32(); i < n; i++) {
            texts.put(in.i32(), in.utf8());
        }
        for (int i = 0, n = in.i32(); i < n; i++) {
            selects.put(in.i32(), in.i32());
        }
        for (int i = 0, n = in.i32(); i < n; i++) {
            ranges.put(in.i32(), new int[] { in.i32(), in.i32() });
        }
    }

    /** UserSearchListRequest 15144: mode 0 searches nicknames of this community; the other modes list people (inList) or a room's, group's or event's members. */
    private static Reply userSearch(ClientSession s, State st, Wire.In in) throws IOException {
        int mode = in.i32();
        String nick = "";
        Map<Integer, String> texts = new java.util.LinkedHashMap<>();
        Map<Integer, Integer> selects = new java.util.LinkedHashMap<>();
        Map<Integer, int[]> ranges = new java.util.LinkedHashMap<>();
        if (mode == 0) {
            nick = in.utf8().trim().toLowerCase(java.util.Locale.ROOT);
            readTypedValues(in, texts, selects, ranges);
        }
        int offset = Math.max(0, in.i32());
        int limit = in.i32();
        in.bool();
        Wire.Out o = new Wire.Out();
        java.util.ArrayList<State.Member> found = new java.util.ArrayList<>();
        State.Member me = sessionMember(s, st);
        List<Integer> partners = mode == 13 || mode == 19 ? s.server.chat.partnersOf(s.userId) : new java.util.ArrayList<Integer>(); // Chat before State
        Map<Integer, Integer> status = mode == 20 || mode == 21 ? s.server.events.participants(s, limit) : null; // an event's participants
        List<Integer> present = mode == 9 ? s.server.chat.presentIn(s.community, limit) : mode == 10 ? s.server.chat.membersOf(s, limit)
                : status != null ? new java.util.ArrayList<>(status.keySet()) : null; // modes 9, 10, 20, 21: the "limit" carries the room, group or event id
        synchronized (st) {
            for (int id : present == null ? new java.util.ArrayList<Integer>() : present) {
                if (st.member(id) != null) {
                    found.add(st.member(id));
                }
            }
            for (State.Member m : present != null ? new java.util.ArrayList<State.Member>() : st.membersOfCommunity(s.community)) {
                if (m.userId != s.userId && (mode == 12 || !me.blocked.contains(m.userId)) && ((inList(s, me, m, mode, nick) && (mode != 0 || st.profiles.matches(m, "", texts, selects, ranges))) || partners.contains(m.userId))) {
                    found.add(m);
                }
            }
        }
        if (mode == 14) { // newest members first
            java.util.Collections.reverse(found);
        }
        int end = limit <= 0 || present != null || mode == 19 ? found.size() : Math.min(found.size(), offset + limit); // mode 19: the "limit" carries the event id
        int count = Math.max(0, end - offset);
        o.i32(count);
        for (int i = offset; i < end; i++) {
            State.Member m = found.get(i);
            o.i32(status == null ? 0 : 11).i32(m.userId).utf8chunk(m.nickname).i32(m.profileImage).i8(m.sex).i16(m.age()).i32(m.regionId).i32(st.flagsFor(m, s.userId)).i32(0);
            if (status != null) {
                o.i32(status.get(m.userId)); // entity 11: a participant and its status
            }
        }
        return ok(o);
    }

    /** Whether the member belongs to the list type (PeopleTabFragment, UserSearchActivity) the viewer asked for. */
    private static boolean inList(ClientSession s, State.Member me, State.Member m, int mode, String nick) {
        switch (mode) {
            case 0: return nick.isEmpty() || m.nickname.toLowerCase(java.util.Locale.ROOT).contains(nick);
            case 1: return me.friends.contains(m.userId);
            case 3: return s.server.isOnline(m.userId);
            case 4: return (m.flags & 0x60000) == 0x40000;
            case 6: return me.regionId > 0 && m.regionId == me.regionId;
            case 8: return me.visitors.contains(m.userId);
            case 12: return me.blocked.contains(m.userId);
            case 13: return me.friends.contains(m.userId); // and conversation partners: new-message candidates
            case 14: return true;
            case 15: return m.poked.contains(me.userId) && !me.poked.contains(m.userId); // poked me, not yet poked back (PeopleListItemView: poke back / ignore)
            case 16: return me.poked.contains(m.userId) && m.poked.contains(me.userId);
            case 17: return (m.flags & 0x60000) == 0x60000;
            case 18: return m.poked.contains(me.userId);
            case 19: return me.friends.contains(m.userId); // and conversation partners: whom to invite to an event
            default: return false;
        }
    }

    /** After a comment or like: the owner's news about that content is renewed. */
    private static Reply news(final ClientSession s, final State st, int contentId, Reply r, final boolean comments) {
        final Content.Item it = s.server.content.get(contentId);
        if (r.result == 100 && it != null && it.ownerUserId != s.userId) {
            r.then(new Runnable() {
                @Override
                public void run() {
                    s.server.news.contentActivity(s.server, st, it, comments);
                }
            });
        }
        return r;
    }

    // ---------------------------------------------------------------- uploads and downloads

    static final class PendingUpload {
        final int streamId;
        final int clientUploadId;
        final int ownerUserId;
        final boolean profilePicture;
        final int contentType;
        final String mimeType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        PendingUpload(int streamId, int clientUploadId, int ownerUserId, boolean profilePicture, int contentType, String mimeType) {
            this.streamId = streamId;
            this.contentType = contentType;
            this.clientUploadId = clientUploadId;
            this.ownerUserId = ownerUserId;
            this.profilePicture = profilePicture;
            this.mimeType = mimeType;
        }
    }

    /** ContentUploadRequest 15126: opens an upload stream (or fetches the given URL). Its reply carries no error text. */
    private static Reply uploadStart(final ClientSession s, final State st, Wire.In in) throws IOException {
        String mime = in.latin1();
        int target = in.i32();
        final int contentType = in.i32();
        final int clientUploadId = in.i32();
        final String url = in.utf8();
        final boolean profilePicture = target == 1;
        final State.Member m = sessionMember(s, st);
        if (!url.isEmpty()) {
            return new Reply(100, new Wire.Out()).then(new Runnable() {
                @Override
                public void run() {
                    fetchUrlUpload(s, st, m, clientUploadId, url, contentType, profilePicture);
                }
            });
        }
        int streamId = s.server.nextStreamId();
        s.uploads.put(streamId, new PendingUpload(streamId, clientUploadId, m.userId, profilePicture, contentType, mime));
        return ok(new Wire.Out().i32(streamId));
    }

    private static void fetchUrlUpload(final ClientSession s, final State st, final State.Member m, final int clientUploadId, final String url,
            final int contentType, final boolean profilePicture) {
        new Thread("standin-url-upload") {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    try (InputStream is = c.getInputStream()) {
                        byte[] buf = new byte[8192];
                        int r;
                        while ((r = is.read(buf)) > 0) {
                            b.write(buf, 0, r);
                        }
                    }
                    int id = s.server.storeContent(m.userId, s.community, c.getContentType(), b.toByteArray(), contentType, profilePicture);
                    s.push(15127, new Wire.Out().i32(clientUploadId).i32(0).utf8("").i32(id));
                } catch (IOException e) {
                    s.push(15127, new Wire.Out().i32(clientUploadId).i32(1).utf8("The picture could not be loaded.").i32(0));
                }
            }
        }.start();
    }

    /** Upload chunk frames 6-11 (§ Upload.ChunkTask): 2 accepts, 1 rejects. */
    static Reply uploadChunk(final ClientSession s, int op, Wire.In in) throws IOException {
        int streamId = in.i32();
        final PendingUpload u = s.uploads.get(streamId);
        if (u == null) {
            return new Reply(1, null);
        }
        switch (op) {
            case 6:
            case 7: {
                byte[] b = in.raw(in.remaining());
                u.data.write(b, 0, b.length);
                return new Reply(2, null);
            }
            case 8:
            case 9: {
                byte[] b = in.bytes();
                u.data.write(b, 0, b.length);
                s.uploads.remove(streamId);
                final int id = s.server.storeContent(u.ownerUserId, s.community, u.mimeType, u.data.toByteArray(), u.contentType, u.profilePicture);
                // The upload-finished push follows the chunk's reply.
                return new Reply(2, null).then(new Runnable() {
                    @Override
                    public void run() {
                        // The message is the chat markup of the stored picture: ContentObject.finishUpload appends it
                        // to the text of a picture message (state 3) and sends that line; other uploads ignore it.
                        s.push(15127, new Wire.Out().i32(u.clientUploadId).i32(0).utf8(contentMarkup(id, u.contentType, u.ownerUserId)).i32(id));
                    }
                });
            }
            default: // 10 cancelled, 11 closed after an error
                s.uploads.remove(streamId);
                return new Reply(2, null);
        }
    }

    /** A chat line's reference to stored content (BaseMessageView.applyContent, action "live"; ctype 1 image, else video). */
    static String contentMarkup(int id, int contentType, int ownerUserId) {
        return "[action=live][/action][id=" + id + "][/id][ctype=" + (contentType == 0 || contentType == 1 ? 1 : 3) + "][/ctype][owner="
                + ownerUserId + "][/owner]";
    }

    /** MessageSendRequest 15022: streams a stored picture to the handler the client registered. */
    private static Reply imageFetch(final ClientSession s, State st, Wire.In in) throws IOException {
        int imageId = in.i32();
        in.i32(); // content type
        in.i32(); // fit
        in.i32(); // width
        in.i32(); // height
        final int handlerId = in.i32();
        final byte[] data = s.server.content.data(imageId);
        if (data == null) {
            return error(101, "Picture " + imageId + " does not exist.");
        }
        return ok(null).then(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!s.cancelledHandlers.remove(handlerId)) {
                        s.sendDownload(handlerId, data);
                    }
                } catch (IOException e) {
                    s.close();
                }
            }
        });
    }

}
