package com.obdaro.mlndata.content.util;

public enum StringUtils
{
    ;

    /** The setting's value as a whole number, or the default when it is absent or not a number. */
    public static int parseIntFromSettingString( final String value, final int defaultValue )
    {
        if ( value == null )
        {
            return defaultValue;
        }
        try
        {
            // Trimmed first, so " 42 " gives 42. "4.5" or a number beyond the int range gives the
            // default.
            return Integer.parseInt( value.trim() );
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /** The setting's value read as a whole number: true when it is not 0; null when it is absent or not a number. */
    public static Boolean testIntegerTruth( final String value )
    {
        if ( value == null )
        {
            return null;
        }
        try
        {
            // For example, "2" and "-1" are true, "0" is false and "yes" is null.
            return Integer.parseInt( value.trim() ) != 0;
        }
        catch ( NumberFormatException e )
        {
            return null;
        }
    }
}
