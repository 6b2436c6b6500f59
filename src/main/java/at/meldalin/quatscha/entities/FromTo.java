/*
 * Holds a mutable pair of ints, from and to, and passes it between Android components as a
 * Parcelable. writeToParcel writes from then to, and the Parcel constructor reads them back in
 * that order; toString gives, for example, "FromTo[3, 7]".
 */
package at.meldalin.quatscha.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class FromTo implements Parcelable {

	public int from;
	public int to;

	public FromTo(int from, int to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public String toString() {
		return "FromTo[" + this.from + ", " + this.to + "]";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(from);
		dest.writeInt(to);
	}

	protected FromTo(Parcel in) {
		from = in.readInt();
		to = in.readInt();
	}

	public static final Parcelable.Creator<FromTo> CREATOR = new Parcelable.Creator<FromTo>() {
		public FromTo createFromParcel(Parcel in) {
			return new FromTo(in);
		}

		public FromTo[] newArray(int size) {
			return new FromTo[size];
		}
	};
}
