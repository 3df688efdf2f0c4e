/*
 * Holds an activity and a Handler and is built only through create(). The no-argument Handler
 * binds to the calling thread's Looper, so create() must run on a thread that has one, such as the
 * main thread.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CheckableStateHelper {
    private static final int[] EMPTY_STATE_SET = new int[0];
    private static final int[] CHECKED_STATE_SET = new int[] { android.R.attr.state_checked };
    private Handler handler = new Handler();

    protected AppCompatActivity activity;

    private CheckableStateHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    public static CheckableStateHelper create(AppCompatActivity activity) {
        return new CheckableStateHelper(activity);
    }
}
