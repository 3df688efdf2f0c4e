/*
 * The settings screen: each row routes through one shared click listener to the bulb list, support
 * and contact-us views, legal pages, feedback, troubleshooting, widget setup or logout. The
 * save-last-color switch reads and writes its state through a LightShowController tied to the
 * signed-in user's email. Support conversations carry user metadata plus a tag chosen in a dialog.
 * The activity also implements the callbacks the feedback presenter uses: screenshot, progress and
 * the feedback email. Three managers are started in onCreate and stopped in onDestroy, and logout
 * tears down app-wide singletons before restarting at the home screen in a fresh task.
 */
package com.evlaria.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AlarmHelper;
import unnamed.AndroidUtils;
import unnamed.AppConfig;
import unnamed.Alerts;
import unnamed.AppLogger;
import unnamed.AwsAnalyticsManager;
import unnamed.BoltCommunicator;
import unnamed.BoltDeviceUpdateListener;
import unnamed.ConfirmDialog;
import unnamed.FeedbackPresenter;
import unnamed.FlurryEventManager;
import unnamed.ImageCallback;
import unnamed.LightColorPresenter;
import unnamed.LightShowController;
import unnamed.LightShowManager;
import unnamed.MetadataCallback;
import unnamed.NotificationHelper;
import unnamed.SceneHelper;
import unnamed.ScreenshotBundle;
import unnamed.StringUtils;
import unnamed.SupportSdk;

public class SettingsActivity extends BaseActivity implements BoltDeviceUpdateListener, ImageCallback {

    private View configureBulbsView;
    private View supportView;
    private View termsView;
    private View privacyView;
    private View feedbackView;
    private View logoutView;
    private View contactUsView;
    private View rateView;
    private View saveLastColorContainer;
    private SwitchCompat saveLastColorSwitch;

    private FeedbackPresenter helpManager;
    private LightShowController lastColorSettings;
    private LightColorPresenter bulbSyncManager;
    private Scene scene;
    /**
     * A one-element array rather than a String, so the metadata callback registered once in
     * setupUserInfo puts this same array object into the map and it holds whatever tag was chosen
     * most recently.
     */
    private String[] selectedTag = new String[1];
    /**
     * Indexed by the position the tag dialog reports, so its order and length must match the
     * R.array.help_ticket_tags entries shown in that dialog; an extra dialog entry would index
     * past the end.
     */
    private String[] tagOptions = {"technical", "o&s", "replacement", "general"};
    private TextView versionText;
    private View buyBoltsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        helpManager = new FeedbackPresenter(this);
        helpManager.start();
        // Must run before loadSaveLastColor below, which reads lastColorSettings.
        initManagers();

        final Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        configureBulbsView = findViewById(R.id.help_configure_bulbs);
        supportView = findViewById(R.id.help_support);
        termsView = findViewById(R.id.help_terms_and_conditions);
        privacyView = findViewById(R.id.help_privacy_policy);
        feedbackView = findViewById(R.id.help_send_feedback);
        logoutView = findViewById(R.id.logout_block);
        contactUsView = findViewById(R.id.help_contact_us);
        rateView = findViewById(R.id.rate);

        versionText = (TextView)findViewById(R.id.version_tv);
        // Fills the placeholder in the version string resource with AppConfig.appVersion.
        versionText.setText(AndroidUtils.replacePlaceholdersWithSpans(getString(R.string.version),
                new String[]{AppConfig.appVersion}, null));

        buyBoltsView = findViewById(R.id.buy_bolts);
        saveLastColorContainer = findViewById(R.id.rl_save_last_color_container);
        saveLastColorSwitch = (SwitchCompat)findViewById(R.id.switch_save_last_color);
        // The saved state is applied before the change listener is attached, so setting the
        // initial checked value does not write the setting back or log an on/off analytics event.
        loadSaveLastColor();
        // Tapping the row toggles the switch, which fires the change listener below, so both the
        // row and the switch persist and log through the same path.
        saveLastColorContainer.setOnClickListener(clickListener);
        saveLastColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSaveLastColor(isChecked);
                if (isChecked) {
                    FlurryEventManager.getInstance().logEvent("m_home_event_save_last_color_on");
                    AwsAnalyticsManager.getInstance().logEvent("m_home_event_save_last_color_on");
                } else {
                    FlurryEventManager.getInstance().logEvent("m_home_event_save_last_color_off");
                    AwsAnalyticsManager.getInstance().logEvent("m_home_event_save_last_color_off");
                }
            }
        });

        // scene stays null when the launching intent has no such extra.
        if (getIntent().hasExtra("com.evlaria.home.scene")) {
            scene = (Scene) getIntent().getExtras().getSerializable("com.evlaria.home.scene");
        }

        configureBulbsView.setOnClickListener(clickListener);
        supportView.setOnClickListener(clickListener);
        termsView.setOnClickListener(clickListener);
        privacyView.setOnClickListener(clickListener);
        feedbackView.setOnClickListener(clickListener);
        logoutView.setOnClickListener(clickListener);
        contactUsView.setOnClickListener(clickListener);
        rateView.setOnClickListener(clickListener);
        buyBoltsView.setOnClickListener(clickListener);
        findViewById(R.id.trouble_shooting).setOnClickListener(clickListener);
        findViewById(R.id.widget).setOnClickListener(clickListener);
        ((TextView)findViewById(R.id.email)).setText(User.currentUser.getEmail());
        setupUserInfo();

        FlurryEventManager.getInstance().logEvent("m_home_settings");
        AwsAnalyticsManager.getInstance().logEvent("m_home_settings");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void initManagers() {
        // The controller is bound to the current user's email, and setSaveLastColor passes that
        // email again when writing.
        lastColorSettings = new LightShowController(User.currentUser.getEmail());
        lastColorSettings.start();

        bulbSyncManager = new LightColorPresenter(this, appState, SceneHelper.getInstance());
        bulbSyncManager.start();
    }

    private void setSaveLastColor(boolean enable){
        lastColorSettings.applyLightShow(enable, User.currentUser.getEmail());
    }

    private void loadSaveLastColor() {
        // Reflects the persisted flag; as this runs before the listener is attached, nothing is
        // written back.
        boolean saveLastColor = lastColorSettings.isLightShowActive();
        saveLastColorSwitch.setChecked(saveLastColor);
    }

    /**
     * Identifies the user to the support SDK and registers a metadata callback. Only non-blank
     * values go into the map, and the user id is stored under the "userName" key. With no current
     * user the map holds only the tag entry. Each metadata request re-puts the shared selectedTag
     * array under "hs-tags" and returns the same map object.
     */
    private void setupUserInfo() {
        final User currentUser = User.currentUser;
        final HashMap<String, Object> userInfo = new HashMap();
        if (currentUser != null) {
            String email = currentUser.getEmail();
            String userId = currentUser.getUserId();
            SupportSdk.identifyUser(userId, email);
            if (StringUtils.isNotBlank(email)) {
                userInfo.put("email", email);
            }
            if (StringUtils.isNotBlank(userId)) {
                userInfo.put("userName", userId);
            }
        }
        SupportSdk.setMetadataCallback(new MetadataCallback() {
            @Override
            public HashMap<String, Object> getMetadata() {
                userInfo.put("hs-tags", selectedTag);
                return userInfo;
            }
        });
    }

    /**
     * One listener serves every row and dispatches on view id; an id with no case falls to default
     * and does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_save_last_color_container:
                    // Flipping the switch here triggers onCheckedChanged, which saves the setting
                    // and logs the event.
                    saveLastColorSwitch.setChecked(!saveLastColorSwitch.isChecked());
                    break;
                case R.id.help_configure_bulbs:
                    openBulbsList();
                    break;
                case R.id.help_support:
                    openContactUs();
                    break;
                case R.id.help_terms_and_conditions:
                    openTermsOfUse();
                    break;
                case R.id.help_privacy_policy:
                    openPrivacyPolicy();
                    break;
                case R.id.help_send_feedback:
                    // The presenter was constructed with this activity, which implements the
                    // screenshot, progress and feedback-email callbacks further down.
                    helpManager.submitFeedback(false);
                    break;
                case R.id.rate:
                    startActivity(new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.evlaria.home"))
                    );
                    break;
                case R.id.logout_block:
                    // Logout happens only from the dialog's positive button; the negative button
                    // just dismisses it.
                    Alerts.showRedWarningDialog(SettingsActivity.this, R.string.alert_title_warning, R.string.alert_content_logout_waring, logoutDialogListener);
                    break;
                case R.id.help_contact_us:
                    // Contact us first asks for a tag, and the support chat opens only after a tag
                    // is picked; the support row above opens support directly, without a tag.
                    showTagChooser();
                    break;
                case R.id.trouble_shooting:
                    Intent intent = new Intent(SettingsActivity.this, TroubleshootingSettingsActivity.class);
                    startActivity(intent);
                    // Slides in from the bottom, mirroring the slide-out used when this screen
                    // closes.
                    overridePendingTransition(R.anim.abc_slide_in_bottom, 0);
                    break;
                case R.id.buy_bolts:
                    startActivity(new Intent()
                                    .setAction(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("http://store.vendor.example/products/bolt?utm_source=home_app&utm_medium=mobile_app&utm_campaign=app_bolt"))
                    );
                    break;
                case R.id.widget:
                    startActivity(new Intent(SettingsActivity.this, WidgetActivity.class));
                default:
                    break;
            }
        }
    };

    ConfirmDialog.ButtonCallback logoutDialogListener = new ConfirmDialog.ButtonCallback() {

        @Override
        public void onPositive(ConfirmDialog dialog) {
            logOut();
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            dialog.dismiss();
        }
    };

    ConfirmDialog.ListCallback tagChoiceListener = new ConfirmDialog.ListCallback() {

        @Override
        public boolean onSelection(ConfirmDialog dialog, View view, int which, CharSequence text) {
            // which is the picked row's position, e.g. 1 selects "o&s". The tag is stored before
            // the chat opens so the metadata callback already sees it.
            selectedTag[0] = tagOptions[which];
            openSupportChat();
            return true;
        }
    };

    private void showTagChooser() {
        Alerts.showOptionDialog(this, R.string.alert_title_choose_tag, R.string.action_choose, R.array.help_ticket_tags, tagChoiceListener);
    }

    private void openSupportChat() {
        HashMap<String, Object> config = new HashMap<String, Object>();
        // Conversation config that turns on search when a new conversation starts.
        config.put("showSearchOnNewConversation", true);
        SupportSdk.showConversation(this, config);
    }

    private void openBulbsList() {
        startActivity(new Intent(this, BulbsListActivity.class));
    }

    private void openContactUs() {
        HashMap<String, Object> config = new HashMap<String, Object>();
        // Opens the support view with its contact-us option set to NEVER; contacting support goes
        // through the tag chooser instead.
        config.put("enableContactUs", SupportSdk.ContactUsOption.NEVER);
        SupportSdk.showSupport(this, config);
    }

    private void openTermsOfUse() {
        AndroidUtils.openUrl(this, "http://vendor.example/legal/terms_of_use");
    }

    private void openPrivacyPolicy() {
        AndroidUtils.openUrl(this, "http://vendor.example/legal/privacy_policy");
    }

    @Override
    public android.graphics.Bitmap takeScreenshot() {
        // Captures the whole window from the decor view's root, toolbar included. The drawing
        // cache is switched on only around the createBitmap call and switched off again afterward.
        View view = SettingsActivity.this.getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    @Override
    public void showFeedbackProgress() {
        Alerts.showToast(this, R.string.loading);
    }

    @Override
    public void hideFeedbackProgress() {
        Alerts.isContextAlive(this);
    }

    @Override
    public void sendFeedbackEmail(ScreenshotBundle screenshotBundle) {
        // The second setType call replaces the first, so the intent carries the email directory
        // type. Only attachments whose file is non-null are added, so the stream list may be
        // empty, and the user id becomes the body text.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
        ArrayList<Uri> arrayImage = new ArrayList<Uri>();
        if (screenshotBundle.getLogFile() != null)
            arrayImage.add(Uri.fromFile(screenshotBundle.getLogFile()));
        if (screenshotBundle.getErrorLogFile() != null)
            arrayImage.add(Uri.fromFile(screenshotBundle.getErrorLogFile()));
        if (screenshotBundle.getScreenshotFile() != null)
            arrayImage.add(Uri.fromFile(screenshotBundle.getScreenshotFile()));
        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, arrayImage);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, screenshotBundle.getUserId());
        startActivity(intent);
    }

    /**
     * Clears the signed-in user, then stops light shows, clears the scene helper, closes all
     * device connections, cancels and clears alarms and hides the widget notification. goHome runs
     * last, so the new home task starts only after this cleanup is done.
     */
    private void logOut() {
        User.logout();
        LightShowManager.getInstance().stopAll();
        SceneHelper.getInstance().clearInstance();
        BoltCommunicator.ensureInstance().stopAllConnections();
        AlarmHelper.cancelAlarms(this);
        AlarmHelper.clearAlarms(this);
        NotificationHelper.hideWidget(this);
        goHome();
    }

    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so back cannot return to settings
        // once the user has logged out.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity(intent);
        // Finishes this activity with the same slide-out animation as a normal back press.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        // A zero enter animation and a bottom slide-out, the reverse of how screens here are slid
        // in.
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the three managers started in onCreate and initManagers.
        lastColorSettings.stop();
        bulbSyncManager.stop();
        helpManager.stop();
    }

    @Override
    public void onDevicesUpdated(List<BoltDevice> devices) {
        // Device updates are only logged on this screen.
        AppLogger.debug("SettingsActivity", "handleAfterResetScene in settings activity");
    }
}
