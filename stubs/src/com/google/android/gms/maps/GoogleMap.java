package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps needs the Play services APK; its map never becomes ready
 * on a JVM). It draws no tiles: it keeps its markers, camera, map type, zoom limits and listeners; camera moves
 * post onCameraChange then onCameraIdle on the main thread as the real map does; taps on the fragment's view reach
 * the marker under the finger (onMarkerClick, and when not consumed the info window opens) or onMapClick, and long
 * presses onMapLongClick. Projection is Web-Mercator over the view's size (see Projection); snapshot draws the
 * markers' bitmaps onto a plain background.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMapClickListener { void onMapClick(LatLng point); }

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL, nextId;
    private float minZoom = 2, maxZoom = 21;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        synchronized (markers) {
            Marker marker = new Marker(markers, "m" + nextId++, options);
            markers.add(marker);
            return marker;
        }
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    public void clear() {
        synchronized (markers) {
            markers.clear();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = update.change.apply(camera);
        camera = new CameraPosition(to.target, Math.max(minZoom, Math.min(maxZoom, to.zoom)), to.tilt, to.bearing);
        main.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the new position, as moveCamera does, unlike the real map, which
        // animates the camera over time.
        moveCamera(update);
    }

    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0, height = view != null ? view.getHeight() : 0;
        if (width <= 0 || height <= 0) {
            width = Resources.getSystem().getDisplayMetrics().widthPixels;
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, width, height);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public void setMinZoomPreference(float zoom) { minZoom = zoom; }

    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    /** The my-location layer and buildings are not drawn by the stand-in; the app sets them. */
    public void setMyLocationEnabled(boolean enabled) { }

    public void setBuildingsEnabled(boolean enabled) { }

    /** Marker dragging, info windows and their adapter are not shown by the stand-in; maps-utils sets them. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { }

    /** A tap at a point of the map's view: the topmost visible marker whose icon covers it, else the map. */
    void tap(float x, float y, boolean longPress) {
        Projection projection = getProjection();
        if (longPress) {
            if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
            return;
        }
        List<Marker> all = getMarkers();
        for (int i = all.size() - 1; i >= 0; i--) {
            Marker m = all.get(i);
            Point p = projection.toScreenLocation(m.getPosition());
            Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            // A marker with a resource icon or the default icon has no bitmap here, so it is
            // hit-tested as a 48-pixel square, whereas the real map uses the size of the drawn
            // icon.
            int w = icon != null ? icon.getWidth() : 48, h = icon != null ? icon.getHeight() : 48;
            float left = p.x - m.getAnchorU() * w, top = p.y - m.getAnchorV() * h;
            if (m.isVisible() && x >= left && x <= left + w && y >= top && y <= top + h) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    m.showInfoWindow();
                    moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                }
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Projection projection = getProjection();
        Point size = projection.size();
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(mapType == MAP_TYPE_NORMAL ? Color.rgb(229, 227, 223) : Color.rgb(60, 70, 60));
        for (Marker m : getMarkers()) {
            Bitmap icon = m.getIcon() != null ? m.getIcon().getBitmap() : null;
            if (!m.isVisible() || icon == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            canvas.drawBitmap(icon, p.x - m.getAnchorU() * icon.getWidth(), p.y - m.getAnchorV() * icon.getHeight(), null);
        }
        main.post(() -> callback.onSnapshotReady(bitmap));
    }
}
