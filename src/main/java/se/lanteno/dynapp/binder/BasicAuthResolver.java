/*
 * Builds an HTTP Basic Authorization header value from the binding's "username" and "password"
 * entries, each resolved through ValueResolver against the content. keys() reports those two entry
 * names as the binding's dependencies.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;

import com.integralblue.httpresponsecache.compat.libcore.io.Base64;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

public class BasicAuthResolver implements Resolver {
	
	public static final String TYPE = "basicauth";


	@Override public String type() {
		return TYPE;
	}

	@Override
	public Object resolve(final Context context, final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		String username = source.optString("username", null);
		String password = source.optString("password", null);
		username = ValueResolver.getValue(context, username, content);
		password = ValueResolver.getValue(context, password, content);
		// A missing or unresolved username or password becomes empty, so the header is still
		// produced. With both missing, the encoded text is just ":".
		if(username == null) { username = ""; }
		if(password == null) { password = ""; }
		return "Basic " + Base64.encode((username + ":" + password).getBytes());
	}

	@Override
	public Set<String> keys(final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		return SetUtil.with(new String[]{"username", "password"});
	}
}
