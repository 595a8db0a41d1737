/*
 * Wires the activity's action-bar search item to the app's quick search. The menu must already
 * contain the action_search item, with a support SearchView as its action view. Opening the view
 * pre-fills it from the supplied function. Submitting builds a query from the app config and hands
 * it to a callback, which by default calls ResultActivity.launch.
 */
package sk.quabevan.aedict3.util;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import kotlin.jvm.functions.Function0;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.search.ITermQuery;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.R;
import sk.quabevan.aedict3.search.ResultActivity;

public class GlobalSearchButton
{
    private static final Logger log = LoggerFactory.getLogger(GlobalSearchButton.class);

    /**
     * Receives the query built from the submitted text.
     */
    public interface Callback
    {
        void search(ITermQuery query);
    }

    public static void configure(
        final Activity activity,
        Menu menu,
        final Function0<String> prefill)
    {
        configure(activity, menu, prefill, new Callback()
        {
            @Override
            public void search(ITermQuery query)
            {
                // Default callback that opens the result screen for the query.
                ResultActivity.launch(activity, query, true);
            }
        });
    }

    public static void configure(
        final Activity activity,
        Menu menu,
        final Function0<String> prefill,
        final Callback callback)
    {
        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem == null)
        {
            // Thrown when the menu lacks the item, for example when configure runs before the menu
            // is inflated.
            throw new RuntimeException("Activity does not define action_search action bar menu item");
        }

        // The cast throws ClassCastException if the action view is not the support SearchView.
        final SearchView sv = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        sv.setQueryHint("Search in Aedict");

        sv.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Runs on each opening, so the pre-fill reflects the current state. false in
                // setQuery only shows the text and does not submit it.
                final String prefill1 = prefill.invoke();
                log.info("Pre-filling search button with " + prefill1);
                sv.setQuery(prefill1, false);
            }
        });

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(final String query)
            {
                ITermQuery fts = AedictApp.getConfig().newQuickQuery(query);
                // When no query can be built from the text, nothing happens and the view stays
                // open with the text in it.
                if (fts != null)
                {
                    MenuItemCompat.collapseActionView(searchMenuItem);
                    // Stored only for accepted queries.
                    AedictApp.getConfig().setLastOmnisearch(query);
                    callback.search(fts);
                }
                // true marks the submit as handled, so SearchView does not run its default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText)
            {
                // false lets SearchView handle text changes itself.
                return false;
            }
        });
    }
}
