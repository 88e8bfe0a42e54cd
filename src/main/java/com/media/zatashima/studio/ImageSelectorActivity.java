/*
 * Lets the user browse device media grouped by folder and hands the picked files back to the
 * caller as file URIs. GalleryLoader delivers folders to onImagesLoaded, which fills the spinner;
 * applySortOrder then turns the chosen folder into a flat list of header rows and items for
 * ImageGridAdapter. In mode 1, picks collect in selectedImages, which both adapters receive and
 * the footer strip shows. Done, a long press or a camera result then lead through finishWithUris
 * to returnResult. Tapping a cell starts a zoom animation, and its listener and ZoomImageLoader
 * share isAnimating, isLoading, zoomBitmap and zoomAttacher with this class.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.adapter.ImageGridAdapter;
import com.media.zatashima.studio.adapter.SelectedImagesAdapter;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaFolder;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.GalleryLoader;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.FolderPopupWindow;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageSelectorActivity extends BaseActivity {

    /**
     * Orders used by applySortOrder: the TIME orders group items under date headers, while the
     * NAME orders sort by path under a single header.
     */
    enum SortOrder {TIME_ASC, TIME_DSC, NAME_ASC, NAME_DSC}

    /**
     * These defaults match the ones onCreate reads from the launching intent. selectMode 1 is the
     * mode with the footer strip and the done button; any other value hides both and turns preview
     * off.
     */
    private int maxSelectNum = 9;
    private int minSelectNum = 1;
    private int selectMode = 1;
    private boolean enablePreview = true;
    private boolean exportImages = false;
    private boolean needThumbnail = false;
    private int inputType = 0;

    /**
     * isAnimating is true while a zoom-in or zoom-out animation runs, and isLoading while
     * ZoomImageLoader decodes the full image. onBackPressed ignores presses while either is true.
     */
    boolean isAnimating = false;
    boolean isLoading = false;


    private View rootView;
    ExpandedImageView zoomView;
    ImageView zoomImage;
    View zoomViewBg;
    View zoomContainer;

    ExportDialogs optionMenuController;
    private MaterialSpinner folderSpinner;
    private RecyclerView folderList;
    private View emptyView;
    private FolderPopupWindow folderPopup;
    private TextView folderName;
    private View moreOptionView;
    private LinearLayout folderLayout;
    private TextView doneText;
    private ImageGridAdapter imageAdapter;
    private SelectedImagesAdapter selectedAdapter;
    private RecyclerView footerList;
    View zoomTopBar;
    /**
     * Reverse animation for the image now open, built by animateZoomIn with that image's start
     * geometry. While it is non-null, the zoom overlay is showing; it is cleared when the zoom-out
     * ends.
     */
    private Runnable pendingZoomOut;

    private List<MediaFolder> folders;
    private List<MediaFile> selectedImages;

    View bottomBar;
    /**
     * Spinner position of the folder that applySortOrder reads from folders; the spinner lists
     * folders in the same order.
     */
    private int selectedFolderIndex;
    private BroadcastReceiver connectivityReceiver;
    private FrameLayout bottomListContainer;

    private LoadingDialog loadingDialog;
    private String cameraPath;
    /**
     * Set when onCreate starts loading, so onImagesLoaded can keep the loading dialog up for a
     * minimum time.
     */
    private long startTime;

    /**
     * Pixel budget for the full-size zoom decode, 1.5 times the screen. A 1080 by 1920 screen
     * gives 1620 by 2880, and ZoomImageLoader passes the product of the two.
     */
    int maxWidth;
    int maxHeight;

    /**
     * Full-resolution bitmap and its pinch-zoom attacher; ZoomImageLoader sets them and the
     * zoom-out releases them.
     */
    Bitmap zoomBitmap;
    PhotoViewAttacher zoomAttacher;
    /**
     * Item last opened in the zoom view, which onDetailClick describes.
     */
    private MediaFile detailItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageselector);

        Intent data = getIntent();
        // Each extra falls back to the same default as its field when it is absent.
        maxSelectNum = data.getIntExtra("MaxSelectNum", 9);
        minSelectNum = data.getIntExtra("MinSelectNum", 1);
        selectMode = data.getIntExtra("SelectMode", 1);
        enablePreview = data.getBooleanExtra("EnablePreview", true);
        data.getBooleanExtra("EnableCrop", false);
        inputType = data.getIntExtra("TYPE", 0);
        exportImages = data.getBooleanExtra("IS_EXPORT_IMAGES", false);
        needThumbnail = getIntent().getBooleanExtra("NEED_THUMBNAIL", false);
        ((ImageView) findViewById(R.id.btn_close)).setImageResource(isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black);
        ((ImageView) findViewById(R.id.btn_back)).setImageResource(!isDarkTheme ? R.drawable.ic_back_black : R.drawable.ic_back);
        folderSpinner = findViewById(R.id.spinner);
        emptyView = findViewById(R.id.no_item);

        optionMenuController = new ExportDialogs(this);
        // The dialog stays up until onImagesLoaded dismisses it after the minimum time.
        loadingDialog = optionMenuController.createProgressDialog(false, 1.0f);
        loadingDialog.show(false);
        // Preview is only available in mode 1.
        if (selectMode != 1) {
            enablePreview = false;
        }
        // Restores the camera output path saved in onSaveInstanceState, so a camera result
        // delivered after recreation still finds its file.
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("CameraPath");
        }
        // Taken before loading starts, so the time the dialog has been showing can be measured
        // later.
        startTime = System.currentTimeMillis();
        initViews();
        setListeners();
        // onImagesLoaded receives the folders. Views and listeners are set up first because that
        // callback fills the spinner and the grid.
        new GalleryLoader(this).loadImages(inputType, this::onImagesLoaded);
        maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 1.5f);
        maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 1.5f);
    }


    /**
     * Looks up the views and builds the grid with full-width header rows. In mode 1 it also sets
     * up the footer strip. It then starts the banner ad and registers a connectivity receiver that
     * retries it.
     */
    public void initViews() {
        rootView = findViewById(R.id.root_view);
        zoomView = findViewById(R.id.zoom_view);
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        zoomImage = findViewById(R.id.zoom_image);
        zoomViewBg = findViewById(R.id.zoom_view_bg);
        zoomContainer = findViewById(R.id.zoom_container);
        folderPopup = new FolderPopupWindow(this);
        moreOptionView = findViewById(R.id.more_option);
        doneText = findViewById(R.id.done_text);
        doneText.setVisibility(selectMode == 1 ? View.VISIBLE : View.GONE);
        folderLayout = findViewById(R.id.folder_layout);
        folderName = findViewById(R.id.folder_name);
        zoomTopBar = findViewById(R.id.zoom_top_bar);
        bottomBar = findViewById(R.id.bottombar);
        int columnNumber = getResources().getInteger(R.integer.number_of_row);
        folderList = findViewById(R.id.folder_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnNumber);
        folderList.setLayoutManager(gridLayoutManager);
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);
        folderList.getItemAnimator().setAddDuration(AppUtils.animDuration);
        folderList.getItemAnimator().setChangeDuration(AppUtils.animDuration);
        folderList.getItemAnimator().setMoveDuration(AppUtils.animDuration);
        // The same list instance goes to both adapters. It is also the list that confirmSelection,
        // updateBottomList and isInSelected read.
        selectedImages = new ArrayList<>();
        imageAdapter = new ImageGridAdapter(this, maxSelectNum, selectMode, false, enablePreview, false);
        imageAdapter.setSelectedItems(selectedImages);
        folderList.setAdapter(imageAdapter);
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll callback can fire while the activity is finishing. isDestroyed exists
                // only from API 17, hence the version check.
                if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed()) || bottomBar == null) {
                    return;
                }
                // Once the grid has scrolled away from the top (canScrollVertically(-1) is true),
                // the bottom bar gets a divider below API 21 or an elevation shadow from API 21
                // on. At the top it has neither.
                if (Build.VERSION.SDK_INT < 21) {
                    bottomBar.setBackgroundResource(recyclerView.canScrollVertically(-1)
                            ? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                } else {
                    bottomBar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                    bottomBar.setElevation(recyclerView.canScrollVertically(-1)
                            ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0);
                    AppUtils.applyShadowColors(ImageSelectorActivity.this, isDarkTheme, bottomBar);
                }
            }
        });
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows span the whole row; image cells take one column.
                return imageAdapter.isHeaderAt(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        bottomListContainer = findViewById(R.id.bottom_list_container);
        footerList = findViewById(R.id.recycle_footer);
        footerList.setVisibility(View.GONE);
        // The footer strip of picked images exists only in mode 1, so selectedAdapter stays null
        // otherwise; later code checks for that.
        if (selectMode == 1) {
            footerList.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            footerList.setLayoutManager(linearLayoutManager);
            footerList.setHasFixedSize(true);
            // Footer animations run at half the grid's duration.
            footerList.getItemAnimator().setAddDuration(AppUtils.animDuration / 2);
            footerList.getItemAnimator().setChangeDuration(AppUtils.animDuration / 2);
            footerList.getItemAnimator().setMoveDuration(AppUtils.animDuration / 2);
            footerList.getItemAnimator().setRemoveDuration(AppUtils.animDuration / 2);
            // Removing an item from the footer strip goes through deselectImage.
            selectedAdapter = new SelectedImagesAdapter(this, selectedImages, (item, position) -> deselectImage(item, position));
            footerList.setAdapter(selectedAdapter);
        }
        adView = new AdView(this);
        loadAd(AppUtils.isNetworkAvailable(this));

        // Retries the ad when the network comes back; onDestroy unregisters this receiver.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isNetworkAvailable(context)) {
                    loadAd(AppUtils.showAds);
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Clears the selection list, the footer strip and every grid checkmark, then collapses the
     * footer. Any failure is only logged.
     */
    public void clearAllImages(View view) {
        try {
            if (selectedImages != null) {
                selectedImages.clear();
            }
            if (selectedAdapter != null) {
                selectedAdapter.notifyDataSetChanged();
            }
            if (imageAdapter != null) {
                imageAdapter.uncheckAll();
            }
            updateBottomList();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Packs the URIs with a code derived from inputType (1 gives 4361, 2 gives 4358, anything else
     * 4359) into the result, then closes.
     */
    private void returnResult(ArrayList<Uri> selectedList) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selected_list", selectedList);
        bundle.putInt("input_type", inputType == 1 ? 4361 : inputType == 2 ? 4358 : 4359);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }

    /**
     * Returns uris to the caller, doing background work first when needed. For inputType 2, the
     * first file must pass AppUtils.hasHeifSignature: if it does, the result is returned;
     * otherwise a toast shows and the activity stays open. With needThumbnail, a thumbnail of the
     * first URI is stored through AppUtils.setPreviewBitmap before returning. Only the first
     * element is examined, and get(0) requires uris to be non-empty.
     */
    @SuppressLint("StaticFieldLeak")
    public void finishWithUris(ArrayList<Uri> uris) {
        if (inputType == 2) {
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... param) {
                    boolean isHeif = AppUtils.hasHeifSignature(param[0]);
                    // The thumbnail is decoded only when the file passed the check and a thumbnail
                    // was requested.
                    if (isHeif && needThumbnail) {
                        AppUtils.setPreviewBitmap(decodeThumbnail(uris.get(0)));
                    }
                    return isHeif;
                }
                @Override
                protected void onPostExecute(Boolean isHeif) {
                    super.onPostExecute(isHeif);
                    if (isHeif) {
                        returnResult(uris);
                    } else {
                        Toast.makeText(ImageSelectorActivity.this, R.string.motion_photo_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute(uris.get(0).getPath());
        } else if (needThumbnail) {
            new AsyncTask<Uri, Void, Void>() {
                @Override
                protected Void doInBackground(Uri... param) {
                    AppUtils.setPreviewBitmap(decodeThumbnail(param[0]));
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    returnResult(uris);
                }
            }.execute(uris.get(0));
        } else {
            returnResult(uris);
        }
    }

    /**
     * Handles a single chosen file; a null path does nothing. With exportImages, it opens
     * ExportImageActivity on that file and stays open; otherwise it returns the file as the
     * result.
     */
    public void onImageChosen(String path) {
        if (path == null) {
            return;
        }
        ArrayList<Uri> selectedList = new ArrayList<>();
        // Wrapped as a file URI in a one-element list, so the file takes the same route as a
        // multi-image result.
        selectedList.add(Uri.fromFile(new File(path)));
        if (exportImages) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("selected_list", selectedList);
            Intent intent = new Intent(ImageSelectorActivity.this, ExportImageActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, 0);
        } else {
            finishWithUris(selectedList);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.down_out);
    }

    /**
     * Returns 1 if a selected item has the same path, else 0, so callers can add up results to
     * count selected items. Matching is by path string, not by object.
     */
    private int isInSelected(MediaFile image) {
        for (int i = selectedImages.size() - 1; i >= 0; i--) {
            if (selectedImages.get(i).getPath().equals(image.getPath())) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * A null or empty list cancels the picker. Otherwise items with a null path are dropped and
     * the rest are returned as file URIs.
     */
    public void confirmSelection(List<MediaFile> images) {
        if (images == null || images.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> list = new ArrayList<>();
        for (MediaFile item : images) {
            if (item.getPath() != null) {
                list.add(Uri.fromFile(new File(item.getPath())));
            }
        }
        finishWithUris(list);
    }

    /**
     * Fills the spinner with folder names in folder order, so a spinner position is also an index
     * into folders.
     */
    private void setupFolderSpinner() {
        List<String> items = new ArrayList<>();
        for (MediaFolder f : folders) {
            items.add(f.getName());
        }
        folderSpinner.setItems(items);
        folderSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (spinner, position, id, item) -> onFolderSelected(spinner, position, id, item));
        folderSpinner.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.actionbar_text_size));
        // The Roboto Medium font is applied from Lollipop on, unless the app language setting is
        // Korean.
        if (!androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("setting_language", "en")
                .equalsIgnoreCase("ko") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            folderSpinner.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
        }
    }

    public void setListeners() {
        folderLayout.setOnClickListener(v -> toggleFolderPopup(v));
        imageAdapter.setSelectionListener(new ImageGridAdapter.SelectionListener() {
            private void refreshCountFrom(int selectedPos) {
                try {
                    if (selectedAdapter == null) {
                        return;
                    }
                    // After a removal at selectedPos, every later footer item has moved up one
                    // place, so these are rebound with the count payload. With 4 items left and
                    // selectedPos 2, size is 2 and positions 2 and 3 are rebound.
                    int size = selectedAdapter.getItemCount() - selectedPos;
                    if (!isFinishing() && selectedAdapter != null && selectedAdapter.getItemCount() > 0 && size >= 1) {
                        selectedAdapter.notifyItemRangeChanged(selectedPos, size, "UPDATE_COUNT_PAYLOAD");
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
            @Override
            public void onItemClick(View v, MediaFile image, int position) {
                File f = new File(image.getPath());
                // Only files that still exist on disk open in the zoom view.
                if (f.exists() && f.isFile()) {
                    detailItem = image;
                    animateZoomIn(v, image);
                }
            }
            @Override
            public void onItemLongClick(MediaFile image, View v, int selectedPos) {
                // A long press skips selection and returns this single image straight away.
                onImageChosen(image.getPath());
            }
            @Override
            public void onSelectionChanged(List<MediaFile> items, int selectedPos, boolean isSelected) {
                updateBottomList();
                if (selectedAdapter != null) {
                    // A new pick is announced at selectedPos and scrolled into view. On removal,
                    // the later items are renumbered after a delay of AppUtils.gridSize ms.
                    if (isSelected) {
                        selectedAdapter.notifyItemInserted(selectedPos);
                        if (footerList != null) {
                            footerList.scrollToPosition(selectedPos);
                        }
                    } else {
                        selectedAdapter.notifyItemRemoved(selectedPos);
                        footerList.postDelayed(() -> refreshCountFrom(selectedPos), AppUtils.gridSize);
                    }
                }
            }
        });
        doneText.setOnClickListener(v -> onDoneClick(v));
        folderPopup.setFolderListener((name, items) -> onFolderChosen(name, items));
    }

    /**
     * Shows the more-option button when leaving position 0 and hides it when returning to 0,
     * animating its width. Moving between other positions leaves it as it is. Every pick re-sorts
     * the new folder by ascending time.
     */
    private void onFolderSelected(MaterialSpinner spinner, int position, long id, String item) {
        int optionWidth = getResources().getDimensionPixelOffset(R.dimen.more_option_width);
        if (position == 0) {
            AppUtils.animateWidth(moreOptionView, optionWidth, 0);
        } else if (selectedFolderIndex == 0) {
            AppUtils.animateWidth(moreOptionView, 0, optionWidth);
        }
        selectedFolderIndex = position;
        applySortOrder(SortOrder.TIME_ASC);
    }

    /**
     * A popup pick puts the given list into the grid as it is, without the headers or sorting that
     * applySortOrder adds.
     */
    private void onFolderChosen(String name, List<MediaFile> images) {
        folderPopup.dismiss();
        imageAdapter.setItems(images);
        folderName.setText(name);
    }

    private void toggleFolderPopup(View view) {
        if (folderPopup.isShowing()) {
            folderPopup.dismiss();
        } else {
            folderPopup.showAsDropDown(bottomBar);
        }
    }

    /**
     * Same renumbering as the grid's removal path, used after an item is removed from the footer
     * strip.
     */
    private void refreshSelectedCount(int selectedPos) {
        try {
            if (selectedAdapter == null) {
                return;
            }
            int size = selectedAdapter.getItemCount() - selectedPos;
            if (isFinishing() || selectedAdapter == null || selectedAdapter.getItemCount() <= 0 || size < 1) {
                return;
            }
            selectedAdapter.notifyItemRangeChanged(selectedPos, size, "UPDATE_COUNT_PAYLOAD");
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Called by the footer adapter when an item is removed there. It unchecks the item in the
     * grid, renumbers later footer items after the delay and may collapse the footer.
     */
    private void deselectImage(MediaFile item, int position) {
        if (imageAdapter != null) {
            imageAdapter.uncheckItem(item);
        }
        footerList.postDelayed(() -> refreshSelectedCount(position), AppUtils.gridSize);
        updateBottomList();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An empty result shows the placeholder. Otherwise the first folder is shown, sorted by
     * ascending time.
     */
    private void onImagesLoaded(List<MediaFolder> folders) {
        if (folders.isEmpty()) {
            imageAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.VISIBLE);
            folderList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            folderList.setVisibility(View.VISIBLE);
            this.folders = folders;
            selectedFolderIndex = 0;
            setupFolderSpinner();
            applySortOrder(SortOrder.TIME_ASC);
        }
        // Keep the loading dialog up for at least 550 ms
        long loadingTime = System.currentTimeMillis() - startTime;
        // A 200 ms load waits 350 ms more; an 800 ms load dismisses at once.
        new Handler().postDelayed(() -> dismissLoading(), loadingTime > 550 ? 0 : 550 - loadingTime);
    }

    private void onDoneClick(View view) {
        // The selection is returned only once it holds at least minSelectNum items.
        if (selectedImages != null && selectedImages.size() >= minSelectNum) {
            confirmSelection(selectedImages);
        } else {
            Toast.makeText(this, R.string.minimum_number_of_images_in_gif, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the clicked view in the sort dialog to an order; any other id is ignored.
     */
    private void onSortOptionClick(View view) {
        int id = view.getId();
        SortOrder order;
        if (id == R.id.sort_time_asc) {
            order = SortOrder.TIME_ASC;
        } else if (id == R.id.sort_time_dsc) {
            order = SortOrder.TIME_DSC;
        } else if (id == R.id.sort_name_asc) {
            order = SortOrder.NAME_ASC;
        } else {
            if (id != R.id.sort_name_dsc) {
                return;
            }
            order = SortOrder.NAME_DSC;
        }
        applySortOrder(order);
    }

    /**
     * Rebuilds the grid list for the selected folder, and returns at once if selectedFolderIndex
     * is past the end of folders.
     */
    private void applySortOrder(SortOrder sortOrder) {
        if (folders.size() <= selectedFolderIndex) {
            return;
        }
        List<MediaFile> result = new ArrayList<>();
        List<MediaFile> items = folders.get(selectedFolderIndex).getItems();
        MediaFile header;
        // In the time orders, items take their natural sort order, which the descending order
        // reverses, and a header goes before each run of items with a new date string. Each
        // header's index is its own position in result, and each item's index is its header's
        // position. The header's play count is the number of its items. Example: dates D1, D1, D2
        // give [H1, a, b, H2, c]; H1 sits at 0 over a and b (count 2) and H2 at 3 over c (count
        // 1).
        if (sortOrder == SortOrder.TIME_ASC || sortOrder == SortOrder.TIME_DSC) {
            Collections.sort(items);
            if (sortOrder == SortOrder.TIME_DSC) {
                Collections.reverse(items);
            }
            // Reads items.get(0), so the folder must hold at least one item.
            String lastDate = items.get(0).getDateString();
            header = new MediaFile("");
            header.setDateTaken(items.get(0).getDateTaken());
            header.setFavorite(true);
            header.setOrientation(0);
            result.add(header);
            header.setIndex(result.size() - 1);
            int selected = 0;
            for (MediaFile item : items) {
                if (!item.getDateString().equalsIgnoreCase(lastDate)) {
                    // Closes the previous group before a new one starts: its header is marked
                    // selected when every item in it is selected. If only a of a and b is
                    // selected, H1 stays unmarked.
                    if (selected == header.getPlayCount()) {
                        header.setSelected(true);
                    }
                    header = new MediaFile("");
                    header.setFavorite(true);
                    header.setOrientation(0);
                    header.setDateTaken(item.getDateTaken());
                    result.add(header);
                    header.setIndex(result.size() - 1);
                    lastDate = header.getDateString();
                    selected = 0;
                }
                item.setIndex(header.getIndex());
                result.add(item);
                header.incrementPlayCount();
                selected += isInSelected(item);
            }
            // Closes the last group the same way.
            if (selected == header.getPlayCount()) {
                header.setSelected(true);
            }
        } else {
            // In the name orders, items are sorted by full path string under one header with
            // orientation 1 at position 0, and every item's index is 0. The header counts all
            // items and is selected only if every item is selected, which is also true for an
            // empty folder.
            Collections.sort(items, (a, b) -> {
                if (sortOrder == SortOrder.NAME_ASC) {
                    return a.getPath().compareTo(b.getPath());
                }
                return b.getPath().compareTo(a.getPath());
            });
            result.addAll(items);
            boolean selected = true;
            for (MediaFile item : result) {
                item.setIndex(0);
                if (isInSelected(item) == 0) {
                    selected = false;
                }
            }
            header = new MediaFile("");
            header.setFavorite(true);
            header.setOrientation(1);
            header.setIndex(0);
            header.setPlayCount(result.size());
            header.setSelected(selected);
            result.add(0, header);
        }
        // Replays the grid's layout animation for the new list and returns to the top.
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.recycle_animation);
        folderList.setLayoutAnimation(controller);
        imageAdapter.setItems(result);
        folderList.scheduleLayoutAnimation();
        folderList.scrollToPosition(0);
    }

    /**
     * Works only in mode 1. It warns when the count reaches maxSelectNum, expands the footer
     * container from zero height once it has items, and collapses it when the selection is empty.
     * The measured height acts as the open-or-closed state, so repeated calls do not animate
     * again.
     */
    private void updateBottomList() {
        if (selectMode != 1) {
            return;
        }
        int size = selectedImages.size();
        if (size > 0) {
            if (size >= maxSelectNum) {
                Toast.makeText(this, getResources().getString(R.string.maximum_number_of_items_reached, maxSelectNum), Toast.LENGTH_LONG).show();
            }
            if (bottomListContainer.getMeasuredHeight() == 0) {
                AppUtils.animateHeight(bottomListContainer, 0, getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height));
            }
        } else if (bottomListContainer.getMeasuredHeight() > 0) {
            AppUtils.animateHeight(bottomListContainer, getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height), 0);
        }
    }


    /**
     * Grows the tapped cell's drawable from the cell's bounds to an aspect-fit rectangle centred
     * in the root view while fading in the backdrop. It stores the reverse animation in
     * pendingZoomOut.
     */
    private void animateZoomIn(View image, MediaFile item) {
        Drawable drawable = ((ImageView) image.findViewById(R.id.picture)).getDrawable();
        zoomView.setImageDrawable(drawable);
        Rect startBounds = new Rect();
        Rect finalBounds = new Rect();
        Point startOffset = new Point();

        // Both rectangles are moved into root-view coordinates by subtracting the root's screen
        // offset.
        image.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(finalBounds, startOffset);
        startBounds.offset(-startOffset.x, -startOffset.y);
        finalBounds.offset(-startOffset.x, -startOffset.y);

        // When the visible cell's width and height differ by more than 2 px, the cell is extended
        // back to square. It grows upward if its top lies within the action bar height plus one,
        // otherwise downward. A visible 300 by 200 cell below that limit becomes 300 by 300.
        int diff = Math.abs(startBounds.width() - startBounds.height());
        if (diff > 2) {
            int max = getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + 1;
            if (startBounds.top <= max) {
                startBounds.top -= diff;
            } else {
                startBounds.bottom += diff;
            }
        }

        final int startX = startBounds.left;
        final int startY = startBounds.top;
        final int startWidth = startBounds.width();
        final int startHeight = startBounds.height();

        final int containerWidth = finalBounds.width();
        final int containerHeight = finalBounds.height();
        // finalScale is the drawable's width-to-height ratio.
        final float finalScale = ((float) drawable.getBounds().width()) / ((float) drawable.getBounds().height());
        // Fit the image inside the root view, keeping its aspect ratio
        int finalWidth;
        int finalHeight;
        // Example: a 1080 by 1920 container has ratio 0.5625 and a 4:3 drawable has 1.333. The
        // container is the narrower, so the width stays 1080, the height is 1080 / 1.333 + 0.5 =
        // 810, and endY is (1920 - 810) / 2 = 555.
        if (((float) containerWidth) / ((float) containerHeight) > finalScale) {
            finalWidth = (int) ((((float) containerHeight) * finalScale) + 0.5f);
            finalHeight = containerHeight;
        } else {
            finalHeight = (int) ((((float) containerWidth) / finalScale) + 0.5f);
            finalWidth = containerWidth;
        }
        final int endX = (containerWidth - finalWidth) / 2;
        final int endY = (containerHeight - finalHeight) / 2;
        // The zoom view starts on the cell's rectangle. ObjectAnimator then drives these four
        // values through the setters named after each property.
        zoomView.setContentWidth(startWidth);
        zoomView.setContentHeight(startHeight);
        zoomView.setContentX(startX);
        zoomView.setContentY(startY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofInt(zoomView, "contentWidth", finalWidth),
                ObjectAnimator.ofInt(zoomView, "contentHeight", finalHeight),
                ObjectAnimator.ofInt(zoomView, "contentX", endX),
                ObjectAnimator.ofInt(zoomView, "contentY", endY),
                ObjectAnimator.ofFloat(zoomViewBg, "alpha", 0f, 1f));
        set.setDuration(350);
        set.setInterpolator(new OvershootInterpolator(1.25f));
        // ZoomAnimatorListener hides the cell, starts the full-size decode and swaps the views
        // once both are done.
        set.addListener(new ZoomAnimatorListener(this, image, item));
        set.start();
        // The reverse keeps the starting geometry, so a later back press shrinks the image into
        // the same cell.
        pendingZoomOut = () -> animateZoomOut(startWidth, startHeight, startX, startY, image);
    }

    /**
     * Shrinks the zoom view back to the cell: x and y are the width and height to return to, and
     * finalX and finalY are its position. When it ends, the cell shows again, the overlay hides,
     * and zoomBitmap and zoomAttacher are released. isAnimating blocks back presses in between.
     */
    private void animateZoomOut(int x, int y, int finalX, int finalY, final View originalImage) {
        isAnimating = true;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofInt(zoomView, "contentWidth", x),
                ObjectAnimator.ofInt(zoomView, "contentHeight", y),
                ObjectAnimator.ofInt(zoomView, "contentX", finalX),
                ObjectAnimator.ofInt(zoomView, "contentY", finalY),
                ObjectAnimator.ofFloat(zoomViewBg, "alpha", 1f, 0f));
        set.setInterpolator(new OvershootInterpolator(1.15f));
        set.setDuration(350);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    originalImage.setVisibility(View.VISIBLE);
                    zoomView.setVisibility(View.GONE);
                    zoomViewBg.setVisibility(View.GONE);
                    zoomView.setImageDrawable(null);
                    zoomView.setImageBitmap(null);
                    zoomImage.setImageDrawable(null);
                    zoomImage.setImageBitmap(null);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
                if (zoomAttacher != null) {
                    zoomAttacher.cleanup();
                }
                zoomAttacher = null;
                // The views drop the bitmap just above, before it is recycled here, because
                // drawing a recycled bitmap throws.
                if (zoomBitmap != null && !zoomBitmap.isRecycled()) {
                    zoomBitmap.recycle();
                }
                zoomBitmap = null;
                pendingZoomOut = null;
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                try {
                    // Resets the full-resolution view to scale 1, swaps back to zoomView and
                    // restores the bottom bar before the shrink runs. Errors are only logged.
                    zoomAttacher.setScale(1.0f);
                    zoomView.setVisibility(View.VISIBLE);
                    zoomImage.setVisibility(View.GONE);
                    zoomContainer.setVisibility(View.GONE);
                    zoomViewBg.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            }
        });
        set.start();
    }


    /**
     * Decodes the file behind uri with a pixel budget of thumbSize squared.
     */
    private Bitmap decodeThumbnail(Uri uri) {
        return ImageUtils.getBitmapFromPath(uri.getPath(), AppUtils.thumbSize * AppUtils.thumbSize, true);
    }


    /**
     * Returns early if the last successful load was within 1000 ms and the network is up, or if
     * adView.isLoading() is true. An unusable adaptive size falls back to getBannerSize. Failures are only
     * logged.
     */
    private void loadAd(boolean isNetworkAvailable) {
        try {
            if (AppUtils.showAds) {
                if (adView == null) {
                    return;
                }
                if (isNetworkAvailable && System.currentTimeMillis() - lastAdLoadTime <= 1000 || adView.isLoading()) {
                    return;
                }
                // When the adaptive anchored size for the screen width is usable, it is enlarged
                // through getBigBannerSize.
                AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, ScreenUtils.getScreenWidthDp(this));
                if (adSize == null || adSize == AdSize.INVALID || adSize.getWidth() == 0 || adSize.getHeight() == 0) {
                    adSize = ScreenUtils.getBannerSize(this);
                } else {
                    adSize = ScreenUtils.getBigBannerSize(this, adSize);
                }
                // The view is added to the container whenever ads are on, with or without network.
                AppUtils.addAdToLayout((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, adSize);
                if (isNetworkAvailable) {
                    // An AdView's size can be set only once, so it is set only while still unset.
                    if (adView.getAdSize() == null) {
                        adView.setAdSize(adSize);
                    }
                    AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(this, 1));
                    adView.loadAd(new AdRequest.Builder().build());
                    // Hides the banner on failure. On success it shows the banner and records the
                    // time that the early-return check reads.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                                lastAdLoadTime = System.currentTimeMillis();
                            }
                        }
                    });
                    AppUtils.handleAdLoad(this, this, adView);
                    return;
                }
            }
            // Reached when ads are off or there is no network, and the banner is then hidden.
            adView.setVisibility(View.GONE);
        } catch (Exception e2) {
            AppUtils.logException(e2);
        }
    }

    public void onMoreOptionClick(View view) {
        optionMenuController.showSortDialog(this, v -> onSortOptionClick(v));
    }

    /**
     * Details are available only after an image has been opened in the zoom view.
     */
    public void onDetailClick(View view) {
        if (detailItem != null) {
            optionMenuController.showImageDetails(detailItem.getPath(), isDarkTheme,
                    detailItem.getDateAdded(), detailItem.getDateTaken());
        }
    }


    /**
     * btn_close finishes directly. btn_back goes through onBackPressed, so the popup or zoom view
     * closes first.
     */
    public void onClose(View view) {
        if (view.getId() == R.id.btn_close) {
            finish();
        } else if (view.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 67 asks the media scanner to index the file at
        // cameraPath, then handles it like a chosen image.
        if (resultCode == RESULT_OK && requestCode == 67) {
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(cameraPath))));
            onImageChosen(cameraPath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera path across recreation for onActivityResult.
        outState.putString("CameraPath", cameraPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the connectivity receiver, empties Glide's bitmap pool and memory cache, and
        // detaches the adapters of both lists.
        super.onDestroy();
        folderList.setAdapter(null);
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        Glide.get(this).getBitmapPool().clearMemory();
        Glide.get(this).clearMemory();
        if (footerList != null) {
            footerList.setAdapter(null);
        }
        if (folderList != null) {
            folderList.setAdapter(null);
        }
        zoomView = null;
        imageAdapter.clearAll();
    }


    @Override
    public void onBackPressed() {
        // Back is ignored while a zoom animation or the full-size decode runs. Otherwise it closes
        // the folder popup first, then the zoom view (by posting pendingZoomOut), and only then
        // the activity.
        if (isAnimating || isLoading) {
            return;
        }
        if (folderPopup.isShowing()) {
            folderPopup.dismiss();
        } else if (pendingZoomOut != null) {
            new Handler(getMainLooper()).post(pendingZoomOut);
        } else {
            super.onBackPressed();
        }
    }
}
