package sk.quabevan.aedictkanjidrawpractice.util;

import android.graphics.Point;
import android.graphics.RectF;

import sk.quabevan.aedictkanjidrawpractice.svg.PathConverter;

/**
 * Checks a stroke drawn one touch event at a time: the first event must land near the expected
 * start, and every event must stay inside the stroke's bounds shifted to where the user began.
 */
public class StrokeVerifier {
    private final PathConverter stroke;
    private final Point mustStartAt;
    private Point initialPoint = null;
    private int lastResult = 0;

    private static final int INITIAL_TOUCH_ALLOWED_DISTANCE = 7;
    private static final int ALLOWED_BOUNDING_RECT_OFF = 5;

    private StrokeVerifier(Point mustStartAt, PathConverter stroke) {
        this.mustStartAt = mustStartAt;
        this.stroke = stroke;
        stroke.checkUnscaled();
    }

    /**
     * @return A stroke verifier for the first stroke (so that it does not care about where stroke starts)
     */
    public static StrokeVerifier forFirstStroke(PathConverter stroke) {
        return new StrokeVerifier(null, stroke);
    }

    /**
     *
     * @param mustStartAt A position where the stroke MUST start; if null, the stroke can start anywhere
     * @param stroke the stroke to verify
     * @return A stroke verifier for a stroke which must start near the given position
     */
    public static StrokeVerifier forSubsequentStroke(Point mustStartAt, PathConverter stroke) {
        return new StrokeVerifier(mustStartAt, stroke);
    }


    /**
     * @return 0 - everything is OK
     *         1 - stroke started in wrong place
     *         2 - stroke went out of bounding box
     */
    public int verify(int eventX, int eventY) {
        // once the stroke established that it is erroneous, don't stop at anything, just drop early
        if (lastResult != 0) {
            return lastResult;
        }

        // The first event fixes the origin; later events are judged relative to it, so this
        // verifier serves exactly one stroke.
        if (initialPoint == null) {
            initialPoint = new Point(eventX, eventY);
            if (mustStartAt != null) {
                final int dx = mustStartAt.x - eventX;
                final int dy = mustStartAt.y - eventY;

                // Euclidean distance, strict bound: a touch 7 units away (e.g. dx=7, dy=0) already
                // fails.
                if (Math.sqrt(dx * dx + dy * dy) >= INITIAL_TOUCH_ALLOWED_DISTANCE) {
                    return (lastResult = 1);
                }
            }
        }

        // Offset that moves the template bounds so the stroke's start lines up with the user's
        // first touch.
        final int dx = initialPoint.x - this.stroke.getStartingPoint().x;
        final int dy = initialPoint.y - this.stroke.getStartingPoint().y;

        final RectF r = this.stroke.getBounds();
        int greaterX = (int) (r.left + dx);
        int greaterY = (int) (r.top + dy);
        int lesserX = (int) (r.right + dx);
        int lesserY = (int) (r.bottom + dy);

        // Each side gets 5 units of slack; e.g. bounds left 10 shifted by dx=3 accept eventX down
        // to 8.
        if (eventX < greaterX - ALLOWED_BOUNDING_RECT_OFF || eventX > lesserX + ALLOWED_BOUNDING_RECT_OFF ||
                eventY < greaterY - ALLOWED_BOUNDING_RECT_OFF || eventY > lesserY + ALLOWED_BOUNDING_RECT_OFF) {
            return (lastResult = 2);
        }

        return 0;
    }
}
