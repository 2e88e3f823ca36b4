/*
 * Parcelable record of one crumb point, used to pass history results between fragments in an
 * Intent.
 */
package com.taldavel.mobile.geotrakker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

@SuppressWarnings({"unused"})
public class CrumbHolder implements Parcelable
{
	// Fields are written in the exact order that the Parcel constructor reads them, so both must
	// change together. Both dates must be non-null, since getTime is called on them.
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(createdByGuid);
		dest.writeInt(kind);
		dest.writeLong(createdDate.getTime());
		dest.writeLong(timeStamp.getTime());
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeDouble(altitude);
		dest.writeDouble(horizontalAccuracy);
		dest.writeDouble(verticalAccuracy);
		dest.writeDouble(speed);
	}

	public static final Parcelable.Creator<CrumbHolder> CREATOR = new Parcelable.Creator<CrumbHolder>() {
		@Override
		public CrumbHolder createFromParcel(Parcel in) {
			return new CrumbHolder(in);
		}

		@Override
		public CrumbHolder[] newArray(int size) {
			return new CrumbHolder[size];
		}
	};

	public CrumbHolder() {
	}

	private CrumbHolder(Parcel in) {
		createdByGuid = in.readString();
		kind = in.readInt();
		createdDate = new Date(in.readLong());
		timeStamp = new Date(in.readLong());
		latitude = in.readDouble();
		longitude = in.readDouble();
		altitude = in.readDouble();
		horizontalAccuracy = in.readDouble();
		verticalAccuracy = in.readDouble();
		speed = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// createdByGuid is the only field that may be null when parcelled, since writeString accepts
	// null.
	public String createdByGuid;
	public int kind;
	public Date createdDate;
	public Date timeStamp;

	public double latitude;
	public double longitude;
	public double altitude;
	public double horizontalAccuracy;
	public double verticalAccuracy;
	public double speed;
}
