package se.lanteno.dynapp.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.DialogCreator;
import se.lanteno.dynapp.R;

/**
 * An information dialog (popup)
 */
public class InfoDialogFragment extends DialogFragment {
	private final static String TAG = InfoDialogFragment.class.getSimpleName();

	public static class Creator implements DialogCreator {
		@Override
		public DialogFragment create(Action action) {
			// The references are stored as argument strings so that the dialog can rebuild itself
			// from them when it is recreated.
			InfoDialogFragment dialogFragment = new InfoDialogFragment();
			Bundle args = new Bundle();
			args.putString("parameter", action.getParameter());
			args.putString("config", action.getConfiguration());
			args.putString("content", action.getContent());
			dialogFragment.setArguments(args);
			return dialogFragment;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dynapp_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.infodialog, container, false);
		DataProvider provider = new DataProvider(getActivity());

		try {
			String configRef = getArguments().getString("config");
			String contentRef = getArguments().getString("content");
			String parameter = getArguments().getString("parameter");
			// The parameter fills a gap: a config- prefixed value becomes the configuration
			// reference when none was given, and any other value becomes the content reference if
			// that is empty. A config- value that arrives while a configuration is already set is
			// tried as content instead.
			if (!TextUtils.isEmpty(parameter)) {
				if (parameter.startsWith("config-")  && TextUtils.isEmpty(configRef)) {
					configRef = parameter;
				} else if (TextUtils.isEmpty(contentRef)) {
					contentRef = parameter;
				}
			}

			JSONObject configuration;
			JSONObject content = new JSONObject();
			if (!TextUtils.isEmpty(configRef)) {
				configuration = new JSONObject(provider.getString(configRef));
				// A content key inside the configuration takes precedence over the content
				// reference from the arguments.
				if (configuration.has("content")) {
					content = new JSONObject(provider.getString(configuration.optString("content")));
				} else if (!TextUtils.isEmpty(contentRef)) {
					content = new JSONObject(provider.getString(contentRef));
				}
			} else if (!TextUtils.isEmpty(contentRef)) {
				content = new JSONObject(provider.getString(contentRef));
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			// Each field shows only when its key holds a non-empty string; otherwise its view is
			// hidden so the layout collapses around it.
			if (content.has("title") && content.optString("title").length() > 0) {
				title.setText(content.optString("title"));
			} else {
				title.setVisibility(View.GONE);
			}
			TextView copyright = (TextView) view.findViewById(R.id.copyright);
			if (content.has("copyright") && content.optString("copyright").length() > 0) {
				copyright.setText(content.optString("copyright"));
			} else {
				copyright.setVisibility(View.GONE);
			}
			TextView credits = (TextView) view.findViewById(R.id.credits);
			if (content.has("credits") && content.optString("credits").length() > 0) {
				credits.setText(content.optString("credits"));
			} else {
				credits.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			if (content.has("image") && content.optString("image").length() > 0) {
				// An unreadable image is only logged, and the text fields already set are kept.
				try {
					imageView.setImageURI(provider.getUri(content.optString("image")));
				} catch (IOException e) {
					Log.e(TAG, "Unable to read image", e);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any load or parse failure returns the inflated layout with only the fields that were
			// set before the failure.
			Log.e(TAG, "Unable to read configuration", e);
			return view;
		}

		return view;
	}
}
