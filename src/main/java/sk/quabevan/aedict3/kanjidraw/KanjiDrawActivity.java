/*
 * Lets the user draw a kanji stroke by stroke, lists recognized candidates, and collects picked
 * kanji in a quick scratchpad to search by. The painter's listener updates the stroke label; when
 * a stroke ends, it runs recognition and passes the result to the vertical kanji list fragment.
 * kanjiClicked appends a picked kanji once and clears the drawing. Searches go to an in-layout
 * result view when one exists (split mode) and otherwise to ResultActivity. When started with the
 * kanji-pad action, the chosen kanji flows back to the caller as the activity result.
 */
package sk.quabevan.aedict3.kanjidraw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.KanjiUtils;
import sk.quabevan.aedict.search.EmptyQuery;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.search.ScratchpadQuery;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.search.SearchResultView;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.JpTextView;
import sk.quabevan.aedict3.util.sod.SodUtilsKt;

public class KanjiDrawActivity extends AppCompatActivity {

    /**
     * Request code for ResultActivity launches, matched in onActivityResult.
     */
    private static final int KANJISEARCH = 55;

    @NotNull
    private EditText quickScratchpadContents;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AedictApp.preActivityCreate(this);
        super.onCreate(savedInstanceState);

		setContentView(R.layout.kanjidraw);
        getPainterView().setListener(new StrokePainterView.OnStrokeChangeListener() {
            @Override
            public void onStrokeCountChanged(int strokeCount, boolean drawing) {
                updateStrokeCount(strokeCount);
                // drawing false means the stroke is finished, so recognition runs.
                if (!drawing) {
                    onStrokeEnd();
                }
            }

            @Override
            public void onStrokeEnd() {
                try {
                    // An empty canvas sends an empty string, which clears the candidate list
                    // instead of analyzing nothing.
                    final String s = getPainterView().getStrokeCount() == 0 ? "" : getPainterView().analyzeKanji();
                    getVertKanjiListFragment().showKanjis(s);
                } catch (IOException e) {
                    // A recognition I/O failure is rethrown unchecked and ends the activity.
                    throw new RuntimeException(e);
                }
            }
        });

		new DialogUtils(this).showInfoOnce("kanjidrawwarning", null, "Please note that you must use the proper stroke order and count, otherwise your kanji will not be recognized. Also it does not recognize hiragana nor katakana characters.");

        findViewById(R.id.quickScratchPadSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Kanji> kanjis = KanjiUtils.getKanjis(quickScratchpadContents.getText().toString());
                // Outside split mode, performSearch does nothing for an empty list, so the toast
                // is the only feedback.
                if (kanjis.isEmpty()) {
                    AedictApp.toast("No kanjis to search for");
                }
                else {
                    KanjiDrawActivity.this.performSearch();
                }
            }
        });

        quickScratchpadContents = (EditText) findViewById(R.id.quickScratchpadContents);
        JpTextView.applyJapaneseFont(quickScratchpadContents);

        AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
	}

	private VerticalKanjiListFragment getVertKanjiListFragment() {
		return (VerticalKanjiListFragment) getSupportFragmentManager().findFragmentById(R.id.kanjiList);
	}

    private void updateQuickScratchpad() {
        final EditText tv = (EditText) findViewById(R.id.quickScratchpadContents);
        // The scratchpad row stays hidden while empty. In split mode, results refresh on every
        // change, including after resume.
        findViewById(R.id.quickScratchpad).setVisibility(tv.length() == 0 ? View.GONE : View.VISIBLE);
        if (isSplitMode()) {
            performSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Resyncs the stroke label and the scratchpad with the painter's current state.
		updateStrokeCount(getPainterView().getStrokeCount());
        updateQuickScratchpad();
    }

    @NotNull
    private SearchResultView getSearchFragment() {
        return (SearchResultView) findViewById(R.id.kanji_search_results);
    }

    private void updateStrokeCount(int strokeCount) {
        ((TextView) findViewById(R.id.strokes)).setText("Strokes: " + strokeCount);
    }

    @NotNull
	private StrokePainterView getPainterView() {
		return (StrokePainterView) findViewById(R.id.strokesDraw);
	}

    private boolean isCalledForResult() {
        // Only this action means the caller expects a kanji back.
        return "sk.quabevan.aedict3.action.ACTION_SEARCH_KANJI_PAD".equals(getIntent().getAction());
    }

	@Override
	public boolean onCreateOptionsMenu(@NotNull Menu menu) {
		getMenuInflater().inflate(R.menu.kanjidraw, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item) {
		switch (item.getItemId()) {
            case R.id.action_clear:
                getPainterView().clear();
                break;
            case R.id.action_undo:
                getPainterView().undoLastStroke();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick made in ResultActivity is forwarded unchanged to this activity's caller, and this
		// screen closes.
		if (requestCode == KANJISEARCH && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

    void kanjiClicked(char kanji) {
        String quickScratchpad = quickScratchpadContents.getText().toString();
        // Each kanji appears at most once. Clicking 日 when the scratchpad already holds "日"
        // changes nothing, and the drawing is not cleared either.
        if (quickScratchpad.indexOf(kanji) < 0) {
            quickScratchpad += kanji;
            quickScratchpadContents.setText(quickScratchpad);
            updateQuickScratchpad();
            getPainterView().clear();
        }
    }

    private void performSearch() {
        final List<Kanji> kanjis = KanjiUtils.getKanjis(this.quickScratchpadContents.getText().toString());
        if (kanjis.isEmpty()) {
            if (isSplitMode()) {
                // In split mode, an empty query clears the result pane.
                getSearchFragment().searchFor(new EmptyQuery(""), true, false);
            }
        }
        else {
            performSearch(kanjis);
        }
    }

    private boolean isSplitMode() {
        return findViewById(R.id.kanji_search_results) != null;
    }

    private void performSearch(@NotNull List<Kanji> kanjis) {
        ITermQuery query = new ScratchpadQuery(kanjis, AedictApp.getConfig().getJMDictSubclass(), SodUtilsKt.getStrokeResolver());
        // For a single kanji, results combine its kanjidic entry with the scratchpad matches. With
        // two or more kanji, only the scratchpad query runs.
        if (kanjis.size() == 1) {
            query = ITermQuery.Union.Companion.compound(
                    KanjidicQuery.resolve(kanjis, null, null),
                    query
            );
        }

        if (!isSplitMode()) {
			if (isCalledForResult()) {
				// Launching for result lets a pick in ResultActivity come back through
				// onActivityResult.
				ResultActivity.launchForResult(this, query, false, KanjiDrawActivity.KANJISEARCH);
			} else {
				ResultActivity.launch(this, query, false);
			}
		} else {
			SearchResultView f = getSearchFragment();
			f.searchFor(query, true, false);
		}
    }

    public static class MyResultFragment extends SearchResultView {
        public MyResultFragment(@NotNull Context context) {
            super(context, true);
        }

        @Override
        protected void onEntryRefClick(@NotNull EntryRef entryRef, int itemIndex, @Nullable EntryInfo tag) {
            // In pick mode, clicking a result returns its kanji under the "kanji" extra and closes
            // the activity. Otherwise the normal click handling runs.
            if (((KanjiDrawActivity) getActivity()).isCalledForResult()) {
                getActivity().setResult(RESULT_OK, new Intent().putExtra("kanji", entryRef.kanjidicEntry.getKanji().kanji()));
                getActivity().finish();
            } else {
                super.onEntryRefClick(entryRef, itemIndex, tag);
            }
        }
    }
}
