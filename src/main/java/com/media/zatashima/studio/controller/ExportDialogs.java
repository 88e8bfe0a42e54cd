/*
 * Builds the app's dialogs for exporting, saving, compressing, downloading, showing file details
 * and showing progress, and turns each confirmed choice into a call on ExportController, a
 * downloader or a listener the caller supplies. Most show methods inflate a layout, tint its icons
 * for the dark or light theme, wire click and seekbar listeners, and then hand the built dialog to
 * AppUtils.styleDialog. The export flows chain together: the export menu leads to the compress or
 * speed dialog, and the OK button of that dialog starts the actual work. The direction field is
 * state shared within one instance: showQuickSaveDialog resets it, the direction icons change it
 * and doQuickSave reads it. Progress dialogs are built on demand, and getProgressDialog caches one
 * of them.
 */
package com.media.zatashima.studio.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.editor.GifResultFragment;
import com.media.zatashima.studio.editor.RewardAdsDialog;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MyTextView;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.TwoColorTintDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Each instance keeps one Context, the quick-save direction and a lazily cached progress dialog.
 * The saving dialogs also write the static AppUtils.scale through compressFile.
 */
public class ExportDialogs {
    /**
     * Used for inflation, resources and building dialogs. Methods that take their own Activity or
     * Context parameter use that parameter for some steps instead.
     */
    private final Context context;

    public ExportDialogs(Context context) {
        this.context = context;
    }

    /**
     * Shows a three-entry export menu. Compress opens showCompressDialog with a new GIF path.
     * Video reads the GIF's frame count and opens showSpeedDialog. The image entry dismisses the
     * menu and runs the caller's runnable. width, height and frameCount pass through to the
     * compress dialog and to the ad check, and duration sets the speed dialog's starting rate.
     */
    public void showExportDialog(final String filePath, final int duration, final Runnable runnable, final int width, final int height, final boolean isDarkTheme, final int frameCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.export_dialog, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        TextView compressGifTextView = view.findViewById(R.id.compress_video);
        TextView exportVideoTextView = view.findViewById(R.id.export_video);
        TextView exportImageTextView = view.findViewById(R.id.export_image);

        // Every icon is tinted with the active color. On the dark theme each icon is wrapped in
        // TwoColorTintDrawable, which also gets the normal text color. On the light theme it is
        // wrapped in SelectableTintDrawable instead.
        int iconColor = context.getResources().getColor(R.color.active_color);
        if (isDarkTheme) {
            int textColor = context.getResources().getColor(R.color.bottom_normal_text);
            // getCompoundDrawables returns the drawables in left, top, right, bottom order, so
            // index 0 is the left icon from the layout. It is put back as the only compound
            // drawable, so any top, right or bottom drawables are cleared.
            Drawable exportVideoDrawable = exportVideoTextView.getCompoundDrawables()[0];
            exportVideoTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(exportVideoDrawable, iconColor, textColor), null, null, null);

            Drawable exportImageDrawable = exportImageTextView.getCompoundDrawables()[0];
            exportImageTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(exportImageDrawable, iconColor, textColor), null, null, null);

            Drawable compressDrawable = compressGifTextView.getCompoundDrawables()[0];
            compressGifTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(compressDrawable, iconColor, textColor), null, null, null);
        } else {
            Drawable exportVideoDrawable = exportVideoTextView.getCompoundDrawables()[0];
            exportVideoTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(exportVideoDrawable, iconColor), null, null, null);

            Drawable exportImageDrawable = exportImageTextView.getCompoundDrawables()[0];
            exportImageTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(exportImageDrawable, iconColor), null, null, null);

            Drawable compressDrawable = compressGifTextView.getCompoundDrawables()[0];
            compressGifTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(compressDrawable, iconColor), null, null, null);
        }

        // Each handler dismisses the menu before it continues, so the follow-up dialog or the
        // caller's work does not open on top of the menu.
        compressGifTextView.setOnClickListener(v -> startGifExport(dialog, filePath, width, height, frameCount, v));

        exportVideoTextView.setOnClickListener(v -> convertGifToVideo(dialog, filePath, duration, frameCount, v));

        exportImageTextView.setOnClickListener(v -> {
            dialog.dismiss();
            runnable.run();
        });

        AppUtils.styleDialog(context, dialog);
    }

    /**
     * The compressed copy goes to a new timestamped .gif under AppUtils.savePath, so filePath
     * itself is never overwritten. No completion runnable is passed, so nothing extra runs after
     * compression.
     */
    private void startGifExport(AlertDialog dialog, String filePath, int width, int height, int frameCount, View anchorView) {
        dialog.dismiss();
        // Each call gives a separate output name through AppUtils.getTimestampString.
        String duplicatePath = AppUtils.savePath + "/" + AppUtils.getTimestampString() + ".gif";
        showCompressDialog(filePath, duplicatePath, null, width, height, frameCount);
    }

    /**
     * Opens the GIF only to count its frames and then recycles the GifDrawable to release its
     * decoder before any further dialog appears. The decoded frame count feeds the speed dialog's
     * duration math. The caller's frameCount is passed on as processCount and is used only for the
     * ad check there.
     */
    private void convertGifToVideo(AlertDialog dialog, String filePath, int duration, int frameCount, View anchorView) {
        dialog.dismiss();
        File fDir = new File(Environment.DIRECTORY_MOVIES);
        if (!fDir.exists() || fDir.isFile()) {
            fDir.mkdir();
        }
        // Stays -1 when the GIF can't be opened; in that case the error is logged and no speed
        // dialog is shown.
        int gifFrameCount = -1;
        // If the file cannot be opened as a GIF, the IOException is logged and the method returns.
        // The menu has already been dismissed by then, so the user is left with no dialog.
        try {
            pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(filePath);
            gifFrameCount = gifDrawable.getNumberOfFrames();
            gifDrawable.recycle();
        } catch (IOException e) {
            AppUtils.logException(e);
            return;
        }
        // The target folder is the Movies directory under the external storage root. mkdir is
        // tried when that path is missing or is a plain file, and it creates one level only.
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES;
        File videosDir = new File(dirName);
        if (videosDir.isFile() || !videosDir.exists()) {
            videosDir.mkdir();
        }
        // Gives a path of the form storage root + "/Movies/" + timestamp + ".mp4", which
        // showSpeedDialog later passes to ExportController.exportToVideo.
        String moviePath = dirName + "/" + AppUtils.getTimestampString() + ".mp4";
        showSpeedDialog(context, filePath, moviePath, gifFrameCount, duration, null, frameCount);
    }

    /**
     * Shows a five-entry action menu and reports the choice to the listener as an integer:
     * edit_gif sends 0, q_edit_gif 1, compress_video 2, export_video 3 and export_image 4. The
     * number is delivered only after the menu is dismissed. Callers must map these same five
     * numbers, because any change here shifts their meaning.
     */
    public void showOptionDialog(OptionSelectListener listener, boolean isDarkTheme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.option_dialog, null);
        builder.setView(view);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        TextView compressGifTextView = view.findViewById(R.id.compress_video);
        TextView exportVideoTextView = view.findViewById(R.id.export_video);
        // The video and image entries get labels from AppUtils.setArrowedText that pair "GIF" with
        // the localized target word. The other three entries keep their layout text.
        AppUtils.setArrowedText(exportVideoTextView, "GIF", context.getString(R.string.video));
        TextView exportImageTextView = view.findViewById(R.id.export_image);
        AppUtils.setArrowedText(exportImageTextView, "GIF", context.getString(R.string.images));
        TextView editTextView = view.findViewById(R.id.edit_gif);
        TextView qEditTextView = view.findViewById(R.id.q_edit_gif);

        int iconColor = context.getResources().getColor(R.color.active_color);

        // The tinting is the same as in showExportDialog, applied to five icons instead of three.
        if (isDarkTheme) {
            int textColor = context.getResources().getColor(R.color.bottom_normal_text);

            Drawable exportVideoDrawable = exportVideoTextView.getCompoundDrawables()[0];
            exportVideoTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(exportVideoDrawable, iconColor, textColor), null, null, null);

            Drawable exportImageDrawable = exportImageTextView.getCompoundDrawables()[0];
            exportImageTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(exportImageDrawable, iconColor, textColor), null, null, null);

            Drawable compressDrawable = compressGifTextView.getCompoundDrawables()[0];
            compressGifTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(compressDrawable, iconColor, textColor), null, null, null);

            Drawable editDrawable = editTextView.getCompoundDrawables()[0];
            editTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(editDrawable, iconColor, textColor), null, null, null);

            Drawable qEditDrawable = qEditTextView.getCompoundDrawables()[0];
            qEditTextView.setCompoundDrawablesWithIntrinsicBounds(new TwoColorTintDrawable(qEditDrawable, iconColor, textColor), null, null, null);
        } else {
            Drawable exportVideoDrawable = exportVideoTextView.getCompoundDrawables()[0];
            exportVideoTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(exportVideoDrawable, iconColor), null, null, null);

            Drawable exportImageDrawable = exportImageTextView.getCompoundDrawables()[0];
            exportImageTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(exportImageDrawable, iconColor), null, null, null);

            Drawable compressDrawable = compressGifTextView.getCompoundDrawables()[0];
            compressGifTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(compressDrawable, iconColor), null, null, null);

            Drawable editDrawable = editTextView.getCompoundDrawables()[0];
            editTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(editDrawable, iconColor), null, null, null);

            Drawable qEditDrawable = qEditTextView.getCompoundDrawables()[0];
            qEditTextView.setCompoundDrawablesWithIntrinsicBounds(new SelectableTintDrawable(qEditDrawable, iconColor), null, null, null);
        }

        compressGifTextView.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onOptionSelected(2);
        });

        exportVideoTextView.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onOptionSelected(3);
        });

        exportImageTextView.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onOptionSelected(4);
        });

        qEditTextView.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onOptionSelected(1);
        });

        editTextView.setOnClickListener(view1 -> {
            dialog.dismiss();
            listener.onOptionSelected(0);
        });

        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Offers two ways to unlock filters. The upgrade entry leads to showProDialog, and the ad
     * entry dismisses this dialog and passes the clicked view to the caller's listener, which is
     * responsible for showing the ad.
     */
    public void showUnlockFilterDialog(final View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.unlock_filter_dialog, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        view.findViewById(R.id.update_to_pro).setOnClickListener(v -> upgradeToPro(dialog, v));
        TextView viewAds = view.findViewById(R.id.view_ads);
        String text;
        // The explanation string is formatted with 5 as its argument. If formatting throws, for
        // example because a translation's placeholder does not match, the error is logged and an
        // English fallback text is used, so the dialog still opens.
        try {
            text = context.getString(R.string.filter_ads_explain, 5);
        } catch (Exception e) {
            AppUtils.logException(e);
            text = "Watch an advertisement to use 12 professional effects for 5 days";
        }
        viewAds.setText(text);
        viewAds.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClick(v);
        });
        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Dismisses first, so the pro confirmation replaces the unlock dialog instead of stacking on
     * it. The clicked view is not needed.
     */
    private void upgradeToPro(AlertDialog dialog, View v) {
        dialog.dismiss();
        showProDialog(context);
    }

    /**
     * Shows a quality seekbar and a resize seekbar for an existing GIF. Both labels update live:
     * the quality label shows the raw seekbar value, and the size label shows width and height
     * scaled by the resize percentage. OK hands the seekbars to compressFile, which reads their
     * positions at the moment of the click. runnable may be null; when it is present, it runs
     * after compression.
     */
    public void showCompressDialog(final String filePath, final String duplicatePath, final Runnable runnable, int width, int height, int frameCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.compress_dialog, null);
        builder.setView(view);
        TextView compressLevelTextView = view.findViewById(R.id.compress_level);
        DiscreteSeekBar compressSeekBar = view.findViewById(R.id.compress_seekbar);
        TextView saveSizeTextView = view.findViewById(R.id.save_size);
        // The label starts at the full width x height and changes only when the resize seekbar
        // reports a change.
        saveSizeTextView.setText(": " + width + "x" + height);
        ((TextView) view.findViewById(R.id.quality_txt)).setText(context.getString(R.string.quality) + ": ");
        compressSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                compressLevelTextView.setText(String.valueOf(value));
            }

            public void onProgressCommitted(DiscreteSeekBar seekBar) {

            }
        });
        // The listener only writes the label on changes, so the starting value is written once
        // here.
        compressLevelTextView.setText(String.valueOf(compressSeekBar.getProgress()));

        DiscreteSeekBar sizeSeekBar = view.findViewById(R.id.resize_seekbar);
        sizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Rounds to the nearest pixel. At value 50 with width 301, 301 × 0.5 + 0.5 =
                // 151.0, so 151. A height of 200 gives 100.5, which truncates to 100.
                float ratio = value / 100.0f;
                int resultWidth = (int) (width * ratio + 0.5f);
                int resultHeight = (int) (height * ratio + 0.5f);
                saveSizeTextView.setText(": " + resultWidth + "x" + resultHeight);
            }

            public void onProgressCommitted(DiscreteSeekBar seekBar) {

            }
        });

        // The seekbar objects themselves are captured, not their values, so compressFile sees the
        // final positions when OK is pressed.
        builder.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> compressFile(sizeSeekBar, filePath, duplicatePath, compressSeekBar, runnable, frameCount, dialog, which));

        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Turns the seekbar positions into compression settings. The resize percentage becomes a ratio
     * stored in the static AppUtils.scale, which is shared state outside this class. Quality
     * becomes compressLevel = 100 − progress, so quality 80 gives level 20 and a higher quality
     * means a lower level. Ads are requested only when frameCount reaches the remote threshold and
     * the chance check passes; && skips the chance check below the threshold. The lambda wrapper
     * makes a null runnable a no-op.
     */
    private void compressFile(DiscreteSeekBar sizeSeekBar, String filePath, String duplicatePath, DiscreteSeekBar compressSeekBar, Runnable runnable, int frameCount, DialogInterface dialog, int which) {
        float ratio = sizeSeekBar.getProgress() / 100.0f;
        AppUtils.scale = ratio;
        int compressLevel = 100 - compressSeekBar.getProgress();
        ExportController.compress(context, filePath, duplicatePath, compressLevel, () -> {
            if (runnable != null) {
                runnable.run();
            }
        }, frameCount >= RemoteConfigManager.getInstance().getAdFrameCount() && AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("compress_save_dialog_show_ads", 0)));
    }

    /**
     * Forwards to showSortOptions with the same arguments.
     */
    public void showSortDialog(AppCompatActivity activity, final View.OnClickListener clickListener) {
        showSortOptions(activity, clickListener);
    }

    /**
     * Quick-save dialog for a GIF that is already rendered at filePath: the user picks GIF or
     * video output, a playback direction and compression. The size label rounds each odd dimension
     * down to even, so 481x271 shows as 480x270. The speed label is 100 / speed frames per second,
     * so speed 10 shows 10.00 f/s and speed 3 shows 33.33 f/s. The dialog is not cancelable, so
     * only OK or cancel with cancelClick closes it.
     */
    public void showQuickSaveDialog(DialogInterface.OnClickListener cancelClick, final String filePath, final int duration, final int speed, final boolean noFrame, final boolean longFrame, float q, final int sWidth, final int sHeight, final int frameCount, boolean isDarkTheme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.quick_save_dialog, null);
        builder.setView(view);
        TextView saveSizeTextView = view.findViewById(R.id.save_size);
        saveSizeTextView.setText(": " + ((sWidth % 2 == 0) ? sWidth : sWidth - 1) + "x" + ((sHeight % 2 == 0) ? sHeight : sHeight - 1));
        final CheckBox compressCheckBox = view.findViewById(R.id.compress);
        final RadioGroup rgSaveType = view.findViewById(R.id.save_as_group);
        ((RadioButton) view.findViewById(R.id.save_as_video)).setText(context.getResources().getString(R.string.video) + "(" + context.getResources().getString(R.string.no_audio) + ")");
        TextView saveSpeedDetailTextView = view.findViewById(R.id.save_speed_detail);
        saveSpeedDetailTextView.setText(": " + String.format("%.2f", (100.0f / speed)) + " f/s");

        // Resets the shared direction to forward for each new dialog, so a choice made in an
        // earlier dialog does not carry over. The forward icon is selected further down to match.
        direction = 1;

        int selectedColor = context.getResources().getColor(R.color.active_color);
        final ImageView direction_backward = view.findViewById(R.id.q_direction_backward);
        final ImageView direction_forward = view.findViewById(R.id.q_direction_forward);
        final ImageView direction_loop = view.findViewById(R.id.q_direction_loop);
        // The direction icons use white as the second color on the dark theme, unlike the menus,
        // which use the normal text color.
        if (isDarkTheme) {
            int textColor = context.getResources().getColor(R.color.white);
            Drawable backwardDrawable = direction_backward.getDrawable();
            direction_backward.setImageDrawable(new TwoColorTintDrawable(backwardDrawable, selectedColor, textColor));

            Drawable loopDrawable = direction_loop.getDrawable();
            direction_loop.setImageDrawable(new TwoColorTintDrawable(loopDrawable, selectedColor, textColor));

            Drawable forwardDrawable = direction_forward.getDrawable();
            direction_forward.setImageDrawable(new TwoColorTintDrawable(forwardDrawable, selectedColor, textColor));
        } else {
            Drawable backwardDrawable = direction_backward.getDrawable();
            direction_backward.setImageDrawable(new SelectableTintDrawable(backwardDrawable, selectedColor));

            Drawable loopDrawable = direction_loop.getDrawable();
            direction_loop.setImageDrawable(new SelectableTintDrawable(loopDrawable, selectedColor));

            Drawable forwardDrawable = direction_forward.getDrawable();
            direction_forward.setImageDrawable(new SelectableTintDrawable(forwardDrawable, selectedColor));
        }

        direction_forward.setSelected(true);
        // All three icons share one listener, and selectDirection tells them apart by view id.
        View.OnClickListener directionClick = v -> selectDirection(direction_backward, direction_forward, direction_loop, v);
        direction_backward.setOnClickListener(directionClick);
        direction_forward.setOnClickListener(directionClick);
        direction_loop.setOnClickListener(directionClick);

        // The radio group and checkbox are captured, so quickSave reads their state when OK is
        // pressed. The direction is read from the field at the same moment.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> quickSave(rgSaveType, filePath, speed, noFrame, longFrame, q, frameCount, compressCheckBox, duration, dialog, which));
        // "setting_compress_v2" defaults to true when it was never stored. The compress option is
        // shown only when this setting is on and GIF is the chosen output. The initial visibility
        // follows the setting alone, because the checked-change listener fires only when the
        // selection changes.
        boolean useCompress = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("setting_compress_v2", true);
        rgSaveType.setOnCheckedChangeListener((radioGroup, i) -> {
            boolean isGif = i == R.id.save_as_gif;
            view.findViewById(R.id.compress_container).setVisibility(isGif && useCompress ? View.VISIBLE : View.GONE);
        });
        view.findViewById(R.id.compress_container).setVisibility(useCompress ? View.VISIBLE : View.GONE);

        builder.setNegativeButton(R.string.cancel, cancelClick);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Picks the folder and extension by output type. GIF goes to AppUtils.savePath with .gif, and
     * video goes to the external Movies folder with .mp4, each named by timestamp.
     * ExportController.process then receives the shared direction (-1 backward, 1 forward, 0
     * loop), the compress checkbox state and the isGif flag along with the GIF's parameters.
     */
    private void doQuickSave(RadioGroup rgSaveType, String filePath, int speed, boolean noFrame, boolean longFrame, float q, int frameCount, CheckBox compressCheckBox, int duration, DialogInterface dialog, int which) {
        boolean isGif = rgSaveType.getCheckedRadioButtonId() == R.id.save_as_gif;
        // The same folder choice appears in doSave, so both paths must change together.
        String dirName = isGif ? AppUtils.savePath : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES;
        File videosDir = new File(dirName);
        if (videosDir.isFile() || !videosDir.exists()) {
            videosDir.mkdir();
        }

        String moviePath = dirName + "/" + AppUtils.getTimestampString() + (isGif ? ".gif" : ".mp4");
        ExportController.process(context, filePath, moviePath, speed, noFrame, longFrame, q, frameCount, compressCheckBox.isChecked(), direction, isGif, duration);
    }

    /**
     * Full save dialog for an edited project: the user picks quality, output type, resize
     * percentage and compression. imageBitmapSize must hold at least two entries, width then
     * height, which the size label uses before any scaling. The speed label is 100 / progress f/s.
     * All editing state, such as the bitmaps, points, trim range, matrix values and rotation, is
     * handed untouched to ExportDialogClickListener for the OK button.
     */
    public void showSaveDialog(final Activity activity, DialogInterface.OnClickListener cancelClick, final ArrayList<BitmapInfo> imageBitmapRes, final int startTrim, final int endTrim, final Bitmap backBitmap, final Bitmap snapBitmap, final Bitmap effectBitmap, final Bitmap maskBitmap, final Point imageStart, final Point imageActual, final Point editStart, final Point editEnd, final ArrayList backBitmapPoints, final int[] imageBitmapSize, final float progress, final int rotation, final float[] imageMatrixValues, final boolean isSquareFrame) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.save_dialog, null);
        builder.setView(view);
        TextView saveSizeTextView = view.findViewById(R.id.save_size);
        int unscaledWidth = imageBitmapSize[0];
        int unscaledHeight = imageBitmapSize[1];
        saveSizeTextView.setText(": " + unscaledWidth + "x" + unscaledHeight);
        TextView saveSpeedDetailTextView = view.findViewById(R.id.save_speed_detail);
        saveSpeedDetailTextView.setText(": " + String.format("%.2f", (100.0f / progress)) + " f/s");

        final RadioGroup rgQuality = view.findViewById(R.id.quality_group);
        final RadioGroup rgSaveType = view.findViewById(R.id.save_as_group);
        final AppCompatRadioButton mediumRadio = view.findViewById(R.id.medium);
        ((RadioButton) view.findViewById(R.id.save_as_video)).setText(context.getResources().getString(R.string.video) + "(" + context.getResources().getString(R.string.no_audio) + ")");
        final CheckBox compressCheckBox = view.findViewById(R.id.compress);
        final DiscreteSeekBar sizeSeekBar = view.findViewById(R.id.resize_seekbar);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Quality changes go to onQualityChanged, which may ask for a rewarded ad when very high
        // is picked.
        rgQuality.setOnCheckedChangeListener((radioGroup, i) -> onQualityChanged(sharedPreferences, mediumRadio, activity, radioGroup, i));
        sizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Truncates and then rounds each dimension down to even. For unscaled 1000x667 at
                // 50, this gives 500x333, and the height becomes 332. For GIF output, 500 then
                // moves to 502, so the label reads 502x332; a width of 498 would become 496. This
                // preview shifts the 498 and 500 sizes at every quality, while doSave skips that
                // shift at very high quality.
                float ratio = value / 100.0f;
                int width = (int) (unscaledWidth * ratio);
                int height = (int) (unscaledHeight * ratio);

                if (height % 2 == 1) {
                    height--;
                }

                if (width % 2 == 1) {
                    width--;
                }

                // The output type is read on each seekbar change. Switching the type alone does
                // not refresh the size label.
                boolean isGif = rgSaveType.getCheckedRadioButtonId() == R.id.save_as_gif;
                if (isGif) {
                    if (width == 500) {
                        width += 2;
                    }
                    if (height == 500) {
                        height += 2;
                    }
                    if (width == 498) {
                        width -= 2;
                    }
                    if (height == 498) {
                        height -= 2;
                    }
                }
                saveSizeTextView.setText(": " + width + "x" + height);
            }

            public void onProgressCommitted(DiscreteSeekBar seekBar) {

            }
        });

        // Every value the save needs is captured now, and ExportDialogClickListener receives this
        // instance, so on OK the save can reach the public save method.
        builder.setPositiveButton(R.string.ok, new ExportDialogClickListener(this, rgQuality, rgSaveType, sizeSeekBar, unscaledWidth, unscaledHeight, compressCheckBox, imageBitmapRes, startTrim, endTrim, backBitmap, snapBitmap, effectBitmap, maskBitmap, imageStart, imageActual, editStart, editEnd, backBitmapPoints, imageMatrixValues, progress, rotation, isSquareFrame));
        // The compress visibility follows the same rule as in the quick-save dialog.
        boolean useCompress = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("setting_compress_v2", true);
        rgSaveType.setOnCheckedChangeListener((radioGroup, i) -> {
            boolean isGif = i == R.id.save_as_gif;
            view.findViewById(R.id.compress_container).setVisibility(isGif && useCompress ? View.VISIBLE : View.GONE);
        });
        view.findViewById(R.id.compress_container).setVisibility(useCompress ? View.VISIBLE : View.GONE);

        builder.setNegativeButton(R.string.cancel, cancelClick);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Only a change to very_high is handled; every other id leaves the selection as it is.
     * 432000000 ms is 5 days and 259200000 ms is 3 days, so with ads enabled a prompt appears when
     * the older reward is more than 5 days old and the newer one more than 3 days old. When no
     * prompt is offered, very high simply stays selected. Declining switches back to medium.
     * activity must be a StudioActivity, because of the fragment manager cast.
     */
    private void onQualityChanged(SharedPreferences sharedPreferences, AppCompatRadioButton mediumRadio, Activity activity, RadioGroup radioGroup, int i) {
        if (i == R.id.very_high) {
            long lastAdShowTime = sharedPreferences.getLong("latest_reward_time", 0);
            long lastNewAdShowTime = sharedPreferences.getLong("latest_new_reward_time", 0);
            // Offer a rewarded ad once both earlier rewards have run out
            boolean canWatchAd = AppUtils.showAds && System.currentTimeMillis() - lastAdShowTime > 432000000L && System.currentTimeMillis() - lastNewAdShowTime > 259200000L;
            if (canWatchAd) {
                RewardAdsDialog.RewardAdsListener rewardAdsListener = new RewardAdsDialog.RewardAdsListener() {
                    @Override
                    public void onYes() {
                        // After the ad flow, latest_new_reward_time is read again. If it has not
                        // been refreshed to within the last 3 days, the selection falls back to
                        // medium, so very high remains only when that timestamp was updated.
                        StudioActivity.getInstance().showRewardedAd(() -> {
                            long newAdTime = sharedPreferences.getLong("latest_new_reward_time", 0);
                            if (System.currentTimeMillis() - newAdTime > 259200000L) {
                                mediumRadio.setChecked(true);
                            }
                        }, "latest_new_reward_time");
                    }

                    @Override
                    public void onNo() {
                        mediumRadio.setChecked(true);
                    }
                };
                // The message is reward_expired when either timestamp is non-zero, and
                // reward_explain when both are still at the default 0.
                RewardAdsDialog fragment = new RewardAdsDialog(lastNewAdShowTime > 0 || lastAdShowTime > 0 ? R.string.reward_expired : R.string.reward_explain, rewardAdsListener);
                fragment.show(((StudioActivity) activity).getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Reads the final dialog state, computes the output size and starts ExportController.process.
     * Quality comes from qualityToBitrate. Width and height go through the same truncation and
     * even-rounding as the preview. The folder and extension depend on the output type, as in
     * doQuickSave. A fixed frameRate of 256 is passed, and the playback speed travels separately
     * as progress.
     */
    private void doSave(RadioGroup rgQuality, RadioGroup rgSaveType, DiscreteSeekBar sizeSeekBar, int unscaledWidth, int unscaledHeight, CheckBox compressCheckBox, ArrayList imageBitmapRes, int startTrim, int endTrim, Bitmap backBitmap, Bitmap snapBitmap, Bitmap effectBitmap, Bitmap maskBitmap, Point imageStart, Point imageActual, Point editStart, Point editEnd, ArrayList backBitmapPoints, float[] matrixValues, float progress, int rotation, boolean isSquareFrame, DialogInterface dialog, int which) {
        // Very high maps to 175, and the GIF size shift below is skipped only for that value.
        int quality = qualityToBitrate(rgQuality.getCheckedRadioButtonId());
        boolean isGif = rgSaveType.getCheckedRadioButtonId() == R.id.save_as_gif;

        float ratio = sizeSeekBar.getProgress() / 100.0f;
        int width = (int) (unscaledWidth * ratio);
        int height = (int) (unscaledHeight * ratio);

        if (height % 2 == 1) {
            height--;
        }

        if (width % 2 == 1) {
            width--;
        }

        // GIF sizes of exactly 498 or 500 are moved off those values, except at the highest quality
        if (isGif && quality != 175) {
            if (width == 500) {
                width += 2;
            }
            if (height == 500) {
                height += 2;
            }
            if (width == 498) {
                width -= 2;
            }
            if (height == 498) {
                height -= 2;
            }
        }

        // The checkbox state is passed even when its container is hidden, so a checked box still
        // counts for video output.
        boolean compress = compressCheckBox.isChecked();

        final int frameRate = 256;
        String dirName = isGif ? AppUtils.savePath : Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES;
        File videosDir = new File(dirName);
        if (videosDir.isFile() || !videosDir.exists()) {
            videosDir.mkdir();
        }
        String moviePath = dirName + "/" + AppUtils.getTimestampString() + (isGif ? ".gif" : ".mp4");
        ExportController.process(context, imageBitmapRes, startTrim, endTrim, moviePath, backBitmap, snapBitmap, effectBitmap, maskBitmap, imageStart, imageActual, editStart, editEnd, backBitmapPoints, matrixValues, quality, width, height, frameRate, progress, rotation, compress, isGif, isSquareFrame);
    }

    /**
     * Turns the checked quality radio id into the number passed to ExportController.process. Any
     * id outside the five cases, including -1 when nothing is checked, gets the default 63, the
     * same as low.
     */
    private int qualityToBitrate(int checkedId) {
        int quality = 63;
        if (checkedId == R.id.very_low) {
            quality = 51;
        } else if (checkedId == R.id.low) {
            quality = 63;
        } else if (checkedId == R.id.medium) {
            quality = 75;
        } else if (checkedId == R.id.high) {
            quality = 93;
        } else if (checkedId == R.id.very_high) {
            quality = 175;
        }
        return quality;
    }

    /**
     * Builds, without showing it, a non-cancelable dialog from download_layout. Neither the back
     * key nor an outside touch closes it, so the caller must dismiss it. FLAG_FULLSCREEN is set
     * after styleDialog.
     */
    public Dialog createDownloadDialog() {
        Dialog dialog = new Dialog(context, R.style.AppCompatAlertDialogStyle);
        dialog.setContentView(R.layout.download_layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        AppUtils.styleDialog(context, dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    /**
     * Returns a non-cancelable dialog whose only exit is the cancel button, which runs
     * cancelClick. The caller decides when to show it.
     */
    public Dialog createDownloadLinkDialog(DialogInterface.OnClickListener cancelClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setView(R.layout.download_link_dialog_layout);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, cancelClick);
        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(context, dialog);
        return dialog;
    }

    /**
     * Asks for a link and a download type. Video links must contain one of three listed host
     * names, and the same newline-separated string feeds both the visible list here and the check
     * in downloadFromLink, so both must change together. The OK listener is set directly on the
     * button after creation, which replaces AlertDialog's automatic dismiss, so invalid input
     * keeps the dialog open with an error.
     */
    public void showDownloadLinkDialog(final StudioActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.download_link_layout, null);
        builder.setView(view);
        final LinearLayout supportContainer = view.findViewById(R.id.support_container);
        TextView supportTextView = view.findViewById(R.id.support_link);
        supportTextView.setText("facebook.com\ntwitter.com\nvimeo.com");
        final RadioGroup rgSaveType = view.findViewById(R.id.save_as_group);
        // The host list is visible only while the video option is checked.
        rgSaveType.setOnCheckedChangeListener((radioGroup, i) -> supportContainer.setVisibility((i == R.id.download_video) ? View.VISIBLE : View.GONE));
        final TextInputEditText textInputEditText = view.findViewById(R.id.edit_text);
        final TextInputLayout textInputLayout = view.findViewById(R.id.text_input_layout);
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears any earlier error as soon as the user starts editing.
                textInputLayout.setError("");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(context, dialog);
        // getButton returns a button only after the dialog has been shown, so styleDialog must
        // have shown it before this line.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> downloadFromLink(textInputEditText, textInputLayout, rgSaveType, activity, dialog, v));
    }

    /**
     * Validates the link and starts the download. Trimmed empty text sets an error and keeps the
     * dialog open. For video, the lowercased link must contain one of the hosts, so a link that
     * spells a host with capitals still passes. A successful video download opens the trimmer and
     * registers the file with the media scanner, and a failure shows a toast. The other type goes
     * to GifDownloader, whose result goes to showDownloadResult. The dialog is dismissed only
     * after a download has started.
     */
    private void downloadFromLink(TextInputEditText textInputEditText, TextInputLayout textInputLayout, RadioGroup rgSaveType, final StudioActivity activity, AlertDialog dialog, View v) {
        String link = textInputEditText.getText().toString().trim();
        if (TextUtils.isEmpty(link)) {
            textInputLayout.setError(context.getResources().getString(R.string.error_link));
            return;
        }
        if (rgSaveType.getCheckedRadioButtonId() == R.id.download_video) {
            boolean isValidLink = false;
            for (String url : "facebook.com\ntwitter.com\nvimeo.com".split("\n")) {
                if (link.toLowerCase().contains(url)) {
                    isValidLink = true;
                    break;
                }
            }
            if (!isValidLink) {
                textInputLayout.setError(context.getResources().getString(R.string.error_link));
                return;
            }
            // The callback result is a file path; it counts as a success only when the path is
            // non-null and the file exists.
            new VideoDownloadTask(activity, this, link, originInfo -> {
                if (originInfo != null && new File(originInfo).exists()) {
                    AppUtils.launchTrimmer(StudioActivity.getInstance(), null, originInfo, true);
                    AppUtils.scanMediaFile(activity, originInfo);
                } else {
                    Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                }
            }).execute();
        } else {
            // The GIF download starts on its own thread through start, and its result is handed to
            // showDownloadResult.
            new GifDownloader(this, link, false, null, originInfo -> showDownloadResult(activity, originInfo)).start();
        }
        dialog.dismiss();
    }

    /**
     * A null or missing file shows a failure toast. Otherwise the file is registered with the
     * media scanner and opened in GifResultFragment with a one-item "selected_list", input_type
     * 4361 and MODE 0. If any of that throws, the error is logged and a toast shows where the file
     * was saved instead.
     */
    private void showDownloadResult(StudioActivity activity, String originInfo) {
        if (originInfo == null || !new File(originInfo).exists()) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
        } else {
            try {
                AppUtils.scanMediaFile(context, originInfo);
                Bundle args = new Bundle();
                ArrayList<Uri> selected_list = new ArrayList<>();
                Uri gifSave = Uri.fromFile(new File(originInfo));
                selected_list.add(gifSave);
                args.putParcelableArrayList("selected_list", selected_list);
                args.putInt("input_type", 4361);
                args.putInt("MODE", 0);
                GifResultFragment resultFragment = new GifResultFragment();
                resultFragment.setArguments(args);
                resultFragment.show(activity.getSupportFragmentManager().beginTransaction(), null);
            } catch (Exception e) {
                AppUtils.logException(e);
                // Cuts the path at the first occurrence of the parent folder's name, so a file at
                // /x/Pictures/GIF/a.gif is shown as GIF/a.gif.
                String savePath = originInfo.substring(originInfo.indexOf(new File(originInfo).getParentFile().getName()));
                Toast.makeText(activity, activity.getResources().getString(R.string.saved_in_ps, savePath), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Both tiles share one listener, which dismisses the dialog and calls onItemLongClick with
     * position 0; the caller must tell the tiles apart by view id. The arrowed label is set only
     * when the layout contains that text view.
     */
    public void showHomeConvertTools(final ItemClickListener itemClickListener) {
        final Dialog dialog = new Dialog(context, R.style.AppCompatAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.home_convert_tools, null);
        TextView f2gTextView = layout.findViewById(R.id.fast_video_to_gif_txt);
        if (f2gTextView != null) {
            AppUtils.setArrowedText(f2gTextView, context.getString(R.string.video), "GIF");
        }
        dialog.setContentView(layout);
        View.OnClickListener onClickListener = view -> {
            dialog.dismiss();
            itemClickListener.onItemLongClick(view, 0);
        };
        layout.findViewById(R.id.home_download).setOnClickListener(onClickListener);
        layout.findViewById(R.id.home_fast_video_to_gif).setOnClickListener(onClickListener);
        AppUtils.styleDialog(context, dialog);
    }

    /**
     * Returns a builder for a plain message with an OK button, so the caller can adjust it before
     * creating the dialog. The message view gets twice the side padding on the left and right, the
     * top dimension on top and no bottom padding. Its text size is read as pixels and applied with
     * COMPLEX_UNIT_PX, so it is not scaled a second time.
     */
    public AlertDialog.Builder buildMessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        TextView textView = new TextView(context);
        builder.setView(textView);
        int left = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        int right = left;
        textView.setPadding(left * 2, top, right * 2, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        textView.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        textView.setText(msg);
        textView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Uses the same text styling as buildMessageDialog, with yes and no callbacks. It is
     * cancelable, so the back key or an outside touch closes it without running either callback.
     */
    public AlertDialog.Builder buildConfirmDialog(String msg, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        TextView textView = new TextView(context);
        builder.setView(textView);
        int left = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        int right = left;
        textView.setPadding(left * 2, top, right * 2, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        textView.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        textView.setText(msg);
        textView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, yesClick);
        builder.setNegativeButton(R.string.no, noClick);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Builds the message from settings_permissions_msg filled with the app name. It is not
     * cancelable, so the user must answer yes or no.
     */
    public AlertDialog.Builder createSettingsPermissionDialog(DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        TextView textView = new TextView(context);
        builder.setView(textView);
        int left = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        int right = left;
        textView.setPadding(left * 2, top, right * 2, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        textView.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        textView.setText(context.getResources().getString(R.string.settings_permissions_msg, context.getResources().getString(R.string.app_name)));
        textView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, yesClick);
        builder.setNegativeButton(R.string.no, noClick);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * The message is rendered from HTML markup in setting_record_failure. It is not cancelable, so
     * one of the two callbacks always runs when it closes.
     */
    public AlertDialog.Builder buildRecordFailureDialog(DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        TextView textView = new TextView(context);
        builder.setView(textView);
        int left = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        int right = left;
        textView.setPadding(left * 2, top, right * 2, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        textView.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        textView.setText(Html.fromHtml(context.getResources().getString(R.string.setting_record_failure)));
        textView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, yesClick);
        builder.setNegativeButton(R.string.no, noClick);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Takes a string resource id and renders it as HTML. Unlike the two dialogs above, it is
     * cancelable.
     */
    public AlertDialog.Builder buildHtmlConfirmDialog(int msg, DialogInterface.OnClickListener yesClick, DialogInterface.OnClickListener noClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        TextView textView = new TextView(context);
        builder.setView(textView);
        int left = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        int right = left;
        textView.setPadding(left * 2, top, right * 2, 0);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        textView.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        textView.setText(Html.fromHtml(context.getString(msg)));
        textView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, yesClick);
        builder.setNegativeButton(R.string.no, noClick);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * All four sort entries dismiss the dialog and then forward the clicked view, so the caller
     * picks the order from the view id. The styling call uses the given activity instead of the
     * stored context.
     */
    public void showSortOptions(AppCompatActivity activity, final View.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sort_options, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.sort_time_asc).setOnClickListener(view1 -> {
            dialog.dismiss();
            clickListener.onClick(view1);
        });
        view.findViewById(R.id.sort_time_dsc).setOnClickListener(view1 -> {
            dialog.dismiss();
            clickListener.onClick(view1);
        });
        view.findViewById(R.id.sort_name_asc).setOnClickListener(view1 -> {
            dialog.dismiss();
            clickListener.onClick(view1);
        });
        view.findViewById(R.id.sort_name_dsc).setOnClickListener(view1 -> {
            dialog.dismiss();
            clickListener.onClick(view1);
        });
        AppUtils.styleDialog(activity, dialog);
    }

    /**
     * Updates the direction and the icon selection: backward sets -1, forward 1 and loop 0. Loop
     * selects itself and returns early, while the other two fall through to deselect loop, so
     * after any known click exactly one icon is selected. An unknown id leaves both the field and
     * the icons unchanged.
     */
    private void selectDirection(ImageView direction_backward, ImageView direction_forward, ImageView direction_loop, View v) {
        int id = v.getId();
        if (id == R.id.q_direction_backward) {
            direction = -1;
            direction_backward.setSelected(true);
            direction_forward.setSelected(false);
        } else if (id == R.id.q_direction_forward) {
            direction = 1;
            direction_backward.setSelected(false);
            direction_forward.setSelected(true);
        } else if (id == R.id.q_direction_loop) {
            direction = 0;
            direction_backward.setSelected(false);
            direction_forward.setSelected(false);
            direction_loop.setSelected(true);
            return;
        } else {
            return;
        }
        direction_loop.setSelected(false);
    }

    /**
     * Requires a network connection; without one, it only shows a short toast. With a connection,
     * it builds an HTML confirmation from R.string.pro whose yes button opens the Play Store entry
     * for the given package id. The no button has no callback.
     */
    public void showProDialog(Context context) {
        if (AppUtils.isNetworkAvailable(context)) {
            AlertDialog.Builder builder = ExportDialogs.this.buildHtmlConfirmDialog(R.string.pro, (dialog, which) ->
                            AppUtils.openPlayStore(context, "pro.gif.videotogif.gifeditor.gifmaker")
                    , null);
            AppUtils.styleDialog(context, builder.create());
        } else {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds, without showing it, a non-cancelable circular progress dialog with a blue-to-green
     * pair of colors. useBackground selects the dialog_background drawable, and its inverse is
     * passed to the constructor. Both operands of the size division are ints, so it truncates
     * before the float conversion: a 361 dp short side with a resource value of 4 gives 90, and a
     * sizeFactor of 1.5 then gives 135.
     */
    public LoadingDialog createProgressDialog(boolean useBackground, float sizeFactor) {
        Context themedContext = new ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle);
        LoadingDialog progressDialog = new LoadingDialog(themedContext, !useBackground);
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        float size = Math.min(context.getResources().getConfiguration().screenWidthDp, context.getResources().getConfiguration().screenHeightDp) / context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize((int) (size * sizeFactor));
        if (useBackground) {
            progressDialog.setBackgroundResource(R.drawable.dialog_background);
        }
        return progressDialog;
    }

    /**
     * Created on the first getProgressDialog call and reused after that, so every caller of that
     * method gets the same dialog.
     */
    private LoadingDialog progressDialog = null;

    /**
     * Creates the dialog with a background and size factor 1 on first use. Later calls return the
     * same object whatever its state.
     */
    public LoadingDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog(true, 1);
        }
        return progressDialog;
    }

    /**
     * Identical to createProgressDialog except for the no-dim theme, so changes to one usually
     * belong in both.
     */
    public LoadingDialog createNoDimProgressDialog(boolean useBackground, float sizeFactor) {
        Context themedContext = new ContextThemeWrapper(context, R.style.AppCompatNoDimProgressDialogStyle);
        LoadingDialog progressDialog = new LoadingDialog(themedContext, !useBackground);
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setCancelable(false);
        progressDialog.setWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        float size = Math.min(context.getResources().getConfiguration().screenWidthDp, context.getResources().getConfiguration().screenHeightDp) / context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSize((int) (size * sizeFactor));
        if (useBackground) {
            progressDialog.setBackgroundResource(R.drawable.dialog_background);
        }
        return progressDialog;
    }

    /**
     * Direction for quick saves: 1 forward, -1 backward, 0 loop. It is written by
     * showQuickSaveDialog and selectDirection and read by doQuickSave, so one instance should
     * drive only one quick-save dialog at a time.
     */
    private int direction = 1;

    /**
     * Public entry point that passes every argument to doQuickSave unchanged.
     */
    public void quickSave(RadioGroup rgSaveType, String filePath, int speed, boolean noFrame, boolean longFrame, float q, int frameCount, CheckBox compressCheckBox, int duration, DialogInterface dialog, int which) {
        doQuickSave(rgSaveType, filePath, speed, noFrame, longFrame, q, frameCount, compressCheckBox, duration, dialog, which);
    }

    /**
     * Public entry point that passes every argument to doSave unchanged.
     */
    public void save(RadioGroup rgQuality, RadioGroup rgSaveType, DiscreteSeekBar sizeSeekBar, int unscaledWidth, int unscaledHeight, CheckBox compressCheckBox, ArrayList imageBitmapRes, int startTrim, int endTrim, Bitmap backBitmap, Bitmap snapBitmap, Bitmap effectBitmap, Bitmap maskBitmap, Point imageStart, Point imageActual, Point editStart, Point editEnd, ArrayList backBitmapPoints, float[] matrixValues, float progress, int rotation, boolean isSquareFrame, DialogInterface dialog, int which) {
        doSave(rgQuality, rgSaveType, sizeSeekBar, unscaledWidth, unscaledHeight, compressCheckBox, imageBitmapRes, startTrim, endTrim, backBitmap, snapBitmap, effectBitmap, maskBitmap, imageStart, imageActual, editStart, editEnd, backBitmapPoints, matrixValues, progress, rotation, isSquareFrame, dialog, which);
    }

    /**
     * Lets the user pick a frame rate on a wheel and exports the GIF to video at that rate. The
     * label shows the resulting duration in ms, 1000 / fps × frameCount. frameCount must be
     * non-zero, because duration / frameCount below is integer division. The context parameter is
     * used for the label strings and the export, while the builder and inflater use the stored
     * context.
     */
    public void showSpeedDialog(Context context, String originFile, String saveFile, int frameCount, int duration, ExportController.ExportFinishedCallback exportFinished, int processCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.speed_dialog, null);
        builder.setView(view);
        final TextView countV = view.findViewById(R.id.text_count);
        ManualControlsWheel mRuler = view.findViewById(R.id.fps_ruler);
        float[] variableValues = new float[244];

        variableValues[0] = 0.1f;
        variableValues[1] = 0.2f;
        variableValues[2] = 0.4f;
        variableValues[3] = 0.6f;
        variableValues[4] = 0.8f;
        float value = 1.0f;
        // For i of 5 or more, the value is 1.0 + (i − 5) × 0.5, so index 23 holds 10.0 and the
        // last index, 243, holds 120.0. Indexes 0 to 4 hold the five slow rates from 0.1 to 0.8.
        for (int i = 5; i < variableValues.length; i++) {
            variableValues[i] = value;
            value += .5f;
        }
        mRuler.setValues(variableValues);
        mRuler.setLinesCountBetweenMainDividerLines(8);
        mRuler.setOnProgressChangeListener(new ManualControlsWheel.ProgressListener() {
            @Override
            public void onScrollStart(float v) {
            }

            @Override
            public void onProgressChanged(float v) {
                // At 10 f/s with 20 frames, the label shows 1000 / 10 × 20 = 2000 ms.
                long newDuration = (long) (1000.0f / v * frameCount);
                countV.setText(context.getString(R.string.duration) + " " + TimeFormat.formatTime(newDuration) + String.format(" - %.1f", v) + "f/s");
            }

            @Override
            public void onScrollEnd(float v) {
            }
        });
        // Places the wheel at the GIF's current rate. duration 2000 over 20 frames gives 100 ms
        // per frame, so 10 f/s and index 23. The integer division truncates: 1000 ms over 3 frames
        // gives 333, about 3.003 f/s, which falls within 0.25 of 3.0 at index 9. Rates below 1
        // select index 3, which is 0.6. Rates above 120.25, or Infinity when duration is smaller
        // than frameCount, match nothing and leave the wheel where it was.
        double currentValue = 1000.0f / (duration / frameCount);
        if (currentValue < 1) {
            mRuler.setSelectedItem(3);
        } else {
            for (int i = 5; i < variableValues.length; i++) {
                if (variableValues[i] >= currentValue - .25 && variableValues[i] <= currentValue + .25) {
                    mRuler.setSelectedItem(i);
                    break;
                }
            }
        }

        // The wheel's value at the moment OK is pressed becomes the export rate. The ad check uses
        // processCount against the remote threshold, and && skips the chance check below it.
        builder.setPositiveButton(this.context.getResources().getString(R.string.ok), (dialog, which) -> ExportController.exportToVideo(context, originFile, saveFile, frameCount, duration, mRuler.getCurrentProgress(), exportFinished, processCount >= RemoteConfigManager.getInstance().getAdFrameCount() && AppUtils.isWithinChance(RemoteConfigManager.getInstance().getLong("gif_to_video_save_dialog_show_ads", 0))));

        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        AppUtils.styleDialog(this.context, dialog);
    }

    /**
     * context must be an Activity, because it is cast to finish it. OK opens the system developer
     * settings with FLAG_ACTIVITY_NO_HISTORY and then finishes the calling activity. The message
     * text comes from the stored context.
     */
    public void showDeveloperSettingsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(ExportDialogs.this.context.getResources().getString(R.string.dev_msg));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Intent devIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            devIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(devIntent);
            ((Activity) context).finish();
        });
        AppUtils.styleDialog(context, builder.create());
    }

    /**
     * Shows a full-screen details page whose eight labeled rows fade in one after another. The
     * caller supplies the values already formatted, and they are shown as given. The window is
     * made unfocusable before the navigation bar styling and show, then focusable again right
     * after show, and the back row dismisses the dialog.
     */
    public void showVideoDetails(String name, String size, int resWidth, int resHeight, String frameCount, String duration, String path, String date, boolean isDarkTheme) {
        Dialog dialog = new Dialog(context, R.style.dialog_detail);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View main_view = inflater.inflate(R.layout.detail_layout, null);
        dialog.setContentView(main_view);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        final String name_v = context.getString(R.string.title) + ": " + name;
        final String size_v = context.getString(R.string.file_size_new) + ": " + size;
        final String width_v = context.getString(R.string.width) + ": " + resWidth;
        final String height_v = context.getString(R.string.height) + ": " + resHeight;
        final String frameCount_v = context.getString(R.string.detail_no_of_frame) + ": " + frameCount;
        final String duration_v = context.getString(R.string.duration) + ": " + duration;
        final String path_v = context.getString(R.string.path) + ": " + path;
        final String date_v = context.getString(R.string.detail_date) + ": " + date;
        ((TextView) main_view.findViewById(R.id.title)).setText(name_v);
        ((TextView) main_view.findViewById(R.id.resolution_width)).setText(width_v);
        ((TextView) main_view.findViewById(R.id.resolution_height)).setText(height_v);
        ((TextView) main_view.findViewById(R.id.size)).setText(size_v);
        ((TextView) main_view.findViewById(R.id.date)).setText(date_v);
        ((TextView) main_view.findViewById(R.id.path)).setText(path_v);
        ((TextView) main_view.findViewById(R.id.noOfFrame)).setText(frameCount_v);
        ((TextView) main_view.findViewById(R.id.duration)).setText(duration_v);
        MyTextView back = main_view.findViewById(R.id.back);
        // The back icon is picked by theme: ic_back on dark, ic_back_black on light.
        back.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black), null, null, null);
        back.setOnClickListener(view -> dialog.dismiss());
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        AppUtils.applyNavigationBarStyle(null, dialog);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int[] ids = {R.id.title, R.id.size, R.id.resolution_width, R.id.resolution_height, R.id.noOfFrame, R.id.duration, R.id.date, R.id.path};
        // The rows start 150 ms apart in the order of ids: the first at 150 ms and the eighth at
        // 1200 ms. The loop bound must match the length of ids.
        for (int i = 1; i <= 8; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_detail);
            anim.setStartOffset(i * 150);
            main_view.findViewById(ids[i - 1]).startAnimation(anim);
        }
    }

    /**
     * Shows the same details page for an image file, gathering the values itself. It uses the file
     * name, the formatted size, the dimensions from a bounds-only decode, the formatted date and
     * the EXIF rotation. The path row shows the parent folder with the storage root replaced by
     * the localized device label.
     */
    public void showImageDetails(String filePath, boolean isDarkTheme, long size, long dateTaken) {
        Dialog dialog = new Dialog(context, R.style.dialog_detail);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View main_view = inflater.inflate(R.layout.detail_image_layout, null);
        dialog.setContentView(main_view);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        File file = new File(filePath);
        final String name_v = context.getString(R.string.title) + ": " + file.getName();
        final String size_v = context.getString(R.string.file_size_new) + ": " + Formatter.formatFileSize(context, size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only the dimensions are read and no bitmap is allocated. If
        // decoding fails, BitmapFactory leaves -1 in both fields, and that is what the rows then
        // show.
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight, width = options.outWidth;
        final String width_v = context.getString(R.string.width) + ": " + width;
        final String height_v = context.getString(R.string.height) + ": " + height;
        final String path_v = context.getString(R.string.path) + ": " + file.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string.allshare_nearby_my_device));

        final String date_v = context.getString(R.string.detail_date) + ": " + AppUtils.formatDate(dateTaken);
        int degree = ImageUtils.getExifRotation(filePath);
        // getExifRotation returning -1 is shown as 0.
        final String orientation = context.getString(R.string.orientation) + ": " + (degree == -1 ? "0" : "" + degree);
        ((TextView) main_view.findViewById(R.id.title)).setText(name_v);
        ((TextView) main_view.findViewById(R.id.resolution_width)).setText(width_v);
        ((TextView) main_view.findViewById(R.id.resolution_height)).setText(height_v);
        ((TextView) main_view.findViewById(R.id.size)).setText(size_v);
        ((TextView) main_view.findViewById(R.id.date)).setText(date_v);
        ((TextView) main_view.findViewById(R.id.path)).setText(path_v);
        ((TextView) main_view.findViewById(R.id.orientation)).setText(orientation);
        MyTextView back = main_view.findViewById(R.id.back);
        back.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, isDarkTheme ? R.drawable.ic_back : R.drawable.ic_back_black), null, null, null);
        back.setOnClickListener(view -> dialog.dismiss());
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        AppUtils.applyNavigationBarStyle(null, dialog);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int[] ids = {R.id.title, R.id.size, R.id.resolution_width, R.id.resolution_height, R.id.orientation, R.id.date, R.id.path};
        // Seven rows, so the last one starts at 1050 ms. The bound must match the length of ids.
        for (int i = 1; i <= 7; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_detail);
            anim.setStartOffset(i * 150);
            main_view.findViewById(ids[i - 1]).startAnimation(anim);
        }
    }

    /**
     * Callback for showOptionDialog; it receives one of the five numbers 0 to 4 listed there.
     */
    public interface OptionSelectListener {
        void onOptionSelected(int optionNumber);
    }

    public interface ValueChangeListener {
        void onValueChanged(float value);
    }
}
