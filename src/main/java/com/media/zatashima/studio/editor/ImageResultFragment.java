package com.media.zatashima.studio.editor;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.RemoteConfigManager;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.SnappingRecyclerView;
import com.media.zatashima.studio.view.SelectableTintDrawable;

import java.io.File;
import java.util.ArrayList;

public class ImageResultFragment extends BaseAdDialog {
    private ArrayList<Uri> images; // URIs of the images to display
    private int imageWidth, imageHeight; // Image dimensions for the layout
    private View bottomBar; // Bottom toolbar container
    private BroadcastReceiver connectivityReceiver; // Monitors network changes
    private ExportDialogs proUpgrader; // Utility for showing Pro upgrade dialogs
    private SnappingRecyclerView imagePager; // RecyclerView for scrolling images
    private View rootView; // Root view of the fragment
    private LinearLayout shareContainer; // Container for sharing options
    private LinearLayout detailContainer; // Container for image details
    private TextView countText; // TextView showing current image position/count
    private LayoutInflater layoutInflater; // Inflater for creating item views
    private View adsFullView; // View for the full-screen ad prompt
    private long lastDeleteTime = 0; // Tracks last deletion to prevent rapid double-clicks

    public ImageResultFragment() {
        bottomBar = null;
        lastDeleteTime = 0L; // Initialize last delete timestamp
    }

    /**
     * Calculates the scaled dimensions for displaying images in the viewer.
     */
    private void computeImageSize() {
        // Scale factor for the result size within the pixel limit
        float scaleFactor = AppUtils.computeScaleFactor(AppUtils.selectMode, AppUtils.tempCounter, (int) (AppUtils.maxPixels * 1.5f));
        // Scale the image dimensions using the scale factor
        imageWidth = (int) (AppUtils.selectMode * scaleFactor);
        // Worked example: with a factor of 0.5 and 2000 by 1000, the size is 1000 by 500. The int
        // casts truncate, so 0.333 × 1000 gives 333.
        imageHeight = (int) (scaleFactor * AppUtils.tempCounter);
    }

    /**
     * Hides the share container if it is visible, otherwise dismisses the dialog.
     */
    private void toggleShareContainer() {
        // A visible share container is hidden first. Only when it is already gone does the call go
        // on to dismissAllowingStateLoss().
        if (shareContainer.getVisibility() == View.VISIBLE) {
            hideShareContainer(); // Hide share container if visible
        } else {
            dismissAllowingStateLoss(); // Dismiss dialog if share container is hidden
        }
    }

    /**
     * Hides the share container with a slide-down animation.
     */
    private void hideShareContainer() {
        Animation slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only at the end of the animation; hiding the view at the
                // start would cut off the slide.
                shareContainer.setVisibility(View.GONE); // Hide share container after animation
                detailContainer.setVisibility(View.VISIBLE); // Show detail container
                // isFirst is true, so the detail rows fade in again when the container comes back.
                showImageInfo(imagePager.getSelectedPosition(), true); // Update image info
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        shareContainer.startAnimation(slideDown); // Start hide animation
    }

    /**
     * Shares the currently displayed image using an Intent.
     */
    private void shareCurrentImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant read permission to URI
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // Grant write permission to URI

            Parcelable imageUri;
            // File URIs are turned into content URIs, so the receiving app gets a content URI
            // rather than a raw file path. Other URIs are passed on unchanged.
            if (images.get(imagePager.getSelectedPosition()).toString().startsWith("file://")) {
                String path = images.get(imagePager.getSelectedPosition()).getPath(); // Get file path from URI
                File imageFile = new File(path);
                imageUri = AppUtils.getImageContentUri(getActivity(), imageFile); // Convert to content URI
            } else {
                imageUri = images.get(imagePager.getSelectedPosition()); // Use URI as-is if not a file
            }

            intent.putExtra(Intent.EXTRA_STREAM, imageUri); // Attach image URI to intent
            // The type is always image/png, whatever the file's real format.
            intent.setType("image/png"); // Set MIME type to PNG
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Ensure read permission
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // Ensure write permission

            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_new))); // Launch share chooser
        } else {
            // Legacy approach for Android versions below M
            Intent intent = new Intent(Intent.ACTION_SEND);
            Parcelable imageUri;
            if (images.get(imagePager.getSelectedPosition()).toString().startsWith("file://")) {
                String path = images.get(imagePager.getSelectedPosition()).getPath();
                File imageFile = new File(path);
                imageUri = AppUtils.getImageContentUri(getActivity(), imageFile);
            } else {
                imageUri = images.get(imagePager.getSelectedPosition());
            }

            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/png");
            getActivity().startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_new)));
        }
    }

    /**
     * Sets up ads and network monitoring.
     */
    private void setupAdsAndNetwork() {
        // The prompt starts hidden.
        adsFullView.setVisibility(View.GONE); // Default to hiding full-screen ad prompt
        adsFullView.setOnClickListener(this::onAdsFullClick); // Handle ad prompt clicks

        refreshAds(AppUtils.isNetworkAvailable(getActivity())); // Initialize ads based on network status

        // Register network status receiver
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshAds(AppUtils.isNetworkAvailable(context)); // Refresh ads when network changes
            }
        };
        // The receiver registered here on getContext() is unregistered in onDestroyView on getContext(); the two must stay
        // paired or the receiver stays registered after the fragment is gone.
        getContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Displays detailed information about the selected image.
     *
     * @param position  Index of the image to display details for
     * @param isFirst Whether the detail rows are animated in
     */
    private void showImageInfo(int position, boolean isFirst) {
        // Out-of-range positions and an empty list return without touching the views.
        if (position < 0 || images.size() == 0 || position >= images.size()) return;

        File imageFile = new File(AppUtils.getRealPathFromUri(getActivity(), images.get(position)));
        String fileName = imageFile.getName(); // Get file name
        String fileSize = Formatter.formatFileSize(getActivity(), imageFile.length()); // Format file size
        // The resolution row shows AppUtils.selectMode and AppUtils.tempCounter. It is the same
        // for every image in the list and is not read from the file.
        String dimensions = AppUtils.selectMode + "x" + AppUtils.tempCounter; // Get dimensions
        // replaceFirst treats the storage path as a regular expression. Only the first match is
        // replaced by the device label.
        String filePath = imageFile.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.allshare_nearby_my_device)); // Format file path for display

        String infoTitle = getResources().getString(R.string.title);
        String infoSize = getResources().getString(R.string.file_size_new);
        String infoResolution = getResources().getString(R.string.picture_size_title);
        String infoPath = getResources().getString(R.string.path);

        String titleText = infoTitle + ": " + fileName;
        String sizeText = infoSize + ": " + fileSize;
        String resolutionText = infoResolution + ": " + dimensions;
        String pathText = infoPath + ": " + filePath;

        // Update UI with image details
        ((TextView) rootView.findViewById(R.id.title)).setText(titleText);
        ((TextView) rootView.findViewById(R.id.resolution)).setText(resolutionText);
        ((TextView) rootView.findViewById(R.id.size)).setText(sizeText);
        ((TextView) rootView.findViewById(R.id.path)).setText(pathText);

        // Animate the detail rows after the title
        if (isFirst) {
            // Order is title, size, resolution, path. The loop starts at 1, so the title is never
            // animated.
            int[] detailIds = new int[]{R.id.title, R.id.size, R.id.resolution, R.id.path};
            for (int i = 1; i <= 3; i++) {
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
                // Offsets come to 150, 300 and 450 ms for size, resolution and path.
                fadeIn.setStartOffset(150 * i); // Stagger animations by 150ms
                rootView.findViewById(detailIds[i]).startAnimation(fadeIn);
            }
        }

        rootView.findViewById(R.id.path).setSelected(true); // Enable marquee scrolling for long paths
    }

    /**
     * Locates and initializes the share container view.
     */
    private void findShareContainer() {
        shareContainer = rootView.findViewById(R.id.share_container); // Get share container
        shareContainer.setVisibility(View.GONE); // Hide share container initially
    }

    /**
     * Handles clicks on the full-screen ad prompt.
     *
     * @param view The clicked view
     */
    private void onAdsFullClick(View view) {
        ((StudioActivity) getActivity()).showInterstitialOrDefault(); // Show interstitial ad
    }

    /**
     * Refreshes the selected image position in the pager.
     */
    private void refreshPagerSelection() {
        imagePager.snapToCenter(); // Snap to center of pager
    }

    /**
     * Called when an image is selected in the pager.
     *
     * @param view The selected view
     * @param position  Index of the selected image
     */
    private void onImageSelected(View view, int position) {
        if (position < 0 || position >= images.size() || images.size() == 0) return;
        if (countText != null) {
            // The count is 1-based: position 0 of 3 images shows "1/3".
            countText.setText((position + 1) + "/" + images.size()); // Update image count text
        }
        showImageInfo(position, false); // Show updated image info
    }

    /**
     * Handles key events for the dialog (e.g., back button).
     *
     * @param dialog The dialog receiving the key event
     * @param keyCode The key code of the pressed key
     * @param event The key event
     * @return true if the event is handled, false otherwise
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_UP triggers the toggle, so one press runs it once. Returning true on it
        // keeps the dialog's own back handling from running. ACTION_DOWN still returns false.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
            toggleShareContainer(); // Toggle share container on back press
            return true;
        }
        return false;
    }

    /**
     * Handles clicks on the close button.
     *
     * @param view The clicked view
     */
    private void onCloseClick(View view) {
        toggleShareContainer(); // Close dialog or hide share container
    }

    /**
     * Handles clicks on the Pro upgrade button.
     *
     * @param view The clicked view
     */
    private void onProClick(View view) {
        proUpgrader.showProDialog(getActivity()); // Show Pro upgrade dialog
    }

    /**
     * Initializes bottom and top bar buttons.
     */
    private void setupButtons() {
        // Set up close button
        ImageView backButton = rootView.findViewById(R.id.btn_close);
        backButton.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black); // Set icon based on night mode
        backButton.setOnClickListener(v -> onCloseClick(v));

        // Set click listeners for bottom toolbar buttons
        rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_setas).setOnClickListener(this::onBottomBarOnClick);

        // Set up Pro upgrade button
        rootView.findViewById(R.id.update_to_pro_btn).setOnClickListener(v -> onProClick(v));
        rootView.findViewById(R.id.update_to_pro_btn).setVisibility(View.VISIBLE); // Show Pro upgrade button
    }

    /**
     * Tints bottom toolbar icons with the active color.
     */
    private void tintBottomIcons() {
        TextView shareText = rootView.findViewById(R.id.bottom_share_txt);
        TextView deleteText = rootView.findViewById(R.id.bottom_delete_txt);
        TextView setAsText = rootView.findViewById(R.id.bottom_setas_txt);

        int activeColor = getResources().getColor(R.color.active_color); // Get active color
        // Apply tinted drawables to each toolbar button
        shareText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(shareText.getCompoundDrawables()[1], activeColor), null, null);
        deleteText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(deleteText.getCompoundDrawables()[1], activeColor), null, null);
        setAsText.setCompoundDrawablesWithIntrinsicBounds(null, new SelectableTintDrawable(setAsText.getCompoundDrawables()[1], activeColor), null, null);
    }

    /**
     * Refreshes the banner ad.
     *
     * @param isNetworkAvailable Whether a new ad request is made
     */
    private void refreshAds(boolean isNetworkAvailable) {
        // Any exception from ad setup is logged and never leaves this method.
        try {
            if (AppUtils.showAds) {
                if (adView != null) {
                    // Returns early when the network is up and the last ad arrived within 1000 ms,
                    // or when adView.isLoading() is true whatever the network state; && binds tighter than
                    // ||.
                    if (isNetworkAvailable && System.currentTimeMillis() - lastAdTime <= 1000 || adView.isLoading()) return;

                    AdSize adSize = ScreenUtils.getBannerSize(getActivity()); // Get banner ad size
                    MaxHeightFrameLayout adsContainer = rootView.findViewById(R.id.ads_container);
                    AppUtils.addAdToLayout(adsContainer, adView, adSize); // Add ad to layout

                    if (isNetworkAvailable) {
                        // An AdView's size can be set only once, so it is set only while still
                        // unset and later refreshes reuse it.
                        if (adView.getAdSize() == null) {
                            adView.setAdSize(adSize); // Set ad size if not already set
                        }

                        AppUtils.setAdUnitIdIfChanged(adView, AppUtils.getBannerAdUnitId(getActivity(), 3)); // Set ad unit ID
                        AdRequest adRequest = new AdRequest.Builder().build(); // Build ad request
                        adView.loadAd(adRequest); // Load ad
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                super.onAdFailedToLoad(error);
                                if (adView != null) {
                                    adView.setVisibility(View.GONE); // Hide ad view on load failure
                                }
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                if (adView != null) {
                                    adView.setVisibility(View.VISIBLE); // Show ad view
                                    // This timestamp is what the 1000 ms check at the top of
                                    // refreshAds compares against.
                                    lastAdTime = System.currentTimeMillis(); // Update last ad time
                                }
                            }
                        });
                        AppUtils.handleAdLoad(getActivity(), this, adView); // Handle ad load callback
                    } else {
                        adView.setVisibility(View.GONE); // Hide ad view when no request is made
                    }
                }
            } else {
                // With ads off, the banner container and the full-screen prompt are both hidden.
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE); // Hide ad container if ads are disabled
                adsFullView.setVisibility(View.GONE); // Hide full-screen ad view
            }
        } catch (Exception e) {
            AppUtils.logException(e); // Log any exceptions during ad refresh
        }
    }

    /**
     * Initializes images and ad logic.
     *
     * @param savedInstanceState Saved state from previous instance (if any)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which is why it is set here and not
        // in onCreateView.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle); // Set fullscreen dialog style

        // The list is shared by reference, not copied, so any change made here, such as a delete,
        // is seen by every other holder of AppUtils.selectedUris.
        if (AppUtils.selectedUris != null) {
            images = AppUtils.selectedUris; // Retrieve selected image URIs
        }
        // A "selected_list" argument, when given, is what is shown.
        Bundle args = getArguments();
        if (args != null && args.getParcelableArrayList("selected_list") != null) {
            images = args.getParcelableArrayList("selected_list");
        }

        if (images == null || images.size() == 0) {
            // An empty list keeps the view code below safe until the dismissal takes effect.
            images = new ArrayList<>();
            dismissAllowingStateLoss(); // Dismiss if no images are available
        }

        // Any exception from the remote-config lookup, the chance check or the cast is logged, and
        // the rest of creation goes on.
        try {
            if (AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("images_result_show_ads", 70))) {
                if (AppUtils.shouldShowFullScreenAd(getActivity())) {
                    ((StudioActivity) getActivity()).showInterstitialOrDefault(); // Show interstitial ad if probability check passes
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Creates and initializes the dialog view.
     *
     * @param inflater The LayoutInflater to use
     * @param viewGroup The parent view group
     * @param bundle The saved instance state bundle
     * @return The created view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        proUpgrader = new ExportDialogs(getActivity()); // Initialize Pro upgrade dialog handler
        rootView = inflater.inflate(R.layout.share_image_fragment, viewGroup, false); // Inflate layout
        bottomBar = rootView.findViewById(R.id.share_bottombar); // Initialize bottom bar
        // The AdView and adsFullView must exist before setupAdsAndNetwork runs, because its first
        // refreshAds call reads both.
        adView = new AdView(getActivity()); // Initialize ad view
        adsFullView = rootView.findViewById(R.id.ads_full); // Initialize full-screen ad view
        layoutInflater = inflater; // Store inflater for item views
        detailContainer = rootView.findViewById(R.id.detail_container); // Initialize detail container
        countText = rootView.findViewById(R.id.countText); // Initialize count text
        imagePager = rootView.findViewById(R.id.viewpager_images); // Initialize image pager
        imagePager.setScaleEnabled(true); // Enable scaling for image pager
        ImageAdapter imageAdapter = new ImageAdapter(); // Create image adapter
        imagePager.setAdapter(imageAdapter); // Set adapter for image pager

        // The sizes must be computed before the pager binds its first item, which happens after
        // this method returns.
        computeImageSize(); // Compute image dimensions
        findShareContainer(); // Initialize share container
        setupAdsAndNetwork(); // Set up ads and network monitoring
        tintBottomIcons(); // Tint bottom toolbar icons
        setupButtons(); // Set up toolbar buttons
        // Index 0 matches the "1/N" count set below.
        showImageInfo(0, true); // Show initial image info with animation

        bottomBar.setVisibility(View.VISIBLE); // Show bottom bar
        Animation slideUpBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
        rootView.findViewById(R.id.bottom_card).startAnimation(slideUpBottom); // Animate bottom card
        Animation slideDownTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
        rootView.findViewById(R.id.top_card).startAnimation(slideDownTop); // Animate top card
        imagePager.setOrientation(SnappingRecyclerView.Orientation.HORIZONTAL); // Set pager to horizontal
        imagePager.setOnViewSelectedListener(this::onImageSelected); // Set listener for image selection
        countText.setText("1/" + images.size()); // Set initial count text
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters the network receiver and clears the shared image list.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(connectivityReceiver); // Unregister network receiver
        // images holds this same list object, so clearing it here also empties the fragment's
        // list, and the adapter's count drops to 0 after this point.
        if (AppUtils.selectedUris != null && AppUtils.selectedUris.size() > 0) {
            AppUtils.selectedUris.clear(); // Clear selected image URIs
            AppUtils.selectedUris = null; // Nullify reference
        }
    }

    /**
     * Installs the back-key handler on the dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        setCancelable(false);
        getDialog().setOnKeyListener(this::onDialogKey); // Set key listener for dialog
    }

    /**
     * Makes the dialog window fill the screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT; // Set width to match parent
            int height = ViewGroup.LayoutParams.MATCH_PARENT; // Set height to match parent
            dialog.getWindow().setLayout(width, height); // Apply layout parameters
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }

    /**
     * Handles clicks on bottom toolbar buttons.
     *
     * @param view The clicked view
     */
    public void onBottomBarOnClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.bottom_setas) {
            AppUtils.setAsImage(getActivity(), images.get(imagePager.getSelectedPosition()), false); // Set image as wallpaper or contact photo
        } else if (viewId == R.id.bottom_share) {
            shareCurrentImage(); // Share the current image
        } else if (viewId == R.id.bottom_delete && System.currentTimeMillis() - lastDeleteTime > 600) {
            String imagePath = AppUtils.getRealPathFromUri(getActivity(), images.get(imagePager.getSelectedPosition()));
            File imageFile = new File(imagePath); // Create file object
            if (!imageFile.delete() && imageFile.exists()) return; // Delete the file; keep it listed if it remains
            AppUtils.scanMediaFile(getActivity(), imagePath); // Drop it from the media index too
            // The position is read before the removal; after it, the same index points at the next
            // image, or is past the end if the last one was removed.
            int selectedPosition = imagePager.getSelectedPosition();
            // The list is shrunk before the adapter is told, since getItemCount reads images
            // directly and must already report the new size.
            images.remove(selectedPosition); // Remove from images list
            if (images.size() > 0) {
                imagePager.getAdapter().notifyItemRemoved(selectedPosition); // Remove item from adapter
                imagePager.postDelayed(this::refreshPagerSelection, 400); // Refresh selection after delay
            } else {
                // With no images left the adapter is detached before dismissAllowingStateLoss() is called.
                imagePager.setAdapter(null); // Clear adapter if no images remain
                dismissAllowingStateLoss(); // Dismiss dialog
            }
            // Updated on both branches, so the 600 ms window starts from the delete that just ran.
            lastDeleteTime = System.currentTimeMillis(); // Update last delete time
        }
    }

    /**
     * Adapter for displaying images in a horizontal pager.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // A null list counts as 0 items instead of failing.
            return images != null ? images.size() : 0; // Return number of images
        }

        /**
         * Binds an image to its ViewHolder.
         *
         * @param viewHolder The ViewHolder to bind
         * @param position   Position of the image
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ImageViewHolder) {
                // override() makes the decode use the size from computeImageSize, not the view
                // size.
                Glide.with(ImageResultFragment.this.getActivity()).asBitmap().load(images.get(position)).listener(new RequestListener<Bitmap>() {
                    // Returning false lets Glide pass the failure on to the target, which shows the
                    // error drawable.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        if (e != null) AppUtils.logException(e); // Log load failure
                        return false; // Let the target show the error drawable
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false; // Let the target receive the bitmap
                    }
                }).thumbnail(0.25f).dontAnimate().override(imageWidth, imageHeight).error(R.drawable.ic_error_outline_white).into(((ImageViewHolder) viewHolder).image); // Load image into ImageView
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(R.layout.item_image, parent, false); // Inflate item layout
            int width = getResources().getDisplayMetrics().widthPixels;
            // Each item is the screen width less 100 dp. On a 1080 px screen at density 3.0 that
            // is 1080 − 300 = 780 px.
            int newWidth = width - ScreenUtils.dpToPx(ImageResultFragment.this.getActivity(), 100.0f); // Adjust width
            itemView.setLayoutParams(new ViewGroup.LayoutParams(newWidth, ViewGroup.LayoutParams.MATCH_PARENT)); // Set layout parameters
            return new ImageViewHolder(itemView); // Create and return ViewHolder
        }

        protected class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;

            public ImageViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image); // Initialize image view
            }
        }
    }
}
