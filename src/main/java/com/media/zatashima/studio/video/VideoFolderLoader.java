/*
 * Loads the device's external videos from MediaStore and groups them into folders by parent
 * directory. loadFolders starts a cursor loader; onLoadFinished keeps rows with a path, a positive
 * size and a positive duration in a TreeMap, closes the cursor, destroys the loader and hands the
 * map to buildFolders on a new thread. buildFolders builds the folder list, sorts it by name, puts
 * an all-videos folder first and posts the list to the callback on the UI thread. When there is no
 * data, the callback gets an empty list.
 */
package com.media.zatashima.studio.video;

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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoFolderLoader {
    /**
     * The code below reads columns by position in this array: 0 is the path, 2 is the date added
     * (the sort key), 3 is the date modified, 5 is the duration and 6 is the size.
     */
    private static final String[] PROJECTION = {MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Files.FileColumns._ID,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE};

    /**
     * Serves as the LoaderManager owner, the CursorLoader context, the source of the string
     * resource and the UI thread for the final callback.
     */
    private final FragmentActivity fragment;

    public VideoFolderLoader(FragmentActivity fragment) {
        this.fragment = fragment;
    }

    private void sortFolders(List<MediaFolder> folders) {
        Collections.sort(folders, (a, b) -> a.getName().compareTo(b.getName()));
    }

    /**
     * Loads all video folders asynchronously.
     */
    public void loadFolders(FoldersCallback callback) {
        LoaderManager.getInstance(fragment)
                .initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                        // Rows arrive newest first by date added, but the TreeMap below orders
                        // them again by FileEntry's comparison.
                        return id == 1 ? new CursorLoader(fragment, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                PROJECTION, null, null, PROJECTION[2] + " DESC") : null;
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                        if (data == null || data.isClosed()) {
                            callback.onFoldersLoaded(new ArrayList<>());
                            return;
                        }
                        TreeMap<FileEntry, String> dirs = new TreeMap<>();
                        while (data.moveToNext()) {
                            String file = data.getString(data.getColumnIndex(PROJECTION[0]));
                            String duration = data.getString(data.getColumnIndex(PROJECTION[5]));
                            // The date modified is read in seconds and multiplied by 1000 to get
                            // milliseconds, so 120 s becomes 120000 ms.
                            long lastModified = data.getLong(data.getColumnIndex(PROJECTION[3])) * 1000L;
                            long size = data.getLong(data.getColumnIndex(PROJECTION[6]));

                            // Defaults to 1 so that a row with a missing or unparsable duration
                            // still passes the dur > 0 filter; only a parsed zero or negative
                            // value drops the row.
                            long dur = 1;
                            try {
                                dur = Long.parseLong(duration);
                            } catch (NumberFormatException e) {
                                //ignore
                            }
                            // Stores the raw duration string; entries whose keys compare equal
                            // replace each other.
                            if (file != null && size > 0 && dur > 0)
                                dirs.put(new FileEntry(file, lastModified, size), duration);
                        }
                        data.close();

                        // Destroying loader 1 makes a later loadFolders call create a new
                        // CursorLoader and query again.
                        LoaderManager.getInstance(fragment).destroyLoader(
                                loader.getId());

                        if(dirs.isEmpty()) {
                            callback.onFoldersLoaded(new ArrayList<>());
                            return;
                        }
                        // Grouping runs off the main thread at Thread.MAX_PRIORITY. Only the
                        // final callback goes back to the UI thread.
                        Thread thread = new Thread(() -> buildFolders(dirs, callback));
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                    }
                });
    }

    /**
     * A new folder starts whenever a file's parent directory name differs from the previous file's
     * name in map order. For /m/A/x, /m/A/y and /m/B/z this gives A(2) and B(1), and then [All(3),
     * A(2), B(1)]. Only names are compared, so adjacent files from two directories with the same
     * name share one folder.
     */
    private void buildFolders(TreeMap<FileEntry, String> dirs, FoldersCallback callback) {
        List<MediaFolder> folders = new ArrayList<>();
        MediaFolder lastFolder = new MediaFolder();
        String lastFolderName = "";
        List<MediaFile> viewpagerOrder = new ArrayList<>();
        File curFile;
        File curDir;
        ArrayList<MediaFile> fileArrayList = null;

        for (Map.Entry<FileEntry, String> entry : dirs.entrySet()) {
            String dur = entry.getValue();
            String path = entry.getKey().name;
            curFile = new File(path);
            curDir = curFile.getParentFile();
            //new folder
            if(!curDir.getName().equals(lastFolderName)) {
                MediaFolder mediaFolder = new MediaFolder();
                fileArrayList = new ArrayList<>();

                mediaFolder.setName(curFile.getParentFile().getName());
                mediaFolder.setItems(fileArrayList);
                // The folder path is the full path of the folder's first file, not the directory
                // path.
                mediaFolder.setPath(path);
                mediaFolder.setCount(fileArrayList.size());
                folders.add(mediaFolder);
                lastFolderName = curFile.getParentFile().getName();
            }
            MediaFile mediaFile = new MediaFile(curFile.getAbsolutePath());
            mediaFile.setDateTaken(entry.getKey().dateModified);
            try {
                mediaFile.setDuration(Long.parseLong(dur));
            } catch (Exception e) {
                //ignore
            }
            viewpagerOrder.add(mediaFile);
            fileArrayList.add(mediaFile);
            // The count is refreshed after each add so that it matches the list currently being
            // filled.
            folders.get(folders.size() - 1).setCount(fileArrayList.size());
        }

        sortFolders(folders);

        //all folder first
        if (!viewpagerOrder.isEmpty()) {
            lastFolder.setItems(viewpagerOrder);
            lastFolder.setCount(lastFolder.getItems().size());
            lastFolder.setPath(viewpagerOrder.get(0).getPath());
            lastFolder.setName(fragment.getString(R.string.all_video));
            folders.add(0, lastFolder);
        }

        // Goes back to the UI thread because this method runs on the worker thread started in
        // onLoadFinished.
        fragment.runOnUiThread(() -> callback.onFoldersLoaded(folders));
    }

    public interface FoldersCallback {
        void onFoldersLoaded(List<MediaFolder> folders);
    }

}
