/*
 * Streams an updates file of the form {"operations":[...]} with Jackson and hands each operation
 * object to a subclass through commitOperation. Only after every operation has been committed is
 * notifyChanges called. Any exception from the parser or from commitOperation propagates, which
 * skips the notification, while the finally block still closes the file and logs the time taken.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import org.json.JSONObject;

import se.lanteno.dynapp.IO;

public abstract class AbstractUpdateParser {

	private static final String TAG = AbstractUpdateParser.class.getName();

	public void updateStore(Context context, StoreUpdater updater, StoreConfiguration configuration) throws Exception {
		long start = System.currentTimeMillis();
		final FileInputStream in = new FileInputStream(configuration.getUpdatesFile(context));
		try {
			JsonFactory f = new MappingJsonFactory(); 
			JsonParser jp = f.createParser(new BufferedInputStream(in)); 

			JsonToken current;
			
			// objects
			jp.nextToken(); // start
			// These three calls skip the opening brace, the field name and the array start without
			// checking them, so the file must begin exactly this way.
			jp.nextToken(); // operations
			jp.nextToken(); // array

			current = jp.nextToken();
			while(current != null) {
				if (current == JsonToken.START_OBJECT) {
					// Reading the object as a tree consumes it completely, so its nested objects
					// are never seen as separate operations.
					JsonNode node = jp.readValueAsTree();
					// Converted to org.json because commitOperation works on JSONObject.
					JSONObject json = new JSONObject(node.toString());
					commitOperation(updater, json);
				}

				current = jp.nextToken();
			}

		} finally {
			IO.closeQuietly(in);
			Log.d(TAG, String.format("Update parsing took %s ms.", (System.currentTimeMillis() - start)));
		}

		updater.notifyChanges(context);
	}


	protected abstract void commitOperation(StoreUpdater updater, JSONObject delta) throws Exception;
}
