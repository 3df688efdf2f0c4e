package unnamed;

/**
 * Colour and intensity MusicBeatUseCase sent to the room's bolts for one beat.
 */
public class ParticleDataEvent {
    private final int brightness;
    private final float intensity;
    private final int r;
    private final int g;
    private final int b;

    public ParticleDataEvent(int brightness, float intensity, int r, int g, int b) {
        this.brightness = brightness;
        this.intensity = intensity;
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
