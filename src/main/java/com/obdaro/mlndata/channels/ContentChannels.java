/*
 * Builds RxJava predicates over ContentChannel. Each predicate matches one attribute (type, id,
 * name or push state) against a value captured when it is built, for use in filter steps on
 * channel streams. The empty enum only holds these static factories.
 */
package com.obdaro.mlndata.channels;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

public enum ContentChannels
{
    ;

    public static Func1<ContentChannel, Boolean> filterByType( final ChannelType type )
    {
        return new Func1<ContentChannel, Boolean>()
        {
            @Override
            public Boolean call( final ContentChannel channel )
            {
                // Calls equals on the channel's type, so a channel with a null type throws
                // NullPointerException.
                return channel.getType().equals( type );
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterById( @NotNull final String channelId )
    {
        // Checked once when the predicate is built, not per channel. A null or empty id makes
        // Guava throw IllegalStateException here.
        Preconditions.checkState( !Strings.isNullOrEmpty( channelId ), "Unable to filter on empty channelId" );
        return new Func1<ContentChannel, Boolean>()
        {
            @Override
            public Boolean call( final ContentChannel channel )
            {
                return channel.getChannelId().equals( channelId );
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterByName( @NotNull final String name )
    {
        Preconditions.checkState( !Strings.isNullOrEmpty( name ), "Unable to filter on an empty channel name" );
        return new Func1<ContentChannel, Boolean>()
        {
            @Override
            public Boolean call( final ContentChannel channel )
            {
                // Calls equals on the checked, non-empty argument, so a channel with a null name
                // gives false instead of throwing, unlike the id filter.
                return name.equals( channel.getName() );
            }
        };
    }

    public static Func1<ContentChannel, Boolean> filterByPushState( final boolean isEnabled )
    {
        return new Func1<ContentChannel, Boolean>()
        {
            @Override
            public Boolean call( final ContentChannel channel )
            {
                return channel.isPushEnabled() == isEnabled;
            }
        };
    }
}
