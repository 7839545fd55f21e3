/*
 * Runs the weather step of the welcome wizard: a presenter holds the alert on/off choice and the
 * chosen location, and this fragment shows them through a switch and a location button. Pressing
 * the button swaps the main panel for a search panel whose dropdown is backed by a channel search
 * adapter, and picking an entry hands that channel to the presenter and swaps back. The adapter's
 * default channels come from a geo lookup started in onCreate. The presenter is given this view in
 * onResume and released in onPause, and it is also registered with the hosting activity to hear
 * when the wizard completes.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherAlertPresenter;
import com.obdaro.android.ui.weather.adapter.WeatherSearchAdapter;
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WarmWelcomeWeatherFragment extends Fragment implements WeatherAlertPresenter.WelcomeView, WeatherSearchCompleteView.OnBackListener, AdapterView.OnItemClickListener {
    public static final String TAG = WarmWelcomeWeatherFragment.class.getSimpleName();

    private WeatherAlertPresenter presenter;
    private WeatherSearchAdapter searchAdapter;

    /**
     * Held so onDestroy can cancel the lookup if it has not yet delivered; stays null when no
     * location was detected.
     */
    private Subscription localChannelLookupSub;

    /**
     * Bound in onCreateView; this name is also the name of onCreateView's parameter, which is why
     * that method assigns it through this.
     */
    ViewGroup container;
    SwitchCompat alertSwitch;
    AppCompatButton alertButton;
    ViewGroup searchContainer;
    WeatherSearchCompleteView searchView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presenter and adapter are built here, before any view exists, so the adapter is ready
        // when onCreateView hands it to the search view.
        WeatherModule module = ModuleManager.INSTANCE.getWeatherModule();
        WeatherChannelDiscovery discovery = module.getDiscovery();
        presenter = new WeatherAlertPresenter(module.getState(), module.getManager());
        searchAdapter = new WeatherSearchAdapter(discovery);

        Location location = AppStateManager.INSTANCE.getDetectedLocation();

        // The lookup starts in onCreate, before any view exists, and only fills the adapter's
        // default channels, so it needs no view. It assumes a detected location is available,
        // because getLatitude is called on it without a null check.
        // Without a detected location the search offers no nearby channels until something is typed.
        if (location == null) {
            return;
        }
        // toList gathers every channel the lookup emits and delivers them as one list once the
        // lookup completes, observed on the main thread because the adapter is a UI object.
        localChannelLookupSub = discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<WeatherContentChannel>>() {
                    @Override
                    public void call(List<WeatherContentChannel> weatherContentChannels) {
                        searchAdapter.setDefaultChannels(weatherContentChannels);
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localChannelLookupSub != null) {
            localChannelLookupSub.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_ww_weather_layout,  container, false);
        this.container = (ViewGroup) root.findViewById(R.id.welcome_container);
        alertSwitch = (SwitchCompat) root.findViewById(R.id.weather_switch);
        alertButton = (AppCompatButton) root.findViewById(R.id.alert_location_button);
        searchContainer = (ViewGroup) root.findViewById(R.id.search_container);
        searchView = (WeatherSearchCompleteView) root.findViewById(R.id.search_view);
        searchView.setAdapter(searchAdapter);
        searchView.setOnBackListener(this);
        searchView.setOnItemClickListener(this);
        // getDimension returns pixels as a float; the int cast drops any fraction.
        searchView.setDropDownVerticalOffset((int) getResources().getDimension(R.dimen.small_margin));

        root.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(false);
            }
        });

        alertSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlertSwitchClick();
            }
        });

        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLocationButtonClick();
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WarmWelcomeActivity welcomeActivity = (WarmWelcomeActivity) getActivity();
        // The cast requires the host to be a WarmWelcomeActivity; any other host throws
        // ClassCastException here.
        welcomeActivity.addOnWizardCompleteListenter(presenter);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.detatchView();
    }

    private void onAlertSwitchClick() {
        // A switch toggles itself before its click listener runs, so isChecked already holds the
        // new value the user picked.
        presenter.setAlertEnabled(alertSwitch.isChecked());

    }

    private void onLocationButtonClick() {
        setSearchMode(true);
    }

    @Override
    public void setAlertChecked(boolean checked) {
        alertSwitch.setChecked(checked);
    }

    @Override
    public void setAlertEnabled(boolean enabled) {
        alertSwitch.setEnabled(enabled);
    }

    @Override
    public void setLocationName(String locationName) {
        alertButton.setText(locationName);
    }

    /**
     * Returns true only when the search panel was open and has been closed, so the caller can let
     * any other back handling run otherwise.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if(searchContainer.getVisibility() == View.VISIBLE) {
            setSearchMode(false);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The panel is closed before the presenter is told, and the cast requires every adapter
        // item to be a channel.
        setSearchMode(false);
        presenter.setLocation((WeatherContentChannel)searchAdapter.getItem(position));
    }

    /**
     * The two panels always get opposite visibilities, so exactly one of them is shown.
     */
    private void setSearchMode(boolean enabled) {
        container.setVisibility(enabled? View.GONE : View.VISIBLE);
        searchContainer.setVisibility(enabled? View.VISIBLE : View.GONE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(enabled) {
            // The old query is cleared before the dropdown opens, so each search starts from an
            // empty field.
            searchView.setText("");
            searchView.invalidate();
            searchView.showDropDown();
            searchView.requestFocus();
            // Opening asks for the keyboard after focus moves to the search field; closing hides
            // it using the search view's window token.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            searchView.dismissDropDown();
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }
}
