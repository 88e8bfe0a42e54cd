/*
 * Compares two MediaDetails lists for DiffUtil, treating entries as the same item when both path
 * and dateAdded match. Contents use the identical test, so matched items never count as changed,
 * and the diff produces only insertions, removals and moves. A null list counts as empty.
 */
package com.media.zatashima.studio.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.media.zatashima.studio.model.MediaDetails;

import java.util.List;

public class ItemDiffCallback extends DiffUtil.Callback {

    List<MediaDetails> oldItems;
    List<MediaDetails> newItems;

    public ItemDiffCallback(List<MediaDetails> oldItems, List<MediaDetails> newItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // The old entry's getPath() must not be null, since equals is called on it; dateAdded is
        // compared with ==.
        return (oldItems.get(oldItemPosition).getPath().equals(newItems.get(newItemPosition).getPath())
                && (oldItems.get(oldItemPosition).getDateAdded() == newItems.get(newItemPosition).getDateAdded()));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return (oldItems.get(oldItemPosition).getPath().equals(newItems.get(newItemPosition).getPath())
                && (oldItems.get(oldItemPosition).getDateAdded() == newItems.get(newItemPosition).getDateAdded()));
    }

    // Size of the new list
    @Override
    public int getNewListSize() {
        return newItems == null ? 0 : newItems.size();
    }

    // Size of the old list
    @Override
    public int getOldListSize() {
        return oldItems == null ? 0 : oldItems.size();
    }

}
