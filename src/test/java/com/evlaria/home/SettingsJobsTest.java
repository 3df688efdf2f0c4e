/*
 * Robolectric tests of the settings screen reached from Home. Before each test, homeAfterFirstScan
 * puts two bulbs in range, signs in and launches Home, then waits until both bulbs are stored and
 * idle; openSettings then opens settings from Home's action button. The tests tap entries and
 * check the intents they start, the calls to the support desk, the feedback mail and web page.
 * They also check that the save-last-colour switch persists and changes what a newly connected
 * bulb shows.
 */
package com.evlaria.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.home.services.BoltReconnectService;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppConfig;
import unnamed.BoltCommunicator;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.SupportSdk;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final StandInBulb one = AppHost.bulb(1), two = AppHost.bulb(2);
    private Activity home;
    private Activity settings;

    /** Settings opened from Home's menu, once Home's first scan linked the bulbs. */
    @Before
    public void settingsFromHome() throws Exception {
        home = homeAfterFirstScan(one, two);
        settings = openSettings();
    }

    /** Home from the launcher, its first scan over and the two bulbs it linked saved and ready. */
    static Activity homeAfterFirstScan(StandInBulb one, StandInBulb two) throws Exception {
        AppHost.start(one, two);
        AppHost.signIn("a@b.c");
        AppHost.introSeen();
        AppHost.launch();
        AppHost.settle(2000);
        Activity home = AppHost.next();
        // Waits up to 20000 ms for both bulbs to be stored, which marks the end of the first scan.
        assertTrue(AppHost.until(() -> DatabaseManager.getInstance().getBulbs().size() == 2, 20000));
        AppHost.settle(1000);
        // The bulbs take no command while one is running: Home's own commands end first.
        AppHost.until(() -> ready(one) && ready(two), 5000);
        return home;
    }

    static boolean ready(StandInBulb bulb) {
        // Ready only when a connected device exists for the serial and is in the READY state; null
        // means not connected.
        BoltDevice device = BoltCommunicator.ensureInstance().getConnectedDevice(bulb.getSerialNumber());
        return device != null && device.getState() == BoltDeviceState.READY;
    }

    private Activity openSettings() {
        home.findViewById(R.id.action_settings).performClick();
        Activity opened = AppHost.next();
        AppHost.settle(200);
        return opened;
    }

    private Intent click(int id) {
        settings.findViewById(id).performClick();
        AppHost.settle(200);
        // The activity the tap started, or null if it started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void versionShownAndEntriesOpenTheirScreens() {
        assertTrue(((TextView) settings.findViewById(R.id.version_tv)).getText().toString().contains(AppConfig.appVersion));
        assertEquals(BulbsListActivity.class.getName(), click(R.id.help_configure_bulbs).getComponent().getClassName());
        assertEquals(TroubleshootingSettingsActivity.class.getName(), click(R.id.trouble_shooting).getComponent().getClassName());
        assertEquals(WidgetActivity.class.getName(), click(R.id.widget).getComponent().getClassName());
    }

    @Test
    public void linksOpenAsViewIntents() {
        // Each link is checked by the data URI of the view intent it starts; the store link only
        // by its host.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.evlaria.home"), click(R.id.rate).getData());
        assertEquals("store.vendor.example", click(R.id.buy_bolts).getData().getHost());
        assertEquals(Uri.parse("http://vendor.example/legal/terms_of_use"), click(R.id.help_terms_and_conditions).getData());
        Intent privacy = click(R.id.help_privacy_policy);
        // The privacy link's intent is also checked to be ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("http://vendor.example/legal/privacy_policy"), privacy.getData());
    }

    @Test
    public void helpCentreAndContactUsReachTheSupportDesk() {
        click(R.id.help_support);
        // The help centre opens the support desk's faq screen.
        assertEquals("faq", SupportSdk.lastScreen);

        click(R.id.help_contact_us);
        ConfirmDialog topics = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The third topic is picked; its tag reaches the metadata along with the signed-in email.
        topics.setSelectedIndex(2);
        topics.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(100);
        assertEquals("conversation", SupportSdk.lastScreen);
        assertEquals("a@b.c", SupportSdk.lastMetadata.get("email"));
        assertArrayEquals(new String[]{"replacement"}, (String[]) SupportSdk.lastMetadata.get("hs-tags"));
    }

    @Test
    public void sendFeedbackMailsTheSavedLogs() {
        settings.findViewById(R.id.help_send_feedback).performClick();
        // The mail starts only after a delay, so the test waits for it, then requires every
        // attached file to be non-empty.
        assertTrue(AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"feedback@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(files.isEmpty());
        for (Uri file : files) {
            assertTrue(new File(file.getPath()).length() > 0);
        }
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Email: a@b.c"));
    }

    @Test
    public void saveLastColourIsKeptAndLeavesBulbsThatConnectAsTheyAre() {
        // Off, the bulbs Home connected took the welcome scene.
        assertEquals(80, one.getBrightness());
        // The switch is turned on, then settings is left and reopened to show the setting
        // persisted.
        settings.findViewById(R.id.rl_save_last_color_container).performClick();
        settings.onBackPressed();
        AppHost.settle(500);
        settings = openSettings();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_save_last_color)).isChecked());

        StandInBulb three = AppHost.bulb(3);
        // A third bulb comes in range, and dropping one's link makes the app start its reconnect
        // service.
        BulbRange.put(three);
        one.dropLink();
        assertTrue(AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 3000));
        // Robolectric only records the service, so it is built and started here to run the
        // reconnect scan, whose log is the second scan log.
        Robolectric.buildService(BoltReconnectService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AppHost.until(() -> AppHost.server.logs("scan").size() == 2, 20000));
        AppHost.settle(1000);
        assertTrue(three.isConnected());
        // The new bulb stays at 100 instead of taking the 80 welcome brightness the first bulbs
        // got.
        assertEquals(100, three.getBrightness());
    }

    @Test
    public void feedbackPageLoadsAndClosesWhenItsFirstLinkComesBack() {
        // Opened directly, not from settings.
        Activity feedback = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class));
        WebView page = feedback.findViewById(R.id.feedback_webview);
        View loading = feedback.findViewById(R.id.feedback_loading);
        assertEquals("http://redirect.othervendor.example/android_feedback", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page events are fired by hand: the loading view shows while the page loads and hides
        // when it finishes, after which a scaling script is loaded.
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        AppHost.settle(500);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        AppHost.settle(500);
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:var scale = "));

        // A link inside the page is loaded in the same view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://redirect.othervendor.example/form"));
        assertEquals("http://redirect.othervendor.example/form", shadowOf(page).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page, "http://redirect.othervendor.example/step2");
        assertFalse(feedback.isFinishing());
        // Only the first link followed coming back again finishes the screen; a different link
        // leaves it open.
        client.shouldOverrideUrlLoading(page, "http://redirect.othervendor.example/form");
        assertTrue(feedback.isFinishing());
    }
}
