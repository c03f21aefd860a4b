/*
 * Stand-in for the Facebook SDK, its login: it starts the sign-in screen (action com.facebook.LOGIN)
 * with startActivityForResult. The screen answers RESULT_OK with the account's "id", "name" and "email",
 * RESULT_CANCELED for a cancel, or an "error"; the answer reaches finishLogin through CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	public static final int REQUEST_CODE = 64206;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.loginCallback = callback;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent screen = new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(screen, REQUEST_CODE);
	}

	public void finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
		if (resultCode == Activity.RESULT_CANCELED) {
			callback.onCancel();
		} else if (data == null || data.getStringExtra("id") == null) {
			callback.onError(new FacebookException(data == null ? "no answer" : data.getStringExtra("error")));
		} else {
			AccessToken token = new AccessToken(UUID.randomUUID().toString(), data.getExtras());
			AccessToken.setCurrentAccessToken(token);
			callback.onSuccess(new LoginResult(token));
		}
	}
}
