/*
 * Holds one page of results: a total count, the count in this page, and Data, which starts empty.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

public class ListResultVo<T> {

	public int TotalCount;

	public int CurrentCount;

	public List<T> Data = new ArrayList<T>();
}
