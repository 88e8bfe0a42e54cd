/*
 * Backs a RecyclerView grid of media files grouped under header rows. A row whose isFavorite() is
 * true acts as a header, and its getPlayCount() is the number of files after it. setItems keeps
 * two lists: items, the rows on screen, and allItems, a fixed flat copy. Expanding a group clones
 * its children from allItems into items, and collapsing removes them. Selection lives in
 * selectedItems and is matched by path, since shown rows may be clones. Tapping a tile or a header
 * checkbox updates it, reports to SelectionListener, and then refreshItemChecked recomputes the
 * header checkbox.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.video.utils.TimeFormat;
import com.media.zatashima.studio.view.PressScaleTouchListener;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Rows currently shown: headers plus the children of expanded groups. It is the list passed to
     * setItems itself, not a copy.
     */
    private List<MediaFile> items;
    /**
     * Flat copy taken in setItems. A header's children are read at its index + 1 through index +
     * getPlayCount(), and this list is not changed when groups collapse or expand.
     */
    private final List<MediaFile> allItems = new ArrayList<>();
    /**
     * Mode 2 hides check marks and header checkboxes, sends single taps on unselected tiles to
     * onItemLongClick and ignores long presses. The value 1 here is replaced by the constructor.
     */
    private int mode = 1;
    private SelectionListener listener;
    /**
     * Selected files, compared by path. setSelectedItems replaces this with the caller's list,
     * which is then changed in place by every add and removal.
     */
    private List<MediaFile> selectedItems = new ArrayList<>();
    private final int maxSelection;
    /**
     * When true, getItemCount adds one row and image rows map to items at position - 1.
     */
    private boolean hasExtraItem = true;
    private boolean showThumbnails = true;
    private boolean readOnly = false;

    public ImageGridAdapter(Activity act, int maxSelection, int mode, boolean extraItem, boolean showThumbnails, boolean readOnly) {
        this.activity = act;
        this.items = new ArrayList<>();
        this.mode = mode;
        this.maxSelection = maxSelection;
        this.hasExtraItem = extraItem;
        this.showThumbnails = showThumbnails;
        this.readOnly = readOnly;
    }

    /**
     * Adds or removes one file for a header checkbox change. It returns false only when the limit
     * is reached while adding, which stops the loop in onHeaderChecked. A locked file shows a
     * message and returns true, so that loop goes on to the next child. Adding a path that is
     * already selected does nothing, and the listener hears of each real add or removal with that
     * entry's index in selectedItems.
     */
    private boolean updateSelection(MediaFile item, boolean selected) {
        if (selected) {
            if (selectedItems.size() >= maxSelection) {
                Toast.makeText(activity, activity.getString(R.string.maximum_number_of_items_reached, maxSelection), Toast.LENGTH_LONG).show();
                return false;
            } else if (item.isLocked()) {
                Toast.makeText(activity, activity.getString(R.string.minimum_size_image), Toast.LENGTH_LONG).show();
                return true;
            }
            boolean fileExists = false;
            // Match by path, because the caller passes a clone that is never the same object as
            // the stored entry.
            for (int a = selectedItems.size() - 1; a >= 0; a--) {
                MediaFile fileEntry = selectedItems.get(a);
                if (fileEntry.getPath().equals(item.getPath()))  {
                    fileExists = true;
                    break;
                }
            }

            if (!fileExists) {
                selectedItems.add(item);
                if (listener != null) {
                    listener.onSelectionChanged(selectedItems, (selectedItems.size() - 1), true);
                }
            }
        } else {
            // remove unselected items from collection
            for (int a = selectedItems.size() - 1; a >= 0; a--) {
                MediaFile fileEntry = selectedItems.get(a);
                if (fileEntry.getPath().equals(item.getPath())) {
                    selectedItems.remove(a);
                    if (listener != null) {
                        // The index reported is where the entry sat before it was removed.
                        listener.onSelectionChanged(selectedItems, a, false);
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Flips one tile after a tap. The limit check applies only when adding, so a selected tile can
     * always be cleared, but a locked file is refused either way. The listener gets the entry's
     * index in selectedItems and true for an add, false for a removal; e.g. with 3 selected, an
     * add reports index 3 and true.
     */
    private void toggleItem(ImageHolder holder, final MediaFile item) {
        boolean wasSelected = holder.checkMark.isSelected();

        if (selectedItems.size() >= maxSelection && !wasSelected) {
            Toast.makeText(activity, activity.getString(R.string.maximum_number_of_items_reached, maxSelection), Toast.LENGTH_LONG).show();
            return;
        } else if (item.isLocked()) {
            Toast.makeText(activity, activity.getString(R.string.minimum_size_image), Toast.LENGTH_LONG).show();
            return;
        }
        // fileExists ends up as the isAdded flag: it stays true on an add and turns false once the
        // entry to remove is found.
        boolean fileExists = true;
        int removedIndex = Integer.MAX_VALUE;
        if (wasSelected) {
            for (int a = selectedItems.size() - 1; a >= 0; a--) {
                MediaFile fileEntry = selectedItems.get(a);
                if (fileEntry.getPath().equals(item.getPath())) {
                    selectedItems.remove(fileEntry);
                    fileExists = false;
                    removedIndex = a;
                    break;
                }
            }
        } else {
            selectedItems.add(item);
            removedIndex = (selectedItems.size() - 1);
        }

        setCheckState(holder, !wasSelected);

        if (listener != null) {
            listener.onSelectionChanged(selectedItems, removedIndex, fileExists);
        }
        // Recompute the group header's checkbox; refreshItemChecked reads item.getIndex() as the
        // header's position in allItems.
        refreshItemChecked(item.getIndex());
    }

    /**
     * Applies a header checkbox change to each child in allItems, passing clones so the row
     * objects are not touched. Adding stops at the first child refused by the limit; e.g. with a
     * limit of 10, 8 selected and a group of 5, two children are added. The child rows are then
     * rebound with UPDATE_CHECK_PAYLOAD and the header state is recomputed. Any exception is
     * swallowed.
     */
    private void onHeaderChecked(int position, CompoundButton v, boolean isChecked) {
        try {
            MediaFile header = items.get(position);
            header.setSelected(isChecked);
            int playCount = header.getPlayCount();
            int allItemsIndex = header.getIndex();
            for (int i = 1; i <= playCount; i++) {
                try {
                    MediaFile mFile = (MediaFile) allItems.get(allItemsIndex + i).clone();
                    boolean success = updateSelection(mFile, isChecked);
                    if (!success) {
                        break;
                    }
                } catch (CloneNotSupportedException ignore) {}
            }
            notifyItemRangeChanged((position + 1), playCount,"UPDATE_CHECK_PAYLOAD");
            refreshItemChecked(allItemsIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Expands or collapses the group under a type 1 header. A group counts as collapsed when the
     * header is the last row or the next row is another header. Expanding inserts clones of the
     * children right after the header and turns the arrow to 180 degrees. Collapsing turns the
     * arrow back to 0 and removes playCount rows.
     */
    private void toggleGroup(HeaderHolder holder, View view) {
        int position = holder.getAdapterPosition();
        MediaFile header = items.get(position);
        int playCount = header.getPlayCount();
        int lastItem = (position + playCount);

        if (items.size() == position + 1 || items.get(position + 1).isFavorite()) {
            holder.headerArrow.animate().rotation(180).setDuration(AppUtils.animDuration).start();

            // Collapsed group. We need to add items
            int allImagesIndex = header.getIndex();

            for (int i = 1; i <= playCount; i++) {
                try {
                    MediaFile mFile = (MediaFile) allItems.get(allImagesIndex + i).clone();
                    items.add(position + i, mFile);
                } catch (CloneNotSupportedException ignore) {}
            }
            notifyItemRangeInserted((position + 1), playCount);
        } else {
            holder.headerArrow.animate().rotation(0).setDuration(AppUtils.animDuration).start();

            // Expanded group. We need to remove items
            for (int i = (position + 1); i <= lastItem; i++) {
                items.remove(position + 1);
            }
            notifyItemRangeRemoved((position + 1), playCount);
        }
    }

    /**
     * Zoom button handler: passes the tile's parent view, the file and its index in items to
     * onItemClick.
     */
    private void onItemClicked(ImageHolder holder, View view) {
        int position = holder.getAdapterPosition();
        int index = hasExtraItem ? (position - 1) : position;
        if (listener != null) {
            listener.onItemClick((View) view.getParent(), items.get(index), index);
        }
    }

    // update the header's check state from its items
    private void refreshItemChecked(int headerIndex) {
        // The header ends checked only when every child in allItems is selected, so a group with
        // playCount 0 ends checked. Nothing is done in read-only mode or mode 2, where header
        // checkboxes are hidden, and a bad index is swallowed by the catch.
        boolean allChecked = true;
        if (readOnly || mode == 2) {
            return;
        }

        try {
            MediaFile header = allItems.get(headerIndex);
            int playCount = header.getPlayCount();
            MediaFile fileEntry;
            for (int i = 1; i <= playCount; i++) {
                fileEntry = allItems.get(headerIndex + i);
                if (!isSelected(fileEntry)) {
                    allChecked = false;
                    break;
                }
            }
            header.setSelected(allChecked);
            // Headers are never cloned, so the header taken from allItems is also the one held in
            // items; -1 means it is not on screen.
            int headerPosition = items.indexOf(header);
            if (headerPosition >= 0) {
                notifyItemChanged(headerPosition);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the caller's list itself as items and copies its elements into allItems. Children are
     * later read at header index + i, so the list given here needs each header followed directly
     * by its children.
     */
    public void setItems(List<MediaFile> items) {
        this.items = items;
        allItems.clear();
        allItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Stores the list itself, so later selections add to and remove from the caller's list.
     */
    public void setSelectedItems(List<MediaFile> items) {
        selectedItems = items;
    }

    /**
     * Empties items, which is also the list last passed to setItems, and the selection.
     */
    public void clearData() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
        allItems.clear();
    }

    public void clearAll() {
        clearData();
    }

    /**
     * A row counts as a header when isFavorite() is true.
     */
    public boolean isHeaderAt(int pos) {
        return items.get(pos).isFavorite();
    }

    /**
     * Linear search by path, so a clone of a selected file also counts as selected.
     */
    public boolean isSelected(MediaFile fileEntry) {
        boolean isSelected = false;
        for (MediaFile selectedFile : selectedItems) {
            if (selectedFile.getPath().equals(fileEntry.getPath())) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Clears the selection and each shown row's flag, then rebinds every row with
     * UNCHECK_ALL_PAYLOAD. That fades out image check marks without reloading thumbnails.
     */
    public void uncheckAll() {
        selectedItems.clear();
        for (MediaFile file : items) {
            file.setSelected(false);
        }
        notifyItemRangeChanged(0, items.size(), "UNCHECK_ALL_PAYLOAD");
    }

    /**
     * Clears the selected flag on the first shown row with the same path and rebinds it, then
     * recomputes the header; selectedItems itself is not changed here.
     */
    public void uncheckItem(MediaFile item) {
        int itemPosition = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPath().equals(item.getPath())) {
                items.get(i).setSelected(false);
                itemPosition = i;
                break;
            }
        }
        notifyItemChanged(itemPosition, "UPDATE_CHECK_PAYLOAD");
        // Update image header
        refreshItemChecked(item.getIndex());
    }

    /**
     * Always records the state on the check mark, which toggleItem reads back as wasSelected. It
     * animates only when visibility must change: checking a visible mark or unchecking a gone one
     * returns early, so rebinds don't replay the fade.
     */
    public void setCheckState(ImageHolder holder, boolean isChecked) {
        holder.checkMark.setSelected(isChecked);

        if ((isChecked && holder.checkMark.getVisibility() == View.VISIBLE) || (!isChecked && holder.checkMark.getVisibility() == View.GONE)) {
            return;
        }
        holder.checkMark.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        // Animate the checkmark
        AlphaAnimation fadeAnimation = isChecked ? new AlphaAnimation(0.0f, 1.0f) :  new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(activity.getResources().getInteger(R.integer.short_animation_close));
        holder.checkMark.startAnimation(fadeAnimation);
    }


    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted when hasExtraItem is set.
        if (hasExtraItem) return (items.size() + 1);
        return items.size();
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    /**
     * Headers give 1 when getOrientation() is 0, built by onCreateViewHolder with an arrow and an
     * expand click, and 2 otherwise; every other row is 3, an image tile.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).isFavorite()) {
            return items.get(position).getOrientation() == 0 ? 1 : 2;
        } else {
            return 3;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Set item views based on the data model
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            // Orientation 0 shows the date followed by the count in parentheses, e.g. "(12)" after
            // the date. Any other orientation shows the count, a space and the images string, e.g.
            // "12 " and that string.
            String headerText = items.get(position).getOrientation() == 0 ? items.get(position).getDateString() + "(" + items.get(position).getPlayCount() + ")" : (items.get(position).getPlayCount() + " " + activity.getResources().getString(R.string.images));

            headerHolder.headerTitle.setText(headerText);
            headerHolder.headerTitle.setAllCaps(items.get(position).getOrientation() == 0);

            headerHolder.checkBox.setText(headerText);
            headerHolder.checkBox.setAllCaps(items.get(position).getOrientation() == 0);
            // Drop the old listener first, so setChecked on a recycled holder doesn't fire
            // onHeaderChecked for this position.
            headerHolder.checkBox.setOnCheckedChangeListener(null);
            headerHolder.checkBox.setChecked(items.get(position).isSelected());
            headerHolder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                onHeaderChecked(headerHolder.getAdapterPosition(), compoundButton, b);
            });

            // Same collapsed test as toggleGroup: the arrow sits at 0 when no child row follows
            // and at 180 when the group is expanded.
            if (items.size() == (position + 1) || items.get(position + 1).isFavorite()) {
                headerHolder.headerArrow.setRotation(0);
            } else {
                headerHolder.headerArrow.setRotation(180);
            }
            // Read-only or mode 2 shows the plain title; otherwise the checkbox is shown, and it
            // carries the same text.
            headerHolder.checkBox.setVisibility((readOnly || mode == 2) ? View.GONE : View.VISIBLE);

            headerHolder.headerTitle.setVisibility((readOnly || mode == 2) ? View.VISIBLE : View.GONE);

            // Hide Ad view in header
            headerHolder.adView.setVisibility(View.GONE);
        } else {
            ImageHolder imageHolder = ((ImageHolder) holder);

            // Skip the extra row at position 0 when hasExtraItem is set.
            final int index = hasExtraItem ? (position - 1) : position;

            MediaFile fileEntry = items.get(index);
            String path = fileEntry.getPath();
            int mediaType = AppUtils.getMediaType(path);
            // Type 4360 gets the duration label and no zoom icon, while every other type gets the
            // zoom icon when showThumbnails is set. Both load a center-cropped bitmap at
            // AppUtils.gridItemSize square and cache the resized result.
            if (mediaType != 4360) {
                imageHolder.durationLabel.setVisibility(View.GONE);

                Glide.with(activity)
                        .asBitmap().load(path)
                        .placeholder(R.drawable.empty_item_bg)
                        .error(R.drawable.ic_error_outline_white)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .encodeQuality(75)
                        .dontAnimate()
                        .centerCrop()
                        .priority(Priority.NORMAL)
                        .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                        .into(imageHolder.thumbnail);

                // Show/hide zoom icon
                imageHolder.zoomIcon.setVisibility(showThumbnails ? View.VISIBLE : View.GONE);
            } else {
                imageHolder.durationLabel.setVisibility(View.VISIBLE);
                imageHolder.zoomIcon.setVisibility(View.GONE);
                String playtime = TimeFormat.formatTime(fileEntry.getDuration());
                imageHolder.durationLabel.setText(playtime);
                Glide.with(activity)
                        .asBitmap().load(path)
                        .placeholder(R.drawable.empty_item_bg)
                        .error(R.drawable.ic_error_outline_white)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .encodeQuality(75)
                        .dontAnimate()
                        .centerCrop()
                        .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                        .into(imageHolder.thumbnail);
            }
            if (mediaType == 4361) {
                // Show the gif label
                imageHolder.gifLabel.setVisibility(View.VISIBLE);
            } else {
                imageHolder.gifLabel.setVisibility(View.GONE);
            }

            // In mode 2 the mark is hidden outright. Otherwise it follows the path-based selection
            // and animates only if its visibility changes.
            if (mode == 2) {
                imageHolder.checkMark.setVisibility(View.GONE);
            } else {
                setCheckState(imageHolder, isSelected(fileEntry));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is read, and only for image tiles. Headers and unknown payloads
        // fall back to super, which does a full bind.
        if (payloads.size() > 0 && payloads.get(0) != null) {
            if (holder instanceof ImageHolder) {
                final int index = hasExtraItem ? (position - 1) : position;
                MediaFile fileEntry = items.get(index);
                if (payloads.get(0).equals("UPDATE_CHECK_PAYLOAD")) {
                    setCheckState(((ImageHolder) holder), isSelected(fileEntry));
                    return;
                } else if (payloads.get(0).equals("UNCHECK_ALL_PAYLOAD")) {
                    setCheckState(((ImageHolder) holder), false);
                    return;
                }
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1 || viewType == 2) {
            // Inflate the view based on the viewType provided.
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
            final HeaderHolder holder = new HeaderHolder(listItem);
            // Only type 1 headers get the arrow and the click that expands or collapses the group.
            if (viewType == 1) {
                holder.headerArrow.setVisibility(View.VISIBLE);
                holder.headerLayout.setOnClickListener((v) -> {
                    toggleGroup(holder, v);
                });
            } else {
                    holder.headerArrow.setVisibility(View.GONE);
            }

            return holder;
        } else {
            // Inflate the custom layout
            View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
            // Return a new holder instance
            final ImageHolder holder = new ImageHolder(listItem);

            // Setup on-click listener for zoom button
            holder.zoomIcon.setOnClickListener((v) -> {
                onItemClicked(holder, v);
            });

            // Setup on-touch listener for thumbnails
            holder.rootView.setOnTouchListener(new PressScaleTouchListener(activity) {
                @Override
                protected void onSingleTap(View view) {
                    super.onSingleTap(view);
                    int position = holder.getAdapterPosition();
                    int index = hasExtraItem ? (position - 1) : position;
                    // The index is checked because getAdapterPosition gives -1 for a holder no
                    // longer bound, and with the extra row, position 0 maps to -1.
                    if (index < items.size() && index >= 0) {
                        // In mode 2 a tap on an unselected tile goes to onItemLongClick instead of
                        // toggling it; a selected tile still toggles.
                        if (mode == 2 && listener != null && !isSelected(items.get(index))) {
                            listener.onItemLongClick(items.get(index), view, index);
                        } else {
                            toggleItem(holder, items.get(index));
                        }
                    }
                }

                @Override
                protected void onLongPressed(View view) {
                    super.onLongPressed(view);
                    int position = holder.getAdapterPosition();
                    int index = hasExtraItem ? (position - 1) : position;
                    // Long press toggles only outside mode 2.
                    if (mode != 2 && index >= 0 && index < items.size()) {
                        toggleItem(holder, items.get(index));
                    }
                }
            });

            return holder;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        View headerLayout;
        TextView headerTitle;
        AppCompatImageView headerArrow;
        AdView adView;
        AppCompatCheckBox checkBox;

        public HeaderHolder(View itemView) {
            super(itemView);

            headerLayout = itemView.findViewById(R.id.header_layout);
            headerTitle = headerLayout.findViewById(R.id.header);
            headerArrow = headerLayout.findViewById(R.id.header_arrow);
            adView = itemView.findViewById(R.id.adView);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView checkMark;
        View zoomIcon;
        TextView gifLabel;
        TextView durationLabel;
        View rootView;

        public ImageHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            thumbnail = itemView.findViewById(R.id.picture);
            checkMark = itemView.findViewById(R.id.check);
            zoomIcon = itemView.findViewById(R.id.zoom);
            gifLabel = itemView.findViewById(R.id.gif);
            durationLabel = itemView.findViewById(R.id.video_duration);
        }
    }

    /**
     * onSelectionChanged receives the live selectedItems list, the index where the entry was added
     * or removed, and true for an add.
     */
    public interface SelectionListener {
        void onItemClick(View view, MediaFile fileEntry, int position);
        void onItemLongClick(MediaFile fileEntry, View view, int position);
        void onSelectionChanged(List<MediaFile> selectedItems, int fileIndex, boolean isAdded);
    }
}
