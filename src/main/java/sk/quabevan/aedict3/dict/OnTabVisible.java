package sk.quabevan.aedict3.dict;

/**
 * Implemented by fragments which are notified once their tab becomes visible.
 */
public interface OnTabVisible
{
	/**
	 * Called when the fragment's tab is shown; may be called more than once.
	 */
	void tabVisible();
}
