/*
 * Shows one tutorial card in a stream list and links it to a TutorialPresenter. The card's title,
 * body and buttons are filled from a TutorialStreamData value. Button clicks go to the presenter,
 * which calls back acceptTutorial or dismissTutorial, and those pass the data on to the shared
 * StreamRouter.Acceptor. Factory inflates the card layout and builds each holder with its
 * acceptor.
 */
package com.obdaro.android.ui.weather.view.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.viewmodel.TutorialPresenter
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

class TutorialViewHolder(
    itemView: View,
    private val acceptor: StreamRouter.Acceptor

) : PresentableViewHolder<TutorialPresenter.View, TutorialPresenter>(itemView), TutorialPresenter.View {

    /**
     * Each view lookup runs once, at construction. A missing view or a view of the wrong type
     * throws IllegalStateException naming the resource entry, so a layout mismatch fails when the
     * holder is created rather than later at bind time.
     */
    private val titleView: TextView = itemView.findViewById<View>(com.obdaro.android.mln.R.id.title) as? TextView
        ?: throw IllegalStateException(
            "Unable to find view with id " + itemView.resources.getResourceEntryName(com.obdaro.android.mln.R.id.title) + " and type TextView"
        )
    private val contentView: TextView = itemView.findViewById<View>(com.obdaro.android.mln.R.id.content) as? TextView
        ?: throw IllegalStateException(
            "Unable to find view with id " +
                itemView.resources.getResourceEntryName(com.obdaro.android.mln.R.id.content) + " and type TextView"
        )
    /**
     * The tint runs once per holder and uses the button's default text color as the background
     * color. The safe call on presenter means a click before a presenter is bound does nothing.
     */
    private val dismissButton: Button = (
        itemView.findViewById<View>(com.obdaro.android.mln.R.id.button_dismiss) as? Button
            ?: throw IllegalStateException(
                "Unable to find view with id " +
                    itemView.resources.getResourceEntryName(com.obdaro.android.mln.R.id.button_dismiss) +
                    " and type Button"
            )
        ).apply {
            // Tint the button background with the button's text color
            background = AppThemeTinter.colorizeDrawable(background, textColors.defaultColor)
            setOnClickListener { presenter?.dismiss() }
        }
    private val acceptButton: Button = (
        itemView.findViewById<View>(com.obdaro.android.mln.R.id.button_accept) as? Button
            ?: throw IllegalStateException(
                "Unable to find view with id " +
                    itemView.resources.getResourceEntryName(com.obdaro.android.mln.R.id.button_accept) +
                    " and type Button"
            )
        ).apply {
            setOnClickListener { presenter?.accept() }
        }
    /**
     * Starts as true. setContent sets it to false for INFORM_ALERTS and true for REQUEST_LOCATION.
     * For any other value it keeps whatever it was last set to.
     */
    private var isIconTintable: Boolean = true



    /**
     * Holders are reused for different items, so each branch sets every view state it depends on.
     * For example, INFORM_ALERTS hides the dismiss button, so REQUEST_LOCATION must make it
     * VISIBLE again. The else branch leaves the views as they were last bound.
     */
    override fun setContent(data: TutorialStreamData) {
        when (data) {
            TutorialStreamData.INFORM_ALERTS -> {
                titleView.text =
                        context.getString(com.obdaro.android.mln.R.string.tutorial_notification_title)
                contentView.text = context.getString(com.obdaro.android.mln.R.string.tutorial_notification_content)
                dismissButton.visibility = android.view.View.GONE
                acceptButton.text =
                        context.getString(com.obdaro.android.mln.R.string.tutorial_notification_accept)
                isIconTintable = false
            }
            TutorialStreamData.REQUEST_LOCATION -> {
                titleView.text = context.getString(com.obdaro.android.mln.R.string.tutorial_location_title)
                contentView.text = context.getString(com.obdaro.android.mln.R.string.tutorial_location_summary)
                dismissButton.visibility = View.VISIBLE
                dismissButton.text = context.getString(com.obdaro.android.mln.R.string.tutorial_location_dismiss)
                // These listeners replace the ones set at construction with ones that make the
                // same presenter calls.
                dismissButton.setOnClickListener {
                    presenter?.dismiss()
                }
                acceptButton.text = context.getString(com.obdaro.android.mln.R.string.tutorial_location_accept)
                acceptButton.setOnClickListener {
                    presenter?.accept()
                }
                isIconTintable = true
            }
            else -> { /* Nothing to do */ }
        }
    }


    /**
     * The presenter calls this, and it passes the data to the acceptor given by the Factory.
     */
    override fun acceptTutorial(data: TutorialStreamData) {
        acceptor.acceptData(data)
    }

    override fun dismissTutorial(data: TutorialStreamData) {
        acceptor.dismissData(data)
    }


    /**
     * Every holder this factory creates shares the same acceptor. getViewHolderType reports the
     * holder class this factory produces.
     */
    class Factory(private val acceptor: StreamRouter.Acceptor) : ViewHolderFactory<TutorialViewHolder> {
        override fun getViewHolderType(): Class<TutorialViewHolder> {
            return TutorialViewHolder::class.java
        }

        override fun createViewHolder(parent: ViewGroup): TutorialViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(com.obdaro.android.mln.R.layout.view_tutorial_cell, parent, false)
            return TutorialViewHolder(view, acceptor)
        }

    }
}
