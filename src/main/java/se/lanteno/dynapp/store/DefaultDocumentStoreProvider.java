/*
 * Serves a store's tables as JSON content addressed by URI path. No path segment lists all
 * document tables, one segment queries a whole table, and two segments fetch one document by
 * identifier. Each read runs inside a transaction that Store.endTransaction closes, and SQLite
 * errors reach callers as IOException. getContent also subscribes the URI's table to
 * GroupChangeBroadcast under this instance's random group, so callbacks added through register
 * fire for the tables this provider has read, until forget removes the group.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;

public class DefaultDocumentStoreProvider implements DynappContentProvider {

	private static final String TAG = DefaultDocumentStoreProvider.class.getName();
	public static final String OFFSET = "offset";
	private static final String LIMIT = "limit";
	private static final String SEARCH = "search";
	private static final String PATTERN = "pattern";
	private static final String DESC = "desc";
	private static final String ORDER = "order";
	private static final String ORDER_BY = "orderby";
	private static final String IDENTIFIER = "identifier";
	private static final String DOCUMENT = "document";
	private static final String NAME = "name";
	private static final String ITEMS = "items";
	private final Context context;
	private final StoreConfiguration configuration;
	/**
	 * Random per instance, so listenFor, register and forget act only on this provider's own
	 * broadcast group.
	 */
	private final String group = UUID.randomUUID().toString();

	public DefaultDocumentStoreProvider(Context context, StoreConfiguration configuration) {
		this.context = context.getApplicationContext();
		this.configuration = configuration;
	}

	@Override
	public boolean available(String pathToFile) {
		// The transaction is opened before the path checks, and the finally block ends it even on
		// the early returns.
		SQLiteDatabase db = StoreHelper.instance(context, configuration).getWritableDatabase();
		Uri uri = Uri.parse(pathToFile);
		try {
			db.beginTransaction();
			if(uri.getPathSegments().size() < 1)
				return true;
			
			String tableName = uri.getPathSegments().get(0);
			if(uri.getPathSegments().size() < 2)
				return tableExists(db, tableName);
			
			String identifier = uri.getPathSegments().get(1);
			return documentExists(db, tableName, identifier);
		} catch(Exception e) {
			// Ignored
		} finally {
			Store.endTransaction(db);
		}
		// Reached only when a query throws, since the catch swallows any exception.
		return false;
	}

	@Override
	public Uri getUri(String pathToFile) throws IOException {
		throw new IOException("getUri not implemented for " + getClass().getName());
	}
	
	@Override
	public Content getContent(String pathToFile) throws IOException {
		if(!TextUtils.isEmpty(pathToFile)) {
			Uri fileUri = Uri.parse(pathToFile);
			// Subscribes before reading, so a later change to this table notifies registered
			// listeners whatever the read returns.
			listenFor(fileUri);
			SQLiteDatabase db = StoreHelper.instance(context, configuration).getWritableDatabase();
			try {
				db.beginTransaction();
				if(fileUri.getPathSegments().size() < 1) {
					try {
						return getAllTables(db);
					} catch (JSONException e) {
						// A JSON error here is logged and execution falls through to return null.
						Log.e(TAG, "Could not parse tables", e);
					}
				} else if(fileUri.getPathSegments().size() < 2){
					return query(db, fileUri);
				} else {
					String bindId = fileUri.getPathSegments().get(1);
					String collection = fileUri.getPathSegments().get(0);
					return getDocument(db, collection, bindId);
				}
			} catch(SQLiteException e) {
				// The new exception carries the SQLite message.
				IOException ioException = new IOException(e.getMessage());
				ioException.initCause(e.getCause());
				throw ioException;
			} finally {
				Store.endTransaction(db);
			}
		}
		return null;
	}


	private void listenFor(Uri uri) {
		StringBuilder builder = new StringBuilder();
		if(uri.getScheme() != null) {
			builder.append(uri.getScheme());
			builder.append("://");
		}
		if(uri.getAuthority() != null) {
			builder.append(uri.getAuthority());
		}

		List<String> segments = uri.getPathSegments();
		if(segments.size() > 0) {
			if(uri.getAuthority() != null) {
				builder.append("/");
			}
			builder.append(segments.get(0));
		}
		String listenTo = builder.toString(); 
		GroupChangeBroadcast.listenFor(context, group, listenTo);
	}


	private Content getAllTables(SQLiteDatabase db) throws JSONException {
		List<String> tableNames = StoreUtil.allDocumentTables(db);
		JSONArray array = new JSONArray();
		for(String tableName: tableNames) {
			JSONObject object = new JSONObject();
			try {
				object.put(NAME, tableName);
				array.put(object);
			} catch(JSONException e) {
				Log.e(TAG, "Could not add table");
			}
		}
		JSONObject wrapper = new JSONObject();
		wrapper.put(ITEMS, array);
		return new JSONContent(wrapper);
	}


	private Content getDocument(SQLiteDatabase db, String collection, String bindId) throws IOException {
		Cursor cursor = null;
		try {
			// The table name is quoted, and the identifier is bound as a query argument instead of
			// being pasted into the SQL.
			cursor = db.query(quoteIdentifier(collection), new String[] {DOCUMENT}, "identifier = ? ", new String[] {bindId}, null, null, null);
			if(cursor.moveToFirst()) {
				try {
					return new JSONContent(new JSONObject(cursor.getString(0)));
				} catch (JSONException e) {
					Log.e(TAG, "Unparsable document", e);
				}
			}
			// Also reached after an unparsable document has been logged, so both a missing and a
			// broken document end in this exception.
			throw new IOException("No document for identifier " + bindId);
		} finally {
			Store.closeQuietly(cursor);
		}
	}


	private Content query(SQLiteDatabase db, Uri uri) throws IOException {
		String table = uri.getPathSegments().get(0);
		Cursor cursor = null;
		try {
			// Loads every row, ordered by identifier; filtering, sorting and paging are then done
			// in memory.
			cursor = db.query(quoteIdentifier(table), new String[] {IDENTIFIER, DOCUMENT}, null, null, null, null, "identifier");
			List<JSONObject> result = new ArrayList<JSONObject>();
			String search = uri.getQueryParameter(SEARCH);
			Pattern pattern = createPattern(uri.getQueryParameter(PATTERN));
			Integer limit = getQueryInteger(uri, LIMIT, null);
			Integer offset = getQueryInteger(uri, OFFSET, 0);
			while(cursor.moveToNext()) {
				try {
					final JSONObject json = new JSONObject(cursor.getString(1));
					// Adds the row's identifier column to the document, replacing any field with
					// the same name.
					json.put(IDENTIFIER, cursor.getString(0));

					if(!TextUtils.isEmpty(search)) {
						// search names a field and pattern is matched against its value; if the
						// pattern is missing or invalid, every document is kept.
						if(pattern == null || matchesSearch(json, search, pattern))
							result.add(json);
					} else {
						result.add(json);
					}
				} catch(Exception e) {
					Log.e(TAG, "Unparsable document", e);
				}
			}

			sortResult(uri, result);

			// The total is counted after filtering but before paging.
			int totalSize = result.size();
			
			// Without a limit, the offset is ignored and the result has no total or offset keys.
			// For example, 25 matches with offset 20 and limit 10 give end min(30, 25) = 25, so 5
			// items, with count 5, total 25 and offset 20.
			if (limit != null) {

				// An offset equal to the size still reaches subList, where it gives an empty list.
				if (offset > result.size()) {
					result = new ArrayList<JSONObject>();
					
				} else {
					int end = Math.min(offset+limit, result.size());
					result = result.subList(offset, end);
				}
			}
			
			JSONObject wrapper = new JSONObject();
			wrapper.put(ITEMS, StoreUtil.toJSONArray(result));
			wrapper.put("count", result.size());
			if (limit != null) {
				wrapper.put("total", totalSize);
				wrapper.put(OFFSET, offset);
			}
			return new JSONContent(wrapper);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create wrapper", e);
			IOException ioException = new IOException(e.getMessage());
			ioException.initCause(e.getCause());
			throw ioException;
		} catch(SQLiteException e) {
			Log.e(TAG, "Failed to read database", e);
			IOException ioException = new IOException(e.getMessage());
			ioException.initCause(e.getCause());
			throw ioException;
		} finally {
			Store.closeQuietly(cursor);
		}
	}


	private Integer getQueryInteger(Uri uri, String key,
			Integer defaultValue) {
		String valueStr = uri.getQueryParameter(key);
		if (valueStr != null) {
			try {
				// A value that does not parse is logged and the default is kept.
				defaultValue = Integer.parseInt(valueStr);
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "invalid integer:"+key, nfe);
			}
		}
		return defaultValue;
	}


	private void sortResult(Uri uri, List<JSONObject> result) {
		final String orderBy = uri.getQueryParameter(ORDER_BY);
		if(!TextUtils.isEmpty(orderBy)) {
			String order = uri.getQueryParameter(ORDER);
			final boolean ascending = !DESC.equals(order);
			// Comparison ignores case, and "desc" reverses it. Collections.sort is stable, so
			// equal values keep their identifier order.
			Collections.sort(result, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject first, JSONObject second) {
					String a = StoreUtil.getString(first, orderBy);
					String b = StoreUtil.getString(second, orderBy);
					if(a == null) {
						// The sign puts documents lacking the field first, and because the sign is
						// not flipped for desc they come first in both directions.
						return b == null ? 0 : Integer.MIN_VALUE; 
					} else {
						if(b == null) {
							return Integer.MAX_VALUE;
						} else {
							int result = a.compareToIgnoreCase(b);
							return result * (ascending ? 1 : -1);
						}
					}
				}
			});
		}
	}

	private Pattern createPattern(String string) {
		if(string != null) {
			try {
				// Matching ignores case; an invalid expression is logged and gives null, which
				// drops the search filter.
				return Pattern.compile(string, Pattern.CASE_INSENSITIVE);
			} catch(Exception e) {
				Log.e(TAG, "Could not create pattern: " + string);
			}
		} 
		return null;
	}

	private boolean matchesSearch(JSONObject json, String search, Pattern pattern) {
		String value = StoreUtil.getString(json, search);
		if(value == null)
			return false;
		Matcher matcher = pattern.matcher(value);
		// find succeeds on a match anywhere in the value; a document without the searched field is
		// excluded.
		return matcher.find();
	}

	@Override
	public void register(OnGroupChanged onGroupChanged) {
		GroupChangeBroadcast.register(context, onGroupChanged, group);
	}


	@Override
	public void forget() {
		GroupChangeBroadcast.remove(context, group);
	}

	
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		Cursor cursor = null;
		try {
			// Looks the name up in sqlite_master, so only a real table, not a view or index,
			// counts.
			cursor = db.query("sqlite_master", new String[] {"name"}, "type = ? AND name = ?", new String[] {"table", tableName}, null, null, null);
			return cursor.moveToFirst() ? true : false;
			
		} finally {
			Store.closeQuietly(cursor);
		}
	}

	private static String quoteIdentifier(String name) {
		// Doubles embedded double quotes so the name is read as one identifier; for example my"t
		// becomes "my""t".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private boolean documentExists(SQLiteDatabase db, String tableName, String identifier) {
		Cursor cursor = null;
		try {
			// Same check as getDocument but only for presence, so the document is never parsed.
			cursor = db.query(quoteIdentifier(tableName), new String[] {"identifier"}, "identifier = ? ", new String[] {identifier}, null, null, null);
			return cursor.moveToFirst() ? true : false;
			
		} finally {
			Store.closeQuietly(cursor);
		}
	}
}
