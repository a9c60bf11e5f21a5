/*
 * Shows saved search keywords and starts a product search, either from a typed keyword or from a
 * tapped history entry. History lives in this activity's private preferences as a count under
 * "RecCount" and entries under "rec_0", "rec_1" and so on. initData reads it into mDatas, goSearch
 * moves the new keyword to the front and saveHistory rewrites the preferences from mDatas. Both
 * search paths end in findkey, which opens SearchProductActivity and finishes this screen.
 */
package com.evtavio.mobile.ui.activities.products;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.ui.activities.SearchProductActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.widgets.product.OnHistoryClickEvent;
import com.evtavio.mobile.widgets.product.SearchHistoryView;
import com.evtavio.ysc.i5cc.R;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryActivity extends BaseActivityWithMenu{
	protected static final String TAG = "SearchHistory";
	
	private SearchHistoryView searchHistoryView;
	private TextView searchHistoryListFooterTextView;
	
	/**
	 * Obtained with getPreferences, so the stored history belongs to this activity class alone.
	 */
	private SharedPreferences historyPreferences;
	/**
	 * In-memory history, newest first, which is the source saveHistory writes from.
	 */
	private List<String> mDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_history);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgBack:{
				finish();
				break;
			}
			case R.id.imgMore:{
				showMenu(v);
				break;
			}
			case R.id.searchHistoryListFooterTextView:{
				clearHistory();
				break;
			}
			default:{
				break;
			}
		}
	}
	@Override
	protected void initViews() 
	{
		searchHistoryView = (SearchHistoryView)findViewById(R.id.searchHistroyView);
		searchHistoryView.SetOnHistoryClickEvent(new OnHistoryClickEvent() {
			@Override
			public void OnClick(String key) {
				findkey(key);
			}
		});
		
		searchHistoryListFooterTextView = (TextView)findViewById(R.id.searchHistoryListFooterTextView);
		searchHistoryListFooterTextView.setOnClickListener(this);


		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgMore).setOnClickListener(this);
		// 搜索
		findViewById(R.id.imgSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goSearch();
			}
		});
		// 键盘搜索
		EditText et = (EditText)findViewById(R.id.etSearch);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returning false lets the editor's default handling run as well after the search
				// starts.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					goSearch();
				}
				return false;
			}
		});
	}

	@Override
	protected void initData() 
	{
		// 读取搜索历史
		historyPreferences = getPreferences(Context.MODE_PRIVATE);
		
		// 添加搜索历史到结果栏
		int iRecCount = historyPreferences.getInt("RecCount", 0);
		mDatas = new ArrayList<String>();
		for(int i=0;i<iRecCount;i++)
		{
			String strHistory = historyPreferences.getString("rec_" + i,"");
			if(!strHistory.isEmpty())
				mDatas.add(strHistory);
		}
		if(iRecCount > 0)
		{
			searchHistoryView.setData(mDatas);
			searchHistoryListFooterTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			searchHistoryListFooterTextView.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 清空搜索历史
	 * */
	private void clearHistory(){
		// The dialog cannot be cancelled by back or an outside touch; only the OK button clears
		// the preferences, the list and the shown history views.
		Dialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.dialog_title_search)
			.setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					searchHistoryListFooterTextView.setVisibility(View.GONE);
					// 清除到读取到的缓存
					SharedPreferences.Editor editor = historyPreferences.edit();
					editor.clear();
					editor.commit();
					// 清除显示到界面的数据
					mDatas.clear();
					searchHistoryView.removeAllViews();
				}
			})
			.setNegativeButton(R.string.button_title_cancel, null)
			.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	/**
	 * 把搜索值保存到历史
	 * */
	private void saveHistory(){
		SharedPreferences.Editor editor = historyPreferences.edit();
		// The stored set is cleared and rewritten from mDatas, keeping only the first 20 entries;
		// e.g. 25 entries store rec_0 to rec_19 with RecCount 20.
		editor.clear();
		int count = mDatas.size();
		if(count > 20){
			count = 20;
		}
		editor.putInt("RecCount", count);
		for(int i=0;i<count;i++)
		{
			editor.putString("rec_" + i, mDatas.get(i));
		}
		editor.commit();
	}
	
	/**
	 * 进行搜索
	 * */
	private void goSearch(){
		String keyword = ((EditText)findViewById(R.id.etSearch)).getText().toString().trim();
		// 添加到历史记录（空词不记，已有的词移到最前）
		if(!keyword.isEmpty()){
			// Removing before inserting at index 0 keeps each keyword once and moves a repeated
			// search to the front.
			mDatas.remove(keyword);
			mDatas.add(0, keyword);
		}
		// 保存历史记录
		saveHistory();
		// An empty keyword is not recorded but is still passed on to the search screen.
		findkey(keyword);
	}
	/**
	 * 运行搜索文本
	 * @param {String} $key
	 * */
	private void findkey(String key){
		// History taps come here directly, so they neither reorder nor save the history; finish
		// removes this screen from the back stack.
		Intent intent = new Intent(this, SearchProductActivity.class);
		intent.putExtra("search_keyword", key);
		startActivity(intent);
		finish();
	}
}
