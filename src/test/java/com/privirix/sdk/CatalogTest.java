/*
 * Checks where the purchase catalogue comes from and how a store failure surfaces. With a
 * catalogue URL, startup posts the bundle id, version and build to it and loads the type 1, amount
 * 50 item with all its optional fields. getskulist then reports the store prices. After the server
 * stops and the setting names a packaged asset, a restart produces the same list. When the billing
 * service cannot be bound, a toast appears and a purchase reports code 1.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStore;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseUtil;

import java.util.Collections;

import org.junit.Test;

public class CatalogTest extends GameTest {

	@Test
	public void catalogFromUrlOrAssetEndsInTheStorePrices() throws Exception {
		bindStore(new PlayStore(activity, Collections.singletonMap("gems_50", "$3.99")));
		startGame();
		assertEquals("getskulist 0 {gems_50=$3.99}", await("getskulist"));
		assertTrue(server.requests.contains("/catalog bundle_id=com.privirix.sdk&ver=1.0&build=1"));
		PurchaseItem item = PurchaseUtil.findPurchase(1, 50);
		assertEquals("gems_50 Gems 50 gems USD 3.99 US gp gems.png gem 0", item.sku + " " + item.name + " " + item.desc + " "
				+ item.currency + " " + item.price + " " + item.country + " " + item.channel + " " + item.icon + " "
				+ item.unitName + " " + item.isMonth);

		server.stop();
		setting("PurchaseInfoFile", "purchases.json");
		AdditionManager.onDestroy();
		startGame();
		assertEquals("getskulist 0 {gems_50=$3.99}", await("getskulist"));
	}

	@Test
	public void failedStoreSetupShowsAToastAndPurchasesFail() throws Exception {
		// Making the billing bind action unbindable drives startSetup's code-3 path.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		startGame();
		assertEquals("Google Play purchase initialization failed, please check the network or settings for Google Play.",
				awaitToast());
		AdditionManager.call("purchase", options("account", "ann", "type", "1", "count", "10"));
		// With the store unavailable, the purchase ends with code 1 and no parameters.
		assertEquals("purchase 1 {}", await("purchase"));
	}
}
