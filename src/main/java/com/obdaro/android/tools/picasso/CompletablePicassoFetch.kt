package com.obdaro.android.tools.picasso

import com.squareup.picasso.Picasso
import rx.Completable
import rx.schedulers.Schedulers

/** Fetches an image into Picasso's cache, completing when it is there (an ad's image before the ad shows). */
object CompletablePicassoFetch {
    @JvmStatic
    fun fetch(url: String): Completable =
        Completable.fromAction { Picasso.get().load(url).get() }.subscribeOn(Schedulers.io())
}
