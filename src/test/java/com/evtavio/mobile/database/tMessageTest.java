/*
 * Saves tMessage rows through ActiveAndroid and reads them back with the paged message query. It
 * checks which users' rows appear, their order, and the type and target derived from each row's
 * extra data, then marks a row read.
 */
package com.evtavio.mobile.database;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class tMessageTest {

	// 用户 7 的消息页 (HiMessageActivity 的查询)
	private List<tMessage> page(int offset) {
		// Rows for user 0 are included alongside user 7's; pages hold 20 rows, newest Id first.
		return new Select().from(tMessage.class).where("userId = 0 or userId =" + 7).orderBy("Id desc").offset(offset).limit(20).execute();
	}

	@Test
	public void typeAndTargetOfEachKindOfExtraDataOnRowsReadBack() {
		// The database must be initialised before the first save.
		ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
		String[] extras = {"{\"type\":\"4\",\"productid\":\"123\"}", "{\"type\":\"2\",\"url\":\"www.shop.cn/a\",\"productid\":\"9\"}",
				"{\"url\":\"HTTP://shop.cn/b\"}", "{}", "{", "{\"url\":\"https://shop.cn/c\"}"};
		int[] users = {0, 7, 8, 0, 7, 0};
		for (int i = 0; i < extras.length; i++) {
			tMessage m = new tMessage();
			m.userId = users[i];
			m.extraData = extras[i];
			m.createdAt = new Date(1000L * i);
			m.save();
		}

		StringBuilder got = new StringBuilder();
		for (tMessage m : page(0)) {
			got.append(m.getType()).append(' ').append(m.getTypeContent()).append(' ').append(m.createdAt.getTime()).append('|');
		}
		// 最新的在前, 用户 8 的消息不在其中
		assertEquals("1 https://shop.cn/c 5000|1  4000|1  3000|2 http://www.shop.cn/a 1000|4 123 0|", got.toString());
		// Offset 2 skips the two newest of the five visible rows, leaving 3.
		assertEquals(3, page(2).size());

		// 点开后标为已读: 更新原行, 不新增
		tMessage read = page(0).get(0);
		read.status = 1;
		read.save();
		// The read row stays first because the order is by Id, not by status.
		assertEquals(1, page(0).get(0).status);
		assertEquals(5, page(0).size());
	}
}
