/*
 * Robolectric tests of the scene editor for the three kinds of scene Home's menu creates: colour,
 * picture and light show. Each test opens the editor from a menu item or a scene's detail screen,
 * changes colours, brightness or bulb positions by touch, then names and saves the scene. It
 * checks the bulbs' live colours, the local scene and the server's copy. save and remote are the
 * shared ending: save closes the editor and returns to the caller, and remote waits for the server
 * to hold the named scene before reading it.
 */
package com.evlaria.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evlaria.home.models.Position;
import com.evlaria.home.models.Scene;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.StandInBulb;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BitmapCache;
import unnamed.DatabaseManager;
import unnamed.SceneManager;

public class SceneJobsTest extends HomeJobsBase {

    private Activity open(int menuItem) {
        shadowOf(home).clickMenuItem(menuItem);
        // The editor is the next activity started; it gets a second to set up before the test
        // touches it.
        Activity screen = AppHost.next();
        AppHost.settle(1000);
        return screen;
    }

    /** Named in the name dialog, saved, and the new or changed scene handed back to the caller. */
    private void save(Activity parent, Activity screen, String name) {
        shadowOf(screen).clickMenuItem(R.id.menu_edit_name);
        confirm(R.id.scene_name, name);
        screen.findViewById(R.id.scene_save).performClick();
        // A save that passes finishes the editor, and back then hands its result to the parent.
        assertTrue(AppHost.until(screen::isFinishing, 3000));
        back(parent, screen);
    }

    /** A tap on the brightness slider at that percentage. */
    private static void brightness(Activity screen, int percent) {
        View slider = screen.findViewById(R.id.scene_brightness_slider);
        // The slider's top is 100 % and its bottom 0 %: with a height of 200, 80 % gives y = 200 *
        // 20 / 100 = 40.
        float y = slider.getHeight() * (100 - percent) / 100f;
        // A swipe that starts and ends at one point acts as a tap at x = 5.
        swipe(slider, 5, y, 5, y);
    }

    private static boolean shows(StandInBulb bulb, int... rgb) {
        return Arrays.equals(rgb, bulb.getColor());
    }

    private Scene scene(String name) {
        return DatabaseManager.getInstance().getSceneByName(name);
    }

    /** The server's scene of that name, once the app's request arrived. */
    private Map<String, Object> remote(String name) {
        // The wait's result is ignored: if the scene never arrives, the loop finds nothing and the
        // error lists the server's scenes.
        AppHost.until(() -> server("scenes").stream().anyMatch(scene -> name.equals(scene.get("name"))), 3000);
        for (Map<String, Object> scene : server("scenes")) {
            if (name.equals(scene.get("name"))) {
                return scene;
            }
        }
        throw new AssertionError("no scene " + name + " on the server: " + server("scenes"));
    }

    @Test
    public void colourSceneCreatedThenRenamedAndDimmed() {
        Activity screen = open(R.id.menu_new_color);
        ViewGroup picture = screen.findViewById(R.id.scene_container);
        // Two fixed children plus one marker per bulb, the same count as the light show test's 2 +
        // 3.
        assertEquals(4, picture.getChildCount());
        // the placeholder colour image: every bulb takes its one colour
        assertTrue(AppHost.until(() -> shows(b1, 255, 112, 67) && shows(b2, 255, 112, 67), 3000));
        brightness(screen, 80);
        // Brightness reaches the bulbs before any save.
        assertTrue(AppHost.until(() -> b1.getBrightness() == 80 && b2.getBrightness() == 80, 3000));
        save(home, screen, "Evening");
        // Type 1 is the colour scene; numbers in the server's map are Long, hence 80L.
        assertEquals(1, scene("Evening").getType());
        assertEquals(80, scene("Evening").getBrightness());
        assertEquals(2, scene("Evening").getStanderPositions().size());
        assertEquals(80L, remote("Evening").get("brightness"));
        assertEquals(2, ((List<?>) remote("Evening").get("colors")).size());

        // Editing from the detail screen returns to it, and its back press then returns to Home.
        Activity detail = openScene("Evening");
        detail.findViewById(R.id.scene_detail_edit).performClick();
        screen = AppHost.next();
        AppHost.settle(1000);
        brightness(screen, 30);
        save(detail, screen, "Night");
        detail.onBackPressed();
        back(home, detail);
        assertEquals(30, scene("Night").getBrightness());
        assertEquals(30L, remote("Night").get("brightness"));
        // Still one scene on the server: the rename changed it instead of adding a second one.
        assertEquals(1, server("scenes").size());
        assertTrue(AppHost.texts(home).contains("Night"));
    }

    @Test
    public void pictureSceneBulbsTakeTheColourUnderThem() throws Exception {
        // red on the left, blue on the right, shaped as the picture area so that it fills it
        Bitmap image = Bitmap.createBitmap(136, 183, Bitmap.Config.ARGB_8888);
        // Columns 68 to 135 turn blue, so the image splits exactly in half.
        image.eraseColor(Color.RED);
        for (int x = 68; x < 136; x++) {
            for (int y = 0; y < 183; y++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        // The PNG goes into the cache dir so its file URI can serve as the chooser's result.
        File file = new File(home.getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).clickMenuItem(R.id.menu_new_picture);
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is answered by hand with the file's URI, as a picture app would answer it.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Activity screen = AppHost.next();
        ViewGroup picture = screen.findViewById(R.id.scene_container);
        assertTrue(AppHost.until(() -> picture.getChildCount() == 4, 5000));
        AppHost.settle(1000);
        // b1 sits on the red left half and b2 on the blue right half.
        assertTrue(AppHost.until(() -> shows(b1, 255, 0, 0) && shows(b2, 0, 0, 255), 3000));

        // the bulbs change sides
        for (int i = 0; i < 2; i++) {
            // Children 2 and 3 are the bulb markers; each is dragged from its centre 100 px down
            // and across, b1 to 75 % of the width and b2 to 25 %.
            View bulb = picture.getChildAt(2 + i);
            float x = bulb.getLeft() + bulb.getWidth() / 2f;
            float y = bulb.getTop() + bulb.getHeight() / 2f;
            swipe(picture, x, y, picture.getWidth() * (i == 0 ? 0.75f : 0.25f), y + 100);
        }
        assertTrue(AppHost.until(() -> shows(b1, 0, 0, 255) && shows(b2, 255, 0, 0), 3000));

        save(home, screen, "Beach");
        List<Position> positions = scene("Beach").getStanderPositions();
        // Type 0 is the picture scene, and each position keeps the colour under its bulb after the
        // move.
        assertEquals(0, scene("Beach").getType());
        assertArrayEquals(new int[]{0, 0, 255}, positions.get(0).getRgb());
        assertArrayEquals(new int[]{255, 0, 0}, positions.get(1).getRgb());
        assertEquals(true, remote("Beach").get("is_picture_scene"));
        // The picture's URL arrives after the scene itself, hence the wait.
        assertTrue(AppHost.until(() -> remote("Beach").get("background_pic_url") != null, 3000));
        // Home's card of it shows its picture: red at its left
        ImageView card = card("Beach").findViewById(R.id.piv_scene_bg);
        assertTrue(AppHost.until(() -> card.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED, 3000));

        // edited again after a restart, its picture read back from the saved file: the bulbs stay
        BitmapCache.getInstance().evictAll();
        Activity detail = openScene("Beach");
        detail.findViewById(R.id.scene_detail_edit).performClick();
        Activity again = AppHost.next();
        assertTrue(AppHost.until(() -> ((ViewGroup) again.findViewById(R.id.scene_container)).getChildCount() == 4, 5000));
        AppHost.settle(1000);
        // Saved with no changes, so the positions and colours must come back as before.
        again.findViewById(R.id.scene_save).performClick();
        assertTrue(AppHost.until(again::isFinishing, 3000));
        positions = scene("Beach").getStanderPositions();
        assertEquals(2, positions.size());
        assertArrayEquals(new int[]{0, 0, 255}, positions.get(0).getRgb());
        assertArrayEquals(new int[]{255, 0, 0}, positions.get(1).getRgb());
    }

    @Test
    public void lightShowSceneHasTheChosenNumberOfColoursAndAFreeName() {
        SceneManager scenes = SceneManager.getInstance(DatabaseManager.getInstance());
        // Disco is saved first so the name check has a taken name to hit.
        scenes.saveScene(scenes.createScene(2, "Disco"));
        Activity screen = open(R.id.menu_new_lightshow);
        ViewGroup picture = screen.findViewById(R.id.scene_container);
        ViewGroup colours = screen.findViewById(R.id.scene_color_picker);
        // Three colours by default give three markers; the fourth picker entry gives four.
        assertEquals(2 + 3, picture.getChildCount());
        colours.getChildAt(3).performClick();
        assertEquals(2 + 4, picture.getChildCount());
        // a taken name, in any case, keeps the name dialog open with its error
        shadowOf(screen).clickMenuItem(R.id.menu_edit_name);
        // Upper case still collides with Disco, so the check ignores case.
        confirm(R.id.scene_name, "DISCO");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.error_duplicated_scene_name),
                ((EditText) dialog.findViewById(R.id.scene_name)).getError().toString());
        // The dialog is dismissed by hand before save sets a free name.
        dialog.dismiss();
        save(home, screen, "Party");
        assertEquals(2, scene("Party").getType());
        assertEquals(4, scene("Party").getStanderPositions().size());
        // Type 2 on the server too, with four colours.
        assertEquals(2L, remote("Party").get("scene_type"));
        assertEquals(4, ((List<?>) remote("Party").get("colors")).size());
    }
}
