package com.pririria.app.WifiMap.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows may name their own layout under the key "layout" (an Integer layout
 * id; the resource given here is the default), and whose View.OnClickListener values are set on
 * the bound view.
 */
public class MySimpleAdapter extends SimpleAdapter {
	private static final String KEY_LAYOUT = "layout";

	private List<? extends Map<String, ?>> mData;
	private LayoutInflater mInflater;

	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mInflater = LayoutInflater.from(context);
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (data instanceof View.OnClickListener) {
					view.setOnClickListener((View.OnClickListener) data);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when it was inflated from this row's layout. SimpleAdapter
		// binds a given convertView as it is.
		Object layout = mData.get(position).get(KEY_LAYOUT);
		if (layout != null && (convertView == null || !layout.equals(convertView.getTag()))) {
			convertView = mInflater.inflate((Integer) layout, parent, false);
			convertView.setTag(layout);
		}
		return super.getView(position, convertView, parent);
	}
}
