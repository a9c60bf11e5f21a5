/*
 * Reaches the consultation form the way a user does: open product 6, scroll the first page to its
 * bottom, drag up to reveal the detail page, then tap the service icon there. Submitting checks
 * the contact field before the content, each with its own field error. A filled form is sent,
 * closes the screen and raises the product's consultation count, which is re-read by opening the
 * product again.
 */
package com.evtavio.mobile.ui.activities.products;

import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.open;
import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ScrollView;
import android.widget.EditText;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductConsultationActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 图文详情页的"咨询"：联系方式、内容为空时各自提示；填好后提交，界面关闭，商品的咨询数加一 */
	@Test
	public void refusesEmptyFieldsAndSendsAFilledOne() throws Exception {
		ProductDetailActivity page = open("6");
		ScrollView one = (ScrollView) page.findViewById(R.id.scroll_view_one);
		// The first page is scrolled by its child's full height before the drag, which is the
		// state in which the drag is expected to reveal the detail page.
		one.scrollTo(0, one.getChildAt(0).getHeight());
		PullToRefreshTest.drag(page.findViewById(R.id.scrollViewContainer1), 300, 20);
		// The page switch finishes asynchronously, so the test waits until the detail toolbar
		// becomes visible.
		AppRun.until(() -> page.findViewById(R.id.webOperationView).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.kefuImageView).performClick();
		ProductConsultationActivity c = AppRun.next(page);
		EditText contact = (EditText) c.findViewById(R.id.userNameEditText), question = (EditText) c.findViewById(R.id.contentEditText);

		c.findViewById(R.id.submitTextView).performClick();
		assertEquals("请输入您联系方式", String.valueOf(contact.getError()));
		contact.setText("13900001111");
		// With the contact filled, the same tap moves on to the content check; the screen stays
		// open while either field is empty.
		c.findViewById(R.id.submitTextView).performClick();
		assertEquals("请输入您要咨询的内容", String.valueOf(question.getError()));
		assertFalse(c.isFinishing());

		question.setText("保质期多久？");
		c.findViewById(R.id.submitTextView).performClick();
		AppRun.settle();
		assertEquals("咨询成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
		// A freshly opened product 6 page now shows a consultation count of 1.
		assertEquals("1", text(open("6"), R.id.consultationCountTextView));
	}
}
