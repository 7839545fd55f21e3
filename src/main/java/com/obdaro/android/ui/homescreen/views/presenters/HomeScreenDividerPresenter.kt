package com.obdaro.android.ui.homescreen.views.presenters

import com.ixrotor.android.mln.streams.adapter.ListPresenter

/** Presents the divider row between home-screen sections. */
interface HomeScreenDividerPresenter : ListPresenter<HomeScreenDividerPresenter.View> {

    /**
     * The divider row's view; the presenter sets only its top padding.
     */
    interface View {
        fun setTopPadding(topMargin: Int)
    }
}
