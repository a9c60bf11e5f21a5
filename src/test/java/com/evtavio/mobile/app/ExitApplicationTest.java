package com.evtavio.mobile.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitApplicationTest {

	@Test
	public void exitFinishesEveryOpenScreen() {
		Activity first = Robolectric.buildActivity(Activity.class).create().get();
		Activity second = Robolectric.buildActivity(Activity.class).create().get();
		ExitApplication.getInstance().addActivity(first);
		ExitApplication.getInstance().addActivity(second);
		ExitApplication.getInstance().exit();
		assertTrue(first.isFinishing() && second.isFinishing());
	}
}
