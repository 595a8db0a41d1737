/*
 * Shows a string of characters as a horizontally scrollable row of tappable cells, with a 1 px
 * divider between neighbouring cells. The view tree is built in onCreateView, and showKanjis then
 * reuses, trims or extends its children to match the new string. The current string is kept in the
 * saved instance state and read back in onCreate, before the view is built. A tap on a cell passes
 * that character to the hosting KanjiDrawActivity.
 */
package sk.quabevan.aedict3.kanjidraw;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.Views;

public class VerticalKanjiListFragment extends Fragment {

    private LinearLayout root;
    private HorizontalScrollView scroll;
    /**
     * Never null. A missing saved value falls back to the empty string.
     */
    private @NotNull String kanjis = "";

    private static final int HEIGHT_DP = 37;
    private static final int SINGLE_CHAR_WIDTH_DP = 47;

    private int heightPx = 0;
    private int singleCharWidthPx = 0;

    private int getHeightPx() {
        // Zero means "not yet computed". If the conversion itself returned 0, it would simply be
        // recomputed on each call.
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
            kanjis = savedInstanceState.getString("aedict:kanjis");
            if (kanjis == null) {
                kanjis = "";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.scroll = new HorizontalScrollView(getActivity());
        // The height is fixed in dp, and the width fills the parent. Cells that don't fit scroll
        // horizontally.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getHeightPx()));
        root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scroll.addView(root);
        scroll.setBackgroundResource(Views.resolveAttributeResourceId(getActivity(), R.attr.bg_rounded_full));
        // Re-applies any restored string to the freshly built row.
        showKanjis(kanjis);

        return scroll;
    }

    @SuppressWarnings("ConstantConditions")
    public void showKanjis(@NotNull String kanjis) {
        this.kanjis = kanjis;
        final int count = kanjis.length();
        // Children alternate cell, separator, cell. Cells sit at even indices and separators at
        // odd ones, so n characters need 2n-1 children, or 0 for an empty string. Example: "abc"
        // gives 5 children.
        final int newChildCount = Math.max(0, count * 2 - 1);
        // Depends on root, so showKanjis may only be called after onCreateView has run.
        if (root.getChildCount() > newChildCount) {
            // Shrinking removes trailing children. Going from "abc" (5) to "a" (1) removes indices
            // 1–4, so the list still ends with a cell.
            root.removeViews(newChildCount, root.getChildCount() - newChildCount);
        } else if (root.getChildCount() < newChildCount) {
            while (root.getChildCount() < newChildCount) {
                // No separator goes before the very first cell. Otherwise each round adds a
                // separator and then a cell, which keeps the child count odd. Growing from 3 to 5
                // takes exactly one round.
                if (root.getChildCount() > 0) {
                    View separator = new View(getActivity());
                    separator.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                    separator.setBackgroundColor(0xffa1a1a1);
                    root.addView(separator);
                }
                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(new LinearLayout.LayoutParams(getSingleCharWidthPx(), ViewGroup.LayoutParams.MATCH_PARENT));
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundResource(R.drawable.list_selector_bg);
                root.addView(tv);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            }
        }

        for (int i = 0; i < count; i++) {
            TextView tv = (TextView)root.getChildAt(i * 2);
            // Each cell holds one UTF-16 unit of the string, and any existing cell has its text
            // and click listener replaced.
            tv.setText(kanjis.substring(i, i + 1));
            final char kanji = kanjis.charAt(i);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickKanji(kanji);
                }
            });
        }

        // Resets the row to its start, so a new result list is never shown scrolled partway
        // through.
        scroll.scrollTo(0, 0);
    }

    private void clickKanji(char kanji) {
        // The cast requires the host activity to be a KanjiDrawActivity.
        KanjiDrawActivity act = (KanjiDrawActivity)getActivity();
        act.kanjiClicked(kanji);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("aedict:kanjis", kanjis);
    }

}
