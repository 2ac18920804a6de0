/*
 * Extends the list adapter to stretch row cells by column weights, set the cached typeface on the
 * bound text cells and report each built row to an optional listener.
 */
package com.zh.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.so.views.MyListViewAdapter;

import java.util.List;
import java.util.Map;

public class MyTableListViewAdapter extends MyListViewAdapter {

	int[] weights;
	
	public MyTableListViewAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		// Keeps the target ids so getView can find the bound cells.
		viewIds = to;
	}
	
	int[] viewIds;

	public void setWeights(int[] weights) {
		this.weights = weights;
	}

	public interface OnListItemViewCreated{
		void onListItemViewCreated(int position,View view,boolean isNew);
	}
	

	private OnListItemViewCreated olc;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView = super.getView(position, convertView, parent);
		
		// Child i of the row gets weights[i], and extra children keep their layout weight; the
		// typeface is applied only in this branch, when the row root is a LinearLayout and weights
		// are set.
		if(mView instanceof LinearLayout && weights != null){
			LinearLayout ll = (LinearLayout) mView;
			for (int i = 0; i < ll.getChildCount(); i++) {
				View view = ll.getChildAt(i);
				if(view != null){
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
					if(weights != null && weights.length > i){
						lp.weight = weights[i];
					}
					view.setLayoutParams(lp);
				}
			}
			for (int i = 0; i < viewIds.length; i++) {
				View view = mView.findViewById(viewIds[i]);
				if(view instanceof TextView){
					((TextView) view).setTypeface(BaseFragment.getTypeface(view.getContext()));
				}
			}
		}
		
		if(olc != null){
			// isNew is true when the row was not built from a recycled view.
			olc.onListItemViewCreated(position, mView, convertView == null);
		}
		
		return mView;
	}

	public void setOnListItemViewCreated(OnListItemViewCreated onListItemViewCreated) {
		this.olc = onListItemViewCreated;
	}


}
