/*
 * Purchase capability; AdditionManager.call routes purchase calls here.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IPurchaseSupport {
	void purchase(Map<String, String> options);
}
