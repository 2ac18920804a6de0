/*
 * Base for the app's fragments: it inflates one root view from the layout named by myRootViewRes,
 * keeps it, and calls the onViewCreated(View) hook once, on the first resume after inflation.
 * Static fields lazily hold shared number formatters and an asset typeface. It also offers view
 * lookup, click binding, OK-only alert dialogs (one kind finishes the host activity), date strings
 * and an 11-digit phone check.
 */
package com.zh.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zh.ZHActivity;
import com.zh.huaguan.marketing.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BaseFragment extends Fragment {
	
	public static final int COL_TYPE_NUMBER = 0;
	public static final int COL_TYPE_PERCENT = 1;
	public static final int COL_TYPE_MONEY = 2;
	
	ZHActivity mbsAct;
	View rootView;
	/**
	 * Set on the first onResume that finds a root view, so onViewCreated(View) runs once per
	 * instance however often the fragment resumes.
	 */
	boolean created = false;
	
    /**
     * Built on first use with the default locale of that moment and then shared by every fragment;
     * a later locale change is not picked up.
     */
    private static NumberFormat money_formatter, percent_formatter, number_format;
	
	/**
	 * Rounds to at most two decimals, so 1234.567f prints as 1,234.57 in a locale that groups with
	 * commas.
	 */
	public static String formatNumber(float number){
		if(number_format == null){
			number_format = NumberFormat.getInstance();
			number_format.setMaximumFractionDigits(2);
		}
		return number_format.format(number);
	}
    /**
     * The percent format multiplies by 100 and keeps at least two decimals, so 0.5f gives 50.00%
     * in a locale with a trailing percent sign.
     */
    public static String formatPercent(float number){
		if(percent_formatter == null){
			percent_formatter = NumberFormat.getPercentInstance();
			percent_formatter.setMinimumFractionDigits(2);
		}
    	return percent_formatter.format(number);
    }
    public static String formatMoney(float number){
		if(money_formatter == null){
			money_formatter = NumberFormat.getInstance();
			money_formatter.setGroupingUsed(true);
			money_formatter.setMaximumFractionDigits(2);
		}
    	return money_formatter.format(number);
    }
	
    private static Typeface tf_arial;

	
	/**
	 * The font is read from assets once; later calls ignore the context and return the cached
	 * instance.
	 */
	public static Typeface getTypeface(Context con){
		if(tf_arial == null){
			tf_arial = Typeface.createFromAsset(con.getAssets(), "fonts/arial.ttf");
		}
		return tf_arial;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		if(getActivity() instanceof ZHActivity){
			mbsAct = (ZHActivity) getActivity();
		}
		
		// Inflated only the first time, so a recreated fragment view gets the same root back.
		if(rootView == null){
			rootView = inflater.inflate(myRootViewRes(), container, false);
		}
		if(getArguments() != null && getArguments().containsKey("fragment_title")){
			title = getArguments().getString("fragment_title");
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Running the hook here means subclasses set up views once the fragment is resumed, never
		// twice.
		if(rootView != null && !created){
			created = true;
			onViewCreated(rootView);
		}
	}
	
	private String  title = "";
	
	public String getTitle() {
		return title;
	}
	
	
	public void onViewCreated(View rootView){
	    
	}
	
	/**
	 * Subclasses must return their layout id; this 0 goes straight to the inflater.
	 */
	public int myRootViewRes(){
		return 0;
	}
	
	public View findViewById(int id) {
		// Null until onCreateView has inflated the root.
		return rootView == null ? null : rootView.findViewById(id);
	}
	
	public void bindClick(int id,View.OnClickListener ocl){
		findViewById(id).setOnClickListener(ocl);
	}
	
	public void msgDialogOK(Context context,String msg){
		new AlertDialog.Builder(context)
		.setTitle(msg)
		.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	public void msgDialogOK(Context context,int msg){
		new AlertDialog.Builder(context)
		.setTitle(msg)
		.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	public void msgDialogFinish(Context context,String msg){
		new AlertDialog.Builder(context)
		.setTitle(msg)
		.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity is looked up when the button is pressed, not when the dialog is
				// built.
				getActivity().finish();
			}
		})
		.show();
	}
	public void msgDialogFinish(Context context,int msg){
		new AlertDialog.Builder(context)
		.setTitle(msg)
		.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		})
		.show();
	}
	
	public static String getDateOfCalendar(Calendar calendar){
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy年MM月dd日",Locale.CHINA);
		return dtFormatter.format(calendar.getTime());
	}
	
	public static String getISODateOfCalendar(Calendar calendar){
		SimpleDateFormat dtFormatter = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		return dtFormatter.format(calendar.getTime());
	}
	
	public String checkPhoneEdit(int phoneEditId){
		return checkPhoneEdit((EditText) findViewById(phoneEditId));
	}
	/**
	 * Only a non-empty run of exactly 11 digits passes, such as 12345678901; anything else shows
	 * the error dialog and returns an empty string that callers must test for.
	 */
	public String checkPhoneEdit(EditText phoneEdit){
		String phone = phoneEdit.getText().toString();
		if(TextUtils.isEmpty(phone) || !TextUtils.isDigitsOnly(phone) || phone.length() != 11){
			msgDialogOK(phoneEdit.getContext(), R.string.msg_phone_number_error);
			return "";
		}
		return phone;
	}

}
