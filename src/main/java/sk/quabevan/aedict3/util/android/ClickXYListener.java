/*
 * Turns raw touches on a view into tap callbacks with the tap position: ACTION_DOWN records where
 * and when the finger went down, and ACTION_UP calls onClick only when the finger moved less than
 * 10 px and was lifted within 500 ms.
 */
package sk.quabevan.aedict3.util.android;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

public abstract class ClickXYListener implements View.OnTouchListener {
	private static final int MAX_CLICK_DURATION_MS = 500;

	private Point touchedDown;

	private Long touchedDownAt;

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchedDownAt = System.currentTimeMillis();
			touchedDown = new Point(x, y);
		} else
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Uses the point stored by the preceding ACTION_DOWN of the same gesture.
				final int diffx = touchedDown.x - x;
				final int diffy = touchedDown.y - y;
				// Straight-line distance; a move of (6, 8) gives exactly 10, which is not below
				// 10, so no click.
				final double diff = Math.sqrt(diffx * diffx + diffy * diffy);
				if (diff < 10 && System.currentTimeMillis() - touchedDownAt < MAX_CLICK_DURATION_MS)
					onClick(x, y);
				touchedDown = null;
			}
		// Consumes every event, so the view keeps delivering the rest of the gesture, including
		// ACTION_UP.
		return true;
	}

	/**
	 * Only called if the finger was lifted less than 10 px from where it touched down, within {@link #MAX_CLICK_DURATION_MS}.
	 */
	protected abstract void onClick(@SuppressWarnings("unused") int x, @SuppressWarnings("unused") int y);
}
