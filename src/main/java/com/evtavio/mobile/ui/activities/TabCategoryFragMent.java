/*
 * Loads the full category list from the server and shows it as a pull-to-refresh list of picture,
 * title and description rows. onCreate builds the shared list, the adapter and an HttpUtil whose
 * listener handles every reply. onCreateView then binds the views, shows the loading spinner and
 * sends the first request, and each pull-to-refresh sends it again. The success, timeout and error
 * replies each end the refresh state and hide the spinner, and only success replaces the list.
 * Tapping a row opens SubCategoriesActivity with that category's id, name and nested data when it
 * has children, or product search for its Cid otherwise.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ScaleImageView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab分类界面
 * 
 */
@SuppressLint("NewApi")
public class TabCategoryFragMent extends BaseFragMent
{

	private ImageLoader imgageLoader;
	private MyListView lvData;
	private ListViewAdapter adapter;
	private List<CategoryVo> categories;
	private HttpUtil http;
	/**
	 * 转轮
	 */
	private WhorlView whorlView;
	/**
	 * 读取数据Loading布局
	 */
	private View lyLoading;
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the view lookups.
	 */
	protected static class ViewHolder
	{
		ScaleImageView avatarImageView;
		TextView titleTextView;
		TextView descriptionTextView;
	}

	/**
	 * 显示进度框
	 */
	@Override
	protected synchronized void showProgressDlg()
	{
		// Shows the loading overlay and starts its spinner; closeProgressDlg undoes both in
		// reverse order.
		lyLoading.setVisibility(View.VISIBLE);

		whorlView.start();
	}

	@Override
	protected synchronized void closeProgressDlg()
	{
		whorlView.stop();
		// INVISIBLE rather than GONE keeps the overlay's space in the layout.
		lyLoading.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These objects are created before any view exists, because onCreateView attaches the
		// adapter and sends the first request through the listener built below.
		imgageLoader = ImageLoader.getInstance();

		categories = new ArrayList<CategoryVo>();

		adapter = new ListViewAdapter();

		http = new HttpUtil(getActivity(), new HttpUtil.HttpEventListener()
		{

			@Override
			public void OnTimeOut(int RequestCode)
			{
				lvData.onRefreshComplete();
				closeProgressDlg();
				Toast.makeText(getActivity(), R.string.request_time_out,
						Toast.LENGTH_LONG).show();
			}

			@Override
			public void OnSuccess(int RequestCode, String content)
			{
				// The list is cleared before parsing, so a parse failure leaves it empty and the
				// refresh below shows no rows rather than stale ones.
				categories.clear();
				try
				{
					categories.addAll(DataParser.getCategories(content));
				} catch (HiDataException hie)
				{
					// HiDataException carries its text in its Message field; any other failure
					// shows getMessage and prints its stack trace.
					Toast.makeText(getActivity(), hie.Message,
							Toast.LENGTH_LONG).show();
				} catch (Exception e)
				{
					Toast.makeText(getActivity(), e.getMessage(),
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				// Reached on both the parsed and the failed path, so the refresh state and spinner
				// are cleared either way.
				lvData.onRefreshComplete();
				closeProgressDlg();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg)
			{
				lvData.onRefreshComplete();
				closeProgressDlg();
				Toast.makeText(getActivity(), ErrorMsg, Toast.LENGTH_LONG)
						.show();
			}
		});

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tab_category, container, false);

		TextView title = (TextView) v.findViewById(R.id.titleTextView);
		title.setText(getString(R.string.title_activity_sub_categories));
		v.findViewById(R.id.rightToolbarButton).setVisibility(View.INVISIBLE);
		
		lyLoading = v.findViewById(R.id.lyLoading);
		
		// The spinner is looked up only when the loading layout is found.
		if (lyLoading != null)
		{
			whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
		}

		lvData = (MyListView) v.findViewById(R.id.lvData);
		lvData.setAdapter(adapter);

		// 设置刷新监听
		lvData.setonRefreshListener(new MyListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				getData();
			}
		});

		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				if (id >= 0)
				{
					// Indexing by id works because ListViewAdapter.getItemId returns the position.
					CategoryVo cate = categories.get((int) id);
					if (cate.HasChildren)
					{
						Intent intent = new Intent(getActivity(),
								SubCategoriesActivity.class);
						intent.putExtra(SubCategoriesActivity.INTENT_PARAM_CATEGORY_ID,
								cate.Cid);
						intent.putExtra(SubCategoriesActivity.INTENT_PARAM_CATEGORY_NAME,
								cate.Name);
						// The nested data is passed unparsed; SubCategoriesActivity parses it into
						// its left list.
						intent.putExtra(SubCategoriesActivity.INTENT_PARAM_CATEGORY_DATA,
								cate.subCategories);
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(getActivity(),SearchProductActivity.class);
						intent.putExtra("search_category", cate.Cid);
						startActivity(intent);
					}
				}
			}
		});

		// 滚动时记录首个可见项位置
		lvData.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				lvData.setFirstItemIndex(firstVisibleItem);
			}
		});


		// The spinner is shown before the first request, so whichever reply handler runs has it to
		// close.
		showProgressDlg();
		getData();

		return v;
	}

	/**
	 * Searches by the text in etSearch; getView must be non-null here, so this only works after
	 * onCreateView has returned a view.
	 */
	private void goSearch()
	{
		Intent intent = new Intent(getActivity(),
				SearchProductActivity.class);

		String keyword = ((EditText) getView().findViewById(R.id.etSearch))
				.getText().toString();

		intent.putExtra("search_keyword", keyword);

		startActivity(intent);
	}

	private void getData()
	{
		// The category action is appended to the configured server base address, and the reply
		// reaches the listener created in onCreate.
		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=getAllCategories";

		http.get(url, 100, -1);
	}

	
	/**
	 * 列表数据适配器
	 * 
	 */
	class ListViewAdapter extends BaseAdapter
	{
		private DisplayImageOptions option = null;

		ListViewAdapter()
		{
			// The default picture is shown while loading, for an empty address and after a failed
			// load, and downloaded images are cached on disk.
			option = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic).cacheOnDisc(true)
					.build();
		}

		@Override
		public int getCount()
		{
			return categories.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.ly_category_list_item, null);
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.descriptionTextView = (TextView) convertView
						.findViewById(R.id.tvDesc);
				holder.avatarImageView = (ScaleImageView) convertView
						.findViewById(R.id.imgPoster);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			CategoryVo cate = categories.get(position);
			if (cate != null)
			{
				holder.titleTextView.setText(cate.Name);
				// Each row gets its title, description and picture rewritten, so a recycled row
				// keeps nothing from its previous category.
				holder.descriptionTextView.setText(cate.Desc);
				imgageLoader.displayImage(cate.Picture, holder.avatarImageView,
						option);
			}

			return convertView;
		}
	}

	/**
	 * Opens product search for a row; the clicked view's tag must hold that row's Integer position
	 * in categories.
	 */
	private View.OnClickListener cateClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int pos = (int) v.getTag();
			CategoryVo cate = categories.get(pos);

			Intent intent = new Intent(getActivity(),
					SearchProductActivity.class);
			intent.putExtra("search_category", cate.Cid);
			startActivity(intent);
		}
	};
}
