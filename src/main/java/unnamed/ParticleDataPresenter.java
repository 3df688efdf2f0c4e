package unnamed;

import com.squareup.otto.Subscribe;

/**
 * Forwards settings and audio bytes to one MusicBeatUseCase. It is created in the constructor and
 * kept for the presenter's lifetime.
 */
public class ParticleDataPresenter extends BusSubscriber {
    private MusicBeatUseCase particleSender;

    public ParticleDataPresenter() {
        particleSender = new MusicBeatUseCase(AppBus.INSTANCE);
    }

    public void setParticleCount(int value) {
        particleSender.setSampleRate(value);
    }

    public void setParticleColor(int value) {
        particleSender.setBufferSize(value);
    }

    public void setParticleSpeed(int adjustedValue) {
        particleSender.setRoomId(adjustedValue);
    }

    public void setParticleVisible(boolean radioState) {
        particleSender.setEnabled(radioState);
    }

    /**
     * Passes the data to the sender.
     *
     * @param data
     */
    public void sendParticleData(byte[] data) {
        particleSender.onAudioData(data);
    }

    /**
     * The use case posts on the one shared bus, so its event already reaches every subscriber;
     * posting it again here would hand it back to this handler without end.
     *
     * @param payload
     */
    @Subscribe
    public void HandleOnParticleData(ParticleDataEvent payload) {
    }

}
