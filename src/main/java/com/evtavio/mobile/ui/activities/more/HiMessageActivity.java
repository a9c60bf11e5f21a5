/*
 * Lists messages stored in the local tMessage table, twenty rows per page and newest first, for
 * user id 0 plus the signed-in member, with an optional customer-service row pinned on top.
 * initData builds that row when the preference enables the chat service, attaches the footer and
 * adapter, installs a scroll listener that calls nextPageData at the end of the list, and loads
 * the first page. nextPageData appends rows to the shared data list and updates the paging state
 * (totalRecordCount, isCompleted, isLoading) that the scroll listener reads. Tapping a row opens
 * the chat, a product detail or a web page; the delete action wipes the table after confirmation.
 */
package com.evtavio.mobile.ui.activities.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.database.tMessage;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.core.MQManager;
import com.meiqia.core.bean.MQMessage;
import com.meiqia.core.callback.OnGetMessageListCallback;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HiMessageActivity extends BaseActivity{
    /**
     * Backing list for MessageAdapter; the customer-service row, when present, sits at index 0 and
     * database rows follow in page order.
     */
    private List<tMessage> data;
    private MessageAdapter adapter;
    private MyListView messagesListView;
    private View view_listview_footer;
    /**
     * Number of database rows loaded so far, used as the offset of the next query; the pinned
     * service row is not counted.
     */
    private int totalRecordCount = 0;
    /**
     * Set when a page returns fewer than 20 rows; the scroll listener then stops requesting pages
     * and only shows the completed toast.
     */
    private boolean isCompleted = false;
    /**
     * Blocks a second page load from the scroll listener while one is in progress; nextPageData
     * clears it at its end.
     */
    private boolean isLoading = false;
    private View messageEmptyView;
    /**
     * Content and timestamp of the chat message read back from the chat SDK's local store in
     * initData.
     */
    private String mqLastMessage;
    private long mqLastMessageTime;
    private MQManager mqManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.deleteAllTextView:
                clearHistoryMessage();
                break;
            default:
                break;
        }
    }

    /**
     * After the user confirms, deletes every tMessage row, not only those for the current user,
     * and empties data in place; the pinned service row is removed from the list too, so the empty
     * view is shown.
     */
    private void clearHistoryMessage() {
        AlertDialog dialog = new AlertDialog.Builder(HiMessageActivity.this).
                setTitle(R.string.app_name).
                setMessage("删除所有消息吗？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Delete().from(tMessage.class).execute();
                        data.clear();
                        adapter.notifyDataSetChanged();
                        messageEmptyView.setVisibility(View.VISIBLE);
                    }
                }).setNegativeButton("取消", null).create();
        dialog.show();
    }

    @Override
    protected void initViews() {
        messageEmptyView=findViewById(R.id.messageEmptyView);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.deleteAllTextView).setOnClickListener(this);
        messagesListView=(MyListView)findViewById(R.id.gvData);
        // Inflated without a parent because initData attaches it with addFooterView, before
        // setAdapter is called.
        view_listview_footer = LayoutInflater.from(this).inflate(R.layout.list_footer, null);
    }

    /**
     * Runs a synchronous query for rows whose userId is 0, plus the stored member's UID when there
     * is one, ordered by Id descending, skipping totalRecordCount rows and taking at most 20. With
     * 45 matching rows, three calls return 20, 20 and 5; totalRecordCount goes 20, 40, 45 and only
     * the third call sets isCompleted.
     */
    private void nextPageData() {
        List<tMessage> ret;
        UserInfoVo member =Preferences.getMemberinfo();
        if(member!=null){
            ret = new Select().from(tMessage.class).where("userId = 0 or userId ="+member.UID).orderBy("Id desc").offset(totalRecordCount).limit(20).execute();
        }else {
            ret = new Select().from(tMessage.class).where("userId = 0").orderBy("Id desc").offset(totalRecordCount).limit(20).execute();
        }

        data.addAll(ret);
        adapter.notifyDataSetChanged();

        if(ret.size() < 20){
            totalRecordCount += ret.size();
            isCompleted = true;
        }
        else{
            totalRecordCount += 20;
            isCompleted = false;
        }

        // Checks the adapter count, so a pinned service row alone keeps the list visible even when
        // the table holds no rows.
        if(adapter.getCount()> 0){
            messagesListView.setVisibility(View.VISIBLE);
            messageEmptyView.setVisibility(View.GONE);
        }
        else{
            messagesListView.setVisibility(View.GONE);
            messageEmptyView.setVisibility(View.VISIBLE);
        }

        if(isCompleted)
            view_listview_footer.setVisibility(View.INVISIBLE);
        else
            view_listview_footer.setVisibility(View.VISIBLE);

        ((TextView)view_listview_footer.findViewById(R.id.textview_fotter_text)).setText(getString(R.string.data_load_complate));
        // The footer text above switches back from the loading text to the completed text;
        // clearing isLoading here is what lets a later scroll request another page.
        closeProgressDlg();
        isLoading = false;
    }

    @Override
    protected void initData() {
        Log.i("Tag", Preferences.isSupportMQServcie() +">>>>>>>isSupportMQServcie");
        data = new ArrayList<>();
        // The service row is built only when the preference enables the chat service; its content
        // and time start empty so the row can render before the SDK fills them.
        if (Preferences.isSupportMQServcie()) {
            final tMessage t = new tMessage();
            t.content = "";
            t.createdAt = null;
            t.status = 1;
            t.isMQ = true;
            t.title = "美洽客服";
            mqManager = MQManager.getInstance(HiMessageActivity.this);
            //获取消息记录
            mqManager.getMQMessageFromDatabase(System.currentTimeMillis(), 1, new OnGetMessageListCallback() {
                @Override
                public void onSuccess(List<MQMessage> list) {
                    for (MQMessage message : list) {
                        mqLastMessage = message.getContent();
                        mqLastMessageTime = message.getCreated_on();
                        t.content = mqLastMessage;
                        t.createdAt = new Date(mqLastMessageTime);
                    }
                }

                @Override
                public void onFailure(int i, String s) {
                    showToast("美洽获取信息失败");
                }
            });
            data.add(t);
        }

        // Paging restarts from the first database row each time initData runs.
        totalRecordCount = 0;
        adapter = new MessageAdapter();

        messagesListView.addFooterView(view_listview_footer);
        messagesListView.setAdapter(adapter);
        messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Triggers when scrolling stops or flings and the last visible position is the
                // last list position, which counts the footer, so the user has reached the bottom.
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && ((messagesListView.getLastVisiblePosition()) == messagesListView.getCount() - 1)) {
                    if (isCompleted) {
                        showToast(R.string.data_load_complate);
                        view_listview_footer.setVisibility(View.INVISIBLE);
                    } else {
                        // isLoading keeps repeated scroll events from starting overlapping page
                        // loads.
                        if (!isLoading) {
                            isLoading = true;
                            showToast(R.string.data_load_next);
                            ((TextView) view_listview_footer.findViewById(R.id.textview_fotter_text)).setText(getString(R.string.data_load_isloading));
                            view_listview_footer.setVisibility(View.VISIBLE);
                            nextPageData();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                messagesListView.setFirstItemIndex(firstVisibleItem);
            }
        });

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the footer view reports a negative id
                if (id < 0) {
                    return;
                }
                // The id equals the adapter position because getItemId returns position, so it
                // indexes data directly, including the service row at 0.
                tMessage t_message = data.get((int) id);
                if (t_message != null) {
                    if (t_message.isMQ) {
                        // The chat opens only with a valid access token; otherwise the login
                        // screen starts with request code 200 and a prompt toast is shown.
                        if (AppUtils.IsValidAccessToken()) {
                            UserInfoVo member = Preferences.getMemberinfo();
                            HashMap<String, String> clientInfo = new HashMap<String, String>();
                            Intent mqIntent;
                            // A stored member sends its real name as client info and its UID as
                            // the customized id; without one the chat opens with an empty
                            // client-info map.
                            if (member != null) {
                                clientInfo.put("name", member.realName);
                                mqIntent = new MQIntentBuilder(HiMessageActivity.this).setClientInfo(clientInfo).setCustomizedId(member.UID).build();
                            } else {
                                mqIntent = new MQIntentBuilder(HiMessageActivity.this).setClientInfo(clientInfo).build();
                            }
                            startActivity(mqIntent);
                        } else {
                            Intent intent = new Intent(HiMessageActivity.this, UserLoginActivity.class);
                            startActivityForResult(intent, 200);
                            showToast(R.string.toast_login_prompts);
                        }
                    }
                    else {
                        // Type 4 opens the product page with typeContent as the product id; every
                        // other type passes typeContent to the web view as its URL.
                        if (t_message.getType() == 4) {
                            Intent intent = new Intent(HiMessageActivity.this, ProductDetailActivity.class);
                            intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, t_message.getTypeContent());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(HiMessageActivity.this, WebViewActivity.class);
                            intent.putExtra("webUrl", t_message.getTypeContent());
                            startActivity(intent);
                        }
                        // Marks the row read and saves it, so the unread dot disappears now and
                        // stays hidden on later loads.
                        t_message.status = 1;
                        t_message.save();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        nextPageData();
    }

    /**
     * Formats as year/month/day and 24-hour time, so five past two in the afternoon renders its
     * time part as 14:05.
     */
    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(date);
    }

    /**
     * Adapter over the activity's data list; its count covers only data, while the footer added to
     * the list view is counted by the list itself.
     */
    class MessageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public MessageAdapter(){
            this.mInflater = LayoutInflater.from(HiMessageActivity.this);
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns null; callers use the position against data instead, as the click listener
            // does with the id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list passes one back, which is why every field below,
            // including an empty time and a hidden dot, is set on each call.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ly_message_item, null);
            }

            tMessage t_message = data.get(position);
            if (t_message != null) {
                TextView titleTextView = ViewHolder.findViewById(convertView, R.id.titleTextView);
                titleTextView.setText(t_message.title);
                TextView contentTextView = ViewHolder.findViewById(convertView, R.id.contentTextView);
                contentTextView.setText(t_message.content);

                ImageView newImageView = ViewHolder.findViewById(convertView, R.id.newPointImageView);
                // Status 0 means unread and shows the dot; the service row is created with status
                // 1, so it never shows one.
                if (t_message.status == 0)
                    newImageView.setVisibility(View.VISIBLE);
                else
                    newImageView.setVisibility(View.INVISIBLE);

                TextView tvCreateTime = ViewHolder.findViewById(convertView, R.id.tv_create_time);
                if (t_message.createdAt != null) {
                    tvCreateTime.setText(formatDate(t_message.createdAt));
                } else {
                    tvCreateTime.setText("");
                }

                // The service row always gets the service icon; other rows pick an icon by type 1
                // to 4, and any other type leaves the icon unchanged.
                int type = 1;
                if(!t_message.isMQ){
                    type = t_message.getType();
                }

                ImageView typeImageView = ViewHolder.findViewById(convertView, R.id.typeImageView);
                if(t_message.isMQ){
                    typeImageView.setImageResource(R.drawable.icon_service);
                }else {
                    switch (type) {
                        case 1:
                            typeImageView.setImageResource(R.drawable.icon_message_type_link);
                            break;
                        case 2:
                            typeImageView.setImageResource(R.drawable.icon_message_type_special);
                            break;
                        case 3:
                            typeImageView.setImageResource(R.drawable.icon_message_type_party);
                            break;
                        case 4:
                            typeImageView.setImageResource(R.drawable.icon_message_type_product);
                            break;
                        default:
                            break;
                    }
                }
            }
            return convertView;
        }
    }
}
