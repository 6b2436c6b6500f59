/*
 * Sends a set of profile properties: the sex, then five ints for birth year, height, weight, body
 * type and hair color. There is no finish override, so the reply is left to BaseRequest.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

/**
 * Update Profile properties AGE, HEIGHT etc.
 */
public class UpdateProfileRequest extends BaseRequest<Void> {

    private User.Sex sex;
    private int birthYear;
    private int height;
    private int weight;
    private int bodyType;
    private int hairColor;


    public UpdateProfileRequest(User.Sex mSex, int mBirthYear, int mHeight, int mWeight, int mBodyType, int mHairColor, ResponseListener listener, Object in) {

        super(listener, in);

        this.state = 15189;

        this.sex = mSex;
        this.birthYear = mBirthYear;
        this.height = mHeight;
        this.weight = mWeight;
        this.bodyType = mBodyType;
        this.hairColor = mHairColor;
    }


    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // The sex is written through User.writeSex, the same helper RegisterRequest uses, so both
        // requests encode it the same way.
        User.writeSex(codec, this.sex);
        // The five ints are written as given, with no range checks here; their order must be kept.
        codec.writeInt(this.birthYear);
        codec.writeInt(this.height);
        codec.writeInt(this.weight);
        codec.writeInt(this.bodyType);
        codec.writeInt(this.hairColor);
    }

}
