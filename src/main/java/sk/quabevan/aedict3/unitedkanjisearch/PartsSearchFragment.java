/*
 * Builds a grid of clickable kanji parts, grouped under stroke-count header cells, and searches
 * Kanjidic for kanji built from every selected part. A click toggles a button's selected state,
 * and recomputePart then reads the selection from radicalButtons, runs the query in the background
 * through the loader and hands the kanji to the hosting UnitedKanjiSearchActivity. It also
 * disables parts that cannot combine with the current selection. The grid is built lazily in a
 * global layout listener because the cells per row depend on the measured width. addRadicalToggle
 * and that loop share the row, currentColumn and radicalsPerRow cursor. The selection survives
 * recreation as a string saved under "aedict:selectedParts".
 */
package sk.quabevan.aedict3.unitedkanjisearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.Parts;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.JpTextView;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.android.Views;

public class PartsSearchFragment extends Fragment implements UnitedKanjiSearchActivity.KanjiSearchFragment {
	/**
	 * The part most recently clicked on this instance, or null before any click;
	 * updateLastPartClicked shows a label for it.
	 */
	@Nullable
	private Character lastPartClicked = null;

	private View root;
	/**
	 * One listener per part button in grid order, with header cells excluded; getParts,
	 * recomputePart and clear all walk this list.
	 */
	private final List<PushButtonListener> radicalButtons = new ArrayList<>();
	private int radicalsPerRow = 0;
	private LinearLayout row = null;
	/**
	 * Grid-filling cursor: it starts at -1 so that the first increment in addRadicalToggle lands
	 * on column 0.
	 */
	private int currentColumn = -1;
	private boolean lightTheme;

	/**
	 * Used twice per side, once to enlarge the cell and once as its margin, which is why the
	 * per-row division uses four times this value.
	 */
	private static final int PADDING_PIXELS = 2;
	private static final int FONT_SIZE_DIP = 30;

	/**
	 * Parts drawn from image resources instead of as text; a char with no entry here is rendered
	 * as a text cell.
	 */
	private static final Map<Character, Integer> RADICAL_DRAWABLES;

	private final LoaderEx loader = new LoaderEx();

	/**
	 * Font spacing of a JpTextView at FONT_SIZE_DIP, used as the content size of every cell so
	 * image and text cells line up.
	 */
	private int radicalViewSizePixels;

	static {
		RADICAL_DRAWABLES = new HashMap<Character, Integer>();
		RADICAL_DRAWABLES.put('个', R.drawable.rjs02);
		RADICAL_DRAWABLES.put('并', R.drawable.rjs07);
		RADICAL_DRAWABLES.put('\u8fbc', R.drawable.r6134);
		RADICAL_DRAWABLES.put('尚', R.drawable.rjs04);
		RADICAL_DRAWABLES.put('艾', R.drawable.rjs03);
		RADICAL_DRAWABLES.put('老', R.drawable.rjs05);
		RADICAL_DRAWABLES.put('滴', R.drawable.r3557);
	}

	@SuppressWarnings("ConstantConditions")
	@NotNull
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.united_kanji_parts_fragment, container, false);
		lightTheme = AedictApp.getConfig().isLightTheme();

		final LinearLayout radicalsLayout = (LinearLayout) root.findViewById(R.id.kanjisearchRadicals);

		final JpTextView sizeTextView = new JpTextView(getActivity());
		sizeTextView.setTextSize(FONT_SIZE_DIP);
		radicalViewSizePixels = (int) sizeTextView.getPaint().getFontSpacing();

		String prev;
		// Empty when there is no saved state or the key is absent, so the indexOf checks in the
		// build loop then select nothing.
		final String prevSelected = savedInstanceState == null || (prev = savedInstanceState.getString("aedict:selectedParts")) == null ? "" : prev;

		final ViewTreeObserver observer = radicalsLayout.getViewTreeObserver();
		//noinspection deprecation
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				if (radicalsLayout.getChildCount() == 0) {
					final DisplayMetrics dm = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
					// Runs on every layout pass, but the grid is built only while the container is
					// empty, so later passes leave it alone. Each cell takes the font spacing plus
					// 8 pixels: two 2-pixel paddings inside and two 2-pixel margins outside. With
					// 600 pixels of width and a 40-pixel spacing, that gives 600 / 48 = 12 cells
					// per row.
					radicalsPerRow = radicalsLayout.getMeasuredWidth() / (radicalViewSizePixels + PADDING_PIXELS * 4);
					// Before the container has a width, radicalsPerRow is 0 and nothing is added,
					// so the child count stays 0 and a later layout pass retries.
					if (radicalsPerRow > 0) {
						// Resets the cursor so the first cell opens a fresh row.
						currentColumn = -1;
						row = null;
						int strokeCount = -1;
						// A header cell is inserted whenever the stroke count differs from the
						// previous part, so parts with equal stroke counts must be adjacent in
						// this string to share one header.
						for (char radical : "\u4e00\u4e28\u4e36\u4e3f\u4e59\u4e85\u4e8c\u4ea0\u4eba\u4ebb\u4e2a\u513f\u5165\u516b\u5e76\u5182\u5196\u51ab\u51e0\u51f5\u5200\u5202\u529b\u52f9\u5315\u531a\u5341\u535c\u5369\u5382\u53b6\u53c8\u30de\u4e5d\u30e6\u4e43\u8fb6\u8fbc\u53e3\u56d7\u571f\u58eb\u5902\u5915\u5927\u5973\u5b50\u5b80\u5bf8\u5c0f\u5c1a\u5c22\u5c38\u5c6e\u5c71\u5ddd\u5ddb\u5de5\u5df2\u5dfe\u5e72\u5e7a\u5e7f\u5ef4\u5efe\u5f0b\u5f13\u5f50\u5f51\u5f61\u5f73\u5fc4\u624c\u6c35\u72ad\u827e\u961d\u4e5f\u4ea1\u53ca\u4e45\u8001\u5fc3\u6208\u6238\u624b\u652f\u6535\u6587\u6597\u65a4\u65b9\u65e0\u65e5\u66f0\u6708\u6728\u6b20\u6b62\u6b79\u6bb3\u6bd4\u6bdb\u6c0f\u6c14\u6c34\u706b\u706c\u722a\u7236\u723b\u723f\u7247\u725b\u72ac\u793b\u738b\u5143\u4e95\u52ff\u5c24\u4e94\u5c6f\u5df4\u6bcb\u7384\u74e6\u7518\u751f\u7528\u7530\u758b\u7592\u7676\u767d\u76ae\u76bf\u76ee\u77db\u77e2\u77f3\u793a\u79b8\u79be\u7a74\u7acb\u8864\u4e16\u5de8\u518a\u6bcd\u7f52\u7259\u74dc\u7af9\u7c73\u7cf8\u7f36\u7f8a\u7fbd\u800c\u8012\u8033\u807f\u8089\u81ea\u81f3\u81fc\u820c\u821f\u826e\u8272\u864d\u866b\u8840\u884c\u8863\u897f\u81e3\u898b\u89d2\u8a00\u8c37\u8c46\u8c55\u8c78\u8c9d\u8d64\u8d70\u8db3\u8eab\u8eca\u8f9b\u8fb0\u9149\u91c6\u91cc\u821b\u9ea6\u91d1\u9577\u9580\u96b6\u96b9\u96e8\u9752\u975e\u5944\u5ca1\u514d\u6589\u9762\u9769\u97ed\u97f3\u9801\u98a8\u98db\u98df\u9996\u9999\u54c1\u99ac\u9aa8\u9ad8\u9adf\u9b25\u9b2f\u9b32\u9b3c\u7adc\u97cb\u9b5a\u9ce5\u9e75\u9e7f\u9ebb\u4e80\u6ef4\u9ec4\u9ed2\u9ecd\u9ef9\u7121\u6b6f\u9efd\u9f0e\u9f13\u9f20\u9f3b\u9f4a\u9fa0".toCharArray()) {
							final Parts.Part part = Parts.getPart(radical);
							assert part != null;
							final int strokes = part.strokes;
							if (strokeCount != strokes) {
								strokeCount = strokes;
								// Header cells return a null listener, which is ignored here.
								addRadicalToggle(radicalsLayout, null, strokes);
							}

							final PushButtonListener listener = addRadicalToggle(radicalsLayout, radical, strokes);
							// Reselects the parts saved in onSaveInstanceState.
							if (prevSelected.indexOf(listener.part) >= 0) {
								listener.view.setSelected(true);
							}
							radicalButtons.add(listener);
						}
					}
				}
			}
		});

		new DialogUtils(getActivity()).showInfoOnce("parts_update_kanjidic", "Please Update Kanjidic", "Please make sure that the Kanjidic dictionary is fully updated or you will get no results");

		// On a fresh instance lastPartClicked is null and this does nothing; if the view is
		// recreated on the same instance, the label for the earlier click is shown again.
		updateLastPartClicked();

		return root;
	}

	/**
	 * Looks up the last clicked part as a kanji, synchronously on the calling thread and with a
	 * flag that is never cancelled, and shows the first entry as "reading: senses". Parts that are
	 * not kanji, and empty results, leave the label as it was. Any failure is rethrown unchecked.
	 */
	private void updateLastPartClicked() {
		if (lastPartClicked != null) {
			if (Kanji.isKanji(lastPartClicked)) {
				try {
					final List<EntryInfo> list = KanjidicQuery.resolve(Collections.singletonList(new Kanji(lastPartClicked)), null, null).search(new AtomicBoolean());
					if (!list.isEmpty()) {
						final EntryRef entryInfo = list.get(0).ref;

						final Config config = AedictApp.getConfig();
						final TextView kanjiPartsLabel = (TextView) root.findViewById(R.id.lastPartClicked);
						final String label = entryInfo.getJapaneseOneLiner(config.getDisplayRomanization())
								+
								": " +
								entryInfo.getSenseOneLiner(config.getDictLang());
						kanjiPartsLabel.setText(label);
						kanjiPartsLabel.setVisibility(View.VISIBLE);
					}
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}
		}
	}

	@Nullable
	private PushButtonListener addRadicalToggle(@NotNull LinearLayout container, @Nullable Character radical, int strokes) {
		// Wraps to a new row once the row is full. With 12 per row, the 13th call raises
		// currentColumn to 12, resets it to 0 and opens a new row. Header cells take columns too.
		if (++currentColumn >= radicalsPerRow) {
			row = null;
			currentColumn = 0;
		}
		if (row == null) {
			row = new LinearLayout(getActivity());
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			container.addView(row);
		}
		// Header cells have no radical and are always text.
		final Integer drawable = radical == null ? null : getRadicalDrawable(radical);
		final View radicalView;
		if (drawable != null) {
			final ImageView imageView = new ImageView(getActivity());
			radicalView = imageView;
			imageView.setImageResource(drawable);
			// Cell width is the spacing plus 4 pixels, and the 2-pixel margins on each side bring
			// the total to spacing plus 8, the divisor used when counting cells per row.
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(radicalViewSizePixels + PADDING_PIXELS * 2, radicalViewSizePixels + PADDING_PIXELS * 2);
			layoutParams.setMargins(PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// The inverted colour filter is applied only in the light theme.
			if (lightTheme) {
				//noinspection deprecation
				imageView.setColorFilter(Views.INVERSE);
			}
		} else {
			final TextView textView = new JpTextView(getActivity());
			radicalView = textView;
			// A header shows its stroke count in white on a red background. Part text is forced
			// white only in the dark theme.
			textView.setText(radical == null ? String.valueOf(strokes) : radical.toString());
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(FONT_SIZE_DIP);
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(radicalViewSizePixels + PADDING_PIXELS * 2, radicalViewSizePixels + PADDING_PIXELS * 2);
			layoutParams.setMargins(PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS, PADDING_PIXELS);
			textView.setLayoutParams(layoutParams);

			if (radical == null) {
				textView.setBackgroundResource(R.drawable.simplebutton_red);
				textView.setTextColor(0xffffffff);
			} else {
				if (!lightTheme) {
					textView.setTextColor(0xffffffff);
				}
			}
		}

		PushButtonListener pbl = null;
		if (radical != null) {
			// Only part cells get a listener, and its constructor also gives them the theme's
			// toggle background.
			pbl = new PushButtonListener(radical, radicalView);
			radicalView.setOnClickListener(pbl);
		}

		row.addView(radicalView);

		return pbl;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		MiscUtils.closeQuietly(loader);
	}

	/**
	 * Reads the selection, starts the search and refreshes the title and the enabled state of
	 * every button.
	 */
	private void recomputePart() {
		final String selectedParts = getParts();
		loader.load(
				new LoaderEx.LoaderImpl<EntryRef>() {
					@NotNull
					@Override public LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws CancellationException, Exception {
						// An empty selection skips the query and returns no items, so the activity
						// receives an empty string.
						return selectedParts.length() == 0
								? new LoaderEx.LoadableItems<EntryRef>()
								: ResultActivity.toLoadableItems(KanjidicQuery.findByParts(selectedParts, null, null).search(canceled));
					}
				},
				new LoaderEx.OnResultCallback<EntryRef>() {
					@Override public void onResult(@Nullable LoaderEx.LoadableItems<EntryRef> result) {
						if (result != null) {
							final StringBuilder sb = new StringBuilder(result.items.size());
							for (final EntryRef item : result.items) {
								// Concatenates each result's kanji char into the single string
								// passed to showKanjiList.
								sb.append(item.kanjidicEntry.kanji.kanji);
							}
							((UnitedKanjiSearchActivity) getActivity()).showKanjiList(sb.toString(), PartsSearchFragment.this);
						}
					}
					@Override public void onFailure(@NotNull Throwable cause) {
						throw new RuntimeException(cause);
					}
				}
		);

		// Enabling example: if the set for the selection is {X, Y} and an unselected part's own
		// set is {Y, Z}, the sets share Y and that button stays enabled. With no selection, every
		// button is enabled.
		final Set<Kanji> kanjisWithParts = Parts.getKanjisWithParts(selectedParts.toCharArray());
		final boolean noPartsSelected = selectedParts.length() == 0;

		((TextView) root.findViewById(R.id.title)).setText("Kanji Parts: " + selectedParts);
		for (PushButtonListener pbl : radicalButtons) {
			// Selected buttons are skipped and keep the enabled state they had when clicked.
			if (selectedParts.indexOf(pbl.part) < 0) {
				final boolean enabled = noPartsSelected || MiscUtils.intersects(kanjisWithParts, Parts.getKanjisWithPart(pbl.part));
				pbl.view.setEnabled(enabled);
			}
		}
	}

	@NotNull
	private String getParts() {
		final StringBuilder sb = new StringBuilder();
		for (PushButtonListener pbl : radicalButtons) {
			if (pbl.view.isSelected()) {
				sb.append(pbl.part);
			}
		}
		return sb.toString();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView to reselect the buttons.
		outState.putString("aedict:selectedParts", getParts());
	}

	@Nullable private static Integer getRadicalDrawable(char radical) {
		return RADICAL_DRAWABLES.get(radical);
	}

	/**
	 * Deselects every part, so recomputePart re-enables all buttons and sends an empty list. The
	 * last-clicked label is left as it is.
	 */
	@Override public void clear() {
		// clear radicals
		for (PushButtonListener pushButtonListener : radicalButtons) {
			pushButtonListener.view.setSelected(false);
		}
		recomputePart();
	}

	private final class PushButtonListener implements View.OnClickListener {
		public final char part;

		@NotNull public final View view;

		public PushButtonListener(char part, @NotNull View view) {
			this.part = part;
			this.view = view;

			final int res = (lightTheme ? R.drawable.simplebutton_white_theme : R.drawable.simplebutton_dark_theme);
			view.setBackgroundResource(res);
		}

		/**
		 * The state is toggled before recomputePart so that it sees the new selection.
		 * lastPartClicked is updated on deselection too.
		 */
		@Override public void onClick(@NotNull View v) {
			view.setSelected(!view.isSelected());
			recomputePart();

			lastPartClicked = this.part;
			updateLastPartClicked();
		}
	}
}
