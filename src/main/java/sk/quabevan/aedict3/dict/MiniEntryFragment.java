/*
 * Shows one entry in up to two weighted panels, each hosting a child fragment. The kind of entry
 * decides the panels: a jmdict entry with its example sentences, a kanjidic kanji with examples
 * for that kanji, or an example sentence with the kanji it contains. showEntry removes the old
 * child fragments, adds the new ones and stores the entry and flag. It then posts tabVisible to
 * the children so that delayed loaders start. On creation the entry and flag come from saved state
 * first, then from the arguments.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.kanji.KanjiUtils;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.Views;

/**
 * Displays a mini entry: the entry together with its examples or kanji, in one view.
 */
public class MiniEntryFragment extends Fragment
{
	private static final String KEY_ENTRY = "entry";
	private static final String KEY_SHOWENTRYINFO = "showEntryInfo";
	@Nullable
	private EntryRef entry;
	/**
	 * When true, the panels show more: both kanjidic menu items are allowed, the example sentence
	 * panel always appears, and the jmdict fragment receives the flag inverted.
	 */
	private boolean showEntryInfo;
	/** number of currently displayed fragments */
	private int fragmentCount = 0;
	/** view ids of the panels */
	private final static int[] IDS = new int[] { R.id.part1, R.id.part2 };
	
	public static FragmentFactory<MiniEntryFragment> factory(@NotNull EntryRef entry, boolean showEntryInfo, @NotNull String tag)
	{
		Check.requireNotNull(entry);
		Bundle b = new Bundle();
		b.putSerializable(KEY_ENTRY, entry);
		b.putBoolean(KEY_SHOWENTRYINFO, showEntryInfo);
		return FragmentFactory.create(MiniEntryFragment.class, b, tag);
	}
	
	@Override
	public @NotNull View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mini_entry_fragment, container, false);
	}
	
	private void clear()
	{
		// Removes every current child fragment; commitAllowingStateLoss lets this run even after
		// the state has been saved.
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		for (Fragment fragment : Views.getFragments(this))
			t.remove(fragment);
		t.commitAllowingStateLoss();
		
		fragmentCount = 0;
		
		// All panels stay hidden until add() makes one visible.
		for (int id : IDS)
			getView().findViewById(id).setVisibility(View.GONE);
	}
	
	/** Instantiates fragment and adds it to the view
	 */
	private void add(@NotNull FragmentFactory<? extends Fragment> factory, float weight)
	{
		// fragmentCount selects the next free panel; a third add without a clear would throw
		// ArrayIndexOutOfBoundsException.
		int id = IDS[fragmentCount++];
		View view = getView().findViewById(id);
		view.setVisibility(View.VISIBLE);
		// The weight sets the panel's share of the LinearLayout: weights 2 and 1 give the first
		// panel two thirds of the space.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight));
		
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		Fragment f = factory.newFragment(getActivity());
		t.add(id, f, factory.tag);
		t.commitAllowingStateLoss();
	}
	
	public void showEntry(@Nullable EntryRef entry, boolean showEntryInfo)
	{
		clear();
		if (entry != null)
			if (entry.jmDictEntry != null)
			{
				// Receives the flag inverted.
				add(JMDictEntryFragment.factory(entry, "mini_jmdict", !showEntryInfo), 2);
				
				add(TanakaResultFragment.factory(entry.jmDictEntry, "mini_jmdict_examples"), 1);
			}
			else
				if (entry.kanjidicEntry != null)
			{
				KanjiDicListFragment.Builder builder = KanjiDicListFragment.builder(entry.kanjidicEntry, "mini_kanjidic_kanji");
				if (showEntryInfo)
					builder.allowCopyToClipboard().allowAddToKanjiScratchpad();
				add(builder.factory(), 1);

				add(TanakaResultFragment.factory(Collections.singletonList(entry.kanjidicEntry.kanji.kanji), "mini_kanjidic_examples"), 1);
			}
			else
			{
				assert entry.examplesEntry != null;
				List<Kanji> kanjis = KanjiUtils.getKanjis(entry.examplesEntry.kanji);
				// The sentence panel appears when more info is requested or when there is no kanji
				// to list, so this branch always adds at least one panel.
				if (showEntryInfo || kanjis.isEmpty())
					add(ExampleEntryFragment.factory(entry, "mini_example_sentence"), 2);
				
				if (!kanjis.isEmpty())
					add(KanjiDicListFragment.builder(KanjidicQuery.resolve(kanjis, null, null), "mini_example_kanji").factory(), 1);
			}

		// Stored after the panels are built, so onSaveInstanceState saves what is shown.
		this.entry = entry;
		this.showEntryInfo = showEntryInfo;
		
		// notify the fragments that their tab is visible
		getView().post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Fragment fragment : Views.getFragments(MiniEntryFragment.this))
					if (fragment instanceof OnTabVisible)
						((OnTabVisible) fragment).tabVisible();
			}
		});
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Saved state takes precedence over the arguments.
		if (savedInstanceState != null)
		{
			entry = (EntryRef) savedInstanceState.getSerializable(KEY_ENTRY);
			showEntryInfo = savedInstanceState.getBoolean(KEY_SHOWENTRYINFO);
		}
		
		if (entry == null && getArguments() != null)
		{
			entry = (EntryRef) getArguments().getSerializable(KEY_ENTRY);
			showEntryInfo = getArguments().getBoolean(KEY_SHOWENTRYINFO, false);
		}
		
		// A null entry leaves all panels cleared and hidden.
		showEntry(entry, showEntryInfo);
	}
	
	@Override
	public void onSaveInstanceState(@NotNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_ENTRY, entry);
		outState.putBoolean(KEY_SHOWENTRYINFO, showEntryInfo);
	}

	public @Nullable EntryRef getEntry()
	{
		return entry;
	}
	
}
