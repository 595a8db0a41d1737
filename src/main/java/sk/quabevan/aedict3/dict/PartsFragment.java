/*
 * Shows a kanji's part tree and, below it, the details of the selected part. The tree is a
 * serialized Kanji.PartTree from the arguments, converted recursively into PrettyTreeView nodes.
 * Selecting a kanji node runs a kanjidic query at once, inside the selection callback, and keeps
 * the first result. showPart then fills the detail view through KanjiDicListFragment's static
 * helpers, or hides it. Tapping the detail opens the entry detail screen.
 */
package sk.quabevan.aedict3.dict;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.dict.EntryRef;
import sk.quabevan.aedict.kanji.JpCharacter;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.search.KanjidicQuery;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.EdictEntryDetailActivity;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.PrettyTreeView;

/**
 * As a romaji listener it redraws the detail whenever the romaji setting changes.
 */
public class PartsFragment extends Fragment implements ShowRomaji2.RomajiListener
{
	private final static Logger log = LoggerFactory.getLogger(PartsFragment.class);
	private PrettyTreeView tv;
	/**
	 * The kanjidic ref of the selected part; null when nothing is selected, when the part is not a
	 * kanji, or when the lookup found nothing or failed.
	 */
	private EntryRef part;
	private View kanjiDetail;
	
	public static FragmentFactory<PartsFragment> factory(@NotNull Kanji.PartTree tree, @NotNull String tag)
	{
		Bundle b = new Bundle();
		b.putSerializable("tree", tree);
		return new FragmentFactory<PartsFragment>(PartsFragment.class, b, tag);
	}
	
	private PrettyTreeView.Tree<JpCharacter> getTree()
	{
		Kanji.PartTree t = (Kanji.PartTree) getArguments().getSerializable("tree");
		return toTree(t);
	}

	private static PrettyTreeView.Tree<JpCharacter> toTree(Kanji.PartTree t)
	{
		// Each PartTree node becomes one tree node whose children are converted the same way,
		// depth first.
		PrettyTreeView.Tree<JpCharacter> result = new PrettyTreeView.Tree<JpCharacter>(t.part);
		for (Kanji.PartTree part : t.parts)
			result.children.add(toTree(part));
		return result;
	}
	
	@Override
	public @NotNull View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.parts_tree, container, false);
		
		tv = (PrettyTreeView) result.findViewById(R.id.tree);
		tv.setTree(getTree());
		tv.listener = new PrettyTreeView.OnNodeSelected()
		{
			@Override
			public void onNodeSelected(@Nullable PrettyTreeView.Tree<?> node)
			{
				JpCharacter p = node == null ? null: (JpCharacter) node.item;
				// Reset first, so a non-kanji node, an empty result or a failed lookup hides the
				// detail.
				part = null;
				if (p != null && p.isKanji())
					try
					{
						// The fresh AtomicBoolean is never set, so this search cannot be
						// cancelled.
						List<EntryInfo> result = KanjidicQuery.resolve(Collections.singletonList(p.toKanji()), null, null).search(new AtomicBoolean());
						if (!result.isEmpty())
							part = result.get(0).ref;
					}
					catch (Throwable t)
					{
						// Failures are logged and shown as a toast, and part stays null.
						log.error("Failed to resolve kanji " + p, t);
						AedictApp.toast("Failure: " + t);
					}
				showPart();
			}
		};
		kanjiDetail = result.findViewById(R.id.kanjiDetail);
		kanjiDetail.setVisibility(View.GONE);
		kanjiDetail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (part != null)
				{
					EdictEntryDetailActivity.launch(getActivity(), part);
				}
			}
		});
		return result;
	}

	private void showPart()
	{
		// The detail view is visible exactly when a part is resolved.
		kanjiDetail.setVisibility(part == null ? View.GONE : View.VISIBLE);
		if (part != null)
		{	
			Config config = AedictApp.getConfig();

			KanjiDicListFragment.show(part, kanjiDetail, config.getDisplayRomanization(), config.isLightTheme(), getActivity(), config.getPinyinRomanization());
			KanjiDicListFragment.showNotepadInView(kanjiDetail, part, getActivity());
			KanjiDicListFragment.showTagInView(kanjiDetail, part, getActivity(), config.isShowEntryOrigin(), null, config.isShowFirstTagLineOnly(), null);
		}
	}

	@Override
	public void updateRomajiStatus()
	{
		showPart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		boolean refreshed = false;
		// Nothing is selected on the first resume, so the root is selected; the return value of
		// setSelected decides whether showPart still has to be called here.
		if (tv.getSelected() == null)
			refreshed = tv.setSelected(tv.getTree());
		if (!refreshed)
			showPart();
	}
}
