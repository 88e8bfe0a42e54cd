/*
 * Feeds a RecyclerView of numbered thumbnails for the BitmapInfo list handed to the constructor,
 * with images loaded by Glide. The adapter acts as the drag helper's SwipeMoveListener: moves
 * reorder and swipes remove entries directly in that shared list. Each holder reports drag start
 * and end, and its remove and zoom buttons report taps. All of these go to one ThumbnailListener,
 * which setOnItemActionListener can build from an OnItemActionListener. freeze makes the adapter
 * report no rows, and recycle then tells the view to drop them.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.GridViewItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> implements ItemTouchContract.SwipeMoveListener {


    private final Context context;
    /**
     * This is the caller's own list, so the removals and reorders made by onItemDismiss and
     * onItemMove are visible to the caller.
     */
    private final ArrayList<BitmapInfo> items;
    private boolean frozen = false;
    private ThumbnailListener listener;
    /**
     * It starts at construction time, so a tap that arrives within the threshold right after
     * creation is ignored.
     */
    private long lastClickTime;


    public ThumbnailAdapter(Context context, ArrayList<BitmapInfo> items) {
        this.context = context;
        this.items = items;
        lastClickTime = System.currentTimeMillis();
    }

    private void onThumbnailClick(ThumbnailViewHolder holder, View v) {
        // ignore clicks that follow the previous one too quickly
        if (System.currentTimeMillis() - lastClickTime > AppUtils.gridSize){
            // The threshold is measured from the last accepted tap only, so ignored taps do not
            // push the window forward. The elapsed milliseconds are compared with
            // AppUtils.gridSize.
            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and that value is passed on unchanged.
                listener.onThumbnailClicked(holder.getAdapterPosition());
            }
            lastClickTime = System.currentTimeMillis();

        }
    }

    private void onZoomClick(ThumbnailViewHolder holder, View v) {
        if (listener != null) {
            // The zoom button's parent view is passed, not the button, so the listener gets the
            // enclosing view.
            listener.onZoomClicked(holder.getAdapterPosition(), (View) v.getParent());
        }
    }

    public void freeze() {
        frozen = true;
    }


    @Override
    public void onBindViewHolder(ThumbnailViewHolder holder, int position) {

        String path = items.get(position).getThumbnailPath();
        // Each image is decoded as a square of AppUtils.thumbSize and centre-cropped. The
        // transformed result is cached on disk and encoded at quality 75. A placeholder shows
        // while loading and an error icon on failure, with no fade-in.
        Glide.with(this.context)
                .asBitmap().load(path)
                .placeholder(R.drawable.empty_item_bg)
                .error(R.drawable.ic_error_outline_white)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .encodeQuality(75)
                .dontAnimate()
                .centerCrop()
                .priority(Priority.NORMAL)
                .override(AppUtils.thumbSize, AppUtils.thumbSize)
                .into(holder.thumbnail);


        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.removeButton.setVisibility(View.VISIBLE);
        // The label is 1-based: position 0 shows "1".
        holder.countText.setText(String.valueOf(position+1));

    }

    @Override
    public void onBindViewHolder(final ThumbnailViewHolder holder, int position,
                  List<Object> payloads) {
        // When the count payload is sent, for example after a move or removal, only the number is
        // rewritten and the image is not reloaded. Any other payload falls through to the full
        // bind.
        if (payloads.size() > 0 && payloads.get(0) != null
                && payloads.get(0).equals("UPDATE_COUNT_PAYLOAD")) {
            // partial update: only the position number changes
            holder.countText.setText(String.valueOf(position+1));
        } else
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(this.context).inflate(R.layout.thumbnail_item, null);
        final ThumbnailViewHolder holder = new ThumbnailViewHolder(v);


        // The remove button reports through onThumbnailClicked. setOnItemActionListener maps that
        // call to onItemRemoved.
        holder.removeButton.setOnClickListener(v1 -> onThumbnailClick(holder, v1));

        holder.zoomButton.setOnClickListener(v1 -> onZoomClick(holder, v1));

        return holder;
    }

    public void setListener(ThumbnailListener l) {
        this.listener = l;
    }

    /**
     * The same four events as ThumbnailListener, under the editor's names.
     */
    public interface OnItemActionListener {
        void onItemRemoved(int position);

        void onItemClicked(int position, View view);

        void onMoveStarted();

        void onMoveFinished();
    }

    public void setOnItemActionListener(OnItemActionListener l) {
        // Passing null clears the listener. Otherwise each ThumbnailListener call is forwarded to
        // its counterpart, with the two tap events renamed.
        setListener(l == null ? null : new ThumbnailListener() {
            @Override
            public void onThumbnailClicked(int position) {
                l.onItemRemoved(position);
            }

            @Override
            public void onZoomClicked(int position, View parent) {
                l.onItemClicked(position, parent);
            }

            @Override
            public void onItemSelectionStarted() {
                l.onMoveStarted();
            }

            @Override
            public void onItemSelectionEnded() {
                l.onMoveFinished();
            }
        });
    }

    /**
     * Lets the grid drop its rows (after freeze, the adapter reports none).
     */
    public void recycle() {
        // Once freeze has been called, this makes the view rebind against a count of 0 and clear
        // its rows. Without freeze it only rebinds every row.
        notifyDataSetChanged();
    }


    public interface ThumbnailListener {
        void onThumbnailClicked(int position);

        void onZoomClicked(int position, View parent);

        void onItemSelectionStarted();

        void onItemSelectionEnded();
    }

    /**
     * The drag helper calls onItemSelected when a drag starts and onItemClear when it ends. The
     * row shrinks to 90% with a highlight background, then both are restored, and each change is
     * forwarded to the listener.
     */
    public class ThumbnailViewHolder extends RecyclerView.ViewHolder implements ItemTouchContract.TouchStateListener {
        private final GridViewItem thumbnail;

        TextView countText;

        private final ImageView removeButton;
        private final View selectedBox;
        private final View zoomButton;


        private ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            removeButton = itemView.findViewById(R.id.remove_thumbnail);
            selectedBox = itemView.findViewById(R.id.selected_box);
            zoomButton = itemView.findViewById(R.id.zoom);
            countText=(TextView) itemView.findViewById(R.id.count_txt);
        }

        @Override
        public void onItemClear() {

            selectedBox.setBackgroundResource(R.drawable.grid_item_fg);
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            if (listener != null) {
                listener.onItemSelectionEnded();
            }
        }

        @Override
        public void onItemSelected() {
            selectedBox.setBackgroundResource(R.drawable.selected_thumb_bg);
            itemView.setScaleX(0.9f);
            itemView.setScaleY(0.9f);
            if (listener != null) {
                listener.onItemSelectionStarted();
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Later rows shift down one position. Their count labels change only when they are
        // rebound, for example through the count payload.
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // move the item one step at a time so the others keep their order
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // A frozen adapter or a null list reports zero rows.
        return (frozen || items == null) ? 0 : items.size();
    }


}
