/*
 * Analytics capability; AdditionManager.call routes recordEvent calls here.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IDataAnalyzeSupport {
	void recordEvent(Map<String, String> options);
}
