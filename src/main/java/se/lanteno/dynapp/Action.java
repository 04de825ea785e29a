/*
 * Describes one app action: a name plus string payloads for parameter, configuration, content,
 * selection, confirmation and title. Actions are built through the nested Builder, passed between
 * components as a Parcelable, and dispatched through the handler from ActionHandlerFactory.
 * Builder setters resolve raw values through ValueResolver against a Content item, and build()
 * settles the view affinity before handing the action out. handle() asks the handler first, then
 * shows a confirmation dialog when the confirm JSON calls for one, dispatching only after the user
 * accepts. An action can link to an origin action, a chain that getOriginAffinity and
 * approximateSize walk recursively.
 */
package se.lanteno.dynapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.JSONContentList;
import se.lanteno.dynapp.util.TextUtil;

public class Action implements Parcelable {

	/**
	 * Configuration or parameter strings starting with this prefix are treated as names of config
	 * entries to load from a DataProvider, not as inline JSON.
	 */
	public static final String CONFIG_PREFIX = "config-";

	public String toString() {
		return "action: (" + action + ") parameter: (" + parameter + ") title: (" + title + ") configuration: (" + configuration + ") content: (" + content + ") selection: (" + selection + ") affinity: (" + affinity + ") confirm: (" + confirm + ") extra: (" + extra + ")";
	}

	private static final String TAG = Action.class.getSimpleName();
	private String action;
	private String parameter;
	private String title;
	private String configuration;
	private String content;
	private String selection;
	private String confirm;
	private ViewAffinity affinity;
	private Bundle extra;
	/**
	 * Link to the action this one was started from; getOriginAffinity and approximateSize follow
	 * it recursively.
	 */
	private Action originAction;
	/**
	 * Fallback returned when the origin chain ends without a DETAIL, FULLSCREEN or MASTER
	 * affinity.
	 */
	private ViewAffinity originAffinity;
	/**
	 * Set together with getCacheUpdates by setupCacheUpdates; neither is written to the parcel or
	 * carried over by copy().
	 */
	private UUID cacheUUID;
	private boolean getCacheUpdates;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side without
	 * the other misaligns every later field. A missing or unrecognised affinity name becomes
	 * UNKNOWN instead of failing the read.
	 */
	public Action(Parcel in) {
		action = readStringOrNull(in);
		parameter = readStringOrNull(in);
		title = readStringOrNull(in);
		configuration = readStringOrNull(in);
		content = readStringOrNull(in);
		selection = readStringOrNull(in);
		confirm = readStringOrNull(in);
		String savedAffinity = readStringOrNull(in);
		if (savedAffinity != null) {
			try {
				affinity = ViewAffinity.valueOf(savedAffinity);
			} catch (IllegalArgumentException e) {
				affinity = ViewAffinity.UNKNOWN;
				Log.e(TAG, "Could not parse affinity", e);
			}
		} else {
			affinity = ViewAffinity.UNKNOWN;
		}
		extra = in.readBundle();
		// A flag of 1 means a nested origin action follows in the parcel; 0 means nothing more was
		// written.
		if (in.readInt() == 1) {
			originAction = in.readParcelable(Action.class.getClassLoader());
		}
	}

	/**
	 * Pairs with writeValue so that null strings come back as null after the round trip.
	 */
	public String readStringOrNull(Parcel in) {
		return (String) in.readValue(null);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(action);
		dest.writeValue(parameter);
		dest.writeValue(title);
		dest.writeValue(configuration);
		dest.writeValue(content);
		dest.writeValue(selection);
		dest.writeValue(confirm);
		// The enum's string form is stored so the constructor can restore it with valueOf; a null
		// affinity comes back as UNKNOWN.
		dest.writeValue(affinity != null ? affinity.toString() : null);
		dest.writeBundle(extra);
		dest.writeInt(originAction != null ? 1 : 0);
		// Only written when present, matching the flag checked on read
		if (originAction != null) {
			dest.writeParcelable(originAction, flags);
		}
	}

	/**
	 * Used by the Parcelable machinery to rebuild actions, including the nested origin action read
	 * in the constructor.
	 */
	public static final Creator CREATOR = new Creator() {

		@Override
		public Action createFromParcel(Parcel in) {
			return new Action(in);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};

	public Action() {
	}

	/**
	 * Used by Builder.build so the returned action and the builder stop sharing one object. Origin
	 * action, origin affinity and cache settings are not carried over, and extra gets a new Bundle
	 * holding the same mappings.
	 */
	private Action copy() {
		Action copy = new Action();
		copy.action = action;
		copy.parameter = parameter;
		copy.title = title;
		copy.configuration = configuration;
		copy.content = content;
		copy.confirm = confirm;
		copy.selection = selection;
		copy.affinity = affinity;
		copy.extra = extra != null ? new Bundle(extra) : null;
		return copy;
	}

	public JSONObject getParameterAsJSONObject() throws JSONException {
		return parameter != null ? new JSONObject(parameter) : null;
	}

	/**
	 * Sums the byte lengths of the string fields in the default charset, plus the same total for
	 * every action up the origin chain; extra, affinity and cache fields are not counted.
	 */
	public long approximateSize() {
		long sum = nullSafeSize(action) + nullSafeSize(parameter) + nullSafeSize(title) + nullSafeSize(configuration) +
				nullSafeSize(content) + nullSafeSize(confirm) + nullSafeSize(selection) + (originAction != null ? originAction.approximateSize() : 0);
		return sum;
	}

	private int nullSafeSize(String string) {
		return string != null ? string.getBytes().length : 0;
	}

	/**
	 * The limit is 1024 * 50 = 51,200 bytes; for example, 60,000 bytes of content alone makes this
	 * return true and logs the readable size.
	 */
	public boolean isLarge() {
		long max = 1024 * 50;
		long actionSize = approximateSize();
		if (actionSize > max) {
			Log.d(TAG, "Large action: " + TextUtil.readableSize(actionSize));
			return true;
		}
		return false;
	}

	public String getAction() {
		return action;
	}

	public String getParameter() {
		return parameter;
	}

	public JSONArray getParameterAsJSONArray() throws JSONException {
		return new JSONArray(parameter);
	}

	/**
	 * Never returns null: a missing title reads as an empty string.
	 */
	public String getTitle() {
		return title != null ? title : "";
	}

	/**
	 * Configuration wins over parameter; the parameter is only consulted when configuration is
	 * empty. Each source is first tried as a config- name in the provider, then as inline JSON,
	 * and a parse failure is logged and yields null. For example, "config-home" loads the provider
	 * entry when one is available; otherwise parsing "config-home" as JSON fails and null is
	 * returned.
	 */
	public JSONObject getConfiguration(DataProvider provider) {

		JSONObject config = null;

		if (!TextUtils.isEmpty(configuration)) {

			config = configFromFile(provider, configuration);

			if (config == null) {
				try {
					config = new JSONObject(configuration);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse configuration: " + configuration, e);
				}
			}

		} else if (!TextUtils.isEmpty(parameter)) {
			config = configFromFile(provider, parameter);
			if (config == null) {
				try {
					config = new JSONObject(parameter);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse parameter as configuration: " + parameter, e);
				}
			}
		}

		return config;
	}

	/**
	 * Returns null when the name lacks the prefix, the provider has no such entry, or reading or
	 * parsing fails, so the caller can fall back to inline JSON.
	 */
	private JSONObject configFromFile(DataProvider provider, String configuration) {

		if (configuration != null && configuration.startsWith(CONFIG_PREFIX)) {
			if (provider.available(configuration)) {
				try {
					return new JSONObject(provider.getString(configuration));
				} catch (IOException e) {
					Log.e(TAG, "Failed to read config: "+configuration,e);
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse config: "+configuration,e);
				}
			}
		}
		return null;
	}

	public String getContent() {
		return content;
	}

	/**
	 * These accessors parse the stored string again on every call; malformed JSON is logged and
	 * null is returned instead of an exception.
	 */
	public JSONObject getContentAsJSONObject() {
		JSONObject res = null;
		if (content != null) {
			try {
				res = new JSONObject(content);
			} catch (JSONException e) {
				Log.e(TAG, "Could not parse as json", e);
			}
		}
		return res;
	}

	public Content getContentAsContent() {
		if (content != null) {
			try {
				return new JSONContent(new JSONObject(content));
			} catch (JSONException e) {
				Log.e(TAG, "Could not read content as Content", e);
			}
		}
		return null;
	}

	public String getSelection() {
		return selection;
	}

	public JSONObject getSelectionAsJSONObject() {
		if (selection != null) {
			try {
				return new JSONObject(selection);
			} catch (JSONException e) {
				Log.e(TAG, "Could not read selection as json", e);
			}
		}
		return null;
	}

	public Content getSelectionAsContent() {
		if (selection != null) {
			try {
				return new JSONContent(new JSONObject(selection));
			} catch (JSONException e) {
				Log.e(TAG, "Could not read selection as Content", e);
			}
		}
		return null;
	}

	public ContentList getContentAsContentList() {
		if (content != null) {
			try {
				return new JSONContentList(new JSONArray(content));
			} catch (JSONException e) {
				Log.e(TAG, "Could not read content as ContentList", e);
			}
		}
		return null;
	}

	public ViewAffinity getAffinity() {
		return affinity;
	}

	/**
	 * Example: if the origin has affinity DEFAULT and its own origin has DETAIL, the result is
	 * DETAIL; with no origin at all, the stored originAffinity is returned.
	 */
	public ViewAffinity getOriginAffinity() {
		return originAction != null ? originAction.getClosestValidAffinity() : originAffinity;
	}

	/**
	 * Only DETAIL, FULLSCREEN and MASTER count as valid here; any other value defers to this
	 * action's origin, and the chain ends at the last action's originAffinity.
	 */
	private ViewAffinity getClosestValidAffinity() {
		if (affinity == ViewAffinity.DETAIL || affinity == ViewAffinity.FULLSCREEN || affinity == ViewAffinity.MASTER) {
			return affinity;
		} else {
			return originAction != null ? originAction.getClosestValidAffinity() : originAffinity;
		}
	}

	public Bundle getExtra() {
		return extra;
	}

	/**
	 * View actions are those whose name starts with "view-"; Builder.build gives an affinity only
	 * to these.
	 */
	public boolean isView() {
		return action != null && action.startsWith("view-");
	}

	public boolean canHandle(Context context) {
		if (ActionHandlerFactory.getInstance(context).canHandle(context, getAction())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no handler claims the action name. When confirmation is needed, it
	 * returns true as soon as the dialog is shown, and the real dispatch happens later in the
	 * positive-button callback.
	 */
	public boolean handle(final Context context) {
		if (canHandle(context)) {
			if (requiresConfirmation(context)) {
				return confirmAction(context);
			} else {
				return ActionHandlerFactory.getInstance(context).handle(context, Action.this);
			}
		}
		return false;
	}

	/**
	 * The checkbox is inflated only when a groupid is present. A missing message makes getString
	 * throw, so no dialog appears and false is returned.
	 */
	private boolean confirmAction(final Context context) {
		boolean result = false;
		try {
			JSONObject confirmConfiguration = new JSONObject(confirm);
			final CheckBox dontShow;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String groupId = confirmConfiguration.optString("groupid", null);
			if (!TextUtils.isEmpty(groupId)) {
				View layout = LayoutInflater.from(context).inflate(R.layout.checkbox_text, null);
				dontShow = (CheckBox) layout.findViewById(R.id.checkbox);
				builder.setView(layout);
			} else {
				dontShow = null;
			}
			builder.setTitle(confirmConfiguration.optString("title", context.getString(R.string.confirm_title)))
					.setMessage(confirmConfiguration.getString("message"))
					.setPositiveButton(confirmConfiguration.optString("ok", context.getString(R.string.ok)), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Ticking the box records the group with ConfirmManager, so
							// requiresConfirmation skips the dialog for that group from then on.
							if (dontShow != null && dontShow.isChecked()) {
								ConfirmManager.confirm(context, groupId);
							}
							ActionHandlerFactory.getInstance(context).handle(context, Action.this);
						}
					})
					.setNegativeButton(confirmConfiguration.optString("cancel", context.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();

			result = true;
		} catch (JSONException e) {
			Log.e(TAG, "Invalid confirm configuration", e);
		}
		return result;
	}

	/**
	 * Confirmation is skipped when confirm is empty, is not valid JSON, or names a groupid that
	 * has already been confirmed; a confirm without a groupid asks every time.
	 */
	private boolean requiresConfirmation(Context context) {
		if (!TextUtils.isEmpty(confirm)) {
			try {
				JSONObject confirmConfiguration = new JSONObject(confirm);
				String groupId = confirmConfiguration.optString("groupid", null);
				if (!TextUtils.isEmpty(groupId) && ConfirmManager.isConfirmed(context, groupId)) {
					return false;
				} else {
					return true;
				}
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}


	public String getConfiguration() {
		return configuration;
	}

	/**
	 * Marks the action to receive cache updates under this id; these values are neither parcelled
	 * nor copied.
	 */
	public void setupCacheUpdates(UUID uuid) {
		cacheUUID = uuid;
		getCacheUpdates = true;
	}

	public boolean getCacheUpdates() {
		return getCacheUpdates;
	}

	public UUID getCacheUUID() {
		return cacheUUID;
	}

	/**
	 * Each build() hands out the current action and carries on with a fresh copy, so one builder
	 * can produce several independent actions.
	 */
	public static class Builder {

		private static final String TAG = Builder.class.getName();

		private Action action;

		public Builder() {
			action = new Action();
		}

		/**
		 * Non-view actions always get a null affinity. A view action without one gets the UI
		 * builder's default for its name, or DEFAULT when context is null.
		 */
		public Action build(Context context) {

			if (action.isView()) {
				if (action.affinity == null) {
					action.affinity = context != null ? UIBuilderFactory.getInstance(context).defaultViewAffinity(action.action) : ViewAffinity.DEFAULT;
				}
			} else {
				action.affinity = null;
			}

			try {
				return action;
			} finally {
				action = action.copy();
			}

		}

		public boolean buildAndHandle(Context context) {
			return build(context).handle(context);
		}

		/**
		 * Copies the plain fields only; origin action, origin affinity and cache settings stay as
		 * they were in this builder.
		 */
		public Builder fromAction(Action source) {
			action.action = source.action;
			action.parameter = source.parameter;
			action.title = source.title;
			action.configuration = source.configuration;
			action.content = source.content;
			action.confirm = source.confirm;
			action.selection = source.selection;
			action.affinity = source.affinity;
			action.extra = source.extra != null ? new Bundle(source.extra) : null;
			return this;
		}

		/**
		 * Only keys present in the JSON are applied, each resolved against content, and the key
		 * "config" maps to configuration. The selection is set from content whenever content is
		 * non-null, whatever the JSON contains.
		 */
		public Builder fromJson(Context context, JSONObject source, Content content) {
			if (source != null) {

				if (source.has("action")) {
					setAction(context, source.optString("action"), content);
				}
				if (source.has("parameter")) {
					setParameter(context, source.optString("parameter"), content);
				}
				if (source.has("content")) {
					setContent(context, source.optString("content"), content);
				}
				if (source.has("title")) {
					setTitle(context, source.optString("title"), content);
				}
				if (source.has("config")) {
					setConfiguration(context, source.optString("config"), content);
				}
				if (source.has("confirm")) {
					setConfirm(context, source.optString("confirm"), content);
				}
				if (source.has("affinity")) {
					setAffinity(context, source.optString("affinity"), content);
				}
				setSelection(content);
			}
			return this;
		}

		public Builder setConfirm(Context context, String confirm) {
			return setConfirm(context, confirm, null);
		}

		/**
		 * Accepts either a JSON object whose title, groupid, ok, cancel and message are resolved
		 * one by one, or plain text that is localized and used as the message. Empty resolved
		 * values become null, which JSONObject.put treats as removing the key. Nothing is stored
		 * unless a non-empty message results, so any earlier confirm stays in place.
		 */
		public Builder setConfirm(Context context, String confirm, Content content) {
			if (!TextUtils.isEmpty(confirm)) {
				JSONObject confirmJson = new JSONObject();
				String message;
				try {
					JSONObject confirmSource = new JSONObject(confirm);
					confirmJson.put("title", getValueOrNull(context, confirmSource.optString("title"), content));
					confirmJson.put("groupid", getValueOrNull(context, confirmSource.optString("groupid"), content));
					confirmJson.put("ok", getValueOrNull(context, confirmSource.optString("ok"), content));
					confirmJson.put("cancel", getValueOrNull(context, confirmSource.optString("cancel"), content));
					message = getValueOrNull(context, confirmSource.optString("message"), content);
				} catch (JSONException e) {
					message = ValueResolver.localize(confirm);
				}
				if (!TextUtils.isEmpty(message)) {
					try {
						confirmJson.put("message", message);
					} catch (JSONException e) {
						Log.e(TAG, "Could not set confirm message", e);
						return this;
					}
					action.confirm = confirmJson.toString();
				}
			}
			return this;
		}

		/**
		 * Turns empty resolutions into null so that optional keys drop out of the confirm JSON.
		 */
		private String getValueOrNull(Context context, String value, Content content) {
			String result = ValueResolver.getValue(context, value, content);
			return TextUtils.isEmpty(result) ? null : result;
		}

		public Builder setOriginAction(Action originAction) {
			this.action.originAction = originAction;
			return this;
		}

		public Builder setOriginAffinity(ViewAffinity originAffinity) {
			this.action.originAffinity = originAffinity;
			return this;
		}

		public ViewAffinity getAffinity() {
			return action.affinity;
		}

		public Builder setAction(String action) {
			this.action.action = action;
			return this;
		}

		public Builder setAction(Context context, String action, Content content) {
			return setAction(ValueResolver.getValue(context, action, content));
		}

		public Builder setParameter(String parameter) {
			this.action.parameter = parameter;
			return this;
		}

		public Builder setTitle(String title) {
			action.title = title;
			return this;
		}

		public Builder setTitle(Context context, String title, Content content) {
			return setTitle(ValueResolver.getValue(context, title, content));
		}

		public Builder setParameter(Context context, String parameter, Content content) {
			return setParameter(ValueResolver.getValue(context, parameter, content));
		}

		public Builder setConfiguration(String configuration) {
			this.action.configuration = configuration;
			return this;
		}

		public Builder setConfiguration(Context context, String configuration, Content content) {
			return setConfiguration(ValueResolver.getValue(context, configuration, content));
		}

		public Builder setContent(String content) {
			action.content = content;
			return this;
		}

		public Builder setContent(Context context, String content, Content from) {
			return setContent(ValueResolver.getValue(context, content, from));
		}

		/**
		 * Stores the content's JSON form; a conversion failure is logged and leaves the previous
		 * content in place.
		 */
		public Builder setContent(Content content) {
			if (content != null) {
				try {
					action.content = content.toJson().toString();
				} catch (JSONException e) {
					Log.e(TAG, "Could not convert content to json");
				} catch (UnsupportedOperationException e) {
					Log.e(TAG, "Could not convert selection to json");
				}
			}
			return this;
		}

		public Builder setContent(ContentList content) {
			if (content != null) {
				action.content = content.toJsonArray().toString();
			}
			return this;
		}

		public Builder setSelection(String selection) {
			this.action.selection = selection;
			return this;
		}

		/**
		 * Same conversion as setContent(Content), but stored as the selection.
		 */
		public Builder setSelection(Content selection) {
			if (selection != null) {
				try {
					action.selection = selection.toJson().toString();
				} catch (JSONException e) {
					Log.e(TAG, "Could not convert selection to json");
				} catch (UnsupportedOperationException e) {
					Log.e(TAG, "Could not convert selection to json");
				}
			}
			return this;
		}

		public Builder setAffinity(ViewAffinity affinity) {
			this.action.affinity = affinity;
			return this;
		}

		/**
		 * Case-insensitive: "detail" becomes DETAIL through US-locale upper-casing. Empty or
		 * unknown names leave the current affinity untouched.
		 */
		public Builder setAffinity(String affinity) {
			if (!TextUtils.isEmpty(affinity)) {
				try {
					this.action.affinity = ViewAffinity.valueOf(affinity.toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Invalid view affinity", e);
				}
			}
			return this;
		}

		public Builder setAffinity(Context context, String affinity, Content content) {
			return setAffinity(ValueResolver.getValue(context, affinity, content));
		}

		public Builder setExtra(Bundle extra) {
			this.action.extra = extra;
			return this;
		}

		/**
		 * Overwrites title, action, parameter, configuration and content with whatever the
		 * binding's values resolve to. The title falls back to the binding's source when no
		 * explicit title is set, and HTML markup is stripped when the source has html set to true.
		 */
		public Builder fromBinding(Context context, Binding binding, Content content) {
			if (binding.getTitle() != null) {
				action.title = ValueResolver.getValue(context, binding.getTitle(), content);
			} else {
				action.title = ValueResolver.getValue(context, binding.getSource(), content);
			}
			if (!TextUtils.isEmpty(action.title) && binding.getSource().optBoolean("html", false)) {
				action.title = Html.fromHtml(action.title).toString();
			}

			action.action = ValueResolver.getValue(context, binding.getAction(), content);
			action.parameter = ValueResolver.getValue(context, binding.getParameter(), content);
			action.configuration = ValueResolver.getValue(context, binding.getConfig(), content);
			action.content = ValueResolver.getValue(context, binding.getContent(), content);

			String affinity = binding.getAffinity();
			if (!TextUtils.isEmpty(affinity)) {
				try {
					action.affinity = ViewAffinity.valueOf(affinity.toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Invalid view affinity", e);
				}
			}

			// Selection and confirm are set last, through the same setters the JSON path uses.
			setSelection(content);

			setConfirm(context, binding.getConfirm(), content);

			return this;
		}

	}
}
