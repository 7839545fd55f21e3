package com.obdaro.android.mln.frontpage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.frontpage.items.AdagogoClickableItem;
import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItemRow;
import com.obdaro.android.mln.frontpage.items.WeatherFrontPageItem;
import com.obdaro.android.mln.frontpage.styles.FrontPageStyle;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;

/**
 * Adapts the category, ad and weather items into rows for a list. Two consecutive single-slot
 * items share a row.
 */
public class FrontPageRowListAdapter extends BaseAdapter {

    public static final String TAG = FrontPageRowListAdapter.class.getSimpleName();

    private FrontPageStyle mStyle;

    private List<Category> mCategories = ImmutableList.of();
    private List<AdagogoAd> mAds = ImmutableList.of();
    private AdagogoWebView.AdagogoInteractionListener mAdListener;

    private List<FrontPageItem> mRowItems = ImmutableList.of();
    private List<FrontPageItemRow> mRows = ImmutableList.of();

    private boolean mEnableWeather;
    private WeatherService.Units mWeatherUnit;
    private DailyForecastData mWeatherData;

    public FrontPageRowListAdapter(boolean enableWeather, FrontPageStyle style) {
        mEnableWeather = enableWeather;
        mStyle = style;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the row hashCode. The stable-ids claim below holds only as far as those
        // hash codes stay stable.
        return mRows.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type must be between 0 and getViewTypeCount() - 1, or the list's view
        // recycling fails.
        return mRows.get(position).getCurrentContentCheck();
    }

    @Override
    public int getViewTypeCount() {
        // Upper bound on the distinct values getCurrentContentCheck may return.
        return 77;
    }

    @Override
    public boolean isEmpty() {
        return mRows.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return mRows.get(position).getView(viewGroup.getContext(), view);
    }

    public void setCategoryList(Iterable<Category> categories) {
        setData(categories, null, null);
    }

    public void setAds(Iterable<AdagogoAd> ads, AdagogoWebView.AdagogoInteractionListener listener) {
        setData(null, ads, listener);
    }

    /**
     * Rebuilds the adapter's bindings between given categories and ads in the supplied
     * arguments.  If an argument is null, the last known list for that argument is
     * used instead.  For example, if ads should not change, the ad list should be
     * passed as null which will result in the previous list being reused.
     *
     * Lists are copied internally, so changes to the source lists will not be reflected
     * in the adapter unless this method is called again.
     *
     * @param categories The list of categories to show, or null for no change to the category list.
     * @param ads        The list of ads to show, or null for no change to the ad list.
     */
    public void setData(Iterable<Category> categories,
            Iterable<AdagogoAd> ads,
            AdagogoWebView.AdagogoInteractionListener listener) {

        // A null argument keeps the previous list. The listener is kept together with the ad list
        // and is replaced only when ads are given.
        if (categories != null)
            mCategories = ImmutableList.copyOf(categories);

        if (ads != null) {
            mAds = ImmutableList.copyOf(ads);
            mAdListener = listener;
        }

        populate(mCategories, mAds, mAdListener);
    }

    /**
     * Builds the item list from the categories, inserts the first ad and, if enabled, the
     * weather item at their style slots, then regroups the items into rows.
     */
    private void populate(
            List<Category> categories,
            Iterable<AdagogoAd> ads,
            AdagogoWebView.AdagogoInteractionListener listener) {
        ArrayList<FrontPageItem> items = new ArrayList<>();

        insertRowItemsForCategories(items, categories);

        // Ads are inserted before the weather item. When the weather slot is at or after the ad
        // slot, its index counts the ad.
        addRowItemsForAds(items, ads, listener);

        if (mEnableWeather) {
            addRowItemForWeather(categories, items);
        }

        mRowItems = ImmutableList.copyOf(items);
        mRows = createRowsFromItems(mRowItems);
        notifyDataSetChanged();
    }

    /**
     * Creates one row per item, except that two consecutive single-slot items share a row.
     */
    private List<FrontPageItemRow> createRowsFromItems(List<FrontPageItem> rowItems) {

        ImmutableList.Builder<FrontPageItemRow> builder = ImmutableList.builder();

        PeekingIterator<FrontPageItem> peekingIterator = Iterators.peekingIterator(rowItems.iterator());

        while (peekingIterator.hasNext()) {
            FrontPageItem item = peekingIterator.next();

            FrontPageItemRow row = new FrontPageItemRow(mStyle);
            row.addItem(item);

            if (item.getSlotCount() == 1 && peekingIterator.hasNext() && peekingIterator.peek().getSlotCount() == 1) {
                row.addItem(peekingIterator.next());
            }

            builder.add(row);

        }

        return builder.build();
    }

    private void addRowItemForWeather(List<Category> categories, List<FrontPageItem> rowItems) {
        // Clamped to the list size, so a slot past the end appends the item instead of throwing.
        int index = Math.min(rowItems.size(), mStyle.getWeatherSlot());

        WeatherFrontPageItem item = WeatherFrontPageItem.create();

        // Only the first WEATHER subcategory becomes the click target. With none, the item has no
        // target.
        Iterator<Subcategory> weatherSubcats = Observable.from(categories).flatMap(Categories.TO_SUBCATEGORIES)
                .filter(Subcategories.getTypeFilter(SubcategoryType.WEATHER)).toBlocking()
                .getIterator();
        if (weatherSubcats.hasNext()) {
            item.setClickTarget(weatherSubcats.next());
        }

        // On the first populate before updateWeather, both values are still null.
        item.updateWeather(mWeatherData, mWeatherUnit);

        rowItems.add(index, item);
    }

    private void addRowItemsForAds(ArrayList<FrontPageItem> rowItems, Iterable<AdagogoAd> ads,
            AdagogoWebView.AdagogoInteractionListener listener) {
        Preconditions.checkNotNull(ads);
        Preconditions.checkNotNull(rowItems);

        // Only the first ad is shown. With an empty iterable, nothing is inserted.
        AdagogoAd ad = Iterables.get(ads, 0, null);
        if (ad != null) {

            int insertPosition = Math.min(mStyle.getAdSlot(), rowItems.size());
            rowItems.add(insertPosition, AdagogoClickableItem.create(ad, listener));
        }
    }

    private void insertRowItemsForCategories(ArrayList<FrontPageItem> items, List<Category> categories) {
        int count = 0;

        for (Category cat : categories) {
            // count is the category's position in the input, not in items. It advances even when
            // the style returns no item.
            Optional<CategoryClickableItem> oCatItem = mStyle.generateCategoryItemForSlot(cat, count);
            if (oCatItem.isPresent()) {
                CategoryClickableItem catItem = oCatItem.get();
                items.add(catItem);
            }

            count++;
        }
    }

    public void setWeatherLocation(String locationName) {
        if (mEnableWeather) {
            mWeatherData = null;
            mWeatherUnit = null;
            // Clears both the cached data and every live weather item, so a later populate does
            // not bring back stale data.
            for (FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).updateWeather(null, null);
                }
            }
        }

        notifyDataSetChanged();
    }

    public void updateWeather(
            DailyForecastData weatherLocationData, WeatherService.Units temperatureUnit) {
        if (mEnableWeather) {
            mWeatherData = weatherLocationData;
            mWeatherUnit = temperatureUnit;
            for (FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).updateWeather(mWeatherData, temperatureUnit);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void stopAnimations() {
        if (mEnableWeather) {
            for (FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).stopAnimations();
                }
            }
        }
    }

    public void setWeatherError() {
        if (mEnableWeather) {
            for (FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).showError();
                }
            }
        }
    }

}
