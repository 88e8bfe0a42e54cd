/*
 * Shows one grid cell per typeface, drawing each cell's text in that typeface and marking the cell
 * at selectedIndex as selected. getView reuses recycled cells through a holder kept in the view's
 * tag, so findViewById runs once per inflated cell.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.media.zatashima.studio.R;

import java.util.ArrayList;

public class FontAdapter extends BaseAdapter {


    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The caller's list is held, not copied, so later changes to it show up on the next redraw.
     */
    private ArrayList<Typeface> typefaces = null;
    private int selectedIndex = 0;


    public FontAdapter(Context context, ArrayList<Typeface> typefaces) {
        this.context = context;
        this.typefaces = typefaces;

        this.inflater = LayoutInflater.from(context);
    }

    /**
     * There is no range check: an index outside the list leaves every cell unselected, since no
     * position equals it. Redrawing applies the new state.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return typefaces.size();
    }

    @Override
    public Object getItem(int i) {
        return typefaces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        FontViewHolder fontViewHolder;

        // A null convertView means there is no recycled cell, so one is inflated and its holder
        // stored. Otherwise the holder stored earlier is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_font_item, null, false);
            fontViewHolder = new FontViewHolder(convertView);
            convertView.setTag(fontViewHolder);
        } else {
            fontViewHolder = (FontViewHolder) convertView.getTag();
        }

        fontViewHolder.textView.setTypeface(typefaces.get(i));
        // Selected state is set on every bind, so a reused cell never keeps the mark from its
        // previous position.
        fontViewHolder.textView.setSelected(i == selectedIndex);

        return convertView;
    }


    private class FontViewHolder {
        private final TextView textView;

        private FontViewHolder(View view) {
            textView = view.findViewById(R.id.text_font);
        }
    }
}
