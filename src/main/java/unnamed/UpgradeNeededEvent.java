package unnamed;

/**
 * Bus event carrying the result of the upgrade check, read through getFlag.
 */
public class UpgradeNeededEvent {
    private boolean flag;

    public UpgradeNeededEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
