/*
 * Stand-in for Google Sign-In (Play services), its entry point: the sign-in screen (action
 * com.google.android.gms.auth.GOOGLE_SIGN_IN) is started by the game with startActivityForResult and
 * answers an account as the extras "id", "name" and "email", or no account for a cancel.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class Auth {
	public static final String GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static class SignInApi {
		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("requestEmail", client.requestsEmail());
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			if (data == null || data.getStringExtra("id") == null) {
				return new GoogleSignInResult(null);
			}
			return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name"),
					data.getStringExtra("email")));
		}
	}
}
