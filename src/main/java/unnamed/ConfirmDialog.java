package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

/**
 * The app's dialog: a MaterialDialog whose builder and callbacks carry the names the app calls
 * them by.
 */
public class ConfirmDialog extends MaterialDialog {

    protected ConfirmDialog(Builder builder) {
        super(builder);
    }

    public TextView getMessageView() {
        return getContentView();
    }

    public static class Builder extends MaterialDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder title(int titleRes) {
            super.title(titleRes);
            return this;
        }

        /**
         * Takes a colour resource. It stands where MaterialDialog.Builder.titleColor takes a colour
         * value, so the colour is handed to that one directly: titleColorRes would call back here.
         */
        public Builder titleColor(int colorRes) {
            super.titleColor(context.getResources().getColor(colorRes));
            return this;
        }

        public Builder messageRes(int contentRes) {
            content(contentRes);
            return this;
        }

        public Builder message(String content) {
            content(content);
            return this;
        }

        public Builder formattedMessage(int contentRes, Object[] formatArgs) {
            content(contentRes, formatArgs);
            return this;
        }

        @Override
        public Builder positiveText(int positiveRes) {
            super.positiveText(positiveRes);
            return this;
        }

        @Override
        public Builder negativeText(int negativeRes) {
            super.negativeText(negativeRes);
            return this;
        }

        /**
         * The third button: the ringtone list's "try out" (SetAlarmActivity), answered by onNeutral.
         */
        public Builder listLayout(int neutralRes) {
            neutralText(neutralRes);
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            super.callback(callback);
            return this;
        }

        /**
         * false keeps the dialog open after a button; the callbacks then dismiss it themselves.
         */
        public Builder checkable(boolean dismissOnButton) {
            autoDismiss(dismissOnButton);
            return this;
        }

        public Builder backgroundColor(int colorRes) {
            backgroundColorRes(colorRes);
            return this;
        }

        public Builder messageColor(int colorRes) {
            contentColorRes(colorRes);
            return this;
        }

        /**
         * The buttons' background.
         */
        public Builder buttonColor(int colorRes) {
            btnSelector(colorRes);
            return this;
        }

        public Builder inputMode(int layoutRes, boolean wrapInScrollView) {
            customView(layoutRes, wrapInScrollView);
            return this;
        }

        @Override
        public Builder customView(View view, boolean wrapInScrollView) {
            super.customView(view, wrapInScrollView);
            return this;
        }

        @Override
        public Builder cancelable(boolean cancelable) {
            super.cancelable(cancelable);
            return this;
        }

        public Builder itemsRes(int itemsRes) {
            items(itemsRes);
            return this;
        }

        public Builder items(int selectedIndex, ListCallback callback) {
            itemsCallbackSingleChoice(selectedIndex, callback);
            return this;
        }

        public Builder input(Integer[] selectedIndices, MultiChoiceCallback callback) {
            itemsCallbackMultiChoice(selectedIndices, callback);
            return this;
        }

        public Builder positiveColor(int colorRes) {
            positiveColorRes(colorRes);
            return this;
        }

        public Builder negativeColor(int colorRes) {
            negativeColorRes(colorRes);
            return this;
        }

        public Builder dividerColor(int colorRes) {
            dividerColorRes(colorRes);
            return this;
        }

        public Builder listItemColor(int colorRes) {
            itemColorRes(colorRes);
            return this;
        }

        @Override
        public Builder theme(Theme theme) {
            super.theme(theme);
            return this;
        }

        @Override
        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }

        @Override
        public ConfirmDialog show() {
            ConfirmDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    public abstract static class ButtonCallback extends MaterialDialog.ButtonCallback {

        public void onPositive(ConfirmDialog dialog) {
        }

        public void onNegative(ConfirmDialog dialog) {
        }

        public void onNeutral(ConfirmDialog dialog) {
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            onPositive((ConfirmDialog) dialog);
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            onNegative((ConfirmDialog) dialog);
        }

        @Override
        public void onNeutral(MaterialDialog dialog) {
            onNeutral((ConfirmDialog) dialog);
        }
    }

    /**
     * Single choice: called with the chosen row when the positive button is pressed.
     */
    public interface ListCallback extends MaterialDialog.ListCallbackSingleChoice {
        boolean onSelection(ConfirmDialog dialog, View itemView, int which, CharSequence text);

        @Override
        default boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            return onSelection((ConfirmDialog) dialog, itemView, which, text);
        }
    }

    public interface MultiChoiceCallback extends MaterialDialog.ListCallbackMultiChoice {
        boolean onSelection(ConfirmDialog dialog, Integer[] which, CharSequence[] text);

        @Override
        default boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
            return onSelection((ConfirmDialog) dialog, which, text);
        }
    }
}
