package at.meldalin.quatscha.entities;

import android.util.SparseArray;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.events.ProfileImageUpdatedEvent;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class User implements Serializable {
    /**
     * Keeps serialized instances compatible as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 4447435174274733265L;
    /**
     * The user id
     */
    private int userId;
    /**
     * The nickname
     */
    protected String nickname;
    /**
     * The birth date
     */
    private Date birthDate;
    /**
     * The age
     */
    protected int age;
    /**
     * The sex
     */
    protected Sex sex;
    /**
     * The sexual orientation
     */
    private SexualOrientation orientation;
    /**
     * An optional status msg
     */
    private String status;

    /**
     * The numeric score
     */
    private int score;

    /**
     * The region id
     */
    protected int regionId;
    /**
     * The location, e.g. Wien
     */
    private String location;
    /**
     * A short text about this user
     */
    private String about;
    /**
     * Some bit flags
     */
    private int flags;
    /**
     * The profile image id
     */
    protected int profileImage;

    /**
     * True once the profile image has been updated by {@link #updateProfileImage(int)}.
     */
    public boolean loaded;
    private String photoUrl;

    // other
    /**
     * An optional profile comment
     */
    public String comment;
    public String info;
    /**
     * An optional rating
     */
    public int rating;
    /**
     * A list of ids
     */
    public int[] selectedIds;
    public int rank;
    public int level;

    /**
     * How this user is currently shown in the UI.
     */
    private int viewMode;

    /**
     * Saves the match id, a user belongs to.
     */
    private int matchId;

    /**
     * Tracks the last note for this user
     */
    private String note;

    private SparseArray<Object> attributes;
    private SparseArray<Object> attributeOverrides;

    /**
     * matchId and regionId start at -1, which stands for none. The network constructor checks -1
     * for the match id the same way.
     */
    public User() {
        this.birthDate = null;
        this.sex = Sex.Unknown;
        this.orientation = SexualOrientation.Unknown;
        this.viewMode = 0;
        this.matchId = -1;
        this.regionId = -1;
    }

    // user flag bits:
    // 0x1 = Verified
    // 0x2 = Marked
    // 0x4 = Online user hidden
    // 0x200 = Ignored
    // 0x400 = Flirter
    // 0x800 = VIP
    // 0x1000 = Admin
    // 0x4000 = New user
    // 0x18000 = Profile type
    // 0x60000 = Profile mode
    // 0x80000 = Watched
    // 0x100000 = Pinned
    // 0x200000 = Restricted
    // ProfileType
    public static final int PROFILE_TYPE_LOW = 0x8000;
    public static final int PROFILE_TYPE_MED = 0x10000;
    public static final int PROFILE_TYPE_HIGH = 0x18000;

    public enum Sex {
        Unknown,
        Female,
        Male
    }

    /**
     * readSexInt consumes an int and readSexByte a byte. The caller must pick the width the
     * message uses.
     */
    public static Sex readSexInt(MessageCodec codec) throws IOException {
        int sexId = codec.readInt();
        return sexFromCode(sexId);
    }

    public static Sex readSexByte(MessageCodec codec) throws IOException {
        int sexId = codec.readByte();
        return sexFromCode(sexId);
    }

    /**
     * Wire codes: 1 is Male, 2 is Female, and 0 or any other value is Unknown. writeSex is the
     * inverse.
     */
    public static Sex sexFromCode(int sexId) {
        if (sexId == 1) return Sex.Male;
        else if (sexId == 2) return Sex.Female;
        else if (sexId == 0) return Sex.Unknown;
        else return Sex.Unknown;
    }

    public static void readSexInto(User user, MessageCodec codec) throws IOException {
        user.sex = readSexInt(codec);
    }

    public static void readSexByteInto(User user, MessageCodec codec) throws IOException {
        user.sex = readSexByte(codec);
    }

    /**
     * Reads id, profile image, flags and sex in that wire order; sex arrives as an int.
     */
    public void readStats(MessageCodec codec) throws IOException {
        userId = codec.readInt();
        profileImage = codec.readInt();
        flags = codec.readInt();
        sex = sexFromCode(codec.readInt());
    }

    /**
     * Builds a user from a server response. Fields are read in the exact wire order of each
     * response id, so reordering any read shifts every later field. This constructor does not
     * chain to User(), so fields a case does not set keep Java defaults (null, 0) rather than
     * Unknown or -1. An unknown response id throws IOException.
     */
    public User(int responseId, MessageCodec codec) throws IOException {
        switch (responseId) {

            case 15130:
            case 15138:
                matchId = -1;
                regionId = -1;
                userId = codec.readInt();
                nickname = codec.readUtf8Chunk();
                setStatus(codec.readUtf8Chunk());
                readSexInto(this, codec);
                age = codec.readShort();
                // The flag field arrives as a long here; the cast keeps only the low 32 bits.
                flags = (int) codec.readLong();
                profileImage = codec.readInt();
                // Only 15130 carries a match id, and a note follows it only when the match id is
                // not -1. Reading the note unconditionally would desynchronise the stream.
                if (responseId == 15130) {
                    matchId = codec.readInt();
                    if (matchId != -1)
                        note = codec.readUtf8Chunk();
                }

                viewMode = 3;
                orientation = SexualOrientation.Unknown;
                break;
            case 15014:
                setUserId(codec.readInt());
                setNickname(codec.readUtf8Chunk());
                setProfileImage(codec.readInt());
                readSexByteInto(this, codec);
                setAge(codec.readShort());
                setRegionId(codec.readInt());
                setFlags(codec.readInt());
                setAttributes(ProfileSections.readSearchValues(codec));
                setPhotoUrl(codec.readUtf8String());
                setScore(codec.readInt());

                // When the count is zero or negative, no ids are read and selectedIds stays null
                // rather than becoming an empty array.
                int idListSize = codec.readInt();
                if (idListSize > 0) {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (int i = 0; i < idListSize; i++) {
                        ids.add(codec.readInt());
                    }
                    selectedIds = new int[ids.size()];
                    for (int i = 0; i < selectedIds.length; i++) {
                        selectedIds[i] = ids.get(i);
                    }
                }

                rating = codec.readInt();
                viewMode = 5;
                break;
            case 15199:
                userId = codec.readInt();
                profileImage = codec.readInt();
                nickname = codec.readUtf8Chunk();
                age = codec.readShort();
                readSexByteInto(this, codec);
                regionId = codec.readInt();
                flags = codec.readInt();
                break;
            case 15144:
            case 15161:
                setUserId(codec.readInt());
                setNickname(codec.readUtf8Chunk());
                setProfileImage(codec.readInt());
                readSexByteInto(this, codec);
                setAge(codec.readShort());
                setRegionId(codec.readInt());
                setFlags(codec.readInt());
                setScore(codec.readInt());
                break;
            default:
                throw new IOException("Unknown Request Type");
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException if "uid", "profImg", "sex" or "flags" is
     * missing or not numeric.
     */
    public User(NewsItem item) {
        this();
        this.setUserId(Integer.parseInt((String) item.params.get("uid")));
        this.setNickname((String) item.params.get("nick"));
        this.setProfileImage(Integer.parseInt((String) item.params.get("profImg")));
        this.setSex(User.sexFromCode(Integer.parseInt((String) item.params.get("sex"))));
        this.setFlags(Integer.parseInt((String) item.params.get("flags")));
    }

    public static void writeSex(MessageCodec codec, Sex sex) throws IOException {
        // Null is written as 0, the same as Unknown.
        if (sex == null || sex == Sex.Unknown) codec.writeInt(0);
        else if (sex == Sex.Male) codec.writeInt(1);
        else if (sex == Sex.Female) codec.writeInt(2);
        else codec.writeInt(0);
    }

    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * @return the nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @param nickname the nickname to set
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * @return the birthDate
     */
    @Deprecated
    public Date getBirthDate() {
        return this.birthDate;
    }

    /**
     * @param birthDate the birthDate to set
     */
    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Returns if a user is hidden as online in the user list
     *
     * @return bool value if user is hidden
     */
    public boolean isHidden() {
        return (flags & 0x4) != 0;
    }

    /**
     * Sets the status if this user is hidden online or not
     *
     * @param hidden true to hide the online status
     */
    public void setHidden(boolean hidden) {
        if (hidden) {
            flags |= 0x4;
        }
        else {
            flags &= ~0x4;
        }
    }

    /**
     * Returns the age
     *
     * @return The age in years
     */
    public int getAge() {
        int age;

        // just in case
        if (this.birthDate == null && (this.age <= 0)) {
            age = 0;
        }
        // otherwise try to determine age
        else if (this.age > 0 && this.age <= 100) {
            age = this.age;
        }
        else if (this.birthDate != null) {
            Calendar now = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(this.birthDate);
            age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            // Subtracts one year if this year's birthday has not yet come. For example, a birth
            // date of 10 Dec 2000 checked on 1 Jun 2024 gives 24 - 1 = 23.
            GregorianCalendar myBirthdayFromServer = new GregorianCalendar(now.get(Calendar.YEAR),
                    dob.get(Calendar.MONTH), dob.get(Calendar.DATE));
            if (now.before(myBirthdayFromServer)) {
                age--;
            }
        }
        else {
            age = -1;
        }
        return age;
    }

    /**
     * @param age the age to set
     */
    public void setAge(int age) {
        this.age = age;
    }

    /**
     * Returns the {@link User.Sex gender} of this user
     *
     * @return A {@link User.Sex} enum value
     */
    public Sex getSex() {
        return sex;
    }

    /**
     * Returns the abbreviated gender name
     *
     * @return The abbreviated gender name
     */
    public String getSexAbbreviation() {
        String abbreviation;
        switch (sex) {
            case Male:
                abbreviation = QuatschaApp.getAppContext().getString(R.string.gender_male_abr);
                break;
            case Female:
                abbreviation = QuatschaApp.getAppContext().getString(R.string.gender_female_abr);
                break;
            default:
                abbreviation = "";
                break;
        }
        return abbreviation;
    }

    /**
     * Returns the full name of the gender
     *
     * @return The {@link String gender name}
     */
    public String getSexLongName() {
        String result;
        switch (sex) {
            case Male:
                result = QuatschaApp.getAppContext().getString(R.string.system_sex_long_m);
                break;
            case Female:
                result = QuatschaApp.getAppContext().getString(R.string.system_sex_long_f);
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * @param sex the sex to set
     */
    public void setSex(Sex sex) {
        this.sex = sex;
    }

    /**
     * @param image the image to set
     */
    public void setProfileImage(int image) {
        this.profileImage = image;
    }

    /**
     * Besides storing the new id, this marks the image as loaded, clears the session's pending
     * upload and the "ppu" config value, and then posts a ProfileImageUpdatedEvent. Listeners see
     * the new id because it is assigned first.
     */
    public void updateProfileImage(int imageId) {
        profileImage = imageId;
        loaded = true;

        SessionManager.getInstance().setPendingUpload((ContentObject) null);
        AppConfig.saveString("ppu", "");
        EventBus.getDefault().post(new ProfileImageUpdatedEvent());
    }

    /**
     * @return the image
     */
    public int getProfileImage() {
        return profileImage;
    }

    /**
     * Returns if this user has a profile picture set. This is the case if {@link #profileImage}
     * is greater than 0 and the image has not been updated locally.
     *
     * @return True if this user has a profile image set
     */
    public boolean hasPhoto() {
        // After updateProfileImage sets loaded, this reports false even for a positive image id.
        return !loaded && profileImage > 0;
    }

    public int getRegionId() {
        return regionId;
    }

    /** Returns the name of this user's region */
    public String getRegionName() {
        OptionItem ref = UserListCache.getInstance().getLocation(regionId);
        if (ref != null)
            return ref.name;
        return "";
    }

    public String getRegionDescription() {
        OptionItem ref = UserListCache.getInstance().getLocation(regionId);
        if (ref != null)
            return ref.shortName;
        return "";
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(String location) {
        // An empty string is stored as null, so callers only need a null check. setAbout does the
        // same.
        this.location = location;
        if (location != null && location.length() == 0)
            this.location = null;
    }

    /**
     * @return the about
     */
    public String getAbout() {
        return about;
    }

    /**
     * @param about the about to set
     */
    public void setAbout(String about) {
        this.about = about;
        if (about != null && about.length() == 0)
            this.about = null;
    }

    /**
     * Parses the flags to determine if this user has administrative rights
     *
     * @return True if this user has administrative rights
     */
    public boolean isAdmin() {
        return (flags & 0x1000) != 0;
    }

    /**
     * Parses the flags to determine if this user is a VIP
     *
     * @return True if this user is a VIP
     */
    public boolean isVip() {
        return (flags & 0x800) != 0;
    }

    /**
     * Parses the flags to determine if this user is flirting
     *
     * @return True if this user is searching for flirt
     */
    public boolean isFlirter() {
        return (flags & 0x400) != 0;
    }

    /**
     * Parses the flags to determine if this user is a new user
     *
     * @return True if this user is a new user
     */
    public boolean isNewUser() {
        return (flags & 0x4000) != 0;
    }

    /**
     * Determines wether this user uses the LOW profile
     *
     * @return true if this user marked himself as LOW
     */
    public boolean isProfileLow() {
        // PROFILE_TYPE_HIGH (0x18000) covers both profile type bits, so it also works as the mask
        // for the two-bit field. LOW is 01, MED is 10 and HIGH is 11. For example, flags 0x10400 &
        // 0x18000 = 0x10000, which is MED; the 0x400 flirter bit is ignored.
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_LOW;
    }

    /**
     * Determines wether this user uses the MED profile
     *
     * @return true if this user marked himself as MED
     */
    public boolean isProfileMed() {
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_MED;
    }

    /**
     * Determines wether this user uses the HIGH profile
     *
     * @return true if this user marked himself as HIGH
     */
    public boolean isProfileHigh() {
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_HIGH;
    }

    /**
     * Determines wether this user's profile type is visible for the current server type.
     */
    public boolean isTypeVisible() {
        // Only server types 3 and 4 can show a profile type, and only when one of the three type
        // values is set. Every other server type returns false.
        if (SessionManager.getInstance().getServerType() == 3) {
            if (isProfileLow() || isProfileMed() || isProfileHigh())
                return true;
            return false;
        }
        else if (SessionManager.getInstance().getServerType() == 4) {
            if (isGayActive() || isGayActivePassive() || isGayPassive())
                return true;
            return false;
        }
        return false;
    }

    /**
     * Determines wether this user uses the ACTIVE profile
     *
     * @return true if this user marked himself as ACTIVE
     */
    public boolean isGayActive() {
        // The gay profile checks read the same two bits as the LOW/MED/HIGH checks: ACTIVE is LOW,
        // ACTIVE_PASSIVE is MED and PASSIVE is HIGH. Which meaning applies depends only on the
        // server type the caller checks.
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_LOW;
    }

    /**
     * Determines wether this user uses the ACTIVE_PASSIVE profile
     *
     * @return true if this user marked himself as ACTIVE_PASSIVE
     */
    public boolean isGayActivePassive() {
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_MED;
    }

    /**
     * Determines wether this user uses the PASSIVE profile
     *
     * @return true if this user marked himself as PASSIVE
     */
    public boolean isGayPassive() {
        return (flags & PROFILE_TYPE_HIGH) == PROFILE_TYPE_HIGH;
    }

    public boolean isRestricted() {
        return (flags & 0x200000) != 0;
    }

    public void restrict() {
        flags |= 0x200000;
    }

    /** Lifts the restriction again, after a purchase. */
    public void refresh() {
        flags &= ~0x200000;
    }

    /**
     * Determines wether this user has a badge
     *
     * @return true if this user is new, a VIP or an admin
     */
    public boolean hasBadge() {
        // Matches the badge priority in getBadgeResource: true exactly when that method returns a
        // non-zero resource.
        return isNewUser() || isVip() || isAdmin();
    }

    /**
     * Priority is admin, then VIP, then new user, so only one badge shows. 0 means none.
     */
    public int getBadgeResource(boolean isGoalFeature) {
        if (isAdmin())
            return isGoalFeature ? R.drawable.nd_social_badge_admin
                    : R.drawable.nd_social_profile_badge_admin;
        if (isVip())
            return isGoalFeature ? R.drawable.nd_social_badge_vip
                    : R.drawable.nd_social_profile_badge_vip;

        if (isNewUser())
            return isGoalFeature ? R.drawable.nd_social_badge_new
                    : R.drawable.nd_social_profile_badge_new;

        return 0; // 0 means no resource
    }

    /**
     * Selects the correct social icon/drawable class for this user
     *
     * @param inverseDefaultColor If true, the default color will be inverse (e.g. if the normal
     *            color is white, the inverse color will be black)
     * @return An icon/drawable resource
     */
    public int getSocialIconResource(boolean inverseDefaultColor) {
        int resId;
        // default is listed first, but Java still only takes it for types other than 1 and 4. Type
        // 4 always returns here. Types 1 and default fall through to the heart icon when no bit
        // applies.
        switch (SessionManager.getInstance().getServerType()) {
            default:
                if (isProfileLow())
                    return inverseDefaultColor ? R.drawable.social_profile_low
                            : R.drawable.social_sex_low_active;
                if (isProfileMed())
                    return inverseDefaultColor ? R.drawable.social_profile_med
                            : R.drawable.social_sex_med_active;
                if (isProfileHigh())
                    return inverseDefaultColor ? R.drawable.social_profile_high
                            : R.drawable.social_sex_high_active;
                break;
            case 1:
                if (isFlirter()) {
                    resId = inverseDefaultColor ? R.drawable.ic_heart
                            : R.drawable.nd_social_flirter_active;
                    return resId;
                }
                break;
            case 4:
                if (isGayActive()) {
                    resId = inverseDefaultColor ? R.drawable.ic_social_sex_active
                            : R.drawable.social_sex_active;
                }
                else if (isGayActivePassive()) {
                    resId = inverseDefaultColor ? R.drawable.ic_social_sex_both
                            : R.drawable.social_sex_both;
                }
                else if (isGayPassive()) {
                    resId = inverseDefaultColor ? R.drawable.ic_social_sex_passive
                            : R.drawable.social_sex_passive;
                }
                else {
                    resId = inverseDefaultColor ? R.drawable.ic_social_sex_both
                            : R.drawable.social_sex_default;
                }
                return resId;
        }

        return inverseDefaultColor ? R.drawable.ic_heart : R.drawable.nd_social_flirter;
    }

    public int getProfileIconResource() {
        switch (SessionManager.getInstance().getServerType()) {
            default:
                if (isProfileLow())
                    return R.drawable.social_profile_low;
                if (isProfileMed())
                    return R.drawable.social_profile_med;
                if (isProfileHigh())
                    return R.drawable.social_profile_high;
                break;
            case 1:
                break;
            case 4:
                if (isGayActive()) {
                    return R.drawable.social_sex_active;
                }
                else if (isGayActivePassive()) {
                    return R.drawable.social_sex_both;
                }
                else if (isGayPassive()) {
                    return R.drawable.social_sex_passive;
                }
                else {
                    return R.drawable.social_sex_default;
                }
        }

        // Server type 1, and any other type without profile bits, fall back to the low profile
        // icon.
        return R.drawable.social_profile_low;
    }

    public int getColorResource() {

        switch (SessionManager.getInstance().getServerType()) {
            default:
                if (isProfileLow())
                    return R.color.yellow;
                if (isProfileMed())
                    return R.color.orange;
                if (isProfileHigh())
                    return R.color.red;
                break;
            case 1:
                if (isFlirter()) {
                    return R.color.red;
                }
                break;
            case 4:
                if (isGayActive()) {
                    return R.color.green;
                }
                else if (isGayActivePassive()) {
                    return R.color.yellow;
                }
                else if (isGayPassive()) {
                    return R.color.red;
                }
                break;
        }

        // return default grey
        return R.color.grey;
    }

    /**
     * Returns the circle drawable matching this user's profile type
     *
     * @return A drawable resource
     */
    public int getCircleResource() {

        switch (SessionManager.getInstance().getServerType()) {
            default:
                if (isProfileLow())
                    return R.drawable.circle_yellow;
                if (isProfileMed())
                    return R.drawable.circle_orange;
                if (isProfileHigh())
                    return R.drawable.circle_red;
                break;
            case 1:
                if (isFlirter()) {
                    return R.drawable.circle_red;
                }
                break;
            case 4:
                if (isGayActive()) {
                    return R.drawable.circle_green;
                }
                else if (isGayActivePassive()) {
                    return R.drawable.circle_yellow;
                }
                else if (isGayPassive()) {
                    return R.drawable.circle_red;
                }
                break;
        }

        // return default grey
        return R.drawable.circle_grey;
    }

    public int getUserDotResource() {
        switch (SessionManager.getInstance().getServerType()) {
            default:
                if (isProfileLow())
                    return R.drawable.nd_user_dot_romantic;
                if (isProfileMed())
                    return R.drawable.nd_user_dot_experiment;
                if (isProfileHigh())
                    return R.drawable.nd_user_dot_unrestrained;
                break;
            case 1:
                if (isFlirter()) {
                    return R.drawable.nd_user_dot_flirter;
                }
                break;
            case 4:
                if (isGayActive()) {
                    return R.drawable.nd_user_dot_gayactive;
                }
                else if (isGayActivePassive()) {
                    return R.drawable.nd_user_dot_gayactivepassive;
                }
                else if (isGayPassive()) {
                    return R.drawable.nd_user_dot_gaypassive;
                }
                break;
        }

        // return default dot
        return R.drawable.nd_user_dot_none;
    }

    public int getRatingCircleResource() {
        // Ratings 1 to 4 go from red to green; any other value, including 0 for unset, is grey.
        switch (rating) {
            case 1:
                return R.drawable.circle_red;
            case 2:
                return R.drawable.circle_orange;
            case 3:
                return R.drawable.circle_yellow;
            case 4:
                return R.drawable.circle_green;
            default:
                return R.drawable.circle_grey;
        }
    }

    /**
     * Checks if the user is ignored by parsing the flags
     *
     * @return the user has been ignored?
     */
    public boolean isIgnored() {
        return (flags & 0x200) != 0;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public void removeFlags(int flags) {
        this.flags &= ~flags;
    }

    /**
     * Sets the profile mode
     *
     * @param mode The profile mode bits
     */
    public void setProfileMode(int mode) {
        // Reset profile mode flag
        addFlags(0x60000);
        // Setting and then clearing 0x60000 leaves both mode bits at zero whatever they were
        // before. The new mode can then be ORed in without mixing with the old one.
        removeFlags(0x60000);
        // Now add new mode
        addFlags(mode);

        // Automatically add or remove flirter bit
        if (SessionManager.getInstance().getServerType() == 1) {
            // On server type 1 the flirter bit follows the mode: only the full mode value 0x60000
            // sets 0x400, and any other mode clears it.
            if (mode == 0x60000) {
                addFlags(0x400);
            }
            else {
                removeFlags(0x400);
            }
        }
    }

    /**
     * Returns the profile mode bits (mask 0x60000), not the 0x18000 type bits.
     */
    public int getProfileTypeBits() {
        return flags & 0x60000;
    }

    public void setProfileType(int bits) {
        // Reset mode flag
        if (SessionManager.getInstance().getServerType() == 4) {
            // Both branches do the same thing: they zero the three profile type bits (net 0x18000)
            // before the new bits are added.
            addFlags(PROFILE_TYPE_LOW | PROFILE_TYPE_MED | PROFILE_TYPE_HIGH);
            removeFlags(PROFILE_TYPE_LOW | PROFILE_TYPE_MED | PROFILE_TYPE_HIGH);
        }
        else {
            addFlags(PROFILE_TYPE_LOW | PROFILE_TYPE_MED | PROFILE_TYPE_HIGH);
            removeFlags(PROFILE_TYPE_LOW | PROFILE_TYPE_MED | PROFILE_TYPE_HIGH);
        }

        // Now add new mode
        addFlags(bits);
    }

    /**
     * @return the marked
     */
    public boolean isMarked() {
        return (flags & 0x2) != 0;
    }

    /**
     * @param marked the marked to set
     */
    public void setMarked(boolean marked) {
        if (marked) {
            flags |= 0x2;
        }
        else {
            flags &= ~0x2;
        }
    }

    /**
     * @param ignored the ignored to set
     */
    public void setIgnored(boolean ignored) {
        if (ignored) {
            flags |= 0x200;
        }
        else {
            flags &= ~0x200;
        }
    }

    /**
     * @param value if this user is flirter or not
     */
    public void setFlirter(boolean value) {
        if (value) {
            flags |= 0x400;
        }
        else {
            flags &= ~0x400;
        }
    }

    public boolean isWatched() {
        return (flags & 0x80000) != 0;
    }

    public void setWatched(boolean watched) {
        if (watched) {
            flags |= 0x80000;
        }
        else {
            flags &= ~0x80000;
        }
    }

    public boolean isPinned() {
        return (flags & 0x100000) != 0;
    }

    public void setPinned(boolean pinned) {
        if (pinned) {
            flags |= 0x100000;
        }
        else {
            flags &= ~0x100000;
        }
    }

    /**
     * @return the matchId
     */
    public int getMatchId() {
        return matchId;
    }

    /**
     * @param matchId the matchId to set
     */
    public void setMatchId(int matchId) {
        this.matchId = matchId;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Parses the flags to determine if this user is verified/has been verified
     *
     * @return True if this user is verified
     */
    public boolean isVerified() {
        return (flags & 0x1) != 0;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @param orientation the orientation to set
     */
    public void setOrientation(SexualOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * @return the orientation
     */
    public SexualOrientation getOrientation() {
        return orientation;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param score the score to set
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * @return the score
     */
    public int getScore() {
        return score;
    }

    /********
     * Profile-/Search-Values *
     ********/

    public final int getSelectIntValue(int valueId) {
        int value = -1;
        if (getAttributes() != null) {
            Integer resultObj = (Integer) getAttributes().get(valueId);
            // A null override does not hide the base value; only non-null overrides win.
            if (getAttributeOverrides() != null && getAttributeOverrides().get(valueId) != null) {
                resultObj = (Integer) getAttributeOverrides().get(valueId);
            }
            value = (resultObj == null) ? -1 : resultObj;
        }
        return value;
    }

    public final SelectValue getSelectValue(int valueId) {
        SelectValue result = (getAttributes() == null) ? null : (SelectValue) getAttributes().get(
                valueId);
        if (getAttributes() != null && getAttributeOverrides() != null
                && getAttributeOverrides().get(valueId) != null) {
            result = (SelectValue) getAttributeOverrides().get(valueId);
        }
        return result;
    }

    public final String getSelectString(int valueId) {
        String result = (String) getAttributes().get(valueId);
        if (getAttributeOverrides() != null && getAttributeOverrides().get(valueId) != null) {
            result = (String) getAttributeOverrides().get(valueId);
        }
        return result;
    }

    public final Object getSelectRaw(int valueId) {
        Object result = getAttributes().get(valueId);
        if (getAttributeOverrides() != null && getAttributeOverrides().get(valueId) != null) {
            result = getAttributeOverrides().get(valueId);
        }
        return result;
    }

    /**
     * A single-attribute group is described with the no-data text for unset values. For several
     * attributes, only those matching the flags are joined. For ["a","b","c"] this gives "a", ",
     * ", "b", the and-string, "c". When nothing is left, the result is the no-data text.
     */
    public final String describeAttributes(AttributeGroup group, boolean useDefault,
            boolean shouldCheckMatching) {
        String result = "";
        if (group.isSingle()) {
            result = describeAttribute(group.attributes[0], true, false);
        }
        else {
            ArrayList<String> inner = new ArrayList<String>();
            for (UserProfileAttribute attribute : group.attributes) {
                if (attribute.matchesWithFlags(this, useDefault, shouldCheckMatching)) {
                    String value = describeAttribute(attribute, false, true);
                    if (value != null && value.length() > 0)
                        inner.add(value);
                }
            }

            StringBuilder descriptionBuilder = new StringBuilder();
            for (int i = 0; i < inner.size(); i++) {
                descriptionBuilder
                        .append(descriptionBuilder.length() > 0 ? (i == inner.size() - 1 ? QuatschaApp
                                .getAppContext().getString(R.string.profile_attribute_and) : ", ")
                                : "").append(inner.get(i));
            }

            result = descriptionBuilder.length() > 0 ? descriptionBuilder.toString() : QuatschaApp
                    .getAppContext().getString(R.string.system_no_data);
        }

        return result;
    }

    public final String describeAttribute(UserProfileAttribute attribute, boolean without_null_value,
            boolean short_bool_values) {
        return describeAttributeValue(attribute, getSelectRaw(attribute.attributeId),
                without_null_value, short_bool_values);
    }

    /**
     * valueType 3 is an integer with an optional unit, 1 is a single select, 2 is a multi select
     * and 4 is plain text. Any other type yields "". The value must already have the Java type its
     * case casts to.
     */
    public final String describeAttributeValue(UserProfileAttribute attribute, Object value,
            boolean without_null_value, boolean short_bool_values) {
        String result = null;

        switch (attribute.valueType) {
            case 3:
                int intVal = (Integer) value;
                // Negative integers mean no value. They give the no-data text or null, depending
                // on without_null_value.
                if (intVal < 0) {
                    result = without_null_value ? QuatschaApp.getAppContext().getString(
                            R.string.system_no_data) : null;
                    break;
                }
                String unit = attribute.getUnitLabel();
                result = (unit == null) ? "" + intVal : intVal + " " + unit;
                break;
            case 1:
                SelectValue selectVal = (SelectValue) value;
                // The first set option decides the result
                for (SelectOption opt : attribute.values) {
                    if (selectVal.testBit(opt.id)) {
                        if (without_null_value || !opt.isDefault())
                            result = short_bool_values ? opt.getLabel() : opt.name;
                        if (result != null) {
                            User myself = SessionManager.getInstance().getUser();
                            if (isMatchingAttribute(myself, attribute, opt)) {
                                result = "[match%]" + result
                                        + "[%match]";
                            }
                        }
                        return result;
                    }
                }
                // Reached only when no option bit is set.
                if (without_null_value)
                    result = QuatschaApp.getAppContext().getString(R.string.system_no_data);
                break;
            case 2:
                selectVal = (SelectValue) value;
                StringBuilder resultBuilder = new StringBuilder();
                ArrayList<String> list = new ArrayList<String>();
                // A multi select lists every set option, marking the ones it shares with the
                // session user, and joins them like describeAttributes.
                for (int j = 0; j < attribute.values.length; j++) {
                    SelectOption option = attribute.values[j];
                    if (selectVal.testBit(option.id)) {
                        User me = SessionManager.getInstance().getUser();
                        if (isMatchingAttribute(me, attribute, option)) {
                            list.add("[match%]" + option.name + "[%match]");
                        }
                        else {
                            list.add(option.name);
                        }
                    }
                }
                for (int k = 0; k < list.size(); k++) {
                    resultBuilder
                            .append(resultBuilder.length() > 0 ? (k == list.size() - 1 ? QuatschaApp
                                    .getAppContext().getString(R.string.profile_attribute_and) : ", ")
                                    : "").append(list.get(k));
                }
                result = resultBuilder.length() > 0 ? resultBuilder.toString() : QuatschaApp
                        .getAppContext().getString(R.string.system_no_data);
                break;
            case 4:
                result = (String) value;
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Lists option names both this user and the given user have selected, across the sections
     * returned for 16. Only groups that apply to both users and that neither user fully satisfies
     * are used. Only select types 1 and 2 count. Returns an empty list when sections, the session
     * user or the argument is null.
     */
    public List<String> getCommonAttributes(final User user) {
        ArrayList<String> result = new ArrayList<String>();
        List<ProfileSection> sections = ProfileSections.getSectionsFor(16);
        if (sections != null) {
            User myself = SessionManager.getInstance().getUser();
            if (myself != null && user != null) {
                for (ProfileSection section : sections) {
                    for (AttributeGroup group : section.groups) {
                        if (group.matchesUser(myself) && group.matchesUser(user)
                                && !group.allSatisfied(myself, 0)
                                && !group.allSatisfied(user, 0))
                        {
                            for (UserProfileAttribute attribute : group.attributes) {
                                switch (attribute.valueType) {
                                    case 1:
                                    case 2:
                                        SelectValue ownVal = (SelectValue) getAttributes().get(
                                                attribute.attributeId);
                                        SelectValue otherVal = (SelectValue) user.getAttributes()
                                                .get(attribute.attributeId);
                                        SelectValue commonVal = ownVal.intersect(otherVal);

                                        // Every set bit up to the capacity of the intersection
                                        // becomes one entry. The order follows bit index, not the
                                        // order of attribute.values.
                                        for (int i = 0; i < commonVal.getBitCapacity(); i++) {
                                            if (commonVal.testBit(i)) {
                                                result.add(attribute.getValueById(i).name);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean isMatchingAttribute(User other, UserProfileAttribute attribute, SelectOption opt) {
        // Never highlights a match against a missing user or against the same user id, so one's
        // own profile shows no match markers.
        if (other == null || this.userId == other.userId) {
            return false;
        }

        SelectValue ownAttr = (SelectValue) getAttributes().get(attribute.attributeId);
        SelectValue otherAttr = (SelectValue) other.getAttributes().get(attribute.attributeId);
        // An option matches when its bit is set in the intersection of both users' values for the
        // attribute.
        SelectValue matching = ownAttr.intersect(otherAttr);
        return matching.testBit(opt.id);
    }

    /**
     * @param id the attribute id
     * @param raw the raw object
     */
    public final void putAttribute(int id, Object raw) {
        attributes.put(id, raw);
    }

    /**
     * @return the attributes
     */
    public SparseArray<Object> getAttributes() {
        return attributes;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(SparseArray<Object> attributes) {
        this.attributes = attributes;

        // This must run after the assignment above, because putAttribute writes into the new
        // array. regionId must already be set, as the 15014 parse does before calling this. The
        // region is stored under attribute id 1000002 as a SelectValue sized to the cached list,
        // with only this user's region bit set. It is skipped when the cache has no list.
        if (UserListCache.getInstance().getLocations() != null) {
            // Also set region as raw SelectValue
            SelectValue region = SelectValue.forBitCount(UserListCache.getInstance().getLocations()
                    .size());
            region.setBit(getRegionId());
            putAttribute(1000002, region);
        }
    }

    /**
     * @return the attributeOverrides
     */
    public SparseArray<Object> getAttributeOverrides() {
        return attributeOverrides;
    }

    /**
     * @param id the attribute id
     * @param raw the raw object
     */
    public void putAttributeOverride(int id, Object raw) {
        attributeOverrides.put(id, raw);
    }

    /**
     * The constructor argument is only an initial capacity; the array starts empty. Overrides stay
     * null until this is called, so putAttributeOverride needs it first.
     */
    public void initAttributeOverrides() {
        this.attributeOverrides = new SparseArray<Object>(
                SessionManager.getInstance().getPollIntervalSeconds());
    }

    /**
     * Returns 0 when the server type has no short label or no type bit is set.
     */
    public int getProfileTypeShortRes() {
        // Short profile type label
        if (SessionManager.getInstance().getServerType() == 3) {
            if (isProfileLow())
                return R.string.profile_type_short1;
            if (isProfileMed())
                return R.string.profile_type_short2;
            if (isProfileHigh())
                return R.string.profile_type_short3;
        }
        // Short gay profile type label
        if (SessionManager.getInstance().getServerType() == 4) {
            if (isGayActive())
                return R.string.profile_gaytype_short1;
            if (isGayActivePassive())
                return R.string.profile_gaytype_short2;
            if (isGayPassive())
                return R.string.profile_gaytype_short3;
        }
        return 0;
    }

    /**
     * Returns the profile picture url, if available
     *
     * @return The profile picture url
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Sets the url to the user's profile picture.
     *
     * @param url The profile picture's url
     */
    private void setPhotoUrl(String url) {
        photoUrl = url;
    }

    public enum SexualOrientation {
        Unknown, Straight, Gay, Bi
    }

    private String quote;

    public void setQuote(String quote) {
        this.quote = quote;
        // Quotes longer than 150 characters are cut to their first 145 characters plus "...", for
        // 148 in total. A quote of exactly 150 characters is kept whole.
        if (quote.length() > 150)
            this.quote = this.quote.substring(0, 145) + "...";
    }

    public String getQuote() {
        return quote;
    }
}
