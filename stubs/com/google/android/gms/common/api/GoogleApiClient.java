/*
 * Stand-in for Google Sign-In (Play services), the client: connect() tells its ConnectionCallbacks on the main
 * thread; nothing here fails to connect, so OnConnectionFailedListener is only kept, and disconnect() has
 * nothing to release.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private GoogleSignInOptions options;

	public boolean requestsEmail() {
		return options != null && options.requestEmail;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		/**
		 * The context is ignored here, where the real builder uses it to reach Play services.
		 */
		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		/**
		 * The api name is not checked; only the options are kept.
		 */
		public Builder addApi(String api, GoogleSignInOptions options) {
			client.options = options;
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
