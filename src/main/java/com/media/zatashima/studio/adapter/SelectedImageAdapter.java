/*
 * Shows the SelectableItem list as a thumbnail grid numbered from 1. The adapter edits the
 * caller's list in place: a remove tap takes its entry out of that list, updates the rows and
 * hands the removed item to the RemoveListener. Remove taps are throttled by the time since the
 * last accepted tap.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.SelectableItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.EaseInOutQuintInterpolator;

import java.io.File;
import java.util.List;

/**
 * SelectedImagesAdapter for SelectableItem frames (same layout, numbering and remove button):
 * removing a row edits the caller's list directly and reports the entry.
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<SelectedImageAdapter.ThumbnailHolder> {
    private final List<SelectableItem> items;
    private final Activity activity;
    private final RemoveListener callback;
    /**
     * Time of the last accepted remove tap. It is set in the constructor, so a tap within
     * AppUtils.gridSize milliseconds of creating the adapter is ignored as well.
     */
    private long lastClickTime;

    public SelectedImageAdapter(Activity activity, List<SelectableItem> items, RemoveListener callback) {
        this.items = items;
        this.activity = activity;
        this.callback = callback;
        lastClickTime = System.currentTimeMillis();
    }

    private void onRemoveClicked(ThumbnailHolder holder, View view) {
        // AppUtils.gridSize serves here as the least gap in milliseconds between accepted remove
        // taps; a faster tap does nothing at all.
        if ((System.currentTimeMillis() - lastClickTime) > AppUtils.gridSize) {
            View parent = (View) view.getParent();
            parent.clearAnimation();
            // Shrinks the row to 90% as press feedback; onBindViewHolder sets the scale back to 1
            // when the view is bound again.
            parent.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).setListener(null).setInterpolator(new EaseInOutQuintInterpolator()).start();
            int position = holder.getAdapterPosition();
            // The holder may be unbound (position -1) or out of range after quick removals, and
            // the check keeps items.remove from throwing.
            if (position >= 0 && position < items.size()) {
                SelectableItem item = items.remove(position);
                notifyItemRemoved(position);
                // The rows after it move up one, so their numbers are bound again.
                notifyItemRangeChanged(position, items.size() - position);
                if (callback != null) {
                    callback.onItemRemoved(item);
                }
            }
            // Stamped only for an accepted tap, so ignored taps don't extend the wait.
            lastClickTime = System.currentTimeMillis();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        // Loads the file at the item's path as a bitmap, centre-cropped to a gridItemSize square
        // and kept out of the disk cache.
        Glide.with(activity)
                .asBitmap().load(new File(items.get(position).getPath()))
                .placeholder(R.drawable.empty_item_bg)
                .error(R.drawable.ic_error_outline_white)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                .into(holder.thumbnail);
        ((View) holder.removeButton.getParent()).setScaleX(1.0f);
        ((View) holder.removeButton.getParent()).setScaleY(1.0f);
        holder.countLabel.setText(String.valueOf(position + 1));
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_item, parent, false);
        ThumbnailHolder holder = new ThumbnailHolder(view);
        // The listener reads the holder's position at tap time, so it stays right after rows above
        // it are removed.
        holder.removeButton.setOnClickListener(v -> onRemoveClicked(holder, v));
        return holder;
    }

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView removeButton;
        final TextView countLabel;

        ThumbnailHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            removeButton = view.findViewById(R.id.remove_thumbnail);
            countLabel = view.findViewById(R.id.count_txt);
        }
    }

    public interface RemoveListener {
        void onItemRemoved(SelectableItem item);
    }
}
