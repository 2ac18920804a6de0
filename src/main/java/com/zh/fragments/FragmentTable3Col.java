/*
 * Fixes the table model at three columns, each mapped to one of three cell view ids in the shared
 * row layout, and supplies the table layout, list view and header container.
 */
package com.zh.fragments;

import android.widget.LinearLayout;

import com.zh.huaguan.marketing.R;

public abstract class FragmentTable3Col extends FragmentTableModel{
	
	static int[] itemRes = new int[]{
		R.id.id_table_col1,
		R.id.id_table_col2,
		R.id.id_table_col3
	};

	@Override
	public int myRootViewRes() {
		return R.layout.zh_table_view_sample;
	}

	@Override
	public int colCount() {
		return 3;
	}

	@Override
	public int itemResAtCol(int col) {
		return itemRes[col];
	}

	@Override
	public int itemLayoutRes() {
		return R.layout.zh_table_general_list_item;
	}

	@Override
	public int listViewRes() {
		return R.id.id_list_view;
	}

	@Override
	public LinearLayout headersParent() {
		return (LinearLayout) findViewById(R.id.id_table_headers);
	}

}
