/*
 * Lets a logged-in retailer change their password. One fragment collects the current password and
 * the new one twice, checks them locally, then posts them to the "updatePwd" request on top of the
 * phone-based base parameters. The callback parses the JSON reply and treats only a "Msg" of "1"
 * as success, which shows a dialog that exits; every other outcome ends in a toast.
 */
package com.zh.bhmm.retailer;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.so.network.JSonResponse;
import com.so.utils.Utils;
import com.zh.ZHActivityModel;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHSettingPWMDFEditActivity extends ZHActivityModel {
    /**
     * The only page of this screen. It is held in a field, so viewFragment returns the same
     * instance on every call.
     */
    BaseFragment fragment = new BaseFragment() {
        EditText edit_pw_1, edit_pw_2, edit_pw_3;

        @Override
        public int myRootViewRes() {
            return R.layout.zh_retailer_setting_password_modify;
        }

        @Override
        public void onViewCreated(View rootView) {
            super.onViewCreated(rootView);
            bindClick(R.id.id_button_pw_mdf_confirm, ocl);
            // In order, the three fields hold the current password, the new password and its
            // confirmation; the click listener reads them by these names.
            edit_pw_1 = (EditText) findViewById(R.id.id_pw_mdf_1);
            edit_pw_2 = (EditText) findViewById(R.id.id_pw_mdf_2);
            edit_pw_3 = (EditText) findViewById(R.id.id_pw_mdf_3);

        }

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (R.id.id_button_pw_mdf_confirm == v.getId()) {
                    String pwdOri = edit_pw_1.getText().toString();
                    String pwd1 = edit_pw_2.getText().toString();
                    String pwd2 = edit_pw_3.getText().toString();
                    // The checks run in order and stop at the first failure, so one tap shows at
                    // most one toast. The server is contacted only when all three fields are
                    // filled and the two new entries match exactly, using case-sensitive equals.
                    if (TextUtils.isEmpty(pwdOri)) {
                        Utils.toastShort(zhAct, R.string.label_pw_mdf_1);
                    } else if (TextUtils.isEmpty(pwd1)) {
                        Utils.toastShort(zhAct, R.string.label_pw_mdf_2);
                    } else if (TextUtils.isEmpty(pwd2)) {
                        Utils.toastShort(zhAct, R.string.label_pw_mdf_2);
                    } else if (!pwd1.equals(pwd2)) {
                        Utils.toastShort(zhAct, R.string.msg_pw_mismatch);
                    } else {
                        // The request carries the stored phone plus oldpwd and newpwd. The loading
                        // indicator shown below is dismissed first thing in the callback, whatever
                        // the outcome.
                        HashMap<String, String> map = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
                        map.put("oldpwd", pwdOri);
                        map.put("newpwd", pwd1);
                        Utils.showLoading(zhAct);
                        ZHNetwork.sendRequestWithParams(zhAct, map, "updatePwd", new JSonResponse() {
                            @Override
                            public void response(String error, String responseJSon) {
                                Utils.dismissLoading();
                                // A non-null error from the network layer is shown as it is, and
                                // the body is not parsed.
                                if (error != null) {
                                    Utils.toastShort(zhAct, error);
                                } else {
                                    try {
                                        JSONObject json = new JSONObject(responseJSon);
                                        if (json.has("Msg")) {
                                            String result = json.getString("Msg");
                                            // Case is ignored, but the value must be "1". For
                                            // example, a "Msg" of "0" or a reply with no "Msg" key
                                            // both fall through to the failure toast.
                                            if ("1".equalsIgnoreCase(result)) {
                                                // succeed
                                                showSystemAlertDialogExit("密码修改成功，请牢记新密码。");
                                                // Returning here skips the failure toast below.
                                                return;
                                            }

                                        }
                                        Utils.toastShort(zhAct, "密码修改失败");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Utils.toastShort(zhAct, "未知错误");
                                    }
                                }

                            }
                        });
                    }
                }
            }
        };
    };

    @Override
    public int viewCount() {
        return 1;
    }

    @Override
    public String viewTitle(int index) {
        return getString(R.string.title_me_pw_mdf);
    }

    @Override
    public BaseFragment viewFragment(int index) {
        return fragment;
    }
}
