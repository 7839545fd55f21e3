package com.obdaro.android.mln.frontpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;
import com.obdaro.android.mln.application.MLNSessionActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;

/**
 * Full-screen ad shown when the app opens. The caller passes the ad in EXTRA_AD; closing it with
 * the button gives RESULT_OK, while back gives RESULT_CANCELED.
 */
public class AppOpenAdActivity extends MLNSessionActivity implements View.OnClickListener, AdagogoWebView.AdagogoInteractionListener {
  public static final String EXTRA_AD = "EXTRA_AD";
  
  private HTMLAdagogoAd mAd = null;
  private AdagogoWebView mWebView = null;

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
    }
  }

  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The session base class may already have called finish() in super.onCreate, so nothing is
    // loaded or recorded in that case.
    if (!isFinishing()) {
      mAd = (HTMLAdagogoAd) getIntent().getSerializableExtra(EXTRA_AD);
      // A missing ad is treated like a normal close, so the caller goes on as if the user had
      // dismissed it.
      if (null == mAd) {
        setResult(RESULT_OK, getIntent());
        finish();
        return;
      }
      HTMLAdCreative creative = mAd.getCreative();
      
      setContentView(R.layout.adagogo_app_open);
      View closeButton = findViewById(R.id.close);
      closeButton.setOnClickListener(this);
      
      VideoEnabledWebView mAdagogoWebFrame = (VideoEnabledWebView) findViewById(R.id.adFrame);
      mWebView = mAdagogoWebFrame.getContainedWebView();
      mWebView.setBackgroundColor(0xffe9e9e9);
      mWebView.setInteractionListener(this);
      // The creative HTML is loaded with a fixed base URL so that its relative links and scripts
      // resolve against that host; "about:blank" is the history URL.
      mWebView.loadDataWithBaseURL(
          "http://www.mobilenews.example",
          creative.getRenderedValue(), 
          "text/html",
          "UTF-8", 
          "about:blank");
      // The shown notice is sent only once the creative has been handed to the web view.
      mAd.shown(this);
    } 
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // mWebView stays null when onCreate returned early, so there is no web view to tear down.
    if (null != mWebView) {
      mWebView.stopLoading();
      mWebView.destroy();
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

  @Override
  public void shouldOpen(String url) {
    // Clicks can arrive only after the ad has loaded, but the null check keeps a missing ad from
    // crashing.
    if (null != mAd) {
      Intent intent = mAd.getClickIntent(this, url);
      startActivity(intent);
    }
  }

}
