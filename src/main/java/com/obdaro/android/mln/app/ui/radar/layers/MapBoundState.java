/*
 * Holds one map camera snapshot: zoom, visible lat/lng bounds and a viewport size in pixels, set
 * once through Builder and exposed only by getters. buildFrom derives the snapshot from a
 * Projection, and equals and hashCode compare all four values so layers can drop repeated camera
 * events.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.primitives.Doubles;

public class MapBoundState {

    private float zoom;
    private LatLngBounds bounds;
    private int viewportWidth;
    private int viewportHeight;

    public float getZoom() {
        return zoom;
    }
    public LatLngBounds getBounds() {
        return bounds;
    }
    public int getViewportWidth(){
        return viewportWidth;
    }
    public int getViewportHeight(){
        return viewportHeight;
    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Width is the absolute screen x of the northeast corner and height the absolute screen y of
     * the southwest corner, both measured from the screen origin; NE at (1080, 0) and SW at (0,
     * 1920) give 1080x1920.
     */
    public static MapBoundState buildFrom(Projection projection, float zoom) {
        MapBoundState.Builder b = new Builder();
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        Point upperRight = projection.toScreenLocation(bounds.northeast);
        Point lowerLeft = projection.toScreenLocation(bounds.southwest);
        b
            .bounds(bounds)
            .zoom(zoom)
            .viewportHeight(Math.abs(lowerLeft.y))
            .viewportWidth(Math.abs(upperRight.x))
        ;
        return b.build();
    }

    /**
     * Bounds contribute only the sum of their four coordinates, so equal bounds always hash alike;
     * the result then folds in height, width and zoom bits, multiplying by 31 each time.
     */
    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;
        if(this.bounds != null) {
            double val = this.bounds.northeast.latitude + this.bounds.northeast.longitude + this.bounds.southwest.latitude + this.bounds.southwest.longitude;
            result += Doubles.hashCode(val);
        }
        result = prime * result + this.viewportHeight;
        result = prime * result + this.viewportWidth;
        result = prime * result + Float.floatToIntBits(this.zoom);
        return result;
    }

    @Override
    public boolean equals(Object obj){
        // States are equal when zoom, bounds and viewport size all match.
        if(this == obj) return true;
        if(obj == null || getClass() != obj.getClass()) return false;
        MapBoundState other = (MapBoundState) obj;
        // Zoom is compared by bit pattern, so NaN equals NaN and 0.0f differs from -0.0f, matching
        // hashCode.
        return Float.floatToIntBits(this.zoom) == Float.floatToIntBits(other.zoom)
            && this.viewportWidth == other.viewportWidth
            && this.viewportHeight == other.viewportHeight
            && (this.bounds == null ? other.bounds == null : this.bounds.equals(other.bounds));
    }

    @Override
    public String toString(){
        return "MapBoundState [zoom=" + this.zoom + ", bounds=" + this.bounds + ", viewportWidth=" + this.viewportWidth + ", viewportHeight=" + this.viewportHeight + "]";
    }

    /**
     * Unset fields stay 0 or null; build copies the values, so later builder calls do not change a
     * built state.
     */
    public static class Builder {

        private float zoom;
        private LatLngBounds bounds;
        private int viewportWidth;
        private int viewportHeight;

        public Builder(){
        }

        public Builder zoom(float zoom){
            this.zoom = zoom;
            return this;
        }

        public Builder bounds(LatLngBounds bounds){
            this.bounds = bounds;
            return this;
        }

        public Builder viewportWidth(int viewportWidth){
            this.viewportWidth = viewportWidth;
            return this;
        }

        public Builder viewportHeight(int viewportHeight){
            this.viewportHeight = viewportHeight;
            return this;
        }

        public MapBoundState build(){
            MapBoundState state = new MapBoundState();
            state.zoom = this.zoom;
            state.bounds = this.bounds;
            state.viewportWidth = this.viewportWidth;
            state.viewportHeight = this.viewportHeight;
            return state;
        }

    }

}
