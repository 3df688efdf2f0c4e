/*
 * A dialog that stores the caller's show listener itself and forwards to it only after a subclass
 * calls bindOnShowListener. That call registers the dialog as its own platform listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

class BaseDialog extends Dialog implements DialogInterface.OnShowListener {
    private DialogInterface.OnShowListener showListener;

    protected BaseDialog(final Context context, final int theme) {
        super(context, theme);
    }

    @Override
    public final void setOnShowListener(DialogInterface.OnShowListener listener) {
        // Only stores the listener; nothing is registered with Dialog here, so the listener is
        // never called until bindOnShowListener has run.
        showListener = listener;
    }

    // call set on show listener back to Dialog
    protected final void bindOnShowListener() {
        super.setOnShowListener(this);
    }

    // route setContentView => setContent
    protected final void setContent(View view) {
        setContentView(view);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Showing works with no listener set; the call is simply skipped.
        if (showListener != null) {
            showListener.onShow(dialog);
        }
    }

}
