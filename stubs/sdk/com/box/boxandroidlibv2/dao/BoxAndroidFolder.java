// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only an id; the SDK's folder also carries a name.
 */
public class BoxAndroidFolder implements Parcelable {

	private final String id;

	public BoxAndroidFolder(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Creator<BoxAndroidFolder> CREATOR = new Creator<BoxAndroidFolder>() {
		@Override
		public BoxAndroidFolder createFromParcel(Parcel in) {
			return new BoxAndroidFolder(in.readString());
		}

		@Override
		public BoxAndroidFolder[] newArray(int size) {
			return new BoxAndroidFolder[size];
		}
	};
}
