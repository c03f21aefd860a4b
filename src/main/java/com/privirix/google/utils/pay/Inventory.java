/*
 * SKU details keyed by product id. The getter returns the live map that queryInventoryAsync fills,
 * not a copy.
 */
package com.privirix.google.utils.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询到的商品: sku -> 商店里的详情
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public Map<String, SkuDetails> getSkuDetails() {
		return mSkuMap;
	}
}
