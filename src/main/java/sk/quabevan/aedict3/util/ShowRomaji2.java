/*
 * Headless fragment, added once per activity under a fixed tag. It remembers the last romanization
 * settings and compares them with the current configuration on resume and after the menu toggle.
 * On a change it notifies the activity and every resumed fragment that implements RomajiListener.
 * The remembered value survives recreation through the instance state, and the menu item flips the
 * romaji setting.
 */
package sk.quabevan.aedict3.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.kanji.RomanizationEnum;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.Views;

/**
 * A fragment to implement showing romaji on all sub-fragments of an activity.
 */
public class ShowRomaji2 extends Fragment {

	private static final Logger log = LoggerFactory.getLogger(ShowRomaji2.class);
	private static final String FRAGMENT_TAG = "showromaji";

	/**
	 * A null romanization means romaji mode; otherwise it holds the input romanization used in
	 * kana mode. Equality compares only this enum, so it is Serializable and comparable for the
	 * saved state.
	 */
	private static class RomanizationConfig implements Serializable {
		private final @Nullable RomanizationEnum romanization;

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			RomanizationConfig that = (RomanizationConfig) o;

			if (romanization != that.romanization) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return romanization != null ? romanization.hashCode() : 0;
		}

		@Override
		public String toString() {
			return "romanization:" + (romanization == null ? "romaji" : romanization.name());
		}

		/**
		 * Returns true if we are in displaying romaji mode, false if in kana mode.
		 */
		public boolean isRomaji() {
			return romanization == null;
		}

		private RomanizationConfig(@Nullable RomanizationEnum romanization) {
			this.romanization = romanization;
		}

		public static RomanizationConfig fromConfig() {
			// In romaji mode the input romanization is dropped, so changing it while romaji is
			// shown does not count as a change.
			return new RomanizationConfig(AedictApp.getConfig().isDisplayRomaji() ? null : AedictApp.getConfig()
					.getInputRomanization());
		}
	}

	private @Nullable RomanizationConfig lastRomanization;
	private @Nullable Menu menu;

	/**
	 * Adds the fragment to existing activity.
	 */
	public static @NotNull
	ShowRomaji2 addToActivity(@NotNull FragmentActivity activity) {
		// Looking the fragment up by tag first reuses the instance after activity recreation or
		// repeated calls.
		ShowRomaji2 result = (ShowRomaji2) activity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (result == null) {
			result = new ShowRomaji2();
			activity.getSupportFragmentManager().beginTransaction().add(result, FRAGMENT_TAG).commit();
		}
		return result;
	}

	/**
	 * Notified when the romanization settings change.
	 */
	public static interface RomajiListener {
		void updateRomajiStatus();
	}

	private void updateRomajiStatus() {
		RomanizationConfig newRomanization = RomanizationConfig.fromConfig();
		// equals returns false against a null lastRomanization, so a missing previous value counts
		// as a change.
		if (newRomanization.equals(lastRomanization)) {
			log.debug("Romanization settings not changed, not invoking listeners; " + lastRomanization);
		} else {
			log.info("Romanization settings changed from " + lastRomanization + " to " + newRomanization);
			lastRomanization = newRomanization;

			if (getActivity() instanceof RomajiListener) {
				((RomajiListener) getActivity()).updateRomajiStatus();
			}

			updateRomajiStatusOnFragments(getActivity());
		}
	}

	/**
	 * Notifies all resumed fragments that implement {@link RomajiListener}.
	 */
	private static void updateRomajiStatusOnFragments(@NotNull FragmentActivity fm) {
		for (Fragment fragment : Views.getAllFragments(fm.getSupportFragmentManager())) {
			// Only resumed fragments are notified.
			if (fragment instanceof RomajiListener && fragment.isResumed()) {
				((RomajiListener) fragment).updateRomajiStatus();
			}
		}
	}

	private void updateMenuItemsVisibility() {
		if (menu != null) {
			// menu stays null until onCreateOptionsMenu runs, so the visibility update is skipped
			// before then.
			menu.findItem(R.id.action_showromaji).setVisible(AedictApp.getConfig().isShowRomajiButton());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateMenuItemsVisibility();
		// The first resume only records the settings. Later resumes compare them, so changes made
		// while the activity was paused fire the listeners on return.
		if (lastRomanization == null) {
			lastRomanization = RomanizationConfig.fromConfig();
			log.debug("First onResume() after activity create, not firing listeners but remembering settings " + lastRomanization);
		} else {
			updateRomajiStatus();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// A restored value makes the first resume after recreation compare rather than just
			// record.
			lastRomanization = (RomanizationConfig) savedInstanceState.getSerializable("lastRomanization");
		}
	}

	@Override
	public void onSaveInstanceState(@NotNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("lastRomanization", lastRomanization);
	}

	@Override
	public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
		this.menu = menu;
		inflater.inflate(R.menu.showromaji_menu, menu);
		updateMenuItemsVisibility();
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {
		boolean z = true;
		switch (item.getItemId()) {
		case R.id.action_showromaji: {
			// Flips the romaji display setting, then calls updateRomajiStatus directly so
			// listeners update without waiting for a resume.
			AedictApp.getConfig().setUseRomaji(!AedictApp.getConfig().isDisplayRomaji());
			AedictApp.toastShort("Showing " + (AedictApp.getConfig().isDisplayRomaji() ? "romaji" : "kana"));
			updateRomajiStatus();
			break;
		}

		default:
			z = super.onOptionsItemSelected(item);
			break;
		}
		return z;
	}

}
