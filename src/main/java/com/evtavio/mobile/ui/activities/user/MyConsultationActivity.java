/*
 * Shows a consultation list screen. onCreate sets the layout, initViews finds the list and the
 * back and more buttons and inflates a footer, and initData then fills the row list and attaches
 * the footer, adapter and scroll listener. initData must run after initViews, since it uses the
 * list and footer that initViews sets. The adapter reads the activity's data list directly, so
 * data must be filled before setAdapter. The HTTP callbacks inherited from the base class do
 * nothing here.
 */
package com.evtavio.mobile.ui.activities.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtavio.mobile.entities.ConsultationVo;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 咨询
 *
 */
public class MyConsultationActivity extends BaseActivityWithMenuAndNet{

    /**
     * Told the first visible row index on every scroll through setFirstItemIndex.
     */
    private MyListView dataListView;

    //页卡内容
    private List<ConsultationVo> data;
    /**
     * Inner adapter whose row count follows data.size().
     */
    private ConsultationDataAdapter adapter;
    /**
     * Inflated once in initViews and added to the list in initData.
     */
    private View view_listview_footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_my_consultation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack: //点击返回键
                this.finish();
                break;
            case R.id.imgMore: //点击更多按钮
                showMenu(v);
                break;
        }
    }

    @Override
    protected void initViews() {
        dataListView = (MyListView)findViewById(R.id.dataListView);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);

        // Inflated with no parent, so it takes no layout params until the list adds it as a
        // footer.
        view_listview_footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
    }

    @Override
    protected void initData() {
        // Six new ConsultationVo objects, so getCount returns 6 and six rows are shown.
        data = new ArrayList<ConsultationVo>();
        data.add(new ConsultationVo());
        data.add(new ConsultationVo());
        data.add(new ConsultationVo());
        data.add(new ConsultationVo());
        data.add(new ConsultationVo());
        data.add(new ConsultationVo());

        adapter = new ConsultationDataAdapter();
        // The footer is added before setAdapter, because older Android versions reject
        // addFooterView after an adapter is set.
        dataListView.addFooterView(view_listview_footer);
        dataListView.setAdapter(adapter);
        dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // True once a fling or idle state leaves the last position visible. getCount here
                // includes the footer, so this means the footer has come into view.
                if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE)
                        && dataListView.getLastVisiblePosition() == dataListView.getCount() - 1) {

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps MyListView told of the top row on every scroll event, not only on state
                // changes.
                dataListView.setFirstItemIndex(firstVisibleItem);
            }
        });
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {

    }

    @Override
    protected void onHttpTimeout(int RequestCode) {

    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {

    }

    class ConsultationDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ConsultationDataAdapter() {
            mInflater = LayoutInflater.from(MyConsultationActivity.this);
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
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates a new one only when none is passed in.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.ly_consultation_item, null);
            }

            // The position indexes data directly, because the list wraps this adapter and handles
            // the footer row itself.
            ConsultationVo bean = data.get(position);
            if (bean != null)
            {
                TextView titleTextView = ViewHolder.findViewById(convertView, R.id.titleTextView);

            }
            return convertView;
        }
    }
}
