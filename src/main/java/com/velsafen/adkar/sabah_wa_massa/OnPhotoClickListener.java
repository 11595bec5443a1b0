package com.velsafen.adkar.sabah_wa_massa;

/**
 * Told which photo of a gallery grid was tapped.
 */
interface OnPhotoClickListener {
	void onPhotoClick(int position);
}
