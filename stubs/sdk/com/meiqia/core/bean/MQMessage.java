// Stand-in for Meiqia's MQMessage: a customer-service chat message.
package com.meiqia.core.bean;

public class MQMessage {
	private String content;
	private long created_on;

	public String getContent() {
		return content;
	}

	public long getCreated_on() {
		return created_on;
	}
}
