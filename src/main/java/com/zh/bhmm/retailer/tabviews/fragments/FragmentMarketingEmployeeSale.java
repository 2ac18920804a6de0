/*
 * Fills a three-column table with a fixed ranking of six employees: rank, name and a figure. Two
 * data sets are kept, and indexOfCol(2) picks which one supplies both the ranks and the figures.
 * Only the third column's head passes clicks on to the base table.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import com.zh.bhmm.retailer.R;

public class FragmentMarketingEmployeeSale extends FragmentMarketingModel {
	@Override
	public String[] labelItemsOfCol(int col) {
		switch (col) {
		case 0:	return new String[]{getString(R.string.label_rank)};
		case 1:	return new String[]{getString(R.string.label_name)};
		case 2:	return getResources().getStringArray(R.array.employee_rank_labels);
		}
		return null;
	}
	@Override
	public int[] weightOfCol() {
		return new int[]{2, 2, 2};
	}
	
	
	String[] names = new String[]{"张三", "李四", "周五", "赵大", "钱二", "吴六"};
	/**
	 * Row s lists each person's rank in data set s; in set 1, rank 1 belongs to the second name.
	 */
	int[][] ranks = new int[][]{{1, 2, 3, 4, 5, 6}, {2, 1, 3, 4, 6, 5}};
	int[][] numbers = new int[][]{
		{400, 380, 350, 340, 300, 280},
		{ 21,  22,  18,  17,  13,  15}};
	@Override
	public void tableHeadClicked(int indexOfCol) {
		switch (indexOfCol) {
		case 0:
		case 1: return;
		case 2:
			super.tableHeadClicked(indexOfCol); break;
		}
	}
	

	@Override
	public Object dataUpdateAt(int indexOfPage, int indexOfCol) {
		// find the entry holding the rank for this row
		int index = 0;
		for (int i = 0; i < names.length; i ++) {
			// Example: table row 0 in set 1 looks for rank 1 and finds it at i 1, so the row shows
			// rank 1, 李四 and 22. If no rank matches, index stays 0.
			if (indexOfPage + 1 != ranks[indexOfCol(2)][i]) continue;
			index = i;
			break;
		}
		
		return indexOfCol == 0 ? String.valueOf(ranks[indexOfCol(2)][index]) :
			   indexOfCol == 1 ? names[index] :
			   indexOfCol == 2 ? String.valueOf(numbers[indexOfCol(2)][index]) :
			   null;
	}
	@Override
	public int dataLength() {
		return names.length;
	}

}
