/*
 * Decodes a drawable resource into a new bitmap and sets it on an image view, decoding again on
 * every call.
 */
package com.mivorio.dev258918.app241386;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts images into views
 */
final class ImageUtils {
	private ImageUtils() {
	}

	static void setImage(ImageView view, Resources res, int drawableRes) {
		view.setImageBitmap(BitmapFactory.decodeResource(res, drawableRes));
	}
}
