/*
 * Saves three entries in the shared CacheStore, each with a max-age of 0 and at most one stale
 * window of 60000. It then checks which of the three cache uses each entry allows: fresh,
 * stale-while-revalidate and stale-if-error.
 */
package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CacheStore store = CacheStore.getInstance();

    /** A max-age of 0 has run out when saved; each stale window then serves its own use only. */
    @Test
    public void staleWindowsOutliveTheMaxAgeEachForItsOwnUse() {
        // The arguments follow save's order of max-age, stale-if-error, then
        // stale-while-revalidate, while assertWindows takes fresh, stale-while-revalidate, then
        // stale-if-error.
        save("swr", 0, 0, 60000);
        save("sie", 0, 60000, 0);
        // With no window, an expired entry serves no use.
        save("old", 0, 0, 0);
        assertWindows("swr", false, true, false);
        assertWindows("sie", false, false, true);
        assertWindows("old", false, false, false);
    }

    private void save(String name, int maxAge, int staleIfError, int staleWhileRevalidate) {
        // Each entry's body is the bytes of its own name.
        store.save(context, name, new ByteArrayInputStream(name.getBytes()), maxAge, staleIfError, staleWhileRevalidate);
    }

    private void assertWindows(String name, boolean fresh, boolean staleWhileRevalidate, boolean staleIfError) {
        assertEquals(name, fresh, store.useCachedVersion(context, name));
        assertEquals(name, staleWhileRevalidate, store.useStaleWhileRevalidate(context, name));
        assertEquals(name, staleIfError, store.useStaleIfError(context, name));
    }
}
