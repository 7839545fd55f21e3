/*
 * Builds keyframe-based ObjectAnimators, where a timeline may hold a fixed start keyframe at
 * fraction 0 and a fixed end keyframe at fraction 1, with keyframes added between them through the
 * typed frame builders. addFrame turns frame numbers into fractions through the master scene
 * builder. animator then places the start keyframe, the added keyframes and the end keyframe, in
 * that order, into one PropertyValuesHolder. Added keyframes keep the order of the addFrame calls
 * and are not sorted.
 */
package com.obdaro.android.tools.animation

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.animation.Interpolator

sealed class TimelineBuilder private constructor(private val master: KeyFrameSceneBuilder, private val startFrame: Keyframe?, private val endFrame: Keyframe?) {
    private val keyframes: MutableList<Keyframe> = mutableListOf()

    fun animator(target: Any, property: String): ObjectAnimator {
        val keys = createKeyList()
        return ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofKeyframe(property, *keys))
    }

    /**
     * Always adds a start keyframe, which takes the interpolator when one is given. A second
     * keyframe is added only when endFrame is not NO_FRAME, so passing NO_FRAME adds exactly one
     * keyframe.
     */
    internal fun addFrame(builder: FrameBuilder<*>, startFrame: Int, endFrame: Int, interpolator: Interpolator?) {
        val frame = builder.getStartFrame(master.convertFrame(startFrame))
        if (interpolator != null) {
            frame.interpolator = interpolator
        }
        keyframes.add(frame)
        if (endFrame != KeyFrameSceneBuilder.NO_FRAME) {
            keyframes.add(builder.getEndFrame(master.convertFrame(endFrame)))
        }
    }

    /**
     * The fixed start and end keyframes go into a fresh copy and never into the stored list, so
     * calling animator repeatedly does not pile up duplicate endpoints.
     */
    private fun createKeyList(): Array<Keyframe> {
        val result = mutableListOf<Keyframe>()
        result.addAll(keyframes)
        startFrame?.run { result.add(0, this) }
        endFrame?.run { result.add(this) }

        return result.toTypedArray()
    }

    class FloatTimeline private constructor(master: KeyFrameSceneBuilder, startFrame: Keyframe?, endFrame: Keyframe?) : TimelineBuilder(master, startFrame, endFrame) {
        internal fun at(frame: Int) = FrameBuilder.FloatBuilder(this, frame)

        companion object {
            internal fun create(master: KeyFrameSceneBuilder, startValue: Float, endValue: Float): FloatTimeline {
                // A start or end value equal to NO_FRAME, as a float, means that end gets no fixed
                // keyframe, so that number cannot serve as a real endpoint value.
                val start = if (startValue == KeyFrameSceneBuilder.NO_FRAME.toFloat()) null else Keyframe.ofFloat(0f, startValue)
                val end = if (endValue == KeyFrameSceneBuilder.NO_FRAME.toFloat()) null else Keyframe.ofFloat(1f, endValue)
                return FloatTimeline(master, start, end)
            }
        }
    }

    class IntTimeline private constructor(master: KeyFrameSceneBuilder, startFrame: Keyframe?, endFrame: Keyframe?) : TimelineBuilder(master, startFrame, endFrame) {
        internal fun at(frame: Int) = FrameBuilder.IntBuilder(this, frame)

        companion object {
            internal fun create(master: KeyFrameSceneBuilder, startValue: Int, endValue: Int): IntTimeline {
                val start = if (startValue == KeyFrameSceneBuilder.NO_FRAME) null else Keyframe.ofInt(0f, startValue)
                val end = if (endValue == KeyFrameSceneBuilder.NO_FRAME) null else Keyframe.ofInt(1f, endValue)
                return IntTimeline(master, start, end)
            }
        }
    }
}
