/*
 * Displays a single image referenced by the fragment's content and offers it for sharing through a
 * content URI. In header or footer mode a plain ImageView cropped to fill is used. Otherwise a
 * SubsamplingScaleImageView reports back to this fragment once the image has loaded, and
 * onImageLoaded then applies the configured alignment by adjusting scale, centre and zoom limits.
 * A group change reloads the image and rebuilds the share intent.
 */
package se.lanteno.dynapp.view;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

public class ImageFragment extends DynappShareableFragment implements OnGroupChanged, SubsamplingScaleImageView.OnImageEventListener {
	private final static String TAG = ImageFragment.class.getSimpleName();
	private View imageView;
	private FrameLayout parentView;

	public ImageFragment() {
	}

	public static class Creator implements ViewCreator {
		/**
		 * Chooses whether created fragments prefer fullscreen or detail placement; the no-argument
		 * constructor gives detail.
		 */
		private boolean fullscreen;

		public Creator() {
			this(false);
		}

		public Creator(boolean fullscreen) {
			this.fullscreen = fullscreen;
		}

		@Override
		public ImageFragment create(Action action) {
			return prepareFragment(new ImageFragment(), action);
		}

		@Override
		public ViewAffinity defaultAffinity() {
			return fullscreen ? ViewAffinity.FULLSCREEN : ViewAffinity.DETAIL;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		parentView = (FrameLayout) inflater.inflate(R.layout.image, (ViewGroup) contentView.findViewById(R.id.content), true);
		// Only the subsampling view gets this fragment as its event listener, so
		// applyConfiguration never runs for the header/footer ImageView.
		if (isHeaderFooter()) {
			imageView = new ImageView(getActivity());
			((ImageView) imageView).setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = new SubsamplingScaleImageView(getActivity());
			((SubsamplingScaleImageView) imageView).setOnImageEventListener(this);
		}
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		updateImage();
		parentView.addView(imageView);

		return addHeaderAndFooter(contentView);
	}

	private void updateImage() {
		final String image = getContentReference();
		// When the image is not available the view keeps what it showed before, but the share
		// intent is still rebuilt.
		if (getDataProvider().available(image)) {
			try {
				// ImageView ignores a call with the URI it already holds, so clearing it first
				// forces a reload after a group change; recycle() likewise resets the subsampling
				// view before the new source is set.
				if (imageView instanceof ImageView) {
					((ImageView) imageView).setImageURI(null);
					((ImageView) imageView).setImageURI(getDataProvider().getUri(image));
				} else if (imageView instanceof SubsamplingScaleImageView) {
					((SubsamplingScaleImageView) imageView).recycle();
					((SubsamplingScaleImageView) imageView).setImage(ImageSource.uri(getContentProvider().getUri(image)));
				}
			} catch (IOException e) {
				Log.e(TAG, "Unable to load getImageName " + image, e);
			}
		}

		updateShareIntent();
	}

	/**
	 * Builds an ACTION_SEND intent that points at the image through this app's
	 * DataItemContentProvider authority and grants read access to the receiving app; the MIME type
	 * is looked up from the file extension and is null for an unknown extension.
	 */
	@Override
	protected void updateShareIntent() {
		String imageName = getContentReference();
		String ext = MimeTypeMap.getFileExtensionFromUrl(imageName);
		Uri uri = Uri.parse("content://" + getActivity().getPackageName() + ".DataItemContentProvider/" + imageName);

		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		setShareIntent(share);
	}

	@Override
	public void onGroupChanged(String group) {
		Log.d(TAG, "Reloading image");
		updateImage();
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onImageLoaded() {
		if (imageView instanceof SubsamplingScaleImageView) {
			applyConfiguration((SubsamplingScaleImageView) imageView, parentView);
		}
	}

	/**
	 * Works in source-image coordinates: parentWidth and parentHeight are half the parent's size
	 * divided by the current scale, x and y cap those at the image size, and xDiff and yDiff are
	 * how far the current centre lies from them. Example: a 1000 px wide image at scale 1 in a 500
	 * px wide parent gives parentWidth 250 and x 250, so a centre at 500 gives an xDiff of 250.
	 */
	private void applyConfiguration(SubsamplingScaleImageView imageView, View parentView) {
		// Zoom and pan start disabled; only the zoomable alignment turns them back on.
		imageView.setZoomEnabled(false);
		imageView.setPanEnabled(false);
		imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE);

		float currentScale = imageView.getScale();
		PointF currentCenter = imageView.getCenter();
		float imgWidth = imageView.getSWidth();
		float parentWidth = parentView.getWidth() / (2 * currentScale);
		float x = Math.min(imgWidth, parentWidth);

		float imgHeight = imageView.getSHeight();
		float parentHeight = parentView.getHeight() / (2 * currentScale);
		float y = Math.min(imgHeight, parentHeight);

		float xDiff = Math.abs(currentCenter.x - x);
		float yDiff = Math.abs(currentCenter.y - y);

		// Switch scale types to read back the fit and fill scales
		imageView.setMinimumDpi(1);
		imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
		float scaleFit = imageView.getScale();
		imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
		float scaleFill = imageView.getScale();
		// After the measuring, the custom type keeps the limits set here: at most the fill scale
		// and at least the smallest of the current, fit and fill scales, so the current scale
		// stays within them.
		imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
		imageView.setMaxScale(scaleFill);
		imageView.setMinScale(Math.min(currentScale, Math.min(scaleFit, scaleFill)));

		// Restores the scale and centre the view had before the scale-type switches.
		imageView.setScaleAndCenter(currentScale, currentCenter);

		JSONObject configuration = getConfiguration();
		if (configuration != null) {
			// A missing alignment gives an empty string, which matches no case and leaves the
			// image at its current scale and centre.
			String alignment = configuration.optString("alignment", "");
			if (alignment.equals("zoomable")) {
				imageView.setZoomEnabled(true);
				imageView.setPanEnabled(true);
				imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
				// In zoomable mode the image cannot be zoomed out below the fit scale, and it
				// starts at that scale.
				imageView.setMinScale(scaleFit);
				imageView.setScaleAndCenter(scaleFit, currentCenter);
			} else if (alignment.equals("fill")) {
				// Fill scales the View itself on each axis instead of the image: scaleW is the
				// ratio of parentWidth to image width multiplied by the fill-to-fit ratio, and
				// scaleH is formed the same way, so the two axes can get different factors.
				imageView.setScaleAndCenter(scaleFit, currentCenter);
				float scaleW = parentWidth / imgWidth;
				float scaleH = parentHeight / imgHeight;
				scaleW = scaleW * (scaleFill / scaleFit);
				scaleH = scaleH * (scaleFill / scaleFit);
				imageView.setScaleX(scaleW);
				imageView.setScaleY(scaleH);
			} else if (alignment.equals("aspectfit")) {
				imageView.setScaleAndCenter(scaleFit, currentCenter);
			} else if (alignment.equals("aspectfill")) {
				imageView.setScaleAndCenter(scaleFill, currentCenter);
			} else if (alignment.equals("center")) {
				imageView.setScaleAndCenter(currentScale, currentCenter);
			} else if (alignment.equals("top")) {
				// The edge and corner alignments keep the current scale and shift the centre by
				// yDiff and/or xDiff; adding moves it toward larger source coordinates and
				// subtracting moves it toward smaller ones.
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x, currentCenter.y + yDiff));
			} else if (alignment.equals("bottom")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x, currentCenter.y - yDiff));
			} else if (alignment.equals("left")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + xDiff, currentCenter.y));
			} else if (alignment.equals("right")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - xDiff, currentCenter.y));
			} else if (alignment.equals("topleft")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + xDiff, currentCenter.y + yDiff));
			} else if (alignment.equals("topright")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - xDiff, currentCenter.y + yDiff));
			} else if (alignment.equals("bottomleft")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x + xDiff, currentCenter.y - yDiff));
			} else if (alignment.equals("bottomright")) {
				imageView.setScaleAndCenter(currentScale, new PointF(currentCenter.x - xDiff, currentCenter.y - yDiff));
			}
		}
	}

	/**
	 * Load errors are not handled here and nothing is logged.
	 */
	@Override
	public void onPreviewLoadError(Exception e) { }

	@Override
	public void onImageLoadError(Exception e) { }

	@Override
	public void onTileLoadError(Exception e) { }
}
