// Stand-in for Meiqia's OnClientInfoCallback: answers setting the customer's details.
package com.meiqia.core.callback;

public interface OnClientInfoCallback {
	void onSuccess();

	void onFailure(int code, String message);
}
