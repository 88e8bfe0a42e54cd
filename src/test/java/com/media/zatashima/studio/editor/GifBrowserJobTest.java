/*
 * Robolectric tests that drive StudioActivity through its My GIFs screen and its gallery screen,
 * and call GalleryLoader directly. Each test writes real files into a fresh temporary folder.
 * start() points the app's save paths at that folder. The gallery tests also record their files as
 * rows in an in-memory SQLite provider, which setUp registers under the MediaStore authority so
 * the app's resolver queries reach it. Loading runs in the background, so the tests poll with the
 * until, idle and tap helpers shared from GifToolsJobTest, then read the grid adapter's items, in
 * which the date headers are the starred entries.
 */
package com.media.zatashima.studio.editor;

import static com.media.zatashima.studio.editor.GifToolsJobTest.idle;
import static com.media.zatashima.studio.editor.GifToolsJobTest.tap;
import static com.media.zatashima.studio.editor.GifToolsJobTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.JobSupport;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.MainGridAdapter;
import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.model.MediaFolder;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.GalleryLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * My GIFs (list, delete; share and details open from the preview, whose GifDrawable
 * needs the native library) and gallery GIFs (through MediaStore, served here by a small
 * SQLite provider under the media authority).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifBrowserJobTest {
    /**
     * One day in milliseconds, 86,400,000. It backdates older.gif by three days so that it falls
     * under a different date header from today.gif.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        // A new folder for each test, because the TemporaryFolder rule creates and removes it
        // around every test.
        saveDir = tmp.newFolder("GIF");
        // This must run before start() and before any insert, so that resolver calls on
        // EXTERNAL_CONTENT_URI already land in MediaProvider's table.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private StudioActivity start() {
        StudioActivity activity = JobSupport.startStudio();
        // Both paths are assigned after startStudio returns, so the screens opened afterwards read
        // and delete inside the temporary GIF folder.
        AppUtils.rootDir = AppUtils.savePath = saveDir.getAbsolutePath();
        return activity;
    }

    private static List<MediaDetails> shownGifs(StudioActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Returns an empty list while the grid is absent or holds another adapter, so until() can
        // poll this before the screen has loaded without throwing.
        if (grid == null || !(grid.getAdapter() instanceof MainGridAdapter)) return new ArrayList<>();
        // Starred entries are the date headers, so dropping them leaves only the GIF rows.
        return ((MainGridAdapter) grid.getAdapter()).getItems().stream().filter(m -> !m.isStarred())
                .collect(Collectors.toList());
    }

    @Test
    public void myGifsListsDeletesAndOpensThePreview() throws Exception {
        File today = JobSupport.gif(saveDir, "today.gif", 3, 40, 30);
        File older = JobSupport.gif(saveDir, "older.gif", 2, 40, 30);
        // The older GIF is dated three days back, giving it a separate date group.
        older.setLastModified(System.currentTimeMillis() - 3 * DAY);
        // Mistakes the list checks for: an empty GIF and a file that is not a GIF.
        new File(saveDir, "empty.gif").createNewFile();
        // A PNG in the save folder that the list is expected to leave out, along with the
        // zero-byte empty.gif.
        JobSupport.image(saveDir, "still.png", 40, 30, "red");

        StudioActivity activity = start();
        activity.findViewById(R.id.home_my_gif).performClick();
        // Exactly two GIFs shown proves that both empty.gif and still.png were excluded.
        until(() -> shownGifs(activity).size() == 2);
        assertTrue(activity.getCurrentFragment() instanceof GifBrowserFragment);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        List<MediaDetails> rows = ((MainGridAdapter) grid.getAdapter()).getItems();
        // Newest first, each under a header of its date.
        assertEquals(4, rows.size());
        // Four rows means two headers and two GIFs: header, today.gif, header, older.gif.
        assertTrue(rows.get(0).isStarred() && rows.get(2).isStarred());
        assertEquals(today.getAbsolutePath(), rows.get(1).getPath());
        // The reported size must equal the file's byte length.
        assertEquals(older.length(), rows.get(3).getSize());

        // A long press selects the older GIF; the toolbar's delete asks, then deletes it.
        idle(1000);
        // Adapter position 3 is older.gif, as the assertions above established.
        longPress(grid.findViewHolderForAdapterPosition(3).itemView);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Pauses so the selection's change to the toolbar menu has run before the delete item is
        // looked up.
        idle(100);
        // The delete item is clicked through its action view rather than as a plain menu item.
        toolbar.getMenu().findItem(R.id.action_delete).getActionView().performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The "done" toast marks the end of the deletion, which is why the file checks come only
        // after it.
        until(() -> activity.getString(R.string.done).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(older.exists());
        assertTrue(today.exists());
        // Only today's header and today.gif remain; the older GIF's header went with it.
        assertEquals(2, ((MainGridAdapter) grid.getAdapter()).getItems().size());

        // A tap opens the preview with its detail action; the GIF itself then needs GifDrawable.
        tap(grid.findViewHolderForAdapterPosition(1).itemView);
        idle(500);
        // The detail action shows once the preview is open.
        assertTrue(toolbar.getMenu().findItem(R.id.action_detail).isVisible());
    }

    @Test
    public void galleryGifsComeFromMediaStore() throws Exception {
        File pictures = tmp.newFolder("Pictures");
        File download = tmp.newFolder("Download");
        insert(JobSupport.gif(pictures, "cat.gif", 2, 40, 30), "image/gif", 100);
        insert(JobSupport.gif(download, "dog.gif", 2, 40, 30), "image/gif", 200);
        // Mistakes the loader checks for: a still image and a GIF row of size 0.
        insert(JobSupport.image(pictures, "still.png", 40, 30, "red"), "image/png", 300);
        // broken.gif is never written, so its recorded size is 0.
        insert(new File(download, "broken.gif"), "image/gif", 400);

        StudioActivity activity = start();
        activity.findViewById(R.id.home_gif_studio).performClick();
        until(() -> shownGifs(activity).size() == 2);
        List<MediaDetails> gifs = shownGifs(activity);
        // dog.gif, with 200 seconds, is newer than cat.gif, with 100, so it comes first.
        assertEquals("dog.gif", new File(gifs.get(0).getPath()).getName());
        // The 200 seconds stored in DATE_ADDED come back as 200,000 milliseconds.
        assertEquals(200_000L, gifs.get(0).getDateAdded());
        assertEquals(new File(pictures, "cat.gif").length(), gifs.get(1).getSize());
    }

    @Test
    public void galleryLoaderFiltersByTypeAndGroupsByFolder() throws Exception {
        File pictures = tmp.newFolder("Pictures");
        File camera = tmp.newFolder("Camera");
        insert(JobSupport.gif(pictures, "a.gif", 1, 20, 20), "image/gif", 100);
        insert(JobSupport.image(pictures, "b.jpg", 20, 20, "red"), "image/jpeg", 200);
        insert(JobSupport.image(camera, "c.png", 20, 20, "red"), "image/png", 300);
        insert(JobSupport.image(camera, "d.JPEG", 20, 20, "red"), "image/jpeg", 400);
        StudioActivity activity = start();

        // 0 stills, 1 GIFs, 2 JPEG/HEIF, anything else all; "all images" first, then by folder name.
        assertEquals(List.of("all:d.JPEG,c.png,b.jpg", "Camera:d.JPEG,c.png", "Pictures:b.jpg"), folders(activity, 0));
        assertEquals(List.of("all:a.gif", "Pictures:a.gif"), folders(activity, 1));
        assertEquals(List.of("all:d.JPEG,b.jpg", "Camera:d.JPEG", "Pictures:b.jpg"), folders(activity, 2));
        // Type 3 returns GIFs and stills together in the "all" folder, newest first.
        assertEquals("all:d.JPEG,c.png,b.jpg,a.gif", folders(activity, 3).get(0));
        // "all images" stays newest first across folders, so its cover is the newest picture.
        insert(JobSupport.image(pictures, "e.png", 20, 20, "red"), "image/png", 500);
        assertEquals("all:e.png,d.JPEG,c.png,b.jpg", folders(activity, 0).get(0));
    }

    /**
     * Formats each folder as "name:file,file", labelling the first folder "all" by identity, in
     * the loader's own order.
     */
    private static List<String> folders(StudioActivity activity, int type) throws InterruptedException {
        AtomicReference<List<MediaFolder>> result = new AtomicReference<>();
        // The callback may run off the test thread, so the result goes into an AtomicReference,
        // which until() polls.
        new GalleryLoader(activity).loadImages(type, result::set);
        until(() -> result.get() != null);
        return result.get().stream().map(f -> (f == result.get().get(0) ? "all" : f.getName()) + ":"
                + f.getItems().stream().map(m -> new File(m.getPath()).getName()).collect(Collectors.joining(",")))
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ helpers

    private static void insert(File file, String mime, long modifiedSeconds) {
        ContentValues values = new ContentValues();
        // The column names match the table that MediaProvider creates; a missing file records a
        // length of 0.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // A single seconds value fills both date columns, so ordering by either gives the same
        // order.
        values.put(MediaStore.Images.Media.DATE_ADDED, modifiedSeconds);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modifiedSeconds);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events sit at (5, 5) inside the view and share the down time t, so the view reads
        // them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holding for a second before the up event makes the touch a long press rather than a tap.
        idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
    }

    /** MediaStore's images table, as far as the app queries it. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts only as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every content URI reads the one images table, with the
            // caller's selection and sort order passed straight to SQLite.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the caller's uri; SQLiteDatabase.insert returns -1 when
            // the insert fails.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
