/*
 * Shows the store's advance exchange records as a four-column table with a header row and a footer
 * under the list. FragmentTableModel builds the table by calling back into the overrides here for
 * column count, view ids, header labels and cell values. The rows come from a fixed in-memory
 * array, not from any loaded source.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.view.View;
import android.widget.LinearLayout;

import com.zh.bhmm.retailer.R;
import com.zh.fragments.FragmentTableModel;

public class FragmentStoreAdvExchange extends FragmentTableModel{
	
	/**
	 * Maps column index 0 to 3 to the cell view ids in the row layout; its length must match
	 * colCount.
	 */
	static int[]itemRes = new int[]{R.id.id_table_col1, R.id.id_table_col2, R.id.id_table_col3, R.id.id_table_col4};
	String[] label_head;
	String[][] datas = new String[][]{
		{"2015-12-01", "012015120111", "12000分","待审核"},
		{"2015-11-21", "012015112112", "13200分","已发货"},
		{"2015-11-11", "012015111121", "13500分","已收货"},
		{"2015-11-01", "012015110143", "12700分","已收货"},
		{"2015-10-22", "012015102226", "15900分","已收货"},
		{"2015-10-11", "012015101192", "12300分","已收货"},
	};
	
	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_store_adv_exchange;
	}

	@Override
	public void onViewCreated(View rootView) {
		// Labels are loaded before super.onViewCreated so label_head is already set if the base
		// class asks for headers during that call.
		label_head = getResources().getStringArray(R.array.adv_head_labels);
		super.onViewCreated(rootView);
		// Before Android 4.4 a footer can be added only while the list has no adapter.
		listview.setAdapter(null);
		listview.addFooterView(View.inflate(getActivity(), R.layout.zh_retailer_store_advance_exchange_list_item_footer, null));
		listview.setAdapter(adapter);
	}
	
	@Override
	public int colCount() {
		return 4;
	}

	@Override
	public int itemResAtCol(int col) {
		return itemRes[col];
	}

	@Override
	public int itemLayoutRes() {
		return R.layout.zh_retailer_store_adv_exchange_list_item;
	}

	@Override
	public int listViewRes() {
		return R.id.id_list_view;
	}

	@Override
	public String[] labelItemsOfCol(int colIndex) {
		// Each column gets exactly one header label, taken from adv_head_labels by column index.
		return new String[]{label_head[colIndex]};
	}

	@Override
	public Object dataUpdateAt(int row, int col) {
		// row runs from 0 to dataLength() - 1 and col from 0 to 3, indexing the fixed rows.
		return datas[row][col];
	}

	@Override
	public int dataLength() {
		return datas.length;
	}

	@Override
	public LinearLayout headersParent() {
		return (LinearLayout)findViewById(R.id.id_marketing_general_list_head);
	}
}
