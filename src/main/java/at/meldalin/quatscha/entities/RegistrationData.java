/*
 * Collects the fields of a sign-up form and passes them between Android screens as a Parcelable.
 * Only part of the data goes through the Parcel: nickname, email, password, city, sexCode, both
 * consent flags, birthDate, sex, phoneType, phone and referrerId, written in the order the Parcel
 * constructor reads them. All other fields come back from a Parcel at their initial values, such
 * as "" for zipCode and null for the names and birthCalendar.
 */
package at.meldalin.quatscha.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class RegistrationData implements Parcelable {

	public String nickname = "";
	public String email = "";
	public String password = "";
	public String city = "";
	public String firstName;
	public String lastName;

	public boolean newsletter;
	public boolean acceptedTerms;
	public boolean acceptedPrivacy;
	public Date birthDate;
	public int sexCode = 0;
	public User.Sex sex = User.Sex.Unknown;
	public int referrerId;
	public int phoneType;
	public String phone;
	public String zipCode = "";

	public int countryCode;

	public Calendar birthCalendar;

	public RegistrationData() {

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.nickname);
		dest.writeString(this.email);
		dest.writeString(this.password);
		dest.writeString(this.city);
		dest.writeInt(this.sexCode);
		// Booleans are written as ints and read back as true only for 1.
		dest.writeInt(this.acceptedTerms ? 1 : 0);
		dest.writeInt(this.acceptedPrivacy ? 1 : 0);
		// A null birthDate is written as -1 and read back as null.
		dest.writeLong(this.birthDate != null ? this.birthDate.getTime() : -1);
		// sex is written by ordinal, separately from sexCode. The reader compares it with the
		// Female and Male ordinals and maps any other number to Unknown.
		dest.writeInt(this.sex.ordinal());
		dest.writeInt(phoneType);
		dest.writeString(phone);
		dest.writeInt(this.referrerId);
	}

	protected RegistrationData(Parcel in) {
		this.nickname = in.readString();
		this.email = in.readString();
		this.password = in.readString();
		this.city = in.readString();
		this.sexCode = in.readInt();
		this.acceptedTerms = in.readInt() == 1 ? true : false;
		this.acceptedPrivacy = in.readInt() == 1 ? true : false;
		long birthDate = in.readLong();
		this.birthDate = birthDate != -1 ? new Date(birthDate) : null;

		int sexCode = in.readInt();
		if (sexCode == User.Sex.Female.ordinal()) {
			this.sex = User.Sex.Female;
		} else if (sexCode == User.Sex.Male.ordinal()) {
			this.sex = User.Sex.Male;
		} else {
			this.sex = User.Sex.Unknown;
		}

		this.phoneType = in.readInt();
		this.phone = in.readString();
		this.referrerId = in.readInt();
	}

	public static final Parcelable.Creator<RegistrationData> CREATOR = new Parcelable.Creator<RegistrationData>() {
		public RegistrationData createFromParcel(Parcel in) {
			return new RegistrationData(in);
		}

		public RegistrationData[] newArray(int size) {
			return new RegistrationData[size];
		}
	};
}
