package unnamed;

import com.squareup.otto.Subscribe;

/**
 * Forwards settings and audio bytes to one MusicBeatUseCase. It is created in the constructor and
 * kept for the presenter's lifetime.
 */
public class ParticleDataPresenter extends BusSubscriber {
    private MusicBeatUseCase particleSender;

    public ParticleDataPresenter() {
        particleSender = new MusicBeatUseCase(BusProvider.getBus());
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
     * Reposts the event on the event bus.
     *
     * @param payload
     */
    @Subscribe
    public void HandleOnParticleData(ParticleDataEvent payload) {
        // Posts the same event object again on EventBus.INSTANCE for its subscribers.
        EventBus.INSTANCE.post(payload);
    }

}
