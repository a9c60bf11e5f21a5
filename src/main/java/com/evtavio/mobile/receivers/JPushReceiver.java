/*
 * Handles push custom messages and ignores every other action. Each message is saved as a row
 * tagged with the current member id, or 0 when no one is logged in. An event is then posted so bus
 * subscribers can refresh. If the main screen is in the foreground, the text and extras are also
 * rebroadcast to it.
 */
package com.evtavio.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.database.tMessage;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.events.ReceiveMessageEvent;
import com.evtavio.mobile.ui.activities.MainActivity;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * 极光推送的自定义消息：存入消息中心（登录会员的，未登录时给所有人），通知会员中心，主界面在前台时转发给它
 */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
			return;
		String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
		String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		UserInfoVo user = Preferences.getMemberinfo();

		tMessage msg = new tMessage();
		// 0 marks a message stored while no member is logged in.
		msg.userId = user != null ? Integer.parseInt(user.UID) : 0;
		msg.title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
		msg.content = message;
		msg.extraData = extras != null ? extras : "{}"; // 没有附加字段的纯文本消息
		msg.status = 0;
		msg.createdAt = new Date();
		msg.save();
		EventBus.getDefault().post(new ReceiveMessageEvent());

		// The rebroadcast depends on MainActivity's own flag; the row is saved and the event
		// posted either way.
		if (MainActivity.isForeground) {
			Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(MainActivity.KEY_MESSAGE, message);
			msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
			context.sendBroadcast(msgIntent);
		}
	}
}
