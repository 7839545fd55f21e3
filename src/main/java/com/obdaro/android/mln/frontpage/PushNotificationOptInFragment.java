/*
 * Shows a title-less dialog that asks the user to keep or start getting push notifications, with
 * the message chosen from the stored opt-in status. onAttach looks up the existing session, and
 * the two button handlers later pass it to PushUtils. onCreateView inflates the layout, loads a
 * cached tablet logo in the background onto the header image, sets the message and wires the
 * opt-in and opt-out buttons, each of which dismisses the dialog. The logo subscription made in
 * onCreateView is cancelled in onDestroyView.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.data.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.common.base.Optional;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PushNotificationOptInFragment extends DialogFragment {
    private MLNSession mSession;
    private Subscription tabletSub;

    /**
     * Holds 1 until onCreateView overwrites it with the value read from preferences each time the
     * view is built.
     */
    private int mStartingOptInStatus = 1;
    private Handler mHandler = new Handler();

    public static PushNotificationOptInFragment newInstance() {
        return new PushNotificationOptInFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the session is ready by the time either button
        // handler can pass it to PushUtils.
        mSession = MLNSession.getExistingInstance(activity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.push_notification_optin_layout, container, false);
        final ImageView headerLogoImage = (ImageView)v.findViewById(R.id.headerLogoImage);
        // observeOn moves delivery to the main thread, which setImageBitmap requires. An absent
        // Optional leaves the layout's own image in place. The subscription is kept so
        // onDestroyView can cancel it.
        tabletSub = AppStateManager.INSTANCE.getCoreImageUtils().getTabletLogoFromCache()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Optional<Bitmap>>() {
                    @Override
                    public void call(Optional<Bitmap> bitmapOptional) {
                        if (bitmapOptional.isPresent()) headerLogoImage.setImageBitmap(bitmapOptional.get());
                    }
                });

        final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(v.getContext());

        final TextView message  = (TextView)v.findViewById(R.id.pushMsgText);
        // If the stored status is not 1, 2 or 3, no branch matches and msg stays null when it is
        // passed to setText.
        String msg = null;

        // 1: opted in; 2 and 3: not currently opted in
        mStartingOptInStatus = Persistence.getUserOptInStatus(prefs);
        if(mStartingOptInStatus == 1){
            msg = v.getResources().getString(R.string.continue_to_receive_push_notifications);
        } else if(mStartingOptInStatus == 2 || mStartingOptInStatus == 3){
            msg = v.getResources().getString(R.string.start_to_receive_push_notifications);
        }
        message.setText(msg);

        final Button optInButton = (Button)v.findViewById(R.id.opt_in_btn);
        optInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This v is the clicked button, not the inflated root, and it supplies the
                // context. Preferences and session come from the enclosing method and onAttach,
                // and the dialog closes right after the update.
                PushUtils.optIn(prefs, v.getContext(), mSession);
                dismiss();
            }
        });
        final Button optOutButton = (Button)v.findViewById(R.id.opt_out_btn);
        optOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PushUtils.optOut(prefs, v.getContext(), mSession);
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // tabletSub is null if onCreateView never ran. Cancelling it here stops a late logo
        // emission from reaching the header image of a view that has been torn down.
        if(tabletSub != null && !tabletSub.isUnsubscribed()) tabletSub.unsubscribe();
    }
}
