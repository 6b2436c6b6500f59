/*
 * Static lookup tables for profile display. Orientation labels and their numeric ids are filled
 * once in a static initializer from string resources, so the application context must be available
 * before the class is first used. A fixed table of smiley text codes is also kept.
 */
package at.meldalin.quatscha.common;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;

public class ProfileLookups {
    /**
     * Parallel arrays: orientationNames[i] is the label for orientationIds[i], and the ids skip 3,
     * so index 2 maps to id 4 and index 5 to id 7.
     */
    public static final String[] orientationNames = new String[6];
    public static final int[] orientationIds = new int[6];

    static {
        orientationNames[0] = QuatschaApp.getAppContext().getString(R.string.sexualorient_hetero);
        orientationIds[0] = 1;

        orientationNames[1] = QuatschaApp.getAppContext().getString(R.string.sexualorient_bi);
        orientationIds[1] = 2;

        orientationNames[2] = QuatschaApp.getAppContext()
                .getString(R.string.sexualorient_bicurious);
        orientationIds[2] = 4;

        orientationNames[3] = QuatschaApp.getAppContext().getString(R.string.sexualorient_gay);
        orientationIds[3] = 5;

        orientationNames[4] = QuatschaApp.getAppContext().getString(R.string.sexualorient_lesbian);
        orientationIds[4] = 6;

        orientationNames[5] = QuatschaApp.getAppContext().getString(R.string.sexualorient_trans);
        orientationIds[5] = 7;
    }

    /**
     * Shared zero-length arrays that callers can use instead of allocating new empty ones.
     */
    public static final int[] emptyIntsC = new int[]{};
    public static final int[] emptyIntsD = new int[]{};

    /**
     * Codes are looked up by position, so inserting or removing an entry shifts every later index;
     * some positions hold empty strings.
     */
    public static final String[] smileyCodes =
    {
            ":-)",
            "",
            "8-)",
            "",
            ":-((",
            ":-(",
            ";-)",
            "8-|",
            ":-*",
            "",
            "",
            "",
            ":$",
            ":-!",
            "|-(",
            "",
            "",
            "",
            ":-\"",
            "",
            "(boing)",
            "(crazy)",
            "(love)",
            "<3",
            "(sing)",
            "(nerd)",
            "",
            "",
            "",
            "|-)",
            "(devil)",
            "(angle)",
            "",
            "?-(",
            ";(",
            "(???)",
            "!-)",
            "(party)",
            "(snief)",
            "(lechs)",
            "(tooth)",
            "(cap)",
            ":-[",
            "(:|",
            "(bandit)",
            "(ROFL)",
            "(monster)",
            "(bomb)",
    };

}
