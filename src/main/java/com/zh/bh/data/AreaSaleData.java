/*
 * Builds a tree of sales areas in which each node holds achieved figures for several indicators,
 * plus a target and a random float for each indicator. Trees grow through addUnder, which sets
 * parent and level. A node's figures and targets roll up from its children whenever its own value
 * is unset. Nodes can be reached by level-wide index, by pre-order index or by direct index. For
 * ranking, cacheOrderList must run first to fill listOrder for each deeper level; then reorderBy
 * sorts those lists in descending order of the chosen value, and getChildOfLevelInOrder reads
 * them.
 */
package com.zh.bh.data;

import android.util.SparseArray;

import com.so.utils.Utils;
import com.zh.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AreaSaleData {
	private String name;
	private int[] numbers;					//第一个数为第一位业绩,第二个数为第二个业绩...
	public int[][] increase;				//[x][0]第x个指标预计达成总目标
											//[x][1]第x个指标预计浮动额
	public List<AreaSaleData> underAreas;
	private AreaSaleData parent;
	private int level=0;
	
	/**
	 * Below 0 means no ordering has been chosen; orderValueType -1 sorts by the raw figure, any
	 * other value by getIncreasePercentFloat with that j.
	 */
	private int orderValueIndex=-1;
	private int orderValueType=-1;
	/**
	 * Keyed by absolute level; each list holds this node's descendants at that level.
	 */
	public SparseArray<List<AreaSaleData>> listOrder=new SparseArray<List<AreaSaleData>>();
	
	public AreaSaleData(String name,int[] numbers){
		this(name, numbers, 1);
	}
	
	public AreaSaleData(String name,int[] numbers,int times) {
		this(name, numbers, times, 1.0F);
	}

	
	public AreaSaleData(String name, int[] numbers, int times, float flevel) {
		super();
		this.name = name;
		this.numbers = numbers;
		increase=new int[numbers.length][];
		for (int i = 0; i < numbers.length; i++) {
			int[] ss={0,0};
			increase[i]=ss;
			if (numbers[i]>0) {
				if (i==0) {
					// Targets scale by times and flevel, e.g. indicator 1 with times 2 and flevel
					// 1.5 gives 1000*2*1.5=3000; indicators from 2 up use 200000 as the base.
					increase[i][0]=(int)(80*times*flevel);
				}else if (i==1) {
					increase[i][0]=(int)(1000*times*flevel);
				}else{
					increase[i][0]=(int)(200000*times*flevel);
				}
				// If getRandomNum(60) returned 40, a figure of 1000 gets a float of
				// 1000*15/100=150; integer division truncates.
				increase[i][1]=numbers[i]*(Utils.getRandomNum(60)-25)/100;
			}else{
				// Non-positive figures get no target, so increaseOriTotal falls back to the
				// children's sums.
				increase[i][0]=0;
				increase[i][1]=0;
			}
		}
		underAreas = new ArrayList<AreaSaleData>();
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Joins names from the ancestor at level root down to this node with split, e.g. A, B, C at
	 * levels 0 to 2 with root 1 and "-" give "B-C"; when this node sits above root, only its own
	 * name is returned.
	 */
	public String getNameNavBasic(int root,String split){
		String name = null;
		AreaSaleData dad=getParentOfLevel(root);
		if (dad!=null) {
			StringBuffer nambuf=new StringBuffer();
			nambuf.append(dad.getName());
			for (int i = root+1; i <= this.level; i++) {
				dad=getParentOfLevel(i);
				if (dad!=null) {
					nambuf.append(split);
					nambuf.append(dad.getName());
				}else{
					break;
				}
			}
			name=nambuf.toString();
		}else{
			name=getName();
		}
		return name;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Collects descendants level by level in depth-first order and stops at the first empty level.
	 * It recurses only into direct children so that every node builds its own lists, and repeated
	 * calls add no duplicates.
	 */
	public void cacheOrderList(){
		for (int i = level+1;; i++) {
			int count=countOfChildInLevel(i);
			if (count>0) {
				List<AreaSaleData> orderList=listOrder.get(i);
				if (orderList==null) {
					orderList=new ArrayList<AreaSaleData>();
					listOrder.append(i, orderList);
				}
				for (int j = 0; j < count; j++) {
					AreaSaleData now=getChildOfLevel(j, i);
					if (!orderList.contains(now)) {
						orderList.add(now);
					}
					if (i==level+1) {
						now.cacheOrderList();
					}
				}
			}else{
				break;
			}
			
		}
	}
	
	
	/**
	 * Only next's own level is set, so nodes already under next keep their old levels; attach
	 * nodes top-down.
	 */
	public void addUnder(AreaSaleData next){
		underAreas.add(next);
		next.level=this.level+1;
		next.parent=this;
	}
	
	public void addUnder(String[] areas,int[] numbers){
		addUnder(areas, numbers, 1);
	}
	
	/**
	 * Walks the name path, matching names case-insensitively and creating missing nodes. New
	 * intermediate nodes get all-zero figures so their values roll up from their children, and
	 * only a newly created last node receives numbers and flevel.
	 */
	public void addUnder(String[] areas,int[] numbers,float flevel){
		AreaSaleData dad=this;
		for (int i = 0; i < areas.length; i++) {
			AreaSaleData next=dad.getDirectChild(areas[i]);
			if (next==null) {
				if (i==areas.length-1) {
					next=new AreaSaleData(areas[i], numbers,1,flevel);
				}else{
					next=new AreaSaleData(areas[i], new int[3]);
				}
				dad.addUnder(next);
			}
			dad=next;
		}
	}
	
	public AreaSaleData getDirectChild(String name){
		for (AreaSaleData temp : underAreas) {
			if (temp.getName().equalsIgnoreCase(name)) {
				return temp;
			}
		}
		return null;
	}
	
	public AreaSaleData getParent() {
		return parent;
	}
	
	public AreaSaleData getParentOfLevel(int level){
		if (this.level==level) {
			return this;
		}else if (this.level<level||parent==null){
			return null;
		}else{
			return parent.getParentOfLevel(level);
		}
	}
	
	/**
	 * A positive own figure wins; otherwise the children are summed, e.g. a node holding 0 with
	 * children of 30 and 50 returns 80. An index beyond numbers also falls back to the children.
	 */
	public int getNumber(int i){
		int sum = 0;
		if (numbers.length>i&&numbers[i]>0) {
			sum=numbers[i];
		}else if (underAreas.size()>0){
			for (AreaSaleData temp : underAreas) {
				sum+=temp.getNumber(i);
			}
		}
		return sum;
	}
	
	/**
	 * Same roll-up as getNumber, except that any nonzero own value wins, negative values included.
	 */
	private int increaseOriTotal(int i,int j){
		int sum = 0;
		if (increase.length>i&&increase[i].length>j&&increase[i][j]!=0) {
			sum=increase[i][j];
		}else if (underAreas.size()>0){
			for (AreaSaleData temp : underAreas) {
				sum+=temp.increaseOriTotal(i, j);
			}
		}
		return sum;
	}
	
	public int getMyTarget(int i){
		return increaseOriTotal(i, 0);
	}
	
	/**
	 * With j 0 it gives achieved over target, e.g. 800 of 1000 gives 0.8; any other j gives the
	 * summed value over achieved. Float division by zero yields infinity or NaN rather than an
	 * exception.
	 */
	public float getIncreasePercentFloat(int i,int j){
		return j==0?1f*getNumber(i)/increaseOriTotal(i,j):1f*increaseOriTotal(i,j)/getNumber(i);
	}
	
	public String getIncreasePercentStr(int i,int j){
		return BaseFragment.formatPercent(getIncreasePercentFloat(i, j));
	}
	
	
	/**
	 * Counts this node plus every descendant.
	 */
	public int countOfAll(){
		int count = 1;
		if (underAreas.size()==0) {
			return count;
		}else{
			for (AreaSaleData temp : underAreas) {
				count+=temp.countOfAll();
			}
			return count;
		}
	}
	
	/**
	 * Counts leaves; a childless node counts as one.
	 */
	public int countOfEndUnit(){
		int count = 0;
		if (underAreas.size()==0) {
			return 1;
		}else{
			for (AreaSaleData temp : underAreas) {
				count+=temp.countOfEndUnit();
			}
			return count;
		}
	}
	
	public int countOfDirectChild(){
		return underAreas.size();
	}
	
	/**
	 * Counts nodes at an absolute level within this subtree, this node included when it sits at
	 * that level; e.g. a root at level 0 with two children of three each gives 6 for level 2.
	 */
	public int countOfChildInLevel(int level){
		if (this.level==level) {
			return 1;
		}else if (this.level>level||underAreas.size()==0) {
			return 0;
		}else if (this.level==level-1) {
			return underAreas.size();
		}else{
			int count = 0;
			for (AreaSaleData temp : underAreas) {
				count+=temp.countOfChildInLevel(level);
			}
			return count;
		}
	}
	
	/**
	 * Falls back to the tree walk until reorderBy has set an index, or when that level was not
	 * cached; an out-of-range index returns this.
	 */
	public AreaSaleData getChildOfLevelInOrder(int index,int level){
		List<AreaSaleData> orderList=listOrder.get(level);
		if (orderValueIndex<0||orderList==null) {
			return getChildOfLevel(index, level);
		}else if (orderList.size()>index&&index>=0) {
			return orderList.get(index);
		}else{
			return this;
		}
	}
	
	/**
	 * The index counts across subtrees in depth-first order: with children holding 2 and 3 nodes
	 * at that level, index 3 goes to the second child as its index 1. An out-of-range index, or a
	 * level not below this node, returns this.
	 */
	public AreaSaleData getChildOfLevel(int index,int level){
		if (this.level<level) {
			int fromZ = 0;
			for (AreaSaleData temp : underAreas) {
				if (index-fromZ<temp.countOfChildInLevel(level)) {
					return temp.getChildOfLevel(index-fromZ, level);
				}else{
					fromZ+=temp.countOfChildInLevel(level);
				}
			}
			return this;
		}else{
			return this;
		}
	}
	
	public AreaSaleData getChildOfDirect(int index){
		return underAreas.size()>index?underAreas.get(index):null;
	}
	
	/**
	 * Pre-order index with this node at 0: if the first child's subtree has 3 nodes, index 4 is
	 * the second child. An index past the end returns null.
	 */
	public AreaSaleData getChildInAll(int index){
		if (index==0) {
			return this;
		}else{
			int fromZ = 1;
			for (AreaSaleData temp : underAreas) {
				if (fromZ+temp.countOfAll()>index) {
					return temp.getChildInAll(index-fromZ);
				}else{
					fromZ+=temp.countOfAll();
				}
			}
			return null;
		}
	}
	
	public void reorderBy(int valueIndex,int valueType){
		orderValueIndex = valueIndex;
		orderValueType = valueType;
		reorderAllLevel();
	}
	
	private void reorderAllLevel(){
		// Needs cacheOrderList first, since reorderList reads each level's list from listOrder.
		for (int i = level+1;countOfChildInLevel(i)>0; i++) {
			List<AreaSaleData> orderList=listOrder.get(i);
			reorderList(orderList);
		}
	}
	
	private void reorderList(List<AreaSaleData> children){
		for (int i = 0; i < children.size()-1; i++) {
			bubbleSortChild(children,i,orderValueIndex,orderValueType);
		}
	}
	
	/**
	 * Moves the largest value from pos onward to pos: each larger value found is moved there and
	 * the scan restarts at pos. Run for every pos, this sorts the list in descending order.
	 */
	private void bubbleSortChild(List<AreaSaleData> children,int pos,int orderValueIndex,int valueType){
		if (orderValueIndex<0) {
			return;
		}
		float pre = children.get(pos).bubbleValue(orderValueIndex,valueType);
		for (int i = pos; i < children.size(); i++) {
			AreaSaleData temp=children.get(i);
			float next = temp.bubbleValue(orderValueIndex,valueType);
			if (next>pre) {
				children.remove(temp);
				children.add(pos, temp);
				pre = temp.bubbleValue(orderValueIndex,valueType);
				i=pos-1;
			}
		}
	}
	
	private float bubbleValue(int orderValueIndex,int valueType){
		// Type -1 reads this node's own numbers entry, without the roll-up that getNumber applies.
		return valueType==-1?numbers[orderValueIndex]:getIncreasePercentFloat(orderValueIndex, valueType);
	}
	
}
