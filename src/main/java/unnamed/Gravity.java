/*
 * Maps three horizontal positions to Android gravity flags. It uses relative START and END on API
 * 17 and above, and absolute LEFT and RIGHT below that. It also gives each position a fixed offset
 * value.
 */
package unnamed;

import android.os.Build;

public enum  Gravity {
    START,
    CENTER,
    END;

    /**
     * Evaluated once when the enum class loads, from the SDK level of the running device.
     */
    private static final boolean HAS_RTL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    public int getGravity() {
        switch (this) {
            case START:
                return HAS_RTL ? android.view.Gravity.START : android.view.Gravity.LEFT;
            case CENTER:
                return android.view.Gravity.CENTER_HORIZONTAL;
            case END:
                return HAS_RTL ? android.view.Gravity.END : android.view.Gravity.RIGHT;
            default:
                throw new IllegalStateException("Invalid gravity constant");
        }
    }

    /**
     * CENTER gives 4, START 5 and END 6; the default branch cannot be reached with these three
     * constants.
     */
    public int getOffset() {
        switch (this) {
            case CENTER:
                return 4;
            case START:
                return 5;
            case END:
                return 6;
            default:
                return 5;
        }

    }
}
