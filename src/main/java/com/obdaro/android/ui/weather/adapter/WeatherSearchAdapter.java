/*
 * Feeds a dropdown of weather channels for name search. Before a search, and for queries shorter
 * than three characters, it shows a default channel list. Longer queries go through
 * ChannelNameLookup, which runs on the filter's background thread. The filter result replaces the
 * shown list on the UI thread and triggers a refresh. channels is the one shared list that
 * getCount, getItem and getView read.
 */
package com.obdaro.android.ui.weather.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherSearchAdapter extends BaseAdapter implements Filterable {
    public static final String TAG = WeatherSearchAdapter.class.getSimpleName();
    private final Filter channelLookupFilter;
    /**
     * Starts empty and is only ever replaced with an immutable list, never changed in place.
     */
    private List<WeatherContentChannel> channels = Collections.emptyList();

    private List<WeatherContentChannel> defaultChannels = Collections.emptyList();

    public WeatherSearchAdapter(final ChannelNameLookup<WeatherContentChannel> channelLookup) {
        channelLookupFilter = new ChannelLookupFilter(channelLookup);
    }

    public void setDefaultChannels(final List<WeatherContentChannel> defaults) {
        // ImmutableList.copyOf copies the list and rejects null elements, so later changes to the
        // caller's list do not reach the adapter.
        defaultChannels = ImmutableList.copyOf(defaults);
        // The defaults are shown only when nothing is displayed yet, so an active search result is
        // not overwritten; otherwise they take effect on the next short query.
        if (channels.isEmpty()) {
            channels = defaultChannels;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(final int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The item id is derived from the channel id string's hash rather than the position, so it
        // stays with the channel as the list changes.
        return channels.get(position).getChannelId().hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(channels.get(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return channelLookupFilter;
    }

    private class ChannelLookupFilter extends Filter {
        private final ChannelNameLookup<WeatherContentChannel> lookup;

        public ChannelLookupFilter(final ChannelNameLookup<WeatherContentChannel> lookup) {
            this.lookup = lookup;
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            List<WeatherContentChannel> lookupResults;

            // AutoCompleteTextView filters with null when the text is too short to filter (an
            // emptied field), which is an empty search.
            final String search = constraint == null ? "" : constraint.toString();
            // For example, "Bo" shows the defaults and "Bos" starts a lookup.
            if (search.length() < 3) {
                lookupResults = defaultChannels;
            } else {
                // Blocking is acceptable here because Filter runs performFiltering off the UI
                // thread; toList gathers every match into a single list, and single waits for it.
                lookupResults = lookup.lookupChannelByName(search)
                        .toList()
                        .onErrorReturn(new Func1<Throwable, List<WeatherContentChannel>>() {
                            @Override
                            public List<WeatherContentChannel> call(final Throwable throwable) {
                                // A failed lookup yields an empty list instead of propagating the
                                // error, so the dropdown simply shows nothing.
                                return Collections.emptyList();
                            }
                        })
                        .toBlocking()
                        .single();
            }
            final FilterResults results = new FilterResults();
            results.values = lookupResults;
            results.count = lookupResults.size();

            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Runs on the UI thread; the results are copied into an immutable list before the
            // shared channels field is replaced.
            channels = ImmutableList.copyOf( (List<WeatherContentChannel>) results.values);
            notifyDataSetChanged();
        }
    }
}
