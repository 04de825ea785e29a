package se.lanteno.dynapp.binder;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a rule for how to handle links pressed in HTML text. This rule creates menu board actions
 * to execute by the App.
 */
public class RouteRule {

    /**
     * Class comment: one configured rule; the action is the rule object without its "pattern" key.
     */
    private final Pattern pattern;
    private JSONObject action;

    public RouteRule(JSONObject rule) throws JSONException, PatternSyntaxException {
        this.pattern = Pattern.compile(rule.getString("pattern"));
        // Works on a copy, so removing "pattern" does not change the configuration object.
        this.action = new JSONObject(rule.toString());
        this.action.remove("pattern");
    }

    /**
     * Check if the specified link matches this rules link pattern.
     *
     * @param link The link to check if it matches this RouteRules rule.
     * @return True if this rule's pattern matches the supplied link
     */
    public boolean matches(String link) {
        // The whole link must match, not only part of it.
        return pattern.matcher(link).matches();
    }

    public JSONObject getAction() {
        return action;
    }
}
