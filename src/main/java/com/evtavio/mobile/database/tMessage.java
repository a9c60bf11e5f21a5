/*
 * ActiveAndroid model for the Messages table; the message type and its link target are read on
 * demand from the JSON in extraData rather than stored as columns.
 */
package com.evtavio.mobile.database;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Table(name = "Messages")
public class tMessage extends Model {
	@Column(name = "UserId")
	public int userId;
	@Column(name = "MessageType")
	public int messageType;
	@Column(name = "Title")
	public String title;
	@Column(name = "Content")
	public String content;
	@Column(name = "ExtraData")
	public String extraData;
	@Column(name = "Status")
	public int status;
	@Column(name = "CreatedAt")
	public Date createdAt;
	@Column(name = "NotificationId")
	public int notificationId;
	/**
	 * Carries no Column annotation, so ActiveAndroid does not persist it.
	 */
	public boolean isMQ = false;

	/**
	 * Returns the integer in the type field of extraData, or 1 when that field is absent or empty
	 * or the JSON cannot be parsed.
	 */
	public int getType() {
		try {
			JSONTokener parser = new JSONTokener(extraData);
			JSONObject extData = (JSONObject) parser.nextValue();
			String type = extData.optString("type");
			Log.v("type_msg", type);
			if (!type.isEmpty()) {
				return Integer.parseInt(type);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	public String getTypeContent() {
		try {
			JSONTokener parser = new JSONTokener(extraData);
			JSONObject extData = (JSONObject) parser.nextValue();
			String typeContent = extData.optString("url");
			if (!typeContent.isEmpty()) {
				String lowerUrl = typeContent.toLowerCase(Locale.CHINA);
				if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
					typeContent = "http://" + typeContent;
				}
				return typeContent;
			}

			typeContent = extData.optString("productid");
			if (!typeContent.isEmpty()) {
				return typeContent;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
}
