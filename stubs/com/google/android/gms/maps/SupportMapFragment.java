/*
 * Stand-in for Google Maps' map fragment (maps 17.0.0 needs AndroidX): its view draws the map's
 * markers around the camera target (equirectangular, 256 px per world at zoom 0) on a plain
 * ground, and a tap there is a map click at that position.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapView mapView;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        mapView.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mapView.map);
                }
            }
        });
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mapView != null && mapView.isAttachedToWindow()) {
            callback.onMapReady(mapView.map);
        } else {
            pending.add(callback);
        }
    }

    private static final class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
        }

        /**
         * Equirectangular here, so latitude lines are evenly spaced; Google Maps uses Web
         * Mercator, where they spread apart toward the poles.
         */
        private double pixelsPerDegree() {
            return 256 * density * Math.pow(2, map.getCameraPosition().zoom) / 360.0;
        }

        /**
         * No map tiles are drawn here, only a grid and a red dot per marker, unlike Google Maps.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xe8, 0xf0, 0xd8));
            paint.setColor(Color.rgb(0xc8, 0xd4, 0xb8));
            for (int x = 0; x < getWidth(); x += 48 * density) canvas.drawLine(x, 0, x, getHeight(), paint);
            for (int y = 0; y < getHeight(); y += 48 * density) canvas.drawLine(0, y, getWidth(), y, paint);
            CameraPosition camera = map.getCameraPosition();
            double scale = pixelsPerDegree();
            paint.setColor(Color.rgb(0xd3, 0x2f, 0x2f));
            for (Marker marker : map.getMarkers()) {
                LatLng p = marker.getPosition();
                float x = (float) (getWidth() / 2.0 + (p.longitude - camera.target.longitude) * scale);
                float y = (float) (getHeight() / 2.0 - (p.latitude - camera.target.latitude) * scale);
                canvas.drawCircle(x, y, 8 * density, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any lifted finger counts as a map click here, even after a drag, and touch never
            // pans or zooms the map, unlike Google Maps.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CameraPosition camera = map.getCameraPosition();
                double scale = pixelsPerDegree();
                map.click(new LatLng(camera.target.latitude - (event.getY() - getHeight() / 2.0) / scale,
                        camera.target.longitude + (event.getX() - getWidth() / 2.0) / scale));
                performClick();
            }
            return true;
        }
    }
}
