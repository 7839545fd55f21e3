/*
 * Shows one category's subcategories as pages in a view pager, with an optional horizontal
 * subcategory selector above it and, in some root modes, a side drawer listing categories. A
 * target URI comes from the saved state or the intent extras and is handed to
 * ViewCategoryNavPresenter; this activity is that presenter's CategoryView, attached in onStart
 * and detached in onStop. Its callbacks (configureForCategory, configureNavigationForDrawer and
 * the not-found handlers) build the UI. Page swipes and selector taps both go through
 * setSelectedSubcategory, which keeps the shared position and subcategory fields, the presenter's
 * URI, the selector and the pager in step. The RootMode from AppStateManager decides the layout,
 * the drawer, the alerts, and whether all subcategories or just one are shown.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.application.AdExpirableActivity;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity;
import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.drawer.DrawerExpandableListAdapter;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.frontpage.AlertController;
import com.obdaro.android.mln.push.DoAppGcmListenerService;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.mln.weather.WeatherWidget;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Serves as the listener for selector taps, global layout passes, the alert bar, push actions and
 * audio dashboard visibility, besides being the presenter's view.
 */
public class ViewCategoryActivity extends AdExpirableActivity implements
        AdapterView.OnItemSelectedListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        AlertController.AlertBarDelegate,
        AlertController.PushActionHandler,
        AudioDashboardFragment.DashboardVisibleListener,
        ViewCategoryNavPresenter.CategoryView {

    /**
     * Request code for article viewing; onActivityResult raises mWaitingResumeAfterArticleView
     * only when a result arrives with this code, and onResume lowers it again.
     */
    public static final int REQUEST_ARTICLE_VIEWED = 1;
    public static final int OPEN_DRAWER_DELAY_MS = 1000;
    private static final String TAG = ViewCategoryActivity.class.getSimpleName();

    /**
     * Key made from the simple class name, used both in the launch intent extras and in the
     * saved-instance bundle to carry a serializable ResolvableMlnUri.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    // Settings menu drawer fields
    private DrawerLayout            mDrawerLayout;
    /**
     * The drawer fields are set only by setupDrawer, which onCreate calls only when the root mode
     * shows a single subcategory; in the other modes they stay null.
     */
    private ExpandableListView      mDrawerList;
    private WeatherWidget           mWeatherWidget;
    private DrawerExpandableListAdapter mDrawerAdapter;
    private ActionBarDrawerToggle   mDrawerToggle;
    private DrawerExpandableItemClickListener mDrawerClickListener;
    /**
     * Whether the toggle callbacks last treated the drawer as open; it guards the title and menu
     * changes so they run once each time the drawer crosses the halfway point.
     */
    private boolean                 mDrawerIsOpen;

    /**
     * Null until the presenter first calls configureForCategory; the id and name getters below
     * need it set.
     */
    private Category mCategory;
    private SubcategoryType mCurrentSubcategoryType;

    /**
     * Set by configureForCategory and replaced by setSelectedSubcategory on every page or selector
     * change.
     */
    private Subcategory mSubcategory;

    private View                    mRootView           = null;

    /**
     * Starts true and is recomputed only in the show-all-subcategories branch of
     * configureForCategory.
     */
    private boolean                 mMultiSubcatMode    = true;
    private boolean                 mWaitingResumeAfterArticleView = false;
    
    private SubcategoryListView     mSubcatTopSelector  = null;
    private View                    mSubcatTopSelectorSingleSubcat = null;
    private SubcategoryViewPager    mContentViewPager   = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter  = null;

    /**
     * Index of the current subcategory in the list given to the pager and selector adapters; it is
     * 0 when only one subcategory is shown.
     */
    private int                     mExistingPosition   = 0;
    /**
     * Set when onGlobalLayout hides the selector for the soft keyboard; while it is true, each
     * layout without the keyboard shows the ad and the selector again.
     */
    private boolean                 mHidTopBar          = false;
    /**
     * Mirrors the audio dashboard visibility reported through onVisibilityChanged;
     * shouldShowAlertBar reads it.
     */
    private boolean                 mAudioBarOut        = false;
    private AlertController         mAlertController    = null;

    private Optional<Fragment> mVisibleFragment = Optional.absent();

    /**
     * Replaced on each resume and unsubscribed on pause, so at most one forecast request feeds the
     * weather widget.
     */
    private Subscription weatherSubscription = null;

    private ViewCategoryNavPresenter navPresenter;
    /**
     * URI the activity was launched or restored with; onSaveInstanceState falls back to it while
     * no subcategory is configured yet.
     */
    private ResolvableMlnUri initialUri = null;

    /**
     * Called from onCreate and onRestoreInstanceState; a missing bundle or a missing URI makes
     * checkNotNull throw a NullPointerException carrying the given message.
     */
    private void readConfiguration(final Bundle configBundle) {
        checkNotNull(configBundle, "Cannot configure category viewer without extras");
        ResolvableMlnUri targetUri = (ResolvableMlnUri)configBundle.getSerializable(EXTRA_TARGET_URI);
        checkNotNull(targetUri, "Cannot start CategoryViewer from Intent w/o EXTRA_TARGET_URI");
        initialUri = targetUri;
        // Resolution of the URI is reported back through the CategoryView callbacks, such as
        // configureForCategory or onCategoryNotFound.
        navPresenter.setNavigation(targetUri);
    }

    @Override public void configureForCategory(Category category, Subcategory subcategory) {
        // Objects.equal is null-safe, so the first call (fields still null) always passes, and a
        // repeat for the same pair does nothing.
        if (Objects.equal(mCategory, category) && Objects.equal(mSubcategory, subcategory))
            return;

        mCategory = checkNotNull(category);
        mSubcategory = checkNotNull(subcategory);
        mCurrentSubcategoryType = mSubcategory.getSubcategoryType();

        List<Subcategory> subcategories = category.getSubcategories();
        // The check runs before the mode is consulted, so a category with no subcategories throws
        // IllegalStateException even in single-subcategory mode.
        checkState(!subcategories.isEmpty(), "Cannot start category viewer on category with no " +
                "subcategories");

        final RootMode rootMode = AppStateManager.INSTANCE.getRootMode();
        String actionBarTitle;
        // Example: category with subcategories [A, B, C] and target B. In single mode the list
        // becomes [B], the position is 0 and the title is B's name. In show-all mode multi mode is
        // true (3 > 1), the position is 1 and the title is the category's name.
        if (!rootMode.doesViewingCategoryDisplaysAllSubcategories()) {
            subcategories = ImmutableList.of(mSubcategory);
            mExistingPosition = 0;
            actionBarTitle = mSubcategory.getName();
        } else {
            mMultiSubcatMode = willDisplayMultipleSubcategories(subcategories);
            // indexOf uses equals and returns -1 if the subcategory is not in the category's list.
            mExistingPosition = subcategories.indexOf(mSubcategory);
            actionBarTitle = mCategory.getName();
        }

        final MLNSession session = getSession();
        final MLNEventFactory eventFactory = session.getEventFactory();
        final Event subcategoryViewEvent = eventFactory.createSubcategoryViewEvent(category, subcategory);
        session.recordEvent(subcategoryViewEvent);

        setTitle(actionBarTitle);

        ActionBar bar = getActionBar();
        if (bar != null)
            bar.setTitle(actionBarTitle);

        // The pager is built before the selector so both use the same list and position; if the
        // selector reports its setSelection back through onItemSelected, setSelectedSubcategory
        // sees the same position and returns early.
        setupMainPanePager(subcategories);

        // The selector appears only when the mode has a slider and more than one subcategory is
        // shown; otherwise hideTopBar runs.
        if (rootMode.hasSubcategorySelectionSlider() && mMultiSubcatMode) {
            setupTopBar(subcategories);
        } else {
            hideTopBar();
        }

        // Ads are prepared at most once, as decided by the base class's areAdsPrepared flag.
        doneLoadingPager();

        // Opening a push-type subcategory clears all push notifications for the app.
        if (mCurrentSubcategoryType == SubcategoryType.PUSH)
            DoAppGcmListenerService.clearAllNotifications(this);
    }

    private boolean willDisplayMultipleSubcategories(final List<Subcategory> subcategories) {
        // True for two or more subcategories.
        return subcategories.size() > 1;
    }

    /**
     * On the first call R.id.header is not found, so the ViewStub is inflated; later calls reuse
     * the view found under that id.
     */
    private void setupTopBar(final List<Subcategory> subcategories) {
        mSubcatTopSelectorSingleSubcat = findViewById(R.id.singleSubcatHeader);
        mSubcatTopSelectorSingleSubcat.setVisibility(View.GONE);

        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        if (mSubcatTopSelector == null) {
            ViewStub subcatStub = (ViewStub) findViewById(R.id.headerStub);
            mSubcatTopSelector = (SubcategoryListView) subcatStub.inflate();
        }

        mSubcatTopSelector.setVisibility(View.VISIBLE);
        mSubcatTopSelector.setScrollToSelection(true);
        mSubcatTopSelector.setOnItemSelectedListener(ViewCategoryActivity.this);

        // Built from the same list as the pager adapter, so selector and pager positions refer to
        // the same subcategory.
        SubcategoryAdapter selectorAdapter = new SubcategoryAdapter(subcategories);
        mSubcatTopSelector.setAdapter(selectorAdapter);
        mSubcatTopSelector.setSelection(mExistingPosition);
    }

    /**
     * Looks the selector up without inflating its stub, so when it was never inflated the field
     * stays null, and the keyboard and selection code then skip it.
     */
    private void hideTopBar() {
        mSubcatTopSelector = (SubcategoryListView) findViewById(R.id.header);
        if (mSubcatTopSelector != null)
            mSubcatTopSelector.setVisibility(View.GONE);

        final RootMode rootMode = AppStateManager.INSTANCE.getRootMode();
        if (rootMode.hasSubcategorySelectionSlider()) {
            mSubcatTopSelectorSingleSubcat = findViewById(R.id.singleSubcatHeader);
            mSubcatTopSelectorSingleSubcat.setVisibility(View.VISIBLE);
            // In slider modes the single-subcategory header is sized to at least the action bar's
            // current height.
            int height = getActionBar().getHeight();
            mSubcatTopSelectorSingleSubcat.setMinimumHeight(height);
        }
    }

    /**
     * The pager view is looked up once and reused, while a new adapter is built on every
     * configuration.
     */
    private void setupMainPanePager(final List<Subcategory> subcategories) {
        if (mContentViewPager == null)
            mContentViewPager = (SubcategoryViewPager) findViewById(R.id.pager);

        // Clearing listeners first stops repeated configuration from stacking change listeners on
        // the same pager.
        mContentViewPager.clearOnPageChangeListeners();
        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));

        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this, getSupportFragmentManager(),
                mCategory.getId(), subcategories);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);
        
        // Selecting the page may fire onPageSelected; setSelectedSubcategory then returns early
        // because the position already matches.
        mContentViewPager.setCurrentItem(mExistingPosition);
    }

    /**
     * Called once the pager content is in place.
     */
    void doneLoadingPager() {
        if (!areAdsPrepared())
            preparedForAds();
    }

    /**
     * Simple helper method to determine if a String is a "defined" Category
     * name and if not to assume a default category title.
     * 
     * @param category
     *            the category whose name is used
     * @return the category name or the default category name
     */
    private String getCategoryTitle(final Category category) {

        String catTitle = category.getName();

        if (Strings.isNullOrEmpty(catTitle))
            catTitle = getString(R.string.default_category_name);

        return catTitle;
    }

    /**
     * These getters dereference mCategory and mSubcategory, so they are valid only after
     * configureForCategory has run.
     */
    @Override public String getCategoryId() {
        return mCategory.getId();
    }

    @Override public String getCategoryName() {
        return mCategory.getName();
    }

    @Override public String getSubcategoryId() {
        return mSubcategory.getId();
    }

    @Override public String getSubcategoryName() {
        return mSubcategory.getName();
    }

    /**
     * Override of parent method just to note that we need to check for the
     * stupid backflip return from viewing an article and the weird activity
     * pause then resume
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code resets the flag to false.
        mWaitingResumeAfterArticleView = (REQUEST_ARTICLE_VIEWED == requestCode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early if the base class already began finishing during its onCreate.
        if (isFinishing())
            return;

        navPresenter = new ViewCategoryNavPresenter(AppStateManager.INSTANCE.getRootMode());

        // Checked after the presenter exists, since onStop looks for a presenter to detach.
        if(isExpiring()) {
            finish();
            return;
        }

        // Saved state wins over the intent extras, so a recreated activity returns to its last
        // subcategory instead of the launch target.
        final Bundle configBundle = getConfigurationInfo(savedInstanceState);
        readConfiguration(configBundle);

        final RootMode rootMode = AppStateManager.INSTANCE.getRootMode();
        // requestWindowFeature must run before setContentView, so this check comes first.
        if (rootMode.hasSubcategorySelectionSlider())
            // overlay the action bar on top of the content
            requestWindowFeature(9);

        // Only the single-subcategory mode uses the drawer layout and gets a drawer.
        if (!rootMode.doesViewingCategoryDisplaysAllSubcategories()) {
            setContentView(R.layout.categoryviewer_w_drawer_layout);
            setupDrawer();
        } else {
            setContentView(R.layout.categoryviewer_layout);
        }


        // The audio dashboard is looked up by a string-resource tag in the framework fragment
        // manager; if the layout does not supply it, checkNotNull throws.
        final FragmentManager fragmentManager = getFragmentManager();
        AudioDashboardFragment dashboardFragment =
                (AudioDashboardFragment)fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
        checkNotNull(dashboardFragment, "Unable to locate audio dashboard fragment in ViewCategoryActivity");

        if (AppStateManager.INSTANCE.getRootMode().hasSubcategorySelectionSlider())
            dashboardFragment.setActionBarOverlayMode(true);

        // The alert controller and the dashboard visibility listener are set in the same branch,
        // so onVisibilityChanged is called only when mAlertController exists.
        if (rootMode.hasCategoryViewNotifications()) {
            mAlertController = new AlertController(this, AppStateManager.INSTANCE.getAppData().getContent(), savedInstanceState, this, this);
            dashboardFragment.setVisibilityListener(this);
        }

        ActionBar actionBar = checkNotNull(getActionBar(),
                "Unable to locate action bar in ViewCategoryActivity " + configBundle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_semi_transparent));

        // Every layout pass of the root view calls onGlobalLayout, which detects the soft
        // keyboard.
        mRootView = findViewById(R.id.activityRootView);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Builds the drawer contents: an optional weather widget at the top of the drawer stack, the
     * expandable category list with its adapter and click listener, and, unless the mode allows
     * going to the front page, a toggle that swaps the title when the drawer crosses half open.
     */
    private void setupDrawer() {
        mDrawerLayout  = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerList    = (ExpandableListView)findViewById(R.id.left_drawer);

        LinearLayout drawerWidgetStack = (LinearLayout)findViewById(R.id.left_drawer_layout);

        // The setting is stored as a string and converted to a boolean; when absent it is false,
        // so the widget is shown by default.
        boolean hideWeatherUI = AppStateManager.INSTANCE.getAppData().getSettings()
                .getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN)
                .or(Boolean.FALSE);
        if (!hideWeatherUI) {
            mWeatherWidget = new WeatherWidget(this, R.layout.drawer_widget_current, false);
            // Index 0 places the widget above the other children of the drawer stack.
            drawerWidgetStack.addView(mWeatherWidget, 0);
            // A long press gives haptic feedback, opens channel selection and returns true to
            // consume the event.
            mWeatherWidget.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    startActivity(new Intent(view.getContext(), ChannelSelectionActivity.class));
                    return true;
                }

            });
        }

        // Starts without categories; setCurrentCategories fills it through swapCategories.
        mDrawerAdapter = new DrawerExpandableListAdapter();
        mDrawerList.setAdapter(mDrawerAdapter);

        // Shadow drawn over the content while the drawer is open
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Records the user's last drawer selection and the checked item, which the drawer listener
        // and setCurrentCategories use.
        mDrawerClickListener = new DrawerExpandableItemClickListener(this, mDrawerList);

        ActionBar actionBar = getActionBar();
        final RootMode mode = AppStateManager.INSTANCE.getRootMode();
        // In this mode the home button acts as up and onOptionsItemSelected finishes on it; no
        // toggle is made, so mDrawerToggle stays null.
        if (mode.allowsFrontPageFromCategoryView()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            mDrawerIsOpen  = false;
            if (mDrawerLayout != null) {
                // Each slide is mapped to closed or opened at the halfway point. Example: offsets
                // 0.2, 0.6, 0.7 starting closed give a no-op close, then one title change to open,
                // then another no-op.
                mDrawerToggle  = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,
                                                           R.string.drawer_close) {
                    @Override public void onDrawerClosed(View drawerView) {
                        String title = "";
                        if (mDrawerIsOpen) {
                            // A category with at most one subcategory uses its own name; otherwise
                            // the subcategory name is used. The title is empty if neither field is
                            // set.
                            if (mCategory != null
                                    && mCategory.getSubcategories().size() <= 1) {
                                title = getCategoryName();
                            } else if (mSubcategory != null) {
                                title = getSubcategoryName();
                            }
                            getActionBar().setTitle(title);
                            mDrawerIsOpen = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override public void onDrawerOpened(View drawerView) {
                        if (!mDrawerIsOpen) {
                            getActionBar().setTitle("Daily Ledger");
                            mDrawerIsOpen = true;
                            invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                        }
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        if (slideOffset <= 0.5f) {
                            // Reuses the guarded handlers, so when the open or close event arrives
                            // after a slide it changes nothing.
                            onDrawerClosed(drawerView);
                        } else {
                            onDrawerOpened(drawerView);
                        }
                        // The base call still runs so the indicator animates with the slide.
                        super.onDrawerSlide(drawerView, slideOffset);
                    }
                };
                // Wraps the toggle: opening clears the last user selection first, and closing
                // records the drawer metric before the toggle resets the title.
                mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        mDrawerClickListener.clearLastUserSelection();
                        mDrawerToggle.onDrawerOpened(drawerView);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        Optional<String> lastUserSelection = mDrawerClickListener.getLastUserSelection();
                        sendDrawerMetric(lastUserSelection);
                        mDrawerToggle.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        mDrawerToggle.onDrawerStateChanged(newState);
                    }
                });

                // With a toggle, the home button is enabled so taps reach
                // mDrawerToggle.onOptionsItemSelected; without a drawer layout it is disabled.
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } else {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    @Override
    public void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean handlePushCategory(final Context context, final ResolvableMlnUri targetUri) {
        // Throws IllegalStateException when the mode has no category-view notifications; a URI
        // without a category is only logged and returns false.
        boolean handled = false;
        checkState(AppStateManager.INSTANCE.getRootMode().hasCategoryViewNotifications(),
                "Category view is handling pushArticle activities and not in category root mode");
        if (!targetUri.hasCategory()) {
            Timber.w("Unable to locate Push Category");
        } else {
                // Navigates through the presenter and clears the drawer's checked state, passing
                // -1 in place of a packed position.
                navPresenter.setNavigation(targetUri);
                mDrawerList.clearChoices();
                mDrawerList.invalidateViews();
                mDrawerClickListener.setCheckedItem(-1l);
                handled = true;
        }
        return handled;
    }

    @Override
    public boolean handlePushArticle(final Context context, final ResolvableMlnUri targetUri) {
        checkState(AppStateManager.INSTANCE.getRootMode().hasCategoryViewNotifications(),
                "Category view is handling pushArticle activities and not in category root mode");
        if (targetUri.hasArticle()) {
            Intent newIntent = new Intent(context, ViewArticleStreamSetActivity.class);
            newIntent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, targetUri);
            context.startActivity(newIntent);
        }
        return handlePushCategory(context, targetUri);
    }

    private void sendDrawerMetric(Optional<String> lastUserSelection) {
        final MLNSession session = getSession();
        final MLNEventFactory eventFactory = session.getEventFactory();
        // The last selection may be absent when the drawer closed without a user pick.
        final Event drawerEvent = eventFactory.createDrawerInteractionEvent(lastUserSelection);
        session.recordEvent(drawerEvent);
    }

    @Override
    public boolean shouldShowAlertBar() {
        // Hide the alert bar while the audio dashboard is out
        return !mAudioBarOut;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            // When the dashboard appears, the current alert is dismissed using the app's shared
            // preferences before the flag is updated.
            final AlertController alertController = mAlertController;
            final SharedPreferences sharedPrefs = AppStateManager.INSTANCE.getSharedPreferences(this);
            alertController.dismissAlert(sharedPrefs);
        }
        mAudioBarOut = visible;
    }

    /**
     * Drawer item clicks navigate through the presenter, which reports back through
     * configureForCategory.
     */
    public void executeSubcategoryChangeFromDrawer(ResolvableMlnUri targetUri) {
        navPresenter.setNavigation(targetUri);
    }

    public void closeDrawer() {
        // Does nothing when there is no drawer layout, as in show-all mode.
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public void openDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    private Bundle getConfigurationInfo(final Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if(bundle == null) {
            bundle = getIntent().getExtras();
        }
        return bundle;
    }

    @Override
    protected void onStart() {
        // Attached here and detached in onStop, so presenter callbacks only reach the activity
        // while it is started.
        navPresenter.attachView(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An alert update is requested on each resume and cancelled in onPause.
        if(mAlertController != null) {
            mAlertController.requestAlertUpdate(AppStateManager.INSTANCE.getSharedPreferences(this));
        }

        // Weather is fetched only when setupDrawer built the widget.
        if (mWeatherWidget != null) {
            final WeatherModule wxModule = ModuleManager.INSTANCE.getWeatherModule();
            final WeatherService service = wxModule.getService();
            final CurrentWeatherState currentState = wxModule.getState();
            final WeatherContentChannel wxChannel =
                    WeatherUtils.resolveWeatherContentChannel(currentState, wxModule.getManager());

            // Drops the previous request before starting a new one.
            if (weatherSubscription != null)
                weatherSubscription.unsubscribe();

            // Forecast results are delivered on the main thread because they update the widget;
            // errors are only logged with the channel.
            weatherSubscription = service.getDailyForecast(wxChannel.getChannelId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<DailyForecastData>() {
                                @Override public void call(DailyForecastData weatherData) {
                                    mWeatherWidget.setWeather(weatherData, currentState.getTemperatureUnit());
                                }
                            },
                            new Action1<Throwable>() {
                                @Override public void call(Throwable throwable) {
                                    Timber.w(throwable, "Failed to update weather for " +
                                            String.valueOf(wxChannel));
                                }
                            });

        }

        // Cleared on every resume, so the flag covers only the gap between the article result and
        // this resume.
        mWaitingResumeAfterArticleView = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAlertController != null) {
            mAlertController.cancelUpdateRequest();
        }

        if (weatherSubscription != null)
            weatherSubscription.unsubscribe();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != navPresenter) {
            navPresenter.detachView();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Syncing after restore makes the drawer indicator match the drawer's restored open or
            // closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Nothing to do when ad preparation completes.
     */
    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption result) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-reads the URI that onSaveInstanceState stored, so the presenter targets the last
        // subcategory shown.
        readConfiguration(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before the base class saves its state.
        outState.putString("FAKE_KEY", "FAKE_VALUE"); // keeps the saved bundle non-empty
        super.onSaveInstanceState(outState);
        if(mAlertController != null) {
        	mAlertController.onSaveInstanceState(outState);
        }
        ResolvableMlnUri initialTargetUri;
        // Example: subcategory "s2" whose parent is "c1" is saved as MlnNavUri("c1", "s2"); before
        // any configuration the launch URI is saved instead.
        if (mSubcategory != null) {
            initialTargetUri = new MlnNavUri(mSubcategory.getParent().getId(), mSubcategory.getId());
        } else {
            initialTargetUri = this.initialUri;
        }
        outState.putSerializable(EXTRA_TARGET_URI, initialTargetUri);
    }

    /**
     * Method that is responsible for all the magic and ensures the subcategory
     * pager, the subcategory selector, and the set of active subcategories all
     * agree.
     */
    public void setSelectedSubcategory(int newPosition, Subcategory subcat) {
        // The equality check ends the loop between selector and pager, since moving either one
        // fires the other's listener back into this method.
        if(newPosition == mExistingPosition) {
            return;
        }
        mExistingPosition = newPosition;
        mSubcategory = subcat;
        navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(), subcat.getId()));
        final MLNSession session = getSession();
        final MLNEventFactory eventFactory = session.getEventFactory();
        final Event subcategoryViewEvent =
                eventFactory.createSubcategoryViewEvent(mCategory, subcat);
        session.recordEvent(subcategoryViewEvent);

        if(mSubcatTopSelector != null) {
            mSubcatTopSelector.setSelection(newPosition);
        }
        // false jumps straight to the page without smooth scrolling.
        mContentViewPager.setCurrentItem(newPosition, false);
        mCurrentSubcategoryType = subcat.getSubcategoryType();

        // Makes the options menu be prepared again for the new subcategory.
        ActivityCompat.invalidateOptionsMenu(ViewCategoryActivity.this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int newPosition, long id) {
        // The position is looked up in the pager adapter, which was built from the same list as
        // the selector adapter.
        Subcategory subcat = mSubcategoryContentAdapter.getSubcategory(newPosition);
        setSelectedSubcategory(newPosition, subcat);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Holds the activity only through a weak reference, so the pager's listener does not keep a
     * strong reference to it.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {
        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<ViewCategoryActivity>(activity);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int newPosition) {
            ViewCategoryActivity activity = wActivity.get();
            // Ignores page changes once the activity has been garbage collected.
            if (activity == null)
                return;

            Subcategory selectedSubcat =
                   activity.mSubcategoryContentAdapter.getSubcategory(newPosition);
            activity.setSelectedSubcategory(newPosition, selectedSubcat);
            final SubcategoryType selectedSubcatType =
                    activity.mSubcategoryContentAdapter.getSubcategoryType(newPosition);
        }
    }

    /**
     * Hides the ad and the subcategory top bar while the soft keyboard is open.
     */
    @Override
    public void onGlobalLayout() {

        // The difference between the window's root view and the activity root view is the height
        // taken by the soft keyboard or system bars. The 150 dp threshold is scaled by density and
        // rounded up; for example, at density 2.625, 393.75 becomes 394 px.
        int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
        float multiplyer = getResources().getDisplayMetrics().density;
        final int minHeightPx = 150;
        float dpMinHeight = minHeightPx;
        int minScreenHeight = (int) Math.ceil(dpMinHeight * multiplyer);

        if (heightDiff > minScreenHeight) { // if more than x, means the
                                            // keyboard is open

            // ex: 150dp * 1.5(DPI) = 225px
            hideAd();
            //if we hide the top bar for the keyboard, we show it again on a later layout
            if(mSubcatTopSelector != null && mSubcatTopSelector.getVisibility() != View.GONE) {
                mSubcatTopSelector.setVisibility(View.GONE);
                mHidTopBar = true;
            }
        } else {
            // The ad and the selector are restored only after a keyboard hide set mHidTopBar.
            if (mHidTopBar) {
                showAd();
                if(mSubcatTopSelector != null) {
                    mSubcatTopSelector.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onCategoryNotFound(ResolvableMlnUri targetUri) {
        final RootMode rootMode = AppStateManager.INSTANCE.getRootMode();
        // Modes that do not finish on failure throw IllegalStateException with the mode and the
        // URI; the others just finish.
        if (!rootMode.shouldFinishOnFailure()) {
            throw new IllegalStateException(String.format("Unable to resolve category from uri in RootMode" +
                    " %s, uri was %s", rootMode, targetUri));
        } else {
            finish();
        }
    }

    @Override
    public void onSubcategoryNotFound(ResolvableMlnUri targetUri) {
        final RootMode rootMode = AppStateManager.INSTANCE.getRootMode();
        // Same rule as for a missing category.
        if (!rootMode.shouldFinishOnFailure()) {
            throw new IllegalStateException(String.format("Unable to resolve subcategory from uri in RootMode" +
                    " %s, uri was %s", rootMode, targetUri));
        } else {
            finish();
        }
    }

    @Override
    public void configureNavigationForDrawer(List<Category> categories) {
        // The presenter supplies the category list for the drawer.
        setCurrentCategories(categories);
    }

    private void setCurrentCategories(final List<Category> currentCategories) {
        ImmutableList.copyOf(currentCategories);
        // Keeps only categories that pass the type filter; the drawer shows only these.
        final Predicate<Category> regCatsOnly = RxDataUtils.filterAsPredicate(Categories.getTypeFilter(1));
        final List<Category> regularCategories = ImmutableList.copyOf(Iterables.filter(currentCategories, regCatsOnly));
        final RootMode mode = AppStateManager.INSTANCE.getRootMode();
        if (!mode.doesViewingCategoryDisplaysAllSubcategories()) {
            // With exactly one such category holding one subcategory the drawer has nothing to
            // offer, so it is locked closed and the home button is disabled. This assumes
            // mDrawerLayout exists, which holds in this mode.
            if (regularCategories.size() == 1 && regularCategories.get(0).getSubcategories().size() == 1) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (mDrawerToggle != null)
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                getActionBar().setDisplayHomeAsUpEnabled(false);       // Don't Start with up arrow
                getActionBar().setHomeButtonEnabled(false);            // Up arrow, NO GO
            }

            if (mDrawerAdapter != null) {
                mDrawerAdapter.swapCategories(regularCategories);
                // -1 means the current category is not among the filtered ones; then no group is
                // expanded or checked.
                final int catId = mDrawerAdapter.getCategoryPosition(mCategory);
                if (catId != -1) {
                    if (!mDrawerList.isGroupExpanded(catId)) {
                        mDrawerList.expandGroup(catId);
                    }
                    final int scIdx = mDrawerAdapter.getSubCategoryPosition(catId, mSubcategory);
                    // Example: category group 2 and subcategory child 3 are packed into one long
                    // position for the click listener to mark as checked.
                    mDrawerClickListener.setCheckedItem(ExpandableListView.getPackedPositionForChild(catId, scIdx));
                }
            }
        }
        // Runs on every drawer configuration in modes that launch user popups.
        if (mode.doesCategoryViewLaunchUserPopups()) {
            UserPopups.launchUserPopups(this);
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        boolean requireSuperCall = false;
        if (AppStateManager.INSTANCE.getRootMode().hasCategoryViewNotifications()) {
            // In notification modes a missing toggle throws. If the drawer indicator was turned
            // off, back turns it on and still calls super.
            checkNotNull(mDrawerToggle, "Invalid assumptions: We have a settings menu in ViewCategory but there is no drawer toggle");
            if(!mDrawerToggle.isDrawerIndicatorEnabled()) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                handled = true;
                requireSuperCall = true;
            }
        }
        // Otherwise the audio dashboard, when present, may consume the back press.
        if (!handled) {
            final FragmentManager fragmentManager = getFragmentManager();
            checkNotNull(fragmentManager, "Wasn't able to retrieve the fragment manager");
            final android.app.Fragment dashboardFragment = fragmentManager.findFragmentByTag(getString(R.string.audio_dashboard));
            final boolean isCorrectFragment = (null != dashboardFragment) &&
                    (dashboardFragment instanceof AudioDashboardFragment);
            if (isCorrectFragment) {
                final AudioDashboardFragment audioDashboard = (AudioDashboardFragment) dashboardFragment;
                handled = audioDashboard.onBackPressed();
            }
        }
        if (!handled || requireSuperCall) {
            super.onBackPressed();
        }
    }

    /**
     * Handlers are tried in order: drawer toggle, alert controller, settings item, then home. The
     * first that handles the item stops the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if(mDrawerToggle != null)
            handled = mDrawerToggle.onOptionsItemSelected(item);

        if(!handled && mAlertController != null) {
            handled = mAlertController.onOptionsItemSelected(item);
        }

        // The settings item is added without an id, so it is matched by its title text.
        if (!handled && getResources().getString(R.string.settings_menu).equals(item.getTitle())) {
            Intent launchSettings = SettingsActivity.getLaunchIntent(this, false);
            startActivity(launchSettings);
            handled = true;
        }

        final RootMode mode = AppStateManager.INSTANCE.getRootMode();
        // Home finishes the activity only in the mode that allows returning to the front page.
        if (!handled && android.R.id.home == item.getItemId() &&
                mode.allowsFrontPageFromCategoryView()) {
            finish();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Handle push config
        final boolean finishing = isFinishing();
        // Menu items are added only in notification modes and while not finishing; returning true
        // keeps the menu shown either way.
        if (!finishing && AppStateManager.INSTANCE.getRootMode().hasCategoryViewNotifications()) {
            if(mAlertController != null) {
                mAlertController.onCreateOptionsMenu(this, menu);
            }
            // add the pref option
            MenuItem pref = menu.add("Settings");
            // The title is replaced with the resource string that onOptionsItemSelected compares
            // against.
            pref.setTitle(getResources().getString(R.string.settings_menu));
            pref.setIcon(R.drawable.menu_gear);
            pref.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true; // true allows the menu to be visible
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mDrawerIsOpen is updated by the toggle callbacks, which invalidate the menu so this runs
        // again.
        if (!isFinishing() && mDrawerLayout != null) {
            // If the nav drawer is open, hide action items related to the content view
            boolean visible = !mDrawerIsOpen;

            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(visible);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the fragment that is currently visible, if any.
     */
    public void setVisibleFragment(final Fragment visible) {
        // A null fragment is stored as absent.
        mVisibleFragment = Optional.fromNullable(visible);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }
}
