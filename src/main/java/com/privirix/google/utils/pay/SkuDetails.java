/*
 * Parses one DETAILS_LIST entry and keeps the raw JSON for toString. A missing productId or price
 * becomes an empty string, while malformed JSON throws.
 */
package com.privirix.google.utils.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商店返回的一个商品详情(DETAILS_LIST中的一项)
 */
public class SkuDetails {
	String mSku;
	String mPrice;
	String mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
