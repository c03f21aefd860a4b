/*
 * Stand-in for the Facebook SDK, the callback manager: it hands the login screen's answer from
 * onActivityResult to the callback that LoginManager registered with it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
			return false;
		}
		LoginManager.getInstance().finishLogin(resultCode, data, loginCallback);
		return true;
	}
}
