/*
 * Injects ads into a RecyclerView whose adapter is a StreamAdapter.Mutable, driven by an
 * AdStateMachine wrapped around an ad mediator. inject merges ad-state updates with the adapter
 * positions of newly attached view holders, and folds them on the main thread through an AdModel
 * using scan. Each fold yields a ViewAction, and every action other than NoOp is applied to the
 * adapter: requesting the next ad, inserting a filled ad, or registering placeholder ads with the
 * optional Nativo tracking hook. The Subscription returned by inject owns this whole chain, and
 * the helpers below it are called only from that chain.
 */
package com.obdaro.android.ui.ads.utils

import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.data.ads.mediation.nativo.NativoAdRequest
import com.obdaro.android.data.ads.networks.nativo.stream.NativoTrackingHook
import com.google.common.base.MoreObjects
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.util.StreamDataUtils
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * A stateless holder; all per-injection state lives in the scan accumulator and in the
 * AdStateMachine created by each call to inject.
 */
internal object StreamAdInjector {

    /**
     * Throws IllegalStateException when the adapter is not a StreamAdapter.Mutable, including when
     * it is null, because the safe cast yields null. The Subscription it returns owns the whole
     * control chain.
     */
    fun inject(adRequester: AdMediator<AdResponse.Stream>, recyclerView: RecyclerView, adPlacer: AdPlacer): Subscription =

            with(recyclerView.adapter) {

                val adapter = this as? StreamAdapter.Mutable
                        ?: throw IllegalStateException("Unable to inject ads into a RecyclerView without a StreamAdapter.Mutable adapter")

                // create the tracking hook instance and attach it to the adapter
                val hook = if (NativoAdNetwork.requiresTracker(adRequester)) {
                    // The hook exists only when NativoAdNetwork.requiresTracker says so; otherwise
                    // hook is null and every later trackAd call is skipped through the safe call.
                    val nativoTracker = NativoTrackingHook(recyclerView)
                    adapter.addHook(nativoTracker)
                    nativoTracker
                } else null

                // Inside the following let, "it" is this AdStateMachine, and the subscriber later
                // uses it for requestAd and end.
                adRequester
                        .let { AdStateMachine(it) }
                        .let {
                            // These three values are read only for the debug log.
                            val subcategoryName = adRequester.targeting.subcategoryName
                            val initialPosition = adPlacer.initial
                            val minSpacing = adPlacer.minSpacing
                            Timber.d(
                                    "Injecting ads for %s with first = %s and minimum spacing = %s",
                                    subcategoryName,
                                    initialPosition,
                                    minSpacing
                            )

                            // Highest adapter position among the currently attached child views
                            val lastPosition = recyclerView.
                                    allViews()
                                    .fold(0) { max, view ->
                                        max.coerceAtLeast(
                                                recyclerView.getChildViewHolder(view).adapterPosition
                                        )
                                    }

                            // Ad updates drive state changes. View updates give both placement
                            // slots, through adPlacer, and scroll signals that trigger the first
                            // request.
                            // (null stands for a placeholder of another kind, which is ignored)
                            val adUpdates = it.observe()
                                    .filter { state -> state != null }
                                    .map { state -> Inputs.AdUpdate(state!!) }

                            // Seeding with lastPosition gives an input before any scroll.
                            // distinctUntilChanged drops repeated positions, so attaches at 5, 5,
                            // 6 give 5 and then 6.
                            val viewUpdates = OnViewHolderAttached.observe(recyclerView)
                                    .map { it.adapterPosition }
                                    .startWith(lastPosition)
                                    .distinctUntilChanged()

                            // publish shares one subscription to viewUpdates between the placement
                            // branch and the scroll branch, so each attached position feeds both.
                            Observable
                                    .merge(adUpdates, viewUpdates.publish { positions -> 
                                        val placementUpdates = positions
                                                .compose(adPlacer)
                                                .map(Inputs::PlacementUpdate)
                                        // Every position also counts as a scroll, but afterScroll
                                        // acts only while the model is Idle, so it can trigger at
                                        // most one request per return to Idle.
                                        val scrollUpdates = positions.map(Inputs::ScrollUpdate)
                                        Observable.merge(placementUpdates, scrollUpdates)
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())

                                    // every input gets reflected into a new output state
                                    // returning previous state should mean NoOp
                                    .scan(
                                            AdModel(
                                                    AdStateMachine.AdState.Idle,
                                                    null,
                                                    ViewAction.NoOp,
                                                    ArrayList()
                                            )
                                    ) { previous, adjustment ->
                                        previous
                                                .copy(action = ViewAction.NoOp)
                                                .let {
                                                    // Example trace: Idle plus ScrollUpdate gives
                                                    // Requesting with RequestAd. AdUpdate(Filled) with
                                                    // no pending slot stores Filled. PlacementUpdate(12)
                                                    // then gives PlaceAndRequestAd(12, ad, []) and
                                                    // resets the state to Requesting. The copy above
                                                    // resets action to NoOp first, so an action is never
                                                    // emitted twice.
                                                    when (adjustment) {
                                                        is Inputs.AdUpdate -> it.withAdState(adjustment.adState)
                                                        is Inputs.PlacementUpdate -> it.withPosition(adjustment.position)
                                                        is Inputs.ScrollUpdate -> it.afterScroll()
                                                    }
                                                }
                                    }
                                    .map { it.action }
                                    .filter { it != ViewAction.NoOp }
                                    .subscribe(
                                            { action ->
                                                when (action) {
                                                    // Emitted only by afterScroll, which is the first
                                                    // request after the model has been Idle.
                                                    ViewAction.RequestAd -> {
                                                        it.requestAd(recyclerView.context)
                                                    }
                                                    is ViewAction.PlaceAndRequestAd -> {
                                                        // Placeholders are tracked before placeAd runs, so
                                                        // they are tied to the item id at this position
                                                        // before an inserted ad shifts the items.
                                                        if (action.placeholders.isNotEmpty()) {
                                                            setupPlaceholders(
                                                                    action.placeholders,
                                                                    adapter,
                                                                    action.position,
                                                                    hook
                                                            )
                                                        }
                                                        placeAd(adapter, action.position, action.ad, hook)
                                                        // The next ad is requested even if placeAd skipped
                                                        // the insertion, because the model has already moved
                                                        // to Requesting.
                                                        it.requestAd(recyclerView.context)
                                                    }
                                                    is ViewAction.TrackAds -> {
                                                        setupPlaceholders(action.ads, adapter, action.position, hook)
                                                    }
                                                    else -> {
                                                        Timber.e("ignoring action: $action")
                                                    }
                                                }
                                            },
                                            { error ->
                                                Timber.e(
                                                        error,
                                                        "Failure while attempting to inject ads into stream.  " + "Stream ads will be disabled until next injection"
                                                )
                                                // An error ends the state machine and terminates
                                                // this Subscription, so no more ads are placed until
                                                // inject is called again.
                                                it.end()
                                            },
                                            {
                                                Timber.v("StreamAdInjection control chain completed")
                                                // Completion of the merged inputs also ends the
                                                // state machine.
                                                it.end()
                                            }
                                    )
                        }
            }

    /**
     * The bounds check runs first, then the guard check, then the ad type. A guarded position
     * therefore skips both the insertion and the Nativo tracking. The upper bound is exclusive, so
     * with itemCount 10, position 10 is rejected.
     */
    internal fun placeAd(adapter: StreamAdapter.Mutable, position: Int, ad: AdResponse.Stream, nativoTracker: NativoTrackingHook?) {

        if (position >= 0 && position < adapter.itemCount) {
            when {
                isPositionGuarded(adapter, position) -> {
                    Timber.d("Ignoring placement request because insertion point is guarded")
                }
                ad is NativoAdRequest.Response -> {
                    if (ad.nativoAd.isAdContentAvailable) {
                        insertAd(adapter, position, ad.getStreamData(true))
                    } else {
                        Timber.i("Skipping nativo ad placement because ad contains no content")
                    }

                    // The tracker is registered even when nothing was inserted. After an
                    // insertion, getItemId(position) is the new ad's id; otherwise it is the
                    // existing item's id. The Long id is narrowed to Int.
                    nativoTracker?.trackAd(adapter.getItemId(position).toInt(), ad.nativoAd)
                }
                else -> {
                    insertAd(adapter, position, ad.getStreamData(true))
                }
            }
        } else {
            Timber.d("Ignoring placement request to %d outside of adapter size %d", position, adapter.itemCount)
        }
    }

    /**
     * Every placeholder in the list is tracked against the item id at the same position. Only
     * NativoAdRequest.PlaceholderResponse entries are tracked; other types are logged and skipped.
     */
    internal fun setupPlaceholders(
            placeholders: List<AdResponse.Stream>,
            adapter: StreamAdapter.Mutable,
            position: Int,
            nativoTracker: NativoTrackingHook?
    ) {
        placeholders.forEach {
            if (position >= 0 && position < adapter.itemCount) {
                when (it) {
                    is NativoAdRequest.PlaceholderResponse -> {

                        Timber.d("Setting nativo tracker from placeholder at index:" + position)
                        nativoTracker?.trackAd(adapter.getItemId(position).toInt(), it.adResponse.nativoAd)
                    }
                    else -> Timber.w(
                            "Unexpected Placeholder ad type:"
                                    + it.javaClass.simpleName
                                    + ". Ignoring."
                    )
                }

            } else {
                Timber.d("Ignoring placeholder request at %d outside of adapter size %d", position, adapter.itemCount)
            }
        }
    }

    /**
     * getStreamData(true) may return null, and this method handles that case by logging and
     * returning.
     */
    private fun insertAd(adapter: StreamAdapter.Mutable, position: Int, ad: StreamData?) {
        // Timber.w returns Unit, so it serves as the return value of this Unit function.
        ad ?: return Timber.w("Skipping ad placement because the ad has no stream item")
        Timber.i("Placing ad at position %d : %s", position, ad.javaClass.canonicalName)
        // The data is added before notifyItemInserted, so the RecyclerView sees the new item count
        // when it is told about the insertion.
        adapter.addData(position, ad)
        adapter.notifyItemInserted(position)
    }

    /**
     * An insertion at position lands between the items at position - 1 and position. It is blocked
     * if the item at position guards its PREVIOUS side, or if the item before it guards its NEXT
     * side. At position 0 the predecessor lookup returns null, so only the current item is
     * checked.
     */
    private fun isPositionGuarded(adapter: StreamAdapter, position: Int): Boolean {
        val direction = getStreamData(adapter, position)?.let { StreamDataUtils.getGuardingDirection(it) }
        val directionPrev = getStreamData(adapter, position - 1)?.let { StreamDataUtils.getGuardingDirection(it) }
        return direction == StreamData.Guardable.Direction.PREVIOUS || directionPrev == StreamData.Guardable.Direction.NEXT
    }

    /**
     * Returns null for an empty adapter or a negative position, which lets isPositionGuarded look
     * up position - 1 without a separate check.
     */
    private fun getStreamData(adapter: StreamAdapter, position: Int): StreamData? {
        return if (adapter.itemCount > 0 && position >= 0 && position <= adapter.itemCount) {
            adapter.getCell(position).data
        } else null
    }

    /**
     * The data-class subclasses generate their own toString. The objects fall back to Guava's
     * toStringHelper, which prints the simple class name, as in "NoOp{}".
     */
    internal sealed class ViewAction {
        override fun toString(): String {
            return if (this is PlaceAndRequestAd) {
                super.toString()
            } else MoreObjects.toStringHelper(this).toString()
        }

        /**
         * Every scan step starts from this action, and actions equal to it are filtered out before
         * the subscriber.
         */
        object NoOp : ViewAction()

        object RequestAd : ViewAction()

        data class PlaceAndRequestAd(
                val position: Int, val ad: AdResponse.Stream, val placeholders: List<AdResponse.Stream>
        ) : ViewAction()

        data class TrackAds(
                val position: Int, val ads: List<AdResponse.Stream>
        ) : ViewAction()
    }


    /**
     * The scan accumulator. position is a pending slot that waits for a Filled ad. placeholderList
     * collects placeholder ads until a slot arrives. Data-class copy is shallow, so copies share
     * the list until it is replaced with a new ArrayList.
     */
    internal data class AdModel(
            val adState: AdStateMachine.AdState,
            val position: Int?,
            val action: ViewAction,
            val placeholderList: MutableList<AdResponse.Stream>
    ) {

        /**
         * A state that does not trigger placement is simply stored, and any pending position stays
         * in place for a later Filled state.
         */
        fun withAdState(adState: AdStateMachine.AdState): AdModel {
            return copyWithPlacement(adState, position)
                    ?: copy(adState = adState)
        }

        /**
         * Without a Filled state, the new slot replaces any earlier pending one, so slots 8 and
         * then 14 leave 14.
         */
        fun withPosition(position: Int): AdModel {
            return copyWithPlacement(adState, position)
                    ?: copy(position = position)
        }

        /**
         * Any state other than Idle returns the model unchanged, and its action is already NoOp
         * from the scan.
         */
        fun afterScroll(): AdModel {
            return if (adState != AdStateMachine.AdState.Idle) this else
                copy(
                        adState = AdStateMachine.AdState.Requesting,
                        action = ViewAction.RequestAd
                )
        }

        /**
         * Returns null when the inputs trigger nothing, so callers fall back to a plain copy. In
         * the Placeholder branches the model keeps its previous adState, because the copy does not
         * set it.
         */
        private fun copyWithPlacement(adState: AdStateMachine.AdState, position: Int?): AdModel? {
            if (adState is AdStateMachine.AdState.Filled && position != null) {
                // The emitted action holds the old list, and the model takes a fresh one, so later
                // additions do not change an action that has already been emitted.
                return copy(
                        adState = AdStateMachine.AdState.Requesting,
                        position = null,
                        action = ViewAction.PlaceAndRequestAd(position, (adState).ad, placeholderList),
                        placeholderList = ArrayList()
                )
            } else if (adState is AdStateMachine.AdState.Placeholder) {
                // After TrackAds the pending position is kept, so a later Filled ad is placed at
                // the same slot.
                if (position != null) {
                    placeholderList.add(adState.ad)
                    return copy(
                            action = ViewAction.TrackAds(position, placeholderList),
                            placeholderList = ArrayList()
                    )
                } else {
                    placeholderList.add(adState.ad)
                    return copy(
                            placeholderList = placeholderList
                    )
                }
            } else {
                return null
            }
        }
    }

    /**
     * The three kinds of scan input, each routed to one AdModel method in the when block inside
     * inject.
     */
    internal sealed class Inputs {
        data class AdUpdate(val adState: AdStateMachine.AdState) : Inputs()

        data class PlacementUpdate(val position: Int) : Inputs()

        data class ScrollUpdate(val binding: Int) : Inputs()
    }
}
