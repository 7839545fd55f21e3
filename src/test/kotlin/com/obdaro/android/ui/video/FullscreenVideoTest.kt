/*
 * Follows a video article from its media link into FullscreenVideoViewerActivity and checks which
 * clip the player holds. The article with guid "video-2" is looked up in the clips subcategory.
 * ArticleIntentFactory's interaction intent opens the viewer, and the player's current media URI
 * is compared with paths on the rule's server. With the viewer open, the test also requests the
 * media-context video ad for the same subcategory and checks its VAST tag. It then steps next and
 * previous, and recreates the activity to see that the current clip, not the first one, survives.
 */
package com.obdaro.android.ui.video

import android.content.Intent
import android.os.Looper
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.utils.ArticleIntentFactory
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.video.activity.FullscreenVideoViewerActivity
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.mlndata.content.impl.MediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fullscreen viewer, opened from a video article's media link (the reader's open-media signal). */
@RunWith(RobolectricTestRunner::class)
class FullscreenVideoTest {
    @get:Rule
    val app = SampleAppRule()

    /**
     * Gives null until the player exists and has a media item with a local configuration. That is
     * why the test polls it with idleUntil.
     */
    private fun VideoPlayerView.media(): String? = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun aVideoArticleOpensTheViewerOnItsVideoAndNextPlaysTheFollowingOne() {
        val context = RuntimeEnvironment.getApplication()
        val content = AppStateManager.appData.content
        val video = content.categories.first { it.id == "video" }
        val clips = video.subcategories.first { it.id == "clips" }
        // toList().toBlocking().single() waits for the whole emitted list. The item with guid
        // "video-2" is then picked from it, and a missing item makes first throw
        // NoSuchElementException.
        val storm = content.getContent(clips).toList().toBlocking().single().first { it.guid == "video-2" }

        // Asks for the VIDEO media type at index 0. get() takes the intent out of the factory's
        // result.
        val intent: Intent = ArticleIntentFactory.getInteractionIntent(context, video, clips, storm, MediaItem.MediaType.VIDEO, 0).get()
        assertEquals(FullscreenVideoViewerActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(FullscreenVideoViewerActivity::class.java, intent).setup()
        val viewer = screen.get()
        val playerView = viewer.findViewById<VideoPlayerView>(R.id.player_view)
        idleUntil { playerView.media() != null }
        // Clip 2 is the media of article video-2, so the viewer starts on the article it was
        // opened from.
        assertEquals(app.server.baseUrl() + "/1316/media/clip-2.wav", playerView.media())
        // The pre-roll that the page asks the ad module for is the VAST response that the stand-in's
        // ad configuration names (media3's IMA stand-in then plays no ad).
        var tag: String? = null
        // The subcategory targeting is copied with a 320x180 size. The tag arrives in the
        // subscriber, so it is stored in a variable and polled below.
        ModuleManager.adModule.manager.createVideoMediator(ContextId.MEDIA, AdTargeting.fromSubcategory(clips, null)
            .copy(size = AdTargeting.Size(320, 180))).request(context).subscribe { tag = it.vastTagUri.toString() }
        idleUntil { tag != null }
        // Only the prefix up to "?" is checked; the query string after it is not pinned down by
        // this test.
        assertTrue(tag, tag!!.startsWith(app.server.baseUrl() + "/1316/vast/preroll.xml?"))

        viewer.findViewById<android.view.View>(R.id.next).performClick()
        // Runs the main-looper tasks posted by the click before polling for clip 3.
        shadowOf(Looper.getMainLooper()).idle()
        idleUntil { playerView.media() == app.server.baseUrl() + "/1316/media/clip-3.wav" }
        viewer.findViewById<android.view.View>(R.id.previous).performClick()
        idleUntil { playerView.media() == app.server.baseUrl() + "/1316/media/clip-2.wav" }

        // A recreated viewer (e.g. turned) goes on with the video it showed, not the one it opened on.
        viewer.findViewById<android.view.View>(R.id.next).performClick()
        idleUntil { playerView.media() == app.server.baseUrl() + "/1316/media/clip-3.wav" }
        // recreate() destroys and rebuilds the activity on the same controller. The player view
        // must therefore be looked up again from screen.get(), because the old playerView belongs
        // to the destroyed instance.
        screen.recreate()
        val recreated = screen.get().findViewById<VideoPlayerView>(R.id.player_view)
        idleUntil { recreated.media() != null }
        assertEquals(app.server.baseUrl() + "/1316/media/clip-3.wav", recreated.media())
    }
}
