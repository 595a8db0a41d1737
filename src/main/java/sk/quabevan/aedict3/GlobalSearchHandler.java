/*
 * Handles a system search intent and closes at once. When a suggestion carried a Base64-encoded
 * serialized JMDictEntry in its extra data, that entry's detail screen opens; otherwise the typed
 * text becomes an English/Japanese term query and its results open, unless the builder returns
 * null.
 */
package sk.quabevan.aedict3;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.util.Writables;
import sk.quabevan.aedict3.search.ResultActivity;

public class GlobalSearchHandler extends Activity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final String serializedDictEntry = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        if (serializedDictEntry != null) {
            EdictEntryDetailActivity.launch(this, EntryRef.of(Writables.read(JMDictEntry.class, AedictApp.base64Decode(serializedDictEntry)), null));
        } else {
            final String text = intent.getStringExtra(SearchManager.QUERY);
            final ITermQuery query = AedictApp.getConfig().unconfiguredJMDictBuilder().forGenericEnJpTerm(text);
            if (query != null) {
                ResultActivity.launch(this, query, true);
            }
        }
        // Finishes on every path, including when no query could be built.
        finish();
    }
}
