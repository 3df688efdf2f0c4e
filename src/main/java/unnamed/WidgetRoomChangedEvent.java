package unnamed;

/**
 * Posted after the widget's room was saved.
 */
public class WidgetRoomChangedEvent {
}
