/*
 * Runs the bulb features end to end under Robolectric, using bulbs from AppHost.bulb.
 * BulbRange.put changes which bulbs are in range, and each bulb's signal and link are set on it
 * directly. Most tests begin with home: it signs a user in, stores known bulbs in the phone's
 * database and launches the app, then waits until the first scan has started and ended and every
 * bulb in range has a server id. From there the tests walk through settings to the bulb list, bulb
 * detail, troubleshooting and signal-check screens. Results are checked in three places: the bulb
 * object itself, DatabaseManager's local records, and the server's bulb list read through the
 * app's own request.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.VolleyError;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.ui.widgets.BulbShootingItemView;
import com.evlaria.home.ui.widgets.BulbView;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ApiRequests;
import unnamed.BoltCommunicator;
import unnamed.BulbRequest;
import unnamed.Callback;
import unnamed.ConfirmDialog;
import unnamed.ConnectionSettingsController;
import unnamed.DatabaseManager;

/** Bulb search, bulb taps, the bulb list and detail, troubleshooting and the signal check, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class BulbsTest {
    /**
     * Each test gets its own two bulbs, since JUnit creates a new instance of the class for each
     * test method.
     */
    private final StandInBulb b1 = AppHost.bulb(1);
    private final StandInBulb b2 = AppHost.bulb(2);

    /** The next activity the app starts, opened once it has been started (background work may come first). */
    private static Activity next() {
        // peekNextStartedActivity only looks at the queue without taking from it, so waiting on it
        // leaves the intent for AppHost.next to take.
        assertTrue(AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        return AppHost.next();
    }

    private static boolean scanOver() {
        // The scan counts as over once the communicator's connecting flag is cleared.
        return !BoltCommunicator.getInstance().getConnectingFlag().get();
    }

    private static List<Bulb> bulbs() {
        return DatabaseManager.getInstance().getBulbs();
    }

    private static Bulb bulb(StandInBulb standIn) {
        // Returns null when the database has no record with that serial.
        return DatabaseManager.getInstance().getBulbBySerialNumber(standIn.getSerialNumber());
    }

    /** A returning user's home once its first scan is over; known bulbs are on the phone from an earlier use. */
    private Activity home(StandInBulb[] inRange, StandInBulb... known) throws Exception {
        // AppHost.start receives the bulbs in range; the known bulbs are saved only locally, named
        // Porch, with serial and address but no server id.
        AppHost.start(inRange);
        AppHost.signIn("a@b.c");
        AppHost.introSeen();
        for (StandInBulb standIn : known) {
            Bulb bulb = new Bulb();
            bulb.setSerialNumber(standIn.getSerialNumber());
            bulb.setMacAddress(standIn.getAddress());
            bulb.setName("Porch");
            DatabaseManager.getInstance().save(bulb);
        }
        AppHost.launch();
        Activity home = next();
        // First waits for a scan to begin, so the check below cannot pass in the moment before any
        // scan has started.
        assertTrue(AppHost.until(() -> !scanOver(), 5000));
        // Done once every bulb in range has a local record with a server id and the scan is over;
        // with an empty inRange, only the end of the scan is needed.
        assertTrue(AppHost.until(() -> {
            for (StandInBulb standIn : inRange) {
                if (bulb(standIn) == null || bulb(standIn).getServerId() == null) {
                    return false;
                }
            }
            return scanOver();
        }, 20000));
        return home;
    }

    /** The account's bulbs on the server, serial to name, as the app's bulb list call reads them. */
    private static Map<String, String> serverBulbs() {
        // Filled from the callback; the latch reaching zero marks either kind of reply.
        Map<String, String> names = new HashMap<>();
        CountDownLatch done = new CountDownLatch(1);
        ApiRequests.HomeRequests.listBulbs(new Callback<BulbRequest>() {
            @Override
            public void onResponse(BulbRequest response) {
                for (Bulb bulb : response.bulbList) {
                    names.put(bulb.getSerialNumber(), bulb.getName());
                }
                done.countDown();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // An error also releases the latch and leaves the map empty, so callers see a
                // missing entry rather than a timeout.
                done.countDown();
            }
        });
        assertTrue(AppHost.until(() -> done.getCount() == 0, 5000));
        return names;
    }

    private static BulbView bulbView(Activity activity, String serial) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        for (View view : found) {
            // Every collected view is a BulbView, so the cast holds; null is returned when no bulb
            // view shows the serial.
            if (serial.equals(((BulbView) view).getData().getSerialNumber())) {
                return (BulbView) view;
            }
        }
        return null;
    }

    private static void collect(View view, List<View> found) {
        // A BulbView is collected without looking into its children, so a BulbView nested inside
        // another one is not found.
        if (view instanceof BulbView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static ConfirmDialog dialog() {
        // Waits for the newest dialog to be a ConfirmDialog that is showing, since dialogs here
        // open after background work.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchFindsBulbsThatAreLinkedOnceSignedIn() throws Exception {
        // A new user with only b1 in range: the search starts from the intro's find-bulbs button,
        // before any sign-in.
        AppHost.start(b1);
        AppHost.launch();
        next().findViewById(R.id.intro_find_bulbs).performClick();
        Activity search = next();
        search.findViewById(R.id.start).performClick();
        // The count text is matched exactly, including its line break.
        assertTrue(AppHost.until(() -> AppHost.texts(search).contains("1 bulb found.\nAny more?"), 10000));
        // The search indicator hides when the scan ends; only then is b2 put in range and another
        // search started.
        assertTrue(AppHost.until(() -> search.findViewById(R.id.searching_indicator).getVisibility() == View.GONE, 20000));

        BulbRange.put(b2);
        search.findViewById(R.id.keep_looking).performClick();
        assertTrue(AppHost.until(() -> AppHost.texts(search).contains("2 bulbs found.\nAny more?"), 10000));
        search.findViewById(R.id.confirm).performClick();

        Activity onBoarding = next();
        assertEquals(OnBoardingActivity.class, onBoarding.getClass());
        onBoarding.findViewById(R.id.onboarding_sign_up).performClick();
        Activity signUp = next();
        ((TextView) signUp.findViewById(R.id.email)).setText("new@b.c");
        ((TextView) signUp.findViewById(R.id.password)).setText("secret1");
        signUp.findViewById(R.id.email_sign_up_button).performClick();
        assertEquals(HomeActivity.class, next().getClass());
        // Bulbs found before the account existed are stored locally, and each gets a server id
        // after sign-up; the server's list must then hold both.
        assertTrue(AppHost.until(() -> bulbs().size() == 2 && bulb(b1).getServerId() != null
                && bulb(b2).getServerId() != null, 20000));
        assertEquals(2, serverBulbs().size());
    }

    @Test
    public void tappingABulbFlashesItOrConnectsIt() throws Exception {
        // b1 is in range and connected; b2 is known only from the database and out of range, so
        // its status reads 0.
        Activity home = home(new StandInBulb[]{b1}, b2);
        BulbView connected = bulbView(home, b1.getSerialNumber());
        BulbView disconnected = bulbView(home, b2.getSerialNumber());
        assertEquals(0, disconnected.getData().getStatus());
        int brightness = b1.getBrightness();

        // Tapping a connected bulb changes its brightness and then restores it, so the test waits
        // first for a change and then for the old value.
        connected.performClick();
        assertTrue(AppHost.until(() -> b1.getBrightness() != brightness, 5000));
        assertTrue(AppHost.until(() -> b1.getBrightness() == brightness, 5000));

        // With b2 now in range, tapping its view connects it, and its status becomes 2.
        BulbRange.put(b2);
        disconnected.performClick();
        assertTrue(AppHost.until(() -> b2.isConnected() && disconnected.getData().getStatus() == 2, 10000));
    }

    @Test
    public void bulbListRenamesCopiesAndUnlinks() throws Exception {
        // Both bulbs are in range and linked; a room named Desk is added and b2 placed in it, so
        // the unlink below can be seen to remove the room too.
        Activity home = home(new StandInBulb[]{b1, b2});
        Room desk = new Room();
        desk.setName("Desk");
        DatabaseManager.getInstance().save(desk);
        Bulb inDesk = bulb(b2);
        inDesk.setRoom(desk);
        DatabaseManager.getInstance().save(inDesk);

        home.findViewById(R.id.action_settings).performClick();
        next().findViewById(R.id.help_configure_bulbs).performClick();
        Activity list = next();
        ListView rows = list.findViewById(R.id.bulbs_list);
        // The test takes the rows to follow the database order: b2's row is 0 when it is the first
        // stored bulb, and 1 otherwise.
        int row = b2.getSerialNumber().equals(bulbs().get(0).getSerialNumber()) ? 0 : 1;
        rows.performItemClick(rows.getChildAt(row), row, row);
        Activity detail = next();
        ((EditText) detail.findViewById(R.id.edit_bulb_name)).setText("Desk lamp");
        // Saving through the menu renames the bulb everywhere checked below: the bulb itself, its
        // local record, the server entry, the list row and the home tile.
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        assertTrue(AppHost.until(detail::isFinishing, 5000));
        assertTrue(AppHost.until(() -> "Desk lamp".equals(b2.getName()), 5000));
        assertEquals("Desk lamp", bulb(b2).getName());
        assertEquals("Desk lamp", serverBulbs().get(b2.getSerialNumber()));
        assertTrue(AppHost.texts(list).contains("Desk lamp"));
        assertEquals("Desk lamp", ((TextView) bulbView(home, b2.getSerialNumber()).findViewById(R.id.bulb_name_tv)).getText().toString());

        rows.performItemClick(rows.getChildAt(row), row, row);
        detail = next();
        // A long press on the serial number block copies the serial to the clipboard as the first
        // clip item.
        detail.findViewById(R.id.serial_number_block).performLongClick();
        assertEquals(b2.getSerialNumber(), ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // Unlinking, once confirmed, removes the bulb locally and on the server, drops the Desk
        // room that held only b2, and disconnects the bulb.
        detail.findViewById(R.id.unlink_bulb).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppHost.until(detail::isFinishing, 5000));
        assertNull(bulb(b2));
        assertFalse(serverBulbs().containsKey(b2.getSerialNumber()));
        assertFalse(DatabaseManager.getInstance().getRooms().contains(desk));
        assertFalse(AppHost.texts(list).contains("Desk lamp"));
        assertTrue(AppHost.until(() -> !b2.isConnected(), 5000));
    }

    @Test
    public void troubleshootingConnectsTheBulbsNotConnected() throws Exception {
        // Neither bulb is in range, so both stay disconnected and both appear in the guide.
        Activity home = home(new StandInBulb[0], b1, b2);
        home.findViewById(R.id.action_settings).performClick();
        next().findViewById(R.id.trouble_shooting).performClick();
        Activity settings = next();
        SwitchCompat notice = settings.findViewById(R.id.shooting_notification_switch);
        boolean on = notice.isChecked();
        // Clicking the container toggles the notification setting, which must then read as the
        // opposite of the switch's earlier state.
        settings.findViewById(R.id.rl_shooting_notification_container).performClick();
        assertEquals(!on, new ConnectionSettingsController().isConnectionEnabled());
        settings.findViewById(R.id.troubleshooting_guide_enter).performClick();
        Activity guide = next();
        ViewGroup rows = guide.findViewById(R.id.ll_shooting_bulbs_container);
        // Two bulb rows plus one more child; once b2 connects, the count drops to two, with b1's
        // row first.
        assertEquals(3, rows.getChildCount());
        // b2's row index follows the same database-order rule as in the bulb list.
        BulbShootingItemView row = (BulbShootingItemView) rows.getChildAt(b2.getSerialNumber().equals(bulbs().get(0).getSerialNumber()) ? 0 : 1);

        View instructions = guide.findViewById(R.id.rl_instructions);
        // isConnectionStored holds whether the instructions are shown, and the switch button flips
        // it; for example, if they were shown, afterwards the flag is false and the panel's height
        // is 0.
        boolean shown = new ConnectionSettingsController().isConnectionStored();
        guide.findViewById(R.id.rl_instruction_switch_btn).performClick();
        AppHost.settle(500);
        assertEquals(!shown, new ConnectionSettingsController().isConnectionStored());
        assertEquals(shown ? 0 : instructions.getLayoutParams().height, instructions.getHeight());

        guide.findViewById(R.id.tv_btn_learn_more).performClick();
        ConfirmDialog reasons = dialog();
        // With index 1 selected, the mail body must end with the single line checked below,
        // numbered 0.
        reasons.setSelectedIndices(new Integer[]{1});
        reasons.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        // getNextStartedActivity takes the intent off the queue, unlike the peek used while
        // waiting.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        String files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString();
        // The file list is passed as the assert message, so a failure shows what was attached.
        assertTrue(files, files.contains("evlaria_home_db.db.gz") && files.contains("screenshot.jpg"));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("0. The bulb is too far away\n"));

        // The first tap makes the row unclickable while it works; the row becomes clickable again
        // when done, within a bound of 30000.
        row.performClick();
        assertFalse(row.isClickable());
        assertTrue(AppHost.until(row::isClickable, 30000));
        row.performClick();
        // The second tap, with b2 still out of range, ends in a not-found dialog; b2 is then put
        // in range with a weak signal of -110 before the negative action is chosen.
        ConfirmDialog notFound = dialog();
        b2.setRssi(-110);
        BulbRange.put(b2);
        notFound.getActionButton(DialogAction.NEGATIVE).performClick();
        // The weak signal brings a move-closer dialog naming the stored bulb, and no connection
        // yet; raising the signal to -60 lets b2 connect, and the dialog closes by itself.
        ConfirmDialog moveCloser = dialog();
        assertEquals("Porch", ((TextView) moveCloser.findViewById(R.id.tv_bulb_name)).getText().toString());
        assertFalse(b2.isConnected());
        b2.setRssi(-60);
        BulbRange.put(b2);
        assertTrue(AppHost.until(() -> b2.isConnected() && !moveCloser.isShowing(), 10000));
        // Once b2 is connected, its row leaves the guide and b1's row is first.
        assertTrue(AppHost.until(() -> rows.getChildCount() == 2, 40000));
        assertEquals(b1.getSerialNumber(), ((BulbShootingItemView) rows.getChildAt(0)).getBulb().getSerialNumber());
    }

    @Test
    public void signalCheckReturnsOnceTheSignalIsStrong() throws Exception {
        Activity home = home(new StandInBulb[]{b1, b2});
        // The bulb address is passed under the same extra key that the result intent uses to
        // return it.
        Intent check = new Intent(home, RssiActivity.class).putExtra("com.evlaria.home.bolt.address", b1.getAddress());
        // At -100 the screen shows the normal-signal icon and waits; it returns only once b1
        // reaches -60.
        b1.setRssi(-100);
        Activity rssi = AppHost.open(check);
        ImageView signal = rssi.findViewById(R.id.rssi_signal);
        assertTrue(AppHost.until(() -> signal.getDrawable() != null
                && shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.ic_signal_normal, 5000));
        // Dropping the other bulb's link during the check must raise no dialog.
        b2.dropLink();
        AppHost.settle(3000);
        assertNull(ShadowDialog.getLatestDialog());
        b1.setRssi(-60);
        assertTrue(AppHost.until(rssi::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(rssi).getResultCode());
        assertEquals(b1.getAddress(), shadowOf(rssi).getResultIntent().getStringExtra("com.evlaria.home.bolt.address"));

        // A second run of the check: dropping b1's own link shows a dialog whose positive action
        // cancels the screen.
        Activity lost = AppHost.open(check);
        b1.dropLink();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(lost.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lost).getResultCode());
    }

    @Test
    public void bulbNamesNeedFourToFifteenCharactersAndAConnectedBulb() throws Exception {
        // Only AppHost.start runs here, with no sign-in or scan, so the bulb record exists locally
        // and no bulb is connected.
        AppHost.start();
        Bulb porch = new Bulb();
        porch.setSerialNumber(b1.getSerialNumber());
        porch.setName("Porch");
        DatabaseManager.getInstance().save(porch);
        Activity detail = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), BulbDetailActivity.class)
                .putExtra("com.evlaria.home.bulb", porch));
        EditText name = detail.findViewById(R.id.edit_bulb_name);
        // Each pair is an input and the error it must set: blank, 3 and 16 characters fail the
        // length rules, while 4 and 15 characters pass them and stop at the disconnected bulb.
        String[][] cases = {{" ", "This field is required."}, {"Lam", "Use 4 to 15 characters."},
                {"Sixteen letters!", "Use 4 to 15 characters."}, {"Lamp", "The bulb is disconnected."},
                {"Fifteen letters", "The bulb is disconnected."}};
        for (String[] c : cases) {
            name.setText(c[0]);
            shadowOf(detail).clickMenuItem(R.id.menu_save);
            // The input is the assert message, so a failure names the case.
            assertEquals(c[0], c[1], String.valueOf(name.getError()));
        }
        // No case saves: the activity stays open and the stored name is still Porch.
        assertFalse(detail.isFinishing());
        assertEquals("Porch", bulb(b1).getName());
    }
}
