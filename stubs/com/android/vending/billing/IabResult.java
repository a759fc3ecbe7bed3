// Stand-in for the Google Play billing helper's IabResult (com.android.vending.billing), which is
// not served. Own code written from PaymentManagerGooglePlay's calls: a response code (0 = success)
// and a message.
package com.android.vending.billing;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The real helper writes " (response: ...)" after the message, and uses the description
		// alone when the message is empty.
		mMessage = message + " (" + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
