/*
 * Relative layout whose background shows enabledColor when enabled and a fixed light grey when
 * disabled. It keeps redrawing while a view animation runs.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TintedRelativeLayout extends RelativeLayout {
  /**
   * Must be set before setEnabled(true); the default of 0 gives a fully transparent background.
   */
  public int enabledColor;
  final int disabledColor = Color.parseColor("#E2E2E2");
  public boolean pressed = false;
  boolean animating = false;

  public TintedRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      setBackgroundColor(enabledColor);
    } else {
      setBackgroundColor(disabledColor);
    }
    invalidate();
  }

  @Override
  protected void onAnimationStart() {
    super.onAnimationStart();
    animating = true;
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    animating = false;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Invalidating from onDraw requests another frame on every pass until onAnimationEnd clears
    // the flag.
    if (animating) {
      invalidate();
    }
  }
}
