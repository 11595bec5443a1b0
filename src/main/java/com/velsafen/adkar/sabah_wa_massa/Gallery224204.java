/*
 * Shows the bundled photo assets as a grid of thumbnails, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. The wallpaper
 * action first needs permission to write to external storage. The chosen position is held in
 * pendingPosition until the permission arrives, and onRequestPermissionsResult then picks it up.
 * setAsWallpaper copies the asset into the shared Pictures folder, finds or inserts a MediaStore
 * row for it, and hands that content URI to a chooser, falling back to WallpaperManager when
 * needed. The wallpaperSetPending flag is shared with a broadcast receiver that shows a success
 * toast once the system reports the wallpaper change.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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

public class Gallery224204 extends AndromoActivity
    implements OnPhotoClickListener {

    /**
     * Static so that the static nested view holder, which holds no reference to the activity, can
     * read them when it builds the context menu. canShare is fixed to true in the static
     * initializer.
     */
    private static boolean canShare;
    private static boolean canSetWallpaper;
    /**
     * Shared helper consulted by isParentReachable to decide whether parent navigation is offered.
     */
    private static AndromoActivity.ReachabilityChecker navigationHelper;

    /**
     * Adapter position of the photo waiting to become wallpaper. It survives the permission
     * request, so that onRequestPermissionsResult can resume with the same photo.
     */
    private int pendingPosition;
    private int pendingIndex;
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
     * receiver. It limits the success toast to changes started here, not to those made through the
     * chooser.
     */
    private boolean wallpaperSetPending;
    private final BroadcastReceiver wallpaperChangeReceiver;
    private int columnWidth;
    private int spanCount;
    /**
     * 0 gives a linear list, 1 a grid, and any other value also falls back to a linear list. The
     * constructor sets it to 1.
     */
    private int layoutType;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * -1 means not resolved yet, and onCreate fills it from ThemeHelper.
     */
    int themeColor;
    /**
     * Request code used by the rationale dialog's permission request. It is set to 2 before each
     * wallpaper attempt so that onRequestPermissionsResult recognises the answer.
     */
    int permissionRequestCode;

    static {
        Gallery224204.navigationHelper = new AndromoActivity.ReachabilityChecker();
        // Wallpaper actions, both the menu entry and the method, are turned off whenever
        // BuildFlags reports a restricted build.
        Gallery224204.canSetWallpaper = !BuildFlags.isRestricted();
        Gallery224204.canShare = true;
    }

    public Gallery224204() {
        super();
        this.themeColor = -1;
        this.wallpaperSetPending = false;
        this.wallpaperChangeReceiver = new WallpaperChangeReceiver();
        this.columnWidth = 0;
        this.spanCount = 0;
        this.layoutType = 1;
        this.pendingIndex = -1;
    }

    // Copies the photo asset into the public pictures folder and returns the file URI of the copy.
    private Uri copyAssetToPictures(int position, boolean forWallpaper) {
        File targetFile = null;
        String assetPath = this.getPhotoPath(position);
        // getPhotoPath returns the "" literal for a blank array entry, and string literals are
        // interned, so this reference test matches that case.
        if(assetPath != "") {
            Uri fileUri = Uri.parse(assetPath);
            if(fileUri != null) {
                String fileName = fileUri.getLastPathSegment();
                // The extension keeps its dot, so "rose.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                String baseName = fileName;
                // A wallpaper copy keeps the extension but takes "wallpaper" as its base, so
                // "rose.png" is saved as "wallpaper.png", or as "wallpaper1.png" if that name is
                // taken.
                if(forWallpaper) {
                    if((fileName == null) || ("".equals(fileName))) {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                    else {
                        baseName = "wallpaper";
                        extension = fileName.substring(fileName.lastIndexOf("."));
                    }
                }
                else if((fileName == null) || ("".equals(fileName))) {
                    baseName = "image";
                    extension = ".jpg";
                }

                // The target is a named subfolder of the shared Pictures directory. From Froyo on,
                // the public-directory API supplies the location. Earlier releases build the same
                // path by hand from the external storage root.
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "\u0627\u0630\u0643\u0627\u0631 \u0627\u0644\u0635\u0628\u0627\u062d \u0648\u0627\u0644\u0645\u0633\u0627\u0621 \u0628\u062f\u0648\u0646 \u0646\u062a") : new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "\u0627\u0630\u0643\u0627\u0631 \u0627\u0644\u0635\u0628\u0627\u062d \u0648\u0627\u0644\u0645\u0633\u0627\u0621 \u0628\u062f\u0648\u0646 \u0646\u062a");
                // The result of mkdirs is not checked. If the folder is still missing, opening the
                // output stream later throws an IOException, which is handled in the copy step
                // below.
                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = Gallery224204.uniqueFileUri(targetPath, baseName, extension);
                }

                if(targetPath != null) {
                    fileUri = Uri.parse(targetPath);
                    if(fileUri != null) {
                        targetFile = new File(fileUri.getPath());
                    }
                }
                else {
                    fileUri = null;
                }

                if(targetFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK. A
                        // compressed asset throws an IOException here and takes the failure
                        // branch.
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(assetPath);
                        Gallery224204.copyStream(descriptor, targetFile);
                        // Asks the media scanner to index the new file, so that it shows up in
                        // galleries and in the MediaStore query done by setAsWallpaper.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                        // The partial copy goes, so nothing is offered as wallpaper.
                        targetFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                // The URI is returned even after a failed copy. By then the file is deleted, so
                // setAsWallpaper finds neither a row nor a file and takes no action.
                return fileUri;
            }
        }

        return null;
    }

    // Builds a file URI in the directory whose name does not clash with an existing file.
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        // The counter is appended only after a clash. If "wallpaper.jpg" and "wallpaper1.jpg"
        // exist, the loop settles on "wallpaper2.jpg".
        int counter = 0;
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        while(file.exists()) {
            ++counter;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Streams every byte from the asset descriptor into the file in 8 KB chunks. Both streams are
     * closed whether the copy succeeds or fails.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            while(true) {
                int read = input.read(buffer);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        }
        catch(Throwable error) {
            if(error instanceof IOException) {
                error.printStackTrace();
            }
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            }
            catch(IOException closeError) {
                closeError.printStackTrace();
                // A failure while closing replaces the original error as the one thrown.
                throw closeError;
            }

            throw error;
        }

        // This point is reached only after the loop ends at end of stream, so both streams exist.
        // Closing the buffered output writes its last chunk to the file.
        try {
            input.close();
            output.close();
        }
        catch(IOException closeError) {
            closeError.printStackTrace();
            throw closeError;
        }
    }

    /**
     * Maps an adapter position to the full-size asset under the gallery folder. It uses
     * photo_files, while the adapter draws thumbnails from photo_index_files at the same
     * positions. A position outside the array throws.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery224204_photo_files);
        if(!"".equals(photoFiles[position])) {
            return "Gallery224204/gallery_432957_437239_224204/" + photoFiles[position];
        }

        return "";
    }

    /**
     * Makes the photo at the position the wallpaper. The usual route copies the asset, resolves a
     * MediaStore content URI and opens an ACTION_ATTACH_DATA chooser. Otherwise the asset is
     * streamed straight into WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        String assetPath;
        Uri imageUri;
        if(!Gallery224204.canSetWallpaper) {
            return;
        }

        // The chooser route runs on Gingerbread or later, or when WallpaperSupport reports the
        // stream API usable. Other devices skip to the direct stream at the end.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || (WallpaperSupport.canUseStreamApi())) {
            if(Gallery224204.canSetWallpaper) {
                assetPath = this.getPhotoPath(position);
                if(assetPath != "") {
                    // canSetWallpaper is true at this point, so the copy gets the "wallpaper" file
                    // name.
                    Uri fileUri = this.copyAssetToPictures(position, Gallery224204.canSetWallpaper);
                    File file = new File(fileUri.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Finds the MediaStore row whose DATA column equals the copy's path. A row id
                    // of 42 becomes the images URI with "/42" appended.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absolutePath}, null);
                    if(cursor != null && (cursor.moveToFirst())) {
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else {
                        // No row yet, since the scan requested after the copy may not have run. A
                        // row pointing at the file is inserted instead, and its URI is used.
                        if(file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        else {
                            // A missing file means the copy failed. Nothing is launched, and the
                            // method ends at the final return of this branch.
                            imageUri = null;
                        }
                    }
                    if(cursor != null) {
                        cursor.close();
                    }

                    if(imageUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the receiving app open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                        // Launched as a new task so that the chosen app runs apart from this
                        // activity's task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The returned title is not used.
                        this.getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooser);
                            return;
                        }
                        catch(ActivityNotFoundException e) {
                            // When no app accepts ATTACH_DATA, the system wallpaper picker is
                            // opened if one exists. Otherwise the asset is set directly.
                            if(WallpaperSupport.isWallpaperPickerAvailable()) {
                                WallpaperSupport.openWallpaperPicker(this);
                            }
                            else {
                                try {
                                    if(assetPath == "") {
                                        return;
                                    }

                                    try {
                                        // Set before setStream so that the WALLPAPER_CHANGED
                                        // broadcast it triggers finds the flag true and shows the
                                        // success toast.
                                        this.wallpaperSetPending = true;
                                        InputStream stream = this.getResources().getAssets().open(assetPath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        finally {
                                            stream.close();
                                        }
                                        this.getActivityTitleForAnalytics();
                                    }
                                    catch(IOException ioError) {
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                                catch(NullPointerException npe) {
                                }
                            }

                            return;
                        }
                    }
                }
            }

            // Reached when the path is blank or no content URI could be obtained. Nothing is set
            // in either case.
            return;
        }

        // This route needs no copy and no MediaStore row, because the asset stream goes straight
        // to WallpaperManager.
        assetPath = this.getPhotoPath(position);
        if(assetPath != "") {
            try {
                this.wallpaperSetPending = true;
                InputStream stream = this.getResources().getAssets().open(assetPath);
                try {
                    WallpaperManager.getInstance(this).setStream(stream);
                }
                finally {
                    stream.close();
                }
                this.getActivityTitleForAnalytics();
            }
            catch(IOException e) {
                this.wallpaperSetPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The detail activity is looked up by name. If that class is absent, the tap is ignored. The
     * position goes along under "index_position".
     */
    @Override public final void onPhotoClick(int position) {
        try {
            Class<?> contentClass = Class.forName("com.velsafen.adkar.sabah_wa_massa.Gallery224204_Content");
            Intent intent = new Intent(this, contentClass);
            // An existing detail instance above this one is reused rather than stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.open(this, intent);
        }
        catch(ClassNotFoundException e) {
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery224204_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        // Supplies this screen's parent activity class names from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return Gallery224204.navigationHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position and the group id carries the action, as added
        // in onCreateContextMenu: 1 is wallpaper and 3 is share. RecyclerView.NO_POSITION comes when
        // the holder was no longer bound.
        int position = item.getItemId();
        if(position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: {
                if(Gallery224204.canSetWallpaper) {
                    // The request code and position are stored before the permission check. The
                    // rationale dialog and onRequestPermissionsResult both read them afterwards.
                    this.permissionRequestCode = 2;
                    this.pendingPosition = position;
                    // Writing the copy into shared Pictures needs this permission. When it is
                    // already granted, the wallpaper is set at once.
                    if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // True after an earlier denial, so a message explains the need before
                        // asking again.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = this.getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The same listener serves both OK and Cancel. Only the
                                    // positive button goes on to request the permission.
                                    if(which != DialogInterface.BUTTON_POSITIVE) {
                                        return;
                                    }

                                    ActivityCompat.requestPermissions(Gallery224204.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery224204.this.permissionRequestCode);
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            return true;
                        }

                        // Asks directly, with the same code 2 that onRequestPermissionsResult
                        // handles.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return true;
                    }

                    this.setAsWallpaper(this.pendingPosition);
                }

                break;
            }
            // onCreateContextMenu never adds group 2, so this case only reports the item as
            // handled.
            case 2: {
                break;
            }
            case 3: {
                if(Gallery224204.canShare) {
                    Intent chooser = null;
                    if(Gallery224204.canShare) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        String assetPath = this.getPhotoPath(position);
                        if(assetPath != "") {
                            // Shares through a content-provider URI that names the asset path. No
                            // copy and no storage permission are involved, and the MIME type is
                            // always image/jpeg.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.velsafen.adkar.sabah_wa_massa.provider.FileAssetProvider/" + assetPath));
                            chooser = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                        }
                    }

                    // A blank entry leaves the chooser null. The case then breaks and still
                    // returns true.
                    if(chooser != null) {
                        this.startActivity(chooser);
                        return true;
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperChangeReceiver, filter);
        if(this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }

        this.setToolbarTitle(R.string.Gallery224204_activity_title);
        this.recyclerView = this.findViewById(R.id.recycler);
        if(this.recyclerView != null) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The column width starts as the smaller of a third of the width and a third of the
            // height. For a 1920x1080 screen that gives 360, and 1920/360 = 5.33 raises spanCount
            // from 5 to 6.
            this.columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.spanCount = display.getWidth() / this.columnWidth;
            if(this.spanCount < (double) display.getWidth() / this.columnWidth) {
                ++this.spanCount;
            }

            // The width is then spread over the spans: 1920/6 = 320. On a 1080x1920 screen the
            // result is 3 columns of 360.
            this.columnWidth = display.getWidth() / this.spanCount;
            this.recyclerView.setHasFixedSize(true);
            switch(this.layoutType) {
                case 0: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    this.layoutManager = new GridLayoutManager(this, this.spanCount);
                    break;
                }
                default: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
            }

            this.recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new PhotoAdapter(this, this.columnWidth, this);
            if(this.layoutType == 1) {
                // Spacing between cells is added only to the grid layout.
                this.recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0F));
            }

            this.recyclerView.setAdapter(this.adapter);
        }

        AdBanner.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class triggers its delayed ad load.
        AdBanner.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, the wallpaper request, is handled here. Other codes go to the base class.
        if(requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty array means the request was interrupted, and nothing happens.
        if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Resumes with the position stored before the request was made.
            this.setAsWallpaper(this.pendingPosition);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void setContentView() {
        this.setContentView(R.layout.photo_index_main);
    }

    /**
     * Supplies one square thumbnail per entry of photo_index_files. The item count equals that
     * array's length, and taps and long presses go to the listener passed in.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageLoader imageCache = null;
        int indexFilesArrayId = R.array.Gallery224204_photo_index_files;
        private final LayoutInflater inflater;
        Resources resources;
        String[] fileNames;
        private int thumbnailSize;
        private OnPhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            this.fileNames = this.resources.getStringArray(this.indexFilesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return this.fileNames.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if(photoHolder != null && photoHolder.thumbnail != null) {
                String path = "Gallery224204/gallery_432957_437239_224204/" + this.fileNames[position];
                ImageLoadTarget callback = new ImageLoadTarget(photoHolder.thumbnail, path);
                // The view is tagged with the path while a load may be pending. When the cache
                // returns a drawable at once, it is shown and the tag is cleared.
                photoHolder.thumbnail.setTag(path);
                BitmapDrawable drawable = this.imageCache.load(path, callback);
                if(drawable != null) {
                    photoHolder.thumbnail.setImageDrawable(drawable);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Every holder gets the same cell size, columnWidth from onCreate, and the same
            // listener.
            return new PhotoViewHolder(view, this.thumbnailSize, this.clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View view, int thumbnailSize, OnPhotoClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The menu listener is attached only when at least one action is enabled, so a
                // long press shows nothing otherwise.
                if(Gallery224204.canSetWallpaper || Gallery224204.canShare) {
                    view.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = view.findViewById(R.id.thumbnail);
                if(this.thumbnail != null) {
                    // Sizes the thumbnail as a square of thumbnailSize pixels.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if(this.clickListener != null) {
                    // The position is passed on unchecked. RecyclerView.NO_POSITION is possible
                    // while the holder is unbound.
                    int adapterPosition = this.getAdapterPosition();
                    this.clickListener.onPhotoClick(adapterPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Each item carries the same position as its id, so whichever entry is picked
                // brings the position back to onContextItemSelected.
                int adapterPosition = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if(Gallery224204.canSetWallpaper) {
                    menu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }

                if(Gallery224204.canShare) {
                    menu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Reacts to the system's WALLPAPER_CHANGED broadcast for the activity that registered it.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The toast appears only after a direct setStream call from this activity. The chooser
            // route never sets the flag.
            if(Gallery224204.this.wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery224204.this.wallpaperSetPending = false;
            }
        }
    }
}
