/*
 * Builds one action-mode callback for a CheckableListFragment from a chain of features: select
 * all, delete selected, move selected and custom callbacks. Each builder method appends a callback
 * to modes and returns this, and create() then returns the only callback or a composite of all of
 * them. The composite stops creation at the first refusal, ORs the prepare results, gives a click
 * to the first callback that handles it, and calls every destroy hook. The features read the
 * checked rows from the owner, and after a successful move the same rows are checked again at
 * their new positions.
 */
package sk.quabevan.aedict3.dict;

import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode.Callback;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.IntRange;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;

/**
 * List of actions which are associated with an {@link ActionMode}.
 * <p/>
 * Currently supported:
 * <ol>
 * <li>{@link #selectAll()}: adds the "Select all" option to the menu. As soon as this option is selected, all elements in the given view are checked.</li>
 * </ol>
 */
public class ActionModes<T> {
    /**
     * The order in which features are added is the order of delegation, so it is also the order in
     * which their menus are inflated.
     */
    protected final @NotNull List<ActionMode.Callback> modes = new ArrayList<>();

    private final @NotNull CheckableListFragment<T> owner;

    public ActionModes(final @NotNull CheckableListFragment<T> owner) {
        this.owner = Check.requireNotNull(owner);
    }

    /** Create the resulting callback. */
    public @NotNull ActionMode.Callback create() {
        // Calling create() before adding any feature throws.
        if (modes.isEmpty()) {
            throw new IllegalStateException("Invalid state: no modes added");
        }
        return modes.size() == 1 ? modes.get(0) : join(modes);
    }

    /** Combines the callbacks into a single callback which delegates to all of them. */
    private static @NotNull ActionMode.Callback join(final @NotNull List<ActionMode.Callback> callbacks) {
        if (callbacks.isEmpty()) {
            throw new IllegalArgumentException("Parameter callbacks: invalid value " + callbacks + ": must not be empty");
        }
        // The list is not copied, so the composite built from modes also sees callbacks added to
        // modes after create().
        final List<ActionMode.Callback> list = callbacks;
        return new Callback() {
            @Override public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                for (Callback callback : list) {
                    // If one callback refuses, the action mode is not created and the callbacks
                    // after it are not asked.
                    if (!callback.onCreateActionMode(mode, menu)) {
                        return false;
                    }
                }
                return true;
            }

            @Override public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // The compound OR does not short-circuit, so every callback is prepared; the
                // result is true if any of them updated the menu.
                boolean menuUpdated = false;
                for (Callback callback : list) {
                    menuUpdated |= callback.onPrepareActionMode(mode, menu);
                }
                return menuUpdated;
            }

            @Override public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                // The first callback that returns true takes the click, so if two menus share an
                // item id, the one added earlier wins.
                for (Callback callback : list) {
                    if (callback.onActionItemClicked(mode, item)) {
                        return true;
                    }
                }
                return false;
            }

            @Override public void onDestroyActionMode(final ActionMode mode) {
                for (Callback callback : list) {
                    callback.onDestroyActionMode(mode);
                }
            }
        };
    }

    public @NotNull ActionModes<T> selectAll() {
        modes.add(
                new ActionMode.Callback() {
                    @Override public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
                        owner.getActivity().getMenuInflater().inflate(R.menu.select_all, menu);
                        return true;
                    }

                    // The menu is fixed after inflation, so prepare reports no change.
                    @Override public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
                        return false;
                    }

                    @Override public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.action_select_all) {
                            owner.checkAll();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override public void onDestroyActionMode(final ActionMode actionMode) {
                    }
                }
        );
        return this;
    }

    public @NotNull ActionModes<T> deleteSelected(final @NotNull OnDelete onDelete) {
        Check.requireNotNull(onDelete);
        modes.add(
                new ActionMode.Callback() {
                    @Override public boolean onCreateActionMode(final @Nullable ActionMode actionMode, final @NotNull Menu menu) {
                        owner.getActivity().getMenuInflater().inflate(R.menu.delete, menu);
                        return true;
                    }

                    @Override public boolean onPrepareActionMode(final @Nullable ActionMode actionMode, final @Nullable Menu menu) {
                        return false;
                    }

                    @Override public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.action_delete_selected) {
                            // Reversing the positions turns, for example, [1, 4, 7] into [7, 4,
                            // 1]. Provided the owner returns them in ascending order, the handler
                            // can then remove items one by one without shifting the indices still
                            // to come. The action mode is finished after deletion.
                            final List<Integer> list = owner.getCheckedEntryPositions();
                            Collections.reverse(list);
                            onDelete.delete(list);
                            actionMode.finish();
                            return true;
                        }
                        return false;
                    }

                    @Override public void onDestroyActionMode(final @NotNull ActionMode actionMode) {
                    }
                }
        );
        return this;
    }

    public @NotNull ActionModes<T> move(final @NotNull OnMove<T> move) {
        Check.requireNotNull(move);
        modes.add(
                new ActionMode.Callback() {
                    @Override public boolean onCreateActionMode(final @NotNull ActionMode actionMode, final @NotNull Menu menu) {
                        owner.getActivity().getMenuInflater().inflate(R.menu.move, menu);
                        return true;
                    }

                    @Override public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
                        return false;
                    }

                    @Override public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.action_move_selected_up || menuItem.getItemId() == R.id.action_move_selected_down) {
                            final boolean up = menuItem.getItemId() == R.id.action_move_selected_up;

                            // A null range means the checked rows are not contiguous. Nothing is
                            // moved for an empty range, for a range at the top moving up, or when
                            // end() + 1 reaches the item count while moving down.
                            final IntRange range = owner.getCheckedRange();
                            assert owner.getData() != null;

                            if (range == null) {
                                AedictApp.toast("Selection has holes (is not continuous), cannot move");
                            } else if ((range.start == 0 && up) || (range.end() + 1 >= owner.getItemCount() && !up) || (range.isEmpty())) {
                                // move it nowhere..
                            } else if (move.move(range, up, owner.getData().items)) {
                                // move accepted
                                final IntRange newRange = new IntRange(up ? range.start - 1 : range.start + 1, range.length);
                                // After the handler accepts the move, the checked rows follow it:
                                // start 2 with length 3 moved up becomes start 1 with length 3.
                                owner.check(newRange);
                            } // else no change
                            // Both move items count as handled even when nothing moved, so no
                            // later callback receives them.
                            return true;
                        }
                        return false;
                    }

                    @Override public void onDestroyActionMode(final @NotNull ActionMode actionMode) {
                    }
                }
        );
        return this;
    }

    public @NotNull ActionModes<T> callback(final @NotNull Callback callback) {
        Check.requireNotNull(callback);
        modes.add(callback);
        return this;
    }

    /**
     * Receives the checked positions in reverse order.
     */
    public interface OnDelete {
        void delete(@NotNull List<Integer> list);
    }

    /**
     * Gets the owner's loaded item list directly and returns whether it moved the range; only then
     * is the selection shifted.
     */
    public interface OnMove<T> {
        boolean move(@NotNull IntRange range, boolean up, List<T> inputData);
    }
}
