package com.obdaro.android.mln.app.ui.radar.layers;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Supplies 256x256 radar tiles addressed by zoom, x and y, for example zoom 5, x 8, y 12 gives
 * ".../tiles/5/8/12.png".
 */
public class WundergroundTileProvider extends UrlTileProvider {
  private static final String TAG = "WGTileProvider";

  public WundergroundTileProvider() {
    super(256, 256);
  }

  @Override public URL getTileUrl(int x, int y, int zoom) {
    URL u = null;
    try {
      String url = "http://radartiles-ak.wxug.com/tiles/" + zoom + "/" + x + "/" + y + ".png";
      u = new URL(url);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    // Returns null if the URL is malformed; the map treats a null URL as no tile for that
    // position.
    return u;
  }
}
