/*
 * Caches a list row's child views in a SparseArray stored as the row's tag, so each id is searched
 * only once per row. The row's tag must hold nothing else, because it is cast and overwritten
 * here.
 */
package com.evtavio.mobile.widgets;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表项子控件缓存：把找到的子控件存在convertView的tag里
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View convertView, int id) {
		SparseArray<View> views = (SparseArray<View>) convertView.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			convertView.setTag(views);
		}
		View v = views.get(id);
		if (v == null) {
			v = convertView.findViewById(id);
			// A missing id stores null, and get then returns null again, so that id is searched on
			// every call.
			views.put(id, v);
		}
		return (T) v;
	}
}
