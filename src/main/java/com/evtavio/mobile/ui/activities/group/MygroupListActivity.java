/*
 * Shows the signed-in user's group entries as a paged list that supports pull-to-refresh and
 * loading the next page when the list is scrolled to the bottom. initViews wires the views and
 * listeners and issues the first request. getData posts the current page index. onHttpSuccess,
 * onHttpTimeout and onHttpFailed receive the result, update the adapter and decide whether more
 * pages can be loaded. The shared fields page, isFristLoading, canLoadMore and totalCount carry
 * the paging state between the scroll and refresh listeners and these callbacks. MyGroupAdapter
 * renders each entry, and the shared onClickListener opens the detail or order screen for the
 * entry stored in the clicked view's tag.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.MyGroupDetailVo;
import com.evtavio.mobile.entities.MyGroupListVo;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MygroupListActivity extends BaseActivityWithMenuAndNet {

    private ImageLoader imageLoader;
    private View lyLoading;
    private WhorlView whorlView;
    private MyListView list;
    private LinearLayout layoutEmpty;
    private MyGroupAdapter adapter;
    private TextView tvGoFighting;
    private View footerView;

    /**
     * One-based page index sent as pageIndex; it is advanced only after a response parses, so a
     * failed page is requested again on the next scroll.
     */
    private int page = 1;
    /**
     * Total record count reported by the server; it is compared with the adapter's row count to
     * decide whether the footer stays and whether paging continues.
     */
    private int totalCount;
    /**
     * Guards scroll-triggered loading: it is cleared just before a next-page request and set again
     * on any failure, or on success when rows remain.
     */
    private boolean canLoadMore = false;
    /**
     * Marks the in-flight request as a refresh, so the response handler clears the old rows before
     * adding page 1. Until that response arrives, the old rows stay visible.
     */
    private boolean isFristLoading = false;//下拉刷新，第一页加载

    /**
     * Request code passed to http.post and matched in onHttpSuccess to route this list's
     * responses.
     */
    private static final int REQUEST_MY_GROUP = 1001;
    /**
     * Seconds per minute and per hour, used by formatTime.
     */
    private static final int MINUTE_CEIL = 60;
    private static final int HOUR_CEIL = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
    }

    /**
     * Uses the inline loading layout with its spinning WhorlView instead of a dialog;
     * closeProgressDlg reverses both steps in the opposite order.
     */
    @Override
    protected synchronized void showProgressDlg() {
        lyLoading.setVisibility(View.VISIBLE);
        whorlView.start();
    }

    @Override
    protected synchronized void closeProgressDlg() {
        whorlView.stop();
        lyLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the views, attaches the footer and adapter, registers the refresh and scroll
     * listeners, then requests page 1.
     */
    @Override
    protected void initViews() {

        imageLoader = ImageLoader.getInstance();

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        TextView tv = (TextView) findViewById(R.id.tvTitle);
        tv.setText("我的火拼团");
        lyLoading = findViewById(R.id.lyLoading);
        if (lyLoading != null) {
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        }
        list = (MyListView) findViewById(R.id.gvData);
        layoutEmpty = (LinearLayout) findViewById(R.id.ly_nogroup);
        tvGoFighting = (TextView) findViewById(R.id.tv_go_fighting);

        tvGoFighting.setOnClickListener(this);


        // Item加载更多
        footerView = inflate(R.layout.list_footer);
        TextView tvMore = (TextView) footerView.findViewById(R.id.textview_fotter_text);
        tvMore.setText("上拉加载更多...");
        // The footer is added before setAdapter, because older platform versions accept footers
        // only before an adapter is set.
        list.addFooterView(footerView);


        adapter = new MyGroupAdapter();
        list.setAdapter(adapter);

        // 下拉刷新
        list.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh restarts paging from page 1; the existing rows are cleared only when
                // the response arrives.
                isFristLoading = true;//设置下拉刷新第一页加载为true，以便在回调时清空数据
                page = 1;
                getData();
            }
        });

        // 上拉加载更多
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // ListView.getCount includes header and footer views, so this condition means the
                // footer row is on screen. Loading fires when scrolling settles or flings there
                // and no other page request is pending.
                if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE)
                        && canLoadMore == true && list.getLastVisiblePosition() == list.getCount() - 1) {
                    // Clearing the flag first stops further scroll-state events from sending
                    // duplicate requests for the same page.
                    canLoadMore = false;
                    showToast("正在加载下一页");
                    getData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps MyListView told of the first visible index on every scroll event.
                list.setFirstItemIndex(firstVisibleItem);
            }
        });

        // The first load runs with page 1 and isFristLoading false, so nothing is cleared.
        getData();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            case R.id.tv_go_fighting:
                Intent intent = new Intent(this, GroupListProductActivity.class);
                intent.putExtra("title", "拼团");
                startActivity(intent);
                break;
        }
    }

    /**
     * Parses one page, appends it and moves paging forward. Example with a record total of 12 and
     * page size 5: pages 1 and 2 leave 10 rows, so the footer stays and canLoadMore becomes true;
     * page 3 adds 2 rows, making 12 >= 12, so the footer is removed and canLoadMore stays false.
     */
    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        switch (RequestCode) {
            case REQUEST_MY_GROUP:
                Log.i("Tag", content);
                try {

                    // On a refresh, the old rows are dropped before page 1 is added, so the list
                    // is not duplicated.
                    if (isFristLoading) {
                        list.onRefreshComplete();//下拉刷新完成
                        adapter.clear();//下拉刷新，第一页加载，清空数据
                    }
                    isFristLoading = false;//下拉刷新false

                    MyGroupListVo vo = DataParser.getMyGroupList(content);


                    // A missing or non-numeric RecordTotal throws here, before any rows are added;
                    // the catch below then leaves page unchanged.
                    totalCount = Integer.parseInt(vo.RecordTotal);//总记录数
                    adapter.addItems(vo.detailList);
                    page++;//这一页加载成功后才翻页，失败时上拉仍加载这一页

                    if (adapter.getCount() >= totalCount) {
                        list.removeFooterView(footerView);
                    } else {
                        // A refresh can follow an earlier removal of the footer, so the footer is
                        // added back only when none is attached.
                        if (list.getFooterViewsCount() == 0) {
                            list.addFooterView(footerView);//下拉刷新后又有下一页，加回页脚
                        }
                        canLoadMore = true;
                    }

                    if (adapter.getCount() == 0) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // Any parse or bind error re-enables paging without advancing page, so the
                    // next scroll retries the same page index.
                    e.printStackTrace();
                    canLoadMore = true;
                    showToast(e.getMessage());
                    return;
                }
                break;
        }
    }

    /**
     * A timed-out refresh still clears the old rows, leaving the list empty with page at 1;
     * setting canLoadMore lets a later scroll retry.
     */
    @Override
    protected void onHttpTimeout(int RequestCode) {
        if (isFristLoading) {
            list.onRefreshComplete();//下拉刷新完成
            adapter.clear();
        }

        isFristLoading = false;
        canLoadMore = true;
        closeProgressDlg();
        showToast("连接超时");
    }

    /**
     * Handles a server or network failure the same way as a timeout, except that the toast shows
     * the error message passed in.
     */
    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        if (isFristLoading) {
            list.onRefreshComplete();
            adapter.clear();
        }
        isFristLoading = false;
        canLoadMore = true;
        closeProgressDlg();
        showToast(ErrorMsg);
    }

    /**
     * Requests five entries for the current page; the session token travels in the form body
     * rather than in the logged URL.
     */
    private void getData() {
        showProgressDlg();
        final String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=MyFightGroupList"
                + "&pageSize=" + 5 + "&pageIndex=" + page;
        Log.i("Tag", "url:" + url);
        HashMap<String, String> params = new HashMap<>();
        params.put("SessionId", Preferences.getAccessToken());//会话令牌放在表单里，不进网址和日志
        http.post(url, REQUEST_MY_GROUP, params);
    }

    /**
     * Keeps only the largest non-zero unit and truncates the rest. For example, 3700 gives 1 hour,
     * 125 gives 2 minutes, 45 gives 45 seconds and 0 gives 0 seconds. Negative input falls through
     * to the seconds branch, because integer division truncates toward zero.
     */
    private String formatTime(int seconds) {
        String time = "";
        int hours = seconds / HOUR_CEIL;
        if (hours > 0) {
            time = hours + "小时";
        } else {
            int minutes = (seconds - HOUR_CEIL * hours) / MINUTE_CEIL;
            if (minutes > 0) {
                time = minutes + "分钟";
            } else {
                int sec = seconds - hours * HOUR_CEIL - minutes * MINUTE_CEIL;
                time = sec + "秒";
            }
        }
        return time;
    }

    //    图片多样式

    DisplayImageOptions option = new DisplayImageOptions
            .Builder()
            .showImageForEmptyUri(R.drawable.participants)  //url为空的时候显示
            .showImageOnLoading(R.drawable.participants) //加载图片的时候显示
            .showImageOnFail(R.drawable.participants) //加载失败显示
            .cacheOnDisc(true)
            .build();

    /**
     * Product images use this placeholder for empty, loading and failed URLs; member avatars use
     * the option field above, with the participants drawable.
     */
    DisplayImageOptions productOption = new DisplayImageOptions
            .Builder()
            .showImageForEmptyUri(R.drawable.default_product_img)  //url为空的时候显示
            .showImageOnLoading(R.drawable.default_product_img) //加载图片的时候显示
            .showImageOnFail(R.drawable.default_product_img) //加载失败显示
            .cacheOnDisc(true)
            .build();


    /**
     * 我的火拼团适配器
     */
    private class MyGroupAdapter extends BaseAdapter {

        /**
         * Backing list for the rows; addItems appends to it and clear empties it, and both then
         * notify the list to redraw.
         */
        private ArrayList<MyGroupDetailVo> myGrouplist = new ArrayList<>();

        /**
         * 加载更多 数据
         */
        public void addItems(ArrayList<MyGroupDetailVo> arr) {
            // A null list throws here; inside onHttpSuccess, that error reaches its catch and is
            // shown as a toast.
            myGrouplist.addAll(arr);
            notifyDataSetChanged();
        }

        /**
         * 下拉刷新
         */
        public void clear() {
            myGrouplist.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return myGrouplist.size();
        }

        @Override
        public Object getItem(int i) {
            return myGrouplist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply its position, so ids are not stable across a refresh.
            return i;
        }

        /**
         * Reuses row views through the ViewHolder stored in the view's tag, but rebuilds the
         * member strip on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflate(R.layout.ly_my_group);
                holder.imgUserPhoto = (ImageView) convertView.findViewById(R.id.img_user_photo);
                holder.tvProductName = (TextView) convertView.findViewById(R.id.tv_product_name);
                holder.tvProductPrice = (TextView) convertView.findViewById(R.id.tv_product_price);

                holder.tvRestTime = (TextView) convertView.findViewById(R.id.tv_time_rest);
                holder.tvFinishTime = (TextView) convertView.findViewById(R.id.tv_finish_time);

                holder.tvPersonDis = (TextView) convertView.findViewById(R.id.tv_person_dis);
                holder.layoutMemberTip1 = (LinearLayout) convertView.findViewById(R.id.layout_member_tip_suc);
                holder.layoutMemberTip2 = (LinearLayout) convertView.findViewById(R.id.layout_member_tip_ing);

                holder.layoutMembers = (HorizontalScrollView) convertView.findViewById(R.id.layout_members);
                holder.tvGroupDetail = (TextView) convertView.findViewById(R.id.tv_group_detail);
                holder.tvQueryOrder = (TextView) convertView.findViewById(R.id.tv_query_order);
                holder.imgStatusFlag = (ImageView) convertView.findViewById(R.id.img_status_flag);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final MyGroupDetailVo bean = myGrouplist.get(position);

            //图片设置
            imageLoader.displayImage(bean.ProductImage, holder.imgUserPhoto, productOption);
            holder.tvProductName.setText(bean.ProductName);
            holder.tvProductPrice.setText("¥" + bean.FightPrice);

            // max is the number of member slots drawn, and has is the number already joined. The
            // remaining count is max minus has, so a max of 3 with 1 member shows 2.
            int max = Integer.parseInt(bean.MaxJoinCount);
            int has = bean.members.size();

            // 进行中与其他状态的成员提示切换
            if (bean.GroupStatus.equals("0")) {
                holder.layoutMemberTip2.setVisibility(View.VISIBLE);
                holder.layoutMemberTip1.setVisibility(View.GONE);
            } else {
                holder.layoutMemberTip2.setVisibility(View.GONE);
                holder.layoutMemberTip1.setVisibility(View.VISIBLE);
            }
            holder.tvPersonDis.setText((max - has) + "");

            // A recycled row still holds the previous entry's member strip, so it is emptied
            // before the new strip is added.
            holder.layoutMembers.removeAllViews();

            LinearLayout layout = new LinearLayout(MygroupListActivity.this);

            // Draws max slots: the first joined member gets the captain badge and circle, other
            // joined members show only their avatar, and unfilled slots show the placeholder. For
            // a max of 3 with 1 member, that is the captain plus 2 placeholders. Each slot is
            // inflated fresh, so it starts from the layout's default visibility.
            for (int i = 0; i < max; i++) {
                View view = inflate(R.layout.image_overlapping);
                RoundedImageView imgMian = (RoundedImageView) view.findViewById(R.id.img_main);
                ImageView imgFlag = (ImageView) view.findViewById(R.id.img_flag);
                ImageView imgCircle = (ImageView) view.findViewById(R.id.img_circlr);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 15, 0);
                if (i < has) {
                    if (i == 0) {
                        imageLoader.displayImage(bean.members.get(i).HeadImage, imgMian, option);
                        imgFlag.setImageResource(R.drawable.icon_captain);
                        imgCircle.setVisibility(View.VISIBLE);
                    } else {
                        imageLoader.displayImage(bean.members.get(i).HeadImage, imgMian, option);
                        imgFlag.setVisibility(View.GONE);
                        imgCircle.setVisibility(View.GONE);
                    }
                } else {
                    imgMian.setImageResource(R.drawable.participants);
                    imgFlag.setVisibility(View.GONE);
                    imgCircle.setVisibility(View.GONE);
                }
                layout.addView(view, params);
            }
            holder.layoutMembers.addView(layout);

            // The tags and listeners are reset on every bind, so a recycled row's buttons act on
            // the current entry and not on the previous one.
            holder.tvGroupDetail.setTag(bean);
            holder.tvQueryOrder.setTag(bean);

            holder.tvGroupDetail.setOnClickListener(onClickListener);
            holder.tvQueryOrder.setOnClickListener(onClickListener);

            // Status "0" shows a countdown of RemainTime, "1" shows the success flag with
            // CreateTime, and "2" shows the failure flag; any other value shows the ended flag.
            if (bean.GroupStatus.equals("0")) {
                holder.imgStatusFlag.setVisibility(View.GONE);
                holder.tvRestTime.setVisibility(View.VISIBLE);
                holder.tvRestTime.setText(formatTime(bean.RemainTime));

                holder.tvFinishTime.setText("后组团结束");
            } else {
                if (bean.GroupStatus.equals("1")) {
                    holder.imgStatusFlag.setVisibility(View.VISIBLE);
                    holder.imgStatusFlag.setImageResource(R.drawable.image_group_success);
                    holder.tvRestTime.setVisibility(View.GONE);
                    holder.tvFinishTime.setText("成团时间：" + bean.CreateTime);
                } else if (bean.GroupStatus.equals("2")) {
                    holder.imgStatusFlag.setVisibility(View.VISIBLE);
                    holder.imgStatusFlag.setImageResource(R.drawable.image_group_failure);
                    holder.tvRestTime.setVisibility(View.GONE);
                    holder.tvFinishTime.setText("成团失败");
                } else {
                    holder.imgStatusFlag.setVisibility(View.VISIBLE);
                    holder.imgStatusFlag.setImageResource(R.drawable.image_group_end);
                    holder.tvRestTime.setVisibility(View.GONE);
                    holder.tvFinishTime.setText("成团结束");
                }


            }

            return convertView;
        }
    }

    /**
     * Shared by every row's two buttons: it reads the entry from the clicked view's tag and routes
     * by view id, either to the detail screen with GroupId or to a web view with the order URL for
     * OrderId.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyGroupDetailVo bean = (MyGroupDetailVo) view.getTag();
            if (view.getId() == R.id.tv_group_detail) {
                Intent intent = new Intent(MygroupListActivity.this, MyGroupDetailActivity.class);
                intent.putExtra(MyGroupDetailActivity.INTENT_GOURP_ID, bean.GroupId);
                startActivity(intent);
            } else if (view.getId() == R.id.tv_query_order) {
                Intent intent = new Intent(MygroupListActivity.this, WebViewActivity.class);
                intent.putExtra("webUrl", app.getAppConfig().getProductOrderDetail(bean.OrderId));
                startActivity(intent);
            }
        }
    };

    /**
     * Caches the row's view lookups so that findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {

        private ImageView imgUserPhoto, imgStatusFlag;

        private TextView tvProductName, tvProductPrice, tvRestTime, tvFinishTime, tvPersonDis;

        private LinearLayout layoutMemberTip1, layoutMemberTip2;

        private HorizontalScrollView layoutMembers;

        private TextView tvGroupDetail, tvQueryOrder;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes are not applied; the slot views
     * get explicit LayoutParams when they are added to the strip.
     */
    private View inflate(int resId) {
        return LayoutInflater.from(this).inflate(resId, null);
    }
}
