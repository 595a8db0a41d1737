/*
 * Selects the text that prefills the omnisearch field: an empty string, the clipboard text, the
 * last stored search, or the caller's default, with each constant implementing getPrefillText.
 */
package sk.quabevan.aedict3.util;

import android.content.Context;

import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedictkanjidrawpractice.util.android.KViewsKt;

public enum PrefillOmnisearchEnum{
	Clear{
		@Override
		public String getPrefillText(Context c, String defaultVal){
			// Returns an empty string and ignores defaultVal.
			return "";
		}
	},
	Clipboard{
		@Override
		public String getPrefillText(Context c, String defaultVal){
			return KViewsKt.getTextSafe(KViewsKt.getClipboardManager2(c));
		}
	},
	LastSearch{
		@Override
		public String getPrefillText(Context c, String defaultVal){
			return AedictApp.getConfig().getLastOmnisearch();
		}
	},
	Nothing{
		@Override
		public String getPrefillText(Context c, String defaultVal){
			return defaultVal;
		}
	};
	public abstract String getPrefillText(Context c, String defaultVal);
}
