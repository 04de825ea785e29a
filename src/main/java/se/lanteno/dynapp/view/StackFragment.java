/*
 * Builds a vertical stack of child fragments from the "stack" array in the action's configuration.
 * onCreate restores the tag list saved by onSaveInstanceState and then reads the array.
 * onCreateView inflates the stack layout and calls addFragments, which pairs each array index with
 * a tag, reuses a child fragment still registered under that tag, and otherwise creates one
 * through the UI builder. The transactionTags list is the shared state: its position i belongs to
 * stack entry i. onGroupChanged removes every tagged child, clears the tags and rebuilds from a
 * freshly loaded configuration.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

/**
 * @dynapp.fragment
 * @dynapp.fragment.description A Fragment that contains multiple Dynapp Fragments that are stacked vertically
 * @dynapp.fragment.configuration
 * JSONArray stack: The stack of views
 *  The Stack Array is made up of JSONObjects with the keys:
 *    String action: The action to trigger in this element
 *    String content or config or parameter: available content depending on action type
 * 
 * @dynapp.fragment.content
 *  See the available content for each stacked view for more information
 */
public class StackFragment extends DynappBaseFragment {
  private static final String TAG = StackFragment.class.getSimpleName();

  /**
   * Bundle key under which the tag list survives recreation, stored as a Serializable ArrayList.
   */
  public static final String TRANSACTION_TAGS = "transactionTags";

  private JSONArray stack = null;

  /**
   * Child fragment tag per stack entry, indexed like stack; an index past the list's size means no
   * tag has been assigned to that entry yet.
   */
  private ArrayList< String> transactionTags = new ArrayList<String>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The cast is unchecked because getSerializable returns Object; on first creation the bundle
    // is null and the empty list is kept.
    @SuppressWarnings("unchecked")
    ArrayList<String> oldTags = savedInstanceState != null ?
        (ArrayList<String>)savedInstanceState.getSerializable(TRANSACTION_TAGS) : null;

    if (oldTags != null) {
      transactionTags = oldTags;
    }

    // Loading here, before onCreateView, makes stack ready when addFragments runs.
    loadConfiguration();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable(TRANSACTION_TAGS, transactionTags);
    super.onSaveInstanceState(outState);
  }

  private void loadConfiguration() {
    DataProvider dataProvider = new DataProvider(getActivity(), contentGroup);
    try {
        // On any failure stack keeps its previous value, null until a load succeeds, and
        // addFragments then adds nothing.
        stack = getDynappAction().getConfiguration(dataProvider).getJSONArray("stack");
    } catch (Exception e) {
      Log.e(TAG, "Failed to load configuration", e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Attaching into the base layout's content view puts stackContainer in place before children
    // are added to it.
    inflater.inflate(R.layout.stack, (ViewGroup)v.findViewById(R.id.content), true);
    addFragments();

    return addHeaderAndFooter(v);
  }


  private void addFragments() {
    if (stack != null) {
      for (int i = 0; i < stack.length(); i++) {
        try {
          // Example: three entries and two saved tags make entries 0 and 1 look up their saved
          // fragments, while entry 2 gets a new UUID appended at index 2.
          String transactionTag = transactionTags.size() > i ? transactionTags.get(i) : null;
          Fragment f = null;

          if (transactionTag != null) {
            f = getChildFragmentManager().findFragmentByTag(transactionTag);
          } else {
            transactionTag = UUID.randomUUID().toString();
            // The tag is appended before the entry is parsed, so a malformed entry still holds its
            // index and later entries stay aligned.
            transactionTags.add(transactionTag);
          }

          // A saved tag that no longer finds a fragment is treated like a new one: the child is
          // created again under the same tag.
          if (f == null) {
            JSONObject action = stack.getJSONObject(i);
            String type = action.getString("action");
            // Falls back from "parameter" to "config" to "content", then to optString's default.
            String parameter = action.optString("parameter",
                action.optString("config", action.optString("content")));

            addView(R.id.stackContainer, type, parameter, transactionTag);
          }

        } catch (JSONException e) {
          Log.e(TAG, "Unable to add view " + stack.opt(i), e);
        }
      }
    }
  }

  private void removeFragments() {
    FragmentManager fm = getChildFragmentManager();

    for (String tag : transactionTags) {
      Fragment f = fm.findFragmentByTag(tag);

      if (f != null) {
        // Each removal is its own transaction, and tags whose fragment is gone are skipped.
        fm.beginTransaction().remove(f).commit();
      }
    }

    // Clearing makes the next addFragments treat every entry as new.
    transactionTags.clear();
  }

  private void addView(int target, String action, String content, String id) {
    UIBuilder factory = UIBuilderFactory.getInstance(getActivity());
    Fragment f = factory.createFragment(action, content, null, ViewAffinity.CONTAINED);

    // A null result from createFragment adds nothing.
    if (f != null) {
      // The tag is recorded by addFragments at the entry's index, so entries keep their saved indexes.

      FragmentManager fm = getChildFragmentManager();
      // commit schedules the transaction rather than running it immediately.
      fm.beginTransaction().add(target, f, id).commit();
    }
  }

  @Override
  public void onGroupChanged(String tag) {
    // Removal runs first so the old tags are dropped before addFragments assigns new ones.
    removeFragments();
    loadConfiguration();
    addFragments();
  }

  public static class Creator implements ViewCreator {
    @Override
    public StackFragment create(Action action) {
      return prepareFragment(new StackFragment(), action);
    }
    @Override
    public ViewAffinity defaultAffinity() {
      return ViewAffinity.CONTAINED;
    }
  }
}
