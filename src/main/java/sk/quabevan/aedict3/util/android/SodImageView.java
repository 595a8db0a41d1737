/*
 * Displays a bitmap scaled to fit the view while keeping its aspect ratio, centred along the axis
 * with spare room. onMeasure asks for the bitmap's pixel size times the screen density and
 * IDEAL_ZOOM, clamped by the parent's constraints; onDraw then fits whatever size was granted.
 * Setting the bitmap or attaching to a window re-runs layout, while the colour filter only
 * triggers a redraw.
 */
package sk.quabevan.aedict3.util.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SodImageView extends View {
  private static final Logger log = LoggerFactory.getLogger(SodImageView.class);
  private static final float IDEAL_ZOOM = 1.2f;

  @Nullable
  private Bitmap bitmap;
  @Nullable
  private ColorFilter colorFilter;

  /**
   * Stays 1 until the view is attached and the real display density is read.
   */
  private float density = 1f;
  private final Rect drawingRect = new Rect();
  private final Rect targetBitmapRect = new Rect();
  @NotNull
  private final Paint bitmapPaint = new Paint();

  public SodImageView(@NotNull final Context context, @Nullable final AttributeSet attributes) {
    super(context, attributes);
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setFilterBitmap(true);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    final DisplayMetrics m = new DisplayMetrics();
    final WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(m);
    density = m.density;

    // Density affects the preferred size, so layout runs again once it is known.
    requestLayout();
  }

  public void setBitmap(@Nullable final Bitmap sod) {
    this.bitmap = sod;
    requestLayout();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final Point size;
    if (bitmap == null) {
      // Without a bitmap the view measures with a desired size of 0x0.
      size = Views.onMeasure(widthMeasureSpec, heightMeasureSpec, 0, 0);
    } else {
      size = new Point(0, 0);
      // Example: a 100x50 bitmap at density 2 gives 50 * 2 * 1.2 = 120.
      final int maxHeight = (int)(bitmap.getHeight() * density * IDEAL_ZOOM);
      int h;
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
      switch (heightMode) {
        case MeasureSpec.AT_MOST:
          h = Math.min(maxHeight, heightSize);
          break;
        case MeasureSpec.EXACTLY:
          h = heightSize;
          break;
        default:
          h = maxHeight;
      }

      // Width that keeps the aspect ratio for height h: 120 / 50 * 100 = 240; the zero check
      // yields width 0 for zero height.
      final int maxWidth = h == 0 ? 0 : (int)((float)h / bitmap.getHeight() * bitmap.getWidth());
      final int w;
      final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      switch (widthMode) {
        case MeasureSpec.AT_MOST:
          w = Math.min(maxWidth, widthSize);
          break;
        case MeasureSpec.EXACTLY:
          w = widthSize;
          break;
        default:
          w = maxWidth;
      }

      // Shrinks the height when the width was clamped: with AT_MOST 180, w = 180 and h = min(120,
      // 180 / 100 * 50) = 90.
      h = Math.min(h, (int)((float)w / bitmap.getWidth() * bitmap.getHeight()));

      size.set(w, h);

      // Shifting the mode right by 30 prints it as 0 (unspecified), 1 (exactly) or 2 (at most).
      log.error((widthMode >> 30) + "/" + widthSize + ", " + (heightMode >> 30) + "/" + heightSize + " of " + bitmap.getWidth() + "x" + bitmap.getHeight() + " measured to " + size);
    }
    setMeasuredDimension(size.x, size.y);
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    if (bitmap != null) {
      getDrawingRect(drawingRect);
      log.error("Drawing " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + drawingRect);
      final float viewAspectRatio = (float) drawingRect.width() / (float) drawingRect.height();
      final float bitmapAspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

      final float zoom;
      final int offsetX;
      final int offsetY;
      // A bitmap relatively wider than the view is fitted to the width and centred vertically: a
      // 100x50 bitmap in a 200x200 view gets zoom 2, height 100 and offsetY 50.
      if (bitmapAspectRatio > viewAspectRatio) {
        zoom = (float)drawingRect.width() / (float)bitmap.getWidth();
        offsetX = 0;
        offsetY = (drawingRect.height() - (int)((float)bitmap.getHeight() * zoom)) / 2;
      } else {
        // Otherwise it is fitted to the height and centred horizontally.
        zoom = (float)drawingRect.height() / (float)bitmap.getHeight();
        offsetY = 0;
        offsetX = (drawingRect.width() - (int)((float)bitmap.getWidth() * zoom)) / 2;
      }

      targetBitmapRect.top = drawingRect.top + offsetY;
      targetBitmapRect.left = drawingRect.left + offsetX;
      targetBitmapRect.bottom = targetBitmapRect.top + (int)((float)bitmap.getHeight() * zoom);
      targetBitmapRect.right = targetBitmapRect.left + (int)((float)bitmap.getWidth() * zoom);

      bitmapPaint.setColorFilter(colorFilter);
      // A null source rect draws the whole bitmap scaled into the target rect.
      canvas.drawBitmap(bitmap, null, targetBitmapRect, bitmapPaint);
    }
  }

  @Nullable
  public Bitmap getBitmap() {
    return bitmap;
  }

  public void setColorFilter(@Nullable final ColorFilter colorFilter) {
    this.colorFilter = colorFilter;
    // The filter doesn't change size, so a redraw is enough.
    invalidate();
  }
}
