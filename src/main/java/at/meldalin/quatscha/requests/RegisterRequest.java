/*
 * Builds a registration message with these fields: installation id, session key as pending bytes,
 * sex code, two strings chosen by the sex code, birth year, month and day, and the sex. On result
 * 100 the reply bytes become the response. Results 136 and 137 read nothing, and any other result
 * is handed to the base finish.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;
import java.util.Calendar;

/**
 * Registers a new user; the reply is a byte array.
 */
public class RegisterRequest extends BaseRequest<byte[]> {

    private RegistrationData registration;

    public RegisterRequest(RegistrationData data, ResponseListener listener, Object in) {
        super(listener, in);
        this.state = 15137;

        this.registration = data;
    }

    @Override
    public void execute(MessageCodec codec) throws IOException {
        super.execute(codec);

        // installation id and session key
        codec.writeUtf8String(AppConfig.getInstallationId());
        if (AppConfig.sessionKey != null) {
            // A null session key is replaced by an empty array of length 0, so a pending value is
            // always set.
            codec.setPending(AppConfig.sessionKey, 0, AppConfig.sessionKey.length);
        } else {
            // no session key: send an empty one
            codec.setPending(new byte[0], 0, 0);
        }

        // The sex code decides which strings follow. Codes 1 and 2 write city then email, and code
        // 0 writes email then last name. Any other code writes neither string, so the birth date
        // follows directly.
        codec.writeInt(registration.sexCode);

        // fields depend on the sex code
        if (registration.sexCode == 2 || registration.sexCode == 1) {
            codec.writeUtf8String(registration.city);
            codec.writeUtf8String(registration.email);
        } else if (registration.sexCode == 0) {
            codec.writeUtf8String(registration.email);
            codec.writeUtf8String(registration.lastName);
        }

        // set birth date fields
        if (registration.birthCalendar != null && registration.birthCalendar.get(Calendar.YEAR) > 1600) {
            // The date is written only when a calendar is set and its year is above 1600.
            // Calendar.MONTH is zero-based, so 15 March 1990 is written as 1990, 2, 15.
            codec.writeInt(registration.birthCalendar.get(Calendar.YEAR));
            codec.writeInt(registration.birthCalendar.get(Calendar.MONTH));
            codec.writeInt(registration.birthCalendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // Otherwise three zeros keep the field count unchanged.
            codec.writeInt(0);
            codec.writeInt(0);
            codec.writeInt(0);
        }

        // .. then set sex
        User.writeSex(codec, registration.sex);
    }

    @Override
    public void finish(MessageCodec replyCodec) throws IOException {

        // The result is checked before super.finish. On 100, 136 or 137 the base finish never
        // runs.
        if (result == 100) {
            response = replyCodec.readBytes();
        } else if (result == 137 ||
                result == 136) {
            // nothing to read
        } else {
            super.finish(replyCodec);
        }
    }


}
