/*
 * Lists saved TextInfo entries in an AdapterView, previewing each through a non-interactive
 * AddTextView with a delete button. Deleting removes the entry from the caller's list at once. The
 * list refreshes from the callback handed to TextInfo.delete, posted to the UI thread through the
 * context, which has to be an Activity.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.view.AddTextView;

import java.util.ArrayList;

public class TextHistoryAdapter extends BaseAdapter {
	/**
	 * The caller's list; deletions change it.
	 */
	private ArrayList<TextInfo> texts = null;
	private final LayoutInflater inflater;
	private final Context context;
	private final int activeColor;
	private int selectedPosition = 0;

	public TextHistoryAdapter(Context context, ArrayList<TextInfo> texts) {
		this.context = context;
		this.texts = texts;
		this.inflater = LayoutInflater.from(context);

		activeColor =  context.getResources().getColor(R.color.active_color);
	}

	/**
	 * Notify changes on UI thread
	 */
	private void notifyChanged() {
		((Activity) context).runOnUiThread(this::notifyDataSetChanged);
	}

	/**
	 * Removes the entry from the data before delete runs, and the view refresh waits for the
	 * callback.
	 */
	private void deleteText(int position, View v) {
		// On click delete button
		texts.remove(position).delete(this::notifyChanged);
	}

	@Override
	public int getCount() {
		return texts != null ? texts.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextHistoryHolder holder;
		// Rows are reused through the holder stored as the view's tag.
		if (convertView == null) {
			// Text history item
			convertView = inflater.inflate(R.layout.text_history_item, null, false);

			// Holds reference to all views in item
			holder = new TextHistoryHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (TextHistoryHolder) convertView.getTag();
		}
		holder.overlay.setTextInfo(texts.get(position));
		// No divider above the first row.
		holder.divider.setVisibility(position==0 ? View.INVISIBLE : View.VISIBLE);
		holder.overlay.setHandleTouchEvent(false);
		holder.overlay.setClickable(false);
		// Set on every bind, so a reused view deletes its current position, not the one it was
		// created for.
		holder.deleteButton.setOnClickListener(v -> deleteText(position, v));
		return convertView;
	}

	private static class TextHistoryHolder {
		private final AddTextView overlay;
		private final ImageView deleteButton;
		private final View divider;

		private TextHistoryHolder(View view) {
			overlay = view.findViewById(R.id.add_text_overlay);
			deleteButton = view.findViewById(R.id.delete);
			divider = view.findViewById(R.id.top_divider);
		}
	}
}
