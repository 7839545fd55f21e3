/*
 * Dialog that asks the user to open the app store listing and shows a cached logo in its header.
 * The logo arrives through an Rx subscription created in onCreateView and cancelled in onDestroy,
 * and both buttons close the dialog.
 */
package com.obdaro.android.mln.frontpage;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.common.base.Optional;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MarketReviewFragment extends DialogFragment {

    private Subscription tabletLogoSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar and applies the platform dialog theme; this runs in onCreate, before
        // the dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.market_review_popup_layout, container, false);



        final ImageView headerLogoImage = (ImageView) v.findViewById(R.id.headerLogoImage);

        // The cached logo is delivered on the main thread so it can be set on the ImageView; an
        // empty Optional leaves the ImageView unchanged.
        tabletLogoSubscription = AppStateManager.INSTANCE.getCoreImageUtils().getTabletLogoFromCache()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Optional<Bitmap>>() {
                    @Override
                    public void call(Optional<Bitmap> bitmapOptional) {
                        if (bitmapOptional.isPresent()) {
                            headerLogoImage.setImageBitmap(bitmapOptional.get());
                        }
                    }
                });

        Button openMarketButton = (Button) v.findViewById(R.id.open_market);
        openMarketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.obdaro.android.mln.MLN_5d31204e42600a68ff595edf5580e7db"));
                    // NO_HISTORY keeps the store activity out of the back stack once the user
                    // leaves it.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(marketIntent);
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), "Could Not Launch Market", Toast.LENGTH_SHORT)
                            .show();
                }
                // Reached in both outcomes, so the dialog closes whether or not the store opened.
                dismiss();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a late logo from reaching the view of a destroyed fragment.
        tabletLogoSubscription.unsubscribe();
        tabletLogoSubscription = null;
    }
}
