/*
 * Sign-in capability; AdditionManager.call routes auth, autoAuth and cancelAuth here by name.
 */
package com.privirix.sdk.addition;

import java.util.Map;

public interface IAuthSupport {
	void auth(Map<String, String> options);

	void autoAuth(Map<String, String> options);

	void cancelAuth(Map<String, String> options);
}
