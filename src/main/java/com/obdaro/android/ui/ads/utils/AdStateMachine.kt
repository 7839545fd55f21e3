package com.obdaro.android.ui.ads.utils

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.tools.data.Preconditions
import com.google.common.base.MoreObjects

import rx.Observable
import rx.subjects.PublishSubject

class AdStateMachine(private val adMediator: AdMediator<AdResponse.Stream>) {
    /**
     * A PublishSubject keeps no history, so requests made before observe is subscribed produce no
     * states.
     */
    private val bus = PublishSubject.create<Context>()

    /**
     * Each requestAd emits Requesting, then Filled for each response, or Idle if the mediator
     * returns nothing. The whole stream starts with Idle, and end completes the request side.
     */
    fun observe(): Observable<AdState?> {
        // flatMap lets overlapping requests interleave their states rather than cancelling the
        // earlier request.
        val adObservable = bus.flatMap { context ->
            adMediator.request(context)
                    .map<AdState>(AdState::Filled)
                    .defaultIfEmpty(AdState.Idle)
                    .startWith(AdState.Requesting)
        }.startWith(AdState.Idle)
        // Placeholder states can arrive between request states, and a placeholder response that is
        // not a stream response is emitted as null.
        return Observable.merge<AdState?>(adObservable, adMediator.observePlaceholder().map { if (it is AdResponse.Stream) AdState.Placeholder(it) else null })
    }

    fun requestAd(context: Context) {
        Preconditions.checkOnMainThread()
        bus.onNext(context)
    }

    fun end() {
        Preconditions.checkOnMainThread()
        bus.onCompleted()
    }

    sealed class AdState {
        class Filled(val ad: AdResponse.Stream) : AdState()
        object Idle : AdState()
        class Placeholder(val ad: AdResponse.Stream) : AdState()
        object Requesting : AdState()

        /**
         * Prints only the simple class name with empty braces, so Filled and Placeholder do not
         * show their ad.
         */
        override fun toString(): String {
            return MoreObjects.toStringHelper(this).toString()
        }
    }
}
