package com.so.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for a mobile number: each time its text becomes 11 digits, the PhoneNumberSet
 * listener gets that number.
 */
public class PhoneEditText extends EditText {

	/**
	 * Length of a full mobile number, e.g. 13800138000.
	 */
	private static final int PHONE_LENGTH = 11;

	public interface PhoneNumberSet {
		void onPhoneNumberSet(String phone);
	}

	private PhoneNumberSet phoneNumberSet;

	public PhoneEditText(Context context) {
		super(context);
		init();
	}

	public PhoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Null removes the listener. Text already entered does not fire it.
	 */
	public void setPhoneNumberSet(PhoneNumberSet phoneNumberSet) {
		this.phoneNumberSet = phoneNumberSet;
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String phone = s.toString();
				if (phoneNumberSet != null && phone.length() == PHONE_LENGTH && TextUtils.isDigitsOnly(phone))
					phoneNumberSet.onPhoneNumberSet(phone);
			}
		});
	}
}
