/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Maps SDK
 * (com.google.android.gms:play-services-maps), which needs the Play services app that this machine
 * lacks. The camera's target and zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            if (target == null) {
                throw new NullPointerException("location must not be null.");
            }
            return new CameraPosition(target, zoom);
        }
    }
}
