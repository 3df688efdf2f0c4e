/*
 * Static helpers that build ConfirmDialog instances from resource IDs through its Builder, show
 * toasts, and manage one app-wide ProgressDialog. The dialog and toast helpers keep no state and
 * build a fresh dialog on each call. Only the progress methods share state, through the static
 * progressDialog field. showProgress and its three wrappers dismiss whatever that field holds
 * before replacing it, so dismissProgress works on the most recently created dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.Theme;
import com.evlaria.home.R;

public class Alerts {
  /**
   * Holds the dialog from the last showProgress call. It is reset to null only after a successful
   * dismiss, so a non-null value can still refer to a dialog that was never closed, for example
   * one whose activity was destroyed.
   */
  private static ProgressDialog progressDialog = null;

  /**
   * The int named title goes to messageRes, so it becomes the body text. No title is set, and the
   * two buttons take dialogTitle and cancelTitle.
   */
  public static void showAlertDialog(Context context, int title, int dialogTitle, int cancelTitle, ConfirmDialog.ButtonCallback dialogHandler) {
		new ConfirmDialog.Builder(context).messageRes(title).titleColor(R.color.black).
		positiveText(dialogTitle).
		negativeText(cancelTitle).
		callback(dialogHandler).build().show();
	}

	public static void showAlertDialogWithTitle(Context context, int dialogTitle, int positive, int negative, int body, ConfirmDialog.ButtonCallback callback) {
		new ConfirmDialog.Builder(context).title(dialogTitle).messageRes(body).
		titleColor(R.color.black).
		positiveText(positive).
		negativeText(negative).
		callback(callback).build().show();
	}

	public static void showConfirmDialog(Context context, int title, int positive, int message, ConfirmDialog.ButtonCallback callback) {
		new ConfirmDialog.Builder(context).
		titleColor(R.color.black).
		title(title).
		messageRes(message)
		.positiveText(positive)
		.callback(callback).build().show();
	}


	public static void showCheckableDialog(Context context, int title, int positive, int message, boolean checked, ConfirmDialog.ButtonCallback callback) {
		new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(title).
    messageRes(message)
		.positiveText(positive)
		.checkable(checked)
		.callback(callback)
		.build().show();
	}


	public static void showFormattedDialog(Context context, int title, int positive, int negative, int message, Object[] args, ConfirmDialog.ButtonCallback callback) {
		new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(title).
    formattedMessage(message, args)
		.positiveText(positive)
		.negativeText(negative)
		.callback(callback)
		.build().show();
	}

	/**
	 * Button and background both use red_warning, and the buttons are fixed to the OK and Cancel
	 * strings. The parameter named message is passed to title and the one named title to
	 * messageRes, so the first int argument is the one shown as the heading.
	 */
	public static void showRedWarningDialog(Context context, int message, int title, ConfirmDialog.ButtonCallback callback) {
		new ConfirmDialog.Builder(context)
		        .buttonColor(R.color.red_warning)
		        .backgroundColor(R.color.red_warning)
		        .title(message)
		        .messageRes(title)
		        .positiveText(R.string.alert_ok)
		        .negativeText(R.string.alert_cancel)
		        .callback(callback)
		        .build().show();
	}

	public static void showOkDialog(Context context, int title, int message) {
		new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(title).
    messageRes(message)
		.positiveText(R.string.alert_ok).build().show();
	}

	/**
	 * Unlike showOkDialog, the body is a plain String, so callers can show text built at runtime,
	 * such as a server error message.
	 */
	public static void showMessageDialog(Context context, int title, String message) {
    new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(title).message(message)
		.positiveText(R.string.alert_ok).build().show();
	}

	/**
	 * Builds a white dialog that cannot be cancelled, with content from
	 * inputMode(messageFormatResId, true). It returns whatever the builder's show() call yields.
	 */
	public static ConfirmDialog buildDialog(Context context,
	                                      int titleResId,
	                                      int messageFormatResId,
	                                      int positiveResId,
	                                      int negativeResId,
	                                      ConfirmDialog.ButtonCallback callback) {
		return new ConfirmDialog.Builder(context).title(titleResId)
	            .backgroundColor(R.color.white)
	            .messageColor(R.color.black)
	            .inputMode(messageFormatResId, true)
	            .positiveText(positiveResId)
	            .negativeText(negativeResId)
	            .cancelable(false)
	            .checkable(false)
	            .callback(callback)
	            .show();
	}

  /**
   * True only for an Activity that is not finishing. Null and every non-Activity Context give
   * false, which turns showProgress into a no-op for them.
   */
  public static boolean isContextAlive(Context context) {
    return context != null && context instanceof Activity && !((Activity) context).isFinishing();
  }

  /**
   * dismissProgress runs first so an older dialog is not left on screen untracked once the static
   * field is overwritten.
   */
  public static void showProgress(final Activity activity, String message, boolean cancelable) {
    if (isContextAlive(activity)) {
      dismissProgress(activity); // dismiss any existing progress dialogs

      // create the dialog, disabling the back button unless
      // the dialog is cancelable
      if (cancelable) {
        // Back press goes through dismissProgress, so the static field is cleared as well as the
        // dialog closed.
        progressDialog = new ProgressDialog(activity) {
          @Override
          public void onBackPressed() {
            dismissProgress(activity);
          }
        };
      } else {
        // The empty override swallows the back press.
        progressDialog = new ProgressDialog(activity) {
          @Override
          public void onBackPressed() {
          }
        };
      }
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(message);
      progressDialog.setCancelable(cancelable);
      progressDialog.setCanceledOnTouchOutside(true);
      progressDialog.show();
    }
  }

  public static void showProgressMessage(Activity activity, String message) {
    showProgress(activity, message, false);
  }

  public static void showProgressResource(Activity activity, int message) {
    showProgress(activity, activity.getString(message), false);
  }

  public static void showProgressResourceCancelable(Activity activity, int message, boolean cancelable) {
    showProgress(activity, activity.getString(message), cancelable);
  }

	/**
	 * Acts only when the tracked dialog is showing and the activity is non-null and not destroyed;
	 * otherwise nothing changes, including the field. dismiss() can throw IllegalArgumentException
	 * when the dialog's window is no longer attached. That exception is printed, and the field
	 * then keeps its value.
	 */
	public static void dismissProgress(Activity activity) {
    if (progressDialog != null && progressDialog.isShowing()) {
      if (activity != null && !activity.isDestroyed()) {
        try {
          progressDialog.dismiss();
          progressDialog = null;
        }
        catch (final IllegalArgumentException e){
          e.printStackTrace();
        }
      }
		}
	}

	public static void showToast(Context context, int text) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
  }

	public static void showToastWithDuration(Context context, int text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
    // The toast sits at the top, centred, pushed down by a 300 pixel y offset. duration is passed
    // straight through, for example Toast.LENGTH_LONG.
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
    toast.show();
	}

  public static void showRequestFailedDialog(Context context) {
    new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(R.string.alert_oops).
    messageRes(R.string.error_request_fail).
    positiveText(R.string.alert_ok).
    show();
  }

  /**
   * Shows the entries of the itemsRes array. Taps are reported through items(0, listCallback), and
   * the single button is labelled by button.
   */
  public static void showOptionDialog(Context context, int title, int button,
      int itemsRes, ConfirmDialog.ListCallback listCallback) {
    new ConfirmDialog.Builder(context).
    titleColor(R.color.black).
    title(title).
    itemsRes(itemsRes).
    items(0, listCallback).
    positiveText(button).
    show();
  }

  /**
   * A dark, non-cancelable list dialog with a custom row layout. Unlike the other builders here,
   * it returns the result of build() and calls no show() itself.
   */
  public static ConfirmDialog buildListDialog(Context context,
      int titleResId,
      int positiveResId,
      int negativeResId,
      int layoutResId,
      int listResId,
      ConfirmDialog.ListCallback listEventCallback,
      ConfirmDialog.ButtonCallback callback) {
    return new ConfirmDialog.Builder(context)
    .backgroundColor(R.color.material_white_400)
    .buttonColor(android.R.color.white)
    .messageColor(R.color.material_black_900)
    .title(titleResId)
    .itemsRes(listResId)
    .cancelable(false)
    .checkable(false)
    .items(0, listEventCallback)
    .callback(callback)
    .positiveText(positiveResId)
    .negativeText(negativeResId)
    .listLayout(layoutResId)
    .theme(Theme.DARK)
    .build();
  }

  public static ConfirmDialog buildTellUsMoreDialog(Context context,
      int titleResId,
      int positiveResId,
      int negativeResId,
      int listResId,
      ConfirmDialog.MultiChoiceCallback inputCallback,
      ConfirmDialog.ButtonCallback callback) {
    return new ConfirmDialog.Builder(context)
    .backgroundColor(R.color.white)
    .buttonColor(R.color.white_alpha_75)
    .messageColor(R.color.shooting_tell_us_more_bg)
    .title(titleResId)
    .itemsRes(listResId)
    .input(null, inputCallback)
    .callback(callback)
    .positiveText(positiveResId)
    .negativeText(negativeResId)
    .positiveColor(R.color.white)
    .negativeColor(R.color.white)
    .cancelable(false)
    .checkable(false)
    .dividerColor(R.color.light_grey)
    .listItemColor(R.color.white_alpha_75)
    .theme(Theme.DARK)
    .show();
  }

  /**
   * Restyles the dialog returned by buildTellUsMoreDialog. findViewById and getListView need that
   * dialog's views, so these steps must come after the call. The title frame turns material_blue2,
   * the list gets a 1px divider drawable at height 1, and the message text takes SelfDebugTipText.
   */
  public static ConfirmDialog buildStyledListDialog(Context context,
      int titleResId,
      int positiveResId,
      int negativeResId,
      int listResId,
      ConfirmDialog.MultiChoiceCallback inputCallback,
      ConfirmDialog.ButtonCallback callback) {
    ConfirmDialog dialog = buildTellUsMoreDialog(context,
        titleResId,
        positiveResId,
        negativeResId,
        listResId,
        inputCallback,
        callback);
    dialog.findViewById(R.id.titleFrame).setBackgroundResource(R.color.material_blue2);
    ListView listView = dialog.getListView();
    Drawable drawable = context.getResources().
        getDrawable(R.drawable.divider_linear_horizontal_1px);
    listView.setDivider(drawable);
    listView.setDividerHeight(1);
    TextView messageView = dialog.getMessageView();
    messageView.setTextAppearance(context, R.style.SelfDebugTipText);
    return dialog;
  }

  /**
   * Uses a caller-built view as the dialog content, with no title or buttons set here.
   */
  public static ConfirmDialog showViewDialog(Context context, View view) {
    return new ConfirmDialog.Builder(context)
    .customView(view, false)
    .show();
  }
}
