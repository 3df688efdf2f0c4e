/*
 * Exercises the home screen under Robolectric in two Bluetooth situations: a bulb saved locally
 * that never answers, and a bulb in range while the adapter is off. Each test starts from the
 * signed-in state that setUp leaves, with the intro marked seen, and reaches home through
 * launchHome. The bluetooth helper changes the shadow adapter and broadcasts the change, so the
 * app's receivers react as they would to a real switch.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.evlaria.home.models.Bulb;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppBus;
import unnamed.BoltCommunicator;
import unnamed.CheckConnectionFinishEvent;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;

/** The home screen with Bluetooth switched off and on, and with no bulb in reach. */
@RunWith(RobolectricTestRunner.class)
public class HomeBluetoothTest {
    private final StandInBulb bulb1 = AppHost.bulb(1);

    /**
     * Runs before each test. launchHome casts the next started activity to HomeActivity, so this
     * state has to send the launch straight to home.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.signIn("a@b.c");
        AppHost.introSeen();
    }

    /**
     * Waits 1500 ms of settled time after launch before taking the next started activity.
     */
    private static HomeActivity launchHome() {
        AppHost.launch();
        AppHost.settle(1500);
        return (HomeActivity) AppHost.next();
    }

    /**
     * Sets the shadow adapter's flag first, then broadcasts ACTION_STATE_CHANGED with the matching
     * STATE_ON or STATE_OFF extra. The flag alone notifies no receiver, and the broadcast alone
     * would leave the adapter reporting the old state. The 500 ms settle lets the receivers run
     * before the caller checks anything.
     */
    private static void bluetooth(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppHost.settle(500);
    }

    @Test
    public void noBulbFoundOffersToRestartBluetoothAndCountsAFailedCheck() {
        // Saving a bulb with bulb1's serial, without putting bulb1 in range, gives home a known
        // bulb that it cannot reach.
        Bulb known = new Bulb();
        known.setSerialNumber(bulb1.getSerialNumber());
        DatabaseManager.getInstance().save(known);
        HomeActivity home = launchHome();
        // Waits up to 30000 ms for any dialog. The cast below requires that the first dialog shown
        // is the ConfirmDialog.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 30000));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.alert_cant_find_bolt), dialog.getTitleView().getText().toString());
        // The positive answer asks the system to turn Bluetooth on, which shows up as an
        // ACTION_REQUEST_ENABLE intent started from home.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());

        // the session that reached no known bulb was the first failed check: two more bring the banner
        AppHost.settle(1000);
        AppBus.INSTANCE.post(new CheckConnectionFinishEvent(true));
        AppBus.INSTANCE.post(new CheckConnectionFinishEvent(true));
        AppHost.settle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_troubleshooting_notification).getVisibility());
    }

    @Test
    public void bulbsConnectWhenBluetoothComesOn() {
        // Bluetooth goes off before the bulb is placed in range and before launch. The 3000 ms
        // settle then shows that no connection is made while the adapter is off.
        bluetooth(false);
        BulbRange.put(bulb1);
        launchHome();
        AppHost.settle(3000);
        assertEquals(false, bulb1.isConnected());
        bluetooth(true);
        // Only the broadcast from bluetooth(true) changes, so a connection within 10000 ms shows
        // that home reacts to it.
        assertTrue(AppHost.until(bulb1::isConnected, 10000));
    }
}
