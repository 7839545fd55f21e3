/*
 * Hosts a swipeable pager over one subcategory's articles. It opens at the article matched by the
 * launching URI, or at the index saved before the activity was recreated. The first content
 * delivery from the base activity builds the adapter, positions the pager, sends the article list
 * to every registered ArticlePage and prepares ads; every delivery refreshes the options menu.
 * Registered pages receive content and font-size changes and are asked about back presses.
 * checkPaywall may cover the pager with a PaywallFragment, and its sign-in shows either a
 * basic-auth login fragment or a Compose Recurly login, depending on the paywall's authentication
 * service.
 */
package com.obdaro.android.mln.articles.web;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.radio.AudioDashboardFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.android.data.recurly.RecurlyRepository;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.paywall.view.fragment.BasicAuthLoginFragment;
import com.obdaro.android.ui.recurly.view.RecurlyExpiredModalContentKt;
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallResponse;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.support.recurly.RecurlyService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ViewArticleStreamSetActivity
  extends ArticleViewBaseActivity
  implements ViewPager.OnPageChangeListener, ArticlePageManager, WebViewArticlePageFragment.PaywallChecker, PaywallFragment.PaywallStatusListener,
  BasicAuthLoginFragment.Host
{

  /**
   * Tag under which the basic-auth login fragment is added, so onPaywallSignedIn can find and
   * remove it.
   */
  private static final String PAYWALL_LOGIN_TAG = "ViewArticleStreamSetActivity.PAYWALL_LOGIN_TAG";



  private ViewPager mArticlePager;
  private ArticleFragmentPagerAdapter mArticlePagerAdapter;
  private ResolvableMlnUri startingArticleUri;
  private RadioGroup fontSizeOverlay = null;
  /**
   * Views hidden whenever a touch reaches onTouchEvent.
   */
  private List<View> visibleOverlays = new ArrayList<>(1);

  /**
   * Pages currently registered. registerArticlePage checks contains first, so a page appears at
   * most once.
   */
  private List<ArticlePage> pages = Lists.newArrayList();

  /**
   * Last recorded pager position of an article; saved in onSaveInstanceState and restored as
   * mStartingIndex.
   */
  private int mCurrentIndex = 0;
  private int mStartingIndex = 0;
  /**
   * Latches true once setCurrentIndex sees the starting index with articles loaded; until then
   * page selections are not recorded as swipes.
   */
  private boolean mPresentedStart = false;
  /**
   * Ensures the one-time pager setup in onFirstSubcategoryContentUpdate runs on the first content
   * delivery only.
   */
  private boolean mContentWasUpdate = false;
  private RecurlyViewModel mRecurlyModel = null;
  private View mRecurlyView = null;

  @Override
  public void onBackPressed() {
    // Back handling order: the audio dashboard fragment first, then the registered pages, then the
    // default activity behaviour.
    boolean handledByChildren = false;
    FragmentManager manager = getFragmentManager();
    Preconditions.checkNotNull(manager, "Wasn't able to retrieve the fragment manager");
    Fragment headerFragment = manager.findFragmentByTag(getString(R.string.audio_dashboard));
    if (headerFragment != null) {
      if (headerFragment instanceof AudioDashboardFragment) {
        final AudioDashboardFragment fragment = (AudioDashboardFragment) headerFragment;
        handledByChildren = fragment.onBackPressed();
      }
    }
    if (!handledByChildren) {
      boolean propagate = true;
      if (!pages.isEmpty()) {
        // The loop does not stop early, so every page's shouldOverrideBackPressed is called; any
        // single true blocks the default back action.
        for (ArticlePage ap : pages) {
          if (ap.shouldOverrideBackPressed()) {
            propagate = false;
          }

        }
      }
      if (propagate) {
        super.onBackPressed();
      }
    }

  }

  /**
   * Pages call this pair to restore or hide the action bar around full-screen content.
   */
  public void onChildEndingFullScreen() {
    getActionBar().show();
  }

  public void onChildGoingFullScreen() {
    getActionBar().hide();
  }

  protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();
  /**
   * Despite its text, the key stores the int pager index, not an article id.
   */
  protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";

  public static final String PAYWALL_FRAGMENT_TAG = TAG + ".PAYWALL_FRAGMENT_TAG";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the base onCreate already finished the activity, setup is skipped and mArticlePager stays
    // null, so onCreateOptionsMenu shows no menu.
    if (!isFinishing()) {
      if (savedInstanceState == null) {
        Intent sourceIntent = getIntent();
        startingArticleUri = (ResolvableMlnUri)sourceIntent.getSerializableExtra(EXTRA_TARGET_URI);
      } else {
        // On recreation the starting position comes from the saved index instead of the intent's
        // URI.
        startingArticleUri = new MlnNavUri();
        mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
      }
      setContentView(R.layout.article_pager);
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setDisplayShowHomeEnabled(true);
      getActionBar().setDisplayShowTitleEnabled(false);

      mArticlePager = (ViewPager)findViewById(R.id.articlePager);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false shows no menu; it stays false until the pager exists.
    boolean displayOptionsMenu = false;
    if (mArticlePager != null) {
      displayOptionsMenu = true;
      int currentIndex = mArticlePager.getCurrentItem();
      List<Article> currentArticles = getArticles();
      // Articles may not have loaded yet, leaving the pager index beyond the list; then only
      // Adjust Text is added. Share also needs a non-empty share link.
      if (currentIndex < currentArticles.size()) {
        Article currentArticle = Iterables.get(currentArticles, currentIndex);
        String shareLink = currentArticle.getShareLink();
        if (!Strings.isNullOrEmpty(shareLink)) {
          menu.add(0, 0, Menu.CATEGORY_SECONDARY, "Share").setIcon(
            R.drawable.ic_social_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
      }
      menu.add(0, 0, Menu.CATEGORY_SECONDARY + 1, "Adjust Text").setIcon(
        R.drawable.size_text_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
    return displayOptionsMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // Both items are added with id 0, so they are told apart by title.
    if ("Adjust Text".equals(item.getTitle())) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showFontSizeOverlay();
        }
      });
    } else if ("Share".equals(item.getTitle())) {
      int index = mArticlePager.getCurrentItem();
      Article article = Iterables.get(getArticles(), index);
      Intent chooser = getShareIntent(article);
      startActivity(chooser);
    } else {
      // Up finishes the activity, yet the item is still reported unhandled, so the superclass also
      // sees it.
      if (android.R.id.home == item.getItemId()) {
        finish();
      }
      handled = false;
    }
    return handled;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onContentAvailable() {
    invalidateOptionsMenu();
    // Later content deliveries only refresh the menu; pager setup happens once.
    if (!mContentWasUpdate) {
      onFirstSubcategoryContentUpdate();
      mContentWasUpdate = true;
    }

  }

  protected final void onFirstSubcategoryContentUpdate() {
    List<Article> articles = getArticles();
    // Only a URI naming an article moves the start. If that article is not in the list, findStart
    // gives -1 and the activity closes. Example: five articles with the filter matching the third
    // give startPos 2, so both indices become 2.
    if (!articles.isEmpty() && startingArticleUri.hasArticle()) {
      int startPos = findStart();
      if (startPos < 0) {
        finish();
        return;
      } else {
        mCurrentIndex = startPos;
        mStartingIndex = startPos;
      }
    }

    // The adapter is built once. The set-open event is recorded only while the starting item has
    // not been presented.
    if (mArticlePagerAdapter == null) {
      setupArticleAdapter();
      if (!hasPresentedStartingItem()) {
        MLNSession session = getSession();
        MLNEventFactory eventFactory = session.getEventFactory();
        Event articleEvent = eventFactory.createArticleSetOpenEvent(getCategory(),getSubcategory());
        session.recordEvent(articleEvent);
      }
    }
    mArticlePagerAdapter.swapArticles(getArticles());
    // Clearing before adding keeps this activity registered as a listener exactly once.
    mArticlePager.clearOnPageChangeListeners();
    mArticlePager.addOnPageChangeListener(this);
    // Index 0 updates the state directly; other indices go through the pager, whose selection
    // callback records the position.
    if (mStartingIndex == 0) {
      setCurrentIndex(0);
    } else {
      mArticlePager.setCurrentItem(mStartingIndex);
    }

    notifyPagesOfContent();

    preparedForAds();
  }

  private void setupArticleAdapter() {
    // The adapter starts empty; swapArticles fills it right after.
    mArticlePagerAdapter = new ArticleFragmentPagerAdapter(getFragmentManager(), this, getCategory(), getSubcategory(),
                                                           ImmutableList.<Article>of(), getCurrentIndex());
    mArticlePager.setAdapter(mArticlePagerAdapter);
  }


  @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}

  @Override public void onPageScrollStateChanged(int arg0) {}

  @Override
  public void onPageSelected(int position) {
    // The selection caused by the initial jump runs this check before setCurrentIndex marks the
    // start as presented, so it is not counted as a swipe.
    if (hasPresentedStartingItem()) {
      MLNSession session = getSession();
      Event swipeEvent = session.getEventFactory().createArticleSwipeEvent();
      session.recordEvent(swipeEvent);
    }

    Fragment selected = mArticlePagerAdapter.getItem(position);
    ActionBar actionBar = getActionBar();
    // On an interstitial the banner ad and action bar are hidden, and mCurrentIndex keeps the last
    // article position.
    if (selected instanceof InterstitialAdFragment) {
      hideAd();
      if (actionBar != null) {
        actionBar.hide();
      }
    } else {
      setCurrentIndex(mArticlePager.getCurrentItem());
      showAd();
      if (actionBar != null) {
        if (!actionBar.isShowing()) actionBar.show();
      }
    }
    invalidateOptionsMenu();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Any touch reaching the activity dismisses the listed overlays before normal handling.
    if (!visibleOverlays.isEmpty()) {
      for (View v : visibleOverlays) {
        v.setVisibility(View.GONE);
      }
    }
    return super.onTouchEvent(event);
  }

  /**
   * A page registering after articles have loaded gets them at once; otherwise
   * notifyPagesOfContent delivers them later.
   */
  @Override public void registerArticlePage(ArticlePage articlePage) {
    if (!pages.contains(articlePage)) {
      pages.add(articlePage);
      // ImmutableList.copyOf gives pages a snapshot, so later changes to the activity's list do
      // not reach them.
      List<Article> articles = ImmutableList.copyOf(getArticles());
      if (!articles.isEmpty()) {
        articlePage.setContent(getSubcategory(), articles);
      }
    }
  }

  private void notifyPagesOfContent() {
    Subcategory subcat = getSubcategory();
    List<Article> articles = ImmutableList.copyOf(getArticles());
    if (!articles.isEmpty() && !pages.isEmpty()) {
      for (ArticlePage page : pages) {
        page.setContent(subcat, articles);
      }
    }
  }

  private void showFontSizeOverlay() {
    final View shield = findViewById(R.id.overlayShield);
    // A ViewStub can be inflated only once, so later calls reshow the already inflated group.
    if (fontSizeOverlay == null) {
      ViewStub dispOptStub = (ViewStub)findViewById(R.id.displayOptionStub);
      fontSizeOverlay = (RadioGroup)dispOptStub.inflate();
    } else {
      fontSizeOverlay.setVisibility(View.VISIBLE);
    }
    final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);
    int checkedButton;
    // Stored indices 0 to 4 map to the five buttons; any other value checks the middle size,
    // size3.
    switch (Persistence.getArticleFontSizeIndex(prefs)) {
      case 0: checkedButton = R.id.size1; break;
      case 1: checkedButton = R.id.size2; break;
      case 2: checkedButton = R.id.size3; break;
      case 3: checkedButton = R.id.size4; break;
      case 4: checkedButton = R.id.size5; break;
      default:
        checkedButton= R.id.size3;
    }
    fontSizeOverlay.check(checkedButton);
    fontSizeOverlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
        // An unrecognised id leaves the default index 2. The choice is saved and then sent to
        // every registered page.
        int indexIn = 2;
        switch (checkId) {
          case R.id.size1: indexIn = 0; break;
          case R.id.size2: indexIn = 1; break;
          case R.id.size3: indexIn = 2; break;
          case R.id.size4: indexIn = 3; break;
          case R.id.size5: indexIn = 4; break;
        }
        Persistence.setArticleFontSizeIndex(prefs,indexIn);
        for (ArticlePage page : pages) {
          page.setFontSizeIndex(indexIn);
        }
      }
    });
    // Tapping the shield hides both the overlay and the shield.
    shield.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fontSizeOverlay.setVisibility(View.GONE);
        shield.setVisibility(View.GONE);
      }
    });
    shield.setVisibility(View.VISIBLE);
  }

  @Override public void unregisterArticlePage(ArticlePage articlePage) {
    if (pages.contains(articlePage)) {
      pages.remove(articlePage);
    }
  }

  /**
   * Returns the position of the first article matching the URI's filter, or -1 when nothing
   * matches or the URI names no article.
   */
  private int findStart() {
    int index = -1;
    if (startingArticleUri.hasArticle()) {
      Iterable<Article> articles = ImmutableList.copyOf(getArticles());
      index = Iterables.indexOf(articles,RxDataUtils.filterAsPredicate(startingArticleUri.getArticleFilter()));
    }
    return index;
  }

  /**
   * Once mPresentedStart is true it is never rechecked. Example: with start 3, positions 0 to 2
   * leave it false and position 3 sets it true. An empty article list leaves it unchanged.
   */
  protected void setCurrentIndex(int position) {
    mCurrentIndex = position;
    if (!mPresentedStart) {
      List<Article> articles = getArticles();
      if (!articles.isEmpty()) {
        Timber.d("Starting uri: "+startingArticleUri+", current:"+mCurrentIndex);
        mPresentedStart =  (position == mStartingIndex);
      } else{
        Timber.d("Empty article set");
      }
    }
  }

  protected boolean hasPresentedStartingItem() {
    return mPresentedStart;
  }

  protected int getCurrentIndex() {
    return mCurrentIndex;
  }

  protected int getStartingIndex() {
    return mStartingIndex;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the position is saved; onCreate reads it back as the starting index.
    outState.putInt(SS_CURRENT_INDEX_KEY,mCurrentIndex);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void checkPaywall(String itemId) {
    final MLNSession session = MLNSession.getExistingInstance(this);
    Paywall paywall = session.getPaywall();
    // Nothing happens without a paywall or when it is disabled. Meter-allowed and other results
    // only log; a meter denial records a LIMIT event and adds the paywall cover into paywallRoot.
    if (paywall != null && paywall.getStatus().isPaywallEnabled()) {
      PaywallResponse response = paywall.requestItemAccess(itemId);
      response.getMeterStatus();
      PaywallResponse.Result result = response.getRequestResult();
      if (PaywallResponse.Result.ALLOWED_BY_METER.equals(result)) {
        Timber.d("Paywall meter allowed access to "+itemId);
      } else if(PaywallResponse.Result.DENIED_BY_METER.equals(result)){
        PaywallEvent paywallEvent  = new PaywallEvent(session.getClock().instant(), PaywallEvent.Status.LIMIT);
        session.recordEvent(paywallEvent);
        Timber.d("PayWall meter denied access to "+itemId);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.paywallRoot,PaywallFragment.newInstance());
        transaction.commit();
      }else {
        Timber.d("Paywall allowed access to already viewed article "+itemId);
      }
    }
  }

  @Override
  public void onPaywallDismissed(PaywallFragment fragment) {
    FragmentTransaction transaction = getFragmentManager().beginTransaction();
    transaction.remove(fragment);
    transaction.commit();
  }

  /** The cover's Sign in: the sign-in that the paywall configuration names, over the cover. */
  @Override
  public void onPaywallSignIn(PaywallFragment fragment) {
    // The sign-in shown depends on the type of the paywall's authentication service; any other
    // type shows nothing.
    final Paywall paywall = MLNSession.getExistingInstance(this).getPaywall();
    final AuthenticationService service = paywall.getAuthService();
    if (service instanceof BasicAuthenticationService) {
      getSupportFragmentManager().beginTransaction()
        .add(R.id.paywallRoot, BasicAuthLoginFragment.newInstance(false), PAYWALL_LOGIN_TAG)
        .commit();
    } else if (service instanceof RecurlyService) {
      showRecurlyLogin((RecurlyService) service, paywall.getResetPasswordUrl());
    }
  }

  private void showRecurlyLogin(RecurlyService service, String resetPasswordUrl) {
    // The view model and its observers are set up once per activity; later calls only reset the
    // service and redraw the login. The factory builds it with a new RecurlyRepository.
    if (mRecurlyModel == null) {
      mRecurlyModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
          return (T) new RecurlyViewModel(new RecurlyRepository());
        }
      }).get(RecurlyViewModel.class);
      // Signing in dismisses everything, closing removes only the Compose login, and a
      // reset-password URL opens in an external viewer.
      mRecurlyModel.getSignedIn().observe(this, signedIn -> onPaywallSignedIn());
      mRecurlyModel.getClosed().observe(this, closed -> removeRecurlyLogin());
      mRecurlyModel.getResetPassword().observe(this, url -> startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))));
    }
    mRecurlyModel.setService(service, resetPasswordUrl);
    // Any earlier Compose login is removed first, so only one is attached to paywallRoot.
    removeRecurlyLogin();
    ComposeView view = new ComposeView(this);
    RecurlyExpiredModalContentKt.showRecurlyLogin(view, mRecurlyModel);
    ((ViewGroup) findViewById(R.id.paywallRoot)).addView(view);
    mRecurlyView = view;
  }

  /**
   * Does nothing when no Compose login is attached.
   */
  private void removeRecurlyLogin() {
    if (mRecurlyView != null) {
      ((ViewGroup) findViewById(R.id.paywallRoot)).removeView(mRecurlyView);
      mRecurlyView = null;
    }
  }

  @NonNull
  @Override
  public BasicAuthenticationService getBasicAuthService() {
    // The cast relies on the service being basic auth, the only case in which onPaywallSignIn adds
    // the login fragment that calls this.
    return (BasicAuthenticationService) MLNSession.getExistingInstance(this).getPaywall().getAuthService();
  }

  @Override
  public void onPaywallAuthorization(@NonNull PaywallAuthorization auth) {
    // Only AUTHORIZED counts as signed in; every other status shows the refusal toast.
    if (PaywallAuthorization.Status.AUTHORIZED.equals(auth.getStatus())) {
      onPaywallSignedIn();
    } else {
      Toast.makeText(this, R.string.paywall_sign_in_refused, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onPaywallError(@NonNull Throwable error) {
    // Errors are logged and shown to the user with the same toast as a refusal.
    Timber.e(error, "Paywall sign-in failed");
    Toast.makeText(this, R.string.paywall_sign_in_refused, Toast.LENGTH_LONG).show();
  }

  /** Signing in lifts the cover: the sign-in and the cover go, and the paywall event is recorded. */
  private void onPaywallSignedIn() {
    final MLNSession session = MLNSession.getExistingInstance(this);
    session.recordEvent(new PaywallEvent(session.getClock().instant(), PaywallEvent.Status.AUTHORIZED));
    removeRecurlyLogin();
    androidx.fragment.app.Fragment login = getSupportFragmentManager().findFragmentByTag(PAYWALL_LOGIN_TAG);
    if (login != null) {
      getSupportFragmentManager().beginTransaction().remove(login).commit();
    }
    // The cover is looked up by container id, because checkPaywall adds the PaywallFragment
    // without a tag.
    Fragment cover = getFragmentManager().findFragmentById(R.id.paywallRoot);
    if (cover instanceof PaywallFragment) {
      onPaywallDismissed((PaywallFragment) cover);
    }
  }
}
