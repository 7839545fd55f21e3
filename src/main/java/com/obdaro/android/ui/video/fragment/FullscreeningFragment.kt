package com.obdaro.android.ui.video.fragment

/** A fragment that can show its content fullscreen; Back first leaves fullscreen. */
interface FullscreeningFragment {
    /** True when the press was used (fullscreen was left), false to let it pass on. */
    fun backPressed(): Boolean
}
