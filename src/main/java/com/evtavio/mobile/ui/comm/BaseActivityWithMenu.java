/*
 * Gives activities a pop-up navigation menu anchored under a view. showMenu toggles it: a call
 * while the menu is showing dismisses it, and otherwise a fresh PopupWindow is built. Tapping an
 * entry passes a tab index from 0 to 3 to the application's goHome and closes the menu; Back or a
 * touch on the menu also closes it. mainMenuWin is the state shared by all of these handlers.
 */
package com.evtavio.mobile.ui.comm;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.ysc.i5cc.R;

public class BaseActivityWithMenu extends BaseActivity {
    /**
     * The current menu window; null before first use and after a touch dismisses it.
     */
    private PopupWindow mainMenuWin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    protected void showMenu(View v) {
        if (mainMenuWin != null && mainMenuWin.isShowing()) {
            mainMenuWin.dismiss();
        } else {
            // A new view and window are built every time the menu opens.
            View menuView = this.getLayoutInflater().inflate(R.layout.ly_nav_menu, null);
            menuView.findViewById(R.id.tvMenuHome).setOnClickListener(onNavMenuClickListener);
            menuView.findViewById(R.id.tvMenuCategory).setOnClickListener(onNavMenuClickListener);
            menuView.findViewById(R.id.tvMenuShoppingCert).setOnClickListener(onNavMenuClickListener);
            menuView.findViewById(R.id.tvMenuProfile).setOnClickListener(onNavMenuClickListener);

            // The last argument makes the popup focusable so it receives key events such as Back.
            mainMenuWin = new PopupWindow(menuView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            mainMenuWin.setOutsideTouchable(true);
            mainMenuWin.setAnimationStyle(R.style.AnimationFade);			// 设置动画
            mainMenuWin.setFocusable(true);
            mainMenuWin.setBackgroundDrawable(null);
            // Lets the content view take focus, so its key listener sees the Back key.
            menuView.setFocusableInTouchMode(true);
            menuView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (mainMenuWin != null && mainMenuWin.isShowing()) {
                            mainMenuWin.dismiss();
                        }
                        // Back is consumed even if the menu is already closed; other keys pass
                        // through.
                        ret = true;
                    }
                    return ret;
                }
            });

            menuView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mainMenuWin != null && mainMenuWin.isShowing()) {
                        mainMenuWin.dismiss();
                        mainMenuWin = null;
                    }
                    // Returns false, so the touch is not consumed here.
                    return false;
                }
            });

            // Offsets the menu 85 px left and 2 px down from the anchor's bottom-left corner, then
            // fixes its height to the measured content height once shown.
            mainMenuWin.showAsDropDown(v, -85, 2);
            mainMenuWin.setHeight(mainMenuWin.getContentView().getMeasuredHeight());
            mainMenuWin.update();
        }
    }

    /**
     * Maps each entry to an index for goHome: home 0, category 1, cart 2, profile 3. An unknown id
     * only closes the menu.
     */
    private View.OnClickListener onNavMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvMenuHome:
                    ((HiApplication) (getApplication())).goHome(0);
                    break;
                case R.id.tvMenuCategory:
                    ((HiApplication) (getApplication())).goHome(1);
                    break;
                case R.id.tvMenuShoppingCert:
                    ((HiApplication) (getApplication())).goHome(2);
                    break;
                case R.id.tvMenuProfile:
                    ((HiApplication) (getApplication())).goHome(3);
                    break;
                default:
            }

            if (mainMenuWin != null && mainMenuWin.isShowing()) {
                mainMenuWin.dismiss();
            }
        }
    };
}
