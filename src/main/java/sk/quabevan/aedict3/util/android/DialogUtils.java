/*
 * Builds and shows the app's alert dialogs (yes/no, error, info, one-button, text and filename
 * input) for one activity and ties them to that activity's life. For a FragmentActivity each
 * dialog is registered with a headless DialogKillerFragment that dismisses it when destroyed; for
 * a PreferenceActivity the dialog is simply shown. Info dialogs can be limited to a single showing
 * by a marker key in shared preferences, and TipsFragment further lets only one tip through per
 * activity until its fragments have settled after resuming.
 */
package sk.quabevan.aedict3.util.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;

public final class DialogUtils {
	/**
	 * Preference file holding the info-once markers; showInfoOnce, isInfoOnceShown and
	 * clearInfoOccurency all read this same file.
	 */
	private static final String SHAREDPREFS_NAME = "autils";

	/**
	 * UI-less fragment whose only job is to hold dialogs and dismiss them when the activity's
	 * fragments are destroyed.
	 */
	public static class DialogKillerFragment extends Fragment {

		private static final Logger log = LoggerFactory.getLogger(DialogKillerFragment.class);

		private final List<Dialog> dialogs = new ArrayList<>();

		/**
		 * Makes sure that the given dialog is dismissed once the activity is finished.
		 */
		public static <T extends Dialog> T register(final FragmentActivity a, final T dialog) {
			Check.requireNotNull(dialog);
			// Reuses the fragment already added under this tag, so an activity normally keeps one
			// list of dialogs.
			DialogKillerFragment fragment = (DialogKillerFragment)a.getSupportFragmentManager().findFragmentByTag("dialog_killer_fragment");
			if (fragment == null) {
				fragment = new DialogKillerFragment();
				// The commit is allowed after state saving, so registering works even when the
				// activity is already stopping.
				a.getSupportFragmentManager().beginTransaction().add(fragment, "dialog_killer_fragment").commitAllowingStateLoss();
			}

			fragment.dialogs.add(dialog);
			return dialog;
		}

		@Override
		public void onDestroy() {
			// Dismisses every registered dialog, then clears the list so none is dismissed twice.
			for (final Dialog d : dialogs)
				d.dismiss();
			log.info("Destroyed " + dialogs.size() + " dialog(s)");
			dialogs.clear();
			super.onDestroy();
		}
	}

	public static <T extends Dialog> T killOnActivityDestroy(final FragmentActivity a, final T builder) {
		return DialogKillerFragment.register(a, builder);
	}

	/**
	 * Creates the dialog from the builder, registers it and shows it, returning the shown dialog.
	 */
	public static Dialog killOnActivityDestroy(final FragmentActivity a, final AlertDialog.Builder builder) {
		Check.requireNotNull(builder);
		final AlertDialog dialog = killOnActivityDestroy(a, builder.create());
		dialog.show();
		return dialog;
	}

	/**
	 * Only ever a FragmentActivity or a PreferenceActivity, as the two constructors allow;
	 * killIfPossible checks which.
	 */
	private final Activity activity;

	public DialogUtils(final FragmentActivity activity) {
		this.activity = Check.requireNotNull(activity);
	}

	public DialogUtils(final PreferenceActivity activity) {
		this.activity = Check.requireNotNull(activity);
	}

	public void showYesNoDialog(final String message, final DialogInterface.OnClickListener listener) {
		this.showYesNoDialog(null, message, listener);
	}

	/**
	 * @see #showYesNoDialog(String, DialogInterface.OnClickListener)
	 */
	public void showYesNoDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A blank title is left out so the dialog has no empty title bar.
		if (!MiscUtils.isBlank(title))
			builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.yes, listener);
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface di, @SuppressWarnings("unused") final int which) {
				di.dismiss();
			}
		});
		// killIfPossible returns the dialog already shown, so setting cancel-on-outside-touch here
		// still takes effect.
		killIfPossible(builder).setCanceledOnTouchOutside(true);
	}

	private Dialog killIfPossible(final AlertDialog.Builder builder) {
		// Only a FragmentActivity can host the killer fragment; otherwise the builder just shows
		// the dialog.
		return activity instanceof FragmentActivity ? killOnActivityDestroy((FragmentActivity)activity, builder) : builder.show();
	}

	private void killIfPossible(final Dialog dialog) {
		if (activity instanceof FragmentActivity) {
			// Registers the ready-made dialog, then shows it; both branches show it.
			killOnActivityDestroy((FragmentActivity)activity, dialog);
			dialog.show();
		} else
			dialog.show();
	}

	public void showErrorDialog(final String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setTitle(getErrorMsg());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		killIfPossible(builder).setCanceledOnTouchOutside(true);
	}

	/**
	 * Returns error msg.
	 */
	public String getErrorMsg() {
		return "Error";
	}

	/**
	 * Shows info dialog with given title and layout, but only once in application life time.
	 * @return
	 *             true if info dialog actually was shown, false otherwise
	 */
	public boolean showInfoOnce(final String key, final String title, final int layoutId) {
		final SharedPreferences prefs = activity.getApplication().getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		// A stored key of any value, even an empty string, marks the dialog as shown; null means
		// never shown.
		if (prefs.getString("infoonce" + key, null) == null) {
			// When the tip gate refuses, false is returned without writing the marker, so the
			// dialog can appear on a later call.
			if (activity instanceof FragmentActivity && !TipsFragment.allowsTipShow((FragmentActivity)activity, key))
				return false;
			// commit writes synchronously, so the marker is saved before the dialog appears.
			prefs.edit().putString("infoonce" + key, "").commit();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(activity.getLayoutInflater().inflate(layoutId, null));
			if (title != null)
				builder.setTitle(title);
			killIfPossible(builder).setCanceledOnTouchOutside(true);
			return true;
		}
		return false;
	}

	/**
	 * Clears occurrence information of dialogs that were shown before.
	 */
	public static void clearInfoOccurency() {
		final SharedPreferences prefs = AedictApp.getApp().getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		// Keys are copied first so the preference map is not read while removals are being queued.
		final Set<String> keys = new HashSet<String>(prefs.getAll().keySet());
		final SharedPreferences.Editor edit = prefs.edit();
		for (final String key : keys)
			if (key.startsWith("infoonce"))
				edit.remove(key);
		// Removes only info-once markers; apply writes in the background.
		edit.apply();
	}

	/**
	 * @return
	 *             true if info dialog with given key was shown, false otherwise
	 */
	public boolean isInfoOnceShown(final String key) {
		final SharedPreferences prefs = activity.getApplication().getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		return (prefs.getString("infoonce" + key, null) != null);
	}

	/**
	 * Shows info dialog with given title and message, but only once in application life time.
	 * @return
	 *             true if the info dialog was actually shown, false otherwise
	 */
	public boolean showInfoOnce(final String key, final String title, final CharSequence message) {
		final SharedPreferences prefs = activity.getApplication().getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getString("infoonce" + key, null) == null) {
			if (activity instanceof FragmentActivity && !TipsFragment.allowsTipShow((FragmentActivity)activity, key))
				return false;
			prefs.edit().putString("infoonce" + key, "").commit();
			showInfoDialog(title, message);
			return true;
		}
		return false;
	}

	/**
	 * Shows info dialog with given title and message, regardless on if it was shown before.
	 */
	public void showInfoDialog(final String title, final CharSequence message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final SpannableString ss = SpannableString.valueOf(message);
		// Turns web addresses in the message into link spans.
		Linkify.addLinks(ss, 1); // 1 = Linkify.WEB_URLS
		builder.setMessage(ss);
		if (title != null)
			builder.setTitle(title);
		final Dialog d = killIfPossible(builder);
		d.setCanceledOnTouchOutside(true);

		((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void showOneButtonDialog(final String title, final CharSequence message, final String positiveButtonCaption, final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		if (title != null)
			builder.setTitle(title);
		builder.setPositiveButton(positiveButtonCaption, listener);
		killIfPossible(builder).setCanceledOnTouchOutside(true);
	}

	/**
	 * String value callback.
	 */
	public interface OnValueSubmit {
		void submit(final String value);
	}

	public static class TipsFragment extends Fragment {

		/**
		 * Activity mapped to the tips fragment whose add transaction may still be pending, when a
		 * tag lookup cannot find it yet; keys compare by identity.
		 */
		private static final IdentityHashMap<Activity, TipsFragment> MAP = new IdentityHashMap<>();

		/**
		 * True if it is allowed to show tip.
		 */
		private boolean allowsTipShow = true;

		/**
		 * Set to {@code false} while paused or not yet resumed; set to {@code true} shortly after this fragment is resumed.
		 */
		private boolean allFragmentsResumed = false;

		/**
		 * Finds or creates the activity's tips fragment, then asks it whether one more tip may
		 * show; the key is passed but not used.
		 */
		public static boolean allowsTipShow(final FragmentActivity activity, final String key) {
			TipsFragment f = (TipsFragment)activity.getSupportFragmentManager().findFragmentByTag("tips_fragment_219q831");
			if (f == null) {
				f = MAP.get(activity);
				// Reuses the fragment that was added but not yet committed, so repeated calls in
				// one moment share one fragment and one flag.
				if (f == null) { // reuse the not-yet-attached fragment until its transaction is committed
					f = new TipsFragment();
					activity.getSupportFragmentManager().beginTransaction().add(f, "tips_fragment_219q831").commitAllowingStateLoss();
					MAP.put(activity, f);
				}
			} else
				/*
				 * The fragment is attached, the pending map entry is no longer needed
				 */
				MAP.remove(activity);
			return f.allowsTipShow(key);
		}

		/**
		 * Returns the current flag and, unless the fragments have settled, closes it: before that,
		 * the first call gets true and later calls get false.
		 */
		private boolean allowsTipShow(final String key) {
			final boolean toReturn = allowsTipShow;
			if (!allFragmentsResumed)
				allowsTipShow = false;
			return toReturn;
		}

		@Override
		public String toString() {
			return super.toString() + " allowsTipShow=" + allowsTipShow + ", allFragmentsResumed=" + allFragmentsResumed;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reopening is posted to the UI thread so it happens after the current resume pass,
			// and only if the fragment is still resumed.
			AedictApp.postUI(new Runnable() {
				@Override
				public void run() {
					if (isResumed()) {
						allowsTipShow = true;
						allFragmentsResumed = true;
					}
					// Clears all pending entries, for every activity, whether or not this fragment
					// is resumed.
					MAP.clear();

				}
			});
		}

		@Override
		public void onPause() {
			super.onPause();
			// Pausing closes the gate so allowsTipShow(String) again lets through only one tip
			// until the next resume.
			allFragmentsResumed = false;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// Detaching clears all pending entries so the map holds no activity that is going
			// away.
			MAP.clear();
		}
	}

	@SuppressWarnings("boxing")
	public void showStringEditDialog(final String title, final String message, final String initialText, final OnValueSubmit listener2) {
		Check.requireNotNull(listener2);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText input = new ClearableEditText(activity);
		if (initialText != null) {
			input.setText(initialText);
			// Puts the caret at the end of the initial text.
			input.setSelection(initialText.length(), initialText.length());
		}
		builder.setView(input);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The entered text is trimmed before it is handed to the listener.
				listener2.submit(input.getText().toString().trim());
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});

		killIfPossible(builder).setCanceledOnTouchOutside(true);
		// Called after the dialog is shown so the soft keyboard opens for the input.
		Views.setSoftKeyboardVisible2(true, input);
	}

	@SuppressWarnings("boxing")
	public void showFilenameEditDialog(final String title, final String message, final boolean browseFile, final String initialText, final OnValueSubmit listener2) {
		Check.requireNotNull(listener2);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final EditText input = new ClearableEditText(activity);
		if (initialText != null) {
			input.setText(initialText);
			input.setSelection(initialText.length(), initialText.length());
		}
		final LinearLayout l = new LinearLayout(activity);
		l.addView(input);
		l.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 1 makes the input take the row's free width, leaving the browse button its own
		// size.
		input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final Button button = new Button(activity);
		button.setText("...");
		button.setTextColor(Color.BLACK);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				final MyFileChooserDialog dialog = new MyFileChooserDialog(activity);
				// Without browseFile the chooser picks folders rather than files.
				if (!browseFile)
					dialog.setFolderMode(true);
				dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
					@Override
					public void onFileSelected(final Dialog dialog2, final File file) {
						dialog2.dismiss();
						// The chosen path replaces the typed text; the user still confirms with
						// OK.
						input.setText(file.getAbsolutePath());
					}

					@Override
					public void onFileSelected(@SuppressWarnings("unused") final Dialog dialog, @SuppressWarnings("unused") final File folder, @SuppressWarnings("unused") final String name) {
					}
				});
				// The chooser is tied to the activity the same way, then shown.
				killIfPossible(dialog);
			}
		});
		l.addView(button);
		builder.setView(l);
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				listener2.submit(input.getText().toString().trim());
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		});

		// The browse button opens the chooser on top of this dialog; only OK submits the text.
		killIfPossible(builder).setCanceledOnTouchOutside(true);
	}
}
