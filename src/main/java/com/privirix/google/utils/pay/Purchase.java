/*
 * Keeps the purchase JSON and signature exactly as received and extracts only purchaseToken, which
 * consumeAsync sends back to the store. A missing token becomes an empty string, while malformed
 * JSON throws from the constructor.
 */
package com.privirix.google.utils.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔购买: 商店返回的购买数据和签名
 */
public class Purchase {
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mToken = new JSONObject(jsonPurchaseInfo).optString("purchaseToken");
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
