/*
 * Resets a forgotten password with an SMS code in two steps that share the static timestamp
 * smsCashSent. Tapping the code button checks for an 11-character phone and a 120-second cooldown,
 * then requests "getIdentifyingCode"; on success it records the send time and locks the phone
 * field. Tapping confirm refuses to go on until a code has been sent, then validates the code and
 * the new password and posts phone, code and newpwd to "resetUserPwd". A successful reset sets the
 * timestamp back to -1, so another reset needs a fresh code.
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

public class ZHSettingPWResetActivity extends ZHActivityModel {
    /**
     * Send time of the last successful code request in epoch milliseconds, or -1 when no code is
     * pending. It is static, so it outlives this screen and is shared by every instance of it.
     */
    public static long smsCashSent = -1;
    /**
     * Minimum gap between two code requests, compared against whole elapsed seconds in
     * sendCashSms.
     */
    public static final int SMS_SENT_TIME_ELAPSE = 120;//seconds
    BaseFragment fragment = new BaseFragment() {
        // In order: the phone number, the new password, its confirmation and the SMS code.
        EditText edit_phone, edit_pw_2, edit_pw_3, edit_smsCode;

        @Override
        public int myRootViewRes() {
            return R.layout.zh_retailer_setting_password_reset;
        }

        @Override
        public void onViewCreated(View rootView) {
            super.onViewCreated(rootView);
            bindClick(R.id.id_button_pw_mdf_confirm, ocl);
            bindClick(R.id.id_button_get_sms_code, ocl);
            edit_phone = (EditText) findViewById(R.id.id_user_phone_edit);
            edit_smsCode = (EditText) findViewById(R.id.id_user_sms_code_edit);
            edit_pw_2 = (EditText) findViewById(R.id.id_pw_mdf_2);
            edit_pw_3 = (EditText) findViewById(R.id.id_pw_mdf_3);

        }

        // One listener serves both buttons and picks the action by view id.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (R.id.id_button_pw_mdf_confirm == v.getId()) {
                    resetPWD();
                } else if (R.id.id_button_get_sms_code == v.getId()) {
                    sendCashSms();
                }
            }
        };

        public void resetPWD() {
            // A negative value means no code has been sent yet, or the last reset already used it,
            // so nothing is requested.
            if (smsCashSent < 0) {
                showAlertToast("请先发送短信验证码。");
                return;
            }
            String identcode = edit_smsCode.getText().toString();
            if (TextUtils.isEmpty(identcode)) {
                showAlertToast("请先输入验证码。");
                return;
            }
            String pwd = edit_pw_2.getText().toString();
            // Rejects empty input and anything under 6 characters; for example, "12345" is
            // refused.
            if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                showAlertToast("密码不能为空，且最不少于6位");
                return;
            }
            String pwd2 = edit_pw_3.getText().toString();
            if (!pwd.equals(pwd2)) {
                showAlertToast("两次输入的密码不一致");
                return;
            }


            // The phone is read from the field again. After a successful code send that field is
            // disabled, so it still holds the number the code went to.
            HashMap<String, String> map = BHNetworkOld.basicParamsWithPhone(edit_phone.getText().toString());
            map.put("code", identcode);
            map.put("newpwd", pwd);
            Utils.showLoading(zhAct);
            ZHNetwork.sendRequestWithParams(zhAct, map, "resetUserPwd", new JSonResponse() {
                @Override
                public void response(String error, String responseJSon) {
                    Utils.dismissLoading();
                    if (error != null) {
                        Utils.toastShort(zhAct, error);
                    } else {
                        try {
                            JSONObject json = new JSONObject(responseJSon);
                            if (json.has("Msg")) {
                                String result = json.getString("Msg");
                                if ("1".equalsIgnoreCase(result)) {
                                    // succeed
                                    showSystemAlertDialogExit("密码重设成功，请牢记新密码。");
                                    // Clearing the timestamp means another reset needs a new code.
                                    // It also lifts the cooldown at once, because -1 makes the
                                    // elapsed time huge.
                                    smsCashSent = -1;
                                    return;
                                }

                            }
                            Utils.toastShort(zhAct, "密码重设失败");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utils.toastShort(zhAct, "未知错误");
                        }
                    }

                }
            });
        }

        public void sendCashSms() {
            String phone = edit_phone.getText().toString();
            // Only the length is checked, so any 11 characters pass, whether or not they are
            // digits.
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                showAlertToast("请先11位有效手机号码");
            } else {
                //check last sent
                int timePast = (int) ((System.currentTimeMillis() - smsCashSent) / 1000);
                if (timePast < SMS_SENT_TIME_ELAPSE) {
                    showAlertToast(String.format("两次短信发送间隔不能少于%d秒。请等待%d秒再发送。", SMS_SENT_TIME_ELAPSE, SMS_SENT_TIME_ELAPSE-timePast));
                    return;
                }
                HashMap<String, String> params = BHNetworkOld.basicParamsWithPhone(phone);
                Utils.showLoading(zhAct);
                ZHNetwork.sendRequestWithParams(zhAct, params, "getIdentifyingCode", new JSonResponse() {
                    @Override
                    public void response(String error, String responseJSon) {
                        Utils.dismissLoading();
                        if (error != null) {
                            Utils.toastShort(zhAct, error);
                        } else {
                            try {
                                JSONObject json = new JSONObject(responseJSon);
                                if (json.has("Msg")) {
                                    String result = json.getString("Msg");
                                    if ("1".equalsIgnoreCase(result)) {
                                        // succeed
                                        postRun(new Runnable() {
                                            @Override
                                            public void run() {
                                                edit_phone.setEnabled(false);
                                            }
                                        });
                                        // The time is recorded only on success, so a failed
                                        // request does not start the cooldown.
                                        smsCashSent = System.currentTimeMillis();
                                        showSystemAlertDialog("验证码发送成功，请注意查收短信！");
                                        return;
                                    }
                                }

                            } catch (JSONException e) {
                                // A parse error falls through to the same failure dialog as a
                                // reply with no "Msg" or one other than "1".
                                e.printStackTrace();
                            }
                            showSystemAlertDialog("验证码发送失败！请检查网络连接是否有效！");
                        }

                    }
                });
            }
        }
    };

    @Override
    public int viewCount() {
        return 1;
    }

    @Override
    public String viewTitle(int index) {
        return getString(R.string.title_forget_password);
    }

    @Override
    public BaseFragment viewFragment(int index) {
        return fragment;
    }
}
