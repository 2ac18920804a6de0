/*
 * Expandable-list adapter that binds each group and child row from a map of values: the i-th key
 * in a from array fills the view whose id is the i-th entry of the matching to array. getGroupView
 * and getChildView inflate the layout when no recycled view is given. They then call bindGroupView
 * or bindChildView, which walk those pairs and pass each value to bindViewAndData, where the
 * value's type decides how it is applied. Group rows can also show an expand/fold indicator image,
 * enabled through the public resource id fields.
 */
package com.so.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.so.utils.ULog;

import java.util.List;
import java.util.Map;

public class MyExpandAdapter extends SimpleExpandableListAdapter {

    /**
     * Indicator drawables for a collapsed group, an expanded group and a group with no children.
     * The indicator is applied only when expandIdExpand, expandIdFold and expandImageResId are all
     * non-zero.
     */
    public int expandIdExpand = 0;
    public int expandIdFold = 0;
    public int expandIdDisable = 0;
    public int expandImageResId = 0;

    /**
     * References to the constructor arguments; the overridden methods below read the data and
     * layouts from these fields directly.
     */
    Context mContext;
    List<? extends Map<String, ?>> mGroupData;
    int mGroupLayout;
    String[] mGroupFrom;
    int[] mGroupTo;

    List<? extends List<? extends Map<String, ?>>> mChildData;
    int mChildLayout;
    String[] mChildFrom;
    int[] mChildTo;

    public MyExpandAdapter(Context context, List<? extends Map<String, ?>> groupData,
                           int groupLayout, String[] groupFrom, int[] groupTo,
                           List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
                           String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);

        mContext = context;
        mGroupData = groupData;
        mGroupLayout = groupLayout;
        mGroupFrom = groupFrom;
        mGroupTo = groupTo;
        mChildData = childData;
        mChildLayout = childLayout;
        mChildFrom = childFrom;
        mChildTo = childTo;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent){

        if(view == null) {
            view = View.inflate(mContext, mGroupLayout, null);
            return bindGroupView(groupPosition, isExpanded, view);
        }
        else {
            return bindGroupView(groupPosition, isExpanded, view);
        }

    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Out-of-range positions give null instead of throwing.
        return groupPosition >= 0 && groupPosition < mGroupData.size() ? mGroupData.get(groupPosition) : null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group position with no child list reports 0 children.
        return groupPosition >= 0 && groupPosition < mChildData.size() ? mChildData.get(groupPosition).size() : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {

        if(view == null) {
            view = View.inflate(mContext, mChildLayout, null);
            return bindChildView(groupPosition, childPosition, isLastChild, view);
        }
        else {
            return bindChildView(groupPosition, childPosition, isLastChild, view);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so child ids repeat across groups: the first child of every
        // group has id 0. This matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Null unless both the group index and the child index are within range.
        return  groupPosition >= 0 && groupPosition < mChildData.size() ? childPosition >= 0 && childPosition < mChildData.get(groupPosition).size() ? mChildData.get(groupPosition).get(childPosition) : null : null;
    }

    public View bindGroupView(int groupPosition, boolean isExpanded, View view) {

        // With 3 children, an expanded group shows expandIdFold and a collapsed one shows
        // expandIdExpand; with 0 children it shows expandIdDisable. An exception from a missing
        // child list is caught and printed, leaving the image as it was.
        if(expandIdExpand != 0 && expandIdFold != 0 && expandImageResId != 0) {
            View imageExpand = view.findViewById(expandImageResId);
            if (imageExpand instanceof ImageView) {

                try {
                    if(mChildData.get(groupPosition).size() == 0) {

                        ((ImageView)imageExpand).setImageResource(expandIdDisable);

                    }
                    else {

                        ((ImageView)imageExpand).setImageResource(isExpanded ? expandIdFold : expandIdExpand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Map<?, ?> dataSet = mapFromObj(getGroup(groupPosition));
        // Example: groupFrom {"name","icon"} with groupTo {a, b} puts the "name" value into view a
        // and the "icon" value into view b. Ids not found in the row are skipped.
        for (int i = 0; i < mGroupTo.length; i++) {
            final View v = view.findViewById(mGroupTo[i]);
            if (v != null) {
                Object obj = dataSet.get(mGroupFrom[i]);
                // An absent or null value hides the view but keeps its space. Otherwise the view
                // is made visible first, which undoes a GONE left on a recycled row.
                if(obj == null) {

                    v.setVisibility(View.INVISIBLE);
                }
                else {

                    v.setVisibility(View.VISIBLE);
                    bindViewAndData(v, obj);
                }
            }
        }

        // The row's selected state follows expansion, so a selector background can style open
        // groups.
        view.setSelected(isExpanded);

        return view;
    }

    public View bindChildView(int groupPosition, int childPosition, boolean isLastChild, View view) {

        Map<?, ?> dataSet = mapFromObj(getChild(groupPosition, childPosition));
        for (int i = 0; i < mChildTo.length; i++) {
            final View v = view.findViewById(mChildTo[i]);
            if (v != null) {
                Object obj = dataSet.get(mChildFrom[i]);
                if(obj == null) {

                    v.setVisibility(View.INVISIBLE);
                }
                else {

                    v.setVisibility(View.VISIBLE);
                    bindViewAndData(v, obj);
                }
            }
        }

        return view;
    }

    /**
     * Applies one value by its type. Integer 0 hides the view (GONE); any other Integer is a
     * drawable id for an ImageView or a string resource id for a TextView. A String sets text, or
     * loads an image address into an ImageView. A Boolean checks a CompoundButton, a Bitmap fills
     * an ImageView, and an OnClickListener is attached. Values whose type does not fit the view
     * are ignored.
     */
    private void bindViewAndData(View v, Object obj) {
        if (obj instanceof Integer) {
            // obj == 0?
            if ((int) obj == 0) {

                v.setVisibility(View.GONE);
            } else if (v instanceof ImageView) {

                ((ImageView) v).setImageResource((int) obj);
            } else if (v instanceof TextView) {

                ((TextView) v).setText(v.getContext().getString((int) obj));
            }
        } else if (obj instanceof String) {

            if (v instanceof TextView) {

                ((TextView) v).setText((String) obj);
            }

            else if (v instanceof ImageView) {

                ImageView imgV = (ImageView) v;
                String uri = (String) obj;
                // Strings not starting with http leave the ImageView unchanged. For a web address,
                // the URL is also set as the content description, and Glide loads it
                // center-cropped with the app icon as placeholder.
                if (uri.startsWith("http")) {
                    imgV.setContentDescription(uri);

                    ULog.debug("start load expand image " + uri);
                    Glide.with(imgV.getContext()).load(uri)
                            .placeholder(v.getContext().getApplicationInfo().icon)
                            .centerCrop().crossFade()
                            .into(imgV);

                }
            }
        } else if (obj instanceof Boolean) {

            if (v instanceof CompoundButton) {

                ((CompoundButton) v).setChecked((Boolean) obj);
            }
        } else if (obj instanceof Bitmap) {

            if (v instanceof ImageView) {

                ((ImageView) v).setImageBitmap((Bitmap) obj);
            }

        } else if (obj instanceof View.OnClickListener) {

            v.setOnClickListener((View.OnClickListener) obj);

            // fire the click as soon as the finger goes down
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN is consumed, using the result of performClick; every other
                    // action returns false and goes on to the view's own touch handling.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            return v.performClick();

                        default:
                            return false;
                    }
                }

            });
        }
    }

    /**
     * Returns null for anything that is not a Map, including the null that getGroup or getChild
     * returns for an out-of-range position.
     */
    private Map<?,?> mapFromObj(Object obj) {

        return obj instanceof Map ? (Map<?, ?>) obj : null;
    }
}
