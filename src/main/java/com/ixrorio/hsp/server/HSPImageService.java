/*
 * Fetches an image over HTTP on a pooled worker thread, reads the whole body into memory and
 * decodes it to a Bitmap, then reports to the caller's handler from that same thread. Each run
 * makes one delivery: a success result with the bitmap, or the IMAGE_FAIL result with null after a
 * non-200 status, a network or URL error, or bytes that don't decode.
 */
package com.ixrorio.hsp.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPHttpResHandler;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images for the platform.
 */
public final class HSPImageService {

	private static final String TAG = "HSPImageService";
	private static final int TIMEOUT_MS = 10000;
	/** The image could not be fetched or decoded. */
	private static final int IMAGE_FAIL = 4097;

	private HSPImageService() {
	}

	/** Fetches the image at the URL on a worker thread and hands the handler its Bitmap. */
	public static void downloadImage(final String url, final HSPHttpResHandler handler) {
		HSPThreadPoolManager.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					// Only a 200 response is read; any other status leaves bitmap null, so the
					// failure result is sent.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						try (InputStream in = conn.getInputStream()) {
							byte[] buffer = new byte[4096];
							int len;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
						}
						// decodeByteArray gives null for bytes that are not an image, which also
						// ends in the failure delivery.
						bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
					}
					conn.disconnect();
				} catch (Exception e) {
					Log.e(TAG, "download " + url + " failed", e);
				}
				if (bitmap != null) {
					handler.deliver(url, HSPResult.getSuccessResult("ICONSERVICE"), 0, bitmap);
				} else {
					handler.deliver(url, HSPResult.getResult("ICONSERVICE", IMAGE_FAIL), 0, null);
				}
			}
		});
	}
}
