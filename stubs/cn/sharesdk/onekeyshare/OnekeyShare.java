/*
 * Stand-in for ShareSDK, its share screen: show() shares the text and image file to the
 * chosen platform and answers the callback; a missing image file is an error.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.io.File;
import java.util.HashMap;

public class OnekeyShare {
	private String text;
	private String imagePath;
	private String platform;
	private PlatformActionListener callback;
	private boolean sso = true;

	public void disableSSOWhenAuthorize() {
		sso = false;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		Platform p = ShareSDK.getPlatform(context, platform);
		if (imagePath != null && !new File(imagePath).isFile()) {
			callback.onError(p, Platform.ACTION_SHARE, new Throwable("image not found: " + imagePath));
			return;
		}
		p.hasAccount = true;
		p.postText = text;
		p.postImagePath = imagePath;
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("sso", sso);
		callback.onComplete(p, Platform.ACTION_SHARE, res);
	}
}
