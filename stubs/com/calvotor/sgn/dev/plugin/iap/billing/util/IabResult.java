// Stand-in for Google's in-app billing helper (the billing service's client): the result of a
// billing call, 0 for success.
package com.calvotor.sgn.dev.plugin.iap.billing.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		// The message is kept as given; the real class adds the response's description to it.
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
