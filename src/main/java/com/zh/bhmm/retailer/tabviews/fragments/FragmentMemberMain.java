/*
 * Member entry screen with a phone field and three buttons for points, exchange and registration.
 * Each time the screen resumes, it clears the field and the scanned-product list, then re-attaches
 * the text watcher after a delay. When the text reaches 11 characters, the watcher looks up the
 * member. It then offers registration for an unregistered number, or says the member can exchange
 * points directly. The buttons open the scan, exchange and register screens, passing the typed
 * number along where needed.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.so.utils.Utils;
import com.zh.bh.data.MemberInfo;
import com.zh.bh.data.PointProduct;
import com.zh.bhmm.retailer.Current;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.ScanMethods;
import com.zh.bhmm.retailer.ZHMemberExchangeActivity;
import com.zh.bhmm.retailer.ZHMemberRegisterActivity;
import com.zh.fragments.BaseFragment;

public class FragmentMemberMain extends BaseFragment {

	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_member_main;
	}

	EditText phoneEdit;

	@Override
	public void onResume() {
		super.onResume();

		phoneEdit.setText("");

		// Clears the scan list keyed 0, the same key passed to ScanMethods.gotoScan, so a new
		// session starts without earlier scans.
		if (PointProduct.listScanProducts(0).size() > 0) {
			PointProduct.clearScanProducts(0);
		}

		// The text watcher is attached 300 ms after the field is cleared, so the reset does not
		// trigger a member lookup. onPause removes it again, and it is removed before it is added,
		// so a pause within the delay never leaves it attached twice.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				phoneEdit.removeTextChangedListener(tw);
				phoneEdit.addTextChangedListener(tw);
			}
		}, 300);
	}

	@Override
	public void onPause() {
		super.onPause();

		phoneEdit.removeTextChangedListener(tw);
	}

	View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.id_member_oper_point == v.getId()) {
				// A partial number clears the current member, so the next screen does not act on a
				// member found earlier. With 11 or more characters the current member is left as
				// is.
				if (phoneEdit.getText().toString().length() < 11) {
					Current.clearCurrentMember();
				}
				ScanMethods.gotoScan(getActivity(), 0, phoneEdit
						.getText().toString());

			} else if (R.id.id_member_oper_exchange == v.getId()) {
				if (phoneEdit.getText().toString().length() < 11) {
					Current.clearCurrentMember();
				}
				startActivity(new Intent(v.getContext(),
						ZHMemberExchangeActivity.class));
			} else if (R.id.id_member_oper_register == v.getId()) {
				// The number is handed over in a static field rather than an Intent extra.
				ZHMemberRegisterActivity.phoneNumber = phoneEdit.getText().toString();
				startActivity(new Intent(getActivity(),
						ZHMemberRegisterActivity.class));
			}
		}
	};

	TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {

			// The lookup runs only when the text is exactly 11 characters long, and the keyboard
			// is hidden at the same time. Shorter or longer text does nothing.
			if (s.toString().length() == 11) {
				Current.initMember(getActivity(), s.toString(),
						new Current.MemberValidResult() {
							@Override
							public void memberValid(String error,
									final MemberInfo member) {
								if (member != null) {
									// Posting to the main looper makes the dialog work run on the
									// UI thread, whichever thread delivers the callback.
									new Handler(getActivity().getMainLooper())
											.post(new Runnable() {
												@Override
												public void run() {
													// A returned member with an empty phone is treated
													// as unregistered and gets a dialog offering
													// registration. Otherwise a message says the member
													// can exchange points directly.
													if (TextUtils
															.isEmpty(member.phone)) {

														new AlertDialog.Builder(
																getActivity())
																.setTitle("提示")
																.setMessage(
																		"该手机号码尚未注册，是否为其注册？")
																.setNegativeButton(
																		R.string.button_cancel,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {

																			}
																		})
																.setPositiveButton(
																		R.string.button_ok,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// The registration screen gets the number both
																				// through the static field and as the placeholdphone
																				// extra.
																				ZHMemberRegisterActivity.phoneNumber = phoneEdit.getText().toString();
																				startActivity(new Intent(
																						getActivity(),
																						ZHMemberRegisterActivity.class)
																						.putExtra(
																								"placeholdphone",
																								s.toString()));
																			}
																		})
																.show();
													} else {
														msgDialogOK(
																getActivity(),
																"该会员已经注册，可以直接积分兑换");
													}
												}
											});
								} else {
									Utils.toastShort(getActivity(), error);
								}
							}
						});
				Utils.hideInputSoft(phoneEdit);
			}
		}
	};

	@Override
	public void onViewCreated(View rootView) {
		super.onViewCreated(rootView);

		phoneEdit = (EditText) findViewById(R.id.id_member_phone_edit);

		// Hands the banner image and broadcast text views to Current.
		Current.setBannerImage((ImageView) findViewById(R.id.id_member_main_image_banner));
		Current.setBroadcastTextView((TextView) findViewById(R.id.id_main_broadcast_text));

		bindClick(R.id.id_member_oper_point, ocl);
		bindClick(R.id.id_member_oper_exchange, ocl);
		bindClick(R.id.id_member_oper_register, ocl);
	}
}
