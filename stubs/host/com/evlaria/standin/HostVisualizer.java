// Robolectric's visualizer with what a phone reports for capture sizes and rate (stubs), and a switch that makes it refuse to open, as without audio capture.
package com.evlaria.standin;

import android.media.audiofx.Visualizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/** Use with {@code @Config(shadows = HostVisualizer.class)}; samples are fed as ShadowVisualizer feeds them. */
@Implements(Visualizer.class)
public class HostVisualizer extends ShadowVisualizer {
    /** While true, a new Visualizer fails to open. */
    public static volatile boolean unavailable;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    /** A phone's capture rate, 44.1 kHz in milliHertz, from the start, as the app reads it before any sample. */
    @Implementation
    protected int native_getSamplingRate() {
        return 44100000;
    }

    @Implementation
    protected int native_setup(Object self, int audioSession, int[] id, Parcel attributionSource) {
        return unavailable ? Visualizer.ERROR_NO_INIT : Visualizer.SUCCESS;
    }
}
