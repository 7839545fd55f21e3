/*
 * Builds RxJava predicates over Subcategory that match either a set of types or one id. Both
 * predicates give false for a null subcategory.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import rx.functions.Func1;

public enum Subcategories
{
    ;

    public static Func1<Subcategory, Boolean> getTypeFilter( @NotNull final SubcategoryType... types)
    {
        // The varargs are copied once into an immutable set, so later changes to the caller's
        // array don't affect the filter, and duplicates collapse. No arguments gives a filter that
        // matches nothing, and a null element makes copyOf throw NullPointerException.
        final Set<SubcategoryType> typeSet = ImmutableSet.copyOf( types );
        return new Func1<Subcategory, Boolean>()
        {
            @Override
            public Boolean call( final Subcategory subcategory )
            {
                return subcategory != null && typeSet.contains( subcategory.getSubcategoryType() );
            }
        };
    }

    public static Func1<Subcategory,Boolean> getIdFilter( @NotNull final String id) {
        return new Func1<Subcategory, Boolean>()
        {
            @Override
            public Boolean call( final Subcategory subcategory )
            {
                // A non-null subcategory with a null id throws NullPointerException.
                return subcategory != null && subcategory.getId().equals( id );
            }
        };
    }


}
