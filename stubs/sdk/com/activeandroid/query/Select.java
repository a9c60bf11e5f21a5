// Stand-in for ActiveAndroid's Select: builds the SELECT the app chains (from, where, orderBy, offset, limit) and runs it.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class Select {
	private Class<? extends Model> type;
	private String where;
	private String orderBy;
	private Integer offset;
	private Integer limit;

	/**
	 * In ActiveAndroid, from returns a separate From builder that carries where, orderBy, offset
	 * and limit; here Select itself does.
	 */
	public Select from(Class<? extends Model> table) {
		type = table;
		return this;
	}

	public Select where(String clause) {
		where = clause;
		return this;
	}

	public Select orderBy(String order) {
		orderBy = order;
		return this;
	}

	public Select offset(int n) {
		offset = n;
		return this;
	}

	public Select limit(int n) {
		limit = n;
		return this;
	}

	public <T extends Model> List<T> execute() {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(ActiveAndroid.getTableName(type));
		if (where != null) sql.append(" WHERE ").append(where);
		if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
		if (limit != null) sql.append(" LIMIT ").append(limit);
		if (offset != null) sql.append(" OFFSET ").append(offset);
		return ActiveAndroid.query(type, sql.toString());
	}
}
