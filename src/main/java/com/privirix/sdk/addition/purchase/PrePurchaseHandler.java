/*
 * Receives PrePurchase's result code and the transaction, with preOrder taken from the reply.
 */
package com.privirix.sdk.addition.purchase;

public interface PrePurchaseHandler {
	void handle(int code, PurchaseTransaction trans);
}
