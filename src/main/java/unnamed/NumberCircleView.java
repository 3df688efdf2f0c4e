/*
 * Circle button that shows one of the labels 1 to 6 and switches between selected and unselected
 * on each tap. Its bounds are computed on the first draw from the view size at that moment, then
 * reused. A tap flips chosen, reports the index and new state to the SelectListener, and redraws
 * with a white or grey fill.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class NumberCircleView extends View implements View.OnClickListener {
  private String[] labels = {"1", "2", "3", "4", "5", "6"};
  private int number;
  private int normalColor = Color.parseColor("#424242");
  private int textColor = Color.parseColor("#222222");
  private Paint fillPaint;
  private Paint strokePaint;
  private RectF bounds = new RectF();
  private int textBaseline;
  private boolean initialized = false;
  private SelectListener selectListener;
  private boolean chosen;

  public NumberCircleView(Context context) {
    super(context);
    initPaints();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (!initialized) {
      initialized = true;
      layoutBounds();
    }
    drawCircle(canvas, bounds);
    drawLabel(canvas);
  }

  private void layoutBounds() {
    final int width = getWidth(), height = getHeight();

    final float diameter = getDiameter();
    // Centres a square with side min(width, height). For example, a 100×80 view gives bounds (10,
    // 0, 90, 80).
    bounds = new RectF(width / 2 - diameter / 2, height / 2 - diameter / 2,
        width / 2 + diameter / 2, height / 2 + diameter / 2);

    textBaseline = AndroidUtils.dpToPx(1.0F, getResources());
  }

  public float getDiameter() {
    final int width = getWidth(), height = getHeight();

    return Math.min(width, height);
  }

  private void initPaints() {
    initialized = false;
    chosen = false;

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setTextAlign(Paint.Align.CENTER);
    strokePaint.setColor(textColor);
    // Integer division gives a sixth of the screen width, then a fifth of that. A 1080 px screen
    // gives 1080/6 = 180, then 36 px text.
    int textSize = ScreenMetrics.screenWidth / 6 / 5;
    strokePaint.setTextSize(textSize);

    setOnClickListener(this);
  }

  private void drawLabel(Canvas canvas) {
    canvas.drawText(labels[number], getWidth() / 2,
        getHeight() / 2 + strokePaint.descent() + textBaseline,
        strokePaint);
  }

  private  void drawCircle(Canvas canvas, RectF bounds) {
    if (chosen) {
      fillPaint.setColor(Color.WHITE);
    } else {
      fillPaint.setColor(normalColor);
    }
    canvas.drawOval(bounds, fillPaint);
  }

  /**
   * num indexes labels from 0 to 5, so 0 draws "1"; any other value makes drawLabel throw.
   */
  public void setNum(int num) {
    number = num;
  }

  @Override
  public void onClick(View v) {
    chosen = !chosen;
    if (selectListener != null) {
      selectListener.onSelect(number, chosen);
    }
    invalidate();
  }

  /**
   * Does not invalidate, so the new fill appears only on the next draw.
   */
  public void setChosen(boolean chosen) {
    this.chosen = chosen;
  }

  public void setSelectListener(SelectListener selectListener) {
    this.selectListener = selectListener;
  }

  public interface SelectListener {
    void onSelect(int number, boolean chosen);
  }
}
