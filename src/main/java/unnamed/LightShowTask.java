/*
 * Steps one bolt's colour through the colorSteps of its LightMetaData, one change every 4 seconds
 * on the handler it is given. Each run sends the current colour to the bolt, looked up again by
 * serial number so a reconnected device is found, and then works out the next colour with
 * nextColor. The task re-posts itself only while LightShowManager.running is true and brightness
 * is above zero, so clearing that flag or removing the callbacks ends the chain. stepIndex and
 * direction hold the position in the step list between runs.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.home.models.LightMetaData;

public class LightShowTask implements Runnable {

    private BoltCommunicator communicator;
    private Handler handler;

    private LightMetaData metaData;

    private RGB currentColor;
    private int stepIndex;
    private int direction;
    private String boltAddress;

    public LightShowTask(BoltDevice boltDevice, LightMetaData metaData, Handler handler,
                         BoltCommunicator boltCommunicator) {
        BoltDeviceState2 boltState = boltCommunicator.getBoltInfo(boltDevice);
        // Holds the serial number, not a MAC address, because run looks the device up with
        // getConnectedDevice by serial number.
        this.boltAddress = boltState.getSerialNumber();
        this.metaData = metaData;
        this.handler = handler;
        this.communicator = boltCommunicator;

        // Set current color and step index
        this.currentColor = this.metaData.rgb;
        // The start index plus the direction must point inside colorSteps, since nextColor reads
        // colorSteps[stepIndex + direction] on its first call.
        this.stepIndex = this.metaData.startColorBusStop;
        this.direction = this.metaData.direction;
    }

    @Override
    public void run() {
        if (LightShowManager.running.get()) {
            // Set current color
            Log.d("light_show", String.format("Set color on bolt:%s, rgb:%d|%d|%d, brightness:%d", boltAddress,
                    currentColor.getR(), currentColor.getG(), currentColor.getB(), metaData.brightness));
            // A bolt that is not connected is skipped for this tick, but the colour still advances
            // and the task keeps rescheduling.
            BoltDevice boltDevice = communicator.getConnectedDevice(boltAddress);
            if (boltDevice != null) {
                communicator.setRgbColor(boltDevice, currentColor, metaData.brightness, 3);
            }
            // Get next color
            currentColor = nextColor();
            // With brightness 0 the colour is sent once and the task never re-posts.
            if (metaData.brightness > 0) {
                handler.postDelayed(this, 4000L);
            }
        }
    }

    /**
     * Moves each channel by 50 toward the neighbouring step, in the sign of direction, and snaps
     * to that step once any channel passes it. Only channels that differ between the two steps
     * move. Example with steps [0,0,0],[255,0,0],[255,255,0], index 0, direction 1: red goes 50,
     * 100 … 250, then 300 > 255 snaps the colour to (255,0,0) and sets stepIndex to 1. Reaching
     * either end of the list turns direction around, so the show moves back and forth.
     */
    private RGB nextColor() {
        int[][] colorSteps = metaData.colorSteps;
        int step = 1;
        int nextStepIndex = stepIndex + (direction * step);
        int[] currentStep = colorSteps[stepIndex];
        int[] nextStep = colorSteps[nextStepIndex];
        short newR = currentColor.getR();
        short newG = currentColor.getG();
        short newB = currentColor.getB();

        if (currentStep[0] != nextStep[0]) {
            newR = (short) (newR + (direction * 50));
        }
        if (currentStep[1] != nextStep[1]) {
            newG = (short) (newG + (direction * 50));
        }
        if (currentStep[2] != nextStep[2]) {
            newB = (short) (newB + (direction * 50));
        }

        if (direction == 1) {
            if (newR > nextStep[0] || newG > nextStep[1] || newB > nextStep[2]) {
                stepIndex = nextStepIndex;
                if (nextStepIndex == 0) {
                    direction = 1;
                } else if (nextStepIndex == colorSteps.length - 1) {
                    direction = -1;
                }
                nextStep = colorSteps[stepIndex];
                newR = (short) nextStep[0];
                newG = (short) nextStep[1];
                newB = (short) nextStep[2];
            }
        } else {
            if (newR < nextStep[0] || newG < nextStep[1] || newB < nextStep[2]) {
                stepIndex = nextStepIndex;
                if (nextStepIndex == 0) {
                    direction = 1;
                } else if (nextStepIndex == colorSteps.length - 1) {
                    direction = -1;
                }
                nextStep = colorSteps[stepIndex];
                newR = (short) nextStep[0];
                newG = (short) nextStep[1];
                newB = (short) nextStep[2];
            }
        }
        return new RGB(newR, newG, newB);
    }
}
