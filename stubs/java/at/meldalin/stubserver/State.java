// Part of the stand-in chat server (a test double for the app's real chat server, which is not part
// of this project): the server's data. Everything here starts empty and is built only from the
// requests clients send: installations and the session keys handed to them, accounts (e-mail and
// password, external ids), nicknames (members) per community with their profiles and settings,
// and the IP-detection tokens with the mobile lines they stand for. Kept in memory for the life of the server.
package at.meldalin.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;

final class State {

    static final class Install {
        final String installationId;
        int accountId;
        String deviceIdHash = "";
        String gcmRegistrationId = "";
        String inviter = "";
        String invitationId = "";
        String newsletterEmail = ""; // a new address sent with the newsletter opt-in (15136, answered 135): its registration keeps the opt-in

        Install(String installationId) {
            this.installationId = installationId;
        }
    }

    static final class Account {
        final int id;
        String email = "";
        String password = "";
        boolean newsletter;
        boolean emailValidated;
        boolean confirmationRequired; // the login asks this account to confirm its address (e-mail validation screen)
        int validationMailsSent;
        final List<String> validationAddresses = new ArrayList<>(); // addresses a validation mail was asked for
        final List<String> passwordResets = new ArrayList<>(); // e-mail or nickname of each reset request
        final Map<String, String> externalIds = new HashMap<>(); // "kind:id" -> access token
        int sex;
        int birthYear;
        int birthMonth;
        int birthDay;
        boolean premium;
        boolean betaTester; // enrolled in beta tests: the login reply names the beta page
        final List<String> purchaseReports = new ArrayList<>(); // "product state response" of each purchase report (15105)
        final long createdAt = System.currentTimeMillis();

        Account(int id) {
            this.id = id;
        }
    }

    /** The profile settings (ProfileSaveRequest), kept in the layout the client reads back. */
    static final class Settings {
        int imageMessageMode;
        boolean onlineMessages = true;
        int blockMode;
        boolean pmFakeFilter;
        boolean pmSearchFilter;
        long mobileFlags;
        long emailFlags;
        final int[] frequencies = new int[8];
        int mobileSounds;
        int mobileVibration;
        int notifyMessageImage;
        int notifyNewsImage;
        boolean primarySelected = true;
        String altEmail = "";
        boolean altSelected;
        boolean statsOptOut;
        boolean compactMode;
        boolean invisibleVisitor;
    }

    /** One nickname of an account in one community. */
    static final class Member {
        final int userId;
        final int community;
        final int accountId;
        String nickname;
        String status = "";
        String quote = "";
        String comment = "";
        int sex;
        int birthYear;
        int birthMonth;
        int birthDay;
        int regionId = -1;
        int orientation;
        int flags;
        int profileImage;
        int level = 0xff000000; // the chat colour the login hands back as User.level: opaque black until one is chosen
        final Map<Integer, Integer> intValues = new LinkedHashMap<>();
        final Map<Integer, int[]> selectValues = new LinkedHashMap<>();
        final Map<Integer, String> textValues = new LinkedHashMap<>();
        final Settings settings = new Settings();
        final Set<Integer> friends = new LinkedHashSet<>();
        final Set<Integer> blocked = new LinkedHashSet<>();
        final Set<Integer> poked = new LinkedHashSet<>();
        final Set<Integer> visitors = new LinkedHashSet<>(); // members who viewed this profile
        /** The own search profile (UserSearchRequest 15187): nickname part, texts, select words, ranges {from, to}; null: none saved. */
        String searchNickname;
        final Map<Integer, String> searchTexts = new LinkedHashMap<>();
        final Map<Integer, Integer> searchSelects = new LinkedHashMap<>();
        final Map<Integer, int[]> searchRanges = new LinkedHashMap<>();
        int color;
        /** Support inquiries and reports sent by this member: {time, status(0 new), kind ("" or "Report"), text[, what a report is about]}. */
        final List<Object[]> inquiries = new ArrayList<>();
        /** The ids of the app invitations this member sent (StringArrayRequest 15210). */
        final List<String> invitationIds = new ArrayList<>();
        final long createdAt = System.currentTimeMillis();
        long lastActive;
        int logins;
        /** Fake check (identity check with a photo; AppConfig.connectionType): 0 verified, 1 not verified, 2 in progress, 3 failed. */
        int fakeCheck = 1;
        /** Why the check failed (AppConfig.lastClientType, behind the help button); empty otherwise. */
        String fakeCheckReason = "";

        Member(int userId, int community, int accountId, String nickname) {
            this.userId = userId;
            this.community = community;
            this.accountId = accountId;
            this.nickname = nickname;
        }

        /** Whether the member fits the other member's saved search profile (the PM search filter). */
        boolean fitsSearchOf(Member searcher, Profiles profiles) {
            return profiles.matches(this, searcher.searchNickname, searcher.searchTexts, searcher.searchSelects, searcher.searchRanges);
        }

        int age() {
            if (birthYear <= 1600) {
                return 0;
            }
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birthYear;
            if (now.get(Calendar.MONTH) < birthMonth
                    || (now.get(Calendar.MONTH) == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birthDay)) {
                age--;
            }
            return Math.max(age, 0);
        }

        /** Profile incomplete: the app then opens its fill-profile screen after login. */
        boolean needsProfile() {
            return sex == 0 || birthYear <= 1600;
        }
    }

    /** A member's user flags as a viewer sees them: 0x2 friend of the viewer, 0x4 blocked by the viewer,
     *  0x80000 poked by the viewer, 0x100000 poked the viewer; 0x200 verified by the fake check. */
    synchronized int flagsFor(Member m, int viewerUserId) {
        Member v = members.get(viewerUserId);
        int f = m.fakeCheck == 0 ? m.flags | 0x200 : m.flags;
        if (v != null) {
            if (v.friends.contains(m.userId)) {
                f |= 0x2;
            }
            if (v.blocked.contains(m.userId)) {
                f |= 0x4;
            }
            if (v.poked.contains(m.userId)) {
                f |= 0x80000;
            }
            if (m.poked.contains(v.userId)) {
                f |= 0x100000;
            }
        }
        return f;
    }

    /**
     * What the communities sell and what premium unlocks. Members without premium get the options
     * and the premium features locked (BillingInfo feature words: feature n is bit n % 32 of word
     * n / 32); a premium account gets neither.
     */
    static final class Shop {
        final int[] premiumFeatures = { 11, 40 }; // 11: visiting profiles invisibly, 40: the extra smileys
        final String title = "Premium: visit profiles invisibly and use all smileys.";
        final String message = "Premium";
        final String description = "Paid through Google Play; you can cancel in the Play Store.";
        // Google Play (billing type 1): id, title, price, description, Play product id, subscription,
        // amount, currency, price label, period label
        final String[][] playOptions = {
            { "1 month", "Premium for one month", "4.99 EUR", "paid once", "premium_1m", "false", "4.99", "EUR", "4.99 EUR", "one month" },
            { "3 months", "Premium for three months", "11.99 EUR", "renewed every three months", "premium_3m", "true", "11.99", "EUR", "4.00 EUR", "per month" },
        };

        int[] featureWords() {
            int n = 0;
            for (int f : premiumFeatures) {
                n = Math.max(n, f / 32 + 1);
            }
            int[] words = new int[n];
            for (int f : premiumFeatures) {
                words[f / 32] |= 1 << (f % 32);
            }
            return words;
        }
    }

    final Shop shop = new Shop();
    final Profiles profiles = new Profiles(); // the profile-section catalogue
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Install> installs = new HashMap<>();
    private final Map<Integer, Account> accounts = new HashMap<>();
    private final Map<String, Integer> sessionKeys = new HashMap<>(); // hex key -> account id
    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final Map<String, String> ipTokens = new HashMap<>(); // token -> client address
    private final Map<String, Integer> lines = new HashMap<>(); // mobile line (address/SIM operator) -> the account registered through it
    private int nextAccountId = 1;
    private int nextUserId = 100001; // user ids apart from room ids (15023 tells them apart)

    synchronized Install install(String installationId) {
        Install i = installs.get(installationId);
        if (i == null) {
            i = new Install(installationId);
            installs.put(installationId, i);
        }
        return i;
    }

    synchronized Account account(int id) {
        return accounts.get(id);
    }

    synchronized Account accountByEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    synchronized Account accountByExternalId(String kindAndId) {
        for (Account a : accounts.values()) {
            if (a.externalIds.containsKey(kindAndId)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account newAccount() {
        Account a = new Account(nextAccountId++);
        accounts.put(a.id, a);
        return a;
    }

    /** A fresh session key for the account; the client sends it back until its next login. */
    synchronized byte[] issueSessionKey(Account a) {
        byte[] key = new byte[16];
        random.nextBytes(key);
        sessionKeys.put(Wire.hex(key), a.id);
        return key;
    }

    /** The account a session key was issued for, or null (empty or unknown key). */
    synchronized Account accountForKey(byte[] key) {
        if (key == null || key.length == 0) {
            return null;
        }
        Integer id = sessionKeys.get(Wire.hex(key));
        return id == null ? null : accounts.get(id);
    }

    synchronized void dropSessionKey(byte[] key) {
        if (key != null && key.length > 0) {
            sessionKeys.remove(Wire.hex(key));
        }
    }

    synchronized Member member(int userId) {
        return members.get(userId);
    }

    /** The member who sent the app invitation with this id (StringArrayRequest 15210), or null. */
    synchronized Member inviterOf(String invitationId) {
        for (Member m : members.values()) {
            if (m.invitationIds.contains(invitationId)) {
                return m;
            }
        }
        return null;
    }

    /** The push tokens the account's installations sent (LoginRequest3 / ClientInfoRequest). */
    synchronized List<String> pushTokens(int accountId) {
        List<String> out = new ArrayList<>();
        for (Install i : installs.values()) {
            if (i.accountId == accountId && accountId != 0 && !i.gcmRegistrationId.isEmpty()) {
                out.add(i.gcmRegistrationId);
            }
        }
        return out;
    }

    synchronized Member memberByNickname(int community, String nickname) {
        if (nickname == null) {
            return null;
        }
        for (Member m : members.values()) {
            if (m.community == community && m.nickname.equalsIgnoreCase(nickname.trim())) {
                return m;
            }
        }
        return null;
    }

    synchronized List<Member> membersOf(int accountId, int community) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.accountId == accountId && (community == 0 || m.community == community)) {
                list.add(m);
            }
        }
        return list;
    }

    synchronized List<Member> membersOfCommunity(int community) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.community == community) {
                list.add(m);
            }
        }
        return list;
    }

    synchronized Member newMember(int community, Account a, String nickname) {
        Member m = new Member(nextUserId++, community, a.id, nickname);
        m.sex = a.sex;
        m.birthYear = a.birthYear;
        m.birthMonth = a.birthMonth;
        m.birthDay = a.birthDay;
        profiles.initValues(m);
        members.put(m.userId, m);
        return m;
    }

    synchronized void deleteMember(Member m) {
        members.remove(m.userId);
    }

    /** Removes the account, its nicknames in every community, its session keys and its devices' binding. */
    synchronized void deleteAccount(int accountId) {
        members.values().removeIf(m -> m.accountId == accountId);
        sessionKeys.values().removeIf(id -> id == accountId);
        for (Install i : installs.values()) {
            if (i.accountId == accountId) {
                i.accountId = 0;
            }
        }
        accounts.remove(accountId);
    }

    synchronized String newIpToken(String address) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        String token = Wire.hex(b);
        ipTokens.put(token, address);
        return token;
    }

    synchronized String addressForToken(String token) {
        return ipTokens.get(token);
    }

    /** The account of a mobile line: a new one (no nickname yet) for a line seen the first time or whose account is gone. */
    synchronized Account lineAccount(String line) {
        Account a = accounts.get(lines.getOrDefault(line, 0));
        if (a == null) {
            a = newAccount();
            lines.put(line, a.id);
        }
        return a;
    }

    /** Regions: the countries the JVM knows, numbered by their position in the ISO list. */
    static List<String[]> regions() {
        List<String[]> list = new ArrayList<>();
        String[] codes = Locale.getISOCountries();
        for (int i = 0; i < codes.length; i++) {
            list.add(new String[] { Integer.toString(i + 1), new Locale("", codes[i]).getDisplayCountry(Locale.ENGLISH), codes[i].toLowerCase(Locale.ROOT) });
        }
        return list;
    }

    /** Languages: those the JVM knows (ISO 639 code and English name). */
    static List<String[]> languages() {
        List<String[]> list = new ArrayList<>();
        for (String code : Locale.getISOLanguages()) {
            String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
            if (!name.isEmpty() && !name.equals(code)) {
                list.add(new String[] { name, code });
            }
        }
        return list;
    }
}
