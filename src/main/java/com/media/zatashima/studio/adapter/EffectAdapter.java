/*
 * Binds a list of OptionItem to effect_item rows. The list belongs to the caller: updateItems
 * refills it in place and carries the selection across by type. Taps reach the listener only as
 * adapter positions, and the adapter itself never changes the selection on a tap.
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
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.editor.EditorFragment;
import com.media.zatashima.studio.model.OptionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of effects: each OptionItem shows its preview drawable (getId) and title, the
 * selected one framed and its title in the active colour. A tap reports the position.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectHolder> {

    private final Context context;
    private final boolean nightMode;
    private final List<OptionItem> items;
    private final EditorFragment.OnIndexSelectedListener listener;

    /**
     * The list is held by reference, not copied.
     */
    public EffectAdapter(Context context, boolean nightMode, List<OptionItem> items, EditorFragment.OnIndexSelectedListener listener) {
        this.context = context;
        this.nightMode = nightMode;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Refills the list given to the constructor (the caller keeps the same list), keeping the
     * selected effect selected.
     */
    public void updateItems(List<OptionItem> newItems) {
        OptionItem selected = null;
        // If several items are marked, the last one wins; with none marked, all items are
        // unselected after the refill.
        for (OptionItem item : items) {
            if (item.isSelected()) {
                selected = item;
            }
        }
        // Copied first because newItems may be the same list as items, and clearing that list
        // would empty both.
        List<OptionItem> copy = new ArrayList<>(newItems);
        items.clear();
        items.addAll(copy);
        for (OptionItem item : items) {
            // Matching by getType lets new objects of the selected type become selected; every
            // item of that type is marked.
            item.setSelected(selected != null && item.getType() == selected.getType());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.effect_item, parent, false);
        EffectHolder holder = new EffectHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // The position is -1 while the holder is being removed or laid out; such taps are
            // ignored.
            if (listener != null && position >= 0) {
                listener.onIndexSelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position) {
        OptionItem item = items.get(position);
        Glide.with(context).load(item.getId()).centerCrop().into(holder.thumbnail);
        holder.title.setText(item.getTitle());
        // Unselected titles are white in night mode, otherwise bottom_normal_text.
        int normalColor = context.getResources().getColor(nightMode ? android.R.color.white : R.color.bottom_normal_text);
        holder.title.setTextColor(item.isSelected() ? context.getResources().getColor(R.color.active_color) : normalColor);
        holder.selected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
    }

    static class EffectHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final View selected;

        EffectHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.effect_thumb);
            title = itemView.findViewById(R.id.effect_title);
            selected = itemView.findViewById(R.id.effect_selected);
        }
    }
}
