/*
 * Every billing listener receives one of these. Any nonzero code, including user cancel (1), makes
 * isFailure true.
 */
package com.privirix.google.utils.pay;

/**
 * 应用内结算的结果: response为Play商店的返回码, 0为成功
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
