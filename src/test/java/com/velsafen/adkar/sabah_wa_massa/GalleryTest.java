/*
 * Checks both photo galleries as the app starts them, one test run per row of galleries(). Each
 * test opens the gallery activity through Robolectric and works its grid by tapping a cell or by
 * choose, which picks a context menu group, position first. As the tests use them, group 1 sets a
 * photo as wallpaper and group 3 shares it. Results are read from started intents, the copied
 * file, content resolver inserts, the wallpaper manager, toasts and permission requests.
 */
package com.velsafen.adkar.sabah_wa_massa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Both photo galleries, as the app starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Name of the folder under the public Pictures directory into which wallpaper copies are
	 * written.
	 */
	private static final String FOLDER = "\u0627\u0630\u0643\u0627\u0631 \u0627\u0644\u0635\u0628\u0627\u062d \u0648\u0627\u0644\u0645\u0633\u0627\u0621 \u0628\u062f\u0648\u0646 \u0646\u062a";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> galleries() {
		// Each row gives the test name, the gallery activity, and the asset prefix to which a
		// photo number and .jpg are added.
		return Arrays.asList(new Object[][] {
				{"Gallery224202", Gallery224202.class, "Gallery224202/gallery_432957_437239_224202/morning"},
				{"Gallery224204", Gallery224204.class, "Gallery224204/gallery_432957_437239_224204/evening"}});
	}

	private final Class<? extends Activity> gallery;
	private final String assets;
	private final String name;

	public GalleryTest(String name, Class<? extends Activity> gallery, String assets) {
		this.name = name;
		this.gallery = gallery;
		this.assets = assets;
	}

	private Activity open() {
		return Robolectric.buildActivity(gallery).setup().get();
	}

	private RecyclerView grid(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * Selects every entry of the group and fails silently when none exists, so the assertions that
	 * follow must catch a missing entry.
	 */
	private void choose(Activity activity, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		grid(activity).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Photo numbers start at 1 while grid positions start at 0, so the photo in position 1 is
	 * asset(2), for example prefix + "2.jpg".
	 */
	private byte[] asset(int n) throws IOException {
		return ProvidersTest.read(RuntimeEnvironment.getApplication().getAssets().open(assets + n + ".jpg"));
	}

	private Intent attachData(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
		return attach;
	}

	/**
	 * Checks only the first three cells, the number of photos in each gallery.
	 */
	private static boolean thumbnailsShown(RecyclerView grid) {
		for (int i = 0; i < 3; i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void theGridShowsOneThumbnailPerPhoto() {
		Activity activity = open();
		RecyclerView grid = grid(activity);
		assertEquals(3, grid.getAdapter().getItemCount());
		// Polls at most 300 times, sleeping 10 ms and draining the main looper each round, until
		// all three thumbnails have drawables; the loop ends quietly and the checks below then
		// fail.
		for (int i = 0; i < 300 && !thumbnailsShown(grid); i++) {
			Broadcasts.waitFor(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
			assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() > 0);
			assertNull(thumbnail.getTag());
		}
	}

	@Test
	public void aTapOpensThePhoto() {
		Activity activity = open();
		// Tapping position 1 opens the gallery's _Content screen with index_position 1.
		grid(activity).getChildAt(1).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(gallery.getName() + "_Content", detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("index_position", -1));

		// The detail screen is built from the very intent the tap produced, and its only content
		// view must be an AspectRatioImageView with a 320 pixel wide bitmap.
		Class<? extends Activity> contentClass = gallery == Gallery224202.class ? Gallery224202_Content.class : Gallery224204_Content.class;
		Activity content = Robolectric.buildActivity(contentClass, detail).setup().get();
		ImageView photo = (ImageView) ((android.view.ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(photo instanceof AspectRatioImageView);
		assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void setAsWallpaperCopiesThePhotoAndOffersIt() throws IOException {
		// With the storage permission granted up front, choosing the wallpaper entry goes straight
		// to copying.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = open();
		choose(activity, 1, 1);

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER + "/wallpaper.jpg");
		// Position 1 was chosen, so the copy must hold photo 2's bytes.
		assertArrayEquals(asset(2), ProvidersTest.read(new FileInputStream(copy)));
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		assertEquals(copy.getAbsolutePath(), resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		Intent attach = attachData(shadowOf(activity).getNextStartedActivity());
		assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

		// With no app for the chooser, the wallpaper is set from the asset.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		choose(activity, 0, 1);
		assertTrue(new File(copy.getParentFile(), "wallpaper1.jpg").exists());
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// The toast appears only after the wallpaper-changed broadcast has been delivered on the
		// main looper.
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

		// Where the system's wallpaper picker is, it is opened instead.
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "android";
		picker.activityInfo.name = "WallpaperPicker";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
		choose(activity, 0, 1);
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutStoragePermissionItIsAskedFirst() {
		Activity activity = open();
		// Without the permission the gallery asks for it with request code 2, which Robolectric
		// records as a started permission-request activity.
		choose(activity, 0, 1);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		// A denial starts nothing; the grant that follows resumes the set-as-wallpaper step and
		// starts the ATTACH_DATA chooser.
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		attachData(shadowOf(activity).getNextStartedActivity());

		// When a rationale is due, the dialog's OK asks again and Cancel does not.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// A fresh activity, so no permission request recorded for the first one is seen here.
		activity = open();
		choose(activity, 0, 1);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		choose(activity, 0, 1);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void shareSendsTheProviderUriOfThePhoto() {
		Activity activity = open();
		// Position 2 with group 3 shares the third photo, so the stream URI ends in prefix +
		// "3.jpg".
		choose(activity, 2, 3);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.parse("content://com.velsafen.adkar.sabah_wa_massa.provider.FileAssetProvider/" + assets + "3.jpg"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
