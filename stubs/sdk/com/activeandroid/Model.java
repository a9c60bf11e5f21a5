// Stand-in for ActiveAndroid's Model: one row of the table its @Table names, keyed by the Id column.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.Date;

public abstract class Model {
	Long mId;

	/** 新行插入, 已有的行按 Id 更新 */
	public final void save() {
		ContentValues values = new ContentValues();
		try {
			// ActiveAndroid's save returns the row id and stores more field types. This stub
			// returns nothing and casts any other type to String.
			for (Field f : ActiveAndroid.getColumns(getClass())) {
				String name = f.getAnnotation(Column.class).name();
				Object v = f.get(this);
				if (v == null) values.putNull(name);
				else if (v instanceof Date) values.put(name, ((Date) v).getTime());
				else if (v instanceof Boolean) values.put(name, (Boolean) v ? 1 : 0);
				else if (v instanceof Long) values.put(name, (Long) v);
				else if (v instanceof Integer) values.put(name, (Integer) v);
				else values.put(name, (String) v);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		String table = ActiveAndroid.getTableName(getClass());
		if (mId == null) {
			mId = db.insert(table, null, values);
		} else {
			db.update(table, values, "Id = " + mId, null);
		}
	}
}
