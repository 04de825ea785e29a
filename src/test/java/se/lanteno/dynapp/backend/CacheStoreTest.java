package se.lanteno.dynapp.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.IO;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CacheStore store = CacheStore.getInstance();

    @Test
    public void freshStaleWhileRevalidateAndStaleIfErrorWindows() throws Exception {
        assertNull(store.open(context, "none.cachefile"));
        assertFalse(store.useStaleIfError(context, "none.cachefile"));

        save("fresh", 60000, 0, 0);
        save("swr", 200, 0, 60000);
        save("sie", 200, 60000, 0);
        save("old", 100, 100, 100);
        assertTrue(store.useCachedVersion(context, "swr"));
        Thread.sleep(300);

        assertTrue(store.useCachedVersion(context, "fresh"));
        assertEquals("fresh", IO.toString(store.open(context, "fresh")));
        assertWindows("swr", false, true, false);
        assertWindows("sie", false, false, true);
        assertWindows("old", false, false, false);
    }

    private void save(String name, int maxAge, int staleIfError, int staleWhileRevalidate) {
        store.save(context, name, new ByteArrayInputStream(name.getBytes()), maxAge, staleIfError, staleWhileRevalidate);
    }

    private void assertWindows(String name, boolean fresh, boolean staleWhileRevalidate, boolean staleIfError) {
        assertEquals(name, fresh, store.useCachedVersion(context, name));
        assertEquals(name, staleWhileRevalidate, store.useStaleWhileRevalidate(context, name));
        assertEquals(name, staleIfError, store.useStaleIfError(context, name));
    }
}
