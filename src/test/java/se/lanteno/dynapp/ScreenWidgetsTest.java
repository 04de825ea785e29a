/*
 * Checks that FilterableListAdapterWrapper passes filtering to the ArrayAdapter wrapped inside an
 * animation adapter, and reports the resulting count, items and change notices through the wrapper
 * itself.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ArrayAdapter;

import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filteringPassesThroughTheWrapperToTheFilterableAdapter() {
        ArrayAdapter<String> filterable = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] {"apple", "banana", "avocado"});
        FilterableListAdapterWrapper wrapper =
                new FilterableListAdapterWrapper(new AlphaInAnimationAdapter(filterable), filterable);
        final boolean[] changed = {false};
        wrapper.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });

        wrapper.getFilter().filter("a");
        // The filter runs off the main thread and publishes its result on the main looper, so the
        // looper must run before checking.
        ShadowLooper.idleMainLooper();

        // Filtering on "a" keeps the words starting with it, apple and avocado, so avocado is at
        // index 1.
        assertEquals(2, wrapper.getCount());
        assertEquals("avocado", wrapper.getItem(1));
        // The observer was registered on the wrapper, so the inner adapter's change must reach it.
        assertTrue(changed[0]);
    }
}
