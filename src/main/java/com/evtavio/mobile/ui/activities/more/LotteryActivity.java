/*
 * Runs a shake-to-draw lottery: an accelerometer reading above the threshold calls wobble, which
 * checks the login, swings the sprite, plays a sound, vibrates and, 2000 ms later, has the handler
 * send the draw request. The HttpUtil listener set up in init parses the reply, opens
 * LotteryResultActivity and refreshes the points and chances text. Closing that result screen, or
 * any failed or timed-out request, reaches stop, which cancels the swing and clears isTaking so
 * the next shake can draw again. The sensor listener is registered only between onResume and
 * onPause, and the sound player is released in onDestroy.
 */
package com.evtavio.mobile.ui.activities.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.LotteryVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.ViewUtil;
import com.evtavio.ysc.i5cc.R;

import java.io.IOException;

public class LotteryActivity extends Activity implements SensorEventListener {

    /**
     * Intent extra key for the points string shown in the header; init passes it straight to
     * updateUI, which calls points.length(), so callers must supply it.
     */
    public final static String INTENT_PARAM_POINTS = "points";

    private static final String TAG = "Lottery";

    private SensorManager mSensorManager;
    private HttpUtil http;
    /**
     * True from the moment wobble starts a draw until stop runs, so the burst of sensor events
     * from one shake starts only a single animation and request.
     */
    private boolean isTaking = false;
    private MediaPlayer mediaPlayer;

    private TextView titleTextView;
    private TextView msgTextView;
    private ImageView spriteImageView;

    /**
     * Only message 100 is handled: wobble posts it 2000 ms after the shake, and it sends the draw
     * request as a GET with the current access token; the reply arrives in the listener built in
     * init.
     */
    Handler messageHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    String url = ((HiApplication) getApplication()).getAppConfig().RestfulServer
                            + "/AppShop/AppShopHandler.ashx?action=lotteryDraw&sessionid=" + Preferences.getAccessToken();
                    http.get(url, 1, -1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        titleTextView = (TextView) findViewById(R.id.pointsTextView);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        msgTextView = (TextView) findViewById(R.id.msgTextView);
        spriteImageView = (ImageView) findViewById(R.id.spriteImageView);
        findViewById(R.id.historyTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppUtils.IsValidAccessToken()) {
                    Toast.makeText(LotteryActivity.this, R.string.toast_login_prompts, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(LotteryActivity.this, WebViewActivity.class);
                    intent.putExtra("webTitle", "中奖记录");
                    intent.putExtra("webUrl", ((HiApplication) getApplication())
                            .getAppConfig().getLotteryHistory());
                    startActivity(intent);
                }
            }
        });
        init();
    }

    /**
     * Passes the draw outcome under the same keys LotteryResultActivity reads, and uses request
     * code 100 so onActivityResult can tell when that screen closes.
     */
    private void showResult(int windowType, String ticketName, String ticketValue) {
        Intent i = new Intent(this, LotteryResultActivity.class);
        i.putExtra("window_type", windowType);
        i.putExtra("ticket_name", ticketName);
        i.putExtra("ticket_value", ticketValue);
        startActivityForResult( i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sprite keeps swinging while the result screen is up; only its return (code 100)
        // stops it and allows another draw.
        if(requestCode == 100) {
            stop();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Colours, bolds and enlarges just the numbers. The points span starts at the length of the
     * message minus the points text, e.g. points "120" gives "当前可用积分：120", length 10, span 7 to
     * 10.
     */
    private void updateUI(String points, String times) {
        String pointsMsg = "当前可用积分：" + points;
        String timesMsg = String.format("您还有 %1$s 次机会", times);
        SpannableStringBuilder msgBuilder = new SpannableStringBuilder(pointsMsg);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFFBB0000);
        int pointsIndex = pointsMsg.length() - points.length();
        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
        msgBuilder.setSpan(redSpan, pointsIndex, pointsMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgBuilder.setSpan(bold, pointsIndex, pointsMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgBuilder.setSpan(new AbsoluteSizeSpan(ViewUtil.spToPx(getBaseContext(), 20)), pointsIndex, pointsMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTextView.setText(msgBuilder);
        SpannableStringBuilder timesBuilder = new SpannableStringBuilder(timesMsg);
        // 4 is the length of the fixed prefix "您还有 " in timesMsg, so the span covers the count,
        // e.g. times "N" gives 4 to 5; changing that wording means changing this index.
        int timesIndex = 4;
        int timesEnd = timesIndex + times.length();
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(0xFFFF6600);
        timesBuilder.setSpan(orangeSpan, timesIndex, timesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timesBuilder.setSpan(bold, timesIndex, timesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        timesBuilder.setSpan(new AbsoluteSizeSpan(ViewUtil.spToPx(getBaseContext(), 22)), timesIndex, timesEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msgTextView.setText(timesBuilder);
    }

    private void init() {
        String points = getIntent().getStringExtra(INTENT_PARAM_POINTS);
        // "N" stays as the chance count until a draw reply supplies result.Times.
        updateUI(points, "N");
        // Volume keys on this screen adjust the music stream, and the stream is raised to its
        // maximum with no flags, so no volume UI is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1, 1);
        // After each play the player is rewound so the next start() in wobble plays the clip from
        // the beginning.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });

        AssetFileDescriptor file = LotteryActivity.this.getResources().openRawResourceFd(
                R.raw.notice);
        try {
            // The raw resource is read through its descriptor with offset and length, and the
            // descriptor can be closed once the data source is set.
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            file.close();
            // Overrides the full volume set above, so the clip plays at a tenth of the stream
            // volume.
            mediaPlayer.setVolume(0.1f, 0.1f);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            // A null player marks that the sound could not be loaded; onDestroy checks for it
            // before releasing.
            mediaPlayer = null;
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Every outcome other than a parsed success calls stop, so isTaking is cleared and shaking
        // works again. On success stop waits until the result screen closes.
        http = new HttpUtil(LotteryActivity.this, new HttpUtil.HttpEventListener() {
            public void OnTimeOut(int RequestCode) {
                stop();
            }

            public void OnSuccess(int RequestCode, String content) {
                Log.v(TAG, content);
                try {
                    LotteryVo result = DataParser.getLotteryResult(content);
                    showResult(result.Type, result.Name, result.Content);
                    updateUI(result.Integral, result.Times);
                } catch (HiDataException ex) {
                    stop();
                    Toast.makeText(LotteryActivity.this, ex.Message, Toast.LENGTH_LONG).show();
                    switch (ex.ErrorCode) {
                        case 107:
                            // Error code 107 clears the stored token and member info, so later
                            // draw attempts hit the login prompt in wobble.
                            Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                            Preferences.setMemberinfo(null);
                            break;
                    }
                } catch (Exception e) {
                    stop();
                    Toast.makeText(LotteryActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
                stop();
            }
        });
    }

    /**
     * Expects wobble to have started an animation on the sprite, because it cancels getAnimation()
     * without a null check.
     */
    private void stop() {
        spriteImageView.getAnimation().cancel();
        isTaking = false;
    }

    /**
     * Without a valid token it only shows the login prompt. Otherwise it draws once per isTaking
     * cycle.
     */
    private void wobble() {
        if (!AppUtils.IsValidAccessToken()) {
            Toast.makeText(LotteryActivity.this, R.string.toast_login_prompts, Toast.LENGTH_LONG).show();
        } else {
            if (!isTaking) {
                isTaking = true;
                // With CycleInterpolator(3) the 0 to 15 degree rotation runs as three sine cycles
                // per 1500 ms pass, so the sprite swings between -15 and 15 degrees. It pivots on
                // its bottom centre (0.5, 1 relative to itself), waits 1000 ms before starting and
                // repeats until stop cancels it.
                CycleInterpolator cycleInterpolator = new CycleInterpolator(3);
                RotateAnimation ra = new RotateAnimation(0, 15, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 1);
                ra.setStartOffset(1000);
                ra.setDuration(1500);
                ra.setRepeatCount(RotateAnimation.INFINITE);
                ra.setInterpolator(cycleInterpolator);
                spriteImageView.startAnimation(ra);
                mediaPlayer.start();
                Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                myVibrator.vibrate(800);
                // The 2000 ms delay lets the sound, vibration and swing begin before the draw
                // request goes out.
                messageHander.sendEmptyMessageDelayed(100, 2000);
            }
        }
    }

    /**
     * Listens to the accelerometer only while the screen is in front; onPause unregisters, so
     * shakes in the background never draw.
     */
    protected void onResume() {
        mSensorManager.registerListener(this, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    protected void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    public void onAccuracyChanged(Sensor s, int accuracy) {

    }

    public void onSensorChanged(SensorEvent e) {
        int type = e.sensor.getType();
        float[] values = e.values;

        if (type == Sensor.TYPE_ACCELEROMETER) {
            // Any axis beyond 14 m/s² counts as a shake. Gravity alone gives about 9.8, so a
            // device at rest does not trigger; for example (2, 15.1, 9) triggers on the second
            // axis.
            if ((Math.abs(values[0]) > 14.0 || Math.abs(values[1]) > 14.0 || Math
                    .abs(values[2]) > 14.0)) {
                wobble();
            }
        }
    }
}
