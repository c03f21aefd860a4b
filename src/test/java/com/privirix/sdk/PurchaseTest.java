/*
 * Tests the SDK's purchase flow against the test server and a PaidStore, which is bound before
 * each test. Each test also makes a fresh RSA key pair and sets its public half as GP_BASE64_KEY.
 * buy() starts a purchase and waits until the store is asked for a buy intent; paid() then feeds
 * back a store answer signed with a chosen key. The tests expect code 2 for a canceled screen, a
 * wrong signature or reused purchase data. A correctly signed purchase gives code 0 and is
 * consumed, a purchase owned at start is sent again with extra=1, and a bad item or account gives
 * code 1.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStore;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends GameTest {
	/** The store as a test makes it: it takes the payment, lists owned purchases and consumes them. */
	static class PaidStore extends PlayStore {
		/**
		 * These are parallel lists: the i-th signature signs the i-th purchase data string.
		 * getPurchases returns these same list objects.
		 */
		ArrayList<String> owned = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		/**
		 * volatile lets runUntil on the test thread see writes made on whichever thread the SDK
		 * calls the store from.
		 */
		volatile String payload;
		volatile String consumed;

		PaidStore(Activity activity) {
			// Only gems_10 has a price, so the base getBuyIntent answers 4 for any other sku.
			super(activity, Collections.singletonMap("gems_10", "$0.99"));
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// buy() waits for this field to turn non-null, which shows the SDK has reached the buy
			// intent.
			payload = developerPayload;
			return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Unlike the base store, this lists the owned purchases the test added.
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// The token is recorded and 0 (success) returned, where the base store answers 8.
			consumed = purchaseToken;
			return 0;
		}
	}

	PaidStore store;
	KeyPair key;

	@Before
	public void openStore() throws Exception {
		store = new PaidStore(activity);
		bindStore(store);
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The public key's X.509 encoding is Base64-encoded, the same encoding sign uses for
		// signatures.
		setting("GP_BASE64_KEY", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
	}

	/**
	 * SHA1withRSA over the UTF-8 bytes, Base64-encoded, is the form in-app billing uses for
	 * INAPP_DATA_SIGNATURE.
	 */
	static String sign(String data, PrivateKey key) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	static String purchaseData(String payload) {
		// For payload "pre-o1" the purchaseToken is "tok-pre-o1", which the tests then expect to
		// see consumed.
		return "{\"orderId\":\"GPA.1\",\"productId\":\"gems_10\",\"purchaseToken\":\"tok-" + payload + "\",\"developerPayload\":\"" + payload + "\"}";
	}

	/** Buys gems_10 up to the store's purchase screen, and gives its request code. */
	int buy() throws Exception {
		// The reset makes runUntil wait for this purchase's getBuyIntent, not an earlier one's.
		store.payload = null;
		AdditionManager.call("purchase", options("account", "ann", "role", "r1", "server", "s1", "type", "1", "count", "10", "platform", "gp"));
		runUntil(() -> store.payload != null);
		// The request code is taken from the buy intent's IntentSender, which the SDK launched
		// from the activity.
		return shadowOf(activity).getLastIntentSenderRequest().requestCode;
	}

	void paid(int requestCode, String data, PrivateKey signer) throws Exception {
		// This builds the answer of a successful store screen: RESULT_OK, RESPONSE_CODE 0, the
		// data and its signature.
		AdditionManager.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data, signer)));
	}

	@Test
	public void unpaidPurchaseIsCanceled() throws Exception {
		startGame();
		await("getskulist");
		int requestCode = buy();
		assertTrue(store.payload.startsWith("pre-"));
		// The screen answer is RESULT_CANCELED with RESPONSE_CODE 1, as if the user backed out.
		AdditionManager.onActivityResult(requestCode, PlayStore.SCREEN_RESULT, PlayStore.screenAnswer());
		assertEquals("purchase 2 {}", await("purchase"));
		assertFalse(server.requests.toString().contains("/notify"));
	}

	@Test
	public void paidPurchaseIsCheckedCreditedOnceAndConsumed() throws Exception {
		startGame();
		AdditionManager.call("auth", options("type", "google"));
		// 9001 is the request code of the Google sign-in screen, and id 42 is the signed-in
		// account.
		AdditionManager.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("id", "42"));
		await("getskulist");

		// The data is signed by an unrelated key, so it fails the check against GP_BASE64_KEY:
		// code 2 and no /notify request.
		paid(buy(), purchaseData(store.payload), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		assertEquals("purchase 2 {}", await("purchase"));
		assertFalse(server.requests.toString().contains("/notify"));

		int requestCode = buy();
		String data = purchaseData(store.payload);
		paid(requestCode, data, key.getPrivate());
		// amount is empty, and order is 32 lowercase hex characters.
		assertTrue(await("purchase").matches("purchase 0 \\{amount=, channel=google, order=[0-9a-f]{32}, type=1\\}"));
		runUntil(() -> store.consumed != null);
		assertEquals("tok-" + store.payload, store.consumed);
		assertTrue(server.requests.toString().contains("extra=0"));

		// The old data carries the previous purchase's payload and token, not this purchase's, and
		// it must not be credited a second time.
		paid(buy(), data, key.getPrivate());
		assertEquals("purchase 2 {}", await("purchase"));
	}

	@Test
	public void ownedPurchaseIsSentAgainAndConsumedAtInit() throws Exception {
		// The server gets order o1 for account ann before the game starts, so the owned purchase
		// with payload pre-o1 refers to a known order.
		ToolUtil.ToWebService(server.url("/prepurchase"), "POST",
				Arrays.<NameValuePair>asList(new KeyValuePair("account", "ann"), new KeyValuePair("order", "o1")));
		store.owned.add(purchaseData("pre-o1"));
		store.signatures.add(sign(purchaseData("pre-o1"), key.getPrivate()));
		startGame();
		await("getskulist");
		runUntil(() -> store.consumed != null);
		assertEquals("tok-pre-o1", store.consumed);
		assertTrue(server.requests.toString().contains("extra=1"));
		// The owned purchase is handled without any purchase event, and await already took
		// getskulist.
		assertTrue(events.isEmpty());
	}

	@Test
	public void purchaseWithoutItemOrAccountFails() throws Exception {
		startGame();
		await("getskulist");
		// Unlike buy(), this sends count 20 and no role, server or platform.
		AdditionManager.call("purchase", options("account", "ann", "type", "1", "count", "20"));
		assertEquals("purchase 1 {}", await("purchase"));
		AdditionManager.call("purchase", options("account", "", "type", "1", "count", "10"));
		assertEquals("purchase 1 {}", await("purchase"));
		// The request log shows that the empty-account call still sent a prepurchase request.
		assertTrue(server.requests.toString().contains("/prepurchase account=&"));
	}
}
