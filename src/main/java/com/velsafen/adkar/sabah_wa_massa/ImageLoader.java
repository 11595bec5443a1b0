/*
 * Keeps one shared loader holding the application context. load() answers from the LRU memory
 * cache or starts a parallel AsyncTask that decodes the asset at a reduced sample size, caches it
 * on the main thread and hands it to the ImageLoadTarget, which sets it only if the view still
 * wants that path.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads thumbnails of asset images, scaled down to their view's size, off the main thread, and
 * keeps them in a memory cache.
 */
final class ImageLoader {
	private static ImageLoader instance;
	private final Context context;
	/**
	 * The cache budget is an eighth of the heap limit in bytes, measured by each bitmap's byte
	 * count; e.g. a 256 MB limit allows 32 MB of thumbnails.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String path, BitmapDrawable drawable) {
			return drawable.getBitmap().getByteCount();
		}
	};

	private ImageLoader(Context context) {
		// The application context keeps the singleton from holding on to an activity.
		this.context = context.getApplicationContext();
	}

	static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader(context);
		}
		return instance;
	}

	/**
	 * Returns the cached thumbnail, or null after starting to load it for the target.
	 */
	BitmapDrawable load(final String path, final ImageLoadTarget target) {
		BitmapDrawable cached = cache.get(path);
		if (cached != null) {
			return cached;
		}
		ViewGroup.LayoutParams params = target.view.getLayoutParams();
		// The view's layout width is the target size; with no fixed width it is 1, so the image is
		// reduced only until a side would drop below 1 pixel.
		final int size = params != null && params.width > 0 ? params.width : 1;
		new AsyncTask<Void, Void, BitmapDrawable>() {
			@Override
			protected BitmapDrawable doInBackground(Void... none) {
				try {
					return decode(path, size);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(BitmapDrawable drawable) {
				// A failed decode is not cached, so a later load tries again.
				if (drawable != null) {
					cache.put(path, drawable);
				}
				target.onLoaded(drawable);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}

	/**
	 * Halves the image while both sides stay at least the given size.
	 */
	private BitmapDrawable decode(String path, int size) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions; the stream is then opened again because the
		// first read consumed it.
		options.inJustDecodeBounds = true;
		InputStream in = context.getAssets().open(path);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		options.inSampleSize = 1;
		// Example: 1000x800 with size 200 gives 2, then 4 (250x200); 8 would make 125 < 200, so 4
		// is kept.
		while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		in = context.getAssets().open(path);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			Resources resources = context.getResources();
			return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
		} finally {
			in.close();
		}
	}
}
