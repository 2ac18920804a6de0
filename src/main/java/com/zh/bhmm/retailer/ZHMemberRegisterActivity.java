/*
 * Registration screen for a new member, shown as one fragment that collects phone, password,
 * repeated password, name and a birthday. onCreate copies an optional "placeholdphone" extra into
 * the static phoneNumber, which the fragment puts into the phone field the first time its view is
 * built. When the phone field reaches 11 characters, Current.initMember looks the number up and
 * warns if it already belongs to a member. The confirm button checks the input and sends a
 * "Register" request. On success it sets Current.member and offers to start scanning, open
 * exchange, or clear the member; on any other "Msg" value it looks the phone up again and offers
 * scanning.
 */
package com.zh.bhmm.retailer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.so.network.JSonResponse;
import com.so.utils.Utils;
import com.zh.ZHActivityModel;
import com.zh.bh.data.MemberInfo;
import com.zh.fragments.BaseFragment;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZHMemberRegisterActivity extends ZHActivityModel {
    /**
     * Member 注册界面
     */

    public static String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getExtras() is null when the intent has no extras, and the resulting exception is
            // caught below. phoneNumber then keeps its earlier value, because it is static and
            // shared with ZHMemberScanActivity, which also writes it before starting this screen.
            if (getIntent().getExtras().containsKey("placeholdphone")) {
                phoneNumber = getIntent().getExtras().getString("placeholdphone");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int viewCount() {
        // Only one page exists, so viewTitle and viewFragment ignore their index argument.
        return 1;
    }

    @Override
    public String viewTitle(int index) {
        return getString(R.string.title_member_register);
    }

    /**
     * One fragment per activity instance. It holds the view references, the listeners and the
     * chosen birthday.
     */
    BaseFragment fragment = new BaseFragment() {
        TextView buttonBirth;
        EditText phoneEdit;
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (R.id.id_button_register_confirm == v.getId()) {
                    sendRegisterRequest();
                } else if (R.id.id_button_register_cancel == v.getId()) {
                    getActivity().finish();
                } else if (R.id.id_member_button_baby_birth_parent == v.getId()) {
                    // The picker opens on the date currently held in birth, so reopening it shows
                    // the last choice. Both DatePicker and Calendar count months from zero, so
                    // monthOfYear is stored without any adjustment.
                    DatePickerDialog dialog = new DatePickerDialog(ZHMemberRegisterActivity.this.zhAct, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            birth.set(Calendar.YEAR, year);
                            birth.set(Calendar.MONTH, monthOfYear);
                            birth.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            buttonBirth.setText(getDateOfCalendar(birth));
                        }
                    }, birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        };
        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Runs after every edit, but only an entry of exactly 11 characters starts a
                // lookup. Deleting a character and typing it again triggers a fresh lookup.
                if (s.toString().length() == 11) {
                    Current.initMember(getActivity(), s.toString(), new Current.MemberValidResult() {
                        @Override
                        public void memberValid(final String error, final MemberInfo member) {
                            if (member != null) {
                                // The dialog is posted to the main looper so it is shown on the UI
                                // thread whatever thread delivers the callback.
                                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A member object with an empty phone counts as not
                                        // registered, so no warning is shown for it.
                                        if (!TextUtils.isEmpty(member.phone)) {
                                            msgDialogOK(getActivity(), "该手机号码已经注册会员，可以直接积分");
                                        }
                                    }
                                });
                            } else {
                                Utils.toastShort(getActivity(), error);
                            }
                        }
                    });
                    // The keyboard is hidden as soon as the lookup starts, without waiting for its
                    // answer.
                    Utils.hideInputSoft(phoneEdit);
                }
            }
        };
        // Defaults to the current date, so a birthday is always sent even if the user never opens
        // the picker.
        Calendar birth = Calendar.getInstance();

        @Override
        public int myRootViewRes() {
            return R.layout.zh_retailer_member_register;
        }

        // Checks run in this order and stop at the first failure: empty phone, length other than
        // 11 (a 10-digit entry gets the length message), password shorter than 6, then a mismatch
        // between the two passwords.
        private void sendRegisterRequest() {
            final String phone = phoneEdit.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                ZHMemberRegisterActivity.this.showAlertToast("手机号不能留空");
                return;
            } else if (phone.length() != 11) {
                ZHMemberRegisterActivity.this.showAlertToast("手机号长度必须为11位");
                return;
            }
            final String pwd = ((EditText) findViewById(R.id.id_member_pwd1_edit)).getText().toString();
            // A 5-character password is rejected and a 6-character one passes; an empty one fails
            // both tests.
            if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                ZHMemberRegisterActivity.this.showAlertToast("密码不能为空，且最不少于6位");
                return;
            }
            final String pwd2 = ((EditText) findViewById(R.id.id_member_pwd2_edit)).getText().toString();
            if (!pwd.equals(pwd2)) {
                ZHMemberRegisterActivity.this.showAlertToast("两次输入的密码不一致");
                return;
            }
            // The name is not validated and may be sent empty.
            String name = ((EditText) findViewById(R.id.id_member_name_edit)).getText().toString();

            // The base parameters are built for the logged-in user (Current.userPhone), and the
            // new member's fields are added on top of them.
            HashMap<String, String> params = BHNetworkOld.basicParamsWithUser(Current.userPhone);
            params.put("phone", phone);
            params.put("pwd", pwd);
            params.put("name", name);
            params.put("birthday", getISODateOfCalendar(birth));

            // The loading indicator is shown before the request and dismissed first thing in the
            // callback, whatever the outcome.
            Utils.showLoading(ZHMemberRegisterActivity.this.zhAct);
            ZHNetwork.sendRequestWithParams(ZHMemberRegisterActivity.this.zhAct, params, "Register", new JSonResponse() {
                @Override
                public void response(String error, String responseJSon) {
                    Utils.dismissLoading();
                    if (error != null) {
                        Utils.toastShort(ZHMemberRegisterActivity.this.zhAct, error);
                    } else {
                        try {
                            JSONObject json = new JSONObject(responseJSon);
                            // When "Msg" is present, both branches end at the return below. A
                            // response without "Msg", or one that fails to parse, falls through to
                            // the "未知错误" alert at the end.
                            if (json.has("Msg")) {
                                String result = json.getString("Msg");
                                if ("1".equalsIgnoreCase(result)) {
                                    // Current is updated inside the posted runnable, just before
                                    // the dialog is built, so the dialog's buttons act on the
                                    // newly registered member.
                                    ZHMemberRegisterActivity.this.postRun(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The current member is set locally from the entered
                                            // phone with 0 for idot, without a server lookup.
                                            Current.memberPhone = phone;
                                            Current.member = new MemberInfo();
                                            Current.member.phone = phone;
                                            Current.member.idot = 0;
                                            new AlertDialog.Builder(ZHMemberRegisterActivity.this.zhAct).setTitle("“注册成功”欢迎加入示例会员俱乐部！").setMessage("是否马上积分？").setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Declining to act now clears the member that was
                                                    // just set, so later screens do not inherit it.
                                                    Current.clearCurrentMember();
                                                }
                                            }).setPositiveButton(R.string.button_point_now, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The phone is read from the field again at click
                                                    // time rather than taken from the local phone value.
                                                    ScanMethods.gotoScan(getActivity(), 0, phoneEdit.getText()
                                                            .toString());
                                                    ZHMemberRegisterActivity.this.finish();
                                                }
                                            }).setNeutralButton(R.string.button_exchange_now, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    startActivity(new Intent(ZHMemberRegisterActivity.this.zhAct, ZHMemberExchangeActivity.class));
                                                    ZHMemberRegisterActivity.this.finish();
                                                }
                                            }).show();
                                        }
                                    });
                                } else {
                                    // 手机号已存在，初始化当前会员，并展示提示。
                                    Current.initMember(ZHMemberRegisterActivity.this.zhAct, phone, new Current.MemberValidResult() {
                                        @Override
                                        public void memberValid(String error, MemberInfo member) {
                                            // The dialog is shown only when the lookup returns a
                                            // member whose phone is non-empty. A null member or an
                                            // empty phone produces the generic error instead.
                                            if (member != null && !TextUtils.isEmpty(member.phone)) {
                                                ZHMemberRegisterActivity.this.postRun(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new AlertDialog.Builder(ZHMemberRegisterActivity.this.zhAct)
                                                                .setTitle("此手机号已存在").setMessage("是否马上积分？")
                                                                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Current.clearCurrentMember();
                                                            }
                                                        })
                                                                .setPositiveButton(R.string.button_point_now, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Scanning is started with Current.memberPhone, not
                                                                        // with the local phone variable.
                                                                        ScanMethods.gotoScan(getActivity(), 0, Current.memberPhone);
                                                                        ZHMemberRegisterActivity.this.finish();
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                });
                                            } else {
                                                ZHMemberRegisterActivity.this.showAlertToast("未知错误");
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached only when the response has no "Msg" key or its JSON cannot be
                        // parsed.
                        ZHMemberRegisterActivity.this.showAlertToast("未知错误");
                    }
                }
            });
        }

        @Override
        public void onViewCreated(View rootView) {
            super.onViewCreated(rootView);

            // The null check makes this setup run only once per fragment, even if onViewCreated is
            // called again. The text watcher is attached before setText, so a prefilled
            // 11-character number starts a member lookup immediately.
            if (phoneEdit == null) {
                phoneEdit = (EditText) findViewById(R.id.id_member_phone_edit);
                phoneEdit.addTextChangedListener(tw);
                phoneEdit.setText(phoneNumber);
                // Puts the cursor at the end of the prefilled number.
                phoneEdit.setSelection(phoneNumber.length());
                bindClick(R.id.id_button_register_cancel, ocl);
                bindClick(R.id.id_button_register_confirm, ocl);
                bindClick(R.id.id_member_button_baby_birth_parent, ocl);
                buttonBirth = (TextView) findViewById(R.id.id_member_button_baby_birth);
                // Shows the default birth date (today) until the user picks another.
                buttonBirth.setText(getDateOfCalendar(birth));
            }
        }
    };

    @Override
    public BaseFragment viewFragment(int index) {
        // The same fragment instance is returned every time.
        return fragment;
    }
}
