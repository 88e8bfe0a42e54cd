/*
 * Shows a grid of media thumbnails in which some rows are ad slots instead of pictures. A
 * MediaDetails entry whose isHidden() is true becomes an ad row, inflated from ads_container with
 * its ad view kept hidden. Every other entry becomes an image row whose thumbnail Glide loads from
 * getAlbum(). The list can be replaced with setItems or dropped with clearItems, after which the
 * adapter reports zero rows. A single tap on an image row is reported to the ItemClickListener
 * through onItemLongClick, with the position from that bind.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.PressScaleTouchListener;

import java.util.ArrayList;

public class AdGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the two
     * values must stay distinct.
     */
    private final int VIEW_TYPE_AD = 0;
    private final int VIEW_TYPE_ITEM = 1;


    /**
     * Backing list. It is null after clearItems, and getItemCount, getItem and isAd treat null as
     * an empty list.
     */
    private ArrayList<MediaDetails> items;

    private final Context context;
    private final ItemClickListener listener;

    public AdGridAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final AppCompatImageView foreground;

        private ImageViewHolder(View itemView) {

            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            foreground = itemView.findViewById(R.id.foreground);

        }

        public AppCompatImageView getForeground() {
            return foreground;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        private AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.adView);

        }
    }

    /**
     * Empties the current list in place and then drops the reference, so any caller still holding
     * that list also sees it emptied.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
        items = null;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when the list is null or the position is outside 0..size-1.
     */
    public MediaDetails getItem(int pos) {
        MediaDetails item = null;
        if (items != null && pos >= 0 && pos < items.size()) {
            item = items.get(pos);
        }
        return item;
    }

    /**
     * True only for an in-range position whose entry is hidden; a null list or any out-of-range
     * position gives false.
     */
    public boolean isAd(int position) {
        return !(items == null || position >= items.size() || position < 0) && items.get(position).isHidden();
    }

    /**
     * Empties the previous list in place before taking the new one. The new list is stored as
     * given, not copied.
     */
    public void setItems(ArrayList<MediaDetails> details) {
        if (items != null) {
            items.clear();
        }
        items = details;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Ids equal positions, so an item's id changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same isHidden() rule as isAd but has no null or bounds check, so it expects a
        // position below getItemCount.
        if (items.get(position).isHidden()) {
            return VIEW_TYPE_AD;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_AD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_container, parent, false);
            holder = new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid_item, parent, false);
            holder = new ImageViewHolder(view);

        }
        return holder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hldr, int position) {
        // Each bind sets an ad row's ad view to GONE.
        if (hldr instanceof AdViewHolder) {
            ((AdViewHolder) hldr).adView.setVisibility(View.GONE);
        } else {
            ImageViewHolder holder = (ImageViewHolder) hldr;

            String path = items.get(position).getAlbum();
            // Decodes to a bitmap center-cropped to a square AppUtils.gridItemSize on a side. It
            // shows empty_item_bg while loading and an error icon if loading fails.
            Glide.with(context)
                    .asBitmap().load(path)
                    .placeholder(R.drawable.empty_item_bg)
                    .error(R.drawable.ic_error_outline_white)
                    .encodeQuality(75)
                    .centerCrop()
                    .dontAnimate()
                    .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                    .into(holder.getThumbnail());
            // The foreground overlay is hidden on every image row.
            holder.getForeground().setVisibility(View.GONE);


            // A new touch listener replaces the old one on each bind and captures this bind's
            // position. The size check below stops a tap from reporting a position the current
            // list no longer has.
            holder.itemView.setOnTouchListener(new PressScaleTouchListener(context) {
                @Override
                protected void onSingleTap(View v) {
                    super.onSingleTap(v);

                    if (items != null && position < items.size()) {
                        if (listener != null)
                            listener.onItemLongClick(v, position);
                    }
                }
            });

        }
    }
}
