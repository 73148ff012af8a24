// Stand-in for the Box Android SDK v2 (com.box.boxandroidlibv2 / com.box.boxjavalibv2). The sign-in screen: it signs in at
// once and returns the OAuth data in the extra "boxAndroidClient_oauth".
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.util.UUID;

public class OAuthActivity extends Activity {

	public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
			boolean allowShowRedirect, String redirectUrl) {
		return new Intent(context, OAuthActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(UUID.randomUUID().toString()));
		setResult(RESULT_OK, data);
		finish();
	}
}
