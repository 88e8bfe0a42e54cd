/*
 * Browses GIFs in four screen modes held in screenMode: 0 lists .gif files from the app's own
 * folders, 1 lists GIFs found by GalleryLoader, and 2 and 3 show online results from GiphyClient
 * and TenorClient. Local lists are grouped under date headers in a MainGridAdapter, and online
 * results fill an AdGridAdapter. Opening a cell zooms its thumbnail into a full-screen GifDrawable
 * preview with a frame seek bar. The reverse zoom is stored in pendingAnimation, and back
 * handling, deletion and failed loads run it to return to the grid. The animating flag blocks taps
 * and back handling while a zoom or a load is in flight, and bottom-bar actions share, edit,
 * export or delete the previewed file, downloading online items first.
 */
package com.media.zatashima.studio.editor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.AdGridAdapter;
import com.media.zatashima.studio.adapter.MainGridAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.giphy.GiphyClient;
import com.media.zatashima.studio.giphy.download.GifDownloadTask;
import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaFolder;
import com.media.zatashima.studio.tenor.api.TenorClient;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.FileHandler;
import com.media.zatashima.studio.utils.GalleryLoader;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.FallbackTintDrawable;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.NumberProgressBar;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.tips.TipDialogs;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;

public class GifBrowserFragment extends BaseMenuFragment {
    /**
     * Chooses the data source and how taps, span sizes, toolbars and the bottom bar behave: 0 and
     * 1 are local lists with date headers, 2 and 3 are online grids. Only setScreen assigns it, so
     * every load path agrees with the spinner index set there.
     */
    private int screenMode;
    private BoomMenuButton boomMenu;
    /**
     * Adapter for the local modes 0 and 1; its list mixes date header entries with GIF entries, so
     * positions include the headers.
     */
    private MainGridAdapter gifListAdapter;
    /**
     * Adapter for the online modes 2 and 3. Both adapters report taps and long presses to
     * itemListener.
     */
    private AdGridAdapter gifGridAdapter;
    /**
     * The decoded GIF shown in gifPreview while a preview is open. hidePreview and onDestroyView
     * recycle it and set it to null, so most uses check for null and isRecycled before touching
     * it.
     */
    private GifDrawable gifDrawable = null;
    private PhotoViewAttacher photoAttacher;
    private ImageView gifPreview;
    /**
     * Debounces seek bar drags: each message carries the 1-based frame number in Message.what and
     * is handled by onProgressMessage.
     */
    private Handler progressHandler;
    private TextView countText, totalText;
    private DiscreteSeekBar controlSeekBar;
    private ImageButton playButton = null;
    /**
     * True while a zoom transition runs or while the GIF behind a preview is still being decoded
     * or downloaded. Taps, photo taps, detail, bottom-bar actions and back handling are ignored
     * while it is set.
     */
    private boolean animating = false;
    private FrameLayout noItemView, noInternetView;
    private LoadingDialog loadingDialog;
    /**
     * GIFs in the current multi-selection. Deleting from the preview also reuses it as a
     * one-element list, because DeleteSelectedTask always deletes whatever this list holds.
     */
    private ArrayList<MediaDetails> selectedItems = new ArrayList<>();
    /**
     * Adapter position of the item being previewed, or -1 when no preview is open; hidePreview
     * resets it.
     */
    private int selectedPosition = -1;
    private LinearLayout bottomBarContainer = null;
    private SwipeRefreshLayout refreshLayout;
    private ExportDialogs dialogs;
    private RelativeLayout controlBar;
    private LinearLayout bannerLayout;
    /**
     * Last submitted search text for the online modes; empty means the unfiltered list, which
     * onRefresh turns into load mode 0 instead of 1.
     */
    private String searchQuery = "";
    /**
     * 0-based index of the last frame drawn, counted by frameListener; -1 right after a GIF is
     * loaded, before its first draw.
     */
    private int currentFrame = -1;
    private View divider;
    /**
     * Replaced in setupRecycler by the R.integer.number_of_row resource before the layout manager
     * is built.
     */
    private int columnCount = 3;
    private RecyclerView recyclerView;
    private View rootView;
    private ExpandedImageView expandedImage;
    /**
     * Shrink animation back to the tapped thumbnail, built by openPreview or openLocalPreview with
     * the thumbnail's start rectangle captured. Non-null only while a preview is open; hidePreview
     * clears it, and stopPreview and isMenuEnabled test it to know a preview is showing.
     */
    private Runnable pendingAnimation;

    // Tracks the frame currently drawn so the seek bar can resume from it
    private final Transform frameListener = new Transform() {
        @Override
        public void onDraw(Canvas inoutCanvas, Paint paint, Bitmap bitmap) {
            // Counts draws to follow playback. currentFrame is -1 after each load, reaches 0 on
            // the first draw, and wraps back to 0 once it reaches the bound from gifDrawable.getNumberOfFrames().
            // Example: with a bound of 10, the draws go 0..9 and then 0 again.
            currentFrame++;
            if (currentFrame >= gifDrawable.getNumberOfFrames()) {
                currentFrame = 0;
            }
            // Draws the frame bitmap at the canvas origin with an identity Matrix, so the frame is
            // not scaled.
            inoutCanvas.drawBitmap(bitmap, new Matrix(), paint);
        }

        @Override
        public void onBoundsChange(Rect bounds) {
        }
    };

    // The grid adapters report a tap as onItemLongClick and a long press as onItemClick, so a
    // tap opens (or, during a selection, toggles) and a long press selects.
    private final ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            toggleSelect(pos);
        }

        @Override
        public void onItemLongClick(View v, int position) {
            // A second preview cannot start while a transition or load is still running.
            if (animating) return;
            // In the online modes the position indexes gifGridAdapter; openLocalPreview reads the
            // item itself once its zoom ends, and there is no multi-selection path here.
            if (screenMode == 2 || screenMode == 3) {
                selectedPosition = position;
                gifPreview.setVisibility(View.VISIBLE);
                gifPreview.setImageBitmap(null);
                openLocalPreview(v);
            } else {
                // With an empty selection a tap opens the preview; once anything is selected, taps
                // toggle selection instead.
                if (selectedItems.size() == 0) {
                    MediaDetails item = gifListAdapter.getItem(position);
                    if (item == null) {
                        Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only entries with a positive size open; zero-size entries get the same toast
                    // as a missing item.
                    if (item.getSize() > 0) {
                        try {
                            selectedPosition = position;
                            gifPreview.setVisibility(View.VISIBLE);
                            gifPreview.setImageBitmap(null);
                            String path = item.getPath();
                            openPreview(v, path);
                        } catch (Exception e) {
                            AppUtils.logException(e);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                    }
                } else {
                    toggleSelect(position);
                }
            }
        }
    };

    /**
     * Shared by playButton and gifPreview, so tapping the play icon or the image both toggle
     * playback, except during a transition.
     */
    private final View.OnClickListener clickListener = v -> onPreviewClick(v);

    /**
     * Calls isMenuEnabled only for its effect: it clears a selection, closes an open preview, or
     * loads fragment 0, in that order of priority. The returned value is not used.
     */
    private void onCloseSearchClick(View v) {
        isMenuEnabled();
    }

    private void showList(ArrayList list) {
        showGifs(list);
    }

    /**
     * Runs on the "loading_gif" thread started by loadGifs. It lists AppUtils.savePath and
     * AppUtils.rootDir, creating either folder when it is missing or is a plain file, keeps the
     * GIF entries and posts them to showList on the UI thread.
     */
    private void loadLocalGifs() {
        File rootDir = new File(AppUtils.rootDir);

        if (!rootDir.exists() || rootDir.isFile()) {
            // The mkdir result is not checked; if the folder still cannot be read, listFiles
            // returns null and the null checks below skip it.
            rootDir.mkdir();
        }

        File savedDir = new File(AppUtils.savePath);

        // When both settings name the same folder, savedDir is dropped so its files are not listed
        // twice.
        if (rootDir.getPath().equals(savedDir.getPath())) {
            savedDir = null;
        } else {
            if (!savedDir.exists() || savedDir.isFile()) {
                savedDir.mkdir();
            }
        }

        ArrayList<File> files = new ArrayList<>();

        if (savedDir != null && savedDir.listFiles() != null) {
            files.addAll(Arrays.asList(savedDir.listFiles()));
        }
        if (rootDir.listFiles() != null) {
            files.addAll(Arrays.asList(rootDir.listFiles()));
        }

        // The list is being rebuilt, so any old selection is cleared; selectedItems can be null
        // here after onDestroyView.
        if (selectedItems == null) selectedItems = new ArrayList<>();
        selectedItems.clear();

        ArrayList<MediaDetails> list = new ArrayList<>();

        for (File file : files) {
            // Keeps only non-empty files whose path ends in ".gif", matched case-sensitively, and
            // builds each MediaDetails from the file's own modification time and length.
            if (file != null && file.getAbsolutePath().endsWith(".gif") && file.length() > 0) {
                String path = file.getAbsolutePath();
                String name = file.getName();
                long dateTaken = file.lastModified();
                long length = file.length();

                list.add(new MediaDetails(path, name, dateTaken, length));
            }
        }

        // showList touches views, so it must run on the UI thread rather than on the loader
        // thread.
        getActivity().runOnUiThread(() -> showList(list));
    }

    /**
     * The swipe spinner is stopped at once because every loader shows loadingDialog itself. Online
     * modes repeat the current search: with searchQuery "cat", mode 2 calls loadGiphy(1, "cat");
     * with an empty query it calls loadGiphy(0, "").
     */
    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        switch (screenMode) {
            case 0:
                loadGifs();
                break;
            case 1:
                loadOtherGifs();
                break;
            case 2:
                loadGiphy(!TextUtils.isEmpty(searchQuery) ? 1 : 0, searchQuery);
                break;
            case 3:
                loadTenor(!TextUtils.isEmpty(searchQuery) ? 1 : 0, searchQuery);
                break;
        }
    }

    private void onPreviewClick(View view) {
        if (animating) return;
        togglePlay();
    }

    /**
     * Opens ExportImageActivity with a one-element "selected_list" holding a file Uri for the
     * item; nothing happens when the item has no path.
     */
    private void exportGif(MediaDetails selectedItem) {
        if (selectedItem.getPath() != null) {
            Bundle bundle = new Bundle();
            ArrayList<Uri> selectedList = new ArrayList<>();
            selectedList.add(Uri.fromFile(new File(selectedItem.getPath())));
            bundle.putParcelableArrayList("selected_list", selectedList);
            Intent intent = new Intent(getActivity(), ExportImageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    /**
     * Does not delete directly: it makes the item the only entry of selectedItems, clears
     * selectedPosition and calls stopPreview, which runs the shrink and then starts
     * DeleteSelectedTask through reloadAsync. If a transition is running or no preview is open,
     * stopPreview returns without scheduling the delete.
     */
    private void deleteItem(MediaDetails selectedItem, DialogInterface dialog, int which) {
        try {
            if (selectedItems != null) {
                selectedItems.clear();
                selectedItems.add(selectedItem);
                selectedPosition = -1;
                stopPreview();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Starts the delete of every entry in selectedItems; AsyncTask.execute is started from the
     * main thread because confirmDelete posts this call there.
     */
    private void deleteSelected() {
        new DeleteSelectedTask().execute();
    }

    /**
     * Deletes the files in selectedItems on a background thread, then rebuilds the local grid from
     * the files that are really gone and clears the selection. The progress dialog stays up for at
     * least 550 ms so it does not flash.
     */
    public class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {
        private LoadingDialog dialog;
        /**
         * Time the progress dialog appeared; it stays 0 when dialogs is null, so the minimum
         * display time is then already exceeded.
         */
        private long startTime = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is only created when dialogs is set; otherwise dialog stays null
            // and showMessage skips the dismiss.
            if (dialogs != null) {
                dialog = dialogs.createProgressDialog(true, 1.0f);
                dialog.setMessage(getResources().getString(R.string.processing_msg));
                dialog.setBackgroundResource(R.drawable.dialog_background);
                dialog.show(false);
                startTime = System.currentTimeMillis();
                ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // File.delete results are not checked here; refreshGrid decides what was deleted by
            // testing whether each file still exists. Each path is passed to
            // AppUtils.scanMediaFile after its delete.
            if (gifListAdapter != null) for (MediaDetails selectedItem : selectedItems) {
                File file = new File(selectedItem.getPath());
                file.delete();
                AppUtils.scanMediaFile(getActivity(), selectedItem.getPath());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);

            // Must run before the clear below, because refreshGrid reads the selected items to
            // know which entries to drop.
            refreshGrid(selectedItems);

            if (selectedItems != null) selectedItems.clear();

            final String message = getResources().getString(R.string.done);

            Runnable showToast = () -> showMessage(message);

            long endTime = System.currentTimeMillis();

            // Keep the progress dialog on screen for at least 550 ms
            if (endTime - startTime < 550) {
                // Example: if the delete took 200 ms, the dismiss and toast are posted 350 ms
                // later so the dialog is visible for the full 550 ms.
                new Handler().postDelayed(showToast, 550 - (endTime - startTime));
            } else {
                showToast.run();
            }
        }

        /**
         * Dismisses the progress dialog and reports the result in a long toast.
         */
        private void showMessage(String message) {
            if (dialog != null) dialog.dismiss();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts deleteSelected 500 ms later on the main looper; an exception while posting is logged
     * and nothing is deleted.
     */
    private void confirmDelete(DialogInterface dialog, int which) {
        try {
            new Handler(getActivity().getMainLooper()).postDelayed(this::deleteSelected, 500);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Picks the plural message when more than one item is selected; the cancel button gets no
     * listener, so cancelling only closes the dialog.
     */
    private void showDeleteDialog(View v) {
        DialogInterface.OnClickListener listener = (dialog, which) -> confirmDelete(dialog, which);

        String message = getResources().getString(selectedItems.size() > 1 ? R.string.delete_selection_other : R.string.delete_selection_one);

        AlertDialog deleteDialog = dialogs.buildConfirmDialog(message, listener, null).create();

        AppUtils.styleDialog(getActivity(), deleteDialog);
    }

    /**
     * Only openPreview makes the detail menu item visible, so selectedPosition here indexes
     * gifListAdapter. Playback is paused first, and frame count, duration and size in pixels come
     * from the decoded gifDrawable rather than from the list entry.
     */
    private void showDetail(View v) {
        if (selectedPosition > -1 && !animating) {
            MediaDetails item = gifListAdapter.getItem(selectedPosition);
            if (item == null) return;

            setPlaying(false);

            String name = item.getMimeType();
            String size = Formatter.formatFileSize(getActivity(), item.getSize());
            String frame = String.valueOf(gifDrawable.getNumberOfFrames());
            String duration = TimeFormat.formatTime(gifDrawable.getDuration());
            // The folder shown is the item path with the external storage root replaced by the
            // R.string.allshare_nearby_my_device label and every occurrence of getMimeType()'s
            // value removed.
            String path = item.getPath().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), getResources().getString(R.string.allshare_nearby_my_device)).replace(name, "");
            String url = item.toString();

            dialogs.showVideoDetails(name, size, gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight(), frame, duration, path, url, nightMode);
        }
    }

    /**
     * Each entry's enabled flag is cleared so its cell redraws as unselected, then the whole grid
     * is redrawn and the main toolbar returns.
     */
    private void cancelSelection(View v) {
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItems.get(i).setEnabled(false);
        }
        selectedItems.clear();
        gifListAdapter.notifyDataSetChanged();
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
    }

    /**
     * Closes the preview by stopping the GIF at frame 0, running the stored shrink animation, and
     * starting the delete 300 ms later. It does nothing during a transition, when no preview was
     * opened, or when the drawable is already gone.
     */
    private void stopPreview() {
        if (animating) return;
        if (pendingAnimation != null && gifPreview.getVisibility() != View.GONE) {
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                gifDrawable.seekToFrame(0);
                gifDrawable.stop();
                pendingAnimation.run();
                // reloadAsync starts DeleteSelectedTask 300 ms after the shrink begins; the shrink
                // itself lasts 350 ms.
                new Handler(getActivity().getMainLooper()).postDelayed(this::reloadAsync, 300);
            }
        }
    }

    /**
     * Shows the search banner and empties both the stored query and the text field; setScreen
     * calls it before the first online load of modes 2 and 3.
     */
    private void resetSearch() {
        LinearLayout downloadSearchLayout = bannerLayout.findViewById(R.id.giphy_banner);
        EditText searchText = bannerLayout.findViewById(R.id.giphy_search_text);
        downloadSearchLayout.setVisibility(View.VISIBLE);
        searchQuery = "";
        searchText.setText("");
        searchText.setEnabled(true);
    }

    /**
     * Closes the soft keyboard for the search field's window after a search or a clear.
     */
    private void hideKeyboard(EditText searchEdit) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Reverse of openPreview: the image shrinks back onto the thumbnail rect while the preview and
     * bottom bar fade out. expandedImage is given gifDrawable.getCurrentFrame() to draw while shrinking.
     */
    private void animateBackToList(int destWidth, int destHeight, int dstLeft, int dstTop, View thumbnail) {
        try {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator imageWidth = ObjectAnimator.ofInt(expandedImage, "contentWidth", destWidth);
            ObjectAnimator imageHeight = ObjectAnimator.ofInt(expandedImage, "contentHeight", destHeight);
            ObjectAnimator imageX = ObjectAnimator.ofInt(expandedImage, "contentX", dstLeft);
            ObjectAnimator imageY = ObjectAnimator.ofInt(expandedImage, "contentY", dstTop);
            // gifPreview fades out while expandedImage, drawn with the last frame, shrinks onto
            // the thumbnail's rectangle.
            ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(gifPreview, "alpha", 1, 0);
            ObjectAnimator bottomBarAlpha = ObjectAnimator.ofFloat(bottomBarContainer, "alpha", 1, 0);

            set.playTogether(imageWidth, imageHeight, imageX, imageY, imageAlpha, bottomBarAlpha);
            set.setDuration(350);
            // A smaller overshoot (1.15) than the opening zoom (1.25), so the image settles onto
            // the thumbnail with less bounce.
            set.setInterpolator(new OvershootInterpolator(1.15f));
            expandedImage.setImageBitmap(gifDrawable.getCurrentFrame());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    try {
                        // Resets any pinch zoom to 1.0 before gifPreview loses its drawable, so
                        // the fade starts from the unzoomed image.
                        if (photoAttacher != null) {
                            photoAttacher.setScale(1.0f);
                        }

                        expandedImage.setVisibility(View.VISIBLE);
                        gifPreview.setImageDrawable(null);
                        animating = true;
                        playButton.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            divider.setVisibility(View.GONE);
                            ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
                            // In the online modes the banner is restyled as onScrolled does:
                            // before API 21 a background with or without a divider, from 21 an
                            // elevation, depending on whether the grid can still scroll up.
                            if (screenMode == 2 || screenMode == 3) {
                                if (bannerLayout != null) {
                                    if (Build.VERSION.SDK_INT < 21) {
                                        bannerLayout.setBackgroundResource(recyclerView.canScrollVertically(-1) ? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                                    } else {
                                        bannerLayout.setBackgroundColor(getResources().getColor(R.color.window_bg));
                                        bannerLayout.setElevation(recyclerView.canScrollVertically(-1) ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0f);

                                        AppUtils.applyShadowColors(getActivity(), nightMode, bannerLayout);
                                    }
                                }
                            }
                        }

                        // Brings back the mode spinner in the local modes and hides the detail
                        // item, since no preview will remain.
                        updateActionBar();
                        ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, false);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The thumbnail was made INVISIBLE when the preview opened; it becomes
                        // visible again before hidePreview releases the drawable and resets the
                        // preview state.
                        if (thumbnail != null) thumbnail.setVisibility(View.VISIBLE);
                        hidePreview();
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Builds one boom-menu button. The icon is centred in a square as tall as the action bar: for
     * example a 36 px icon in a 56 px bar gives a margin of 10 and imageRect (10, 10, 46, 46). The
     * button width is R.integer.dialog_width percent of the shorter screen side, e.g. 80 percent
     * of 1080 px is 864 px, and the text spans from twice the icon size to that width.
     */
    private HamButton.Builder buildMenuItem(String title, int res, int color, int highlightColor) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.boom_menu_icon_size);
        int textSizeWidth = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        int margin = (textSizeWidth - iconSize) / 2;
        Rect imageRect = new Rect(margin, margin, margin + iconSize, margin + iconSize);
        int width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Rect textRect = new Rect(iconSize * 2, 0, (int) (width * (getResources().getInteger(R.integer.dialog_width) / 100.0f)), textSizeWidth);

        return new HamButton.Builder()
                .normalImageRes(res)
                .normalText(title)
                .normalColor(color)
                .highlightedColor(highlightColor)
                .maxLines(1)
                .typeface(Typeface.create("sans-serif-regular", Typeface.NORMAL))
                .buttonHeight(textSizeWidth)
                .buttonWidth((int) (width * (getResources().getInteger(R.integer.dialog_width) / 100.0f)))
                .textGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
                .textRect(textRect)
                .textSize(getResources().getInteger(R.integer.bommenu_text_size))
                .imageRect(imageRect)
                .buttonCornerRadius(0);
    }

    /**
     * Downloads an online item with a progress dialog, scans the saved file and points the item's
     * path at it. Share and download open GifResultFragment with the file; the other buttons are
     * clicked again so onBottomBarOnClick can act on the local copy.
     */
    private void downloadGif(final View shareOrDownloadBtn, final MediaDetails selectedItem, boolean shouldShare) {
        final Dialog progress = dialogs.createDownloadDialog();
        final NumberProgressBar progressBar = progress.findViewById(R.id.download_progress);
        GifDownloadTask task = new GifDownloadTask(getActivity(), selectedItem.getMimeType(), selectedItem.getArtist(), false);
        task.setListener(new GifDownloadTask.OnDownloadListener() {
            @Override
            public void onProgress(int percent) {
                if (progressBar != null) {
                    progressBar.setProgress(percent);
                }
            }

            @Override
            public void onResult(String savePath) {
                // A null save path reports a failed download; the dialog is closed and the item
                // keeps its old path.
                if (savePath == null) {
                    Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                    if (progress != null) progress.dismiss();
                } else {
                    try {
                        if (progressBar != null) {
                            progressBar.setProgress(100);
                        }
                        AppUtils.scanMediaFile(getActivity(), savePath);
                        selectedItem.setPath(savePath);

                        if (shouldShare) {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> selectedList = new ArrayList<>();
                            selectedList.add(Uri.fromFile(new File(savePath)));
                            bundle.putParcelableArrayList("selected_list", selectedList);
                            bundle.putInt("input_type", 4361);
                            bundle.putInt("MODE", 0);
                            GifResultFragment fragment = new GifResultFragment();
                            fragment.setArguments(bundle);
                            fragment.show(((StudioActivity) getActivity()).getSupportFragmentManager().beginTransaction(), null);
                            if (progress != null) progress.dismiss();
                        } else {
                            // performClick re-enters onBottomBarOnClick for the same button, which
                            // checks the download folder again; the dialog is dismissed and the
                            // saved-location toast shown on a later post of that button.
                            shareOrDownloadBtn.performClick();
                            shareOrDownloadBtn.post(() -> {
                                if (progress != null) progress.dismiss();
                                if (getActivity() != null) {
                                    String msg = getActivity().getString(R.string.saved_in_ps, savePath);
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        if (progress != null) progress.dismiss();
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
        task.execute();
    }

    /**
     * Shrinks an online preview back onto its grid cell. It differs from animateBackToList in
     * checking gifDrawable before reading its frame, in not resetting the zoom or restyling the
     * banner, and in expecting a non-null thumbnail.
     */
    private void animateBackToGrid(int destWidth, int destHeight, int dstLeft, int dstTop, View thumbnail) {
        try {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator imageWidth = ObjectAnimator.ofInt(expandedImage, "contentWidth", destWidth);
            ObjectAnimator imageHeight = ObjectAnimator.ofInt(expandedImage, "contentHeight", destHeight);
            ObjectAnimator imageX = ObjectAnimator.ofInt(expandedImage, "contentX", dstLeft);
            ObjectAnimator imageY = ObjectAnimator.ofInt(expandedImage, "contentY", dstTop);
            ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(gifPreview, "alpha", 1, 0);
            ObjectAnimator bottomBarAlpha = ObjectAnimator.ofFloat(bottomBarContainer, "alpha", 1, 0);

            set.playTogether(imageWidth, imageHeight, imageX, imageY, imageAlpha, bottomBarAlpha);
            set.setDuration(350);
            set.setInterpolator(new OvershootInterpolator(1.15f));
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                expandedImage.setImageBitmap(gifDrawable.getCurrentFrame());
            }
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    expandedImage.setVisibility(View.VISIBLE);
                    gifPreview.setImageDrawable(null);
                    animating = true;
                    playButton.setVisibility(View.GONE);
                    ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
                    updateActionBar();
                    ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        thumbnail.setVisibility(View.VISIBLE);
                        hidePreview();
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.start();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Loads GIFs through GalleryLoader for mode 1; the empty and offline views are hidden first,
     * and showScannedGifs posts its result to the UI thread.
     */
    private void loadOtherGifs() {
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
        noInternetView.setVisibility(View.GONE);
        noItemView.setVisibility(View.GONE);
        GalleryLoader loader = new GalleryLoader(getActivity());
        loader.loadImages(1, list -> showScannedGifs(list));
    }

    /**
     * The menu starts hidden. From API 21 it gets four Ham buttons including screen recording,
     * below that three, and the HAM_4 or HAM_3 placement matches that number of builders.
     */
    private void setupBoomMenu() {
        boomMenu.setVisibility(View.GONE);
        boomMenu.setButtonEnum(ButtonEnum.Ham);
        int buttonRadius = getResources().getDimensionPixelSize(R.dimen.boom_menu_radius);
        int shadowRadius = getResources().getDimensionPixelSize(R.dimen.boom_menu_shadow);
        boomMenu.setButtonRadius(buttonRadius);
        int highlightColor = getResources().getColor(R.color.colorAccent);
        int bgColor = Color.parseColor("#0080ff");

        if (Build.VERSION.SDK_INT >= 21) {
            boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_4);
            boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_4);
        } else {
            boomMenu.setPiecePlaceEnum(PiecePlaceEnum.HAM_3);
            boomMenu.setButtonPlaceEnum(ButtonPlaceEnum.HAM_3);
        }

        boomMenu.addBuilder(buildMenuItem(getString(R.string.images), R.drawable.ic_photo_library_white_36dp, highlightColor, bgColor));
        boomMenu.addBuilder(buildMenuItem(getString(R.string.video), R.drawable.ic_video_library_white_36dp, highlightColor, bgColor));
        boomMenu.addBuilder(buildMenuItem(getString(R.string.camera), R.drawable.ic_videocam_white_36dp, highlightColor, bgColor));
        if (Build.VERSION.SDK_INT >= 21) {
            boomMenu.addBuilder(buildMenuItem(getString(R.string.record_screen), R.drawable.ic_smartphone_white_36dp, highlightColor, bgColor));
        }

        boomMenu.setNormalColor(highlightColor);
        boomMenu.setHighlightedColor(bgColor);
        boomMenu.setHideDelay(0);
        boomMenu.setHideDuration(250);
        boomMenu.setShadowRadius(shadowRadius);
    }

    /**
     * Pauses a running GIF or starts a paused one, then moves the control bar to match; does
     * nothing without a live drawable.
     */
    private void togglePlay() {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            if (gifDrawable.isRunning()) {
                gifDrawable.pause();
            } else {
                gifDrawable.start();
            }

            updatePlayButton(gifDrawable.isRunning());
        }
    }

    /**
     * User drags are debounced: each change drops any pending message and posts the new value
     * after 15 ms. Example: a drag through 3, 4, 5 within 15 ms seeks only to frame 5. Changes
     * that do not come from the user are ignored, so setProgress calls elsewhere never seek.
     */
    private void setupSeekBar() {
        if (controlBar != null) {
            countText = controlBar.findViewById(R.id.text_count);
            totalText = controlBar.findViewById(R.id.text_total);
            controlSeekBar = controlBar.findViewById(R.id.control_seekbar);
            controlSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    if (progressHandler != null && fromUser) {
                        progressHandler.removeCallbacksAndMessages(null);
                        progressHandler.sendEmptyMessageDelayed(value, 15);
                    }
                }
            });

            // Created on the thread running onCreateView, so onProgressMessage runs there and can
            // update views.
            progressHandler = new Handler(msg -> onProgressMessage(msg));
        }
    }

    /**
     * Ends any preview: hides the preview views, detaches the zoom helper, recycles the GIF and
     * clears pendingAnimation, animating and selectedPosition, so the next tap starts from a clean
     * state. Both shrink animations call it when they finish.
     */
    private void hidePreview() {
        if (expandedImage != null) expandedImage.setVisibility(View.GONE);
        if (gifPreview != null) gifPreview.setVisibility(View.GONE);
        if (bottomBarContainer != null) bottomBarContainer.setVisibility(View.GONE);
        if (photoAttacher != null) photoAttacher.cleanup();

        photoAttacher = null;

        if (expandedImage != null) expandedImage.setImageBitmap(null);
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
            gifDrawable = null;
        }

        // The seek bar's minimum is 1, so 1 is its reset position.
        if (controlSeekBar != null) controlSeekBar.setProgress(1);

        this.pendingAnimation = null;
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
        animating = false;
        selectedPosition = -1;

        controlBar.setVisibility(View.GONE);
    }

    /**
     * Loads Giphy results into the ad grid; callers pass mode 1 with a search query and 0 with an
     * empty one. When offline it shows the no-internet view and returns before the loading dialog
     * is shown, and pull-to-refresh is re-enabled because showGifs disables it.
     */
    private void loadGiphy(int mode, String content) {
        refreshLayout.setEnabled(true);
        bannerLayout.setVisibility(View.VISIBLE);

        noItemView.setVisibility(View.GONE);
        ImageView img = bannerLayout.findViewById(R.id.img_banner);
        img.setImageResource(R.drawable.giphy);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setPadding(0, 0, 0, 0);
        img.requestLayout();

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            recyclerView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
            return;
        } else {
            noInternetView.setVisibility(View.GONE);
        }

        GiphyClient.getInstance().load(getActivity(), mode, content, new GiphyClient.GiphyCallback() {
            @Override
            public void onSuccess(ArrayList<MediaDetails> list) {
                try {
                    gifGridAdapter.setItems(list);
                    recyclerView.setAdapter(gifGridAdapter);
                    LayoutAnimationController animation = AnimationUtils
                            .loadLayoutAnimation(getActivity(), R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(animation);
                    recyclerView.scheduleLayoutAnimation();
                    recyclerView.setVisibility(View.VISIBLE);

                    recyclerView.postDelayed(() -> hideLoadingDelayed(), 300);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                try {
                    recyclerView.setVisibility(View.GONE);
                    noInternetView.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> hideLoading(), 300);
                } catch (NullPointerException e) {}
            }

            private void hideLoadingDelayed() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            private void hideLoading() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }
        });

        // The loading dialog is shown after the request has been issued and is dismissed by either
        // callback 300 ms after the grid or the offline view appears.
        if (getActivity() != null && !getActivity().isFinishing()) if (loadingDialog != null && recyclerView != null && loadingDialog != null) {
            loadingDialog.setMessage("");
            loadingDialog.show(false);
        }
    }

    /**
     * The enabled flag still holds the old state when the list is updated and is flipped last.
     * Example: long-pressing an unselected item adds it, shows the selection toolbar with count 1,
     * then marks it enabled; pressing it again removes it and, with the list empty, restores the
     * main toolbar.
     */
    private void toggleSelect(int position) {
        MediaDetails item = gifListAdapter.getItem(position);
        if (!item.isEnabled()) selectedItems.add(item);
        else selectedItems.remove(item);

        if (selectedItems.size() > 0) {
            ((StudioActivity) getActivity()).showSelectionToolbar(recyclerView.canScrollVertically(-1));
            ((StudioActivity) getActivity()).setSelectedCount(selectedItems.size());
        } else {
            ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
        }
        item.setEnabled(!item.isEnabled());
    }

    /**
     * Wires the search banner: the tick submits, the cross clears, the close image goes through
     * isMenuEnabled, and the keyboard's search key clicks the tick.
     */
    private void setupSearchBar() {
        ImageButton searchButton = bannerLayout.findViewById(R.id.giphy_done);
        ImageButton cancelButton = bannerLayout.findViewById(R.id.giphy_cancel);
        EditText searchEdit = bannerLayout.findViewById(R.id.giphy_search_text);
        ImageView closeImage = bannerLayout.findViewById(R.id.img_close);
        searchEdit.setEnabled(true);
        closeImage.setOnClickListener(view -> onCloseSearchClick(view));

        int activeColor = getResources().getColor(R.color.active_color);
        int normalColor = getResources().getColor(R.color.bottom_normal_text);
        searchButton.setImageDrawable(new FallbackTintDrawable(searchButton.getDrawable(), activeColor, normalColor));
        cancelButton.setImageDrawable(new FallbackTintDrawable(cancelButton.getDrawable(), activeColor, normalColor));

        cancelButton.setOnClickListener(view -> onSearchClear(searchEdit, view));
        searchButton.setOnClickListener(view -> onSearchSubmit(searchEdit, view));

        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
            }
            // Returning false leaves the editor action to the default handling after the search
            // has been triggered.
            return false;
        });
    }

    /**
     * Starts or pauses the GIF and syncs the control bar; safe to call with no drawable, which
     * onPause relies on.
     */
    private void setPlaying(boolean flag) {
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            if (flag) gifDrawable.start();
            else gifDrawable.pause();
            updatePlayButton(gifDrawable.isRunning());
        }
    }

    /**
     * Reads the local folders on a separate thread, so the UI thread does no file listing;
     * loadLocalGifs posts the result back.
     */
    private void loadGifs() {
        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));
        noInternetView.setVisibility(View.GONE);
        noItemView.setVisibility(View.GONE);
        Thread loadThread = new Thread(this::loadLocalGifs);
        loadThread.setName("loading_gif");
        loadThread.setPriority(Thread.MAX_PRIORITY);
        loadThread.start();
    }

    /**
     * Wraps the top compound drawable of each bottom-bar label, index 1 in left, top, right,
     * bottom order, in a SelectableTintDrawable using the active colour.
     */
    private void tintBottomIcons() {
        TextView shareText = rootView.findViewById(R.id.bottom_share_txt);
        TextView editText2 = rootView.findViewById(R.id.bottom_quick_edit_txt);
        TextView compressionText = rootView.findViewById(R.id.bottom_compression_txt);
        TextView editText = rootView.findViewById(R.id.bottom_edit_txt);
        TextView deleteText = rootView.findViewById(R.id.bottom_delete_txt);
        TextView exportVideoText = rootView.findViewById(R.id.bottom_export_video_txt);
        TextView downloadText = rootView.findViewById(R.id.bottom_download_txt);

        int activeColor = getResources().getColor(R.color.active_color);
        shareText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(shareText.getCompoundDrawables()[1], activeColor), null, null);
        editText2.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(editText2.getCompoundDrawables()[1], activeColor), null, null);
        compressionText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(compressionText.getCompoundDrawables()[1], activeColor), null, null);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(editText.getCompoundDrawables()[1], activeColor), null, null);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(deleteText.getCompoundDrawables()[1], activeColor), null, null);
        downloadText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(downloadText.getCompoundDrawables()[1], activeColor), null, null);
        exportVideoText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(exportVideoText.getCompoundDrawables()[1], activeColor), null, null);
    }

    /**
     * Shows the long-press tip until the user confirms it once; the "MAIN_LONG_PRESS" flag is
     * saved only from the OK button, so dismissing the tip another way shows it again on a later
     * load.
     */
    private void showLongPressHint() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean longPressDlgShown = sp.getBoolean("MAIN_LONG_PRESS", false);
        if (!longPressDlgShown) {
            TipDialogs.dismiss(getActivity());
            TipDialogs.show(getActivity(), R.string.long_press_del, R.string.ok, view -> {
                SharedPreferences sharedPref = sp;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("MAIN_LONG_PRESS", true);
                editor.apply();
            });
        }
    }

    /**
     * The span lookup reads screenMode at layout time, so one layout manager serves all four
     * modes: online ad cells and local header rows take a full row, other cells take one column.
     */
    private void setupRecycler() {
        columnCount = getResources().getInteger(R.integer.number_of_row);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Header rows span the whole grid width
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (screenMode == 2 || screenMode == 3) {
                    return gifGridAdapter.isAd(position) ? layoutManager.getSpanCount() : 1;
                } else {
                    return gifListAdapter.isHeaderAt(position) ? layoutManager.getSpanCount() : 1;
                }
            }
        });

        recyclerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        recyclerView.getItemAnimator().setRemoveDuration(AppUtils.animDuration);
        recyclerView.getItemAnimator().setAddDuration(AppUtils.animDuration);
        recyclerView.getItemAnimator().setChangeDuration(AppUtils.animDuration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // isDestroyed exists only from API 17, so older versions rely on the finishing
                // check alone.
                if (getActivity() != null && !getActivity().isFinishing() && (Build.VERSION.SDK_INT < 17 || !getActivity().isDestroyed())) {
                    if (getActivity() != null) {
                        // Local modes raise the activity toolbar while the list can scroll up;
                        // online modes style the search banner the same way instead.
                        if (screenMode == 1 || screenMode == 0) {
                            ((StudioActivity) getActivity()).setToolbarElevated(recyclerView.canScrollVertically(-1));
                        } else if (screenMode == 2 || screenMode == 3) {
                            if (bannerLayout != null) {
                                if (Build.VERSION.SDK_INT < 21) {
                                    bannerLayout.setBackgroundResource(recyclerView.canScrollVertically(-1) ? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                                } else {
                                    bannerLayout.setBackgroundColor(getResources().getColor(R.color.window_bg));
                                    bannerLayout.setElevation(recyclerView.canScrollVertically(-1) ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0f);
                                    AppUtils.applyShadowColors(getActivity(), nightMode, bannerLayout);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The mode spinner is only shown for the local modes 0 and 1.
     */
    private void updateActionBar() {
        ((StudioActivity) getActivity()).setSpinnerVisible(screenMode == 1 || screenMode == 0);
    }

    /**
     * Fades the grid out, and in the fade's end callback builds the header list, installs it in
     * gifListAdapter and fades the grid back in. The loading dialog is shown and the adapter
     * cleared first; if the activity is finishing or a view is missing, the fade never starts and
     * the list is not shown.
     */
    private void showGifs(final ArrayList<MediaDetails> originList) {
        Animation animOut = new AlphaAnimation(1, 0);
        animOut.setDuration(getResources().getInteger(R.integer.short_animation_open));
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    recyclerView.setVisibility(View.INVISIBLE);
                    bannerLayout.setVisibility(View.GONE);
                    ArrayList<MediaDetails> list = new ArrayList<>();
                    // Group items under a header entry for each date
                    if (originList.size() > 0) {
                        Collections.sort(originList);
                        String currentDateTaken = originList.get(0).getDateString();
                        MediaDetails header = new MediaDetails("");
                        header.setDateAdded(originList.get(0).getDateAdded());
                        header.setStarred(true);
                        list.add(header);
                        header.setBitrate(list.size() - 1);
                        // Headers are empty-path entries marked starred; each stores its own list
                        // index through setBitrate and counts its items with incrementViewCount.
                        // Example: dates A, A, B give [header A (index 0, count 2), a1, a2, header
                        // B (index 3, count 1), b1].
                        for (MediaDetails media : originList) {
                            if (!media.getDateString().equalsIgnoreCase(currentDateTaken)) {
                                header = new MediaDetails("");
                                header.setStarred(true);
                                header.setDateAdded(media.getDateAdded());
                                list.add(header);
                                header.setBitrate(list.size() - 1);
                                currentDateTaken = header.getDateString();
                            }

                            list.add(media);
                            header.incrementViewCount();
                        }
                    }
                    // The empty view depends on the incoming list, so it shows when no GIF was
                    // found.
                    noItemView.setVisibility(originList.size() > 0 ? View.GONE : View.VISIBLE);
                    gifListAdapter.setItems(list);
                    recyclerView.setAdapter(gifListAdapter);
                    LayoutAnimationController layoutAnimation = AnimationUtils
                            .loadLayoutAnimation(getActivity(), R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(layoutAnimation);
                    recyclerView.scheduleLayoutAnimation();
                    AppUtils.logDebug("TAG", "create grid");
                    AlphaAnimation animIn = new AlphaAnimation(0, 1);
                    animIn.setDuration(getResources().getInteger(R.integer.medium_animation_close));

                    recyclerView.startAnimation(animIn);
                    recyclerView.setVisibility(View.VISIBLE);

                    // Pull-to-refresh is turned off for the local lists; loadGiphy and loadTenor
                    // turn it on again for the online modes.
                    refreshLayout.setEnabled(false);

                    // The loading dialog is dismissed 300 ms later, and the long-press tip is
                    // offered only when there is at least one GIF.
                    recyclerView.postDelayed(() -> hideLoadingDelayed(originList), 300);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            private void hideLoadingDelayed(ArrayList<MediaDetails> list) {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (list != null && list.size() > 0) showLongPressHint();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) if (loadingDialog != null && recyclerView != null) {
            loadingDialog.setMessage("");
            loadingDialog.show(false);
            recyclerView.startAnimation(animOut);
            recyclerView.setAdapter(null);
        }
    }

    /**
     * A swipe runs onRefresh, which reloads the current mode.
     */
    private void setupRefresh() {
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        refreshLayout.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * showPause means the GIF is playing. The call returns early when the bar already matches:
     * visible while paused, or gone while playing. Playing squeezes the bar down toward its bottom
     * edge and hides it at the end; pausing shows it with the seek bar on the current frame.
     */
    private void updatePlayButton(boolean showPause) {
        if ((controlBar.getVisibility() == View.VISIBLE && !showPause) ||
                (controlBar.getVisibility() == View.GONE && showPause)) return;
        Animation anim;
        if (showPause) {
            playButton.setVisibility(View.GONE);
            anim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (controlBar != null) controlBar.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            playButton.setImageResource(R.drawable.ic_play);
            playButton.setVisibility(View.VISIBLE);
            controlBar.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            // Converts the 0-based currentFrame to the 1-based seek value, and the pre-increment
            // stores that value back into currentFrame. Example: index 4 gives progress 5 and
            // currentFrame 5; before the first draw (-1) the progress is 1.
            controlSeekBar.setProgress(currentFrame >= 0 ? ++currentFrame : 1);
            countText.setText(String.valueOf(controlSeekBar.getProgress()));
            totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));
            anim = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);
            anim.setDuration(getResources().getInteger(R.integer.short_animation_open));
        }
        controlBar.startAnimation(anim);
    }

    /**
     * Same flow as loadGiphy for Tenor results, but with the Tenor banner drawn from the start
     * edge with 15 dp vertical padding, and with the result size and errors logged.
     */
    private void loadTenor(int mode, String content) {
        refreshLayout.setEnabled(true);
        bannerLayout.setVisibility(View.VISIBLE);

        noItemView.setVisibility(View.GONE);
        ImageView img = bannerLayout.findViewById(R.id.img_banner);
        img.setImageResource(R.drawable.tenor_png);
        img.setScaleType(ImageView.ScaleType.FIT_START);
        img.setPadding(0, ScreenUtils.dpToPx(getActivity(), 15), 0, ScreenUtils.dpToPx(getActivity(), 15));
        img.requestLayout();

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            recyclerView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
            return;
        } else {
            noInternetView.setVisibility(View.GONE);
        }

        TenorClient.getInstance().fetchGifs(getActivity(), mode, content, new TenorClient.TenorCallback() {
            @Override
            public void onSuccess(ArrayList<MediaDetails> list) {
                try {
                    AppUtils.logDebug("TENOR", "size:" + list.size());
                    gifGridAdapter.setItems(list);
                    recyclerView.setAdapter(gifGridAdapter);
                    LayoutAnimationController animation = AnimationUtils
                            .loadLayoutAnimation(getActivity(), R.anim.recycle_animation);
                    recyclerView.setLayoutAnimation(animation);
                    recyclerView.scheduleLayoutAnimation();

                    recyclerView.setVisibility(View.VISIBLE);

                    recyclerView.postDelayed(() -> hideLoadingDelayed(), 300);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onError(Throwable error) {
                AppUtils.logDebug("TENOR", "error:" + error.getMessage());
                try {
                    recyclerView.setVisibility(View.GONE);
                    noInternetView.setVisibility(View.VISIBLE);
                    recyclerView.postDelayed(() -> hideLoading(), 300);
                } catch (NullPointerException e) {
                    AppUtils.logException(e);
                }
            }

            private void hideLoadingDelayed() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            private void hideLoading() {
                if (loadingDialog != null) loadingDialog.dismiss();
            }
        });

        if (getActivity() != null && !getActivity().isFinishing()) if (loadingDialog != null && recyclerView != null && loadingDialog != null) {
            loadingDialog.setMessage("");
            loadingDialog.show(false);
        }
    }

    /**
     * Rebuilds the local list after a delete: selected entries whose file is gone are removed, all
     * headers are stripped, and the rest is regrouped by date as in showGifs. updateItems receives
     * the new list, and the empty view appears when no GIF remains.
     */
    private void refreshGrid(ArrayList<MediaDetails> selected) {
        ArrayList<MediaDetails> newList = new ArrayList<>(gifListAdapter.getItems());
        for (MediaDetails item : selected) {
            // remove() drops the first element equal to each selected item. A GIF that could not
            // be deleted stays listed.
            if (!new File(item.getPath()).exists()) newList.remove(item);
        }
        ArrayList<MediaDetails> list = new ArrayList<>();

        // Walks backwards so remove(i) cannot shift entries that have not been visited yet.
        for (int i = newList.size() - 1; i >= 0; i--) {
            if (newList.get(i).isStarred()) {
                newList.remove(i);
            }
        }

        if (newList.size() > 0) {
            Collections.sort(newList);
            String currentDateTaken = newList.get(0).getDateString();
            MediaDetails header = new MediaDetails("");
            header.setDateAdded(newList.get(0).getDateAdded());
            header.setStarred(true);
            list.add(header);
            header.setBitrate(list.size() - 1);
            for (MediaDetails media : newList) {
                if (!media.getDateString().equalsIgnoreCase(currentDateTaken)) {
                    header = new MediaDetails("");
                    header.setStarred(true);
                    header.setDateAdded(media.getDateAdded());
                    list.add(header);
                    header.setBitrate(list.size() - 1);
                    currentDateTaken = header.getDateString();
                }

                list.add(media);
                header.incrementViewCount();
            }
        }
        gifListAdapter.updateItems(list);
        noItemView.setVisibility(newList.size() > 0 ? View.GONE : View.VISIBLE);
        AppUtils.logDebug("TAG", "update grid");
    }

    /**
     * Runs DeleteSelectedTask over the current selectedItems; stopPreview schedules it when a
     * preview closes.
     */
    private void reloadAsync() {
        new DeleteSelectedTask().execute();
    }

    /**
     * Opens a local GIF: the thumbnail drawable is zoomed from its cell to the largest centred
     * rectangle of the same aspect ratio above the bottom bar, then the GIF is decoded in the
     * background and takes its place paused at frame 0. The matching shrink back is stored in
     * pendingAnimation.
     */
    private void openPreview(final View thumbnail, String path) {
        rootView.findViewById(R.id.bottom_download).setVisibility(View.GONE);
        rootView.findViewById(R.id.bottom_delete).setVisibility(View.VISIBLE);
        showEditButtons(View.VISIBLE);

        bottomBarContainer.setPadding(0, 0, 0, 0);

        final Drawable gif = ((ImageView) thumbnail.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(gif);

        final Rect startBounds = new Rect();
        final Rect rootBounds = new Rect();
        final Point rootOffset = new Point();
        thumbnail.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(rootBounds, rootOffset);
        // Both rectangles are moved into rootView's coordinate space, the space the content
        // offsets of expandedImage use.
        startBounds.offset(-rootOffset.x, -rootOffset.y);
        rootBounds.offset(-rootOffset.x, -rootOffset.y);

        // A cell clipped by the list edge has a visible rect that is not square; the code treats
        // cells as square and extends the clipped side by the difference. Example: a 300x200
        // visible rect at top 0 gets top -100, giving 300x300. Differences of up to 2 px are
        // ignored.
        int deltaWith = Math.abs(startBounds.width() - startBounds.height());
        if (deltaWith > 2) {
            if (startBounds.top == 0) {
                startBounds.top -= deltaWith;
            } else {
                startBounds.bottom += deltaWith;
            }
        }

        int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
        // The preview area ends above the bottom bar so the image is not covered by it.
        rootBounds.bottom -= bottomBarHeight;

        final int startLeft = startBounds.left;
        final int startTop = startBounds.top;
        final int startWidth = startBounds.width();
        final int startHeight = startBounds.height();

        int dstWidth = rootBounds.width();
        int dstHeight = rootBounds.height();

        float vwidth = gif.getBounds().width();
        float vheight = gif.getBounds().height();
        final float startScale = vwidth / vheight;

        int boundedWidth;
        int boundedHeight;

        // If the area is relatively wider than the image, height limits the fit; otherwise width
        // does. Example: area 1080x1800 and a 400x300 image give startScale 1.333 and endScale
        // 0.6, so width 1080, height (int)(810 + 0.5) = 810, left 0, top (1800 - 810) / 2 = 495.
        float endScale = (float) dstWidth / dstHeight;
        if (endScale > startScale) {
            boundedWidth = (int) ((dstHeight * startScale) + 0.5f);
            boundedHeight = dstHeight;
        } else {
            boundedWidth = dstWidth;
            boundedHeight = (int) ((dstWidth / startScale) + 0.5f);
        }

        int destWidth = boundedWidth;
        int destHeight = boundedHeight;
        int dstLeft = (dstWidth - destWidth) / 2;
        int dstTop = (dstHeight - destHeight) / 2;

        // Start values are set before the animators are built; each ofInt call gets only an end
        // value, so ObjectAnimator reads the current value through the getter as its start.
        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startLeft);
        expandedImage.setContentY(startTop);

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator imageWidth = ObjectAnimator.ofInt(expandedImage, "contentWidth", destWidth);
        ObjectAnimator imageHeight = ObjectAnimator.ofInt(expandedImage, "contentHeight", destHeight);
        ObjectAnimator imageX = ObjectAnimator.ofInt(expandedImage, "contentX", dstLeft);
        ObjectAnimator imageY = ObjectAnimator.ofInt(expandedImage, "contentY", dstTop);
        ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(gifPreview, "alpha", 0, 1);
        ObjectAnimator bottomBarAlpha = ObjectAnimator.ofFloat(bottomBarContainer, "alpha", 0, 1);

        set.playTogether(imageWidth, imageHeight, imageX, imageY, imageAlpha, bottomBarAlpha);
        set.setDuration(350);
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (thumbnail != null) thumbnail.setVisibility(View.INVISIBLE);
                expandedImage.setVisibility(View.VISIBLE);
                bottomBarContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                // Stays set until the decode below finishes, so taps and back handling wait for
                // the GIF.
                animating = true;
                ((StudioActivity) getActivity()).showPreviewToolbar();

                ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, true);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The GIF is decoded off the UI thread; onPostExecute then swaps the zoomed
                // thumbnail for the live drawable on the UI thread.
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... strings) {
                        try {
                            gifDrawable = new GifDrawable(strings[0]);
                            return true;
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (result) {
                            try {
                                expandedImage.setVisibility(View.GONE);
                                expandedImage.setImageDrawable(null);
                                gifPreview.setVisibility(View.VISIBLE);
                                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                                    if (controlSeekBar != null) {
                                        // The seek bar runs from 1 to the frame count;
                                        // onProgressMessage turns it back into a 0-based frame
                                        // index.
                                        controlSeekBar.setMax(gifDrawable.getNumberOfFrames());
                                        controlSeekBar.setMin(1);
                                        controlSeekBar.setProgress(1);
                                    }

                                    gifPreview.setImageDrawable(gifDrawable);
                                    gifDrawable.setTransform(frameListener);
                                    // Seeking to frame 0 with currentFrame at -1 makes the next
                                    // draw count as frame 0.
                                    gifDrawable.seekToFrame(0);
                                    currentFrame = -1;
                                    // The preview opens paused, which also shows the control bar
                                    // through updatePlayButton.
                                    setPlaying(false);
                                    playButton.setVisibility(View.VISIBLE);
                                    // The old attacher gets cleanup() before a new one wraps
                                    // gifPreview. A photo tap toggles playback and is ignored while
                                    // a transition runs.
                                    if (photoAttacher != null) {
                                        photoAttacher.cleanup();
                                    }

                                    photoAttacher = null;
                                    photoAttacher = new PhotoViewAttacher(gifPreview);
                                    photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                                        @Override
                                        public void onPhotoTap(View view, float x, float y) {
                                            if (!animating) {
                                                togglePlay();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        } else {
                            // Decoding failed: with no selection and pendingAnimation set,
                            // isMenuEnabled takes its preview branch, hides the control bar and
                            // runs the shrink back after 200 ms.
                            animating = false;
                            isMenuEnabled();
                            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
                        }

                        animating = false;
                    }
                }.execute(path);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
        // Assigned after start; the lambda keeps the thumbnail's start rectangle so the shrink
        // lands where the zoom began.
        pendingAnimation = () -> animateBackToList(startWidth, startHeight, startLeft, startTop, thumbnail);
    }

    private void showEditButtons(int visibility) {
        rootView.findViewById(R.id.bottom_export_video).setVisibility(visibility);
        rootView.findViewById(R.id.bottom_edit).setVisibility(visibility);
        rootView.findViewById(R.id.bottom_quick_edit).setVisibility(visibility);
    }

    private void openLocalPreview(final View thumbnail) {
        // In online previews, download replaces delete. Mode 2 also hides export, edit and quick
        // edit, and narrows the bar with equal side padding of 1.75 action-bar heights. The
        // container is shared, so the buttons and the padding are reset in the other case.
        rootView.findViewById(R.id.bottom_download).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.bottom_delete).setVisibility(View.GONE);
        showEditButtons(screenMode == 2 ? View.GONE : View.VISIBLE);
        if (screenMode == 2) {
            int padding = (int) (getResources().getDimensionPixelOffset(R.dimen.actionbar_height) * 1.75f);
            bottomBarContainer.setPadding(padding, 0, padding, 0);
        } else {
            bottomBarContainer.setPadding(0, 0, 0, 0);
        }
        final Drawable gif = ((ImageView) thumbnail.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(gif);

        final Rect startBounds = new Rect();
        final Rect rootBounds = new Rect();
        final Point rootOffset = new Point();
        thumbnail.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(rootBounds, rootOffset);
        startBounds.offset(-rootOffset.x, -rootOffset.y);
        rootBounds.offset(-rootOffset.x, -rootOffset.y);

        int deltaWith = Math.abs(startBounds.width() - startBounds.height());
        if (deltaWith > 2) {
            // Here a top at or above the root's origin counts as clipped at the top.
            if (startBounds.top <= 0) {
                startBounds.top -= deltaWith;
            } else {
                startBounds.bottom += deltaWith;
            }
        }

        int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
        rootBounds.bottom -= bottomBarHeight;
        // The online modes also keep the space of one action bar at the top, so the image is not
        // placed under the search banner.
        if (screenMode == 3 || screenMode == 2) {
            int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
            rootBounds.top += actionBarHeight;
        }

        final int startLeft = startBounds.left;
        final int startTop = startBounds.top;
        final int startWidth = startBounds.width();
        final int startHeight = startBounds.height();

        int dstWidth = rootBounds.width();
        int dstHeight = rootBounds.height();

        float vwidth = gif.getBounds().width();
        float vheight = gif.getBounds().height();
        final float startScale = vwidth / vheight;

        int boundedWidth;
        int boundedHeight;

        float endScale = (float) dstWidth / dstHeight;
        if (endScale > startScale) {
            boundedWidth = (int) ((dstHeight * startScale) + 0.5f);
            boundedHeight = dstHeight;
        } else {
            boundedWidth = dstWidth;
            boundedHeight = (int) ((dstWidth / startScale) + 0.5f);
        }

        int destWidth = boundedWidth;
        int destHeight = boundedHeight;
        int dstLeft = (dstWidth - destWidth) / 2;
        int dstTop = (dstHeight - destHeight) / 2;

        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startLeft);
        expandedImage.setContentY(startTop);

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator imageWidth = ObjectAnimator.ofInt(expandedImage, "contentWidth", destWidth);
        ObjectAnimator imageHeight = ObjectAnimator.ofInt(expandedImage, "contentHeight", destHeight);
        ObjectAnimator imageX = ObjectAnimator.ofInt(expandedImage, "contentX", dstLeft);
        ObjectAnimator imageY = ObjectAnimator.ofInt(expandedImage, "contentY", dstTop);
        ObjectAnimator imageAlpha = ObjectAnimator.ofFloat(gifPreview, "alpha", 0, 1);
        ObjectAnimator bottomBarAlpha = ObjectAnimator.ofFloat(bottomBarContainer, "alpha", 0, 1);

        set.playTogether(imageWidth, imageHeight, imageX, imageY, imageAlpha, bottomBarAlpha);
        set.setDuration(350);
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (thumbnail != null) thumbnail.setVisibility(View.INVISIBLE);
                expandedImage.setVisibility(View.VISIBLE);
                bottomBarContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                animating = true;
                ((StudioActivity) getActivity()).showPreviewToolbar();

                ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_detail, false);
            }

            // Uses a preview file already present, otherwise downloads it with GifDownloadTask.
            // The loading dialog is shown from the task's onCancel callback and dismissed on any
            // result.
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    MediaDetails selectedItem = gifGridAdapter.getItem(selectedPosition);

                    if (selectedItem == null) return;

                    // Reuse an already downloaded preview if present
                    File file = new File(AppUtils.previewDir, selectedItem.getMimeType() + "_1_.gif");
                    if (file.exists() && file.isFile() && file.length() > 0) {
                        playGifFile(file);
                    } else {
                        GifDownloadTask task = new GifDownloadTask(getActivity(), selectedItem.getMimeType(), selectedItem.getTitle(), true);
                        task.setListener(new GifDownloadTask.OnDownloadListener() {
                            @Override
                            public void onProgress(int percent) {

                            }

                            @Override
                            public void onResult(String savePath) {
                                if (loadingDialog != null) loadingDialog.dismiss();
                                if (savePath == null) {
                                    Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                                    // On a failed download the zoomed thumbnail stays on screen;
                                    // clearing animating lets back handling run the stored shrink.
                                    animating = false;
                                } else {
                                    File file = new File(savePath);
                                    if (file.exists() && file.isFile() && file.length() > 0) {
                                        playGifFile(file);
                                    } else {
                                        // An empty or missing saved file shrinks the preview back
                                        // after 200 ms; animateBackToGrid then clears animating
                                        // through hidePreview.
                                        new Handler(getActivity().getMainLooper()).postDelayed(pendingAnimation, 200);
                                        Toast.makeText(getActivity(), R.string.download_failed, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (loadingDialog != null) {
                                    loadingDialog.setMessage("");
                                    loadingDialog.show(false);
                                }
                            }
                        });
                        task.execute();
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
        // Online previews shrink through animateBackToGrid, which checks the drawable before
        // reading its frame.
        pendingAnimation = () -> animateBackToGrid(startWidth, startHeight, startLeft, startTop, thumbnail);
    }

    /**
     * Runs on the UI thread, posted by showScannedGifs.
     */
    private void onFilesScanned(ArrayList files) {
        showGifs(files);
    }

    /**
     * Only the first folder returned by GalleryLoader is read. Unlike loadLocalGifs, date and size
     * come from the scanned entry, and zero-size entries stay in the list; a tap refuses
     * those with a toast.
     */
    private void showScannedGifs(List paths) {
        ArrayList<MediaDetails> list = new ArrayList<>();
        if (paths != null && !paths.isEmpty()) {
            List<MediaFile> allFiles = ((MediaFolder) paths.get(0)).getItems();
            if (selectedItems == null) selectedItems = new ArrayList<>();
            selectedItems.clear();

            if (allFiles != null) {
                for (MediaFile media : allFiles) {
                    // Entries without a path are skipped; the rest are kept only when the absolute
                    // path ends in ".gif".
                    if (media.getPath() == null || media.getPath().isEmpty()) continue;
                    File file = new File(media.getPath());

                    if (file.getAbsolutePath().endsWith(".gif")) {
                        String path = file.getAbsolutePath();
                        String name = file.getName();
                        long dateTaken = media.getDateTaken();
                        long length = media.getDateAdded();

                        list.add(new MediaDetails(path, name, dateTaken, length));
                    }
                }
            }

            // Empties the caller's folder list once it has been read.
            paths.clear();
        }

        // showGifs touches views, so the result is posted to the UI thread whatever thread
        // GalleryLoader called back on.
        getActivity().runOnUiThread(() -> onFilesScanned(list));
    }

    /**
     * Message.what carries the 1-based frame from the seek bar. Example: value 7 shows "7", seeks
     * to frame 6 and sets currentFrame to 6, so a later pause resumes from there. Returning true
     * marks the message as handled.
     */
    private boolean onProgressMessage(Message msg) {
        countText.setText(String.valueOf(msg.what));
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.seekToFrame(msg.what - 1);
            currentFrame = msg.what - 1;
        }
        return true;
    }

    /**
     * Clearing reloads the unfiltered list; the search bar is only used in modes 2 and 3, so
     * anything other than 2 goes to Tenor.
     */
    private void onSearchClear(EditText searchEdit, View v) {
        searchQuery = "";
        searchEdit.setText("");
        searchEdit.setEnabled(true);
        if (screenMode == 2) {
            loadGiphy(0, "");
        } else {
            loadTenor(0, "");
        }

        hideKeyboard(searchEdit);
    }

    /**
     * The query is stored even when empty, so a later refresh loads mode 0; only a non-empty query
     * triggers a search.
     */
    private void onSearchSubmit(EditText searchEdit, View v) {
        searchQuery = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(searchQuery)) {
            if (screenMode == 2) {
                loadGiphy(1, searchQuery);
            } else {
                loadTenor(1, searchQuery);
            }
        }

        hideKeyboard(searchEdit);
    }

    /**
     * Shows the activity's ad area and registers this fragment for options-menu callbacks such as
     * onPrepareOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((StudioActivity) getActivity()).setAdVisible(true);
        setHasOptionsMenu(true);
    }

    /**
     * Order matters: views and adapters are looked up first because the setup methods use them,
     * and setScreen runs last since it starts a load that needs recyclerView, the adapters,
     * bannerLayout and loadingDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppUtils.logDebug("TAG", "onCreateView");
        dialogs = ((StudioActivity) getActivity()).getMenuController();
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        bannerLayout = rootView.findViewById(R.id.giphy);
        gifPreview = rootView.findViewById(R.id.gif_preview);
        playButton = rootView.findViewById(R.id.controlBtn);
        playButton.setOnClickListener(clickListener);
        gifPreview.setVisibility(View.GONE);
        gifPreview.setOnClickListener(clickListener);
        refreshLayout = rootView.findViewById(R.id.swiperefresh);
        noInternetView = rootView.findViewById(R.id.no_internet);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        gifListAdapter = new MainGridAdapter(getActivity(), itemListener);
        gifGridAdapter = new AdGridAdapter(getActivity(), itemListener);
        controlBar = rootView.findViewById(R.id.control_bar);
        loadingDialog = dialogs.createProgressDialog(false, 1.1f);
        expandedImage = rootView.findViewById(R.id.expanded_image);
        expandedImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        bottomBarContainer = rootView.findViewById(R.id.bottom_bar_container);
        boomMenu = rootView.findViewById(R.id.bmb);
        noItemView = rootView.findViewById(R.id.no_item);
        divider = rootView.findViewById(R.id.divider);
        setupRecycler();
        setupRefresh();
        setupSearchBar();
        setupBoomMenu();
        tintBottomIcons();
        setupSeekBar();
        Bundle bundle = getArguments();
        // Without arguments the fragment opens in mode 0; getInt also returns 0 when
        // "current_screen" is missing.
        int screenType = bundle != null ? bundle.getInt("current_screen") : 0;
        setScreen(screenType, true);

        ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops Glide's memory cache when the fragment is destroyed.
        Glide.get(getActivity()).clearMemory();
    }

    /**
     * Releases the preview and the lists and nulls the views. Late loader callbacks then meet null
     * fields, which the NullPointerException handlers in loadGiphy and loadTenor absorb, and the
     * loaders recreate selectedItems when they find it null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.releaseResources(getActivity());
        if (bannerLayout != null) bannerLayout.setVisibility(View.INVISIBLE);
        TipDialogs.dismiss(getActivity());

        if (gifPreview.getVisibility() == View.VISIBLE) gifPreview.setVisibility(View.GONE);
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }

        recyclerView.setAdapter(null);
        gifDrawable = null;
        gifListAdapter.clearItems();
        recyclerView = null;
        gifListAdapter = null;
        gifPreview = null;
        gifGridAdapter.clearItems();
        gifGridAdapter = null;
        playButton = null;
        rootView = null;
        expandedImage = null;
        if (selectedItems != null) selectedItems.clear();
        selectedItems = null;
        bottomBarContainer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Playback stops when the fragment pauses; setPlaying skips a missing or recycled
            // drawable.
            setPlaying(false);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // These menu items use custom action views, whose clicks do not reach
        // onOptionsItemSelected, so each view gets its own listener.
        LinearLayout deleteLayout = (LinearLayout) menu.findItem(R.id.action_delete).getActionView();
        deleteLayout.setOnClickListener(v -> showDeleteDialog(v));

        LinearLayout detailLayout = (LinearLayout) menu.findItem(R.id.action_detail).getActionView();
        detailLayout.setOnClickListener(v -> showDetail(v));

        LinearLayout cancelLayout = (LinearLayout) menu.findItem(R.id.action_cancel).getActionView();
        cancelLayout.setOnClickListener(v -> cancelSelection(v));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActionBarClick(View view) {
    }

    /**
     * Online items (modes 2 and 3) ignore delete; when a downloaded copy exists the item's path is
     * switched to it, otherwise downloadGif runs and this returns. The actions below need a live
     * drawable and no running transition.
     */
    @Override
    public void onBottomBarOnClick(View v) {
        try {
            MediaDetails mediaDetails;
            if (screenMode == 2 || screenMode == 3) {
                mediaDetails = gifGridAdapter.getItem(selectedPosition);
            } else {
                mediaDetails = gifListAdapter.getItem(selectedPosition);
            }

            if (mediaDetails == null) return;

            if (screenMode == 2 || screenMode == 3) {
                if (v.getId() == R.id.bottom_delete) return;
                // The local copy is looked up in AppUtils.downloadDir under getMimeType() plus
                // "_0_.gif"; for the download button an existing copy only shows where it was
                // saved, since no branch below handles that button.
                File file = new File(AppUtils.downloadDir, mediaDetails.getMimeType() + "_0_.gif");
                if (file.exists() && file.isFile() && file.length() > 0) {
                    mediaDetails.setPath(file.getAbsolutePath());
                    if (v.getId() == R.id.bottom_download) {
                        String msg = getActivity().getString(R.string.saved_in_ps, file.getAbsolutePath());
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    downloadGif(v, mediaDetails, v.getId() == R.id.bottom_share || v.getId() == R.id.bottom_download);
                    return;
                }
            }

            if (gifDrawable != null && !gifDrawable.isRecycled() && !animating) {
                int viewId = v.getId();
                if (viewId == R.id.bottom_share) {
                    setPlaying(false);
                    File file = new File(mediaDetails.getPath());
                    Uri uri = AppUtils.getUriForFile(getActivity(), file);
                    // From API 23 the chooser intent also grants read and write permission on the
                    // content Uri; older versions send the Uri without those flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.setType("image/gif");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.share_new)));
                    } else {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType("image/gif");
                        getActivity().startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_new)));
                    }
                } else if (viewId == R.id.bottom_edit || viewId == R.id.bottom_quick_edit) {
                    // Only full edit checks size: it needs height above 10 and width of at least
                    // 10. Example: 10x200 passes, 200x10 is refused with a toast; quick edit has
                    // no check.
                    if (viewId == R.id.bottom_edit && (gifDrawable.getIntrinsicHeight() <= 10 || gifDrawable.getIntrinsicWidth() < 10)) {
                        Toast.makeText(getActivity(), R.string.minimum_size_image, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The bottom bar slides out; at its start the file cache is cleared and frame
                    // 0 is passed to the activity through setHackBitmap, and at its end fragment 2
                    // (edit) or 3 (quick edit) is loaded with the file in "selected_list". The
                    // action bar is hidden at once.
                    dialogs.getProgressDialog().setMessage(getResources().getString(R.string.processing_msg));
                    dialogs.getProgressDialog().show(false);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.down_out);
                    anim.setInterpolator(AppUtils.getInterpolator());
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            FileHandler.clearCache();

                            gifDrawable.stop();
                            Bitmap bitmap = gifDrawable.seekToFrameAndGet(0);
                            ((StudioActivity) getActivity()).setHackBitmap(bitmap);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                bottomBarContainer.setVisibility(View.GONE);
                                Bundle bundle = new Bundle();
                                ArrayList<Uri> selectedList = new ArrayList<>();
                                selectedList.add(Uri.fromFile(new File(mediaDetails.getPath())));
                                bundle.putParcelableArrayList("selected_list", selectedList);
                                bundle.putInt("input_type", 4361);
                                ((StudioActivity) getActivity()).loadFragment(viewId == R.id.bottom_edit ? 2 : 3, bundle);
                            } catch (Exception e) {
                                AppUtils.logException(e);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomBarContainer.startAnimation(anim);
                    ((StudioActivity) getActivity()).getSupportActionBar().hide();
                } else if (viewId == R.id.bottom_export_video) {
                    setPlaying(false);
                    // The export dialog gets the GIF's duration, size and frame count, and runs
                    // exportGif for this item when confirmed.
                    dialogs.showExportDialog(mediaDetails.getPath(), gifDrawable.getDuration(),
                            () -> exportGif(mediaDetails), gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight(), nightMode, gifDrawable.getNumberOfFrames());
                } else if (viewId == R.id.bottom_delete) {
                    // Only local previews reach here; confirming goes through deleteItem, which
                    // closes the preview and then deletes the file.
                    DialogInterface.OnClickListener listener = (dialog, which) -> deleteItem(mediaDetails, dialog, which);
                    String message = getResources().getString(R.string.delete_selection_one);
                    AlertDialog deleteDialog = dialogs.buildConfirmDialog(message, listener, null).create();
                    AppUtils.styleDialog(getActivity(), deleteDialog);
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onSubMenuOnClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 4370 is handled: the returned Uri is turned
        // into a path and passed to AppUtils.launchTrimmer.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4370) {
                Uri uri = data.getData();
                String path = AppUtils.getRealPathFromUri(getActivity(), uri);
                AppUtils.launchTrimmer(getActivity(), this, path, true);
            }
        }
    }

    @Override
    public void refreshMenu() {

    }

    /**
     * Returns true on every path. A transition blocks it entirely; otherwise it first clears a
     * selection, else closes an open preview by stopping the GIF, hiding the control bar and
     * running the shrink after 200 ms, else loads fragment 0.
     */
    @Override
    public boolean isMenuEnabled() {
        if (animating) {
            return true;
        } else {
            if (selectedItems != null && selectedItems.size() > 0) {
                ((StudioActivity) getActivity()).showMainToolbar(screenMode == 1 || screenMode == 0, recyclerView.canScrollVertically(-1));

                for (int i = 0; i < selectedItems.size(); i++) {
                    selectedItems.get(i).setEnabled(false);
                }
                selectedItems.clear();
                gifListAdapter.notifyDataSetChanged();
                return true;
            } else if (pendingAnimation != null && gifPreview.getVisibility() != View.GONE) {
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    gifDrawable.seekToFrame(0);
                    gifDrawable.stop();
                }
                controlBar.setVisibility(View.GONE);
                new Handler(getActivity().getMainLooper()).postDelayed(pendingAnimation, 200);

                return true;
            } else {
                ((StudioActivity) getActivity()).loadFragment(0, null);
                return true;
            }
        }
    }

    /**
     * Shows a downloaded or cached online GIF the same way openPreview's decode step does, but
     * decodes on the calling thread: seek range 1 to frame count, paused at frame 0, with a fresh
     * zoom helper whose taps toggle playback.
     */
    public void playGifFile(File file) {
        try {
            gifDrawable = new GifDrawable(file);
            expandedImage.setVisibility(View.GONE);
            expandedImage.setImageDrawable(null);
            gifPreview.setVisibility(View.VISIBLE);
            if (gifDrawable != null && !gifDrawable.isRecycled()) {
                if (controlSeekBar != null) {
                    controlSeekBar.setMax(gifDrawable.getNumberOfFrames());
                    controlSeekBar.setMin(1);
                    controlSeekBar.setProgress(1);
                }
                gifPreview.setImageDrawable(gifDrawable);
                gifDrawable.setTransform(frameListener);
                gifDrawable.seekToFrame(0);
                currentFrame = -1;
                setPlaying(false);
                playButton.setVisibility(View.VISIBLE);
                if (photoAttacher != null) {
                    photoAttacher.cleanup();
                }

                photoAttacher = null;
                photoAttacher = new PhotoViewAttacher(gifPreview);
                photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (!animating) {
                            togglePlay();
                        }
                    }
                });
            }
        } catch (IOException e) {
            // A file that cannot be decoded shrinks the preview back after 200 ms and shows the
            // error toast.
            new Handler(getActivity().getMainLooper()).postDelayed(pendingAnimation, 200);
            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
        }

        // Cleared on success and failure alike, ending the block that the open animation set.
        animating = false;
    }

    /**
     * Keeps the activity's spinner in step with the mode, then reloads only when the mode changes
     * or a reload is forced. Online modes reset the search first; only the local modes set the
     * title here.
     */
    public void setScreen(int screenType, boolean reload) {
        if (((StudioActivity) getActivity()).getSpinnerIndex() != screenType) {
            ((StudioActivity) getActivity()).setSpinnerIndex(screenType);
        }

        if (screenMode != screenType || reload) {
            screenMode = screenType;
            switch (screenType) {
                case 0:
                    loadGifs();
                    ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_gif));
                    break;
                case 1:
                    loadOtherGifs();
                    ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_other));
                    break;
                case 2:
                    resetSearch();
                    loadGiphy(0, "");
                    break;
                case 3: // Tenor
                    resetSearch();
                    loadTenor(0, "");
                    break;
            }

            updateActionBar();
        }
    }
}
