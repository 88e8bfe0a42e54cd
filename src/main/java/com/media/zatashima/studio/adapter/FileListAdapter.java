/*
 * Lists files for a chooser screen, one row per File, showing its name and its last-modified date.
 * Tapping a row passes that File to the DirectoryListener when one was given. setFiles only swaps
 * the backing list and sends no change notification.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.FileChooserActivity;
import com.media.zatashima.studio.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private final Context context;
    private ArrayList<File> files;
    private final FileChooserActivity.DirectoryListener listener;

    public FileListAdapter(Context context, FileChooserActivity.DirectoryListener listener) {
        files = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        File file = files.get(position);
        holder.fileNameText.setText(file.getName());
        // The filesize view receives the last-modified time, formatted by the platform date
        // formatter, which follows the user's locale and date settings.
        Date date = new Date(file.lastModified());
        DateFormat df = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        holder.fileSizeText.setText(df.format(date));
        // The click lambda captures the position of this bind and replaces any listener from an
        // earlier bind of the recycled holder.
        holder.rootView.setOnClickListener(view -> onItemClicked(position, view));
    }

    /**
     * Does nothing when no listener was given. Otherwise the position indexes the current files
     * list directly.
     */
    private void onItemClicked(int position, View view) {
        if (listener != null) {
            listener.onFileSelected(files.get(position));
        }
    }


    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context).inflate(R.layout.files_list_item, parent, false);

        // Return a new holder instance
        return new FileViewHolder(contactView);
    }


    /**
     * Empties the previous list in place before switching to the new one, so any other holder of
     * that list sees it emptied.
     */
    public void setFiles(ArrayList<File> files) {
        if (this.files != null) {
            this.files.clear();
        }
        this.files = files;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return files == null ? 0 : files.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class FileViewHolder extends RecyclerView.ViewHolder {
        TextView fileNameText;
        TextView fileSizeText;
        View rootView;

        public FileViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            fileNameText = itemView.findViewById(R.id.filename);
            fileSizeText = itemView.findViewById(R.id.filesize);
        }
    }


}
