/*
 * Describes one button row given to a stream adapter, with its label, the action it triggers and
 * its position, plus a factory for the push-enable button.
 */
package com.obdaro.android.ui.alertcustomization.data

import android.content.Context
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.streams.adapter.StreamData

data class ButtonData(
        val text: String,
        val purpose: Purpose,
        val index: Int
) : StreamData {

    enum class Purpose {
        ENABLE_PUSH
    }

    /**
     * Joins purpose and index, so ENABLE_PUSH at index 3 gives "ENABLE_PUSH.3" and buttons of the
     * same purpose differ only by index.
     */
    override fun getId() = "${purpose.name}.$index"

    companion object {
        @JvmStatic
        fun getPushButton(context: Context, index: Int) : ButtonData {
            return ButtonData(context.getString(R.string.button_push_enable_text), Purpose.ENABLE_PUSH,
                    index)
        }
    }

}
