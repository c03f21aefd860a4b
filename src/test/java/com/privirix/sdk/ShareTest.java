/*
 * Tests the share call against the ShareSDK classes in stubs, where a share marks the platform's
 * account as signed in and keeps the text and image path as its last post. One test serves a 5×3
 * PNG from the server and checks that the posted image path holds a file that decodes to that
 * width. The other drives ShareDelegate.onError directly: a Twitter error body with code 89 gives
 * code 1, a toast and a removed account. A plain Throwable also gives code 1, and so does an image
 * path that is no file.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.privirix.sdk.share.fbtwitter.ShareDelegate;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ShareTest extends GameTest {

	@Test
	public void shareCarriesTheTextAndTheServersImage() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG is 5 wide and 3 high, so a width of 5 at the end shows this very image was
		// saved.
		Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.files.put("shot.png", png.toByteArray());
		startGame();
		AdditionManager.call("share", options("target", "facebook", "descript", "Level 3!", "image", server.url("/files/shot.png")));
		assertEquals("share 0 {target=facebook}", await("share"));
		Platform facebook = ShareSDK.getPlatform(activity, Facebook.NAME);
		assertEquals("Level 3!", facebook.postText);
		// postImagePath is a local file holding the bytes fetched from the server URL.
		assertEquals(5, BitmapFactory.decodeFile(facebook.postImagePath).getWidth());
	}

	@Test
	public void revokedAccountErrorShowsAToastAndRemovesTheAccount() throws Exception {
		startGame();
		AdditionManager.call("share", options("target", "twitter", "descript", "Level 3!"));
		// The "share 0" prefix matches only a success, so the account is set before the error is
		// fed in.
		await("share 0");
		Platform twitter = ShareSDK.getPlatform(activity, Twitter.NAME);
		assertTrue(twitter.hasAccount);
		new ShareDelegate().onError(twitter, Platform.ACTION_SHARE, new Throwable("{\"errors\":[{\"code\":89}]}"));
		assertEquals("share 1 {target=twitter}", await("share"));
		assertEquals("The share setting has been changed, please try again.", awaitToast());
		assertFalse(twitter.hasAccount);
		new ShareDelegate().onError(twitter, Platform.ACTION_SHARE, new Throwable());
		assertEquals("share 1 {target=twitter}", await("share"));
		// The OnekeyShare stub reports an error when the image path is not an existing file.
		AdditionManager.call("share", options("target", "twitter", "image", "none.png"));
		assertEquals("share 1 {target=twitter}", await("share"));
	}
}
