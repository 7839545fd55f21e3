/*
 * Holds the weather channel discovery, a channel manager for weather channels, the weather
 * service, the current weather state and two flags, so presenters can get them from one object.
 * `create` waits for `GenericChannelManager.createManager` to build the manager from the discovery
 * and the user channel store. It then maps each manager that is emitted into a module, passing the
 * other arguments through unchanged. After construction the fields are only read.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;

import rx.Observable;
import rx.functions.Func1;

public class WeatherModule {

  private WeatherChannelDiscovery discovery;
  private ChannelManager<WeatherContentChannel> manager;
  private WeatherService service;
  private CurrentWeatherState state;
  /**
   * Filled from the `weatherPushEnabled` argument of `create`. `SettingsPresenter` uses it to help
   * decide whether to show push settings, and `NotificationSettingsPresenter` uses it to enable
   * the weather-location controls.
   */
  private boolean weatherAlertsEnabled;
  private boolean isWeatherContentPresent;

  public static Observable<WeatherModule> create(final WeatherChannelDiscovery discovery,
                                                 final WeatherService service,
                                                 final UserChannelStore store,
                                                 final CurrentWeatherState state,
                                                 final boolean weatherPushEnabled,
                                                 final boolean isWeatherContentPresent) {

    // Nothing is built until the returned observable is subscribed, and the manager factory emits
    // the manager the module will hold.
    return GenericChannelManager.createManager(discovery, store).map(
            new Func1<GenericChannelManager<WeatherContentChannel>, WeatherModule>() {
              @Override
              public WeatherModule call(GenericChannelManager<WeatherContentChannel> manager) {
                return new WeatherModule(
                        discovery, manager, service, state, weatherPushEnabled, isWeatherContentPresent
                );
              }
            }
    );
  }

  /**
   * Protected, so instances come from `create` unless a subclass calls this directly; the manager
   * passed here is the one every presenter will share.
   */
  protected WeatherModule(WeatherChannelDiscovery discovery,
                          ChannelManager<WeatherContentChannel> manager,
                          WeatherService service,
                          CurrentWeatherState state,
                          boolean weatherAlertsEnabled,
                          boolean isWeatherContentPresent) {
    this.discovery = discovery;
    this.manager = manager;
    this.service = service;
    this.state = state;
    this.weatherAlertsEnabled = weatherAlertsEnabled;
    this.isWeatherContentPresent = isWeatherContentPresent;
  }

  public WeatherChannelDiscovery getDiscovery() {
    return discovery;
  }

  public ChannelManager<WeatherContentChannel> getManager() {
    return manager;
  }

  public WeatherService getService() {
    return service;
  }

  public CurrentWeatherState getState() {
    return state;
  }

  public boolean isWeatherAlertsEnabled() {
    return weatherAlertsEnabled;
  }

  public boolean isWeatherContentPresent() {
    return isWeatherContentPresent;
  }
}
