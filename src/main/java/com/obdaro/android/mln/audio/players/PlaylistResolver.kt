/*
 * Turns a stream or playlist URL into the URLs to play, emitted as an RxJava Observable. The URL's
 * ending, optionally followed by a query string, picks the path: m3u playlists are fetched through
 * OkNetwork and resolved recursively, pls playlists are fetched and their FileN entries extracted,
 * and any other URL is emitted unchanged. Both parsers read the whole response into trimmed lines,
 * close it, and drop repeated URLs.
 */
package com.obdaro.android.mln.audio.players

import com.obdaro.mlndata.network.OkNetwork
import okhttp3.internal.closeQuietly
import rx.Observable
import timber.log.Timber
import java.io.IOException

interface PlaylistResolver {

    fun getPlayableUrls(playlistUrl: String): Observable<String>

    class Impl(val network: OkNetwork) : PlaylistResolver {

        private val RE_M3U = Regex("\\.m3u(?:\\?.*)?\$")
        private val RE_PLS = Regex("\\.pls(?:\\?.*)?$")
        private val RE_PLS_URI = Regex("^File\\d*=(\\S*)\$", RegexOption.MULTILINE)

        override fun getPlayableUrls(playlistUrl: String): Observable<String> {
            Timber.d("Parsing url $playlistUrl and m3u=${isM3u(playlistUrl)} pls=${isPls(playlistUrl)}")

            return when {
                isM3u(playlistUrl) -> extractM3u(network, playlistUrl)
                isPls(playlistUrl) -> extractPls(network, playlistUrl)
                else -> Observable.just(playlistUrl)
            }
        }

        internal fun isM3u(url: String?): Boolean {
            return url?.contains(RE_M3U) ?: false
        }

        private fun isPls(url: String?): Boolean {
            return url?.contains(RE_PLS) ?: false
        }

        private fun extractPls(network: OkNetwork, path: String): Observable<String> {

            return with(network) {
                getUrl(path).flatMap { response ->
                    val lines: List<String>? = try {
                        // Only a response whose content type mentions pls, in any case, is parsed;
                        // any other type, a missing body or a read failure leaves lines null, so
                        // the result is empty rather than the original URL.
                        if (response.body?.contentType()?.toString()?.contains("pls", true) == true) {
                            response.body?.charStream()?.readLines()?.map { it.trim() }
                        } else null
                    } catch (e: IOException) {
                        null
                    } finally {
                        response.body?.close()
                    }

                    lines?.mapNotNull { RE_PLS_URI.matchEntire(it)?.groupValues?.get(1) }?.let {
                        Observable.from(it)
                    } ?: Observable.empty()
                }
            }.distinct()
        }

        internal fun extractM3u(network: OkNetwork, url: String): Observable<String> {
            return extractM3u(network, url, setOf(url))
        }

        private fun extractM3u(network: OkNetwork, url: String, visited: Set<String>): Observable<String> {
            val basePath = url.subSequence(0, url.lastIndexOf('/'))

            return network.getUrl(url)
                    .compose(OkNetwork.AS_READER)
                    .flatMap { reader ->
                        val lines: List<String> = try {
                            reader!!.readLines().map { it.trim() }
                        } catch (e: IOException) {
                            listOf()
                        } finally {
                            reader!!.closeQuietly()
                        }

                        // Drops blank lines and '#' directives, and keeps any entry starting with
                        // http, which includes https, as an absolute URL.
                        Observable.from(lines.filter { it.isNotEmpty() && !it.startsWith('#') }
                                .map { if (it.startsWith("http")) it else "$basePath/$it" })
                    }.distinct().publish {
                        shared ->
                        // plain entries pass through, nested m3u playlists are resolved recursively
                        // unless they already appear in the chain of playlists being resolved
                        Observable.merge(shared.filter { !isM3u(it) }, shared.filter { isM3u(it) }.flatMap {
                            val nested = it!!
                            // A nested playlist that fails or yields nothing emits its own URL
                            // through the fallbacks below.
                            if (nested in visited) Observable.empty() else extractM3u(network, nested, visited + nested)
                        })
                    }.distinct()
                    .doOnError { Timber.e(it, "Failed to resolve playlist, returning original url") }
                    .onErrorReturn { url }
                    .switchIfEmpty(Observable.just(url))
        }
    }
}
