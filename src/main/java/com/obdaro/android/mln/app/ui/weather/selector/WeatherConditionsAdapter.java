/*
 * Backs a RecyclerView list of weather rows followed by one units-selector row and, when alerts
 * are enabled, one 'Manage Alerts' row. The presenter side pushes changes through the setters and
 * the add, move, remove and update methods. Each of these replaces the immutable list or a
 * position field, then sends the narrowest RecyclerView notification that fits. getItemViewType,
 * getItemId and onBindViewHolder all read the cached button positions, so any change to the list
 * length must be followed by updateButtonPositions before notifying. Clicks go back through a
 * weakly held InteractionListener that is handed to every view holder.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherConditionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_CONDITION = 0, TYPE_UNIT_SELECTOR = 1, TYPE_MANAGE_ALERTS = 2;
    public static final String TAG = WeatherConditionsAdapter.class.getSimpleName();

    public interface InteractionListener extends UnitSelectorViewHolder.OnUnitsClickedListener {

        void onChannelClicked(String channelId);

        void onChannelMove(String fromChannelId, String toChannelId);

        void onChannelSwipe(String channelId);

        void onUnitsClicked(WeatherService.Units units);

        void onManageAlertsClicked();
    }

    /**
     * Held weakly so the adapter does not keep the listener alive; the same reference is passed to
     * each view holder, so callbacks stop once the listener is collected.
     */
    private final WeakReference<InteractionListener> clickListener;

    private boolean nearbyIsDefault = false;
    /**
     * A value of -1 means no row is marked; the same holds for selectedPosition and the two button
     * positions.
     */
    private int nearbyPosition = -1;

    private int selectedPosition = -1;
    private WeatherService.Units units;

    private boolean alertsEnabled = false;

    private int unitSelectorPosition = -1;
    private int managerAlertPosition = -1;

    /**
     * Always an immutable list; each mutator builds a new list and swaps it in rather than editing
     * it.
     */
    private List<WeatherSelectorPresenter.WeatherInfo> weatherInfos = Collections.emptyList();
    boolean debugEnabled = false;

    public WeatherConditionsAdapter(InteractionListener listener, boolean debugEnabled) {
        units = WeatherService.Units.IMPERIAL;
        clickListener = new WeakReference<>(listener);
        // Stable ids rely on getItemId, which derives weather-row ids from channel ids.
        setHasStableIds(true);
        this.debugEnabled = debugEnabled;
    }

    public void setWeatherInfoList(List<WeatherSelectorPresenter.WeatherInfo> weatherInfos) {
        this.weatherInfos = ImmutableList.copyOf(weatherInfos);
        // Button positions must be recomputed before the full refresh, because getItemViewType
        // reads them while rebinding.
        updateButtonPositions();
        notifyDataSetChanged();
    }

    public void setNearby(int nearbyPosition, boolean nearbyIsDefault) {
        final int oldPos = this.nearbyPosition;
        this.nearbyPosition = nearbyPosition;
        this.nearbyIsDefault = nearbyIsDefault;

        // Both the row that loses the nearby mark and the row that gains it are refreshed.
        if (oldPos != -1) {
            notifyItemChanged(oldPos);
        }
        notifyItemChanged(nearbyPosition);
    }

    public void setSelected(int selectedPosition) {
        // Re-selecting the current row sends no notification at all.
        if (selectedPosition == this.selectedPosition) {
            return;
        }
        final int old = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        if (old != -1)
            notifyItemChanged(old);

        notifyItemChanged(selectedPosition);
    }

    public void setUnits(WeatherService.Units units) {
        this.units = units;
        // A full refresh is used because every weather row and the selector row show the units.
        notifyDataSetChanged();
    }

    /**
     * This method will control whether to show the 'Manage Alerts' button
     *
     * @param alertsEnabled if it's true will enable the 'Manage Alerts' button.
     */
    public void setAlertsEnabled(boolean alertsEnabled) {
        if (this.alertsEnabled != alertsEnabled) {
            this.alertsEnabled = alertsEnabled;
            // Positions are recomputed first, so when enabling, the insert is reported at
            // unitSelectorPosition + 1. When disabling, managerAlertPosition keeps its last value,
            // so the removal is reported at the row's former index.
            updateButtonPositions();
            if (alertsEnabled) {
                notifyItemInserted(managerAlertPosition);
            } else {
                notifyItemRemoved(managerAlertPosition);
            }
        }
    }

    public void addWeatherInfo(WeatherSelectorPresenter.WeatherInfo newWeatherInfo) {
        weatherInfos = new ImmutableList.Builder<WeatherSelectorPresenter.WeatherInfo>()
                .addAll(weatherInfos)
                .add(newWeatherInfo)
                .build();
        updateButtonPositions();
        // The new row takes the index the selector row had. With 2 items it is inserted at 2, and
        // the selector moves to 3.
        notifyItemInserted(weatherInfos.size() - 1);
    }

    public void moveWeatherInfo(int fromPosition, int toPosition, int newSelected) {
        // selectedPosition changes without a notification; the move notification below is the only
        // update sent.
        selectedPosition = newSelected;
        final List<WeatherSelectorPresenter.WeatherInfo> modifiable = new ArrayList<>(weatherInfos);
        // Removing first shifts the later items. For [A,B,C] moving 0 to 2, this gives [B,C] and
        // then [B,C,A], which matches RecyclerView move semantics. Button positions are not
        // recomputed because the count is unchanged.
        modifiable.add(toPosition, modifiable.remove(fromPosition));
        weatherInfos = ImmutableList.copyOf(modifiable);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void removeWeatherInfo(int position) {
        final List<WeatherSelectorPresenter.WeatherInfo> modifiable = new ArrayList<>(weatherInfos);
        modifiable.remove(position);
        weatherInfos = ImmutableList.copyOf(modifiable);
        updateButtonPositions();
        notifyItemRemoved(position);
    }

    public void updateWeatherAt(int position, WeatherSelectorPresenter.WeatherInfo updatedWeatherInformation) {
        final List<WeatherSelectorPresenter.WeatherInfo> modifiable = new ArrayList<>(weatherInfos);
        final WeatherSelectorPresenter.WeatherInfo oldWeatherInfo = modifiable.set(position, updatedWeatherInformation);
        // The check runs on a copy before the swap, so a failure leaves the adapter list
        // untouched. It keeps the row's stable id, which is derived from the channel id,
        // unchanged.
        Preconditions.checkState(oldWeatherInfo.getChannelId().equals(updatedWeatherInformation.getChannelId()),
                "WeatherUpdate should NOT alter the channel id");
        weatherInfos = ImmutableList.copyOf(modifiable);
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        long id;
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CONDITION:
                // The nearby row always gets id 0, whatever its channel.
                if (position == nearbyPosition) {
                    id = 0L;
                } else {
                    String chid = weatherInfos.get(position).getChannelId();
                    // The channel id's String hash, widened to long, serves as the id.
                    id = chid.hashCode();
                }
                break;
            case TYPE_MANAGE_ALERTS:
            case TYPE_UNIT_SELECTOR:
            default:
                // Button rows use their view type as id: 1 for the selector, 2 for alerts.
                id = type;
                break;
        }
        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final RecyclerView.ViewHolder holder;
        if (viewType == TYPE_CONDITION) {
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.wsf_condition_cell, parent, false);
            holder = new ConditionsViewHolder(v, clickListener);
        } else if (viewType == TYPE_UNIT_SELECTOR) {
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.wsf_unit_selection_cell, parent, false);
            holder = new UnitSelectorViewHolder(v, clickListener);
        } else if (viewType == TYPE_MANAGE_ALERTS) {
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.wsf_manage_alert_cell, parent, false);
            holder = new ManageAlertViewHolder(v, clickListener);
        } else {
            // Only the three types returned by getItemViewType are expected here.
            throw new IllegalStateException("Unable to create view holder for type " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final boolean nearby = position == nearbyPosition;
        // The selected state is set on every row type; 'Manage Alerts' rows get nothing else
        // bound.
        holder.itemView.setSelected(position == selectedPosition);
        int type = getItemViewType(position);
        if (type == TYPE_CONDITION) {
            final ConditionsViewHolder ch = (ConditionsViewHolder) holder;
            ch.bind(weatherInfos.get(position), units, nearby, nearbyIsDefault, debugEnabled);
            ch.setSelected((position == selectedPosition));
        } else if (type == TYPE_UNIT_SELECTOR) {
            final UnitSelectorViewHolder uh = (UnitSelectorViewHolder) holder;
            uh.bind(units);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int type;
        // Button positions are checked first, and any other index counts as a weather row.
        if (position == unitSelectorPosition) {
            type = TYPE_UNIT_SELECTOR;
        } else if (position == managerAlertPosition) {
            type = TYPE_MANAGE_ALERTS;
        } else {
            type = TYPE_CONDITION;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // The + 1 is the selector row. For example, 3 items with alerts on give 5 rows: the
        // selector at 3 and alerts at 4.
        int count = weatherInfos.size() + 1;
        if (alertsEnabled) count += 1;
        return count;
    }

    private void updateButtonPositions() {
        // Buttons always follow the last weather row.
        unitSelectorPosition = weatherInfos.size();
        if (alertsEnabled) {
            managerAlertPosition = unitSelectorPosition + 1;
        }
    }
}
