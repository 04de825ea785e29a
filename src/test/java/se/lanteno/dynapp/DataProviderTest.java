/*
 * Stores three cache entries, each with a signature in the SignatureStore. The first entry's
 * signature matches its bytes. The second has changed bytes under the original signature, and the
 * third has the original bytes with a signature of other data. DataProvider must return the good
 * entry through both getString and getInputStream, and throw IOException for the other two on both
 * paths.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import dynappserver.DynappServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.signature.SignatureStore;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void changedBytesOrSignatureAreRefused() throws Exception {
        byte[] data = "{\"title\":\"signed\"}".getBytes("UTF-8");
        put("good.json", data, DynappServer.sign(data));
        // Signed over the original bytes, so the check must fail for this changed content.
        put("bytes.json", "{\"title\":\"changed\"}".getBytes("UTF-8"), DynappServer.sign(data));
        put("signature.json", data, DynappServer.sign("other".getBytes("UTF-8")));

        DataProvider provider = new DataProvider(context);
        assertEquals("{\"title\":\"signed\"}", provider.getString("good.json"));
        // Compares the raw bytes as well as the decoded string.
        assertArrayEquals(data, IO.toByteArray(provider.getInputStream("good.json")));
        for (String name : new String[] {"bytes.json", "signature.json"}) {
            // The empty catch is the passing case; fail is reached only if the read succeeds.
            try {
                provider.getString(name);
                fail(name + " read by getString");
            } catch (IOException expected) {
            }
            try {
                IO.toByteArray(provider.getInputStream(name));
                fail(name + " read by getInputStream");
            } catch (IOException expected) {
            }
        }
    }

    private void put(String name, byte[] data, String signature) throws IOException {
        // The bytes and their signature are stored separately, linked only by the same name.
        LocalCache.put(context, name, new ByteArrayInputStream(data));
        SignatureStore.getInstance(context).setSignature(name, signature);
    }
}
