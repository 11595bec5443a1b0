/*
 * Serves files from the app's assets folder through a content provider, where the URI path without
 * its leading slash is the asset path. The query method opens the asset only to read its length,
 * closes it at once, and returns a one-row cursor describing the file. The openAssetFile and
 * openTypedAssetFile methods hand back the asset's descriptor and turn any IO failure into
 * FileNotFoundException. Every type is reported as image/jpeg, and insert, update and delete
 * change nothing.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

	private AssetManager assetManager;

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Cached once here; every query and open call reads assets through this manager.
		assetManager = context.getAssets();
		return true;
	}

	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {

		//Remove the leading slash to get the assets/ path.
		String path = uri.getPath().substring(1);
		//Open the asset...
		AssetFileDescriptor fileDescriptor = null;
		// Zero stands for an unknown size: it stays zero when the asset cannot be opened, for
		// example when openFd rejects a compressed asset, and also when the asset is empty.
		long fileSize = 0;
		if (path != null) {
			try {
				fileDescriptor = assetManager.openFd(path);
				if (fileDescriptor != null) {
					fileSize = fileDescriptor.getLength();
				}
			} catch (IOException e) {
				//Ignore.
			}
		}

		// The descriptor is only needed for its length, so it is closed before the cursor is
		// built.
		if (fileDescriptor != null) {
			try {
				fileDescriptor.close();
			} catch (IOException e) {
				//Ignore.
			}
		}

		// The size column is only included when the size is known.
		final String data = "_data";
		final String mime = "mime_type";
		final String name = "_display_name";
		final String size = "_size";

		// For an asset img/a.jpg of 2048 bytes, the columns are name, size, mime and data, and the
		// row is a.jpg, 2048, image/jpeg, a.jpg. With a size of zero the size column and its value
		// are both dropped.
		String[] columns = (fileSize == 0L) ?
			new String[] { name, mime, data } :
			new String[] { name, size, mime, data };

		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow((fileSize == 0L) ?
			new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } :
			new Object[] { uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() });
		return cursor;
	}

	/**
	* Opens a file resource that is contained somewhere in the asset folder.
	*/
	@Override
	public AssetFileDescriptor openAssetFile(@NonNull Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		if (path == null) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
		try {
			// The open descriptor passes to the caller, who must close it.
			return assetManager.openFd(path);
		}
		catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	/**
	* Opens a file resource that is contained somewhere in the asset folder.
	*/
	@Override
	public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri,String mimeTypeFilter,Bundle opts) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		if (path == null) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
		try {
			return assetManager.openFd(path);
		}
		catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, String mode) {
		return null;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) { return "image/jpeg";
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri,@Nullable ContentValues values) {
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri,String selection,String[] selectionArgs) {
		return 0;
	}

	@SuppressWarnings("UnusedParameters")
	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private static String buildErrorMessage(Uri uri) {
		// The failing URI is formatted into the string resource through the application context.
		return AndromoApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
	}
}
