/*
 * Shows the account's balance transactions as a list that loads ten rows per page from the server.
 * The first page is requested during setup. After that, scrolling to the bottom asks for the next
 * page unless the loaded count has reached the server's total. Each reply is appended to a shared
 * list that the inner adapter renders. The amount is coloured by whether it is above zero.
 * isLoading keeps scroll events from starting a second request while one is pending, and
 * isCompleted stops paging.
 */
package com.evtavio.mobile.ui.activities.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ImprestVo;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账户余款明细
 */
public class ImprestDetailActivity extends BaseActivityWithMenuAndNet {

    /**
     * Request code passed with every page request.
     */
    private static final int REQUEST_GET_IMPREST_LIST = 1000;

    private MyListView dataListView;
    private List<ImprestVo> data;
    private ImprestDataAdapter adapter;
    /**
     * Footer row that shows the loading text and is hidden once every row is loaded.
     */
    private View view_listview_footer;    // 自定义myListView封页(尾页)
    private String sTotalPoints = "0";
    /**
     * Next page index to request; it starts at 1 and advances only after a reply is parsed.
     */
    private int currentPage = 1;
    /**
     * The server's total row count and the running count of rows received; comparing them sets
     * isCompleted.
     */
    private int iTotalRecords = 0;
    private int iLoadRecords = 0;
    private boolean isCompleted = false, isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_imprest_detail);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
        }
    }

    @Override
    protected void initViews() {
        dataListView = (MyListView) findViewById(R.id.dataListView);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);

        // 自定义myListView封页(尾页)
        view_listview_footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
    }

    @Override
    protected void initData() {
        data = new ArrayList<ImprestVo>();
        adapter = new ImprestDataAdapter();
        // The footer is added before setAdapter because some Android versions accept footer views
        // only in that order.
        dataListView.addFooterView(view_listview_footer);
        dataListView.setAdapter(adapter);
        dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so this matches only when the footer row is
                // visible at the end of a fling or scroll.
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE) {
                    if (dataListView.getLastVisiblePosition() == dataListView.getCount() - 1) {
                        if (isCompleted) {    // 加载完毕
                            showToast(R.string.data_load_complate);
                            view_listview_footer.setVisibility(View.INVISIBLE);

                        } else {
                            // isLoading is set after the request is sent so further scroll events
                            // wait; success, timeout and failure each clear it.
                            if (!isLoading) {
                                showToast(R.string.data_load_next);
                                getData();
                                ((TextView) view_listview_footer.findViewById(R.id.textview_fotter_text)).setText(getString(R.string.data_load_isloading));
                                view_listview_footer.setVisibility(View.VISIBLE);
                            }
                            isLoading = true;
                        }
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 表示第一条可见的条目在Adapter里的位置
                dataListView.setFirstItemIndex(firstVisibleItem);
            }
        });
        // Loads the first page as soon as the listener and adapter are in place.
        getData();
    }

    private void getData() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=AdvanceDetails";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        // currentPage is only advanced in onHttpSuccess, so a timeout or failure asks for the same
        // page again on the next scroll.
        params.put("pageIndex", "" + currentPage);
        params.put("pageSize", "10");
        http.post(url, REQUEST_GET_IMPREST_LIST, params);
        showProgressDlg();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        try {
            closeProgressDlg();
            // Cleared before parsing, so a reply that fails to parse still lets the next scroll
            // retry.
            isLoading = false;
            ListResultVo<ImprestVo> result = DataParser.getImprestList(content);
            iTotalRecords = result.TotalCount;
            iLoadRecords += result.CurrentCount;

            //判断是否已全部加载完毕
            if (iLoadRecords >= iTotalRecords) {
                isCompleted = true;
            } else {
                isCompleted = false;
            }

            data.addAll(result.Data);
            adapter.notifyDataSetChanged();
            // This step is skipped when parsing throws, which leaves the page index in place for a
            // retry.
            currentPage++;
        } catch (HiDataException e) {
            showToast(e.Message);
        } catch (Exception e) {
            // Any failure other than HiDataException is reported as a generic parse error.
            showToast(R.string.data_parser_error);
        }

    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        closeProgressDlg();
        isLoading = false;
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        closeProgressDlg();
        isLoading = false;
        showToast(ErrorMsg);
    }

    /**
     * Reads the activity's data list directly, so notifyDataSetChanged after addAll is enough to
     * show new rows.
     */
    class ImprestDataAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(ImprestDetailActivity.this);

        public ImprestDataAdapter() {
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ly_my_points_item, null);
            }

            ImprestVo item = data.get(position);
            if (item != null) {
                // 交易类型
                TextView titleTextView = ViewHolder.findViewById(convertView, R.id.titleTextView);
                titleTextView.setText("交易类型：" + item.TypeName);
                //发生时间
                TextView happendAtTextView = ViewHolder.findViewById(convertView, R.id.happenAtTextView);
                happendAtTextView.setText(item.HappendAt);
                //金额
                TextView pointTextView = ViewHolder.findViewById(convertView, R.id.pointsTextView);
                // Only amounts above zero get the point_z colour; zero and negative amounts get
                // point_f.
                if (item.Money > 0) {
                    pointTextView.setTextColor(getResources().getColor(R.color.point_z));
                } else {
                    pointTextView.setTextColor(getResources().getColor(R.color.point_f));
                }
                pointTextView.setText(item.Money.toString());
            }

            return convertView;
        }
    }
}
