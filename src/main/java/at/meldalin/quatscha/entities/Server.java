/*
 * Serializable record describing one server entry, mostly public fields plus private fields
 * reached through getters and setters. Several accessors store into fields of other names. The
 * server id lives in status, the address in title, the port in slot, the display name in token,
 * the description text in password and the image resource in maxSlots. Identity rests only on
 * those last five private fields, which equals and hashCode compare, while options holds flag bits
 * that the is-methods test.
 */
package at.meldalin.quatscha.entities;

import java.io.Serializable;

public class Server implements Serializable {

    private static final long serialVersionUID = 1175018701093657117L;

    public String host, version, locale, region, name, url, description;
    public int playerLimit, ping, groupId, level;
    public boolean hidden, full, online, secure, locked;

    public int mode;

    /** The deep link that app invitations carry (not serialized). */
    public transient android.net.Uri inviteLink;

    private int status;

    private String title;

    private int slot;

    private String token;

    private String password;

    private int maxSlots;

    /**
     * Defaults to -1 until a caller assigns a rank.
     */
    public int rank = -1;

    /**
     * Bit mask tested by isSpectatorAllowed (0x4000), isRanked (0x8000) and isFriendsOnly (0x400).
     * No getter returns the raw value.
     */
    private int options;

    public int getServerId() {
        return status;
    }

    public void setServerId(int serverId) {
        this.status = serverId;
    }

    public String getAddress() {
        return title;
    }

    public void setAddress(String address) {
        this.title = address;
    }

    public int getPort() {
        return slot;
    }

    public void setPort(int port) {
        this.slot = port;
    }

    public String getDisplayName() {
        return token;
    }

    public void setDisplayName(String displayName) {
        this.token = displayName;
    }

    public void setDescriptionText (String descriptionText){
        this.password=descriptionText;
    }

    public int getImageRes() {
        return maxSlots;
    }

    public void setImageRes(int imageRes) {
        this.maxSlots = imageRes;
    }

    public void setOptions(int options)
    {
        this.options = options;
    }

    public boolean isSpectatorAllowed()
    {
        return (0x4000 & options) != 0;
    }

    public boolean isRanked()
    {
        return (0x8000 & options) != 0;
    }

    public boolean isFriendsOnly()
    {
        return (0x400 & options) != 0;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal servers always hash alike.
        // The public fields and status, rank and options take no part.
        int prime = 31;
        int result = 1;
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + maxSlots;
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        result = prime * result + slot;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain Server.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Server other = (Server) obj;
        if (password == null) {
            if (other.password != null) {
                return false;
            }
        } else if (!password.equals(other.password)) {
            return false;
        }
        if (maxSlots != other.maxSlots) {
            return false;
        }
        if (token == null) {
            if (other.token != null) {
                return false;
            }
        } else if (!token.equals(other.token)) {
            return false;
        }
        if (slot != other.slot) {
            return false;
        }
        if (title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }
        return true;
    }

    /**
     * Returns groupId. There is no matching setter; callers write the public field directly.
     */
    public int getApplicationId() {
        return groupId;
    }
}
