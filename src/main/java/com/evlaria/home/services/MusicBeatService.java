/*
 * Drives a ParticleDataPresenter from live audio. onCreate builds and initializes the presenter.
 * Each start command updates the presenter's settings from intent extras and then sets up capture.
 * onDestroy releases the visualizer before the presenter. If the visualizer cannot be created, a
 * VisualizerErrorEvent is posted and the service stops itself.
 */
package com.evlaria.home.services;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.IBinder;
import android.support.annotation.Nullable;

import unnamed.AppBus;
import unnamed.ParticleDataPresenter;
import unnamed.VisualizerErrorEvent;

/**
 * Captures FFT data of the audio output mix and forwards it to the beat engine.
 */
public class MusicBeatService extends Service {
    private Visualizer visualizer = null;

    private ParticleDataPresenter beatEngine = null;
    /**
     * Kept across start commands. An intent without the matching extra reuses the last value,
     * which starts as 0 or false.
     */
    private int roomId;
    private boolean needApplyMusicColor;

    @Override
    public void onCreate() {
        super.onCreate();
        beatEngine = new ParticleDataPresenter();
        beatEngine.initialize();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent.hasExtra("com.evlaria.home.roomId")) {
            roomId = intent.getIntExtra("com.evlaria.home.roomId", -1);
        }

        beatEngine.setParticleSpeed(roomId);

        if (intent.hasExtra("com.evlaria.home.need_apply_music_color")) {
            needApplyMusicColor = intent.getBooleanExtra("com.evlaria.home.need_apply_music_color", false);
        }

        beatEngine.setParticleVisible(needApplyMusicColor);

        startVisualizer();

        // The system will not recreate the service after it is killed, so a new start command is
        // needed to resume capture.
        return START_NOT_STICKY;
    }

    public void startVisualizer() {
        setupVisualizer();
    }

    protected void setupVisualizer() {
        // Create the Visualizer object on the global output mix.
        boolean error = false;
        try {
            // A second start command reuses the existing visualizer and only repeats the
            // configuration below.
            if (visualizer == null) {
                visualizer = new Visualizer(0);
            }
        } catch (UnsupportedOperationException e) {
            // Both catch blocks only set the flag, so any runtime failure from the constructor is
            // handled the same way.
            error = true;
        } catch (RuntimeException e) {
            error = true;
        }

        if (error) {
            AppBus.INSTANCE.post(new VisualizerErrorEvent());
            this.stopSelf();
            return;
        }
        // Pause the Visualizer while we're setting it all up
        if (visualizer.setEnabled(false) == Visualizer.SUCCESS) {
            // The capture size can only be changed while the visualizer is disabled. Index 1 of
            // the range is the largest size allowed.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // getSamplingRate reports milliHertz, so a rate of 44,100,000 becomes 44,100 Hz.
            beatEngine.setParticleCount(visualizer.getSamplingRate() / 1000);
            beatEngine.setParticleColor(visualizer.getCaptureSize());

            // Registered at the highest capture rate, with waveform delivery off and FFT delivery
            // on, so only onFftDataCapture receives data.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                             int samplingRate) {
                    beatEngine.sendParticleData(bytes);
                }
            }, Visualizer.getMaxCaptureRate(), false, true);

            // If disabling failed above, none of this setup runs and the visualizer stays off
            // without any error event.
            visualizer.setEnabled(true);
        }
    }


    public void releaseVisualizer() {
        if (visualizer != null) {
            // Disable Visualizer.
            visualizer.setEnabled(false);
            // Release Visualizer.
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Released before the presenter so that no further FFT callback reaches a released engine.
        releaseVisualizer();
        beatEngine.release();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be driven by start commands.
        throw new UnsupportedOperationException("Not support yet");
    }
}
