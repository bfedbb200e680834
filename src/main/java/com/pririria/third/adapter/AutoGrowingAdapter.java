package com.pririria.third.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * MySimpleAdapter that keeps a pending row at the end while its listener may load more rows. When
 * the pending row is first shown, cacheInBackground runs off the UI thread; true appends the rows
 * and asks again, false drops the pending row for good.
 */
public class AutoGrowingAdapter extends MySimpleAdapter {
	private AutoGrowingListener mListener;
	private boolean mKeepOnAppending = true;
	private View mPendingView;

	public AutoGrowingAdapter(Context context, List<? extends Map<Integer, ViewSetting>> data, int resource, AutoGrowingListener listener) {
		super(context, data, resource);
		mListener = listener;
	}

	@Override
	public int getCount() {
		return super.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == super.getCount()) {
			if (mPendingView == null) {
				mPendingView = mListener.getPendingView(parent);
				new AppendTask().execute();
			}
			return mPendingView;
		}
		return super.getView(position, convertView, parent);
	}

	class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return mListener.cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			if (more)
				mListener.appendCachedData();
			else
				mKeepOnAppending = false;
			mPendingView = null;
			notifyDataSetChanged();
		}
	}
}
