/*
 * Binds a ScrollableData to a list view: the Factory builds one presenter per item, and attaching
 * a view hands it the item's dataList once, skipping repeated attaches of an equal view.
 */
package com.obdaro.android.ui.subscription.viewmodel

import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ScrollablePresenter(private var data: ScrollableData): ListPresenter<ScrollablePresenter.View> {

    private var viewRef: View? = null
    override fun attachView(view: View) {
        //No adapter reload if the same view is attached.
        if(view == viewRef) {
            return
        }
        // Kept only for the equality check above; since detach leaves it set, re-attaching the
        // same view after a detach also reloads nothing.
        this.viewRef = view
        view.setData(data.dataList)
    }

    override fun detach() {
        //No ref of view required.
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    class Factory: StreamAdapter.PresenterFactory<ScrollableData, ScrollablePresenter.View, ScrollablePresenter> {
        override fun createPresenter(data: ScrollableData): ScrollablePresenter {
            return ScrollablePresenter(data)
        }

        /**
         * Accepts every item.
         */
        override fun canCreate(data: ScrollableData): Boolean {
            return true
        }
    }

    interface View {
        fun detach()
        fun setData(dataList: List<PushTopicData>)
    }


}
