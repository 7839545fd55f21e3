package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdaro.android.mln.app.ui.radar.RadarLoadingDelegate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

/**
 * Implements the base for Map Layers that listen for onCameraChange.
 * implements onCameraChangeListener so we can have an easier time working with the map state
 * and bounds.
 */
abstract public class BaseMapLayer implements MapLayer, GoogleMap.OnCameraChangeListener {

    private static final String TAG = BaseMapLayer.class.getSimpleName();

    /**
     * Weak references keep the layer from holding the map, context or delegate alive after detach.
     */
    private WeakReference<GoogleMap> wMap = new WeakReference<>( null );
    private WeakReference<Context> wContext = new WeakReference<>(null);
    private WeakReference<RadarLoadingDelegate> wDelegate = new WeakReference<>(null);

    /**
     * Last state passed to subclasses; the duplicate check below skips identical camera updates.
     */
    private MapBoundState lastState = null;

    public BaseMapLayer(){
    }


    /**
     * Camera change listener declared final to enforce a consistent mechanism of only allowing 
     * camera changes to go through subclasses' method onCameraBoundsChange
     * 
     */
    @Override
    final public void onCameraChange( CameraPosition cameraPosition ) {

        GoogleMap map = this.wMap.get();
        if(map != null){
            final Projection proj = map.getProjection();
            final float zoom = cameraPosition.zoom;
            final MapBoundState newState = MapBoundState.buildFrom(proj, zoom);

            // Only a changed state reaches subclasses, which keeps small camera events from
            // restarting downloads.
            if(lastState == null || !lastState.equals( newState )){
                lastState = newState;
                this.onCameraBoundsChange(map, newState);
            }
        }
        
    }

    /**
     * Keeps weak references to the context, map and delegate, then fires the
     * initial camera event for the current camera position.
     */
    @Override
    public void attachMap(Context ctx, GoogleMap map, ViewGroup viewGroup, RadarLoadingDelegate delegate ) {
        this.wContext = new WeakReference<>(ctx);
        this.wMap = new WeakReference<>(map);
        this.wDelegate = new WeakReference<>(delegate);

        //fire the initial event...
        final CameraPosition pos = map.getCameraPosition();
        // Fires an event for the current view at once, so content loads without waiting for the
        // camera to move.
        this.onCameraChange(pos);

    }

    @Override
    public void detachMap(Context ctx, GoogleMap map, ViewGroup v) {
        this.wContext = new WeakReference<>(null);
        this.wMap = new WeakReference<>(null);
        this.wDelegate = new WeakReference<>(null);
        this.lastState = null;
        // Clears every overlay on the map, not only the ones this layer added.
        map.clear();
    }

    protected Optional<GoogleMap> getMap() {
        return wMap.get() != null ? Optional.of(wMap.get()) : Optional.<GoogleMap>absent();
    }

    protected Optional<Context> getContext() {
        return wContext.get() != null ? Optional.of(wContext.get()) : Optional.<Context>absent();
    }

    protected Optional<RadarLoadingDelegate> getLoadingDelegate() {
        return wDelegate.get() != null ? Optional.of(wDelegate.get()) : Optional.<RadarLoadingDelegate>absent();
    }

    protected void startLoading(){
        if(wDelegate.get() != null)
            wDelegate.get().loadingStarted();
    }

    protected void finishLoading(){
        if(wDelegate.get() != null)
            wDelegate.get().loadingFinished();
    }

    protected void failLoading(){
        if(wDelegate.get() != null)
            wDelegate.get().loadingFailed();
    }

    /**
     * Method should be overridden to deal with touch start event.
     * @param ev
     */
    public void touchStart( MotionEvent ev ){};
    /**
     * Method should be overridden to deal with touch end event.
     * @param ev
     */
    public void touchEnded( MotionEvent ev, final boolean isClick ){};

    /**
     * To be implemented by subclasses that deal with camera changes.
     * @param cameraState
     */
    protected abstract void onCameraBoundsChange(GoogleMap map, MapBoundState cameraState );


    void refireLastChange() {
        final Optional<GoogleMap> oMap = this.getMap();
        if(oMap.isPresent()) {
            // The state may be null if no camera event has been handled yet, and subclasses
            // receive it as it is.
            this.onCameraBoundsChange(oMap.get(), lastState);
        }
    }

}
