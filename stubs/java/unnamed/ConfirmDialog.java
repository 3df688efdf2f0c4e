// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * A platform AlertDialog behind the builder calls Alerts makes; colours, layouts and themes are
 * taken and not applied.
 */
public class ConfirmDialog extends AlertDialog {
    private TextView messageView;

    protected ConfirmDialog(final Builder builder) {
        super(builder.context);
        if (builder.title != 0) {
            setTitle(builder.title);
        }
        if (builder.message != null) {
            setMessage(builder.message);
        }
        if (builder.customView != null) {
            setView(builder.customView);
        }
        setCancelable(builder.cancelable);
        if (builder.positiveText != 0) {
            setButton(BUTTON_POSITIVE, builder.context.getString(builder.positiveText), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.callback != null) {
                        builder.callback.onPositive(ConfirmDialog.this);
                    }
                }
            });
        }
        if (builder.negativeText != 0) {
            setButton(BUTTON_NEGATIVE, builder.context.getString(builder.negativeText), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (builder.callback != null) {
                        builder.callback.onNegative(ConfirmDialog.this);
                    }
                }
            });
        }
    }

    public TextView getMessageView() {
        if (messageView == null) {
            messageView = (TextView) findViewById(android.R.id.message);
        }
        return messageView;
    }

    public static abstract class ButtonCallback {
        public void onPositive(ConfirmDialog dialog) {
            onConfirm(dialog);
        }

        public void onNegative(ConfirmDialog dialog) {
            onCancel(dialog);
        }

        public void onNeutral(ConfirmDialog dialog) {
        }

        public void onConfirm(ConfirmDialog dialog) {
        }

        public void onCancel(ConfirmDialog dialog) {
        }
    }

    public interface ListCallback {
        boolean onSelection(ConfirmDialog dialog, View view, int which, CharSequence text);
    }

    public interface InputCallback {
        boolean onSelection(ConfirmDialog dialog, Integer[] which, CharSequence[] text);
    }

    public static class Builder {
        final Context context;
        int title;
        CharSequence message;
        int positiveText;
        int negativeText;
        boolean cancelable = true;
        ButtonCallback callback;
        View customView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int title) { this.title = title; return this; }
        public Builder messageRes(int message) { this.message = context.getString(message); return this; }
        public Builder message(String message) { this.message = message; return this; }
        public Builder formattedMessage(int message, Object[] args) { this.message = context.getString(message, args); return this; }
        public Builder positiveText(int text) { this.positiveText = text; return this; }
        public Builder negativeText(int text) { this.negativeText = text; return this; }
        public Builder callback(ButtonCallback callback) { this.callback = callback; return this; }
        public Builder cancelable(boolean cancelable) { this.cancelable = cancelable; return this; }
        public Builder customView(View view, boolean wrapInScroll) { this.customView = view; return this; }
        public Builder titleColor(int color) { return this; }
        public Builder messageColor(int color) { return this; }
        public Builder backgroundColor(int color) { return this; }
        public Builder buttonColor(int color) { return this; }
        public Builder positiveColor(int color) { return this; }
        public Builder negativeColor(int color) { return this; }
        public Builder dividerColor(int color) { return this; }
        public Builder listItemColor(int color) { return this; }
        public Builder checkable(boolean checkable) { return this; }
        public Builder itemsRes(int items) { return this; }
        public Builder items(int selected, ListCallback callback) { return this; }
        public Builder listLayout(int layout) { return this; }
        public Builder theme(Theme theme) { return this; }
        public Builder input(CharSequence hint, InputCallback callback) { return this; }
        public Builder inputMode(int layout, boolean enabled) { return this; }

        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }

        public ConfirmDialog show() {
            ConfirmDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
