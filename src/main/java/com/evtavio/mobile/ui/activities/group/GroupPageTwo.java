/*
 * Drives the second, lower page of a two-page product view: a WebView showing either the product
 * details or its consultations page, chosen by a radio group. Two buttons open the consultation
 * screen and scroll everything back to the top. The constructor looks up the views and configures
 * the WebView, then getData must supply the product id that the radio listener and the
 * consultation button read later. isAtTop and isAtBottom report the WebView position to
 * CompatibleTwoPageView through the McoySnapPage interface, and goTop drives that container and
 * the top page's ScrollView.
 */
package com.evtavio.mobile.ui.activities.group;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.ui.activities.products.ProductConsultationActivity;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.ysc.i5cc.R;

public class GroupPageTwo implements CompatibleTwoPageView.McoySnapPage {
    private HiApplication app;
    private ImageView imgConsole;
    private ImageView imgGoTop;
    private Context context;
    private String productId;
    /**
     * Created on the thread that builds this object, so runnables posted from the JavaScript
     * bridge run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    private WebView mWebView;
    private Scroller mScroller;
    private RadioButton rbProductDetail;
    private RadioButton rbProductDiscuss;
    private String discussCount;
    private RadioGroup rgGroup;
    private BadgeView bvDiscussCount;
    private View lyLoading;
    private View rootView;
    private WhorlView whorlView;

    /**
     * rootView must hold every view looked up in registerComponent, and must be a direct child of
     * a CompatibleTwoPageView for goTop to work.
     */
    public GroupPageTwo(Context context, View rootView, HiApplication app) {
        this.context = context;
        this.rootView = rootView;
        this.app = app;
        mScroller = new Scroller(context);
        registerComponent();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void registerComponent() {
        mWebView = (WebView) rootView.findViewById(R.id.web_view);
        rbProductDetail = (RadioButton) rootView.findViewById(R.id.viewProductDetailTextView);
        rbProductDiscuss = (RadioButton) rootView.findViewById(R.id.consultationProductTextView);
        bvDiscussCount = (BadgeView) rootView.findViewById(R.id.consultationCountTextView);
        imgConsole = (ImageView) rootView.findViewById(R.id.img_console);
        imgGoTop = (ImageView) rootView.findViewById(R.id.img_go_top);

        imgConsole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConsoleAction();
            }
        });

        imgGoTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTop();
            }
        });


        rgGroup = (RadioGroup) rootView.findViewById(R.id.rg_group);

        // Each tab rebuilds its URL from the current productId. Before getData the id is null, and
        // string concatenation appends the text "null".
        rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.viewProductDetailTextView) {
                    String url = app.getAppConfig().RestfulServer
                            + "/AppShop/ProductDetails.aspx?productId="
                            + productId;
                    Log.i("Tag", url);
                    mWebView.loadUrl(url);
                }
                if (checkedId == R.id.consultationProductTextView) {
                    String url = app.getAppConfig().RestfulServer
                            + "/AppShop/ProductDetailsConsultations.aspx?productId="
                            + productId;
                    Log.i("Tag", url);
                    mWebView.loadUrl(url);
                }
            }
        });

        // Every link opens in this same WebView rather than being handed to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // A page with a certificate error is not shown; cancel aborts its load.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {


                // The loading overlay is shown for each page load and hidden again in
                // onPageFinished.
                showProgressDlg();

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                closeProgressDlg();

                super.onPageFinished(view, url);
                // Calls the loaded page's init() function once the page has finished.
                view.loadUrl("javascript:init();");
                view.requestFocus();
            }
        });


        WebSettings webSettings = mWebView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(false);
        // LOAD_NO_CACHE makes every tab switch fetch the page from the server again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        /* Android与js交互 */
        mWebView.addJavascriptInterface(new Object() {
            public void clickOnAndroid() {
                mHandler.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:wave()");
                    }
                });
            }
        }, "demo");

        lyLoading = rootView.findViewById(R.id.lyLoading);
        if (lyLoading != null) {
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        }
    }

    /**
     * Scrolls back in three chained steps: the WebView to 0, then the two-page container to its
     * first page, then the top page's ScrollView to 0. Each step lasts scrollY/7 milliseconds, so
     * 700 px takes 100 ms and a view already at the top takes 0 ms. The casts require the parent
     * to be a CompatibleTwoPageView whose first child is a RelativeLayout with a ScrollView as its
     * first child.
     */
    private void goTop() {
        final CompatibleTwoPageView pageView = (CompatibleTwoPageView) rootView.getParent();
        RelativeLayout topView = (RelativeLayout) pageView.getChildAt(0);
        final ScrollView mScrollView = (ScrollView) topView.getChildAt(0);
        final ValueAnimator scrollViewAnimator = ValueAnimator.ofInt(mScrollView.getScrollY(), 0);
        // The duration is fixed when goTop is called, before the web and page animations run.
        scrollViewAnimator.setDuration(mScrollView.getScrollY() / 7);
        scrollViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int sScroolY = (Integer) valueAnimator.getAnimatedValue();
                mScrollView.scrollTo(0, sScroolY);
            }
        });
        final ValueAnimator pageAnimator = ValueAnimator.ofInt(pageView.getScrollY(), 0);
        pageAnimator.setDuration(pageView.getScrollY() / 7);
        pageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int sScroolY = (Integer) valueAnimator.getAnimatedValue();
                // The animated value is not used. pageView.goTop runs on every frame, and
                // setCanGotop stays false until the end listener sets it back to true.
                pageView.goTop();
                pageView.setCanGotop(false);
            }
        });
        pageAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                pageView.setCanGotop(true);
                scrollViewAnimator.start();
            }
        });
        final ValueAnimator webAnimator = ValueAnimator.ofInt(mWebView.getScrollY(), 0);
        webAnimator.setDuration(mWebView.getScrollY() / 7);
        webAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int webScrollY = (Integer) valueAnimator.getAnimatedValue();
                mWebView.scrollTo(0, webScrollY);
            }
        });
        // When the WebView reaches the top, the page animation starts, and its own end listener
        // then starts the ScrollView animation.
        webAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                pageView.setCanGotop(true);
                pageAnimator.start();
            }
        });
        webAnimator.start();
    }

    private void onConsoleAction() {
        // Does nothing until getData has supplied a product id.
        if (productId != null) {
            Intent intent = new Intent(context, ProductConsultationActivity.class);
            intent.putExtra(ProductConsultationActivity.INTENT_PARAM_ID, productId);
            context.startActivity(intent);
        }
    }

    /**
     * 显示加载对话框
     */
    protected synchronized void showProgressDlg() {
        // Needs lyLoading and whorlView to be present in rootView.
        lyLoading.setVisibility(View.VISIBLE);
        whorlView.start();
    }

    /**
     * 关闭加载对话框
     */
    protected synchronized void closeProgressDlg() {

        whorlView.stop();
        lyLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the id and the count, shows the count on the badge and loads the details page
     * directly, without changing which radio button is checked.
     */
    public void getData(String productId, String discussCount) {
        this.productId = productId;
        this.discussCount = discussCount;
        bvDiscussCount.setText(discussCount);
        String url = app.getAppConfig().RestfulServer
                + "/AppShop/ProductDetails.aspx?productId="
                + productId;
        mWebView.loadUrl(url);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean isAtTop() {
        // The page counts as at the top when the WebView is not scrolled down; isAtBottom always
        // answers false.
        int scrollY = mWebView.getScrollY();
        return scrollY <= 0;
    }

    @Override
    public boolean isAtBottom() {
        return false;
    }
}
