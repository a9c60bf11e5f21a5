/*
 * Shows the user's point balance and point history in a list, and fetches the next page from the
 * shop server when the user scrolls to the end. initData wires up the adapter, footer and scroll
 * listener, then requests page 1. getData posts a page request; onHttpSuccess appends the results,
 * updates the balance and totals, and advances the page counter. The isLoading and isCompleted
 * flags are shared by the scroll listener and the three HTTP callbacks, and they gate further page
 * requests.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.PointVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPointsActivity extends BaseActivityWithMenuAndNet {

    /**
     * Request code passed to http.post; the callbacks in this class do not inspect it.
     */
    private final static int REQUEST_GET_POINT_LIST = 1000;


    /*主页变量*/
    private MyListView dataListView = null;
    /**
     * Footer row shown under the list while a page loads, and hidden once the user reaches the end
     * after every record has loaded.
     */
    private View view_listview_footer;

    private PointsDataAdapter adapter;
    private List<PointVo> data;

    /**
     * Balance text shown in the header row; it is parsed again from each page response.
     */
    private String sTotalPoints="0";
    //分页处理
    private int currentPage = 1;//当前页
    /**
     * Total record count reported by the server, and the running count of records received.
     * Loading is complete once the running count reaches the total: a total of 25 with pages of
     * 10, 10 and 5 completes after the third page.
     */
    private int iTotalPoints = 0;
    private int iLoadPoints = 0;
    /**
     * isCompleted stops further page requests; isLoading blocks a new scroll-triggered request
     * until one of the HTTP callbacks clears it.
     */
    private boolean isCompleted = false;
    private boolean isLoading = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_my_points);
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
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        dataListView = (MyListView) findViewById(R.id.dataListView);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);

        view_listview_footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
    }

    /**
     * Needs dataListView and the footer view from initViews. The footer is added before
     * setAdapter, which older Android versions require.
     */
    @Override
    protected void initData() {
        data = new ArrayList<PointVo>();

        adapter = new PointsDataAdapter();
        dataListView.addFooterView(view_listview_footer);
        dataListView.setAdapter(adapter);

        dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 判断是否滚动到底部
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The list view's count includes the footer, so this holds when the footer,
                    // the last row, is visible.
                    if (dataListView.getLastVisiblePosition() == (dataListView.getCount() - 1)) {
                        if(isCompleted)
                        {
                            showToast(R.string.data_load_complate);
                            view_listview_footer.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            //加载更多功能的代码
                            if(!isLoading) {
                                showToast(R.string.data_load_next);
                                getData();

                                TextView textview_fotter_text = ((TextView) view_listview_footer.findViewById(R.id.textview_fotter_text));
                                textview_fotter_text.setText(getString(R.string.data_load_isloading));
                                view_listview_footer.setVisibility(View.VISIBLE);
                            }
                            // Set on every bottom-reach while loading is incomplete; only the HTTP
                            // callbacks clear it.
                            isLoading = true;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Passes the first visible position on to MyListView on every scroll.
                dataListView.setFirstItemIndex(firstVisibleItem);
            }
        });
        getData();
    }

    /**
     * currentPage advances only after a successful parse, so a failed or timed-out request leaves
     * it unchanged and the next scroll asks for the same page again.
     */
    private void getData() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=GetPointList";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        params.put("pageNumber", "" + currentPage);
        http.post(url, REQUEST_GET_POINT_LIST, params);
        showProgressDlg();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        try {
            closeProgressDlg();
            // Cleared before parsing, so a parse error still lets the next scroll retry.
            isLoading = false;
            sTotalPoints = DataParser.getPoint(content);
            ListResultVo<PointVo> result = DataParser.getPoints(content);
            iTotalPoints = result.TotalCount;
            iLoadPoints += result.CurrentCount;
            isCompleted =  (iLoadPoints >= iTotalPoints)?true:false;

            data.addAll(result.Data);
            adapter.notifyDataSetChanged();
            // Advanced only after the page's records have been appended.
            currentPage++;
        } catch (HiDataException e) {
            showToast(e.Message);
        } catch (Exception e) {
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
     * Adapter row 0 is the header with the balance and the mall button; row n (n ≥ 1) shows data
     * entry n−1, which is why the count is data.size()+1.
     */
    class PointsDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PointsDataAdapter() {
            mInflater = LayoutInflater.from(MyPointsActivity.this);
        }

        @Override
        public int getCount() {
            return data.size()+1;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled header and item views apart, so the convertView
            // received for position 0 is always a header layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0?0:1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ly_my_points_header, null);
                    ImageView mallImageView=(ImageView)convertView.findViewById(R.id.goIntegralMallImageView);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mallImageView.getLayoutParams();
                    // The mall button is square, a quarter of the screen width on each side. A 720
                    // px screen gives 180 px sides, a right margin of 102 and a bottom margin of
                    // 40.
                    layoutParams.width = screenWidth/4;
                    layoutParams.height = screenWidth/4;
                    layoutParams.setMargins(0, 0, screenWidth/7, screenWidth/18);
                    mallImageView.setLayoutParams(layoutParams);
                    mallImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MyPointsActivity.this, WebViewActivity.class);
                            intent.putExtra("webUrl", app.getAppConfig().getMyPointMall());
                            startActivity(intent);
                        }
                    });
                }

                // The balance is set on every bind, including reused header views, so it shows the
                // value from the latest page response.
                TextView totalPointsTextView = (TextView) convertView.findViewById(R.id.pointsTextView);
                totalPointsTextView.setText(sTotalPoints);
            } else {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ly_my_points_item, null);
                }
                PointVo item = data.get(position - 1);
                if (item != null) {
                    TextView titleTextView = ViewHolder.findViewById(convertView, R.id.titleTextView);
                    titleTextView.setText(item.Name);

                    TextView happendAtTextView = ViewHolder.findViewById(convertView, R.id.happenAtTextView);
                    happendAtTextView.setText(item.HappendAt);

                    TextView pointTextView = ViewHolder.findViewById(convertView, R.id.pointsTextView);
                    // Positive points use the point_z colour; zero and negative points use
                    // point_f.
                    if (item.Point > 0) {
                        pointTextView.setTextColor(MyPointsActivity.this.getResources().getColor(R.color.point_z));
                    } else {
                        pointTextView.setTextColor(MyPointsActivity.this.getResources().getColor(R.color.point_f));
                    }
                    pointTextView.setText(item.Point + "");
                }
            }
            return convertView;
        }
    }
}
