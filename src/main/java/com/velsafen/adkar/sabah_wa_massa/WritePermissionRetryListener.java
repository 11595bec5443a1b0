/*
 * Serves as both buttons of the permission-rationale dialog: OK asks for storage write access
 * again with the owner's pendingRequestCode, so that the owner's onRequestPermissionsResult can
 * resume the wallpaper action; Cancel does nothing.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class WritePermissionRetryListener implements DialogInterface.OnClickListener {
	final Gallery224202 owner;
	WritePermissionRetryListener(Gallery224202 context) {
		this.owner = context;
	}
	public final void onClick(DialogInterface dialog, int pos) {
			switch (pos) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(this.owner, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.owner.pendingRequestCode);
				default:
			}

	}
}
