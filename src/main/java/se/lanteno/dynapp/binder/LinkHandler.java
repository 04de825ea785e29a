/*
 * Turns the URL spans of HTML text into clickable spans that, when tapped, find the first
 * configured route rule whose pattern matches the whole link and run that rule's action, with the
 * link given as content. The rules come from the config file named by the "linkhandler" key of
 * root.json. They are loaded when the handler is built and again each time its data group changes.
 * A single instance is kept for the process, and it holds the application context rather than the
 * caller's.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;

/**
 * Handles <a> clicks in HTML text and creates menu board actions for them.
 */
public class LinkHandler implements OnGroupChanged {

    private static final String TAG = LinkHandler.class.getSimpleName();
    /**
     * Created by the first call to instance() and reused afterwards, so every TextView shares one
     * rule list.
     */
    private static LinkHandler instance;
    /**
     * Random id for this instance, used both to register for change broadcasts and to build the
     * DataProvider, so the rules reload when this group's data changes.
     */
    private final String group = UUID.randomUUID().toString();
    private final Context context;
    /**
     * Null until a config has loaded, or after a load fails; getAction then matches nothing and
     * each click is only logged.
     */
    private List<RouteRule> rules;

    private LinkHandler(Context context) {
        this.context = context.getApplicationContext();
        // Registers before the first load, so a change that arrives after construction triggers
        // loadUpdate again.
        GroupChangeBroadcast.register(this.context, this, group);
        loadUpdate();
    }

    public static LinkHandler instance(Context context) {
        if (instance == null) {
            instance = new LinkHandler(context);
        }
        return instance;
    }

    /**
     * An IOException clears the rules without logging, while a JSONException clears them and logs;
     * in both cases no link is handled until the next successful load.
     */
    private void loadUpdate() {
        try {
            update();
        } catch (IOException e) {
            rules = null;
        } catch (JSONException e) {
            rules = null;
            Log.e(TAG, "Invalid configuration", e);
        }
    }

    private void update() throws IOException, JSONException {
        DataProvider provider = new DataProvider(context, group);
        JSONObject root = new JSONObject(provider.getString("root.json"));

        // Without a "linkhandler" key, rules keeps whatever the previous load set.
        if (root.has("linkhandler")) {
            String linkHandler = root.getString("linkhandler");
            JSONObject config = new JSONObject(provider.getString(linkHandler));
            rules = parseRules(config);
        }
    }

    /**
     * A missing "rules" array throws out of here and the caller clears every rule. A single bad
     * entry, with bad JSON or an invalid regex, is only logged and skipped, so patterns ".*a" and
     * "[" yield one rule.
     */
    private List<RouteRule> parseRules(JSONObject config) throws JSONException {
        JSONArray rules = config.getJSONArray("rules");
        List<RouteRule> routeRules = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            try {
                routeRules.add(new RouteRule(rule));
            } catch (JSONException e) {
                Log.e(TAG, "Invalid configuration", e);
            } catch (PatternSyntaxException e) {
                Log.e(TAG, "Invalid configuration", e);
            }
        }
        return routeRules;
    }

    /**
     * Redirects all links in this TextView to clicks that create actions for the App.
     *
     * @param textView The TextView that contains link content. The text has to be spanned text
     *                 with URLSpans, for example parsed Html.
     */
    public void redirectLinks(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            // Span positions are read from the original text, which still holds the URLSpans after
            // they are removed from the copy.
            URLSpan[] urls = spanned.getSpans(0, spanned.length(), URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan span : urls) {
                // The URLSpan is removed so the range carries only the new span and one click is
                // handled once.
                style.removeSpan(span);
                DynappLinkSpan smartSpan = new DynappLinkSpan(span.getURL(), this);
                style.setSpan(smartSpan, spanned.getSpanStart(span), spanned.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The builder is a copy, so the view only sees the redirected spans once the text is
            // set again.
            textView.setText(style);
        }
    }

    /**
     * Redirects a link, creates an Action and when applicable sends it to the App.
     *
     * @param context The current Context
     * @param link    The url/link to test
     */
    public void redirectLink(Context context, String link) {
        JSONObject action = getAction(link);
        if (action == null) {
            Log.e(TAG, "Could not handle link: " + link);
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("url", link);
                // The rule's action JSON is built against content holding only {"url": link}, so
                // actions can refer to the clicked link.
                new Action.Builder().fromJson(context, action, new JSONContent(object)).buildAndHandle(context);
            } catch (JSONException e) {
                Log.e(TAG, "Could not handle link: " + link, e);
            }
        }
    }

    /**
     * Implementation for {@link OnGroupChanged}.
     *
     * @param group The group of the available data that changed
     */
    @Override
    public void onGroupChanged(String group) {
        loadUpdate();
    }

    /**
     * Rules are tried in config order and the first full match wins, so a broad pattern placed
     * early hides later rules.
     */
    private JSONObject getAction(String link) {
        JSONObject action = null;
        if (rules != null) {
            for (RouteRule rule : rules) {
                if (rule.matches(link)) {
                    action = rule.getAction();
                    break;
                }
            }
        }
        return action;
    }

    /**
     * Keeps only the URL and the handler; the click uses the clicked view's context rather than
     * the stored application context.
     */
    private static class DynappLinkSpan extends ClickableSpan {

        private final LinkHandler redirector;
        private final String url;

        DynappLinkSpan(String url, LinkHandler redirector) {
            this.redirector = redirector;
            this.url = url;
        }

        /**
         * Performs the click action associated with this span.
         *
         * @param widget The clicked view
         */
        @Override
        public void onClick(View widget) {
            redirector.redirectLink(widget.getContext(), url);
        }
    }

}
