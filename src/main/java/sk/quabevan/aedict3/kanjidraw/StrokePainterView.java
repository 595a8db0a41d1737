/*
 * Shows a touch drawing surface on which the user draws kanji strokes, and keeps the strokes in a
 * DrawPanel, which also turns them into a recognition result. Each touch-down starts a new pair of
 * x and y point lists, which are appended to the recognizer's parallel xstrokes and ystrokes
 * lists. Later move events extend that pair through the curxvec and curyvec fields. onDraw
 * repaints a grid and every stroke from those lists. Stroke-count changes and stroke ends go to an
 * optional OnStrokeChangeListener. The strokes survive instance-state saves as serialized lists.
 */
package sk.quabevan.aedict3.kanjidraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import edu.arizona.cs.javadict.DrawPanel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.Views;

public class StrokePainterView extends View implements View.OnTouchListener {

    private final Paint bg = new Paint();
    private final Paint fg1 = new Paint();
    private final Paint fg2 = new Paint();
    private final Paint fgStart = new Paint();
    private final Paint strokeOrder = new Paint();
    private final Paint bgLines = new Paint();
    /**
     * Reused by every onDraw and drawVec call, so drawing creates no new rectangles.
     */
    private final Rect r = new Rect();
    private final Rect startRect = new Rect();

    private static final int STROKE_SIZE_PX = 8;
    private static final int STROKE_NUM_FONT_SIZE_SP = 15;
    private static final int LINE_DISTANCE_DP = 15;

    // initialized during runtime
    private float density;
    private int lineDistance;
    private OnStrokeChangeListener listener;

    private final DrawPanel recognizer;

    public StrokePainterView(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
        recognizer = new DrawPanel(context.getClassLoader());
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        setOnTouchListener(this);
        // Edit mode gets the light palette, because the layout preview can't be expected to have
        // the app configuration available.
        if (isInEditMode() || AedictApp.getConfig().isLightTheme()) {
            bg.setColor(0xffffffff);
            fg1.setColor(0xff000000);
            fg2.setColor(0xff404040);
            fgStart.setColor(0xffde632f);
        } else {
            bg.setColor(0xff000000);
            fg1.setColor(0xffffffff);
            fg2.setColor(0xffc0c0c0);
            fgStart.setColor(0xff1c97c9);
        }

        fg1.setAntiAlias(true);
        fg1.setStrokeWidth(STROKE_SIZE_PX);

        fg2.setAntiAlias(true);
        fg2.setStrokeWidth(STROKE_SIZE_PX);

        fgStart.setAntiAlias(true);
        fgStart.setStrokeWidth(STROKE_SIZE_PX);

        strokeOrder.setColor(fg1.getColor());

        bgLines.setColor(0x50336699);
    }

    @NotNull
    public String analyzeKanji() throws IOException {
        // Recognition is refused when nothing is drawn, so callers must check getStrokeCount first
        // or handle IllegalStateException.
        if (getStrokeCount() == 0) {
            throw new IllegalStateException("Invalid state: 0 strokes");
        }
        return recognizer.analyzeKanji();
    }

    public void undoLastStroke() {
        recognizer.undoLastStroke();
        // Reports drawing=false because no stroke is in progress after an undo or clear.
        updateStrokes(false);
        invalidate();
    }

    public void clear() {
        recognizer.clear();
        updateStrokes(false);
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putSerializable("xstrokes", (Serializable) recognizer.xstrokes);
        b.putSerializable("ystrokes", (Serializable) recognizer.ystrokes);
        return b;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Clearing and then refilling keeps the recognizer's own list objects, so any
            // references DrawPanel holds to them stay valid.
            recognizer.xstrokes.clear();
            recognizer.xstrokes.addAll((List)bundle.getSerializable("xstrokes"));

            recognizer.ystrokes.clear();
            recognizer.ystrokes.addAll((List)bundle.getSerializable("ystrokes"));

            // The current-stroke vectors are pointed at the last restored stroke, or null when
            // none was saved, so they stay consistent with the lists.
            recognizer.curxvec = recognizer.xstrokes.isEmpty() ? null : recognizer.xstrokes.get(recognizer.xstrokes.size() - 1);
            recognizer.curyvec = recognizer.ystrokes.isEmpty() ? null : recognizer.ystrokes.get(recognizer.ystrokes.size() - 1);

            invalidate();

            // Only the parent state is handed to super, because View expects its own saved state
            // rather than this wrapping Bundle.
            state = bundle.getParcelable("super");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        DisplayMetrics m = new DisplayMetrics();
        WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(m);

        density = m.density;
        strokeOrder.setTextSize(m.scaledDensity * STROKE_NUM_FONT_SIZE_SP);

        // Example: density 2.0 gives 30 px between grid lines.
        lineDistance = (int)(density * LINE_DISTANCE_DP);
        // Without this guard a zero spacing would make the grid loops in onDraw add 0 forever. The
        // raw dp count is used as a pixel fallback.
        if (lineDistance <= 0) {
            lineDistance = LINE_DISTANCE_DP;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(r);

        canvas.drawRect(r, bg);

        // draw grid
        for (int x = r.left + lineDistance / 2; x < r.right; x += lineDistance) {
            canvas.drawLine(x, r.top, x, r.bottom, bgLines);
        }
        for (int y = r.top + lineDistance / 2; y < r.bottom; y += lineDistance) {
            canvas.drawLine(r.left, y, r.right, y, bgLines);
        }

        int strokeCount = recognizer.xstrokes.size();
        boolean isLastStroke;
        for (int i = 0; i < strokeCount; i++) {
            isLastStroke = (i == strokeCount - 1);
            // The newest stroke uses fg1 and earlier strokes use the dimmer fg2, which makes the
            // latest stroke stand out.
            Paint strokePaint = isLastStroke ? fg1 : fg2;
            drawVec(canvas, recognizer.xstrokes.get(i), recognizer.ystrokes.get(i), strokePaint, i + 1);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each new stroke gets fresh lists that are added to both xstrokes and ystrokes
            // together, so index i in one always matches index i in the other.
            recognizer.curxvec = new ArrayList<>();
            recognizer.curyvec = new ArrayList<>();
            recognizer.xstrokes.add(recognizer.curxvec);
            recognizer.ystrokes.add(recognizer.curyvec);
            add(x, y);
            // Called after the stroke is added, so the listener sees the new count with
            // strokeInProgress=true.
            updateStrokes(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            add(x, y); 
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onStrokeEnd();
        }
        invalidate();
        // Returning true consumes ACTION_DOWN, so the view keeps receiving the MOVE and UP events
        // of the same gesture.
        return true;
    }

    private void add(int x, int y) {
        // Jitter filter: a point within 5 px of the previous point on both axes is dropped. From
        // (100,100), (104,97) is skipped but (106,100) is kept because dx is 6.
        if (!recognizer.curxvec.isEmpty()) {
            int lastx = recognizer.curxvec.get(recognizer.curxvec.size() - 1);
            int lasty = recognizer.curyvec.get(recognizer.curyvec.size() - 1);
            int dx = Math.abs(lastx - x);
            int dy = Math.abs(lasty - y);
            if (dx <= 5 && dy <= 5) {
                return;
            }
        }

        recognizer.curxvec.add(x);
        recognizer.curyvec.add(y);
    }

    public void setListener(@NotNull OnStrokeChangeListener listener) {
        this.listener = listener;
    }

    private void updateStrokes(boolean drawing) {
        if (listener != null) {
            listener.onStrokeCountChanged(getStrokeCount(), drawing);
        }
    }

    private void drawVec(Canvas canvas, List<Integer> xs, List<Integer> ys, Paint strokePaint, int strokeOrderNum) {
        if (xs.isEmpty()) {
            return;
        }

        // -1 marks "no previous point", so the first point only seeds the line. A real point at
        // x=-1 would also be treated as having no predecessor.
        int lastx = -1;
        int lasty = -1;

        int pointCount = xs.size();
        Paint paint = fgStart;
        // The start of each stroke is highlighted with fgStart inside a square of half-width 10 dp
        // around its first point. At density 2 this is 20 px each way.
        int startDistancePX = (int) (10 * density);
        int startX = xs.get(0);
        int startY = ys.get(0);
        startRect.set(startX - startDistancePX, startY - startDistancePX, startX + startDistancePX, startY + startDistancePX);
        for (int i = 0; i < pointCount; i++) {
            int x = xs.get(i);
            int y = ys.get(i);
            if (lastx != -1) {
                // The switch goes one way only: once a segment begins outside the square, the rest
                // of the stroke uses strokePaint even if it comes back inside.
                if (paint == fgStart && !startRect.contains(lastx, lasty)) {
                    paint = strokePaint;
                }
                canvas.drawLine(lastx, lasty, x, y, paint);
            }
            lastx = x;
            lasty = y;
        }

        // The 1-based stroke number is drawn at the stroke's first point, with the baseline at
        // startY.
        canvas.drawText("" + strokeOrderNum, startX, startY, strokeOrder);
    }

    public int getStrokeCount() {
        // The count comes from xstrokes alone, relying on xstrokes and ystrokes always growing and
        // shrinking together.
        return recognizer.xstrokes.size();
    }

    public interface OnStrokeChangeListener {
        void onStrokeCountChanged(int newCount, boolean strokeInProgress);
        void onStrokeEnd();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size comes entirely from the Views helper applied to the two specs.
        Point m = Views.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(m.x, m.y);
    }

}
