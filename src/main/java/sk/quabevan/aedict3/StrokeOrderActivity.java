/*
 * Shows one kanji that arrives as a serializable Intent extra, together with a drawing pad where
 * the user can practise writing it. The pad reports stroke-count changes to a label. The
 * stroke-order diagram is shown on every resume and hidden again on stop. The menu clears the pad,
 * undoes the last stroke, or recognises the drawing and opens the matching kanji list.
 */
package sk.quabevan.aedict3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.KanjiUtils;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.kanjidraw.StrokePainterView;
import sk.quabevan.aedict3.util.sod.SodLoader2;

public class StrokeOrderActivity extends ActionBarActivity {

    private static final String KEY_KANJI = "kanji";

    private StrokePainterView kanjiPadView;
    @Nullable
    private Kanji kanji;

    /**
     * Rejects a null kanji; the kanji travels as a serializable extra that onCreate reads back
     * under KEY_KANJI.
     */
    public static void launch(@NotNull Context activity, @NotNull Kanji kanji) {
        final Intent i = new Intent(activity, StrokeOrderActivity.class);
        i.putExtra(KEY_KANJI, Check.requireNotNull(kanji));
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AedictApp.preActivityCreate(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sod);
        kanji = (Kanji) getIntent().getSerializableExtra(KEY_KANJI);
        assert kanji != null;
        TextView kanjiText = (TextView) findViewById(R.id.kanjiBig);
        kanjiText.setText("" + kanji);

        kanjiPadView = (StrokePainterView) findViewById(R.id.strokePaint);
        // Only stroke-count changes are used; stroke-end events are ignored.
        kanjiPadView.setListener(new StrokePainterView.OnStrokeChangeListener() {
            @Override
            public void onStrokeEnd() { }

            @Override
            public void onStrokeCountChanged(int strokeCount, boolean finishedDrawing) {
                updateStrokeCount(strokeCount);
            }
        });
        AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
    }

    /**
     * Passing false hands SodLoader2 a null kanji instead of the current one.
     */
    private void showSOD(boolean show) {
        SodLoader2.showSOD(show ? kanji : null, findViewById(R.id.sodImageView), findViewById(R.id.sodNotAvailable), AedictApp.getConfig().isLightTheme());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label on resume, because the pad can still hold strokes from before.
        updateStrokeCount(kanjiPadView.getStrokeCount());
        showSOD(true);
    }

    @Override
    protected void onStop() {
        showSOD(false);
        super.onStop();
    }

    private void updateStrokeCount(int strokeCount) {
        ((TextView) findViewById(R.id.textStrokes)).setText("Strokes: " + strokeCount);
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        getMenuInflater().inflate(R.menu.sod, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear: {
                kanjiPadView.clear();
                return true;
            }
            case R.id.action_search: {
                try {
                    // Recognition returns a string of kanji, which is resolved into a Kanjidic
                    // query for the list screen. Any checked failure is rethrown unchecked.
                    String kanjis = kanjiPadView.analyzeKanji();
                    KanjidicEntryRefListActivity.launch(StrokeOrderActivity.this, KanjidicQuery.resolve(KanjiUtils.getKanjis(kanjis), null, null));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Unlike the other items, this one falls through to the superclass instead of
                // returning true.
                break;
            }
            case R.id.action_undo: {
                kanjiPadView.undoLastStroke();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
