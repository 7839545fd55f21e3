/*
 * Plain web subcategory that loads a URL stored in its fragment arguments. Because its type is
 * WEB_VIEW, the base fragment loads that URL verbatim with no placeholder substitution.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.os.Bundle;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.mlndata.content.SubcategoryType;

public class WebViewFragment extends SubcategoryBaseWebViewFragment {

    private static final String URL_KEY = "url";

    public WebViewFragment() {
    }

    public static WebViewFragment newInstance(String catId, String subcatId, String url) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        // Stored in the arguments bundle, so the URL survives when the fragment is recreated.
        args.putString(URL_KEY, url);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTargetUrl() {
        return getArguments().getString(URL_KEY);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEB_VIEW;
    }
}
