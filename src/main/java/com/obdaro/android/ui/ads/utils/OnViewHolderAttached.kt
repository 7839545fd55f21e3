package com.obdaro.android.ui.ads.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import rx.Emitter
import rx.Observable

/** The view holders of a list's cells as they are attached to the window (as the list scrolls). */
internal object OnViewHolderAttached {

    /**
     * A slow subscriber sees only the latest attached holder, because of LATEST backpressure.
     */
    fun observe(recyclerView: RecyclerView): Observable<RecyclerView.ViewHolder> =
        Observable.create({ emitter ->
            val listener = object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    emitter.onNext(recyclerView.getChildViewHolder(view))
                }

                // Detaching is not reported; only attachments are emitted.
                override fun onChildViewDetachedFromWindow(view: View) {}
            }
            recyclerView.addOnChildAttachStateChangeListener(listener)
            // Unsubscribing removes the listener, so the stream no longer holds on to the list.
            emitter.setCancellation { recyclerView.removeOnChildAttachStateChangeListener(listener) }
        }, Emitter.BackpressureMode.LATEST)
}
