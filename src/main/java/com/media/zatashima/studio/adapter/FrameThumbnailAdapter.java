/*
 * Shows a strip of frame thumbnails for the editor, where each IndexedItem may be selected.
 * Selected rows show a selection badge and enlarge the frame image by 20%. When tinting is off,
 * the badge drawable is wrapped in a SelectableTintDrawable coloured by position from the
 * color_material array. Thumbnails load through Glide from the item's index when it is non-zero. A
 * tap passes the row position to the IndexCallback, and the adapter itself only reads isSelected()
 * on bind and never changes it.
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
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.editor.EditorFragment;
import com.media.zatashima.studio.model.IndexedItem;
import com.media.zatashima.studio.view.SelectableTintDrawable;

import java.util.List;

public class FrameThumbnailAdapter extends RecyclerView.Adapter<FrameThumbnailAdapter.FrameViewHolder> {

    private final Context context;
    /**
     * The caller's list is held by reference, so changes the caller makes show up on the next bind
     * after the adapter is notified.
     */
    private final List<IndexedItem> items;
    private EditorFragment.IndexCallback listener = null;
    /**
     * Palette is read once from resources. A selected row at position pos takes colors[pos %
     * colors.length]; for example, with 8 colours, row 10 uses colors[2].
     */
    private final int[] colors;
    private final boolean tintEnabled;

    public FrameThumbnailAdapter(Context context, boolean tintEnabled, List<IndexedItem> items, EditorFragment.IndexCallback listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.colors = context.getResources().getIntArray(R.array.color_material);
        this.tintEnabled = tintEnabled;
    }

    private void onItemClicked(int pos, View v) {
        if (listener != null)
            listener.onIndexSelected(pos);
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {


        ImageView thumbnail;
        AppCompatImageView selectedThumb;
        ImageView frameImage;

        public FrameViewHolder(View itemView) {

            super(itemView);

            thumbnail = itemView.findViewById(R.id.frame_thumb);
            selectedThumb = itemView.findViewById(R.id.selected_thumb);
            frameImage = itemView.findViewById(R.id.frame_img);
        }
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int pos) {
        IndexedItem item = items.get(pos);
        holder.selectedThumb.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        holder.selectedThumb.setSelected(item.isSelected());

        float scale;
        if (item.isSelected()) {
            // The wrap happens only when tintEnabled is false. It wraps whatever drawable the
            // badge currently holds.
            if (!tintEnabled)
                holder.selectedThumb.setImageDrawable(
                        new SelectableTintDrawable(holder.selectedThumb.getDrawable(), colors[pos % colors.length]));
            scale = 1.2f;
        } else {
            scale = 1.0f;
            // Unselected rows reset the badge to ic_e_choose. This drops any tint wrapper left
            // from an earlier selected bind of this recycled holder.
            holder.selectedThumb.setImageResource(R.drawable.ic_e_choose);
        }

        // The frame image is scaled to 1.2 when selected and back to 1.0 otherwise, so a recycled
        // holder never keeps an old enlargement.
        holder.frameImage.setScaleX(scale);
        holder.frameImage.setScaleY(scale);

        // Glide loads an Integer model as an Android resource id. Since 0 is never a valid id, a
        // zero index hides the thumbnail instead.
        if (item.getIndex() != 0) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            Glide.with(context).asBitmap().load(item.getIndex())
                    .placeholder(R.drawable.empty_item_bg)
                    .error(R.drawable.empty_item_bg)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontAnimate()
                    .centerCrop()
                    .priority(Priority.NORMAL)
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }

        // The click lambda captures the position of this bind.
        holder.itemView.setOnClickListener(view -> onItemClicked(pos, view));

    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context).inflate(R.layout.frame_thumbnail, parent, false);
        // Return a new holder instance
        return new FrameViewHolder(contactView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
