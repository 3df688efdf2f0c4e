/*
 * Robolectric tests of the scene detail screen: a stored light show is played, stopped and
 * deleted, the sunrise scene leads to the alarm screen, and the music beat scene starts a service
 * whose visualizer data colours the bulbs. beforeLaunch seeds the database and server before Home
 * starts. The HostVisualizer shadow replaces the platform visualizer, and its static unavailable
 * flag, shared by all tests, is reset after each one.
 */
package com.evlaria.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.services.MusicBeatService;
import com.evlaria.standin.AppHost;
import com.evlaria.standin.HostVisualizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import unnamed.DatabaseManager;
import unnamed.SceneManager;

@Config(shadows = HostVisualizer.class)
public class SceneDetailTest extends HomeJobsBase {

    /** A light show of red, green and blue the user made earlier, kept on the server too. */
    @Override
    protected void beforeLaunch() {
        SceneManager scenes = SceneManager.getInstance(DatabaseManager.getInstance());
        scenes.getScenes();
        // Type 2 is the light show type, the same type the light show editor test saves.
        Scene party = scenes.createScene(2, "Party");
        // The server copy is made first and its id kept on the local scene, so the later delete
        // can be checked on the server.
        party.setServerId(AppHost.server.addScene(EMAIL, "Party"));
        scenes.saveScene(party);
        List<Position> colours = new ArrayList<>();
        // Three positions of b1 at the centre of the picture, one per colour: red, green, then
        // blue.
        for (int[] rgb : new int[][]{{255, 0, 0}, {0, 255, 0}, {0, 0, 255}}) {
            Position position = new Position();
            position.setScene(party);
            position.setBulbSerialNumber(b1.getSerialNumber());
            position.setRelativePos(new float[]{0.5f, 0.5f});
            position.setRgb(rgb);
            colours.add(position);
        }
        scenes.savePositions(colours);
    }

    @After
    public void visualizerBack() {
        // The flag is static, so without this reset it would turn the visualizer off in later
        // tests.
        HostVisualizer.unavailable = false;
    }

    private static String button(Activity detail) {
        return ((TextView) detail.findViewById(R.id.scene_detail_play)).getText().toString();
    }

    @Test
    public void lightShowPlayedAndStoppedThenSceneDeleted() {
        Activity detail = openScene("Party");
        assertTrue(AppHost.texts(detail).contains(detail.getString(R.string.light_show_play_button_tutorial)));
        detail.findViewById(R.id.scene_detail_play).performClick();
        // Playing sends the show to both bulbs, though only b1 has positions.
        assertTrue(AppHost.until(() -> b1.isLightShowPlaying() && b2.isLightShowPlaying(), 3000));
        // fading from the first colour to the next
        assertArrayEquals(new byte[]{-1, 0, 0, 0, -1, 0}, Arrays.copyOf(b1.getLightShow(), 6));
        // The button text flips between PLAY and STOP with the playing state.
        assertEquals("STOP", button(detail));

        detail.findViewById(R.id.scene_detail_play).performClick();
        assertTrue(AppHost.until(() -> !b1.isLightShowPlaying() && !b2.isLightShowPlaying(), 3000));
        assertEquals("PLAY", button(detail));

        detail.findViewById(R.id.scene_detail_delete).performClick();
        confirm(0, null);
        assertTrue(AppHost.until(detail::isFinishing, 3000));
        back(home, detail);
        assertNull(DatabaseManager.getInstance().getSceneByName("Party"));
        assertFalse(AppHost.texts(home).contains("Party"));
        // Deletion removes the scene locally, from Home's texts and from the server.
        assertTrue(AppHost.until(() -> server("scenes").isEmpty(), 3000));
    }

    @Test
    public void sunriseSceneLeadsToItsAlarm() {
        Activity detail = openScene("Sunrise");
        detail.findViewById(R.id.scene_detail_alarm).performClick();
        Intent alarm = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The alarm screen is started for a result and gets the all-bulbs room, compared by id.
        assertEquals(SetAlarmActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(DatabaseManager.getInstance().getAllBulbsRoom().getId(),
                ((Room) alarm.getSerializableExtra("com.evlaria.home.room")).getId());
    }

    /** Music beat played from its scene; the service it starts, running. */
    private MusicBeatService musicBeat(Activity detail) {
        detail.findViewById(R.id.scene_detail_play).performClick();
        // Robolectric records the started service without running it, so the test builds it from
        // the recorded intent and sends one start command.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicBeatService.class.getName(), started.getComponent().getClassName());
        MusicBeatService service = Robolectric.buildService(MusicBeatService.class, started).create()
                .startCommand(0, 1).get();
        AppHost.settle(300);
        return service;
    }

    @Test
    public void musicBeatSamplesColourTheRoomsBulbs() {
        MusicBeatService service = musicBeat(openScene("Music Beat"));
        // The service's visualizer field is read by reflection, and its shadow gets a fake FFT
        // source.
        ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(service, "visualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // loud in the lowest band, quiet above: a beat
                for (int i = 0; i < fft.length; i++) {
                    // Bytes 0 to 7 are 120 and every later one is 1.
                    fft[i] = (byte) (i < 8 ? 120 : 1);
                }
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        // A beat in the lowest band turns both bulbs pure red.
        assertTrue(AppHost.until(() -> Arrays.equals(new int[]{255, 0, 0}, b1.getColor())
                && Arrays.equals(new int[]{255, 0, 0}, b2.getColor()), 3000));
        // loud up the scale too: the higher bands turn the hue from red toward yellow
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 120);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        // A green value above zero shows the hue has moved off pure red.
        assertTrue(AppHost.until(() -> b1.getColor()[1] > 0, 3000));
    }

    @Test
    public void visualizerErrorStopsMusicBeat() {
        // Set before the service starts, so its visualizer cannot be obtained.
        HostVisualizer.unavailable = true;
        Activity detail = openScene("Music Beat");
        MusicBeatService service = musicBeat(detail);
        // On that error the service stops itself, a toast explains why, and the button shows PLAY
        // again.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(detail.getString(R.string.music_beat_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("PLAY", button(detail));
    }
}
