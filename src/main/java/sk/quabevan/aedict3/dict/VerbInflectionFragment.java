/*
 * Shows a dictionary entry's inflected forms in an expandable list. Verbs get verb forms and every
 * other inflectable type gets adjective forms. The entry arrives as a serialized argument put
 * there by factory(), which rejects entries without an inflectable base. getReading() derives that
 * base and caches it. Each build clears and refills forms in step with the adapter's groups, so a
 * child click can find its group's Form and open its url. The basic/all toggle and romanization
 * changes both rebuild the adapter, reading the display romanization fresh from config.
 */
package sk.quabevan.aedict3.dict;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.dict.JMDictEntry;
import sk.quabevan.aedict.inflection.AdjectiveInflection;
import sk.quabevan.aedict.inflection.Deinflections;
import sk.quabevan.aedict.inflection.Deinflections.InflectableBase;
import sk.quabevan.aedict.inflection.Deinflections.InflectableType;
import sk.quabevan.aedict.inflection.VerbInflection;
import sk.quabevan.aedict.inflection.VerbInflection.Form;
import sk.quabevan.aedict.kanji.IRomanization;
import sk.quabevan.aedict.kanji.RomanizationEnum;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.MiscUtils;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.util.ShowRomaji2;
import sk.quabevan.aedict3.util.android.DialogUtils;
import sk.quabevan.aedict3.util.android.FragmentFactory;
import sk.quabevan.aedict3.util.android.SpanStringBuilder;

public class VerbInflectionFragment extends Fragment implements ShowRomaji2.RomajiListener, OnTabVisible {

    /**
     * While true, the verb list shows only Forms marked basic. The options menu flips it, and it
     * survives recreation under KEY_SHOW_BASIC_ONLY.
     */
    private boolean isShowingBasicOnly = true;

    private static final String KEY_ENTRY = "entry";
    private static final String KEY_JP = "jp";
    private static final String KEY_EN = "en";
    private static final String KEY_SHOW_BASIC_ONLY = "showBasicOnly";

    @Nullable
    private ExpandableListView list;
    @Nullable
    private Deinflections.InflectableBase reading;

    @NotNull
    private IRomanization r;

    @NotNull
    private final List<Form> forms = new ArrayList<>();

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to true, the basic-only view, when the key is absent.
            isShowingBasicOnly = savedInstanceState.getBoolean(KEY_SHOW_BASIC_ONLY, true);
        }
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        // Only the toggle is saved; forms and the adapter are rebuilt from the fragment arguments.
        outState.putBoolean(KEY_SHOW_BASIC_ONLY, isShowingBasicOnly);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is only offered for verbs, because its single action switches between basic and
        // all verb forms.
        setHasOptionsMenu(isVerb());
    }

    @NotNull
    private JMDictEntry getEntry() {
        // Check.requireNotNull fails if the arguments lack the entry; factory() always stores it.
        return Check.requireNotNull((JMDictEntry) getArguments().getSerializable(KEY_ENTRY));
    }

    @NotNull
    private Deinflections.InflectableBase getReading() {
        if (reading == null) {
            // Non-null for fragments made by factory(), which refuses entries for which
            // getInflectableBase returns null.
            reading = Check.requireNotNull(Deinflections.getInflectableBase(getEntry()));
        }
        return reading;
    }

    private boolean ichidan() {
        return Deinflections.isIchidan(getEntry());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            isShowingBasicOnly = savedInstanceState.getBoolean(KEY_SHOW_BASIC_ONLY, true);
        }
        // Building needs getActivity() for the adapter and SpanStringBuilder, so it runs here,
        // after onCreateView has created list.
        buildAndSetAdapter();
    }

    @Override
    @NotNull
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new ExpandableListView(getActivity());
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children exist only in verb Form groups, never in inflector or adjective groups,
                // so form is never the null placeholder here. Any child row of a group with a url
                // opens it, not just the trailing "click here" row.
                final Form form = forms.get(groupPosition);
                if (form.url != null) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(form.url)));
                }
                return true;
            }
        });
        return list;
    }

    @Override
    public void tabVisible() {
        // The warning is keyed by class name, so it is shown once for this fragment and not on
        // every tab switch.
        new DialogUtils(getActivity()).showInfoOnce(getClass().getName(), R.string.info, R.string.inflectionWarning);
    }

    private String convertInflectionProduct(@NotNull String romaji) {
        // The inflection code yields Nihon-shiki romaji, so it is turned into hiragana and back
        // out in the user's romanization. For example, "si" becomes し and then "shi" under
        // Hepburn.
        final String kana = RomanizationEnum.NihonShiki.r.toHiragana(romaji);
        return this.r.toRomaji(kana);
    }

    private String convertInflectionProduct(@NotNull List<String> romaji) {
        final List<String> result = new ArrayList<>(romaji.size());
        for (String s : romaji) {
            result.add(convertInflectionProduct(s));
        }
        // Alternative results share one row, so "a" and "b" become "a / b".
        return MiscUtils.join(result, " / ");
    }

    private void buildAndSetAdapter() {
        if (isVerb()) {
            buildAndSetAdapterVerb();
        }
        else {
            buildAndSetAdapterAdj();
        }
    }

    private void buildAndSetAdapterAdj() {
        this.r = AedictApp.getConfig().getDisplayRomanization();
        final boolean adji;
        if (getReading().type == InflectableType.AdjI) {
            adji = true;
        }
        else {
            // Every type other than AdjI, such as AdjNa, is inflected with adji false.
            adji = false;
        }

        final List<Map<String, String>> groupData = new ArrayList<>();
        final List<List<Map<String, String>>> childData = new ArrayList<>();

        this.forms.clear();

        for (Form f: AdjectiveInflection.FORMS) {
            this.forms.add(f);
            final Map<String, String> data = new HashMap<>(2);
            data.put(KEY_JP, convertInflectionProduct(AdjectiveInflection.inflect(getReading().rd.reading, f, adji)));
            data.put(KEY_EN, f.officialName);
            groupData.add(data);
            // Adjective groups get an empty child list, so they never expand and never reach
            // onChildClick.
            childData.add(Collections.<Map<String, String>>emptyList());
        }

        // list was set by onCreateView. Both build paths rely on it being non-null.
        assert list != null;
        list.setAdapter(new SimpleExpandableListAdapterEx(getActivity(), groupData, childData));
    }

    private void buildAndSetAdapterVerb() {
        this.r = AedictApp.getConfig().getDisplayRomanization();
        final List<Map<String, CharSequence>> groupData = new ArrayList<>();
        final List<List<Map<String, CharSequence>>> childData = new ArrayList<>();

        this.forms.clear();

        // Inflector groups have no Form; a null placeholder keeps forms aligned with group positions.
        for (VerbInflection.AbstractBaseInflector inflector : VerbInflection.INFLECTORS) {
            final Map<String, CharSequence> data = new HashMap<>(2);
            // Inflectors receive the stored reading unchanged, while Form.inflect below first gets
            // it converted to Nihon-shiki romaji.
            data.put(KEY_JP, convertInflectionProduct(inflector.inflect(getReading().rd.reading, ichidan())));
            data.put(KEY_EN, inflector.getName());
            groupData.add(data);
            childData.add(Collections.<Map<String, CharSequence>>emptyList());
            forms.add(null);
        }

        for (Form f : Form.values()) {
            // Filters run in order: non-basic forms drop while basic-only is on, then ichidan
            // entries drop forms that don't apply to them even in the "all" view.
            if (isShowingBasicOnly && !f.basic) {
                continue;
            }
            if (ichidan() && !f.appliesToIchidan()) {
                continue;
            }
            this.forms.add(f);
            final Map<String, CharSequence> data = new HashMap<>(2);
            data.put(KEY_JP, convertInflectionProduct(f.inflect(RomanizationEnum.NihonShiki.r.toRomaji(getReading().rd.reading), ichidan())));
            final SpanStringBuilder sb = new SpanStringBuilder(getActivity());
            sb.append(f.explanationResId);
            if (f.officialName != null) {
                // The official name is appended after the explanation, using the style from
                // newStyle(false, true); forms without one show the explanation alone.
                sb.append(" (" + f.officialName + ")", sb.newStyle(false, true));
            }
            data.put(KEY_EN, sb);
            groupData.add(data);
            final List<Map<String, CharSequence>> childDataItem = new ArrayList<>();
            // Each example is a pair rendered as one child row, with the first element in the
            // Japanese column and the second in the English column.
            final String[][] examples = f.getExamples(this.r);
            for (String[] pair : examples) {
                final Map<String, CharSequence> sdata = new HashMap<>(2);
                sdata.put(KEY_JP, pair[0]);
                sdata.put(KEY_EN, pair[1]);
                childDataItem.add(sdata);
            }
            if (f.url != null) {
                final Map<String, CharSequence> sdata = new HashMap<>(2);
                sdata.put(KEY_JP, "");
                // Only forms with a url get this extra row, as the last child of the group.
                sdata.put(KEY_EN, "... click here for more information");
                childDataItem.add(sdata);
            }
            childData.add(childDataItem);
        }

        assert list != null;
        list.setAdapter(new SimpleExpandableListAdapterEx(getActivity(), groupData, childData));
    }

    private boolean isVerb() {
        return getReading().type == InflectableType.Verb;
    }

    private boolean isAdjective() {
        return getReading().type == InflectableType.AdjI || getReading().type == InflectableType.AdjNa;
    }

    @Override
    public void onCreateOptionsMenu(@NotNull Menu menu, @NotNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isVerb()) {
            inflater.inflate(R.menu.verb_inflection, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_inflections:
                // Flipping the flag and rebuilding both rebuilds forms and refilters the list; the
                // toast reports the new state.
                isShowingBasicOnly = !isShowingBasicOnly;
                AedictApp.toast("Showing " + (isShowingBasicOnly ? "basic" : "all") + " verb inflections");
                buildAndSetAdapter();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @NotNull
    public static FragmentFactory<VerbInflectionFragment> factory(@NotNull JMDictEntry e, @Nullable String tag) {

        // Validates up front, so a fragment is never created for an entry that getReading() would
        // later reject.
        final InflectableBase base = Deinflections.getInflectableBase(e);

        if (base == null) {
            throw new IllegalArgumentException("Parameter e: invalid value " + e + ": not inflectable verb/adjective");
        }

        final Bundle b = new Bundle();
        b.putSerializable(VerbInflectionFragment.KEY_ENTRY, e);

        return FragmentFactory.create(VerbInflectionFragment.class, b, tag);

    }

    @Override
    public void updateRomajiStatus() {
        // Rebuilding re-reads the display romanization and reconverts every shown form and
        // inflector product.
        buildAndSetAdapter();
    }

    /**
     * Replaces the stock group and child views so that each value is bound as a CharSequence. This
     * lets styled text from the verb build reach the TextView intact.
     */
    public static class SimpleExpandableListAdapterEx extends SimpleExpandableListAdapter {

        private static final @LayoutRes
        int groupLayout = R.layout.simple_expandable_list_item_2;
        private static final @LayoutRes
        int childLayout = R.layout.simple_expandable_list_item_2_child;
        private static final String[] groupFrom = new String[] { KEY_JP, KEY_EN };
        private static final int[] groupTo = new int[] { android.R.id.text1, android.R.id.text2 };
        /**
         * Child rows reuse the group keys and view ids, so they also show a Japanese and an
         * English column.
         */
        private static final String[] childFrom = groupFrom;
        private static final int[] childTo = groupTo;

        @NotNull
        private final List<? extends Map<String, ?>> groupData;

        @NotNull
        private final List<? extends List<? extends Map<String, ?>>> childData;

        public SimpleExpandableListAdapterEx(
                @NotNull Context context,
                @NotNull List<? extends Map<String, ?>> groupData,
                @NotNull List<? extends List<? extends Map<String, ?>>> childData
        ) {
            super(context, groupData, groupLayout, groupFrom,
                    groupTo, childData, childLayout, childFrom,
                    childTo);
            this.groupData = groupData;
            this.childData = childData;
        }

        @Override
        @NotNull
        public View getGroupView(int groupPosition, boolean isExpanded, @Nullable View convertView, @Nullable ViewGroup parent) {
            final View v;
            if (convertView == null) {
                v = newGroupView(isExpanded, parent);
            } else {
                v = convertView;
            }
            // Recycled views are rebound on every call, so they show this position's data and not
            // that of the row they last displayed.
            bindView(v, groupData.get(groupPosition), groupFrom, groupTo);
            return v;
        }

        @Override
        @NotNull
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 @Nullable View convertView, @Nullable ViewGroup parent) {
            final View v;
            if (convertView == null) {
                v = newChildView(isLastChild, parent);
            } else {
                v = convertView;
            }
            bindView(v, childData.get(groupPosition).get(childPosition), childFrom, childTo);
            return v;
        }

        private void bindView(@NotNull View view, @NotNull Map<String, ?> data,
                              @NotNull String[] from, @NotNull int[] to) {
            final int len = to.length;
            for (int i=0; i<len; i++) {
                // Ids missing from the layout are skipped. A missing map key sets null, which
                // shows empty text.
                final TextView v = (TextView)view.findViewById(to[i]);
                if (v != null) {
                    v.setText((CharSequence) data.get(from[i]));
                }
            }
        }

    }

}
