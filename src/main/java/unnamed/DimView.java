package unnamed;

import com.evlaria.home.models.Dim;

/**
 * Contract for the dim view: interruption and no-bolt alerts, data, running state and time text.
 */
public interface DimView {
    public void showDimmerInterruptedAlert();
    public void showBoltDisconnectedAlert();
    public void showDim(Dim dim);
    public void setDimRunning(boolean running);
    public void setDimTimeText(String text);
}
