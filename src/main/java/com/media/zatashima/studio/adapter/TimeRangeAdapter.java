/*
 * Lists one row per Decoration, with its thumbnail and a range bar that sets the frames it is
 * shown on. The bar and its labels use 1-based frame numbers while Decoration stores 0-based
 * frames, so values are shifted by one in each direction. Both the live and the final bar
 * callbacks write the frames back and call OnRangeChangedListener. maxValue has to be set before
 * rows are built.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.decoration.Decoration;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;

import java.util.List;

public class TimeRangeAdapter extends BaseAdapter {

	private final Context context;
	private final List<Decoration> items;
	private final OnRangeChangedListener listener;

	private int maxValue;

	public interface OnRangeChangedListener {
		void onRangeChanged();
	}

	public TimeRangeAdapter(Context context, List<Decoration> items, OnRangeChangedListener listener) {
		this.items = items;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Called during a drag: bar values 3 to 10 show "3" and "10" and store frames 2 to 9.
	 */
	private void updateRangeLabels(TextView txtStart,
								   TextView txtEnd,
								   Decoration decos,
								   Number minValue,
								   Number maxValue) {
		txtStart.setText("" + minValue.intValue());
		txtEnd.setText("" + maxValue.intValue());

		decos.setStartFrame(minValue.intValue() - 1);
		decos.setEndFrame(maxValue.intValue() - 1);

		if (listener != null) {
			listener.onRangeChanged();
		}
	}

	/**
	 * Final-value callback; writes the same frames again without touching the labels.
	 */
	private void applyRange(Decoration decos, Number minValue, Number maxValue) {
		decos.setStartFrame(minValue.intValue() - 1);
		decos.setEndFrame(maxValue.intValue() - 1);

		if (listener != null) {
			listener.onRangeChanged();
		}
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * The frame count, which is the range bars' maximum.
	 */
	public void setItemCount(int count) {
		setMaxValue(count);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, although getView reads items directly.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so convertView is never reused.
		View itemView = LayoutInflater.from(context).inflate(R.layout.time_to_show, null);

		TextView txtStart = itemView.findViewById(R.id.text_start);
		TextView txtEnd =  (TextView) itemView.findViewById(R.id.text_end);
		ImageView imgView = itemView.findViewById(R.id.thumb);
		CrystalRangeSeekbar rangeSeekbar = itemView.findViewById(R.id.rangeSeekbar);

		Decoration decos = items.get(position);
		// values are 1-based frame numbers
		rangeSeekbar.setMinValue(1);
		txtStart.setText("" + (decos.getStartFrame() + 1));
		txtEnd.setText("" + (decos.getEndFrame() + 1));
		imgView.setImageBitmap(decos.bitmap);

		// The thumbs start at the stored frames plus one, on a 1-step scale from 1 to maxValue.
		rangeSeekbar.setSteps(1.0f).setMaxValue(maxValue).setMinStartValue(decos.getStartFrame() + 1)
				.setMaxStartValue(decos.getEndFrame() + 1)
				.apply();
		// The lambda's maxValue parameter shadows the field of the same name.
		rangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
			updateRangeLabels(txtStart, txtEnd, decos, minValue, maxValue);
		});

		rangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> applyRange(decos, minValue, maxValue));

		return itemView;
	}
}
