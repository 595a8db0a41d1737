/*
 * Runs short animations on Android views: fading in and out, turning to an angle, growing or
 * shrinking a view's layout height, flipping an image switcher like a card, and blending a
 * background colour. Each method builds an Animation, 300 ms unless a duration is passed, and
 * starts it on the view at once. The custom animations do their work in applyTransformation,
 * writing rotation, layout height or background colour onto the view each frame, so the last
 * written value stays after the animation ends.
 */
package sk.quabevan.aedict3.util.android;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageSwitcher;

import sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt;

public class Animations {
	/**
	 * Fades from the current alpha if the view is already visible, otherwise from fully
	 * transparent, so calling it on a half faded view carries on smoothly instead of jumping.
	 */
	public static void fadeIn(final View view) {
		KViewsKt.checkUIThread();
		
		// Drops any animation still attached to the view so the new fade alone drives what is
		// drawn.
		view.setAnimation(null);
		final AlphaAnimation anim = new AlphaAnimation(view.getVisibility() == View.VISIBLE ? view.getAlpha() : 0.0f, 1.0f);
		anim.setDuration(300);
		view.startAnimation(anim);
		view.setVisibility(View.VISIBLE);
	}

	public static AlphaAnimation fadeOut(final View view) {
		KViewsKt.checkUIThread();

		// Returns null for a view that is not visible, so callers must check before attaching
		// their own listener.
		if (view.getVisibility() != View.VISIBLE)
			return null;

		view.setAnimation(null);
		final AlphaAnimation anim = new AlphaAnimation(view.getAlpha(), 0.0f);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// The view is hidden only when the fade ends; an alpha animation does not change
				// the view's own alpha, so without this the view would be drawn at full opacity
				// again.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(anim);
		return anim;
	}

	public static void rotateTo(final View view, final float degrees) {
		KViewsKt.checkUIThread();

		final float start = view.getRotation();

		view.setAnimation(null);

		@SuppressLint("NewApi")
		final Animation anim = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				// Linear in interpolated time from the starting rotation: from 30 to 90 degrees,
				// interpolated time 0.5 gives 30 + 0.5 * 60 = 60.
				view.setRotation(start + interpolatedTime * (degrees - start));
			}
		};
		anim.setDuration(300);
		view.startAnimation(anim);
	}

	public static void expand(final View v, final int targetHeight) {
		int height;

		// A negative target is measured first to get a pixel height to grow towards; a
		// non-negative one is used directly.
		if (targetHeight < 0) {
			v.measure(ViewGroup.LayoutParams.MATCH_PARENT, targetHeight);
			height = v.getMeasuredHeight();
		} else
			height = targetHeight;

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		final Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				// On the last frame the layout height becomes targetHeight itself, so a negative
				// LayoutParams constant ends as that constant; before that, height 200 at 0.25
				// gives 50 px.
				v.getLayoutParams().height = interpolatedTime == 1 ? targetHeight : (int)(height * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(300);
		v.startAnimation(a);
	}

	public static Animation collapse(final View v) {
		// The start height is the last measured one, so the view must have been measured before
		// this call.
		final int initialHeight = v.getMeasuredHeight();

		final Animation a = new Animation() {
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				// On the last frame the view is hidden rather than set to zero; its layout height
				// keeps the last shrunk value.
				if (interpolatedTime == 1)
					v.setVisibility(View.GONE);
				else {
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(300);
		v.startAnimation(a);
		return a;
	}

	public static void cardFlip(final ImageSwitcher iSwitcher) {
		// Mirrors horizontally around the switcher's centre, taken from its current width and
		// height, so the switcher must already be laid out.
		ScaleAnimation scale = new ScaleAnimation(1f, -1f, 1f, 1f, iSwitcher.getWidth() / 2, iSwitcher.getHeight() / 2);
		scale.setDuration(300);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(scale);
		AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0f);
		alphaOut.setDuration(1);
		// A 1 ms fade at 150 ms, halfway through the 300 ms flip, hides the outgoing image as it
		// turns edge-on, before it would show mirrored.
		alphaOut.setStartOffset(150);
		animationSet.addAnimation(alphaOut);
		iSwitcher.setOutAnimation(animationSet);

		ScaleAnimation scaleIn = new ScaleAnimation(-1f, 1f, 1f, 1f, iSwitcher.getWidth() / 2, iSwitcher.getHeight() / 2);
		scaleIn.setDuration(300);
		AnimationSet animationSetIn = new AnimationSet(false);
		animationSetIn.addAnimation(scaleIn);
		AlphaAnimation alphaIn = new AlphaAnimation(0, 1.0f);
		alphaIn.setDuration(1);
		// The incoming image appears at that same midpoint, so the two images are not seen
		// together.
		alphaIn.setStartOffset(150);
		animationSetIn.addAnimation(alphaIn);
		iSwitcher.setInAnimation(animationSetIn);
	}

	public static Animation backgroundColor(final int _fromColor, final int _toColor, final View view) {
		return backgroundColor(_fromColor, _toColor, view, 300);
	}

	public static Animation backgroundColor(final int _fromColor, final int _toColor, final View view, final long duration) {
		// Channels stay at their bit positions rather than being shifted down, so each is
		// interpolated in place.
		final int fromAlpha = _fromColor & 0xff000000;
		final int fromR = _fromColor & 0x00ff0000;
		final int fromG = _fromColor & 0x0000ff00;
		final int fromB = _fromColor & 0x000000ff;
		final int toR = _toColor & 0x00ff0000;
		final int toG = _toColor & 0x0000ff00;
		final int toB = _toColor & 0x000000ff;
		final int toAlpha = _toColor & 0xff000000;

		final Animation anim = new Animation() {
			@SuppressWarnings("boxing")
			@Override
			protected void applyTransformation(final float interpolatedTime, final Transformation t) {
				// alpha occupies the sign bit, so it is interpolated unsigned
				final int alpha = (fromAlpha >>> 24) + (int)(((toAlpha >>> 24) - (fromAlpha >>> 24)) * interpolatedTime) << 24;
				// Addition binds tighter than the mask, so the sum is masked: a fractional step
				// can spill into lower bits, as green from 0x0000 to 0x0100 at 0.5 gives 0x80,
				// which the mask drops instead of tinting blue.
				final int r = fromR + (int)((toR - fromR) * interpolatedTime) & 0x00ff0000;
				final int g = fromG + (int)((toG - fromG) * interpolatedTime) & 0x0000ff00;
				final int b = fromB + (int)((toB - fromB) * interpolatedTime) & 0x000000ff;
				view.setBackgroundColor(alpha | r | g | b);
			}
		};
		anim.setDuration(duration);
		view.startAnimation(anim);
		return anim;
	}
}
