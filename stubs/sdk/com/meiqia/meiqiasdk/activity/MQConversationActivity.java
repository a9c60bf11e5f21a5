// Stand-in for Meiqia's MQConversationActivity: a plain screen saying it stands in for the chat, with the customer's details.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MQConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder text = new StringBuilder("美洽客服（替身，不连接客服）");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				text.append('\n').append(key).append(": ").append(extras.get(key));
			}
		}
		TextView view = new TextView(this);
		view.setText(text);
		setContentView(view);
	}
}
