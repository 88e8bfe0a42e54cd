/*
 * Loads device images from MediaStore through a LoaderManager cursor query and filters the rows by
 * media type. On a background thread it groups them into folders by parent directory, then
 * delivers the folder list on the UI thread. loadImages starts the chain, and onLoadFinished reads
 * the cursor into FileEntry records. runInBackground hands those records to buildFolders, which
 * posts the result to the FoldersCallback. When any image is found, an all-images folder in
 * newest-first order is placed ahead of the name-sorted directory folders.
 */
package com.media.zatashima.studio.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.FileEntry;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class GalleryLoader {

    /**
     * Serves as the LoaderManager owner and as the Context for queries, string lookup and
     * UI-thread posting.
     */
    private final FragmentActivity fragment;
    /**
     * Columns are read by index into this array: 0 is the file path, 2 the sort key, 3 the
     * modification time and 4 the size.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID
    };

    public GalleryLoader(FragmentActivity fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts a new max-priority thread on each call and runs the callback on it, so the callback
     * must not touch views; resourcesType is not used.
     */
    private void runInBackground(ArrayList<FileEntry> images, int resourcesType, ImagesCallback callback) {
        Thread thread = new Thread(() -> callback.onImagesLoaded(images));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    private void sortFolders(List<MediaFolder> folders) {
        // Plain String.compareTo, so ordering is case-sensitive and uppercase names sort before
        // lowercase ones.
        Collections.sort(folders, (folder1, folder2) -> folder1.getName().compareTo(folder2.getName()));
    }

    public void loadImages(final int mediaType, final FoldersCallback callback) {

        LoaderManager.getInstance(fragment).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // Only type 1 narrows the query by MIME type. Every other type fetches all images
                // and is filtered by file extension in onLoadFinished. Rows come newest-added
                // first.
                if (mediaType == 1) {
                    String[] mimeTypes = new String[]{"image/gif"};
                    return new CursorLoader(fragment, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                            "mime_type=?", mimeTypes, PROJECTION[2] + " DESC");
                } else {
                    return new CursorLoader(fragment, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null,
                            null, PROJECTION[2] + " DESC");
                }
            }

            private void buildFolders(FoldersCallback callback, ArrayList<FileEntry> result) {
                ArrayList<MediaFolder> folders = new ArrayList<>();
                MediaFolder allImages = new MediaFolder();
                List<MediaFile> allFiles = new ArrayList<>();
                String lastDir = "";

                List<MediaFile> filesForFolder = null;

                // Sorting a copy leaves result in query order for the all-images list.
                // Collections.sort is stable, so files that share a parent stay newest-first, and
                // entries without a parent compare equal to everything.
                List<FileEntry> byDir = new ArrayList<>(result);
                // Keyed by object identity so each FileEntry maps to the exact MediaFile placed in
                // its folder, and one instance is shared between that folder and the all-images
                // list.
                Map<FileEntry, MediaFile> files = new IdentityHashMap<>();
                Collections.sort(byDir, (s, t1) -> {
                    File f1 = new File(s.name);
                    String parent1 = f1.getParent();
                    File f2 = new File(t1.name);
                    String parent2 = f2.getParent();
                    if(parent1 != null && parent2 != null) {
                        return parent1.compareTo(parent2);
                    }
                    return 0;
                });

                for (FileEntry entry : byDir) {
                    File f = new File(entry.name);
                    // A new folder starts whenever the parent directory's name differs from the
                    // previous entry's, which relies on the sort above keeping same-directory
                    // files adjacent.
                    if (!f.getParentFile().getName().equals(lastDir)) {
                        MediaFolder folder = new MediaFolder();
                        lastDir = f.getParentFile().getName();

                        filesForFolder = new ArrayList<>();
                        folder.setName(lastDir);
                        // The folder's path is its first entry, the newest file in that directory.
                        folder.setPath(entry.name);
                        folder.setItems(filesForFolder);
                        folder.setCount(filesForFolder.size());
                        folders.add(folder);
                    }

                    MediaFile m = new MediaFile(f.getAbsolutePath());
                    m.setDateTaken(entry.dateModified);
                    m.setDateAdded(entry.size);
                    files.put(entry, m);
                    filesForFolder.add(m);
                }
                // The all-images list keeps the query's newest-first order.
                for (FileEntry entry : result) {
                    allFiles.add(files.get(entry));
                }

                // Counted once each folder's list is complete.
                for (MediaFolder folder : folders) {
                    folder.setCount(folder.getItems().size());
                }
                sortFolders(folders);
                if (!allFiles.isEmpty()) {
                    allImages.setItems(allFiles);
                    allImages.setCount(allImages.getItems().size());
                    allImages.setPath(allFiles.get(0).getPath());
                    allImages.setName(fragment.getString(R.string.all_image));
                    // Inserted after sortFolders so the all-images folder stays first.
                    folders.add(0, allImages);
                }

                // buildFolders runs on the background thread, so delivery is moved to the UI
                // thread.
                fragment.runOnUiThread(() -> callback.onFoldersLoaded(folders));
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {}

            @Override
            public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
                if (cursor != null && !cursor.isClosed()) {
                    ArrayList<FileEntry> list = new ArrayList<>();

                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.getColumnIndex(PROJECTION[0]));

                        // Rows without a path, or with a size of zero or less, are skipped.
                        if (path != null) {
                            File file = new File(path);
                            String name = file.getName();
                            // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds,
                            // so 1,500 becomes 1,500,000.
                            long lastModified = cursor.getLong(cursor.getColumnIndex(PROJECTION[3])) * 1000;
                            long imageSize = cursor.getLong(cursor.getColumnIndex(PROJECTION[4]));

                            if (imageSize > 0) {
                                FileEntry tuple = null;
                                switch (mediaType) {
                                    case 1: // GIF images only
                                        // Type 1 was already limited to image/gif in the query;
                                        // this extension check also drops GIF-typed files not
                                        // named .gif.
                                        if (name.toLowerCase().endsWith(".gif")) {
                                            tuple = new FileEntry(path, lastModified, imageSize);
                                        }
                                        break;

                                    case 0: // static images only
                                        if (!name.toLowerCase().endsWith(".gif")) {
                                            tuple = new FileEntry(path, lastModified, imageSize);
                                        }
                                        break;

                                    case 2: // JPEG and HEIF images
                                        if (name.toLowerCase().endsWith(".jpg") ||
                                                name.toLowerCase().endsWith(".jpeg") ||
                                                name.toLowerCase().endsWith(".jpe") ||
                                                name.toLowerCase().endsWith(".heic") ||
                                                name.toLowerCase().endsWith(".heif")) {
                                            tuple = new FileEntry(path, lastModified, imageSize);
                                        }
                                        break;

                                    // Any type other than 0, 1 or 2 keeps every image.
                                    default:
                                        tuple = new FileEntry(path, lastModified, imageSize);
                                        break;
                                }
                                if (tuple != null) {
                                    list.add(tuple);
                                }
                            }
                        }
                    }
                    cursor.close();
                    // Destroying the loader stops further callbacks for this query, and lets the
                    // next loadImages call with id 0 run a fresh query instead of reusing this
                    // loader.
                    LoaderManager.getInstance(fragment).destroyLoader(loader.getId());

                    if (list.isEmpty()) {
                        // An empty result is delivered directly on the thread running
                        // onLoadFinished, while a non-empty one arrives through runOnUiThread.
                        callback.onFoldersLoaded(new ArrayList<MediaFolder>());
                    } else {
                        runInBackground(list, mediaType, images -> buildFolders(callback, images));
                    }
                } else {
                    // A null or already closed cursor also yields an empty folder list.
                    callback.onFoldersLoaded(new ArrayList<MediaFolder>());
                }
            }
        });
    }

    /**
     * Receives the filtered entries on the background thread started by runInBackground.
     */
    public interface ImagesCallback {
        void onImagesLoaded(ArrayList<FileEntry> input);
    }

    /**
     * Receives the finished folder list; the all-images folder, when present, is at index 0.
     */
    public interface FoldersCallback {
        void onFoldersLoaded(List<MediaFolder> folders);
    }
}
