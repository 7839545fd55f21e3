/*
 * Gathers reusable functions for walking categories. Two of them turn a category into its
 * subcategories, one as a Guava Function for iterables and one as an Rx Func1 for observable
 * chains. Two factories build filters that keep categories by type or by id. The enum has no
 * constants, so it cannot be instantiated.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import rx.Observable;
import rx.functions.Func1;

public enum Categories
{
    ;

    public static final Function<Category, Iterable<Subcategory>> TO_SUBCATS = new Function<Category, Iterable<Subcategory>>()
    {
        @Override
        public Iterable<Subcategory> apply( final Category category )
        {
            return category.getSubcategories();
        }
    };

    public static final Func1<Category, Observable<Subcategory>> TO_SUBCATEGORIES = new Func1<Category, Observable<Subcategory>>()
    {
        @Override
        public Observable<Subcategory> call( final Category category )
        {
            return Observable.from( category.getSubcategories() );
        }
    };

    public static Func1<Category, Boolean> getTypeFilter( @Category.CategoryType final int type )
    {
        return new Func1<Category, Boolean>()
        {
            @Override
            public Boolean call( final Category category )
            {
                // A null category is rejected instead of throwing.
                return category != null && category.getType() == type;
            }
        };
    }

    public static Func1<Category, Boolean> getIdFilter( final String id )
    {
        return new Func1<Category, Boolean>()
        {
            @Override
            public Boolean call( final Category category )
            {
                // Calling equals on the given id means a category with a null id simply fails to
                // match. A null id passed to getIdFilter throws NullPointerException as soon as
                // the filter meets a non-null category.
                return category != null && id.equals( category.getId() );
            }
        };
    }
}
