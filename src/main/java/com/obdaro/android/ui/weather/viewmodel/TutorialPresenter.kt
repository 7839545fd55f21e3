/*
 * Presents one tutorial card. Attaching a view at once fills it with the card's data, and accept
 * or dismiss hand that same data back to the attached view. After detach, both calls do nothing
 * until another view is attached.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.obdaro.android.ui.weather.model.TutorialStreamData

/** A tutorial card of the weather location list: its text, and the user's accept or dismiss. */
class TutorialPresenter(private val data: TutorialStreamData) : ListPresenter<TutorialPresenter.View> {

    interface View {
        fun setContent(data: TutorialStreamData)
        fun acceptTutorial(data: TutorialStreamData)
        fun dismissTutorial(data: TutorialStreamData)
    }

    private var view: View? = null

    override fun attachView(view: View) {
        this.view = view
        view.setContent(data)
    }

    override fun detach() {
        view = null
    }

    override fun getViewType(): Class<View> = View::class.java

    fun accept() {
        view?.acceptTutorial(data)
    }

    fun dismiss() {
        view?.dismissTutorial(data)
    }
}
