/*
 * Extension functions that filter and reshape sequences and Rx Observables of categories,
 * subcategories, articles and media, and turn feed path providers or navigation URIs into article
 * streams through a ContentRetriever. Most article filters come in pairs: the Sequence form drops
 * null items first, while the Observable form takes non-null items. Each filter decides for itself
 * whether an article lacking the date it tests is kept. For example, filterDisplayEndingBefore
 * drops such articles from a Sequence but keeps them in an Observable. articleFilter chains the
 * display-date and pointer filters.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.FeedPathContainer
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.android.mln.content.navigation.MlnJumpUri
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris
import com.obdaro.mlndata.content.util.Articles
import com.google.common.collect.ImmutableList
import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import rx.Observable
import rx.lang.kotlin.toObservable
import timber.log.Timber

/**
 * Keeps items whose type is among the given values; called with no values, it keeps nothing.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int) = filterNotNull().filter { it.type in type }

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType) = filterNotNull().filter { it.subcategoryType in type }

fun <C : ContentStructureElement> Sequence<C?>.filterId(vararg id: String) = filterNotNull().filter { it.id in id }

fun Sequence<Category>.toSubcategories() = flatMap { it.subcategories.asSequence() }

fun Sequence<Article?>.filterId(articleId: String) = filterNotNull().filter { it.guid == articleId }

fun Observable<Article>.filterId(articleId: String) = filter { it.guid == articleId }

/**
 * A missing pubEpoch counts as 0, so such an article passes only when epoch is negative, e.g.
 * epoch -1 keeps it and epoch 0 drops it.
 */
fun Sequence<Article?>.filterNewerThan(epoch: Long) = filterNotNull().filter { (it.pubEpoch ?: 0) > epoch }

fun Observable<Article>.filterNewerThan(epoch: Long) = filter { (it.pubEpoch ?: 0) > epoch }

/**
 * endDisplay is parsed as a zoned date-time text, and a malformed one makes parse throw; articles
 * without endDisplay are dropped here.
 */
fun Sequence<Article?>.filterDisplayEndingBefore(time: ZonedDateTime): Sequence<Article> = filterNotNull().filter {
    it.endDisplay?.let { ZonedDateTime.parse(it).isBefore(time) } ?: false
}

/**
 * Unlike the Sequence form, an article without endDisplay is kept.
 */
fun Observable<Article>.filterDisplayEndingBefore(time: ZonedDateTime): Observable<Article> = filter {
    it.endDisplay?.let { ZonedDateTime.parse(it)?.isBefore(time) } ?: true
}

/**
 * pubEpoch is read as epoch milliseconds in the system default zone; an article without pubEpoch
 * is kept, while the Observable form below drops it.
 */
fun Sequence<Article?>.filterPubEpocBefore(time: ZonedDateTime): Sequence<Article> = filterNotNull().filter {
    it.pubEpoch?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }?.isBefore(time) ?: true
}
fun Observable<Article>.filterPubEpocBefore(time: ZonedDateTime): Observable<Article> = filter {
    it.pubEpoch?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }?.isBefore(time) ?: false
}

/**
 * Strictly after: an article published exactly at time is dropped, as is one without pubEpoch.
 */
fun Sequence<Article?>.filterPubEpochAfter(time: ZonedDateTime): Sequence<Article> = filterNotNull().filter {
    it.pubEpoch?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }?.isAfter(time) ?: false
}
fun Observable<Article>.filterPubEpochAfter(time: ZonedDateTime): Observable<Article> = filter {
    it.pubEpoch?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()) }?.isAfter(time) ?: false
}

fun Sequence<Article?>.toMediaItems(vararg types: MediaItem.MediaType): Sequence<MediaItem> = filterNotNull().flatMap { it.getMedia(*types).asSequence() }

/**
 * Filters the article's media list directly rather than calling getMedia, emitting each matching
 * item separately.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaItem.MediaType) = flatMap { it.media.asSequence().filter { it.type in types }.toObservable() }

fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaItem.MediaType) = filterNotNull().filter { it.media.any { it.type in types } }

fun Observable<Article>.filterWithMediaTypes(vararg types: MediaItem.MediaType) = filter { it.media.any { it.type in types } }

/**
 * toList forces the sequence, so getContent runs once per provider before merging; merged articles
 * arrive in whatever order the sources emit.
 */
fun Sequence<FeedPathProvider>.mergeContent(retriever: ContentRetriever) = Observable.merge(map { retriever.getContent(it) }.toList())

fun Iterable<FeedPathProvider>.mergeContent(retriever: ContentRetriever) = Observable.merge(map { retriever.getContent(it) })

/**
 * A null argument gives false without calling Articles.compare.
 */
fun Article.compareTo(article: Article?) = article?.let { Articles.compare(this, it) } ?: false

fun ContentRetriever.resolveCategory(uri: ResolvableMlnUri) = ResolvableMlnUris.getCategory(this, uri).asSequence()

fun ContentRetriever.resolveSubcategory(uri: ResolvableMlnUri) = ResolvableMlnUris.getSubcategory(this, uri).asSequence()

/**
 * Navigation URIs and jump URIs without a weather manager both go through getArticle; any other
 * URI type yields an empty stream and logs a warning.
 */
fun ContentRetriever.resolveContent(uri: ResolvableMlnUri, weatherManager: ChannelManager.Mutable<WeatherContentChannel>? = null): Observable<Article> = when (uri) {
    is MlnNavUri -> ResolvableMlnUris.getArticle(this, uri)
    is MlnJumpUri ->  {
        if (weatherManager != null) {
            // Adds the feeds of push-enabled weather subscriptions to the subcategory's paths
            val subcategory = ResolvableMlnUris.getSubcategory(this, uri).first()
            val list = weatherManager.allSubscriptions
            val builder = ImmutableList.builder<String>()
            builder.addAll(subcategory.paths)
            // A subscription is added only when its channel is push-enabled and has a feed, and
            // its feed is appended after the subcategory's own paths in subscription order.
            list.filter {
                it.channel.isPushEnabled
                        && it.channel.channelFeed != null
            }.forEach {
                builder.add(it.channel.channelFeed)
            }
            // The subcategory's pushInfo is kept, but with the combined path list.
            getContent(FeedPathContainer(subcategory.pushInfo, builder.build()))
        } else {
            ResolvableMlnUris.getArticle(this, uri)
        }
    }
    else -> Observable.empty<Article>().also { Timber.w("ContentRetriever.resolveContent() unable to find content for uri:$uri") }
}

/**
 * Each provider's articles are gathered into one list, so the merged stream emits one
 * ResolvedContent per provider once that provider's content completes.
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever) = Observable.merge(map { provider -> content.getContent(provider).toList().map { ResolvedContent(provider, it) } }.toList())

fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever) = content.getContent(this).toList().map { ResolvedContent(this, it) }

fun Iterable<Category>.toSubcategories() = asSequence().toSubcategories()

/**
 * A null displayDate skips date filtering; pointer articles are then removed unless
 * includePointers is true.
 */
fun Observable<Article>.articleFilter(displayDate: ZonedDateTime? = null, includePointers: Boolean = false)= this.run {
    if (displayDate == null) this else filterDisplayEndingBefore(displayDate)
}.run {
    if (includePointers) this else filter { !it.isPointer }
}
