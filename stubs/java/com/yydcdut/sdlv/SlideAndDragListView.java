// Stand-in for the unserved library SlideAndDragListView (com.yydcdut.sdlv), a ListView whose rows
// slide open to show menu buttons. Here a long press on a row shows its menu buttons in a dialog
// instead, and a tap on a row, also on a clickable view inside it, is reported to
// OnListItemClickListener. No sliding, no dragging.
package com.yydcdut.sdlv;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a row menu (long press) and row taps. Positions given to the listeners count
 * from the first adapter row (header views are not counted).
 */
public class SlideAndDragListView<T> extends ListView {

	public interface OnMenuItemClickListener {
		/**
		 * v is the button picked, itemPosition the row, buttonPosition the button's index among
		 * the menu's buttons of the same direction, direction the button's direction. In the
		 * library the return value tells what the open row does next (0 nothing, 1 slide back);
		 * here the menu dialog is closed before this call, so it is ignored.
		 */
		int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
	}

	public interface OnListItemClickListener {
		void onListItemClick(View v, int position);
	}

	private Menu menu;
	private int touchedPosition = INVALID_POSITION;
	private OnMenuItemClickListener onMenuItemClickListener;
	private OnListItemClickListener onListItemClickListener;

	public SlideAndDragListView(Context context) {
		super(context);
		init();
	}

	public SlideAndDragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		onMenuItemClickListener = listener;
	}

	public void setOnListItemClickListener(OnListItemClickListener listener) {
		onListItemClickListener = listener;
	}

	private void init() {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int row = toRow(position);
				if (row >= 0 && onListItemClickListener != null)
					onListItemClickListener.onListItemClick(view, row);
			}
		});
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int row = toRow(position);
				if (row < 0 || menu == null || menu.items.isEmpty())
					return false;
				showMenu(row);
				return true;
			}
		});
	}

	/**
	 * A tap on a clickable view inside a row (a radio button, say) reaches the row's listener too,
	 * after that view's own click; a plain ListView would only give it to the inner view.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			touchedPosition = position;
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && position == touchedPosition && toRow(position) >= 0) {
			final View row = getChildAt(position - getFirstVisiblePosition());
			if (row != null && onListItemClickListener != null
					&& clickableChildAt(row, (int) ev.getX() - row.getLeft(), (int) ev.getY() - row.getTop())) {
				post(new Runnable() {
					@Override
					public void run() {
						onListItemClickListener.onListItemClick(row, toRow(position));
					}
				});
			}
		}
		return handled;
	}

	private static boolean clickableChildAt(View view, int x, int y) {
		if (!(view instanceof ViewGroup))
			return false;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
					&& y < child.getBottom() && (child.isClickable()
					|| clickableChildAt(child, x - child.getLeft(), y - child.getTop())))
				return true;
		}
		return false;
	}

	/**
	 * The adapter row of a ListView position, or -1 for a header or footer.
	 */
	private int toRow(int position) {
		int row = position - getHeaderViewsCount();
		int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		return row >= 0 && row < rows ? row : -1;
	}

	/**
	 * One full-width button per MenuItem, in the menu's order, on the menu background.
	 */
	private void showMenu(final int row) {
		Context context = getContext();
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.VERTICAL);
		if (menu.itemBackground != null)
			buttons.setBackground(menu.itemBackground.getConstantState() != null
					? menu.itemBackground.getConstantState().newDrawable() : menu.itemBackground);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(buttons).create();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
				getResources().getDisplayMetrics());
		int[] indexInDirection = new int[menu.items.size()];
		for (int i = 0; i < menu.items.size(); i++) {
			final MenuItem item = menu.items.get(i);
			for (int j = 0; j < i; j++) {
				if (menu.items.get(j).direction == item.direction)
					indexInDirection[i]++;
			}
			final int buttonPosition = indexInDirection[i];
			TextView button = new TextView(context);
			button.setText(item.text);
			button.setTextColor(item.textColor);
			button.setGravity(Gravity.CENTER);
			button.setPadding(padding, padding, padding, padding);
			if (item.background != null)
				button.setBackground(item.background.getConstantState() != null
						? item.background.getConstantState().newDrawable() : item.background);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (onMenuItemClickListener != null)
						onMenuItemClickListener.onMenuItemClick(v, row, buttonPosition, item.direction);
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		dialog.show();
	}
}
