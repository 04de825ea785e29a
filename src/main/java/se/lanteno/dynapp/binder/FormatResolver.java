/*
 * Fills "#{keyPath}" placeholders in the template stored under valueKey. Each value is looked up
 * first in optional injected values, which are named sub-bindings resolved up front into a
 * temporary JSONContent. It then falls back to the content, the event bus and the Environment.
 * keys() returns every placeholder path plus each injection's keys.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;

public class FormatResolver implements Resolver {
	
	public static final String TYPE = "format";
	
	private static final String TAG = FormatResolver.class.getSimpleName();
	private static final String INJECTIONS = "injections";

	/**
	 * Matches "#{", one or more characters other than "}", then "}"; "#{}" does not match and
	 * stays literal.
	 */
	private static final Pattern FORMAT_PATTERN = Pattern.compile("(#\\{[^}]+\\})");
	
	public static String encode(String value, final String encoding) {
    // Only the encoding "url" changes the value. URLEncoder uses form encoding, so a space becomes
    // "+".
    if(value != null && "url".equals(encoding)) {
      try {
        value = URLEncoder.encode(value, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "Failed to encode", e);
      }
    }
    return value;
  }

	@Override
  public String type() {
    return TYPE;
  }

	@Override
  public Object resolve(final Context context, final ValueResolver resolver, final JSONObject source, final Content content, final String valueKey) {
    final String format = source.optString(valueKey);
    boolean strict = source.optBoolean("strict", false);
    String encoding = source.optString("encoding", null);

    StringBuffer sb = new StringBuffer();
    Matcher matcher = FORMAT_PATTERN.matcher(format);
    
    Content injectedContent = resolveInjections(context, source, content);
    
    // Example: template "Hi #{name}!" with name resolving to "World" gives "Hi World!". Left
    // unresolved and not strict, it gives "Hi !".
    while (matcher.find()) {
      String group = matcher.group(1);
      // Strips the surrounding "#{" and "}"; "#{user.name}" gives "user.name".
      String keyPath = group.substring(2, group.length()-1);
      String value = null;
      if(injectedContent != null) { 
        Object injectedValue = ContentHelper.objectForKeypath(injectedContent, keyPath);
        value = injectedValue != null ? injectedValue.toString() : null;
      }
      // Injected values take precedence; an empty injected value falls back to the main content,
      // and only then to the event bus and the environment.
      if(TextUtils.isEmpty(value)) {
        value = ContentHelper.valueForKeypath(context, content, keyPath);
      }
      // In strict mode, one missing or empty placeholder makes the whole result null instead of a
      // partly filled string.
      if (strict && TextUtils.isEmpty(value)) {
        return null;
      }
      if(encoding != null) {
        value = FormatResolver.encode(value, encoding);
      }
      if(value == null) {
        value = "";
      }
      // quoteReplacement stops "$" and "\" in values from being read as group references.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(sb);

    return sb.toString();
  }

  private Content resolveInjections(Context context, JSONObject source, Content content) {
    JSONContent injected = null;
    try {
      JSONObject injectedValues = new JSONObject();
      // Without an "injections" object this throws and the injected content stays null. A failing
      // injection also discards all the injections.
      JSONObject injections = source.getJSONObject(INJECTIONS);
      Iterator<String> keys = injections.keys();
      while(keys.hasNext()) {
        String key = keys.next();
        // Each injection is resolved against the main content, not against the other injections.
        String value = ValueResolver.getValue(context, injections.getString(key), content);
        injectedValues.put(key, value);
      }
      injected = new JSONContent(injectedValues);
    } catch (JSONException e) {
      // No injections in the binding
    }
    return injected;
  }
	
	@Override
	public Set<String> keys(final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		String format = source.optString(valueKey);
		Matcher matcher = FORMAT_PATTERN.matcher(format);
		
		HashSet<String> keys = new HashSet<String>();
		while (matcher.find()) {
			String group = matcher.group(1);
			String keyPath = group.substring(2, group.length()-1);
			keys.add(keyPath);
		}
		
		JSONObject injections = source.optJSONObject(INJECTIONS);
		if(injections != null) {
      Iterator<String> keysIterator = injections.keys();
      while(keysIterator.hasNext()) {
        String key = keysIterator.next();
        try {
          keys.addAll(resolver.keys(injections.getString(key), content, valueKey));
        } catch (JSONException e) {
          Log.e(TAG, "Could not add injection keys", e);
        }
      }
		}
		
		return keys;
	}
}
