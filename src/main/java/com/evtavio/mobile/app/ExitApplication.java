/*
 * Process-wide registry of open activities, which exit finishes in one pass. The set is backed by
 * a WeakHashMap, so activities that have been garbage-collected drop out without an explicit
 * remove.
 */
package com.evtavio.mobile.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 记录打开的界面，退出应用时全部关闭
 */
public class ExitApplication {

	private static ExitApplication instance;

	private final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	public static synchronized ExitApplication getInstance() {
		if (instance == null)
			instance = new ExitApplication();
		return instance;
	}

	/** 由BaseActivity.onCreate调用 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		// Iterates over a copy, so entries the weak map drops during the loop can't break the
		// iteration.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing())
				activity.finish();
		}
		activities.clear();
	}
}
