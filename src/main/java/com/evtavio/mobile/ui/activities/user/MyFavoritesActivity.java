/*
 * Lists the user's favorite products page by page and lets the user select and delete them.
 * getData posts a paged request, and onHttpSuccess uses the request code to either replace or
 * append rows, updating counters that decide when paging is done. Scrolling to the bottom asks for
 * the next page. The edit button toggles isEditting, which slides in a bottom bar with select-all
 * and delete and makes the adapter show a check box per row. Selections live in each
 * FavoriteVo.IsSelected; deleteAll joins the selected ids, and a successful delete reloads from
 * page one.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.FavoriteVo;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.StringUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.TouchCheckBox;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户收藏商品
 *
 */
public class MyFavoritesActivity extends BaseActivityWithMenuAndNet
{
    /**
     * First page load; its reply replaces the list.
     */
    private static final int REQUEST_GET_FAVORITE_LIST = 1000;
    /**
     * Next-page load; its reply is appended to the list.
     */
    private static final int REQUEST_GET_FAVORITE_LIST_MORE = 1001;
    /**
     * Reply to deleteAll; a success triggers a full reload.
     */
    private static final int REQUEST_DELETE_FAVORITE = 1002;

    private MyListView dataListView;

    //页卡内容
    private List<FavoriteVo> data;
    private FavoriteDataAdapter adapter;
    /**
     * Despite the name, this is the bottom edit bar taken from the layout, not a list footer.
     */
    private View view_listview_footer;
    private CheckBox checkAllBox;

    /**
     * Read by getView to show check boxes and by the item click handler to block navigation while
     * editing.
     */
    private boolean isEditting = false;

    //加载分页有关变量
    private int currentPage = 1; //当前的页数。默认从1开始
    private int iTotalFavorites = 0; //总的记录数
    private int iLoadFavorites = 0; //已加载的记录数
    private boolean isCompleted = false; //是否加载完毕
    private boolean isLoading = false; //是否正在刷新状态。避免重复刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_my_favorites);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.imgBack: //点击返回键
                this.finish();
                break;
            case R.id.imgMore://点击更多按钮
                showMenu(v);
                break;
            case R.id.editTextView:
                showEdit(v);
                break;
            case R.id.deleteButtonView:
                deleteAll();
                break;
        }
    }

    private void deleteAll()
    {
        // Builds a comma list of selected ids. For example, selected ProductIds "12" and "34" give
        // "12,34," here.
        String ids = "";
        for (int i = 0; i < data.size(); i++) {
            FavoriteVo item = data.get(i);
            if (item.IsSelected == true)
            {
                ids += String.format("%s,", item.ProductId);
            }
        }

        if (ids.length() > 0 )
        {
            // Drops the trailing comma, so "12,34," becomes "12,34".
            ids = ids.substring(0, ids.length() - 1);

            String baseUrl = app.getAppConfig().RestfulServer;
            String url = baseUrl + "/AppShop/AppShopHandler.ashx?action=DeleteFavorites";

            Map<String, String> params = new HashMap<String, String>();
            params.put("SessionID", Preferences.getAccessToken());
            params.put("ProductIds", ids);
            // The reply is routed to the REQUEST_DELETE_FAVORITE case of onHttpSuccess.
            http.post(url, REQUEST_DELETE_FAVORITE, params);
            showProgressDlg();
        }
        else
        {
            showToast("请先选择要删除的商品");
        }
    }

    private void showEdit(View sender)
    {
        // Each tap flips the mode, so the same button both enters and leaves edit mode.
        isEditting = !isEditting;

        if (isEditting) {
            ViewGroup.LayoutParams params = dataListView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 100);
                dataListView.requestLayout();
            }

            view_listview_footer.setVisibility(View.VISIBLE);
            // Slides the bar up from 100 pixels below into place. setFillAfter keeps it at the end
            // position.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
            anim.setFillAfter(true);
            anim.setDuration(500);
            view_listview_footer.startAnimation(anim);

            ((TextView) sender).setText("完成");
        } else {
            ViewGroup.LayoutParams params = dataListView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
                p.setMargins(0, 0, 0, 0);
                dataListView.requestLayout();
            }

            ((TextView) sender).setText("编辑");

            // Slides the bar 100 pixels down. The listener hides it only when the animation ends,
            // so it stays visible while moving.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view_listview_footer.setVisibility(View.GONE);
                }
            });
            view_listview_footer.startAnimation(anim);
        }
        // Redraws the rows so getView adds or removes the check boxes for the new mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        dataListView = (MyListView)findViewById(R.id.dataListView);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        findViewById(R.id.editTextView).setOnClickListener(this);

        view_listview_footer = findViewById(R.id.favoriteFooterView);

        // The select-all box lives inside the edit bar.
        checkAllBox = (CheckBox)view_listview_footer.findViewById(R.id.selectAllCheckBox);

        // Copies the select-all state onto every loaded item, then redraws so the row boxes match.
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < data.size(); i++) {
                    FavoriteVo item = data.get(i);
                    item.IsSelected = ((CheckBox) view).isChecked();
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Delete goes through the activity's onClick, which calls deleteAll.
        view_listview_footer.findViewById(R.id.deleteButtonView).setOnClickListener(this);
    }

    /**
     * One listener shared by all rows. The row's tag, set in getView, gives the data index it
     * changes.
     */
    TouchCheckBox.OnCheckedChangeListener onCheckedChangeListener = new TouchCheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View buttonView, boolean isChecked) {
            int pos = (Integer)buttonView.getTag();
            FavoriteVo item = data.get(pos);
            item.IsSelected = isChecked;

            updateCheckAllBox();
        }
    };

    private void updateCheckAllBox()
    {
        // Stops at the first unselected item. An empty list never sets the flag, so select-all
        // ends up unchecked.
        boolean isAllSelect = false;
        for (FavoriteVo vo: data) {
            if (vo.IsSelected == false)
            {
                isAllSelect = false;
                break;
            }
            else
            {
                isAllSelect = true;
            }
        }

        if (isAllSelect)
        {
            checkAllBox.setChecked(true);
        }
        else
        {
            checkAllBox.setChecked(false);
        }
    }

    @Override
    protected void initData() {
        data = new ArrayList<FavoriteVo>();
        adapter = new FavoriteDataAdapter();
        // Hidden until the first switch into edit mode makes it VISIBLE.
        view_listview_footer.setVisibility(View.INVISIBLE);

        dataListView.setAdapter(adapter);

        dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isEditting == false)
                {
                    FavoriteVo bean = data.get(position - 1);
                    // 跳转至“商品详情”界面
                    if (StringUtil.isNull(bean.ProductId) == true) return;

                    Intent intent = new Intent(MyFavoritesActivity.this, ProductDetailActivity.class);
                    intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, bean.ProductId);
                    startActivity(intent);
                }
            }
        });

        dataListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when the user stops or flings with the last row visible, that is, at the
                // bottom of the list.
                if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE)
                        && dataListView.getLastVisiblePosition() == dataListView.getCount() - 1) {
                    // 如果此前已经是下拉刷新完毕的状态，则弹出提示框提示用户
                    if (isCompleted) {
                        showToast(R.string.data_load_complate);
                    }
                    else
                    {
                        // 刷新状态只允许刷新一次
                        if (isLoading == false)
                        {
                            showToast(R.string.data_load_next);
                            getData(false);
                        }
                        isLoading = true;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                dataListView.setFirstItemIndex(firstVisibleItem);
            }
        });

        // Initial load of page one.
        getData(true);
    }

    private void getData(boolean isFirst) {
        int requestCode = REQUEST_GET_FAVORITE_LIST;

        // A first load resets the page and counters, so the reply starts counting from zero.
        if (isFirst) {
            //重新请求服务器，页数为1
            isCompleted = false;
            currentPage = 1;
            iTotalFavorites = 0;
            iLoadFavorites = 0;
            requestCode = REQUEST_GET_FAVORITE_LIST;
        }
        else
        {
            requestCode = REQUEST_GET_FAVORITE_LIST_MORE;
        }

        String baseUrl = app.getAppConfig().RestfulServer;

        String url = baseUrl + "/AppShop/AppShopHandler.ashx?action=Favorites";

        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        params.put("pageIndex", "" + currentPage);
        // Page size is fixed at five items.
        params.put("pageSize", "5");
        // The request code tells onHttpSuccess whether to append or replace.
        http.post(url, requestCode, params);
        showProgressDlg();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        // The dialog is closed before parsing, so it also closes when parsing throws.
        closeProgressDlg();
        Log.i("Tag", content);

        switch (RequestCode)
        {
            case REQUEST_GET_FAVORITE_LIST_MORE:
                try {
                    ListResultVo<FavoriteVo> ret = DataParser.getFavoriteList(content);
                    iTotalFavorites = ret.TotalCount;
                    iLoadFavorites += ret.CurrentCount;
                    // Paging is complete once the loaded count reaches the total. With TotalCount
                    // 12, pages of 5, 5 and 2 give 5, 10 and then 12, so it completes on the third
                    // reply.
                    isCompleted = iLoadFavorites < iTotalFavorites ? false:true;

                    data.addAll(ret.Data);
                    adapter.notifyDataSetChanged();

                    // Only advanced on success, so the next request asks for the following page.
                    currentPage ++; //下一页的翻页
                    isLoading = false; //刷新状态改为flase，才可以再次刷新
                }
                catch (HiDataException ex) {
                    showToast(ex.Message);
                    // On a parse error the loaded rows and currentPage stay as they are, so the
                    // next bottom scroll asks for the same page again.
                    isLoading = false; //已加载的页保留，可再次刷新
                }
                catch (Exception ex) {
                    showToast(ex.getMessage());
                    isLoading = false;
                }
                break;
            case REQUEST_GET_FAVORITE_LIST:
                try {
                    ListResultVo<FavoriteVo> ret = DataParser.getFavoriteList(content);
                    iTotalFavorites = ret.TotalCount;
                    iLoadFavorites += ret.CurrentCount;
                    isCompleted = iLoadFavorites < iTotalFavorites ? false:true;

                    // A first-page reply replaces whatever was shown.
                    data.clear();
                    data.addAll(ret.Data);
                    adapter.notifyDataSetChanged();

                    currentPage ++; //下一页的翻页
                    isLoading = false; //刷新状态改为flase，才可以再次刷新
                }
                catch (HiDataException ex) {
                    showToast(ex.Message);
                    // On a server-side error the list is emptied, so the empty view appears below.
                    data.clear();
                    adapter.notifyDataSetChanged();
                }
                catch (Exception ex) {
                    showToast(ex.getMessage());
                }
                break;
            case REQUEST_DELETE_FAVORITE:
                try {
                    boolean isDeleted = DataParser.getDeleteFavoriteResult(content);
                    if (isDeleted)
                    {
                        showToast("删除成功！");
                        // Reloads from page one so the deleted items disappear and the counters
                        // start again.
                        getData(true);
                    }
                }
                catch (HiDataException ex) {
                    showToast(ex.Message);
                    data.clear();
                    adapter.notifyDataSetChanged();
                }
                catch (Exception ex) {
                    showToast(ex.getMessage());
                }
                break;
        }

        // Runs for every request code: the empty view shows whenever no rows remain.
        findViewById(R.id.emptyView).setVisibility(data.size() > 0?View.GONE:View.VISIBLE);
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        closeProgressDlg();
        // Clearing isLoading lets the next bottom scroll retry the request.
        isLoading = false;
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        closeProgressDlg();
        // Clears isLoading for the same reason as a timeout, so paging can be retried.
        isLoading = false;
        showToast(ErrorMsg);
    }

    class FavoriteDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader imageLoader;
        private DisplayImageOptions option;

        public FavoriteDataAdapter(){
            mInflater = LayoutInflater.from(MyFavoritesActivity.this);
            imageLoader = ImageLoader.getInstance();
            // default_pic is shown for an empty URI, while loading and on failure. Downloaded
            // images are cached on disk.
            option = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.default_pic) //设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnLoading(R.drawable.default_pic) //设置图片加载/解码过程中显示的图片
                    .showImageOnFail(R.drawable.default_pic) //设置图片加载/解码过程中错误时候显示的图片
                    .cacheOnDisk(true) //设置下载的图片是否缓存在SD卡中
                    .build();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.ly_favorite_item, null);
            }

            FavoriteVo bean = data.get(i);
            if (bean != null){
                TextView titleTextView = ViewHolder.findViewById(convertView, R.id.titleTextView);
                titleTextView.setText(bean.ProductName);

                TextView priceTextView = ViewHolder.findViewById(convertView, R.id.priceTextView);
                // Price is shown with a yen sign and the value's own toString.
                priceTextView.setText("¥" + bean.RankPrice.toString());

                ImageView posterImageView = ViewHolder.findViewById(convertView, R.id.posterImageView);
                imageLoader.displayImage(bean.ProductImage, posterImageView, option);

                TouchCheckBox selectCheckBox = ViewHolder.findViewById(convertView, R.id.selectedCheckBox);
                // Check boxes appear only in edit mode. Their checked state comes from the item,
                // so recycled rows show the right selection.
                if (isEditting == true)
                {
                    selectCheckBox.setVisibility(View.VISIBLE);
                    selectCheckBox.setChecked(bean.IsSelected);
                    // Lets the shared listener map the box back to its data index.
                    selectCheckBox.setTag(i);
                    selectCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
                }
                else
                {
                    selectCheckBox.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }
}
