/*
 * Offers a fixed palette of 14 text-colour swatches in which at most one carries a selection ring.
 * colors, colorResIds and items are parallel arrays indexed by position. The drawables paint the
 * swatches and getColor returns the matching colour value. selectItem rewrites the selection flags
 * and redraws.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.media.zatashima.studio.R;

import java.util.ArrayList;

public class TextColorAdapter extends BaseAdapter {


    private final LayoutInflater inflater;

    /**
     * The entry at index 13 goes with the spectrum drawable. getColor returns its stored value
     * unchanged.
     */
    private final int[] colors = {
            0xff33b5e5, // baby blue
            0xffaa66cc, // light purple
            0xff99cc00, // apple green
            0xffffbb33, // light orange
            0xffe91e63, // pink
            0xff673ab7, // deep purple
            0xff9933cc, // purple
            0xff669900, // dark green
            0xffff8800, // orange
            0xffff0000, // red
            0xffffffff, // white
            0xff888888, // grey
            0xff000000, // black
            0xff000000, // custom color (spectrum) entry
    };

    /**
     * Must hold as many entries as colors and the 14 used by the constructor and getCount, or the
     * loop or a lookup runs out of range.
     */
    private final int[] colorResIds = {
            R.drawable.text_color_01, R.drawable.text_color_02, R.drawable.text_color_03,
            R.drawable.text_color_04, R.drawable.text_color_05, R.drawable.text_color_06,
            R.drawable.text_color_07, R.drawable.text_color_08, R.drawable.text_color_09,
            R.drawable.text_color_10, R.drawable.text_color_11, R.drawable.text_color_13,
            R.drawable.text_color_14, R.drawable.spectrum

    };

    private ArrayList<TextColorItem> items = null;

    public TextColorAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);

        // One item is built per drawable. Index 12 starts selected, so the swatch at position 12
        // shows the ring before the user picks anything.
        items = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            items.add(new TextColorItem(colorResIds[i]));
        }
        items.get(12).setSelected(true);
    }

    /**
     * An out-of-range position throws ArrayIndexOutOfBoundsException. Valid positions are 0 to 13.
     */
    public int getColor(int position) {
        return colors[position];
    }


    /**
     * Every flag is cleared first, so the ring appears on at most one swatch. A negative position
     * leaves none selected. A position of 14 or more throws from items.get, after the flags have
     * already been cleared.
     */
    public void selectItem(int position) {
        for (TextColorItem item : items) {
            item.setSelected(false);
        }
        if (position >= 0)
            items.get(position).setSelected(true);

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 14;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {


        // A fresh row is inflated on every call and convertView is not used. Each row is built
        // from the item's current state.
        View itemView = inflater.inflate(R.layout.color_text_item, null);


        View mainView = itemView.findViewById(R.id.color_main);
        TextColorItem item = items.get(i);
        mainView.setBackgroundResource(item.colorResId);

        ImageView iv = itemView.findViewById(R.id.text_color_bg);
        // GONE rather than INVISIBLE is used, so an unselected swatch keeps no space for the ring.
        iv.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return itemView;
    }


    public class TextColorItem {
        private final int colorResId;
        private boolean selected = false;

        public TextColorItem(int resId) {
            colorResId = resId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
