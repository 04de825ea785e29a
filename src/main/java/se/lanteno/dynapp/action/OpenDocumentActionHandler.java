/*
 * Opens a document named by the action parameter. If the DataProvider does not have it,
 * checkedHandle shows an OpenDocumentProgressDialogFragment, given the parameter as server path
 * and the title as file name. Otherwise it views the local copy through the app's
 * DataItemContentProvider, with a MIME type guessed from the file extension.
 */
package se.lanteno.dynapp.action;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.dialog.OpenDocumentProgressDialogFragment;
import se.lanteno.dynapp.util.SetUtil;
import se.lanteno.dynapp.util.UIUtil;

public class OpenDocumentActionHandler extends BaseActionHandler {
	public static final String OPEN_DOCUMENT = "opendocument";
	private static final String TAG = OpenDocumentActionHandler.class.getSimpleName();

	private static final Set<String> supportedActions = SetUtil.with(OPEN_DOCUMENT);

	@Override
	protected boolean checkedHandle(Context context, Action action) {
		boolean ok;
		DataProvider dataProvider = new DataProvider(context);
		if (!dataProvider.available(action.getParameter())) {
			ok = showOpenDocumentDialog(context, action.getParameter(), action.getTitle());
		} else {
			// Holds only the file extension: docs/report.pdf gives pdf, which MimeTypeMap maps to
			// application/pdf.
			String path = MimeTypeMap.getFileExtensionFromUrl(action.getParameter());
			Uri contentProviderUri = Uri.parse("content://" + context.getPackageName() + ".DataItemContentProvider/" + action.getParameter());

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path);
			intent.setDataAndType(contentProviderUri, mimeType);

			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				// When no viewer exists, the alert names the file and, if known, its MIME type in
				// parentheses; an unknown type adds an empty string.
				alert.setMessage(context.getString(R.string.can_not_open_file, action.getParameter(), mimeType != null ? "(" + mimeType + ")" : ""));
				alert.setTitle(R.string.oops);
				alert.setCancelable(true);
				alert.create().show();
			}
			// The action counts as handled even when only the alert was shown.
			ok = true;
		}
		return ok;
	}

	@Override
	public Set<String> supportedActions() {
		return supportedActions;
	}

	private boolean showOpenDocumentDialog(Context context, String serverPath, String fileName) {
		boolean ok;
		// The dialog needs a FragmentActivity to be presented, so any other context gives false.
		if (!(context instanceof FragmentActivity)) {
			Log.e(TAG, "Non activity context can not open document");
			ok = false;
		} else {
			DialogFragment progress = OpenDocumentProgressDialogFragment.newInstance(serverPath, fileName);
			UIUtil.presentDialog((FragmentActivity) context, progress);
			ok = true;
		}
		return ok;
	}
}
