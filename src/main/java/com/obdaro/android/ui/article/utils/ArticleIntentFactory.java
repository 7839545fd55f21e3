/*
 * Builds the Intent that opens an article's media of one type at a given position. The result is
 * wrapped in an Optional that is absent when the position is out of range or the type has no
 * viewer. Both getFirstInteractionIntent overloads start at position 0, and one of them uses the
 * article's primary media type. getInteractionIntent checks the arguments and the position, then
 * createIntent chooses the target activity by media type: images open the gallery, video the
 * fullscreen viewer, audio the media viewer.
 */
package com.obdaro.android.ui.article.utils;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.ui.video.activity.FullscreenVideoViewerActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

public class ArticleIntentFactory {

    public static Optional<Intent> getFirstInteractionIntent(final Context context,
                                                             final Category category,
                                                             final Subcategory subcategory,
                                                             final Article article) {
        // Checked here because the next line calls getPrimaryMediaType on the article.
        Preconditions.checkNotNull(article);
        return getInteractionIntent(context, category, subcategory, article, article.getPrimaryMediaType(), 0);
    }

    public static Optional<Intent> getFirstInteractionIntent(final Context context,
                                                             final Category category,
                                                             final Subcategory subcategory,
                                                             final Article article,
                                                             final MediaItem.MediaType mediaType) {
        return getInteractionIntent(context, category, subcategory, article, mediaType, 0);
    }

    public static Optional<Intent> getInteractionIntent(final Context context,
                                                        final Category category,
                                                        final Subcategory subcategory,
                                                        final Article article,
                                                        final MediaItem.MediaType mediaType,
                                                        final int itemPos) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(mediaType);
        Optional<Intent> iOpt;
        // A negative position yields absent without querying the media.
        if (itemPos < 0) {
            iOpt = Optional.absent();
        } else {
            final Iterable<MediaItem> mediaItems = article.getMedia(mediaType);
            // For an article with two images, positions 0 and 1 produce an intent and position 2
            // yields absent; Iterables.size walks the whole iterable.
            if (Iterables.isEmpty(mediaItems) || itemPos >= Iterables.size(mediaItems)) {
                iOpt = Optional.absent();
            } else {
                Intent i = createIntent(context, category, subcategory, article, mediaType, itemPos);
                // createIntent returns null for a media type with no branch, which fromNullable
                // turns into absent.
                iOpt = Optional.fromNullable(i);
            }
        }
        return iOpt;
    }

    /**
     * category and subcategory are dereferenced in every branch, so they must be non-null even
     * though they are not checked.
     */
    private static Intent createIntent(Context context, Category category, Subcategory subcategory, Article article, MediaItem.MediaType mediaType, int itemPos) {
        Intent i = null;
        if (MediaItem.MediaType.IMAGE.equals(mediaType)) {
            // The gallery receives the article guid, a navigation uri for the category and
            // subcategory, and the starting position.
            i = new Intent(context, ViewImageGalleryActivity.class);
            i.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, article.getGuid());
            i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, new MlnNavUri(category.getId(), subcategory.getId()));
            i.putExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, itemPos);
        } else if (MediaItem.MediaType.VIDEO.equals(mediaType)) {
            // The fullscreen viewer plays the subcategory's videos, starting at this article's.
            i = FullscreenVideoViewerActivity.newIntent(context,
                    new MlnNavUri(category.getId(), subcategory.getId(), article.getGuid()));
        } else if (MediaItem.MediaType.AUDIO.equals(mediaType)) {
            // Audio passes the same extras as images plus the media type, under EXTRA_ITEM_CLASS.
            i = new Intent(context, MediaViewerActivity.class);
            i.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getGuid());
            i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, new MlnNavUri(category.getId(), subcategory.getId()));
            i.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, itemPos);
            i.putExtra(MediaViewerActivity.EXTRA_ITEM_CLASS, mediaType);
        }
        return i;
    }
}
