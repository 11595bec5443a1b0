package com.velsafen.adkar.sabah_wa_massa;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * The view a thumbnail is loaded for. A recycled view may have been bound to another path in the
 * meantime, so the image is set only while the view's tag still names this path.
 */
final class ImageLoadTarget {
	final ImageView view;
	final String path;

	ImageLoadTarget(ImageView view, String path) {
		this.view = view;
		this.path = path;
	}

	void onLoaded(BitmapDrawable drawable) {
		if (drawable != null && path.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			view.setTag(null);
		}
	}
}
