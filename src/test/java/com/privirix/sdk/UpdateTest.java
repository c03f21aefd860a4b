/*
 * Tests the version check that AdditionManager.onCreate runs against the server's /version
 * endpoint. versionCheck() runs onCreate again and waits for a newly shown alert dialog. One
 * scenario runs in steps: default versions give no dialog and code 0; current and minimum 2 give a
 * forced Upgrade/Quit dialog and code 2. Minimum 1 gives a cancelable offer and code 1, whose
 * Upgrade downloads update.apk, starts its install and finishes the activity. With the server
 * stopped, Upgrade leaves a progress dialog that ends up dismissed.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.privirix.sdk.update.UpdateManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends GameTest {

	AlertDialog versionCheck() throws Exception {
		// The check compares identity with the dialog already showing, so one from an earlier
		// check doesn't count; if none appears, it returns that old dialog after runUntil's
		// timeout.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AdditionManager.onCreate(activity, null);
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void versionCheckOffersOrForcesTheUpdate() throws Exception {
		// Nothing has shown yet, so null means no dialog was raised.
		assertNull(versionCheck());
		assertEquals(0, UpdateManager.getUpdateCode());

		server.currentVersion = 2;
		server.minimumVersion = 2;
		AlertDialog forced = versionCheck();
		assertEquals(2, UpdateManager.getUpdateCode());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals("Upgrade Quit", forced.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
				+ forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The neutral button has empty text, so the forced dialog offers only Upgrade and Quit.
		assertEquals("", forced.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		server.minimumVersion = 1;
		server.files.put("update.apk", "APK bytes".getBytes());
		AlertDialog offer = versionCheck();
		assertEquals(1, UpdateManager.getUpdateCode());
		// The version number and text come from the server's version answer.
		assertEquals("New version 2: New levels & fixes", shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage());
		assertTrue(shadowOf(offer).isCancelable());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's data points to a file holding the downloaded bytes.
		assertEquals("APK bytes", new String(Files.readAllBytes(Paths.get(install.getData().getPath()))));
		assertTrue(activity.isFinishing());

		AlertDialog again = versionCheck();
		// The server is stopped before the click, so the download cannot reach it.
		server.stop();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
	}
}
