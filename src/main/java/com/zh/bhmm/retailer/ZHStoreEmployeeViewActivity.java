/*
 * Form that adds a clerk, edits a clerk, or edits the signed-in user's own profile. The mode comes
 * from shared state: a null Current.employeeEditing means add, and Current.isSelf means own
 * profile. onViewCreated hides the password rows when editing, fills the name and locks the phone.
 * updateClerk validates the input and sends one of three requests: "updateInfo" for self,
 * "addClerk" with a password, or "updateClerk". When the response carries a "Msg" of "1", it
 * writes the new name back into Current and shows an exit dialog. onDestroy clears Current.isSelf
 * so the next opening starts in clerk mode.
 */
package com.zh.bhmm.retailer;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.utils.Utils;
import com.zh.ZHActivityModel;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHStoreEmployeeViewActivity extends ZHActivityModel {
	
	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		// The own-profile title is used when the list screen matched the tapped row to the user's
		// phone.
		return Current.isSelf ? getString(R.string.title_me_info) : getString(R.string.store_oper_employee_mgr);
    }

	@Override
	public BaseFragment viewFragment(int index) {
		return fragment;
    }
	
	BaseFragment fragment = new BaseFragment() {
		EditText emplNameEdit;
		EditText emplPhoneEdit;
		EditText emplPWD1Edit, emplPWD2Edit;
		RadioGroup rg;

        @Override
        public int myRootViewRes() {
            return R.layout.zh_retailer_store_employee_add;
        }

        @Override
        public void onViewCreated(View rootView) {
            super.onViewCreated(rootView);

            emplNameEdit = (EditText) findViewById(R.id.id_store_employee_name_edit);
            emplPhoneEdit = (EditText) findViewById(R.id.id_store_employee_phone_edit);

            emplPWD1Edit = (EditText) findViewById(R.id.id_store_employee_pwd1_edit);
            emplPWD2Edit = (EditText) findViewById(R.id.id_store_employee_pwd2_edit);
            rg = (RadioGroup) findViewById(R.id.id_employee_enable_check);

            // Recomputed again in updateClerk from Current, not captured from this method.
            final boolean isAddEmployee = Current.employeeEditing == null;

            // Passwords are only sent when adding, so their parent rows are hidden in both edit
            // modes.
            if(!isAddEmployee) {
            	((View)emplPWD1Edit.getParent()).setVisibility(View.GONE);
            	((View)emplPWD2Edit.getParent()).setVisibility(View.GONE);
            	emplNameEdit.setText(Current.employeeEditing.name);
            	// Places the cursor after the existing name.
            	emplNameEdit.setSelection(Current.employeeEditing.name.length());
            	// The phone cannot be changed because it is sent as the identity of the clerk or
            	// user.
            	emplPhoneEdit.setEnabled(false);
            	emplPhoneEdit.setText(Current.employeeEditing.phone);
            	if(Current.isSelf) {
            		//编辑个人资料：修改标签并隐藏启用/停用选项
            		((TextView)findViewById(R.id.id_setting_me_label_name)).setText(R.string.label_setting_acc_name);
            		((TextView)findViewById(R.id.id_setting_me_label_phone)).setText(R.string.label_setting_phone);
            		// In self mode the group is forced to enabled and then hidden; "isuse" is not
            		// sent in that mode anyway.
            		rg.check(checkId(true));
            		((View)rg.getParent()).setVisibility(View.GONE);
            	} else {
            		// Preselects the clerk's current enabled state.
            		rg.check(checkId(Current.employeeEditing.isUse));
            	}
            }

            // Both buttons share one listener that dispatches by view id.
            bindClick(R.id.id_button_employee_view_confirm, clickListener);
    		bindClick(R.id.id_button_employee_view_cancel, clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (R.id.id_button_employee_view_confirm == v.getId()) {
                    updateClerk();
                } else if (R.id.id_button_employee_view_cancel == v.getId()) {
					getActivity().finish();
                }
            }
        };

        public void updateClerk() {
        	// Phone is checked before name; each failure shows a toast and returns before any
        	// request is made.
        	String phone = emplPhoneEdit.getText().toString();
        	if(TextUtils.isEmpty(phone)) {
        		ZHStoreEmployeeViewActivity.this.showAlertToast("手机号不能留空");
        		return;
        	}
        	final String name = emplNameEdit.getText().toString();
        	if(TextUtils.isEmpty(name)) {
        		ZHStoreEmployeeViewActivity.this.showAlertToast("店员姓名不能留空");
        		return;
        	}

        	final boolean isAddEmployee = Current.employeeEditing == null;

        	HashMap<String, String> data = BHNetworkOld.basicParams();

        	// Default request for self mode; the clerk branches overwrite it.
        	String api = "updateInfo";
        	if(Current.isSelf) {
        		data.put("phone", phone);
        		data.put("name", name);
        		data.put("shopaddress", "");
        	} else {
        		data.put("keeperphone", Current.userPhone);
	        	data.put("clerkphone", phone);
	        	data.put("name", name);
	        	// "1" when the enabled radio button is checked, else "0".
	        	data.put("isuse", isChecked() ? "1" : "0");

				if(isAddEmployee) {
					api = "addClerk";
					String pwd = emplPWD1Edit.getText().toString();
					// The password needs at least 6 characters, so "12345" is rejected; the second
					// field must then match it exactly.
					if(TextUtils.isEmpty(pwd) || pwd.length() < 6) {
						ZHStoreEmployeeViewActivity.this.showAlertToast("密码不能为空，且最不少于6位");
						return;
					}
					if(!pwd.equals(emplPWD2Edit.getText().toString())) {
						ZHStoreEmployeeViewActivity.this.showAlertToast("两次输入的密码不一致");
						return;
					}
					data.put("pwd", pwd);
	        	} else {
	        		api = "updateClerk";
	        	}
        	}

            // The loading indicator appears only after every validation has passed.
            Utils.showLoading(ZHStoreEmployeeViewActivity.this.zhAct);

    		ZHNetwork.sendRequestWithParams(ZHStoreEmployeeViewActivity.this.zhAct, data, api, new JSonResponse() {
    			@Override
    			public void response(String error, String responseJSon) {
                    Utils.dismissLoading();
                    if (error != null) {
                    	Utils.toastShort(ZHStoreEmployeeViewActivity.this.zhAct, error);
                    	return;
                    }
                    JSONObject json;
                    try {
						json = new JSONObject(responseJSon);
						if (json.has("Msg")) {
							String result = json.getString("Msg");
							// Success requires a "Msg" equal to "1" (compared case-insensitively).
							if ("1".equalsIgnoreCase(result)) {//更新成功
								if(Current.isSelf) {
									// -----------更新最新的用户信息
									Current.user.userName = name;
									ZHStoreEmployeeViewActivity.this.showSystemAlertDialogExit("资料更新成功！");
								} else {
	            					if(isAddEmployee) {
	            						ZHStoreEmployeeViewActivity.this.showSystemAlertDialogExit("店员添加成功！");
	            					} else {
	            						// Updates the shared EmployeeData object in place; the
	            						// list screen also reloads from the server when it
	            						// resumes.
	            						Current.employeeEditing.name = name;
	                					//只有当此项发生改变才需要修改
	                					if(isChecked() != Current.employeeEditing.isUse) {
	                						Current.employeeEditing.isUse = isChecked();
	                					}
	            						ZHStoreEmployeeViewActivity.this.showSystemAlertDialogExit("店员资料修改成功！");
	            					}
								}
								// Skips the failure handling below.
								return;
							}
						}
						// Reached when "Msg" is missing or not "1": self mode still stores the
						// name in Current.user and shows an exit dialog, while clerk modes show a
						// toast and leave the form open.
						if(Current.isSelf) {
							// -----------更新最新的用户信息
							Current.user.userName = name;
							ZHStoreEmployeeViewActivity.this.showSystemAlertDialogExit("资料更新失败！");
						} else {
	            			if(isAddEmployee) {
	            				ZHStoreEmployeeViewActivity.this.showAlertToast("店员添加失败！");
	            			} else {
	            				ZHStoreEmployeeViewActivity.this.showAlertToast("店员资料修改失败！");
	            			}
						}
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						// A response that is not valid JSON produces a generic toast.
						ZHStoreEmployeeViewActivity.this.showAlertToast("未知错误");
					}
                }
            });
        }

        //----------------------------------------------------------------------------------------------
        // ----------------------------------------------启用或停用店员---------------------------------
        //----------------------------------------------------------------------------------------------
        
        public int checkId(boolean enable) {
        	// Maps an enabled flag to the matching radio button id.
        	return enable ? R.id.id_employee_enable : R.id.id_employee_disable;
        }
        
        public boolean isChecked() {
        	// Returns false while rg is null, before the view has been created.
        	return rg != null && rg.getCheckedRadioButtonId() == R.id.id_employee_enable;
        }

    };
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	// Runs however the screen closes, so a later add or clerk edit does not inherit
    	// own-profile mode.
    	Current.isSelf = false;
    }
}
