/*
 * Shows media folders as rows with a preview image, name, item count and a marker on the selected
 * row. Each bind reads only the preview file's dimensions, scales them to fit
 * AppUtils.gridItemSize while keeping the aspect ratio, and asks Glide for a bitmap of that size.
 * If no size can be read, it shows an error icon instead. Tapping a row while a listener is set
 * moves the selection there, redraws all rows and passes the folder's name and items to the
 * OnFolderSelectedListener.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaFolder;
import com.media.zatashima.studio.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {

    private final Context context;
    private List<MediaFolder> folders;
    private OnFolderSelectedListener listener;

    /**
     * Index of the highlighted row. It starts at the first row and changes only through a click
     * while a listener is registered.
     */
    private int selectedPosition = 0;

    public FolderListAdapter(Context context) {
        folders = new ArrayList<>();
        this.context = context;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        MediaFolder folder = folders.get(position);

        // Get image dimensions to optimize for loading thumbnail image
        String path = folder.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // the decoder will return null (no bitmap), but the dimensions of the image will be set.
        // With inJustDecodeBounds set, only the header is read to fill outWidth and outHeight; no
        // pixel memory is allocated.
        BitmapFactory.decodeFile(path, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Scales only when either side exceeds the grid cell; images that already fit keep their
        // own size.
        if (AppUtils.gridItemSize < imageHeight || AppUtils.gridItemSize < imageWidth) {
            // A ratio above 1 means landscape. For example, with gridItemSize 300 a 4000x3000
            // image becomes 300x225, a 1000x2000 image takes the else branch and becomes 150x300,
            // and a square 600x600 also takes the else branch and becomes 300x300.
            if (imageWidth / (float) imageHeight > 1) {
                imageHeight = (int) (imageHeight * (AppUtils.gridItemSize / (float) imageWidth));
                imageWidth = AppUtils.gridItemSize;
            } else {
                imageWidth = (int) (imageWidth * (AppUtils.gridItemSize / (float) imageHeight));
                imageHeight = AppUtils.gridItemSize;
            }
        }
        // The bounds are zero or negative when the file could not be decoded. In that case the
        // error icon is set directly and Glide is skipped.
        if (imageHeight <= 0 || imageWidth <= 0) {
            holder.firstImage.setImageResource(R.drawable.ic_error_outline_white);
        } else {
            Glide.with(context)
                    .asBitmap().load(new File(path))
                    .placeholder(R.drawable.empty_item_bg)
                    .error(R.drawable.ic_error_outline_white)
                    .fitCenter()
                    .encodeQuality(75)
                    .override(imageWidth, imageHeight)
                    .into(holder.firstImage);
        }
        holder.folderName.setText(folder.getName());
        // The count is joined with "" to make a String, because setText with a plain int would
        // treat it as a string resource id.
        holder.imageCount.setText(folder.getCount() + "");

        // show selected indicator if item is selected
        holder.selectedIndicator.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

        // register for folder item click event
        holder.rootView.setOnClickListener(view -> onFolderClicked(position, folder, view));
    }

    /**
     * Does nothing, not even moving the highlight, when no listener is registered. A full refresh
     * is used because both the old and the new selected rows must rebind to update their markers.
     */
    private void onFolderClicked(int position, MediaFolder folder, View view) {
        if (listener != null) {
            selectedPosition = position;
            notifyDataSetChanged(); // refresh list to show/hide selected indicator
            listener.onFolderSelected(folder.getName(), folder.getItems());
        }
    }


    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);

        // Return a new holder instance
        return new FolderViewHolder(contactView);
    }


    public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }



    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class FolderViewHolder extends RecyclerView.ViewHolder {


        ImageView firstImage;
        TextView folderName;
        TextView imageCount;
        ImageView selectedIndicator;
        View rootView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            firstImage = itemView.findViewById(R.id.first_image);
            folderName = itemView.findViewById(R.id.folder_name);
            imageCount = itemView.findViewById(R.id.image_num);
            selectedIndicator = itemView.findViewById(R.id.is_selected);
        }
    }

    /**
     * Receives the tapped folder's name and its media items.
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(String name, List<MediaFile> items);
    }
}
