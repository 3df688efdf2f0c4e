/*
 * Robolectric tests of firmware updates over the air. Each test puts bulbs in range with chosen
 * firmware, signs in, opens Home and waits for its update banner. It then drives the update
 * screens and checks the bytes each bulb received, the progress rows, the versions the app read
 * back and the server's "oad" log. openHome must run first in each test because it sets the home
 * field that returnTo and the dialog check use. No finishing activity hands its result back by
 * itself here, so returnTo passes each result to its caller with receiveResult.
 */
package com.evlaria.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BoltCommunicator;
import unnamed.BoltDeviceState2;
import unnamed.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class ParallelOtaTest {
    /**
     * Both images are built once and shared by all tests, so the assertions can compare each
     * bulb's received bytes against these same arrays.
     */
    private static final byte[] IMAGE_A = image(0), IMAGE_B = image(1);
    private Activity home;

    /** A 1 KiB image of slot A (0) or B (1) carrying version 3.9.0 after its header. */
    private static byte[] image(int slot) {
        byte[] image = new byte[1024];
        image[4] = (byte) slot;
        // Bytes 6 and 7 hold the length divided by four, low byte first: 1024 / 4 = 256 gives 0 at
        // index 6 and 1 at index 7.
        image[6] = (byte) (image.length / 4);
        image[7] = (byte) (image.length / 4 >> 8);
        byte[] version = "3.9.0".getBytes(StandardCharsets.US_ASCII);
        // The ASCII version text starts at offset 16, and every other byte stays zero.
        System.arraycopy(version, 0, image, 16, version.length);
        return image;
    }

    /** Home signed in with these bulbs in range, the server offering 3.9.0, once its banner shows. */
    private View openHome(StandInBulb... bulbs) throws Exception {
        AppHost.start(bulbs);
        // Image B is offered under "leo" and image A under "leoA", both as 3.9.0.
        AppHost.server.addFirmware("leo", "3.9.0", IMAGE_B, "", null);
        AppHost.server.addFirmware("leoA", "3.9.0", IMAGE_A, "", null);
        AppHost.signIn("a@b.c");
        AppHost.introSeen();
        AppHost.launch();
        AppHost.settle(2000);
        // Kept in the field because returnTo callers and the OAD-mode test need Home as the
        // caller.
        home = AppHost.next();
        View banner = home.findViewById(R.id.firmware_update_view);
        // Fails the test if the banner has not shown within 20000 ms.
        assertTrue(AppHost.until(() -> banner.isShown(), 20000));
        return banner;
    }

    private static Activity nextActivity() {
        // The one-element array lets the lambda keep the activity it fetched, since a lambda
        // cannot assign a local variable; each try both fetches and tests it.
        Activity[] next = new Activity[1];
        assertTrue(AppHost.until(() -> (next[0] = AppHost.next()) != null, 20000));
        return next[0];
    }

    /** Waits for the activity to finish and hands its result to the one that started it. */
    private static void returnTo(Activity caller, Activity finishing, long realMillis) {
        // The result is read only once the activity is finishing, so the code and intent it set
        // are final.
        assertTrue(AppHost.until(finishing::isFinishing, realMillis));
        shadowOf(caller).receiveResult(finishing.getIntent(), shadowOf(finishing).getResultCode(),
                shadowOf(finishing).getResultIntent());
    }

    private static int progress(ViewGroup rows, int row) {
        // Reaches through two fields by reflection, so renaming either breaks this helper at run
        // time rather than at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(rows.getChildAt(row), "progressView"), "progress");
    }

    /** The image A or B version the app read from the bulb since it last connected. */
    private static String read(StandInBulb bulb, boolean imageB) {
        BoltDeviceState2 info = BoltCommunicator.ensureInstance().findBoltInfo(bulb.getAddress());
        // Null when no info is held for the address; callers compare with "3.9.0".equals(...), so
        // null simply reads as not yet updated.
        return info == null ? null : imageB ? info.getImageBFirmwareVersion() : info.getImageAFirmwareVersion();
    }

    @Test
    public void outdatedBulbsAreUpdatedTogetherAfterAWeakOneIsBroughtCloser() throws Exception {
        StandInBulb one = AppHost.bulb(1).setFirmware("3.8.1", "3.8.1", false);
        // Bulb two starts at -85, so the update screen sends the user to the RSSI screen for it
        // first.
        StandInBulb two = AppHost.bulb(2).setFirmware("3.8.1", "3.8.1", false).setRssi(-85);
        View banner = openHome(one, two);

        banner.findViewById(R.id.btn_update_fw).performClick();
        Activity ota = nextActivity();
        ViewGroup rows = (ViewGroup) ota.findViewById(R.id.ota_status_list);
        assertEquals(2, rows.getChildCount());
        Activity rssi = nextActivity();
        assertEquals(RssiActivity.class, rssi.getClass());
        assertEquals(two.getAddress(), rssi.getIntent().getStringExtra("com.evlaria.home.bolt.address"));
        // Raising the signal to -60 before returning lets the update go ahead for both bulbs.
        two.setRssi(-60);
        returnTo(ota, rssi, 20000);
        // The RSSI screen returns to the update screen, which then finishes and returns to Home;
        // 40000 ms covers both transfers.
        returnTo(home, ota, 40000);

        assertEquals(100, progress(rows, 0));
        assertEquals(100, progress(rows, 1));
        // Both rows reach 100 and the banner hides once every bulb is up to date.
        assertFalse(banner.isShown());
        assertArrayEquals(IMAGE_A, one.getReceivedImage());
        assertArrayEquals(IMAGE_A, two.getReceivedImage());
        // The versions are read back only after the bulbs reconnect, hence the wait.
        assertTrue(AppHost.until(() -> "3.9.0".equals(read(one, false)) && "3.9.0".equals(read(two, false)), 20000));
        List<Map<String, Object>> logs = AppHost.server.logs("oad");
        // A single entry covers the whole run of both bulbs, and it is marked successful.
        assertEquals(1, logs.size());
        assertEquals(true, logs.get(0).get("is_successful"));
    }

    @Test
    public void aBulbDroppedMidTransferIsRetriedAndTheFailureLogged() throws Exception {
        StandInBulb one = AppHost.bulb(1).setFirmware("3.8.1", "3.8.1", false);
        StandInBulb two = AppHost.bulb(2).setFirmware("3.8.1", "3.8.1", false);
        View banner = openHome(one, two);

        banner.findViewById(R.id.btn_update_fw).performClick();
        Activity ota = nextActivity();
        ViewGroup rows = (ViewGroup) ota.findViewById(R.id.ota_status_list);
        // Waits until the second row passes 10 so the link drops during the transfer, not before
        // it starts.
        assertTrue(AppHost.until(() -> progress(rows, 1) > 10, 20000));
        two.dropLink();
        returnTo(home, ota, 40000);

        List<Map<String, Object>> logs = AppHost.server.logs("oad");
        // The failed attempt is logged first, then the successful retry, and the dropped bulb
        // still ends with all of image A.
        assertEquals(2, logs.size());
        assertEquals(false, logs.get(0).get("is_successful"));
        assertEquals(true, logs.get(1).get("is_successful"));
        assertArrayEquals(IMAGE_A, two.getReceivedImage());
    }

    @Test
    public void aBulbLeftInOadModeIsFinished() throws Exception {
        // Image A already at 3.9.0, image B at 3.8.1 and the bulb left in OAD mode, so Home offers
        // in a dialog to finish the update.
        StandInBulb one = AppHost.bulb(1).setFirmware("3.9.0", "3.8.1", true);
        openHome(one);

        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.firmware_oad_mode_update), dialog.getTitleView().getText().toString());
        // Accepting the dialog opens the update screen directly, without the banner button.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Activity ota = nextActivity();
        returnTo(home, ota, 40000);

        assertArrayEquals(IMAGE_B, one.getReceivedImage());
        assertFalse(one.isOadMode());
        // The bulb took image B, left OAD mode and now reports 3.9.0 for image B.
        assertTrue(AppHost.until(() -> "3.9.0".equals(read(one, true)), 20000));
    }
}
