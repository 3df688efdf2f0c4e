package unnamed;

/**
 * Results of WidgetBrightnessTask for the notification widget.
 */
public interface WidgetCallback {
    void onBoltsCountUpdated(int connectedCount);

    /**
     * No bolt of the widget's room is connected.
     */
    void onBackgroundScanNeeded();
}
