package com.velsafen.adkar.sabah_wa_massa;

/**
 * Shows the photo of Gallery224204 at the extra index_position.
 */
public class Gallery224204_Content extends Gallery224202_Content {
	@Override
	protected int photoFilesRes() {
		return R.array.Gallery224204_photo_files;
	}

	@Override
	protected String photoFolder() {
		return "Gallery224204/gallery_432957_437239_224204/";
	}
}
