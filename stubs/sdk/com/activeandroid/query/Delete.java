// Stand-in for ActiveAndroid's Delete: deletes every row of a Model's table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

public final class Delete {
	private Class<? extends Model> type;

	public Delete from(Class<? extends Model> table) {
		type = table;
		return this;
	}

	public void execute() {
		ActiveAndroid.getDatabase(type).delete(ActiveAndroid.getTableName(type), null, null);
	}
}
