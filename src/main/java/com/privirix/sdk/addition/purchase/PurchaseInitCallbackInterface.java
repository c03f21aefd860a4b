/*
 * Notified by PurchaseUtil on its loading thread after a catalogue load succeeds.
 */
package com.privirix.sdk.addition.purchase;

public interface PurchaseInitCallbackInterface {
	void OnInitSuccess();
}
