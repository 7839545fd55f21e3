/*
 * Shows one article as a RecyclerView page: web content, four ad placements, a push-subscription
 * topper and read metrics. bind() stores the stream data and sets up the native controller and
 * topper. Content loads only when the paging layout reports the Active state. The web view's ready
 * signal, or a non-paywalled read mark, then starts the ad requests, and their results are
 * revealed in a fixed order. setVisibility() pauses and resumes the controller, view group and
 * ads. unbind() cancels every subscription, destroys the ad responses and resets the loading flags
 * so the holder can be reused for another article.
 */
package com.obdaro.android.ui.article.views.viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdResponse.Mixed
import com.obdaro.android.data.ads.mediation.AdResponse.WebAd
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter.HybridArticleAdapterViewHolder
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter.StreamArticleData
import com.obdaro.android.ui.article.views.controllers.NativeController
import com.obdaro.android.ui.article.views.viewgroup.ArticleViewGroup
import com.obdaro.android.ui.components.views.PagingLayoutManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.PushManager.UpdateResult
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.channels.ChannelType
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.data.PushInfo
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.dp
import kotlin.math.roundToInt
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

class HybridArticleViewHolder(
        private val articleViewGroup: ArticleViewGroup,
        val controller: NativeController
) : RecyclerView.ViewHolder(articleViewGroup),
        HybridArticleAdapterViewHolder,
        PagingLayoutManager.PageController,
        SignalReceiver,
        Subscribable {

    /**
     * Height the paging layout may show of this page, taken from the controller.
     */
    override fun getPeekHeight() = controller.peekHeight

    /**
     * Null whenever the holder is unbound; signal handlers and ad code treat null as "nothing to
     * act on".
     */
    private var articleData: StreamArticleData? = null
    /**
     * Last state applied by onPageState; null means no state has arrived since construction or the
     * last unbind().
     */
    private var pageState: PagingLayoutManager.PageState? = null

    /**
     * Set by setVisibility(); push-stream updates only refresh the switch while this is true.
     */
    private var isVisible: Boolean = false

    //Api requests.
    private var adSubscription: CompositeSubscription? = null

    /**
     * Each placement stays null until its request finishes, either with a response or as a failure
     * holding a null response; showAds() relies on the entries being non-null to move past a
     * placement.
     */
    private var foldAd: ArticleAdBit? = null
    private var footerAd: ArticleAdBit? = null
    private var taboolaAd: ArticleAdBit? = null
    private var bottomAd: ArticleAdBit? = null

    private var pushSubscription: Subscription? = null

    private var loadedContent: Boolean = false
    /**
     * Stays true from construction or unbind() until doneLoading() runs, then false.
     */
    override var shouldPreventScrollingDown: Boolean = true

    /**
     * Scrolls the parent list back to this page; passed to the controller while the page is in
     * card mode.
     */
    private val pageUpListener = View.OnClickListener {
        (itemView.parent as? RecyclerView)?.smoothScrollToPosition(adapterPosition)
    }

    /**
     * Start time of the current load in milliseconds, or -1 when no load is running; itemLoaded()
     * and doneLoading() measure elapsed time from it.
     */
    private var loadStart = -1L

    init {
        // Registers this holder with the paging layout so it receives onPageState() calls for its
        // item view.
        PagingLayoutManager.setPageController(itemView, this)
        // The chrome client is passed only when the host is an ArticleStreamActivity; otherwise
        // null is passed.
        articleViewGroup.setupWebView(this, (context as? ArticleStreamActivity)?.chromeClient)
        // The font is applied once here and again on bind and on becoming visible, so a preference
        // change takes effect on reused holders.
        setFontSize(getFontSizeIndex())
        (controller as? HybridArticleViewHolder.CardProgressListener)?.let(articleViewGroup::setCardProgressListener)
    }

    /**
     * Does not load content or request ads; loading waits for the Active page state and ads wait
     * for the ready signal.
     */
    override fun bind(data: StreamArticleData) {
        articleData = data
        setFontSize(getFontSizeIndex())
        controller.bind(data.article, data.subcategory)
        configureTopper(data.article.pushInfo)
    }

    /**
     * Pausing stops the controller and view group before the ads; resuming restores the ads first
     * and reactivates the controller and view group last.
     */
    override fun setVisibility(isVisible: Boolean) {
        this.isVisible = isVisible
        if (!isVisible) {
            controller.setActive(false)
            articleViewGroup.pause()
            foldAd?.response?.onPause()
            footerAd?.response?.onPause()
            taboolaAd?.response?.onPause()
            bottomAd?.response?.onPause()

        } else {
            // Font size is re-read because the stored preference may have changed while the page
            // was hidden.
            setFontSize(getFontSizeIndex())
            foldAd?.response?.onResume()
            footerAd?.response?.onResume()
            taboolaAd?.response?.onResume()
            bottomAd?.response?.onResume()

            controller.setActive(true)
            articleViewGroup.resume()
        }
    }

    /**
     * Resets every per-article field so a recycled holder starts clean; loadedContent = false
     * forces a fresh web load on the next Active state.
     */
    override fun unbind() {
        pageState = null
        controller.unbind()
        articleViewGroup.stopMedia()
        articleViewGroup.unload()
        shouldPreventScrollingDown = true
        loadedContent = false
        articleData = null

        // Cancelling the requests first keeps a late result from calling setAd() after the ad
        // fields are cleared.
        adSubscription?.unsubscribe()
        adSubscription = null
        pushSubscription?.unsubscribe()
        pushSubscription = null
        foldAd?.response?.onDestroy()
        footerAd?.response?.onDestroy()
        taboolaAd?.response?.onDestroy()
        bottomAd?.response?.onDestroy()
        foldAd = null
        footerAd = null
        taboolaAd = null
        bottomAd = null
    }

    /**
     * Null signals are ignored; otherwise category, action and label are recorded with the session
     * clock's current instant.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        if (signal != null) {
            val mln = MLNSession.getExistingInstance(context)
            mln.recordEvent(GenericRecordableEvent.create(
                    mln.clock.instant(),
                    signal.eventCategory,
                    signal.eventAction,
                    signal.eventLabel))
        }
    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        val intent = signal.getIntent(context)
        context.startActivity(intent)
    }

    /**
     * Returns without acting if the holder has no bound article and subcategory; the intent is
     * built with a one-article list containing only the current article.
     */
    override fun onOpenSignal(signal: OpenSignal?) {
        val subcategory = articleData?.subcategory
        val article = articleData?.article
        if (null == article || null == subcategory) return

        val intent = signal!!.getIntent(context, subcategory, article, ImmutableList.copyOf(listOf(article)))
        signal.handleIntent(context, intent.get())
    }

    override fun onHeightChangeSignal(height: Float) {
        articleViewGroup.resizeWebView(height.toFloat())
    }

    /**
     * Reached from the web view and also from markArticleRead() when there is no paywall;
     * requestAd() returns early once all four placements are filled.
     */
    override fun onReadySignal() {
        itemLoaded("WebView loaded")
        val data = articleData
        if (data != null) {
            requestAd(context, data.article, data.subcategory)
        }
    }

    /**
     * firstBinding is captured before pageState is overwritten, so it is true only for the first
     * state after construction or unbind(); a repeated state returns early and nothing is
     * re-applied.
     */
    override fun onPageState(state: PagingLayoutManager.PageState, animate: Boolean) {
        val firstBinding = pageState == null
        if (state == pageState) return
        pageState = state
        val transitionProgress: Float?
        val transitioning: Boolean
        // Card mode is on for Footer and for transitions toward the footer; progress is a fraction
        // only while transitioning, e.g. current 3 of total 10 gives 0.3.
        if (state == PagingLayoutManager.PageState.Footer) {
            transitioning = true
            transitionProgress = null
        } else if (state is PagingLayoutManager.PageState.Transitioning) {
            transitioning = state.toFooter
            transitionProgress = state.current.toFloat() / state.total
        } else {
            transitioning = false
            transitionProgress = null
        }

        controller.setCardMode(transitioning, pageUpListener)
        articleViewGroup.setCardMode(transitioning, animate, transitionProgress, firstBinding)

        // Becoming Active activates the controller, loads or re-activates the content and records
        // the read.
        if (state == PagingLayoutManager.PageState.Active) {
            controller.setActive(true)
            loadContent()
            markArticleAsRead()
        }
    }

    // -----------------PUSH---------------------------------

    private fun canPush(pushInfo: PushInfo?): Boolean {
        // Push is allowed only with device and app support, a non-null pushInfo, a channel that is
        // not the main topic, and, for weather channels, weather alerts enabled.
        val pushModule = ModuleManager.pushModule
        return pushModule.doesDeviceSupportPush() &&
                pushModule.doesAppSupportPush() &&
                pushInfo != null &&
                !PushManager.isMainTopic(pushInfo.channelId) &&
                (pushInfo.channelType != ChannelType.WEATHER ||
                        ModuleManager.weatherModule.isWeatherAlertsEnabled)
    }

    /**
     * A null pushInfo gives a null channel type and falls to false; only TOPIC and WEATHER
     * channels can be tracked.
     */
    private fun isTracking(pushInfo: PushInfo?) =
            when(pushInfo?.channelType) {
                ChannelType.TOPIC -> isTrackingTopic(pushInfo.channelId)
                ChannelType.WEATHER -> isTrackingWeatherChannel(pushInfo.channelId)
                else -> false
            }

    private fun showSubscriptionTopper(shouldShow: Boolean) {
        articleViewGroup.subscriptionTopper.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * The topper and its switch show only when pushing is allowed and the channel is tracked; in
     * every other case both are hidden.
     */
    private fun configureTopper(pushInfo: PushInfo?) {
        val shouldShowSwitch = pushInfo != null && canPush(pushInfo) && isTracking(pushInfo)
        articleViewGroup.showTopper(shouldShowSwitch)
        showSubscriptionTopper(shouldShowSwitch)

        // The previous stream subscription is always cancelled first, so rebinding never leaves
        // two listeners updating the switch.
        pushSubscription?.unsubscribe()
        if (shouldShowSwitch) {
            val pushInfo: PushInfo = checkNotNull(pushInfo)
            val channelId = pushInfo.channelId
            val channelType = pushInfo.channelType
            // The name comes from the tracked weather or topic channel; a channel that matches
            // neither case is logged and shown with an empty name.
            val topicName = when {
                channelId != null && channelType == ChannelType.WEATHER && isTrackingWeatherChannel(channelId) ->
                    getWeatherChannel(channelId)?.channel?.name

                channelType == ChannelType.TOPIC && isTrackingTopic(channelId) ->
                    getTopicChannel(channelId)?.channel?.name

                else -> {
                    Timber.i("Got a damn topic i cant name (id,type):($channelId,${channelType.name})")
                    ""
                }
            }

            articleViewGroup.topicNameView.text = topicName
            // The old listener is removed before setSwitchStatus() sets isChecked, so restoring
            // the saved state does not fire a subscribe or unsubscribe call.
            articleViewGroup.subscriptionSwitch.setOnCheckedChangeListener(null)
            setSwitchStatus(pushInfo)
            // After a toggle the switch is re-synced from the stored subscription state, so it
            // reflects what was actually recorded rather than the tap alone.
            articleViewGroup.subscriptionSwitch.setOnCheckedChangeListener { buttonView, isChecked ->

                if (channelType === ChannelType.WEATHER) {
                    when (isChecked) {
                        true -> subscribeToWeatherChannel(context, channelId);
                        else -> unsubscribeFromWeatherChannel(context, channelId);
                    }
                }
                else if (channelType === ChannelType.TOPIC) {
                    when (isChecked) {
                        true -> subscribeToTopic(context, channelId);
                        else -> unsubscribeFromTopic(context, channelId);
                    }
                }
                setSwitchStatus(pushInfo)
            }
            // Results are observed on the main thread because they touch the switch; only
            // REQUESTING results while the page is visible trigger a refresh.
            pushSubscription = pushStreamObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result ->
                        if (isVisible && result.state == UpdateResult.State.REQUESTING) {
                            setSwitchStatus(pushInfo)
                        }
                    }
        }
    }


    /**
     * A channel that is untracked or of another type leaves the switch unchecked instead of
     * reading a subscription state.
     */
    private fun setSwitchStatus(pushInfo: PushInfo?) {
        if (pushInfo == null) {
            Timber.d("${articleData?.article?.title} unable to setSwitchStatus with no pushInfo. Hiding it")
            showSubscriptionTopper(false)
            return
        }
        val channelId = pushInfo.channelId
        val channelType = pushInfo.channelType
        if (channelType == ChannelType.TOPIC && isTrackingTopic(channelId)) {
            articleViewGroup.subscriptionSwitch.isChecked = isSubscribedToTopic(context, channelId)
        } else if (channelType == ChannelType.WEATHER && isTrackingWeatherChannel(channelId)) {
            articleViewGroup.subscriptionSwitch.isChecked = isSubscribedToWeatherChannel(context, channelId)
        } else {
            articleViewGroup.subscriptionSwitch.isChecked = false
        }
    }

    /**
     * The index is doubled and applied two ways: as zoom in scaled pixels to the controller and as
     * an added size to the view group. Example: index 2, scaledDensity 2.0, baseNativeSize 32
     * gives indexSize 4, nativeSize 16, zoom 8.0 and font size 20.
     */
    fun setFontSize(sizeIndex: Int? = null) {
        val index = sizeIndex ?: Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(context))
        val scaledDensity = context.resources.displayMetrics.scaledDensity

        val indexSize = (index * 2)

        val nativeSize = (controller.baseNativeSize / scaledDensity).roundToInt()
        controller.setFontZoom(indexSize * scaledDensity)
        articleViewGroup.setFontSize(nativeSize + indexSize)
    }

    // -----------------------METRICS-----------------------

    private fun markArticleAsRead() {
        // Metrics need both bound content and an ArticleStreamActivity host; if either is missing,
        // the reason is logged and nothing is recorded.
        val currentArticle = articleData?.article
        val articleTitle = articleData?.article?.title
        val streamActivity = context as? ArticleStreamActivity

        if (currentArticle != null && streamActivity != null) {
            markArticleRead(currentArticle, streamActivity)
        } else {
            var problem = when {
                currentArticle == null -> "Content has not yet been resolved"
                streamActivity == null -> "ViewHolder is not hosted by an ArticleStreamActivity"
                else -> null
            }
            if (problem != null) Timber.i("Skipping article metrics: %s (%s)", problem, articleTitle)
        }
    }

    private fun markArticleRead(currentArticle: Article, activity: ArticleStreamActivity) {
        Timber.i("Marking article read: %s", currentArticle.title)
        // A null paywall result is treated as no paywall, and only then does marking the article
        // read also start the ad requests through onReadySignal().
        val hasPaywall = activity.checkPaywall(currentArticle.guid) ?: false
        if (!hasPaywall) {
            onReadySignal()
        }
        Timber.i("Marking article read: $hasPaywall")
        // The article metric is fired only when a subcategory is bound, whatever the paywall
        // result.
        articleData?.subcategory?.let { subcategory ->
            val parent = subcategory.parent
            activity.fireArticleMetric(parent, subcategory, currentArticle)
        }
    }

    /**
     * A null response means the placement failed, was disallowed or returned something other than
     * a WebAd; it still counts as settled for showAds().
     */
    data class ArticleAdBit(val response: AdResponse.WebAd?, val placementId: PlacementId)

    /**
     * Placement ids other than the four handled here are ignored, but showAds() still runs.
     */
    internal fun setAd(ad: ArticleAdBit) {
        val status = if (ad.response != null) "(loaded)" else "(failed)"
        when (ad.placementId) {
            PlacementId.FOLD -> {
                itemLoaded("Fold$status")
                foldAd = ad
            }
            PlacementId.FOOTER -> {
                itemLoaded("Footer$status")
                footerAd = ad
            }
            PlacementId.RELATED -> {
                itemLoaded("Related$status")
                taboolaAd = ad
            }
            PlacementId.BOTTOM -> {
                itemLoaded("Bottom$status")
                bottomAd = ad
            }
            else -> {}
        }
        showAds()
    }

    /**
     * Placements are revealed in a fixed chain, fold, footer, related, bottom; each one is shown
     * only after all earlier ones have settled. Example: if the footer arrives first nothing is
     * shown, and when the fold arrives both are set in one pass.
     */
    private fun showAds() {
        foldAd?.let { fold ->
            articleViewGroup.setFoldAd(fold.response as? Mixed)

            footerAd?.let {footer ->
                articleViewGroup.setFooterAd(footer.response as? Mixed)

                taboolaAd?.let { related ->
                    val taboolaData = related.response as? AdResponse.Related
                    // Reaching related content without bound article data throws, because the next
                    // button and related list depend on it.
                    val data = articleData ?: throw IllegalStateException("Trying to set related data but dont have any article data.")
                    articleViewGroup.showNext(!data.isLastArticle)
                    articleViewGroup.setRelated(taboolaData, data.relatedData, data.subcategory)

                    bottomAd?.let {bottom ->
                        articleViewGroup.setBottomAd(bottom.response as? Mixed)
                    }
                }
            }
        }
    }

    private fun requestAd(context: Context, article: Article, subcategory: Subcategory?) {
        // Nothing is re-requested once all four placements are filled; if any is missing, every
        // allowed placement is requested again.
        if (foldAd != null && footerAd != null && taboolaAd != null && bottomAd != null) {
            return
        }

        // The requested ad width is the screen width minus context.dp(32); if that yields 96, a
        // 1080-pixel screen requests 984 with a height of 0.
        val paddingPixels = context.resources.displayMetrics.widthPixels - context.dp(32)
        var targeting = AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation())
                .copy(link = article.link, guid = article.guid).copy(size = AdTargeting.Size(paddingPixels, 0))

        // Pending requests from an earlier call are cancelled so duplicate results do not reach
        // setAd().
        adSubscription?.clear()
        val sub = CompositeSubscription()

        val manager = ModuleManager.adModule.manager

        //FOLD AD--------
        if (!article.allowFoldAd) {
            // A disallowed fold is settled at once with a null response, so it does not block the
            // later placements in showAds().
            setAd(ArticleAdBit(null, PlacementId.FOLD))
        } else {
            // Errors are turned into a failed ArticleAdBit, so every request settles its placement
            // one way or the other.
            manager.createFoldMediator(ContextId.ARTICLE, targeting).request(context).toSingle()
                    .map { ArticleAdBit(it as? WebAd, PlacementId.FOLD) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::setAd, { setAd(ArticleAdBit(null, PlacementId.FOLD)) })
                    .addTo(sub)
        }
        //FOOTER AD-------
        if (!article.allowFooterAd) {
            // A disallowed footer is settled immediately, the same way as the fold.
            setAd(ArticleAdBit(null, PlacementId.FOOTER))
        } else {
            manager.createFooterMediator(ContextId.ARTICLE, targeting).request(context).toSingle()
                    .map { ArticleAdBit(it as? WebAd, PlacementId.FOOTER) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::setAd, { setAd(ArticleAdBit(null, PlacementId.FOOTER)) })
                    .addTo(sub)
        }
        // The related and bottom placements have no per-article switch and are always requested.
        manager.createRelatedMediator(ContextId.ARTICLE, targeting).request(context).toSingle()
                .map { ArticleAdBit(it as? WebAd, PlacementId.RELATED) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::setAd, { setAd(ArticleAdBit(null, PlacementId.RELATED)) })
                .addTo(sub)
        manager.createBottomMediator(ContextId.ARTICLE, targeting).request(context).toSingle()
                .map { ArticleAdBit(it as? WebAd, PlacementId.BOTTOM) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::setAd, { setAd(ArticleAdBit(null, PlacementId.BOTTOM)) })
                .addTo(sub)

        // Stored so unbind() or the next requestAd() can cancel every request started here.
        adSubscription = sub
    }


    //Content Loading
    private fun getFontSizeIndex() = Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(context))

    /**
     * The web content loads only once per binding; later Active states just re-activate the view
     * group until unbind() clears loadedContent.
     */
    private fun loadContent() {
        if (!loadedContent) {
            articleData?.apply {
                startLoading()
                articleViewGroup.startLoading()
                articleViewGroup.loadWebContent(AppStateManager.getArticleTemplate(), article.htmlContent, subcategory)
            }
        } else {
            articleViewGroup.setActive()
        }
    }

    /**
     * Marks the start time for the elapsed values logged by itemLoaded() and doneLoading().
     */
    private fun startLoading() {
        Timber.d("Article started loading.")
        loadStart = System.currentTimeMillis()
    }

    /**
     * Marks the content as loaded, which stops loadContent() from reloading and lets the user
     * scroll down past this page.
     */
    fun doneLoading() {
        Timber.d("Article finished loading after ${(System.currentTimeMillis() - loadStart)}.")
        loadedContent = true
        shouldPreventScrollingDown = false
        loadStart = -1L
    }

    /**
     * Logs the elapsed time since loadStart, labelled with the given item.
     */
    private fun itemLoaded(item: String) {
        Timber.d("$item after ${(System.currentTimeMillis() - loadStart)}.")
    }

    /**
     * Attached in init only when the controller implements it, so it receives the view group's
     * card progress.
     */
    interface CardProgressListener {
        fun onCardProgress(percentCard: Float)
    }
}
