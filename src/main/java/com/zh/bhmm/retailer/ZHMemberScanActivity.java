/*
 * Scanner screen built on CaptureActivity that collects point or exchange codes for the scan type
 * given by Current.getScanType(). onCreate empties that type's scanned list. Each decoded text, or
 * a manually entered code, first passes a member check: if Current.memberPhone is not 11
 * characters, a dialog asks for the phone and looks it up, offering registration for an unknown
 * number. The code is then rejected if it is already in the list; otherwise it is sent as
 * "getScanResult", and a valid code is added through PointProduct.addProduct. handleScan refreshes
 * the tip text and resumes scanning after every dialog or answer. The done button opens
 * ZHMemberScanResultActivity, and a cancelled result finishes this screen.
 */
package com.zh.bhmm.retailer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.so.network.JSonResponse;
import com.so.network.JSonUtils;
import com.so.utils.Utils;
import com.zh.bh.data.MemberInfo;
import com.zh.bh.data.PointProduct;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员积分扫码
 */
public class ZHMemberScanActivity extends CaptureActivity {

    /**
     * Request code for the result screen; onActivityResult uses it to tell that screen's result
     * apart from others.
     */
    public static final int REQUEST_CODE_MEMBER_SCAN = 8790;

    TextView scanResultTips;
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Like onBackPressed, leaving with codes already scanned goes through
            // ScanMethods.dialogCancelScan instead of finishing directly.
            if (R.id.id_tool_actionbar_menu_left == v.getId()) {
                // back
                if (PointProduct.listScanProducts(Current.getScanType()).size() > 0) {
                    ScanMethods.dialogCancelScan(ZHMemberScanActivity.this, Current.getScanType(), getString(R.string.button_back_to_scan));
                } else {
                    finish();
                }
            } else if (R.id.id_button_code_manual == v.getId()) {
                // A null code passes the member check first and then, through dialogConfirmCode's
                // empty-code branch, opens the manual entry dialog.
                dialogConfirmPhoneNumber(null);
            } else if (R.id.id_button_code_scan_done == v.getId()) {
                gotoResult();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zh_retailer_member_scanner);
        // The list for the current scan type is emptied on every creation, so each new scanner
        // session starts with no codes.
        PointProduct.clearScanProducts(Current.getScanType());
        TextView title = (TextView) findViewById(R.id.id_scanner_title);
        title.setText(Current.scanTypeStr + "扫码");
        scanResultTips = (TextView) findViewById(R.id.id_scanner_tip);

        // set back-to-home-button
        findViewById(R.id.id_tool_actionbar_menu_left).setOnClickListener(ocl);
        findViewById(R.id.id_button_code_manual).setOnClickListener(ocl);
        findViewById(R.id.id_button_code_scan_done).setOnClickListener(ocl);
    }

    /**
     * isScanned records that a decode happened, so handleScan knows to restart the preview once.
     * isStopScan makes onScanned ignore decodes while a blocking dialog is open, and handleScan
     * clears it.
     */
    boolean isScanned = false;
    boolean isStopScan = false;

    /**
     * Rebuilds the tip from the whole list; lastOne defaults to the final element. Example: three
     * products worth 10, 20 and 5 give a point total of 35 and a count of 3, plus the last code
     * and its value. Scan type 0 shows points; any other type shows only the count and the last
     * code.
     */
    private void handleScan(PointProduct lastOne) {
        List<PointProduct> list = PointProduct.listScanProducts(Current.getScanType());
        if (list.size() == 0) {
            // 此时为初始化状态
            scanResultTips.setVisibility(View.INVISIBLE);
        } else {
            if (lastOne == null) {
                lastOne = list.get(list.size() - 1);
            }
            int point = 0;
            for (PointProduct product : list) {
                point += product.product.getPValue(Current.getScanType());
            }
            scanResultTips.setVisibility(View.VISIBLE);
            String text;
            if (Current.getScanType() == 0) {
                text = getString(R.string.label_member_point_scanning_tip_model, list.size(), point, lastOne.product.getPCode(Current
                                .getScanType()), lastOne.product
                        .getPValue(Current.getScanType()));
            } else {
                text = getString(R.string.label_member_exchange_scanning_tip_model, list.size(), lastOne.product.getPCode(Current
                        .getScanType()));
            }
            scanResultTips.setText(text);
        }

        // The inherited preview is restarted after 500 ms only if a decode happened since the last
        // call. This is how scanning resumes after each code has been handled.
        if (isScanned) {
            restartPreviewAfterDelay(500l);
            isScanned = false;
        }
        // Each path that closes a dialog or finishes a request ends here, so scanning is
        // re-enabled.
        isStopScan = false;
    }

    private void gotoResult() {
        if (PointProduct.listScanProducts(Current.getScanType()).size() > 0) {
            Intent intent = new Intent(this, ZHMemberScanResultActivity.class);
            startActivityForResult(intent, REQUEST_CODE_MEMBER_SCAN);
        } else {
            // Decodes are ignored while this dialog is open. "Back to scan" calls handleScan,
            // which clears the flag again.
            isStopScan = true;
            new AlertDialog.Builder(this).setTitle("提醒").setMessage
                    ("您还未扫描任何产品，确定退出" + Current.scanTypeStr + "？").setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(R.string.button_back_to_scan, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleScan(null);
                }
            }).show();
        }
    }

    @Override
    public void onScanned(CharSequence resultString) {
        // Set even when the decode is ignored, so the next handleScan still restarts the preview.
        isScanned = true;
        if (!isStopScan) {
            String result = resultString.toString();
            // keep only the part after the last '='
            if (result.contains("=")) {
                // For example, "a=b=789" becomes "789". Text without '=' is used unchanged.
                result = result.substring(result.lastIndexOf("=") + 1);
            }
            dialogConfirmPhoneNumber(result);
        }
    }

    private void dialogConfirmPhoneNumber(String point_code) {
        dialogConfirmPhoneNumber(null, point_code);
    }

    private void dialogConfirmPhoneNumber(String msgDef, final String point_code) {
        // Example: a stored member phone of exactly 11 characters skips the phone dialog and goes
        // straight to the code check. A null phone or any other length asks for the phone first.
        if (Current.memberPhone == null || Current.memberPhone.length() != 11) {
            dialogEnterPhone(point_code);
        } else {
            dialogConfirmCode(point_code);
        }
    }

    private void dialogEnterPhone(final String point_code) {
        // The dialog is built inside postRun, so it is created on the main thread even when this
        // method is called from a scan or network callback.
        postRun(new Runnable() {
            @Override
            public void run() {
                final View view = View.inflate(ZHMemberScanActivity.this, R.layout.zh_retailer_member_scan_phone_edit, null);
                final Context context = view.getContext();
                new AlertDialog.Builder(context).setTitle("请先输入会员手机号码").setView(view).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final EditText phoneEdit = (EditText) view.findViewById(R.id.id_member_phone_edit);
                        final String phone = phoneEdit.getText().toString();
                        // Any entry of 11 or more characters is accepted here. An empty or shorter
                        // entry shows a toast and reopens the dialog with the same pending code.
                        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
                            // Cancelling the loading indicator clears validResult, so the identity
                            // check below ignores the late lookup answer.
                            Utils.showLoading(ZHMemberScanActivity.this, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    validResult = null;
                                }
                            });
                            // Storing the callback in a field lets only the latest lookup act. An
                            // older or cancelled callback no longer equals validResult and does
                            // nothing.
                            validResult = new Current.MemberValidResult() {
                                @Override
                                public void memberValid(String error, final MemberInfo member) {
                                    if (validResult == this) {
                                        Utils.dismissLoading();
                                        if (member != null) {
                                            postRun(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A member object with an empty phone means the
                                                    // number is not registered. Choosing registration
                                                    // hands the phone over through both the static field
                                                    // and the extra, then closes the scanner.
                                                    if (TextUtils.isEmpty(member.phone)) {
                                                        new AlertDialog.Builder(context).setTitle("提示").setMessage("该手机号码尚未注册，是否为其注册？").setNegativeButton(R
                                                                .string.button_cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                            }
                                                        }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ZHMemberRegisterActivity.phoneNumber = phone;
                                                                startActivity(new Intent(context, ZHMemberRegisterActivity.class).putExtra("placeholdphone", phone));
                                                                ZHMemberScanActivity.this.finish();
                                                            }
                                                        }).show();
                                                    } else {
                                                        // A registered member goes straight on to checking
                                                        // the pending code, which may be empty and then
                                                        // leads to manual entry.
                                                        dialogConfirmCode(point_code);
                                                    }
                                                }
                                            });
                                        } else {
                                            Utils.toastShort(context, error);
                                            // Scanning resumes; the code is scanned again.
                                            postRun(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handleScan(null);
                                                }
                                            });
                                        }
                                    }
                                }
                            };
                            // Starts the lookup; its answer arrives through validResult.
                            Current.initMember(context, phone, validResult);
                        } else {
                            Utils.toastShort(context, "手机号不能留空");
                            dialogEnterPhone(point_code);
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling drops the pending code and resumes scanning.
                        handleScan(null);
                    }
                }).show();
            }
        });
    }

    Current.MemberValidResult validResult = null;

    private void dialogConfirmCode(final String point_code) {
        if (!TextUtils.isEmpty(point_code)) {
            // 之前是否已经存在
            Iterator<PointProduct> iterator = PointProduct.listScanProducts(Current.getScanType()).iterator();
            while (iterator.hasNext()) {
                PointProduct pp = iterator.next();
                if (point_code.equalsIgnoreCase(pp.product.getPCode(Current.getScanType()))) {
                    Utils.toastShort(this, "该积分码已经扫入");
                    handleScan(null);
                    return;
                }
            }

            // Built with basicParams(), not the user-specific variant used for registration.
            HashMap<String, String> params = BHNetworkOld.basicParams();
            params.put("code", point_code);

            Utils.showLoading(this);
            ZHNetwork.sendRequestWithParams(this, params, "getScanResult", new JSonResponse() {
                @Override
                public void response(String error, String responseJSon) {
                    Utils.dismissLoading();
                    if (error != null) {
                        Utils.toastShort(ZHMemberScanActivity.this, error);
                        postRun(new Runnable() {
                            @Override
                            public void run() {
                                handleScan(null);
                            }
                        });
                    } else {
                        try {
                            JSONObject json = new JSONObject(responseJSon);
                            // Outcomes: "Msg" of "1" adds the product and refreshes the tip with
                            // it; any other "Msg" shows a dialog that cannot be cancelled and
                            // whose OK button resumes scanning; a missing "Msg" or bad JSON falls
                            // through to the "未知错误" toast.
                            if (json.has("Msg")) {
                                String result = json.getString("Msg");
                                if ("1".equalsIgnoreCase(result)) {
                                    String prdName = JSonUtils.stringFromJSon(json, "ProName");
                                    int idot = JSonUtils.intFromJSon(json, "Idot");
                                    String url = JSonUtils.stringFromJSon(json, "Picture");
                                    String barcode = JSonUtils.stringFromJSon(json, "BarCode");
                                    // The barcode and picture URL are stored on the returned
                                    // product after it has been added.
                                    final PointProduct prd = PointProduct.addProduct(Current.getScanType(), point_code, prdName, idot);
                                    prd.product.productCode = barcode;
                                    prd.product.productUrl = url;
                                    postRun(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Passing prd makes the tip describe this product
                                            // rather than only the list's last element.
                                            handleScan(prd);
                                            Utils.toastShort(ZHMemberScanActivity.this, "积分码有效！已加入列表。");
                                        }
                                    });
                                } else {
                                    postRun(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(ZHMemberScanActivity.this).setMessage("无效积分码:" +
                                                            point_code)
                                                    .setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    handleScan(null);
                                                }
                                            }).show();
                                        }
                                    });
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handleScan(null);
                        Utils.toastShort(ZHMemberScanActivity.this, "未知错误");
                    }
                }
            });
        } else {
            // An empty or null code opens manual entry.
            dialogManual();
        }
    }

    private void dialogManual() {
        // Blocks decodes while the manual entry dialog is open.
        isStopScan = true;
        View view = View.inflate(this, R.layout.zh_retailer_member_scan_code_manual, null);
        final EditText codeEdit = (EditText) view.findViewById(R.id.id_scan_code_manual_edit);
        // Restricts the dialog's keyboard to numbers.
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle("请输入" + Current.scanTypeStr + "码").setView(view).setPositiveButton(R.string
                .button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = codeEdit.getText().toString();
                // The entered code goes through the same duplicate and server checks as a scanned
                // one. An empty entry reopens this dialog through the empty-code branch.
                dialogConfirmCode(code);
            }
        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleScan(null);
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        if (PointProduct.listScanProducts(Current.getScanType()).size() > 0) {
            ScanMethods.dialogCancelScan(this, Current.getScanType(), getString(R.string.button_back_to_scan));
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and after returning from the result screen. It refreshes the tip
        // for the current list and re-enables scanning.
        handleScan(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (REQUEST_CODE_MEMBER_SCAN == requestCode) {
            // Only a cancelled result screen closes the scanner; any other result leaves scanning
            // available. Other request codes go to CaptureActivity.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Creates a main-looper Handler on each call, so the runnable always runs later on the UI
     * thread, even when called from that thread.
     */
    public void postRun(Runnable runnable) {
        Handler handler = new Handler(getMainLooper());
        handler.post(runnable);
    }
}
