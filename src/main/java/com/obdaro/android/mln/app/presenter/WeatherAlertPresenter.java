package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.lang.ref.WeakReference;

/**
 * The welcome wizard's weather page: weather alerts on or off and the alert location (at first the
 * located, else the default channel). When the wizard completes, the location joins the user's
 * weather locations, with its alerts as chosen, and becomes the active one.
 */
public class WeatherAlertPresenter implements WarmWelcomeActivity.OnWizardCompleteListener {

    public interface WelcomeView {
        void setAlertChecked(boolean checked);

        void setAlertEnabled(boolean enabled);

        void setLocationName(String locationName);
    }

    private final CurrentWeatherState weatherState;
    private final ChannelManager.Mutable<WeatherContentChannel> channelManager;
    /**
     * Weak so the presenter never keeps a destroyed page alive; it starts empty so setLocation
     * works before any page attaches.
     */
    private WeakReference<WelcomeView> view = new WeakReference<>(null);
    private boolean alertEnabled = true;
    private WeatherContentChannel location;

    public WeatherAlertPresenter(CurrentWeatherState weatherState, ChannelManager.Mutable<WeatherContentChannel> channelManager) {
        this.weatherState = weatherState;
        this.channelManager = channelManager;
        // The located channel if one was found while loading, else the default channel of the
        // settings.
        this.location = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel());
    }

    public void attachView(WelcomeView view) {
        this.view = new WeakReference<>(view);
        // The alert switch is always enabled when a page attaches; only its checked state follows
        // the choice.
        view.setAlertEnabled(true);
        view.setAlertChecked(alertEnabled);
        view.setLocationName(location.getName());
    }

    public void detatchView() {
        view = new WeakReference<>(null);
    }

    /**
     * Only remembered; nothing is saved until the wizard completes.
     */
    public void setAlertEnabled(boolean enabled) {
        alertEnabled = enabled;
    }

    public void setLocation(WeatherContentChannel channel) {
        location = channel;
        // The name reaches the page now only if one is attached; otherwise attachView shows it
        // later.
        WelcomeView attached = view.get();
        if (attached != null) {
            attached.setLocationName(channel.getName());
        }
    }

    @Override
    public void onWizardComplete() {
        // Added before it is made active, so the stored active id names a channel in the user's
        // list.
        channelManager.addChannel(location, alertEnabled);
        weatherState.setChannelToActive(location);
    }
}
