/*
 * Shows an info screen with an information button, a vendor credit icon and a background image
 * taken from the theme. Tapping the button handles a view-info-popup action whose parameter is
 * this fragment's content data item.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

public class InfoFragment extends DynappBaseFragment {
	private final static String TAG = InfoFragment.class.getSimpleName();

	public static class Creator implements ViewCreator {
		@Override
		public InfoFragment create(Action action) {
			return prepareFragment(new InfoFragment(), action);
		}

		@Override
		public ViewAffinity defaultAffinity() {
			return ViewAffinity.MASTER;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.info, (ViewGroup) contentView.findViewById(R.id.content), true);

		ImageView info = view.findViewById(R.id.information);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new Action.Builder()
					.setAction("view-info-popup")
					.setParameter(getContentDataItem())
					.buildAndHandle(getActivity());
			}
		});

		ImageView vendorIcon = view.findViewById(R.id.providerIcon);
		ImageView background = view.findViewById(R.id.background);
		try {
			Theme theme = getTheme();
			// A theme image that is absent leaves the layout's own image in place; if reading
			// throws, the failure is logged and the remaining image is not set.
			Drawable image = theme.getThemeImage(getActivity(), "vendorCredit");
			if (image != null) {
				vendorIcon.setImageDrawable(image);
			}

			image = theme.getThemeImage(getActivity(), "mainMenuFooter");
			if (image != null) {
				background.setImageDrawable(image);
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to load image " + getParameter(), e);
		}

		return addHeaderAndFooter(contentView);
	}
}
