/*
 * Hosts, inside a dialog with no title, whatever fragment the UI builder creates for the Action
 * passed in the arguments. In onCreate the dialog registers with DataProvider under a random group
 * id, and onDestroy removes that group. A change in the group triggers reloadContent, which swaps
 * in a freshly built child fragment. The Creator stores the Action under the same "action" key
 * that onCreate reads.
 */
package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DialogCreator;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UIBuilder;
import se.lanteno.dynapp.UIBuilderFactory;

public class WrapperDialogFragment extends DialogFragment implements OnGroupChanged {
	private static final String TAG = WrapperDialogFragment.class.getSimpleName();
	private Action action;
	private boolean shouldDismissOnResume;
	private final String fragmentTag = TAG + ".content";
	/**
	 * A random id per instance, so each dialog has its own DataProvider group to register and
	 * remove.
	 */
	private final String group = UUID.randomUUID().toString();
	private DataProvider dataProvider;
	
	@Override
	public void onGroupChanged(String group) {
		reloadContent();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Dynapp_Light_Dialog);
		// Registers for group changes before the action is read. A change signal calls
		// reloadContent, which relies on the action field.
		DataProvider.register(getActivity(), this, group);
		action = getArguments().getParcelable("action");		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DataProvider.remove(getActivity(), group);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wrapper_dialog_fragment, container, true);
		View view = parent.findViewById(R.id.wrapperContainer);
		FragmentManager manager = getChildFragmentManager();
		// Builds content only when the child manager holds no fragment under the fixed tag, so a
		// child restored after recreation is not replaced by a duplicate.
		if(manager.findFragmentByTag(fragmentTag) == null)
		{
			reloadContent();
		}		
		// Returns the inner wrapperContainer rather than the inflated parent.
		return view;
	}
	
	private void reloadContent()
	{
		FragmentManager manager = getChildFragmentManager();
		UIBuilder uiBuilder = UIBuilderFactory.getInstance(getActivity());
		Fragment fragment = uiBuilder.createFragment(action);
		FragmentTransaction transaction = manager.beginTransaction();
		// When the builder returns null, the transaction still commits but changes nothing, and
		// the previous child stays in place.
		if(fragment != null)
		{
			transaction.replace(R.id.wrapperContainer, fragment, fragmentTag);
		}
		transaction.commit();
	}

	public static class Creator implements DialogCreator {
		@Override
		public WrapperDialogFragment create(Action action) {
			WrapperDialogFragment fragment = new WrapperDialogFragment();
			Bundle args = new Bundle();
			args.putParcelable("action", action);
			// Passing the Action through the arguments lets onCreate read it again when the
			// framework recreates the dialog.
			fragment.setArguments(args);
			return fragment;
		}
	}

}
