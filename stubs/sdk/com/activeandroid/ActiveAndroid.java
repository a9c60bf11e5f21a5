// Stand-in for ActiveAndroid's entry point: opens the SQLite database, creates tables when first used, reads rows into Models.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteDatabase sDatabase;
	private static final Set<Class<?>> sTables = new HashSet<>();

	/** 打开数据库 (Application.onCreate 调用一次) */
	public static void initialize(Context context) {
		sDatabase = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
		sTables.clear();
	}

	/** 数据库; 表在第一次用到时建立, Id 为主键 */
	public static SQLiteDatabase getDatabase(Class<? extends Model> type) {
		// Here each Model's table is created lazily, on the first call for that class.
		// ActiveAndroid creates all tables when the database is first created.
		if (sTables.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
					.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : getColumns(type)) {
				// Every non-String field is given INTEGER here, while ActiveAndroid maps float and
				// double to REAL.
				sql.append(", ").append(f.getAnnotation(Column.class).name()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			sDatabase.execSQL(sql.append(')').toString());
		}
		return sDatabase;
	}

	public static String getTableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	/** 执行查询, 每行读成一个 Model */
	@SuppressWarnings("unchecked")
	public static <T extends Model> List<T> query(Class<? extends Model> type, String sql) {
		List<T> list = new ArrayList<>();
		Cursor c = getDatabase(type).rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				Model m = type.newInstance();
				m.mId = c.getLong(c.getColumnIndex("Id"));
				for (Field f : getColumns(type)) {
					int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
					Class<?> t = f.getType();
					if (t == String.class) f.set(m, c.getString(i));
					else if (t == Date.class) f.set(m, c.isNull(i) ? null : new Date(c.getLong(i)));
					else if (t == boolean.class) f.set(m, c.getInt(i) != 0);
					else if (t == long.class) f.set(m, c.getLong(i));
					else f.set(m, c.getInt(i));
				}
				list.add((T) m);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	static List<Field> getColumns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(Column.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
