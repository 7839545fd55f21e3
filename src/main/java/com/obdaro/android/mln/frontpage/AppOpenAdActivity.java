package com.obdaro.android.mln.frontpage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.data.ads.mediation.AdResponse;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNSessionActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.ui.application.ModuleManager;
import com.squareup.picasso.Picasso;

/**
 * Full-screen ad shown when the app opens: the ad module's app-open ad (AdModule.appOpenAd, its
 * image and call to action); closing it with the button gives RESULT_OK, while back gives
 * RESULT_CANCELED.
 */
public class AppOpenAdActivity extends MLNSessionActivity implements View.OnClickListener {
  private AdResponse.AppOpen mAd = null;

  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED, getIntent());
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setResult(RESULT_OK, getIntent());
            finish();
          }
        });
      break;
      // A tap on the image or the call to action is the ad's click, named by the asset tapped.
      case R.id.ad_image:
        mAd.handleClick(this, "PhoneImage");
      break;
      case R.id.ad_action:
        mAd.handleClick(this, "CallToAction");
      break;
    }
  }

  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The session base class may already have called finish() in super.onCreate, so nothing is
    // loaded or recorded in that case.
    if (!isFinishing()) {
      mAd = ModuleManager.INSTANCE.isAdModuleLoaded() ? ModuleManager.INSTANCE.getAdModule().getAppOpenAd() : null;
      // A missing ad is treated like a normal close, so the caller goes on as if the user had
      // dismissed it.
      if (null == mAd) {
        setResult(RESULT_OK, getIntent());
        finish();
        return;
      }
      setContentView(R.layout.adagogo_app_open);
      View closeButton = findViewById(R.id.close);
      closeButton.setOnClickListener(this);
      
      ImageView image = (ImageView) findViewById(R.id.ad_image);
      TextView action = (TextView) findViewById(R.id.ad_action);
      // The image was fetched into Picasso's cache before the ad was kept (onPrefetchAdContent).
      Picasso.get().load(mAd.getImageUrl()).into(image);
      action.setText(mAd.getCallToAction());
      image.setOnClickListener(this);
      action.setOnClickListener(this);
      mAd.recordImpression(this);
    } 
  }
  
  @Override
  protected void onResume() {
    // This runs on every resume, so a view event is recorded each time the activity returns to the
    // foreground, not just once per ad.
    super.onResume();
    // record the app open ad view event
    MLNSession session = getSession();
    Event event = session.getEventFactory().createAppOpenAdViewEvent();
    session.recordEvent(event);
  }

}
