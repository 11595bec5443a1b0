/*
 * Shows the bundled gallery photos as a grid of square thumbnails. Tapping a thumbnail opens a
 * detail screen, and a long press offers to set the photo as wallpaper or to share it. onCreate
 * works out the thumbnail size and column count from the display and hands them to the adapter,
 * whose view holders send taps to onPhotoClick and build the menu that onContextItemSelected
 * dispatches by group id. The wallpaper action waits for storage write permission, keeping the
 * chosen position in pendingItemId so it can resume later, and wallpaperPending lets the
 * wallpaper-changed receiver show one success toast.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.app.WallpaperManager;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery224202 extends AndromoActivity implements OnPhotoClickListener {

	/**
	 * Static so that the nested view holders can read it when they decide whether to attach a
	 * context menu.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Evaluated once, when the class loads; when it is false, neither the wallpaper menu entry nor
	 * applyWallpaper does anything.
	 */
	private static boolean wallpaperEnabled = !BuildFlags.isRestricted();

    Gallery224202.GalleryAdapter adapter;

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Request code for the write-permission request, set to 2 before asking;
	 * WritePermissionRetryListener reuses it, so the answer reaches the case 2 branch of
	 * onRequestPermissionsResult.
	 */
	int pendingRequestCode;
	/**
	 * Adapter position of the photo whose wallpaper action is waiting for the permission answer.
	 */
	private int pendingItemId;
	private int lastSelectedIndex = -1;
	/**
	 * Set just before a direct WallpaperManager stream set and cleared on failure, or by the
	 * receiver once the change broadcast arrives.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the activity's whole
	 * lifetime.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private int thumbnailSize = 0;
	private int spanCount = 0;
	/**
	 * GridLayoutManager.VERTICAL selects the grid branch in onCreate; 0 or any other value gives a
	 * plain vertical list.
	 */
	private int layoutType = GridLayoutManager.VERTICAL;

	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	/**
	 * -1 marks the theme as not yet looked up; onCreate fills it in once.
	 */
	int themeId = -1;
	private Uri resolvePhotoUri(int position, boolean forWallpaper) {
		String path = this.photoPath(position);
		if(path != "") {
			Uri photoUri = Uri.parse(path);
			if(photoUri != null) {
				String suffix;
				String prefix;
				String lastStoredPathSegment = photoUri.getLastPathSegment();
				// Takes the text from the last dot on, e.g. ".jpg" for "b.jpg".
				suffix = lastStoredPathSegment.substring(lastStoredPathSegment.lastIndexOf("."));

				if(forWallpaper) {
					if(lastStoredPathSegment != null && !"".equals(lastStoredPathSegment)) {
						prefix = "wallpaper";
						suffix = lastStoredPathSegment.substring(lastStoredPathSegment.lastIndexOf("."));
					} else {
						prefix = "wallpaper";
						suffix = ".jpg";
					}
				} else {
					if(lastStoredPathSegment != null && !"".equals(lastStoredPathSegment)) {
						prefix = lastStoredPathSegment;
					} else {
						prefix = "image";
						suffix = ".jpg";
					}
				}

				File picturesFolder;
				// From FROYO on, the platform supplies the public Pictures directory; older builds
				// build the same path from the storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "\u0627\u0630\u0643\u0627\u0631 \u0627\u0644\u0635\u0628\u0627\u062d \u0648\u0627\u0644\u0645\u0633\u0627\u0621 \u0628\u062f\u0648\u0646 \u0646\u062a");
				} else {
					picturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "\u0627\u0630\u0643\u0627\u0631 \u0627\u0644\u0635\u0628\u0627\u062d \u0648\u0627\u0644\u0645\u0633\u0627\u0621 \u0628\u062f\u0648\u0646 \u0646\u062a");
				}
				// Created on demand so that uniqueFileUri and the copy have a directory to work
				// in.
				if(!picturesFolder.exists()) {
					picturesFolder.mkdirs();
				}

				String fileUriString = null;
				String picturesPathString = picturesFolder.getAbsolutePath();
				if(picturesPathString != null) {
					fileUriString = Gallery224202.uniqueFileUri(picturesPathString, prefix, suffix);
				}

				Uri fileUri = null;
				if(fileUriString != null) {
					fileUri = Uri.parse(fileUriString);
				}

				File file = null;
				if(fileUri != null) {
					file = new File(fileUri.getPath());
				}

				if(file != null) {
					try {
						// Reads the asset through a file descriptor, then asks the media scanner
						// to index the new file so that other apps can see it.
						this.copyAsset(this.getResources().getAssets().openFd(path), file);

						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
						this.sendBroadcast(intent);
					} catch(IOException e) {
						e.printStackTrace();
						// The partial copy goes, so nothing is offered as wallpaper.
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				return fileUri;
			}
		}
		return null;
	}

	private static String uniqueFileUri(String picturesPathString, String filePrefix, String fileSuffix) {
		String fileNameString = filePrefix + fileSuffix;
		File file = new File(picturesPathString, fileNameString);
		int index = 0;

		while(file.exists()) {
			++index;
			fileNameString = filePrefix + index + fileSuffix;
			file = new File(picturesPathString, fileNameString);
		}

		return "file://" + picturesPathString + File.separator + fileNameString;
	}
	/**
	 * Copies in 8192-byte chunks until read returns -1. A read or write error is printed and
	 * rethrown. Both streams are closed in finally, input first, and an error while closing is
	 * also rethrown.
	 */
	private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File destinationFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));

			int length;
			while((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
		} catch(IOException copyException) {
			copyException.printStackTrace();
			throw copyException;
		} finally {
			try {
				if(inputStream != null) {
					inputStream.close();
				}

				if(outputStream != null) {
					outputStream.close();
				}
			} catch(IOException closeException) {
				closeException.printStackTrace();
				throw closeException;
			}

		}

	}

	/**
	 * Builds the asset-relative path for an entry of the Gallery224202_photo_files array; an empty
	 * entry yields "". The index must lie within the array.
	 */
	private String photoPath(int index) {
		String path = "";
		Resources res = this.getResources();
		String[] photo_files = res.getStringArray(R.array.Gallery224202_photo_files);
		if(!"".equals(photo_files[index])) {
			path = "Gallery224202" + "/" + "gallery_432957_437239_224202" + "/" + photo_files[index];
		}

		return path;
	}

	/**
	 * Takes one of two routes. On builds before GINGERBREAD without the stream API, the asset
	 * stream goes straight to WallpaperManager. Otherwise the asset is copied out, given a
	 * MediaStore content URI and offered through an ACTION_ATTACH_DATA chooser, so another app
	 * does the actual setting.
	 */
	private void applyWallpaper(final int pos) {
		if(!wallpaperEnabled) {
			return;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.canUseStreamApi()) {
			String wallpaperPath = this.photoPath(pos);
			if(wallpaperPath != "") {
				try {
					// Raised before setStream so that the receiver treats the broadcast this call
					// causes as success; an IOException lowers it again.
					this.wallpaperPending = true;
					InputStream ins = this.getResources().getAssets().open(wallpaperPath);
					try {
						WallpaperManager.getInstance(this).setStream(ins);
					} finally {
						ins.close();
					}
					this.getActivityTitleForAnalytics();

				} catch (IOException e) {
                  this.wallpaperPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			String path = this.photoPath(pos);
			if(!wallpaperEnabled) {
				return;
			}

			if(path != "") {
				// wallpaperEnabled is true here, since the method returned earlier otherwise, so
				// the copy gets the "wallpaper" file name.
				Uri wallpaperFileUri = this.resolvePhotoUri(pos, this.wallpaperEnabled);
				Uri mediaUri = null;
      //which retrieves an image id, if already in media store
				File wallpaperSrcFile = new File(wallpaperFileUri.getPath());
				String wallpaperPathString = wallpaperSrcFile.getAbsolutePath();

				// Looks for an existing MediaStore row whose DATA column equals the absolute path
				// of the copy.
				Cursor cursor = this.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{
								BaseColumns._ID,
						},
						MediaStore.Images.ImageColumns.DATA + "=? ",
						new String[]{wallpaperPathString},
						null);

				// A match becomes a content URI ending in its id, e.g. id 57 gives the images URI
				// with /57 appended.
				if (cursor != null && cursor.moveToFirst()) {
					int idIndex = cursor.getColumnIndex(BaseColumns._ID);
					int id = cursor.getInt(idIndex);
					mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(id));
				} else if (wallpaperSrcFile.exists()) {
					// Register the copied file in the MediaStore when it was not found there.
					ContentValues contentValues = new ContentValues();
					// An unmatched but existing copy is inserted with only its path, and the
					// insert's returned URI is used.
					contentValues.put(MediaStore.Images.Media.DATA, wallpaperPathString);
					mediaUri = getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				}
				if (cursor != null) {
					cursor.close();
				}
				// With no media URI, neither found nor inserted, no chooser is shown.
				if(mediaUri != null) {

					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(mediaUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The read and write URI permission grants let the app that handles the chooser
					// open the media URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
					// NEW_TASK lets the chosen app start in its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getActivityTitleForAnalytics();

						try {
								this.startActivity(chooserIntent);
						} catch (ActivityNotFoundException ane)	{
								if(WallpaperSupport.isWallpaperPickerAvailable()) {
									WallpaperSupport.openWallpaperPicker(this);
								} else {
									try {
										if (path != "") {
											try {
												this.wallpaperPending = true;
												InputStream ins = this.getResources().getAssets().open(path);
												try {
													WallpaperManager.getInstance(this).setStream(ins);
												} finally {
													ins.close();
												}
												this.getActivityTitleForAnalytics();
											} catch (IOException e) {
												this.wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException ignored) {
									}

								}
						}


				}
			}
		}
	}

	/**
	 * Loads the detail activity by name, this class's name with "_Content" appended, and passes
	 * the tapped position as "index_position". If that class cannot be found, the tap does
	 * nothing.
	 */
	@Override
	public final void onPhotoClick(int position) {
		try {
			Class thisClass = Class.forName("com.velsafen.adkar.sabah_wa_massa.Gallery224202" + "_Content");
			Intent intent = new Intent(this, thisClass);
			// An existing detail screen above this one is reused instead of stacking another.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			Navigator.open(this, intent);
		} catch(ClassNotFoundException ignored) {
		}
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery224202_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, using the "material"
		// key.
		return Gallery224202.reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each menu item's id is the adapter position and its group id the action: 1 is wallpaper and
	 * 3 is share, as set in onCreateContextMenu. An id of NO_POSITION, or any other group, goes to
	 * the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int selectedItemId = item.getItemId();
		if(selectedItemId == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		} else {
			switch(item.getGroupId()) {
				case 1:
					if(wallpaperEnabled) {
						// Request code 2 ties this request to the case 2 branch of
						// onRequestPermissionsResult.
						this.pendingRequestCode = 2;
						this.pendingItemId = selectedItemId;
						if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// When Android advises explaining the request, a dialog comes first,
							// and its OK button makes the request through
							// WritePermissionRetryListener; otherwise the request is made at once.
							if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String message = this.getString(R.string.file_save_permission_request);
								WritePermissionRetryListener listener = new WritePermissionRetryListener(this);
								(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create().show();
							} else {
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							}

							// The menu event counts as handled; the wallpaper is applied later, if
							// permission is granted.
							return true;
						}

						this.applyWallpaper(this.pendingItemId);
					}
					break;
                case 2:
                    break;
				case 3:
					if(shareEnabled) {
						Intent shareIntent;
						if(shareEnabled) {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("image/jpeg");
							String sharePath = this.photoPath(selectedItemId);
							if(sharePath != "") {
								// Shares through a content URI on the app's FileAssetProvider with
								// the asset path appended, so the image is never copied to
								// storage. The declared type is image/jpeg whatever the file's
								// extension.
								sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velsafen.adkar.sabah_wa_massa.provider.FileAssetProvider/" + sharePath));
								shareIntent = Intent.createChooser(sendIntent, this.getString(R.string.share_using));
							} else {
								shareIntent = null;
							}
						} else {
							shareIntent = null;
						}
						if(shareIntent != null)
						{
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * Registers the wallpaper receiver, then sizes the grid from the display. For 1080x1920:
	 * min(360, 640) = 360, span 1080/360 = 3 with no remainder, so thumbnails are 360 px. For
	 * 1000x1920: min(333, 640) = 333, 1000/333 = 3, but 3 < 3.003, so span becomes 4 and
	 * thumbnails 1000/4 = 250 px.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(this.wallpaperReceiver, intentFilter);
		if(this.themeId == -1) {
			this.themeId = ThemeHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Gallery224202_activity_title);
		this.recyclerView = findViewById(R.id.recycler);
		if(recyclerView != null) {
			LinearLayoutManager layoutManager;

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / thumbnailSize;
			// Adds a column when the width does not divide evenly, so the thumbnails shrink to
			// fill the row rather than leave a gap.
			if (spanCount < (double) display.getWidth() / thumbnailSize)
			{
				++spanCount;
			}
			thumbnailSize = display.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);
			switch (layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);

					break;

				case GridLayoutManager.VERTICAL:
					layoutManager = new GridLayoutManager(this, spanCount);

					break;
				default:
					//vertical list
					layoutManager = new LinearLayoutManager(this);
			}
			this.layoutManager = layoutManager;

			recyclerView.setLayoutManager(layoutManager);
			adapter = new GalleryAdapter(
            this,
					thumbnailSize,
					this

			);
			if (layoutType == GridLayoutManager.VERTICAL) {
				// Spacing is added only in grid mode.
				recyclerView.addItemDecoration(new SpacingDecoration(this, 4));

			}

			recyclerView.setAdapter(adapter);
 		}
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdBanner.load(this, adLayout);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Loads the banner again once the base class's delayed ad load has run.
        AdBanner.load(this, findViewById(R.id.contentAdLayout));
    }

	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * A grant for request 2 resumes the wallpaper action for pendingItemId; a denial, or an empty
	 * result, does nothing.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	int[] grantResults) {
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyWallpaper(pendingItemId);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	protected void onResume() {
		super.onResume();

	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		this.setContentView(R.layout.photo_index_main);
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		private WallpaperChangeReceiver() {
		}

		/**
		 * Shows the success toast only when this activity started the change through a direct
		 * stream set; then it clears the flag.
		 */
		public final void onReceive(Context context, Intent intent) {
			if(Gallery224202.this.wallpaperPending) {
              Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
              Gallery224202.this.wallpaperPending = false;
			}

		}
	}

	/**
	 * Thumbnails come from the Gallery224202_photo_index_files array, while the wallpaper, share
	 * and detail actions look up the same position in the activity's Gallery224202_photo_files
	 * array.
	 */
	public static final class GalleryAdapter extends RecyclerView.Adapter {
		Resources resources;
		String[] photoFiles;
		private final LayoutInflater inflater;
		private int thumbnailSize;
		private ImageLoader thumbnailLoader = null;
		private OnPhotoClickListener listener;
		int arrayRes = R.array.Gallery224202_photo_index_files;

		public GalleryAdapter(Context context, int thumbnailSizeIn, OnPhotoClickListener listener) {
			this.inflater = LayoutInflater.from(context);
			this.thumbnailLoader = ImageLoader.getInstance(context);
			this.resources = context.getResources();
			this.photoFiles = this.resources.getStringArray(this.arrayRes);
			this.thumbnailSize = thumbnailSizeIn;
			this.listener = listener;
		}
		public final int getItemCount() {
			return this.photoFiles.length;
		}

		/**
		 * Tags the view with its path before loading. When the loader returns a drawable at once,
		 * it is shown and the tag cleared; otherwise the view is left to the ImageLoadTarget built
		 * for it.
		 */
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Gallery224202.GalleryAdapter.ThumbnailViewHolder thumbHolder = (Gallery224202.GalleryAdapter.ThumbnailViewHolder)holder;
			if(holder == null || (thumbHolder == null || thumbHolder.thumbnail == null))
				return;

			String thumbnailPath = "Gallery224202/gallery_432957_437239_224202"
                                  +
                                '/'
                                  +
                                  this.photoFiles[position];
			ImageLoadTarget target = new ImageLoadTarget(thumbHolder.thumbnail, thumbnailPath);
			thumbHolder.thumbnail.setTag(thumbnailPath);
			BitmapDrawable thumbnailDrawable = this.thumbnailLoader.load(thumbnailPath, target);
			if(thumbnailDrawable != null) {
				thumbHolder.thumbnail.setImageDrawable(thumbnailDrawable);
				thumbHolder.thumbnail.setTag(null);
			}

		}

		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new Gallery224202.GalleryAdapter.ThumbnailViewHolder(view, this.thumbnailSize, this.listener);

		}


		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private OnPhotoClickListener clickListener;

			/**
			 * Every thumbnail is made square at the size computed in onCreate. The long-press menu
			 * is attached only when wallpaper or share is enabled.
			 */
			public ThumbnailViewHolder(View view, int thumbnailSize, OnPhotoClickListener listener) {
				super(view);
				this.clickListener = listener;
				view.setOnClickListener(this);
				if(Gallery224202.wallpaperEnabled || Gallery224202.shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}

				this.thumbnail = view.findViewById(R.id.thumbnail);
				if(this.thumbnail != null) {
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}

			}

			public final void onClick(View view) {
				if(this.clickListener != null) {
					// Can be NO_POSITION (-1) while the layout is changing; it is passed on as it
					// is.
					int pos = this.getAdapterPosition();
					this.clickListener.onPhotoClick(pos);
				}

			}

			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes each item's id, and group ids 1 (wallpaper) and 3 (share)
				// must match the switch in onContextItemSelected.
				int pos = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if(Gallery224202.wallpaperEnabled) {
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);
				}

				if(Gallery224202.shareEnabled) {
					menu.add(3, pos, 0, R.string.photo_context_menu_share);
				}

			}
		}
	}

}
