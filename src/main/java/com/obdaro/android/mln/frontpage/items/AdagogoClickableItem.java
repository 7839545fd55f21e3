package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;

/**
 * The front-box ad: a whole row showing the ad's HTML creative. Links tapped in the ad go to the
 * interaction listener.
 */
public class AdagogoClickableItem extends FrontPageItem {
    /**
     * Every instance shares this id, so rows holding this item compare equal across rebuilds.
     */
    private static final String ID = "-10000";

    private final AdagogoAd mAd;
    private final AdagogoWebView.AdagogoInteractionListener mListener;

    private AdagogoClickableItem(AdagogoAd ad, AdagogoWebView.AdagogoInteractionListener listener) {
        // Type id 5 must stay below FrontPageItemRow's range of 11. Two slots make it take a whole
        // row.
        super(ID, 5, 2);
        mAd = ad;
        mListener = listener;
    }

    public static AdagogoClickableItem create(AdagogoAd ad, AdagogoWebView.AdagogoInteractionListener listener) {
        return new AdagogoClickableItem(ad, listener);
    }

    @Override
    public View createViewForItem(Context context) {
        // The listener is given here and again on every bind, because the view may be reused for
        // another instance.
        return new AdagogoWebView(context, mListener);
    }

    @Override
    public void updateViewForItem(View view) {
        AdagogoWebView webView = (AdagogoWebView) view;
        webView.setInteractionListener(mListener);
        // Non-HTML ads clear the view, so a reused view does not keep showing an earlier creative.
        if (mAd instanceof HTMLAdagogoAd) {
            webView.loadCreative(((HTMLAdagogoAd) mAd).getCreative());
        } else {
            webView.clearContent();
        }
    }

    @Override
    public Object getDataItem() {
        return mAd;
    }
}
