/*
 * SimpleAdapter variant that binds each list row from a map of values, pairing the i-th from key
 * with the i-th to view id and using each value's type to decide how to apply it. getView and
 * getDropDownView both go through createViewFromResource, which reuses the recycled view when
 * there is one, and both use the same layout. Strings shown in text views are parsed as HTML.
 */
package com.so.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

public class MyListViewAdapter extends SimpleAdapter {

    public int ui_type = 0;

    private int[] mTo;
    private String[] mFrom;
    private List<? extends Map<String, ?>> mData;

    private LayoutInflater mInflater;

    private int mDropDownResource;
    private int mResource;

    public MyListViewAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                          int[] to) {
        super(context, data, resource, from, to);
        mTo = to;
        mFrom = from;
        mData = data;
        mDropDownResource = resource;
        mResource = resource;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /**
     * Inflates with the parent for layout params but without attaching, since the list attaches
     * the returned view itself.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        bindView(position, view);

        return view;
    }

    private void bindView(int position, View view) {

        // Positions past the end of the data and null row maps leave the view as it was recycled.
        if(mData.size() > position) {
            final Map<String, ?> dataSet = mData.get(position);
            if (dataSet == null) {
                return;
            }

            for (int i = 0; i < mTo.length; i++) {
                final View v = view.findViewById(mTo[i]);
                // Only keys present in the row map are bound, so a view whose key is missing keeps
                // whatever a recycled row put there. A key mapped to null is made visible but
                // binds nothing.
                if (v != null && dataSet.containsKey(mFrom[i])) {

                    // Visibility is reset before binding, so a GONE from an earlier Integer 0 on a
                    // recycled view is undone.
                    v.setVisibility(View.VISIBLE);
                    final Object obj = dataSet.get(mFrom[i]);
                    // Integer 0 hides the view entirely; a non-zero Integer is a drawable id for
                    // an ImageView or a string resource id for a TextView.
                    if (obj instanceof Integer) {

                        // if obj == 0?
                        if ((int) obj == 0) {
                            v.setVisibility(View.GONE);
                        } else if (v instanceof ImageView) {

                            ((ImageView) v).setImageResource((int) obj);
                        } else if (v instanceof TextView) {

                            ((TextView) v).setText(v.getContext().getString((int) obj));
                        }
                    } else if (obj instanceof String) {

                        if (v instanceof TextView) {
                            // Text goes through Html.fromHtml, so "<b>Hi</b>" shows as a bold Hi
                            // and a literal "<" must be escaped.
                            String string = (String) obj;
                            ((TextView) v).setText(Html.fromHtml(string));
                        } else if (v instanceof ImageView) {
                            ImageView imgV = (ImageView) v;
                            String uri = (String) obj;
                            // Only values starting with http are loaded, through Glide with the
                            // app icon as placeholder and center-crop; other strings leave the
                            // image unchanged.
                            if (uri.startsWith("http")) {
                                imgV.setContentDescription(uri);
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

                                // Only the down event is consumed, using the performClick result;
                                // other actions return false.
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
            }
        }
    }
}
