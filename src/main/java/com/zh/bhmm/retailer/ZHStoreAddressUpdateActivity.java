/*
 * Edits the store address. The fragment fills the field with the current address, and confirming a
 * non-empty value sends it to "updateShopadress" with the phone-based base parameters. Only a
 * reply whose "Msg" is "1" shows the exit dialog and copies the new value into
 * Current.user.shopAdd. Every other reply, including one that cannot be parsed, ends in a single
 * generic error toast.
 */
package com.zh.bhmm.retailer;

import android.os.Bundle;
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

public class ZHStoreAddressUpdateActivity extends ZHActivityModel {
    /**
     * A named fragment class, built afresh by each call to viewFragment.
     */
    class FragmentStoreAddress extends BaseFragment {

        EditText edit_address;

        @Override
        public int myRootViewRes() {
            return R.layout.zh_retailer_store_address_update;
        }

        @Override
        public void onViewCreated(View rootView) {
            super.onViewCreated(rootView);
            bindClick(R.id.id_button_address_edit_confirm, ocl);
            edit_address = (EditText) findViewById(R.id.id_edit_store_address);
            edit_address.setText(Current.user.shopAdd);
            // Moves the cursor to the end of the filled-in text. shopAdd must not be null here,
            // because its length is read.
            edit_address.setSelection(Current.user.shopAdd.length());
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.id_button_address_edit_confirm) {
                    // Declared final so the network callback can store it once the server accepts
                    // it.
                    final String add = edit_address.getText().toString();
                    if (TextUtils.isEmpty(add)) {
                        showAlertToast("门店地址不能为空，请输入地址。");
                        return;
                    } else {
                        HashMap<String, String> params = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
                        params.put("address", add);
                        Utils.showLoading(zhAct);
                        ZHNetwork.sendRequestWithParams(zhAct, params, "updateShopadress", new JSonResponse() {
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
                                                showSystemAlertDialogExit("门店地址修改成功！");
                                                // The cached address changes only after the server
                                                // confirms, so a failed request leaves it unchanged.
                                                Current.user.shopAdd = add;
                                                return;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Falls through to the generic error toast below, the same
                                        // as a missing "Msg" or one other than "1".
                                        e.printStackTrace();
                                    }
                                    showAlertToast("未知错误");
                                }

                            }
                        });

                    }
                }
            }
        };
    }

    @Override
    public BaseFragment viewFragment(int index) {
        // Each call builds a new fragment with an empty argument bundle; nothing is cached.
        BaseFragment fragment = new FragmentStoreAddress();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int viewCount() {
        return 1;
    }

    @Override
    public String viewTitle(int index) {
        return getString(R.string.title_store_update_address);
    }

    @Override
    public String titleMain() {
        return getString(R.string.title_store_update_address);
    }

}
