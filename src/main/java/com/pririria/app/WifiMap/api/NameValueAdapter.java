/*
 * ArrayAdapter that fills each row of one layout from a NameValuePair and reuses recycled rows.
 */
package com.pririria.app.WifiMap.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One row per pair: the name goes to the TextView to[0], the value to the TextView to[1].
 */
public class NameValueAdapter extends ArrayAdapter<NameValuePair> {
	private int mResource;
	private int[] mTo;

	/**
	 * to must hold at least two ids of TextViews in resource, or getView fails.
	 */
	public NameValueAdapter(Context context, List<NameValuePair> objects, int resource, int[] to) {
		super(context, resource, objects);
		mResource = resource;
		mTo = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is used as it is; every row this adapter hands out comes from mResource.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(mResource, parent, false);

		// Both texts are set on every call, so a recycled row shows nothing from its previous
		// item.
		NameValuePair item = getItem(position);
		((TextView) view.findViewById(mTo[0])).setText(item.getName());
		((TextView) view.findViewById(mTo[1])).setText(item.getValue());
		return view;
	}
}
