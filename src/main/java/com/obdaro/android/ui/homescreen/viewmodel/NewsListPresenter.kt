package com.obdaro.android.ui.homescreen.viewmodel

import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.mlndata.content.Category
import com.ixrotor.android.mln.streams.adapter.ListPresenter

/** Presents one home-screen section card (a hero header and a list of stories). */
interface NewsListPresenter : ListPresenter<NewsListPresenter.View> {

    /** The card's header was tapped. */
    fun openHeader()

    /** The card's "show more" was tapped. */
    fun openTile()

    /** The story at [index] of the list shown was tapped. */
    fun openArticle(index: Int)

    interface View {
        // Either name may be null.
        fun setSectionName(name: String?, overrideName: String?)

        fun setHeader(header: NewsListData.Header)

        // articleCount is passed apart from storyList, so it need not equal the list's size.
        fun setStories(storyList: List<NewsListData.Story>, articleCount: Int)

        fun openCategory(category: Category, targetUri: ResolvableMlnUri)

        // Unlike the presenter's openArticle, this takes the resolved target and not a list index.
        fun openArticle(targetUri: ResolvableMlnUri)
    }
}
