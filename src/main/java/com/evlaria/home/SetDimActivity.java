/*
 * Lets the user choose a sleep-timer length (six fixed durations) and a dim style (gradual or
 * instant), highlights the choice and saves it through DimSettingsController. The controller is
 * attached in onCreate, loads stored values in onPostCreate and reports them back through
 * onDimStyleLoaded and onDurationIndexLoaded. The save menu hands the current fields to the
 * controller, and its onDimSettingsSaved callback returns RESULT_OK and closes the screen. The
 * controller is detached in onDestroy.
 */
package com.evlaria.home;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import unnamed.DimSettingsController;
import unnamed.FlurryEventManager;
import unnamed.AwsAnalyticsManager;
import unnamed.SeekCallback;

public class SetDimActivity extends BaseActivity implements View.OnClickListener, SeekCallback {

    private View fiveMinuteOption;
    private View tenMinuteOption;
    private View fifteenMinuteOption;
    private View thirtyMinuteOption;
    private View fortyFiveMinuteOption;
    private View oneHourOption;

    private View gradualStyleOption;
    private View instantStyleOption;
    private LinearLayout timePanel;
    private LinearLayout stylePanel;


    /**
     * Length in seconds, one of 300, 600, 900, 1800, 2700 or 3600 once a row is clicked or loaded;
     * otherwise it stays 0.
     */
    private int durationSeconds;
    /**
     * 0 is gradual and 1 is instant, matching the style row positions and the names logged in the
     * analytics event.
     */
    private int dimStyle;

    private DimSettingsController dimPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_dim);

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fiveMinuteOption = findViewById(R.id.dim_time_five);
        fiveMinuteOption.setOnClickListener(this);

        tenMinuteOption = findViewById(R.id.dim_time_ten);
        tenMinuteOption.setOnClickListener(this);

        fifteenMinuteOption = findViewById(R.id.dim_time_fifteen);
        fifteenMinuteOption.setOnClickListener(this);

        thirtyMinuteOption = findViewById(R.id.dim_time_thirty);
        thirtyMinuteOption.setOnClickListener(this);

        fortyFiveMinuteOption = findViewById(R.id.dim_time_forty_five);
        fortyFiveMinuteOption.setOnClickListener(this);

        oneHourOption = findViewById(R.id.dim_time_one_hour);
        oneHourOption.setOnClickListener(this);

        gradualStyleOption = findViewById(R.id.dim_style_gradually);
        gradualStyleOption.setOnClickListener(this);

        instantStyleOption = findViewById(R.id.dim_style_instant);
        instantStyleOption.setOnClickListener(this);

        timePanel = (LinearLayout) findViewById(R.id.dim_time_panel);
        stylePanel = (LinearLayout) findViewById(R.id.dim_style_panel);

        // Attached before onPostCreate triggers the load, so the loaded values come back to this
        // screen.
        dimPresenter = new DimSettingsController(this);
        dimPresenter.attach();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has found every view, so the load callbacks can highlight rows.
        dimPresenter.loadDimSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dimPresenter.detach();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_save) {
            // Sends the current fields; the analytics event is logged right away, before
            // onDimSettingsSaved reports back.
            dimPresenter.saveDimSettings(durationSeconds, dimStyle);
            logSleepTimerEvent();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void logSleepTimerEvent() {

        HashMap<String, String> eventParams = new HashMap<String, String>();
        // Sends minutes, e.g. 2700 / 60 gives "45".
        eventParams.put("sleep_timer_time", String.valueOf(durationSeconds / 60));
        eventParams.put("sleep_timer_style", (dimStyle == 0) ? "GRADUALLY" : "INSTANT");
        FlurryEventManager.getInstance().logEventWithParams("m_home_event_set_sleep_timer", eventParams);
        AwsAnalyticsManager.getInstance().logEventWithParams("m_home_event_set_sleep_timer", eventParams);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Each index passed to highlightTimeOption must equal that row's position inside
            // timePanel.
            case R.id.dim_time_five:
                highlightTimeOption(0);
                durationSeconds = 60 * 5;
                break;

            case R.id.dim_time_ten:
                highlightTimeOption(1);
                durationSeconds = 60 * 10;
                break;

            case R.id.dim_time_fifteen:
                highlightTimeOption(2);
                durationSeconds = 60 * 15;
                break;

            case R.id.dim_time_thirty:
                highlightTimeOption(3);
                durationSeconds = 60 * 30;
                break;

            case R.id.dim_time_forty_five:
                highlightTimeOption(4);
                durationSeconds = 60 * 45;
                break;

            case R.id.dim_time_one_hour:
                highlightTimeOption(5);
                durationSeconds = 60 * 60;
                break;


            case R.id.dim_style_gradually:
                highlightStyleOption(0);
                dimStyle = 0;
                break;

            case R.id.dim_style_instant:
                highlightStyleOption(1);
                dimStyle = 1;
                break;

            default:
                break;
        }
    }

    /**
     * Expects the first two children of stylePanel to be the style rows, in index order 0 gradual
     * and 1 instant.
     */
    private void highlightStyleOption(int optionIndex) {
        int total = 2;

        for (int i = 0; i < total; ++i) {
            RelativeLayout item = (RelativeLayout) stylePanel.getChildAt(i);

            if (i != optionIndex) {
                deselectStyleItem(item);
            } else {
                selectStyleItem(item);
            }
        }
    }

    /**
     * Each style row holds its icon at child 0, its label at 1 and a marker at 2; the row id picks
     * which "on" icon to show.
     */
    private void selectStyleItem(RelativeLayout item) {

        if (item.getId() == R.id.dim_style_instant) {
            ImageView imgView = (ImageView) item.getChildAt(0);
            imgView.setImageResource(R.drawable.ic_instant_on);
            TextView txtView = (TextView) item.getChildAt(1);
            txtView.setTextColor(getResources().getColor(R.color.blue));
            item.getChildAt(2).setVisibility(View.VISIBLE);
        } else {
            ImageView imgView = (ImageView) item.getChildAt(0);
            imgView.setImageResource(R.drawable.ic_gradual_dim_on);
            TextView txtView = (TextView) item.getChildAt(1);
            txtView.setTextColor(getResources().getColor(R.color.blue));
            item.getChildAt(2).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reverses selectStyleItem: the "off" icon, a white label and a hidden marker.
     */
    private void deselectStyleItem(RelativeLayout item) {

        if (item.getId() == R.id.dim_style_instant) {
            ImageView imgView = (ImageView) item.getChildAt(0);
            imgView.setImageResource(R.drawable.ic_instant_off);
            TextView txtView = (TextView) item.getChildAt(1);
            txtView.setTextColor(getResources().getColor(R.color.white));
            item.getChildAt(2).setVisibility(View.GONE);
        } else {
            ImageView imgView = (ImageView) item.getChildAt(0);
            imgView.setImageResource(R.drawable.ic_gradual_dim_off);
            TextView txtView = (TextView) item.getChildAt(1);
            txtView.setTextColor(getResources().getColor(R.color.white));
            item.getChildAt(2).setVisibility(View.GONE);
        }

    }

    /**
     * Time rows hold only a label at child 0 and a marker at 1.
     */
    private void selectTimeItem(RelativeLayout item) {
        TextView txtView = (TextView) item.getChildAt(0);
        txtView.setTextColor(getResources().getColor(R.color.blue));
        item.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private void deselectTimeItem(RelativeLayout item) {
        TextView txtView = (TextView) item.getChildAt(0);
        txtView.setTextColor(getResources().getColor(R.color.white));
        item.getChildAt(1).setVisibility(View.GONE);
    }

    /**
     * Walks all six rows, so an index from 0 to 5 leaves exactly one row selected, and any other
     * value leaves every row deselected.
     */
    private void highlightTimeOption(int optionIndex) {
        int total = 6;

        for (int i = 0; i < total; ++i) {
            RelativeLayout item = (RelativeLayout) timePanel.getChildAt(i);

            if (i != optionIndex) {
                deselectTimeItem(item);
            } else {
                selectTimeItem(item);
            }
        }
    }

    @Override
    public void onDimStyleLoaded(int style) {
        // style is used directly, so only 0 and 1 match a row.
        dimStyle = style;
        highlightStyleOption(style);
    }

    @Override
    public void onDurationIndexLoaded(int index) {

        highlightTimeOption(index);

        switch (index) {

            case 0:
                durationSeconds = 60 * 5;
                break;

            case 1:
                durationSeconds = 60 * 10;
                break;

            case 2:
                durationSeconds = 60 * 15;
                break;

            case 3:
                durationSeconds = 60 * 30;
                break;

            case 4:
                durationSeconds = 60 * 45;
                break;

            case 5:
                durationSeconds = 60 * 60;
                break;

            default:
                break;
        }
    }

    @Override
    public void onDimSettingsSaved() {
        // Called by the controller once the save finishes, so RESULT_OK is set only after a
        // completed save.
        setResult(RESULT_OK);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

}
