/*
 * Tests ValueResolver.getValue against JSONContent items in its two forms. A plain string source
 * is a literal, or a "$" lookup that follows dotted paths. A JSON object source chooses format,
 * switch or lookup by its type and can add injections and a chain of operations. Each test begins
 * by initialising Environment.
 */
package se.lanteno.dynapp.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;

/** The value sources that every binding, action field and configuration value goes through. */
@RunWith(RobolectricTestRunner.class)
public class ValueResolverTest {

	/**
	 * The application context is handed to every resolve call.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The launcher does this first; a lookup that no content answers falls back to it.
		Environment.init(context);
	}

	/**
	 * Parses the source text into a JSONObject, then resolves it against the content.
	 */
	private String value(String source, Content content) throws Exception {
		return ValueResolver.getValue(context, new JSONObject(source), content);
	}

	@Test
	public void resolvesLiteralsLookupsFormatsAndSwitches() throws Exception {
		Content item = new JSONContent("{\"title\":\"Keynote\",\"room\":{\"name\":\"Hall A\"},\"kind\":\"talk\"}");
		assertEquals("Keynote", ValueResolver.getValue(context, "$title", item));
		assertEquals("plain text", ValueResolver.getValue(context, "plain text", item));
		assertEquals("Hall A", ValueResolver.getValue(context, "$room.name", item));
		// A missing key resolves to null, not to an empty string.
		assertNull(ValueResolver.getValue(context, "$missing", item));
		assertEquals("Keynote in Hall A", value("{\"type\":\"format\",\"value\":\"#{title} in #{room.name}\"}", item));
		// URL encoding turns the space into "+" and "&" into "%26".
		assertEquals("a+b%26c", value("{\"type\":\"format\",\"value\":\"#{q}\",\"encoding\":\"url\"}",
				new JSONContent("{\"q\":\"a b&c\"}")));
		// A key that no injection gives comes from the item before the environment.
		Environment.instance().setUserValue("room", "Lobby");
		// Trace: talk is injected from $title and gives "Keynote"; env_usr_room is found on the
		// item as "Hall B", so the user value "Lobby" is never reached.
		assertEquals("Keynote in Hall B", value("{\"type\":\"format\",\"value\":\"#{talk} in #{env_usr_room}\","
				+ "\"injections\":{\"talk\":\"$title\"}}", new JSONContent("{\"title\":\"Keynote\",\"env_usr_room\":\"Hall B\"}")));
		String cases = "{\"type\":\"switch\",\"value\":\"kind\",\"cases\":{\"talk\":\"Talk\",\"default\":\"Other\"}}";
		assertEquals("Talk", value(cases, item));
		// "lunch" matches no case, so the default value is used.
		assertEquals("Other", value(cases, new JSONContent("{\"kind\":\"lunch\"}")));
	}

	@Test
	public void appliesOperationsInOrderAndSkipsUnknownOnes() throws Exception {
		Content item = new JSONContent("{\"name\":\"  Hall A  \"}");
		// The operations run in order: trim gives "Hall A", the unknown one is skipped, and
		// uppercase gives "HALL A".
		assertEquals("HALL A", value("{\"type\":\"lookup\",\"value\":\"name\",\"operations\":"
				+ "[{\"operation\":\"trim\"},{\"operation\":\"nosuch\"},{\"operation\":\"uppercase\"}]}", item));
		// The trimmed "Hall A" is Base64-encoded.
		assertEquals("SGFsbCBB", value("{\"type\":\"lookup\",\"value\":\"name\",\"operations\":"
				+ "[{\"operation\":\"trim\"},{\"operation\":\"base64encode\"}]}", item));
		// Text that is not encoded is kept as it is.
		Content share = new JSONContent("{\"share\":\"100%\"}");
		assertEquals("100%", value("{\"type\":\"lookup\",\"value\":\"share\",\"operations\":"
				+ "[{\"operation\":\"urldecode\"}]}", share));
		// "Hall A" is not valid Base64, so base64decode keeps the trimmed text unchanged.
		assertEquals("Hall A", value("{\"type\":\"lookup\",\"value\":\"name\",\"operations\":"
				+ "[{\"operation\":\"trim\"},{\"operation\":\"base64decode\"}]}", item));
	}
}
