/*
 * A front-page weather item with a fixed id, typeId 4 and two slots. It keeps the forecast data
 * and units in fields, so updateWeather can be called before a view exists and its data is applied
 * later in updateViewForItem. createViewForItem and updateViewForItem cache references to the
 * scroller, spinner and widget. updateWeather then shows the forecast when data is present and an
 * animated loading spinner when it is null, and showError swaps in an error icon. Taps on the
 * widget or spinner open the subcategory given to setClickTarget, while the nav button and any
 * long press open ChannelSelectionActivity.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.weather.WeatherWidget;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

public class WeatherFrontPageItem extends FrontPageItem implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The item id passed to the superclass by every instance.
     */
    public static String ID="-20000";

    private View mViewRoot;
    private DailyForecastData mWeatherData;
    private WeatherService.Units mWeatherUnits;
    /**
     * Stays absent until setClickTarget runs. While it is absent, taps on the widget or spinner do
     * nothing, but long presses still open the selector.
     */
    private Optional<ResolvableMlnUri> mLaunchWeather = Optional.absent();

    private HorizontalScrollView mWeatherScroller;
    private ImageView mLoadingSpinner;
    private ImageView mErrorView;
    private WeatherWidget mWeatherWidget;

    public WeatherFrontPageItem() {
        super(ID, 4, 2);
    }

    public void setClickTarget(Subcategory subcategory){
        // Builds the URI from the parent category id and the subcategory id, so the subcategory
        // must have a parent.
        mLaunchWeather = Optional.of((ResolvableMlnUri)new MlnNavUri(subcategory.getParent().getId(), subcategory.getId()));
    }

    @Override
    public View createViewForItem(Context context) {
        // Inflating with a null parent means the root's layout params are not resolved against any
        // container.
        ViewGroup widgetRoot = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.frontpage_weather_widget, null, false);
        // Must run first, since it assigns mWeatherScroller. No weather is applied here; the
        // widget shows its layout defaults until updateViewForItem or updateWeather runs.
        setViewReferences(widgetRoot);


        mWeatherScroller.setHorizontalScrollBarEnabled(false);
        return widgetRoot;
    }

    @Override
    public void updateViewForItem(View widgetRoot) {
        // When a different root is passed, the cached references are moved to it, so the item
        // drives only the root it was bound to last. The stored data is then applied again.
        if (!widgetRoot.equals(mViewRoot)) {
            setViewReferences(widgetRoot);
        }
        updateWeather(mWeatherData, mWeatherUnits);
    }

    public static WeatherFrontPageItem create() {
        return new WeatherFrontPageItem();
    }

    @Override
    public Object getDataItem(){
        return mWeatherData;
    }

    public void updateWeather(DailyForecastData data, final WeatherService.Units temperatureUnit) {
        mWeatherData = data;
        mWeatherUnits = temperatureUnit;
        // With no view yet, the data is only stored. With null data, the spinner is shown instead
        // of the forecast.
        if (mViewRoot != null) {

            // Resets the scroll on each update. showWeather resets it again after making the
            // scroller visible.
            mWeatherScroller.scrollTo(0, 0);
            if (mWeatherData != null) {
                mWeatherWidget.setWeather(mWeatherData, mWeatherUnits);

                showWeather();
            } else {
                showLoading();
            }
        }
    }

    public void stopAnimations() {
        if (mLoadingSpinner != null) {
           Drawable drawable = mLoadingSpinner.getDrawable();
            // After showError has set the static error icon, the drawable is not an
            // AnimationDrawable and nothing is stopped.
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
        }
    }

    private void showWeather() {
        hideSpinner();
        if (mWeatherScroller != null) {
            mWeatherScroller.setVisibility(View.VISIBLE);
            mWeatherScroller.scrollTo(0, 0);
        }
    }

    private void hideWeather() {
        if (mWeatherScroller != null) {
            mWeatherScroller.setVisibility(View.GONE);
        }
    }

    private void hideSpinner() {
        if (mLoadingSpinner != null) {
            // Stops the animation before hiding the spinner so the frames are not left running on
            // a hidden view.
            stopAnimations();
            mLoadingSpinner.setVisibility(View.GONE);
        }
    }

    public void showError() {
        hideWeather();
        stopAnimations();
        if (mLoadingSpinner != null) {
            int drawableRes = R.drawable.widget_network_error_icn;
            // The error icon reuses the spinner's ImageView. A later updateWeather with null data
            // replaces it with the spinner again through showLoading.
            mLoadingSpinner.setImageResource(drawableRes);
            mLoadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        hideWeather();
        if (mLoadingSpinner != null) {
            mLoadingSpinner.setVisibility(View.VISIBLE);
            mLoadingSpinner.setImageResource(R.drawable.animated_weather_spinner);
            // The cast assumes that the spinner resource, set on the line above, inflates to an
            // AnimationDrawable; any other drawable type throws ClassCastException here.
            AnimationDrawable drawable = (AnimationDrawable) mLoadingSpinner.getDrawable();
            drawable.start();
        }
    }

    private void setViewReferences(View root) {
        mViewRoot = root;
        mWeatherScroller = (HorizontalScrollView) root.findViewById(R.id.horizontal_scroll_view);
        mLoadingSpinner = (ImageView) root.findViewById(R.id.loadingSpinner);
        mWeatherWidget = (WeatherWidget)root.findViewById(R.id.weather_widget);
        // The widget and spinner are dereferenced without null checks, so the layout must contain
        // both. Their taps and long presses all route to this item's onClick and onLongClick.
        mWeatherWidget.setOnClickListener(this);
        mWeatherWidget.setOnLongClickListener(this);

        mLoadingSpinner.setOnClickListener(this);
        mLoadingSpinner.setOnLongClickListener(this);

        mViewRoot.findViewById(R.id.nav_button).setOnClickListener(this);
    }

    private void launchSelector(Context context) {
        Intent intent = new Intent(context, ChannelSelectionActivity.class);
        context.startActivity(intent);
    }

    private void launchWeatherClick(Context context) {
        if(mLaunchWeather.isPresent()){
            ResolvableMlnUri weatherTarget = mLaunchWeather.get();
            MLNSession session = MLNSession.getExistingInstance(context);
            Event event = session.getEventFactory().createWeatherWidgetClickedEvent();
            session.recordEvent(event);
            Intent intent = new Intent(context, ViewCategoryActivity.class);
            intent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, weatherTarget);
            context.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the nav button opens the channel selector on a tap. The widget and spinner go to
        // the weather target, which does nothing while none is set.
        if (v.getId() == R.id.nav_button) {
            launchSelector(v.getContext());
        } else {
            launchWeatherClick(v.getContext());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so no click follows it.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        launchSelector(v.getContext());
        return true;
    }
}
