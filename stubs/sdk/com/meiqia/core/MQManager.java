// Stand-in for Meiqia's MQManager: answers from its own store (no chat service behind it), which starts empty.
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.core.callback.OnGetMessageListCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MQManager {
	private static MQManager sInstance;
	private final List<MQMessage> messages = new ArrayList<>();
	private final Map<String, String> clientInfo = new HashMap<>();

	public static MQManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MQManager();
		}
		return sInstance;
	}

	/** 早于 lastMessageCreateOn 的最新 length 条消息 */
	public void getMQMessageFromDatabase(long lastMessageCreateOn, int length, OnGetMessageListCallback callback) {
		List<MQMessage> list = new ArrayList<>();
		for (int i = messages.size() - 1; i >= 0 && list.size() < length; i--) {
			if (messages.get(i).getCreated_on() < lastMessageCreateOn) {
				list.add(messages.get(i));
			}
		}
		callback.onSuccess(list);
	}

	/**
	 * Stores the info in memory and reports success at once. Meiqia's manager sends it to its
	 * service, where the call can fail.
	 */
	public void setClientInfo(Map<String, String> info, OnClientInfoCallback callback) {
		clientInfo.putAll(info);
		callback.onSuccess();
	}
}
