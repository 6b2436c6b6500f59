/*
 * Lists content types with the integer codes used for them; fromValue turns a code back into a
 * constant, and toString shows a localized label for images and videos.
 */
package at.meldalin.quatscha.common;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;

public enum UGCContentType {
    /**
     * Declaration order differs from the codes (LiveImage is 1, ProfileVideo is 2), so ordinal()
     * cannot stand in for getValue().
     */
    ProfileImage(0),
    ProfileVideo(2),
    LiveImage(1),
    LiveVideo(3),
    PicMsg(111),
    GroupImage(4),
    Unset(-1);

    public boolean isVideo(){
        return  (this == ProfileVideo || this == LiveVideo);
    }

    /**
     * Only the profile and live image types count; PicMsg and GroupImage are neither image nor
     * video and print their constant name.
     */
    public boolean isImage(){
        return  (this == ProfileImage || this == LiveImage);
    }

    private int value;
    UGCContentType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear search over all constants: fromValue(3) returns LiveVideo, and an unknown code such
     * as 5 throws IllegalArgumentException.
     */
    public static UGCContentType fromValue(final int intVal) {
        for (UGCContentType val : UGCContentType.values()) {
            if (val.value == (intVal)) {
                return val;
            }
        }
        throw new IllegalArgumentException("MultimediaContentType.fromIntegralType Unknown type " + intVal);
    }

    @Override
    public String toString() {
        if (isImage())
            return QuatschaApp.getAppContext().getResources()
                    .getString(R.string.system_iamge);
        else if (isVideo())
            return QuatschaApp.getAppContext().getResources()
                    .getString(R.string.system_video);
        else
            return super.toString();
    }
}
