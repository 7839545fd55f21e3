/*
 * Supplies a divider row for the home screen list, which always reports itself as wide. The
 * presenter sets the row's spacing through setTopPadding, and FACTORY inflates
 * view_home_screen_divider for the adapter.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.ui.homescreen.views.presenters.HomeScreenDividerPresenter
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

class HomeScreenDividerViewHolder(itemView: View) :
    PresentableViewHolder<HomeScreenDividerPresenter.View, HomeScreenDividerPresenter>(
        itemView
    ), HomeScreenDividerPresenter.View {
    override fun isWide(): Boolean {
        return true
    }

    /**
     * This replaces all four paddings, so any left, right or bottom padding from the layout
     * becomes 0. The value is applied as padding even though the parameter is named topMargin.
     */
    override fun setTopPadding(topMargin: Int) {
        itemView.setPadding(0, topMargin, 0, 0)
    }

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<HomeScreenDividerViewHolder> = object :
            ViewHolderFactory<HomeScreenDividerViewHolder> {
            override fun getViewHolderType(): Class<HomeScreenDividerViewHolder> {
                return HomeScreenDividerViewHolder::class.java
            }

            override fun createViewHolder(parent: ViewGroup): HomeScreenDividerViewHolder {
                // attachToRoot is false, so the inflater does not add the view to the parent; the
                // list attaches it later.
                return HomeScreenDividerViewHolder(
                    LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.view_home_screen_divider, parent, false)
                )
            }
        }
    }
}
