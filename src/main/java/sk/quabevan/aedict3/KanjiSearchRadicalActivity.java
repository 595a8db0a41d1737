/*
 * Lets the user pick kanji parts from a grid of toggle cells grouped under stroke-count headers,
 * and lists the kanji that contain every selected part. The grid is built once, inside a
 * global-layout callback, because the container's measured width decides how many cells fit in a
 * row. The callback and addRadicalToggle share the row and currentColumn cursor. Each toggle calls
 * recomputePart, which refreshes the result text and the title, and disables any unselected part
 * that could not narrow the current set. Search turns the selected parts and an optional stroke
 * range into a Kanjidic query and opens the result list, returning its pick to the caller when
 * this activity was started for a result.
 */
package sk.quabevan.aedict3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.DictKt;
import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.Parts;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.JpTextView;
import sk.quabevan.aedict3.util.android.Views;

public class KanjiSearchRadicalActivity extends ActionBarActivity {

    private static final Logger log = LoggerFactory.getLogger(KanjiSearchRadicalActivity.class);

    /**
     * Text size used for both the measuring view and each text cell; its font spacing sets the
     * square cell size.
     */
    private static final int FONT_SIZE_DIP = 30;
    /**
     * Added on both sides of each cell's width and height, and also used as the margin on every
     * side.
     */
    private static final int PADDING_PIXELS = 2;
    /**
     * Request code matched in onActivityResult to recognise the result list's answer.
     */
    private static final int REQUEST_PARTS = 1;

    /**
     * Stays null until the first toggle, and is set whether that toggle selects or deselects the
     * part.
     */
    private Character lastPartClicked = null;
    private boolean lightTheme;
    /**
     * Holds only real radicals, never stroke headers, in the order of the radical string, which is
     * also the order getParts returns.
     */
    private final List<PushButtonListener> radicalButtons = new ArrayList<>();
    private int radicalViewSizePixels;
    private int radicalsPerRow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AedictApp.preActivityCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kanjisearch_radical);

        lightTheme = AedictApp.getConfig().isLightTheme();

        final LinearLayout radicals = (LinearLayout) findViewById(R.id.kanjisearchRadicals);
        final JpTextView tv = new JpTextView(KanjiSearchRadicalActivity.this);
        tv.setTextSize(FONT_SIZE_DIP);
        // This JpTextView is never added to the layout; it only measures font spacing, so image
        // cells and text cells share one square size.
        radicalViewSizePixels = (int) tv.getPaint().getFontSpacing();
        // Global layout can fire many times; the empty-container check builds the grid only once,
        // after measurement has given the container a width.
        radicals.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (radicals.getChildCount() == 0) {
                    final DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Example: a width of 1080 and a cell size of 40 give 1080 / (40 + 4 + 2) = 23
                    // cells per row.
                    radicalsPerRow = radicals.getMeasuredWidth() / (radicalViewSizePixels + 2 * PADDING_PIXELS + 2);
                    // The quotient is zero when the container is narrower than one cell, for
                    // example before it has real width, so two columns are forced.
                    if (radicalsPerRow <= 0) {
                        radicalsPerRow = 2;
                    }

                    // Resets the shared cursor so that the first addRadicalToggle call opens a new
                    // row.
                    currentColumn = -1;
                    row = null;
                    // radicals are ordered by stroke count; a header is inserted whenever the count changes
                    int prevStrokes = -1;
                    for (char radical : "\u4e00\u4e28\u4e36\u4e3f\u4e59\u4e85\u4e8c\u4ea0\u4eba\u4ebb\u4e2a\u513f\u5165\u516b\u5e76\u5182\u5196\u51ab\u51e0\u51f5\u5200\u5202\u529b\u52f9\u5315\u531a\u5341\u535c\u5369\u5382\u53b6\u53c8\u30de\u4e5d\u30e6\u4e43\u8fb6\u8fbc\u53e3\u56d7\u571f\u58eb\u5902\u5915\u5927\u5973\u5b50\u5b80\u5bf8\u5c0f\u5c1a\u5c22\u5c38\u5c6e\u5c71\u5ddd\u5ddb\u5de5\u5df2\u5dfe\u5e72\u5e7a\u5e7f\u5ef4\u5efe\u5f0b\u5f13\u5f50\u5f51\u5f61\u5f73\u5fc4\u624c\u6c35\u72ad\u827e\u961d\u4e5f\u4ea1\u53ca\u4e45\u8001\u5fc3\u6208\u6238\u624b\u652f\u6535\u6587\u6597\u65a4\u65b9\u65e0\u65e5\u66f0\u6708\u6728\u6b20\u6b62\u6b79\u6bb3\u6bd4\u6bdb\u6c0f\u6c14\u6c34\u706b\u706c\u722a\u7236\u723b\u723f\u7247\u725b\u72ac\u793b\u738b\u5143\u4e95\u52ff\u5c24\u4e94\u5c6f\u5df4\u6bcb\u7384\u74e6\u7518\u751f\u7528\u7530\u758b\u7592\u7676\u767d\u76ae\u76bf\u76ee\u77db\u77e2\u77f3\u793a\u79b8\u79be\u7a74\u7acb\u8864\u4e16\u5de8\u518a\u6bcd\u7f52\u7259\u74dc\u7af9\u7c73\u7cf8\u7f36\u7f8a\u7fbd\u800c\u8012\u8033\u807f\u8089\u81ea\u81f3\u81fc\u820c\u821f\u826e\u8272\u864d\u866b\u8840\u884c\u8863\u897f\u81e3\u898b\u89d2\u8a00\u8c37\u8c46\u8c55\u8c78\u8c9d\u8d64\u8d70\u8db3\u8eab\u8eca\u8f9b\u8fb0\u9149\u91c6\u91cc\u821b\u9ea6\u91d1\u9577\u9580\u96b6\u96b9\u96e8\u9752\u975e\u5944\u5ca1\u514d\u6589\u9762\u9769\u97ed\u97f3\u9801\u98a8\u98db\u98df\u9996\u9999\u54c1\u99ac\u9aa8\u9ad8\u9adf\u9b25\u9b2f\u9b32\u9b3c\u7adc\u97cb\u9b5a\u9ce5\u9e75\u9e7f\u9ebb\u4e80\u6ef4\u9ec4\u9ed2\u9ecd\u9ef9\u7121\u6b6f\u9efd\u9f0e\u9f13\u9f20\u9f3b\u9f4a\u9fa0"
                            .toCharArray()) {
                        // The stroke count of each radical comes from Parts; it decides where the
                        // next header goes.
                        Parts.Part part = Parts.getPart(radical);
                        assert part != null;
                        int strokes = part.strokes;
                        if (prevStrokes != strokes) {
                            prevStrokes = strokes;
                            // The header occupies a grid slot but returns null, so it never enters
                            // radicalButtons.
                            addRadicalToggle(radicals, null, prevStrokes);
                        }
                        PushButtonListener pbl = addRadicalToggle(radicals, radical, prevStrokes);
                        radicalButtons.add(pbl);
                    }
                }
            }
        });

        // The search button and a tap on the result text both run the same search.
        findViewById(R.id.btnRadicalsSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });
        findViewById(R.id.result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        // The notice is keyed by its id, so it appears only once.
        new DialogUtils(this).showInfoOnce("parts_update_kanjidic", "Please Update Kanjidic", "Please make sure that the Kanjidic dictionary is fully updated or you will get no results");

        updateLastPartClicked();
        AedictApp.postActivityCreate(this, R.attr.icon_action_aedict);
    }

    /**
     * Acts only when the last clicked part is itself a kanji. It resolves that kanji in Kanjidic
     * and shows the first entry's reading line and sense line. An empty result leaves the label
     * untouched, and any failure is logged and shown as a toast instead of propagating.
     */
    private void updateLastPartClicked() {
        if (lastPartClicked != null && Kanji.isKanji(lastPartClicked)) {
            try {
                // Gets a fresh AtomicBoolean that nothing else holds.
                List<EntryInfo> search = KanjidicQuery.resolve(Collections.singletonList(new Kanji(lastPartClicked)), null, null).search(new AtomicBoolean());
                if (!search.isEmpty()) {
                    EntryRef r = search.get(0).ref;
                    Config config = AedictApp.getConfig();
                    TextView kanjiPartsLabel = (TextView) findViewById(R.id.lastPartClicked);
                    String s = DictKt.getJapaneseOneLiner(r, config.getDisplayRomanization()) + ": " + r.getSenseOneLiner(config.getDictLang(), false);
                    kanjiPartsLabel.setText(s);
                    kanjiPartsLabel.setVisibility(View.VISIBLE);
                }
            } catch (Throwable t) {
                log.error("Failed to resolve " + lastPartClicked, t);
                AedictApp.toastShort("Failed to resolve " + lastPartClicked + ": " + t.getMessage());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        getMenuInflater().inflate(R.menu.clear, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        final boolean result;

        // Clearing deselects every cell; recomputePart then sees no selected parts and re-enables
        // every button.
        if (item.getItemId() == R.id.action_clear) {
            for (PushButtonListener l : radicalButtons) {
                l.view.setSelected(false);
            }
            recomputePart();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Row cursor shared with the grid-building loop; null means the next cell starts a new row.
     */
    private LinearLayout row = null;
    private int currentColumn = -1;

    @Nullable
    private PushButtonListener addRadicalToggle(@NotNull LinearLayout container, @Nullable Character radical, int strokes) {
        // Increments before testing, so starting at -1 the first cell lands in column 0. With 3
        // per row, the columns go 0, 1, 2, then wrap to 0 in a fresh row.
        currentColumn++;
        if (currentColumn >= radicalsPerRow) {
            row = null;
            currentColumn = 0;
        }
        if (row == null) {
            row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            container.addView(row);
        }

        // Headers never get a drawable; only characters listed in RADICAL_DRAWABLES become images,
        // and all others are drawn as text.
        final Integer drawable = radical != null ? getRadicalDrawable(radical) : null;
        final View radicalView;
        if (drawable != null) {
            final ImageView iv = new ImageView(this);
            radicalView = iv;
            iv.setImageResource(drawable);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(radicalViewSizePixels + PADDING_PIXELS * 2, radicalViewSizePixels + PADDING_PIXELS * 2);
            layoutParams.setMargins(PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS);
            iv.setLayoutParams(layoutParams);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (lightTheme) {
                // On the light theme, image cells get the Views.INVERSE color filter.
                iv.setColorFilter(Views.INVERSE);
            }
        } else {
            final TextView tv = new JpTextView(this);
            radicalView = tv;
            tv.setText(radical == null ? String.valueOf(strokes) : radical.toString());
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(FONT_SIZE_DIP);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(radicalViewSizePixels + PADDING_PIXELS * 2, radicalViewSizePixels + PADDING_PIXELS * 2);
            layoutParams.setMargins(PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS);
            tv.setLayoutParams(layoutParams);

            // Headers get a red background and white text; radical text is set white only on the
            // dark theme and keeps its default color on the light theme.
            if (radical == null) {
                // stroke count header
                tv.setBackgroundResource(R.drawable.simplebutton_red);
                tv.setTextColor(Color.WHITE);
            } else if (!lightTheme) {
                tv.setTextColor(Color.WHITE);
            }
        }

        final PushButtonListener pbl;
        // Only radicals get a listener; headers stay inert and return null.
        if (radical != null) {
            pbl = new PushButtonListener(radical, radicalView);
            radicalView.setOnClickListener(pbl);
        } else {
            pbl = null;
        }

        row.addView(radicalView);
        return pbl;
    }

    /**
     * Pairs a part character with its cell. The cell's selected flag is the only record of whether
     * the part is chosen, and getParts and recomputePart read it from there.
     */
    private final class PushButtonListener implements View.OnClickListener {

        public final char part;
        @NotNull
        public final View view;

        public PushButtonListener(char part, @NotNull View view) {
            this.part = part;
            this.view = view;
            view.setBackgroundResource(lightTheme ? R.drawable.simplebutton_white_theme : R.drawable.simplebutton_dark_theme);
        }

        @Override
        public void onClick(@NotNull View v) {
            // Toggles first so that recomputePart sees the new state, then updates the label for
            // this part.
            view.setSelected(!view.isSelected());
            // update others and output
            recomputePart();
            lastPartClicked = part;
            updateLastPartClicked();
        }
    }


    /**
     * Characters shown as images instead of text, mapped to their drawable resources.
     */
    private static final Map<Character, Integer> RADICAL_DRAWABLES = new HashMap<>();

    static {
        RADICAL_DRAWABLES.put('个', R.drawable.rjs02);
        RADICAL_DRAWABLES.put('并', R.drawable.rjs07);
        RADICAL_DRAWABLES.put('\u8fbc', R.drawable.r6134);
        RADICAL_DRAWABLES.put('尚', R.drawable.rjs04);
        RADICAL_DRAWABLES.put('艾', R.drawable.rjs03);
        RADICAL_DRAWABLES.put('老', R.drawable.rjs05);
        RADICAL_DRAWABLES.put('\u6ef4', R.drawable.r3557);
    }

    @Nullable
    private static Integer getRadicalDrawable(char radical) {
        return RADICAL_DRAWABLES.get(radical);
    }

    /**
     * Intersects the kanji sets of all selected parts and writes them, sorted and space-separated,
     * into the result view. It also updates the title. Selected cells are left alone so they can
     * always be deselected.
     */
    private void recomputePart() {
        String selectedParts = getParts();

        final Set<Kanji> kanjisWithParts = Parts.getKanjisWithParts(selectedParts.toCharArray());
        final List<Kanji> list = new ArrayList<Kanji>(kanjisWithParts);
        Collections.sort(list);

        // Sized for one kanji plus one space per entry, plus slack.
        StringBuilder sb = new StringBuilder(list.size() * 2 + 2);
        for (Kanji k : list) {
            sb.append(k.kanji()).append(' ');
        }

        ((TextView) findViewById(R.id.result)).setText(sb);

        // With nothing selected, every unselected button is enabled without the intersection test.
        boolean noPartsSelected = selectedParts.length() == 0;
        final String displayableParts = getDisplayableParts();
        setTitle("Kanji Parts: " + displayableParts);
        for (PushButtonListener pbl : radicalButtons) {
            if (selectedParts.indexOf(pbl.part) < 0) {
                // A part stays enabled only if at least one currently matching kanji contains it,
                // so a tap can never empty the result.
                boolean enabled = noPartsSelected ||  MiscUtils.intersects(kanjisWithParts, Parts.getKanjisWithPart(pbl.part));
                pbl.view.setEnabled(enabled);
            }
        }
    }

    /**
     * Concatenates the selected parts in radicalButtons order; an empty string means nothing is
     * selected.
     */
    @NotNull
    private String getParts() {
        // TODO optimize
        StringBuilder sb = new StringBuilder();
        for (PushButtonListener pbl : radicalButtons) {
            if (pbl.view.isSelected()) {
                sb.append(pbl.part);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the string of selected parts that appears in the activity title.
     */
    @NotNull
    private String getDisplayableParts() {
        // TODO optimize
        StringBuilder sb = new StringBuilder();
        for (PushButtonListener pbl : radicalButtons) {
            if (pbl.view.isSelected()) {
                sb.append(pbl.part);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for empty or non-numeric text, so a blank field means no stroke filter.
     */
    @Nullable
    private Integer getInt(int editResId) {
        final String text = ((EditText) findViewById(editResId)).getText().toString();
        Integer integer;
        try {
            integer = Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            integer = null;
        }
        return integer;
    }

    private void performSearch() {
        String parts = getParts();
        if (parts.length() == 0) {
            new DialogUtils(this).showErrorDialog("No parts selected");
            return;
        }
        Integer strokes = getInt(R.id.editKanjiStrokes);
        Integer plusMinus = getInt(R.id.editKanjiStrokesPlusMinus);
        // The tolerance must be 0 to 2 when given; it is ignored if no stroke count is entered.
        if (plusMinus != null && (plusMinus < 0 || plusMinus > 2)) {
            new DialogUtils(this).showErrorDialog(getString(R.string.plusMinusBetween0And2));
            return;
        }

        Integer min = null;
        Integer max = null;
        // Example: strokes 8 and ±1 give min 7 and max 9. Strokes 8 with no tolerance give exactly
        // 8. No strokes leave both bounds null.
        if (strokes != null) {
            min = strokes;
            max = strokes;
            if (plusMinus != null) {
                min -= plusMinus;
                max += plusMinus;
            }
        }
        final ITermQuery query = KanjidicQuery.findByParts(parts, min, max);
        // When started for a result, the list is opened for a result too, so its pick can be
        // passed back.
        if (isCalledForResult()) {
            KanjidicEntryRefListActivity.launchForResult(this, query, REQUEST_PARTS);
        } else {
            KanjidicEntryRefListActivity.launch(KanjiSearchRadicalActivity.this, query);
        }
    }

    /**
     * True only when the launching Intent carries this exact action string.
     */
    private boolean isCalledForResult() {
        return "sk.quabevan.aedict3.action.ACTION_SEARCH_KANJI_PARTS".equals(getIntent().getAction());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK answer to REQUEST_PARTS is forwarded. The kanji extra must be non-blank, and
        // the same Intent is handed back before this activity closes.
        if (requestCode == REQUEST_PARTS && resultCode == Activity.RESULT_OK) {
            Check.requireNotBlank(data.getStringExtra("kanji"), "kanji");
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
