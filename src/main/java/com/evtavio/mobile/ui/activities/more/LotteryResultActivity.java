/*
 * Shows the outcome of one lottery draw in a window that stays open when touched outside it. It
 * reads the type, name and value extras that LotteryActivity sends; type 2 shows the box with both
 * name and value, and any other type shows the second box with the value only. The retry button
 * just finishes, and LotteryActivity then stops its animation.
 */
package com.evtavio.mobile.ui.activities.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtavio.ysc.i5cc.R;

public class LotteryResultActivity extends Activity {

    public final static String INTENT_TYPE = "window_type";
    public final static String INTENT_NAME = "ticket_name";
    public final static String INTENT_VALUE = "ticket_value";

    private View resultBoxView;
    private View result1BoxView;
    private TextView nameTextView;
    private TextView valueTextView;
    private TextView value1TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_result);
        // Touches outside the window do not close it, so the user leaves through the retry button
        // or back.
        setFinishOnTouchOutside(false);
        findViewById(R.id.retryTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        resultBoxView = findViewById(R.id.resultBoxView);
        result1BoxView = findViewById(R.id.result1BoxView);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        valueTextView = (TextView)findViewById(R.id.valueTextView);
        value1TextView = (TextView)findViewById(R.id.value1TextView);

        // A missing type defaults to 0 and so takes the value-only branch.
        int type = getIntent().getIntExtra(INTENT_TYPE, 0);
        String name = getIntent().getStringExtra(INTENT_NAME);
        String value = getIntent().getStringExtra(INTENT_VALUE);

        if (type == 2) {
            resultBoxView.setVisibility(View.VISIBLE);
            result1BoxView.setVisibility(View.GONE);
            nameTextView.setText(name);
            valueTextView.setText(value);
        } else {
            result1BoxView.setVisibility(View.VISIBLE);
            resultBoxView.setVisibility(View.GONE);
            value1TextView.setText(value);
        }
    }
}
