/*
 * Shows one text taken from the fragment's content, with configurable alignment, font and color, a
 * menu item that cycles the text size, and a plain-text share intent. loadConfiguration reads the
 * alignment, font and color keys and the content string and refreshes the share intent; it runs in
 * onCreate and again in onCreateView and onGroupChanged. onCreateView then applies the theme,
 * which records the themed size as originalTextSize, and fills the view. toggleFontSize scales
 * from that recorded size, so applyTheme must have run before the first toggle.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

/**
 * @dynapp.fragment
 * @dynapp.fragment.description A Fragment that contains a simple text
 * @dynapp.fragment.configuration
 *  JSONNumber textAlignment: If the text should be aligned to the left, center or right.
 *    <p>
 *    0: left alignment
 *    1: center alignment
 *    2: right alignment
 * @dynapp.fragment.content
 *  String string: The text
 */
public class TextFragment extends DynappShareableFragment {
  private static final String TAG = TextFragment.class.getSimpleName();

  /**
   * The numbers are the states of the modulo-3 cycle in toggleFontSize.
   */
  private static final int NORMAL = 1;
  private static final int SMALLER = 0;
  private static final int LARGER = 2;

  private String content;
  /**
   * 0 left, 1 center, 2 right; updateContent treats any other value as left.
   */
  private int textAlignment = 0;
  private TextView textView;
  private View scrollView;
  private float originalTextSize;
  /**
   * Starting at NORMAL makes the first toggle go to LARGER.
   */
  private int textSize = NORMAL;
  private String textColor;
  private String textFont;

  private void updateContent() {
    textView.setText(content);

    switch (textAlignment) {
      case 1: // Center
        textView.setGravity(Gravity.CENTER);
        break;
      case 2: // Right
        textView.setGravity(Gravity.RIGHT);
        break;
      default: // Left
        textView.setGravity(Gravity.LEFT);
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.text, menu);
  }

  @Override
  protected void updateShareIntent() {
    // The shared text is the current content field, so loadConfiguration reads content before it
    // calls this.
    Intent intent = new Intent();

    intent.setAction(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, content);

    if (getActivity() instanceof DynappActivity) {
      DynappActivity activity = (DynappActivity)getActivity();

      String title = activity.getCurrentTitle();

      // The activity's title becomes the subject only when it is non-empty.
      if (title != null && title.length() > 0) {
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
      }
    }

    setShareIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    // Header or footer instances leave the size item to the superclass, matching onCreateView,
    // which enables the options menu only outside headers and footers.
    if (!isHeaderFooter() && R.id.textSize == item.getItemId()) {
      toggleFontSize();
      consumed = true;
    } else {
      consumed = super.onOptionsItemSelected(item);
    }

    return consumed;
  }

  private void toggleFontSize() {
    // Example: from NORMAL (1) a press gives LARGER (2), then SMALLER (0), then NORMAL again; with
    // originalTextSize 40 px the sizes are 60, 30, then 40.
    textSize = (textSize + 1) % 3;

    switch (textSize) {
      case SMALLER:
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(originalTextSize * 0.75));
        break;
      case LARGER:
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(originalTextSize * 1.5));
        break;
      default: // NORMAL
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        break;
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);

    View textView = inflater.inflate(R.layout.text, (ViewGroup)v.findViewById(R.id.content), true);
    scrollView = textView.findViewById(R.id.scrollView);
    this.textView = (TextView)textView.findViewById(R.id.text);

    // Configuration supplies textFont and textColor for applyTheme, which must measure the size
    // after the font is set.
    loadConfiguration();
    applyTheme();
    updateContent();

    if (!isHeaderFooter()) {
      setHasOptionsMenu(true);
    }

    return addHeaderAndFooter(v);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    loadConfiguration();
  }

  private void loadConfiguration() {
    JSONObject configuration = getConfiguration();

    if (configuration != null) {
      textAlignment = configuration.optInt("textAlignment", 0);
      textFont = configuration.optString("font", "textView");
      // Both keys default to "textView"; if configuration is null the fields keep their values and
      // applyTheme falls back to "textView" for null or empty ones.
      textColor = configuration.optString("textcolor", "textView");
    }

    Object object = getContent();

    if (object != null) {
      // With null content the previous text is kept.
      content = object.toString();
    }

    updateShareIntent();
  }

  private void applyTheme() {
    Theme theme = ThemeBuilder.getInstance(getActivity());

    theme.setBackgroundColor(getActivity(), scrollView, "textViewBackground");

    if (theme.hasColor("textView")) {
      textView.setTextColor(theme.getColor("textView"));
    }

    textColor = TextUtils.isEmpty(textColor) ? "textView" : textColor;
    textFont = TextUtils.isEmpty(textFont) ? "textView" : textFont;

    theme.setFont(textView, textFont);
    textView.setTextColor(theme.getColor(textColor));

    // Read after the themed font is applied, so it is the base size for every step; each
    // applyTheme call re-reads it from the view, while textSize keeps its current step.
    originalTextSize = textView.getTextSize();
  }

  @Override
  public void onGroupChanged(String group) {
    super.onGroupChanged(group);

    // Configuration and content are reloaded before the text and theme are refreshed.
    loadConfiguration();
    updateContent();
    applyTheme();
  }

  public static class Creator implements ViewCreator {
    @Override
    public TextFragment create(Action action) {
      return prepareFragment(new TextFragment(), action);
    }
    @Override
    public ViewAffinity defaultAffinity() {
      return ViewAffinity.DETAIL;
    }
  }
}
