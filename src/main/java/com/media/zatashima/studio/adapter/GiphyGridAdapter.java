/*
 * Backs a grid of GIPHY results. Each cell shows the fixed-width downsampled GIF of a Media entry,
 * while getItem exposes the original GIF URL and getMediaId the entry's id. Cells are recycled by
 * storing a GiphyViewHolder in the view's tag. With an empty list, the accessors return null
 * instead of indexing.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.giphy.sdk.core.models.Media;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;

import java.util.ArrayList;

public class GiphyGridAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Media> mediaList = new ArrayList<>();

    /**
     * Returns null only when the list is empty; otherwise the position must be within range.
     */
    protected String getMediaId(int position) {
        if (mediaList.size() > 0) {
            return mediaList.get(position).getId();
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem hands out the original-size GIF URL, while the grid cell itself shows the
        // downsampled rendition.
        if (mediaList.size() > 0) {
            return mediaList.get(position).getImages().getOriginal().getGifUrl();
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GiphyViewHolder holder;
        // The first use of a cell inflates it and keeps its holder in the tag. Reused cells get
        // the holder back, so findViewById runs once per cell.
        if (convertView == null) {
            // Inflating with a null parent means the layout params from the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.emoji_grid_item, null, false);
            holder = new GiphyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GiphyViewHolder) convertView.getTag();
        }
        if (holder != null && mediaList.size() > 0) {

            // The animated GIF is requested at a square AppUtils.gridItemSize on a side.
            Glide.with(context)
                    .asGif().load(mediaList.get(position).getImages().getFixedWidthDownsampled().getGifUrl())
                    .placeholder(R.drawable.empty_item_bg)
                    .error(R.drawable.ic_error_outline_white)
                    .override(AppUtils.gridItemSize, AppUtils.gridItemSize)
                    .into(holder.icon);

        }
        return convertView;
    }

    private class GiphyViewHolder {
        private final ImageView icon;

        private GiphyViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
        }
    }
}
