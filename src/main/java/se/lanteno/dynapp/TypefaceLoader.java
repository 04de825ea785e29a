/*
 * Loads every file under the assets fonts folder as a Typeface when constructed, keyed by file
 * name with extension, and returns fonts by that name; unknown names give null. Each new loader
 * reads all the font files again.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypefaceLoader {

    private Map<String, Typeface> available = new HashMap<String, Typeface>();

    public TypefaceLoader(Context context) throws IOException {
        List<String> fontAssets = Arrays.asList(context.getResources().getAssets().list("fonts"));
        for (String fontAsset : fontAssets) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontAsset);
            if (typeface != null) available.put(fontAsset, typeface);
        }
    }

    public Typeface get(String typefaceName) {
        return available.get(typefaceName);
    }
}
