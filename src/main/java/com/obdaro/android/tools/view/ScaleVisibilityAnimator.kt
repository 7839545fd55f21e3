/*
 * Animates visibility changes of a view with a 250 ms scale. Assigning a different visibility
 * cancels any running animation. Hiding then scales from 1 to 0.5 with an anticipate curve, and
 * showing scales from 0.5 to 1 with an overshoot curve. The tracked value starts from the
 * visibility the view had at construction and does not follow later direct changes to the view.
 */
package com.obdaro.android.tools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import kotlin.properties.Delegates

class ScaleVisibilityAnimator(val view: View) {
    private var animator: ValueAnimator? = null
    var visibility: Int by Delegates.observable(view.visibility) { _, old, new ->
        if (old != new) doAnimation(new)
    }

    private fun doAnimation(newVisibility: Int) {
        // Cancelling runs the old animation's end listener, so the view first takes the old target
        // visibility before the new animation begins.
        animator?.cancel()
        val anim = if (newVisibility != View.VISIBLE) {
            ValueAnimator.ofFloat(1f, 0.5f).apply {
                interpolator = AnticipateInterpolator()
            }
        } else {
            ValueAnimator.ofFloat(0.5f, 1f).apply {
                interpolator = OvershootInterpolator()
            }
        }
        animator = anim
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // A view being shown must be visible from the first frame so that its growth can
                // be seen.
                if (newVisibility == View.VISIBLE) {
                    view.visibility = newVisibility
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                view.visibility = newVisibility
                // Resets the scale so that a hidden view does not keep the shrunken scale when it
                // is later made visible some other way.
                if (newVisibility != View.VISIBLE) {
                    view.scaleY = 1f
                    view.scaleX = 1f
                }
            }
        })
        anim.addUpdateListener {
            val scale = it.animatedValue as Float
            view.scaleX = scale
            view.scaleY = scale
        }
        anim.duration = 250
        anim.start()
    }
}
