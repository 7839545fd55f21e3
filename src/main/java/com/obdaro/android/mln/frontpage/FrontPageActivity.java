/*
 * Runs the app's front page: it hosts the category selector fragment, the alert controller and the
 * audio dashboard, and handles the options menu, the back button and push navigation. onCreate
 * builds the UI only when the activity is not expiring or finishing, creating an alert controller
 * only if the app supports push, then adds the category fragment and listens for audio dashboard
 * visibility. Each resume asks for an alert update, records a front-page view event and restarts
 * the reveal loader when needed. Back first clears the home-as-up state and otherwise lets the
 * audio dashboard consume it. Push targets open as a stack of front page, category and article.
 */
package com.obdaro.android.mln.frontpage;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.TaskStackBuilder;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.application.loading.RevealLoader;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.google.common.base.Preconditions;

import timber.log.Timber;

public class FrontPageActivity extends AdExpirableActivity
        implements AlertController.AlertBarDelegate, AlertController.PushActionHandler,
        AudioDashboardFragment.DashboardVisibleListener {
  private static final String TAG = FrontPageActivity.class.getSimpleName();

  private ActionBar mActionbar = null;
  private AlertController mAlertController = null;
  private boolean mAudioBarOut = false;
  private CategorySelectorFragment mFragment;
  /**
   * The front page identifies itself as category and subcategory "0", named "Front Page".
   */
  @Override
  public String getCategoryId() {
    return "0";
  }

  @Override
  public String getCategoryName() {
    return "Front Page";
  }

  @Override
  public String getSubcategoryId() {
      return "0";
   }

  @Override
  public String getSubcategoryName() {
    return "Front Page";
  }

    @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When expiring or finishing, none of the UI is built and mAlertController stays null, which
    // is why later callbacks check it.
    if (!isExpiring() && !isFinishing()) {
      setContentView(R.layout.frontpage_layout);
      if (ModuleManager.INSTANCE.getPushModule().doesAppSupportPush()) {
        // Created only when push is supported; every later use is guarded by a null check.
        mAlertController = new AlertController(
          this,
          AppStateManager.INSTANCE.getAppData().getContent(),
          savedInstanceState,
          this,
          this
        );
        // alert updates occur in the resume method
      }
      mActionbar = getActionBar();
      // A theme without an action bar makes this throw.
      Preconditions.checkNotNull(mActionbar, "Front page activity must have an action bar");
      // Only short titles are shown in the action bar.
        String appName = "Town Crier";
      // A name of 12 characters or fewer becomes the title, with the home icon shown; a longer
      // name hides the title and leaves only the logo.
      if (appName.length() <= 12) {
        mActionbar.setTitle(appName);
        mActionbar.setDisplayShowHomeEnabled(true);
      } else {
        mActionbar.setDisplayShowTitleEnabled(false);
      }
      mActionbar.setDisplayUseLogoEnabled(true);
      // A new fragment is made on each create with the fill option supplied by
      // AdExpirableActivity.
      mFragment =
          CategorySelectorFragment.create(getAdNetworkFillOption());
      final FragmentManager manager = getFragmentManager();
      final FragmentTransaction tx = manager.beginTransaction();
      // commit is asynchronous, so the fragment is not attached yet when contentUpdated is called
      // below.
      tx.replace(R.id.content, mFragment);
      tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      tx.commit();
      // The layout is expected to hold an audio dashboard fragment under this tag; its visibility
      // changes come back through onVisibilityChanged.
      AudioDashboardFragment audioDashboard = (AudioDashboardFragment) manager
          .findFragmentByTag(getString(R.string.audio_dashboard));
      audioDashboard.setVisibilityListener(this);
      // launch user popups
      UserPopups.launchUserPopups(this);
      if (null != mFragment) {
        // If the fragment is not attached yet, contentUpdated returns without work, and the
        // fragment's own onResume runs it again.
        mFragment.contentUpdated(AppStateManager.INSTANCE.getAppData().getContent().getCategories());
      }
      preparedForAds();
    } else {
      Timber.d("onCreate: Expiring session so skipping front page creation");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (null != mAlertController) {
      mAlertController.onCreateOptionsMenu(this, menu);
    }
    // Add settings menu, which the user can reach from the front page.
    menu.add(
        0,
        0,
        Menu.CATEGORY_SYSTEM,
        "Settings"
    )
        .setTitle(
            getResources().getString(
                R.string.settings_menu
            )
        )
        .setIcon(
            R.drawable.menu_gear
        )
        .setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        );
    // Returns true, which per the Android API lets this menu be displayed.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The alert controller sees each item first; settings opens only if the controller did not
    // handle the item.
    boolean result = false;
    if (null != mAlertController) {
      result = mAlertController.onOptionsItemSelected(item);
    }
    // Open the settings screen when its menu item is selected.
    if (!result &&
        getResources().getString(R.string.settings_menu).equals(
            item.getTitle()
        )
    ) {
        Intent intent = SettingsActivity.getLaunchIntent(this, false);
        startActivity(intent);
    }
    // The return value reflects only the alert controller's handling, even when settings was
    // opened.
    return result;
  }

  @Override
  public void onBackPressed() {
    boolean handled = false;
    boolean requireSupercall = false;

    ActionBar actionBar = Preconditions.checkNotNull(getActionBar(),
        "FrontPage is always supposed to have the ActionBar");
    // Example: with home-as-up on, the flag is cleared and both handled and requireSupercall
    // become true, so super still runs. With it off and the dashboard consuming back, handled is
    // true and requireSupercall false, so super is skipped.
    if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      requireSupercall = true;
      handled = true;
    }
    if (!handled) {
      final FragmentManager fragmentManager = getFragmentManager();
      Preconditions.checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
      final Fragment audioFragment =
          fragmentManager.findFragmentByTag(
              getString(
                  R.string.audio_dashboard
              )
          );
      if (null != audioFragment &&
          audioFragment instanceof AudioDashboardFragment) {
        handled = ((AudioDashboardFragment) audioFragment).onBackPressed();
      }
    }
    // super runs when nothing consumed the press, or after clearing home-as-up.
    if (!handled || requireSupercall) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (null != mAlertController) {
      // The pending alert request is cancelled so that it does not finish while the activity is
      // paused; onResume asks again.
      mAlertController.cancelUpdateRequest();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // While expiring, no alert update, view event or loader restart happens.
    if (!isExpiring()) {
      final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);
      if (null != mAlertController) {
        mAlertController.requestAlertUpdate(prefs);
      }
      MLNSession session = getSession();
      Event event = session.getEventFactory().createFrontPageViewEvent();
      session.recordEvent(event);
      // The reveal loader is restarted for the current session id only if it needs to be.
      RevealLoader.restartForActiveSessionIfNecessary(
          this,
          session.getSessionId()
      );
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (null != mAlertController) {
      mAlertController.onSaveInstanceState(outState);
    }
  }

  @Override
  public boolean shouldShowAlertBar() {
    // The alert bar is hidden while the audio bar is out.
    return !mAudioBarOut;
  }

  @Override
  public void onVisibilityChanged(boolean visible) {
    // When the dashboard appears, the current alert is dismissed; when it hides, only the flag is
    // cleared.
    if (visible && null != mAlertController) {
      mAlertController.dismissAlert(
          AppStateManager.INSTANCE.getSharedPreferences(this)
      );
    }
    mAudioBarOut = visible;
  }

  @Override
  public void refreshOptionsMenu() {
    // The alert controller calls this so the menu is rebuilt with its current items.
    invalidateOptionsMenu();
  }

  @Override
  public boolean handlePushCategory(final Context focusActivity, final ResolvableMlnUri targetUri) {
    // Category and article pushes build the same stack and always report that they were handled.
    final TaskStackBuilder stackBuilder = getIntentStack(focusActivity, targetUri);
    stackBuilder.startActivities();
    return true;
  }

  @Override
  public boolean handlePushArticle(final Context focusActivity, final ResolvableMlnUri targetUri) {
    final TaskStackBuilder stackBuilder = getIntentStack(focusActivity, targetUri);
    stackBuilder.startActivities();
    return true;
  }

  /**
   * Example: a uri with both a category and an article gives the front page, the category view and
   * then the article view; a null uri, or one without a category, gives the front page alone. An
   * article is added only when a category is present.
   */
  private TaskStackBuilder getIntentStack(final Context focusActivity, final ResolvableMlnUri uri) {
    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(focusActivity);
    final Intent fpIntent = new Intent(focusActivity, FrontPageActivity.class);
    stackBuilder.addNextIntent(fpIntent);

    if (null != uri && uri.hasCategory()) {
      Intent catIntent = new Intent(focusActivity, ViewCategoryActivity.class);
      catIntent.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);
      stackBuilder.addNextIntent(catIntent);
      if (uri.hasArticle()) {
        final Intent articleIntent = new Intent(focusActivity, ViewArticleStreamSetActivity.class);
        articleIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
        stackBuilder.addNextIntent(articleIntent);
      }
    }
    return stackBuilder;
  }
}
