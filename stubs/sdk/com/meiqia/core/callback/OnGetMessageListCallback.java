// Stand-in for Meiqia's OnGetMessageListCallback: answers a request for stored chat messages.
package com.meiqia.core.callback;

import com.meiqia.core.bean.MQMessage;

import java.util.List;

public interface OnGetMessageListCallback {
	void onSuccess(List<MQMessage> list);

	void onFailure(int code, String message);
}
