package com.pririria.third.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Adapter over rows of view id -> ViewSetting. A row's layout is the ViewSetting under KEY_LAYOUT,
 * or the default layout; every other entry sets the view with that id.
 */
public class MySimpleAdapter extends BaseAdapter {
	/**
	 * Row key of the layout setting. 0 is never a view id.
	 */
	public static final int KEY_LAYOUT = 0;

	/**
	 * What to set on one view: its text (TextView), its image (ImageView), its click listener, or
	 * for KEY_LAYOUT the row's layout. Unset parts are left alone.
	 */
	public static class ViewSetting {
		CharSequence mText;
		int mLayout;
		int mImageResource;
		View.OnClickListener mOnClickListener;

		public void setText(CharSequence text) {
			mText = text;
		}

		public void setLayout(int layout) {
			mLayout = layout;
		}

		public void setImageResource(int resId) {
			mImageResource = resId;
		}

		public void setOnClickListener(View.OnClickListener listener) {
			mOnClickListener = listener;
		}
	}

	private List<? extends Map<Integer, ViewSetting>> mData;
	private int mResource;
	private LayoutInflater mInflater;

	public MySimpleAdapter(Context context, List<? extends Map<Integer, ViewSetting>> data, int resource) {
		mData = data;
		mResource = resource;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<Integer, ViewSetting> row = mData.get(position);
		ViewSetting layoutSetting = row.get(KEY_LAYOUT);
		Integer layout = layoutSetting != null ? layoutSetting.mLayout : mResource;

		// A recycled row is reused only when it was inflated from the same layout.
		View view = convertView;
		if (view == null || !layout.equals(view.getTag())) {
			view = mInflater.inflate(layout, parent, false);
			view.setTag(layout);
		}

		for (Map.Entry<Integer, ViewSetting> entry : row.entrySet()) {
			if (entry.getKey() == KEY_LAYOUT)
				continue;
			View v = view.findViewById(entry.getKey());
			ViewSetting setting = entry.getValue();
			if (setting.mText != null)
				((TextView) v).setText(setting.mText);
			if (setting.mImageResource != 0)
				((ImageView) v).setImageResource(setting.mImageResource);
			if (setting.mOnClickListener != null)
				v.setOnClickListener(setting.mOnClickListener);
		}
		return view;
	}
}
