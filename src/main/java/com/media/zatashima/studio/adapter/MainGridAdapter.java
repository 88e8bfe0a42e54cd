/*
 * Shows media grouped under date headers that can be collapsed and expanded. items holds the rows
 * on screen, while allItems keeps the full list from setItems or updateItems. Expanding a header
 * inserts clones of its entries from allItems, and collapsing removes the rows after it. Entries
 * with isStarred() are headers, showing the date, a count and, when flagged, an ad view; the rest
 * are thumbnails whose foreground overlay follows isEnabled(). Touch and click listeners are
 * attached once per holder and look up the adapter position when the event fires, so they stay
 * correct as rows are inserted and removed.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.PressScaleTouchListener;

import java.util.ArrayList;

public class MainGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Items currently shown, and the full list used to re-expand collapsed headers
    private ArrayList<MediaDetails> items = new ArrayList<>();
    /**
     * For a header, getBitrate() is read as a start index here, and its getViewCount() children
     * are taken from the indices right after it.
     */
    private final ArrayList<MediaDetails> allItems = new ArrayList<>();

    private final Context context;
    private final ItemClickListener listener;


    public MainGridAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;

    }

    /**
     * The position is read when the event fires. The touch listener checks that it is in range
     * before calling this.
     */
    private void onItemClicked(RecyclerView.ViewHolder holder, View v) {
        int pos = holder.getAdapterPosition();
        if (listener != null)
            listener.onItemClick(v, pos);
    }

    private void onItemLongClicked(RecyclerView.ViewHolder holder, View v) {
        int pos = holder.getAdapterPosition();
        if (listener != null)
            listener.onItemLongClick(v, pos);
    }

    /**
     * Valid only for ItemViewHolder; a header holder would fail the cast.
     */
    private void setForegroundVisible(RecyclerView.ViewHolder holder, boolean isEnabled) {
        ((ItemViewHolder) holder).getForeground()
                .setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles a header between collapsed and expanded, rotates its arrow to match and sends range
     * notifications so only the affected rows animate.
     */
    private void onHeaderClicked(HeaderViewHolder holder, View v) {
        int pos = holder.getAdapterPosition();
        // A header without a position (its row is being laid out again) ignores the click.
        if (pos < 0) return;

        MediaDetails item = items.get(pos);
        int count = item.getViewCount();
        int size = items.size();

        // A header counts as collapsed when it is the last row or the next row is another header.
        if (size == pos + 1 || items.get(pos + 1).isStarred()) {
            // Collapsed: insert copies of the header's items from the full list

            int startPos = item.getBitrate();
            holder.headerArrow.animate()
                    .rotation(180)
                    .setDuration(AppUtils.animDuration)
                    .start();
            // Clones are inserted instead of the allItems objects themselves; an entry whose clone
            // fails is skipped.
            for (int i = 1; i <= count; i++) {
                try {
                    items.add(pos + i, (MediaDetails) (allItems.get(startPos + i)).clone());
                } catch (CloneNotSupportedException ignored) { }
            }

            notifyItemRangeInserted(pos + 1, count);
        } else {
            // Expanded: remove the items following the header
            holder.headerArrow.animate()
                    .rotation(0)
                    .setDuration(AppUtils.animDuration)
                    .start();

            // Removes at pos + 1 exactly count times; each removal shifts the next row into that
            // slot. This expects the count rows after the header to be its children.
            for (int i = pos + 1; i <= pos + count; i++) {
                items.remove(pos + 1);
            }

            notifyItemRangeRemoved(pos + 1, count);
        }

    }

    /**
     * Both lists are emptied; only items backs the rows, so one notification covers the view.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();

        allItems.clear();
    }

    /**
     * Returns the live list, not a copy, so edits made through it are not announced to the
     * RecyclerView.
     */
    public ArrayList<MediaDetails> getItems() {
        return items;
    }

    public MediaDetails getItem(int pos) {
        MediaDetails item = null;
        if (items != null && pos >= 0 && pos < items.size()) {
            item = items.get(pos);
        }
        return item;
    }

    /**
     * False for any out-of-range position, so callers may probe freely.
     */
    public boolean isHeaderAt(int position) {
        return !(position >= items.size() || position < 0) && items.get(position).isStarred();
    }

    /**
     * Both lists receive every entry, so each group starts expanded.
     */
    public void setItems(ArrayList<MediaDetails> details) {
        items.clear();
        items.addAll(details);

        allItems.clear();
        allItems.addAll(details);

        notifyDataSetChanged();
    }

    /**
     * The diff reads items directly, so it must run before items is overwritten. The new list is
     * then copied into both lists, which leaves every group expanded again.
     */
    public void updateItems(ArrayList<MediaDetails> details) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(items, details));
        result.dispatchUpdatesTo(this);
        items.clear();
        items.addAll(details);

        allItems.clear();
        allItems.addAll(details);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Ids equal positions, so an id moves with every insert or remove from expanding or collapsing
     * a header.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // 1: date header, 2: media item
    @Override
    public int getItemViewType(int position) {
        return items.get(position).isStarred() ? 1 : 2;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
            HeaderViewHolder holder = new HeaderViewHolder(view);
            // The header click listener is set once per holder; onHeaderClicked reads the position
            // when the click happens.
            holder.headerLayout.setOnClickListener(view1 -> onHeaderClicked(holder, view1));
            return holder;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_grid_item, parent, false);

        ItemViewHolder holder = new ItemViewHolder(view);

        // A single tap goes to onItemLongClicked and a long press goes to onItemClicked. After
        // either call, the overlay is redrawn from isEnabled() so it shows whatever state the
        // listener left on the entry.
        holder.itemView.setOnTouchListener(new PressScaleTouchListener(context) {
            @Override
            protected void onSingleTap(View v) {
                super.onSingleTap(v);
                int pos = holder.getAdapterPosition();
                if (!(pos >= items.size() || pos < 0)) {
                    onItemLongClicked(holder, v);
                    setForegroundVisible(holder, items.get(pos).isEnabled());
                }
            }

            @Override
            protected void onLongPressed(View v) {
                super.onLongPressed(v);
                int pos = holder.getAdapterPosition();
                if (!(pos >= items.size() || pos < 0)) {
                    onItemClicked(holder, v);
                    setForegroundVisible(holder, items.get(pos).isEnabled());
                }
            }
        });

        return holder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hldr, int position) {

        // Get the data model based on position
        if (getItemViewType(position) == 1) {
            HeaderViewHolder holder = (HeaderViewHolder) hldr;
            holder.headerTitle.setText(items.get(position).getDateString() + "(" +
                    items.get(position).getViewCount() + ")");

            // Applies the same collapsed test as onHeaderClicked: 0 degrees when collapsed, 180
            // when expanded.
            if (items.size() == position + 1 || items.get(position + 1).isStarred()) {
                holder.headerArrow.setRotation(0);
            } else {
                holder.headerArrow.setRotation(180);
            }

            // The ad view is visible only when the header entry is hidden and the ad view's tag is
            // Boolean true; any other tag, or no tag, hides it.
            if (items.get(position).isHidden() && holder.adView.getTag() != null
                    && holder.adView.getTag() instanceof Boolean && (Boolean) holder.adView.getTag()) {
                holder.adView.setVisibility(View.VISIBLE);
            } else {
                holder.adView.setVisibility(View.GONE);
            }

        } else {
            ItemViewHolder holder = (ItemViewHolder) hldr;

            MediaDetails details = items.get(position);
            String path = details.getPath();
            // Thumbnails are center-cropped squares of AppUtils.gridItemSize.
            // DiskCacheStrategy.RESOURCE caches the transformed result instead of the source.
            Glide.with(context)
                    .asBitmap().load(path)
                    .placeholder(R.drawable.empty_item_bg)
                    .error(R.drawable.ic_error_outline_white)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .dontAnimate()
                    .encodeQuality(75)
                    .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                    .into(holder.getThumbnail());

            setForegroundVisible(holder, items.get(position).isEnabled());
        }
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        AppCompatImageView headerArrow;
        TextView headerTitle;
        AdView adView;
        AppCompatCheckBox checkBox;
        View headerLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerLayout = itemView.findViewById(R.id.header_layout);
            headerTitle = headerLayout.findViewById(R.id.header);
            headerArrow = headerLayout.findViewById(R.id.header_arrow);
            adView = itemView.findViewById(R.id.adView);
            checkBox = itemView.findViewById(R.id.checkbox);
            // The header checkbox is hidden for every header this adapter creates.
            checkBox.setVisibility(View.GONE);
        }
    }


    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView foreground;

        private ItemViewHolder(View itemView) {

            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

            foreground = itemView.findViewById(R.id.foreground);

        }

        public ImageView getForeground() {
            return foreground;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }
}
