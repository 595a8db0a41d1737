/*
 * Shows the search filter controls and keeps them in step with the app config. onResume first
 * copies the config values into the widgets and rebuilds the three spinners, and only then
 * attaches listeners. Each listener writes the user's change back to the config and asks the
 * hosting MainActivity for a live search. updateVisibility shows or hides each filter section from
 * the config's search target and advanced-panel flag. onPause removes the radio and checkbox
 * listeners so that the next onResume can restore state without writing back.
 */
package sk.quabevan.aedict3.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.JLPTLevel;
import sk.quabevan.aedict.dict.MatcherEnum;
import sk.quabevan.aedict.dict.download.DictionaryFS;
import sk.quabevan.aedict.dict.download.DictionaryMeta;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.Config;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.MultiSpinner;
import sk.quabevan.aedict3.util.android.Options;
import sk.quabevan.aedict3.util.android.Views;

public class FilterFragment extends Fragment {
	private static final Logger log = LoggerFactory.getLogger(FilterFragment.class);
	/**
	 * Each accessor looks the widget up again in the inflated view, so it works only while
	 * getView() is non-null, that is, after onCreateView has run.
	 */
	@NotNull
	private RadioGroup jpSearchParam() {
		return (RadioGroup) getView().findViewById(R.id.jpSearchParam);
	}
	@NotNull
	private RadioGroup senseSearchParam() {
		return (RadioGroup) getView().findViewById(R.id.senseSearchParam);
	}
	@NotNull
	private RadioGroup searchIn() {
		return (RadioGroup) getView().findViewById(R.id.searchIn);
	}
	@NotNull
	private CheckBox commonWordsOnly() {
		return (CheckBox) getView().findViewById(R.id.commonWordsOnly);
	}
	@NotNull
	private CheckBox jlpt() {
		return (CheckBox) getView().findViewById(R.id.jlptEnabled);
	}
	@NotNull
	private RadioGroup jlptLevel() {
		return (RadioGroup) getView().findViewById(R.id.jlptLevel);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.filter_fragment, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();
		int widthDp = Views.getWidthDp(getView().getContext());
		log.info("Updating radio buttons, screen width is " + widthDp + "DP");
		// A screen 320dp wide or narrower puts each radio indicator above its label; a 360dp
		// screen keeps the indicator beside the label.
		updateRadioButtons(widthDp <= 320,
				R.id.jpSearchExact, R.id.jpSearchStartsWith, R.id.jpSearchEndsWith, R.id.jpSearchSubstring,
				R.id.senseSearchExact, R.id.senseSearchStartsWith,
				R.id.searchInJMDict, R.id.searchInKanjidic, R.id.searchInExampleSentences,
				R.id.jlptN1, R.id.jlptN2, R.id.jlptN3, R.id.jlptN4, R.id.jlptN5
		);
	}
	/**
	 * Every id given must be a RadioButton in this view, or the cast fails. The drawable is the
	 * current theme's single-choice indicator, so it matches the platform style.
	 */
	private void updateRadioButtons(boolean radioOverText, int... ids) {
		int radiodrawableid = Views.resolveAttributeResourceId(getActivity(), android.R.attr.listChoiceIndicatorSingle);
		for (int id : ids) {
			RadioButton rb = (RadioButton) getView().findViewById(id);
			if (radioOverText) {
				// In narrow mode the indicator becomes a top compound drawable, and the small side
				// padding keeps the stacked buttons compact.
				rb.setCompoundDrawablesWithIntrinsicBounds(0, radiodrawableid, 0, 0);
				rb.setPadding(7, 0, 7, 0);
			} else {
				rb.setButtonDrawable(radiodrawableid);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		updateDictionarySpinner();
		// The widgets are restored before any listener is attached below, so these check() and
		// setChecked() calls neither write back to the config nor start a search.
		searchIn().check(getSearchInId());
		switch (AedictApp.getConfig().getMatcherSense()) {
			case Exact: senseSearchParam().check(R.id.senseSearchExact); break;
			// The sense group has only two buttons, so every matcher other than Exact is shown as
			// StartsWith.
			default: senseSearchParam().check(R.id.senseSearchStartsWith); break;
		}
		switch (AedictApp.getConfig().getMatcherJP()) {
			case Exact: jpSearchParam().check(R.id.jpSearchExact); break;
			case StartsWith: jpSearchParam().check(R.id.jpSearchStartsWith); break;
			case EndsWith: jpSearchParam().check(R.id.jpSearchEndsWith); break;
			// Substring and any matcher not listed above select the substring button.
			default: jpSearchParam().check(R.id.jpSearchSubstring); break;
		}
		JLPTLevel filterJLPT = AedictApp.getConfig().getFilterJLPT();
		// A null filter means JLPT filtering is off, and the level group keeps whatever it last
		// showed.
		jlpt().setChecked(filterJLPT != null);
		if (filterJLPT != null) {
			switch (filterJLPT.jlpt) {
				case 1: jlptLevel().check(R.id.jlptN1); break;
				case 2: jlptLevel().check(R.id.jlptN2); break;
				case 3: jlptLevel().check(R.id.jlptN3); break;
				case 4: jlptLevel().check(R.id.jlptN4); break;
				case 5: jlptLevel().check(R.id.jlptN5); break;
				// Levels outside 1 to 5 have no button, so they fail here rather than showing a
				// wrong level.
				default: throw new RuntimeException();
			}
		}
		commonWordsOnly().setChecked(AedictApp.getConfig().isFilterCommonWordsOnly());
		// This runs after searchIn is restored, because the visibility rules read the search
		// target.
		updateVisibility();
		senseSearchParam().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the Exact button counts as StartsWith, including -1 when the
				// group is cleared.
				MatcherEnum me = checkedId == R.id.senseSearchExact ? MatcherEnum.Exact : MatcherEnum.StartsWith;
				AedictApp.getConfig().setMatcherSense(me);
				AedictApp.toastShort("Sense match: " + me);
				updateVisibility();
				liveSearch();
			}
		});
		jpSearchParam().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				MatcherEnum jp;
				switch (checkedId) {
					case R.id.jpSearchExact: jp = MatcherEnum.Exact; break;
					case R.id.jpSearchStartsWith: jp = MatcherEnum.StartsWith; break;
					case R.id.jpSearchEndsWith: jp = MatcherEnum.EndsWith; break;
					default: jp = MatcherEnum.Substring; break;
				}
				AedictApp.getConfig().setMatcherJP(jp);
				AedictApp.toastShort("JP match: " + jp);
				updateVisibility();
				liveSearch();
			}
		});
		searchIn().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The config is updated before updateVisibility because that method reads the
				// search target back from the config.
				setSearchInId(checkedId);
				updateVisibility();
				liveSearch();
			}
		});
		// The checkbox and the level group both go through jlptUserChanged, which reads both
		// widgets again and stores the combined filter.
		jlpt().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				jlptUserChanged();
			}
		});
		jlptLevel().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				jlptUserChanged();
			}
		});
		// A click listener fires only on user taps, not on the setChecked call in onResume.
		commonWordsOnly().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AedictApp.getConfig().setFilterCommonWordsOnly(commonWordsOnly().isChecked());
				liveSearch();
			}
		});
	}
	/**
	 * Each call rebuilds all three spinners from the current config. The dictionary spinner's
	 * callback calls this method again so that the spinner shows the saved selection.
	 */
	private void updateDictionarySpinner() {
		{
			MultiSpinner s = (MultiSpinner) getView().findViewById(R.id.dictSubclass);
			try {
				List<String> entryCaptions = new ArrayList<String>();
				final List<DictionaryMeta.DictionaryID> entryValues = new ArrayList<DictionaryMeta.DictionaryID>();
				// The TreeSet orders the dictionaries by their natural ordering and drops any two
				// that compare equal. The loop below fills selected, captions and values in that
				// same order, so index i means the same dictionary in all three.
				final TreeSet<DictionaryMeta> dicts = new TreeSet<DictionaryMeta>(DictionaryFS.loadLocalMeta().getJmDict());
				boolean[] selected = new boolean[dicts.size()];
				final Set<DictionaryMeta.DictionaryID> dictsSelected = AedictApp.getConfig().getJMDictSubclass();
				for (DictionaryMeta dict: dicts) {
					// entryValues.size() is the running index. For the third dictionary it is 2
					// before the add on the next line.
					selected[entryValues.size()] = dictsSelected.contains(dict.getId());
					entryCaptions.add(dict.getDictionaryDisplayableName());
					entryValues.add(dict.getId());
				}
				s.setItems(entryCaptions, "All", selected, new MultiSpinner.MultiSpinnerListener() {
					@Override
					public void onItemsSelected(@NotNull boolean[] selected) {
						// The set read from the config is cleared and refilled with the ids whose
						// flags are true, then stored again through setJMDictSubclass.
						dictsSelected.clear();
						for (int i = 0; i < selected.length; i++) if (selected[i]) dictsSelected.add(entryValues.get(i));
						AedictApp.getConfig().setJMDictSubclass(dictsSelected);
						updateDictionarySpinner();
						liveSearch();
					}
				});
			} catch (Exception e) {
				// Any failure, including an IOException while loading dictionary metadata, is
				// rethrown unchecked and aborts onResume.
				throw new RuntimeException(e);
			}
		}
		{
			Spinner s = (Spinner) getView().findViewById(R.id.wordType);
			// The current word type is preselected by its ordinal, and a position is turned back
			// into a value with values()[position]. Both only work if the spinner lists the values
			// in enum declaration order.
			Options.of(Config.WordTypeEnum.values()).fillTo(s, AedictApp.getConfig().getSearchWordType().ordinal(), new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Config.WordTypeEnum wt = Config.WordTypeEnum.values()[position];
					log.info("User selected word type " + wt);
					AedictApp.getConfig().setSearchWordType(wt);
					liveSearch();
				}
				@Override public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
		{
			Spinner s = (Spinner) getView().findViewById(R.id.grade);
			// "All" maps to null, which means no grade filter. After grades 1 to 6 the values jump
			// to 8, 9 and 10, so no option has the value 7.
			final Options<Integer> o = new Options<Integer>();
			o.add("All", null);
			for (int i = 1; i <= 6; i++) o.add("Junior school grade " + i + " (Kyouiku)", i);
			o.add("Junior High school (Jouyou)", 8);
			o.add("For use in names 1 (Jinmeiyou)", 9);
			o.add("For use in names 2 (Jinmeiyou)", 10);
			o.fillTo(s, o.indexOf(AedictApp.getConfig().getFilterGrade()), new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// o.get(position) returns the value paired with that caption, so choosing
					// "All" stores null.
					AedictApp.getConfig().setFilterGrade(o.get(position));
					liveSearch();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});
		}
	}
	private void liveSearch() {
		// This cast fails unless the fragment is hosted by MainActivity.
		MainActivity.class.cast(getActivity()).liveSearch();
	}
	/**
	 * Example: with Kanjidic as the target, only the JLPT and grade sections show. With example
	 * sentences as the target, all five sections hide. The dictionary subset selector also needs
	 * more than one JMDict dictionary.
	 */
	void updateVisibility() {
		boolean visible = AedictApp.getConfig().isAdvancedPanelVisible();
		getView().findViewById(R.id.advancedPanel).setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			new DialogUtils(getActivity()).showInfoOnce("FilterFragment-3.4.31", "Dictionary Update",
					"Filters depend on new dictionary files, please make sure that all of your dictionary files are updated");
		}
		// If loading fails, the default of 1 is kept, which hides the dictionary subset selector
		// instead of aborting.
		int dictCount = 1;
		try { dictCount = DictionaryFS.loadLocalMeta().getJmDict().size(); } catch (Exception ex) { log.error("Failed to detect number of dictionaries", ex); }
		boolean searchInJMDict = getSearchInId() == R.id.searchInJMDict;
		boolean searchInKanjidic = getSearchInId() == R.id.searchInKanjidic;
		getView().findViewById(R.id.dictSubclassLayout).setVisibility(dictCount > 1 && searchInJMDict ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.wordTypeLayout).setVisibility(searchInJMDict ? View.VISIBLE : View.GONE);
		commonWordsOnly().setVisibility(searchInJMDict ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.jlptLayout).setVisibility(searchInJMDict || searchInKanjidic ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.gradeLayout).setVisibility(searchInKanjidic ? View.VISIBLE : View.GONE);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Listeners are removed so that restoring the widgets in the next onResume does not
		// trigger them. The spinner listeners are replaced instead each time
		// updateDictionarySpinner runs.
		senseSearchParam().setOnCheckedChangeListener(null);
		jpSearchParam().setOnCheckedChangeListener(null);
		searchIn().setOnCheckedChangeListener(null);
		commonWordsOnly().setOnClickListener(null);
		jlptLevel().setOnCheckedChangeListener(null);
		jlpt().setOnClickListener(null);
	}
	/**
	 * When the checkbox is unchecked the filter is null. When it is checked but no level is
	 * selected, the id is -1 and falls to N5.
	 */
	private void jlptUserChanged() {
		JLPTLevel f;
		if (jlpt().isChecked()) {
			switch (jlptLevel().getCheckedRadioButtonId()) {
				case R.id.jlptN1: f = JLPTLevel.N1; break;
				case R.id.jlptN2: f = JLPTLevel.N2; break;
				case R.id.jlptN3: f = JLPTLevel.N3; break;
				case R.id.jlptN4: f = JLPTLevel.N4; break;
				case R.id.jlptN5:
				default: f = JLPTLevel.N5; break;
			}
		}
		else f = null;
		AedictApp.getConfig().setFilterJLPT(f);
		liveSearch();
	}
	private int getSearchInId() {
		// Maps the configured search target to its radio button. JMDICT and any other value select
		// the JMDict button.
		switch (AedictApp.getConfig().getSearchIn()) {
			case KANJIDIC2: return R.id.searchInKanjidic;
			case EXAMPLE_SENTENCES: return R.id.searchInExampleSentences;
			case JMDICT:
			default: return R.id.searchInJMDict;
		}
	}
	private void setSearchInId(int id) {
		DictionaryMeta.DictionaryClass clazz;
		// This is the inverse of getSearchInId. Unknown ids fall back to JMDICT.
		switch (id) {
			case R.id.searchInKanjidic: clazz = DictionaryMeta.DictionaryClass.KANJIDIC2; break;
			case R.id.searchInExampleSentences: clazz = DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES; break;
			case R.id.searchInJMDict:
			default: clazz = DictionaryMeta.DictionaryClass.JMDICT; break;
		}
		AedictApp.getConfig().setSearchIn(clazz);
	}
}
