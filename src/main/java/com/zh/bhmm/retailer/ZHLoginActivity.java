/*
 * Logs a retailer in from a username and password form, and can save the credentials so the next
 * launch logs in by itself. onCreate wires the buttons. When the auto-login preference is set and
 * both saved values are non-empty, it fills the fields and calls tryLogin at once. tryLogin posts
 * a "UserLogin" request. On a reply whose Msg is "1" it fills Current.user from the JSON, shows a
 * summary dialog and opens ZHMainActivity on confirm. The activity stays on the back stack, and
 * onResume finishes it once Current.reallyExit is set.
 */
package com.zh.bhmm.retailer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.zh.ZHActivity;
import com.zh.bh.data.UserInfo;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHLoginActivity extends ZHActivity
{
	static boolean TestLogin = true;
	EditText edit_username, edit_password;
	CheckBox autoLoginCheckbox;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// ZHMainActivity sets reallyExit on a confirmed double back press and then finishes, which
		// brings this screen back. Clearing the flag before finishing stops a later login screen
		// from closing itself straight away.
		if (Current.reallyExit)
		{
			Current.reallyExit = false;
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhlogin);
		edit_username = (EditText) findViewById(R.id.id_login_username_edit);
		edit_password = (EditText) findViewById(R.id.id_login_password_edit);
		findViewById(R.id.id_login_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tryLogin();
			}
		});
		findViewById(R.id.id_login_forget_pw).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(zhAct, ZHSettingPWResetActivity.class));
			}
		});
		autoLoginCheckbox = (CheckBox) findViewById(R.id.id_login_auto_check);
		// Tapping the label toggles the checkbox as well, which fires the change listener below
		// and saves the preference.
		findViewById(R.id.id_login_auto_check_text).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				autoLoginCheckbox.setChecked(!autoLoginCheckbox.isChecked());
			}
		});
		// The checkbox is set before its listener is attached, so restoring the saved state here
		// does not write the preference again.
		boolean autologin = mPref().getBoolean("autologin", false);
		autoLoginCheckbox.setChecked(autologin);
		autoLoginCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mPref().edit().putBoolean("autologin", isChecked).commit();
			}
		});
		if (autologin)
		{
			String username = mPref().getString("username", "");
			String password = mPref().getString("password", "");
			// Both values must be non-empty. The saved password is blank whenever the box was
			// unchecked at the last login attempt, so auto-login only runs if it was checked then.
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
			{
				edit_username.setText(username);
				edit_password.setText(password);
				tryLogin();
			}
		}
	}

	private void tryLogin()
	{
		final String username = edit_username.getText().toString();
		final String password = edit_password.getText().toString();
		// Only the username is required; an empty password is still sent to the server.
		if (TextUtils.isEmpty(username))
		{
			showSystemAlertDialog("请输入用户名");
		}
		else
		{
			HashMap<String, String> params = BHNetworkOld.basicParamsWithPhone(username);
			// The password is kept only for auto-login, which needs it to log in again.
			mPref().edit().putString("username", username).putString("password", autoLoginCheckbox.isChecked() ? password : "").commit();
			// The password is saved to preferences before it goes into the request, and is saved
			// as empty when auto-login is off.
			params.put("pwd", password);
			Utils.showLoading(zhAct);
			ZHNetwork.sendRequestWithParams(this, params, "UserLogin", new JSonResponse()
			{
				@Override
				public void response(String error, String responseJSon)
				{
					// The loading indicator is dismissed first, on every path, whether the reply
					// is an error or not.
					Utils.dismissLoading();
					if (error != null)
					{
						showAlertToast(error);
					}
					else
					{
						try
						{
							JSONObject json = new JSONObject(responseJSon);
							// Success requires a Msg field equal to "1", ignoring case. A missing
							// Msg or any other value falls through to the failure toast.
							if (json.has("Msg"))
							{
								String result = json.getString("Msg");
								if ("1".equalsIgnoreCase(result))
								{
									Current.userPhone = username;
									Current.user = new UserInfo();
									Current.user.userType = JSonUtils.intFromJSon(json, "UserType");
									Current.user.shopName = JSonUtils.stringFromJSon(json, "ShopName");
									Current.user.userPhone = Current.userPhone;
									Current.user.userName = JSonUtils.stringFromJSon(json, "UserName");
									Current.user.bankName = JSonUtils.stringFromJSon(json, "BankName");
									Current.user.bankAdd = JSonUtils.stringFromJSon(json, "BankAddress");
									Current.user.payCode = JSonUtils.stringFromJSon(json, "PayCode");
									Current.user.cardNo = JSonUtils.stringFromJSon(json, "CardNo");
									Current.user.shopOwner = JSonUtils.stringFromJSon(json, "ShopOwner");
									Current.user.shopAdd = JSonUtils.stringFromJSon(json, "ShopAddress");
									Current.user.customers = JSonUtils.intFromJSon(json, "Customers");
									Current.user.idotCount = JSonUtils.intFromJSon(json, "IdotCount");
									// Posting to the main looper makes the inflate and dialog work
									// run on the UI thread, whatever thread delivers the callback.
									new Handler(getMainLooper()).post(new Runnable()
									{
										@Override
										public void run()
										{
											View tipInfoView = View.inflate(zhAct, R.layout.zh_retailer_login_info, null);
											((TextView) tipInfoView.findViewById(R.id.id_login_info_store_name)).setText(Current.user.shopName);
											((TextView) tipInfoView.findViewById(R.id.id_login_info_acc_name)).setText(Current.user.userName);
											((TextView) tipInfoView.findViewById(R.id.id_login_info_acc_code)).setText(Current.user.userPhone);
											// An empty pay code shows a red notice. Otherwise the
											// masked code is shown followed by the bank address in
											// parentheses.
											if (TextUtils.isEmpty(Current.user.payCode))
											{
												tipInfoView.findViewById(R.id.id_login_info_not_pay_code).setVisibility(View.VISIBLE);
												((TextView) tipInfoView.findViewById(R.id.id_login_info_not_pay_code)).setTextColor(COLOR_AMOUNT_RED);
											}
											else
											{
												tipInfoView.findViewById(R.id.id_login_info_not_pay_code).setVisibility(View.GONE);
												((TextView) tipInfoView.findViewById(R.id.id_login_info_pay_code)).setText(Current.user.getSecretPayCode() + " (" + Current.user.bankAdd + ")");
											}
											((TextView) tipInfoView.findViewById(R.id.id_login_info_point_month)).setText(Integer.toString(Current.user.idotCount));
											// The dialog cannot be cancelled, so the confirm
											// button is the only way on to the main screen.
											new AlertDialog.Builder(zhAct).setView(tipInfoView).setCancelable(false).setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															startActivity(new Intent(zhAct, ZHMainActivity.class));
															// Clear the login fields shortly after leaving this screen
															new Handler().postDelayed(new Runnable()
															{
																@Override
																public void run()
																{
																	// The fields are cleared one second later, while the
																	// main screen covers this one, so both are blank
																	// when the user comes back with the back button.
																	edit_username.setText("");
																	edit_password.setText("");
																}
															}, 1000);
														}
													}).show();
										}
									});
									// Returning here skips the failure toast below, which every
									// non-success reply reaches.
									return;
								}
							}
							showAlertToast("登录失败");
						}
						catch (JSONException e)
						{
							// A reply that is not valid JSON ends in a generic error toast rather
							// than a crash.
							e.printStackTrace();
							showAlertToast("未知错误");
						}
					}
				}
			});
		}
	}
}
