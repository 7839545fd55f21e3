package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.Subcategories;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * Alerts are the articles of the app's push subcategory. The controller keeps them up to date,
 * shows the newest one the user has not dismissed in a bar over the top of the screen, and adds an
 * "Alerts" menu item that opens the push subcategory. Opening an alert goes through the host's
 * {@link PushActionHandler}, as a push would.
 */
public class AlertController {
  public static final String TAG = AlertController.class.getSimpleName();

  /**
   * Kept in SharedPreferences, so a dismissal lasts across launches.
   */
  private static final String PREF_DISMISSED_ALERT = "AlertController.DISMISSED_ALERT";
  /**
   * Kept only in the saved instance state, so it lasts through the screen's recreation.
   */
  private static final String SAVE_ALERT_BAR_HIDDEN = "AlertController.ALERT_BAR_HIDDEN";
  /**
   * Must differ from every other item id in the same menu.
   */
  private static final int MENU_ALERTS = 0xa1e7;

  /** The screen hosting the controller: whether the bar may show, and how to redraw the menu. */
  public interface AlertBarDelegate {
    boolean shouldShowAlertBar();

    void refreshOptionsMenu();
  }

  /** Opens a push target: a category (or subcategory), or an article. */
  public interface PushActionHandler {
    boolean handlePushCategory(Context context, ResolvableMlnUri targetUri);

    boolean handlePushArticle(Context context, ResolvableMlnUri targetUri);
  }

  /**
   * A weak reference keeps the controller's callbacks from holding a destroyed activity alive.
   * Every use checks for null.
   */
  private final WeakReference<Activity> wActivity;
  private final ContentRetriever mRetriever;
  private final AlertBarDelegate mDelegate;
  private final PushActionHandler mHandler;

  private Subscription mUpdateSubscription = null;
  /**
   * Index 0 is taken as the newest alert. Which one that is follows Article's natural order.
   */
  private List<Article> mAlerts = ImmutableList.of();
  private Subcategory mPushSubcategory = null;
  private TextView mAlertBar = null;
  private boolean mAlertBarHidden = false;

  public AlertController(Activity activity, ContentRetriever retriever, Bundle savedState,
      AlertBarDelegate delegate, PushActionHandler handler) {
    wActivity = new WeakReference<>(activity);
    mRetriever = retriever;
    mDelegate = delegate;
    mHandler = handler;
    if (savedState != null) {
      mAlertBarHidden = savedState.getBoolean(SAVE_ALERT_BAR_HIDDEN, false);
    }
  }

  /** Loads the alerts again; the bar and the menu follow once they arrive. */
  public void requestAlertUpdate(final SharedPreferences prefs) {
    // Cancels first so a slower earlier load cannot overwrite a newer result.
    cancelUpdateRequest();
    // Reads the categories on the calling thread, and only the first push subcategory is used.
    final Iterator<Subcategory> pushSubcats = Observable.from(mRetriever.getCategories())
        .flatMap(Categories.TO_SUBCATEGORIES)
        .filter(Subcategories.getTypeFilter(SubcategoryType.PUSH))
        .toBlocking()
        .getIterator();
    // With no push subcategory nothing loads, and the earlier subcategory and alerts stay as they
    // were.
    if (!pushSubcats.hasNext()) {
      return;
    }
    mPushSubcategory = pushSubcats.next();
    mUpdateSubscription = mRetriever.getContent(mPushSubcategory)
        .toSortedList()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<Article>>() {
          @Override
          public void call(List<Article> articles) {
            mAlerts = ImmutableList.copyOf(articles);
            // The menu is refreshed first, so the alerts item appears even when the bar stays
            // hidden.
            mDelegate.refreshOptionsMenu();
            updateAlertBar(prefs);
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            Timber.w(throwable, "Failed to load alerts of " + mPushSubcategory);
          }
        });
  }

  public void cancelUpdateRequest() {
    if (mUpdateSubscription != null) {
      mUpdateSubscription.unsubscribe();
      mUpdateSubscription = null;
    }
  }

  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(SAVE_ALERT_BAR_HIDDEN, mAlertBarHidden);
  }

  /** Hides the bar and remembers the newest alert as seen, so it does not show again. */
  public void dismissAlert(SharedPreferences prefs) {
    if (!mAlerts.isEmpty()) {
      // Only the newest GUID is stored. mAlertBarHidden keeps the bar hidden for this controller
      // and its saved state even when a newer alert arrives. The stored GUID decides for later
      // controllers.
      prefs.edit().putString(PREF_DISMISSED_ALERT, mAlerts.get(0).getGuid()).apply();
    }
    mAlertBarHidden = true;
    if (mAlertBar != null) {
      mAlertBar.setVisibility(View.GONE);
    }
  }

  public void onCreateOptionsMenu(Activity activity, Menu menu) {
    // The item shows only once alerts have loaded. The refreshOptionsMenu call after each load
    // makes this run again.
    if (mPushSubcategory != null && !mAlerts.isEmpty()) {
      menu.add(0, MENU_ALERTS, Menu.NONE, mPushSubcategory.getName())
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    final Activity activity = wActivity.get();
    if (item.getItemId() != MENU_ALERTS || activity == null || mPushSubcategory == null) {
      return false;
    }
    final Category category = mPushSubcategory.getParent();
    return mHandler.handlePushCategory(activity,
        new MlnNavUri(category.getId(), mPushSubcategory.getId()));
  }

  private void updateAlertBar(final SharedPreferences prefs) {
    final Activity activity = wActivity.get();
    if (activity == null || mAlerts.isEmpty()) {
      return;
    }
    final Article newest = mAlerts.get(0);
    // When nothing has been dismissed yet, the stored value is null and the alert counts as
    // unseen.
    final boolean seen = newest.getGuid().equals(prefs.getString(PREF_DISMISSED_ALERT, null));
    // The bar is hidden, not removed, so a later update can show it again.
    if (seen || mAlertBarHidden || !mDelegate.shouldShowAlertBar()) {
      if (mAlertBar != null) {
        mAlertBar.setVisibility(View.GONE);
      }
      return;
    }
    // The bar is made once and added over the content at the top, covering it rather than pushing
    // it down.
    if (mAlertBar == null) {
      mAlertBar = (TextView) View.inflate(activity, R.layout.frontpage_alert_bar, null);
      final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
      content.addView(mAlertBar, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }
    mAlertBar.setText(newest.getTitle());
    mAlertBar.setVisibility(View.VISIBLE);
    // The listener is replaced on every update, so it opens the current newest alert with the
    // current prefs.
    mAlertBar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses before navigating, so the alert is recorded and the bar gone whatever the
        // handler does.
        dismissAlert(prefs);
        final Category category = mPushSubcategory.getParent();
        mHandler.handlePushArticle(v.getContext(),
            new MlnNavUri(category.getId(), mPushSubcategory.getId(), newest.getGuid()));
      }
    });
  }
}
