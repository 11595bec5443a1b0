/*
 * Reads content through the app's two providers by way of the ContentResolver, as another app
 * would. One provider serves files from the packaged assets. The other is the support-library
 * FileProvider over a file written to the app's files dir. read() drains and closes each stream,
 * so the bytes can be compared with the asset or with the written text.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	/**
	 * Path of an asset inside the app's assets, appended after the provider's authority to form
	 * the content URI.
	 */
	private static final String ASSET = "Gallery224202/gallery_432957_437239_224202/morning1.jpg";

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then closes it, so callers hand
	 * over the stream and do not close it themselves.
	 */
	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void fileAssetProviderServesShippedAssets() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.velsafen.adkar.sabah_wa_massa.provider.FileAssetProvider/" + ASSET);
		// The expected bytes come straight from the AssetManager, so the provider's size column
		// and its stream are checked against the real asset.
		byte[] expected = read(context.getAssets().open(ASSET));

		Cursor cursor = resolver.query(uri, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		// The single row gives the last path segment as display name, the asset's byte count as
		// size, and a JPEG MIME type.
		assertEquals("morning1.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
		assertEquals(expected.length, cursor.getLong(cursor.getColumnIndex("_size")));
		assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
		cursor.close();
		assertArrayEquals(expected, read(resolver.openAssetFileDescriptor(uri, "r").createInputStream()));

		// A path with no matching asset must make openAssetFileDescriptor throw
		// FileNotFoundException. Its message must be the unable_to_open_file string formatted with
		// that URI.
		Uri missing = Uri.parse("content://com.velsafen.adkar.sabah_wa_massa.provider.FileAssetProvider/none.jpg");
		try {
			resolver.openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
		}
	}

	@Test
	public void fileProviderWrapperSharesFilesFromTheFilesDir() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "shared.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("shared bytes".getBytes("UTF-8"));
		out.close();

		// The authority must match the FileProvider declared for the app, and the file must lie
		// under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context, "com.velsafen.adkar.sabah_wa_massa.fileprovider", file);
		assertEquals("content", uri.getScheme());
		assertEquals("shared bytes", new String(read(context.getContentResolver().openInputStream(uri)), "UTF-8"));
	}
}
