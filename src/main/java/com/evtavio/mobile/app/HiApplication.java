/*
 * Sets up shared services once at process start and keeps a reference to the main screen so other
 * code can return to it. Preferences is initialised here, before any activity runs; its static
 * setters depend on that.
 */
package com.evtavio.mobile.app;

import android.app.Application;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.evtavio.mobile.entities.AppConfig;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HiApplication extends Application {
    private AppConfig appConfig;
    /**
     * Set by the main screen and null until then. While it is null, goHome only starts the
     * activity.
     */
    private MainActivity main;

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = new AppConfig(this);
        Preferences.init(this);
        ActiveAndroid.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setMain(MainActivity main) {
        this.main = main;
    }

    public MainActivity getMain() {
        return main;
    }

    /**
     * 回到主界面的第tabIndex个页签，关闭其上的页面
     */
    public void goHome(int tabIndex) {
        if (main != null) {
            main.preChangeTabs(tabIndex);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen forward and finishes the
        // screens above it, instead of creating a new instance. NEW_TASK is needed because the
        // start comes from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
