/*
 * Immutable value holding what one chip needs: the name it shows, the user id it stands for, a
 * picture url and the sex. Instances are built only through create, and toString returns the name,
 * so any code that renders the entry as text shows just that name.
 */
package at.meldalin.quatscha.views.chips;

import at.meldalin.quatscha.entities.User;

/**
 * A user shown as a chip: display name, user id, picture url and sex (for the placeholder avatar).
 */
public class UserChipEntry {

    private final String name;
    private final int userId;
    private final String imageUrl;
    private final User.Sex sex;

    private UserChipEntry(String name, int userId, String imageUrl, User.Sex sex) {
        this.name = name;
        this.userId = userId;
        this.imageUrl = imageUrl;
        this.sex = sex;
    }

    public static UserChipEntry create(String name, int userId, String imageUrl, User.Sex sex) {
        return new UserChipEntry(name, userId, imageUrl, sex);
    }

    public String getName() {
        return name;
    }

    public int getUserId() {
        return userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public User.Sex getSex() {
        return sex;
    }

    @Override
    public String toString() {
        return name;
    }
}
