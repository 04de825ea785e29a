package se.lanteno.dynapp;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Describes one bound view: which view and attribute to fill, where its value comes from, and what
 * acting on it does. Descriptor fields that are absent stay null, except source, which is never
 * null when read from JSON.
 */
public class Binding {
	private final String attribute;
	private final String view;
    public static final String DEFAULT_VIEW_ATTRIBUTE = "value";
    public static final String VALUE = "value";
	private JSONObject source;
	private JSONObject action;
    private JSONObject parameter;
    private final Set<String> requireKeys;

    /**
     * Empty strings, not null, when the descriptor omits affinity or requirevalues, since
     * optString defaults to "".
     */
    private String affinity, requireValues, confirm;

    private JSONObject content, title, config;
    /**
     * Construct a new binding.
     *
     * @param viewId id of the view to bind, optionally followed by ':' and the
     *               attribute to bind, such as 'view:tooltip'.
     * @param source descriptor of the value source
     * @param action descriptor of the action
     * @param parameter descriptor of the action parameter
     */
	public Binding(String viewId, JSONObject source, JSONObject action, JSONObject parameter) {
		// The attribute defaults to "value" when the id has no ':'. For example "name:tooltip"
		// gives view "name" and attribute "tooltip", while "name" gives view "name" and attribute
		// "value".
		this.attribute = resolveAttribute(viewId);
		this.view = resolveView(viewId);
		this.source = source;
		this.action = action;
        this.parameter = parameter;
        // This constructor never reads requirevalues, so the required key set is always empty
        // here.
        this.requireKeys = Collections.emptySet();
	}

	private String resolveAttribute(String view) {
		// Splits at the first ':' only, so "a:b:c" yields attribute "b:c".
		return view != null && view.contains(":") ? view.substring(view.indexOf(":") + 1) : VALUE;
	}
	private String resolveView(String view) {
		return view != null && view.contains(":") ? view.substring(0, view.indexOf(":")) : view;
	}
    /**
     * Reads a binding descriptor. A binding descriptor specifies a UI artifact that is to be bound
     * along with it's source. It may optionally state a specific attribute if the view is complex.
     *
     * ui artifact id optionally concatenated with a specific annotation. <br>
     * 'view' : The view id of the Button<br>
     * 'view:text' : The text property in a labeled view.<br>
     * 'view:tooltip' : The tooltip for this particular view.
     *
     */
	public Binding(JSONObject binding) {
		String view = binding.optString("view");
		this.attribute = resolveAttribute(view);
		this.view = resolveView(view);
        this.affinity = binding.optString("affinity");
        this.requireValues = binding.optString("requirevalues");
        this.requireKeys = parseRequireKeys(this.requireValues);
        // A descriptor field may be a JSON object or a plain string. A string makes getJSONObject
        // throw, and it is then converted from the string form instead.
        if(binding.has("source")) {
			try {
				this.source = binding.getJSONObject("source");
			} catch (JSONException e) {
				String oldStyleValue = binding.optString("source");
				this.source = ValueResolver.convertSourceFormat(oldStyleValue);
			}
		} else {
			// Defaults to an empty object so that callers of getSource never see null from this
			// constructor.
			this.source = new JSONObject();
		}
        // Null rather than "" when absent, so a null check tells whether a confirmation was
        // requested.
        this.confirm = binding.optString("confirm", null);

		if(binding.has("action")) {
			try {
				this.action = binding.getJSONObject("action");
			} catch (JSONException e) {
				String oldStyleValue = binding.optString("action");
				this.action = ValueResolver.convertSourceFormat(oldStyleValue);
			}
		}

        if(binding.has("parameter")) {
            try {
                this.parameter = binding.getJSONObject("parameter");
            } catch (JSONException e) {
                String oldStyleValue = binding.optString("parameter");
                this.parameter = ValueResolver.convertSourceFormat(oldStyleValue);
            }
        }

        if(binding.has("config")) {
            try {
                this.config = binding.getJSONObject("config");
            } catch (JSONException e) {
                String oldStyleValue = binding.optString("config");
                this.config = ValueResolver.convertSourceFormat(oldStyleValue);
            }
        }

        if(binding.has("content")) {
            try {
                this.content = binding.getJSONObject("content");
            } catch (JSONException e) {
                String oldStyleValue = binding.optString("content");
                this.content = ValueResolver.convertSourceFormat(oldStyleValue);
            }
        }

        if(binding.has("title")) {
            try {
                this.title = binding.getJSONObject("title");
            } catch (JSONException e) {
                String oldStyleValue = binding.optString("title");
                this.title = ValueResolver.convertSourceFormat(oldStyleValue);
            }
        }
	}
    /**
     * Splits on "||" and "&&" alike, so "a||b&&c" gives {a, b, c}; which operator joined the keys
     * is lost.
     */
    private Set<String> parseRequireKeys(String requirevalues) {
        if(TextUtils.isEmpty(requirevalues)) {
            return Collections.emptySet();
        }
        return SetUtil.with(requirevalues.split("(\\|\\||\\&\\&)"));
    }

	public String getView() {
		return view;
	}

	public String getViewAttribute() {
		return attribute;
	}

	/**
	 * True whenever the descriptor named an attribute other than "value".
	 */
	public boolean isAttributeBinding() {
		return !DEFAULT_VIEW_ATTRIBUTE.equals(attribute);
	}

	public JSONObject getSource() {
		return source;
	}

	public JSONObject getAction() {
		return action;
	}

    public JSONObject getParameter() {
        return parameter;
    }

    public JSONObject getContent() {
        return content;
    }

    public JSONObject getTitle() {
        return title;
    }

    public JSONObject getConfig() {
        return config;
    }

    public String getAffinity() {
        return affinity;
    }
    public String getRequireValues() {
        return requireValues;
    }
    public Set<String> requireKeys() {
        return requireKeys;
    }

    public String getConfirm() {
        return confirm;
    }
}
