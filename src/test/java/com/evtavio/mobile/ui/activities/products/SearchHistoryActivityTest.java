/*
 * Tests the search history screen. A keyword entered through the search button or the keyboard's
 * search action opens the result page, and the result page's search bar returns to history.
 * Tapping a saved keyword repeats its search, and clearing asks for confirmation and is
 * remembered. search and back each assert that the screen they leave is finishing, so each step
 * replaces the screen rather than stacking it. The second test checks that history keeps a capped
 * number of keywords, newest first.
 */
package com.evtavio.mobile.ui.activities.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.SearchProductActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	private static String history(SearchHistoryActivity h) {
		return AppRun.texts(h.findViewById(R.id.searchHistroyView));
	}

	/** 输入关键词，点搜索按钮（或键盘上的搜索），打开结果页 */
	private static SearchProductActivity search(SearchHistoryActivity h, String keyword, boolean keyboard) throws Exception {
		EditText et = (EditText) h.findViewById(R.id.etSearch);
		et.setText(keyword);
		// The keyboard path goes through IME_ACTION_SEARCH, so both ways of starting a search are
		// covered.
		if (keyboard)
			et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else
			h.findViewById(R.id.imgSearch).performClick();
		assertTrue(h.isFinishing());
		return AppRun.next(h);
	}

	/** 结果页的搜索栏回到搜索历史 */
	private static SearchHistoryActivity back(SearchProductActivity r) throws Exception {
		r.findViewById(R.id.searchHistoryLayout).performClick();
		assertTrue(r.isFinishing());
		return AppRun.next(r);
	}

	@Test
	public void searchFromHomeKeepsKeywordsFirstSearchesThemAndClears() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		main.findViewById(R.id.searchButtonView).performClick();
		SearchHistoryActivity h = AppRun.next(main);
		// A freshly reset shop has no saved keywords, so the history text is empty.
		assertEquals("", history(h));

		SearchProductActivity r = search(h, "耳机", false);
		assertEquals("耳机", ((TextView) r.findViewById(R.id.keywordTextView)).getText().toString());
		String grid = AppRun.texts(r.findViewById(R.id.gvData));
		// The result grid must start with the matching product and must not contain the phone
		// product.
		assertTrue(grid, grid.startsWith("蓝牙耳机\n") && !grid.contains("智能手机"));

		r = search(back(r), "手机", true);
		assertTrue(AppRun.texts(r.findViewById(R.id.gvData)).startsWith("智能手机\n"));
		h = back(r);
		// After searching 耳机 and then 手机, the newer keyword is listed first.
		assertEquals("手机\n耳机\n", history(h));

		// Tapping a saved keyword searches it directly without typing, and it also closes the
		// history screen.
		AppRun.byText(h.findViewById(R.id.searchHistroyView), "耳机").performClick(); // 点历史关键词
		assertTrue(h.isFinishing());
		r = AppRun.next(h);
		assertTrue(AppRun.texts(r.findViewById(R.id.gvData)).startsWith("蓝牙耳机\n"));

		h = back(r);
		h.findViewById(R.id.searchHistoryListFooterTextView).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要清空搜索历史吗？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settles so the confirmed clear has taken effect before the list is read.
		AppRun.settle();
		assertEquals("", history(h));
		// With no keywords left, the clear footer is hidden.
		assertEquals(View.GONE, h.findViewById(R.id.searchHistoryListFooterTextView).getVisibility());
		// A new history screen is also empty, which shows the clear is stored and not only shown.
		assertEquals("", history(AppRun.launch(SearchHistoryActivity.class)));
	}

	@Test
	public void historyKeepsTheLatestTwentyNewestFirst() throws Exception {
		String kept = "";
		// 21 searches, k0 through k20. The expected text skips i = 0, so it ends as k20 down to
		// k1: the 20 newest, with k0 dropped as the oldest.
		for (int i = 0; i < 21; i++) {
			SearchHistoryActivity h = AppRun.launch(SearchHistoryActivity.class);
			((EditText) h.findViewById(R.id.etSearch)).setText("k" + i);
			h.findViewById(R.id.imgSearch).performClick();
			kept = i > 0 ? "k" + i + "\n" + kept : kept;
		}
		assertEquals(kept, history(AppRun.launch(SearchHistoryActivity.class)));
	}
}
