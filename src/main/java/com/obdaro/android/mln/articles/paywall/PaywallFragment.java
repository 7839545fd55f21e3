package com.obdaro.android.mln.articles.paywall;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.paywall.Paywall;

/**
 * Covers the article reader when the paywall meter has denied an article. The reader leaves it
 * with the close button; the hosting activity, a {@link PaywallStatusListener}, removes it. When
 * the paywall configuration names a sign-in service, the cover offers it (Sign in).
 */
public class PaywallFragment extends Fragment {

    /** Told when the reader dismisses the paywall. */
    public interface PaywallStatusListener {
        void onPaywallDismissed(PaywallFragment fragment);

        /** The reader asked for the sign-in that the paywall offers. */
        void onPaywallSignIn(PaywallFragment fragment);
    }

    /**
     * No arguments: the cover needs nothing but the session's paywall.
     */
    public static PaywallFragment newInstance() {
        return new PaywallFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the view.
        View result = inflater.inflate(R.layout.articles_paywall_fragment, container, false);
        // Touches on the cover must not reach the article below.
        result.setClickable(true);
        result.findViewById(R.id.paywallClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                // With no activity, or one that is not a listener, the tap does nothing and the
                // cover stays.
                if (activity instanceof PaywallStatusListener) {
                    ((PaywallStatusListener) activity).onPaywallDismissed(PaywallFragment.this);
                }
            }
        });
        final View signIn = result.findViewById(R.id.paywallSignIn);
        // The paywall may be null; Sign in shows only when it exists and names a sign-in service.
        final Paywall paywall = MLNSession.getExistingInstance(getActivity()).getPaywall();
        // Decided once when the view is built; a later change to the paywall shows only after the
        // view is recreated.
        signIn.setVisibility(paywall != null && paywall.getAuthService() != null ? View.VISIBLE : View.GONE);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity instanceof PaywallStatusListener) {
                    ((PaywallStatusListener) activity).onPaywallSignIn(PaywallFragment.this);
                }
            }
        });
        return result;
    }
}
