package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Stand-in for Google Play services' GoogleMap: a plain view without tiles. Markers are image
 * views placed by {@link Projection} at their anchor; a camera update is applied when its
 * animation time is over (deferred until the view is laid out); a tap on a marker goes to the
 * OnMarkerClickListener, a tap elsewhere to the OnMapClickListener with the tapped position; one
 * finger pans, two fingers zoom unless zoom gestures are off. The OnCameraChangeListener is told
 * once at the end of each camera update or gesture, and once after the first layout, just before
 * the OnMapLoadedCallback.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MAX_ZOOM = 21;

    private static final int ANIMATION_MS = 300;

    final MapView mView;

    private final UiSettings mUiSettings = new UiSettings();

    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);

    private boolean mLoaded;

    private final ArrayList<Runnable> mPendingUpdates = new ArrayList<Runnable>();

    private OnCameraChangeListener mOnCameraChangeListener;

    private OnMarkerClickListener mOnMarkerClickListener;

    private OnMapClickListener mOnMapClickListener;

    private OnMapLoadedCallback mOnMapLoadedCallback;

    GoogleMap(Context context) {
        mView = new MapView(context);
    }

    /**
     * Ignored in this stub, which draws no tiles for any type; in Google Play services this
     * switches the map type.
     */
    public void setMapType(int type) {
    }

    /**
     * Ignored in this stub, whereas Google Play services shows the my-location layer and its
     * button when this is enabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Projection getProjection() {
        return new Projection(mCameraPosition, mView.getWidth(), mView.getHeight());
    }

    /**
     * Fixed at 21 in this stub; in Google Play services the maximum depends on the map type and
     * the camera's location.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void clear() {
        mView.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView view = new ImageView(mView.getContext());
        final Marker marker = new Marker(view);
        marker.setIcon(options.getIcon());
        view.setTag(options);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMarkerClickListener != null) {
                    // The listener's return value is ignored here; in Google Play services a false
                    // return centres the camera on the marker and opens its info window.
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        mView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, ANIMATION_MS, null);
    }

    /**
     * Unlike Google Play services, the camera does not move smoothly but jumps once after
     * durationMs, and onCancel is never called, even when another update comes in first.
     */
    public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mLoaded) {
                    mPendingUpdates.add(this);
                } else {
                    moveTo(update.resolve(mView.getWidth(), mView.getHeight(), MAX_ZOOM));
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
            }
        }, durationMs);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }

    private void moveTo(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
        mView.placeMarkers();
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    class MapView extends FrameLayout {

        private final int mTouchSlop;

        private boolean mLaidOut;

        private boolean mMoved;

        private float mLastX;

        private float mLastY;

        private double mStartSpan;

        private float mStartZoom;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE0E8D8);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            placeMarkers();
            if (!mLaidOut && getWidth() > 0) {
                mLaidOut = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mLoaded = true;
                        moveTo(mCameraPosition);
                        if (mOnMapLoadedCallback != null) {
                            mOnMapLoadedCallback.onMapLoaded();
                        }
                        for (Runnable update : mPendingUpdates) {
                            update.run();
                        }
                        mPendingUpdates.clear();
                    }
                });
            }
        }

        void placeMarkers() {
            Projection projection = getProjection();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerOptions options = (MarkerOptions) child.getTag();
                Point point = projection.toScreenLocation(options.getPosition());
                child.setTranslationX(point.x - options.getAnchorU() * child.getWidth());
                child.setTranslationY(point.y - options.getAnchorV() * child.getHeight());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mMoved = false;
                    mLastX = event.getX();
                    mLastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mMoved = true;
                    mStartSpan = span(event);
                    mStartZoom = mCameraPosition.zoom;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    mLastX = event.getX(remaining);
                    mLastY = event.getY(remaining);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    if (event.getPointerCount() > 1) {
                        if (mUiSettings.mZoomGesturesEnabled) {
                            double zoom = mStartZoom + Math.log(span(event) / mStartSpan) / Math.log(2);
                            mCameraPosition = CameraPosition.fromLatLngZoom(mCameraPosition.target,
                                    (float) Math.max(0, Math.min(MAX_ZOOM, zoom)));
                        }
                    } else if (mMoved || Math.hypot(dx, dy) > mTouchSlop) {
                        mMoved = true;
                        Point centre = new Point(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy));
                        mCameraPosition = CameraPosition.fromLatLngZoom(getProjection().fromScreenLocation(centre),
                                mCameraPosition.zoom);
                        mLastX = event.getX();
                        mLastY = event.getY();
                    }
                    placeMarkers();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mMoved) {
                        moveTo(mCameraPosition);
                    } else if (mOnMapClickListener != null) {
                        Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
                        mOnMapClickListener.onMapClick(getProjection().fromScreenLocation(point));
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        private double span(MotionEvent event) {
            return Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }
}
