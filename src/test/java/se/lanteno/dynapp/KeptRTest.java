package se.lanteno.dynapp;

import org.junit.Test;

/**
 * The kept R classes hold final ids that javac inlines; res/values/public.xml must give the
 * generated resource table the same numbers.
 */
public class KeptRTest {

    @Test
    public void keptRClassesMatchGeneratedTable() throws Exception {
        // Each kept R class needs its own line; a kept class left out here is never checked.
        HandWrittenR.assertMatchesGenerated(se.lanteno.dynapplibrary.R.class, R.class);
        HandWrittenR.assertMatchesGenerated(me.dm7.barcodescanner.core.R.class, R.class);
        HandWrittenR.assertMatchesGenerated(me.dm7.barcodescanner.zxing.R.class, R.class);
    }
}
