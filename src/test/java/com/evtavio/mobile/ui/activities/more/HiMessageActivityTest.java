/*
 * Feeds push messages through JPushInterface.deliverMessage and checks where they show up: the
 * bell icon on the member tab, the message centre rows with their type icons and unread dots, the
 * intents those rows start, read status in the tMessage table, clearing everything, and
 * page-by-page loading on scroll. The row helpers only walk the list's current child views, so
 * they see just the rows that are laid out. Icons are identified by the drawable resource each
 * ImageView was created from. Messages are stored in the database, which the tests query directly
 * with ActiveAndroid Select.
 */
package com.evtavio.mobile.ui.activities.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.query.Select;
import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.database.tMessage;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.MainActivityTest;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HiMessageActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * Returns the resource id that the view's drawable was created from, read through the
	 * Robolectric shadow; v must be an ImageView holding a drawable.
	 */
	private static int image(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** 每行：标题、类型图标、未读点 */
	private static String rows(ListView list) {
		// Produces "title icon" per row, with " 未读" added when the unread dot is visible, each
		// ending in "|", e.g. "降价 icon_message_type_product 未读|". Children without a title view,
		// such as header or footer views, are skipped, and an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.titleTextView) != null)
				sb.append(((TextView) row.findViewById(R.id.titleTextView)).getText()).append(' ')
						.append(icon(row.findViewById(R.id.typeImageView)))
						.append(row.findViewById(R.id.newPointImageView).getVisibility() == View.VISIBLE ? " 未读|" : "|");
		}
		return sb.toString();
	}

	/**
	 * Maps the icon's resource id to its entry name, e.g. icon_message_type_link, so the expected
	 * strings stay readable.
	 */
	private static String icon(View type) {
		return type.getResources().getResourceEntryName(image(type));
	}

	/**
	 * Finds the laid-out row whose title equals the text and clicks it with its real adapter
	 * position and id, so the list's item listener runs as it would for a touch. It then settles
	 * and returns the next activity started from the list's activity, which consumes that intent.
	 * It throws AssertionError when no visible row matches.
	 */
	private static Intent tap(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = (TextView) row.findViewById(R.id.titleTextView);
			if (t != null && title.equals(t.getText().toString())) {
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				AppRun.settle();
				return shadowOf((Activity) list.getContext()).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** 推送消息：会员中心的铃铛变了；消息中心最新在前，点商品消息看商品，点链接消息看网页（标为已读），客服入口，清空 */
	@Test
	public void pushedMessagesShowInBellAndMessageCentre() throws Exception {
		// The app is launched before login so the main screen exists first; the member tab is then
		// opened to reach the bell.
		MainActivity main = MainActivityTest.launchApp();
		AppRun.login();
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		View bell = main.findViewById(R.id.messageImageView);
		assertEquals(R.drawable.icon_bell, image(bell));
		JPushInterface.deliverMessage(app, "通知", "周末照常发货", null); // 没有附加字段
		// The extras pick the row type: type 1 with a url shows as a link message, and type 4 with
		// a productid shows as a product message. The message without extras also ends up with the
		// link icon.
		JPushInterface.deliverMessage(app, "新品", "春装上新", "{\"type\":\"1\",\"url\":\"www.shop.cn/new\"}");
		JPushInterface.deliverMessage(app, "降价", "手机降价", "{\"type\":\"4\",\"productid\":\"5\"}");
		AppRun.settle();
		assertEquals(R.drawable.icon_bell_new, image(bell));

		bell.performClick();
		HiMessageActivity centre = AppRun.next(main);
		ListView list = (ListView) centre.findViewById(R.id.gvData);
		// The customer-service row is pinned first, then the messages appear newest first (the
		// reverse of delivery order), all three unread.
		assertEquals("美洽客服 icon_service|降价 icon_message_type_product 未读|新品 icon_message_type_link 未读|通知 icon_message_type_link 未读|", rows(list));
		assertTrue(AppRun.texts(list).contains("手机降价"));

		Intent product = tap(list, "降价");
		assertEquals(ProductDetailActivity.class.getName() + " 5", product.getComponent().getClassName() + " " + product.getStringExtra("pId"));
		Intent web = tap(list, "新品");
		assertEquals(WebViewActivity.class.getName() + " http://www.shop.cn/new", web.getComponent().getClassName() + " " + web.getStringExtra("webUrl"));
		assertEquals(WebViewActivity.class.getName(), tap(list, "通知").getComponent().getClassName());
		assertEquals("美洽客服 icon_service|降价 icon_message_type_product|新品 icon_message_type_link|通知 icon_message_type_link|", rows(list));
		// Tapping each message marks it read, so no row with status 0 is left, matching the
		// cleared dots above.
		assertEquals(0, new Select().from(tMessage.class).where("status = 0").execute().size());
		// The service row opens the chat conversation screen, not a web page.
		assertEquals(MQConversationActivity.class.getName(), tap(list, "美洽客服").getComponent().getClassName());

		centre.findViewById(R.id.deleteAllTextView).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除所有消息吗？", shadowOf(dialog).getMessage().toString());
		// Confirming the dialog must empty both the list and the tMessage table.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertEquals(View.VISIBLE, centre.findViewById(R.id.messageEmptyView).getVisibility());
		assertEquals("", rows(list));
		assertEquals(0, new Select().from(tMessage.class).execute().size());
	}

	/** 滑到底一页页加载，直到全部 */
	@Test
	public void scrollingToTheEndLoadsEveryPage() throws Exception {
		// 45 messages with empty-object extras make two full pages of 20 and a last page of 5.
		for (int i = 0; i < 45; i++)
			JPushInterface.deliverMessage(app, "消息" + i, "内容", "{}");
		AppRun.settle();
		HiMessageActivity centre = AppRun.launch(HiMessageActivity.class);
		ListView list = (ListView) centre.findViewById(R.id.gvData);
		// Each round records the wrapped adapter's count (which leaves out header and footer
		// views), jumps to the last position, and fires an idle scroll-state event straight at the
		// list's listener to request the next page. The trace is 20, then 40, then 45; the fourth
		// round adds nothing and leaves the all-loaded toast.
		int[] counts = new int[4];
		for (int i = 0; i < 4; i++) {
			counts[i] = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
			list.setSelection(list.getCount() - 1);
			AppRun.settle();
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			AppRun.settle();
		}
		assertEquals("20 40 45 45", counts[0] + " " + counts[1] + " " + counts[2] + " " + counts[3]);
		assertEquals("已经全部加载完毕", ShadowToast.getTextOfLatestToast());
	}
}
