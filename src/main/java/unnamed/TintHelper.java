/*
 * Static helpers that recolour widgets with a given colour. On Lollipop and later they use the
 * platform tint-list setters; on older versions they tint appcompat drawables through
 * DrawableCompat or apply colour filters. R here is the appcompat R, so R.attr and R.drawable
 * refer to its resources, while android.R supplies the state attributes. Radio buttons, check
 * boxes and edit texts fall back to the theme's colorControlNormal when unchecked or idle.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatEditText;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

public class TintHelper {
  public static void tintRadioButton(RadioButton radioButton, int color) {
    // A ColorStateList takes the first row whose states match, and a minus sign means the state
    // must be absent. An unchecked button therefore gets colorControlNormal and a checked one gets
    // color.
    final ColorStateList tintList = new ColorStateList(
        new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
        },
        new int[]{
            ThemeUtils.resolveColor(radioButton.getContext(), R.attr.colorControlNormal),
            color
        }
    );

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      radioButton.setButtonTintList(tintList);
    } else {
      // Before Lollipop there is no button tint setter, so the appcompat radio drawable is
      // wrapped, tinted and installed as the button.
      Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(
          radioButton.getContext(), R.drawable.abc_btn_radio_material));
      DrawableCompat.setTintList(d, tintList);
      radioButton.setButtonDrawable(d);
    }
  }

  public static void tintProgressBar(ProgressBar progressBar, int color) {
    final ColorStateList tintList = ColorStateList.valueOf(color);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      progressBar.setProgressTintList(tintList);
      progressBar.setSecondaryProgressTintList(tintList);
      progressBar.setIndeterminateTintList(tintList);
    } else {
      PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
      // API 10 and below use MULTIPLY instead of SRC_IN.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
        tintMode = PorterDuff.Mode.MULTIPLY;
      }
      if (progressBar.getIndeterminateDrawable() != null)
        progressBar.getIndeterminateDrawable().setColorFilter(color, tintMode);
      if (progressBar.getProgressDrawable() != null)
        progressBar.getProgressDrawable().setColorFilter(color, tintMode);
    }
  }

  /**
   * Disabled, or enabled but neither pressed nor focused, gives colorControlNormal; the empty last
   * row matches everything else. An enabled, focused field fails the first two rows and gets
   * tintColor.
   */
  private static ColorStateList createTintStateList(Context context, int tintColor) {
    return new ColorStateList(new int[][]{
        new int[]{-android.R.attr.state_enabled},
        new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused},
        new int[]{}
    }, new int[]{
        ThemeUtils.resolveColor(context, R.attr.colorControlNormal),
        ThemeUtils.resolveColor(context, R.attr.colorControlNormal),
        tintColor
    });
  }

  public static void tintEditText(EditText editText, int color) {
    final Context context = editText.getContext();
    final ColorStateList editTextTint = createTintStateList(context, color);
    // AppCompatEditText takes the support tint on any API, while a plain EditText below Lollipop
    // is left unchanged.
    if (editText instanceof AppCompatEditText) {
      ((AppCompatEditText) editText).setSupportBackgroundTintList(editTextTint);
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        editText.setBackgroundTintList(editTextTint);
    }
  }

  public static void tintCheckBox(CheckBox checkBox, int color) {
    final ColorStateList tintList = new ColorStateList(
        new int[][]{
            new int[]{-android.R.attr.state_checked},
            new int[]{android.R.attr.state_checked}
        },
        new int[]{
            ThemeUtils.resolveColor(checkBox.getContext(), R.attr.colorControlNormal),
            color
        }
    );

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      checkBox.setButtonTintList(tintList);
    } else {
      Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(
          checkBox.getContext(), R.drawable.abc_btn_check_material));
      DrawableCompat.setTintList(d, tintList);
      checkBox.setButtonDrawable(d);
    }
  }
}
