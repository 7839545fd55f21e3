/*
 * Draws a severe-weather image over the visible map area and opens an alert dialog for a tapped
 * point. Each camera change builds an image address from the bounds and viewport size and hands it
 * to Picasso with this layer as the target. onBitmapLoaded then places the bitmap as a ground
 * overlay over the bounds saved for that request, replacing the earlier overlay. A click converts
 * the touch to a coordinate, asks the weakly held service for weather data there and shows each
 * result in a dialog, dropping any earlier click request first.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obdaro.android.mln.app.fragment.WeatherAlertFragment;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Optional;
import com.squareup.picasso.Picasso;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class SevereWeatherLayer extends BaseMapLayer implements Target {
  private static final String TAG = SevereWeatherLayer.class.getSimpleName();
  private String mLastRequestedUrl = null;
  /**
   * The overlay now on the map, kept so it can be removed once its replacement has been added.
   */
  private Optional<GroundOverlay> mLastGroundOverlay = Optional.absent();
  /**
   * Set together with mLastRequestedUrl on each request; its bounds position the next bitmap that
   * arrives.
   */
  private Optional<MapBoundState> mLastMapState = Optional.absent();
  private Optional<FragmentManager> mFragmentManager=Optional.absent();
  /**
   * Subscription for the latest tap; it is unsubscribed on the next tap, so an older reply cannot
   * open a dialog after a newer tap.
   */
  private Subscription lastAlertOnClickSubscription=null;

  /**
   * Held weakly, so once the service is collected, get() returns null and taps do nothing.
   */
  private WeakReference<WeatherService> serviceWeakReference;

  public SevereWeatherLayer(FragmentManager fragmentManager,WeatherService service) {
    mFragmentManager=Optional.of(fragmentManager);
    serviceWeakReference = new WeakReference<>(service);
  }

  @Override protected void onCameraBoundsChange(GoogleMap map, MapBoundState state) {
    Optional<Context> oContext = getContext();
    // Without a map or context no request is made and the saved URL and state keep their earlier
    // values.
    if (map != null && oContext.isPresent()) {
      String url = getUrl(state.getBounds(), state.getZoom(), state.getViewportWidth(), state.getViewportHeight());
      Timber.d("url: " + url);
      // getUrl returns null when the configured address cannot be parsed; then nothing is
      // requested.
      if (url != null) {
        mLastMapState = Optional.of(state);
        mLastRequestedUrl = url;
        Picasso.get()
                .load(url)
                .into(this);
      }
    }
  }

  /**
   * Example: southwest (40.0, -75.0), northeast (41.0, -73.5) and a 1080 by 1920 viewport add
   * maxlat=41.0, maxlon=-73.5, minlat=40.0, minlon=-75.0, size=1080x1920 and a rand value to the
   * base address. The zoom argument is not used in the address.
   */
  private String getUrl(LatLngBounds bounds, float zoom, int width, int height) {
    String defaultUrl = WeatherUtils.getSettingAddress(AppSettings.WEATHER_RADAR_SEVERE_URL, "http://wumaps.wunderground.com/cgi-bin/mapgen?theme=severe_v3&format=png&alpha=1&stdout=1" +
        "&proj=automerc&alpha=0");
    HttpUrl url = HttpUrl.parse(defaultUrl);
    String result = null;
    double minlat = bounds.southwest.latitude;
    double minlon = bounds.southwest.longitude;
    double maxlat = bounds.northeast.latitude;
    double maxlon = bounds.northeast.longitude;
    if(url != null) {
      // Math.floor of a value below 11 gives a whole number from 0.0 to 10.0, so repeated requests
      // for the same bounds can still differ in address.
      Double rand = Math.floor(Math.random()*11);
      result = url.newBuilder()
          .addEncodedQueryParameter("maxlat", Double.toString(maxlat))
          .addEncodedQueryParameter("maxlon", Double.toString(maxlon))
          .addEncodedQueryParameter("minlat", Double.toString(minlat))
          .addEncodedQueryParameter("minlon", Double.toString(minlon))
          .addEncodedQueryParameter("size", String.format("%dx%d", width, height))
          .addEncodedQueryParameter("rand", Double.toString(rand))
          .build().toString();
    }
    return result;
  }
  @Override
  public void touchEnded(MotionEvent ev, boolean isClick) {
    Timber.d("TouchEnd Event");
    // Every check must pass: a tap rather than a drag, an attached map and context, a fragment
    // manager, and a service that has not been collected.
    if(isClick&&getMap().isPresent()&&getContext().isPresent()&&mFragmentManager.isPresent()&&serviceWeakReference.get()!=null) {
      if(lastAlertOnClickSubscription!=null){
        lastAlertOnClickSubscription.unsubscribe();
      }
      startLoading();

      GoogleMap map=getMap().get();
      // The touch is in screen pixels; rounding (120.6 becomes 121) gives the integer Point the
      // projection needs to return a latitude and longitude.
      LatLng projection = map.getProjection().fromScreenLocation(new Point(Math.round(ev.getX()), Math.round(ev.getY())));
      lastAlertOnClickSubscription =
        serviceWeakReference.get()
          .getWeatherData(projection.latitude, projection.longitude, WeatherService.Units.IMPERIAL)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<WeatherLocationData>() {
            @Override
            public void onCompleted() {
              finishLoading();
            }

            @Override
            public void onError(Throwable e) {
              // Logs the error and fails the loading state started on tap.
              Timber.d("failed to get severe weather alert with error "+e.getMessage());
              failLoading();
            }

            @Override
            public void onNext(WeatherLocationData data) {
              DialogFragment alertFragment = WeatherAlertFragment.newInstance(data);
              // Each emitted item opens its own dialog under the same tag.
              alertFragment.show(mFragmentManager.get(), "weather-alerts");
            }
          });
    }
  }

  @Override
  public void touchStart(MotionEvent ev) { }

  @Override
  public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    // Ignores a bitmap that arrives before any request has been recorded.
    if (mLastRequestedUrl != null && mLastMapState.isPresent()) {
      Optional<GoogleMap> oMap = getMap();
      if (oMap.isPresent()) {
        GroundOverlayOptions mGroundOverlayOptions = new GroundOverlayOptions();
        mGroundOverlayOptions.image(BitmapDescriptorFactory.fromBitmap(bitmap));
        mGroundOverlayOptions.positionFromBounds(mLastMapState.get().getBounds());
        mGroundOverlayOptions.transparency(0.f);
        mGroundOverlayOptions.anchor(0.0f, 1.0f);
        // The new overlay is added before the old one is removed, so the map keeps an image
        // between the two.
        Optional<GroundOverlay> oldOverlay = mLastGroundOverlay;
        mLastGroundOverlay = Optional.of(oMap.get().addGroundOverlay(mGroundOverlayOptions));
        if (oldOverlay.isPresent()) {
          oldOverlay.get().remove();
        }
        finishLoading();
      }
    }
  }

  @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
    failLoading();
  }

  /**
   * Picasso calls this before loading, so loading starts before each download.
   */
  @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
    startLoading();
  }
}
