/*
 * Decodes one photo from the assets and shows it as the whole screen. The file name is taken from
 * the photo array at the index_position extra (0 when absent) and appended to photoFolder(), so a
 * subclass such as Gallery224204_Content only overrides those two lookups.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the photo of Gallery224202 at the extra index_position.
 */
public class Gallery224202_Content extends AndromoActivity {
	protected int photoFilesRes() {
		return R.array.Gallery224202_photo_files;
	}

	protected String photoFolder() {
		return "Gallery224202/gallery_432957_437239_224202/";
	}

	@Override
	protected void setContentView() {
		ImageView photo = (ImageView) getLayoutInflater().inflate(R.layout.photo_content, null);
		String file = getResources().getStringArray(photoFilesRes())[getIntent().getIntExtra("index_position", 0)];
		try {
			InputStream in = getAssets().open(photoFolder() + file);
			photo.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (IOException e) {
			// A missing asset leaves the view empty instead of closing the screen.
			e.printStackTrace();
		}
		setContentView(photo);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
}
