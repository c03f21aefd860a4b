/*
 * Shares a description and an optional web image to Facebook or Twitter through the ShareSDK
 * one-key share dialog, and reports each outcome as a "share" event. onCreate initialises ShareSDK
 * against the current activity. share reads its inputs from the map, downloads the image and
 * writes it as a PNG into the app cache, then opens the dialog for the chosen platform with this
 * object as its listener. The three listener callbacks map the platform back to a lowercase target
 * name and send a success, cancel or system-error code to AdditionManager.handleEvent, and onError
 * can also drop the stored account.
 */
package com.privirix.sdk.share.fbtwitter;

import android.graphics.Bitmap;
import android.os.Bundle;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.twitter.Twitter;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IShareSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ShareDelegate extends QCAddition implements IShareSupport, PlatformActionListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ShareSDK.initSDK(ToolUtil.currentActivity);
	}

	@Override
	public void share(Map<String, String> params) {
		// Each missing key defaults to an empty string, so the later equals("") checks work; url
		// and title are only logged and never reach the dialog.
		String url = "";
		if (params.containsKey("url")) {
			url = params.get("url");
		}
		String title = "";
		if (params.containsKey("title"))
			title = params.get("title");
		String desc = "";
		if (params.containsKey("descript"))
			desc = params.get("descript");
		String imagePath = "";
		if (params.containsKey("image"))
			imagePath = params.get("image");

		QCLogger.i(String.format("share content,url=%s,title=%s,desc=%s,imgPath=%s", url, title, desc, imagePath));

		// imageFile stays null when no image was given; both later uses are guarded by the same
		// imagePath check.
		File imageFile = null;
		if (!imagePath.equals("")) {
			Bitmap bmp = ToolUtil.GetWebPng(imagePath);
			String path = ToolUtil.currentActivity.getCacheDir() + "/wjdmxshareimage";
			File imageDir = new File(path);
			if (!imageDir.exists())
				imageDir.mkdir();
			// The file name is fixed, so each share overwrites the previous image.
			imageFile = new File(path, "shareimage.png");
			try {
				FileOutputStream fos = new FileOutputStream(imageFile.getAbsolutePath());
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// If writing the image fails, SYSTEM_ERROR is reported for the requested target
				// and no dialog opens; with no target key the value sent is null.
				AdditionManager.handleEvent("share", QCErrorCode.SYSTEM_ERROR.ordinal(), "target", params.get("target"));
				return;
			} catch (Exception e) {
				e.printStackTrace();
				AdditionManager.handleEvent("share", QCErrorCode.SYSTEM_ERROR.ordinal(), "target", params.get("target"));
				return;
			}
		}

		// The target is matched case-insensitively; any other value, or no target at all, shows
		// nothing and reports no event.
		if (params.containsKey("target")) {
			String target = params.get("target");
			if ("facebook".equalsIgnoreCase(target)) {
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();

				oks.setText(desc);
				if (!imagePath.equals("")) {
					oks.setImagePath(imageFile.getAbsolutePath());
				}
				oks.setPlatform(Facebook.NAME);
				// Registering this object as the callback is what routes the dialog's result to
				// onComplete, onCancel or onError below.
				oks.setCallback(this);
				oks.show(ToolUtil.currentActivity);
			} else if ("twitter".equalsIgnoreCase(target)) {
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setText(desc);
				if (!imagePath.equals("")) {
					oks.setImagePath(imageFile.getAbsolutePath());
				}
				oks.setPlatform(Twitter.NAME);
				oks.setCallback(this);
				oks.show(ToolUtil.currentActivity);
			}
		}

	}

	@Override
	public void onCancel(Platform platform, int code) {
		// The target stays empty when the platform is neither Twitter nor Facebook.
		String target = "";
		if (Twitter.NAME.equalsIgnoreCase(platform.getName())) {
			target = "twitter";
		} else if (Facebook.NAME.equalsIgnoreCase(platform.getName())) {
			target = "facebook";
		}
		// The ordinal is sent as the code, so reordering QCErrorCode changes the value listeners
		// receive.
		AdditionManager.handleEvent("share", QCErrorCode.CanelOperation.ordinal(), "target", target);
	}

	@Override
	public void onComplete(Platform platform, int code, HashMap<String, Object> data) {
		String target = "";
		if (Twitter.NAME.equalsIgnoreCase(platform.getName())) {
			target = "twitter";
		} else if (Facebook.NAME.equalsIgnoreCase(platform.getName())) {
			target = "facebook";
		}
		AdditionManager.handleEvent("share", QCErrorCode.SUCCESS.ordinal(), "target", target);
	}

	@Override
	public void onError(Platform platform, int code, Throwable error) {
		QCLogger.i("code=" + code + "," + error.getMessage());
		// String.valueOf turns a null message into "null", so the contains checks below cannot
		// throw.
		String err_info = String.valueOf(error.getMessage());
		String target = "";

		if (Twitter.NAME.equalsIgnoreCase(platform.getName())) {
			target = "twitter";
			// When the message contains "89", the user is prompted and the stored Twitter account
			// is removed before the error is reported.
			if (err_info.contains("89")) {
				ToolUtil.ShowMessage("The share setting has been changed, please try again.");
				Platform twPlatform = ShareSDK.getPlatform(ToolUtil.currentActivity, Twitter.NAME);
				QCLogger.d("\u79fb\u9664\u5f53\u524dtwitter\u5e10\u53f7");
				twPlatform.removeAccount(true);
			}
		} else if (Facebook.NAME.equalsIgnoreCase(platform.getName())) {
			target = "facebook";
			// Same handling for Facebook, triggered by "OAuthException" in the message.
			if (err_info.contains("OAuthException")) {
				ToolUtil.ShowMessage("The share setting has been changed, please try again.");
				Platform fbPlatform = ShareSDK.getPlatform(ToolUtil.currentActivity, Facebook.NAME);
				QCLogger.d("\u79fb\u9664\u5f53\u524dfacebook\u5e10\u53f7");
				fbPlatform.removeAccount(true);
			}
		}
		// Both branches, and unknown platforms, end up reported as SYSTEM_ERROR.
		AdditionManager.handleEvent("share", QCErrorCode.SYSTEM_ERROR.ordinal(), "target", target);
	}
}
