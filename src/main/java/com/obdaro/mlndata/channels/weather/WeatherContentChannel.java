package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ChannelType;
import com.obdaro.mlndata.channels.ContentChannel;

import org.jetbrains.annotations.Nullable;

/**
 * A weather location channel. The discovery services send it as JSON with these field names:
 * {"id", "name", "isPushEnabled", "channelFeed", "latitude", "longitude"}.
 */
public class WeatherContentChannel implements ContentChannel {
    /**
     * getId and getChannelId both return this value, and lookupChannelById takes it.
     */
    private final String id;
    @Nullable
    private final String name;
    private final boolean isPushEnabled;
    /** The article feed of the channel's weather alerts, shown with the weather articles. */
    @Nullable
    private final String channelFeed;
    private final double latitude;
    private final double longitude;

    public WeatherContentChannel(String id, @Nullable String name, boolean isPushEnabled, @Nullable String channelFeed,
                                 double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.isPushEnabled = isPushEnabled;
        this.channelFeed = channelFeed;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getChannelId() {
        return id;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    @Override
    public ChannelType getType() {
        return ChannelType.WEATHER;
    }

    @Nullable
    public String getChannelFeed() {
        return channelFeed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // A channel without a name shows its id instead.
        return name == null ? id : name;
    }
}
