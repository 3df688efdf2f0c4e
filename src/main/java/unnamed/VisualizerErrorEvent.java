package unnamed;

/**
 * Posted when the music beat visualizer cannot be used.
 */
public class VisualizerErrorEvent {
}
