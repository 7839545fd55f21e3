/*
 * Shows one saved weather location as a RecyclerView row and turns taps, drags and swipes on it
 * into calls on a weakly held InteractionListener. bind derives a LocationState from the push,
 * nearby and default flags, and that state picks the detail icon, the upper and lower labels, and
 * whether the row may be dragged or swiped. bind also stores the channel id and state that the
 * later touch callbacks read, so isDragable and isSwipeable need a prior bind. Every label string,
 * color and drawable is read from resources once in the constructor and reused on each bind.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class ConditionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                             DragSwipeHolder {
    public static final String TAG = ConditionsViewHolder.class.getSimpleName();
    private final ViewGroup baseView;
    /**
     * Held weakly so the row does not keep the listener alive; each callback fetches it again and
     * does nothing once it has been cleared.
     */
    private final WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener;
    private final ViewGroup swipeFrame;
    private final ImageView locationDetailIcon;
    private final TextView locationDetailLabel;
    private final TextView locationLabel;
    private final ImageView conditionIcon;
    private final TextView conditionName;
    private final TextView temperature;
    /**
     * Padded with a space on each side because it is placed between the pieces of the upper label.
     */
    private final CharSequence labelSeperator;
    private final CharSequence nearbyLocationLabel;
    private final CharSequence defaultLocationLabel;
    private final int debugWxLocationColor;
    private final CharSequence notificationLabel;
    private final String temperatureFormat;
    private final String errorString;
    private final Drawable nearbyDrawable;
    private final Drawable notificationDrawable;
    private final Drawable wxAlertDrawable;
    private final Drawable unselectedBackground;
    private final Drawable selectedBackground;
    private String currentChannelId = null;
    /**
     * Set by onSwiped and cleared only by bind, so a click that arrives after a swipe on the same
     * binding is ignored.
     */
    private boolean wasSwiped = false;
    /**
     * Starts false to match the unselected background that the constructor applies, which lets
     * setSelected skip redundant background changes.
     */
    private boolean isSelected = false;
    private LocationState locationState;

    public ConditionsViewHolder(final ViewGroup v, final WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener) {
        super(v);
        this.clickListener = clickListener;
        this.swipeFrame = (ViewGroup) v.findViewById(R.id.swipe_frame);
        this.locationDetailIcon = (ImageView) v.findViewById(R.id.nearby_icon);
        this.locationDetailLabel = (TextView) v.findViewById(R.id.weather_time);
        this.locationLabel = (TextView) v.findViewById(R.id.location_name);
        this.conditionIcon = (ImageView) v.findViewById(R.id.condition_icon);
        this.conditionName = (TextView) v.findViewById(R.id.condition_name);
        this.temperature = (TextView) v.findViewById(R.id.temperature);
        this.baseView = v;
        final Resources res = v.getResources();
        final Resources.Theme theme = v.getContext().getTheme();
        labelSeperator = " " + res.getString(R.string.wsf_condition_time_label_seperator) + " ";
        nearbyLocationLabel = res.getString(R.string.wsf_nearby_location);
        defaultLocationLabel = res.getString(R.string.wsf_default_location);
        int notificationColor = res.getColor(R.color.wsf_notification_enabled);
        debugWxLocationColor = res.getColor(R.color.wsf_chan_id_debug_enabled);
        // The color span covers the whole string, so the notification label always appears
        // entirely in the notification color wherever it is appended.
        SpannableString s = new SpannableString(res.getString(R.string.wsf_notification_enabled));
        s.setSpan(new ForegroundColorSpan(notificationColor), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        notificationLabel = s;
        temperatureFormat = res.getString(R.string.temperature_format);
        errorString = res.getString(R.string.wsf_error_on_update);
        nearbyDrawable = ResourcesCompat.getDrawable(res, R.drawable.wsf_nearby_condition_icon, null);
        notificationDrawable = ResourcesCompat.getDrawable(res, R.drawable.wsf_notification_enabled_icon, null);
        wxAlertDrawable = ResourcesCompat.getDrawable(res, R.drawable.wx_alert_icon, null);
        unselectedBackground = ResourcesCompat.getDrawable(res, R.drawable.wsf_cell_unselected_background, theme);
        selectedBackground = ResourcesCompat.getDrawable(res, R.drawable.wsf_cell_selected_background, theme);
        swipeFrame.setBackground(unselectedBackground);
        baseView.setOnClickListener(this);
    }

    public void bind(final WeatherSelectorPresenter.WeatherInfo info,
            final WeatherService.Units units,
            boolean isNearbyAccessible,
            boolean isDefaultChannel,
            boolean isDebugMode) {
        // Holders are recycled, so a swipe recorded for the previous item must not block clicks on
        // the new one.
        wasSwiped = false;

        final LocationState lState = getState(info.isPushEnabled(), isNearbyAccessible, isDefaultChannel);
        final Optional<Drawable> optIcon = getIconDrawable(lState);
        CharSequence upperLabel = getUpperLabel(info, isDebugMode, lState);
        CharSequence lowerLabel = getLowerLabel(info.getLocationName(), lState);

        locationLabel.setText(lowerLabel);
        if (optIcon.isPresent()) {
            locationDetailIcon.setVisibility(View.VISIBLE);
            locationDetailIcon.setImageDrawable(optIcon.get());
        } else {
            locationDetailIcon.setVisibility(View.GONE);
        }
        locationDetailLabel.setText(upperLabel);
        final Optional<Integer> optTemperature = info.getTemperature(units);
        if (optTemperature.isPresent()) {
            // Uses the temperature_format resource with the whole-number temperature for the
            // requested units.
            temperature.setText(String.format(temperatureFormat, optTemperature.get()));
        } else {
            // Cleared rather than left alone so a recycled row does not keep the previous item's
            // temperature.
            temperature.setText("");
        }
        if (info.isError()) {
            conditionName.setText(errorString);
        } else {
            if (info.getAlert().isPresent()) {
                conditionName.setText(info.getAlert().get());
                // Cancels any icon load still pending from an earlier bind of this recycled row,
                // which could otherwise replace the alert icon when it finishes.
                Picasso.with(baseView.getContext()).cancelRequest(conditionIcon);
                conditionIcon.setImageDrawable(wxAlertDrawable);
                conditionIcon.setVisibility(View.VISIBLE);
            } else {
                conditionName.setText(info.getConditionName().or(""));
                final Optional<String> optIconUrl = info.getIconUrl();
                if (optIconUrl.isPresent()) {
                    conditionIcon.setVisibility(View.VISIBLE);
                    Picasso.with(baseView.getContext()).load(Uri.parse(optIconUrl.get())).into(
                            conditionIcon);
                } else {
                    conditionIcon.setVisibility(View.GONE);
                }
            }
        }
        // The channel id and state are kept for onDrag, onSwiped, onClick, isDragable and
        // isSwipeable, which run after binding.
        currentChannelId = info.getChannelId();
        locationState = lState;
    }

    public void setSelected(final boolean isSelected) {
        // The background is replaced only when the flag actually changes.
        if (isSelected != this.isSelected) {
            this.isSelected = isSelected;
            final Drawable newBackground = isSelected ? selectedBackground : unselectedBackground;
            swipeFrame.setBackground(newBackground);
        }
    }

    @Override
    public boolean isDragable() {
        // Only NORMAL and PUSH_ENABLED rows can be reordered; NEARBY and DEFAULT rows stay put.
        // This reads the state stored by the most recent bind.
        return locationState.equals(LocationState.NORMAL)
                || locationState.equals(LocationState.PUSH_ENABLED);
    }

    @Override
    public boolean isSwipeable() {
        return locationState.equals(LocationState.NORMAL)
                || locationState.equals(LocationState.PUSH_ENABLED);
    }

    @Override
    public boolean onDrag(final DragSwipeHolder holder) {
        final WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        boolean result = false;
        if (null != listener && holder instanceof ConditionsViewHolder) {
            final ConditionsViewHolder viewHolder = (ConditionsViewHolder) holder;
            listener.onChannelMove(currentChannelId, viewHolder.currentChannelId);
            result = true;
        }
        return result;
    }

    @Override
    public void onSwiped() {
        // Recorded before notifying the listener so that a click following the swipe is suppressed
        // in onClick.
        wasSwiped = true;
        final WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        if (null != listener) {
            listener.onChannelSwipe(currentChannelId);
        }
    }

    @Override
    public void onClick(final View v) {
        if (!wasSwiped) {
            final WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
            // currentChannelId is null until the first bind, so a click on a never-bound row is
            // dropped.
            if (null != listener && null != currentChannelId) {
                listener.onChannelClicked(currentChannelId);
            }
        }
    }

    @NonNull
    private LocationState getState(final boolean pushEnabled, final boolean isNearbyAccessible, final boolean isDefaultChannel) {
        LocationState result = LocationState.NORMAL;
        if (pushEnabled) {
            result = LocationState.PUSH_ENABLED;
        } else if (isNearbyAccessible) {
            if (isDefaultChannel) {
                result = LocationState.DEFAULT;
            } else {
                result = LocationState.NEARBY;
            }
        }
        return result;
    }

    /**
     * Builds the small detail line as a state label, then the update time, then a colored debug
     * id, with the separator only between pieces that are present.
     */
    private CharSequence getUpperLabel(final WeatherSelectorPresenter.WeatherInfo info, final boolean isDebugMode,
            final LocationState lState) {
        Preconditions.checkNotNull(info);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        boolean hasInfo = true;
        // In the NEARBY state the real location name goes here, while getLowerLabel shows the
        // generic nearby text as the main label.
        if (LocationState.NEARBY.equals(lState)) {
            builder.append(info.getLocationName());
        } else if (LocationState.DEFAULT.equals(lState)) {
            builder.append(defaultLocationLabel);
        } else if (LocationState.PUSH_ENABLED.equals(lState)) {
            builder.append(notificationLabel);
        } else {
            hasInfo = false;
        }

        final Optional<String> optTimeString = info.getUpdateTime();
        if (optTimeString.isPresent()) {
            // A NORMAL row has no leading label, so its update time is appended without a
            // separator in front.
            if (hasInfo) {
                builder.append(labelSeperator);
            }
            builder.append(optTimeString.get());
        }

        if (isDebugMode) {
            String debugIdString;
            // For a nearby row the debug text is the literal NEARBY instead of a channel id. For
            // example, a NEARBY row named Lakeside updated at 3:00 PM reads "Lakeside <sep> 3:00
            // PM <sep> NEARBY".
            if (!LocationState.NEARBY.equals(lState)) {
                debugIdString = info.getChannelId();
            } else {
                debugIdString = LocationState.NEARBY.name();
            }

            final SpannableString wxChannelIdSpan = new SpannableString(debugIdString);
            wxChannelIdSpan.setSpan(new ForegroundColorSpan(debugWxLocationColor),
                                    0,
                                    wxChannelIdSpan.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(labelSeperator);
            builder.append(wxChannelIdSpan);
        }
        return builder;
    }

    @NonNull
    private Optional<Drawable> getIconDrawable(final LocationState lState) {
        // NEARBY and DEFAULT share the nearby icon, and PUSH_ENABLED gets the notification icon. A
        // NORMAL row gets no icon, so bind hides the icon view.
        Optional<Drawable> result = Optional.absent();
        if (LocationState.NEARBY.equals(lState) || LocationState.DEFAULT.equals(lState)) {
            result = Optional.of(nearbyDrawable);
        } else if (LocationState.PUSH_ENABLED.equals(lState)) {
            result = Optional.of(notificationDrawable);
        }
        return result;
    }

    /**
     * Only NEARBY replaces the location name, with the generic nearby text. Every other state
     * shows the name as given.
     */
    private CharSequence getLowerLabel(final String locationName, final LocationState lState) {
        CharSequence result;
        if (LocationState.NEARBY.equals(lState)) {
            result = nearbyLocationLabel;
        } else {
            result = locationName;
        }
        return result;
    }

    /**
     * Computed by getState on each bind; it drives the icon, the labels and the drag and swipe
     * permissions.
     */
    public enum LocationState {
        NORMAL,
        NEARBY,
        DEFAULT,
        PUSH_ENABLED
    }
}
