/*
 * Shows exported frames in a grid and keeps their selection in two places: each SelectableItem's
 * own flag and the selectedItems list, which is shared with the caller by reference. A single tap
 * toggles both and reports the list, the index affected and whether the frame was added. The zoom
 * icon reports the tile and its item. deselectItem and deselectAll only clear flags and redraw, so
 * the caller keeps the list in step.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.SelectableItem;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.PressScaleTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of exported frames. A tap toggles a frame in the shared selected list (added at its end);
 * the zoom button reports the tile.
 */
public class ExportImageAdapter extends RecyclerView.Adapter<ExportImageAdapter.FrameHolder> {

    public interface ExportSelectionListener {
        void onSelectionChanged(List<SelectableItem> selectedItems, int position, boolean isAdded);

        void onItemClick(View view, SelectableItem item, int position);
    }

    private final Activity activity;
    private final List<SelectableItem> selectedItems;
    private List<SelectableItem> items = new ArrayList<>();
    /**
     * Null means selection changes and zoom taps go unreported.
     */
    private ExportSelectionListener listener;

    public ExportImageAdapter(Activity activity, List<SelectableItem> selectedItems) {
        this.activity = activity;
        this.selectedItems = selectedItems;
    }

    public void setSelectionListener(ExportSelectionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<SelectableItem> items) {
        // Held by reference; the caller must not change it without notifying.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Clears the frame's mark; the caller has already taken it out of the selected list.
     */
    public void deselectItem(SelectableItem item) {
        item.setSelected(false);
        // A frame not in the current list only has its flag cleared.
        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void deselectAll() {
        // Flags only; selectedItems is left for the caller to empty.
        for (SelectableItem item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the thumbnails held in memory.
     */
    public void resetCache() {
        // Glide requires this call on the main thread.
        Glide.get(activity).clearMemory();
    }

    private void toggleItem(FrameHolder holder) {
        int position = holder.getAdapterPosition();
        // A stale position (-1, or past the end of a replaced list) is ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        SelectableItem item = items.get(position);
        int index;
        // For an add, the index is the new last slot: with 2 frames selected, the new one reports
        // 2. For a removal it is the former slot: removing the second reports 1, and later entries
        // shift down.
        boolean added = !item.isSelected();
        if (added) {
            selectedItems.add(item);
            index = selectedItems.size() - 1;
        } else {
            index = selectedItems.indexOf(item);
            // A frame flagged but missing from the list is still unflagged, but it is not
            // reported, since the index stays -1.
            if (index >= 0) {
                selectedItems.remove(index);
            }
        }
        item.setSelected(added);
        // The check mark is set directly rather than through notifyItemChanged, so the thumbnail
        // is not rebound.
        holder.checkMark.setVisibility(added ? View.VISIBLE : View.GONE);
        if (listener != null && index >= 0) {
            listener.onSelectionChanged(selectedItems, index, added);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        FrameHolder holder = new FrameHolder(view);
        holder.zoomIcon.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (listener != null && position >= 0 && position < items.size()) {
                // The icon's parent is passed as the tile view.
                listener.onItemClick((View) v.getParent(), items.get(position), position);
            }
        });
        holder.itemView.setOnTouchListener(new PressScaleTouchListener(activity) {
            @Override
            protected void onSingleTap(View view) {
                super.onSingleTap(view);
                toggleItem(holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        SelectableItem item = items.get(position);
        // The item's name is its frame's thumbnail; its path is the GIF.
        Glide.with(activity)
                .asBitmap().load(new File(item.getName()))
                .placeholder(R.drawable.empty_item_bg)
                .error(R.drawable.ic_error_outline_white)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                .into(holder.thumbnail);
        holder.checkMark.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        // The GIF and duration labels of item_picture are always hidden for frames.
        holder.gifLabel.setVisibility(View.GONE);
        holder.durationLabel.setVisibility(View.GONE);
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final ImageView checkMark;
        final View zoomIcon;
        final View gifLabel;
        final View durationLabel;

        FrameHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.picture);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            checkMark = itemView.findViewById(R.id.check);
            zoomIcon = itemView.findViewById(R.id.zoom);
            gifLabel = itemView.findViewById(R.id.gif);
            durationLabel = itemView.findViewById(R.id.video_duration);
        }
    }
}
