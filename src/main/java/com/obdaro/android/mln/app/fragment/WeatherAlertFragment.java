/*
 * Shows the alerts of one weather location as a dialog. newInstance flattens the location into its
 * name and alert titles inside the arguments Bundle, so onCreateDialog rebuilds the dialog from
 * the arguments alone, including after the fragment is recreated. The dialog shows the titles as a
 * list, or a "no alerts" message when there are none.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;
import com.obdaro.mlndata.weather.service.data.v1.Alert;

import java.util.ArrayList;

/** The weather alerts of a tapped map point (the radar's severe-weather map), as a dialog. */
public class WeatherAlertFragment extends DialogFragment {
    private static final String ARG_NAME = "WeatherAlertFragment.ARG_NAME";
    private static final String ARG_ALERTS = "WeatherAlertFragment.ARG_ALERTS";

    public static DialogFragment newInstance(WeatherLocationData data) {
        // Only each alert's title is kept; no other alert data reaches the dialog.
        ArrayList<String> alerts = new ArrayList<>();
        for (Alert alert : data.getAlerts()) {
            alerts.add(alert.getTitle());
        }
        Bundle args = new Bundle();
        args.putString(ARG_NAME, data.getName());
        args.putStringArrayList(ARG_ALERTS, alerts);
        WeatherAlertFragment fragment = new WeatherAlertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<String> alerts = args.getStringArrayList(ARG_ALERTS);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_NAME))
                .setPositiveButton(android.R.string.ok, null);
        // getStringArrayList returns null when the key is missing, so a null list is treated the
        // same as an empty one.
        if (alerts == null || alerts.isEmpty()) {
            builder.setMessage(R.string.wx_no_alerts);
        } else {
            // No click listener is attached to the items.
            builder.setItems(alerts.toArray(new CharSequence[0]), null);
        }
        return builder.create();
    }
}
