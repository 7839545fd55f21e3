/*
 * Shows a map with one weather overlay at a time: a static radar, an animated radar, or a
 * severe-weather layer, chosen from a bottom bar with a progress spinner shown while a layer
 * loads. The view is built in code, with the map view wrapped in a frame that passes touches to
 * the active layer, placed above a 50dp button bar. The map arrives asynchronously, so the chosen
 * layer is first only remembered in mActiveLayer and is laid over the map once the map callback
 * fires, on resume, or when a tab is pressed. A state enum records which layer is shown and
 * whether it is loading; the tab buttons and the loading callbacks (this fragment is each layer's
 * loading delegate) move it, and it decides what the bar shows. A presenter created on attach, for
 * either a pinned channel or the shared weather state, loads radar data and moves the camera
 * through this view.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherRadarPresenter;
import com.obdaro.android.mln.app.ui.radar.RadarLoadingDelegate;
import com.obdaro.android.mln.app.ui.radar.layers.AnimatedRadarLayer;
import com.obdaro.android.mln.app.ui.radar.layers.MapLayer;
import com.obdaro.android.mln.app.ui.radar.layers.SevereWeatherLayer;
import com.obdaro.android.mln.app.ui.radar.layers.StaticRadarLayer;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

public class WeatherRadarFragment extends Fragment implements WeatherRadarPresenter.View, RadarLoadingDelegate{

    private static final String TAG = "WeatherForecastFragment";

    /**
     * The key is absent from the arguments when no channel was given, and the presenter then
     * follows the shared weather state.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";

    private TouchableFrameLayout mTouchableLayout;
    private MapView mMapView;
    private TextView mSevereTabButton;
    private TextView mRadarTabButton;
    private ImageView mAnimationToggleButton;
    private LinearLayout mButtonLayout;
    private LinearLayout mMainLayout;
    private View mVerticleSeparator;
    private ProgressBar mProgressBar;
    private WeatherService weatherService;

    /**
     * Reset in onDestroyView so that a new map view gets its one-time setup again.
     */
    private boolean mapInitialized = false;
    /**
     * Kept across pause and resume, so the same layer object is laid back on when the map returns.
     */
    private Optional<MapLayer> mActiveLayer = Optional.absent();
    private WeatherRadarPresenter mPresenter;
    /** The map, once the map view has it ready (null until then). */
    private GoogleMap mMap;

    /**
     * Each SHOW_ state has a LOADING_ partner that the loading callbacks switch to and from; NONE
     * holds only until the first layer is chosen and shows the spinner like the loading states do.
     */
    private enum State {
        NONE,
        SHOW_ANIM,
        SHOW_STATIC,
        SHOW_SEVERE,
        LOADING_ANIM,
        LOADING_STATIC,
        LOADING_SEVERE
    }
    private State state = State.NONE;

    public static WeatherRadarFragment newInstance(Optional<String> channelId) {
        WeatherRadarFragment fragment = new WeatherRadarFragment();
        Bundle args = new Bundle();
        if (channelId.isPresent()) {
            args.putString(ARG_CHANNEL_ID, channelId.get());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public WeatherRadarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final String channelId = getArguments().getString(ARG_CHANNEL_ID);
        WeatherModule module = ModuleManager.INSTANCE.getWeatherModule();
        weatherService = module.getService();
        String appId = AppStateManager.INSTANCE.getAppId();
        // The channel is pinned only when it is non-empty and the manager still tracks it; an
        // untracked id falls back to the shared state.
        if (!Strings.isNullOrEmpty(channelId) && module.getManager().isTrackingChannel(channelId)) {
            mPresenter = new WeatherRadarPresenter(channelId, appId, module.getManager());
        } else {
            mPresenter = new WeatherRadarPresenter(module.getState(), appId, module.getManager());
        }
        // The presenter is attached here and detached in onDetach, so it outlives the view between
        // onDestroyView and onCreateView.
        mPresenter.attachView(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a presenter that follows the shared state is refreshed when the page becomes
        // visible. The check mirrors the one in onAttach, so a pinned channel is never
        // overwritten.
        // The pager marks a page before adding it, so a page not yet attached has no presenter.
        if (isVisibleToUser && mPresenter != null) {
            final String channelId = getArguments().getString(ARG_CHANNEL_ID);
            WeatherModule module = ModuleManager.INSTANCE.getWeatherModule();
            if (Strings.isNullOrEmpty(channelId) || !module.getManager().isTrackingChannel(channelId)) {
                mPresenter.update(module.getState());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Weak reference so the pending map callback doesn't keep the presenter alive
        final WeakReference<WeatherRadarPresenter> wPresenter = new WeakReference<>(mPresenter);
        if (mMapView != null) {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    WeatherRadarPresenter weatherRadarPresenter = wPresenter.get();
                    if (weatherRadarPresenter != null) {
                        // Whether the map was already known must be read before mMap is
                        // overwritten, because that decides below whether a layer still has to be
                        // laid on.
                        boolean mapWasReady = mMap != null;
                        mMap = googleMap;
                        // initializeMap is guarded by its own flag, so calling it here after
                        // onResume already did so changes nothing.
                        initializeMap(googleMap);
                        weatherRadarPresenter.loadRadar();
                        // The layer chosen before the map was ready (at first the static radar) is laid over it now.
                        if (isResumed() && !mapWasReady) {
                            if (mActiveLayer.isPresent()) {
                                attachLayer(mActiveLayer.get());
                            } else {
                                startStaticMap();
                            }
                        }
                    }

                }
            });
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPresenter.detachView();
    }

    @Override
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setMapLocation(Double latitude, Double longitude) {
        if (mMap != null) {
            // Zoom level 7 is also the level used in moveCameraToLocation; nothing moves until the
            // map is ready.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 7);
            mMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Maps is initialized before the map view is built so that camera factories and map
        // classes can be used.
        MapsInitializer.initialize(context);

        mMainLayout = new LinearLayout(context);
        mMainLayout.setOrientation(LinearLayout.VERTICAL);

        mTouchableLayout = new TouchableFrameLayout(context);

        // Height 0 with weight 1 makes the map fill whatever space the fixed-height button bar
        // leaves.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        linearParams.weight = 1;
        mMainLayout.addView(mTouchableLayout, linearParams);
        mMapView = new MapView(context);
        // A MapView must receive its host's lifecycle calls; this fragment forwards onCreate,
        // onResume, onPause, onDestroy, onSaveInstanceState and onLowMemory to it.
        mMapView.onCreate(savedInstanceState);
        mTouchableLayout.addView(mMapView);

        // Inflating with a null root drops the layout's own root params, so height is set here
        // instead.
        mButtonLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.radar_fragment_bottom, null);
        // 50dp converted to pixels and floored: at a density of 2.0 this is 100px, at 1.5 it is
        // 75px.
        int px = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()));
        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px);
        mMainLayout.addView(mButtonLayout, linearParams);

        mAnimationToggleButton = (ImageView) mButtonLayout.findViewById(R.id.toggle_button);
        mRadarTabButton = (TextView) mButtonLayout.findViewById(R.id.radar_button);
        mSevereTabButton = (TextView) mButtonLayout.findViewById(R.id.severe_weather_button);
        mProgressBar = (ProgressBar) mButtonLayout.findViewById(R.id.progress_bar);
        mVerticleSeparator = mButtonLayout.findViewById(R.id.vertical_separator);

        mAnimationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleAnimation();
            }
        });

        mRadarTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new static layer replaces the current one even when static radar is already
                // shown.
                startStaticMap();
                updatePlayingButton();
            }
        });


        mSevereTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSevereWeatherMap();
                updatePlayingButton();
            }
        });

        return mMainLayout;
    }

    private void toogleAnimation() {
        // Only SHOW_ANIM and SHOW_STATIC switch; in severe, loading or NONE states nothing
        // changes, and the bar is only refreshed.
        if(State.SHOW_ANIM.equals(state)){
            startStaticMap();
        } else if(State.SHOW_STATIC.equals(state)){
            startAnimatedMap();

        }
        updatePlayingButton();
    }

    /**
     * SHOW_ANIM shows a pause icon, SHOW_STATIC a play icon, SHOW_SEVERE hides the toggle and
     * separator, and NONE plus every LOADING_ state hide the toggle and show the spinner.
     */
    private void updatePlayingButton() {
        if (State.SHOW_ANIM.equals(state)) {
            mAnimationToggleButton.setVisibility(View.VISIBLE);
            mAnimationToggleButton.setImageResource(R.drawable.radar_pause_btn);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);

        }
        else if(State.SHOW_STATIC.equals(state)){
            mAnimationToggleButton.setVisibility(View.VISIBLE);
            mAnimationToggleButton.setImageResource(R.drawable.radar_play_btn);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else if(State.SHOW_SEVERE.equals(state)){
            mAnimationToggleButton.setVisibility(View.GONE);
            mVerticleSeparator.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mAnimationToggleButton.setVisibility(View.GONE);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The old layer is taken off before the state changes, and each call creates a fresh layer
     * object.
     */
    private void startStaticMap() {
        detatchActiveLayer();
        state = State.SHOW_STATIC;
        mRadarTabButton.setBackground(getResources().getDrawable(R.drawable.bottom_line_blue_thick, null));
        mSevereTabButton.setBackground(null);
        attachLayer(new StaticRadarLayer());
    }

    private void startAnimatedMap() {
        detatchActiveLayer();
        state = State.SHOW_ANIM;
        mRadarTabButton.setBackground(getResources().getDrawable(R.drawable.bottom_line_blue_thick, null));
        mSevereTabButton.setBackground(null);
        attachLayer(new AnimatedRadarLayer());
    }

    private void startSevereWeatherMap() {
        detatchActiveLayer();
        state = State.SHOW_SEVERE;
        mSevereTabButton.setBackground(getResources().getDrawable(R.drawable.bottom_line_blue_thick, null));
        mRadarTabButton.setBackground(null);
        attachLayer(new SevereWeatherLayer(getParentFragmentManager(), weatherService));
    }

    private void attachLayer(MapLayer layer) {
        // The layer is recorded even without a map, so the map callback or onResume can lay it on
        // later.
        mActiveLayer = Optional.of(layer);
        // The layer is laid over the map once the map is ready.
        if (mMap != null) {
            layer.attachMap(getActivity(), mMap, mTouchableLayout, this);
            // Registering routes the frame's touch events to this layer.
            mTouchableLayout.registerLayer(mActiveLayer.get());
        }
    }

    private void detatchActiveLayer() {
        // Without a map the layer was never laid on, so there is nothing to take off.
        if (mActiveLayer.isPresent() && mMap != null) {
            MapLayer layer = mActiveLayer.get();
            layer.detachMap(getActivity(), mMap, mTouchableLayout);
            mTouchableLayout.unregisterLayer(mActiveLayer.get());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
            // On a return from pause the map already exists, so the layer that onPause took off is
            // laid back on; before the first map callback this branch is skipped and the callback
            // does the work.
            if (mMap != null) {
                GoogleMap map = mMap;
                initializeMap(map);
                if (mActiveLayer.isPresent()) {
                    attachLayer(mActiveLayer.get());
                } else {
                    startStaticMap();
                }
            }
        }
    }

    /**
     * The setup runs only once per map view, whether it is called from onResume or from the async map callback.
     * The flag keeps it from being done twice.
     */
    private synchronized void initializeMap(GoogleMap map) {
        if (!mapInitialized) {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);

            // The listener reads mActiveLayer on each camera change, so it always reaches
            // whichever layer is current.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPos) {
                    if (mActiveLayer.isPresent()) {
                        mActiveLayer.get().onCameraChange(cameraPos);
                    }
                }
            });

            mapInitialized = true;
        }
    }

    private void moveCameraToLocation(LatLng location) {
        if (mMapView != null) {
            GoogleMap map = mMap;
            if (map == null) {
                return;
            }
            // A zero scroll leaves the camera where it is when no location is given.
            CameraUpdate update = CameraUpdateFactory.scrollBy(0, 0);
            if (location != null) {
                update = CameraUpdateFactory.newLatLngZoom(location, 7);
            }
            map.moveCamera(update);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        // Unlike detatchActiveLayer this sits in the lifecycle path and keeps mActiveLayer set, so
        // onResume can restore the same layer.
        if (mActiveLayer.isPresent() && mMap != null) {
            mActiveLayer.get().detachMap(getActivity(), mMap, mTouchableLayout);
            mTouchableLayout.unregisterLayer(mActiveLayer.get());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        // The map belonged to the destroyed map view; clearing it and the flag makes the next
        // view's map callback act as a first arrival.
        mMap = null;
        mapInitialized = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView normally already destroyed and nulled the map view, so this acts only when
        // the view is still held.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Moves a shown state to its loading partner; NONE and states already loading stay as they
     * are.
     */
    @Override
    public void loadingStarted() {
        if(State.SHOW_STATIC.equals(state)){
            state = State.LOADING_STATIC;

        } else if(State.SHOW_ANIM.equals(state)){
            state = State.LOADING_ANIM;

        } else if(State.SHOW_SEVERE.equals(state)){
            state = State.LOADING_SEVERE;
        }
        updatePlayingButton();
    }

    @Override
    public void loadingFailed() {
        if(State.LOADING_STATIC.equals(state)){
            state = State.SHOW_STATIC;

        } else if(State.LOADING_ANIM.equals(state)){
            state = State.SHOW_ANIM;

        } else if(State.LOADING_SEVERE.equals(state)){
            state = State.SHOW_SEVERE;
        }
        updatePlayingButton();
    }

    @Override
    public void loadingFinished() {
        if(State.LOADING_STATIC.equals(state)){
            state = State.SHOW_STATIC;

        } else if(State.LOADING_ANIM.equals(state)){
            state = State.SHOW_ANIM;

        } else if(State.LOADING_SEVERE.equals(state)){
            state = State.SHOW_SEVERE;
        }
        updatePlayingButton();
    }

    /**
     * Sits between the map and its parent so the active layer sees every touch while the map still
     * gets them for its own gestures.
     */
    private static class TouchableFrameLayout extends FrameLayout {
        /**
         * The reference is weak, so the frame never keeps a layer alive after the fragment drops
         * it.
         */
        WeakReference<MapLayer> wLayer = new WeakReference<>(null);
        private float mDownX;
        private float mDownY;
        /**
         * Measured in raw pixels, as returned by MotionEvent.getX and getY.
         */
        private final float MAX_MOVE = 10;
        private boolean mIsClick = false;

        public TouchableFrameLayout(Context context) {
            super(context);
        }

        public void registerLayer(MapLayer layer) {
            wLayer = new WeakReference<>(layer);
        }

        public void unregisterLayer(MapLayer layer) {
            // Clears only when the given layer is the registered one, so taking off an older layer
            // never drops a newer one.
            if (layer.equals(wLayer.get())) {
                wLayer = new WeakReference<>(null);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            MapLayer layer = wLayer.get();
            if (layer != null) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsClick = true;
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    layer.touchStart(ev);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    layer.touchEnded(ev, mIsClick);
                    mIsClick = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mIsClick) {
                    // A press counts as a click until it moves more than 10px on either axis: down
                    // at (100,100) then a move to (105,112) gives a vertical move of 12, so the
                    // press is no longer a click.
                    if (Math.abs(mDownX - ev.getX()) > MAX_MOVE || Math.abs(mDownY - ev.getY()) > MAX_MOVE) {
                        mIsClick = false;
                    }
                }
            }
            // The event is always passed on, so the map still pans and zooms whatever the layer
            // does.
            return super.dispatchTouchEvent(ev);
        }
    }
}
