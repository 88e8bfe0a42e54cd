/*
 * Shows the given list of selected media as thumbnails, each labelled with its 1-based position,
 * and removes one when its button is tapped. Removal edits the list passed to the constructor in
 * place. It notifies the RecyclerView and then the RemoveListener with the removed file and its
 * former position. Clicks closer together than AppUtils.gridSize milliseconds are ignored, and an
 * UPDATE_COUNT_PAYLOAD rebind rewrites only the number label.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.EaseInOutQuintInterpolator;

import java.io.File;
import java.util.List;

public class SelectedImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself; removals here change it.
     */
    private final List<MediaFile> items;
    private final Activity activity;
    private final RemoveListener callback;
    /**
     * Time of the last accepted removal, set at construction too, so a click within the interval
     * right after creation is also ignored.
     */
    private long lastClickTime;

    public SelectedImagesAdapter(Activity activity, List<MediaFile> items, RemoveListener callback) {
        this.items = items;
        this.activity = activity;
        this.callback = callback;
        lastClickTime = System.currentTimeMillis();
    }

    /**
     * Handles a remove tap: shrinks the tile's container to 0.9 over 80 ms, removes the entry and
     * reports it. Only notifyItemRemoved is sent, so the number labels of later rows keep their
     * old values until they are rebound.
     */
    private void onRemoveClicked(final ThumbnailHolder holder, View view) {
        if ((System.currentTimeMillis() - lastClickTime) > AppUtils.gridSize) {
            ((View) view.getParent()).clearAnimation();
            ((View) view.getParent()).animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).setListener(null).setInterpolator(new EaseInOutQuintInterpolator()).start();

            // An invalid position, such as -1 from getAdapterPosition, makes List.remove throw.
            // The exception is logged and the click time is still updated.
            try {
                int position = holder.getAdapterPosition();
                MediaFile fileEntry = items.remove(position);
                notifyItemRemoved(position);

                if (callback != null) {
                    callback.onItemRemoved(fileEntry, position);
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            lastClickTime = System.currentTimeMillis();
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Set item views based on the data model
        ThumbnailHolder holder = ((ThumbnailHolder) viewHolder);
        String path = items.get(position).getPath();
        // Loads a tenth-size thumbnail first, then the full request center-cropped to
        // AppUtils.gridItemSize square. Both listener methods return false, so Glide still sets
        // the bitmap or the error drawable itself.
        Glide.with(activity)
                .asBitmap().load(new File(path))
                .thumbnail(0.1f)
                .placeholder(R.drawable.empty_item_bg)
                .error(R.drawable.ic_error_outline_white)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop()
                .encodeQuality(75)
                .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.getThumbnail());

        ((View) holder.getRemoveButton().getParent()).setScaleX(1.0f);
        ((View) holder.getRemoveButton().getParent()).setScaleY(1.0f);

        // The container may have been scaled down by onRemoveClicked, so the reset above keeps a
        // recycled view full-size. The label shows position + 1, e.g. 1 for the first row.
        holder.countLabel.setVisibility(View.VISIBLE);
        holder.countLabel.setText(String.valueOf(position + 1));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<Object> payloads) {
        // UPDATE_COUNT_PAYLOAD renumbers the label without reloading the image; anything else does
        // a full bind.
        if ((payloads.size() > 0) && (payloads.get(0) != null) && payloads.get(0).equals("UPDATE_COUNT_PAYLOAD")) {
            ((ThumbnailHolder) viewHolder).countLabel.setText(String.valueOf(position + 1));
        } else {
            super.onBindViewHolder(viewHolder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_item, parent, false);

        // Return a new holder instance
        final ThumbnailHolder holder = new ThumbnailHolder(listItem);

        holder.getRemoveButton().setOnClickListener((v) -> {
            onRemoveClicked(holder, v);
        });

        return holder;
    }

    private class ThumbnailHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;
        private final ImageView removeButton;
        private final TextView countLabel;

        private ThumbnailHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            removeButton = view.findViewById(R.id.remove_thumbnail);
            countLabel = view.findViewById(R.id.count_txt);
        }

        public ImageView getRemoveButton() {
            return removeButton;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }

    /**
     * Gets the removed file and the position it had before removal.
     */
    public interface RemoveListener {
        void onItemRemoved(MediaFile fileEntry, int fileIndex);
    }
}
