/*
 * Binds one article to a multi-gallery tile. setArticle records the article, sets the tile's title
 * and hands the tile the url of the article's first image. A tap on the tile passes the bound
 * article to the gallery opener that the adapter supplied at construction.
 */
package com.obdaro.android.mln.categoryviewer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.Iterables;

/**
 * A tile of the multi-gallery grid: the article's first image and its title; a tap opens the
 * article's gallery.
 */
public class MultiGalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final MultiGalleryTileView tileView;
    private final MultiGalleryGridAdapter.GalleryOpener opener;
    private Article article;

    public MultiGalleryViewHolder(MultiGalleryTileView tileView, MultiGalleryGridAdapter.GalleryOpener opener) {
        super(tileView);
        this.tileView = tileView;
        this.opener = opener;
        tileView.setOnClickListener(this);
    }

    public void setArticle(Article article) {
        this.article = article;
        tileView.setTitle(article.getTitle());
        // Only the first image-type media item is used. With no image, or an image without an
        // entry, null is passed to loadImageUrl.
        MediaItem image = Iterables.getFirst(article.getMedia(MediaItem.MediaType.IMAGE), null);
        tileView.loadImageUrl(image != null && image.getEntry() != null ? image.getEntry().getUrl() : null);
    }

    @Override
    public void onClick(View v) {
        // A tap before setArticle has run finds no article and does nothing.
        if (article != null) {
            opener.openGallery(article);
        }
    }
}
