/*
 * Collects converters from setting strings to typed values, shaped as Func1<String, T>, the mapper
 * type that SettingRetriever.getSettingForKey takes. It also holds the shared Gson and an adapter
 * from Rx filters to Guava predicates.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Predicate;
import com.google.gson.Gson;

import rx.functions.Func1;

public enum RxDataUtils
{
    ;

    /** "true" in any case is true; anything else is false. */
    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>()
    {
        @Override
        public Boolean call( final String value )
        {
            return Boolean.parseBoolean( value );
        }
    };

    /** A whole number; anything else throws NumberFormatException. */
    public static final Func1<String, Integer> STRING_AS_INTEGER = new Func1<String, Integer>()
    {
        @Override
        public Integer call( final String value )
        {
            // Integer.parseInt does not trim, so " 5" throws.
            // StringUtils.parseIntFromSettingString trims and falls back to a default instead.
            return Integer.parseInt( value );
        }
    };

    /** A decimal number; anything else throws NumberFormatException. */
    public static final Func1<String, Double> STRING_AS_DOUBLE = new Func1<String, Double>()
    {
        @Override
        public Double call( final String value )
        {
            // Double.parseDouble trims whitespace itself and also accepts forms such as "1e3"
            // (1000.0) and "NaN".
            return Double.parseDouble( value );
        }
    };

    public static Gson gson()
    {
        // Delegates to OkUtil.gson(), the same instance that MlnContentSource uses to read
        // articles.
        return OkUtil.gson();
    }

    public static <T> Predicate<T> filterAsPredicate( final Func1<T, Boolean> filter )
    {
        return new Predicate<T>()
        {
            @Override
            public boolean apply( final T input )
            {
                // The Boolean is unboxed here, so a filter that returns null throws
                // NullPointerException.
                return filter.call( input );
            }
        };
    }
}
