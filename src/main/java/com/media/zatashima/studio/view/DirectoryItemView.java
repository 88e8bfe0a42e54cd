/*
 * Inflates a folder row into this frame, labels it with the last name segment of the given
 * directory and keeps the full path for callers. The main view uses a resource text color; any
 * other use gets a background drawable and white text.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.media.zatashima.studio.R;

import java.io.File;

public class DirectoryItemView extends FrameLayout {

    private String path;

    public DirectoryItemView(Context context, String dir, boolean isMainView) {
        super(context);
        path = dir;
        inflate(context, R.layout.directory_item, this);
        TextView label = findViewById(R.id.folder_name);
        // For "/storage/DCIM/Camera" the label reads "Camera".
        label.setText(new File(path).getName());

        int color;
        if (isMainView) {
            color = getContext().getResources().getColor(R.color.bottom_normal_text);
        } else {
            label.setBackgroundResource(R.drawable.save_folder_bg);
            color = Color.WHITE;
        }
        label.setTextColor(color);
    }

    public String getPath() {
        return path;
    }
}
