/*
 * Supplies tile addresses for a radar tile overlay, each tile being 256 by 256 pixels.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.content.utility.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;

public class WundergroundTileProvider extends UrlTileProvider {
  private static final String TAG = "WGTileProvider";

  /** The tile server's address (the WEATHER_RADAR_URL setting), to which zoom/x/y.png is added. */
  private final String baseUrl;

  public WundergroundTileProvider() {
    super(256, 256);
    // The base address is read once here, so a later change to the setting applies only to a new
    // provider.
    baseUrl = WeatherUtils.getSettingAddress(AppSettings.WEATHER_RADAR_URL, "http://radartiles-ak.wxug.com/tiles/");
  }

  @Override public URL getTileUrl(int x, int y, int zoom) {
    URL u = null;
    try {
      // Example: zoom 5, x 9, y 12 gives the base address followed by 5/9/12.png.
      String url = baseUrl + zoom + "/" + x + "/" + y + ".png";
      u = new URL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    return u;
  }
}
