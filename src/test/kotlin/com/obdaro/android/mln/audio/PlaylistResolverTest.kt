/*
 * Checks that the playlist resolver turns an M3U playlist, a PLS playlist and a direct stream
 * address into one and the same stream URL. All three are served by a local ContentServer, and
 * every URL is built from its baseUrl().
 */
package com.obdaro.android.mln.audio

import com.obdaro.android.mln.audio.players.PlaylistResolver
import com.obdaro.mlndata.network.OkHttpNetworkClient
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.contentserver.ContentServer

@RunWith(RobolectricTestRunner::class)
class PlaylistResolverTest {
    private val server = ContentServer.start(0)
    private val resolver = PlaylistResolver.Impl(OkHttpNetworkClient(OkHttpClient()))

    @After
    fun stop() = server.stop()

    /**
     * The resolver's observable is collected into one list and blocked on until it completes, so
     * the result is every URL it emitted, in order.
     */
    private fun resolve(url: String) = resolver.getPlayableUrls(url).toList().toBlocking().single()

    @Test
    fun aPlaylistFileResolvesToItsStreamAddress() {
        val stream = server.baseUrl() + "/1316/media/live.wav"
        assertEquals(listOf(stream), resolve(server.baseUrl() + "/1316/media/radio.m3u"))
        assertEquals(listOf(stream), resolve(server.baseUrl() + "/1316/media/radio.pls"))
        // A stream address that is not a playlist must come back unchanged, as its own single
        // entry.
        assertEquals(listOf(stream), resolve(stream))
    }
}
