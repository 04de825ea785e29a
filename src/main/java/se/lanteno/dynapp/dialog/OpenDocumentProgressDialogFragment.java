/*
 * Shows an indeterminate progress dialog while a document is fetched, then opens it. onCreate
 * starts the QuickUpdate service with this fragment as its DataChangeListener. The service reports
 * through refresh, which checks availability with a DataProvider and then fires an opendocument
 * action or shows an error toast. Cancelling sets a flag, so a later refresh does nothing.
 */
package se.lanteno.dynapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataChangeListener;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.QuickUpdate;
import se.lanteno.dynapp.R;

public class OpenDocumentProgressDialogFragment extends DialogFragment implements DataChangeListener {

    private static final String DATA_ITEM = "dataItem";

    private static final String TITLE = "title";

    private String dataItem;

    private String title;

    private boolean canceled = false;

    public static OpenDocumentProgressDialogFragment newInstance(String dataItem, String title) {
        Bundle args = new Bundle();
        args.putString(DATA_ITEM, dataItem);
        args.putString(TITLE, title);

        OpenDocumentProgressDialogFragment f = new OpenDocumentProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataItem = getArguments().getString(DATA_ITEM);
        title = getArguments().getString(TITLE);

        // This runs in every onCreate, so a recreated fragment starts the service again.
        getActivity().startService(
                QuickUpdate.intent(getActivity(), dataItem, this));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(getResources().getString(R.string.opening_format, dataItem));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The flag is needed because the service may still call refresh after the dialog
                // is gone.
                OpenDocumentProgressDialogFragment.this.canceled = true;
                dismiss();
            }
        });
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * A progress of -1 goes straight to the error toast. Any other value opens the document only
     * if the provider now reports it available; otherwise the toast is shown too. Without an
     * activity nothing is shown and the fragment only dismisses.
     */
    @Override
    public void refresh(int progress, String id) {
        if (canceled) {
            return;
        }

        if (getActivity() != null) {
            if (progress != -1) {
                DataProvider dataProvider = new DataProvider(getActivity());
                if (dataProvider.available(dataItem)) {
                    new Action.Builder()
                            .setAction("opendocument")
                            .setParameter(dataItem)
                            .setTitle(title)
                            .buildAndHandle(getActivity());
                    // The return keeps the final dismiss from running a second time.
                    dismiss();
                    return;
                }
            }
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.unable_to_open_document),
                    Toast.LENGTH_LONG)
                    .show();

        }

        dismiss();
    }
}
