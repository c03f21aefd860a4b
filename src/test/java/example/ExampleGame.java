/*
 * Runs one scripted session of the SDK under Robolectric and prints what a game would see,
 * asserting nothing. Setup is done inline as in GameTest: a server reporting version 2 and serving
 * a 16×16 blue PNG, the four URL settings, and a PlayStore pricing gems_10 and gems_50. Then, in
 * order: onCreate and init followed by two seconds of looper time and the version dialog, Google
 * sign-in, a purchase that the store screen cancels, a recordEvent whose tracker log lines are
 * printed, and a Facebook share. Output goes to System.out as EVENT, DIALOG, SCREEN and TRACKED
 * lines.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.privirix.sdk.AdditionManager;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * An example game, hosted by Robolectric as a device would host it: it does only the game's part.
 * Run it with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameServer server = new GameServer(new Scanner(activity.getAssets().open("purchases.json")).useDelimiter("\\A").next());
		// currentVersion 2 makes the version check show the dialog printed below.
		server.currentVersion = 2;
		Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		server.files.put("level3.png", png.toByteArray());

		// This is the same meta-data Bundle that GameTest.setting writes into.
		Bundle settings = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData;
		settings.putString("PurchaseInfoFile", server.url("/catalog"));
		settings.putString("PREPURCHASE_URL", server.url("/prepurchase"));
		settings.putString("GOOGLE_NOTIFYURL", server.url("/notify"));
		settings.putString("VERSION_MANAGER_URL", server.url("/version"));
		Map<String, String> prices = new HashMap<String, String>();
		prices.put("gems_10", "$0.99");
		prices.put("gems_50", "$3.99");
		// The base PlayStore never takes a payment, so the purchase below ends as canceled.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), new PlayStore(activity, prices));

		AdditionManager.setEventHandler(new AdditionManager.EventHandler() {
			@Override
			public void handle(String event, int code, Map<String, String> params) {
				System.out.println("EVENT " + event + " code=" + code + " " + params);
			}
		});
		AdditionManager.onCreate(activity, null);
		AdditionManager.init(new HashMap<String, String>());
		// 2000 ms means 40 rounds of idle and 50 ms sleep.
		run(2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());

		AdditionManager.call("auth", options("type", "google"));
		System.out.println("SCREEN " + shadowOf(activity).getNextStartedActivityForResult().intent);
		// The extras stand for what the sign-in screen returns: id, name and email.
		AdditionManager.onActivityResult(9001, Activity.RESULT_OK,
				new Intent().putExtra("id", "g-1001").putExtra("name", "Ann").putExtra("email", "ann@example.com"));

		AdditionManager.call("purchase", options("account", "ann", "role", "r1", "server", "s1", "type", "1", "count", "10", "platform", "gp"));
		run(1000);
		System.out.println("SCREEN " + shadowOf(activity).getLastIntentSenderRequest().intentSender);
		// 10001 is passed as the buy screen's request code; PurchaseTest reads it from
		// getLastIntentSenderRequest instead.
		AdditionManager.onActivityResult(10001, PlayStore.SCREEN_RESULT, PlayStore.screenAnswer());

		AdditionManager.call("recordEvent", options("eventID", "register"));
		// The AppsFlyer tracker logs under that tag, and ShadowLog keeps those lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
			System.out.println("TRACKED " + item.msg);
		}

		AdditionManager.call("share", options("target", "facebook", "descript", "I reached level 3!", "image", server.url("/files/level3.png")));
		run(500);
		AdditionManager.onDestroy();
		server.stop();
	}

	/**
	 * Unlike GameTest.runUntil, this always waits the full time in 50 ms steps, with no condition
	 * to end early.
	 */
	static void run(int millis) throws InterruptedException {
		for (int waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * This repeats GameTest.options, because this class does not extend GameTest.
	 */
	static Map<String, String> options(String... keyValues) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			options.put(keyValues[i], keyValues[i + 1]);
		}
		return options;
	}
}
