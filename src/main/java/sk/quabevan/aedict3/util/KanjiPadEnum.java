/*
 * Chooses between the built-in drawing activity and an external kanji drawing app, and externalApp
 * tells the two apart. For the external app, launch starts it and clears the clipboard. On return,
 * onExternalAppFinished reads the clipboard and extracts kanji from it. It opens the entry detail
 * for exactly one kanji, and a kanjidic result list for more than one.
 */
package sk.quabevan.aedict3.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.KanjiUtils;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict3.ConfigActivity;
import sk.quabevan.aedict3.EdictEntryDetailActivity;
import sk.quabevan.aedict3.KanjidicEntryRefListActivity;
import sk.quabevan.aedict3.kanjidraw.KanjiDrawActivity;
import sk.quabevan.aedict3.util.android.Views;

public enum KanjiPadEnum {

	Internal(false) {
		@Override
		public void onExternalAppFinished(@NotNull Activity context) {
			// The internal pad starts no external app, so this callback only logs.
			log.error("Unexpected invocation to onExternalAppFinished()");
		}

		@Override
		public boolean launch(@NotNull FragmentActivity context) {
			context.startActivity(new Intent(context, KanjiDrawActivity.class));
			return true;
		}

		@Override
		public void onConfigurationSetToThis(@NotNull ConfigActivity a) {
			// noop
		}
	},

	KanjiDrawApplication(true) {
		@Override
		public void onExternalAppFinished(@NotNull Activity a) {
			String c = Views.getClipboard(a);
			log.info("Kanji Draw finished, clipboard contents: '" + c + "'");
			List<Kanji> kanjis = KanjiUtils.getKanjis(c);
			// A clipboard without kanji does nothing.
			if (!kanjis.isEmpty()) {
				if (kanjis.size() == 1) {
					// jump to the entry if only one kanji is found
					try {
						// Uses the first search hit as an EntryInfo. Any failure, such as no hits
						// or a different result type, is logged and falls through to the list
						// view.
						EntryInfo info = (EntryInfo) KanjidicQuery.resolve(kanjis, null, null).search(new AtomicBoolean()).get(0);
						EdictEntryDetailActivity.launch(a, info.ref);
						return;
					} catch (Throwable t) {
						log.error("Failed to resolve kanji", t);
					}
				}

				// fallback
				KanjidicEntryRefListActivity.Companion.launch(a, KanjidicQuery.resolve(kanjis, null, null));
			}
		}

		@Override
		public boolean launch(@NotNull FragmentActivity a) {
			// A null intent means the app cannot be launched, so false is returned and nothing
			// starts.
			Intent i = installIfMissing(a);
			if (i == null) {
				return false;
			}

			a.startActivity(i);
			Views.clearClipboard(a);
			return true;
		}

		private Intent installIfMissing(@NotNull Activity a) {
			return Views.installKanjiDrawIfMissing(a);
		}

		@Override
		public void onConfigurationSetToThis(@NotNull ConfigActivity a) {
			// The returned intent is ignored; the call is made only for its side effect.
			installIfMissing(a);
		}
	};

	private static final Logger log = LoggerFactory.getLogger(KanjiPadEnum.class);

	public final boolean externalApp;

	private KanjiPadEnum(boolean externalApp) {
		this.externalApp = externalApp;
	}

	/**
	 * Launches the kanji pad. Returns false if the application cannot be launched (because
	 * not installed).
	 */
	public abstract boolean launch(@NotNull FragmentActivity context);

	/**
	 * To be called whenever this enum value is set in Config.
	 */
	public abstract void onConfigurationSetToThis(@NotNull ConfigActivity a);

	/**
	 * Called when returning from an external application.
	 */
	public abstract void onExternalAppFinished(@NotNull Activity context);
}
