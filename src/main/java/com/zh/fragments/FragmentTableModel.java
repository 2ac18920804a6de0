/*
 * Turns a subclass's column and row callbacks into a header row and a list. The constructor sizes
 * per-column arrays from colCount; onViewCreated adds one header view per column, applies weights
 * and labels, and builds the adapter. requestListViewDataUpdate then fills one map per row from
 * dataLength and dataUpdateAt. Tapping a header with several labels cycles its label index and
 * reloads the rows.
 */
package com.zh.fragments;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zh.huaguan.marketing.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FragmentTableModel extends BaseFragment{
	
	LinearLayout headersParent;
	public ListView listview;
	View[] colHeadersText;
	TextView[] table_head_col;
	
	public MyTableListViewAdapter adapter;
	public List<Map<String, Object>> datas;
	
	String[] colItemKeys;
	int[] colItemResIds;
	int[] col_label_index;
	int[] weights;
	String[][] col_labels;
	
	/**
	 * Finds the tapped column by comparing the view with each stored header view.
	 */
	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < colHeadersText.length; i++) {
				if(v.equals(colHeadersText[i])){
					tableHeadClicked(i);
					break;
				}
			}
		}
	};
	
	public FragmentTableModel() {
		datas = new ArrayList<Map<String,Object>>();
		
		// colCount and itemResAtCol run inside this superclass constructor, so overrides must not
		// rely on subclass instance fields, which are not yet assigned.
		int count = colCount();
		
		colItemKeys = new String[count];
		colItemResIds = new int[count];
		col_label_index = new int[count];
		col_labels = new String[count][];
		colHeadersText = new View[count];
		table_head_col = new TextView[count];
		
		for (int i = 0; i < count; i++) {
			// Rows are maps keyed col1, col2 and so on, matching the adapter's keys to the cell
			// view ids.
			colItemKeys[i] = "col" + (i + 1);
			colItemResIds[i] = itemResAtCol(i);
		}
	}
	
	@Override
	public int myRootViewRes() {
		return R.layout.zh_table_view_sample;
	}
	
	public int[] weightOfCol(){//点数为列数，宽度占比
		return null;
	}
	public int colDataType(int col){
		return COL_TYPE_NUMBER;
	}
	
	public int colDataGravity(int col){
		return Gravity.CENTER;
	}

	public abstract String[] labelItemsOfCol(int col);
	
	public abstract int colCount();
	
	public abstract int listViewRes();
	public abstract int itemLayoutRes();
	
	public abstract int itemResAtCol(int col);
	
	public abstract LinearLayout headersParent();
	
	public void tableHeadClicked(int index){
		// Only headers with two or more labels cycle: with three labels, index 2 goes to 3 and 3 %
		// 3 wraps it to 0; the reload lets dataUpdateAt read the new index.
		if(col_labels[index] != null && col_labels[index].length > 1){
			col_label_index[index] ++;
			col_label_index[index] = col_label_index[index] % col_labels[index].length;
			tableHeadUpdate(index);
			requestListViewDataUpdate();
		}
	}
	
	public void tableHeadUpdate(int index){
		if(table_head_col.length > index && col_labels.length > index 
			&& col_label_index.length > index
			&& col_labels[index].length > col_label_index[index]){
			table_head_col[index].setText(col_labels[index][col_label_index[index]]);
		}
	}
	
	@Override
	public void onViewCreated(View rootView) {
		headersParent = headersParent();
		for (int i = 0; i < colHeadersText.length; i++) {
			View.inflate(getActivity(), R.layout.zh_table_head, headersParent);
			// Each inflate appends one header, so child i is header i only while the container
			// starts empty.
			colHeadersText[i] = headersParent.getChildAt(i);
			colHeadersText[i].setOnClickListener(ocl);
		}
		
		weights = weightOfCol();
		
		for (int i = 0; i < col_labels.length; i++) {
			// A missing or non-positive weight leaves the header width from the layout.
			if(weights != null && weights.length > i && weights[i] > 0){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) colHeadersText[i].getLayoutParams();
				lp.weight = weights[i];
				colHeadersText[i].setLayoutParams(lp);
			}
			TextView tv =  (TextView) colHeadersText[i].findViewById(R.id.id_table_header_text);
			table_head_col[i] = tv;
			col_labels[i] = labelItemsOfCol(i);
			if(col_labels[i] == null){
				tv.setBackgroundColor(Color.TRANSPARENT);
			}else{
				tv.setText(col_labels[i][0]);
				// A highlighted background marks headers that switch label when tapped.
				if(col_labels[i].length > 1){
					tv.setBackgroundResource(R.drawable.corner_light);
				}else{
					tv.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		listview = (ListView) findViewById(listViewRes());
		adapter = new MyTableListViewAdapter(getActivity(), datas, itemLayoutRes(), colItemKeys, colItemResIds);
		adapter.setWeights(weights);
		
		requestListViewDataUpdate();
		
	}
	
	public abstract int dataLength();
	
	public abstract Object dataUpdateAt(int position,int col);
	
	/**
	 * Needs onViewCreated to have run, since listview is assigned there; it calls dataUpdateAt for
	 * each row and column.
	 */
	public void requestListViewDataUpdate(){
		datas.clear();
		int count = dataLength();
		for (int i = 0; i < count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int j = 0; j < colItemKeys.length; j++) {
				map.put(colItemKeys[j], dataUpdateAt(i, j));
			}
			datas.add(map);
		}
		listview.setAdapter(adapter);
	}
	
	public final int indexOfCol(int col){
		return col >= 0 && col < col_label_index.length ? col_label_index[col] : 0;
	}
	/**
	 * Changes only the stored index; call tableHeadUpdate to show the matching label.
	 */
	public final void setIndexOfCol(int col,int index){
		if(col >= 0 && col < col_label_index.length){
			col_label_index[col] = index;
		}
	}
	public final TextView headerOfCol(int col){
		return col >= 0 && col < table_head_col.length ? table_head_col[col] : null;
	}

}
