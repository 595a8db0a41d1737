/*
 * Hosts a list of child fragments side by side in a horizontal LinearLayout, each taking an equal
 * share of the width. The child descriptions travel in this fragment's own arguments, put there by
 * factory(), and are turned into child fragments in onCreateView. onResume then styles whatever
 * child views exist, and tabVisible passes the tab-visible event on to each child that listens for
 * it.
 */
package sk.quabevan.aedict3.util.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.dict.OnTabVisible;

public class HorizontalFragment extends Fragment implements OnTabVisible {
  /**
   * Container id given to the root layout; child fragments are added to this id, so the root must
   * carry it before the transaction runs.
   */
  private static final int INTERNAL_ROOT_ID = 0x00ff0002;
  private LinearLayout root;

  @NotNull
  public static FragmentFactory<HorizontalFragment> factory(@NotNull final List<FragmentFactory<? extends Fragment>> fragments) {
    final Bundle b = new Bundle();
    // Copied into an ArrayList because Bundle.putParcelableArrayList only accepts that type.
    b.putParcelableArrayList("fragments", new ArrayList<FragmentFactory<? extends Fragment>>(Check.requireNotNull(fragments)));
    return FragmentFactory.create(HorizontalFragment.class, b, null);
  }

  @NotNull
  private List<FragmentFactory<? extends Fragment>> getFragments() {
    // Relies on the fragment having been built through factory(), which stores the list under
    // "fragments".
    return getArguments().getParcelableArrayList("fragments");
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @NotNull
  @Override
  public View onCreateView(@NotNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    root = new LinearLayout(getActivity());
    root.setId(INTERNAL_ROOT_ID);
    root.setOrientation(LinearLayout.HORIZONTAL);

    final FragmentTransaction t = getChildFragmentManager().beginTransaction();
    for (final FragmentFactory<? extends Fragment> f : getFragments()) {
      // Each child needs a non-null tag, since the tag is how an existing child is found again.
      final String tag = Check.requireNotNull(f.tag);
      // After recreation the child fragment manager restores its children, so a child is only
      // added when no fragment with its tag exists yet; otherwise it would appear twice.
      if (getChildFragmentManager().findFragmentByTag(tag) == null) {
        t.add(INTERNAL_ROOT_ID, f.newFragment(getActivity()), tag);
      }
    }
    t.commit();

    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Done here rather than in onCreateView because the child transaction commits asynchronously,
    // so child views are not yet in root there; width and height -1 with weight 1 gives each child
    // an equal slice.
    for (int i = 0; i < root.getChildCount(); i++) {
      final View child = root.getChildAt(i);
      child.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1f));
      child.setBackgroundResource(Views.resolveAttributeResourceId(getActivity(), R.attr.bg_rounded_full));
    }
  }

  @Override
  public void onDestroyView() {
    // Drops the view reference so the layout isn't held past the view's lifetime.
    root = null;
    super.onDestroyView();
  }

  @Override
  public void tabVisible() {
    for (final Fragment f : Views.getFragments(this)) {
      if (f instanceof OnTabVisible) {
        ((OnTabVisible) f).tabVisible();
      }
    }
  }
}
