/*
 * Shows a paged list of group-buy products fetched from the shop server. It supports
 * pull-to-refresh, loads more when the list end is reached, and opens a product's detail screen
 * when its image is tapped. initViews wires the views, and initData creates the adapter and sends
 * the first request. getData builds the request URL, and the network callbacks parse each reply
 * into products and update the paging counters. iTotalProducts, iCurrentProducts, iCurrentPage and
 * isLoading are shared by the refresh and scroll listeners and the callbacks, and decide whether
 * another page is requested, while GGridViewAdapter draws each entry of products through a
 * recycled ViewHolder.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupProductList;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupListProductActivity extends BaseActivityWithMenuAndNet {
    public static final String INTENT_PARAM_TITLE = "title";
    /**
     * Request codes passed to http.get and handed back to onHttpSuccess. REQUEST_LOAD_DATA
     * replaces the list, and REQUEST_ADD_DATA appends to it and advances the page.
     */
    public static final int REQUEST_LOAD_DATA = 8001;
    public static final int REQUEST_ADD_DATA = 8002;

    private List<GroupProductList> products;
    private GGridViewAdapter adapter;

    private View view_listview_footer;

    private MyListView gvData;
    private ImageLoader imageLoader;
    private View lyLoading;
    private WhorlView whorlView;

    /**
     * Total count reported by the server in the latest reply; it is compared with iCurrentProducts
     * to decide whether more pages exist.
     */
    private int iTotalProducts = 0;

    /**
     * Running sum of CurrentCount over all replies since the last refresh.
     */
    private int iCurrentProducts = 0;

    /**
     * Last page index that loaded successfully; a load-more asks for the one after it.
     */
    private int iCurrentPage = 1;

    /**
     * Blocks overlapping requests; the listeners set it when a request is sent and every HTTP
     * callback clears it.
     */
    private boolean isLoading = false;

    /**
     * Reads the ActivityId that getView stores as the image's tag and passes it to the detail
     * screen under the extra key "hgid".
     */
    private View.OnClickListener onPrductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 商品列表页面跳转到商品详情
            String strId  = v.getTag().toString();
            if(strId!=null&&!strId.isEmpty()){
                Intent intent = new Intent(GroupListProductActivity.this,GroupListDetailActivity.class);
                intent.putExtra("hgid",strId);
                startActivity(intent);
            }
        }
    };

    /**
     * 显示加载对话框
     */
    @Override
    protected synchronized void showProgressDlg() {
        lyLoading.setVisibility(View.VISIBLE);
        whorlView.start();
    }

    /**
     * 关闭加载对话框
     */
    @Override
    protected synchronized void closeProgressDlg() {

        whorlView.stop();
        lyLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list_product);
    }


    /**
     * 按键点击事件
     *
     * @param v 被点击的按钮
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                this.showMenu(v);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        super.initViews();
        // 按键初始化
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        String titlestr =
                getIntent().getStringExtra(INTENT_PARAM_TITLE);

        // The title extra is optional; without it the layout's own title text stays.
        if (titlestr != null) {
            ((TextView) findViewById(R.id.tvTitle)).setText(titlestr);
        }

        // Inflated without a parent because addFooterView in initData attaches it later.
        view_listview_footer
                = LayoutInflater.from(this).inflate(R.layout.list_footer, null);

        // 拼团商品网格
        gvData = (MyListView) findViewById(R.id.gvData);
        // Pull-to-refresh reloads page 1. The isLoading check drops the gesture while a request is
        // in flight, and onHttpSuccess, onHttpTimeout and onHttpFailed all call onRefreshComplete
        // to end the refresh state.
        gvData.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                if (!isLoading) {
                    getData(true);
                    isLoading = true;
                }

            }
        });

        gvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                gvData.setFirstItemIndex(firstVisibleItem);
            }
        });

        imageLoader = ImageLoader.getInstance();
        // When lyLoading is absent from the layout, whorlView stays null, so showProgressDlg and
        // closeProgressDlg need the layout to contain both.
        lyLoading = findViewById(R.id.lyLoading);
        if (lyLoading != null) {
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        }


    }


    /**
     * 内容区数据初始化
     */
    @Override
    protected void initData() {
        // Uses gvData and view_listview_footer assigned in initViews, so initViews must run before
        // this method.
        super.initData();
        this.products = new ArrayList<GroupProductList>();
        adapter = new GGridViewAdapter();
        // The footer is a status row below the products; on older Android versions addFooterView
        // must come before setAdapter.
        gvData.addFooterView(view_listview_footer);
        gvData.setAdapter(adapter);

        gvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Checked on both fling and idle, so reaching the end with a fling also triggers
                // loading.
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
                    // getCount includes the footer row, so this is true once the last row is on
                    // screen.
                    if (gvData.getLastVisiblePosition() == (gvData.getCount() - 1)) {
                        // Example with page size 2 and TotalCount 5: after three successful pages
                        // iCurrentProducts is 2+2+1=5. This branch then stops further requests and
                        // blanks the footer text.
                        if (iCurrentProducts >= iTotalProducts) {
                            showToast(
                                    R.string.data_load_complate);
                            ((TextView) view_listview_footer
                                    .findViewById(R.id.textview_fotter_text))
                                    .setText("");

                            view_listview_footer.setVisibility(View.VISIBLE);
                            return;
                        } else {
                            // While a request is pending, further end-of-list scroll events send
                            // nothing more.
                            if (!isLoading) {
                                showToast(R.string.data_load_next);
                                getData(false);
                                ((TextView) view_listview_footer
                                        .findViewById(R.id.textview_fotter_text))
                                        .setText(getString(R.string.data_load_isloading));
                                view_listview_footer.setVisibility(View.VISIBLE);
                            }
                            isLoading = true;
                        }


                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                gvData.setFirstItemIndex(firstVisibleItem);
            }
        });
        // First load: resets the counters and requests page 1.
        getData(true);
    }

    /**
     * Builds the list URL with a fixed page size of 2. A refresh (clear true) resets the counters
     * and asks for page 1 with REQUEST_LOAD_DATA. A load-more asks for iCurrentPage + 1 with
     * REQUEST_ADD_DATA, so page 3 is requested when two pages are loaded. iCurrentPage itself only
     * advances in onHttpSuccess, so a failed request is retried with the same index.
     */
    private void getData(boolean clear) {
        String url = this.app.getAppConfig().RestfulServer
                + "/AppShop/AppShopHandler.ashx?action=FightGroupActivityList";

        if (!clear) {
            url += "&pageSize=2&pageIndex=";
            url += iCurrentPage + 1; // 加载成功后才翻页
        } else {
            url += "&pageSize=2&pageIndex=1";
        }

        // The counters are reset when the request is sent, not when the reply arrives.
        if (clear) {
            this.iTotalProducts = 0;
            this.iCurrentProducts = 0;
            this.iCurrentPage = 1;
            this.http.get(url, REQUEST_LOAD_DATA, -1);
        } else {
            this.http.get(url, REQUEST_ADD_DATA, -1);
        }
    }


    @Override
    protected void onHttpSuccess(int RequestCode, String content) {

        Log.i("Tag", content);
        // Flags and spinners are reset before parsing, so a parse error still leaves the list
        // ready for another refresh or load-more.
        isLoading = false;
        gvData.onRefreshComplete();
        closeProgressDlg();
        try {
            ListResultVo<GroupProductList> d = DataParser.getGroupProductList(content);
            // A refresh reply replaces the list; an append reply advances iCurrentPage, the only
            // place the page index moves forward.
            if (RequestCode == REQUEST_LOAD_DATA) {
                this.products.clear();
            } else {
                iCurrentPage += 1;
            }

            //如果不存在拼团，添加一个占位图，提供用户操作
            if (d.TotalCount > 0) {
                findViewById(R.id.ly_nogroup).setVisibility(View.GONE);
                gvData.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ly_nogroup).setVisibility(View.VISIBLE);
                gvData.setVisibility(View.GONE);
            }

            this.products.addAll(d.Data);
            this.iTotalProducts = d.TotalCount;
            // Added rather than assigned, so it counts every product received since the last
            // refresh.
            this.iCurrentProducts += d.CurrentCount;
            adapter.notifyDataSetChanged();
            isLoading = false;
        } catch (HiDataException ex) {
            showToast(ex.Message);
        } catch (Exception e) {
            showToast(e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    protected void onHttpTimeout(int RequestCode) {
        // Timeout and failure reset the same flags as success but leave products and the counters
        // unchanged, so scrolling to the end retries the same page.
        isLoading = false;
        gvData.onRefreshComplete();
        closeProgressDlg();
        showToast(R.string.request_time_out);
    }


    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        isLoading = false;
        gvData.onRefreshComplete();
        closeProgressDlg();
        showToast(ErrorMsg);
    }

    /**
     * Binds products to rows; getItem returns null, so row content is read from products directly.
     */
    class GGridViewAdapter extends BaseAdapter {

        public GGridViewAdapter() {

        }

        @Override
        public int getCount() {

            return products.size();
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

            ViewHolder holder;
            // A row is inflated only when no recycled view is supplied. Its child views are looked
            // up once and kept in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.ly_group_list_item, null);
                holder.titleLeft = (TextView) convertView
                        .findViewById(R.id.tvListTitle);
                holder.iconLeft = (ImageView) convertView
                        .findViewById(R.id.ivgl11);
                holder.priceLeft = (TextView) convertView
                        .findViewById(R.id.tvListPrice);
                holder.groupCount = (TextView) convertView
                        .findViewById(R.id.tvGroupCount);
                holder.marketPriceLeft = (TextView) convertView
                        .findViewById(R.id.tvMarketPrice);
                // The strike-through flag is set once at inflation and stays on the recycled
                // view's paint.
                holder.marketPriceLeft.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.lyMask = (RelativeLayout) convertView.findViewById(R.id.iv1mask);
                // The listener is attached once per inflated view, but the tag is refreshed on
                // every bind, so a click on a recycled view opens the product it shows now.
                holder.iconLeft.setOnClickListener(onPrductClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupProductList product = products.get(position);
            if (product != null) {
                holder.titleLeft.setText(product.ProductName);
                holder.iconLeft.setTag(product.ActivityId);
                holder.priceLeft.setText(product.FightPrice);
                // SalePrice appears as the struck-through market price, next to FightPrice as the
                // current price.
                holder.marketPriceLeft.setText("  ¥" + product.SalePrice);
                holder.groupCount.setText(product.MaxJoinCount);
                // 使用DisplayImageOptions.Builder()创建DisplayImageOptions
                DisplayImageOptions option = new DisplayImageOptions.Builder()
                        // 设置图片地址为空时显示的图片
                        .showImageForEmptyUri(R.drawable.default_product_img)
                        // 设置图片加载期间显示的图片
                        .showImageOnLoading(R.drawable.default_product_img)
                                // 设置图片加载或解码失败时显示的图片
                        .showImageOnFail(R.drawable.default_product_img)
                                // 设置下载的图片缓存到磁盘
                        .cacheOnDisc(true)
                                // 构建完成
                        .build();
                // Shows default_product_img when the URL is empty, while loading and on failure,
                // and caches downloads on disk.
                imageLoader.displayImage(
                        product.getNormalPicture(), holder.iconLeft,
                        option);
                // Status "3" and "2" both show the lyMask overlay; any other value hides it, which
                // also clears a mask left over from a recycled row.
                if (product.Status.equals("3")) {
                    holder.lyMask.setVisibility(View.VISIBLE);
                } else if (product.Status.equals("2")) {
                    holder.lyMask.setVisibility(View.VISIBLE);
                } else {
                    holder.lyMask.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }


    /**
     * Per-row cache of child views, kept as the row view's tag.
     */
    protected static class ViewHolder {
        TextView titleLeft;
        ImageView iconLeft;
        TextView priceLeft;
        TextView groupCount;
        TextView marketPriceLeft;
        RelativeLayout lyMask;
    }
}
