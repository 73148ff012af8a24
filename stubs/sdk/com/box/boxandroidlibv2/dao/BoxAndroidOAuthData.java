// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2).
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only an access token; the SDK's also keeps a refresh token.
 */
public class BoxAndroidOAuthData implements Parcelable {

	private final String accessToken;

	public BoxAndroidOAuthData(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accessToken);
	}

	public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
		@Override
		public BoxAndroidOAuthData createFromParcel(Parcel in) {
			return new BoxAndroidOAuthData(in.readString());
		}

		@Override
		public BoxAndroidOAuthData[] newArray(int size) {
			return new BoxAndroidOAuthData[size];
		}
	};
}
