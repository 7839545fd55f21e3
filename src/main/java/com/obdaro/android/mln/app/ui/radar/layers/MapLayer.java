package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdaro.android.mln.app.ui.radar.RadarLoadingDelegate;
import com.google.android.gms.maps.GoogleMap;

/**
 * Base Map Layer Interface
 */
public interface MapLayer extends GoogleMap.OnCameraChangeListener {

    /**
     * Method is called when a user puts a finger or finger(s) down
     * @param ev
     */
    void touchStart( MotionEvent ev );
    /**
     * Method is called when a user releases there finger(s).
     */
    void touchEnded( MotionEvent ev, final boolean isClick );

    /**
     * Attaches the map so that the map layer can know the current
     * bounds and report its loading state.
     * @param delegate receives loading started/finished/failed notifications
     * @param map reference to our main google map
     */
    void attachMap(Context ctx, GoogleMap map, ViewGroup layout, RadarLoadingDelegate delegate );

    /**
     * Detach all references
     */
    void detachMap(Context ctx, GoogleMap map, ViewGroup layout);

}
