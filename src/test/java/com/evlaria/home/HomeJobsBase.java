package com.evlaria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Scene;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BoltCommunicator;
import unnamed.DatabaseManager;
import unnamed.SceneListAdapter;

/**
 * A returning, signed-in user whose two stand-in bulbs are linked (locally and on the server) and
 * connected, on the home screen reached from the launcher; and what a person does on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeJobsBase {
    protected static final String EMAIL = "a@b.c";
    protected StandInBulb b1 = AppHost.bulb(1);
    protected StandInBulb b2 = AppHost.bulb(2);
    protected Activity home;

    @Before
    public void startHome() throws Exception {
        AppHost.start(b1, b2);
        AppHost.signIn(EMAIL);
        for (StandInBulb stand : new StandInBulb[]{b1, b2}) {
            AppHost.server.linkBulb(EMAIL, stand.getSerialNumber());
            Bulb bulb = new Bulb();
            bulb.setSerialNumber(stand.getSerialNumber());
            bulb.setName("Bulb" + stand.getSerialNumber().charAt(1));
            DatabaseManager.getInstance().save(bulb);
        }
        AppHost.introSeen();
        beforeLaunch();
        AppHost.launch();
        AppHost.settle(2000);
        home = AppHost.next();
        BoltCommunicator bolts = BoltCommunicator.ensureInstance();
        AppHost.until(() -> bolts.getConnectedDevice(b1.getSerialNumber()) != null
                && bolts.getConnectedDevice(b2.getSerialNumber()) != null, 8000);
        // home's own start settles: the connected bulbs take its scene, colour and statuses
        AppHost.settle(3000);
    }

    /** What the user had before this start. */
    protected void beforeLaunch() throws Exception {
    }

    protected List<Map<String, Object>> server(String kind) {
        return AppHost.server.items(EMAIL, kind);
    }

    /** The child activity's result handed back to its parent, as the system does when it finishes. */
    protected static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.settle(1500);
    }

    /** A long press on a bulb, dragged and dropped onto a container. */
    protected static void drag(View bulb, ViewGroup to) {
        bulb.performLongClick();
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(bulb).build());
        }
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) in one stroke and lifted. */
    protected static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        AppHost.settle(300);
    }

    /** The open dialog's positive button pressed, after typing text into its field (if given). */
    protected static void confirm(int field, String text) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.getCustomView().findViewById(field)).setText(text);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(300);
    }

    /** The home scene card of that name, scrolled into view. */
    protected View card(String name) {
        RecyclerView cards = home.findViewById(R.id.rv_multi_scene);
        List<?> scenes = ((SceneListAdapter) cards.getAdapter()).getScenes();
        int position = 0;
        while (!((Scene) scenes.get(position)).getName().equals(name)) {
            position++;
        }
        cards.scrollToPosition(position);
        AppHost.settle(300);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The home scene card of that name tapped; the scene detail it opens. */
    protected Activity openScene(String name) {
        card(name).performClick();
        AppHost.settle(1500);
        return AppHost.next();
    }
}
