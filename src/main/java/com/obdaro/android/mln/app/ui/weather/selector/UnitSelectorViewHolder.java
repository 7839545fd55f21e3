/*
 * Binds the two-button temperature-unit row and reports which unit was tapped to a weakly held
 * listener. bind marks one button as selected from the current unit, and a click maps the tapped
 * button to IMPERIAL or METRIC.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.lang.ref.WeakReference;

public class UnitSelectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /** Told which unit was clicked (the older WeatherConditionsAdapter.InteractionListener's part for this row). */
    public interface OnUnitsClickedListener {
        void onUnitsClicked(WeatherService.Units units);
    }

    private final TextView celsiusButton;
    private final TextView fahrenheit;
    /**
     * Held weakly so the row does not keep the listener alive; a cleared reference makes clicks do
     * nothing.
     */
    private final WeakReference<? extends OnUnitsClickedListener> clickListener;

    public UnitSelectorViewHolder(final View itemView, final WeakReference<? extends OnUnitsClickedListener> clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        celsiusButton = (TextView) itemView.findViewById(R.id.button_celsius);
        fahrenheit = (TextView) itemView.findViewById(R.id.button_fahrenheit);
        celsiusButton.setOnClickListener(this);
        fahrenheit.setOnClickListener(this);
    }

    public void bind(final WeatherService.Units currentUnit) {
        // Only IMPERIAL selects Fahrenheit; any other value, including null, selects Celsius, so
        // exactly one button is selected after each bind.
        boolean fAlwaysOn = WeatherService.Units.IMPERIAL.equals(currentUnit);

        fahrenheit.setSelected(fAlwaysOn);
        celsiusButton.setSelected(!fAlwaysOn);
    }

    @Override
    public void onClick(final View v) {
        OnUnitsClickedListener listener = clickListener.get();
        if (null != listener) {
            listener.onUnitsClicked(
                    v.getId() == R.id.button_fahrenheit ? WeatherService.Units.IMPERIAL : WeatherService.Units.METRIC);
        }
    }
}
