package anim;

import android.view.View;

/**
 * View animations of the game screen and its results list: fades and a scale-in, each after a
 * delay and over a duration in milliseconds.
 */
public class AnimationHelper {

	/**
	 * Alpha is set to 0 at once, so the view stays hidden through the delay.
	 */
	public static void fadeIn(View view, int delay, int duration) {
		view.setAlpha(0f);
		view.animate().alpha(1f).setStartDelay(delay).setDuration(duration);
	}

	public static void fadeOut(View view, int delay, int duration) {
		// Fades from the current alpha; the view keeps its layout space at alpha 0.
		view.animate().alpha(0f).setStartDelay(delay).setDuration(duration);
	}

	/**
	 * Grows the view from the given scale to its full size.
	 */
	public static void scaleIn(View view, float fromScale, int delay, int duration) {
		view.setScaleX(fromScale);
		view.setScaleY(fromScale);
		view.animate().scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(duration);
	}
}
