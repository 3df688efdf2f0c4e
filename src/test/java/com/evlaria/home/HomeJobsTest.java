/*
 * Drives the home screen through what a user does there: rooms in the drawer, scene cards,
 * brightness, reordering scenes, dragging bulbs between rooms, pull-to-refresh, the sleep timer,
 * the new-scene menu, firmware and app update dialogs, the troubleshooting banner and the
 * tutorials. setUp starts with both bulbs, signs in and marks the intro seen. Each test then
 * reaches home through launchHome, launchHomeWithBulbs or homeAfterSignIn. launchHome keeps its
 * controller in homeController, which some tests use to destroy home and launch it again to see
 * what was stored. Many checks poll with await or AppHost.until rather than trusting a fixed
 * delay.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.ui.widgets.BoltScanningView;
import com.evlaria.home.ui.widgets.BrightnessSlider;
import com.evlaria.home.ui.widgets.BulbView;
import com.evlaria.home.ui.widgets.SuperSwipeRefreshLayout;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Scene;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.BulbRange;
import com.evlaria.standin.StandInBulb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppBus;
import unnamed.CheckConnectionFinishEvent;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.PreferencesManager;
import unnamed.RoomItemView;
import unnamed.SceneListAdapter;
import unnamed.SceneManager;

/** The home screen's jobs, from the program's start with a signed-in user and two stand-in bulbs. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The account that every server room, bulb and item lookup in these tests is keyed by.
     */
    private static final String EMAIL = "a@b.c";
    private final StandInBulb bulb1 = AppHost.bulb(1);
    private final StandInBulb bulb2 = AppHost.bulb(2);

    /**
     * The launch is left to each test, so a test can first add server rooms, firmware, versions or
     * preferences.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.start(bulb1, bulb2);
        AppHost.signIn(EMAIL);
        AppHost.introSeen();
    }

    /**
     * Set only by launchHome. homeAfterSignIn leaves it untouched, so tests that call pause, stop
     * and destroy on it must have used launchHome.
     */
    private ActivityController<HomeActivity> homeController;

    /** Home as a returning user reaches it: launcher, then splash. */
    private HomeActivity launchHome() {
        AppHost.launch();
        AppHost.settle(1500);
        // The splash's started intent is not taken as is. Home is built from it with a controller,
        // so a test can later destroy that instance.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        AppHost.settle(1000);
        return homeController.get();
    }

    /** Home once its first scan has found both bulbs and linked them to the account. */
    private HomeActivity launchHomeWithBulbs() {
        HomeActivity home = launchHome();
        // A database holding two bulbs is how the first scan's linking is seen. The 15000 ms allow
        // for the scan.
        assertTrue(AppHost.until(() -> DatabaseManager.getInstance().getBulbs().size() == 2, 15000));
        AppHost.settle(500);
        return home;
    }

    /** Home as the sign-in screen opens it, which loads the account's rooms and bulbs. */
    private static HomeActivity homeAfterSignIn() {
        // The fromSignIn extra is what makes home load the account's rooms and bulbs.
        HomeActivity home = (HomeActivity) AppHost.open(new Intent(RuntimeEnvironment.getApplication(),
                HomeActivity.class).putExtra("com.evlaria.home.fromSignIn", true));
        // The result is not asserted, so with no rooms this only costs the 5000 ms before
        // returning.
        AppHost.until(() -> ((ViewGroup) home.findViewById(R.id.navdrawer_items_room_list)).getChildCount() > 0, 5000);
        AppHost.settle(1000);
        return home;
    }

    /**
     * Polls for up to 5000 ms and fails the test if the condition never holds.
     */
    private static void await(java.util.function.BooleanSupplier condition) {
        assertTrue(AppHost.until(condition, 5000));
    }

    /**
     * Reads items from the grid's adapter rather than its child views, so cells that are not laid
     * out still count. Each item is cast to Bulb.
     */
    private static List<String> serials(GridView grid) {
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            serials.add(((Bulb) grid.getAdapter().getItem(i)).getSerialNumber());
        }
        return serials;
    }

    private static RecyclerView sceneList(Activity home) {
        return home.findViewById(R.id.rv_multi_scene);
    }

    private static List<Scene> scenes(Activity home) {
        return ((SceneListAdapter) sceneList(home).getAdapter()).getScenes();
    }

    /**
     * A linear search by exact name that reads the adapter list again on each step. An absent name
     * fails the test with an AssertionError instead of returning a position.
     */
    private static int position(Activity home, String scene) {
        for (int i = 0; i < scenes(home).size(); i++) {
            if (scenes(home).get(i).getName().equals(scene)) {
                return i;
            }
        }
        throw new AssertionError(scene + " not listed");
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition returns null for a card that is not
     * laid out, and this method would then throw.
     */
    private static View card(Activity home, int position) {
        sceneList(home).scrollToPosition(position);
        AppHost.settle(100);
        return sceneList(home).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the scene's card, which opens the scene screen, and comes back from it. */
    private static Intent openAndCloseScene(HomeActivity home, String name) {
        AppHost.until(() -> false, 600); // taps closer than 500 ms are dropped
        card(home, position(home, name)).performClick();
        AppHost.settle(1000);
        // Home starts the scene screen for a result. Handing back RESULT_CANCELED with no data
        // returns to home as leaving the scene screen would, and the returned intent lets callers
        // check which scene was requested.
        Intent detail = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(detail, Activity.RESULT_CANCELED, null);
        AppHost.settle(1000);
        return detail;
    }

    private static Toolbar toolbar(Activity home) {
        return home.findViewById(R.id.toolbar_actionbar);
    }

    private static String title(Activity home) {
        // String.valueOf turns a null title into the text "null", so the title comparisons never
        // throw.
        return String.valueOf(toolbar(home).getTitle());
    }

    @Test
    public void roomsAndTheirBulbsAreShownAndSelected() {
        // Bulb 1 goes into a named room. The null-named entry for bulb 2 must add no row, as the
        // expected count of one row below requires.
        AppHost.server.addRoom(EMAIL, "Bedroom", bulb1.getSerialNumber());
        AppHost.server.addRoom(EMAIL, null, bulb2.getSerialNumber());
        HomeActivity home = homeAfterSignIn();
        ViewGroup rooms = home.findViewById(R.id.navdrawer_items_room_list);
        assertEquals(1, rooms.getChildCount());
        RoomItemView bedroom = (RoomItemView) rooms.getChildAt(0);
        assertEquals("Bedroom", bedroom.getData().getName());
        assertTrue(AppHost.texts(home).contains("ALL BULBS"));
        // the room's row shows its bulb; the grid of bulbs without a room shows bulb 2 and the add cell
        assertEquals(List.of(bulb1.getSerialNumber()), serials((GridView) bedroom.getChildAt(1)));
        List<String> lonely = serials(home.findViewById(R.id.navdrawer_items_lonely_lights_grid));
        assertEquals(2, lonely.size());
        assertEquals(bulb2.getSerialNumber(), lonely.get(0));

        ((ViewGroup) bedroom.getChildAt(0)).getChildAt(0).performClick();
        await(() -> "BEDROOM".equals(title(home)));
        assertTrue(bedroom.isSelected());
        assertEquals(false, home.findViewById(R.id.drawer_all_bulbs_box).isSelected());

        // Switching back moves the selection, so exactly one of the two is selected each time.
        home.findViewById(R.id.drawer_all_bulbs_box).performClick();
        await(() -> "ALL BULBS".equals(title(home)));
        assertTrue(home.findViewById(R.id.drawer_all_bulbs_box).isSelected());
        assertEquals(false, bedroom.isSelected());
    }

    @Test
    public void scenesAreListedSelectedAndApplied() {
        SceneManager scenes = SceneManager.getInstance(DatabaseManager.getInstance());
        scenes.getScenes();
        Scene mine = scenes.createScene(1, "Mine");
        scenes.saveScene(mine);
        // A pure blue position tied to Mine gives the new scene content before home loads.
        Position blue = new Position();
        blue.setRgb(new int[]{0, 0, 255});
        blue.setScene(mine);
        scenes.savePositions(List.of(blue));
        HomeActivity home = launchHomeWithBulbs();
        // Thirteen cards: the twelve that home lists without Mine, as the reorder test counts,
        // plus Mine.
        await(() -> scenes(home).size() == 13);
        SceneListAdapter.SceneViewHolder mineCard = (SceneListAdapter.SceneViewHolder)
                sceneList(home).getChildViewHolder(card(home, position(home, "Mine")));
        assertEquals("Mine", mineCard.nameView.getText().toString());
        SceneListAdapter.SceneViewHolder builtIn = (SceneListAdapter.SceneViewHolder)
                sceneList(home).getChildViewHolder(card(home, position(home, "Movie Night")));
        // The built-in card shows a logo, while Mine's card is checked only by its name.
        assertEquals(View.VISIBLE, builtIn.logo.getVisibility());

        // a static scene: the scene screen opens for it; back on home it is selected, highlighted and played
        Intent detail = openAndCloseScene(home, "Movie Night");
        assertEquals(SceneDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The scene screen gets the scene by its database id in the sceneId extra. The default of
        // -1 makes a missing extra fail.
        assertEquals(scenes.findSceneByName("Movie Night").getId(), detail.getIntExtra("com.evlaria.home.sceneId", -1));
        await(() -> "MOVIE NIGHT".equals(String.valueOf(toolbar(home).getSubtitle())));
        await(() -> scenes(home).get(position(home, "Movie Night")).isCurrentSelected());
        assertEquals(View.VISIBLE, card(home, position(home, "Movie Night")).findViewById(R.id.tv_selected).getVisibility());
        // Waits for a three-part colour and a brightness of 20 on bulb 1. The next line accepts
        // either of the two listed colours.
        await(() -> bulb1.getColor().length == 3 && bulb1.getBrightness() == 20);
        assertTrue(List.of("[40, 0, 120]", "[120, 0, 80]").contains(Arrays.toString(bulb1.getColor())));

        // a light show alike
        openAndCloseScene(home, "Rainbow");
        await(() -> "RAINBOW".equals(String.valueOf(toolbar(home).getSubtitle())));
        // A light show is checked by both bulbs' playing flags, not by a colour.
        await(() -> bulb1.isLightShowPlaying() && bulb2.isLightShowPlaying());
    }

    /** Puts the finger on the slider at the height of value and lifts it there. */
    private static void slide(Activity home, int value) {
        BrightnessSlider slider = home.findViewById(R.id.scene_brightness_slider);
        // Measures from the top, so the top is 100 and the bottom 0. With a 200 px slider, a value
        // of 30 gives y = 200 * 70 / 100 = 140.
        float y = slider.getHeight() * (100 - value) / 100f;
        // Down and up land at the same point, x 5, with no move in between.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void brightnessSliderDimsTheRoomsBulbs() {
        HomeActivity home = launchHomeWithBulbs();
        // Waiting for 80 first makes sure that the later 30 comes from the slider and not from
        // home's start.
        await(() -> bulb1.getBrightness() == 80);
        slide(home, 30);
        await(() -> bulb1.getBrightness() == 30 && bulb2.getBrightness() == 30);
        // The level is also stored in Welcome Home, which the test expects to be the scene in
        // effect before any scene is opened.
        await(() -> SceneManager.getInstance(DatabaseManager.getInstance()).findSceneByName("Welcome Home").getBrightness() == 30);

        openAndCloseScene(home, "Sunrise");
        await(() -> "SUNRISE".equals(String.valueOf(toolbar(home).getSubtitle())));
        // After Sunrise is opened, the same slider drives both bulbs to the new level.
        slide(home, 60);
        await(() -> bulb1.getBrightness() == 60 && bulb2.getBrightness() == 60);
        // the light takes the sunrise gradient's colour instead of the warm white
        assertEquals(3, bulb1.getColor().length);
    }

    private static void touch(View view, int action, float y) {
        // Uses the current uptime as the event time and a fixed x of 10. The 50 ms settle lets
        // each event be handled before the next one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
        AppHost.settle(50);
    }

    @Test
    public void scenesReorderedByDragKeepTheirOrderAcrossRestarts() {
        HomeActivity home = launchHome();
        await(() -> scenes(home).size() == 12);
        String first = scenes(home).get(0).getName();
        String second = scenes(home).get(1).getName();
        RecyclerView list = sceneList(home);
        View card = card(home, 0);
        float y = card.getHeight() / 2f;
        // The list gets the down event before the card's long press, and the moves and the up then
        // go to the list, as one finger's stroke would.
        touch(list, MotionEvent.ACTION_DOWN, y);
        card.performLongClick();
        // Ten moves of 0.15 card heights carry the finger 1.5 card heights down. With a 100 px
        // card it goes from y 50 to 200, past the second card, and the up lands there too.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, y + step * card.getHeight() * 0.15f);
        }
        touch(list, MotionEvent.ACTION_UP, y + card.getHeight() * 1.5f);
        // The swap is checked at once, before any settle.
        assertEquals(List.of(second, first), List.of(scenes(home).get(0).getName(), scenes(home).get(1).getName()));

        AppHost.settle(500);
        // a scene stored outside the saved order comes last instead of being left out
        SceneManager manager = SceneManager.getInstance(DatabaseManager.getInstance());
        manager.saveScene(manager.createScene(2, "Disco"));
        // Destroying home and launching again makes the order come from storage rather than from
        // the live adapter.
        homeController.pause().stop().destroy();
        HomeActivity again = launchHome();
        // Thirteen now: the twelve plus Disco, which index 12 shows to be last.
        await(() -> scenes(again).size() == 13);
        assertEquals(List.of(second, first), List.of(scenes(again).get(0).getName(), scenes(again).get(1).getName()));
        assertEquals("Disco", scenes(again).get(12).getName());
    }

    @Test
    public void bulbDraggedToARoomMovesThereLocallyAndOnTheServer() {
        AppHost.server.addRoom(EMAIL, "Bedroom", bulb1.getSerialNumber());
        AppHost.server.addRoom(EMAIL, null, bulb2.getSerialNumber());
        HomeActivity home = homeAfterSignIn();
        GridView lonely = home.findViewById(R.id.navdrawer_items_lonely_lights_grid);
        GridView bedroom = (GridView) ((RoomItemView) ((ViewGroup) home.findViewById(
                R.id.navdrawer_items_room_list)).getChildAt(0)).getChildAt(1);
        // After sign-in, the lonely grid's first cell is bulb 2, as the rooms test checks. The
        // long press must be handled for the drag to begin.
        BulbView dragged = (BulbView) lonely.getChildAt(0);
        assertTrue(dragged.performLongClick());
        // Dispatches STARTED, DROP and ENDED in that order to the room's grid. Each event carries
        // the dragged view as its local state.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            bedroom.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).build());
        }
        // The room keeps bulb 1 first and appends bulb 2. The lonely grid is left with only its
        // add cell.
        assertEquals(List.of(bulb1.getSerialNumber(), bulb2.getSerialNumber()), serials(bedroom));
        assertEquals(1, lonely.getAdapter().getCount());
        await(() -> "Bedroom".equals(AppHost.server.roomOf(bulb2.getSerialNumber())));
        Bulb moved = DatabaseManager.getInstance().getBulbBySerialNumber(bulb2.getSerialNumber());
        assertEquals("Bedroom", moved.getRoom().getName());
        // dragged out one at a time: the room stays on the server while it keeps a bulb, and goes with its last
        for (int left = 1; left >= 0; left--) {
            // The room grid is fetched again on each pass instead of reusing the earlier bedroom
            // reference.
            GridView room = (GridView) ((RoomItemView) ((ViewGroup) home.findViewById(
                    R.id.navdrawer_items_room_list)).getChildAt(0)).getChildAt(1);
            String serial = ((BulbView) room.getChildAt(0)).getData().getSerialNumber();
            // HomeJobsBase.drag does the same long press and three events, aimed at the lonely
            // grid.
            HomeJobsBase.drag(room.getChildAt(0), lonely);
            await(() -> AppHost.server.roomOf(serial) == null);
            // After the first drag one bulb remains and one room is left. After the second drag no
            // room is left.
            assertEquals(left, AppHost.server.items(EMAIL, "rooms").size());
        }
    }

    @Test
    public void pullToRefreshScansShowsFoundBulbsEndsAndBringsTheRatePrompt() {
        // the app opened four times before: the end of this refresh brings the rate prompt
        PreferencesManager.getInstance().putIntIn("shared_ref", "prefs_rate_open_app_times", 4);
        HomeActivity home = launchHomeWithBulbs();
        // Bulb 3 appears only after the first scan has linked both bulbs, so only the refresh's
        // own scan can find it.
        StandInBulb bulb3 = AppHost.bulb(3);
        BulbRange.put(bulb3);
        SuperSwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        // The pull goes down at 0, moves in four steps of 150 to 600, and lifts at 600.
        touch(swipe, MotionEvent.ACTION_DOWN, 0);
        for (int step = 1; step <= 4; step++) {
            touch(swipe, MotionEvent.ACTION_MOVE, 150 * step);
        }
        touch(swipe, MotionEvent.ACTION_UP, 600);
        assertTrue(swipe.isRefreshing());
        // a bulb the scan finds is added lit; once the scan ends the header closes and the bulb joins the lonely bulbs
        BoltScanningView scanning = home.findViewById(R.id.refresh_bolt_list);
        // A found bulb's label is looked up by using its serial as the view tag.
        assertTrue(AppHost.until(() -> scanning.findViewWithTag(bulb3.getSerialNumber()) != null, 12000));
        assertEquals(Color.WHITE, ((TextView) scanning.findViewWithTag(bulb3.getSerialNumber())).getCurrentTextColor());
        assertTrue(AppHost.until(() -> !swipe.isRefreshing(), 15000));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.refresh_connection_layer).getVisibility());
        await(() -> serials(home.findViewById(R.id.navdrawer_items_lonely_lights_grid)).contains(bulb3.getSerialNumber()));
        // Reads the most recent dialog, so no other dialog may open after the rate prompt.
        ConfirmDialog rate = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.rate_app_message), rate.getMessageView().getText().toString());
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive answer starts an ACTION_VIEW intent. Its target is not checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void powerToggleRunsAndStopsTheSleepTimerOnTheRoom() {
        HomeActivity home = launchHomeWithBulbs();
        await(() -> bulb1.getBrightness() == 80);
        TextView toggle = home.findViewById(R.id.universal_switcher_tv);
        TextView time = home.findViewById(R.id.universal_dim_time_tv);
        // Minutes and seconds. After 30000 ms it reads about 14 : 30, hence the prefix check on
        // "14 : 3".
        assertEquals("15 : 00", time.getText().toString());
        toggle.performClick();
        assertEquals(home.getString(R.string.stop), toggle.getText().toString());
        AppHost.settle(30000);
        await(() -> bulb1.getBrightness() < 80 && bulb2.getBrightness() < 80);
        assertTrue(time.getText().toString().startsWith("14 : 3"));

        toggle.performClick();
        assertEquals(home.getString(R.string.start_uppercase), toggle.getText().toString());
        // After stopping, 1000 ms let the last step land. Over the next 5000 ms neither the
        // brightness nor the countdown may change.
        AppHost.settle(1000);
        int brightness = bulb1.getBrightness();
        String stopped = time.getText().toString();
        AppHost.settle(5000);
        assertEquals(brightness, bulb1.getBrightness());
        assertEquals(stopped, time.getText().toString());
    }

    @Test
    public void newSceneMenuOpensTheSceneScreenAndAddsTheSceneItReturns() {
        HomeActivity home = launchHomeWithBulbs();
        await(() -> scenes(home).size() == 12);
        // Filled by index in the order colour, picture, light show, while the menus are clicked as
        // colour, light show, picture. The expected {1, 0, 2} therefore gives colour 1, picture 0
        // and light show 2.
        int[] types = new int[3];
        shadowOf(home).clickMenuItem(R.id.menu_new_color);
        types[0] = shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("com.evlaria.home.sceneType", -1);
        shadowOf(home).clickMenuItem(R.id.menu_new_lightshow);
        types[2] = shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("com.evlaria.home.sceneType", -1);
        shadowOf(home).clickMenuItem(R.id.menu_new_picture);
        // The picture item first opens a chooser. Only after the chooser returns an image URI does
        // home start SceneActivity, with that URI in palette_imageUri.
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
        Intent picture = shadowOf(home).getNextStartedActivityForResult().intent;
        types[1] = picture.getIntExtra("com.evlaria.home.sceneType", -1);
        assertEquals(SceneActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals("content://pictures/1", String.valueOf(picture.getParcelableExtra("palette_imageUri")));
        assertTrue(Arrays.equals(new int[]{1, 0, 2}, types));

        // the scene screen saves the new scene and hands it back
        SceneManager manager = SceneManager.getInstance(DatabaseManager.getInstance());
        Scene created = manager.createScene(0, "Holiday");
        manager.saveScene(created);
        // The saved scene handed back is appended after the twelve listed scenes, at index 12.
        shadowOf(home).receiveResult(picture, Activity.RESULT_OK, new Intent().putExtra("com.evlaria.home.scene", created));
        assertEquals("Holiday", scenes(home).get(12).getName());
    }

    private static ConfirmDialog dialog(String title) {
        // Polls for up to 15000 ms, so a dialog that is showing with another title does not
        // satisfy the wait.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((ConfirmDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 15000));
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Null when nothing further has been started, as after a negative answer.
     */
    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firmwareBannerAndDialogLeadToTheUpdateScreen() {
        // The server offers firmware under both names. The bulbs keep the versions that setUp gave
        // them.
        AppHost.server.addFirmware("leo", "3.9.0", new byte[]{1, 2, 3}, "faster", null);
        AppHost.server.addFirmware("leoA", "1.0.2", new byte[]{4, 5, 6}, "", null);
        HomeActivity home = launchHomeWithBulbs();
        View banner = home.findViewById(R.id.firmware_update_view);
        await(() -> banner.getVisibility() == View.VISIBLE);
        ConfirmDialog upgrade = dialog("Firmware update");
        // Declining starts nothing, but the banner's button still leads to the update screen.
        upgrade.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(null, started(home));
        banner.findViewById(R.id.btn_update_fw).performClick();
        assertEquals(ParallelOtaActivity.class.getName(), started(home));
        // The incompatible hint stays hidden here, unlike in the update-mode test below.
        assertEquals(View.GONE, home.findViewById(R.id.rl_fw_incompatible_hint).getVisibility());
    }

    @Test
    public void bulbsInUpdateModeGetTheirDialogAndHint() {
        // Only bulb 2 reports its versions with the last flag set, so the message below counts 1
        // bulb and the hint shows.
        bulb2.setFirmware("1.0.2", "3.8.1", true);
        AppHost.server.addFirmware("leo", "3.8.1", new byte[]{1, 2, 3}, "", null);
        AppHost.server.addFirmware("leoA", "1.0.2", new byte[]{4, 5, 6}, "", null);
        HomeActivity home = launchHome();
        ConfirmDialog oad = dialog("Firmware update needed");
        assertEquals("1 bulbs are waiting for a firmware update. Update now?", oad.getMessageView().getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_fw_incompatible_hint).getVisibility());
        oad.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ParallelOtaActivity.class.getName(), started(home));
    }

    @Test
    public void versionCheckAsksForAnUpdateWhenTheVersionFileSaysSo() {
        // Served as 9.0.0 and 1.0.0, the update is optional and offers No. Served as 9.0.0 and
        // 9.0.0, it is required: the negative button is empty and home finishes after the positive
        // answer.
        AppHost.server.setAppVersions("9.0.0", "1.0.0");
        HomeActivity home = launchHome();
        ConfirmDialog optional = dialog("Update needed");
        assertEquals("No", optional.getActionButton(DialogAction.NEGATIVE).getText().toString());
        optional.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(false, home.isFinishing());
        // Destroys home so that the next launch reads the changed versions in a fresh instance.
        homeController.pause().stop().destroy();

        AppHost.server.setAppVersions("9.0.0", "9.0.0");
        home = launchHome();
        ConfirmDialog required = dialog("Update needed");
        assertEquals("", required.getActionButton(DialogAction.NEGATIVE).getText().toString());
        required.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());
    }

    /** Connection checks reporting, as ConnectionMonitor does after a connect session, that no bulb was reached. */
    private static void failedChecks(int count) {
        for (int i = 0; i < count; i++) {
            AppBus.INSTANCE.post(new CheckConnectionFinishEvent(true));
        }
        AppHost.settle(1000);
    }

    @Test
    public void troubleshootingBannerAfterRepeatedFailedChecksWithHelpAndIgnore() {
        HomeActivity home = launchHome();
        View banner = home.findViewById(R.id.rl_troubleshooting_notification);
        // A success resets the count, so it takes three failures in a row. Two before the success
        // and two after leave the banner hidden, and the fifth failure overall shows it.
        failedChecks(2);
        AppBus.INSTANCE.post(new CheckConnectionFinishEvent(false));
        failedChecks(2);
        assertEquals(View.GONE, banner.getVisibility());
        failedChecks(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Help opens the troubleshooting screen, and the banner is hidden once home settles.
        home.findViewById(R.id.trouble_shooting_help).performClick();
        assertEquals(TroubleShootingActivity.class.getName(), started(home));
        AppHost.settle(1000);
        assertEquals(View.GONE, banner.getVisibility());

        // Three more failures bring the banner back after help. Ignore hides it for now, while the
        // close icon asks whether to hide it for good.
        failedChecks(3);
        home.findViewById(R.id.trouble_shooting_ignore).performClick();
        AppHost.settle(1000);
        assertEquals(View.GONE, banner.getVisibility());

        failedChecks(3);
        home.findViewById(R.id.iv_trouble_shooting_close).performClick();
        ConfirmDialog never = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do not show again", never.getActionButton(DialogAction.POSITIVE).getText().toString());
        never.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(1000);
        assertEquals(View.GONE, banner.getVisibility());
        // After "Do not show again", even three failures no longer show the banner.
        failedChecks(3);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void tutorialsShowInTurnAndTheSceneTapOneUntilASceneIsOpened() {
        HomeActivity home = launchHome();
        // The tap-scene tutorial shows on home by itself, before the drawer is opened.
        View tapScene = home.findViewById(R.id.tv_tutorial_text);
        await(() -> tapScene.getVisibility() == View.VISIBLE);
        // the drawer opened (its slide animation does not run here)
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        View lastColor = home.findViewById(R.id.tv_last_color_tutorial);
        await(() -> lastColor.getVisibility() == View.VISIBLE);
        // The four drawer tutorials are all visible together, and each one goes on its own tap.
        for (int id : new int[]{R.id.tv_last_color_tutorial, R.id.tv_universal_dim_tutorial,
                R.id.tv_create_room_tutorial, R.id.tv_room_info_tutorial}) {
            View tutorial = home.findViewById(id);
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            tutorial.performClick();
            assertEquals(View.GONE, tutorial.getVisibility());
        }

        // Opening a scene ends the tap-scene tutorial. It stays hidden after home is destroyed and
        // launched again, so that state is stored.
        openAndCloseScene(home, "Sunrise");
        await(() -> tapScene.getVisibility() == View.GONE);
        homeController.pause().stop().destroy();
        HomeActivity again = launchHome();
        AppHost.settle(2000);
        assertEquals(View.GONE, again.findViewById(R.id.tv_tutorial_text).getVisibility());
    }
}
