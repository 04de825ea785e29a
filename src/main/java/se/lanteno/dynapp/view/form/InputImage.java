/*
 * Provides a form field in which the user picks an image from the gallery or takes one with the
 * camera; the field shows the image and uses its Base64-encoded JPEG text as its value. A click
 * first asks for camera permission through Dexter. The outcome sets cameraAllowed and opens a
 * dialog whose buttons are Gallery, Camera (only when allowed) and Remove (only when an image is
 * loaded). The chosen source is launched through IntentHelper. onActivityResult hands the returned
 * Uri to ScaleImageTask; camera results first pass through LoadImageFromUri, which waits for the
 * file to be written. configure must run before theme, because theme reads the stored
 * configuration, and it also sets the quality and maxsize used when encoding.
 */
package se.lanteno.dynapp.view.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.iharder.Base64;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.image.ImageUtil;
import se.lanteno.dynapp.view.form.helper.IntentHelper;

public class InputImage extends FrameLayout implements Field, IntentHelper.OnResultListener {

	private static final String TAG = InputImage.class.getSimpleName();
	/**
	 * Configuration key for the longest allowed side, in pixels, of the stored image; it is read
	 * into maxSize.
	 */
	private static final String IMAGE_MAXSIZE = "maxsize";
	/**
	 * Configuration key whose value is one of the named levels below or a number from 0 to 100,
	 * used as the JPEG quality.
	 */
	private static final String QUALITY = "quality";
	// 100 = maximum, 0 = minimum
	private static final String QUALITY_HIGH = "high";
	private static final String QUALITY_MEDIUM = "medium";
	private static final String QUALITY_LOW = "low";

	/**
	 * JPEG quality used for "high", for an empty setting, and for numbers outside 0..100 or text
	 * that is not a number.
	 */
	private static final int DEFAULT_QUALITY = 90;
	/**
	 * The two request codes let onActivityResult tell a gallery result from a camera result.
	 */
	private static final int IMAGE_REQUEST_CODE = 5232;
	private static final int CAPTURE_REQUEST_CODE = 5233;

	/**
	 * These limits apply only to the bitmap shown on screen (see scaleToMaxSize); the encoded
	 * value is bounded by maxSize instead.
	 */
	private static final int MAX_IMAGE_WIDTH = 2000;
	private static final int MAX_IMAGE_HEIGHT = 2000;
	private ImageView imageView;
	private TextView label;
	/**
	 * Currently loaded bitmap; while it is non-null, the source dialog offers Remove.
	 * ScaleImageTask assigns it on its background thread.
	 */
	private Bitmap image;
	private boolean required;
	/**
	 * Set from the permission outcome; decides whether the source dialog shows the Camera button.
	 */
	private boolean cameraAllowed;
	private JSONObject configuration;
	/**
	 * File the camera app writes into; it must keep its value from intentCapture until the capture
	 * result arrives.
	 */
	private File tempImageFile;
	/**
	 * The field's value; null means empty, which makes validate fail when the field is required.
	 */
	private String imageBase64Data;
	private int imageQuality;
	/**
	 * Longest side, in pixels, before encoding; -1 or any value of zero or less means no limit.
	 */
	private int maxSize;
	private ProgressBar progressBar;

	public InputImage(Context context) {
		super(context);
		init();
	}

	public InputImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InputImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this, so the layout views exist before configure or setValue touch
	 * them.
	 */
	private void init() {
		// Inflate layout
		LayoutInflater layoutInflater =
				LayoutInflater.from(getContext());
		layoutInflater.inflate(R.layout.input_image_layout, this);

		imageView = (ImageView) findViewById(R.id.image);
		label = (TextView) findViewById(R.id.label);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		// Listen for clicks
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ask for camera permission. If granted it will invoke the
				// dialog from
				// onPermissionGranted, if denied display a new dialog.
				Dexter.checkPermission(new PermissionListener() {
					@Override
					public void onPermissionGranted(
							PermissionGrantedResponse response) {
						cameraAllowed = true;
						displaySourceDialog();
					}

					@Override
					public void onPermissionDenied(
							PermissionDeniedResponse response) {
						AlertDialog.Builder dialogBuilder =
								new AlertDialog.Builder(getContext());
						dialogBuilder.setTitle(getContext().getString(
								R.string.permission_denied_title));
						dialogBuilder.setMessage(getContext().getString(
								R.string.permission_denied_message_camera));
						dialogBuilder.setPositiveButton(getContext()
								.getString(R.string.settings),
								new DialogInterface.OnClickListener() {
							@Override
							public void
									onClick(
											DialogInterface dialog,
											int which) {
								// Opens this app's system settings page so the user can grant the
								// camera permission; the new-task flag allows starting it from a
								// context that is not an Activity.
								Intent intent =
										new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
												Uri.fromParts("package",
														getContext()
																.getPackageName(),
														null));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getContext().startActivity(intent);
							}
						});
						dialogBuilder.setNegativeButton(getContext()
								.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface, int which) {
								// Cancel still opens the source dialog, without the Camera button,
								// so the gallery stays usable.
								cameraAllowed = false;
								displaySourceDialog();
							}
						});
						dialogBuilder.show();
					}

					@Override
					public void onPermissionRationaleShouldBeShown(
							PermissionRequest permission,
							PermissionToken token) {
						// No explanation is shown; the request continues straight to the system
						// prompt.
						token.continuePermissionRequest();
					}
				}, android.Manifest.permission.CAMERA);
			}
		});
	}

	@Override
	public boolean validate() {
		if (required && TextUtils.isEmpty(imageBase64Data)) {
			label.setError("This field is required");
			return false;
		}
		label.setError(null);
		return true;
	}

	@Override
	public Object getValue() {
		return imageBase64Data;
	}

	@Override
	public void setValue(String value) {
		// Expects Base64 text of encoded image bytes. If the bytes do not decode to a bitmap, the
		// displayed image and the stored value are left as they were.
		if (TextUtils.isEmpty(value)) {
			resetImage();
		} else {
			try {
				byte[] imageData = Base64.decode(value);
				image = BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length);
				if (image != null) {
					this.imageView.setImageBitmap(image);
					this.imageBase64Data = value;
					label.setVisibility(View.INVISIBLE);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not set image", e);
			}
		}
	}

	@Override
	public void configure(FormHelper formHelper, FormHandler formHandler,
			JSONObject configuration, Content content) {
		this.configuration = configuration;
		this.required = configuration.optBoolean("required", false);

		// Height in dp; when it is missing or zero or less, the layout's own height is kept.
		int height = configuration.optInt("height", -1);

		if (height > 0) {
			LayoutParams layoutParams =
					(LayoutParams) imageView.getLayoutParams();
			layoutParams.height = UI.dpToPx(getContext(), height);
			imageView.setLayoutParams(layoutParams);
		}

		label.setText(FormHelper.resolveValue(getContext(),
				configuration.optString("label", ""), content));

		// Configure image quality
		String quality = configuration.optString(QUALITY, "");
		if (quality.equals(QUALITY_LOW)) {
			imageQuality = 45;
		} else if (quality.equals(QUALITY_MEDIUM)) {
			imageQuality = 67;
		} else if (TextUtils.isEmpty(quality) || quality.equals(QUALITY_HIGH)) {
			imageQuality = DEFAULT_QUALITY;
		} else {
			try {
				int qualityPercent = Integer.parseInt(quality);
				if (qualityPercent >= 0 && qualityPercent <= 100) {
					imageQuality = qualityPercent;
				} else {
					imageQuality = DEFAULT_QUALITY;
				}
			} catch (NumberFormatException e) {
				imageQuality = DEFAULT_QUALITY;
			}
		}

		// Read maximum image size
		maxSize = configuration.optInt(IMAGE_MAXSIZE, -1);
	}

	@Override
	public void theme(Theme theme) {
		int labelColor =
				theme.getColor(configuration.optString("labelColor", "label"));
		label.setTextColor(labelColor);
		theme.setFont(label, configuration.optString("labelFont", "label"));

		// The shadow contrasts with the label: a dark label gets a white glow, a light one a black
		// glow, with a 3 dp blur and no offset.
		int shadowColor = UI.isColorDark(labelColor) ? Color.WHITE : Color.BLACK;
		int radius = UI.dpToPx(getContext(), 3);
		label.setShadowLayer(radius, 0, 0, shadowColor);
	}

	/**
	 * Builds the source dialog from the current state. Remove clears the field through resetImage,
	 * and a camera launch that fails shows a toast.
	 */
	private void displaySourceDialog() {
		AlertDialog.Builder myAlertDialog =
				new AlertDialog.Builder(getContext());

		myAlertDialog.setTitle(getContext().getString(R.string.source));
		myAlertDialog.setMessage(getContext()
				.getString(R.string.select_image_source));

		// Set action for remove button
		if (this.image != null) {
			myAlertDialog.setNeutralButton(R.string.remove,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface arg0, int arg1) {
							resetImage();
						}
					});
		}

		myAlertDialog.setPositiveButton(
				getContext().getString(R.string.gallery),
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int which) {
						intentGallery();
					}
				});

		if (cameraAllowed) {
			myAlertDialog.setNegativeButton(
					getContext().getString(R.string.camera),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int which) {
							if (!intentCapture()) {
								Toast.makeText(
										getContext(),
										R.string.failed_to_start_camera,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
		myAlertDialog.show();
	}

	/**
	 * @return True if the camera application was started otherwise false
	 */
	private boolean intentCapture() {
		// Returns false when no camera app resolves the intent or the temp file cannot be created.
		// Otherwise the file's Uri goes in as EXTRA_OUTPUT, so the camera writes the full image
		// there instead of returning it in the result.
		boolean started = false;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getContext().getPackageManager()) != null) {
			tempImageFile = null;
			// Create a temporary file in the cache directory
			try {
				tempImageFile = File.createTempFile("temp", "jpg",
						getCacheDir());
			} catch (IOException ex) {
				Log.d(TAG, "Could not create file", ex);
				return started;
			}
			if (tempImageFile != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(tempImageFile));
				startIntentForResult(intent, CAPTURE_REQUEST_CODE);
				started = true;
			}
		}
		return started;
	}

	/**
	 * From API 8 this uses the app's external cache directory; on older versions it builds that
	 * path by hand and creates the directories.
	 */
	private File getCacheDir() {
		File extCacheDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			extCacheDir = getContext().getExternalCacheDir();
		} else {
			// Before SDK version 8, we have to construct the cache directory by
			// ourselves.
			extCacheDir = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/"
							+ getContext().getApplicationInfo().packageName
							+ "/cache/");
			extCacheDir.mkdirs();
		}
		return extCacheDir;
	}

	/**
	 * 
	 * @return True if a gallery application was found otherwise false
	 */
	private boolean intentGallery() {
		Intent intent = new Intent();
		// Show only images, no videos or anything else
		intent.setType("image/*");
		// ACTION_PICK together with the image type asks for one existing image and returns its
		// content Uri.
		intent.setAction(Intent.ACTION_PICK);
		if (intent.resolveActivity(getContext().getPackageManager()) != null) {
			startIntentForResult(intent, IMAGE_REQUEST_CODE);
			return true;
		}
		return false;
	}

	/**
	 * Results can only come back when the view sits in a FragmentActivity, because IntentHelper
	 * delivers them to this view's onActivityResult; in any other context nothing is launched.
	 */
	private void startIntentForResult(Intent intent, int requestCode) {
		if (getContext() instanceof FragmentActivity) {
			FragmentActivity fragmentActivity =
					(FragmentActivity) getContext();
			IntentHelper.startActivityForResult(fragmentActivity, intent,
					requestCode, this);
		} else {
			Log.e(TAG, "Could not start activity");
		}
	}

	/**
	 * Compresses to JPEG at imageQuality and Base64-encodes the bytes; a null bitmap yields null,
	 * which leaves the field empty.
	 */
	private String bitmapBase64Representation(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, bao);
		byte[] ba = bao.toByteArray();

		String base64 = Base64.encodeBytes(ba);

		return base64;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK is ignored, so cancelling keeps the previous image and
		// value.
		if (IMAGE_REQUEST_CODE == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				new ScaleImageTask()
						.execute(new Uri[] { data.getData() });
			}
		} else if (CAPTURE_REQUEST_CODE == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera result carries no image data, so the Uri is rebuilt from
				// tempImageFile.
				new LoadImageFromUri()
						.execute(
								new Uri[] { Uri
										.fromFile(tempImageFile) });
			}
		}
	}

	/**
	 * Removes any displayed text, image and displays loading progress.
	 */
	private void presentImageLoadingProgress() {
		label.setVisibility(View.INVISIBLE);
		imageView.setImageBitmap(null);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Clearing the value makes validate fail when the field is required; the label reappears as
	 * the placeholder.
	 */
	private void resetImage() {
		imageView.setImageBitmap(null);
		this.image = null;
		this.imageBase64Data = null;
		label.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Polls the file up to 100 times at 100 ms intervals, so it waits at most about 10 seconds,
	 * then passes the Uri on whether or not the file has data. Interruptions are ignored.
	 */
	private class LoadImageFromUri extends AsyncTask<Uri, Void, Uri> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			presentImageLoadingProgress();
		}

		@Override
		protected Uri doInBackground(Uri... params) {
			Uri imageUri = params[0];
			File file = new File(imageUri.getPath());
			// Wait until the camera has written the file
			for (int i = 0; i < 100; i++) {
				if (file.length() > 0)
					break;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			return imageUri;
		}

		@Override
		protected void onPostExecute(final Uri result) {
			// The scaling task is started from onPostExecute, which runs on the UI thread, where
			// AsyncTask.execute has to be called.
			new ScaleImageTask().execute(new Uri[] { result });
		}
	}

	/**
	 * An {@link AsyncTask} for loading a bitmap from a {@link Uri} and resizing
	 * its dimensions to given maximum width and height.
	 */
	private class ScaleImageTask extends AsyncTask<Uri, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			presentImageLoadingProgress();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			// Scales twice. First, maxSize bounds the stored image that gets encoded; for example,
			// maxSize 1000 and a 4000x3000 photo give scale 0.25 and 1000x750. Then scaleToMaxSize
			// makes a copy used only for display.
			Uri imageUri = params[0];
			Bitmap loadedBitmap;
			try {
				image = ImageUtil.createBitmapExifRotated(getContext(),
						imageUri);
				if (maxSize > 0 && maxSize < Math.max(image.getHeight(), image
						.getWidth())) {
					double scale = (double) maxSize /
							(double) Math.max(image.getHeight(),
									image.getWidth());
					int newWidth =
							(int) ((double) image.getWidth() * scale);
					int newHeight =
							(int) ((double) image.getHeight() * scale);
					Bitmap scaledImage =
							Bitmap.createScaledBitmap(image, newWidth,
									newHeight, true);
					// The scaled bitmap is a new object, because the longest side shrank, so the
					// original's pixel memory can be released.
					image.recycle();
					image = scaledImage;
				}
				// The value is encoded before the display copy is made, so the 2000-pixel display
				// limit never affects it.
				imageBase64Data = bitmapBase64Representation(image);
				loadedBitmap = scaleToMaxSize(image);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load image", e);
				loadedBitmap = null;
			}
			return loadedBitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			progressBar.setVisibility(View.GONE);
			imageView.setImageBitmap(result);
			if (result == null) {
				label.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Scales a {@link Bitmap} to the maximum dimensions, keeping the aspect
	 * ratio.
	 * 
	 * @param bitmap
	 *            The bitmap to scale
	 * @return The scaled bitmap, if no scaling was done the method will
	 *         <b>return the same bitmap</b>.
	 */
	private static Bitmap scaleToMaxSize(Bitmap bitmap) {
		int maxWidth = MAX_IMAGE_WIDTH;
		int maxHeight = MAX_IMAGE_HEIGHT;

		double heightScale = ((double) bitmap.getHeight()) / maxHeight;
		double widthScale = ((double) bitmap.getWidth()) / maxWidth;

		if (heightScale < 1 && widthScale < 1) {
			return bitmap;
		} else {
			int scaledHeight;
			int scaledWidth;
			if (heightScale > widthScale) {
				scaledWidth =
						(int) (bitmap.getWidth() / heightScale);
				scaledHeight = MAX_IMAGE_HEIGHT;
			} else {
				scaledHeight =
						(int) (bitmap.getHeight() / widthScale);
				scaledWidth = MAX_IMAGE_WIDTH;
			}
			return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight,
					false);
		}
	}
}
