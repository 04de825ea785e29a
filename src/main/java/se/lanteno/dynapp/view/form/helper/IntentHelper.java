/*
 * Starts an activity for result from a FragmentActivity and sends the result to a callback instead
 * of the activity's own onActivityResult. startActivityForResult builds an IntentDelegateFragment
 * that holds the intent, request code and listener, then adds it with a transaction that has no
 * view. When the fragment attaches it launches the intent. When the result arrives it hands the
 * result on and removes itself, so each delegate serves one request.
 */
package se.lanteno.dynapp.view.form.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public class IntentHelper {

    private static final String TAG = IntentHelper.class.getSimpleName();

    public static class IntentDelegateFragment extends Fragment {

        private OnResultListener listener;
        private Intent intent;
        private int requestCode;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (listener != null && intent != null) {
                // The Fragment's own startActivityForResult is called so that the result returns
                // to this fragment's onActivityResult rather than to the activity.
                super.startActivityForResult(intent, requestCode);
            } else {
                // Without a listener or intent there is nothing to launch, so the fragment removes
                // itself at once.
                retire();
            }
        }

        private void retire() {
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // A result whose code differs from the stored one goes to the default Fragment
                // handling and never reaches the listener.
                if (listener != null && requestCode == this.requestCode) {
                    listener.onActivityResult(requestCode, resultCode, data);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } finally {
                // This runs in finally, so the fragment is removed even if the listener throws.
                retire();
            }
        }
    }

    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static IntentDelegateFragment create(Intent intent, int requestCode, OnResultListener listener) {
        IntentDelegateFragment fragment = new IntentDelegateFragment();
        fragment.intent = intent;
        fragment.requestCode = requestCode;
        fragment.listener = listener;
        return fragment;
    }

    public static void startActivityForResult(FragmentActivity activity, Intent intent, int requestCode, OnResultListener listener) {
        startActivityForResult(activity, intent, requestCode, listener, false);
    }

    public static void startActivityForResult(FragmentActivity activity, Intent intent, int requestCode, OnResultListener listener, boolean allowStateLoss) {
        // If any of these is null, no fragment is added and only a warning is logged.
        if (activity != null && intent != null && listener != null) {
            IntentDelegateFragment fragment = create(intent, requestCode, listener);
            FragmentManager fragManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
            fragmentTransaction.add(fragment, "intentDelegate");
            if (allowStateLoss) {
                // This permits adding the delegate after the activity's state is saved, but the
                // add may be lost if the activity is restored.
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
        } else {
            Log.w(TAG, "No point in continuing with insufficient parameters");
        }
    }
}
