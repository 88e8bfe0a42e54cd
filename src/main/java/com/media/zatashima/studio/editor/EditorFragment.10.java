package com.media.zatashima.studio.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.c_2;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.historymanager.HistoryManager;
import com.media.zatashima.studio.historymanager.HistoryManager.ActionType;
import com.media.zatashima.studio.history.model.AdjustmentRecord;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.ExportDialogs;
import com.media.zatashima.studio.controller.FrameLoader;
import com.media.zatashima.studio.controller.VideoSaveTask;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.decoration.GifDecoration;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.adapter.EffectAdapter;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.media.zatashima.studio.view.LoadingDialog;

import g.a.a.a.d_2;
import java.util.ArrayList;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class EditorFragment extends BaseMenuFragment implements View.OnClickListener, FrameLoader.LoadListener, ExportDialogs.ValueChangeListener  {
    private ExportDialogs bottomToolController;

    // Request codes
    private static final int PICK_STICKER_IMAGE = 4368;
    // Handled in y0 before the switch rather than as a case. All request codes in this class must
    // differ, since y0 dispatches on them.
    public static final int PAY_FOR_DIALOG = 4369;
    private static final int PAY_STICKER_VIDEO = 4370;
    
    private int duration;
    private String currentPath;
    private String cachedPath;
    private final static int ADJUST_IMAGE = 4097;
    public final static int REMOVE_BG = 4119;
    public final static int INPUT_IMAGE = 4101;
    private final static int INPUT_VIDEO = 4102;
    private final static int SAVED_IMAGE = 4103;

    // A value of input_type in the picker result, not a request code.
    private static final int VIDEO_TO_FRAMES = 4358;
    private ImageView detailImage;
    private ExpandedImageView expandedImage;
    private LoadingDialog progressDialog;
    private ArrayList<Uri> selectedUris;
    // VARIABLES
    private GLAnimateWidget animateWidget;
    private HistoryManager historyManager;
    
    private Gson gson;
    private ArrayList<BitmapInfo> bitmapInfos;
    private EffectAdapter effectAdapter;
    private ViewPager viewPager = null;
    
    private RecyclerView bottomRecycler;
    private ImageView leftIcon;
    private ImageView adjustThumb, backwardButton, extraIcon;

    // Activity Launcher
    private c_2<Intent> activityLauncher;

    // Effect UI Components
    private RecyclerView effectList;
    private CrystalRangeSeekbar effectRangeSeekbar;

    private d_2 effectProcessor;

    private LinearLayout mainButtons, bottomBar, adjustMenu;


    private StickerView stickerView;
    private LinearLayout drawingToolbar, effectLayout;
    
    // Last operation tracker for history
    private AdjustmentRecord lastAdjustment;

    // Keeps exactly one of the three mode icons selected. INCREASE picks adjustThumb, DECREASE
    // picks backwardButton, and any other value, null included, picks extraIcon.
    public void updateModeSelection(GLAnimateWidget.Direction direction) {
        if (direction == GLAnimateWidget.Direction.INCREASE) {
            adjustThumb.setSelected(true);
            backwardButton.setSelected(false);
        } else if (direction == GLAnimateWidget.Direction.DECREASE) {
            adjustThumb.setSelected(false);
            backwardButton.setSelected(true);
        } else {
            adjustThumb.setSelected(false);
            backwardButton.setSelected(false);
            extraIcon.setSelected(true);
            return;
        }
        extraIcon.setSelected(false);
    }

    @Override
    public void y0(int requestCode, int resultCode, Intent data) {
        super.y0(requestCode, resultCode, data);
        // PAY_FOR_DIALOG is handled before the null-data check because on LOLLIPOP and later it
        // reads currentPath instead of the returned Intent. It is not a switch case, so nothing
        // else runs for it afterwards.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == PAY_FOR_DIALOG) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (currentPath != null) {
                            AppUtils.scanMediaFile(x(), currentPath);
                            StickerLoader loader = new StickerLoader(currentPath, -1, true);
                            loader.execute();
                        }
                        // Cleared even when no path was kept, so a later result cannot load the
                        // same path again.
                        currentPath = null;
                    } else {
                        // Below LOLLIPOP the picked image comes from the Intent. Null data here
                        // throws into the catch, which shows the error toast and returns.
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            StickerLoader loader = new StickerLoader(ImageUtils.getPathFromUri(x().getContentResolver(), selectedImage), -1, true);
                            loader.execute();
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logException(e);
                    Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Every case below requires a non-null Intent, even REMOVE_BG and SAVED_IMAGE, which
            // take their result from AppUtils.getPrimaryInfo().
            if (data == null) return;
            switch (requestCode) {
                case ADJUST_IMAGE: {
                    try {
                        float[] imageRect = data.getFloatArrayExtra("image_rect");
                        // image_rect must hold at least four values in left, top, right, bottom
                        // order. A missing or shorter array throws and only shows the error toast.
                        float left = imageRect[0];
                        float top = imageRect[1];
                        float right = imageRect[2];
                        float bottom = imageRect[3];
                        boolean flipV = data.getBooleanExtra("flip_v", false);
                        int flipH = data.getBooleanExtra("flip_h", false) ? 1 : 0;
                        float degree = data.getFloatExtra("degree", 0.0f);
                        if (historyManager != null) {
                            // Store the previous adjustment first when the last history entry is of another type
                            if (lastAdjustment != null && historyManager.getCurrentType() != ActionType.ADJUSTMENT.getValue()) {
                                historyManager.insertAdjustment(lastAdjustment.flipHorizontal, lastAdjustment.flipVertical, lastAdjustment.degree,
                                        lastAdjustment.rectLeft, lastAdjustment.rectTop, lastAdjustment.rectRight, lastAdjustment.rectBottom);
                            }
                            // The horizontal flip goes first, as 0 or 1, which is the same order
                            // used for lastAdjustment above.
                            historyManager.insertAdjustment(flipH, flipV ? 1 : 0, degree, left, top, right, bottom);
                        }
                        // Cleared so that a stored previous adjustment is written to the history
                        // at most once.
                        lastAdjustment = null;
                        applyBitmapSettings(degree, left, top, right, bottom, flipH != 0, flipV);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case PAY_STICKER_VIDEO: {
                    try {
                        ((StudioActivity) x()).setHackFrameVisible(true);

                        Uri selectedVideo = data.getData();
                        String realPath = AppUtils.getRealPathFromUri(x(), selectedVideo);

                        if (realPath != null) {
                            AppUtils.launchTrimmer(x(), this, realPath, false);
                            // The studio bars are re-enabled 3500 ms later on this thread's
                            // looper, whatever the trimmer does meanwhile.
                            new Handler().postDelayed(() -> {
                                setStudioBarsEnabled();
                            }, 3500);
                        } else {
                            Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case INPUT_IMAGE: {
                    try {
                        if (progressDialog != null && !progressDialog.isShowing())
                            progressDialog.show(false);
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            selectedUris = extras.getParcelableArrayList("selected_list");
                            int inputType = extras.getInt("input_type", 0);

                            // This path returns early, so addMediaItems runs only from the task's
                            // onComplete.
                            if (inputType == VIDEO_TO_FRAMES) {
                                if (progressDialog != null && !progressDialog.isShowing())
                                    progressDialog.show(false);

                                ((StudioActivity) x()).setHackFrameVisible(false);
                                VideoSaveTask task = new VideoSaveTask(x(), bitmapInfos.size(), new VideoSaveTask.SaveListener() {
                                    @Override
                                    public void onProgress(float progress) {
                                        EditorFragment.this.onValueChanged(progress);
                                    }

                                    @Override
                                    public void onComplete(Bundle bundle) {
                                        if (bundle != null) {
                                            selectedUris = bundle.getParcelableArrayList("selected_list");
                                            int inputType = bundle.getInt("input_type", 4360);
                                            addMediaItems(inputType, 0, 0);
                                        } else {
                                            // On failure the progress dialog shown above is
                                            // dismissed here.
                                            Toast.makeText(x(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    }
                                });
                                // Only the first selected URI is converted. An empty or missing
                                // list throws and shows the error toast.
                                task.execute(selectedUris.get(0));
                                return;
                            }
                            addMediaItems(inputType, 0, 0);
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case REMOVE_BG: {
                    try {
                        BitmapInfo temp = AppUtils.getPrimaryInfo();
                        if (historyManager != null && gson != null) {

                            String info = gson.toJson(temp);
                            String prevData = "NULL";
                            if (animateWidget.getRemoveBgBitmapInfo() != null)
                                prevData = gson.toJson(animateWidget.getRemoveBgBitmapInfo());

                            // The "before" snapshot is written only when the latest entry is not
                            // already an eraser step, so consecutive results add just their new
                            // state. "NULL" stands for no earlier remove-background bitmap.
                            if (historyManager.getCurrentType() != ActionType.ERASER.getValue()) {
                                historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), prevData);
                            }
                            historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), info);
                        }

                        animateWidget.setRemoveBgBitmap(temp);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case PICK_STICKER_IMAGE: {
                    try {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            selectedUris = extras.getParcelableArrayList("selected_list");
                            StickerLoader loader = new StickerLoader(ImageUtils.getPathFromUri(x().getContentResolver(), selectedUris.get(0)), -1, true);
                            loader.execute();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case SAVED_IMAGE: {
                    try {
                        BitmapInfo tempPrim = AppUtils.getPrimaryInfo();

                        if (historyManager != null && gson != null) {

                            String info = gson.toJson(tempPrim);

                            String prevData = "NULL";
                            if (animateWidget.getDrawingBitmapInfo() != null)
                                prevData = gson.toJson(animateWidget.getDrawingBitmapInfo());

                            // Same before/after rule as the eraser case: a prior drawing snapshot
                            // is written only when the latest entry is some other action.
                            if (historyManager.getCurrentType() != ActionType.DRAWING.getValue()) {
                                historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), prevData);
                            }
                            historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), info);
                        }

                        animateWidget.setDrawingBitmap(tempPrim);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case INPUT_VIDEO: {
                    try {
                        if (progressDialog != null && !progressDialog.isShowing())
                            progressDialog.show(false);

                        ((StudioActivity) x()).setHackFrameVisible(false);
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            selectedUris = extras.getParcelableArrayList("selected_list");
                            // Both trim bounds default to 0 when the result carries none.
                            long start = extras.getLong("video_start", 0);
                            long end = extras.getLong("video_end", 0);

                            // Only the first selected URI is extracted. An empty or missing list
                            // throws into the catch below.
                            FrameExtractor extractor = new FrameExtractor(x(), selectedUris.get(0), start, end, bitmapInfos.size(), new FrameExtractor.ExtractCallback() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onProgress(float progress) {
                                    EditorFragment.this.onValueChanged(progress);
                                }

                                @Override
                                public void onResult(Bundle bundle, int inputType) {
                                    if (bundle != null) {
                                        selectedUris = bundle.getParcelableArrayList("selected_list");
                                        int inputType2 = bundle.getInt("input_type", 4360);
                                        addMediaItems(inputType2, 0, 0);
                                    } else {
                                        Toast.makeText(x(), Z().getString(R.string.unsupported_files), Toast.LENGTH_LONG).show();
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            });
                            extractor.extract();
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        } else {
            try {
                // A non-OK result from the adjust screen still pauses playback and queues a
                // redraw. Other non-OK results do nothing.
                if (requestCode == ADJUST_IMAGE) {
                    pausePlayback();
                    animateWidget.requestRefreshAsync();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
                Toast.makeText(x(), Z().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    // Loads a sticker bitmap off the main thread and wraps it in a GifDecoration. onPostExecute
    // adds it to stickerView and, when recordHistory is set, records before and after snapshots.
    private class StickerLoader extends AsyncTask<String, Integer, Decoration> {
        private final boolean recordHistory;

        private String path = null;
        private Bitmap bitmap = null;
        /**
         * Stays 1.0; nothing in this class changes it.
         */
        private float scale = 1.0f;
        /**
         * -1 keeps the decoration's own creationTime. Every caller in this class passes -1.
         */
        private long startTime = -1;
        private LoadingDialog dialog;

        public StickerLoader(String path, long startTime, boolean recordHistory) {
            this.path = path;
            this.startTime = startTime;
            this.recordHistory = recordHistory;
        }



        @Override
        protected Decoration doInBackground(String... params) {
            if (bitmap == null && path != null) {
                // Asset paths go through the asset loader. Other paths are decoded with the
                // AppUtils.maxPixelsSmall cap.
                if (path.contains("/android_asset/")) bitmap = ImageUtils.loadAssetBitmap(x(), path);
                else {
                    bitmap = ImageUtils.getBitmapFromPath(path, AppUtils.maxPixelsSmall, false);
                }
            }
            Decoration gifImageD = null;
            if (bitmap != null && !bitmap.isRecycled() && path != null) {
                // Given 0 and the last index of bitmapInfos, for example 0 and 9 for ten frames.
                // With an empty list the second value is -1. bitmapInfos is read here on the
                // background thread.
                gifImageD = new GifDecoration(bitmap, path, 0, bitmapInfos.size() - 1);
            }

            // Apply the given start time unless it is the -1 placeholder
            if (gifImageD != null && startTime != -1) {
                gifImageD.creationTime = this.startTime;
            }
            return gifImageD;
        }

        @Override
        protected void onPostExecute(Decoration gifImageD) {
            super.onPostExecute(gifImageD);

            // A failed load adds nothing, but the dialog is still dismissed and the adapter
            // refreshed below.
            if (gifImageD != null && stickerView != null) {
                stickerView.setViewSize(animateWidget.getSurfaceWidth(), animateWidget.getSurfaceHeight());
                // Captured before addSticker so that the history's "before" entry lacks the new
                // sticker.
                String prevInfo = stickerView.serializeStickers();

                stickerView.addSticker(gifImageD, scale, false);

                if (recordHistory && historyManager != null) {
                    int prevAct = historyManager.getCurrentType();
                    // Sticker and text-sticker entries count as one group, so after either of them
                    // only the new state is added.
                    if (prevAct != ActionType.STICKER.getValue() && prevAct != ActionType.STICKER_TEXT.getValue()) {
                        historyManager.insertSticker(prevInfo);
                    }

                    String currentInfo = stickerView.serializeStickers();
                    historyManager.insertSticker(currentInfo);
                }
            }

            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            refreshAdapter();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without bottomToolController no progress dialog is shown, and onPostExecute finds
            // nothing to dismiss.
            if (bottomToolController != null) {
                dialog = bottomToolController.createNoDimProgressDialog(false, 1f);
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show(false);
                }
            }
        }
    }

    // Decodes a drawable resource off the main thread and hands it to animateWidget on the main
    // thread. The String result is always null and is not used.
    private class BitmapLoadTask extends AsyncTask<String, Integer, String> {
        private final int resId;
        private Bitmap bitmap;

        public BitmapLoadTask(int resId) {
            this.resId = resId;
        }

        @Override
        protected String doInBackground(String... params) {
            bitmap = BitmapFactory.decodeResource(Z(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (bitmap != null && !bitmap.isRecycled()) animateWidget.setFrameBitmap(bitmap);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public interface IndexCallback {
        void onIndexSelected(int index);
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }
}
