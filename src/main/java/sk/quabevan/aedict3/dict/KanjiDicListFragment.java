/*
 * Shows kanjidic entries as list items, either in a detailed per-kanji layout or, in condensed
 * mode, in the superclass's item layout. All configuration travels in a serializable Builder
 * stored under "builder" in the fragment arguments. The Builder carries the loader, which either
 * runs a kanjidic query or returns one fixed entry, plus flags for eager loading, menu items and
 * condensed mode. onCreate reads the flags to enable the options menu and pick the mode, and the
 * load starts in onActivityCreated or, if delayed, in tabVisible. The static show method fills a
 * detailed item view and is also called by PartsFragment.
 */
package sk.quabevan.aedict3.dict;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.dict.JLPTLevel;
import sk.quabevan.aedict.dict.Kanjidic2Entry;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.kanji.Radicals2;
import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.StrokeOrderActivity;
import sk.quabevan.aedict3.search.ResultActivity;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.PinyinRomanizationEnum;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.LoaderEx;
import sk.quabevan.aedict3.util.android.SodImageView;
import sk.quabevan.aedict3.util.android.Views;
import sk.quabevan.aedict3.util.sod.SodLoader2;

/**
 * List of kanjidic results. Provides nice view for this.
 */
@SuppressWarnings("serial")
public class KanjiDicListFragment extends AbstractEntryRefListFragment implements OnTabVisible
{	
	@NotNull
	private Builder getBuilder()
	{
		// The Builder is read back from the arguments on every call and the fragment keeps no
		// copy, so the arguments must come from Builder.arguments() or factory().
		return (Builder) getArguments().getSerializable("builder");
	}	
	
	/**
	 * @param strategy strategy is assumed to produce kanjidic entries
	 */
	@NotNull
	public static Builder builder(@NotNull ITermQuery strategy, @Nullable String tag)
	{
		// MyLoader's constructor rejects a query that does not produce only kanjidic entries, so a
		// wrong query fails here with IllegalArgumentException rather than at load time.
		return new Builder(new MyLoader(strategy), tag);
	}
	
	@NotNull
	public static Builder builder(@NotNull Kanjidic2Entry kanjidicEntry, @Nullable String tag)
	{
		// Wraps an entry that is already known, so loading yields a one-element list without
		// searching.
		return new Builder(new ProvideEntry(kanjidicEntry), tag);
	}
	
	/**
	 * Builder builds KanjiDicListFragment and holds its optional arguments.
	 */
	public static class Builder implements Serializable
	{
		@NotNull
		public final LoaderEx.LoaderImpl<EntryRef> strategy;
		/**
		 * True by default, so the load waits for tabVisible(); eagerLoading() clears it and
		 * onActivityCreated starts the load instead.
		 */
		public boolean delayLoading = true;
		/**
		 * This flag and the next each add their menu item in onCreateOptionsMenu, and either one
		 * turns on the options menu in onCreate.
		 */
		public boolean copyToClipboard = false;
		public boolean addToKanjiScratchpad = false;
		@Nullable
		public final String tag;
		/**
		 * If true the view is displayed in condensed mode.
		 */
		public boolean condensedView = false;
		
		private Builder(@NotNull LoaderEx.LoaderImpl<EntryRef> strategy, @Nullable String tag)
		{
			this.strategy = Check.requireNotNull(strategy);
			this.tag = tag;
		}
		
		/**
		 * Ie. the provided strategy (query) will be executed immediatelly once the view
		 * is shown (resp. activity is created). By default the loading is delayed until
		 * the tab is displayed.
		 */
		@NotNull
		public Builder eagerLoading()
		{
			delayLoading = false;
			return this;
		}
		
		@NotNull
		public Builder allowCopyToClipboard()
		{
			copyToClipboard = true;
			return this;
		}
		
		@NotNull
		public Builder allowAddToKanjiScratchpad()
		{
			addToKanjiScratchpad = true;
			return this;
		}
		
		/**
		 * If true the view is displayed in condensed mode.
		 */
		@NotNull
		public Builder condensedView()
		{
			condensedView = true;
			return this;
		}
		
		@NotNull
		public Bundle arguments()
		{
			Bundle b = new Bundle();
			// Stores the Builder itself, loader included, under the key that getBuilder() reads.
			b.putSerializable("builder", this);
			return b;
		}
		
		@NotNull
		public FragmentFactory<KanjiDicListFragment> factory()
		{
			return FragmentFactory.create(KanjiDicListFragment.class, arguments(), tag);
		}
	}
	
	@Override
	@NotNull
	protected LoaderEx.LoaderImpl<EntryRef> newLoader()
	{
		// Returns the loader held in the arguments' Builder, not a newly built one.
		return getBuilder().strategy;
	}
	
	@Override
	public void tabVisible()
	{
		// With eager loading the loader was already started in onActivityCreated, so showing the
		// tab does not start it again.
		if (getBuilder().delayLoading)
			initLoader();
	}
	
	@Override
	protected int getItemLayout()
	{
		// largeKanji is copied from Builder.condensedView in onCreate; condensed mode uses the
		// superclass layout, otherwise the detailed layout whose ids show() fills.
		return largeKanji ? super.getItemLayout() : R.layout.kanjidic_list_item;
	}
	
	/**
	 * Static so that any view inflated from the detailed layout can be filled, as PartsFragment
	 * does. It throws IllegalStateException when the ref has no kanjidic entry.
	 */
	public static void show(@NotNull final EntryRef ref, @NotNull View listItemView, @NotNull IRomanization r, boolean lightTheme, @NotNull final Activity activity, @NotNull PinyinRomanizationEnum rp)
	{
		final Kanjidic2Entry e = ref.kanjidicEntry;
		if (e == null)
			throw new IllegalStateException("Invalid state: expected kanjidic entry but got " + ref);
		((TextView) listItemView.findViewById(R.id.kanji)).setText(e.kanji.kanji);
		((TextView) listItemView.findViewById(R.id.unicode)).setText("0x" + Integer.toHexString(e.kanji.getCodePoint()));
		((TextView) listItemView.findViewById(R.id.stroke)).setText("" + e.strokes);
		((TextView) listItemView.findViewById(R.id.grade)).setText(e.grade == null ? "" : e.grade.toString());
		// An entry without a JLPT level gets empty text; otherwise the level's number is shown.
		JLPTLevel jlptLevel = e.getJLPTLevel();
		((TextView) listItemView.findViewById(R.id.jlpt)).setText(jlptLevel == null ? "" : Byte.toString(jlptLevel.jlpt));
		((TextView) listItemView.findViewById(R.id.skip)).setText(e.skip == null ? "" : e.skip.toSkip());
		// When a radical number is known it is appended in parentheses: with rn 9 the text becomes
		// the radicals followed by " (9)".
		Integer rn = Radicals2.getRadicalNumber(e.kanji);
		((TextView) listItemView.findViewById(R.id.radicals)).setText(e.radicals + (rn == null ? "" : " (" + rn.toString() + ")"));
		((TextView) listItemView.findViewById(R.id.parts)).setText(e.kanji.getPartsSortedContainerFirst());
		((TextView) listItemView.findViewById(R.id.onyomi)).setText("onyomi: " + r.toRomaji(MiscUtils.join(e.onyomi, ", ")));
		((TextView) listItemView.findViewById(R.id.kunyomi)).setText("kunyomi: " + r.toRomaji(MiscUtils.join(e.kunyomi, ", ")));
		((TextView) listItemView.findViewById(R.id.pinyin)).setText("pinyin: " + rp.getJapaneseOneLiner(e));
		((TextView) listItemView.findViewById(R.id.namae)).setText("namae: " + r.toRomaji(MiscUtils.join(e.namae, ", ")));
		// Config gives the preferred language for meanings here, and the Heisig edition and
		// keyword language below.
		Config config = AedictApp.getConfig();
		((TextView) listItemView.findViewById(R.id.english)).setText(MiscUtils.join(e.meanings.getAndPreferLang(config.getDictLang()), ", "));
		// The view returned by showSOD gets a click listener that opens the stroke order screen
		// for this kanji.
		SodLoader2.showSOD(listItemView, e.kanji, R.id.sodImageView, R.id.sodNotAvailable, lightTheme)
			.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					StrokeOrderActivity.launch(activity, e.kanji);
				}
			});
		// Entries without Heisig data get empty text; otherwise the number for the configured
		// edition is shown, or "?" when that edition has none, followed by the keywords.
		TextView heisig = (TextView) listItemView.findViewById(R.id.heisig);
		if (e.heisig == null)
		{
			heisig.setText("");
		}
		else
		{
			Object heisigNumber = e.heisig.getHeisigNumber(config.getHeisigEdition());
			heisig.setText((heisigNumber == null ? "?" : heisigNumber) + " " + e.heisig.getKeywords(config.getDictLang()));
		}
	}
	
	@Override
	protected void show(@NotNull final EntryRef ref, @Nullable Object tag, @NotNull View listItemView, int position)
	{
		Kanjidic2Entry e = ref.kanjidicEntry;
		// Checked before the mode split, so condensed mode also rejects a ref that has no kanjidic
		// entry.
		if (e == null)
			throw new IllegalStateException("Invalid state: expected kanjidic entry but got " + ref);
		
		if (largeKanji)
		{
			super.show(ref, tag, listItemView, position);
		}
		else
		{
			// Detailed mode fills the item through the static show and then adds the tag and
			// notepad lines.
			show(ref, listItemView, r(), lightTheme, getActivity(), rp());
			
			showTagInView(listItemView, ref, tag);
			showNotepadInView(listItemView, ref);
		}
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Multi-select offers a search in edict and adding the selected entries to the scratchpad.
		enableMultiSelect(new RefsActionModes.EntryRefBuilder(this).m().searchInEdict().addSelectedToScratchPad().create());
		// Read once here and used when show() loads the stroke order images.
		lightTheme = AedictApp.getConfig().isLightTheme();
		
		// Eager fragments start loading once the activity exists.
		if (!getBuilder().delayLoading)
			initLoader();
	}
	
	private boolean lightTheme;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The options menu is enabled only when at least one of the two menu items was requested.
		if (getBuilder().copyToClipboard || getBuilder().addToKanjiScratchpad)
			setHasOptionsMenu(true);
		// Sets the mode from the Builder so that getItemLayout and show agree on it.
		largeKanji = getBuilder().condensedView;
	}
	
	@Override
	public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater)
	{
		if (getBuilder().copyToClipboard)
			inflater.inflate(R.menu.copy_to_clipboard, menu);
		if (getBuilder().addToKanjiScratchpad)
			inflater.inflate(R.menu.add_to_kanji_scratchpad, menu);
		// Superclass menu items are added after these.
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_copy_to_clipboard:
			{
				LoaderEx.LoadableItems<EntryRef> data = getData();
				// If nothing is loaded yet, the item is consumed and nothing is copied.
				if (data == null)
					return true;
				// Copies every loaded entry, not just the first.
				Views.copyToClipboard(getActivity(), new EntryRef.EntryRefList(data.items));
				return true;
			}
			case R.id.action_add_to_kanji_scratchpad:
			{
				LoaderEx.LoadableItems<EntryRef> data = getData();
				assert data != null;
				// Only the first loaded kanji is added. MiniEntryFragment enables this item only
				// on a fragment built from a single entry, whose loader yields exactly one item.
				EntryRef e = data.items.get(0);
				AedictApp.getConfig().addToScratchPad(e.kanjidicEntry.kanji.kanji);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void handleLoaderError(@NotNull Throwable error)
	{
		// Loader failures go to the shared dictionary crash handling.
		handleDictionaryCrash(error);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Releases the stroke order images held by the item views once the fragment stops; views
		// without the image view are skipped.
		for (View view : listViews)
		{
			SodImageView sod = (SodImageView) view.findViewById(R.id.sodImageView);
			if (sod != null)
				SodLoader2.recycle(sod);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebinds all items on resume, so views whose images were released in onStop are filled
		// again.
		notifyDataSetChanged();
	}

	public static final class ProvideEntry implements LoaderEx.LoaderImpl<EntryRef>
	{
		@NotNull
		private final Kanjidic2Entry entry;
		
		public ProvideEntry(@NotNull Kanjidic2Entry entry)
		{
			this.entry = Check.requireNotNull(entry);
		}
		
		@Override
		public @NotNull LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception
		{
			// Preloads the stroke order image during the background load; the cancel flag is not
			// consulted for this single entry.
			SodLoader2.get().preload(entry.kanji);
			List<EntryRef> list = Collections.singletonList(EntryRef.of(entry)); 
			return new LoaderEx.LoadableItems<EntryRef>(list, null);
		}
		
		@Override
		public String toString()
		{
			return getClass().getSimpleName() + ":" + entry;
		}
	}
	
	private static class MyLoader implements LoaderEx.LoaderImpl<EntryRef>
	{
		@NotNull
		private final ITermQuery query;

		private MyLoader(@NotNull ITermQuery strategy)
		{
			this.query = Check.requireNotNull(strategy);
			// Rejects the query unless it produces only kanjidic entries, which show() requires.
			if (!query.producesKanjidicEntriesOnly())
				throw new IllegalArgumentException("Parameter query: invalid value " + strategy + ": must produce kanjidic entries only");
		}

		@Override
		public @NotNull LoaderEx.LoadableItems<EntryRef> loadItemsInBackground(@NotNull AtomicBoolean canceled) throws Exception
		{
			// The search and the stroke order loading both receive the cancel flag, and the
			// results are converted to list items only after that.
			List<EntryInfo> result = query.search(canceled);
			SodLoader2.loadSOD(result, canceled);
			return ResultActivity.toLoadableItems(result);
		}
		
		@Override
		public String toString()
		{
			return "Query:" + query;
		}
	}
}
