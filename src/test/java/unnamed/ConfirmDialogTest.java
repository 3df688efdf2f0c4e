/*
 * Builds a ConfirmDialog on a Robolectric activity with a single-choice list and a positive
 * button, then checks that pressing the button passes both the selected row and the dialog itself
 * to the app's callbacks. The list callback and the button callback write into a shared array that
 * the assertions read after the main looper is idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void positiveButtonReachesTheAppCallbacksWithTheChosenRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 gets the row index, slot 1 its text, slot 2 the dialog passed to onPositive.
        final Object[] got = new Object[3];
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity)
                .itemsRes(android.R.array.emailAddressTypes)
                .items(0, new ConfirmDialog.ListCallback() {
                    @Override
                    public boolean onSelection(ConfirmDialog dialog, View itemView, int which, CharSequence text) {
                        got[0] = which;
                        got[1] = text;
                        return true;
                    }
                })
                .callback(new ConfirmDialog.ButtonCallback() {
                    @Override
                    public void onPositive(ConfirmDialog dialog) {
                        got[2] = dialog;
                    }
                })
                .positiveText(android.R.string.ok)
                .show();
        // The selection is changed only after show.
        dialog.setSelectedIndex(1);

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the slots are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, got[0]);
        // The expected text is read from the same string array resource, at index 1.
        assertEquals(activity.getResources().getStringArray(android.R.array.emailAddressTypes)[1], got[1]);
        assertSame(dialog, got[2]);
    }
}
