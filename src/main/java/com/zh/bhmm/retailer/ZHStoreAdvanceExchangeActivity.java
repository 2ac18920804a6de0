/*
 * Shows two tabs of the same marketing fragment class, one with type 2 and one with type 3. Each
 * tab's label comes from titleIds at the same index.
 */
package com.zh.bhmm.retailer;

import com.zh.ZHActivityModel;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMarketingMySaleCompete;
import com.zh.fragments.BaseFragment;

public class ZHStoreAdvanceExchangeActivity extends ZHActivityModel {
    int[] titleIds = {R.string.label_marketing_product, R.string.label_marketing_cash};
    BaseFragment[] fragments = new BaseFragment[2];
    /**
     * Both fragments are built together with the activity, so viewFragment returns the same
     * instances every time. Each type is set here, before the fragment can be shown.
     */
    public ZHStoreAdvanceExchangeActivity() {
        FragmentMarketingMySaleCompete fragmentProduct = new FragmentMarketingMySaleCompete();
        FragmentMarketingMySaleCompete fragmentCash = new FragmentMarketingMySaleCompete();
        fragmentProduct.type = 2;
        fragmentCash.type = 3;
        fragments[0] = fragmentProduct;
        fragments[1] = fragmentCash;
    }
    @Override
    public int titleType() {
        return TITLE_TYPE_TAB;
    }

    @Override
    public String titleMain() {
        return getString(R.string.store_oper_marketing);
    }

    @Override
    public int viewCount() {
        return fragments.length;
    }

    @Override
    public String viewTitle(int index) {
        // titleIds and fragments share indexes: index 0 is the product tab and index 1 the cash
        // tab, matching the two-element arrays.
        return getString(titleIds[index]);
    }

    @Override
    public BaseFragment viewFragment(int index) {
        return fragments[index];
    }
}
