/*
 * Shows radar either as map tiles, at zoom 8 or below, or as one image sized to the viewport when
 * zoomed in further. Each camera change cancels any pending image load for this target and then
 * either adds the tile overlay, once, and drops the ground overlay, or requests a new image. A
 * loaded image becomes a ground overlay at the saved bounds and removes the tile overlay. useTiles
 * is shared between the camera callback and onBitmapLoaded, so an image that arrives after
 * switching back to tiles is dropped.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Optional;
import com.squareup.picasso.Picasso;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.squareup.picasso.Target;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class StaticRadarLayer extends BaseMapLayer implements Target {
  private static final String TAG = StaticRadarLayer.class.getSimpleName();
  private String mLastRequestedUrl = null;
  private Optional<GroundOverlay> mLastGroundOverlay = Optional.absent();
  private Optional<MapBoundState> mLastMapState = Optional.absent();
  private TileProvider mTileProvider = null;
  private Optional<TileOverlay> mLastTileOverlay = Optional.absent();
  private boolean useTiles = true;

  public StaticRadarLayer() {
    mTileProvider = new WundergroundTileProvider();
  }

  @Override
  protected void onCameraBoundsChange(GoogleMap map, MapBoundState state) {
    Optional<Context> oContext = getContext();
    if (map != null && oContext.isPresent()) {
      // Cancelling first keeps a slow image from an earlier view from landing after this change.
      Picasso.get().cancelRequest(this);
      // Tiles at low zoom, a single radar image when zoomed in further
      useTiles = (state.getZoom() <= 8);
      if (useTiles) {
        // The tile overlay is added only when none is recorded; it stays until an image replaces
        // it or the map is detached.
        if (!mLastTileOverlay.isPresent()) {
          // Tile downloads are not tracked, so the loading state is finished before the tiles are
          // added.
          finishLoading();
          TileOverlay tileOverlay =
              map.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
          mLastTileOverlay = Optional.of(tileOverlay);
          if (mLastGroundOverlay.isPresent()) {
            mLastGroundOverlay.get().remove();
          }
        }
      } else {
        String url = getUrl(state.getBounds(), state.getViewportWidth(), state.getViewportHeight());

        Timber.d("url: " + url);
        if (url != null) {
          mLastMapState = Optional.of(state);
          mLastRequestedUrl = url;
          Picasso.get().load(url).into(StaticRadarLayer.this);
        }
      }
    }
  }

  @Override
  public void detachMap(Context ctx, GoogleMap map, ViewGroup v) {
    super.detachMap(ctx, map, v);
    // map.clear() removed the tile overlay, so the next attach adds it again.
    mLastTileOverlay = Optional.absent();
  }

  /**
   * Builds the image address from the bounds corners plus the viewport width and height as
   * separate parameters. Returns null when the configured address cannot be parsed.
   */
  @Nullable private String getUrl(LatLngBounds bounds, int width, int height) {
    String radarUrl = WeatherUtils.getSettingAddress(AppSettings.WEATHER_RADAR_STATIC_URL,
        "http://radblast-aws.wunderground.com/cgi-bin/radar/WUNIDS_composite?type=00Q&frame=0&delay" +
            "=10&num=1&png=1&smooth=1&min=0&noclutter=0&rainsnow=1&nodebug=0&theext=.png&noclutter_mas" +
            "k=1&cors=1&radar_bitmap=1&brand=wundermap");
    HttpUrl url = HttpUrl.parse(radarUrl);
    String result = null;
    if(url != null) {
      double minlat = bounds.southwest.latitude;
      double minlon = bounds.southwest.longitude;
      double maxlat = bounds.northeast.latitude;
      double maxlon = bounds.northeast.longitude;
      result = url.newBuilder()
          .addEncodedQueryParameter("maxlat", Double.toString(maxlat))
          .addEncodedQueryParameter("maxlon", Double.toString(maxlon))
          .addEncodedQueryParameter("minlat", Double.toString(minlat))
          .addEncodedQueryParameter("minlon", Double.toString(minlon))
          .addEncodedQueryParameter("width", Integer.toString(width))
          .addEncodedQueryParameter("height", Integer.toString(height))
          .build().toString();
    }
    return result;
  }

  @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
    // A bitmap that arrives after the zoom has dropped back to the tile range is not shown.
    if (!useTiles) {
      if (mLastRequestedUrl != null && mLastMapState.isPresent()) {
        // Tiles are removed only when the image has arrived, so the map is not left empty while it
        // loads.
        if (mLastTileOverlay.isPresent()) {
          mLastTileOverlay.get().remove();
          mLastTileOverlay = Optional.absent();
        }
        Optional<GoogleMap> oMap = getMap();
        if (oMap.isPresent()) {
          GroundOverlayOptions mGroundOverlayOptions = new GroundOverlayOptions();
          mGroundOverlayOptions.image(BitmapDescriptorFactory.fromBitmap(bitmap));
          mGroundOverlayOptions.positionFromBounds(mLastMapState.get().getBounds());
          mGroundOverlayOptions.transparency(0.f);
          mGroundOverlayOptions.anchor(0.0f, 1.0f);
          // The new ground overlay is added before the old one is removed, so the radar image does
          // not blink out.
          Optional<GroundOverlay> oldOverlay = mLastGroundOverlay;
          mLastGroundOverlay = Optional.of(oMap.get().addGroundOverlay(mGroundOverlayOptions));
          if (oldOverlay.isPresent()) {
            oldOverlay.get().remove();
          }
          finishLoading();
        }
      }
    }
  }

  /**
   * A failed image leaves the current overlays and the loading state as they are.
   */
  @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
  }

  @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
  }
}
