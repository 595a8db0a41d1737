package sk.quabevan.aedict3.unitedkanjisearch;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.JpTextView;
import sk.quabevan.aedict3.util.android.Views;

/** A grid of Kanjis that are displayed in horizontal rows. The number of Kanjis in one row is determined
 * by the current horizontal width of this grid. The grid is presented in a scroll view.
 * <br/>
 * There is also a callback to be used to notify of selection of a Kanji.
 */
public final class ScrollableKanjiGridFragment extends Fragment {
    public interface Callback {
        /** Notify of a clicking on a Kanji
         * @param kanji Kanji that was clicked */
        void kanjiClicked(char kanji);
    }

    /** width of a single cell, in dp */
    private static final int SINGLE_CHAR_WIDTH_DP = 47;

    /** height of a single cell, in dp */
    private static final int HEIGHT_DP = 37;

    /** scroll view enclosing linear layout for rows */
    private ScrollView scroll;

    private LinearLayout root;

    /** cached heigh of single CJK glyph in pixels */
    private int heightPx = 0;

    /** cached width of single CJK glyph in pixels */
    private int singleCharWidthPx = 0;

    /** number of cells that gets into single row */
    private int cellsPerRow = 0;

    @NotNull
    private final List<TextView> cells = new ArrayList<TextView>();

    @NotNull
    private String kanjis = "";

    /** colours for background for kanjis */
    @Nullable
    private int[] backgroundColors;

    /**
     * 0 means not yet computed; needs the fragment to be attached for getActivity() to convert dp
     * to pixels.
     */
    private int getHeightPx() {
        if (heightPx == 0) {
            heightPx = Views.convertDpToPixel(HEIGHT_DP, getActivity());
        }
        return heightPx;
    }

    private int getSingleCharWidthPx() {
        if (singleCharWidthPx == 0) {
            singleCharWidthPx = Views.convertDpToPixel(SINGLE_CHAR_WIDTH_DP, getActivity());
        }
        return singleCharWidthPx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the text survives a re-creation; background colours are not saved and come back
            // as null.
            kanjis = savedInstanceState.getString("aedict:kanjis");
            if (kanjis == null) {
                kanjis = "";
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is cast to Callback on every click, so a wrong host fails here at attach
        // time rather than later on a click.
        if (!(activity instanceof Callback))
            throw new RuntimeException(activity + " must implement " + Callback.class);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scroll = new ScrollView(getActivity());
        scroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // a new view starts with no cells; the grid is built again on its first layout
        cells.clear();
        cellsPerRow = 0;
        singleCharWidthPx = 0;

        // recalculate the number of cells per row when we get a layout change
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (singleCharWidthPx <= 0) {
                    root.removeAllViews();
                    cells.clear();
                    // Runs only while the cached glyph width is still 0, so the grid is built on
                    // the first layout that measures the root; getSingleCharWidthPx() then caches
                    // a non-zero width and later layout passes do nothing. E.g. 480 px wide at 47
                    // dp per cell and density 1.5 (about 70 px) gives 6 cells per row.
                    cellsPerRow = root.getMeasuredWidth() / getSingleCharWidthPx();
                    // A root measured narrower than one cell, or not measured at all, would give 0
                    // cells per row and a division by zero when cells are placed, so at least 2
                    // per row are used.
                    if (cellsPerRow <= 0) cellsPerRow = 2;
                    showKanjis(kanjis, backgroundColors);
                }
            }
        });
        scroll.addView(root);

        scroll.setBackgroundResource(Views.resolveAttributeResourceId(getActivity(), R.attr.bg_rounded_full));

        return scroll;
    }

    /** Ensures that there are the given number of {@link TextView} children in this grid */
    private void prepareCellViews(int cellCount) {
        if (cellCount < 0) throw new IllegalArgumentException("Parameter cellCount: invalid value " + cellCount + ": must be 0 or greater");

        // Removes cells from the end; the last cell sits in row (size - 1) / cellsPerRow, e.g.
        // cell 13 with 6 per row lies in row 2. Relies on cellsPerRow being unchanged since the
        // cells were laid out.
        for (;cells.size() > cellCount;) {
            int rowIndex = (cells.size() - 1) / cellsPerRow;
            LinearLayout row = (LinearLayout) root.getChildAt(rowIndex);
            row.removeViewAt(row.getChildCount() - 1);

            cells.remove(cells.size() - 1);
            // remove row if it's empty
            if (row.getChildCount() == 0) {
                root.removeViewAt(rowIndex);
            }
        }

        for (;cells.size() < cellCount;) {
            TextView tv = new JpTextView(getActivity());
            tv.setLayoutParams(new LinearLayout.LayoutParams(getSingleCharWidthPx(), getHeightPx()));
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.kanjigrid_item_selector);

            // Rows fill in order, so a new row is needed exactly when the cell index reaches the
            // next multiple of cellsPerRow.
            int rowIndex = cells.size() / cellsPerRow;
            LinearLayout row;
            if (root.getChildCount() <= rowIndex) {
                row = new LinearLayout(getActivity());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                root.addView(row);
            } else {
                row = (LinearLayout) root.getChildAt(rowIndex);
            }
            row.addView(tv);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f);

            cells.add(tv);
        }
    }

    public void showKanjis(@NotNull String kanjis) {
        showKanjis(kanjis, null);
    }

    /**
     * @param backgroundColors colours for background for {@code kanjis}
     */
    public void showKanjis(@NotNull String kanjis, @Nullable int[] backgroundColors) {
        this.kanjis = kanjis;
        this.backgroundColors = backgroundColors;

        // Until the first layout has set cellsPerRow, only the text and colours are stored; the
        // layout listener calls this method again with them.
        if (cellsPerRow > 0) {
            int count = kanjis.length();
            prepareCellViews(count);

            assert count == cells.size();

            for (int i = 0; i < count; i++) {
                TextView tv = cells.get(i);
                // One cell per UTF-16 char, so a character outside the BMP is split across two
                // cells.
                tv.setText(kanjis.substring(i, i + 1));
                if (backgroundColors != null) {
                    // backgroundColors must hold at least one entry per character of kanjis; cells
                    // beyond a shorter array throw. Without colours, a recycled cell keeps
                    // whatever background it had before.
                    tv.setBackgroundColor(backgroundColors[i]);
                }
                final char kanji = kanjis.charAt(i);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        clickKanji(kanji);
                    }
                });
            }

            scroll.scrollTo(0, 0);
        }
    }

    private void clickKanji(char kanji) {
        ((Callback) getActivity()).kanjiClicked(kanji);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("aedict:kanjis", kanjis);
    }
}
