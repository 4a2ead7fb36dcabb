/*
 * Starts the system image picker when the screen is created. When the game activity's result is
 * forwarded here, it decodes the chosen image to a Bitmap, stores it in AppBundle and closes the
 * screen. The screen never sets a view of its own.
 */
package com.ixrorio.hsp.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.ixrorio.hsp.ui.AppBundle;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.io.InputStream;

/**
 * Lets the user pick an image from the gallery; the picked image is left in AppBundle under
 * "_crop_image", and the screen closes.
 */
public final class PhotoPickView extends ContentViewContainer {

	private static final String TAG = "PhotoPickView";
	private static final int REQUEST_PICK_IMAGE = 0x5050;

	public PhotoPickView(HSPUiUri uri) {
		super(uri);
	}

	@Override
	protected void onCreate() {
		// Started from the game activity, so the result lands there and reaches this screen only
		// through HSPUiLauncher.onActivityResult, while this screen is on top.
		ResourceUtil.getActivity().startActivityForResult(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests are ignored and leave the screen open.
		if (requestCode != REQUEST_PICK_IMAGE) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try (InputStream in = ResourceUtil.getContext().getContentResolver().openInputStream(data.getData())) {
				Bitmap image = BitmapFactory.decodeStream(in);
				// decodeStream gives null for data that isn't an image; then nothing is stored,
				// and any earlier "_crop_image" value stays.
				if (image != null) {
					AppBundle.setBundle("_crop_image", image);
				}
			} catch (Exception e) {
				Log.e(TAG, "can't read " + data.getData(), e);
			}
		}
		// Reached for every result of this request, including a cancel or a read error.
		closeView();
	}
}
