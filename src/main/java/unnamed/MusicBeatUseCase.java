/*
 * Turns audio FFT frames into light colors for a room. Each frame's byte pairs are summed into 24
 * frequency bands. The lowest band drives an adaptive beat intensity, and the loudest of the first
 * twelve bands steers a smoothed hue. The resulting RGB goes to each connected bulb in the room
 * and is posted as a ParticleDataEvent. Frames arrive through onAudioData and are processed in the
 * background; setSampleRate and setBufferSize must be called before the first frame, since the
 * band table is built from them once. Every 20 frames the beat sensitivity is retuned from the
 * number of beats seen.
 */
package unnamed;

import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.SceneData;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.List;

public class MusicBeatUseCase extends AsyncUseCase {
    /**
     * Working color written by setRgbFromHue and read right after it in computeBands; being
     * static, it is shared by all instances.
     */
    static int red = 0;
    static int green = 0;
    static int blue = 0;
    private BoltCommunicator deviceRepo;
    private DatabaseManager roomRepo;
    private RoomManager bulbRepo;

    private boolean enabled;
    /**
     * minLevel and maxLevel are the running floor and ceiling of the peak-normalized bass level,
     * and their gap sets how that level is stretched to 0..1.
     */
    private float minLevel;
    private float maxLevel;
    /**
     * Previous output intensity, used both to damp falling output and as the base of the beat
     * threshold.
     */
    private float smoothed;
    /**
     * Decaying maximum of the raw bass amplitude, kept at or above peakFloor, used to normalize
     * each frame.
     */
    private float peak;
    private final float peakFloor;
    private final float decay;
    private final int framesPerCheck;

    private int frameCount;
    /**
     * Counts frames judged to be beats within the current 20-frame window.
     */
    private int lowCount;
    /**
     * Multiplier on smoothed that a level must reach to count as a beat; it starts at 2.0 and
     * adjustSensitivity keeps it at 1.5 or more.
     */
    private float sensitivity;
    private int lastChangeFrame;

    /**
     * Both start at -1; the band table is computed from them on the first frame, so they must be
     * set before audio arrives.
     */
    private int sampleRate;
    private int bufferSize;

    private int[] barkBands;
    /**
     * Built on the first frame and then reused, so a later change to sample rate, buffer size or
     * frame length is not picked up.
     */
    private int[] bandTable;
    private float[] amplitudes;
    /**
     * Smoothed position of the dominant band; since each step moves it toward at most 11/12, it
     * stays between 0 and 11/12.
     */
    private float hue;

    /**
     * Color from the first scene's first entry, shown when intensity truncates to a brightness of
     * zero.
     */
    private int baseRed;
    private int baseGreen;
    private int baseBlue;

    private int roomId;
    private Bus bus;

    public MusicBeatUseCase(Bus bus) {
        peak = 1.0f;
        peakFloor = 1.0f;
        minLevel = 0.5f;
        maxLevel = 0.51f;
        smoothed = 0.0f;
        framesPerCheck = 20;
        decay = 0.99f;
        frameCount = 0;
        lowCount = 0;
        sensitivity = 2.0f;
        lastChangeFrame = 0;
        sampleRate = -1;
        bufferSize = -1;
        roomId = -1;
        // Upper edges of the 24 bands, compared with each bin's frequency in computeBands;
        // amplitudes has one slot per band.
        barkBands = new int[]{100, 200, 300, 400, 510, 630, 770, 920, 1080, 1270, 1480, 1720, 2000, 2320, 2700, 3150, 3700, 4400, 5300, 6400, 7700, 9500, 12000, 15500};
        bandTable = null;
        amplitudes = new float[barkBands.length];
        hue = 0.0f;
        deviceRepo = BoltCommunicator.ensureInstance();
        roomRepo = DatabaseManager.getInstance();
        bulbRepo = RoomManager.getInstance();
        this.bus = bus;
        // Reads colors[0] here, so the first scene must hold at least one color row with three
        // values.
        readBaseColor();
    }

    private void readBaseColor() {
        SceneManager sceneManager = SceneManager.getInstance(roomRepo);
        SceneData scene = sceneManager.getSceneData(sceneManager.getFirstSceneName());
        int[][] colors = scene.getColors();
        baseRed = colors[0][0];
        baseGreen = colors[0][1];
        baseBlue = colors[0][2];
    }

    public void setSampleRate(int rate) {
        this.sampleRate = rate;
    }

    public void setBufferSize(int size) {
        this.bufferSize = size;
    }

    public void setRoomId(int id) {
        this.roomId = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Hands the frame to processAudio through runInBackground and returns at once.
     */
    public void onAudioData(final byte[] audioData) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                processAudio(audioData);
            }
        });
    }

    /**
     * Color is computed and applied before tickFrame, so a beat in the frame that completes a
     * window is counted in that window.
     */
    private void processAudio(byte[] samples) {
        computeBands(samples);
        tickFrame();
    }

    protected void computeBands(byte[] samples) {
        int bin;
        if (bandTable == null) {
            // maps every FFT index to its bark band
            bandTable = new int[samples.length];
            bin = 0;
            int idx = 0;
            while (idx < samples.length) {
                // Bytes come in re/im pairs, so idx/2 is the frequency bin; with sampleRate 44100
                // and bufferSize 1024, idx 10 gives 5*44100/1024 = 215.
                int freq = ((idx / 2) * sampleRate) / bufferSize;
                // Moves up at most one band per pair and stops at the last band, so every higher
                // bin maps to band 23.
                if (freq > barkBands[bin] && bin < barkBands.length - 1) {
                    Log.d("MusicBeatUseCase", "freq = " + freq + ", b= " + bin + ", i=" + idx);
                    bin++;
                }
                bandTable[idx] = bin;
                idx += 2;
            }
            Log.d("MusicBeatUseCase", "bark_bands = " + Arrays.toString(barkBands));
            Log.d("MusicBeatUseCase", "bark_bands_table = " + Arrays.toString(bandTable));
        }

        // Band sums are cleared each frame because the amplitudes array is reused across frames.
        for (int i = 0; i < amplitudes.length; i++) {
            amplitudes[i] = 0.0f;
        }

        // Starts at the second pair, skipping pair 0; each pair adds its squared magnitude to its
        // band's sum.
        for (int i = 2; i < samples.length; i = i + 2) {
            // Java bytes are signed, so each part lies between -128/255 and 127/255.
            float re1 = samples[i] / 255.0f;
            float im1 = samples[i + 1] / 255.0f;
            amplitudes[bandTable[i]] += (re1 * re1) + (im1 * im1);
        }

        for (int b = 0; b < amplitudes.length; b++) {
            // Each band's summed energy becomes a magnitude by square root and is then scaled by
            // 4.
            amplitudes[b] = (float) Math.sqrt((double) amplitudes[b]);
            amplitudes[b] = amplitudes[b] * 4.0f;
        }

        Log.d("MusicBeatUseCase", "amplitudes = " + Arrays.toString(amplitudes));
        // Only band 0, the lowest band, feeds the beat detector.
        float intensity = computeIntensity(amplitudes[0]);
        Log.d("MusicBeatUseCase", "intensity = " + intensity);
        float max_amp = -1.0f;
        int dom_band = 0;
        bin = 0;
        // Picks the loudest of bands 0 to 11; on a tie the lower band wins, because the comparison
        // is strict.
        while (bin < 12) {
            if (amplitudes[bin] > max_amp) {
                max_amp = amplitudes[bin];
                dom_band = bin;
            }
            bin++;
        }
        // Moves hue 15% of the way toward dom_band/12; for example, hue 0.2 with band 11 gives
        // 0.1375 + 0.17 = 0.3075.
        hue = dom_band / 12.0f * 0.15f + hue * 0.85f;
        Log.d("MusicBeatUseCase", "current_hue_percent = " + hue);
        setRgbFromHue(hue);
        // The static channels are scaled by the 0..1 intensity, then boosted by scaleChannel.
        int r = (int) (((float) red) * intensity);
        int g = (int) (((float) green) * intensity);
        int b2 = (int) (((float) blue) * intensity);
        r = scaleChannel(r);
        g = scaleChannel(g);
        b2 = scaleChannel(b2);
        Log.d("MusicBeatUseCase", "r = " + r);
        Log.d("MusicBeatUseCase", "g = " + g);
        Log.d("MusicBeatUseCase", "b = " + b2);
        applyColor(r, g, b2, intensity);
    }

    /**
     * Adaptive beat detector for one bass amplitude. It divides by a decaying peak, stretches the
     * result between an adaptive floor and ceiling, and returns 1.0 for a beat or a damped value
     * otherwise.
     */
    protected float computeIntensity(float f) {
        if (f > peak) {
            peak = f;
        } else {
            // Without a new maximum the peak decays 1% per frame but stays at or above peakFloor
            // 1.0, so normalized never exceeds f.
            peak *= 0.99f;
            if (peak < peakFloor) {
                peak = peakFloor;
            }
        }
        float normalized = f / peak;
        // The floor drops at once to a new low; otherwise it rises 10% per frame and, on that
        // path, is kept at 0.1 or above.
        if (normalized < minLevel) {
            minLevel = normalized;
        } else {
            minLevel = (float) (((double) minLevel) * 1.1d);
            if (minLevel < 0.1f) {
                minLevel = 0.1f;
            }
        }
        // The ceiling jumps to a new high and otherwise decays by 1% per frame.
        if (normalized > maxLevel) {
            maxLevel = normalized;
        } else {
            maxLevel *= decay;
        }
        // When the floor passes the ceiling, the floor is nudged toward 0.5 and the ceiling is set
        // 0.01 above it, keeping range positive.
        if (minLevel > maxLevel) {
            if (minLevel > 0.5d) {
                minLevel *= decay;
            } else {
                minLevel /= decay;
            }
            maxLevel = minLevel + 0.01f;
        }
        float range = maxLevel - minLevel;
        float level = normalized - minLevel;
        // Example: normalized 0.6 with floor 0.4 and ceiling 0.8 gives level (0.6 - 0.4) / 0.4 =
        // 0.5, then clamped to 0..1.
        level /= range;
        if (level < 0.0f) {
            level = 0.0f;
        }
        if (level > 1.0f) {
            level = 1.0f;
        }
        float output;
        // Below sensitivity times the previous output there is no beat, so output fades; level 0.3
        // with smoothed 0.5 and sensitivity 2 gives (0.03 + 0.45) * 0.7 = 0.336.
        if (level < smoothed * sensitivity) {
            output = (float) (level * 0.1 + smoothed * 0.9);
            output = (float) (output * 0.7);
        } else {
            // a beat drives full intensity
            output = 1.0f;
            // lowCount counts beats here, and adjustSensitivity reads that count.
            lowCount++;
            // Records this beat's frame only if more than three frames have passed since the last
            // recorded one.
            if (frameCount - lastChangeFrame > 3) {
                lastChangeFrame = frameCount;
            }
        }
        smoothed = output;
        return output;
    }

    /**
     * Writes the static red, green and blue for a hue fraction. h is doubled and capped at 1, so 0
     * to 0.5 covers 0 to 360 degrees, and each 60-degree sector ramps one channel. For example, h
     * 0.25 becomes 180 degrees, giving red 0, green 255, blue 255.
     */
    protected static void setRgbFromHue(float h) {
        if (2.0f * h > 1.0f) {
            h = 1.0f;
        } else {
            h *= 2.0f;
        }
        int hue_degree = (int) (360.0f * h);
        if (hue_degree >= 0 && hue_degree < 60) {
            red = 255;
            green = (hue_degree * 255) / 60;
            blue = 0;
        } else if (hue_degree >= 60 && hue_degree < 120) {
            red = 255 - (((hue_degree - 60) * 255) / 60);
            green = 255;
            blue = 0;
        } else if (hue_degree >= 120 && hue_degree < 180) {
            red = 0;
            green = 255;
            blue = ((hue_degree - 120) * 255) / 60;
        } else if (hue_degree >= 180 && hue_degree < 240) {
            red = 0;
            green = 255 - (((hue_degree - 180) * 255) / 60);
            blue = 255;
        } else if (hue_degree >= 240 && hue_degree < 300) {
            red = ((hue_degree - 240) * 255) / 60;
            green = 0;
            blue = 255;
        } else if (hue_degree >= 300 && hue_degree <= 360) {
            red = 255;
            green = 0;
            blue = ((hue_degree - 300) * 255) / 60;
        }
    }

    /**
     * Boosts a channel by 20% and caps it at 255; 100 becomes 120, and 230 becomes 276, which is
     * capped to 255.
     */
    private static int scaleChannel(int c) {
        int s = (int) (1.2d * ((double) c));
        return s <= 255 ? s : 255;
    }

    /**
     * Sends the color to each bulb of the chosen room that is connected and has a status, then
     * posts a ParticleDataEvent whether or not a room was found.
     */
    public void applyColor(int r, int g, int b, float intensity) {
        Room room;
        // roomId -1, the default, selects the all-bulbs room.
        if (roomId == -1) {
            room = roomRepo.getAllBulbsRoom();
        } else {
            room = roomRepo.getRoom(roomId);
        }
        // When disabled, intensity is forced to 0, which leads to the base scene color below.
        if (!this.enabled) {
            intensity = 0.0f;
        }
        // Brightness level is intensity times 6, truncated to 0..6; intensity 0.15 gives 0, which
        // switches to the base color with level 2 and intensity 0.1.
        int br = (int) (6.0f * intensity);
        if (br == 0) {
            br = 2;
            r = baseRed;
            g = baseGreen;
            b = baseBlue;
            intensity = 0.1f;
        }
        if (room != null) {
            List<Bulb> bulbs = bulbRepo.getBulbsInRoom(room);
            for (Bulb bulb : bulbs) {
                BoltDevice device = deviceRepo.getConnectedDevice(bulb.getSerialNumber());
                BoltStatus status = deviceRepo.getStatus(bulb.getSerialNumber());
                if (device != null && status != null) {
                    RGB color = new RGB((short) r, (short) g, (short) b);
                    // Each bulb keeps the brightness from its status, so only its color changes;
                    // br reaches only the posted event.
                    deviceRepo.setRgbColor(device, color, status.getBrightness(), 2);
                }
            }
        }
        bus.post(new ParticleDataEvent(br, intensity, r, g, b));
    }

    /**
     * Every 20th frame retunes sensitivity and starts a new window by zeroing the frame and beat
     * counters.
     */
    protected void tickFrame() {
        frameCount++;
        if (frameCount == 20) {
            adjustSensitivity();
            frameCount = 0;
            lowCount = 0;
        }
    }

    /**
     * More than 3 beats in a window raises the threshold by dividing by 0.9 (2.0 becomes about
     * 2.22). Fewer than 2 lowers it by 10%, never below 1.5.
     */
    protected void adjustSensitivity() {
        if (lowCount > 3) {
            sensitivity = (float) (((double) sensitivity) / 0.9d);
        }
        if (lowCount < 2) {
            sensitivity = (float) (((double) sensitivity) * 0.9d);
        }
        if (sensitivity < 1.5f) {
            sensitivity = 1.5f;
        }
    }
}
