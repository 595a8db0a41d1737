/*
 * Helpers for Android views: one sizes a view from its measure specs and a desired size, the other
 * checks whether any activity handles the Aedict JMdict search action.
 */
package sk.quabevan.aedictkanjidrawpractice.util.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

public class Views {
	/**
	 * AT_MOST caps the desired size at the spec size, EXACTLY keeps the spec size, and any other
	 * mode uses the desired size; for example, desired 300 under AT_MOST 200 gives 200.
	 */
	private static int computeSize(int desiredSize, int sizeMeasureSpec) {
		int mode = View.MeasureSpec.getMode(sizeMeasureSpec);
		int size = View.MeasureSpec.getSize(sizeMeasureSpec);
		switch (mode) {
			case View.MeasureSpec.AT_MOST:
				size = Math.min(desiredSize, size);
				break;
			case View.MeasureSpec.EXACTLY:
				break;
			default:
				size = desiredSize;
				break;
		}
		return size;
	}
	static Size onMeasure(int widthMeasureSpec, int heightMeasureSpec, int desiredWidth, int desiredHeight) {
		return new Size(computeSize(desiredWidth, widthMeasureSpec), computeSize(desiredHeight, heightMeasureSpec));
	}

	public static boolean isAedictPresent(Activity activity) {
		Intent intent = new Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_JMDICT");
		// True when at least one activity matches the action under MATCH_DEFAULT_ONLY.
		return !activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
