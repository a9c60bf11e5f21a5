/*
 * Shows the first page of a two-page snap view for a group purchase: the product, the group's
 * status, a live countdown and the member list. The constructor looks up the views and builds an
 * HttpUtil whose callbacks hide the loading spinner. For the member request, the success callback
 * parses the reply, passes the product id and the parsed object to the registered listener, then
 * fills the views. While the group is in progress, a Timer thread posts a message each second to a
 * Handler that redraws the remaining time and decrements the shared restTime counter.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupMemberVo;
import com.evtavio.mobile.entities.MemberListVo;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MyGroupDetailPageOne implements CompatibleTwoPageView.McoySnapPage
{
    private Context context;
    private View    rootView;

    private ImageLoader imageLoader;
    private HiApplication app;
    private HttpUtil http;

    private LinearLayout layoutMerberTip1;
    private LinearLayout layoutMerverTip2;
    private LinearLayout layoutMembers;
    private ImageView imgSuccessFlag;
    private ScrollView mScrollView;
    private ImageView imgProductPhoto;
    private TextView tvProductName;
    private TextView tvProductPrice;
    private TextView tvRestTime;
    private TextView tvPersonDis;
    private TextView tvGroupRule;

    private RelativeLayout layoutProductDiscuss;
    private BadgeView tvDiscussCount;

    private View lyLoading;
    private WhorlView whorlView;

    /**
     * Request code sent with getData, so OnSuccess can tell which request a reply belongs to.
     */
    private static final int REQUEST_GROUP_MEMBER = 5522;
    /**
     * Message code the timer task posts to the handler on each tick.
     */
    private static final int UPDATE_TIEM = 2185;

    /**
     * Seconds per hour and per minute, used by formatTime to split a second count.
     */
    private static final int HOUR_CEIL = 60 * 60;
    private static final int MINUTE_CEIL = 60;

    private Timer timer;
    /**
     * Seconds left in an in-progress group; read on the timer thread and decremented on the
     * handler's thread.
     */
    private int restTime;

    private String productId;

    /**
     * Avatar options for member rows: the same placeholder is used for an empty URI, while loading
     * and on failure, and images are cached on disc.
     */
    DisplayImageOptions option = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.participants)
            .showImageOnLoading(R.drawable.participants)
            .showImageOnFail(R.drawable.participants)
            .cacheOnDisc(true)
            .build();

    /**
     * Same scheme as option, but for the product photo with its own default image.
     */
    DisplayImageOptions productOption = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_product_img)
            .showImageOnLoading(R.drawable.default_product_img)
            .showImageOnFail(R.drawable.default_product_img)
            .cacheOnDisc(true)
            .build();

    private TimerTask task = new TimerTask()
    {

        @Override
        public void run()
        {
            // Ticks post only while restTime is zero or more, so the text counts down to 0
            // seconds. Starting at 2, it shows 2, 1, 0; the next tick sees -1 and cancels the
            // timer.
            if (restTime >= 0)
            {
                handler.sendEmptyMessage(UPDATE_TIEM);
            }
            else
            {
                timer.cancel();
            }
        }
    };

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * this page; the view update stays on that thread instead of the timer thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case UPDATE_TIEM:
                {
                    tvRestTime.setText("还剩" + formatTime(restTime));
                    // The decrement happens after drawing, so the first tick shows the full
                    // RemainTime.
                    restTime--;
                    break;
                }
            }
        }
    };

    public MyGroupDetailPageOne(Context context, View rootView, HiApplication app)
    {
        this.context = context;
        this.rootView = rootView;
        this.app = app;
        imageLoader = ImageLoader.getInstance();
        registerComponent();
    }

    private void registerComponent()
    {

        mScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        imgProductPhoto = (ImageView) rootView.findViewById(R.id.img_product_photo);
        tvProductName = (TextView) rootView.findViewById(R.id.tv_product_name);
        tvProductPrice = (TextView) rootView.findViewById(R.id.tv_product_price);
        tvRestTime = (TextView) rootView.findViewById(R.id.tv_time_rest);
        tvPersonDis = (TextView) rootView.findViewById(R.id.tv_person_dis);
        layoutMerberTip1 = (LinearLayout) rootView.findViewById(R.id.layout_member_tip_suc);
        layoutMerverTip2 = (LinearLayout) rootView.findViewById(R.id.layout_member_tip_ing);
        layoutMembers = (LinearLayout) rootView.findViewById(R.id.layout_members);
        imgSuccessFlag = (ImageView) rootView.findViewById(R.id.img_success_flag);
        tvGroupRule = (TextView) rootView.findViewById(R.id.tv_group_rule);

        layoutProductDiscuss = (RelativeLayout) rootView.findViewById(R.id.layout_product_discuss);
        tvDiscussCount = (BadgeView) rootView.findViewById(R.id.tv_discuss_count);

        layoutProductDiscuss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the product review page in a WebViewActivity. productId is set only in
                // refreshUI; before a reply arrives, string concatenation puts the text null into
                // the query.
                String url = app.getAppConfig().RestfulServer + "/AppShop/ProductReview.aspx?productId=" + productId;
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webUrl", url);
                context.startActivity(intent);

            }
        });

        lyLoading = rootView.findViewById(R.id.lyLoading);
        // The loading overlay is optional in the layout; whorlView is looked up only when the
        // overlay exists.
        if (lyLoading != null)
        {
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        }

        http = new HttpUtil(context, new HttpUtil.HttpEventListener()
        {
            @Override
            public void OnTimeOut(int RequestCode)
            {
                closeProgressDlg();
                Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnError(int RequestCode, int ErrorCode, String ErrorMsg)
            {
                closeProgressDlg();
                Toast.makeText(context, ErrorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnSuccess(int RequestCode, String content)
            {
                // Every outcome hides the spinner first, so a failed request never leaves it
                // running.
                closeProgressDlg();

                Log.i("Tag", content);
                switch (RequestCode)
                {
                    case REQUEST_GROUP_MEMBER:
                    {
                        try
                        {
                            // A parse failure, or any exception thrown later in this block, is
                            // caught below and shown as a toast with the exception's message.
                            GroupMemberVo memberVo = DataParser.getGroupMember(content);

                            // The listener receives the id and the whole object before the views
                            // are filled. If no listener has been set, the call throws here and
                            // ends up in the catch as well.
                            listener.onGetProductId(memberVo.ProductId);

                            listener.onGetGroupDetail(memberVo);

                            refreshUI(memberVo);

                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                        break;
                    }
                }
            }
        });
    }

    private void refreshUI(GroupMemberVo memberVo)
    {
        productId = memberVo.ProductId;

        imageLoader.displayImage(memberVo.ProductImage, imgProductPhoto, productOption);
        tvProductName.setText(memberVo.ProductName);
        tvProductPrice.setText("¥" + memberVo.FightPrice);
        tvGroupRule.setText("活动规则：邀请" + memberVo.MaxJoinCount + "人即可成团，人数不足自动退款。");

        //0  进行中   1 团成功   2 结束（失败）
        if(memberVo.GroupStatus.equals("0"))
        {
            // RemainTime is a count of seconds, as formatTime reads it; the timer's zero delay
            // makes the first tick immediate, then one per second.
            restTime = memberVo.RemainTime;
            timer = new Timer();
            timer.schedule(task, 0, 1000);
            listener.canCallFriend(true);
            // The timer is handed to the listener so the owner can cancel the countdown from
            // outside this page.
            listener.onGetTimer(timer);
            imgSuccessFlag.setVisibility(View.GONE);

        }
        else if(memberVo.GroupStatus.equals("1"))
        {
            tvRestTime.setText("成团时间 " + memberVo.CreateTime);
            listener.canCallFriend(false);
            imgSuccessFlag.setVisibility(View.VISIBLE);
            imgSuccessFlag.setImageResource(R.drawable.image_group_success);
        }
        else if(memberVo.GroupStatus.equals("2"))
        {
            tvRestTime.setText(memberVo.GroupStatusText);
            listener.canCallFriend(false);
            imgSuccessFlag.setVisibility(View.VISIBLE);
            imgSuccessFlag.setImageResource(R.drawable.image_group_failure);
        }
        else
        {
            tvRestTime.setText(memberVo.GroupStatusText);
            listener.canCallFriend(false);
            imgSuccessFlag.setVisibility(View.GONE);
        }

        // MaxJoinCount arrives as text; a non-numeric value throws NumberFormatException, which
        // OnSuccess catches.
        int maxMembers = Integer.parseInt(memberVo.MaxJoinCount);
        int hasJoin = memberVo.GroupMembers.size();

        //活动是否成功 分界
        if(memberVo.GroupStatus.equals("0"))
        {
            layoutMerberTip1.setVisibility(View.GONE);
            layoutMerverTip2.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutMerberTip1.setVisibility(View.VISIBLE);
            layoutMerverTip2.setVisibility(View.GONE);
        }

        // Open places equal capacity minus members so far, e.g. MaxJoinCount "5" with 3 members
        // shows "2". The result goes negative if the list exceeds capacity.
        tvPersonDis.setText((maxMembers - hasJoin) + "");

        // Rows are appended without clearing layoutMembers, so a second reply adds its rows after
        // the existing ones.
        for (int i = 0; i < hasJoin; i++)
        {
            View memberView = inflate(R.layout.ly_my_group_detail_member);
            RoundedImageView imgMemberPhoto = (RoundedImageView) memberView.findViewById(R.id.img_member_photo);
            ImageView imgCaptainFlag = (ImageView) memberView.findViewById(R.id.img_captain_flag);
            ImageView imgCircle = (ImageView) memberView.findViewById(R.id.img_circlr);

            TextView tvMemberName = (TextView) memberView.findViewById(R.id.tv_member_name);
            TextView tvJoinTime = (TextView) memberView.findViewById(R.id.tv_join_time);
            TextView tvMemberPosition = (TextView) memberView.findViewById(R.id.tv_member_position);

            MemberListVo memberBean = memberVo.GroupMembers.get(i);

            imageLoader.displayImage(memberBean.HeadImage, imgMemberPhoto, option);
            tvMemberName.setText(memberBean.NickName);
            tvJoinTime.setText(memberBean.JoinTime);

            // The first member in the list is shown as the captain, with the captain icon and the
            // ring.
            if (i == 0)
            {
                tvMemberPosition.setText("团长");
                imgCaptainFlag.setImageResource(R.drawable.icon_captain);
                imgCircle.setVisibility(View.VISIBLE);
            }
            else
            {
                tvMemberPosition.setText("参团");
                imgCaptainFlag.setVisibility(View.GONE);
                imgCircle.setVisibility(View.GONE);
            }


            layoutMembers.addView(memberView);

        }


    }

    /**
     * Turns seconds into Chinese hour/minute/second text. 3725 gives hour 1, minute (3725-3600)/60
     * = 2, second 5, so "1小时02分钟05秒". 125 gives "2分钟05秒", and 45 gives "45秒".
     */
    private String formatTime(int time)
    {
        StringBuilder sb = new StringBuilder();

        DecimalFormat df = new DecimalFormat("00");

        int hour = time / HOUR_CEIL;
        int minute, second;
        // Minutes and seconds are padded to two digits only when an hour part leads. Below an
        // hour, the minute keeps its own width and only the seconds are padded.
        if (hour > 0)
        {
            sb.append(hour + "小时");
            minute = (time - hour * HOUR_CEIL) / MINUTE_CEIL;
            second = time - hour * HOUR_CEIL - minute * MINUTE_CEIL;
            sb.append(df.format(minute) + "分钟" + df.format(second) + "秒");
        }
        else
        {
            minute = (time - hour * HOUR_CEIL) / (MINUTE_CEIL);
            if (minute > 0)
            {
                second = time - hour * HOUR_CEIL - (minute * MINUTE_CEIL);
                sb.append(minute + "分钟" + df.format(second) + "秒");
            }
            else
            {
                second = time - hour * HOUR_CEIL - (minute * MINUTE_CEIL);
                sb.append(second + "秒");
            }
        }

        return sb.toString();
    }

    /**
     * Assumes lyLoading and whorlView exist; synchronized with closeProgressDlg so start and stop
     * calls on the same page don't interleave.
     */
    protected synchronized void showProgressDlg()
    {
        lyLoading.setVisibility(View.VISIBLE);
        whorlView.start();
    }

    protected synchronized void closeProgressDlg()
    {
        whorlView.stop();
        // INVISIBLE rather than GONE keeps the overlay's space in the layout.
        lyLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the spinner and starts the member request; the reply arrives in the HttpUtil listener
     * built in registerComponent.
     */
    public void getData(String url)
    {
        showProgressDlg();
        http.get(url, REQUEST_GROUP_MEMBER, -1);
    }

    private OnCallbackListener listener;

    public void setOnCallbakcListener(OnCallbackListener listener)
    {
        this.listener = listener;
    }

    /**
     * Callbacks to the owner of this page: the product id, the parsed detail, the countdown timer,
     * and whether inviting friends is allowed.
     */
    public interface OnCallbackListener
    {
        void onGetProductId(String productId);

        void onGetGroupDetail(GroupMemberVo memberVo);

        void onGetTimer(Timer timer);

        /**
         * Receives true only when GroupStatus is "0" (in progress), and false for every other
         * status.
         */
        void canCallFriend(boolean isShow);
    }

    @Override
    public View getRootView()
    {
        return this.rootView;
    }

    @Override
    public boolean isAtTop()
    {
        return false;
    }

    @Override
    public boolean isAtBottom()
    {
        // Compares the bottom of the visible window with the content height. scrollY 400 plus
        // height 800 against content 1200 gives true. The ScrollView needs a child at index 0.
        int scollY = mScrollView.getScrollY();
        int height = mScrollView.getHeight();
        int scrollViewMeasuredHeight = mScrollView.getChildAt(0).getMeasuredHeight();

        if ((scollY + height) >= scrollViewMeasuredHeight)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private View inflate(int resId)
    {
        // Inflated without a parent, so the row's XML layout_ attributes are dropped; addView then
        // gives it default LinearLayout params.
        return LayoutInflater.from(context).inflate(resId, null);
    }
}
