package com.obdaro.android.ui.video.fragment

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import java.io.Serializable

/**
 * The fullscreen viewer's playlist: the video articles of a subcategory, starting at the chosen
 * one. The first video plays after a pre-roll until an ad has been shown; previous and next move
 * along the list without another pre-roll.
 */
class FullscreenVideoViewerPresenter(hasShownAd: Boolean, currentVideo: Video?) {

    /** One video of the list: its stream, titles, id for measurement, and what a share sends. */
    data class Video(
        val url: String,
        val articleTitle: String?,
        val videoTitle: String?,
        val videoId: String?,
        val shareable: Shareable.Share?
    ) : Serializable {
        companion object {
            /**
             * Null when the article has no video entry with a url. A share is offered only when
             * the article has a link.
             */
            fun from(article: Article): Video? {
                val entry = article.getMedia(MediaItem.MediaType.VIDEO).firstOrNull()?.entry
                val url = entry?.url ?: return null
                val share = article.link?.let { Shareable.Share(article.title, it) }
                return Video(url, article.title, entry.title, entry.videoId, share)
            }
        }
    }

    interface View {
        fun loadVideo(video: Video, withAds: Boolean)
        fun unloadVideo()
        fun enablePlayingLocks(enable: Boolean)
        fun endView()
        fun share(shareData: Shareable.Share)
    }

    var hasShownAd: Boolean = hasShownAd
        private set

    var currentVideo: Video? = currentVideo
        private set

    private var videos: List<Video> = emptyList()
    private var view: View? = null
    private var shown: Video? = null

    fun attach(view: View) {
        this.view = view
        // With content already set, the current video loads at once; otherwise it waits for
        // setContent.
        show()
    }

    fun detach() {
        view?.enablePlayingLocks(false)
        // Only a loaded video is unloaded; shown is cleared so the next attach loads again.
        if (shown != null) view?.unloadVideo()
        shown = null
        view = null
    }

    /** Content (not an ad) has played, so the pre-roll is behind. */
    fun updateHasShownAd(contentPlaying: Boolean) {
        // Never set back to false: once content has played, later videos skip the pre-roll.
        if (contentPlaying) hasShownAd = true
    }

    fun setPlaying(playing: Boolean) {
        view?.enablePlayingLocks(playing)
    }

    /** The subcategory's articles; the video to start with is the first that isStart picks. */
    fun setContent(articles: List<Article>, isStart: (Article) -> Boolean) {
        val videoArticles = articles.filter(VideoArticleFilter)
        videos = videoArticles.mapNotNull { Video.from(it) }
        // A current video still in the new list, matched by url, is kept. Otherwise the start is
        // the first article isStart picks, or the first video when that gives none.
        if (currentVideo == null || videos.none { it.url == currentVideo?.url }) {
            currentVideo = videoArticles.firstOrNull(isStart)?.let { Video.from(it) } ?: videos.firstOrNull()
        }
        // No video at all ends the viewer.
        if (currentVideo == null) view?.endView() else show()
    }

    fun next() = moveBy(1)

    fun previous() = moveBy(-1)

    private fun moveBy(step: Int) {
        // -1 when the current video is not in the list, so next goes to index 0 and previous does
        // nothing.
        val index = videos.indexOfFirst { it.url == currentVideo?.url }
        // At either end of the list the current video stays.
        val target = videos.getOrNull(index + step) ?: return
        currentVideo = target
        show()
    }

    fun shareVideo() {
        currentVideo?.shareable?.let { view?.share(it) }
    }

    private fun show() {
        val view = view ?: return
        val video = currentVideo ?: return
        // An equal video is not reloaded, and nothing loads before setContent has filled the list.
        if (video == shown || videos.isEmpty()) return
        if (shown != null) view.unloadVideo()
        shown = video
        // The pre-roll is requested only until content has played.
        view.loadVideo(video, !hasShownAd)
    }
}
